/*
 * Holds one leaderboard row: name, marks text, image link and rank.
 */
package com.galridex.reader.entities;

/**
 * One row of an assessment leaderboard. marksObtainer is the formatted marks string.
 */
public class LeaderBoardEntity {

    private String name;
    /**
     * The marks are already formatted text, so this value is for display, not for sorting by
     * score.
     */
    private String marksObtainer;
    private String profileImageUrl;
    /**
     * The rank starts at 0 until set, so a row that was never ranked shows 0.
     */
    private int rank;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMarksObtainer() {
        return marksObtainer;
    }

    public void setMarksObtainer(String marksObtainer) {
        this.marksObtainer = marksObtainer;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
