package com.galridex.reader.entities;

/**
 * One course in the affiliate links list: the course id, its title, the share link and the
 * cover url.
 */
public class AffiliateLinksEntity {

    private String courseId;
    private String title;
    private String link;
    private String thumbnailUrl;

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
