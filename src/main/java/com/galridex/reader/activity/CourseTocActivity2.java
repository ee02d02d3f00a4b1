/*
 * Shows a course's table of contents and, when allowed, a discussion tab. The course structure
 * comes from one of three sources: the launching intent for samples, a decrypted local package for
 * downloaded courses, or the server, with a cached JSON file as the offline fallback. onCreate
 * resolves the course id and storage path, then starts LoadCourseDetailTask, whose parsers fill
 * mCourseTocItems and flags such as allowDiscussion on a background thread. onPostExecute
 * publishes the list and builds the pager adapter, whose tab count depends on those flags. A local
 * broadcast receiver routes item-open requests to the registered CourseListener or into discussion
 * state.
 */
package com.galridex.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.fragments.CourseReportFragment;
import com.galridex.reader.fragments.CourseTocFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.CourseTocDataManager;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all course state in fields shared between the UI thread and LoadCourseDetailTask. The task
 * writes the fields in doInBackground, and the UI reads them only after onPostExecute, so the
 * pager adapter must be created after a load finishes, never in onCreate.
 */
public class CourseTocActivity2 extends AppCompatActivity {
    private String mCourseID = "";
    private String mCourseTitle = "";
    private String mCourseType;
    /**
     * True when the course type is gamified or the org enables controlled flow; it makes progress
     * records decide each item's enabled state instead of enabling every item.
     */
    private boolean isControlledFlowEnabled;
    private Toolbar mToolbar;
    private SessionUtility mPrefs;
    private ProgressBar mProgressBar;
    private ViewPager mViewPager;
    private CourseHomePagerAdapter mPagerAdapter;
    private TabLayout mTabLayout;

    /**
     * isDownloaded selects the decrypt-and-parse path in the loader; isItemDownloadable starts
     * from the intent extra and is overwritten when the course JSON carries an offline-usage flag.
     */
    private boolean isDownloaded, isItemDownloadable;

    /**
     * Top-level table-of-contents rows, each a heading or item with optional children; cleared and
     * rebuilt by every parse, then handed to CourseTocDataManager on success.
     */
    private ArrayList<CourseTocParent> mCourseTocItems = new ArrayList<>();
    private boolean isCompleted = false;
    private int mPreCoursePercentage = 0, mPostCoursePercentage = 0, mCourseProgress = 0;
    /**
     * mCoursePath holds either a plain directory path (base/userId/courseId) or, for
     * storage-access downloads, the tree URI string of the download folder.
     */
    private String mTotalTimeSpent, mCourseCredits, mCoursePath = "";
    /**
     * Only set for downloaded courses whose base path is a content tree URI; used to open the
     * package when the course type is "sdcard".
     */
    private DocumentFile mCourseFile;
    private String mDiscussionCircleId = "";
    /**
     * Discussion context filled by the broadcast receiver and passed to the discussion fragment
     * and to search, unless the org is a course platform, in which case blanks are sent instead.
     */
    private String mDiscussionType = "startdiscussion", mCurrentItemId = "";
    private LoadCourseDetailTask mLoadCourseDetailTask;
    private final Object mLoadLock = new Object();
    private boolean isDiscussionEnabled;
    private boolean isAnalyticsSessionStarted = false;
    private ApplicationLevel mApp;
    private boolean showSearchButton = false;
    /**
     * allowDiscussion starts true but is replaced during parsing by the course's own setting ANDed
     * with isDiscussionEnabledInOrg, so tab layout reflects the loaded course.
     */
    private boolean allowDiscussion = true, isDiscussionEnabledInOrg = false;
    /**
     * File name of the cached table-of-contents JSON stored under base/userId/courseId; written
     * after a successful online load and read when offline.
     */
    public static final String COURSE_TOC_JSON = "course_toc.json";
    /**
     * Static, so another screen can set it before this activity resumes; onResume clears it and
     * reloads the course when online.
     */
    public static boolean sRefreshItemFlag;
    /**
     * Static request to reload the course the next time the pager returns to page 0, checked in
     * onPageSelected.
     */
    public static boolean sRefreshItemAfterDiscussion;

    private boolean isSample;
    /**
     * Maps a live test or live class id to the status string from the server response;
     * getCourseTocItem copies the matching status onto the item.
     */
    private Map<String, String> mCurrentlyLiveTests;

    //new items
    private String newItems;
    //content scheduling
    private boolean isContentScheduling = false;
    /**
     * Either "fixedDates" or "enrollmentWise" as read from the course JSON; the item builders only
     * compare it when isContentScheduling is true.
     */
    private String mContentSchedulingType;
    /**
     * Server time in epoch milliseconds; an item with a drip date or computed unlock time later
     * than this value is locked.
     */
    private long nowDate;
    /**
     * Enrollment start time in epoch milliseconds read from the reports object; enrollment-wise
     * unlock times are measured from it.
     */
    private long startDate;
    private boolean isCertificate = false;
    /**
     * Set by parseResponse from the availability field; when false onPostExecute shows an alert
     * and closes the screen instead of building tabs.
     */
    private boolean availableOnAndroid = true;
    private CourseDecryptManager mDecryptManager;
    private String openItemId;
    private boolean openDiscussionTab = false;

    private String mSampleSections;

    public boolean isContentScheduling() {
        return isContentScheduling;
    }

    /**
     * Builds the unlock date the user sees for a locked item. For fixed-date scheduling it formats
     * the item's drip date; otherwise it adds the item's drip days to startDate, one day being
     * 86400000 ms. Example: startDate 1000 and 2 drip days gives 1000 + 172800000 = 172801000,
     * formatted as "dd MMMM yyyy HH:mm".
     */
    public void showContentSchedulingToast(CourseTocItem courseTocItem) {
        String message;
        int duration = Toast.LENGTH_LONG;

        if (mContentSchedulingType.equalsIgnoreCase("fixedDates")) {
            String dateTime = Utility.getDateFromTimeInMillies(courseTocItem.getDripdate(), "dd MMMM yyyy HH:mm");
            message = getString(R.string.content_scheuling_toast, dateTime);
        } else {
            // The long literal forces long multiplication, so a large day count cannot overflow
            // int before the addition.
            long date = startDate + (courseTocItem.getDripDays() * 86400000L);
            String dateTime = Utility.getDateFromTimeInMillies(date, "dd MMMM yyyy HH:mm");
            message = getString(R.string.content_scheuling_toast, dateTime);
        }
        Toast toast = Toast.makeText(this, message, duration);
        toast.show();
    }

    /**
     * Set through setListener; when null, item-open broadcasts for non-discussion items are
     * dropped silently.
     */
    private CourseListener listener;

