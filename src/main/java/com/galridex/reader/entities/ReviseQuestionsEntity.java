package com.galridex.reader.entities;

/**
 * Review state of one question in the assessment player: not_visited, answered or skipped.
 */
public class ReviseQuestionsEntity {

    private String questionId;
    private int questionNo;
    private String questionStatus;

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setQuestionNo(int questionNo) {
        this.questionNo = questionNo;
    }

    public String getQuestionStatus() {
        return questionStatus;
    }

    public void setQuestionStatus(String questionStatus) {
        this.questionStatus = questionStatus;
    }
}
