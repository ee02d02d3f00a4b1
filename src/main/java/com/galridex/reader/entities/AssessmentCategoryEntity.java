/*
 * Plain holder for one subject's assessment summary, filled by setters and read by getters, with
 * no check that the counts agree with each other.
 */
package com.galridex.reader.entities;

/**
 * Summary of the assessments of one subject. The counts are kept as display strings.
 */
public class AssessmentCategoryEntity {

    private String subjectName;
    /**
     * Counts are strings, so a caller wanting arithmetic must parse them first and handle a null
     * or non-numeric value.
     */
    private String assessmentCount;
    private String goalsCount;
    private String completedCount;
    private String chapterCount;

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getAssessmentCount() {
        return assessmentCount;
    }

    public void setAssessmentCount(String assessmentCount) {
        this.assessmentCount = assessmentCount;
    }

    public String getGoalsCount() {
        return goalsCount;
    }

    public void setGoalsCount(String goalsCount) {
        this.goalsCount = goalsCount;
    }

    public String getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(String completedCount) {
        this.completedCount = completedCount;
    }

    public String getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(String chapterCount) {
        this.chapterCount = chapterCount;
    }
}
