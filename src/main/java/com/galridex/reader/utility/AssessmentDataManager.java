/*
 * Holds the state of the assessment currently being taken or reviewed in one process-wide
 * instance. It keeps settings and timing values, the ordered question list, the user's answers and
 * uploaded files for subjective questions. Answers and uploads are JSONObjects keyed by question
 * id. getInstance creates the instance lazily and returns it afterwards, while getFreshInstance
 * replaces it and destroyInstance drops it. Per-question answer calls need initUserAnswers (or
 * setUserAnswers) to run first, because userAnswers starts out null.
 */
package com.galridex.reader.utility;

import com.galridex.reader.entities.QuestionEntity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentDataManager {

    /**
     * Static holder shared by every caller; there is no synchronization, so creation and
     * replacement assume use from a single thread.
     */
    private static AssessmentDataManager sInstance = null;

    /**
     * Only assessmentInstruction gets the "" initializer; assessmentId and assessmentTitle start
     * as null.
     */
    private String assessmentId, assessmentTitle,assessmentInstruction = "";
    private boolean controlledFlow, instantReport, hasSubjectiveQuestion, courseQuiz, courseDownloaded, solutionMode, arrangeBySequenceFlag;
    private long assessmentTime = 0, previousAttemptTime = 0, startDate;
    private int minimumSubmitTime;
    /**
     * The getter returns this same map and the setter stores the caller's map, so changes on
     * either side are seen by both.
     */
    private HashMap<String, String> keyEncodingMap = new HashMap<String, String>();
    private String assessmentType = "", postSubmitMessage = "";

    // course based fields
    private String courseType = "", courseId = "", courseTocItemIndex = "";
    /**
     * setQuestionsList stores the caller's list itself, so clearData and destroyInstance also
     * empty that list.
     */
    private ArrayList<QuestionEntity> questionsList = new ArrayList<QuestionEntity>();

    private ArrayList<String> objectiveList = new ArrayList<String>();

    private JSONObject assessmentResource;
    private JSONObject userAnswers;
    private JSONObject subjectiveFileUploads;

    public static AssessmentDataManager getInstance() {
        if(sInstance == null) {
            sInstance = new AssessmentDataManager();
        }
        return sInstance;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    /**
     * Any earlier instance is left untouched, but getInstance returns only the new empty one from
     * now on; code still holding the old reference keeps reading the old data.
     */
    public static AssessmentDataManager getFreshInstance() {
        if(sInstance != null)
            sInstance = null;
        sInstance = new AssessmentDataManager();
        return sInstance;
    }

    /**
     * Empties only the question list; answers, uploads and settings stay as they were.
     */
    public void clearData() {
        if(questionsList != null)
            questionsList.clear();
    }

    public int getMinimumSubmitTime() {
        return minimumSubmitTime;
    }
    public void setMinimumSubmitTime(int minimumSubmitTime) {
        this.minimumSubmitTime = minimumSubmitTime;
    }
    public int getTotalQuestionCount() {
        if(questionsList != null)
            return questionsList.size();
        return 0;
    }
    /**
     * Judged from the first question only; an empty or null list gives false.
     */
    public boolean isAssessmentMultiLingual() {
        if(questionsList != null && questionsList.size() > 0) {
            return questionsList.get(0).isMultiLangual();
        }
        return false;
    }
    /**
     * Only the empty list is guarded; an index outside 0 to size-1 on a non-empty list throws
     * IndexOutOfBoundsException.
     */
    public boolean isQuestionMultiLingual(int questionIndex) {
        if(questionsList != null && questionsList.size() > 0) {
            return questionsList.get(questionIndex).isMultiLangual();
        }
        return false;
    }

    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getAssessmentTitle() {
        return assessmentTitle;
    }

    public void setAssessmentTitle(String assessmentTitle) {
        this.assessmentTitle = assessmentTitle;
    }

    public String getAssessmentInstruction() {
        return assessmentInstruction;
    }

    public void setAssessmentInstruction(String assessmentInstruction) {
        this.assessmentInstruction = assessmentInstruction;
    }

    public boolean isInstantReport() {
        return instantReport;
    }

    public void setInstantReport(boolean instantReport) {
        this.instantReport = instantReport;
    }

    public long getAssessmentTime() {
        return assessmentTime;
    }

    public void setAssessmentTime(long assessmentTime) {
        this.assessmentTime = assessmentTime;
    }

    public long getPreviousAttemptTime() {
        return previousAttemptTime;
    }

    public void setPreviousAttemptTime(long previousAttemptTime) {
        this.previousAttemptTime = previousAttemptTime;
    }

    public HashMap<String, String> getKeyEncodingMap() {
        return keyEncodingMap;
    }

    public void setKeyEncodingMap(HashMap<String, String> keyEncodingMap) {
        this.keyEncodingMap = keyEncodingMap;
    }

    public String getAssessmentType() {
        return assessmentType;
    }

    public void setAssessmentType(String assessmentType) {
        this.assessmentType = assessmentType;
    }

    public String getPostSubmitMessage() {
        return postSubmitMessage;
    }

    public void setPostSubmitMessage(String postSubmitMessage) {
        this.postSubmitMessage = postSubmitMessage;
    }

    public boolean isCourseQuiz() {
        return courseQuiz;
    }

    public void setCourseQuiz(boolean courseQuiz) {
        this.courseQuiz = courseQuiz;
    }

    public boolean isCourseDownloaded() {
        return courseDownloaded;
    }

    public void setCourseDownloaded(boolean courseDownloaded) {
        this.courseDownloaded = courseDownloaded;
    }

    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCourseTocItemIndex() {
        return courseTocItemIndex;
    }

    public void setCourseTocItemIndex(String courseTocItemIndex) {
        this.courseTocItemIndex = courseTocItemIndex;
    }

    public boolean isControlledFlow() {
        return controlledFlow;
    }

    public void setControlledFlow(boolean controlledFlow) {
        this.controlledFlow = controlledFlow;
    }

    public void setQuestionsList(ArrayList<QuestionEntity> questionsList) {
        this.questionsList = questionsList;
    }

    public JSONObject getAssessmentResource() {
        return assessmentResource;
    }

    public void setAssessmentResource(JSONObject assessmentResource) {
        this.assessmentResource = assessmentResource;
    }

    public boolean isSolutionMode() {
        return solutionMode;
    }

    public void setSolutionMode(boolean solutionMode) {
        this.solutionMode = solutionMode;
    }

    public JSONObject getUserAnswers() {
        return userAnswers;
    }

    public void setUserAnswers(JSONObject userAnswers) {
        this.userAnswers = userAnswers;
    }

    /**
     * Creates one empty answer array per question id. For questions "q1" and "q2" the result is
     * {"q1":[],"q2":[]}. A duplicate id keeps a single entry.
     */
    public void initUserAnswers() throws JSONException {
        userAnswers = new JSONObject();
        for(int i=0;i<questionsList.size();i++) {
            userAnswers.put(questionsList.get(i).getQuestionId(), new JSONArray());
        }
    }

    /**
     * Throws JSONException when the id has no entry, and a NullPointerException before
     * initUserAnswers or after clearUserAnswers.
     */
    public JSONArray getAnswerJsonArrayByQuestionId(String questionId) throws JSONException {
        return userAnswers.getJSONArray(questionId);
    }

    /**
     * Replaces any earlier answers for that question; userAnswers must already exist.
     */
    public void putUserAnswerByQuestionId(String questionId, JSONArray answers) throws JSONException {
        userAnswers.put(questionId, answers);
    }

    public void clearUserAnswers() {
        userAnswers = null;
    }

    /**
     * Returns null only for an empty or null list; an index out of range on a non-empty list still
     * throws.
     */
    public QuestionEntity getQuestionByIndex(int index) {
        if(questionsList != null && questionsList.size() > 0)
            return questionsList.get(index);
        return null;
    }

    /**
     * Returns the first question whose objective matches, ignoring case. A missing objective also
     * returns 0, so "no match" looks the same as a match at index 0.
     */
    public int getIndexByObjective(String objective) {
        int index = 0;
        for(int i=0;i<questionsList.size();i++)  {
            if(questionsList.get(i).getObjective().equalsIgnoreCase(objective)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Empties the current question list and answers before dropping the static reference. The next
     * getInstance call therefore builds a blank instance. When no instance is held, the method
     * does nothing.
     */
    public void destroyInstance() {
        if(sInstance != null) {
            questionsList.clear();
            userAnswers = null;
            sInstance = null;
        }
    }

    /**
     * No bounds or null checks; position must be a valid question index.
     */
    public String getObjectiveByPosition(int position)
    {
        return questionsList.get(position).getObjective();
    }

    public ArrayList<String> getObjectiveList() {
        return objectiveList;
    }

    public void setObjectiveList(ArrayList<String> objectiveList) {
        this.objectiveList = objectiveList;
    }

    public boolean isArrangeBySequenceFlag() {
        return arrangeBySequenceFlag;
    }

    public void setArrangeBySequenceFlag(boolean arrangeBySequenceFlag) {
        this.arrangeBySequenceFlag = arrangeBySequenceFlag;
    }

    public boolean isHasSubjectiveQuestion() {
        return hasSubjectiveQuestion;
    }

    public void setHasSubjectiveQuestion(boolean hasSubjectiveQuestion) {
        this.hasSubjectiveQuestion = hasSubjectiveQuestion;
    }

    /**
     * Returns null when no uploads are stored yet or when this question has none.
     */
    public JSONObject getSubjectiveFileUploads(String questionId) throws JSONException {
        if(subjectiveFileUploads == null)
            return null;
        else if(subjectiveFileUploads.has(questionId))
            return subjectiveFileUploads.getJSONObject(questionId);
        return null;
    }

    public void setSubjectiveFileUploads(JSONObject subjectiveFileUploads) {
        this.subjectiveFileUploads = subjectiveFileUploads;
    }

    /**
     * Creates the upload map on first use; a later call for the same question replaces its entry.
     */
    public void updateSubjectiveFileUploads(String questionId, JSONObject jsonObject) throws JSONException {
        if(subjectiveFileUploads == null)
            subjectiveFileUploads = new JSONObject();
        subjectiveFileUploads.put(questionId, jsonObject);
    }

    /**
     * Does nothing when the map or the entry is missing.
     */
    public void removeSubjectiveFileUploads(String questionId) {
        if(subjectiveFileUploads == null)
            return;
        else if(subjectiveFileUploads.has(questionId))
            subjectiveFileUploads.remove(questionId);
    }
}
