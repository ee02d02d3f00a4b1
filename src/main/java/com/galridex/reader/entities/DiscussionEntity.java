/*
 * Holds a discussion post, its author, an optional image and its comments. Because CommentsEntity
 * is Serializable and ArrayList is too, serializing a post also writes every comment in it. The
 * group and comment lists are stored by reference, with no copy.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable discussion post with its comments. imgUrl stays null when the post has no image;
 * courseItemTitle starts empty, because the list checks it with isEmpty.
 */
public class DiscussionEntity implements Serializable {

    /**
     * Changing this number makes posts serialized earlier fail to read back with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String feedId;
    private String postHtml;
    private String ownerId;
    private String profileImageUrl;
    private String name;
    private String createdDate;
    private String imgUrl;
    /**
     * The width and height start at 0 and stay so for a post with no image, so divide by them only
     * after checking they are nonzero.
     */
    private int imgWidth;
    private int imgHeight;
    /**
     * The setter does not block null, so pass "" when there is no title; a null here makes the
     * isEmpty check throw NullPointerException.
     */
    private String courseItemTitle = "";
    /**
     * This is false until set, so a post counts as unpinned unless setPinned(true) is called.
     */
    private boolean pinned;
    private boolean admin;
    /**
     * This is null until set, so check for null before iterating. The setter keeps the list given,
     * so later changes to it show up here.
     */
    private ArrayList<CommentsEntity> comments;

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getPostHtml() {
        return postHtml;
    }

    public void setPostHtml(String postHtml) {
        this.postHtml = postHtml;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public String getCourseItemTitle() {
        return courseItemTitle;
    }

    public void setCourseItemTitle(String courseItemTitle) {
        this.courseItemTitle = courseItemTitle;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * Named setIsAdmin to pair with isAdmin; the flag is false until this is called.
     */
    public void setIsAdmin(boolean admin) {
        this.admin = admin;
    }

    public ArrayList<CommentsEntity> getComments() {
        return comments;
    }

    public void setComments(ArrayList<CommentsEntity> comments) {
        this.comments = comments;
    }
}
