/*
 * Plays one video in a WebView by building an HTML page that embeds a YouTube or Vimeo iframe with
 * the Plyr player and bundled raw JS and CSS, and reports viewing time every 15 seconds. onCreate
 * reads the intent extras to choose between standalone video mode and course mode, then sets up
 * the layout and WebView and loads the page. onResume reloads any remaining viewing budget and
 * starts the timers; onPause, onBackPressed and onDestroy stop them. In course mode each tick
 * either posts time to the server or records it locally, and counts down the budget, whose expiry
 * sends the user home. Page script calls back through VideoPlayerJSInterFace to toggle the
 * overlays and change orientation, while a second timer moves a watermark showing the user's
 * contact details.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.StoreCourseDescriptionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class YouTubePlayerActivity extends AppCompatActivity {

    /**
     * Intent extra keys for standalone mode. Course mode is switched on by literal keys such as
     * "COURSE_ID", which onCreate reads.
     */
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO_TYPE = "video_type";
    public static final String VIDEO_TITLE = "video_title";

    private ImageView mBackArrow;
    private ImageView mLogo;
    private TextView debugTextView;
    private FrameLayout mPlayerContainer;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private WebView mWebView;
    private SessionUtility mPrefs;
    private LinearLayout mProgressContainer;
    private Handler mHandler;

    private VideoItemViewPagerAdapter mPagerAdapter;

    /**
     * isCourse is set only when the intent carries COURSE_ID. It selects course time reporting
     * instead of the per-user video session calls.
     */
    private boolean isCourse = false, isCourseOffline = false;
    /**
     * mItemId identifies the item in analytics and course calls, while mVideoId is the id placed
     * in the player URL. In standalone mode both come from VIDEO_ID; in course mode they come from
     * ITEM_ID and VIDEO_ID.
     */
    private String mItemId = "", mItemType = "", mItemTitle = "", mCourseId = "",
            mCourseType, mVideoDescription = "", mVideoId = "";
    /**
     * One payload map is reused for every time-update post. Each tick overwrites its keys rather
     * than building a new map.
     */
    Map<String, String> inputMap = new HashMap<>();
    /**
     * viewingHourFlag is true only while onResume found a remaining-time budget for the course.
     * isCompleteCalled lets the "completed" post go out at most once per activity instance.
     * mFirstTimeShowProgressFlag limits the loading overlay to the first play click.
     */
    private boolean isCompleteCalled = false, allowWaterMark = true, isSample = false,
            allowDiscussions = true, isVimeo = false, viewingHourFlag = false,
            isCompleted = false, isTimerRunning = false, lockInLandScape = false,mFirstTimeShowProgressFlag = false;
    /**
     * Seconds of viewing budget left; each tick subtracts 15. It is null when the course has no
     * budget, and the boxed type lets that absence be checked.
     */
    private Integer timeRemaining;

    /**
     * Starts the reporting timer and, when allowed, the watermark timer. The isTimerRunning guard
     * keeps repeated onResume calls from stacking timers.
     */
    public void startTimer() {

        if (isTimerRunning) {
            return;
        }

        // A standalone video opens a server-side video session each time the timers start, before
        // any time updates are sent for it.
        if (!isCourse && !mItemId.isEmpty()) {
            createVideoAnalyticsSessionInBackground();
        }

        isTimerRunning = true;

        timer = new Timer();
        initializeTimerTask();
        // The first tick fires after 15 s and then every 15 s, matching the "15" seconds each tick
        // reports. Two minutes of playback gives 8 ticks, or 120 seconds.
        timer.schedule(timerTask, 15000, 15000);

        if (allowWaterMark) {
            watermarkTimer = new Timer();
            initializeWatermarkTimerTask();
            watermarkTimer.schedule(watermarkTimerTask, 15000, 15000);
        }
    }

    /**
     * Both timers are created in startTimer and cancelled and nulled in stopTimerTask. A cancelled
     * Timer cannot schedule again, so startTimer always builds new ones.
     */
    Timer timer, watermarkTimer;
    TimerTask timerTask, watermarkTimerTask;

    /**
     * Clears the running flag along with the timers, so the next startTimer, for example from
     * onResume, schedules fresh ones.
     */
    public void stopTimerTask() {

        isTimerRunning = false;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (watermarkTimer != null) {
            watermarkTimer.cancel();
            watermarkTimer = null;
        }
    }

    /**
     * Timer threads cannot touch views, so moving the watermark is posted to the UI thread.
     */
    private void initializeWatermarkTimerTask() {
        watermarkTimerTask = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showWaterMark();
                    }
                });
            }
        };
    }

    /**
     * Builds the time-reporting task. Each tick starts its own thread, so network I/O runs off the
     * timer thread.
     */
    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {

                new Thread(() -> {

                    // Sample items never report progress and never use up viewing time.
                    if (isSample) {
                        return;
                    }

                    if (isCourse) {
                        // When offline, the 15 seconds go to local prefs for both the item
                        // progress and the course analytics session, and the local budget counts
                        // down.
                        if (!Utility.isInternetConnected(YouTubePlayerActivity.this)) {
                            mPrefs.updateCourseProgress(mCourseId, mItemId, 15);
                            if (!isSample) {
                                mPrefs.updateCourseAnalyticsSessionTime(mCourseId, 15);
                            }

                            if (viewingHourFlag) {
                                // Example: timeRemaining 20 becomes 5, then -10 on the next tick,
                                // and onTimeExpired then runs on the UI thread.
                                timeRemaining = timeRemaining - 15;
                                mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                                if (timeRemaining <= 0) {
                                    runOnUiThread(() -> onTimeExpired());
                                }
                            }
                        } else

                            try {
                                // The item is reported completed on the first online tick, about
                                // 15 s in, unless the intent already marked it completed.
                                if (!isCompleted && !isCompleteCalled) {
                                    isCompleteCalled = true;
                                    ApiClient.doPostRequest("/courses/" + mCourseId + "/videos/" + mItemId + "/completed", new HashMap<String, String>());
                                }
                                inputMap.put("itemId", mItemId);
                                inputMap.put("time", "15");
                                ServiceResponse response;
                                try {
                                    response = ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                                } catch (IllegalStateException | IOException e) {
                                    // A failed update keeps the tick locally, as when offline.
                                    mPrefs.updateCourseProgress(mCourseId, mItemId, 15);
                                    mPrefs.updateCourseAnalyticsSessionTime(mCourseId, 15);
                                    // Rethrowing skips the budget update below, and the outer
                                    // catch logs the exception.
                                    throw e;
                                }
                                if (viewingHourFlag) {
                                    // When the server returns timeRemaining, that value replaces
                                    // the local count. onTimeExpired then runs once it is zero or less.
                                    if (response.getStatusCode() == 200 && response.getResponse().contains("timeRemaining")) {
                                        JSONObject responseObj = new JSONObject(response.getResponse());
                                        timeRemaining = responseObj.getInt("timeRemaining");
                                        mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                                        if (timeRemaining <= 0) {
                                            runOnUiThread(() -> onTimeExpired());
                                        }

                                    } else {
                                        // On this path the count changes only in memory. onPause
                                        // later writes it to the offline course list and validity
                                        // prefs.
                                        timeRemaining = timeRemaining - 15;
                                    }
                                }

                            } catch (Exception ex) {
                                // An error ends only this tick; the next tick runs as normal.
                                ex.printStackTrace();
                            }
                    } else {
                        // In standalone mode without a video id there is no session to update.
                        if (mItemId.isEmpty()) {
                            return;
                        }
                        // A standalone tick reports 15 seconds against the session opened by
                        // createVideoAnalyticsSessionInBackground. A failed post is only logged.
                        inputMap.put("videoId", mItemId);
                        inputMap.put("time", "15");
                        try {
                            ApiClient.doPostRequest("users/videoSession/time/update", inputMap);
                        } catch (IllegalStateException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps the screen on during playback. FLAG_SECURE stops screenshots and screen recording
        // of this window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_ytplayer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.black));
        }

        mPrefs = SessionUtility.getInstance(this);
        mHandler = new Handler();

        Intent intent = getIntent();
        // The VIDEO_ID extras fill the standalone fields. If COURSE_ID is also present, the course
        // block below overwrites mItemId and mVideoId.
        if (intent.hasExtra(VIDEO_ID)) {
            mItemId = intent.getStringExtra(VIDEO_ID);
            mVideoId = mItemId;
            mItemType = intent.getStringExtra(VIDEO_TYPE);
            mItemTitle = intent.getStringExtra(VIDEO_TITLE);
        }

        if (intent.hasExtra("COURSE_ID")) {
            isCourse = true;
            isCourseOffline = intent.getBooleanExtra("IS_DOWNLOADED", false);
            mItemId = intent.getStringExtra("ITEM_ID");
            mCourseId = intent.getStringExtra("COURSE_ID");
            mCourseType = intent.getStringExtra("COURSE_TYPE");
            mVideoDescription = intent.getStringExtra("ITEM_DESCRIPTION");
            allowWaterMark = intent.getBooleanExtra("ALLOW_WATER_MARK", true);
            isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
            isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            mVideoId = intent.getStringExtra("VIDEO_ID");
            isVimeo = intent.getBooleanExtra("IS_VIMEO", false);
            // Discussions stay allowed when this extra is absent.
            if (intent.hasExtra("ALLOW_DISCUSSION")) {
                allowDiscussions = intent.getBooleanExtra("ALLOW_DISCUSSION", true);
            }

        }

        mPlayerContainer = findViewById(R.id.player_container);

        debugTextView = findViewById(R.id.debug_text_view);

        mLogo = findViewById(R.id.brand_logo_text);

        mViewPager = findViewById(R.id.video_item_viewpager);

        mTabLayout = findViewById(R.id.tabs);

        mWebView = findViewById(R.id.secondary_webview);

        mProgressContainer = findViewById(R.id.progress_container);


        mBackArrow = findViewById(R.id.back_arrow);
        mBackArrow.setOnClickListener(view -> onBackPressed());

        // The watermark text is the email, or the phone and email on two lines through HTML.
        // Sample items leave it unset.
        if (!isSample) {
            String phone = mPrefs.getUserInfoByStringKey("phone");
            if (phone.isEmpty()) {
                debugTextView.setText(mPrefs.getUseremailWithoutAlias());
            } else {
                String contact = "<p>" + phone + "<br>" + mPrefs.getUseremailWithoutAlias() + "</p>";
                debugTextView.setText(Html.fromHtml(contact));
            }
        }

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= 21)
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        // Swallows double taps so the web view does not zoom
        final GestureDetector gesture = new GestureDetector(YouTubePlayerActivity.this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }
        });

        // Page script can call the VideoPlayerJSInterFace methods through a global object of the
        // same name.
        mWebView.addJavascriptInterface(new VideoPlayerJSInterFace(), "VideoPlayerJSInterFace");
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());

        // Touches go to the detector first. When it reports the double tap as consumed, the
        // WebView does not get that event.
        mWebView.setOnTouchListener((v, event) -> gesture.onTouchEvent(event));

        String js = null, css = null;
        try {
            // Reads each raw resource whole and wraps the JS in a script tag and the CSS in a
            // style tag. If reading fails, the exception is logged and the page is built anyway.
            InputStream stream = getResources().openRawResource(R.raw.ayp_js);
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            js = "\n\n<script type=\"text/javascript\">\n\n" + new String(buffer) + "\n</script>\n\n";
            stream.close();

            stream = getResources().openRawResource(R.raw.ayp);
            size = stream.available();
            buffer = new byte[size];
            stream.read(buffer);
            css = "<style type=\"text/css\">\n\n" + new String(buffer) + "\n\n</style>";
            stream.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String htmlContent = "";
        // Both branches build the same page: a viewport meta that locks zoom, the bundled CSS, the
        // Plyr stylesheet, an iframe with mVideoId inside a plyr__video-embed div, the Plyr
        // script, then the bundled JS. They differ only in the body class and the embed URL.
        if (isVimeo) {
            htmlContent = "<html><head><meta name=\"viewport\" " +
                    "content=\"viewport-fit=cover, width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>";
            htmlContent += css;
            htmlContent += "<link rel=\"stylesheet\" href=\"https://cdn.plyr.io/3.6.1/plyr.css\">" +
                    "</head><body style='margin:0px;' class=\"vimeo\">";

            htmlContent += "<div class=\"plyr__video-embed\" id=\"player\">\n" +
                    "<iframe " +
                    "src=\n" +
                    "\"https://player.vimeo.com/video/" + mVideoId + "?loop=false&amp;byline=false&amp;portrait=false&amp;title=false&amp;" +
                    "speed=true&amp;transparent=0&amp;gesture=media\" " +
                    "allowtransparency allow=\"autoplay\">\n" +
                    "</iframe>\n" +
                    "</div><script src=\"https://cdn.plyr.io/3.6.1/plyr.polyfilled.js\"></script>";

            htmlContent += js + "</body></html>";
        } else {

            htmlContent = "<html><head><meta name=\"viewport\" " +
                    "content=\"viewport-fit=cover, width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>";
            htmlContent += css;
            htmlContent += "<link rel=\"stylesheet\" href=\"https://cdn.plyr.io/3.6.1/plyr.css\">" +
                    "</head><body style='margin:0' class=\"yt_galridex\">";

            htmlContent += "<div class=\"plyr__video-embed\" id=\"player\">\n" +
                    "<iframe " +
                    "src=\n" +
                    "\"https://www.youtube.com/embed/" + mVideoId + "?iv_load_policy=3&amp;modestbranding=1&amp;playsinline=1&amp;showinfo=0&amp;rel=0&amp;" +
                    "enablejsapi=1\"allowtransparency allow=\"autoplay\">\n" +
                    "</iframe>\n" +
                    "</div><script src=\"https://cdn.plyr.io/3.6.1/plyr.polyfilled.js\"></script>";
            htmlContent += js + "</body></html>";
        }

        // Course items with discussions or a description get the tab pager below the player. Every
        // other video plays in landscape only.
        if (isCourse && (allowDiscussions || !mVideoDescription.isEmpty())) {
            mPagerAdapter = new VideoItemViewPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mPagerAdapter);
            mTabLayout.setupWithViewPager(mViewPager);

            resetUiFlags();
        } else {

            // lockInLandScape makes exitFullScreen ignore requests to go back to portrait.
            lockInLandScape = true;

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // resetUiFlags runs once the landscape configuration is in place, either from
                // onConfigurationChanged or from the else branch of a new onCreate.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                resetUiFlags();
            }
        }

        if (isVimeo) {

            // The base URL becomes the origin of the loaded page. The Vimeo page uses the
            // organisation domain from prefs, and the YouTube page uses the YouTube origin.
            String base_url = "https://" + mPrefs.getOrgDomainName();
            mWebView.loadDataWithBaseURL(base_url, htmlContent, "text/html", "UTF-8", null);
        } else {
            mWebView.loadDataWithBaseURL("https://youtube.com", htmlContent, "text/html", "UTF-8", null);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each rotation or other configuration change reapplies the portrait or landscape layout.
        resetUiFlags();
    }

    /**
     * Portrait gives a 200 dp player, tabs for course items and an 85 dp logo. Landscape gives
     * immersive full screen with the player filling the window, tabs hidden and a 130 dp logo.
     */
    private void resetUiFlags() {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            // The player height is 200, converted through Utility.dipToPixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utility.dipToPixels(this, 200));
            mPlayerContainer.setLayoutParams(params);

            if (isCourse) {
                mTabLayout.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.VISIBLE);
                findViewById(R.id.viewpager_divider).setVisibility(View.VISIBLE);
            } else {
                mTabLayout.setVisibility(View.GONE);
                mViewPager.setVisibility(View.GONE);
                findViewById(R.id.viewpager_divider).setVisibility(View.GONE);
            }

            int width = Utility.dipToPixels(this, 85);
            mLogo.getLayoutParams().width = width;
            mLogo.getLayoutParams().height = width;
            mLogo.requestLayout();
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            mPlayerContainer.setLayoutParams(params);

            mTabLayout.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
            findViewById(R.id.viewpager_divider).setVisibility(View.GONE);


            int width = Utility.dipToPixels(this, 130);
            mLogo.getLayoutParams().width = width;
            mLogo.getLayoutParams().height = width;
            mLogo.requestLayout();
        }
    }


    /**
     * Runs on the UI thread once the budget reaches zero or less. If the offline course list takes
     * the new time, it shows the expiry message and restarts the task on the home screen's My
     * Courses tab. Otherwise it stops budget tracking until the next onResume.
     */
    private void onTimeExpired() {
        boolean updated = Utility.updateOfflineCourseList(YouTubePlayerActivity.this, mCourseId, timeRemaining);
        if (updated) {
            Toast.makeText(YouTubePlayerActivity.this, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(YouTubePlayerActivity.this, HomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(intent);
            finish();
        } else {
            viewingHourFlag = false;
        }
    }


    @Override
    public void onBackPressed() {

        if (isCourse) {
            // Tells CourseTocActivity2 to refresh its items when this activity reported
            // completion.
            if (isCompleteCalled) {
                CourseTocActivity2.sRefreshItemFlag = true;
            }

            if (isCourseOffline) {
                mPrefs.enableCourseItem(mCourseId, mItemId);
            }
        }

        stopTimerTask();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isCourse) {
            // The budget is read again on every resume, so updates made between sessions apply. A
            // null result leaves viewingHourFlag unchanged.
            timeRemaining = mPrefs.getTimeRemaining(mCourseId);
            if (timeRemaining != null) {
                viewingHourFlag = true;
            }
        }
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the budget when the activity leaves the foreground and marks the course list for
        // refresh if the save worked. onResume sets the flag again if a budget still exists.
        if (isCourse && viewingHourFlag && timeRemaining != null) {
            viewingHourFlag = false;
            boolean updated = Utility.updateOfflineCourseList(YouTubePlayerActivity.this, mCourseId, timeRemaining);
            if (updated) {
                mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                MyCoursesFragment.sRefreshCourseListFlag = true;
            }
        }
        stopTimerTask();
    }

    @Override
    public void onDestroy() {
        // Wakes any thread waiting on this activity's monitor before the timers stop.
        synchronized (this) {
            this.notifyAll();
        }

        stopTimerTask();
        super.onDestroy();
    }

    /**
     * Places the watermark at a random left margin in the left half of the screen. The top margin
     * is 0 to 159 px in portrait, or a 350 px band starting 200 px above mid-height in landscape.
     * Example: with a landscape height of 1080, top falls in 340 to 689. A negative top becomes
     * 10.
     */
    public void showWaterMark() {

        Random random = new Random();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int left = random.nextInt(displayMetrics.widthPixels / 2);
        int top;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            top = random.nextInt(160);
        } else {
            top = random.nextInt(350) + ((displayMetrics.heightPixels / 2) - 200);
        }

        if (top < 0) {
            top = 10;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        params.setMargins(left, top, 0, 0);
        debugTextView.setLayoutParams(params);
        debugTextView.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        // The watermark is visible for 5 s of each 15 s timer cycle.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                debugTextView.setVisibility(View.INVISIBLE);
            }
        }, 5000);
    }


    /**
     * With discussions allowed there are two pages, Discussions and Description. Without them
     * there is one page, which is the description.
     */
    private class VideoItemViewPagerAdapter extends FragmentStatePagerAdapter {

        private VideoItemViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        private final String[] TITLES = new String[]{"Discussions", "Description"};

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // Forcing position 1 makes the only page the description fragment when discussions are
            // off.
            if (!allowDiscussions) {
                position = 1;
            }
            switch (position) {
                case 0: {
                    fragment = new DiscussionFragment();
                    Bundle data = new Bundle();
                    data.putString("FEED_TYPE", "All");
                    data.putBoolean("FROM_COURSE_TAB", true);
                    data.putBoolean("IS_SAMPLE", isSample);
                    data.putString("CIRCLE_ID", "");
                    data.putString("ITEM_ID", mItemId);
                    data.putString("COURSE_ID", mCourseId);
                    data.putString("DISCUSSION_TYPE", "");
                    data.putBoolean("IS_DOWNLOADED", false);
                    data.putBoolean("IS_VIDEO", true);
                    fragment.setArguments(data);
                    break;
                }
                case 1: {
                    fragment = new StoreCourseDescriptionFragment();
                    Bundle data = new Bundle();
                    data.putSerializable("ITEM_DESCRIPTION", mVideoDescription);
                    data.putString("ITEM_ID", mItemId);
                    data.putString("COURSE_ID", mCourseId);
                    data.putBoolean("IS_SAMPLE", isSample);
                    data.putBoolean("IS_ITEM_DOWNLOADED", false);
                    fragment.setArguments(data);
                    break;
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            if (allowDiscussions) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {

            if (allowDiscussions) {
                return TITLES[position];
            } else {
                return TITLES[1];
            }

        }
    }

    /**
     * Posts the session-create call on an AsyncTask background thread with an empty pubId.
     * Failures are logged and not retried.
     */
    private void createVideoAnalyticsSessionInBackground() {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                Map<String, String> apiPayload = new HashMap<>();
                apiPayload.put("videoId", mItemId);
                apiPayload.put("videoTitle", mItemTitle);
                apiPayload.put("videoType", mItemType);
                apiPayload.put("pubId", "");
                try {
                    ApiClient.doPostRequest("users/videoSession/create", apiPayload);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute(null, null, null);
    }

    /**
     * The helpers below post to mHandler, which is created on the main thread in onCreate, because
     * VideoPlayerJSInterFace methods run on a WebView background thread.
     */
    private void delayedHideProgressContainer() {
        // The overlay is hidden 2 s after the player reports ready.
        mHandler.postDelayed(() -> mProgressContainer.setVisibility(View.GONE), 2000);
    }

    private void hideProgressContainer() {
        mHandler.post(() -> mProgressContainer.setVisibility(View.GONE));
    }

    private void showProgressContainer() {
        mHandler.post(() -> mProgressContainer.setVisibility(View.VISIBLE));
    }

    private void showLogo() {
        // The logo never shows over a Vimeo video.
        if (isVimeo)
            return;

        mHandler.post(() -> mLogo.setVisibility(View.VISIBLE));
    }

    private void hideLogo() {
        // The logo stays visible for 3.5 s after playback starts.
        mHandler.postDelayed(() -> mLogo.setVisibility(View.GONE), 3500);
    }

    private void showBackArrow() {
        mHandler.post(() -> mBackArrow.setVisibility(View.VISIBLE));
    }

    private void hideBackArrow() {
        mHandler.post(() -> mBackArrow.setVisibility(View.GONE));
    }

    /**
     * Page script calls these methods when player events happen. View changes are posted to the
     * main thread through the helpers above; orientation requests are made directly.
     */
    public class VideoPlayerJSInterFace {

        @JavascriptInterface
        public void onStartPlayback() {
            hideProgressContainer();
            hideLogo();
            hideBackArrow();
        }


        @JavascriptInterface
        public void onPlaybackEnded() {
            showBackArrow();
        }

        @JavascriptInterface
        public void onPlaybackPaused() {
            showBackArrow();
        }

        @JavascriptInterface
        public void onPlayButtonClicked() {

            // Only the first play click shows the loading overlay and the logo.
            if (mFirstTimeShowProgressFlag) {
                return;
            }
            mFirstTimeShowProgressFlag = true;

            showProgressContainer();
            showLogo();
            hideBackArrow();
        }

        @JavascriptInterface
        public void onPlayerReady() {
            delayedHideProgressContainer();
            showBackArrow();
        }

        @JavascriptInterface
        public void enterFullscreen() {
            // Sensor landscape allows either landscape direction while in fullscreen.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        @JavascriptInterface
        public void exitFullScreen() {
            // Videos locked to landscape stay in landscape when fullscreen ends.
            if (lockInLandScape) {
                return;
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
