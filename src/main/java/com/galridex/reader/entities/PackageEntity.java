/*
 * Holds a store package: prices and text as strings, the JSON of the package as text, and four
 * item counts. The counts start at "0" so that they parse even when the response leaves them out.
 * The class is not Serializable, unlike BookEntity.
 */
package com.galridex.reader.entities;

/**
 * A store package. The item counts are strings starting at "0", because they are parsed with
 * Integer.parseInt. packageObject is the JSON of the package as a string.
 */
public class PackageEntity {

    private String packageId;
    private String packageTitle;
    private String publisher;
    /**
     * Price, mrp and discount start null, unlike the counts, so parse them only after a null
     * check.
     */
    private String price;
    private String mrp;
    private String discount;
    private String description;
    private String thumbnailUrl;
    private String webUrlId;
    /**
     * Kept as text, so a reader must parse it again to get back the package's JSON fields.
     */
    private String packageObject;
    /**
     * For example, if a response sets only bookCount to "3", parsing gives 3 books and 0 for
     * assessments, videos and courses, with no exception from a missing count.
     */
    private String bookCount = "0";
    private String assessmentCount = "0";
    private String videoCount = "0";
    /**
     * The defaults protect parsing only while no caller passes null to a setter;
     * setCourseCount(null) makes Integer.parseInt throw NumberFormatException.
     */
    private String courseCount = "0";

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPackageTitle() {
        return packageTitle;
    }

    public void setPackageTitle(String packageTitle) {
        this.packageTitle = packageTitle;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getWebUrlId() {
        return webUrlId;
    }

    public void setWebUrlId(String webUrlId) {
        this.webUrlId = webUrlId;
    }

    public String getPackageObject() {
        return packageObject;
    }

    public void setPackageObject(String packageObject) {
        this.packageObject = packageObject;
    }

    public String getBookCount() {
        return bookCount;
    }

    public void setBookCount(String bookCount) {
        // There is no check, so any text is stored, and non-numeric text fails only later, when it
        // is parsed.
        this.bookCount = bookCount;
    }

    public String getAssessmentCount() {
        return assessmentCount;
    }

    public void setAssessmentCount(String assessmentCount) {
        this.assessmentCount = assessmentCount;
    }

    public String getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(String videoCount) {
        this.videoCount = videoCount;
    }

    public String getCourseCount() {
        return courseCount;
    }

    public void setCourseCount(String courseCount) {
        this.courseCount = courseCount;
    }
}
