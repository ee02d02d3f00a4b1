/*
 * Keeps one bookmark as five String fields with plain accessors. Since these are the only instance
 * fields, Java serialization can write the whole object.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable bookmark of a book page. Segments is the JSON array string of the marked ranges.
 */
public class BookmarkEntity implements Serializable {

    /**
     * Keep this value fixed while the field layout is unchanged, or bookmarks serialized earlier
     * will fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String sectionId;
    private String selectedText;
    private String createdDate;
    /**
     * The text must be parsed as JSON before use; null means no segments were set.
     */
    private String segments;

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

    public String getSegments() {
        return segments;
    }

    public void setSegments(String segments) {
        this.segments = segments;
    }
}
