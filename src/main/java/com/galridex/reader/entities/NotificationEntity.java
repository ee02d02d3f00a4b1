/*
 * Holds one notification as ten String fields, all null until set, with no checks in any setter.
 * Unlike most entities here it is not Serializable, so it cannot be written with Java
 * serialization.
 */
package com.galridex.reader.entities;

/**
 * One notification of the inbox, with the course or link it opens.
 */
public class NotificationEntity {

    private String date;
    private String title;
    private String message;
    /**
     * A course id and a course type go together for opening a course; either may be null if the
     * response had none.
     */
    private String courseId;
    private String category;
    /**
     * The class only stores subLink and link; which of the two a caller follows is decided outside
     * this class.
     */
    private String subLink;
    private String link;
    private String courseType;
    /**
     * The custom icon can be set but no method here returns it; only customImage can be read back.
     */
    private String customIcon;
    private String customImage;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubLink() {
        return subLink;
    }

    public void setSubLink(String subLink) {
        this.subLink = subLink;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    /**
     * Stores the value with no check, so null or empty text is kept as it is.
     */
    public void setCustomIcon(String customIcon) {
        this.customIcon = customIcon;
    }

    public String getCustomImage() {
        return customImage;
    }

    public void setCustomImage(String customImage) {
        this.customImage = customImage;
    }
}
