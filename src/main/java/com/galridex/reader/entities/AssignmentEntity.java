/*
 * Holds one assignment as plain fields with a getter and setter each, and no checks in any setter.
 * The submission history is an ArrayList of AssignmentHistoryEntity entries held by reference.
 * Unlike most entities in this package, it is not Serializable.
 */
package com.galridex.reader.entities;

import java.util.ArrayList;

/**
 * A course assignment with its instruction and file, and, once submitted, the report status and
 * history.
 */
public class AssignmentEntity {

    /**
     * Every String field stays null until its setter is called, because nothing here gives it a
     * starting value.
     */
    private String title;
    private String confirmationHtml;
    private String fileName;
    private String filePath;
    /**
     * The size is text, so a caller that needs a number must parse it, and must first deal with a
     * null value.
     */
    private String fileSize;
    private String instructionsHtml;
    /**
     * This is false until setReport(true) is called, so an assignment that was never marked reads
     * as not reported.
     */
    private boolean report;
    private String status;
    /**
     * This stays null until set, so callers must check for null before they iterate over it.
     */
    private ArrayList<AssignmentHistoryEntity> historyList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getConfirmationHtml() {
        return confirmationHtml;
    }

    public void setConfirmationHtml(String confirmationHtml) {
        this.confirmationHtml = confirmationHtml;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getInstructionsHtml() {
        return instructionsHtml;
    }

    public void setInstructionsHtml(String instructionsHtml) {
        this.instructionsHtml = instructionsHtml;
    }

    public boolean isReport() {
        return report;
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<AssignmentHistoryEntity> getHistoryList() {
        return historyList;
    }

    public void setHistoryList(ArrayList<AssignmentHistoryEntity> historyList) {
        // The list given is stored as it is, with no copy, so later changes the caller makes to it
        // show up here too.
        this.historyList = historyList;
    }
}
