/*
 * Holds one submission record of an assignment as six String fields, each with a plain getter and
 * setter. Assignment entries hold these objects in their history list.
 */
package com.galridex.reader.entities;

/**
 * One entry in the submission history of an assignment.
 */
public class AssignmentHistoryEntity {

    /**
     * The date is kept as the text it was given, so it sorts and compares as a string, not as a
     * date.
     */
    private String date;
    private String fileName;
    private String filePath;
    /**
     * The size is text and is null until set, so parse it only after a null check.
     */
    private String fileSize;
    private String message;
    private String status;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
