/*
 * Holds one comment's author, text, time and optional image as serializable fields. The image size
 * can be set but is not read back by any method here.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable comment on a discussion post. imgUrl stays null when the comment has no image.
 */
public class CommentsEntity implements Serializable {

    /**
     * A fixed version lets serialized comments read back as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String commentId;
    private String commentHtml;
    private String time;
    private String userId;
    /**
     * This stays null until set, so check it before loading the image.
     */
    private String profileUrl;
    private String imgUrl;
    /**
     * The image sizes start at 0, so a comment without an image keeps zero width and height.
     */
    private int imgHeight;
    private int imgWidth;
    /**
     * The setter for this flag is named setIsAdmin, not setAdmin, so code that looks up setters by
     * name must use that spelling.
     */
    private boolean admin;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentHtml() {
        return commentHtml;
    }

    public void setCommentHtml(String commentHtml) {
        this.commentHtml = commentHtml;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * This stores the flag exactly as given, and it is false until called.
     */
    public void setIsAdmin(boolean admin) {
        this.admin = admin;
    }
}
