/*
 * Loads one assessment off the UI thread and routes the user to the player, a status dialog, the
 * login screen or a course report. onPreExecute shows a progress dialog. doInBackground fetches
 * the assessment JSON from the network, a downloaded course folder or an SD card tree, optionally
 * together with the user's graded answers. parseAssessmentResponse and addQuestionToQuestionList
 * turn that JSON into objectives, timing and a QuestionEntity list held in instance fields.
 * onPostExecute reads the returned string to choose the next screen and copies the fields into an
 * AssessmentDataManager. In solution mode each option is also coloured and each question gets a
 * review remark.
 */
package com.galridex.reader.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.ziaias.courses.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String result is a routing code: "true" opens the player, "no_data" shows an error toast,
 * and a few status codes or the auth mismatch text pick a dialog or the login screen. An AsyncTask
 * instance runs once, and these fields carry the parse output from doInBackground to onPostExecute
 * on the UI thread.
 */
public class LoadAssessmentTask extends AsyncTask<Void, String, String> {
    private Context context;
    /**
     * Public so a caller can supply its own dialog before execute; onPreExecute creates one only
     * when none is set, and onPostExecute dismisses it and resets the field to null.
     */
    public ProgressDialog progressDialog;
    private String assessmentId = "";
    private String assessmentTitle = "";
    private ArrayList<QuestionEntity> questionsList = new ArrayList<QuestionEntity>();
    private ArrayList<String> objectives = new ArrayList<String>();
    /**
     * Milliseconds the player should allow. parseAssessmentResponse first converts the minutes
     * value, then, for non-live tests, subtracts previousAttemptTime from it.
     */
    private long assessmentTime = 0;
    /**
     * Time already spent in an unfinished earlier attempt, read from
     * "incompleteAttempt.totalTime"; it stays 0 when the response has no such object.
     */
    private long previousAttemptTime = 0;
    /**
     * Set at the start of every parse and passed to the manager as the attempt start;
     * onPostExecute uses the current time instead when it is still null.
     */
    private Date startDate;
    private String assessmentInstruction = "";
    private boolean hasSubjectiveQuestion = false;
    private int minimumSubmitTime;
    private JSONObject assessmentResource;
    /**
     * Maps "def" and each language key to that key's text encoding. Insertion order drives the
     * passes in addQuestionToQuestionList; the first question puts "def" before any language key,
     * and re-putting a key keeps its place, so the default pass runs before every language pass.
     */
    private LinkedHashMap<String, String> mKeyEncodingMap = new LinkedHashMap<>();
    /**
     * Text for the status dialog, filled only on the preLive, postLive and attempted-live paths of
     * doInBackground.
     */
    private String mStatusMessage = "";
    private String assessmentType = "";
    private boolean instantReport = false;
    private String postSubmitMessage = "";
    /**
     * Name of the top-level report object in the solution response. The course constructor leaves
     * it empty, and an empty value is resolved from the response itself before the report lookups
     * run.
     */
    String keyType = "";
    private boolean isCourseQuiz = false;
    private boolean isCourseDownloaded = false;
    /**
     * Obtained in each constructor. The parse writes any incomplete-attempt answers into it from
     * the background thread, and onPostExecute fills it with everything else before starting the
     * player.
     */
    private AssessmentDataManager mDataManager;
    private String mCourseId = "";
    private String mCourseType = "";
    private String mCourseTocItemIndex = "";
    private boolean isControlledFlow;
    /**
     * Taken from "galridex:arrangeQuestionsByTopic" with a default of true; true adds the
     * objective sort after the sequence sort, and the value is passed on to the manager.
     */
    private boolean arrangeBySequenceFlag = true;
    private boolean mSolutionMode = false;
    /**
     * Question id to that question's answer-key object. When non-null, addQuestionToQuestionList
     * also reads correct options, solution text and bonus flags, and every question must then have
     * an entry or the parse fails. It stays null on the plain network path outside solution mode.
     */
    private JSONObject answeresJsonObject;
    /**
     * Created only for course quizzes read from local storage; it is used here to read an
     * assessment's JSON text by id.
     */
    private CourseDecryptManager mCourseDecryptManager;

