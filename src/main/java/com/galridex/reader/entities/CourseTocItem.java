/*
 * Holds the state of one entry in a course's table of contents as plain fields with getters and
 * setters. The fields cover the entry's identity and type, its progress and completion, its
 * download state, its video playback state, the ids of a related post and comment, a lock flag and
 * the drip day and date values. No method has logic beyond reading or writing its field, so every
 * rule about what the values mean is left to the code that fills and reads the object.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

public class CourseTocItem implements Serializable{
	

	/**
	 * The misspelled name is kept as it is across the field and its accessors, so renaming it
	 * means changing getDonloadStatus and setDonloadStatus and every caller.
	 */
	private String donloadStatus;
	private boolean completed;
	private boolean enabled;
	private int questionsCount;
	private int videoDuration;
	private String type;
	/**
	 * Starts at 0 and is not limited by this class to any range.
	 */
	private  int downloadProgress = 0;
	private String id;
	private String title;
	private String subTitle;
	private String activityDataJson;
	private int totalTimeSpent;
	/**
	 * Kept as a long, while videoDuration and totalTimeSpent are ints; the class does not say what
	 * units these values use.
	 */
	private long videoSeekPosition;
	private String videoType;
	/**
	 * The capitalised field name differs from the setter's parameter, which is why setCommentId
	 * assigns it without "this.".
	 */
	private String CommentId;
	private String postId;
	private String postInstruction;
	private int dripDays;
	/**
	 * dripDays is an int and dripdate a long; the class only stores them and never derives one
	 * from the other.
	 */
	private long dripdate;
	/**
	 * Starts unlocked; isLocked() and setLocked read and write this field.
	 */
	private boolean isLocked = false;
	private String testStatus;
	private boolean newItem;
	private boolean showDownloadIcon;
	private int resourceId;
	private int itemProgress;
	
	

	
	public int getItemProgress() {
		return itemProgress;
	}
	public void setItemProgress(int itemProgress) {
		this.itemProgress = itemProgress;
	}
	public int getResourceId() {
		return resourceId;
	}
	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}
	public boolean isShowDownloadIcon() {
		return showDownloadIcon;
	}
	public void setShowDownloadIcon(boolean showDownloadIcon) {
		this.showDownloadIcon = showDownloadIcon;
	}
	public boolean isNewItem() {
		return newItem;
	}
	public void setNewItem(boolean newItem) {
		this.newItem = newItem;
	}
	public String getTestStatus() {
		return testStatus;
	}
	public void setTestStatus(String testStatus) {
		this.testStatus = testStatus;
	}
	public boolean isLocked() {
		return isLocked;
	}
	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}
	public long getDripdate() {
		return dripdate;
	}
	public void setDripdate(long dripdate) {
		this.dripdate = dripdate;
	}
	public int getDripDays() {
		return dripDays;
	}
	public void setDripDays(int dripDays) {
		this.dripDays = dripDays;
	}
	public String getDonloadStatus() {
		return donloadStatus;
	}
	public void setDonloadStatus(String donloadStatus) {
		this.donloadStatus = donloadStatus;
	}
	public String getPostInstruction() {
		return postInstruction;
	}
	public void setPostInstruction(String postInstruction) {
		this.postInstruction = postInstruction;
	}
	public String getPostId() {
		return postId;
	}
	public void setPostId(String postId) {
		this.postId = postId;
	}
	public String getCommentId() {
		return CommentId;
	}
	public void setCommentId(String commentId) {
		CommentId = commentId;
	}
	public String getVideoType() {
		return videoType;
	}
	public void setVideoType(String videoType) {
		this.videoType = videoType;
	}
	public long getVideoSeekPosition() {
		return videoSeekPosition;
	}
	public void setVideoSeekPosition(long videoSeekPosition) {
		this.videoSeekPosition = videoSeekPosition;
	}
	public int getTotalTimeSpent() {
		return totalTimeSpent;
	}
	public void setTotalTimeSpent(int totalTimeSpent) {
		this.totalTimeSpent = totalTimeSpent;
	}
	public int getVideoDuration() {
		return videoDuration;
	}
	public void setVideoDuration(int videoDuration) {
		this.videoDuration = videoDuration;
	}
	public int getQuestionsCount() {
		return questionsCount;
	}
	public void setQuestionsCount(int questionsCount) {
		this.questionsCount = questionsCount;
	}
	public boolean isCompleted() {
		return completed;
	}
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getActivityDataJson() {
		return activityDataJson;
	}
	public void setActivityDataJson(String activityDataJson) {
		this.activityDataJson = activityDataJson;
	}
	public int getDownloadProgress() {
		return downloadProgress;
	}
	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}
	public String getSubTitle() {
		return subTitle;
	}
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

}
