/*
 * Shows the result report for one assessment attempt: marks, accuracy, time taken, a
 * correct/incorrect/skipped donut, goal-wise results, remarks, a chart of recent attempts and, for
 * live tests, a leaderboard. onCreate reads the intent extras. For SD-card courses it fills the
 * summary from those extras alone; otherwise it starts getCourseAssessmentReport. That task's
 * background step fetches the report and writes the results into this activity's fields, and its
 * UI step reads those fields back to fill the views and choose which cards and bottom actions show
 * by course stage and pass status. The text of the bottom labels decides what a tap does: open the
 * next item, show solutions, or restart the assessment through LoadAssessmentInstructionTask.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.CourseGoalwiseListAdapter;
import com.galridex.reader.adapters.LeaderboardAdapter;
import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

public class CourseAssessmentAnalyticsActivity extends AppCompatActivity {
    // Internal values
    private String mAssessmentTitle = "";
    private String mAssessmentId = "";
    private String mCourseStage = "";
    /**
     * True when the score reaches the passing percentage of a mid- or post-course assessment. It
     * stays false for other stages and decides the item unlock, the certificate card and the
     * choice between next item and re-attempt.
     */
    private boolean isPaasInMidCourseQuiz = false;
    private String mCourseId = "";
    private String mItemIndexInToc = "";
    private String mCourseType;
    /**
     * Total marks of the assessment; it also sets the top of the comparison chart's Y axis.
     */
    double totalMarks;
    private String marksObtained;
    /**
     * Obtained marks formatted with mNumberFormat. It is set only by the report task and passed on
     * to the leaderboard screen.
     */
    String userMarks;
    private int correctCnt;
    private int inCorrectCnt;
    private int skippedCnt;
    private String totalTimeTaken;
    /**
     * Share of answered questions that were correct, as text with two decimals; skipped questions
     * are not counted.
     */
    private String accuracy;
    private boolean isCourseDownloaded = false;
    private boolean isControlledFlow = false;
    /**
     * Cleared when the assessment resource disables solutions. The view-solution label is then
     * hidden after the stage logic has run.
     */
    private boolean allowSolution = true;
    /**
     * Question counts in the order total, correct, incorrect, skipped.
     */
    int[] expense = new int[4];
    /**
     * Marks of up to five attempts in plotting order. Only the first previousAttemptsCount slots
     * are filled and plotted.
     */
    int[] comparisonData = new int[]{0, 0, 0, 0, 0};  // Used for compariosin chart data
    /**
     * X positions 0 to 4. The report task rewrites each slot with its own position, and
     * openCompariosionChart uses only the array length to add five axis labels.
     */
    int[] index = new int[]{0, 1, 2, 3, 4};

    // Descriable labels for the comparison chart.
    private String[] mComparisonChartLabels = new String[]{"D1", "D2", "D3", "D4", "D5"};
    /**
     * Legend text for the comparison chart, one paragraph per plotted attempt in the form "D1:
     * date". The closing body tag is appended only when at least one attempt entry exists.
     */
    private StringBuilder mComparisionChartHtml = new StringBuilder("<body>");
    /**
     * Remark HTML chosen from the resource's custom messages by score range. It stays null when no
     * range matches, which hides the remarks card.
     */
    private String mRemarkHtml;
    /**
     * Filled on the background thread for live tests and handed to LeaderboardAdapter only after
     * the task returns.
     */
    private ArrayList<LeaderBoardEntity> mLeaderBoardList = new ArrayList<>();

    private boolean isLiveTest = false;

    // Support classes
    private SessionUtility mPrefs;
    private AssessmentDataManager mDataManager;
    private LoadAssessmentTask mLoadAssessmentTask;
    private LoadAssessmentInstructionTask mLoadAssessmentInstructionTask;

    private ArrayList<AssessmentGoalsEntity> mGoalsList;
    /**
     * Number of attempts plotted: the length of the assessment-level array, capped at five.
     */
    private int previousAttemptsCount;

    // Views
    private Toolbar mToolbar;
    private Button mDownloadCertificateButton;
    private Button mLeaderBoardButton;
    private ScrollView mMainContainer;

    public void finishActivity() {
        finish();
    }

    private LinearLayout mRankContainer;
    private LinearLayout mPercentileContainer;
    private ProgressBar mProgressBar;
    private TextView nextItemTextView;
    private TextView viewSolutionTextView;
    private TextView marksTextView;
    private TextView mRankTextView;
    private TextView mPercentileTextView;
    private TextView mAccuracyTextView;
    private TextView mTimeTakenTextView;
    private TextView mCorrectQuestions;
    private TextView mInCorrectQuestions;
    private TextView mSkippedQuestions;
    private TextView mChartLegendsTextView;
    private TextView mQuickSummaryLabelTextView;
    private TextView mBreakDownLabelTextView;
    private TextView mComparisionLabelTextView;
    private TextView mRemarksLabelTextView;
    private TextView mGoalsAnalyticsLabel;
    private TextView mLeaderBoardLabel;
    private TextView mPreCourseTextView;
    private DonutChart mDonutChart;
    private CardView mMarksCard;
    private CardView mPreCourseCard;
    private View comparisonChart;
    private WebView mRemarkTextView;

    private CardView mComparisionChartCard;
    private CardView mReamrkCardView;
    private CardView mBreakDownCard;
    private CardView mPostCourseCard;
    private CardView mLeaderBoardCard;
    private RecyclerView mLeaderBoardRecyclerView;
    private CourseGoalwiseListAdapter mGoalsAdapter;
    private RecyclerView mGoalsRecyclerView;

    DecimalFormat mNumberFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE is set before the content view exists so the window is secure from the
        // start, which blocks screenshots and display on non-secure screens.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_assessment_analytics);

        // reference all views
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mDonutChart = (DonutChart) findViewById(R.id.donutChart);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        mMainContainer = (ScrollView) findViewById(R.id.main_container);
        mProgressBar = (ProgressBar) findViewById(R.id.course_report_progress_bar);
        mRemarksLabelTextView = (TextView) findViewById(R.id.remark_textview_label);
        mChartLegendsTextView = (TextView) findViewById(R.id.chart_legends_text);
        mGoalsAnalyticsLabel = (TextView) findViewById(R.id.goal_wise_report_label);
        nextItemTextView = (TextView) findViewById(R.id.next_item_label);
        viewSolutionTextView = (TextView) findViewById(R.id.view_solution_label);
        marksTextView = (TextView) findViewById(R.id.marks_obtained);
        mCorrectQuestions = (TextView) findViewById(R.id.correct_questions_label);
        mInCorrectQuestions = (TextView) findViewById(R.id.incorrect_questions_label);
        mSkippedQuestions = (TextView) findViewById(R.id.skipped_questions_label);
        mTimeTakenTextView = (TextView) findViewById(R.id.time_taken_textview);
        mAccuracyTextView = (TextView) findViewById(R.id.accuracy_textview);
        mPreCourseTextView = (TextView) findViewById(R.id.pre_course_textview);
        mRankTextView = (TextView) findViewById(R.id.rank_textview);
        mPercentileTextView = (TextView) findViewById(R.id.percentile_textview);
        mLeaderBoardLabel = (TextView) findViewById(R.id.leader_board_label);
        mQuickSummaryLabelTextView = (TextView) findViewById(R.id.quick_summary_textview_label);
        mComparisionLabelTextView = (TextView) findViewById(R.id.previous_attempt_comparision_label);

        mRemarkTextView = (WebView) findViewById(R.id.remark_text_view);
        mBreakDownLabelTextView = (TextView) findViewById(R.id.break_down_label);
        mBreakDownCard = (CardView) findViewById(R.id.pie_chart_card);
        mMarksCard = (CardView) findViewById(R.id.marks_card);
        mPreCourseCard = (CardView) findViewById(R.id.pre_course_card);
        mComparisionChartCard = (CardView) findViewById(R.id.comparision_card);
        mReamrkCardView = (CardView) findViewById(R.id.remark_card);
        mPostCourseCard = (CardView) findViewById(R.id.course_certificate_card);
        mLeaderBoardCard = (CardView) findViewById(R.id.leader_board_card);

        mDownloadCertificateButton = (Button) findViewById(R.id.download_certificate_button);
        mPercentileContainer = (LinearLayout) findViewById(R.id.percentile_container);
        mRankContainer = (LinearLayout) findViewById(R.id.rank_container);
        mLeaderBoardButton = (Button) findViewById(R.id.view_leaderboard_button);
        mLeaderBoardRecyclerView = (RecyclerView) findViewById(R.id.leader_board_recycler_view);
        mGoalsRecyclerView = (RecyclerView) findViewById(R.id.goals_recycler_view);

        // Goal cards scroll sideways in a single row.
        mGoalsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Every extra below is read from this bundle, so the intent must carry extras. INDEX must
        // be present because it is compared right after.
        Bundle extras = getIntent().getExtras();
		if (getIntent().hasExtra("IS_LIVE_TEST")) {
			isLiveTest = extras.getBoolean("IS_LIVE_TEST");
		}
        mAssessmentTitle = extras.getString("ASSESSMENT_TITLE");
        mAssessmentId = extras.getString("ASSESSMENT_id");
        isCourseDownloaded = extras.getBoolean("IS_COURSE_DOWNLOADED", false);
        // Missing flags default to not downloaded and to a controlled flow of true.
        isControlledFlow = extras.getBoolean("IS_CONTROLLED_FLOW", true);
        mCourseId = extras.getString("COURSE_ID");
        mCourseType = extras.getString("COURSE_TYPE");
        mItemIndexInToc = extras.getString("INDEX");
        getSupportActionBar().setTitle(mAssessmentTitle);
        mPrefs = SessionUtility.getInstance(this);
        mDataManager = AssessmentDataManager.getInstance();
        // The "#.00" pattern always prints two decimals and no forced leading zero: 75 gives
        // "75.00" and 0.5 gives ".50".
        mNumberFormat = new DecimalFormat("#.00");

        // An INDEX of "last" (in any case) marks the final item of the table of contents, where
        // there is no next item to open.
        if (mItemIndexInToc.equalsIgnoreCase("last")) {
            nextItemTextView.setVisibility(View.GONE);
        } else {
            nextItemTextView.setVisibility(View.VISIBLE);
        }

        nextItemTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text is compared with the string resource instead of a stored flag, so
                // only the plain next-item state acts on a tap.
                if (nextItemTextView.getText().equals(getString(R.string.next_item))) {
                    // Sends the OPEN_COURSE_ITEM local broadcast with action "next" and this
                    // assessment's id, then closes this screen.
                    openCourseItem(mAssessmentId, "next", true);
                    finish();
                }
            }
        });

        viewSolutionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label reads view_solution unless the report task renames it to "Re Attempt"
                // for a failed attempt. Any other text restarts the assessment from its
                // instructions.
                if (viewSolutionTextView.getText().equals(getString(R.string.view_solution))) {
                    // SD-card courses keep the loaded assessment in the AssessmentDataManager
                    // singleton, so switching it into solution mode and reopening the player is
                    // enough.
                    if (Utility.isSdCardBasedCourse(mCourseType)) {
                        mDataManager.setSolutionMode(true);
                        Intent intent = new Intent(CourseAssessmentAnalyticsActivity.this, AssessmentPlayerActivity2.class);
                        startActivity(intent);
                    } else {
                        // Other courses drop the cached assessment and reload it through
                        // LoadAssessmentTask on the thread-pool executor, passing the same course
                        // context this screen received.
                        mDataManager.destroyInstance();
                        mLoadAssessmentTask = new LoadAssessmentTask(CourseAssessmentAnalyticsActivity.this,
                                mAssessmentTitle, mAssessmentId, mCourseId, mCourseType, true,
                                isCourseDownloaded, isControlledFlow, mItemIndexInToc);
                        mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    // Re-attempt path: the cached assessment is discarded before the instructions
                    // are fetched.
                    mDataManager.destroyInstance();
                    loadAssessmentInstruction(mAssessmentTitle, mAssessmentId, mItemIndexInToc, isCourseDownloaded);
                }

            }
        });

        mDownloadCertificateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ApplicationLevel appLevel = ApplicationLevel.getInstance();

                // The download address carries the course id, organisation id, user id and session
                // id as query parameters. ACTION_VIEW hands it to whichever app handles the link.
                final String certificateUrl = "https://learn.lms.example/readerapi//courses/" + mCourseId +
                        "/certificate/download?orgId=" + appLevel.getOrgId() +
                        "&userId=" + appLevel.getUserId_2() +
                        "&authToken=" + appLevel.getSessionId();


                Intent s = new Intent(Intent.ACTION_VIEW);
                s.setData(Uri.parse(certificateUrl));
                startActivity(s);
            }
        });

        mLeaderBoardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationLevel appLevel = ApplicationLevel.getInstance();
                // Thumbnail address for the current user, with the stored profile picture version
                // appended as a query parameter.
                String imageUrl = "https://learn.lms.example/readerapi/profile/" + appLevel.getUserId_2()
                        + "/thumb?&v=" + mPrefs.getUserInfoByStringKey("profilePicVersion");

                Intent intent = new Intent(CourseAssessmentAnalyticsActivity.this, LeaderBoardActivity.class);
                intent.putExtra("course_id", mCourseId);
                intent.putExtra("assessment_id", mAssessmentId);
                intent.putExtra("name", mPrefs.getUserInfoByStringKey("fname"));
                // userMarks and the rank text are filled only by the report task, so they are
                // empty until it has succeeded.
                intent.putExtra("marks", userMarks);
                intent.putExtra("profile_pic_url", imageUrl);
                intent.putExtra("rank", mRankTextView.getText());
                startActivity(intent);
            }
        });

        // SD-card courses get every figure from the intent extras, so no request is made. The
        // sections that need server data (rank, percentile, goals, remarks, comparison chart,
        // leaderboard) are hidden.
        if (Utility.isSdCardBasedCourse(mCourseType)) {                          // Test local version
            mProgressBar.setVisibility(View.GONE);
            String marks = extras.getString("MARKS_OBTAINED");
            totalMarks = extras.getDouble("TOTAL_MARKS");
            correctCnt = extras.getInt("CORRECT_COUNT");
            inCorrectCnt = extras.getInt("INCORRECT_COUNT");
            skippedCnt = extras.getInt("SKIPPED_COUNT");
            // Time taken arrives in seconds and Utility.getDurationString turns it into display
            // text.
            totalTimeTaken = Utility.getDurationString(extras.getInt("TIME_TAKEN_IN_SECS"));
            int correctIncorrect = correctCnt + inCorrectCnt;
            // Calculate
            if (correctIncorrect == 0) {
                accuracy = "0";
            } else {
                // Accuracy ignores skipped questions: 6 correct and 2 incorrect give 600.0 / 8 =
                // 75.0, shown as "75.00". With no answered questions the text is "0".
                double per = correctCnt * 100.0 / correctIncorrect;
                accuracy = mNumberFormat.format(per);

            }
            // Same layout as the expense field: total, correct, incorrect, skipped.
            expense[0] = extras.getInt("TOTAL_QUESTION");
            expense[1] = extras.getInt("CORRECT_COUNT");
            expense[2] = extras.getInt("INCORRECT_COUNT");
            expense[3] = extras.getInt("SKIPPED_COUNT");
            // The obtained marks are shown exactly as passed in, while the total is formatted;
            // "18" out of 24 shows as "18/24.00".
            marksObtained = marks + "/" + mNumberFormat.format(totalMarks);
            marksTextView.setText(marksObtained);

            mAccuracyTextView.setText(accuracy + " %");
            mTimeTakenTextView.setText(totalTimeTaken);
            mCorrectQuestions.setText(String.valueOf(correctCnt));
            mInCorrectQuestions.setText(String.valueOf(inCorrectCnt));
            mSkippedQuestions.setText(String.valueOf(skippedCnt));
            mRankContainer.setVisibility(View.GONE);
            mPercentileContainer.setVisibility(View.GONE);
            mPreCourseCard.setVisibility(View.GONE);
            mMarksCard.setVisibility(View.VISIBLE);
            mComparisionChartCard.setVisibility(View.GONE);
            mGoalsAnalyticsLabel.setVisibility(View.GONE);
            mGoalsRecyclerView.setVisibility(View.GONE);
            mReamrkCardView.setVisibility(View.GONE);
            mRemarksLabelTextView.setVisibility(View.GONE);
            mLeaderBoardCard.setVisibility(View.GONE);
            mLeaderBoardLabel.setVisibility(View.GONE);
            mComparisionLabelTextView.setVisibility(View.GONE);
            viewSolutionTextView.setVisibility(View.VISIBLE);
        } else {
            // Network courses: the task loads the report and fills these same views in
            // onPostExecute.
            new getCourseAssessmentReport().execute();
        }

        // Logs a LEVEL_START event to Firebase Analytics, naming this screen, every time the
        // activity is created.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Course Assessment Analytics Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    /**
     * Cancels any instruction request still running so only the newest one reports back. The new
     * task runs on the thread-pool executor rather than AsyncTask's default serial executor.
     */
    private void loadAssessmentInstruction(String title, String itemId, String index, boolean isDownloaded) {
        if (mLoadAssessmentInstructionTask != null) {
            mLoadAssessmentInstructionTask.cancel(true);
        }
        mLoadAssessmentInstructionTask = new LoadAssessmentInstructionTask(title, itemId, index, isDownloaded);
        mLoadAssessmentInstructionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends an OPEN_COURSE_ITEM broadcast inside this process carrying the current item id, the
     * action and the next-item switch. The receivers registered for that action decide what opens.
     */
    private void openCourseItem(String currentAssessmentId, String action, boolean enableNext) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", currentAssessmentId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", enableNext);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Loads the attempt report from the server. doInBackground parses the responses into the
     * activity's fields and returns "true", "false", "Auth token do not match" or
     * "HAS_SUBJECTIVE_QUESTIONS". onPostExecute switches on that string to show the report, open
     * the login screen, announce a subjective submission or show an error toast.
     */
    private class getCourseAssessmentReport extends AsyncTask<Void, Void, String> {
        /**
         * Set when at least one attempt entry exists; onPostExecute then draws the comparison
         * chart.
         */
        boolean flag = false;
        /**
         * Failure message shown for a mid- or post-course attempt below the passing percentage; it
         * stays empty otherwise.
         */
        String htmlMessage = "";
        String minimumPassingMarks = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The report stays hidden behind the progress bar until onPostExecute succeeds. On any
            // other result it remains hidden.
            mMainContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Starts with an empty response and the NULL status code so resp holds a value before
            // any request runs.
            ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params1 = new HashMap<>();
            String result;
            try {
                double percentage = 0.0;
                double marksObtainedDouble;
                double passpersentage;

				// Live tests first fetch the top of the organisation leaderboard: at most five
				// rows, starting from the first.
				if (isLiveTest) {
					params1.put("assessmentId", mAssessmentId);
					params1.put("courseId", mCourseId);
                    params1.put("limit", String.valueOf("5"));
                    params1.put("skip", String.valueOf("0"));
                    resp = ApiClient.doGetRequest("assessments/" + mAssessmentId + "/org/reports", params1);
                    if (resp.getStatusCode() == 200) {
                        String assessmentReportResponse = resp.getResponse();
                        JSONArray assessmentReportArray = new JSONObject(assessmentReportResponse).getJSONArray("data");
                        // Each row becomes a LeaderBoardEntity whose marks are formatted like the
                        // user's own and whose thumbnail address is built from its user id.
                        for (byte i = 0; i < assessmentReportArray.length(); i++) {
                            LeaderBoardEntity entity = new LeaderBoardEntity();
                            JSONObject leaderBoardObject = assessmentReportArray.getJSONObject(i);
                            entity.setName(leaderBoardObject.getString("fname"));
                            entity.setMarksObtainer(mNumberFormat.format(leaderBoardObject.getDouble("marksObtained")));
                            entity.setRank(leaderBoardObject.getInt("rank"));
                            String userId = leaderBoardObject.getString("userId");
                            String imageUrl = "https://learn.lms.example/readerapi/profile/" + userId + "/thumb";
                            entity.setProfileImageUrl(imageUrl);
                            mLeaderBoardList.add(entity);
                        }
                    }
                }
				// The leaderboard parameters are cleared so the user-report request sends only the
				// assessment and course ids.
				params1.clear();
                params1.put("assessmentId", mAssessmentId);
                params1.put("courseId", mCourseId);
                // A status other than 200 skips all parsing and returns "false".
                resp = ApiClient.doGetRequest("v1/assessments/" + mAssessmentId + "/users", params1);
                int joinResponseCode = resp.getStatusCode();
                if (joinResponseCode == 200) {
                    final String userReportResponse = resp.getResponse();
                    // The server answers with this plain text instead of JSON when the session is
                    // no longer valid. Returning it makes onPostExecute open the login screen.
                    if (userReportResponse.trim().equals("Auth token do not match")) {
                        result = "Auth token do not match";
                        return result;
                    } else {
                        JSONObject reportObject;
                        JSONObject assessmentLevelObject;
                        JSONObject assessmentMetaObject = new JSONObject(userReportResponse);
                        // A live report is preferred over a practice report. A response with
                        // neither is treated as containing subjective questions, which have no
                        // instant score.
                        if (assessmentMetaObject.has("liveReport")) {
                            reportObject = new JSONObject(userReportResponse).getJSONObject("liveReport");
                        } else if (new JSONObject(userReportResponse).has("practiceReport")) {
                            reportObject = new JSONObject(userReportResponse).getJSONObject("practiceReport");
                        } else {
                            result = "HAS_SUBJECTIVE_QUESTIONS";
                            return result;
                        }

                        if (reportObject != null) {
                            // Goal figures are read only when both the goal-level and the
                            // question-level sections exist.
                            if (reportObject.has("userGoalLevelReport") && reportObject.has("userQuestionLevelReport")) {
                                JSONArray questionLeveArray = reportObject.getJSONArray("userQuestionLevelReport");
                                // Goals are kept only if their questionLevelId equals the _id of
                                // the first question-level entry, so goals tied to other entries
                                // are skipped. Missing counts become 0.
                                String questionId = questionLeveArray.getJSONObject(0).getString("_id");
                                mGoalsList = new ArrayList<>();

                                JSONArray goalLevelArray = reportObject.getJSONArray("userGoalLevelReport");
                                for (byte i = 0; i < goalLevelArray.length(); i++) {
                                    AssessmentGoalsEntity entity = new AssessmentGoalsEntity();
                                    JSONObject goalObject = goalLevelArray.getJSONObject(i);
                                    if (goalObject.getString("questionLevelId").equals(questionId)) {
                                        entity.setGoalTitle(goalObject.getString("goalName"));
                                        entity.setCorrectQuestions(goalObject.optInt("correctQuestions", 0));
                                        entity.setIncorrectQuestions(goalObject.optInt("incorrectQuestions", 0));
                                        entity.setSkipped(goalObject.optInt("skipped", 0));
                                        entity.setTotalMarks(goalObject.optInt("totalMarks", 0));
                                        entity.setTotalQuestions(goalObject.optInt("totalQuestions", 0));
                                        entity.setMarksObtained(goalObject.optInt("marksObtained", 0));
                                        mGoalsList.add(entity);
                                    }
                                }
                            }
                            // The first assessment-level entry supplies the headline figures
                            // below; the whole array feeds the attempt comparison.
                            final JSONArray assessmentLevelArray = reportObject.getJSONArray("userAssessmentLevelReport");
                            assessmentLevelObject = assessmentLevelArray.getJSONObject(0);
                            // Rank and percentile are shown only on the course platform, and
                            // percentile only when more than one student took the test. Views are
                            // changed through runOnUiThread because this code runs on a background
                            // thread.
                            if (mPrefs.isCoursePlatform()) {
                                if (reportObject.has("rank")) {
                                    String rank = reportObject.getString("rank");
                                    runOnUiThread(() -> mRankTextView.setText(rank));
                                } else {
                                    // Hide the rank container
                                    hideRankContainer();
                                }

                                if (reportObject.has("percentile") && reportObject.has("totalStudents") && reportObject.getInt("totalStudents") > 1) {
                                    String percentile = reportObject.getString("percentile");
                                    runOnUiThread(() -> mPercentileTextView.setText(percentile));
                                } else {
                                    hidePercentileContainer();
                                }
                            } else {
                                hidePercentileContainer();
                                hideRankContainer();
                            }

                            // At most five attempts are plotted; for example, seven entries give 5
                            // and use entries 4 down to 0.
                            previousAttemptsCount = assessmentLevelArray.length() < 5 ? assessmentLevelArray.length() : 5;

                            if (previousAttemptsCount > 0) {
                                flag = true;

                                // Walks the entries backwards, so entry previousAttemptsCount-1
                                // lands in slot 0 (D1) and entry 0, the one used for the headline
                                // figures, lands in the last slot. With three entries, entries 2,
                                // 1 and 0 fill D1, D2 and D3.
                                for (int i = (previousAttemptsCount - 1), j = 0; i >= 0; i--, j++) {
                                    index[j] = (byte) j;
                                    JSONObject prevAttempt = assessmentLevelArray.getJSONObject(i);
                                    // Each attempt's creation time in milliseconds becomes a
                                    // legend paragraph using the "yyyy-MM-dd HH:mm" pattern.
                                    long date = prevAttempt.getJSONObject("createdDate").getLong("time");
                                    comparisonData[j] = assessmentLevelArray.getJSONObject(i).getInt("marksObtained");
                                    mComparisionChartHtml.append("<p>").append("D").append(String.valueOf(j + 1)).append(": ").append(Utility.getDateFromTimeInMillies(date, "yyyy-MM-dd HH:mm")).append("</p>");
                                }
                                mComparisionChartHtml.append("</body>");
                            }
                        } else {
                            assessmentLevelObject = null;
                        }
                        // These headline figures come from the first assessment-level entry chosen
                        // above.
                        marksObtainedDouble = assessmentLevelObject.getDouble("marksObtained");
                        totalMarks = assessmentLevelObject.getDouble("assessmentTotalMarks");
                        correctCnt = assessmentLevelObject.optInt("correctQuestions", 0);
                        inCorrectCnt = assessmentLevelObject.optInt("incorrectQuestions", 0);
                        skippedCnt = assessmentLevelObject.optInt("skippedQuestions", 0);
                        // totalTime is in milliseconds and becomes whole seconds for the duration
                        // text; 125000 ms gives 125 s.
                        long totalTime = assessmentLevelObject.getLong("totalTime");
                        int seconds = (int) totalTime / 1000;
                        totalTimeTaken = Utility.getDurationString(seconds);
                        // Same accuracy rule as the SD-card path: skipped questions are not
                        // counted.
                        int correctIncorrect = correctCnt + inCorrectCnt;
                        if (correctIncorrect > 0) {
                            double per = correctCnt * 100.0 / correctIncorrect;
                            accuracy = mNumberFormat.format(per);
                        } else {
                            accuracy = "0";
                        }
                        expense[0] = assessmentLevelObject.getInt("totalQuestions");
                        expense[1] = correctCnt;
                        expense[2] = inCorrectCnt;
                        expense[3] = skippedCnt;
                        // userMarks keeps only the formatted obtained marks for the leaderboard
                        // screen, while marksObtained adds the formatted total for display.
                        userMarks = mNumberFormat.format(marksObtainedDouble);
                        marksObtained = userMarks + "/" + mNumberFormat.format(totalMarks);
                        // Score as a percentage of total marks; 18 out of 24 gives 75.0. It drives
                        // the custom remark, the pass check and the stored pre/post score.
                        percentage = (100 * marksObtainedDouble) / totalMarks;

                        JSONObject reportAssessnentObject = assessmentMetaObject.getJSONObject("assessment");
                        JSONObject reportResourcObject = reportAssessnentObject.getJSONObject("galridex:resource");
                        // This local flag, not the task's field of the same name, says whether the
                        // resource defines custom messages keyed by score range.
                        boolean flag = reportResourcObject.optBoolean("galridex:showCustomMessages", false);
                        if (flag) {
                            // Negative percentages are raised to 0 so they fall into the lowest
                            // range. The raised value also carries into the pass check below.
                            if (percentage < 0) {
                                percentage = 0;

                            }
                            JSONArray customMessages = reportResourcObject.getJSONArray("galridex:customMessages");
                            // The first message whose inclusive min–max range contains the
                            // percentage wins; 75.0 picks a 60–80 message over a later 70–100 one.
                            // A missing bound reads as 0.
                            for (byte i = 0; i < customMessages.length(); i++) {
                                JSONObject customObject = customMessages.getJSONObject(i);
                                int min = customObject.optInt("min", 0);
                                int max = customObject.optInt("max", 0);
                                if (percentage >= min && percentage <= max) {
                                    mRemarkHtml = customObject.optString("msg", "");
                                    break;
                                }
                            }
                        }
                        // Solutions are allowed unless the resource says otherwise. A missing
                        // stage reads as an empty string and falls into onPostExecute's branch for
                        // mid-course and normal items.
                        allowSolution = reportResourcObject.optBoolean("galridex:showSolutionsToLearner", true);
                        mCourseStage = reportResourcObject.optString("galridex:courseStage", "");
                        boolean isPreCourse = mCourseStage.equals("preCourse");
                        boolean isMidCourse = mCourseStage.equals("midCourse");
                        boolean isPostCourse = mCourseStage.equals("postCourse");

                        // Only mid- and post-course assessments are checked against a pass mark.
                        // For a fail, the minimum marks are worked out for the message: 40 percent
                        // of 50 marks gives "20.00".
                        if (isMidCourse || isPostCourse) {
                            passpersentage = reportResourcObject.optInt("galridex:passingPercentage", 0);
                            if (percentage >= passpersentage) {
                                isPaasInMidCourseQuiz = true;
                            } else {
                                isPaasInMidCourseQuiz = false;
                                DecimalFormat format = new DecimalFormat("#.00");
                                double minMarks = (Double.valueOf(passpersentage) * totalMarks) / 100;
                                minimumPassingMarks = format.format(minMarks);
                                // The message prints the obtained and total marks as raw doubles,
                                // such as 18.0, and only the minimum passing marks with two
                                // decimals.
                                htmlMessage = "<body><p>You scored <span style='color:#b02019'>" + marksObtainedDouble + "</span> marks out of <span style='color:#025915'>" + totalMarks + "</font>.</p>" + "<p> Minimum passing marks are  <span style='color:#025915'>" + minimumPassingMarks + "</span></p></body>";
                            }
                        }

                        // Downloaded courses record progress through mPrefs. A pre-course attempt
                        // always calls enableCourseItem and stores a "pre" score. A passed attempt
                        // calls enableCourseItem, and a passed post-course attempt also stores a
                        // "post" score.
                        if (isCourseDownloaded) {
                            if (isPreCourse) {
                                mPrefs.enableCourseItem(mCourseId, mAssessmentId);
                                mPrefs.savePrePostCourseScore(mCourseId, "pre", marksObtainedDouble, percentage);
                            }
                            if (isPaasInMidCourseQuiz) {
                                mPrefs.enableCourseItem(mCourseId, mAssessmentId);
                                if (isPostCourse) {
                                    mPrefs.savePrePostCourseScore(mCourseId, "post", marksObtainedDouble, percentage);
                                }
                            }
                        }
                        result = "true";
                    }
                } else {
                    result = "false";
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "false";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // The session was rejected, so the login screen is opened instead of the report.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(CourseAssessmentAnalyticsActivity.this);

            } else if (result.equals("HAS_SUBJECTIVE_QUESTIONS")) {

                // Subjective answers have no report yet, so the bottom actions are hidden and a
                // dialog that back or outside taps cannot dismiss tells the user. OK clears the
                // cached assessment and closes the screen.
                findViewById(R.id.bottom_container).setVisibility(View.GONE);
                new AlertDialog.Builder(CourseAssessmentAnalyticsActivity.this)
                        .setTitle(getString(R.string.successfully_submitted))
                        .setMessage(getString(R.string.subjective_question_on_submit_msg))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mDataManager.destroyInstance();
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).show();
            } else if (result.equals("true")) {


                // The headline figures come from fields written in doInBackground.
                marksTextView.setText(marksObtained);
                mCorrectQuestions.setText(String.valueOf(correctCnt));
                mInCorrectQuestions.setText(String.valueOf(inCorrectCnt));
                mSkippedQuestions.setText(String.valueOf(skippedCnt));

                mAccuracyTextView.setText(accuracy + " %");
                mTimeTakenTextView.setText(totalTimeTaken);
                mMarksCard.setVisibility(View.VISIBLE);
                mPreCourseCard.setVisibility(View.GONE);

                // The leaderboard request asked for five rows, so the button leading to the full
                // LeaderBoardActivity appears only when all five came back.
                if(isLiveTest){
                    mLeaderBoardRecyclerView.setLayoutManager(new LinearLayoutManager(CourseAssessmentAnalyticsActivity.this, LinearLayoutManager.VERTICAL, false));
                    LeaderboardAdapter adapter = new LeaderboardAdapter(CourseAssessmentAnalyticsActivity.this, mLeaderBoardList);
                    mLeaderBoardRecyclerView.setAdapter(adapter);
                    mLeaderBoardCard.setVisibility(View.VISIBLE);
                    mLeaderBoardLabel.setVisibility(View.VISIBLE);
                    if(adapter.getItemCount() >=5){
                        mLeaderBoardButton.setVisibility(View.VISIBLE);
                    } else {
                        mLeaderBoardButton.setVisibility(View.GONE);
                    }
				}  else{
                    mLeaderBoardCard.setVisibility(View.GONE);
                    mLeaderBoardLabel.setVisibility(View.GONE);
                }

                // The donut chart is skipped for pre-course, whose breakdown card is hidden
                // further down.
                if (!mCourseStage.equals("preCourse")) {
                    openChart();
                }

                // A null or empty goal list hides both the goal heading and its list.
                if (mGoalsList != null && mGoalsList.size() > 0) {
                    mGoalsAdapter = new CourseGoalwiseListAdapter(mGoalsList);
                    mGoalsRecyclerView.setAdapter(mGoalsAdapter);
                } else {
                    mGoalsAnalyticsLabel.setVisibility(View.GONE);
                    mGoalsRecyclerView.setVisibility(View.GONE);
                }

                // The remark is shown in a WebView, wrapped in a full page whose head inlines the
                // app's stylesheet from raw resources.
                if (mRemarkHtml != null && !mRemarkHtml.isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Mode 0 is WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, which lets the remark
                        // load http content under the https base URL.
                        mRemarkTextView.getSettings().setMixedContentMode(0);
                    }
                    try {
                        InputStream stylesheetInputStream = getResources().openRawResource(R.raw.course_activity_css);
                        byte[] buffer;
                        try {
                            // The buffer is sized by available(), and a single read fills it from
                            // the raw resource.
                            buffer = new byte[stylesheetInputStream.available()];
                            stylesheetInputStream.read(buffer);
                        } finally {
                            stylesheetInputStream.close();
                        }
                        String encodedStylesheet = new String(buffer);
                        String htmlToLoad = "<html><head>" +
                                "<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes, initial-scale=1\">" +
                                "<meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n" +
                                "<style type=\"text/css\">\n\n" +
                                encodedStylesheet +
                                "\n\n</style>";
                        // Each backslash followed by a double quote in the head is replaced with
                        // &quot;. The remark is appended afterwards and is not changed.
                        htmlToLoad = htmlToLoad.replaceAll("\\\\\"", "&quot;");
                        htmlToLoad = htmlToLoad + "\n\n</head><body>" + mRemarkHtml + "</body></html>";
                        String baseurl = getResources().getString(R.string.org_domain_name);
                        if (!baseurl.contains("http")) {
                            baseurl = "https://" + baseurl;
                        }
                        mRemarkTextView.loadDataWithBaseURL(baseurl, htmlToLoad, "text/html", "UTF-8", null);
                        mReamrkCardView.setVisibility(View.VISIBLE);
                        mRemarksLabelTextView.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    mReamrkCardView.setVisibility(View.GONE);
                    mRemarksLabelTextView.setVisibility(View.GONE);
                }

                // Reads the task's field flag, which is set when attempt entries exist, not the
                // local flag of the same name in doInBackground.
                if (flag) {
                    openCompariosionChart();
                }

                // The stage blocks below decide which cards and bottom labels show. They run after
                // the generic setup and override it; for example, pre-course hides the marks card
                // again and keeps only the next-item label.
                if (mCourseStage.equalsIgnoreCase("preCourse")) {
                    viewSolutionTextView.setVisibility(View.GONE);
                    nextItemTextView.setVisibility(View.VISIBLE);
                    mPreCourseTextView.setText(getResources().getString(R.string.pre_course_success_title));
                    mPreCourseCard.setVisibility(View.VISIBLE);
                    mQuickSummaryLabelTextView.setVisibility(View.GONE);
                    mMarksCard.setVisibility(View.GONE);
                    mBreakDownLabelTextView.setVisibility(View.GONE);
                    mBreakDownCard.setVisibility(View.GONE);
                    mGoalsAnalyticsLabel.setVisibility(View.GONE);
                    mGoalsRecyclerView.setVisibility(View.GONE);
                    mComparisionLabelTextView.setVisibility(View.GONE);
                    mComparisionChartCard.setVisibility(View.GONE);
                    mReamrkCardView.setVisibility(View.GONE);
                    mRemarksLabelTextView.setVisibility(View.GONE);
                } else if (mCourseStage.equalsIgnoreCase("postCourse")) {
                    if (isPaasInMidCourseQuiz) {
                        mPostCourseCard.setVisibility(View.VISIBLE);
                        viewSolutionTextView.setVisibility(View.VISIBLE);
                        nextItemTextView.setVisibility(View.GONE);
                    } else {
                        mPreCourseTextView.setText(Html.fromHtml(htmlMessage), TextView.BufferType.SPANNABLE);
                        mPreCourseCard.setVisibility(View.VISIBLE);
                        viewSolutionTextView.setText("Re Attempt");
                        viewSolutionTextView.setVisibility(View.VISIBLE);
                        nextItemTextView.setVisibility(View.GONE);
                    }
                } else { // For midcourse and normal course
                    if (isPaasInMidCourseQuiz) {
                        viewSolutionTextView.setVisibility(View.VISIBLE);
                        nextItemTextView.setVisibility(View.VISIBLE);
                    } else {
                        if (Utility.isNormalCourse(mCourseType)) {
                            mPreCourseCard.setVisibility(View.GONE);
                            viewSolutionTextView.setVisibility(View.VISIBLE);
                        } else {
                            mPreCourseTextView.setText(Html.fromHtml(htmlMessage), TextView.BufferType.SPANNABLE);
                            mPreCourseCard.setVisibility(View.VISIBLE);
                            viewSolutionTextView.setText("Re Attempt");
                            viewSolutionTextView.setVisibility(View.VISIBLE);
                            nextItemTextView.setVisibility(View.GONE);
                        }
                    }
                }

                // This check runs last so it overrides the stage choices above. When neither
                // bottom label stays visible, the whole bottom bar is hidden.
                if (!allowSolution) {
                    viewSolutionTextView.setVisibility(View.GONE);
                    if (nextItemTextView.getVisibility() == View.GONE) {
                        findViewById(R.id.bottom_container).setVisibility(View.GONE);
                    }
                }

                mMainContainer.setVisibility(View.VISIBLE);
            } else {
                // The main container stays invisible, so only the toast shows.
                Toast.makeText(CourseAssessmentAnalyticsActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the assessment's metadata for a re-attempt. On success it opens
     * AssessmentInstructionActivity with the title and instructions and finishes this screen.
     */
    private class LoadAssessmentInstructionTask extends AsyncTask<Void, Void, String> {
        String title;
        String itemIndex;
        String instructions;
        String assessmentId;
        boolean isDownloaded;

        /**
         * Holds the context needed to open the instruction screen. title is replaced by the
         * server's title when the request succeeds.
         */
        private LoadAssessmentInstructionTask(String title, String assessmentId, String index, boolean isDownloaded) {
            this.itemIndex = index;
            this.title = title;
            this.assessmentId = assessmentId;
            this.isDownloaded = isDownloaded;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params1 = new HashMap<>();
            String result;
            try {
                // The first entry of the response's data array carries the resource object. A
                // missing title fails the task; missing instructions become "".
                resp = ApiClient.doGetRequest("assessments/" + assessmentId + "/meta", params1, true);
                String assessmentResponseJsonStr = resp.getResponse();
                JSONObject assessemntStatusObj = new JSONObject(assessmentResponseJsonStr);
                JSONObject assessmentDataObj = assessemntStatusObj.getJSONArray("data").getJSONObject(0);
                JSONObject mainObj = assessmentDataObj.getJSONObject("galridex:resource");
                title = mainObj.getString("galridex:title");
                instructions = mainObj.optString("galridex:instruction", "");
                result = "true";
            } catch (Exception e) {
                e.printStackTrace();
                result = "false";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Skips all UI work if the activity is already closing, for example when the user left
            // while the request ran.
            if (!isFinishing()) {
                mProgressBar.setVisibility(View.GONE);
                if (result.equals("true")) {
                    Intent intent = new Intent(CourseAssessmentAnalyticsActivity.this, AssessmentInstructionActivity.class);
                    intent.putExtra("TITLE", title);
                    intent.putExtra("ITEM_ID", assessmentId);
                    intent.putExtra("COURSE_ID", mCourseId);
                    intent.putExtra("COURSE_TYPE", mCourseType);
                    intent.putExtra("IS_DOWNLOADED", isDownloaded);
                    // SOLUTION_MODE is always false on this path, alongside the course context
                    // this screen was opened with.
                    intent.putExtra("SOLUTION_MODE", false);
                    intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
                    intent.putExtra("INDEX", itemIndex);
                    intent.putExtra("ASSESSMENT_INSTRUCTION", instructions);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(CourseAssessmentAnalyticsActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it also sets the refresh flag.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Sets the static sRefreshItemFlag on CourseTocActivity2 before the default back handling
        // finishes this screen.
        CourseTocActivity2.sRefreshItemFlag = true;
        super.onBackPressed();
    }

    /**
     * Posts to the UI thread because the report task calls this from doInBackground.
     */
    private void hideRankContainer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRankContainer.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Also posted to the UI thread, for the same reason as hideRankContainer.
     */
    private void hidePercentileContainer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPercentileContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Splits a full circle of 360 between correct and incorrect answers over all questions,
     * skipped ones included. Six correct, 2 incorrect and 2 skipped give 216 and 72, leaving 72
     * for skipped. Integer division drops fractions, and zero questions give 0 and 0.
     */
    private void openChart() {
        int correctIncorrect = correctCnt + inCorrectCnt + skippedCnt;
        int e1 = correctIncorrect == 0 ? 0 : correctCnt * 360 / correctIncorrect;
        int e2 = correctIncorrect == 0 ? 0 : inCorrectCnt * 360 / correctIncorrect;
        mDonutChart.setDonutChartIndexes(e1, e2);
    }

    // Displays the comparison chart on the screen if users has given previous attempts
    private void openCompariosionChart() {

        // One line series where point i holds comparisonData[i] for each plotted attempt; the
        // legend names the count, such as "Last 3 attempt(s)".
        XYSeries series1 = new XYSeries("Last " + previousAttemptsCount + " attempt(s)");

        for (int i = 0; i < previousAttemptsCount; i++) {
            series1.add(i, comparisonData[i]);
        }
        XYMultipleSeriesDataset dataset;
        dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(series1);

        XYSeriesRenderer renderer1 = new XYSeriesRenderer();
        renderer1.setColor(0xff009d48);
        renderer1.setPointStyle(PointStyle.CIRCLE);
        renderer1.setPointStrokeWidth(6f);
        renderer1.setFillPoints(false);
        renderer1.setChartValuesSpacing((float) 8);
        renderer1.setChartValuesTextSize((float) 25);
        renderer1.setChartValuesTextAlign(Paint.Align.RIGHT);

        renderer1.setLineWidth(3f);
        renderer1.setDisplayChartValues(true);

        // Zoom, pan and clicks are off, and the X axis is fixed from -0.5 to 5, so the five slots
        // keep the same spacing however many attempts exist. The Y axis tops out at the
        // assessment's total marks.
        XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
        mRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        // setXLabels(0) turns off the numeric X labels so only the D1 to D5 text labels added
        // below appear.
        mRenderer.setXLabels(0);
        mRenderer.setChartTitle("");
        mRenderer.setXTitle("");
        mRenderer.setYTitle("");
        mRenderer.setChartTitleTextSize(32);
        mRenderer.setAxisTitleTextSize(30);
        mRenderer.setLabelsTextSize(30);
        mRenderer.setLegendTextSize(25);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setPanEnabled(false, false);
        mRenderer.setClickEnabled(false);
        mRenderer.setZoomEnabled(false, false);
        mRenderer.setShowGridY(false);
        mRenderer.setShowGridX(false);
        mRenderer.setFitLegend(true);
        mRenderer.setShowGrid(false);
        mRenderer.setZoomEnabled(false);
        mRenderer.setExternalZoomEnabled(false);
        mRenderer.setAntialiasing(true);
        mRenderer.setInScroll(false);
        mRenderer.setLegendHeight(30);
        mRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);
        mRenderer.setYLabels(8);
        mRenderer.setYLabelsPadding(5f);
        mRenderer.setYAxisMax(totalMarks);
        mRenderer.setXAxisMin(-0.5);
        mRenderer.setXAxisMax(5);
        mRenderer.setBarSpacing(1);
        mRenderer.setBackgroundColor(Color.WHITE);
        mRenderer.setMarginsColor(getResources().getColor(R.color.white));
        mRenderer.setApplyBackgroundColor(true);

        mRenderer.setMargins(new int[]{40, 40, 40, 40});

        // All five labels D1 to D5 are added whatever the attempt count; the legend only lists the
        // attempts that were plotted.
        for (int i = 0; i < index.length; i++) {
            mRenderer.addXTextLabel(i, mComparisonChartLabels[i]);
        }
        mRenderer.addSeriesRenderer(renderer1);
        LinearLayout layout = (LinearLayout) findViewById(R.id.comparision_chart_container);
        // Any earlier chart view is removed so repeated calls do not stack charts.
        layout.removeAllViews();
        comparisonChart = ChartFactory.getLineChartView(this, dataset, mRenderer);
        layout.addView(comparisonChart);
        // The legend under the chart maps each D label to its attempt date.
        mChartLegendsTextView.setText(Html.fromHtml(mComparisionChartHtml.toString()));
        layout.setVisibility(View.VISIBLE);
    }
}
