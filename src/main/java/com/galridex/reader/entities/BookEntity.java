/*
 * Carries one catalogue item between screens as a flat bean: every field is a String, int or
 * boolean, so Java serialization can write the whole object. Nested JSON is kept as text and must
 * be parsed again by whoever reads it. No setter checks or converts its value.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable store or library item: an eBook, video, assessment, course or package. Text values
 * are kept as strings (prices and discount as numeric strings, rating as a float string);
 * priceWithoutTax and sizeInMb stay null when the response has none. bookJsonObject is the JSON
 * of the item as a string.
 */
public class BookEntity implements Serializable {

    /**
     * The version is fixed, so data serialized from this class reads back only while the field
     * layout stays compatible. Changing this number makes older serialized copies fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String bookId;
    /**
     * Kept as a String like bookId and only stored and returned, with no link to bookId inside
     * this class.
     */
    private String bookIdExist;
    /**
     * Holding the JSON as text keeps every field serializable, and a reader must parse this string
     * back before using it.
     */
    private String bookJsonObject;
    private String bookType;
    private String productType;
    private String courseType;
    private String title;
    private String author;
    private String publisher;
    private String subject;
    private String description;
    private String displayLanguage;
    private String thumbnailUrl;
    private String webUrlId;
    /**
     * The name stands as it is, in the field, the getter and the setter, so callers must spell it
     * the same way.
     */
    private String donloadStatus;
    /**
     * A numeric string, so comparing or adding prices means parsing first; Double.parseDouble
     * throws NumberFormatException on null or non-numeric text.
     */
    private String price;
    private String mrp;
    private String discount;
    /**
     * A null here means the response had no value, so check it before showing or parsing it.
     */
    private String priceWithoutTax;
    private String sizeInMb;
    /**
     * Unlike the counts in PackageEntity, this has no "0" default and is null until set, so
     * Integer.parseInt on an unset value throws NumberFormatException.
     */
    private String totalQuestionCount;
    /**
     * This is also null until set, so check it before parsing it as a number.
     */
    private String courseCountInPackage;
    private String validityType;
    private String videoUrl;
    private String videoDuration;
    /**
     * A JSON array kept as text. Callers rebuild it with a JSON parser, which fails if the string
     * is null or empty.
     */
    private String sampleSectionJsonArray;
    /**
     * This is the table of contents as JSON text, kept apart from the item JSON so it can be read
     * without parsing the whole item.
     */
    private String courseTocItemsJsonArray;
    /**
     * A float string, for example "4.5". It is separate from totalRatings, which counts the
     * ratings behind it.
     */
    private String rating;
    /**
     * The int counts start at 0, so an item whose response gave no count reads as zero, not as
     * missing.
     */
    private int totalRatings;
    private int userCount;
    private int discussionCount;
    private int liveTestCount;
    private int liveClassCount;
    /**
     * The booleans start false, so each one reads false unless its setter was called with true.
     */
    private boolean expired;
    private boolean availableForMarket;
    private boolean availableOnAndroid;
    private boolean allowOffLine;
    private boolean showValidity;
    private boolean sample;
    private boolean allowReview;
    /**
     * This flag, like the others, is set only from outside; nothing in this class derives it from
     * other fields.
     */
    private boolean productVariant;
    private boolean singleClickCheckout;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookIdExist() {
        return bookIdExist;
    }

    public void setBookIdExist(String bookIdExist) {
        this.bookIdExist = bookIdExist;
    }

    public String getBookJsonObject() {
        return bookJsonObject;
    }

    public void setBookJsonObject(String bookJsonObject) {
        this.bookJsonObject = bookJsonObject;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayLanguage() {
        return displayLanguage;
    }

    public void setDisplayLanguage(String displayLanguage) {
        this.displayLanguage = displayLanguage;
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

    public String getDonloadStatus() {
        return donloadStatus;
    }

    public void setDonloadStatus(String donloadStatus) {
        this.donloadStatus = donloadStatus;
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

    public String getPriceWithoutTax() {
        return priceWithoutTax;
    }

    public void setPriceWithoutTax(String priceWithoutTax) {
        this.priceWithoutTax = priceWithoutTax;
    }

    public String getSizeInMb() {
        return sizeInMb;
    }

    public void setSizeInMb(String sizeInMb) {
        this.sizeInMb = sizeInMb;
    }

    public String getTotalQuestionCount() {
        return totalQuestionCount;
    }

    public void setTotalQuestionCount(String totalQuestionCount) {
        this.totalQuestionCount = totalQuestionCount;
    }

    public String getCourseCountInPackage() {
        return courseCountInPackage;
    }

    public void setCourseCountInPackage(String courseCountInPackage) {
        this.courseCountInPackage = courseCountInPackage;
    }

    public String getValidityType() {
        return validityType;
    }

    public void setValidityType(String validityType) {
        this.validityType = validityType;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(String videoDuration) {
        this.videoDuration = videoDuration;
    }

    public String getSampleSectionJsonArray() {
        return sampleSectionJsonArray;
    }

    public void setSampleSectionJsonArray(String sampleSectionJsonArray) {
        this.sampleSectionJsonArray = sampleSectionJsonArray;
    }

    public String getCourseTocItemsJsonArray() {
        return courseTocItemsJsonArray;
    }

    public void setCourseTocItemsJsonArray(String courseTocItemsJsonArray) {
        this.courseTocItemsJsonArray = courseTocItemsJsonArray;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public int getTotalRatings() {
        return totalRatings;
    }

    public void setTotalRatings(int totalRatings) {
        this.totalRatings = totalRatings;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public int getDiscussionCount() {
        return discussionCount;
    }

    public void setDiscussionCount(int discussionCount) {
        this.discussionCount = discussionCount;
    }

    public int getLiveTestCount() {
        return liveTestCount;
    }

    public void setLiveTestCount(int liveTestCount) {
        this.liveTestCount = liveTestCount;
    }

    public int getLiveClassCount() {
        return liveClassCount;
    }

    public void setLiveClassCount(int liveClassCount) {
        this.liveClassCount = liveClassCount;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isAvailableForMarket() {
        return availableForMarket;
    }

    public void setAvailableForMarket(boolean availableForMarket) {
        this.availableForMarket = availableForMarket;
    }

    public boolean isAvailableOnAndroid() {
        return availableOnAndroid;
    }

    public void setAvailableOnAndroid(boolean availableOnAndroid) {
        this.availableOnAndroid = availableOnAndroid;
    }

    public boolean isAllowOffLine() {
        return allowOffLine;
    }

    public void setAllowOffLine(boolean allowOffLine) {
        this.allowOffLine = allowOffLine;
    }

    public boolean isShowValidity() {
        return showValidity;
    }

    public void setShowValidity(boolean showValidity) {
        this.showValidity = showValidity;
    }

    public boolean isSample() {
        return sample;
    }

    public void setSample(boolean sample) {
        this.sample = sample;
    }

    public boolean isAllowReview() {
        return allowReview;
    }

    public void setAllowReview(boolean allowReview) {
        this.allowReview = allowReview;
    }

    public boolean isProductVariant() {
        return productVariant;
    }

    public void setProductVariant(boolean productVariant) {
        this.productVariant = productVariant;
    }

    public boolean isSingleClickCheckout() {
        return singleClickCheckout;
    }

    public void setSingleClickCheckout(boolean singleClickCheckout) {
        // As with every setter here, the value is stored without checks, so a caller can set flags
        // that do not fit together.
        this.singleClickCheckout = singleClickCheckout;
    }
}
