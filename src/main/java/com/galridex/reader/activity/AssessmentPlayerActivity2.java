/*
 * Runs a test screen with one question per ViewPager page, fed by the shared AssessmentDataManager
 * singleton, plus a review drawer and an objective spinner for jumping between sections. Leaving a
 * page untouched marks that question skipped, both in the static counters and in
 * AssessmentLeftFragment2's list. Between onResume and onPause, outside solution mode, a 15-second
 * timer records time spent on course quizzes and a 30-second timer syncs answers. Submitting
 * either posts the answers and then the submit call through SyncAnswers, or, for SD-card course
 * types, grades locally and opens the analytics screen. As the pager adapter's data provider it
 * also serves decrypted course images and uploads or removes subjective-answer files.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.AssessmentInstructionsDialogFragment;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.fragments.ReportAbuseBottomSheet;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentPlayerActivity2 extends AppCompatActivity implements AssessmentQuestionsViewPagerAdapter.dataProviderInterface, ReportAbuseBottomSheet.ReportErrorListener {
    /**
     * Status strings kept on the review list entries; onPageSelected turns a question that is
     * still not_visited into skipped when the user leaves it.
     */
    public static final String QUESTION_STATUS_NOT_VISITED = "not_visited";
    public static final String QUESTION_STATUS_ANSWERED = "answered";
    public static final String QUESTION_STATUS_SKIPPED = "skipped";
    /**
     * Counters shown in the result dialog. onCreate resets them, with unattempted starting at the
     * total question count, and each skip moves one question from unattempted to skipped. Because
     * they are static, they are shared across instances of this screen.
     */
    public static int unattemptedQuestionsCount, answeredQuestionsCount, skippedQuestionsCount;
    //Test Timer
    public static CountDownTimer countDownTimer;
    /**
     * Request code that onActivityResult matches to the file chooser started by
     * uploadSubjectiveQuestionFile.
     */
    private static final int REQUEST_CHOOSER = 1234;
    /**
     * courseTimer drives the 15-second time tracking for course quizzes and syncAnswerTimer drives
     * the 30-second answer sync. Each start builds a new Timer because a cancelled java.util.Timer
     * cannot schedule tasks again.
     */
    Timer courseTimer;
    Timer syncAnswerTimer;
    TimerTask timerTask;
    TimerTask syncAnswerTimerTask;
    public String assessmentTitle;
    private ViewPager mViewPager;
    private DrawerLayout mDrawerLayout;
    private AssessmentQuestionsViewPagerAdapter mAssessmentQuestionsViewPagerAdapter;
    private ImageView mLanguageIcon, mReportIcon, mDrawerIcon;
    private boolean isDrawerOpened = false;
    /**
     * totalTimeInMillis is the test's time limit, where zero means untimed and hides the timer.
     * The other two values are combined in SyncAnswers into the total elapsed time sent to the
     * server.
     */
    long totalTimeInMillis = 0, prevAttemptTimeInMillis = 0, startDateTimeInMillis = 0;
    /**
     * Set by the language toggle so the next drawer opening refreshes the review list, even in
     * solution mode, where it is otherwise not refreshed.
     */
    private boolean mRefereshLeftPaneFlag = false;
    private String assessmentType = "";
    private boolean redirectToReport = false;
    /**
     * Counts failed background syncs and is never reset. SyncAnswers shows a failure toast only
     * while this is exactly 1, so only the first failure is reported to the user.
     */
    private int mErrorCounter = 0;
    /**
     * "def" selects the default language. The key is saved in onSaveInstanceState and restored in
     * onCreate so the chosen language survives recreation.
     */
    private String mLanguageKey = "def";
    private TextView mTimerTextview;
    private Button mSubmitButton;
    private boolean mSolutionMode;
    /**
     * currentPosition is the shown page as a 1-based number. previousPosition is recomputed in
     * onPageSelected into the 0-based index of the page just left, which is then used as an index
     * into the review list.
     */
    private int currentPosition = 1;
    private int previousPosition = 1;
    private SessionUtility mPrefs;
    private ProgressDialog progressDialog;
    /**
     * True while the leave-test confirmation is showing, so a further back press falls through to
     * the default behaviour instead of stacking another dialog.
     */
    private boolean mConfirmDialogFlag = false;
    private AssessmentDataManager mDataManager;
    private String assessmentId = "";
    private boolean isCourse = false;
    private String mCourseType;
    private boolean isCourseDownloaded = false;
    private boolean isControlledFlow = false;
    /**
     * True only between onResume and onPause outside solution mode. The sync task checks it before
     * posting, and a failed submit restarts syncing only while it is true.
     */
    private boolean mIsRunning = false;
    private boolean isMultilingual = false;
    private Spinner mObjectiveSpinner;
    private ArrayList<String> mObjectivesList;
    private String mCurrentObjective;
    public HashMap<String, String> mKeyLanguageMap;
    private String mCourseId = "";
    private String mCourseTocItemIndex = "";
    private ReportErrorTask mReportErrorTask;
    private ReportAbuseBottomSheet mReportAbuseBottomSheet;
    /**
     * One map reused by every time-tracking run, with itemId and time overwritten each time before
     * the post.
     */
    Map<String, String> inputMap = new HashMap<String, String>();
    /**
     * Seconds counted by the course timer, 15 per run. showResultDialog compares it with the
     * minimum submit time, and the offline result passes it on as TIME_TAKEN_IN_SECS.
     */
    private int timeTaken = 0;
    private UploadFileToServer mUploadFileToServer;
    /**
     * Question whose attachment is being uploaded or removed. It is set before the chooser or
     * removal task starts and read again when they finish, so only one such operation is tracked
     * at a time.
     */
    private String subjectiveQuestionId;
    /**
     * Updated on every tick so that a failed submit can restart the countdown from the time that
     * was left rather than from the full limit.
     */
    private long mRemainingTimeInMillis = 0;

    /**
     * The first run comes after 15 s and later runs every 15 s. Each run credits exactly 15
     * seconds, so the recorded time follows the timer period rather than the wall clock.
     */
    public void startTimer() {
        //set a new Timer
        courseTimer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 15000ms the TimerTask will run every 15000ms
        courseTimer.schedule(timerTask, 15000, 15000);
    }

    /**
     * The first sync comes 30 s after resume and then every 30 s while the timer lives; onPause
     * and a final submit stop it.
     */
    public void startSyncAnswerTimer() {
        //set a new Timer
        syncAnswerTimer = new Timer();

        //initialize the TimerTask's job
        initSyncAnswerTimer();

        //schedule the timer, after the first 30000ms the TimerTask will run every 30000ms
        syncAnswerTimer.schedule(syncAnswerTimerTask, 30000, 30000);
    }

    /**
     * Setting the field to null matters: SyncAnswers' failure path checks for null to decide
     * whether the sync timer has to be started again.
     */
    public void stopSyncAnswerTimer(){
        //stop the timer, if it's not already null
        if (syncAnswerTimer != null) {
            syncAnswerTimer.cancel();
            syncAnswerTimer = null;
        }
    }

    public void stopTimerTask() {
        //stop the timer, if it's not already null
        if (courseTimer != null) {
            courseTimer.cancel();
            courseTimer = null;
        }
    }

    /**
     * The Timer thread only spawns a worker thread. The worker checks mIsRunning first, so a run
     * that fires just after onPause posts nothing.
     */
    public void initSyncAnswerTimer() {

        syncAnswerTimerTask = new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsRunning) {
                            // A background sync: its constructor captures the current answers and
                            // elapsed time, and a success produces no visible result.
                            new SyncAnswers(false).execute();
                        }
                    }
                }).start();
            }
        };
    }

    /**
     * Each run adds 15 to timeTaken and records the same 15 seconds either locally through
     * mPrefs.updateCourseProgress, for downloaded courses, or by posting itemId and time to the
     * course's time/update endpoint. For example, after four runs timeTaken is 60.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {

                new Thread(() -> {
                    if (isCourseDownloaded) {
                        timeTaken = timeTaken + 15;
                        mPrefs.updateCourseProgress(mCourseId, assessmentId, 15L);
                    } else {
                        timeTaken = timeTaken + 15;
                        inputMap.put("itemId", assessmentId);
                        inputMap.put("time", "15");
                        try {
                            // A failed post is only printed, so those 15 seconds are missing on
                            // the server while timeTaken still counts them.
                            ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        };
    }



    @Override
    public void onDestroy() {
        // Clearing the id on destroy means any task still running afterwards sees an empty
        // assessment id.
        assessmentId = "";
        AssessmentGridViewAdapter2.mIsShowResult = true;
        AssessmentGridViewAdapter2.mIsPostActive = false;

        //stop the timer, if it's not already null
        if (syncAnswerTimer != null) {
            syncAnswerTimer.cancel();
            syncAnswerTimer = null;
        }


        // The static countdown is nulled so that a later instance of this screen does not find a
        // stale timer still counting.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // The course timer exists only for course quizzes; stopTimerTask does nothing when it is
        // already null.
        if (isCourse) {
            stopTimerTask();
        }
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Solution mode runs no timers. Otherwise, time tracking (courses only) and answer syncing
     * restart on every resume with freshly built Timers.
     */
    @Override
    public void onResume() {
        if (!mSolutionMode) {
            mIsRunning = true;
            if (isCourse) {
                startTimer();
            }
            startSyncAnswerTimer();
        }
        super.onResume();
    }

    /**
     * Stops the background ticks so that time is neither counted nor synced while the screen is
     * hidden. The countdown itself keeps running.
     */
    @Override
    public void onPause() {
        if (!mSolutionMode) {
            mIsRunning = false;
            if (isCourse) {
                stopTimerTask();
            }
            stopSyncAnswerTimer();
        }
        super.onPause();
    }

    /**
     * Only the language key is saved; everything else is read again from AssessmentDataManager in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("LANGUAGE_KEY", mLanguageKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_player2);
        // FLAG_KEEP_SCREEN_ON stops the display sleeping during the test, and FLAG_SECURE blocks
        // screenshots and hides the content in the recent-apps view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.dark_grey));
        }
        // permitAll lifts all StrictMode thread checks for the main thread, so disk or network
        // work there is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerIcon = findViewById(R.id.assessment_revise_icon);
        mLanguageIcon = findViewById(R.id.change_language_icon);
        mReportIcon = findViewById(R.id.report_question_icon);
        mTimerTextview = findViewById(R.id.assessment_timer);
        mSubmitButton = findViewById(R.id.submit_button_main);
        mViewPager = findViewById(R.id.questionViewPager);
        mObjectiveSpinner = findViewById(R.id.objective_spinner);

        String packageName = getResources().getString(R.string.packageName);
        mDataManager = AssessmentDataManager.getInstance();
        mPrefs = SessionUtility.getInstance(AssessmentPlayerActivity2.this);

        // Restore the selected language
        if (savedInstanceState != null) {
            mLanguageKey = savedInstanceState.getString("LANGUAGE_KEY");
        } else {
            mLanguageKey = "def";
        }

        // Counters and positions are reset on each creation. An empty test shows a toast and
        // returns before any adapter, listener or timer is set up.
        currentPosition = 1;
        previousPosition = 1;
        answeredQuestionsCount = 0;
        skippedQuestionsCount = 0;
        unattemptedQuestionsCount = mDataManager.getTotalQuestionCount();
        if (unattemptedQuestionsCount == 0) {
            Toast.makeText(AssessmentPlayerActivity2.this, getString(R.string.no_question_in_assessment_msg), Toast.LENGTH_SHORT).show();
            return;
        }

        // All test settings come from the AssessmentDataManager singleton, which has to be
        // populated before this screen starts.
        assessmentType = mDataManager.getAssessmentType();
        redirectToReport = mDataManager.isInstantReport();
        mSolutionMode = mDataManager.isSolutionMode();
        isCourse = mDataManager.isCourseQuiz();
        isCourseDownloaded = mDataManager.isCourseDownloaded();
        isControlledFlow = mDataManager.isControlledFlow();
        mCourseId = mDataManager.getCourseId();
        mCourseTocItemIndex = mDataManager.getCourseTocItemIndex();
        assessmentTitle = mDataManager.getAssessmentTitle();
        assessmentId = mDataManager.getAssessmentId();
        totalTimeInMillis = mDataManager.getAssessmentTime();
        prevAttemptTimeInMillis = mDataManager.getPreviousAttemptTime();
        startDateTimeInMillis = mDataManager.getStartDate();
        mCourseType = mDataManager.getCourseType();
        mKeyLanguageMap = mDataManager.getKeyEncodingMap();
        mObjectivesList = mDataManager.getObjectiveList();
        // The spinner lists the objectives in the data manager's order. Reading index 0 requires
        // that list to be non-empty.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mObjectivesList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mObjectiveSpinner.setAdapter(adapter);
        mObjectiveSpinner.setSelection(0);
        mCurrentObjective = mObjectivesList.get(0);
        // The spinner jumps only when the chosen objective differs from mCurrentObjective. Because
        // updateObjective sets that field before calling setSelection, moving the spinner from
        // page navigation does not cause a jump back.
        mObjectiveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedObjective = mObjectivesList.get(i);
                if (!selectedObjective.equalsIgnoreCase(mCurrentObjective)) {
                    mCurrentObjective = selectedObjective;
                    int index = mDataManager.getIndexByObjective(selectedObjective);
                    jumpToQuestion(index);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // INVISIBLE keeps the spinner's space in the layout while hiding it when questions are not
        // arranged by sequence.
        if (!mDataManager.isArrangeBySequenceFlag()) {
            mObjectiveSpinner.setVisibility(View.INVISIBLE);
        }

        // The activity passes itself as the data provider, so the adapter's fragments call back
        // into getLanguageKey, loadResourceByUrl and the upload methods here.
        mAssessmentQuestionsViewPagerAdapter = new AssessmentQuestionsViewPagerAdapter(getSupportFragmentManager(), this, this);
        mViewPager.setAdapter(mAssessmentQuestionsViewPagerAdapter);

        // Two parallel lists are built in the map's iteration order. "def" is shown as "Default",
        // and every other key is looked up by name as a string resource in packageName. The toggle
        // treats index 1 as the alternative language, so which key it picks depends on this order.
        final List<String> assessmentLanguageName = new ArrayList<>();
        final List<String> assessmentLanguageKey = new ArrayList<>();

        for (Map.Entry<String, String> entry : mKeyLanguageMap.entrySet()) {
            String key = entry.getKey();
            assessmentLanguageKey.add(key);
            if (key.equals("def")) {
                assessmentLanguageName.add("Default");
            } else {
                assessmentLanguageName.add(getResources().getString(getResources().getIdentifier(key, "string", packageName)));
            }
        }

        if (mDataManager.isAssessmentMultiLingual()) {
            isMultilingual = true;
        } else {
            isMultilingual = false;
        }

        mReportIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReportAbuseBottomSheet();
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResultDialog();
            }
        });

        // To change question language
        mLanguageIcon.setOnClickListener((view) -> {
            if (assessmentLanguageName.size() > 1 && isMultilingual) {
                if (mLanguageKey.equalsIgnoreCase("def")) {
                    mLanguageKey = assessmentLanguageKey.get(1);
                    mLanguageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_translate_hi));
                } else {
                    mLanguageKey = "def";
                    mLanguageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_translate));
                }

                mRefereshLeftPaneFlag = true;
                mAssessmentQuestionsViewPagerAdapter.refreshQuestion();
            } else {
                Toast.makeText(AssessmentPlayerActivity2.this, getResources().getString(R.string.test_single_language_message), Toast.LENGTH_SHORT).show();
            }
        });

        // Tapping the timer opens the same summary dialog as the submit button.
        mTimerTextview.setOnClickListener((view) -> showResultDialog());
        // set up drawer
        setUpDrawer();

        // Keeps the spinner on the shown page's objective and, outside solution mode, marks the
        // question just left as skipped if it was never answered or visited.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                String objective = mDataManager.getObjectiveByPosition(position);
                updateObjective(objective);
                if (!mSolutionMode) {
                    // This case means jumpToQuestion already set currentPosition to position + 1
                    // and stored the old page in previousPosition; decrementing makes that a
                    // 0-based index. Example: on page 3, jumpToQuestion(6) sets previousPosition 3
                    // and currentPosition 7; then onPageSelected(6) sees 7 == 7 and checks index
                    // 2, which is the third page.
                    if (currentPosition == (position + 1)) {
                        previousPosition--;
                        // Only a still not_visited entry changes, moving one count from
                        // unattempted to skipped. Answered or already skipped questions are left
                        // alone, so no question is counted twice.
                        if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).getQuestionStatus().equals(QUESTION_STATUS_NOT_VISITED)) {
                            skippedQuestionsCount = skippedQuestionsCount + 1;
                            unattemptedQuestionsCount = unattemptedQuestionsCount - 1;
                            AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).setQuestionStatus(QUESTION_STATUS_SKIPPED);
                        }
                    } else if (currentPosition < (position + 1)) {
                        previousPosition = currentPosition;
                        previousPosition--;
                        if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).getQuestionStatus().equals(QUESTION_STATUS_NOT_VISITED)) {
                            skippedQuestionsCount = skippedQuestionsCount + 1;
                            unattemptedQuestionsCount = unattemptedQuestionsCount - 1;
                            AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).setQuestionStatus(QUESTION_STATUS_SKIPPED);
                        }
                        currentPosition = currentPosition + 1;
                    } else {
                        previousPosition = currentPosition;
                        previousPosition--;
                        if (AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).getQuestionStatus().equals(QUESTION_STATUS_NOT_VISITED)) {
                            skippedQuestionsCount = skippedQuestionsCount + 1;
                            unattemptedQuestionsCount = unattemptedQuestionsCount - 1;
                            AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(previousPosition).setQuestionStatus(QUESTION_STATUS_SKIPPED);
                        }
                        currentPosition = currentPosition - 1;
                    }
                } else {
                    // Solution mode keeps the same position bookkeeping so later jumps stay
                    // consistent, but it never changes statuses or counters.
                    if (currentPosition == (position + 1)) {
                        previousPosition--;
                    } else if (currentPosition < (position + 1)) {
                        previousPosition = currentPosition;
                        previousPosition--;
                        currentPosition = currentPosition + 1;
                    } else {
                        previousPosition = currentPosition;
                        previousPosition--;
                        currentPosition = currentPosition - 1;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Solution mode hides both the timer and the submit button, so the test can only be left
        // with the back button.
        if (mSolutionMode) {
            mTimerTextview.setVisibility(View.INVISIBLE);
            mSubmitButton.setVisibility(View.GONE);
        } else {
            mSubmitButton.setVisibility(View.VISIBLE);
            //Set Test Timer
            if (totalTimeInMillis > 0) {
                mTimerTextview.setVisibility(View.VISIBLE);
                // Ticks every second. On the course platform the countdown starts here; elsewhere
                // it is built but not started, and the instructions dialog is shown instead.
                countDownTimer = new AssessmentTimer(totalTimeInMillis, 1000);
                if (mPrefs.isCoursePlatform()) {
                    countDownTimer.start();
                }
            } else {
                mTimerTextview.setVisibility(View.INVISIBLE);
            }

            if (!mPrefs.isCoursePlatform()) {
                AssessmentInstructionsDialogFragment assessmentDialog = new AssessmentInstructionsDialogFragment();
                final Bundle args = new Bundle();
                args.putString("ASSESSMENT_INSTRUCTION", mDataManager.getAssessmentInstruction());
                if (isCourse) {
                    args.putString("COURSE_TYPE", mCourseType);
                }
                // The dialog is told whether a time limit applies; the instruction text and, for
                // courses, the course type come with it.
                if (totalTimeInMillis > 0) {
                    args.putBoolean("is_timer", true);
                } else {
                    args.putBoolean("is_timer", false);
                }
                assessmentDialog.setArguments(args);
                assessmentDialog.show(getSupportFragmentManager(), "");
            }

        }

        // Logs a level-start analytics event that names this screen.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Assessment Player Screen");
        analytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);

    }

    /**
     * Finds the objective's index ignoring case. If the objective is not in the list, the spinner
     * and mCurrentObjective stay unchanged. If it is found, mCurrentObjective is updated before
     * setSelection so the spinner listener sees no change and does not jump.
     */
    public void updateObjective(String objective) {
        if (objective.equalsIgnoreCase(mCurrentObjective)) {
            return;
        }

        byte position = -1;

        for (byte i = 0 ; i < mObjectivesList.size(); i++) {
            if (mObjectivesList.get(i).equalsIgnoreCase(objective)) {
                position = i;
                break;
            }
        }

        if (position >= 0) {
            mCurrentObjective = objective;
            mObjectiveSpinner.setSelection(position);
        }

    }

    /**
     * The positions are updated before paging so that onPageSelected takes its equal-position
     * branch and checks the page left. Example: on page 2, jumpToQuestion(4) leaves
     * previousPosition 2 and currentPosition 5, and index 1 is then checked.
     */
    public void jumpToQuestion(int position) {
        previousPosition = currentPosition;
        currentPosition = position + 1;
        mViewPager.setCurrentItem(position);
    }

    /**
     * Shows a non-cancellable summary built from the static counters. The timer icon switches to
     * play while the dialog is open and back to pause on dismiss; the countdown itself is not
     * paused.
     */
    public void showResultDialog() {
        mTimerTextview.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_play), null, null, null);

        final Dialog dialog = new Dialog(AssessmentPlayerActivity2.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.assessment_result_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        final TextView answeredTextView = dialog.findViewById(R.id.answered_text_count);
        final TextView skipedTextView = dialog.findViewById(R.id.skipped_text_count);
        final TextView unattemptedTextView = dialog.findViewById(R.id.unattempted_text_count);
        final TextView timeLeftTextView = dialog.findViewById(R.id.time_left_textview);
        final Button continueTestButton = dialog.findViewById(R.id.continue_test);
        final Button submitTestButton = dialog.findViewById(R.id.submit_test);
        // Only course quizzes show a time-left line, and only when timed with the timer visible.
        // They also hide the submit button until the minimum time has passed.
        if (isCourse) {
            if (totalTimeInMillis > 0 && mTimerTextview.getVisibility() == View.VISIBLE) {
                timeLeftTextView.setVisibility(View.VISIBLE);
                timeLeftTextView.setText(getString(R.string.test_time_left_label, mTimerTextview.getText().toString()));
            } else {
                timeLeftTextView.setVisibility(View.GONE);
            }

            // The minimum is in minutes and timeTaken is in seconds. Example: a limit of 10 gives
            // 600, so with timeTaken 450 submit is hidden and the alert shows 10.
            int timeLimit = mDataManager.getMinimumSubmitTime();
            if (timeLimit > 0 && (timeLimit * 60) > timeTaken) {
                submitTestButton.setVisibility(View.GONE);
                TextView submitMessageTextView = dialog.findViewById(R.id.submit_msg);
                submitMessageTextView.setText(getString(R.string.test_min_time_alert, timeLimit));
                submitMessageTextView.setTextColor(getResources().getColor(R.color.galridex_red_light));
            }
        }

        continueTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a timed test reads 00:00:00, continuing does nothing and the dialog stays
                // open, leaving submit as the only way on.
                if (mTimerTextview.getText().toString().equals("00:00:00") && totalTimeInMillis > 0) {

                } else {
                    dialog.dismiss();
                }
            }
        });
        submitTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // SD-card course types are graded on the device; every other test syncs its
                // answers and then submits through SyncAnswers.
                if (isCourse && Utility.isSdCardBasedCourse(mCourseType)) {
                    generateAndShowOfflineTestResult();
                } else {
                    new SyncAnswers(true).execute();
                }
            }
        });
        // The time-left text is set for every test, including when the course branch above has
        // hidden the view.
        timeLeftTextView.setText(getString(R.string.test_time_left_label, mTimerTextview.getText().toString()));
        answeredTextView.setText(String.valueOf(answeredQuestionsCount));
        skipedTextView.setText(String.valueOf(skippedQuestionsCount));
        unattemptedTextView.setText(String.valueOf(unattemptedQuestionsCount));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                mTimerTextview.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_pause), null, null, null);
            }
        });

        dialog.show();

    }

    /**
     * Any earlier report still running is cancelled. The id of the question now on screen is
     * passed along, so strings[0] in the task is the description and strings[1] is the question
     * id.
     */
    @Override
    public void reportError(String description) {
        if (mReportErrorTask != null) {
            mReportErrorTask.cancel(true);
        }

        String questionId = mAssessmentQuestionsViewPagerAdapter.getQusetionId(mViewPager.getCurrentItem());
        mReportErrorTask = new ReportErrorTask();
        mReportErrorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, description, questionId);
    }

    private void showReportAbuseBottomSheet() {
        mReportAbuseBottomSheet = new ReportAbuseBottomSheet();
        mReportAbuseBottomSheet.setListener(this);
        mReportAbuseBottomSheet.show(getSupportFragmentManager(), mReportAbuseBottomSheet.getTag());
    }

    /**
     * Returns "true", "no_internet" or "false". Course-platform builds report the question id;
     * others report currentPosition as a question number.
     */
    public class ReportErrorTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            try {
                if (Utility.isInternetConnected(AssessmentPlayerActivity2.this)) {
                    ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    Map<String, String> inputMap = new HashMap<String, String>();
                    inputMap.put("title", assessmentTitle);
                    if (mPrefs.isCoursePlatform()) {
                        inputMap.put("qid", strings[1]);
                    } else {
                        inputMap.put("qno", String.valueOf(currentPosition));
                    }
                    inputMap.put("description", strings[0]);
                    resp = ApiClient.doPostRequest("/assessments/" + assessmentId + "/errorReport", inputMap);

                    // Any non-200 status, and any exception caught below, ends in "false".
                    if (resp.getStatusCode() == 200) {
                        return "true";
                    }
                } else {
                    return "no_internet";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "false";

        }

        /**
         * The sheet's button is enabled again in every outcome. The sheet closes on success and
         * when offline, but stays open after a failure so the report can be sent again.
         */
        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            if (mReportAbuseBottomSheet != null) {
                mReportAbuseBottomSheet.enableButton();
            }
            if (str.equals("true")) {
                if (mReportAbuseBottomSheet != null) {
                    mReportAbuseBottomSheet.dismiss();
                }
                Toast.makeText(AssessmentPlayerActivity2.this, getString(R.string.error_reported_msg), Toast.LENGTH_SHORT).show();
            } else if (str.equals("no_internet")) {
                if (mReportAbuseBottomSheet != null) {
                    mReportAbuseBottomSheet.dismiss();
                }
                Toast.makeText(AssessmentPlayerActivity2.this, getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else if (str.equals("false")) {

                Toast.makeText(AssessmentPlayerActivity2.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Safe to call at any time: it does nothing when no dialog has been built or it is already
     * hidden.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Finishing after starting the report screen keeps the back button from returning to the
     * submitted test.
     */
    private void startAssessmentAnalyticsActivity() {
        Intent intent = new Intent(AssessmentPlayerActivity2.this, AssessmentAnalyticsActivity.class);
        intent.putExtra("ASSESSMENT_id", assessmentId);
        intent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
        intent.putExtra("ASSESSMENT_TYPE", assessmentType);
        intent.putExtra("INSTANT_REPORT", redirectToReport);
        intent.putExtra("POST_SUBMIT_MESSAGE", mDataManager.getPostSubmitMessage());
        startActivity(intent);
        finish();
    }

    /**
     * An open drawer is closed first. In solution mode, or when the confirmation is already up,
     * the default back behaviour runs. Otherwise a confirmation asks whether to leave the test.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            toggleLeftPanel();
        } else if (mSolutionMode || mConfirmDialogFlag) {
            super.onBackPressed();
        } else {
            mConfirmDialogFlag = true;
            String message;
            if (isCourse) {
                message = getString(R.string.cancel_test_alert_course);
            } else {
                message = getString(R.string.cancel_test_alert);
            }

            new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                    .setTitle(getString(R.string.cancel_test_label))
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.cancel_test_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Every test except an SD-card course type gets one last background
                            // sync of its answers before leaving.
                            if (!isCourse || !Utility.isSdCardBasedCourse(mCourseType)) {
                                new SyncAnswers(false).execute();
                            }
                            dialog.dismiss();
                            mConfirmDialogFlag = false;
                            // Live tests stay on screen with their answers kept; other tests clear
                            // the stored answers and close.
                            if (!assessmentType.equalsIgnoreCase("live")) {
                                mDataManager.clearUserAnswers();
                                finish();
                            }
                        }
                    }).setPositiveButton(getString(R.string.continue_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mConfirmDialogFlag = false;
                }
            }).show();
        }
    }

    /**
     * isDrawerOpened is also updated by the drawer listener, so swipes and the icon agree. The
     * review list is refreshed on each opening outside solution mode, and in solution mode only
     * after a language change.
     */
    public void toggleLeftPanel() {
        if (!isDrawerOpened) {
            isDrawerOpened = true;
            mDrawerLayout.openDrawer(Gravity.START);
            if ((!mSolutionMode || mRefereshLeftPaneFlag)) {
                mRefereshLeftPaneFlag = false;
                AssessmentLeftFragment2.udateReviseQuestionAdapter();
            }
        } else {
            isDrawerOpened = false;
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * The drawer listener keeps isDrawerOpened in step when the user opens or closes the drawer by
     * swiping instead of through the icon.
     */
    private void setUpDrawer() {

        mDrawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLeftPanel();
            }
        });

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                isDrawerOpened = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                isDrawerOpened = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

    }

    /**
     * Decodes the URL and takes the text after the last slash as the file name. Example:
     * ".../img/fig%201.png" gives "fig 1.png". An existing static CourseDecryptManager is reused;
     * otherwise one is built from the offline course path. Any I/O or cipher exception returns
     * null.
     */
    @Override
    public WebResourceResponse loadResourceByUrl(String url) {
        url = URLDecoder.decode(url);
        String fileName = url.substring(url.lastIndexOf('/') + 1);

        try {
            String offlineCoursePath;
            CourseDecryptManager courseDecryptManager = CourseDecryptManager.sInstance;
            // Reuse the existing decrypt manager when one is available
            if (courseDecryptManager != null) {
                return courseDecryptManager.getImageResponseByImageName(url, assessmentId, fileName);
            } else {
                offlineCoursePath = getOfflineCoursePath();
                // A content URI is opened as a document tree. The course folder is first looked up
                // by the exact course id and, failing that, by the first child whose name contains
                // the id, for example "course_c9" for id "c9".
                if (offlineCoursePath.startsWith("content")) { // when path is content uri
                    DocumentFile documentFile = DocumentFile.fromTreeUri(this, Uri.parse(offlineCoursePath));
                    // getting file by mCourseId
                    DocumentFile destinationDirectory = documentFile.findFile(mCourseId);

                    // when above code return null, its need to match via file name
                    if (destinationDirectory == null) {
                        DocumentFile[] courseDirectoryList = documentFile.listFiles();
                        if (courseDirectoryList != null) {
                            for (DocumentFile courseFile : courseDirectoryList) {
                                if (courseFile.getName().contains(mCourseId)) {
                                    destinationDirectory = documentFile.findFile(courseFile.getName());
                                    break;
                                }
                            }
                        }
                    }
                    courseDecryptManager = CourseDecryptManager.getInstance(AssessmentPlayerActivity2.this, mCourseId, destinationDirectory);
                } else {
                    // A plain path goes to the file-based factory, which takes the course id and
                    // directory path.
                    courseDecryptManager = CourseDecryptManager.getInstance(mCourseId, offlineCoursePath);
                }
                return courseDecryptManager.getImageResponseByImageName(url, assessmentId, fileName);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Offline means a course quiz whose content has been downloaded; a standalone test is never
     * offline.
     */
    @Override
    public boolean isOfflineCourse() {
        return (isCourse && isCourseDownloaded);
    }

    @Override
    public boolean isSolutionMode() {
        return mSolutionMode;
    }

    @Override
    public String getAssessmentId() {
        return assessmentId;
    }

    @Override
    public String getCourseId() {
        return mCourseId;
    }

    @Override
    public String getLanguageKey() {
        return mLanguageKey;
    }

    /**
     * For the "sdcard" type (any case) the path is the sdcard base plus the course id. Otherwise
     * it is the default base, the user id and the course id, e.g. base "/data/x", user "u1",
     * course "c9" gives "/data/x/u1/c9".
     */
    @Override
    public String getOfflineCoursePath() {
        if (mCourseType.equalsIgnoreCase("sdcard")) {
            return mPrefs.getDownloadedBooksBasePath("sdcard") + File.separator + mCourseId;
        } else {
            return mPrefs.getDownloadedBooksBasePath("") + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + mCourseId;
        }
    }

    /**
     * The question id is stored first because the picked file only arrives later in
     * onActivityResult, which uploads it for that stored question.
     */
    @Override
    public void uploadSubjectiveQuestionFile(String questionId) {
        this.subjectiveQuestionId = questionId;
        Intent getContentIntent = Utility.createGetContentIntent();
        Intent intentPick = Intent.createChooser(getContentIntent, "Select a file");
        startActivityForResult(intentPick, REQUEST_CHOOSER);
    }

    /**
     * Removal runs on the thread pool and uses the stored question id when it posts.
     */
    @Override
    public void removeSubjectiveQuestionFile(String questionId) {
        this.subjectiveQuestionId = questionId;
        new RemoveFileFromServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the display name and size of the picked file through a query cursor, which is closed
     * in finally, then uploads it. A null result intent, a missing column or a failed query ends
     * in the "Unable to open file" toast. Other request codes go straight to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHOOSER:
                if (resultCode == RESULT_OK) {
                    try {
                        Uri selectedFileUri = data.getData();
                        Cursor returnCursor = getContentResolver().query(selectedFileUri, null, null, null, null);
                        long fileSize;
                        String fileName;
                        try {
                            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                            returnCursor.moveToFirst();
                            // The size is needed up front because the upload uses fixed-length
                            // streaming and has to know the body length before sending.
                            fileSize = returnCursor.getLong(sizeIndex);
                            fileName = returnCursor.getString(nameIndex);
                        } finally {
                            if (returnCursor != null) {
                                returnCursor.close();
                            }
                        }

                        uploadFileTask(selectedFileUri, fileSize, fileName);
                    } catch (Exception e) {
                        Toast.makeText(this, "Unable to open file", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any upload still running is cancelled before a new one starts, so only one upload is tracked
     * at a time.
     */
    private void uploadFileTask(Uri uri, long fileSize, String fileName) {
        if (mUploadFileToServer != null) {
            mUploadFileToServer.cancel(true);
        }

        mUploadFileToServer = new UploadFileToServer(uri, fileSize, fileName);
        mUploadFileToServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a multipart POST by hand: a metadata part, then the file part streamed from the
     * content URI, then a closing boundary. A progress dialog covers the upload, and the server's
     * "file" object is kept for onPostExecute.
     */
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
        private Uri uri;
        private long fileSize;
        private String fileName;
        private Dialog dialog;
        private JSONObject responseObj;

        private UploadFileToServer(Uri uri, long fileSize, String fileName) {
            this.uri = uri;
            this.fileSize = fileSize;
            this.fileName = fileName;
            dialog = new Dialog(AssessmentPlayerActivity2.this);
            dialog.setContentView(R.layout.upload_file_progress);
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            ApplicationLevel appLevel = ApplicationLevel.getInstance();
            String URL_API = "https://api.coursehost.example/readerapi/";
            String requestName = "courses/" + mCourseId + "/assessments/" + assessmentId + "/questions/" + subjectiveQuestionId + "/mobile/upload";
            // The org id, user id, session token and app version travel as query parameters rather
            // than headers.
            String server_upload_url = URL_API + requestName + "?orgId=" + appLevel.getOrgId() + "&userId=" + appLevel.getUserId_2() + "&authToken=" + appLevel.getSessionId() + "&mobile=" + "mobile" + "&version=" + appLevel.getAppVersion();
            boolean result = false;
            HttpsURLConnection connection = null;
            // setFollowRedirects is static, so it applies to every HttpURLConnection the process
            // creates afterwards, not only this one.
            HttpsURLConnection.setFollowRedirects(false);

            try {
                URL url = new URL(server_upload_url);
                connection = (HttpsURLConnection) url.openConnection();

                String boundary = "---------------------------boundary";
                // Closing delimiter: CRLF, "--", the boundary, then "--" and CRLF, which ends the
                // multipart body.
                String tail = "\r\n--" + boundary + "--\r\n";

                //Allow Outputs
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setDoOutput(true);

                // The metadata part is sent with an empty value.
                String extraParam = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"metadata\"" + "\r\n\r\n" + "\r\n";
                // The file part's opening dash run has to equal "--" followed by boundary for the
                // server to split the parts at the same place.
                String param1 = "-----------------------------boundary" + "\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\"" + this.fileName + "\"" + "\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n";

                // The body length is file size + tail length + header length. For a 2048-byte file
                // with a tail of T chars and headers of H chars, totalSize is 2048 + T + H.
                // writeBytes emits one byte per char, so the string lengths count as bytes.
                long imageLength = this.fileSize + tail.length();
                String string1 = "Content-length: " + imageLength + "\r\n";
                param1 = param1 + string1 + "\r\n";
                String string = extraParam + param1;
                long totalSize = imageLength + string.length();

                connection.setRequestProperty("Content-length", "" + totalSize);
                // With fixed-length streaming the body must come to exactly totalSize bytes. The
                // int cast means the total has to stay within int range.
                connection.setFixedLengthStreamingMode((int) totalSize);

                // A host passes only when the default verifier accepts it and its name also
                // appears in URL_API.
                connection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                                && URL_API.contains(hostname);
                    }
                });

                connection.connect();
                DataOutputStream request = new DataOutputStream(connection.getOutputStream());

                // Write the form data
                request.writeBytes(string);
                request.flush();

                // Write the file as bytes

                byte[] buffer = new byte[1024];
                // The file is copied in 1 KB chunks with a flush after each. The stream is closed
                // in finally even if a write fails.
                BufferedInputStream fileInputStream = new BufferedInputStream(getContentResolver().openInputStream(uri));
                try {
                    int len;
                    while ((len = fileInputStream.read(buffer)) != -1) {
                        request.write(buffer, 0, len);
                        request.flush();
                    }
                } finally {
                    fileInputStream.close();
                }

                // Final boundary
                request.writeBytes(tail);
                request.flush();
                request.close();

                // The response lines are joined without newlines and parsed as one JSON object. A
                // parse error, like any other exception, ends in "false".
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line1 = null;
                while ((line1 = br.readLine()) != null) {
                    sb.append(line1);
                }
                JSONObject responseObj = new JSONObject(sb.toString());
                // The file object is kept only when the response flag is true, while result is
                // true for any parseable reply. That is why onPostExecute checks both.
                if (responseObj.optBoolean("response", false)) {
                    this.responseObj = responseObj.getJSONObject("file");
                }
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result ? "true" : "false";
        }

        /**
         * On success the upload record is stored for the question and the page is redrawn to show
         * it. Any other outcome only shows the generic error toast.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (result.equals("true") && responseObj != null) {
                try {
                    mDataManager.updateSubjectiveFileUploads(subjectiveQuestionId, responseObj);
                    mAssessmentQuestionsViewPagerAdapter.refreshQuestion();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(AssessmentPlayerActivity2.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Deletes the attachment of subjectiveQuestionId on the server, showing a "Removing file..."
     * progress dialog while it runs.
     */
    private class RemoveFileFromServer extends AsyncTask<Void, Integer, String> {
        private Dialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new Dialog(AssessmentPlayerActivity2.this);
            dialog.setContentView(R.layout.upload_file_progress);
            TextView textView = dialog.findViewById(R.id.label);
            textView.setText("Removing file...");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Returns "no_internet" without trying when offline. A non-200 reply or an IOException
            // gives "false".
            if (Utility.isInternetConnected(AssessmentPlayerActivity2.this)) {
                ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap_ = new HashMap<String, String>();

                try {

                    resp = ApiClient.doPostRequest("courses/" + mCourseId + "/assessments/" + assessmentId + "/questions/" + subjectiveQuestionId + "/file/delete", inputMap_);
                    if (resp.getStatusCode() == 200) {
                        return "true";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return "false";
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // Only a confirmed delete removes the local record and redraws the page; failures keep
            // the attachment shown.
            if (result.equals("true")) {
                mDataManager.removeSubjectiveFileUploads(subjectiveQuestionId);
                mAssessmentQuestionsViewPagerAdapter.refreshQuestion();
            } else {
                if (result.equals("no_internet")) {
                    Toast.makeText(AssessmentPlayerActivity2.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AssessmentPlayerActivity2.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        }


    }

    /**
     * Formats the time left as hh:mm:ss and keeps mRemainingTimeInMillis current; on finish it
     * opens the summary dialog.
     */
    private class AssessmentTimer extends CountDownTimer {

        public AssessmentTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mRemainingTimeInMillis = millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mRemainingTimeInMillis = millisUntilFinished;
            // Example: 3,725,000 ms is 3725 s, which gives seconds 5, minutes 62 % 60 = 2 and
            // hours 1, shown as "01:02:05". Hours wrap at 24, so 25 hours would show as "01".
            int seconds = (int) (millisUntilFinished / 1000) % 60;
            String secondsString = "" + seconds;

            int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
            String minutesString = "" + minutes;

            int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
            String hoursString = hours < 10 ? "0" + hours : "" + hours;
            if (seconds < 10) {
                secondsString = "0" + seconds;
            }

            if (minutes < 10) {
                minutesString = "0" + minutes;
            }
            String hms = hoursString + ":" + minutesString + ":" + secondsString;
            mTimerTextview.setText(hms);
        }

        /**
         * Writes the exact "00:00:00" text that the continue button checks for, then opens the
         * summary dialog.
         */
        @Override
        public void onFinish() {
            mTimerTextview.setText("00:00:00");
            showResultDialog();
        }
    }

    /**
     * One task type serves both the periodic sync (false) and the final submit (true). The submit
     * first posts the answers and then calls the submit endpoint, and onPostExecute routes the
     * user from the result string.
     */
    private class SyncAnswers extends AsyncTask<Void, Void, String> {
        boolean syncAndSubmit = false;
        /**
         * Starts with the null status code, so if a request throws, the later status checks fall
         * through to a failure result.
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        long totalTimeTakenInMiliSeconds = 0;
        String courseResponse;
        // The answers as they are when the task is built, since cancelling the test clears them right after.
        final JSONObject userAnswers = mDataManager.getUserAnswers();

        SyncAnswers(boolean syncAndSubmit) {
            this.syncAndSubmit = syncAndSubmit;
            // Elapsed time is fixed when the task is built: now − start + previous attempts.
            // Example: started 600,000 ms ago with 120,000 ms before gives 720,000.
            totalTimeTakenInMiliSeconds = (new Date().getTime() - startDateTimeInMillis) + prevAttemptTimeInMillis;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A submit stops the sync timer and cancels the countdown, keeping the instance
            // non-null for a restart on failure. The progress dialog is built once and reused
            // across attempts.
            if (syncAndSubmit) {
                stopSyncAnswerTimer();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(AssessmentPlayerActivity2.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.saving));
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected String doInBackground(Void... strings) {


            // The first call always posts totalTime and the answers, with courseId and, for
            // courses with subjective questions, a flag marking them.
            Map<String, String> inputMap_ = new HashMap<String, String>();
            inputMap_.put("totalTime", totalTimeTakenInMiliSeconds + "");

            if (isCourse) {
                inputMap_.put("courseId", mCourseId);
            }

            if (userAnswers != null) {
                inputMap_.put("answers", userAnswers.toString());

                try {
                    if (isCourse && mDataManager.isHasSubjectiveQuestion()) {
                        inputMap_.put("hasSubjectiveQuestions", "true");
                    }
                    response = ApiClient.doPostRequest("assessments/" + assessmentId + "/questions/attempted/update", inputMap_);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200) {
                    if (syncAndSubmit) {

                        // The map is cleared so the submit call carries only the course id and
                        // apiVersion "2" for courses, and nothing for plain tests.
                        inputMap_.clear();
                        if (isCourse) {
                            inputMap_.put("courseId", mCourseId);
                            inputMap_.put("apiVersion", "2");
                        }
                        try {
                            response = ApiClient.doPostRequest("v1/assessments/" + assessmentId.trim() + "/submit", inputMap_);
                        } catch (IllegalStateException | IOException e) {
                            e.printStackTrace();
                        }

                        System.out.println("response.getStatusCode() :: " + response.getStatusCode());
                        if (response.getStatusCode() == 200) {
                            if (isCourse) {
                                // Kept only for courses; onPostExecute does not read it.
                                courseResponse = response.getResponse();
                            }
                            return "true";
                        } else {
                            return "false";
                        }

                    } else {
                        return "true";
                    }
                } else if (response.getResponse().trim().equals("Auth token do not match")) {
                    return response.getResponse();
                } else if (response.getStatusCode() != 200 && !Utility.isInternetConnected(AssessmentPlayerActivity2.this)) {
                    mErrorCounter++;
                    return "no_internet";
                } else {
                    if (response.getStatusCode() != 200) {
                        mErrorCounter++;
                    }
                    return "false";
                }
            } else {
                // With no answers stored, a background sync counts as success but a submit counts
                // as failure.
                if (syncAndSubmit) {
                    return "false";
                }

                return "true";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Does nothing once the activity is finishing, for example after the cancel-test flow
            // has already closed it.
            if (isFinishing()) {
                return;
            }

            if (syncAndSubmit) {

                dismissProgressDialog();

                // Course success: stop time tracking, then for live tests show the post-submit
                // message, for tests with subjective questions say they await review, and
                // otherwise open the course analytics screen with the TOC index. Each path
                // finishes this screen.
                if (result.equals("true")) {
                    if (isCourse) {
                        stopTimerTask();
                        if (assessmentType.equalsIgnoreCase("live")) {
                            String postSubmitMessage;
                            // A null or empty server message falls back to the app's default
                            // post-submit text.
                            if (mDataManager.getPostSubmitMessage() == null || mDataManager.getPostSubmitMessage().isEmpty()) {
                                postSubmitMessage = getString(R.string.test_post_submit_msg);
                            } else {
                                postSubmitMessage = mDataManager.getPostSubmitMessage();
                            }

                            new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                    .setTitle(getString(R.string.successfully_submitted))
                                    .setMessage(postSubmitMessage)
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                        mDataManager.destroyInstance();
                                        dialog.dismiss();
                                        finish();

                                    }).show();

                        } else {
                            if (mDataManager.isHasSubjectiveQuestion()) {
                                new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                        .setTitle(getString(R.string.successfully_submitted))
                                        .setMessage(getString(R.string.subjective_question_on_submit_msg))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                            mDataManager.destroyInstance();
                                            dialog.dismiss();
                                            finish();

                                        }).show();
                            } else {
                                Intent intent = new Intent(AssessmentPlayerActivity2.this, CourseAssessmentAnalyticsActivity.class);
                                intent.putExtra("ASSESSMENT_id", assessmentId);
                                intent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
                                intent.putExtra("ASSESSMENT_TYPE", assessmentType);
                                intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                                intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
                                intent.putExtra("COURSE_ID", mCourseId);
                                intent.putExtra("COURSE_TYPE", mCourseType);
                                intent.putExtra("INDEX", mCourseTocItemIndex);
                                mDataManager.clearUserAnswers();

                                startActivity(intent);
                                finish();
                            }
                        }

                    } else {
                        // Records the submitted id in a static field on AssessmentDetailActivity.
                        // Live tests then open the report when instant reports are on and
                        // otherwise show the message; other test types always open the report.
                        AssessmentDetailActivity.mRecentlyTakenAssessmentId = assessmentId;
                        if (assessmentType.equalsIgnoreCase("live")) {
                            String postSubmitMessage;
                            if (mDataManager.getPostSubmitMessage() == null || mDataManager.getPostSubmitMessage().isEmpty()) {
                                postSubmitMessage = getString(R.string.test_post_submit_msg);
                            } else {
                                postSubmitMessage = mDataManager.getPostSubmitMessage();
                            }

                            if (redirectToReport) {
                                startAssessmentAnalyticsActivity();
                            } else {
                                new AlertDialog.Builder(AssessmentPlayerActivity2.this)
                                        .setTitle(getString(R.string.successfully_submitted))
                                        .setMessage(postSubmitMessage)
                                        .setCancelable(true)
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mDataManager.destroyInstance();
                                                dialog.dismiss();
                                                finish();
                                            }
                                        }).show();
                            }
                        } else {
                            startAssessmentAnalyticsActivity();
                        }
                    }
                } else {
                    // On a failed submit the countdown is rebuilt from mRemainingTimeInMillis,
                    // because a CountDownTimer always starts over from the duration it was built
                    // with. Syncing restarts only if the screen is running and the timer was
                    // stopped.
                    Toast.makeText(AssessmentPlayerActivity2.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                    if (countDownTimer != null) {
                        countDownTimer = new AssessmentTimer(mRemainingTimeInMillis, 1000);
                        countDownTimer.start();
                    }
                    if (mIsRunning && syncAnswerTimer == null) {
                        startSyncAnswerTimer();
                    }
                }
            } else if (result.equals("true")) {
                return;
            } else if (result.trim().equals("Auth token do not match")) {
                cancel(true);
                mDataManager.clearUserAnswers();
                Utility.startLoginActivity(AssessmentPlayerActivity2.this);
                finish();
            } else if (mErrorCounter == 1) {
                if (result.equals("false")) {
                    Toast.makeText(AssessmentPlayerActivity2.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                } else if (result.equals("no_internet")) {
                    Toast.makeText(AssessmentPlayerActivity2.this, getResources().getString(R.string.no_internet_message_while_submitting_test), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    //---------------------------------Offline Test Result-----------------------------------//
    private void generateAndShowOfflineTestResult() {

        // Grades an SD-card course test on the device and opens the course analytics screen with
        // the counts and marks. An already attempted resource returns at once, and any
        // JSONException stops the grading with nothing shown.
        try {
            JSONObject assessment = mDataManager.getAssessmentResource();
            if (assessment.has("attempted") && assessment.getBoolean("attempted"))
                return;

            JSONObject spresource = assessment.getJSONObject("galridex:resource");
            int totalQuestions = spresource.getInt("galridex:totalQuestions");
            JSONObject objective_chapter_map = new JSONObject();
            JSONObject galridexChapters = spresource.getJSONObject("galridex:chapters");
            // Chapters and their objectives arrive either as arrays or as a single object or
            // string depending on how many there are, so each shape is handled. The result is a
            // map from trimmed objective to chapter name.
            Object jobj1 = galridexChapters.get("galridex:chapter");
            if (jobj1 instanceof JSONArray) {
                JSONArray jarr = (JSONArray) jobj1;
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject tempJsonObject = jarr.getJSONObject(i);
                    String chaptername = tempJsonObject.getString("galridex:chapter-name");
                    JSONObject galridexObjectives = tempJsonObject.getJSONObject("galridex:objectives");
                    Object jobjArr = galridexObjectives.get("galridex:objective");

                    if (jobjArr instanceof JSONArray) {
                        JSONArray jarrTemp = (JSONArray) jobjArr;
                        for (int j = 0; j < jarrTemp.length(); j++) {
                            String objective = jarrTemp.getString(j).trim();
                            objective_chapter_map.put(objective, chaptername);
                        }
                    } else {
                        String objective = ((String) jobjArr).trim();
                        objective_chapter_map.put(objective, chaptername);
                    }
                }
            } else {
                JSONObject jobjTemp = ((JSONObject) jobj1);
                String chaptername = jobjTemp.getString("galridex:chapter-name");
                JSONObject galridexObjectives = jobjTemp.getJSONObject("galridex:objectives");
                Object jobjArr = galridexObjectives.get("galridex:objective");

                if (jobjArr instanceof JSONArray) {
                    JSONArray jarrTemp = (JSONArray) jobjArr;
                    for (int j = 0; j < jarrTemp.length(); j++) {
                        String objective = jarrTemp.getString(j).trim();
                        objective_chapter_map.put(objective, chaptername);
                    }
                } else {
                    String objective = ((String) jobjArr).trim();
                    objective_chapter_map.put(objective, chaptername);
                }
            }

            JSONObject testresult = new JSONObject();
            testresult.put("correct", new JSONArray());
            testresult.put("incorrect", new JSONArray());
            testresult.put("skipped", new JSONArray());
            testresult.put("userSelectedOptions", new JSONArray());

            JSONObject answers = mDataManager.getUserAnswers();
            JSONArray answersJsonArr = spresource.getJSONObject("galridex:answers").getJSONArray("answer");
            JSONObject galridexQuestions = spresource.getJSONObject("galridex:questions");
            JSONArray questions = galridexQuestions.getJSONArray("question");
            // Question groups are expanded in place so that entry i of the flattened list lines up
            // with entry i of the answer key, which the scoring loop relies on.
            JSONArray flattenedQuestionArr = new JSONArray();
            for (int k = 0; k < questions.length(); k++) {
                JSONObject qne = questions.getJSONObject(k);
                if (qne.has("questiongroup") && qne.getBoolean("questiongroup")) {
                    for (byte i = 0; i < qne.getJSONArray("question").length(); i++) {
                        flattenedQuestionArr.put(qne.getJSONArray("question").get(i));
                    }
                } else {
                    flattenedQuestionArr.put(qne);
                }
            }
            JSONObject testAnalytics = new JSONObject();
            JSONObject correctOptionsMap = new JSONObject();
            double totalMarks = 0.0f;
            double marksObtained = 0.0f;
            int correctCount = 0;
            int skippedCount = 0;

            double mark;
            double penalty;

            for (int i = 0; i < answersJsonArr.length(); i++) {
                // A missing mark defaults to 3 and a missing penalty to 1. Example: 2 correct, 1
                // wrong and 1 skipped with defaults gives total 12 and obtained 3 + 3 − 1 = 5.
                mark = flattenedQuestionArr.getJSONObject(i).optDouble("mark", 3);
                penalty = flattenedQuestionArr.getJSONObject(i).optDouble("penalty", 1);
                JSONObject question = answersJsonArr.getJSONObject(i);
                String questionId = question.getString("questionId");
                // getJSONArray throws if the stored answers lack this question id, which ends the
                // whole grading through the outer catch.
                JSONArray userAnswers = answers.getJSONArray(questionId);
                totalMarks = totalMarks + mark;

                JSONObject tempJsonObject = new JSONObject();
                tempJsonObject.put(questionId, userAnswers);
                testresult.getJSONArray("userSelectedOptions").put(tempJsonObject);

                String objective = flattenedQuestionArr.getJSONObject(i).getString("galridex:objective");
                // Per-objective totals are created on the first question of each objective and
                // added to afterwards. The chapter name comes from the map built above, and an
                // objective missing there throws.
                if (!testAnalytics.has(objective)) {
                    JSONObject obj3 = new JSONObject();
                    obj3.put("totalQuestions", 1);
                    obj3.put("totalMarks", mark);
                    obj3.put("skipped", 0);
                    obj3.put("correctQuestions", 0);
                    obj3.put("incorrectQuestions", 0);
                    obj3.put("marksObtained", 0);
                    obj3.put("chapterName", objective_chapter_map.getString(objective.trim()));
                    obj3.put("questions", new JSONArray());
                    testAnalytics.put(objective, obj3);
                } else {
                    testAnalytics.getJSONObject(objective).put("totalQuestions", testAnalytics.getJSONObject(objective).getInt("totalQuestions") + 1);
                    testAnalytics.getJSONObject(objective).put("totalMarks", testAnalytics.getJSONObject(objective).getDouble("totalMarks") + mark);
                }
                testAnalytics.getJSONObject(objective).getJSONArray("questions").put(questionId);

                // The correct options may be an array, an object holding "option", or a single
                // string. All three are normalised into one array of option ids.
                Object jobj = question.getJSONObject("correctOptions").get("option");
                JSONArray correctAnswers = new JSONArray();
                if (jobj instanceof JSONArray) {
                    JSONArray jobjArr = (JSONArray) jobj;
                    for (byte j = 0; j < jobjArr.length(); j++) {
                        correctAnswers.put(jobjArr.getString(j));
                    }
                } else if (jobj instanceof JSONObject) {
                    correctAnswers.put(((JSONObject) jobj).getString("option"));
                } else {
                    correctAnswers.put(((String) jobj));
                }

                correctOptionsMap.put(questionId, correctAnswers);

                // An empty answer is skipped. A different count from the key is wrong and costs
                // the penalty. Otherwise it is correct when no user choice is left after removing
                // the key's values. Example: key [a,c] with user [c,a] leaves [] and is correct;
                // user [a,b] leaves [b] and is wrong.
                if (userAnswers.length() > 0) {
                    if (userAnswers.length() != correctAnswers.length()) {
                        testAnalytics.getJSONObject(objective).put("incorrectQuestions", testAnalytics.getJSONObject(objective).getInt("incorrectQuestions") + 1);
                        testresult.getJSONArray("incorrect").put(questionId);

                        testAnalytics.getJSONObject(objective).put("marksObtained", testAnalytics.getJSONObject(objective).getDouble("marksObtained") - penalty);
                        marksObtained = marksObtained - penalty;
                    } else if (removeAllFromJsonArray(userAnswers, correctAnswers).length() == 0) {
                        testAnalytics.getJSONObject(objective).put("correctQuestions", testAnalytics.getJSONObject(objective).getInt("correctQuestions") + 1);
                        testresult.getJSONArray("correct").put(questionId);

                        testAnalytics.getJSONObject(objective).put("marksObtained", testAnalytics.getJSONObject(objective).getDouble("marksObtained") + mark);
                        correctCount++;
                        marksObtained = marksObtained + mark;
                    } else {
                        testAnalytics.getJSONObject(objective).put("incorrectQuestions", testAnalytics.getJSONObject(objective).getInt("incorrectQuestions") + 1);

                        testAnalytics.getJSONObject(objective).put("marksObtained", testAnalytics.getJSONObject(objective).getDouble("marksObtained") - penalty);

                        testresult.getJSONArray("incorrect").put(questionId);
                        marksObtained = marksObtained - penalty;
                    }
                } else {
                    testAnalytics.getJSONObject(objective).put("skipped", testAnalytics.getJSONObject(objective).getInt("skipped") + 1);
                    testresult.getJSONArray("skipped").put(questionId);
                    skippedCount++;
                }
            }

            JSONArray correctQuestions = testresult.getJSONArray("correct");
            JSONArray incorrectQuestions = testresult.getJSONArray("incorrect");
            String questionRemark = "";
            // A second pass over the data manager's questions colours the review list and options:
            // correct picks in green; on wrong questions the picks in red and the right options in
            // green; on skipped ones the right options in green. It also sets each question's
            // remark.
            for (int i = 0; i < mDataManager.getTotalQuestionCount(); i++) {

                QuestionEntity temp = mDataManager.getQuestionByIndex(i);
                String questionId = temp.getQuestionId();
                JSONArray userAnswers = answers.getJSONArray(questionId);
                JSONArray correctAnswers = correctOptionsMap.getJSONArray(questionId);

                if (checkJsonArrayContainsString(correctQuestions, questionId)) {

                    // Correct Status
                    questionRemark = getResources().getString(R.string.right_question_remark);
                    temp.setReviseListColor(getResources().getColor(R.color.green_button));

                    if (temp.getQuestionType().equals("objective") || temp.getQuestionType().equals("multichoice")) {
                        try {
                            for (byte j = 0; j < userAnswers.length(); j++) {
                                String answer = userAnswers.getString(j);
                                for (byte k = 0; k < temp.getOptions().size(); k++) {
                                    if (temp.getOptions().get(k).getOptionId().equals(answer)) {
                                        temp.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else if (checkJsonArrayContainsString(incorrectQuestions, questionId)) {

                    // Incorrect Status
                    questionRemark = getResources().getString(R.string.wrong_question_remark);
                    temp.setReviseListColor(getResources().getColor(R.color.red));

                    if (temp.getQuestionType().equals("objective") || temp.getQuestionType().equals("multichoice")) {
                        try {
                            for (byte j = 0; j < userAnswers.length(); j++) {
                                String answer = userAnswers.getString(j);
                                for (byte k = 0; k < temp.getOptions().size(); k++) {
                                    if (temp.getOptions().get(k).getOptionId().equals(answer)) {

                                        temp.getOptions().get(k).setColor(getResources().getColor(R.color.red));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (temp.getQuestionType().equals("objective") || temp.getQuestionType().equals("multichoice")) {
                        for (byte j = 0; j < correctAnswers.length(); j++) {
                            String answer = correctAnswers.getString(j);
                            for (byte k = 0; k < temp.getOptions().size(); k++) {
                                if (temp.getOptions().get(k).getOptionId().equals(answer)) {
                                    temp.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));
                                }
                            }
                        }
                    }
                } else {
                    // Skipped Status
                    questionRemark = getResources().getString(R.string.skipped_question_remark);
                    temp.setReviseListColor(getResources().getColor(R.color.galridex_blue));

                    if (temp.getQuestionType().equals("objective") || temp.getQuestionType().equals("multichoice")) {
                        for (byte j = 0; j < correctAnswers.length(); j++) {
                            String answer = correctAnswers.getString(j);
                            for (byte k = 0; k < temp.getOptions().size(); k++) {
                                if (temp.getOptions().get(k).getOptionId().equals(answer)) {
                                    temp.getOptions().get(k).setColor(getResources().getColor(R.color.green_button));
                                }
                            }
                        }
                    }

                }
                temp.setSolutionRemark(questionRemark);
            }

            // The wrong count is derived instead of counted. Example: 10 questions with 2 skipped
            // and 5 correct gives 3.
            int incorrectCount = totalQuestions - (skippedCount + correctCount);

            // "#.00" always prints two decimals but no leading zero: 5 becomes "5.00", −1 becomes
            // "-1.00" and 0.5 becomes ".50".
            String marks = new DecimalFormat("#.00").format(marksObtained);
            Intent intent = new Intent(AssessmentPlayerActivity2.this, CourseAssessmentAnalyticsActivity.class);
            intent.putExtra("ASSESSMENT_id", assessmentId);
            intent.putExtra("ASSESSMENT_TITLE", assessmentTitle);
            intent.putExtra("ASSESSMENT_TYPE", assessmentType);
            intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
            intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
            intent.putExtra("COURSE_ID", mCourseId);
            intent.putExtra("COURSE_TYPE", mCourseType);
            intent.putExtra("INDEX", mCourseTocItemIndex);
            intent.putExtra("TOTAL_QUESTION", totalQuestions);
            intent.putExtra("CORRECT_COUNT", correctCount);
            intent.putExtra("INCORRECT_COUNT", incorrectCount);
            intent.putExtra("SKIPPED_COUNT", skippedCount);
            intent.putExtra("TIME_TAKEN_IN_SECS", timeTaken);
            intent.putExtra("MARKS_OBTAINED", marks);
            intent.putExtra("TOTAL_MARKS", totalMarks);
            startActivity(intent);
            // The answers are cleared after the analytics screen has been started, and then this
            // screen closes.
            mDataManager.clearUserAnswers();
            finish();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the whole array and compares each element with equals, so only a String element
     * matches; a numeric 5 does not match "5". An empty array gives false.
     */
    public boolean checkJsonArrayContainsString(JSONArray jsonArray, String string) {
        boolean result = false;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                if (jsonArray.get(i).equals(string)) {
                    result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns a new array holding the first array's values, as strings, minus every value found in
     * the second; the inputs are not modified. Example: [a,b,a] minus [a] gives [b]. A null first
     * array gives an empty result, a null second removes nothing, and on a JSONException the first
     * array is returned unchanged.
     */
    public JSONArray removeAllFromJsonArray(JSONArray firstJSONArray, JSONArray secondJSONArray) {
        try {

            ArrayList<String> firstArrayList = new ArrayList<>();

            if (firstJSONArray != null) {
                for (int i = 0, count = firstJSONArray.length(); i < count; i++) {
                    firstArrayList.add(firstJSONArray.get(i).toString());
                }
            }

            ArrayList<String> secondArrayList = new ArrayList<>();

            if (secondJSONArray != null) {
                for (int i = 0; i < secondJSONArray.length(); i++) {
                    secondArrayList.add(secondJSONArray.get(i).toString());
                }
            }

            firstArrayList.removeAll(secondArrayList);
            firstJSONArray = new JSONArray(firstArrayList);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return firstJSONArray;
    }
}
