/*
 * Holds one assessment's details as strings plus a showResult flag, set through setters. Being
 * Serializable, an instance can be written out with Java serialization, which copies every
 * non-transient field, including those that only have setters.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable assessment summary. The title and assessmentId fields are public, so they are
 * read directly as well as through the getters. isAttempted holds "true" or "false".
 */
public class AssessmentEntity implements Serializable {

    /**
     * A fixed serial version lets serialized copies still load after compatible changes to the
     * class; changing it makes older copies fail to load.
     */
    private static final long serialVersionUID = 1L;

    public String assessmentId;
    public String title;
    /**
     * Text, not boolean: compare it with "true" rather than testing it directly, and expect null
     * while unset.
     */
    private String isAttempted;
    /**
     * Kept as text like the other counts, so parse it before doing arithmetic.
     */
    private String totalQuestionCount;
    /**
     * Stored as received; nothing here converts it to a duration or checks its unit.
     */
    private String totalTime;
    private String status;
    private String preInstruction;
    private String postInstruction;
    private String type;
    private String startTime;
    private String subject;
    private String publisher;
    private String author;
    private String thumbnailUrl;
    private String discount;
    /**
     * Price fields stay as text; nothing here parses or compares them with the discount.
     */
    private String mrp;
    /**
     * False until setShowResult is called.
     */
    private boolean showResult;

    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIsAttempted() {
        return isAttempted;
    }

    public void setIsAttempted(String isAttempted) {
        this.isAttempted = isAttempted;
    }

    public String getTotalQuestionCount() {
        return totalQuestionCount;
    }

    public void setTotalQuestionCount(String totalQuestionCount) {
        this.totalQuestionCount = totalQuestionCount;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPreInstruction(String preInstruction) {
        this.preInstruction = preInstruction;
    }

    public void setPostInstruction(String postInstruction) {
        this.postInstruction = postInstruction;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public void setShowResult(boolean showResult) {
        this.showResult = showResult;
    }
}
