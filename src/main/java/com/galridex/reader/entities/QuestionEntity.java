/*
 * Holds one question as plain fields with getters and setters, with nothing computed inside. The
 * question text, solution text, group instruction, group text and encoding are stored as
 * string-to-string maps, and the answer options as a list of OptionsEntity. Marks, penalty and
 * partial mark are kept as strings. Group fields tell whether the question belongs to a group and
 * whether it opens that group. Some fields start with defaults while others stay null until set,
 * so callers must know which is which before they read them.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class QuestionEntity implements Serializable
{
    /**
     * Kept fixed so that serialized instances keep reading back after compatible field changes;
     * serializing also needs every object held in the maps and lists to be serializable.
     */
    private static final long	serialVersionUID	= 1L;
    /**
     * Null until setQuestionText runs, unlike the group maps, which start out empty.
     */
    private HashMap<String, String>  questionText;
    private String questionId;
    /**
     * Public as well as exposed through getOptions and setOptions, so callers can read or replace
     * the list either way.
     */
    public ArrayList<OptionsEntity>options;
    private String correctOption;
    private HashMap<String, String>  solutionText;
	private String questionType;  
	private boolean  isGroupQuestion = false;
	private boolean   isFirstQuestionOfGroup  = false;
	private String penalty;
	/**
	 * Starts as an empty map, so getGroupInstruction returns null only after a null has been
	 * passed to the setter.
	 */
	private HashMap<String,String> groupInstruction =  new HashMap<String,String>();
	private HashMap<String,String> groupText = new HashMap<String,String>();
	/**
	 * Starts empty rather than null, so a question with no group reads back as "".
	 */
	private String groupId ="";
	/**
	 * Public and null until set, with getEncoding and setEncoding as a second way to reach it.
	 */
	public HashMap<String,String> encoding;
	private boolean isMultiLangual = false;
	private int reviseListColor; 
	private String solutionRemark  = "";
	private String  objective = "";
	/**
	 * Public and null until set; penalty and partialMark are private and also stay null until set,
	 * while solutionRemark and objective start as "".
	 */
	public String mark;
	private String partialMark;
	/**
	 * Null until setMatchOptions runs; it is a separate list from options.
	 */
	private ArrayList<String>matchOptions;
	/**
	 * Starts as false, like the group and language flags.
	 */
	private boolean isBonusQuestion = false;
	

	public boolean isBonusQuestion() {
		return isBonusQuestion;
	}
	public void setBonusQuestion(boolean isBonusQuestion) {
		this.isBonusQuestion = isBonusQuestion;
	}
	
	
	public String getObjective() {
		return objective;
	}
	public void setObjective(String objective) {
		this.objective = objective;
	}
	
	
	public String getMark() {
		return mark;
	}
	public void setMark(String mark) {
		this.mark = mark;
	}
	public String getPenalty() {
		return penalty;
	}
	public void setPenalty(String penalty) {
		this.penalty = penalty;
	}
	public String getPartialMark() {
		return partialMark;
	}
	public void setPartialMark(String partialMark) {
		this.partialMark = partialMark;
	}
	public boolean isMultiLangual() {
		return isMultiLangual;
	}
	public void setMultiLangual(boolean isMultiLangual) {
		this.isMultiLangual = isMultiLangual;
	}
	public String getQuestionType() {
		return questionType;
	}
	public void setQuestionType(String questionType) {
		this.questionType = questionType;
	}

	public HashMap<String, String> getEncoding() {
		return encoding;
	}
	public void setEncoding(HashMap<String, String> encoding) {
		this.encoding = encoding;
	}
	
	
	
	public int getReviseListColor() {
		return reviseListColor;
	}
	public void setReviseListColor(int reviseListColor) {
		this.reviseListColor = reviseListColor;
	}
	public String getSolutionRemark() {
		return solutionRemark;
	}
	public void setSolutionRemark(String solutionRemark) {
		this.solutionRemark = solutionRemark;
	}
	public String getCorrectOption() {
		return correctOption;
	}
	public void setCorrectOption(String correctOption) {
		this.correctOption = correctOption;
	}
	public HashMap<String, String> getSolutionText() {
		return solutionText;
	}
	public void setSolutionText(HashMap<String, String> solutionText) {
		this.solutionText = solutionText;
	}
	public String getQuestionId() {
		return questionId;
	}
	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}
	
	
	
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public boolean isGroupQuestion() {
		return isGroupQuestion;
	}
	public void setGroupQuestion(boolean isGroupQuestion) {
		this.isGroupQuestion = isGroupQuestion;
	}
	public boolean isFirstQuestionOfGroup() {
		return isFirstQuestionOfGroup;
	}
	public void setFirstQuestionOfGroup(boolean isFirstQuestionOfGroup) {
		this.isFirstQuestionOfGroup = isFirstQuestionOfGroup;
	}
	
	public HashMap<String,String> getGroupInstruction() {
		return groupInstruction;
	}
	public void setGroupInstruction(HashMap<String,String> groupInstruction) {
		this.groupInstruction = groupInstruction;
	}
	/**
	 * Returns the stored map itself, so a change made to it through this reference also changes
	 * this question.
	 */
	public HashMap<String,String> getGroupText() {
		return groupText;
	}
	public void setGroupText(HashMap<String,String> groupText) {
		this.groupText = groupText;
	}
	
	
	
	public HashMap<String, String> getQuestionText() {
		return questionText;
	}
	public void setQuestionText(HashMap<String, String> questionText) {
		this.questionText = questionText;
	}
	public ArrayList<OptionsEntity> getOptions() {
		return options;
	}
	public void setOptions(ArrayList<OptionsEntity> options) {
		this.options = options;
	}
	/**
	 * @return the matchOptions
	 */
	public ArrayList<String> getMatchOptions() {
		return matchOptions;
	}
	/**
	 * @param matchOptions the matchOptions to set
	 */
	public void setMatchOptions(ArrayList<String> matchOptions) {
		this.matchOptions = matchOptions;
	}

    
}
