/*
 * Displays one course item's PDF in a horizontally paged PDFView, with a seek bar and page
 * counter, toolbar and bottom bars that a tap toggles, and a watermark of the signed-in user's
 * phone and email that moves to a random spot. onCreate reads the item, course, password and file
 * location from the launching Intent, or from CourseDecryptManager for some notification launches.
 * It then loads the document either from the bytes behind a content URI or from a file path. While
 * the screen is resumed, a Timer reports 15 seconds of reading time every 15 seconds, to the
 * server or, when offline or failing, to SessionUtility. Menu actions open the item's discussion
 * screen or download or share the PDF, and the next and previous labels broadcast OPEN_COURSE_ITEM
 * and finish.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CoursePdfPlayerActivity extends AppCompatActivity {

    /**
     * Holds either a content URI string or a filesystem path; onCreate branches on the "content"
     * prefix, and onCreate and the download action branch on whether it contains "open_book".
     */
    private String mFinalBookPath = "";
    /**
     * PDF password handed to PDFView; file paths containing "open_book" are loaded without it.
     */
    String pass = "";
    String mTitle = "";
    /**
     * Only "first" and "last" change the layout: they hide the previous or the next label and the
     * separator. Any other value shows both labels.
     */
    private String mItemIndexInToc = "";
    /**
     * When true, onCreate enables the item in SessionUtility, the next label broadcasts with
     * ENABLE_NEXT_ITEM set, and onBackPressed raises the TOC refresh flag.
     */
    private boolean mIsCompleted = false;
    private boolean mShowDiscussions = true;

    private PDFView pdfView;
    private TextView mPageNumberView;
    private TextView mNextItemView;
    private TextView mPrevItemView;
    private TextView mWatermarkTextView;
    private Toolbar mToolbar;
    private LinearLayout mBottomContainer;
    private LinearLayout mToolBarContainer;

    private AppCompatSeekBar mSeekBar;
    private ProgressBar mProgressBar;
    private SessionUtility mPrefs;
    /**
     * True means the bars are showing, so the first tap hides them; toggleActionBar flips it
     * before each animation.
     */
    public boolean sIsFullScreen = true;
    public boolean isSample = false;
    /**
     * Set when the Intent has FROM_NOTIFICATION; the next and previous labels then go back instead
     * of broadcasting.
     */
    public boolean fromNotification = false;
    private String mCourseType;
    private boolean isDownloaded;
    private boolean isItemDownloadable = false;
    private boolean allowDownload;
    /**
     * Stays false until onCreate reads ALLOW_WATER_MARK, and showWaterMark does nothing while it
     * is false.
     */
    private boolean allowWaterMark = false;

    private String mItemId = "";
    private String mCourseId = "";
    /**
     * Written on the AsyncTask background thread and read in onPrepareOptionsMenu after
     * onPostExecute calls invalidateOptionsMenu.
     */
    private int mDiscussionCount = 0;
    /**
     * Shared by every timer tick; each tick overwrites the same two keys before posting.
     */
    Map<String, String> inputMap = new HashMap<>();
    Timer timer;
    TimerTask timerTask;
    /**
     * Page restored from the saved state and passed to defaultPage, so a recreated screen reopens
     * at the same page; it is 0 on a fresh launch.
     */
    private int mCurrentPage = 0;


    /**
     * Samples never report reading time. The first report comes 15 s after the call and then every
     * 15 s; onResume calls this and onPause cancels, so only time on screen is counted.
     */
    public void startTimer() {
        if (isSample)
            return;

        timer = new Timer();
        initializeTimerTask();
        timer.schedule(timerTask, 15000, 15000);
    }

    /**
     * The isSample guard matches startTimer, which never creates a timer for samples. Nulling the
     * field after cancel lets onPause, onBackPressed, onDestroy and the navigation labels all call
     * this in turn.
     */
    public void stopTimerTask() {
        if (isSample)
            return;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Each tick starts its own Thread so the network call runs off the Timer thread. Offline, the
     * 15 seconds are stored in SessionUtility; online, itemId and time=15 are posted to the
     * course's time/update endpoint, and the same local update is the fallback when the post
     * throws.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                new Thread(() -> {
                    if (!Utility.isInternetConnected(CoursePdfPlayerActivity.this)) {
                        mPrefs.updateCourseProgress(mCourseId, mItemId, 15);
                        if (!isSample)
                            mPrefs.updateCourseAnalyticsSessionTime(mCourseId, 15);
                    } else {
                        inputMap.put("itemId", mItemId);
                        inputMap.put("time", "15");
                        try {
                            ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                        } catch (IllegalStateException | IOException e) {
                            e.printStackTrace();
                            mPrefs.updateCourseProgress(mCourseId, mItemId, 15);
                            if (!isSample)
                                mPrefs.updateCourseAnalyticsSessionTime(mCourseId, 15);
                        }
                    }
                }).start();
            }
        };
    }


    /**
     * The left margin falls in [0, two thirds of the screen width) and the top margin in [0,
     * screen height minus 65). For a 1080 x 1920 screen that is x below 720 and y below 1855. Page
     * changes call this, so the mark moves whenever the page changes.
     */
    public void showWaterMark() {
        if (allowWaterMark) {
            Random r = new Random();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int i1 = r.nextInt(2 * displayMetrics.widthPixels / 3);
            int i2 = r.nextInt(displayMetrics.heightPixels - 65);
            // A negative value would be replaced by a 10-pixel top margin.
            i2 = i2 < 0 ? 10 : i2;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(i1, i2, 0, 0);
            mWatermarkTextView.setLayoutParams(layoutParams);
            mWatermarkTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The page saved here is read back in onCreate into mCurrentPage and used as the PDF's default
     * page.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pdfView != null) {
            outState.putInt("current_page", pdfView.getCurrentPage());
        }
    }

    /**
     * The order matters: views are bound first, then the Intent is read, then the document is
     * loaded, and listeners and the discussion fetch follow. An ERROR_MESSAGE extra stops the
     * method before any of the item details are read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE keeps the window's content out of screenshots and out of non-secure
        // displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_course_pdf_player);
        pdfView = (PDFView) findViewById(R.id.pdfView);
        View seperatorView = findViewById(R.id.view_seperator);
        mNextItemView = (TextView) findViewById(R.id.next_item_label);
        mPrevItemView = (TextView) findViewById(R.id.prev_item_label);
        mWatermarkTextView = (TextView) findViewById(R.id.water_mark_text_view);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mBottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
        mToolBarContainer = (LinearLayout) findViewById(R.id.toolbar_container);
        mSeekBar = (AppCompatSeekBar) findViewById(R.id.pdf_reader_seek_bar);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mPageNumberView = (TextView) findViewById(R.id.pageNumber);
        // The page counter starts hidden; show() makes it visible when the bottom bar's slide-in
        // ends.
        mPageNumberView.setVisibility(View.INVISIBLE);

        // Only present after recreation; onSaveInstanceState stored the page under this key.
        if (savedInstanceState != null) {
            mCurrentPage = savedInstanceState.getInt("current_page");
        }

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            // enabling action bar app icon and behaving it as toggle button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The broadcast carries the current item id so its receiver can work out the neighbouring
        // item. The timer is stopped before finish so no tick reports time after leaving.
        mNextItemView.setOnClickListener(v -> {
            if (fromNotification) {
                onBackPressed();
                return;
            }
            openCourseItem(mItemId, "next", mIsCompleted);
            stopTimerTask();
            finish();
        });

        // Same as the next label, except that ENABLE_NEXT_ITEM is always false.
        mPrevItemView.setOnClickListener(v -> {
            if (fromNotification) {
                onBackPressed();
                return;
            }
            openCourseItem(mItemId, "prev", false);
            stopTimerTask();
            finish();
        });

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        mPrefs = SessionUtility.getInstance(this);
        String pdfWatermarkColor = mPrefs.getOrganizationInfoByString("pdfWatermarkColor");
        // Falls back to a fixed grey when the organization has no watermark colour set.
        pdfWatermarkColor = pdfWatermarkColor.isEmpty() ? "#5d5d5d" : pdfWatermarkColor;
        // The dialog's OK goes back, and returning here skips loading, so no document is shown for
        // this launch.
        if (intent.hasExtra("ERROR_MESSAGE")) {
            new AlertDialog.Builder(this).setMessage(intent.getStringExtra("ERROR_MESSAGE")).setCancelable(true).setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                dialog.dismiss();
                onBackPressed();
            }).show();
            return;
        }

        // With a phone number the watermark shows two lines, phone then email, joined by an HTML
        // break; without one it shows the email only.
        if (mPrefs.isLoggedIn()) {
            String phone = mPrefs.getUserInfoByStringKey("phone");
            if (phone.isEmpty()) {
                mWatermarkTextView.setText(mPrefs.getUseremailWithoutAlias());
            } else {
                String str = "<p>" + phone + "<br>" + mPrefs.getUseremailWithoutAlias() + "</p>";
                mWatermarkTextView.setText(Html.fromHtml(str));
            }
            mWatermarkTextView.setTextColor(Color.parseColor(pdfWatermarkColor));
            // allowWaterMark still holds its default false at this point, so the mark first
            // appears when a page change calls showWaterMark.
            showWaterMark();
        }

        mTitle = intent.getStringExtra("TITLE");
        getSupportActionBar().setTitle(mTitle);
        mItemId = intent.getStringExtra("ITEM_ID");
        mCourseId = intent.getStringExtra("COURSE_ID");
        mItemIndexInToc = intent.getStringExtra("INDEX");
        isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        allowWaterMark = intent.getBooleanExtra("ALLOW_WATER_MARK", false);
        // Discussions stay enabled unless the extra is present and false.
        if (intent.hasExtra("ALLOW_DISCUSSION")) {
            mShowDiscussions = intent.getBooleanExtra("ALLOW_DISCUSSION", true);
        }

        // mIsCompleted becomes true whenever IS_COMPLETED is false or absent, and stays false when
        // that extra is true.
        if (!intent.getBooleanExtra("IS_COMPLETED", false)) {
            mIsCompleted = true;
        }

        if (intent.hasExtra("FROM_NOTIFICATION")) {
            fromNotification = true;
        }

        mCourseType = intent.getStringExtra("COURSE_TYPE");

        if (intent.hasExtra("IS_ITEM_DOWNLOADABLE")) {
            isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);
        }

        // Notification launches with a non-empty PASS take the path and download flag from extras
        // and build basePath/userId/itemId.pdf when PATH is empty. Those with an empty PASS get
        // the password, download flag and path from CourseDecryptManager for COURSE_PATH. All
        // other launches take all three straight from extras.
        if (intent.hasExtra("FROM_NOTIFICATION")) {
            pass = intent.getStringExtra("PASS");
            if (!pass.isEmpty()) {
                mFinalBookPath = intent.getStringExtra("PATH");
                allowDownload = intent.getBooleanExtra("ALLOW_DOWNLOAD", false);
                if (mFinalBookPath.isEmpty()) {
                    mFinalBookPath = mPrefs.getDownloadedBooksBasePath(mCourseType) + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + mItemId + ".pdf";
                }
            } else {
                CourseDecryptManager courseDecryptManager = CourseDecryptManager.getInstance(mCourseId, intent.getStringExtra("COURSE_PATH"));
                pass = courseDecryptManager.getPdfPasswordById(mItemId);
                allowDownload = courseDecryptManager.isAllowDownLoad(mItemId);
                mFinalBookPath = courseDecryptManager.getPdfFilePathById(mItemId);
            }
        } else {
            pass = intent.getStringExtra("PASS");
            mFinalBookPath = intent.getStringExtra("PATH");
            allowDownload = intent.getBooleanExtra("ALLOW_DOWNLOAD", false);
        }

        if (mIsCompleted) {
            mPrefs.enableCourseItem(mCourseId, mItemId);
        }

        // A "first" or "last" item hides one label, and the separator is dropped since only one
        // label remains.
        if (mItemIndexInToc.equals("first")) {
            mPrevItemView.setVisibility(View.GONE);
            seperatorView.setVisibility(View.GONE);
        } else if (mItemIndexInToc.equals("last")) {
            mNextItemView.setVisibility(View.GONE);
            seperatorView.setVisibility(View.GONE);
        }

        try {
            // Content URIs are read fully into memory and loaded with fromBytes; the
            // try-with-resources closes the descriptor and stream once the bytes are read.
            if (mFinalBookPath.startsWith("content")) {
                try (ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(Uri.parse(mFinalBookPath), "rw");
                     FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor())) {
                    byte[] data = IOUtils.toByteArray(fileInputStream);
                    pdfView.fromBytes(data)
                            .password(pass)
                            .enableSwipe(true) // allows to block changing pages using swipe
                            .swipeHorizontal(true)
                            .enableDoubletap(true)
                            .swipeHorizontal(true)
                            .pageSnap(true) // snap pages to screen boundaries
                            .autoSpacing(true) // add dynamic spacing to fit each page on its own on the screen
                            .pageFling(true) // make a fling change only a single page like ViewPager
                            .defaultPage(mCurrentPage)
                            .enableDoubletap(true)
                            .onPageChange(new OnPageChangeListener() {
                                @Override
                                public void onPageChanged(int page, int pageCount) {
                                    // The counter shows this 0-based page as 1-based.
                                    updatePageNumView(page);
                                    // The seek bar maximum is the last 0-based page index.
                                    mSeekBar.setMax(pageCount - 1);
                                    mSeekBar.setProgress(page);
                                    // Moving the watermark here means every page turn relocates
                                    // it.
                                    showWaterMark();
                                }
                            })
                            .onTap(new OnTapListener() {
                                @Override
                                public boolean onTap(MotionEvent e) {
                                    // Each tap toggles the toolbar and the bottom bar together.
                                    toggleActionBar();
                                    return false;
                                }
                            })
                            .load();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // File paths go through a Configurator so the password can be added conditionally
                // before the shared settings.
                PDFView.Configurator configurator = pdfView.fromFile(new File(mFinalBookPath));

                // Paths containing "open_book" are opened without a password.
                if (!mFinalBookPath.contains("open_book")) {
                    configurator.password(pass);
                }

                configurator.enableSwipe(true) // allows to block changing pages using swipe
                        .swipeHorizontal(true)
                        .enableDoubletap(true)
                        .swipeHorizontal(true)
                        .pageSnap(true) // snap pages to screen boundaries
                        .autoSpacing(true) // add dynamic spacing to fit each page on its own on the screen
                        .pageFling(true) // make a fling change only a single page like ViewPager
                        .defaultPage(mCurrentPage)
                        .enableDoubletap(true)
                        .onPageChange(new OnPageChangeListener() {
                            @Override
                            public void onPageChanged(int page, int pageCount) {
                                updatePageNumView(page);
                                mSeekBar.setMax(pageCount - 1);
                                mSeekBar.setProgress(page);
                                showWaterMark();
                            }
                        })
                        .onTap(new OnTapListener() {
                            @Override
                            public boolean onTap(MotionEvent e) {
                                toggleActionBar();
                                return false;
                            }
                        })

                        .load();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // While the user drags, only the counter label follows the thumb; the page jump waits
        // until release in onStopTrackingTouch, so the PDF is not re-rendered on every step.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    updatePageNumView(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int pageNumber = seekBar.getProgress();
                goToPage(pageNumber);
            }
        });

        // The badge count is only requested when the user is logged in, a connection is available
        // and discussions are allowed.
        if (mPrefs.isLoggedIn() && Utility.isInternetConnected(this) && mShowDiscussions) {
            getDiscussionCountInBackground();
        }
        hitFirebaseAppOpenEvent("Course Pdf player");
    }
    /**
     * Logs a Firebase LEVEL_START event with the given screen name as ITEM_NAME.
     */
    private void hitFirebaseAppOpenEvent(String activityName) {
        FirebaseAnalytics firebaseAnalytics  = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, activityName);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }
    /**
     * Requests one activity (limit 1, skip 0) for this course and item only to read the "total"
     * field. Success is signalled by the string "true" and anything else by null; success
     * refreshes the menu so the badge shows the new count.
     */
    private void getDiscussionCountInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The NULL_STATUS_CODE default means a request that throws leaves a non-200
                // status, so the method falls through to return null.
                ServiceResponse getResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> getInputParams = new HashMap<>();
                getInputParams.put("limit", "1");
                getInputParams.put("skip", "0");
                getInputParams.put("courseId", mCourseId);
                getInputParams.put("courseItemId", mItemId);

                try {
                    getResponse = ApiClient.doGetRequest("activities/organization/" + ApplicationLevel.getInstance().getOrgId(), getInputParams, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                int statusCode = getResponse.getStatusCode();
                if (statusCode == 200) {
                    try {
                        JSONObject jsonRootObject = new JSONObject(getResponse.getResponse());
                        // A missing "total" counts as 0, which hides the badge.
                        mDiscussionCount = jsonRootObject.optInt("total", 0);
                        return "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null && result.equalsIgnoreCase("true")) {
                    invalidateOptionsMenu();
                }
            }
        }.execute();
    }

    /**
     * Runs at the first menu display and again after each invalidateOptionsMenu. The print item is
     * visible exactly when allowDownload is true.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (allowDownload) {
            menu.findItem(R.id.print_pdf).setVisible(true);
        } else {
            menu.findItem(R.id.print_pdf).setVisible(false);
        }

        if (mShowDiscussions) {
            menu.findItem(R.id.discussion_action_button).setVisible(true);
            final View actionView = menu.findItem(R.id.discussion_action_button).getActionView();
            final TextView discussionCount = (TextView) actionView.findViewById(R.id.discussion_count);
            // A zero count hides the badge rather than showing "0".
            if (mDiscussionCount > 0) {
                discussionCount.setVisibility(View.VISIBLE);
                discussionCount.setText(String.valueOf(mDiscussionCount));
            } else {
                discussionCount.setVisibility(View.GONE);
            }
            // The listener goes on the action view because a custom action view does not trigger
            // onOptionsItemSelected; the discussion screen receives the item, title, course and
            // sample flag.
            actionView.setOnClickListener(v -> {
                Intent discussionIntent = new Intent(CoursePdfPlayerActivity.this, CourseItemDiscussionActivity.class);
                discussionIntent.putExtra("ITEM_ID", mItemId);
                discussionIntent.putExtra("ITEM_TITLE", mTitle);
                discussionIntent.putExtra("COURSE_ID", mCourseId);
                discussionIntent.putExtra("IS_SAMPLE", isSample);
                startActivity(discussionIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            });
        } else {
            menu.findItem(R.id.discussion_action_button).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.course_pdf_player_menu, menu);
        return true;
    }

    /**
     * Handles only the print item and the Up button; other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.print_pdf:
                // Protected files ask the server for a download URL. Files under "open_book" are
                // shared directly through the FileProvider authority packageName + ".provider",
                // and nothing happens if that file no longer exists.
                if (!mFinalBookPath.contains("open_book")) {
                    new GetItemUrlFromServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    File bookFile = new File(mFinalBookPath);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    if (bookFile.exists()) {
                        intent.setType("application/pdf");
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(CoursePdfPlayerActivity.this, getApplicationContext().getPackageName() + ".provider", bookFile));
                        intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
                        intent.putExtra(Intent.EXTRA_TEXT, mTitle);
                        startActivity(Intent.createChooser(intent, "Share File"));
                    }
                }

                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sent as a local broadcast, so only receivers registered in this app see it. ACTION is "next"
     * or "prev", and CURRENT_ITEM_ID lets the receiver work out which item that is.
     */
    private void openCourseItem(String currentItemId, String type, boolean enableNextItem) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", currentItemId);
        intent.putExtra("ACTION", type);
        intent.putExtra("ENABLE_NEXT_ITEM", enableNextItem);
        LocalBroadcastManager.getInstance(CoursePdfPlayerActivity.this).sendBroadcast(intent);
    }

    /**
     * When this is the last activity in the task, as after a notification launch, it first opens
     * CourseTocActivity2 for the course so Back lands on the contents. super.onBackPressed still
     * runs afterwards in both cases.
     */
    @Override
    public void onBackPressed() {
        if (mIsCompleted) {
            CourseTocActivity2.sRefreshItemFlag = true;
        }
        stopTimerTask();
        if (Utility.isLastActivityInStack(this)) {
            final String packageName = getResources().getString(R.string.packageName);
            Intent intent = new Intent(this, CourseTocActivity2.class);
            intent.putExtra("IS_DOWNLOADED", isDownloaded);
            intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
            intent.putExtra("TITLE", "");
            intent.putExtra("COURSE_ID", mCourseId);
            // COURSE_TYPE depends on the packageName string resource: two values map to fixed
            // types, and any other value passes mCourseType through.
            if (packageName.contains("suraasa")) {
                intent.putExtra("COURSE_TYPE", "gamified");
            } else if (packageName.contains("idams")) {
                intent.putExtra("COURSE_TYPE", "sdcard");
            } else {
                intent.putExtra("COURSE_TYPE", mCourseType);
            }
            intent.putExtra("IS_SAMPLE", false);
            startActivity(intent);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimerTask();
        // Keep-screen-on is cleared here and added again in onResume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Restarts reporting that onPause stopped; a fresh Timer is created on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startTimer();
    }

    @Override
    public void onDestroy() {
        // Stops the timer before the activity is torn down so ticks do not outlive it.
        stopTimerTask();
        super.onDestroy();
    }

    /**
     * Converts the 0-based page to 1-based: page 0 of a 12-page PDF reads "1 / 12". It returns
     * early if pdfView is missing.
     */
    private void updatePageNumView(int page) {
        if (pdfView == null) {
            return;
        }
        mPageNumberView.setText(String.format("%d / %d", page + 1, pdfView.getPageCount()));
    }

    private void goToPage(int pageNumber) {
        if (pdfView == null) {
            return;
        }
        // Accepts values up to the last page index, matching the seek bar maximum, and passes
        // that value on to jumpTo.
        if (pageNumber >= 0 && pageNumber < pdfView.getPageCount()) {
            // Keeps the thumb on the page actually jumped to; the jump is animated.
            mSeekBar.setProgress(pageNumber);
            pdfView.jumpTo(pageNumber, true);
        }
    }


    /**
     * Called from the PDF tap listener, so each tap alternates between hiding and showing.
     */
    public void toggleActionBar() {
        if (sIsFullScreen) {
            sIsFullScreen = false;
            hide();
        } else {
            sIsFullScreen = true;
            show();
        }
    }

    // Hide the action bar
    public void hide() {
        // An already hidden toolbar returns early, so a repeated hide does not replay the slide.
        // The toolbar slides up by its own height and the bottom bar down by its own height, both
        // over 200 ms.
        if (getSupportActionBar() != null) {
            if (mToolBarContainer.getVisibility() == View.INVISIBLE) {
                return;
            }
            Animation toolBarHide = new TranslateAnimation(0, 0, 0, -mToolBarContainer.getHeight());
            toolBarHide.setDuration(200);
            toolBarHide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A TranslateAnimation only moves the drawing, so visibility is set once the
                    // slide ends to keep the bar from snapping back.
                    mToolBarContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mToolBarContainer.startAnimation(toolBarHide);

            Animation bottomBarHide = new TranslateAnimation(0, 0, 0, mBottomContainer.getHeight());
            bottomBarHide.setDuration(200);
            bottomBarHide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The counter disappears as soon as the bottom bar starts leaving rather than
                    // sliding with it.
                    mPageNumberView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSeekBar.setVisibility(View.INVISIBLE);
                    mBottomContainer.setVisibility(View.INVISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mBottomContainer.startAnimation(bottomBarHide);
        }
    }

    // shows the action bar
    public void show() {
        // There is no early return here, so each call replays the slide-in from just off screen
        // back to the bars' normal place.
        if (getSupportActionBar() != null) {
            Animation toolBarHide = new TranslateAnimation(0, 0, -mToolBarContainer.getHeight(), 0);
            toolBarHide.setDuration(200);

            toolBarHide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The bar must be visible when the slide starts, or the animation would not be
                    // drawn.
                    mToolBarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mToolBarContainer.startAnimation(toolBarHide);


            Animation bottomBarHide = new TranslateAnimation(0, 0, mBottomContainer.getHeight(), 0);
            bottomBarHide.setDuration(200);
            bottomBarHide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mBottomContainer.setVisibility(View.VISIBLE);
                    mSeekBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The counter appears only after the bottom bar has finished sliding in, the
                    // reverse of hide().
                    mPageNumberView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mBottomContainer.startAnimation(bottomBarHide);
        }
    }

    /**
     * Fetches a download URL for the current item and opens it with ACTION_VIEW. The progress bar
     * shows during the fetch, and itemUrl carries the result from the background thread to
     * onPostExecute.
     */
    private class GetItemUrlFromServer extends AsyncTask<Void, Void, String> {
        String itemUrl;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // The default status keeps a failed request off the success path, so the method
            // returns "false".
            ServiceResponse getResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            String path;
            HashMap<String, String> getInputParams = new HashMap<>();
            path = "courses/" + mCourseId + "/pdfs/" + mItemId + "/download";
            try {
                getResponse = ApiClient.doGetRequest(path, getInputParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            int statusCode = getResponse.getStatusCode();
            if (statusCode == 200) {
                try {
                    JSONObject jsonRootObject = new JSONObject(getResponse.getResponse());
                    // A missing "url" key throws JSONException, which also ends in "false".
                    itemUrl = jsonRootObject.getString("url");
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // "false" covers a non-200 status, a request that threw, and a bad body, and all three
            // show the same error toast.
            if (result.equals("true")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(itemUrl));
                startActivity(intent);
            } else {
                Toast.makeText(CoursePdfPlayerActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