    /**
     * Standalone assessment: isCourseQuiz stays false, so no courseId is sent. Both constructors
     * set a permit-all StrictMode thread policy on the calling thread, which lifts StrictMode
     * checks for everything that thread runs afterwards, not only for this task.
     */
    public LoadAssessmentTask(Context context, String assessmentTitle, String assessmentId, boolean hasSolution,
                              String keyType) {
        this.context = context;
        this.assessmentTitle = assessmentTitle;
        this.assessmentId = assessmentId;
        this.mSolutionMode = hasSolution;
        this.keyType = keyType;
        this.mDataManager = AssessmentDataManager.getFreshInstance();
        questionsList.clear();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Course quiz: isCourseQuiz is true and keyType stays empty, so solution mode detects the
     * report key from the response. A courseType of "sdcard" or a true isCourseDownloaded makes
     * doInBackground read the assessment from local storage.
     */
    public LoadAssessmentTask(Context context, String assessmentTitle, String assessmentId, String courseId,
                              String courseType,
                              boolean hasSolution, boolean isCourseDownloaded, boolean isControlledFlow,
                              String courseTocItemIndex) {

        this.context = context;
        this.assessmentTitle = assessmentTitle;
        this.assessmentId = assessmentId;
        this.mSolutionMode = hasSolution;
        this.isCourseQuiz = true;
        this.mCourseId = courseId;
        this.mCourseType = courseType;
        this.mDataManager = AssessmentDataManager.getFreshInstance();
        this.isCourseDownloaded = isCourseDownloaded;
        this.isControlledFlow = isControlledFlow;
        this.mCourseTocItemIndex = courseTocItemIndex;
        questionsList.clear();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A dialog supplied by the caller is reused as is; a new one cannot be dismissed by back
        // or an outside touch, so it stays until onPostExecute.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // The message is refreshed on every run, including for a reused dialog, and formats the
        // assessment title into the loading text.
        progressDialog.setMessage(context.getString(R.string.loading2, assessmentTitle));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

    }

    @Override
    protected String doInBackground(Void... params) {

        // Starts with an empty body and Utility.NULL_STATUS_CODE; the final status check sees this
        // value when no network request replaces it.
        ServiceResponse servicResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        // One parameter map serves every request in this method; "courseId" is added only for
        // course quizzes.
        Map<String, String> parameters = new HashMap<String, String>();

        // Solution mode: it loads the user's answers and report, then colours each option and
        // builds a remark per question. It returns "true" once the first request and the
        // assessment parse, even if colouring fails partway.
        if (mSolutionMode) {
            if (isCourseQuiz) {
                parameters.put("courseId", mCourseId);
            }
            ServiceResponse answersResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                // Fetches the assessment together with the user's answers and report. The body is
                // parsed again below for each value read from it.
                answersResponse = ApiClient.doGetRequest("v1/assessments/" + assessmentId + "/users", parameters, true);
                // assessmentResource is set from this response so that parseAssessmentResponse
                // later reads the questions of the same attempt.
                assessmentResource = new JSONObject(answersResponse.getResponse()).getJSONObject("assessment");
                JSONArray user_answers_array =
                        new JSONObject(answersResponse.getResponse()).getJSONObject("assessment").getJSONObject
                                ("galridex:resource").getJSONObject
                                ("galridex:answers").getJSONArray("answer");
                // Indexes answer entries by "questionId" so addQuestionToQuestionList can look up
                // correct options and solutions by id; a repeated id keeps the last entry.
                answeresJsonObject = new JSONObject();
                for (int index = 0; index < user_answers_array.length(); index++) {
                    JSONObject questionObject = user_answers_array.getJSONObject(index);
                    answeresJsonObject.put(questionObject.getString("questionId"), questionObject);
                }
                // Detection happens only when no key was passed in; a key given by the caller is
                // used as is, and if that object is absent the report lookups below throw.
                if (keyType.isEmpty()) {
                    if (new JSONObject(answersResponse.getResponse()).has("liveReport")) {
                        keyType = "liveReport";
                    } else {
                        keyType = "practiceReport";
                    }
                }


            } catch (Exception e) {
                // Any network or JSON failure here, such as a missing "galridex:answers" path,
                // yields "no_data" before any question is parsed.
                e.printStackTrace();
                return "no_data";
            }
            // The parse runs only after answeresJsonObject is built, so each question receives its
            // correct options and solution text.
            if (!parseAssessmentResponse()) {
                return "no_data";
            }

            JSONArray correctOptionsArray;
            JSONArray wrongOptionArray;
            JSONArray selectedOptionArrayObject = null;
            JSONObject selectedOptionObject = null;
            try {
                // Only the first entry of userQuestionLevelReport is read; its correctQuestionIds
                // and incorrectQuestionIds decide which branch each question takes below.
                correctOptionsArray = new JSONObject(answersResponse.getResponse())
                        .getJSONObject(keyType).getJSONArray("userQuestionLevelReport").getJSONObject(0).getJSONArray("correctQuestionIds");

                wrongOptionArray = new JSONObject(answersResponse.getResponse())
                        .getJSONObject(keyType).getJSONArray("userQuestionLevelReport").getJSONObject(0).getJSONArray("incorrectQuestionIds");

                // userSelectedOptions may arrive as an array or as an object. The loop below reads
                // it with getJSONArray(questionId), so both shapes end up held as a JSONObject.
                if (new JSONObject(answersResponse.getResponse())
                        .getJSONObject(keyType).getJSONArray("userQuestionLevelReport").getJSONObject(0).get
                                ("userSelectedOptions") instanceof JSONArray) {
                    selectedOptionObject = Utility.toJSONObject(new JSONObject(answersResponse.getResponse())
                            .getJSONObject(keyType).getJSONArray("userQuestionLevelReport").getJSONObject(0)
                            .getJSONArray
                                    ("userSelectedOptions"));

                } else {
                    selectedOptionObject = new JSONObject(answersResponse.getResponse())
                            .getJSONObject(keyType).getJSONArray("userQuestionLevelReport").getJSONObject(0)
                            .getJSONObject
                                    ("userSelectedOptions");

                }

                // Maps an option's position to its letter in remarks, so the option at index 2
                // shows as C. Sixteen letters are listed; a position past 15 throws, which the
                // outer catch ends by returning "true".
                char[] characterArray = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
                        'P'};
                // Colours the options of every question and builds its solution remark
                for (int counter = 0; counter < questionsList.size(); counter++) {
                    QuestionEntity mQuestionEntity = questionsList.get(counter);
                    String key = mQuestionEntity.getQuestionId();
                    System.out.println("optionList mQuestionEntity.getQuestionType() = " + mQuestionEntity
                            .getQuestionType());
                    // Each question needs an entry under its trimmed id; a missing one throws
                    // JSONException, which the outer catch answers with "true", leaving later
                    // questions uncoloured and without remarks.
                    selectedOptionArrayObject = selectedOptionObject.getJSONArray(key.trim());
                    JSONArray mCorrectOptionArray = null;
                    if (mQuestionEntity.getQuestionType().equals("subjective")) {
                        // For subjective questions the user's first stored answer, or "" when the
                        // array is empty, becomes the shown answer, and mCorrectOptionArray stays
                        // null; the branches that read that array run only for objective and
                        // multichoice types.
                        mQuestionEntity.setCorrectOption(selectedOptionArrayObject.optString(0, ""));
                    } else {
                        // getCorrectOption holds JSON array text here, because
                        // addQuestionToQuestionList wraps a single correct option, turning "b"
                        // into ["b"].
                        mCorrectOptionArray = new JSONArray(mQuestionEntity.getCorrectOption());
                    }
                    String solutionRemark;
                    // Membership uses an exact id match; a question found in neither list is
                    // treated as skipped.
                    if (checkJsonArrayContainsString(correctOptionsArray, key)) {
                        solutionRemark = context.getResources().getString(R.string.right_question_remark);
                        mQuestionEntity.setReviseListColor(context.getResources().getColor(R.color.green_button));
                        if (mQuestionEntity.getQuestionType().equals("objective")) {
                            try {
                                // A bonus objective question paints the answer key's options green
                                // rather than the user's choice, and its remark adds the mark.
                                if (mQuestionEntity.isBonusQuestion()) {
                                    for (byte index = 0; index < mCorrectOptionArray.length(); index++) {
                                        String correctOption = mCorrectOptionArray.getString(index);
                                        for (byte counter2 = 0; counter2 < mQuestionEntity.getOptions().size(); counter2++) {
                                            if (mQuestionEntity.getOptions().get(counter2).getOptionId().equals
                                                    (correctOption)) {
                                                mQuestionEntity.getOptions().get(counter2).setColor(context
                                                        .getResources
                                                                ().getColor(R.color.green_button));

                                            }
                                        }
                                    }
                                    // With a mark of "2" the remark becomes the right-answer text
                                    // followed by " | Bonus marks:2".
                                    solutionRemark = solutionRemark + " | " +
                                            "Bonus marks:" + mQuestionEntity.getMark();

                                } else {
                                    // A correct non-bonus answer paints the user's selected
                                    // options green; they match the key, so no red is needed.
                                    for (byte counter2 = 0; counter2 < selectedOptionArrayObject.length(); counter2++) {
                                        String selectedOption = selectedOptionArrayObject.getString(counter2);
                                        for (byte counter3 = 0; counter3 < mQuestionEntity.getOptions().size();
                                             counter3++) {
                                            if (mQuestionEntity.getOptions().get(counter3).getOptionId().equals
                                                    (selectedOption)) {
                                                mQuestionEntity.getOptions().get(counter3).setColor(context
                                                        .getResources
                                                                ().getColor(R.color.green_button));
                                            }
                                        }

                                    }

                                }

                            } catch (JSONException jsonexception) {
                                jsonexception.printStackTrace();
                            }


                        } else if (mQuestionEntity.getQuestionType().equals("multichoice")) {
                            // selOpt collects the letters of the user's chosen options and
                            // correctOpt those of the key, each followed by a comma that the
                            // remark later strips.
                            StringBuilder selOpt = new StringBuilder();
                            try {
                                boolean isTraverseSelectedOption;
                                // Bonus questions skip the user's selection entirely, so the
                                // remark shows the key with the bonus mark instead of the user's
                                // answers.
                                if (mQuestionEntity.isBonusQuestion()) {
                                    for (byte index = 0; index < mCorrectOptionArray.length(); index++) {
                                        String correctOption = mCorrectOptionArray.getString(index);
                                        for (byte counter2 = 0; counter2 < mQuestionEntity.getOptions().size(); counter2++) {
                                            if (mQuestionEntity.getOptions().get(counter2).getOptionId().equals
                                                    (correctOption)) {
                                                mQuestionEntity.getOptions().get(counter2).setColor
                                                        (context.getResources()
                                                                .getColor(R.color.green_button));
                                            }
                                        }
                                    }
                                    isTraverseSelectedOption = false;
                                } else {
                                    for (byte index = 0; index < selectedOptionArrayObject.length(); index++) {
                                        String selectedOption = selectedOptionArrayObject.getString(index);
                                        for (byte counter2 = 0; counter2 < mQuestionEntity.getOptions().size(); counter2++) {
                                            if (mQuestionEntity.getOptions().get(counter2).getOptionId().equals
                                                    (selectedOption)) {
                                                // A selected option that is in the key turns green
                                                // and any other selected one red.
                                                if (checkJsonArrayContainsString(mCorrectOptionArray, selectedOption)) {
                                                    mQuestionEntity.getOptions().get(counter2).setColor
                                                            (context.getResources()
                                                                    .getColor(R.color.green_button));
                                                } else {
                                                    mQuestionEntity.getOptions().get(counter2).setColor
                                                            (context.getResources()
                                                                    .getColor(R.color.red));
                                                }
                                                selOpt.append(characterArray[counter2]);
                                                selOpt.append(",");
                                            }
                                        }
                                    }
                                    isTraverseSelectedOption = true;
                                }
                                StringBuilder correctOpt = new StringBuilder();
                                // Every key option is then painted green, which overrides any
                                // colour set above for the same option.
                                for (byte index = 0; index < mCorrectOptionArray.length(); index++) {
                                    String correctOption = mCorrectOptionArray.getString(index);
                                    int optionsSize = mQuestionEntity.getOptions().size();
                                    for (byte counter2 = 0; counter2 < optionsSize; counter2++) {
                                        if (mQuestionEntity.getOptions().get(counter2).getOptionId().equals
                                                (correctOption)) {
                                            mQuestionEntity.getOptions().get(counter2).setColor
                                                    (context.getResources()
                                                            .getColor(R.color.green_button));
                                            correctOpt.append(characterArray[counter2]);
                                            correctOpt.append(",");
                                        }
                                    }
                                }
                                // With options A to D, a key of [B] and the choice B, the remark
                                // reads "Correct Options:B | Your Answers:B". Both builders must
                                // hold at least one letter: on empty, substring(0, -1) throws,
                                // which escapes this JSONException catch and ends colouring for
                                // all later questions.
                                if (isTraverseSelectedOption) {
                                    solutionRemark = "Correct Options:" + correctOpt.substring(0, correctOpt.length() - 1)
                                            + " | Your Answers:" + selOpt.substring(0, selOpt.length() - 1);
                                } else {
                                    solutionRemark = "Correct Options:" + correctOpt.substring(0, correctOpt.length() - 1)
                                            + " | Bonus marks:" + mQuestionEntity.getMark();
                                }

                            } catch (JSONException jsonexception) {
                                jsonexception.printStackTrace();
                            }

                        }
                    } else if (checkJsonArrayContainsString(wrongOptionArray, key)) {
                        // Incorrect questions get the wrong-answer text and a red list colour; the
                        // option loops then show what was chosen against the key.
                        solutionRemark = context.getResources().getString(R.string
                                .wrong_question_remark);
                        mQuestionEntity.setReviseListColor(context.getResources().getColor(R.color.red));
                        if (mQuestionEntity.getQuestionType().equals("objective")) {
                            try {
                                // Chosen options go red first and key options green afterwards, so
                                // a chosen option that is also in the key ends green.
                                for (byte counter2 = 0; counter2 < selectedOptionArrayObject.length(); counter2++) {
                                    String selectedOption = selectedOptionArrayObject.getString(counter2);
                                    for (byte counter3 = 0; counter3 < mQuestionEntity.getOptions().size(); counter3++) {
                                        if (mQuestionEntity.getOptions().get(counter3).getOptionId().equals
                                                (selectedOption)) {
                                            mQuestionEntity.getOptions().get(counter3).setColor(context.getResources()
                                                    .getColor(R.color.red));

                                        }
                                    }
                                }
                            } catch (JSONException jsonexception) {
                                jsonexception.printStackTrace();
                            }
                            // This loop sits outside the try above, so a JSONException here
                            // reaches the outer catch and stops the colouring for all later
                            // questions.
                            for (byte counter2 = 0; counter2 < mCorrectOptionArray.length(); counter2++) {
                                String correctOption = mCorrectOptionArray.getString(counter2);
                                for (byte counter3 = 0; counter3 < mQuestionEntity.getOptions().size(); counter3++) {
                                    if (mQuestionEntity.getOptions().get(counter3).getOptionId().equals
                                            (correctOption)) {
                                        mQuestionEntity.getOptions().get(counter3).setColor(context.getResources()
                                                .getColor(R.color.green_button));
                                    }
                                }
                            }


                        } else if (mQuestionEntity.getQuestionType().equals("multichoice")) {
                            StringBuilder selOpt = new StringBuilder();
                            // Stays false when every chosen option is in the key, for example
                            // choosing only B against a key of [B, D]; then the key is not painted
                            // and the remark keeps the plain wrong-answer text.
                            boolean hasWrongOption = false;
                            try {
                                for (byte index = 0; index < selectedOptionArrayObject.length(); index++) {
                                    String selectedOption = selectedOptionArrayObject.getString(index);
                                    for (byte counter2 = 0; counter2 < mQuestionEntity.getOptions().size(); counter2++) {
                                        if (mQuestionEntity.getOptions().get(counter2).getOptionId().equals
                                                (selectedOption)) {
                                            if (checkJsonArrayContainsString(mCorrectOptionArray, selectedOption)) {
                                                mQuestionEntity.getOptions().get(counter2).setColor
                                                        (context.getResources()
                                                                .getColor(R.color.green_button));
                                            } else {
                                                mQuestionEntity.getOptions().get(counter2).setColor
                                                        (context.getResources()
                                                                .getColor(R.color.red));
                                                hasWrongOption = true;
                                            }
                                            selOpt.append(characterArray[counter2]);
                                            selOpt.append(",");
                                        }
                                    }
                                }
                                if (hasWrongOption) {
                                    StringBuilder correctOpt = new StringBuilder();
                                    for (byte index = 0; index < mCorrectOptionArray.length(); index++) {
                                        String correctOption = mCorrectOptionArray.getString(index);
                                        for (byte counter2 = 0; counter2 < mQuestionEntity.getOptions().size(); counter2++) {
                                            if (mQuestionEntity.getOptions().get(counter2).getOptionId().equals
                                                    (correctOption)) {
                                                mQuestionEntity.getOptions().get(counter2).setColor
                                                        (context.getResources()
                                                                .getColor(R.color.green_button));
                                                correctOpt.append(characterArray[counter2]);
                                                correctOpt.append(",");
                                            }
                                        }
                                    }
                                    // A key of [A, C] and the choices A and B give "Correct
                                    // Options:A,C | Your Answers:A,B".
                                    solutionRemark = "Correct Options:" + correctOpt.substring(0, correctOpt.length() - 1)
                                            + " | Your Answers:" + selOpt.substring(0, selOpt.length() - 1);
                                }

                            } catch (JSONException jsonexception) {
                                jsonexception.printStackTrace();

                            }

                        }

                    } else {
                        // Skipped questions get a blue list colour, and only the key options are
                        // painted green; other types, such as numerical or match, get just the
                        // remark.
                        solutionRemark = context.getResources().getString(R.string
                                .skipped_question_remark);
                        mQuestionEntity.setReviseListColor(context.getResources().getColor(R.color
                                .galridex_blue));
                        if (mQuestionEntity.getQuestionType().equals("objective")
                                || mQuestionEntity.getQuestionType().equals("multichoice")) {
                            for (byte index = 0; index < mCorrectOptionArray.length(); index++) {
                                String correctOption = mCorrectOptionArray.getString(index);
                                for (byte counter2 = 0; counter2 < mQuestionEntity.getOptions().size(); counter2++) {
                                    if (mQuestionEntity.getOptions().get(counter2).getOptionId().equals
                                            (correctOption)) {
                                        mQuestionEntity.getOptions().get(counter2).setColor(context.getResources()
                                                .getColor(R.color.green_button));
                                    }
                                }
                            }

                        }

                    }
                    // Each question that reaches this point gets its remark; a thrown exception
                    // ends the loop before this step for the current and later questions.
                    mQuestionEntity.setSolutionRemark(solutionRemark);


                }
            } catch (Exception e) {
                e.printStackTrace();
                return "true";
            }

            return "true";
        }