    @Override
    public void onResume() {
        super.onResume();
        if (sRefreshItemFlag) {
            sRefreshItemFlag = false;
            if (Utility.isInternetConnected(this)) {
                loadCourseDetailTask();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        //for offline analytics
        if (!Utility.isInternetConnected(this) && !isSample) {
            if (mCourseTitle != null && !isAnalyticsSessionStarted && !mCourseTitle.isEmpty()) {
                isAnalyticsSessionStarted = true;
                mPrefs.startCourseAnalyticsSession(mCourseID, mCourseTitle, true);
            }
        }
    }

    /**
     * Receives "OPEN_COURSE_ITEM" local broadcasts. An ACTION containing "discussion" stores the
     * discussion type and item id and moves the pager; any other action clears the current item id
     * and forwards the id, action and next-item flag to the listener. ACTION must be present,
     * because contains is called on it directly.
     */
    private BroadcastReceiver mCourseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String courseItemId = intent.getStringExtra("CURRENT_ITEM_ID");
            String courseItemType = intent.getStringExtra("ACTION");
            boolean enableNextItem = intent.getBooleanExtra("ENABLE_NEXT_ITEM", false);
            if (courseItemType.contains("discussion")) {
                mDiscussionType = courseItemType;
                mCurrentItemId = courseItemId;
                mViewPager.setCurrentItem(1);
            } else {
                mCurrentItemId = "";
                if (listener != null) {
                    listener.openCourseItem(courseItemId, courseItemType, enableNextItem);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mViewPager = (ViewPager) findViewById(R.id.store_category_viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mProgressBar = (ProgressBar) findViewById(R.id.store_progress_bar);
        mPrefs = SessionUtility.getInstance(this);
        // Two separate org flags: one feeds the tab and search visibility checks directly, the
        // other gates the per-course discussion setting read during parsing.
        isDiscussionEnabled = mPrefs.getBooleanFromOrgByTag("discussion-courses");
        isDiscussionEnabledInOrg = mPrefs.getBooleanFromOrgByTag("courseDiscussions");
        String basePath = mPrefs.getDownloadedBooksBasePath("");
        // Moves an older download folder to a dot-prefixed name. replace changes every "Download"
        // in the path, so "/x/Download" becomes "/x/.Download". Preferences are updated only when
        // the rename succeeds; an empty base path just gets the new default path.
        if (!basePath.isEmpty() && !basePath.contains(".Download")) {

            //rename directory
            File file = new File(basePath);
            String newPath = basePath.replace("Download", ".Download");
            if (file.renameTo(new File(newPath))) {
                mPrefs.setNewDownloadPath();
                mPrefs.setDownloadedBooksBasePath(newPath, "");
            }
        } else if (basePath.isEmpty()) {
            mPrefs.setNewDownloadPath();
        }

        mApp = ApplicationLevel.getInstance();
        boolean fromAction = false;
        Intent intent = getIntent();
        // Normal launch path: every course detail arrives as intent extras. OPEN_DISCUSSION later
        // selects tab 1 when discussions are allowed, and OPEN_ITEM is passed on to the
        // table-of-contents fragment.
        if (intent.hasExtra("COURSE_ID")) {
            mCourseID = intent.getStringExtra("COURSE_ID");

            mCourseTitle = intent.getStringExtra("TITLE");
            isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
            isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", true);
            isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            mCourseType = intent.getStringExtra("COURSE_TYPE");
            openDiscussionTab = intent.getBooleanExtra("OPEN_DISCUSSION", false);

            if (isSample) {
                mSampleSections = intent.getStringExtra("SAMPLE_SECTIONS");
            }

            if (intent.hasExtra("ITEMS_ADDED")) {
                newItems = intent.getStringExtra("ITEMS_ADDED");
            }

            if (intent.hasExtra("OPEN_ITEM")) {
                openItemId = intent.getStringExtra("OPEN_ITEM");
            }
        } else {

            //course opened through a VIEW intent
            String action = intent.getAction();
            String data = intent.getDataString();

            // A VIEW intent always means a downloaded gamified package. Data not ending in ".spk"
            // is reduced to its last path segment and resolved through the download manager to a
            // real path. The course id is the last segment with ".spk" removed, so "/a/b/123.spk"
            // yields "123".
            if (Intent.ACTION_VIEW.equals(action)) {
                if (data != null && data.length() > 0) {
                    fromAction = true;
                    isDownloaded = true;
                    mCourseType = "gamified";
                    if (!data.endsWith(".spk")) {
                        data = data.substring(data.lastIndexOf("/") + 1);
                        data = Utility.getBookPathFromDownloadManager(this, data);
                    }
                    mCourseID = data.substring(data.lastIndexOf("/") + 1).replace(".spk", "");
                }
            }
        }


        //migrate old files
        DownloadUtils.migrateOldDownload(this, mCourseID);

        // Finds the downloaded course. For a content tree URI it looks for a child named exactly
        // the course id, then for the first child whose name contains it. For a plain path it uses
        // base/userId/courseId and, if that is missing, the first entry in base/userId whose name
        // contains the id. listFiles order is not defined, so with several partial matches the one
        // chosen is arbitrary.
        if (isDownloaded) {
            String basePathDownload = mPrefs.getDownloadedBooksBasePath(mCourseType);
            if (basePathDownload.startsWith("content")) {
                DocumentFile finalFolder = DocumentFile.fromTreeUri(this, Uri.parse(basePathDownload));
                mCourseFile = finalFolder.findFile(mCourseID);
                if (mCourseFile == null) {
                    DocumentFile[] files = finalFolder.listFiles();
                    if (files != null) {
                        for (DocumentFile file : files) {
                            if (file.getName().contains(mCourseID)) {
                                mCourseFile = finalFolder.findFile(file.getName());
                                break;
                            }
                        }
                    }
                }
                mCoursePath = basePathDownload;
            } else {
                mCoursePath = basePathDownload + File.separator + mApp.getUserId_2() + File.separator + mCourseID;
                File fodlerCourseFile = new File(mCoursePath);
                if (!fodlerCourseFile.exists()) {
                    File finalFolder = new File(basePathDownload + File.separator + mApp.getUserId_2());
                    File[] files = finalFolder.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.getName().contains(mCourseID)) {
                                mCoursePath = finalFolder.getPath() + File.separator + file.getName();
                                break;
                            }
                        }
                    }
                }
            }

            // A VIEW-intent launch whose course path does not exist sends the user to the home
            // screen's "My Courses" tab in a fresh task and returns early, so nothing below runs,
            // including receiver registration.
            if (fromAction) {
                if (basePathDownload.startsWith("content") ? mCourseFile == null : !new File(mCoursePath).exists()) {
                    Intent homeIntent = new Intent(this, HomeScreenActivity.class);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    homeIntent.putExtra("GO_TO_TAB", "My Courses");
                    finish();
                    startActivity(homeIntent);
                    return;
                }
            }
        } else {
            // Courses that are not downloaded still get a local path under the default base, so
            // the table-of-contents fragment always receives a course path.
            mCoursePath = DownloadUtils.getBasePath(this) + File.separator + mApp.getUserId_2() + File.separator + mCourseID;
        }

        if (Utility.isGamifiedCourse(mCourseType) || mPrefs.getBooleanFromOrgByTag("course-controlled-flow")) {
            isControlledFlowEnabled = true;
        } else {
            isControlledFlowEnabled = false;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mCourseTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Registration happens before the first load and is undone in onDestroy; an early return
        // above skips both, which keeps them paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCourseReceiver, new IntentFilter("OPEN_COURSE_ITEM"));
        loadCourseDetailTask();

        // On every page change the search button is recomputed and the menu invalidated, which
        // triggers onPrepareOptionsMenu. Returning to page 0 with sRefreshItemAfterDiscussion set
        // clears the flag and reloads the course; search is shown only on page index 1 (Discussions) with
        // discussions enabled or allowed.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                showSearchButton = false;
                if (i == 0 && sRefreshItemAfterDiscussion) {
                    sRefreshItemAfterDiscussion = false;
                    loadCourseDetailTask();
                } else if ((isDiscussionEnabled || allowDiscussion) && i == 1) {
                    showSearchButton = true;
                }
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // The course guide is shown over the first course opened.
        if (!mPrefs.isUserGuideShownOnCoursePlayer()) {
            mPrefs.updateUserGuideFlagForCoursePlayer(true);
            startActivity(new Intent(this, CourseGuideActivity.class));
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Course toc Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.course_toc_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.store_search);

        if (showSearchButton) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Lets a fragment receive item-open requests coming from the broadcast receiver; a later call
     * replaces the previous listener.
     */
    public void setListener(CourseListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for opening a course item, given its id, its action type, and whether the next item
     * should be enabled.
     */
    public interface CourseListener {
        void openCourseItem(String courseItemId, String courseItemType, boolean enableNextItem);

    }

    /**
     * Pages are created lazily by FragmentStatePagerAdapter, so each fragment's arguments capture
     * the activity fields as they are when that page is first built.
     */
    private class CourseHomePagerAdapter extends FragmentStatePagerAdapter {
        final private String[] TITLES;

        /**
         * A discussion tab is added only for courses that are online, not samples, and not SD-card
         * based, and only when discussions are enabled in the org or allowed for the course.
         * Because allowDiscussion is set during parsing, the adapter must be built after a load
         * completes.
         */
        public CourseHomePagerAdapter(FragmentManager fm) {
            super(fm);
            if (!Utility.isSdCardBasedCourse(mCourseType) && !isSample && !isDownloaded) {
                if (isDiscussionEnabled || allowDiscussion) {
                    TITLES = new String[]{getString(R.string.home), getString(R.string.DISCUSSION_TAB), getString(R.string.course_report)};
                } else {
                    TITLES = new String[]{getString(R.string.home), getString(R.string.course_report)};
                }
            } else {
                TITLES = new String[]{getString(R.string.home)};
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment returnFragment = null;
            // The report of an online course comes last, from the figures its report gave.
            if (TITLES[position].equals(getString(R.string.course_report))) {
                returnFragment = new CourseReportFragment();
                Bundle args = new Bundle();
                args.putString("COURSE_ID", mCourseID);
                args.putString("TOTAL_TIME_SPENT", mTotalTimeSpent);
                args.putString("COURSE_CREDITS", mCourseCredits);
                args.putInt("COURSE_PROGRESS", mCourseProgress);
                args.putInt("PRE_COURSE_PERCENTAGE", mPreCoursePercentage);
                args.putInt("POST_COURSE_PERCENTAGE", mPostCoursePercentage);
                args.putBoolean("IS_CERTIFICATE", isCertificate);
                args.putBoolean("IS_CERTIFICATE_ISSUED", isCertificate && isCompleted);
                returnFragment.setArguments(args);
                return returnFragment;
            }
            switch (position) {
                case 0: {
                    returnFragment = new CourseTocFragment();
                    Bundle args = new Bundle();
                    args.putString("COURSE_PATH", mCoursePath);
                    args.putString("COURSE_ID", mCourseID);
                    args.putString("COURSE_TYPE", mCourseType);
                    args.putBoolean("IS_CONTROLLED_FLOW", isControlledFlowEnabled);
                    args.putBoolean("IS_DOWNLOADED", isDownloaded);
                    args.putBoolean("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                    args.putBoolean("IS_SAMPLE", isSample);
                    args.putBoolean("ALLOW_DISCUSSION", allowDiscussion);
                    args.putString("SAMPLE_SECTIONS",mSampleSections);
                    // OPEN_ITEM is added only when non-empty, so the fragment can treat a missing
                    // key as nothing to open.
                    if (openItemId != null && openItemId.length() > 0) {
                        args.putString("OPEN_ITEM", openItemId);
                    }
                    returnFragment.setArguments(args);
                    return returnFragment;
                }
                case 1: {
                    returnFragment = new DiscussionFragment();
                    Bundle args = new Bundle();
                    args.putString("FEED_TYPE", "All");
                    args.putBoolean("FROM_COURSE_TAB", true);
                    args.putString("COURSE_ID", mCourseID);
                    args.putBoolean("IS_DOWNLOADED", isDownloaded);
                    args.putBoolean("IS_SAMPLE", isSample);
                    // On a course platform the discussion context is sent as blanks; otherwise the
                    // circle id from the course JSON and the type and item id recorded by the
                    // receiver are passed through.
                    if (!mPrefs.isCoursePlatform()) {
                        args.putString("CIRCLE_ID", mDiscussionCircleId);
                        args.putString("DISCUSSION_TYPE", mDiscussionType);
                        args.putString("ITEM_ID", mCurrentItemId);
                    } else {
                        args.putString("CIRCLE_ID", "");
                        args.putString("DISCUSSION_TYPE", "");
                        args.putString("ITEM_ID", "");
                    }
                    returnFragment.setArguments(args);
                    return returnFragment;
                }
            }
            // Positions other than 0 and 1 return null; getCount never exceeds the TITLES length
            // of one or two.
            return returnFragment;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }

    /**
     * Cancels any load still running before starting a new one, so a slow earlier request cannot
     * rebuild the pager with older data after a cancelled task's onPostExecute is skipped. The
     * thread-pool executor lets this load run alongside other AsyncTasks instead of queuing behind
     * them.
     */
    private void loadCourseDetailTask() {
        if (mLoadCourseDetailTask != null) {
            mLoadCourseDetailTask.cancel(true);
            mLoadCourseDetailTask = null;
        }
        mLoadCourseDetailTask = new LoadCourseDetailTask();
        mLoadCourseDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            case R.id.store_search: {
                Intent i = new Intent(this, SearchActivity.class);
                i.putExtra("IS_DISCUSSION", true);
                i.putExtra("FEED_TYPE", "All");
                i.putExtra("FROM_COURSE_TAB", true);
                i.putExtra("COURSE_ID", mCourseID);
                i.putExtra("IS_DOWNLOADED", isDownloaded);
                i.putExtra("IS_SAMPLE", isSample);
                if (!mPrefs.isCoursePlatform()) {
                    i.putExtra("CIRCLE_ID", mDiscussionCircleId);
                    i.putExtra("DISCUSSION_TYPE", mDiscussionType);
                    i.putExtra("ITEM_ID", mCurrentItemId);
                } else {
                    i.putExtra("CIRCLE_ID", "");
                    i.putExtra("DISCUSSION_TYPE", "");
                    i.putExtra("ITEM_ID", "");
                }
                startActivity(i);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!Utility.isSdCardBasedCourse(mCourseType) && isDownloaded && Utility.isInternetConnected(this)) {
            JSONObject offlineData = mPrefs.getCourseReportJsonObjByCourseId(mCourseID);
            if (offlineData != null) {
                Utility.syncOfflineCourseProgress(offlineData, mCourseID, this);
            }
        }
        if (Utility.isLastActivityInStack(this)) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            intent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        sRefreshItemAfterDiscussion = false;
        sRefreshItemFlag = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCourseReceiver);
        if (mLoadCourseDetailTask != null) {
            mLoadCourseDetailTask.cancel(true);
        }
        CourseDecryptManager.destroyInstance(this);
        super.onDestroy();
    }

    /**
     * Writes the server JSON to base/userId/courseId/course_toc.json. mkdir creates only the last
     * directory, so when the user folder is missing nothing is written and no error is raised; an
     * existing directory is reused.
     */
    private void saveCourseTocJson(String json, String courseFilePath) throws IOException {
        if (courseFilePath.length() > 0) {
            courseFilePath = courseFilePath + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + mCourseID;
        }
        File courseDir = new File(courseFilePath);
        boolean madeDirs = true;

        if (!courseDir.exists()) {
            madeDirs = courseDir.mkdir();
        }

        if (madeDirs) {
            File jsonFile = new File(courseDir, COURSE_TOC_JSON);
            FileUtils.writeStringToFile(jsonFile, json);
        }
    }

    /**
     * Returns "NONE" for samples and for courses without per-item downloads; otherwise the status
     * stored for this course and item comes from DownloadUtils.
     */
    public String getCourseItemDownloadStatus(String itemId) {
        if (isSample) {
            return "NONE";
        } else {
            if (Utility.isIndivisualItemDownload(mCourseType) || getResources().getString(R.string.packageName).contains("suraasa")) {
                return DownloadUtils.getCourseItemDownloadStatus(mPrefs, mCourseID, itemId);
            } else {
                return "NONE";
            }
        }
    }

    /**
     * Loads and parses the course off the UI thread. The result field carries the outcome: "true",
     * "false", "expired", "no_internet", the auth-mismatch text, or "" when parsing or decryption
     * failed, which ends as a generic error toast. completedItemCount is per task, so each reload
     * counts from zero.
     */
    public class LoadCourseDetailTask extends AsyncTask<String, String, String> {
        String result = "";
        int completedItemCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... urls) {
            synchronized (mLoadLock) {
            if (isSample) {
                try {
                    parsePreviewData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (isDownloaded) {
                // SD-card courses are opened from the storage-access DocumentFile found in
                // onCreate; other downloads are opened from the plain course path.
                if (mCourseType.equalsIgnoreCase("sdcard")) {
                    mDecryptManager = CourseDecryptManager.getInstance(CourseTocActivity2.this, mCourseID, mCourseFile);
                } else {
                    mDecryptManager = CourseDecryptManager.getInstance(mCourseID, mCoursePath);
                }

                try {
                    String course_json = mDecryptManager.getJsonById(mCourseID);
                    parseOfflineResponse(course_json);
                } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
                    e.printStackTrace();
                }

            } else {
                ServiceResponse response;
                String basePath = mPrefs.getDownloadedBooksBasePath(mCourseType);

                if (Utility.isInternetConnected(CourseTocActivity2.this)) {
                    // The placeholder response keeps the checks below from dereferencing null when
                    // the request throws; its empty body and placeholder status fall through to
                    // result "false".
                    response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                    HashMap<String, String> params = new HashMap<>();
                    try {
                        response = ApiClient.doGetRequest("courses/" + mCourseID + "/get", params, true);
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                        result = "false";
                    }
                    if (response.getResponse().equals("Auth token do not match")) {
                        result = "Auth token do not match";
                        return result;
                    }
                    // Status 424 is mapped to "expired", which closes the screen with an expiry
                    // message; any other status besides 200 becomes "false".
                    if (response.getStatusCode() == 424) {
                        result = "expired";
                        return result;
                    } else if (response.getStatusCode() == 200) {
                        // The response is cached only when a base path exists and per-item
                        // downloads apply, the same condition that later allows reading the cache
                        // offline. A failed write is logged and parsing continues.
                        if (basePath.length() > 0 && (Utility.isIndivisualItemDownload(mCourseType) || getResources().getString(R.string.packageName).contains("suraasa"))) {
                            try {
                                saveCourseTocJson(response.getResponse(), basePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        parseResponse(response.getResponse(), false);
                    } else {
                        result = "false";
                    }
                } else {
                    // Offline read of the cached JSON, parsed with isOffline true so progress
                    // comes from stored preferences. A missing file leaves result empty and ends
                    // in the generic error toast; without a usable cache the result is
                    // "no_internet".
                    if (basePath.length() > 0 && (Utility.isIndivisualItemDownload(mCourseType) || getResources().getString(R.string.packageName).contains("suraasa"))) {
                        String tocJson = basePath + File.separator + mApp.getUserId_2() + File.separator + mCourseID + File.separator + CourseTocActivity2.COURSE_TOC_JSON;
                        File jsonFile = new File(tocJson);
                        if (jsonFile.exists()) {
                            InputStream inputStream = null;
                            try {
                                inputStream = new FileInputStream(jsonFile);
                                byte[] data = IOUtils.toByteArray(inputStream);
                                String json = new String(data, "UTF-8");
                                parseResponse(json, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                IOUtils.closeQuietly(inputStream);
                            }
                        }
                    } else {
                        result = "no_internet";
                    }
                }
            }
            return result;
            }
        }

        @Override
        protected void onPostExecute(String message) {
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(CourseTocActivity2.this);
                finish();
            } else if (result.equals("expired")) {
                cancel(true);
                Toast.makeText(CourseTocActivity2.this, getResources().getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
                finish();
            } else if (message.equals("true")) {
                if (availableOnAndroid) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(mCourseTitle);
                    }
                    // Publishes the parsed list under this course id and replaces the pager
                    // adapter on every successful load, so tab titles reflect the allowDiscussion
                    // value just parsed.
                    CourseTocDataManager.getInstance(mCourseID).setTocItems(mCourseTocItems);

                    if (mPagerAdapter != null) {
                        mPagerAdapter = null;
                    }
                    mPagerAdapter = new CourseHomePagerAdapter(getSupportFragmentManager());
                    mViewPager.setAdapter(mPagerAdapter);
                    mTabLayout.setupWithViewPager(mViewPager);
                    // With a single page the tab strip is hidden, because a lone "Home" tab adds
                    // nothing.
                    if (mPagerAdapter.getCount() == 1) {
                        mTabLayout.setVisibility(View.GONE);
                    }
                    if (openDiscussionTab && (isDiscussionEnabled || allowDiscussion)) {
                        mViewPager.setCurrentItem(1);
                    }
                } else {
                    Toast.makeText(CourseTocActivity2.this, getResources().getString(R.string.course_not_available_on_device_alert), Toast.LENGTH_SHORT).show();
                    finish();
                }


            } else if (message.equals("no_internet")) {
                Toast.makeText(CourseTocActivity2.this, getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CourseTocActivity2.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }


        /**
         * Builds sample rows from the COURSE_TOC_ITEMS intent extra, with no progress or
         * scheduling. Discussions need both the org flag and the ALLOW_DISCUSSION extra, which
         * defaults to true. An unparsable extra throws, is logged by the caller, and leaves result
         * empty.
         */
        private void parsePreviewData() throws JSONException {
            String response = getIntent().getStringExtra("COURSE_TOC_ITEMS");
            JSONArray courseItems = new JSONArray(response);
            allowDiscussion = isDiscussionEnabledInOrg && getIntent().getBooleanExtra("ALLOW_DISCUSSION",true);
            mCourseTocItems.clear();
            for (int i = 0; i < courseItems.length(); i++) {
                JSONObject itemObj = courseItems.getJSONObject(i);
                CourseTocItem mainTocItem = getCourseTocItem(itemObj);

                CourseTocParent parent;
                if (itemObj.has("items") && itemObj.get("items") instanceof JSONArray) {
                    JSONArray items = itemObj.getJSONArray("items");

                    ArrayList<CourseTocItem> children = new ArrayList<>();
                    int videosCount = 0, otherCount = 0, pdfCount = 0, assessmentCount = 0,liveClassCount = 0;

                    for (int j = 0; j < items.length(); j++) {
                        JSONObject childItem = items.getJSONObject(j);
                        CourseTocItem tocItem = getCourseTocItem(childItem);

                        // Counts child types for the heading subtitle. Order matters: "video" must
                        // match exactly, then assessment, livetest or assignment, then pdf, then
                        // liveclass; everything else is "other".
                        String type = tocItem.getType();
                        if (type.equals("video")) {
                            videosCount++;
                        } else if (type.equals("assessment") || type.contains("livetest") || type.contains("assignment")) {
                            assessmentCount++;
                        } else if (type.contains("pdf")) {
                            pdfCount++;
                        }else if(type.contains("liveclass")){
                            liveClassCount++;
                        }else{
                            otherCount++;
                        }
                        children.add(tocItem);
                    }

                    //set item subtitle
                    if (mainTocItem.getType().equals("label")) {
                        mainTocItem.setItemProgress(0);
                        String subTitle = Utility.getSubTitle(videosCount, pdfCount, otherCount, assessmentCount,liveClassCount);
                        mainTocItem.setSubTitle(subTitle);
                    }
                    parent = new CourseTocParent(mainTocItem, children);
                } else {
                    parent = new CourseTocParent(mainTocItem, null);
                }
                mCourseTocItems.add(parent);
            }
            result = "true";
        }

        /**
         * Parses a server or cached course response with progress. It reads course flags and live
         * statuses first, because the item builders depend on them, then merges progress into each
         * item and computes overall progress. A missing reports object gives "false"; a
         * JSONException is logged and leaves result unchanged.
         */
        private void parseResponse(String response, boolean isOffline) {
            int itemCount = 0;
            try {
                JSONObject courseObject = new JSONObject(response);
                JSONObject resourceObj = courseObject.getJSONObject("galridex:resource");

                if (resourceObj.has("galridex:offlineUsageMobile")) {
                    isItemDownloadable = resourceObj.optBoolean("galridex:offlineUsageMobile");
                }

                // An empty availability field means available everywhere; otherwise it must
                // contain "all", "android" or "mobile". A value such as "ios,web" makes
                // availableOnAndroid false.
                String courseOnMobilePlatform = resourceObj.optString("galridex:courseAvailability", "");
                if (courseOnMobilePlatform.isEmpty()) {
                    availableOnAndroid = true;
                } else if (courseOnMobilePlatform.contains("all") || courseOnMobilePlatform.contains("android") || courseOnMobilePlatform.contains("mobile")) {
                    availableOnAndroid = true;
                } else {
                    availableOnAndroid = false;
                }

                isCertificate = resourceObj.optBoolean("galridex:certificate", false);

                allowDiscussion = resourceObj.optBoolean("galridex:allowDiscussions", true) && isDiscussionEnabledInOrg;
                // Live tests and live classes share one id-to-status map, created on first use;
                // ids that are already present are overwritten by later entries.
                if (courseObject.has("livetests")) {
                    mCurrentlyLiveTests = new HashMap<>();
                    JSONObject liveObject = courseObject.getJSONObject("livetests");
                    Iterator<String> iterator = liveObject.keys();
                    while (iterator.hasNext()) {
                        String testId = iterator.next();
                        String status = liveObject.getJSONObject(testId).getString("status");
                        mCurrentlyLiveTests.put(testId, status);
                    }
                }
                if (courseObject.has("liveclasses")) {
                    if(mCurrentlyLiveTests == null){
                        mCurrentlyLiveTests = new HashMap<>();
                    }
                    JSONObject liveObject = courseObject.getJSONObject("liveclasses");
                    Iterator<String> iterator = liveObject.keys();
                    while (iterator.hasNext()) {
                        String liveClassId = iterator.next();
                        String status = liveObject.getJSONObject(liveClassId).getString("status");
                        mCurrentlyLiveTests.put(liveClassId, status);
                    }
                }

                // VIEW-intent launches arrive without a title, so it is taken from the course JSON
                // here, and the offline analytics session that onStart had to skip is started now.
                if (mCourseTitle.isEmpty()) {
                    mCourseTitle = resourceObj.getString("galridex:title");
                    if (!Utility.isInternetConnected(CourseTocActivity2.this) && !isSample) {
                        if (!isAnalyticsSessionStarted && !mCourseTitle.isEmpty()) {
                            isAnalyticsSessionStarted = true;
                            mPrefs.startCourseAnalyticsSession(mCourseID, mCourseTitle, true);
                        }
                    }
                }

                JSONArray itemArray = resourceObj.getJSONArray("galridex:items");
                // Credits default to the string "0.5" when the field is absent.
                mCourseCredits = resourceObj.optString("galridex:courseCredits", "0.5");

                if (courseObject.has("discussionCircles")) {
                    JSONArray discussionArray = courseObject.getJSONArray("discussionCircles");
                    if (discussionArray.length() > 0) {
                        mDiscussionCircleId = discussionArray.getString(0);
                    }
                }

                JSONObject reportsObj;
                // Downloaded or offline loads take progress from the report stored in preferences,
                // and its discussion circle, when present, replaces the one from the course JSON.
                // Online loads use the response's own reports object, which getJSONObject requires
                // to exist.
                if (isDownloaded || isOffline) {
                    reportsObj = mPrefs.getCourseReportJsonObjByCourseId(mCourseID);
                    if (reportsObj != null) {
                        if (reportsObj.has("discussionCircles")) {
                            JSONArray discussionArray = reportsObj.getJSONArray("discussionCircles");
                            if (discussionArray.length() > 0) {
                                mDiscussionCircleId = discussionArray.getString(0);
                            }
                        }
                    }
                } else {
                    reportsObj = courseObject.getJSONObject("reports");
                }

                if (reportsObj != null) {
                    // Scheduling times always come from the response's "reports" object, even when
                    // progress came from preferences, so an offline cached response needs that
                    // object for scheduled courses.
                    isContentScheduling = resourceObj.optBoolean("galridex:contentScheduling", false);
                    if (isContentScheduling) {
                        mContentSchedulingType = resourceObj.optString("galridex:contentSchedulingType", null);
                        nowDate = courseObject.optLong("nowDate", 0);
                        startDate = courseObject.getJSONObject("reports").optLong("startDate", 0);

                    }
                    isCompleted = reportsObj.optBoolean("completed", false);
                    mPreCoursePercentage = reportsObj.optInt("preCoursePercent", 0);
                    mPostCoursePercentage = reportsObj.optInt("postCoursePercent", 0);

                    // totalTime is read in seconds and converted to milliseconds before
                    // formatting. Example: 3725 s gives 3725000 ms, hours 1, minutes 62 - 60 = 2,
                    // seconds 3725 - 3720 = 5, so "01:02:05".
                    long totalTime = reportsObj.getLong("totalTime");
                    totalTime = totalTime * 1000;
                    mTotalTimeSpent = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(totalTime),
                            TimeUnit.MILLISECONDS.toMinutes(totalTime) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totalTime)),
                            TimeUnit.MILLISECONDS.toSeconds(totalTime) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalTime))
                    );
                    mCourseTocItems.clear();
                    // Progress records come either as an array, searched by id for every item, or
                    // as an object keyed by item id, looked up directly; items without a record
                    // get defaults.
                    if (reportsObj.get("courseItems") instanceof JSONArray) {
                        JSONArray progressArray = reportsObj.getJSONArray("courseItems");
                        for (int i = 0; i < itemArray.length(); i++) {
                            JSONObject itemObj = itemArray.getJSONObject(i);
                            // itemCount counts every non-heading item, parents and children alike,
                            // and is the denominator for course progress.
                            if (!itemObj.getString("type").equalsIgnoreCase("label")) {
                                itemCount++;
                            }
                            CourseTocItem mainTocItem = getCourseTocItem(itemObj, progressArray);

                            CourseTocParent parent;
                            if (itemObj.has("items") && itemObj.get("items") instanceof JSONArray) {
                                JSONArray items = itemObj.getJSONArray("items");

                                ArrayList<CourseTocItem> children = new ArrayList<>();
                                int videosCount = 0, otherCount = 0, pdfCount = 0, assessmentCount = 0,liveClassCount = 0;

                                for (int j = 0; j < items.length(); j++) {
                                    JSONObject childItem = items.getJSONObject(j);
                                    if (!childItem.getString("type").equalsIgnoreCase("label")) {
                                        itemCount++;
                                    }
                                    CourseTocItem tocItem = getCourseTocItem(childItem, progressArray);

                                    String type = tocItem.getType();
                                    if (type.equals("video")) {
                                        videosCount++;
                                    } else if (type.equals("assessment") || type.contains("livetest") || type.contains("assignment")) {
                                        assessmentCount++;
                                    } else if (type.contains("pdf")) {
                                        pdfCount++;
                                    }else if(type.contains("liveclass")){
                                        liveClassCount++;
                                    }else{
                                        otherCount++;
                                    }
                                    children.add(tocItem);
                                }

                                //set item subtitle
                                if (mainTocItem.getType().equals("label")) {
                                    mainTocItem.setItemProgress(0);
                                    String subTitle = Utility.getSubTitle(videosCount, pdfCount, otherCount, assessmentCount,liveClassCount);
                                    mainTocItem.setSubTitle(subTitle);
                                }
                                parent = new CourseTocParent(mainTocItem, children);
                            } else {
                                parent = new CourseTocParent(mainTocItem, null);
                            }
                            mCourseTocItems.add(parent);
                        }
                    } else {
                        JSONObject progresObj = reportsObj.getJSONObject("courseItems");
                        for (int i = 0; i < itemArray.length(); i++) {
                            JSONObject itemObj = itemArray.getJSONObject(i);
                            if (!itemObj.getString("type").equalsIgnoreCase("label")) {
                                itemCount++;
                            }
                            // optJSONObject returns null when the id has no progress entry, which
                            // routes the builder to its default branch.
                            CourseTocItem mainTocItem = getCourseTocItem(itemObj, progresObj.optJSONObject(itemObj.getString("id")));
                            CourseTocParent parent;
                            if (itemObj.has("items") && itemObj.get("items") instanceof JSONArray) {
                                JSONArray items = itemObj.getJSONArray("items");

                                ArrayList<CourseTocItem> children = new ArrayList<>();
                                int videosCount = 0, otherCount = 0, pdfCount = 0, assessmentCount = 0,liveClassCount = 0;

                                for (int j = 0; j < items.length(); j++) {
                                    JSONObject childItem = items.getJSONObject(j);
                                    if (!childItem.getString("type").equalsIgnoreCase("label")) {
                                        itemCount++;
                                    }
                                    CourseTocItem tocItem = getCourseTocItem(childItem, progresObj.optJSONObject(childItem.getString("id")));

                                    String type = tocItem.getType();
                                    if (type.equals("video")) {
                                        videosCount++;
                                    } else if (type.equals("assessment") || type.contains("livetest") || type.contains("assignment")) {
                                        assessmentCount++;
                                    } else if (type.contains("pdf")) {
                                        pdfCount++;
                                    }else if(type.contains("liveclass")){
                                        liveClassCount++;
                                    }else{
                                        otherCount++;
                                    }

                                    children.add(tocItem);
                                }

                                //set item subtitle
                                if (mainTocItem.getType().equals("label")) {
                                    mainTocItem.setItemProgress(0);
                                    String subTitle = Utility.getSubTitle(videosCount, pdfCount, otherCount, assessmentCount,liveClassCount);
                                    mainTocItem.setSubTitle(subTitle);
                                }
                                parent = new CourseTocParent(mainTocItem, children);
                            } else {
                                parent = new CourseTocParent(mainTocItem, null);
                            }
                            mCourseTocItems.add(parent);
                        }
                    }

                    // The certificate row is always appended last, after all course sections.
                    if (isCertificate) {
                        //add certificate item to list
                        CourseTocParent parent = new CourseTocParent(getCourseTocCertificateItem(), null);
                        mCourseTocItems.add(parent);
                    }

                    // Integer percentage of completed items: 3 completed of 8 gives 300 / 8 = 37.
                    // With no countable or completed items it is 0, which also avoids division by
                    // zero.
                    if (itemCount > 0 && completedItemCount > 0) {
                        mCourseProgress = (completedItemCount * 100) / itemCount;
                    } else {
                        mCourseProgress = 0;
                    }
                    result = "true";
                } else {
                    result = "false";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Parses the decrypted package of a downloaded course without any progress data, so every
         * item is enabled and incomplete. Scheduling requires a "reports" object in the package;
         * if it is missing the exception is caught and result stays empty.
         */
        private void parseOfflineResponse(String jsonString) {
            try {
                JSONObject courseObject = new JSONObject(jsonString);
                JSONObject resourceObj = courseObject.getJSONObject("galridex:resource");
                if (resourceObj.has("galridex:offlineUsageMobile")) {
                    isItemDownloadable = resourceObj.optBoolean("galridex:offlineUsageMobile");
                }
                isCertificate = resourceObj.optBoolean("galridex:certificate", false);
                allowDiscussion = resourceObj.optBoolean("galridex:allowDiscussions", true) && isDiscussionEnabledInOrg;
                JSONArray itemArray = resourceObj.getJSONArray("galridex:items");
                mCourseCredits = resourceObj.optString("galridex:courseCredits", "0.5");

                if (courseObject.has("discussionCircles")) {
                    JSONArray discussionArray = courseObject.getJSONArray("discussionCircles");
                    if (discussionArray.length() > 0) {
                        mDiscussionCircleId = discussionArray.getString(0);
                    }
                }

                isContentScheduling = resourceObj.optBoolean("galridex:contentScheduling", false);
                if (isContentScheduling) {
                    mContentSchedulingType = resourceObj.optString("galridex:contentSchedulingType", null);
                    nowDate = courseObject.optLong("nowDate", 0);
                    JSONObject reportsObj = courseObject.getJSONObject("reports");
                    startDate = reportsObj.optLong("startDate", 0);
                }

                mCourseTocItems.clear();
                for (int i = 0; i < itemArray.length(); i++) {
                    JSONObject itemObj = itemArray.getJSONObject(i);
                    CourseTocItem mainTocItem = getCourseTocItem(itemObj);

                    CourseTocParent parent;
                    if (itemObj.has("items") && itemObj.get("items") instanceof JSONArray) {
                        JSONArray items = itemObj.getJSONArray("items");

                        ArrayList<CourseTocItem> children = new ArrayList<>();
                        int videosCount = 0, otherCount = 0, pdfCount = 0, assessmentCount = 0,liveClassCount = 0;

                        for (int j = 0; j < items.length(); j++) {
                            JSONObject childItem = items.getJSONObject(j);
                            CourseTocItem tocItem = getCourseTocItem(childItem);

                            String type = tocItem.getType();
                            if (type.equals("video")) {
                                videosCount++;
                            } else if (type.equals("assessment") || type.contains("livetest") || type.contains("assignment")) {
                                assessmentCount++;
                            } else if (type.contains("pdf")) {
                                pdfCount++;
                            }else if(type.contains("liveclass")){
                                liveClassCount++;
                            }else{
                                otherCount++;
                            }
                            children.add(tocItem);
                        }

                        //set item subtitle
                        if (mainTocItem.getType().equals("label")) {
                            mainTocItem.setItemProgress(0);
                            String subTitle = Utility.getSubTitle(videosCount, pdfCount, otherCount, assessmentCount,liveClassCount);
                            mainTocItem.setSubTitle(subTitle);
                        }
                        parent = new CourseTocParent(mainTocItem, children);
                    } else {
                        parent = new CourseTocParent(mainTocItem, null);
                    }
                    mCourseTocItems.add(parent);
                }

                if (isCertificate) {
                    //add certificate item to list
                    CourseTocParent parent = new CourseTocParent(getCourseTocCertificateItem(), null);
                    mCourseTocItems.add(parent);
                }
                result = "true";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the fixed "Download certificate" row: type "certificate", an empty id, no
         * download icon, unlocked and enabled.
         */
        private CourseTocItem getCourseTocCertificateItem() {
            CourseTocItem certificateItem = new CourseTocItem();
            certificateItem.setTitle("Download certificate");
            certificateItem.setType("certificate");
            certificateItem.setResourceId(R.drawable.ic_certificate);
            certificateItem.setShowDownloadIcon(false);
            certificateItem.setNewItem(false);
            certificateItem.setEnabled(true);
            certificateItem.setCompleted(true);
            certificateItem.setDonloadStatus("NONE");
            certificateItem.setPostInstruction("");
            certificateItem.setLocked(false);
            certificateItem.setTotalTimeSpent(0);
            certificateItem.setCompleted(false);
            certificateItem.setVideoSeekPosition(0);
            certificateItem.setVideoType("");
            certificateItem.setPostId("");
            certificateItem.setCommentId("");
            certificateItem.setItemProgress(0);
            certificateItem.setId("");
            certificateItem.setSubTitle("");
            return certificateItem;
        }

        /**
         * Builds one item and merges its entry from a progress array. The live status and new-item
         * flag come first, then scheduling locks, then progress found by scanning for a matching
         * id, and finally the icon, subtitle and progress derived from the type.
         */
        private CourseTocItem getCourseTocItem(JSONObject itemObj, JSONArray progressArray) throws JSONException {
            CourseTocItem tocItem = new CourseTocItem();
            if (mCurrentlyLiveTests != null && mCurrentlyLiveTests.containsKey(itemObj.getString("id"))) {
                tocItem.setTestStatus(mCurrentlyLiveTests.get(itemObj.getString("id")));
            }

            if (newItems != null && newItems.contains(itemObj.getString("id"))) {
                tocItem.setNewItem(true);
            } else {
                tocItem.setNewItem(false);
            }
            tocItem.setType(itemObj.getString("type"));
            tocItem.setId(itemObj.getString("id"));
            tocItem.setDonloadStatus(getCourseItemDownloadStatus(itemObj.getString("id")));
            tocItem.setTitle(itemObj.getString("title"));
            String instruction = itemObj.optString("instructions", "");
            tocItem.setPostInstruction(instruction);

            if (isContentScheduling) {
                // Fixed-date items lock while their drip date is after nowDate. Enrollment-wise
                // items lock until startDate plus dripDays days: startDate 0, 3 days gives
                // 259200000, locked while nowDate is below it. Items without the matching field
                // are never locked here.
                if (mContentSchedulingType.equalsIgnoreCase("fixedDates") && itemObj.has("dripDate")) {
                    long dripDate = itemObj.getLong("dripDate");
                    tocItem.setDripdate(dripDate);
                    if (dripDate > nowDate) {
                        tocItem.setLocked(true);
                    }
                } else if (mContentSchedulingType.equalsIgnoreCase("enrollmentWise") && itemObj.has("dripDays")) {
                    int days = itemObj.getInt("dripDays");
                    tocItem.setDripDays(days);
                    long unlockDate = startDate + (days * 86400000L);
                    if (unlockDate > nowDate) {
                        tocItem.setLocked(true);
                    }
                }
            }
            int totalTime = 0;
            for (int k = 0; k < progressArray.length(); k++) {
                JSONObject progressObj = progressArray.getJSONObject(k);
                if (itemObj.getString("id").equals(progressObj.getString("id"))) {
                    // With controlled flow the server's enabled flag decides access; otherwise
                    // every item with a record is enabled. Each completed record also raises
                    // completedItemCount for overall progress.
                    if (isControlledFlowEnabled) {
                        tocItem.setEnabled(progressObj.getBoolean("enabled"));
                    } else {
                        tocItem.setEnabled(true);
                    }
                    if (progressObj.getBoolean("completed")) {
                        tocItem.setCompleted(true);
                        completedItemCount++;
                    } else {
                        tocItem.setCompleted(false);
                    }
                    totalTime = progressObj.optInt("totalTime", 0);
                    tocItem.setTotalTimeSpent(totalTime);
                    tocItem.setVideoSeekPosition(progressObj.optLong("seekTime", 0));
                    tocItem.setVideoType(progressObj.optString("videoType", ""));
                    tocItem.setPostId(progressObj.optString("postId", ""));
                    tocItem.setCommentId(progressObj.optString("commentId", ""));
                    if (progressObj.has("activityData")) {
                        tocItem.setActivityDataJson(progressObj.getJSONObject("activityData").toString());
                    }
                    // Only the first record with the same id is used; the loop stops there.
                    break;
                }
            }

            String subTitle = "";
            int resourceId;
            int itemProgress = 0;
            boolean showIcon = true;
            // Picks the icon and the download-icon flag by type. Only uploaded videos, pdf and
            // audio keep showIcon true; unknown types use the article icon without a download
            // icon.
            switch (tocItem.getType()) {

                case "label":
                    resourceId = R.drawable.ic_heading;
                    showIcon = false;
                    break;
                case "video":
                    resourceId = R.drawable.ic_video;
                    if (!tocItem.getVideoType().equalsIgnoreCase("upload")) {
                        showIcon = false;
                    }
                    // Duration is multiplied by 60 and compared with totalTime in the same units.
                    // Example: 2.5 gives 150, and totalTime 90 gives 90 * 100 / 150 = 60 percent;
                    // more time than the duration caps it at 100.
                    double duration = itemObj.optDouble("duration", 0);
                    if (duration > 0) {
                        int totalDuration = (int) (duration * 60);
                        subTitle = Utility.getHumanReadableTime(totalDuration);
                        if (totalTime > totalDuration) {
                            itemProgress = 100;
                        } else {
                            itemProgress = totalTime * 100 / totalDuration;
                        }
                    }
                    break;
                case "article":
                    resourceId = R.drawable.ic_article;
                    showIcon = false;
                    int readTimeDuration = itemObj.optInt("duration", 0);
                    if (readTimeDuration > 0) {
                        subTitle = readTimeDuration + " min read time";
                    }
                    break;
                case "livetest":
                    resourceId = R.drawable.ic_test;
                    showIcon = false;
                    break;
                case "assessment":
                    resourceId = R.drawable.ic_test;
                    showIcon = false;
                    int assessmentQuestion = itemObj.optInt("questions", 0);
                    if (assessmentQuestion > 0) {
                        subTitle = assessmentQuestion + " questions";
                    }
                    break;
                case "pdf":
                    resourceId = R.drawable.ic_pdf;
                    int page = itemObj.optInt("pages", 0);
                    if (page > 0) {
                        subTitle = page + " pages";
                    }
                    break;
                case "discussion":
                    resourceId = R.drawable.ic_discussion;
                    showIcon = false;
                    break;
                case "link":
                    resourceId = R.drawable.ic_link_small;
                    showIcon = false;
                    break;
                case "audio":
                    resourceId = R.drawable.ic_audio;
                    double audioDuration = itemObj.optDouble("duration", 0);
                    if (audioDuration > 0) {
                        int totalAudioDuration = (int) (audioDuration * 60);
                        subTitle = Utility.getHumanReadableTime(totalAudioDuration);
                        if (totalTime > totalAudioDuration) {
                            itemProgress = 100;
                        } else {
                            itemProgress = totalTime * 100 / totalAudioDuration;
                        }
                    }
                    break;
                case "scorm":
                    resourceId = R.drawable.ic_scorm;
                    showIcon = false;
                    break;
                case "assignment":
                    resourceId = R.drawable.ic_assignment;
                    showIcon = false;
                    break;
                case "liveclass":
                    resourceId = R.drawable.ic_live_class;
                    showIcon = false;
                    break;
                default:
                    resourceId = R.drawable.ic_article;
                    showIcon = false;
            }
            // A completed item always shows 100 regardless of time spent; otherwise the computed
            // value applies, which is zero for types without a duration.
            tocItem.setItemProgress(tocItem.isCompleted() ? 100 : itemProgress);
            tocItem.setResourceId(resourceId);
            tocItem.setSubTitle(subTitle);
            tocItem.setShowDownloadIcon(showIcon);
            return tocItem;
        }

        /**
         * Same construction as the array variant, but the progress record is passed in already
         * looked up, and null means no record. Videos get their type from the item, defaulting to
         * "upload".
         */
        private CourseTocItem getCourseTocItem(JSONObject itemObj, JSONObject progressObj) throws JSONException {
            CourseTocItem tocItem = new CourseTocItem();
            if (mCurrentlyLiveTests != null && mCurrentlyLiveTests.containsKey(itemObj.getString("id"))) {
                tocItem.setTestStatus(mCurrentlyLiveTests.get(itemObj.getString("id")));
            }
            if (newItems != null && newItems.contains(itemObj.getString("id"))) {
                tocItem.setNewItem(true);
            } else {
                tocItem.setNewItem(false);
            }

            tocItem.setId(itemObj.getString("id"));
            tocItem.setType(itemObj.getString("type"));
            tocItem.setTitle(itemObj.getString("title"));
            tocItem.setDonloadStatus(getCourseItemDownloadStatus(itemObj.getString("id")));
            String instruction = itemObj.optString("instructions", "");
            tocItem.setPostInstruction(instruction);
            if (itemObj.getString("type").equalsIgnoreCase("video")) {
                tocItem.setVideoSeekPosition(0);
                String videoType = itemObj.optString("videoType", "upload");
                tocItem.setVideoType(videoType);
            }

            if (isContentScheduling) {
                if (mContentSchedulingType.equalsIgnoreCase("fixedDates") && itemObj.has("dripDate")) {
                    long dripDate = itemObj.getLong("dripDate");
                    tocItem.setDripdate(dripDate);
                    if (dripDate > nowDate) {
                        tocItem.setLocked(true);
                    }
                } else if (mContentSchedulingType.equalsIgnoreCase("enrollmentWise") && itemObj.has("dripDays")) {
                    int days = itemObj.getInt("dripDays");
                    tocItem.setDripDays(days);
                    long unlockDate = startDate + (days * 86400000L);
                    if (unlockDate > nowDate) {
                        tocItem.setLocked(true);
                    }
                }
            }

            int resourceId;
            int totalTime = 0;
            String subTitle = "";
            int itemProgress = 0;
            boolean showIcon = true;
            // Without a record the item is enabled and incomplete, with empty post and comment
            // ids. setTotalTimeSpent stores 100, but the local totalTime used for duration
            // progress stays 0, so the bar shows 0.
            if (progressObj != null) {
                if (isControlledFlowEnabled) {
                    tocItem.setEnabled(progressObj.getBoolean("enabled"));
                } else {
                    tocItem.setEnabled(true);
                }

                if (progressObj.getBoolean("completed")) {
                    tocItem.setCompleted(true);
                    completedItemCount++;
                } else {
                    tocItem.setCompleted(false);
                }
                totalTime = progressObj.optInt("totalTime", 0);
                tocItem.setTotalTimeSpent(totalTime);
                tocItem.setVideoSeekPosition(progressObj.optLong("seekTime", 0));
                tocItem.setPostId(progressObj.optString("postId", ""));
                tocItem.setCommentId(progressObj.optString("commentId", ""));
                if (progressObj.has("activityData")) {
                    tocItem.setActivityDataJson(progressObj.getJSONObject("activityData").toString());
                }
            } else {
                tocItem.setCompleted(false);
                tocItem.setEnabled(true);
                tocItem.setTotalTimeSpent(100);
                if (itemObj.getString("type").equalsIgnoreCase("video")) {
                    tocItem.setVideoSeekPosition(0);
                    String videoType = itemObj.optString("videoType", "upload");
                    tocItem.setVideoType(videoType);
                }
                tocItem.setPostId("");
                tocItem.setCommentId("");
                tocItem.setPostInstruction(itemObj.optString("instructions", ""));
                tocItem.setActivityDataJson("");
            }

            switch (tocItem.getType()) {

                case "label":
                    resourceId = R.drawable.ic_heading;
                    showIcon = false;
                    break;
                case "video":
                    resourceId = R.drawable.ic_video;
                    if (!tocItem.getVideoType().equalsIgnoreCase("upload")) {
                        showIcon = false;
                    }
                    double duration = itemObj.optDouble("duration", 0);
                    if (duration > 0) {
                        int totalDuration = (int) (duration * 60);
                        subTitle = Utility.getHumanReadableTime(totalDuration);
                        if (totalTime > totalDuration) {
                            itemProgress = 100;
                        } else {
                            itemProgress = totalTime * 100 / totalDuration;
                        }
                    }
                    break;
                case "article":
                    resourceId = R.drawable.ic_article;
                    showIcon = false;
                    int readTimeDuration = itemObj.optInt("duration", 0);
                    if (readTimeDuration > 0) {
                        subTitle = readTimeDuration + " min read time";
                    }
                    break;
                case "livetest":
                    resourceId = R.drawable.ic_test;
                    showIcon = false;
                    break;
                case "assessment":
                    resourceId = R.drawable.ic_test;
                    showIcon = false;
                    int assessmentQuestion = itemObj.optInt("questions", 0);
                    if (assessmentQuestion > 0) {
                        subTitle = assessmentQuestion + " questions";
                    }
                    break;
                case "pdf":
                    resourceId = R.drawable.ic_pdf;
                    int page = itemObj.optInt("pages", 0);
                    if (page > 0) {
                        subTitle = page + " pages";
                    }
                    break;
                case "discussion":
                    resourceId = R.drawable.ic_discussion;
                    showIcon = false;
                    break;
                case "link":
                    resourceId = R.drawable.ic_link_small;
                    showIcon = false;
                    break;
                case "audio":
                    resourceId = R.drawable.ic_audio;
                    double audioDuration = itemObj.optDouble("duration", 0);
                    if (audioDuration > 0) {
                        int totalAudioDuration = (int) (audioDuration * 60);
                        subTitle = Utility.getHumanReadableTime(totalAudioDuration);
                        if (totalTime > totalAudioDuration) {
                            itemProgress = 100;
                        } else {
                            itemProgress = totalTime * 100 / totalAudioDuration;
                        }
                    }
                    break;
                case "scorm":
                    resourceId = R.drawable.ic_scorm;
                    showIcon = false;
                    break;
                case "assignment":
                    resourceId = R.drawable.ic_assignment;
                    showIcon = false;
                    break;
                case "liveclass":
                    resourceId = R.drawable.ic_live_class;
                    showIcon = false;
                    break;
                default:
                    resourceId = R.drawable.ic_article;
                    showIcon = false;
            }
            tocItem.setItemProgress(tocItem.isCompleted() ? 100 : itemProgress);
            tocItem.setResourceId(resourceId);
            tocItem.setSubTitle(subTitle);
            tocItem.setShowDownloadIcon(showIcon);
            return tocItem;
        }


        /**
         * Builds an item with no progress, live status or scheduling, as used for samples and
         * downloaded packages. Every item is enabled and incomplete, so its progress is always 0,
         * while the subtitle still comes from duration, question or page counts.
         */
        private CourseTocItem getCourseTocItem(JSONObject itemObj) throws JSONException {
            CourseTocItem tocItem = new CourseTocItem();
            if (newItems != null && newItems.contains(itemObj.getString("id"))) {
                tocItem.setNewItem(true);
            } else {
                tocItem.setNewItem(false);
            }
            tocItem.setType(itemObj.getString("type"));
            tocItem.setId(itemObj.getString("id"));
            tocItem.setTitle(itemObj.getString("title"));
            tocItem.setDonloadStatus(getCourseItemDownloadStatus(itemObj.getString("id")));
            tocItem.setCompleted(false);
            tocItem.setEnabled(true);
            tocItem.setTotalTimeSpent(100);
            if (itemObj.getString("type").equalsIgnoreCase("video")) {
                tocItem.setVideoSeekPosition(0);
                String videoType = itemObj.optString("videoType", "upload");
                tocItem.setVideoType(videoType);
            }
            tocItem.setPostId("");
            tocItem.setCommentId("");
            tocItem.setPostInstruction(itemObj.optString("instructions", ""));
            tocItem.setActivityDataJson("");

            int resourceId;
            String subTitle = "";
            int itemProgress = 0;
            boolean showIcon = true;

            switch (tocItem.getType()) {

                case "label":
                    resourceId = R.drawable.ic_heading;
                    showIcon = false;
                    break;
                // The video subtitle uses the same duration times 60 as the progress builders, but
                // there is no time spent, so no percentage is computed.
                case "video":
                    resourceId = R.drawable.ic_video;
                    if (!tocItem.getVideoType().equalsIgnoreCase("upload")) {
                        showIcon = false;
                    }
                    double duration = itemObj.optDouble("duration", 0);
                    if (duration > 0) {
                        subTitle = Utility.getHumanReadableTime((int) (duration * 60));
                    }
                    break;
                case "article":
                    resourceId = R.drawable.ic_article;
                    showIcon = false;
                    int readTimeDuration = itemObj.optInt("duration", 0);
                    if (readTimeDuration > 0) {
                        subTitle = readTimeDuration + " min read time";
                    }
                    break;
                case "livetest":
                    resourceId = R.drawable.ic_test;
                    showIcon = false;
                    break;
                case "assessment":
                    resourceId = R.drawable.ic_test;
                    showIcon = false;
                    int assessmentQuestion = itemObj.optInt("questions", 0);
                    if (assessmentQuestion > 0) {
                        subTitle = assessmentQuestion + " questions";
                    }
                    break;
                case "pdf":
                    resourceId = R.drawable.ic_pdf;
                    int page = itemObj.optInt("pages", 0);
                    if (page > 0) {
                        subTitle = page + " pages";
                    }
                    break;
                case "discussion":
                    resourceId = R.drawable.ic_discussion;
                    showIcon = false;
                    break;
                case "link":
                    resourceId = R.drawable.ic_link_small;
                    showIcon = false;
                    break;
                case "audio":
                    resourceId = R.drawable.ic_audio;
                    double audioDuration = itemObj.optDouble("duration", 0);
                    if (audioDuration > 0) {
                        subTitle = Utility.getHumanReadableTime((int) (audioDuration * 60));
                    }
                    break;
                case "scorm":
                    resourceId = R.drawable.ic_scorm;
                    showIcon = false;
                    break;
                case "assignment":
                    resourceId = R.drawable.ic_assignment;
                    showIcon = false;
                    break;
                case "liveclass":
                    resourceId = R.drawable.ic_live_class;
                    showIcon = false;
                    break;
                default:
                    resourceId = R.drawable.ic_article;
                    showIcon = false;
            }
            tocItem.setItemProgress(tocItem.isCompleted() ? 100 : itemProgress);
            tocItem.setResourceId(resourceId);
            tocItem.setSubTitle(subTitle);
            tocItem.setShowDownloadIcon(showIcon);
            return tocItem;
        }
    }
}
