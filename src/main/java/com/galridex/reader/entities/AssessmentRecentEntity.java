/*
 * Holds one recent attempt: ids and titles as strings, the question count as int, total marks as a
 * nullable Integer and marks obtained as a double, all set by setters.
 */
package com.galridex.reader.entities;

/**
 * One recently attempted assessment. The total marks are an Integer, so null means the
 * response gave none.
 */
public class AssessmentRecentEntity {

    private String id;
    private String assessmentId;
    private String assessmentTitle;
    private String assessmentType;
    private int totalQuestions;
    /**
     * Unboxing a null value into an int throws NullPointerException, so check for null before any
     * arithmetic.
     */
    private Integer assessmentTotalMarks;
    /**
     * A double, so fractional marks keep their part, for example 7.5 out of 10.
     */
    private double marksObtained;

    public void setId(String id) {
        this.id = id;
    }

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

    public String getAssessmentType() {
        return assessmentType;
    }

    public void setAssessmentType(String assessmentType) {
        this.assessmentType = assessmentType;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public Integer getAssessmentTotalMarks() {
        return assessmentTotalMarks;
    }

    public void setAssessmentTotalMarks(Integer assessmentTotalMarks) {
        this.assessmentTotalMarks = assessmentTotalMarks;
    }

    public double getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(double marksObtained) {
        this.marksObtained = marksObtained;
    }
}
