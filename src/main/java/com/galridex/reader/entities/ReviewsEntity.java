/*
 * Holds one review as set by its caller: its owner, text, rating, date, profile image, and three
 * flags. Unlike most of the entities beside it, it does not implement Serializable, so it cannot
 * be put into a Bundle or Intent as a Serializable.
 */
package com.galridex.reader.entities;

/**
 * A course review. The review text accessors keep the name getReviewTextm.
 */
public class ReviewsEntity {

    private String id;
    private String ownerName;
    /**
     * The accessors keep the same spelling as this field, getReviewTextm and setReviewTextm.
     * Renaming one breaks any caller that uses the other.
     */
    private String reviewTextm;
    /**
     * A float with no range check. A review that was never rated reads as 0.0f, not as missing.
     */
    private float rating;
    private String createdDate;
    private String profileImageUrl;
    /**
     * The three flags are primitives and default to false. A review therefore shows as not
     * featured, not the user's own and not a verified purchase until its setters say otherwise.
     */
    private boolean featured;
    private boolean myReview;
    private boolean verifiedPurchase;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getReviewTextm() {
        return reviewTextm;
    }

    public void setReviewTextm(String reviewTextm) {
        this.reviewTextm = reviewTextm;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isMyReview() {
        return myReview;
    }

    public void setMyReview(boolean myReview) {
        this.myReview = myReview;
    }

    public boolean isVerifiedPurchase() {
        return verifiedPurchase;
    }

    public void setVerifiedPurchase(boolean verifiedPurchase) {
        this.verifiedPurchase = verifiedPurchase;
    }
}
