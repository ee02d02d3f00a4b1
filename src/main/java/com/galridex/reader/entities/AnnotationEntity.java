/*
 * Plain holder for one highlight or note, filled through setters and read through getters; every
 * field starts null or false until set.
 */
package com.galridex.reader.entities;

/**
 * A highlight or note in a fixed-format book. Segments is the JSON array string of the
 * highlighted ranges; note is true for a note, whose text is postText.
 */
public class AnnotationEntity {

    private String id;
    private String sectionId;
    /**
     * Kept as raw text, so a caller that needs the ranges parses the string itself.
     */
    private String segments;
    private String selectedText;
    /**
     * Stored as given; nothing here parses or checks the date format.
     */
    private String createdDate;
    private String postText;
    private String color;
    private boolean note;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getSegments() {
        return segments;
    }

    public void setSegments(String segments) {
        this.segments = segments;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isNote() {
        return note;
    }

    /**
     * The setter is named setIsNote while the getter is isNote, so both must be renamed together.
     */
    public void setIsNote(boolean note) {
        this.note = note;
    }
}
