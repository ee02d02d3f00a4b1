/*
 * Carries one assessment result, as strings, from the place it is worked out to the offline
 * analytics screen. It is serializable so that it can travel in an Intent or Bundle.
 */
package com.galridex.reader.models;

import java.io.Serializable;

/**
 * Serializable result of an assessment taken offline, passed to the offline analytics screen.
 * The counts, marks and time are kept as strings of plain numbers, because the screen parses
 * them.
 */
public class AssessmentAnalyticsData implements Serializable {

    /**
     * Fixed so that a result serialized earlier still deserializes.
     */
    private static final long serialVersionUID = 1L;

    private String assessmentId;
    private String assessmentTitle;
    /**
     * The three counts are plain numbers written as text, for example "7", "2" and "1" for ten
     * questions. Nothing here checks that they add up to the number of questions.
     */
    private String correctQuestionsCount;
    private String inCorrectQuestionsCount;
    private String skippedQuestionsCount;
    /**
     * Held as a string, so fractional marks such as "7.5" are kept exactly as they were set. No
     * numeric check is made here.
     */
    private String marksObtained;
    /**
     * Whole seconds as text, so a 90-second attempt is stored as "90". Any text, including null,
     * is accepted.
     */
    private String totalTimeTakenInSeconds;

    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getAssessmentTitle() {
        return assessmentTitle;
    }

    public void setAssessmentTitle(String assessmentTitle) {
        this.assessmentTitle = assessmentTitle;
    }

    public String getCorrectQuestionsCount() {
        return correctQuestionsCount;
    }

    public void setCorrectQuestionsCount(String correctQuestionsCount) {
        this.correctQuestionsCount = correctQuestionsCount;
    }

    public String getInCorrectQuestionsCount() {
        return inCorrectQuestionsCount;
    }

    public void setInCorrectQuestionsCount(String inCorrectQuestionsCount) {
        this.inCorrectQuestionsCount = inCorrectQuestionsCount;
    }

    public String getSkippedQuestionsCount() {
        return skippedQuestionsCount;
    }

    public void setSkippedQuestionsCount(String skippedQuestionsCount) {
        this.skippedQuestionsCount = skippedQuestionsCount;
    }

    public String getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(String marksObtained) {
        this.marksObtained = marksObtained;
    }

    public String getTotalTimeTakenInSeconds() {
        return totalTimeTakenInSeconds;
    }

    public void setTotalTimeTakenInSeconds(String totalTimeTakenInSeconds) {
        this.totalTimeTakenInSeconds = totalTimeTakenInSeconds;
    }
}
