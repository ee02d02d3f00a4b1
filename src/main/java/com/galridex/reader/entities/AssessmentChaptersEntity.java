package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable chapter grouping of assessment ids and goals. Fields are public, so they can be set
 * directly as well as through the setters.
 */
public class AssessmentChaptersEntity implements Serializable
{
	/**
	 * Fixed version id, so serialized instances stay compatible while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	public String chapterName;
	public ArrayList<String>assessmentIdList;
	public ArrayList<AssessmentGoalsEntity>goalList;
	
	
	/**
	 * @return the assessmentIdList
	 */
	public ArrayList<String> getAssessmentIdList() {
		return assessmentIdList;
	}
	/**
	 * @param assessmentIdList the assessmentIdList to set
	 */
	public void setAssessmentIdList(ArrayList<String> assessmentIdList) {
		this.assessmentIdList = assessmentIdList;
	}
	/**
	 * @return the chapterName
	 */
	public String getChapterName() {
		return chapterName;
	}
	/**
	 * @param chapterName the chapterName to set
	 */
	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}
	/**
	 * @return the goalList
	 */
	public ArrayList<AssessmentGoalsEntity> getGoalList() {
		return goalList;
	}
	/**
	 * @param goalList the goalList to set
	 */
	public void setGoalList(ArrayList<AssessmentGoalsEntity> goalList) {
		this.goalList = goalList;
	}
	

}