        try {
            if (isCourseQuiz) {
                // An SD card course returns straight after parsing; the status checks further down
                // apply only to responses fetched over the network.
                if (mCourseType.equalsIgnoreCase("sdcard")) {
                    String path = SessionUtility.getInstance(context).getDownloadedBooksBasePath("sdcard");
                    // A path beginning with "content" is treated as a storage-access tree URI and
                    // read through DocumentFile; any other value is used as a file-system
                    // directory path.
                    if (path.startsWith("content")) {
                        Uri uri = Uri.parse(path);
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(context, uri);
                        // First tries an entry named exactly as the course id, then the first
                        // child whose name contains it; dir stays null when neither matches.
                        DocumentFile dir = pickedDir.findFile(mCourseId);
                        if (dir == null) {
                            DocumentFile[] children = pickedDir.listFiles();
                            if (children != null) {
                                for (DocumentFile child : children) {
                                    String fileName = child.getName();
                                    if (fileName.contains(mCourseId)) {
                                        dir = pickedDir.findFile(child.getName());
                                        break;
                                    }
                                }
                            }
                        }
                        mCourseDecryptManager = CourseDecryptManager.getInstance(context, mCourseId, dir);
                    } else {
                        mCourseDecryptManager = CourseDecryptManager.getInstance(mCourseId,
                                path + File.separator + mCourseId);
                    }
                    // Local course data carries the answer key inside the assessment JSON, so
                    // answeresJsonObject is built here too and the parse fills correct options and
                    // solutions even outside solution mode.
                    assessmentResource = new JSONObject(mCourseDecryptManager.getJsonById(assessmentId));
                    JSONArray user_answers_array =
                            assessmentResource.getJSONObject("galridex:resource").getJSONObject
                                    ("galridex:answers").getJSONArray("answer");
                    answeresJsonObject = new JSONObject();
                    for (int index = 0; index < user_answers_array.length(); index++) {
                        JSONObject questionObject = user_answers_array.getJSONObject(index);
                        answeresJsonObject.put(questionObject.getString("questionId"), questionObject);
                    }
                    if (!parseAssessmentResponse()) {
                        return "no_data";
                    }
                    return "true";
                } else {
                    // Controlled-flow and normal courses request a validity check first; its
                    // response is not read, so it changes the flow only by throwing, which skips
                    // to the catch below.
                    if (isControlledFlow || Utility.isNormalCourse(mCourseType)) {
                        ApiClient.doGetRequest("courses/" + mCourseId + "/assessments/" +
                                assessmentId + "/isValid", parameters, true);
                    }
                    if (isCourseDownloaded) {
                        // The downloaded course folder is the base path for this course type, then
                        // the user id, then the course id, joined with the platform separator.
                        String basePath = SessionUtility.getInstance(context).getDownloadedBooksBasePath
                                (mCourseType);
                        basePath = basePath + File.separator + ApplicationLevel.getInstance().getUserId_2() + File
                                .separator + mCourseId;
                        mCourseDecryptManager = CourseDecryptManager.getInstance(mCourseId, basePath);
                        String assmRes = mCourseDecryptManager.getJsonById(assessmentId);
                        // An empty result from the decrypt manager falls through to the network
                        // request below instead of failing the load.
                        if (!assmRes.isEmpty()) {
                            assessmentResource = new JSONObject(assmRes);
                            JSONArray user_answers_array =
                                    assessmentResource.getJSONObject("galridex:resource").getJSONObject
                                            ("galridex:answers").getJSONArray("answer");
                            answeresJsonObject = new JSONObject();
                            for (int index = 0; index < user_answers_array.length(); index++) {
                                JSONObject questionObject = user_answers_array.getJSONObject(index);
                                answeresJsonObject.put(questionObject.getString("questionId"), questionObject);
                            }
                            if (!parseAssessmentResponse()) {
                                return "no_data";
                            }
                            return "true";

                        }
                    }
                    parameters.put("courseId", mCourseId);
                    // Course quizzes fetch the same endpoint as standalone ones, with the course
                    // id added as a parameter.
                    servicResponse = ApiClient.doGetRequest("v1/assessments/" + assessmentId, parameters,
                            true);
                }
            } else {
                servicResponse = ApiClient.doGetRequest("v1/assessments/" + assessmentId, parameters, true);
            }
        } catch (Exception e) {
            // Failures here are only logged. servicResponse then keeps whatever it last held, its
            // initial Utility.NULL_STATUS_CODE if no request returned, and the status check below
            // decides the result.
            e.printStackTrace();
        }
        if (servicResponse.getStatusCode() == 200) {
            // The auth mismatch text is returned verbatim, and onPostExecute compares against the
            // same text to send the user to the login screen.
            if (servicResponse.getResponse().trim().equals("Auth token do not match")) {

                return servicResponse.getResponse();
            } else {
                try {
                    assessmentResource = new JSONObject(servicResponse.getResponse());
                    JSONObject assessmentResourceObject = assessmentResource.getJSONObject("galridex:resource");
                    // A missing status yields "", which matches none of the branches below, so the
                    // assessment is parsed and opened.
                    String status = assessmentResource.optString("status", "");
                    context.getResources().getString(R.string.packageName);
                    // Before the live window the load stops here; the start and end times are
                    // formatted into the dialog text and the status itself is returned.
                    if (status.equalsIgnoreCase("preLive")) {
                        String startDateString = Utility.getDate(assessmentResourceObject.getLong
                                ("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                        String endDateString = Utility.getDate(assessmentResourceObject.getLong
                                ("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                        mStatusMessage = context.getString(R.string.test_pre_live_status, startDateString,
                                endDateString);
                        return status;
                    } else if (status.equalsIgnoreCase("postLive")) {
                        // After the window, an attempted test reports whether results are
                        // declared, and an unattempted one reports the missed window with its
                        // start and end times.
                        if (assessmentResource.optBoolean("attempted", false)) {
                            if (assessmentResource.getBoolean("resultDeclared")) {
                                mStatusMessage = context.getString(R.string.test_result_declared_msg);
                                // A declared result on a course quiz returns "postLiveCourse",
                                // which offers the course report instead of the plain message.
                                if (isCourseQuiz) {
                                    return "postLiveCourse";
                                }
                            } else {
                                mStatusMessage = assessmentResourceObject.optString("galridex:postSubmitMessage",
                                        context.getString(R.string.test_result_not_declared_msg));
                            }

                        } else {
                            String startDateString = Utility.getDate(assessmentResourceObject.getLong
                                    ("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                            String endDateString = Utility.getDate(assessmentResourceObject.getLong
                                    ("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                            mStatusMessage = context.getString(R.string.failed_to_attempt_live_test_msg,
                                    startDateString, endDateString);

                        }
                        return status;
                    } else if (status.equalsIgnoreCase("live")) {
                        // An already attempted live test is routed as "postLive", showing its
                        // post-submit message or the results-pending text instead of reopening the
                        // player.
                        if (assessmentResource.optBoolean("attempted", false)) {
                            if (!assessmentResourceObject.optString("galridex:postSubmitMessage", "").isEmpty()) {
                                mStatusMessage = assessmentResourceObject.optString("galridex:postSubmitMessage", "");
                            } else {
                                mStatusMessage = context.getString(R.string.test_result_not_declared_msg);
                            }

                            return "postLive";
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return "no_data";
                }
                // Reached for live tests not yet attempted and for any other status; the
                // assessment is parsed only after these checks pass.
                if (!parseAssessmentResponse()) {
                    return "no_data";
                }

            }


        } else {
            // A failed or refused load opens no player.
            return "no_data";
        }

        return "true";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // With no context there is nothing to show, so neither the dialog nor any screen is
        // touched.
        if (context == null) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Matches the exact text doInBackground returns when a 200 response said the auth token
        // did not match.
        if (result.equals("Auth token do not match")) {
            cancel(true);
            Utility.startLoginActivity(context);
        } else if (result.equalsIgnoreCase("postLiveCourse")) {
            showPostCourseResultMessage();
        } else if (result.equalsIgnoreCase("preLive") || result.equalsIgnoreCase("postLive") || result.equalsIgnoreCase
                ("attempt_expired")) {
            showResultMessage();
        } else if (!result.equals("no_data")) {
            // The intent below carries no extras, so everything the player receives from this task
            // goes through the manager; clearData runs before the setters, then every parsed field
            // is copied in.
            mDataManager.clearData();
            mDataManager.setQuestionsList(questionsList);
            mDataManager.setObjectiveList(objectives);
            mDataManager.setAssessmentId(assessmentId);
            mDataManager.setAssessmentTitle(assessmentTitle);
            mDataManager.setSolutionMode(mSolutionMode);
            mDataManager.setArrangeBySequenceFlag(arrangeBySequenceFlag);
            mDataManager.setCourseQuiz(isCourseQuiz);
            mDataManager.setCourseDownloaded(isCourseDownloaded);
            mDataManager.setCourseType(mCourseType);
            mDataManager.setControlledFlow(isControlledFlow);
            mDataManager.setCourseId(mCourseId);
            mDataManager.setCourseTocItemIndex(mCourseTocItemIndex);
            mDataManager.setAssessmentTime(assessmentTime);
            mDataManager.setMinimumSubmitTime(minimumSubmitTime);
            mDataManager.setAssessmentType(assessmentType);
            mDataManager.setInstantReport(instantReport);
            mDataManager.setPostSubmitMessage(postSubmitMessage);
            mDataManager.setAssessmentInstruction(assessmentInstruction);
            mDataManager.setKeyEncodingMap(mKeyEncodingMap);
            mDataManager.setPreviousAttemptTime(previousAttemptTime);
            // startDate is null only when parseAssessmentResponse never ran. In that case the
            // start time is now.
            if (startDate != null) {
                mDataManager.setStartDate(startDate.getTime());
            } else {
                mDataManager.setStartDate(new Date().getTime());
            }
            mDataManager.setAssessmentResource(assessmentResource);
            mDataManager.setHasSubjectiveQuestion(hasSubjectiveQuestion);
            Intent intent = new Intent(context, AssessmentPlayerActivity2.class);
            context.startActivity(intent);
            // When launched from the instruction screen, that screen is finished so it leaves the
            // back stack once the player opens.
            if (context instanceof AssessmentInstructionActivity) {
                AssessmentInstructionActivity activity = (AssessmentInstructionActivity) context;
                activity.finish();
            }
        } else {
            // "no_data" covers network failures, parse failures and non-200 responses alike, all
            // shown as one generic error.
            Toast.makeText(context, context.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();

        }
    }

    private void showPostCourseResultMessage() {
        // Offers the course report for a declared live result; cancel only closes the dialog.
        new AlertDialog.Builder(context).setMessage(context.getString(R.string.test_result_declared_msg2))
                .setCancelable(true).setNegativeButton(context.getString(R.string.cancel), new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .setPositiveButton(context.getString(R.string.view_report), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // The report screen gets the assessment and course details as extras and
                        // is marked as a live test.
                        Intent analyticsIntent = new Intent(context, CourseAssessmentAnalyticsActivity.class);
                        analyticsIntent.putExtra("ASSESSMENT_id", assessmentId);
                        analyticsIntent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
                        analyticsIntent.putExtra("ASSESSMENT_TYPE", assessmentType);
                        analyticsIntent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                        analyticsIntent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
                        analyticsIntent.putExtra("COURSE_ID", mCourseId);
                        analyticsIntent.putExtra("COURSE_TYPE", mCourseType);
                        analyticsIntent.putExtra("INDEX", mCourseTocItemIndex);
                        analyticsIntent.putExtra("IS_LIVE_TEST", true);
                        // Stored user answers in the manager are cleared before the report screen
                        // starts.
                        mDataManager.clearUserAnswers();
                        context.startActivity(analyticsIntent);
                        dialog.dismiss();
                    }
                }).show();
    }

    private void showResultMessage() {
        // Shows mStatusMessage, built in doInBackground, with a single OK button that only closes
        // the dialog.
        new AlertDialog.Builder(context).setMessage(mStatusMessage)
                .setCancelable(true).setPositiveButton(context.getString(R.string.ok), new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private boolean checkJsonArrayContainsString(JSONArray jsonArray, String key) {
        // Linear scan using exact String.equals without trimming; it returns false for an empty
        // array, and an element that cannot be read as a string is logged and skipped.
        boolean isKeyAvailable = false;
        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                String id = jsonArray.getString(index);
                if (id.equals(key)) {
                    isKeyAvailable = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isKeyAvailable;
    }

    /**
     * Fills every field needed to start or review the attempt from assessmentResource. It returns
     * false when a JSONException stops it, so doInBackground reports "no_data" instead of opening
     * a partly filled question list.
     */
    private boolean parseAssessmentResponse() {
        // Set before the try, so startDate is non-null after any parse attempt, even one that
        // fails.
        startDate = new Date();
        try {
            JSONObject resource = assessmentResource.getJSONObject("galridex:resource");
            // A missing type counts as "practice", which takes the non-live timing branch below.
            assessmentType = resource.optString("galridex:type", "practice");
            postSubmitMessage = resource.optString("galridex:postSubmitMessage", "");
            // "galridex:questions" and "galridex:chapters" are required; a missing one throws and
            // the parse returns false.
            JSONObject questionsObject = resource.getJSONObject("galridex:questions");
            // "galridex:chapter" may be one object or an array, and each chapter's
            // "galridex:objective" may be one string or an array. Both shapes are flattened, in
            // order, into objectives.
            if (resource.getJSONObject("galridex:chapters").get("galridex:chapter") instanceof JSONArray) {
                JSONArray chapterArray = resource.getJSONObject("galridex:chapters").getJSONArray("galridex:chapter");
                for (byte index = 0; index < chapterArray.length(); index++) {
                    JSONObject chapterObject = chapterArray.getJSONObject(index).getJSONObject("galridex:objectives");
                    if (chapterObject.get("galridex:objective") instanceof JSONArray) {
                        JSONArray jsonArray = chapterObject.getJSONArray("galridex:objective");
                        for (byte counter = 0; counter < jsonArray.length(); counter++) {
                            objectives.add(jsonArray.getString(counter));
                        }
                    } else {
                        objectives.add(chapterObject.getString("galridex:objective"));
                    }
                }
            } else {
                JSONObject chapterObject = resource.getJSONObject("galridex:chapters").getJSONObject("galridex:chapter")
                        .getJSONObject("galridex:objectives");

                // Only the single-chapter shape checks has(); a missing objective there still
                // reaches getString, which throws and fails the parse, as a missing one does in
                // the array shape.
                if (chapterObject.has("galridex:objective") && chapterObject.get("galridex:objective") instanceof JSONArray) {
                    JSONArray jsonArray = chapterObject.getJSONArray("galridex:objective");
                    for (byte counter = 0; counter < jsonArray.length(); counter++) {
                        objectives.add(jsonArray.getString(counter));
                    }
                } else {
                    objectives.add(chapterObject.getString("galridex:objective"));
                }
            }

            JSONArray addQuestionsArray;
            // The flag is read from "galridex:arrangeQuestionsByTopic", so true means sort by
            // sequence first, then stable-sort by objective order. Collections.sort is stable, so
            // the sequence order is kept within each objective.
            arrangeBySequenceFlag = resource.optBoolean("galridex:arrangeQuestionsByTopic", true);
            if (arrangeBySequenceFlag) {
                addQuestionsArray = sortAssessmentQuestionsBySequence(questionsObject.getJSONArray("question"));
                addQuestionsArray = (sortAssessmentQuestionsByObjective(addQuestionsArray, objectives));
            } else {
                addQuestionsArray = sortAssessmentQuestionsBySequence(questionsObject.getJSONArray("question"));
            }

            // An unfinished attempt restores its elapsed time and stored answers, and its file
            // uploads when present; totalTime is later subtracted from millisecond values, so it
            // is treated as milliseconds.
            if (assessmentResource.has("incompleteAttempt")) {
                JSONObject attemptData = assessmentResource.getJSONObject("incompleteAttempt");
                previousAttemptTime = attemptData.getLong("totalTime");
                mDataManager.setUserAnswers(attemptData.getJSONObject("selectedOptions"));
                if (attemptData.has("subjectiveFileUploads")) {
                    mDataManager.setSubjectiveFileUploads(attemptData.getJSONObject("subjectiveFileUploads"));
                }
            }
            // "galridex:totaltime" is in minutes and is converted to milliseconds. For example, 1.5
            // becomes 90000.
            assessmentTime = (long) (resource.optDouble("galridex:totaltime", 0) * 60000);
            // minTime is passed on unchanged; no unit conversion is applied to it here.
            minimumSubmitTime = resource.optInt("galridex:minTime", 0);
            Date schedulerEndTime = new Date(startDate.getTime() + assessmentTime);
            // Live tests keep the full duration and may request an instant report; other types
            // lose the time already spent.
            if (assessmentType.equalsIgnoreCase("live")) {
                if (resource.has("galridex:generateResultsInstantly")) {
                    if (resource.getBoolean("galridex:generateResultsInstantly")) {
                        instantReport = true;
                    }
                }
            } else {
                schedulerEndTime = new Date(schedulerEndTime.getTime() - previousAttemptTime);
                instantReport = false;
            }

            // For a 30-minute practice test with 600000 ms already used, the end is start +
            // 1800000 - 600000, so assessmentTime becomes 1200000; a live test keeps 1800000.
            assessmentTime = schedulerEndTime.getTime() - startDate.getTime();

            // Without an instruction key the field keeps its initial empty text.
            if (resource.has("galridex:instruction")) {
                assessmentInstruction = resource.getString("galridex:instruction");
            }
            // Cleared so the list holds only the questions of this parse.
            questionsList.clear();
            for (int questions = 0; questions < addQuestionsArray.length(); questions++) {
                JSONObject questionObject = addQuestionsArray.getJSONObject(questions);
                // The "def" encoding is overwritten per question just before that question is
                // added, so each new entity records its own default encoding; language entries
                // likewise take this question's values.
                if (questionObject.has("defEncoding")) {
                    mKeyEncodingMap.put("def", questionObject.getString("defEncoding"));
                } else {
                    mKeyEncodingMap.put("def", "unicode");
                }
                if (questionObject.has("lang")) {
                    Iterator<String> iterator = questionObject.getJSONObject("lang").keys();
                    while (iterator.hasNext()) {
                        String langKey = iterator.next();
                        mKeyEncodingMap.put(langKey, questionObject.getJSONObject("lang").getJSONObject(langKey)
                                .getString("encoding"));
                    }
                }
                addQuestionToQuestionList(questionObject);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sorts by the position of each question's objective in the flattened objectives list.
     */
    private JSONArray sortAssessmentQuestionsByObjective(JSONArray array, final ArrayList<String> objectives) throws JSONException {
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            jsonValues.add(array.getJSONObject(i));
        }

        Collections.sort(jsonValues, new Comparator<JSONObject>() {

            @Override
            public int compare(JSONObject object1, JSONObject object2) {
                try {
                    String objective1 = "";
                    String objective2 = "";
                    if (object1.has("questiongroup") && object1.getString("questiongroup").equals("true")) {
                        objective1 = object1.getJSONArray("question").getJSONObject(0).getString("galridex:objective")
                                .trim();
                    } else {
                        objective1 = object1.getString("galridex:objective");
                    }
                    if (object2.has("questiongroup") && object2.getString("questiongroup").equals("true")) {
                        objective2 = object2.getJSONArray("question").getJSONObject(0).getString("galridex:objective")
                                .trim();
                    } else {
                        objective2 = object2.getString("galridex:objective");
                    }
                    if (objectives.indexOf(objective1) == objectives.indexOf(objective2)) {
                        return 0;
                    } else {
                        return objectives.indexOf(objective1) > objectives.indexOf(objective2) ? 1 : -1;
                    }

                } catch (Exception e) {

                }
                return 0;
            }
        });
        // The sorted objects are rewrapped in a new JSONArray in their sorted order.
        return new JSONArray(jsonValues);
    }

    /**
     * Orders questions by ascending "sequence". Questions that lack "sequence" come after those
     * that have it. The catch around sort ignores any resulting exception and returns the list in
     * whatever order it reached.
     */
    private JSONArray sortAssessmentQuestionsBySequence(JSONArray array) throws JSONException {
        // The JSONObject elements are copied into a list because JSONArray cannot be sorted in
        // place.
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            jsonValues.add(array.getJSONObject(i));
        }

        try {
            Collections.sort(jsonValues, new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject object1, JSONObject object2) {
                    try {
                        if (object1.has("sequence") && object2.has("sequence")) {
                            // Equal sequence values compare as equal.
                            return Integer.compare(object1.getInt("sequence"), object2.getInt("sequence"));
                        }
                        // Questions without "sequence" sort after those that have one.
                        return Boolean.compare(object2.has("sequence"), object1.has("sequence"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }
            });
        } catch (Exception e) {

        }
        return new JSONArray(jsonValues);
    }


    /**
     * Runs one pass per key of mKeyEncodingMap. The "def" pass creates new QuestionEntity objects
     * and appends them; each language pass updates the entities just appended, which is why the
     * "def" pass must come first for every question.
     */
    private void addQuestionToQuestionList(JSONObject questionObject) throws Resources.NotFoundException,
            JSONException {
        // The pass order comes from mKeyEncodingMap insertion order. The map is a field that is
        // never cleared, so keys from earlier questions stay in it. A question skips the keys
        // that its own "langData" has no entry for.
        for (Map.Entry<String, String> entry : mKeyEncodingMap.entrySet()) {
            String key = entry.getKey();
            String encoding = entry.getValue();
            if (key.equals("def")) {

                // A question group expands into one entity per sub-question. All of them share the
                // same group text and instruction maps, so a later language pass writing into one
                // entity's map writes into all of them.
                if (questionObject.has("questiongroup") && questionObject.getString("questiongroup").equals("true")) {
                    HashMap<String, String> groupTextHashMap = new HashMap<String, String>();
                    HashMap<String, String> groupInstructionHashMap = new HashMap<String, String>();
                    String groupText = "";
                    if (questionObject.has("grouptext")) {
                        if (questionObject.get("grouptext") instanceof JSONArray) {
                            JSONArray grouptextarray = questionObject.getJSONArray("grouptext");
                            for (byte index = 0; index < grouptextarray.length(); index++) {
                                // Each array element is wrapped in paragraph tags and the pieces
                                // are concatenated in order.
                                groupText = groupText.concat("<P>" + grouptextarray.getString(index) + "</p>");
                            }
                        } else {
                            groupText = questionObject.getString("grouptext");
                        }
                    } else {
                        groupText = "";
                    }
                    groupTextHashMap.put(key, groupText);
                    // "groupinstruction" and the group "id" are required; a missing one throws and
                    // the parse fails.
                    String groupInstruction = questionObject.getString("groupinstruction");
                    groupInstructionHashMap.put(key, groupInstruction);
                    String groupId = questionObject.getString("id");
                    JSONArray jsonQuestionArray = questionObject.getJSONArray("question");
                    for (int counter = 0; counter < jsonQuestionArray.length(); counter++) {
                        HashMap<String, String> encodingHashMap = new HashMap<String, String>();
                        HashMap<String, String> questionTextHashMap = new HashMap<String, String>();
                        HashMap<String, String> questionSolutionTextHashMap = new HashMap<String, String>();
                        JSONObject jsonQuestionObject = jsonQuestionArray.getJSONObject(counter);
                        QuestionEntity questionEntity = new QuestionEntity();
                        ArrayList<OptionsEntity> optionsList = new ArrayList<OptionsEntity>();
                        questionEntity.setMultiLangual(false);
                        questionEntity.setGroupInstruction(groupInstructionHashMap);
                        questionEntity.setGroupQuestion(true);
                        questionEntity.setGroupText(groupTextHashMap);
                        questionEntity.setGroupId(groupId);
                        encodingHashMap.put(key, encoding);
                        questionEntity.setEncoding(encodingHashMap);
                        // Unlike a plain question, a sub-question may omit its objective and then
                        // gets "".
                        questionEntity.setObjective(jsonQuestionObject.optString("galridex:objective", ""));
                        questionEntity.setQuestionType(jsonQuestionObject.getString("type"));
                        if (jsonQuestionObject.getString("type").equalsIgnoreCase("subjective")) {
                            hasSubjectiveQuestion = true;
                        }
                        questionEntity.setMark(jsonQuestionObject.getString("mark"));
                        questionEntity.setPenalty(jsonQuestionObject.optString("penalty", "0"));
                        questionEntity.setPartialMark(jsonQuestionObject.optString("partialMark", "0"));
                        if (jsonQuestionObject.getString("type").equals("match")) {
                            ArrayList<String> matchOptionList = new ArrayList<String>();
                            JSONArray jsonMatchOptionArray = jsonQuestionObject.getJSONObject("matchOptions")
                                    .getJSONArray("option");
                            for (byte index = 0; index < jsonMatchOptionArray.length(); index++) {
                                matchOptionList.add(jsonMatchOptionArray.getString(index));
                            }
                            questionEntity.setMatchOptions(matchOptionList);
                        }
                        // A text equal to the literal "{}" is stored as empty text.
                        if (!jsonQuestionObject.getString("text").equals("{}")) {
                            questionTextHashMap.put(key, jsonQuestionObject.getString("text"));

                        } else {
                            questionTextHashMap.put(key, "");
                        }
                        questionEntity.setQuestionText(questionTextHashMap);
                        questionEntity.setQuestionId(jsonQuestionObject.getString("id"));
                        // With an answer key loaded, every sub-question id must be present in it.
                        // A single correct option is stored as one-item array text, so "b" becomes
                        // ["b"], which the solution colouring parses back with new JSONArray.
                        if (answeresJsonObject != null) {
                            JSONObject questionAnswerObject = answeresJsonObject.getJSONObject(jsonQuestionObject.getString
                                    ("id"));
                            if (!jsonQuestionObject.getString("type").equalsIgnoreCase("subjective")) {
                                if (questionAnswerObject.getJSONObject("correctOptions").get("option") instanceof JSONArray) {
                                    questionEntity.setCorrectOption(questionAnswerObject.getJSONObject
                                            ("correctOptions").getJSONArray("option").toString());
                                } else {
                                    questionEntity.setCorrectOption(new JSONArray().put(questionAnswerObject
                                            .getJSONObject
                                                    ("correctOptions")
                                            .getString("option")).toString());
                                }
                            }
                            // Each answer entry must carry solution text, even for subjective
                            // questions, or the parse fails.
                            questionSolutionTextHashMap.put(key, questionAnswerObject.getJSONObject("solution").getString("text"));
                            questionEntity.setSolutionText(questionSolutionTextHashMap);
                            if (questionAnswerObject.optBoolean("isBonusQuestion", false)) {
                                questionEntity.setBonusQuestion(true);
                            }
                        }

                        // Only the first sub-question is flagged, marking where the group starts
                        // in the flat list.
                        if (counter == 0) {
                            questionEntity.setFirstQuestionOfGroup(true);

                        } else {
                            questionEntity.setFirstQuestionOfGroup(false);
                        }

                        if (!(jsonQuestionObject.getString("type").equals("numerical") ||
                                jsonQuestionObject.getString("type").equals("subjective"))) {
                            JSONArray optionTemp = new JSONArray();
                            // A single option may arrive as a single object. It is wrapped into an
                            // array, and getJSONObject(0) then expects that element to be an
                            // object with "content" and "id".
                            if (jsonQuestionObject.getJSONObject("options").get("option") instanceof JSONArray) {
                                optionTemp = jsonQuestionObject.getJSONObject("options").getJSONArray("option");
                            } else {
                                optionTemp.put(jsonQuestionObject.getJSONObject("options").getJSONObject("option"));
                            }
                            for (int index = 0; index < optionTemp.length(); index++) {
                                JSONObject optionObject = optionTemp.getJSONObject(index);
                                OptionsEntity optionEntity = new OptionsEntity();
                                HashMap<String, String> contentHashMap = new HashMap<String, String>();
                                contentHashMap.put(key, optionObject.getString("content").trim());
                                optionEntity.setContent(contentHashMap);
                                // Every option starts dark grey; solution mode later repaints the
                                // chosen and key options.
                                optionEntity.setColor(context.getResources().getColor(R.color.dark_grey));
                                // Ids are trimmed here and compared exactly against the selected
                                // and key ids in solution mode.
                                optionEntity.setOptionId(optionObject.getString("id").trim());
                                optionsList.add(optionEntity);
                            }
                            questionEntity.setOptions(optionsList);
                        }


                        this.questionsList.add(questionEntity);
                    }
                } else {
                    HashMap<String, String> encodingHashMap = new HashMap<String, String>();
                    HashMap<String, String> questionTextHashMap = new HashMap<String, String>();
                    HashMap<String, String> questionSolutionTextHashMap = new HashMap<String, String>();
                    QuestionEntity questionEntity = new QuestionEntity();
                    ArrayList<OptionsEntity> optionsList = new ArrayList<OptionsEntity>();
                    questionEntity.setMultiLangual(false);
                    // A plain question has null group maps; the language pass for plain questions
                    // never reads them.
                    questionEntity.setGroupInstruction(null);
                    questionEntity.setGroupQuestion(false);
                    questionEntity.setGroupText(null);
                    questionEntity.setGroupId("");
                    encodingHashMap.put(key, encoding);
                    questionEntity.setEncoding(encodingHashMap);
                    questionEntity.setQuestionType(questionObject.getString("type"));
                    if (questionObject.getString("type").equalsIgnoreCase("subjective")) {
                        hasSubjectiveQuestion = true;
                    }
                    questionEntity.setMark(questionObject.getString("mark"));
                    questionEntity.setPenalty(questionObject.optString("penalty", "0"));
                    questionEntity.setPartialMark(questionObject.optString("partialMark", "0"));
                    // Unlike grouped questions, which use optString, a plain question must carry
                    // "galridex:objective" or the parse throws.
                    questionEntity.setObjective(questionObject.getString("galridex:objective"));
                    if (questionObject.getString("type").equals("match")) {
                        ArrayList<String> matchOptionList = new ArrayList<String>();
                        JSONArray jsonMatchOptionArray = questionObject.getJSONObject("matchOptions").getJSONArray("option");
                        for (byte index = 0; index < jsonMatchOptionArray.length(); index++) {
                            matchOptionList.add(jsonMatchOptionArray.getString(index));
                        }
                        questionEntity.setMatchOptions(matchOptionList);
                    }
                    if (!questionObject.getString("text").equals("{}")) {
                        questionTextHashMap.put(key, questionObject.getString("text"));
                    } else {
                        questionTextHashMap.put(key, "");
                    }
                    questionEntity.setQuestionText(questionTextHashMap);
                    questionEntity.setQuestionId(questionObject.getString("id"));
                    // Same answer-key rules as for sub-questions: the id must be present, a single
                    // option is wrapped as array text, and solution text is required.
                    if (answeresJsonObject != null) {
                        JSONObject questionAnswerObject = answeresJsonObject.getJSONObject(questionObject.getString
                                ("id"));
                        if (!questionObject.getString("type").equalsIgnoreCase("subjective")) {
                            if (questionAnswerObject.getJSONObject("correctOptions").get("option") instanceof JSONArray) {
                                questionEntity.setCorrectOption(questionAnswerObject.getJSONObject
                                        ("correctOptions").getJSONArray("option").toString());
                            } else {
                                questionEntity.setCorrectOption(new JSONArray().put(questionAnswerObject
                                        .getJSONObject
                                                ("correctOptions")
                                        .getString("option")).toString());
                            }
                        }
                        questionSolutionTextHashMap.put(key, questionAnswerObject.getJSONObject("solution")
                                .getString("text"));
                        questionEntity.setSolutionText(questionSolutionTextHashMap);
                        if (questionAnswerObject.optBoolean("isBonusQuestion", false)) {
                            questionEntity.setBonusQuestion(true);
                        }
                    }

                    // Numerical and subjective questions get no options list, so the option loops
                    // in solution mode and in the language pass are never run for them.
                    if (!(questionObject.getString("type").equals("numerical") || questionObject.getString("type")
                            .equals("subjective"))) {
                        JSONArray optionTemp = new JSONArray();
                        if (questionObject.getJSONObject("options").get("option") instanceof JSONArray) {
                            optionTemp = questionObject.getJSONObject("options").getJSONArray
                                    ("option");
                        } else {
                            optionTemp.put(questionObject.getJSONObject("options").getJSONObject("option"));
                        }
                        for (int index = 0; index < optionTemp.length(); index++) {
                            JSONObject optionObject = optionTemp.getJSONObject(index);
                            OptionsEntity optionEntity = new OptionsEntity();
                            HashMap<String, String> optionIdHashMap = new HashMap<String, String>();
                            optionIdHashMap.put(key, optionObject.getString("content").trim());
                            optionEntity.setContent(optionIdHashMap);
                            optionEntity.setColor(context.getResources().getColor(R.color.dark_grey));
                            optionEntity.setOptionId(optionObject.getString("id").trim());
                            optionsList.add(optionEntity);
                        }
                        questionEntity.setOptions(optionsList);
                    }

                    this.questionsList.add(questionEntity);
                }
            } else {
                // Keys that an earlier question added to the map but this question has no
                // "langData" for are skipped.
                if (!questionObject.has("langData") || !questionObject.getJSONObject("langData").has(key)) {
                    continue;
                }
                JSONObject langObject = questionObject.getJSONObject("langData").getJSONObject(key);
                if (questionObject.has("questiongroup") && questionObject.getString("questiongroup").equals("true")) {
                    JSONArray jsonQuestionArray = questionObject.getJSONArray("question");
                    int questionsListCounter = 0;
                    if (questionsList.size() > 0) {
                        // The group's entities are the last ones the "def" pass appended, so the
                        // first is found by subtracting the group size: with 7 entries and 3
                        // sub-questions, entries 4, 5 and 6 are updated in order.
                        questionsListCounter = questionsList.size() - jsonQuestionArray.length();
                    }
                    // The language object must carry its own group instruction, or the parse
                    // fails.
                    String groupInstruction = langObject.getString("groupinstruction");
                    String groupText = "";
                    if (langObject.has("grouptext")) {
                        if (langObject.get("grouptext") instanceof JSONArray) {
                            JSONArray grouptextarray = langObject.getJSONArray("grouptext");
                            for (byte index = 0; index < grouptextarray.length(); index++) {
                                groupText = groupText.concat("<p>" + grouptextarray.getString(index) + "</p>");
                            }
                        } else {
                            groupText = langObject.getString("grouptext");
                        }
                    } else {
                        groupText = "";
                    }
                    for (int counter = 0; counter < jsonQuestionArray.length(); counter++) {
                        JSONObject jsonQuestionObject = jsonQuestionArray.getJSONObject(counter);
                        // Any entity reached by a language pass is flagged multilingual and gets
                        // this key's encoding next to its default one.
                        questionsList.get(questionsListCounter).setMultiLangual(true);
                        questionsList.get(questionsListCounter).getEncoding().put(key, encoding);
                        questionsList.get(questionsListCounter).getGroupInstruction().put(key, groupInstruction);
                        questionsList.get(questionsListCounter).getGroupText().put(key, groupText);
                        if (answeresJsonObject != null) {
                            // With an answer key, each answer entry must carry langData for this
                            // key with a solution text, or the parse fails.
                            questionsList.get(questionsListCounter).getSolutionText().put(key, answeresJsonObject.
                                    getJSONObject(questionsList.get(questionsListCounter).getQuestionId().trim())
                                    .getJSONObject("langData").getJSONObject(key).getJSONObject("solution")
                                    .getString("text"));
                        }
                        if (!jsonQuestionObject.getJSONObject("langData").getJSONObject(key).getString("text").equals
                                ("{}")) {
                            questionsList.get(questionsListCounter).getQuestionText().put(key, jsonQuestionObject
                                    .getJSONObject("langData").getJSONObject(key).getString("text"));
                        } else {
                            questionsList.get(questionsListCounter).getQuestionText().put(key, "");
                        }

                        if (!(questionsList.get(questionsListCounter).getQuestionType().equals("numerical") ||
                                questionsList.get
                                        (questionsListCounter).getQuestionType().equals("subjective"))) {
                            JSONArray optionTemp = new JSONArray();
                            if (jsonQuestionObject.getJSONObject("langData").getJSONObject(key).getJSONObject("options")
                                    .get
                                            ("option") instanceof JSONArray) {
                                optionTemp = jsonQuestionObject.getJSONObject("langData").getJSONObject(key)
                                        .getJSONObject("options").getJSONArray
                                                ("option");
                            } else {
                                optionTemp.put(jsonQuestionObject.getJSONObject("langData").getJSONObject(key)
                                        .getJSONObject("options").getJSONObject("option"));

                            }
                            // Language options update the existing options by position, so option
                            // i gets its content under this key; a language list longer than the
                            // default one throws.
                            for (byte index = 0; index < optionTemp.length(); index++) {
                                JSONObject optionObject = optionTemp.getJSONObject(index);
                                questionsList.get(questionsListCounter).getOptions().get(index).getContent().put(key,
                                        optionObject.getString("content").trim());
                            }
                        }
                        questionsListCounter++;
                    }
                } else {
                    int questionsListCounter = 0;
                    if (questionsList.size() > 0) {
                        // A plain question is the single entity the "def" pass appended last, so
                        // it is the last entry of the list.
                        questionsListCounter = questionsList.size() - 1;
                    }
                    questionsList.get(questionsListCounter).setMultiLangual(true);
                    if (!langObject.getString("text").equals("{}")) {
                        questionsList.get(questionsListCounter).getQuestionText().put(key, langObject.getString("text"));
                    } else {
                        questionsList.get(questionsListCounter).getQuestionText().put(key, "");
                    }
                    questionsList.get(questionsListCounter).getEncoding().put(key, encoding);
                    if (answeresJsonObject != null) {
                        questionsList.get(questionsListCounter).getSolutionText().put(key, answeresJsonObject.
                                getJSONObject(questionsList.get(questionsListCounter).getQuestionId()).getJSONObject
                                ("langData").getJSONObject(key).getJSONObject("solution").getString("text"));
                    }
                    if (!(questionsList.get(questionsListCounter).getQuestionType().equals("numerical") ||
                            questionsList.get(questionsListCounter).getQuestionType()
                                    .equals("subjective"))) {
                        JSONArray optionTemp = new JSONArray();
                        if (langObject.getJSONObject("options").get("option") instanceof JSONArray) {
                            optionTemp = langObject.getJSONObject("options").getJSONArray("option");
                        } else {
                            optionTemp.put(langObject.getJSONObject("options").getJSONObject("option"));
                        }
                        // As for groups, language option content is matched to existing options by
                        // position, not by id.
                        for (int index = 0; index < optionTemp.length(); index++) {
                            JSONObject optionObject = optionTemp.getJSONObject(index);
                            questionsList.get(questionsListCounter).getOptions().get(index).getContent()
                                    .put(key, optionObject.getString("content").trim());
                        }
                    }
                }
            }

        }
    }
}
