/*
 * Holds one report page: the report data string, title, post-submit message and instant-report
 * flag. Being Serializable, it can be written with Java serialization.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable report page of an assessment. The title starts empty rather than null, because
 * the report page checks it for "Live".
 */
public class AssessmentReportEntity implements Serializable {

    /**
     * A fixed serial version keeps serialized copies loadable after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    private String reportData;
    private String reportTitle = "";
    /**
     * Starts empty like the title, so reading it before any set gives "" rather than null.
     */
    private String postSubmitMessage = "";
    private boolean instantReport;

    public String getReportData() {
        return reportData;
    }

    public void setReportData(String reportData) {
        this.reportData = reportData;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public String getPostSubmitMessage() {
        return postSubmitMessage;
    }

    public void setPostSubmitMessage(String postSubmitMessage) {
        this.postSubmitMessage = postSubmitMessage;
    }

    public boolean isInstantReport() {
        return instantReport;
    }

    public void setInstantReport(boolean instantReport) {
        this.instantReport = instantReport;
    }
}
