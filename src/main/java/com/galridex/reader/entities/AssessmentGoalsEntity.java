/*
 * Holds one goal's result: its title, a percentage string and integer counts of questions and
 * marks, all set through setters. Being Serializable, an instance can be written with Java
 * serialization.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable per-goal result. completePercentage is "nan" while the goal has no attempt.
 */
public class AssessmentGoalsEntity implements Serializable {

    /**
     * A fixed serial version keeps serialized copies loadable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    private String goalTitle;
    /**
     * A string so it can hold "nan"; check for that value before parsing, since Double.parseDouble
     * only accepts "NaN" and throws on "nan".
     */
    private String completePercentage;
    /**
     * The int counts default to 0, so an unset count reads the same as a real zero.
     */
    private int correctQuestions;
    private int incorrectQuestions;
    private int skipped;
    private int totalMarks;
    private int totalQuestions;
    private int marksObtained;

    public String getGoalTitle() {
        return goalTitle;
    }

    public void setGoalTitle(String goalTitle) {
        this.goalTitle = goalTitle;
    }

    public String getCompletePercentage() {
        return completePercentage;
    }

    public void setCompletePercentage(String completePercentage) {
        this.completePercentage = completePercentage;
    }

    public int getCorrectQuestions() {
        return correctQuestions;
    }

    public void setCorrectQuestions(int correctQuestions) {
        this.correctQuestions = correctQuestions;
    }

    public int getIncorrectQuestions() {
        return incorrectQuestions;
    }

    public void setIncorrectQuestions(int incorrectQuestions) {
        this.incorrectQuestions = incorrectQuestions;
    }

    public int getSkipped() {
        return skipped;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    public void setTotalMarks(int totalMarks) {
        this.totalMarks = totalMarks;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public int getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(int marksObtained) {
        this.marksObtained = marksObtained;
    }
}
