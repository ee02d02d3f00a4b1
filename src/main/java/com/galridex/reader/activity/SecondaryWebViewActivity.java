/*
 * Plays one video or web page in a WebView: a YouTube embed built from a given URL, a Vimeo player
 * page built from an ID, or a plain URL. While the screen is resumed, a Timer reports every 15
 * seconds of viewing. Course items post time to course endpoints, or when offline they record
 * progress and remaining time in SessionUtility. Standalone videos post to a video-session
 * endpoint after a session is created. onResume loads the remaining time and starts the timer,
 * onPause saves it and stops the timer, and a nested chrome client moves the page's fullscreen
 * video into the window decor.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SecondaryWebViewActivity extends AppCompatActivity {

    /**
     * Intent extra keys for the URL and for standalone video metadata; course launches use
     * separate literal keys that onCreate reads.
     */
    public static final String URL_EXTRA = "url_extra";
    public static final String VIDEO_TITLE = "video_title";
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO_TYPE = "video_type";

    private String url;
    private WebView webview;
    private boolean isYoutubeUrl = false;
    private boolean isVimeoVideo = false;
    private boolean isCourse = false;
    private boolean isCourseOffline = false;
    private String mItemId = "";
    private String mItemType = "";
    private String mItemTitle = "";
    private String mCourseId = "";
    /**
     * Remaining viewing time for a course, counted down by 15 each tick; it stays null when
     * SessionUtility has no value, which keeps viewingHourFlag false.
     */
    private Integer timeRemaining;
    Timer timer;
    TimerTask timerTask;
    /**
     * Shared request body reused by every tick, and also the lock, so tick threads that overlap
     * run their work one at a time.
     */
    Map<String, String> inputMap = new HashMap<>();
    private String viemoId;
    /**
     * Set when the completion post is sent, so it goes out at most once per activity instance;
     * onBackPressed also reads it to flag the table of contents for refresh.
     */
    private boolean isCompleteCalled = false;
    private SessionUtility mPrefs;
    private ProgressBar mProgressBarHorizontal;
    private String mCourseType;
    /**
     * True only while a course has a stored remaining time; it gates all countdown and expiry
     * handling in the ticks.
     */
    private boolean viewingHourFlag = false;
    private boolean isCompleted = false;

    /**
     * Called from each onResume, so standalone videos with an ID get a new analytics session on
     * every resume. The timer first fires after 15 s and then every 15 s. The previous timer must
     * already be stopped, which onPause does.
     */
    public void startTimer() {

        if (!isCourse) {
            if (!mItemId.isEmpty())
                createVideoAnalyticsSessionInBackground();
        }

        timer = new Timer();
        initializeTimerTask();
        // report viewing time every 15 seconds
        timer.schedule(timerTask, 15000, 15000);
    }

    /**
     * Cancelling drops pending ticks, but a tick thread that has already started still finishes
     * its request.
     */
    public void stopTimerTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void initializeTimerTask() {
        // Each tick spawns its own thread and waits on inputMap, so a slow request delays the next
        // tick's work instead of running alongside it.
        timerTask = new TimerTask() {
            public void run() {

                new Thread(() -> {
                    synchronized (inputMap) {
                    if (isCourse) {
                        // Offline course path, tracked only locally. Example: timeRemaining 20
                        // becomes 5 after one tick and -10 after the next, which triggers
                        // onTimeExpired on the UI thread.
                        if (!Utility.isInternetConnected(SecondaryWebViewActivity.this)) {
                            mPrefs.updateCourseProgress(mCourseId, mItemId, 15);
                            if (viewingHourFlag) {
                                timeRemaining -= 15;
                                mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                                if (timeRemaining <= 0)
                                    runOnUiThread(SecondaryWebViewActivity.this::onTimeExpired);
                            }
                        } else {
                            try {
                                // Completion is posted on the first online tick, unless the item
                                // was already completed when launched.
                                if (!isCompleted && !isCompleteCalled) {
                                    isCompleteCalled = true;
                                    ApiClient.doPostRequest("/courses/" + mCourseId + "/videos/" + mItemId + "/completed", new HashMap<>());
                                }

                                inputMap.put("itemId", mItemId);
                                inputMap.put("time", "15");
                                ServiceResponse serviceResponse = ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                                if (viewingHourFlag) {
                                    // When the server returns timeRemaining, that value replaces
                                    // the local count and onTimeExpired runs, letting
                                    // updateOfflineCourseList decide whether the course has
                                    // expired; otherwise the local count drops by 15.
                                    if (serviceResponse.getStatusCode() == 200 && serviceResponse.getResponse().contains("timeRemaining")) {
                                        timeRemaining = new JSONObject(serviceResponse.getResponse()).getInt("timeRemaining");
                                        mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                                        runOnUiThread(SecondaryWebViewActivity.this::onTimeExpired);
                                    } else
                                        timeRemaining -= 15;
                                }

                            } catch (Exception e) {
                                // Any failure, including JSON parsing, is only logged; that tick's
                                // report is lost and the next tick runs normally.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Standalone videos report only when a VIDEO_ID extra was given.
                        if (!mItemId.isEmpty()) {
                            inputMap.put("videoId", mItemId);
                            inputMap.put("time", "15");
                            try {
                                ApiClient.doPostRequest("users/videoSession/time/update", inputMap);
                            } catch (IllegalStateException | IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    }
                }).start();
            }
        };
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake during playback; FLAG_SECURE stops screenshots and screen
        // recording of this window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_secondary_web_view);
        //WebView to show video
        webview = findViewById(R.id.secondary_webview);
        mProgressBarHorizontal = findViewById(R.id.progressBarHorizontal);
        mProgressBarHorizontal.setVisibility(View.GONE);
        mProgressBarHorizontal.setMax(100);
        webview.clearView();
        webview.clearFormData();
        WebSettings settings = webview.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The YouTube and Vimeo embed players need JavaScript.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSupportZoom(false);
        settings.setLoadsImagesAutomatically(true);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets http resources load inside https pages; this setting exists only from API 21.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setBuiltInZoomControls(false);
        webview.setWebChromeClient(new MyWebChromeClient());

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation stays in this WebView; returning true stops the system from
                // handling the link itself.
                if (url != null) {
                    view.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar resets to zero on each new page and hides on finish; onProgressChanged
                // in the chrome client fills it in between.
                super.onPageStarted(view, url, null);
                mProgressBarHorizontal.setVisibility(View.VISIBLE);
                mProgressBarHorizontal.setProgress(0);
            }

            public void onPageFinished(WebView view, String url) {
                mProgressBarHorizontal.setVisibility(View.GONE);
                webview.requestFocus();
            }
        });

        mPrefs = SessionUtility.getInstance(this);
        boolean hideStatusBar = false;

        Intent intent = getIntent();
        if (intent.hasExtra(URL_EXTRA)) {
            url = intent.getStringExtra(URL_EXTRA);
            // A non-empty ID marks a YouTube link, which is rewritten to an embed URL with
            // autoplay and without related videos; any other URL is kept as given.
            String videoId = Utility.youtubeUrlToVideoId(url);
            if (videoId.length() > 0) {
                isYoutubeUrl = true;
                url = "https://www.youtube.com/embed/" + videoId + "?autoplay=1&rel=0";
                hideStatusBar = true;
            }
        }

        if (intent.hasExtra(VIDEO_ID)) {
            mItemId = intent.getStringExtra(VIDEO_ID);
            mItemType = intent.getStringExtra(VIDEO_TYPE);
            mItemTitle = intent.getStringExtra(VIDEO_TITLE);
        }

        // COURSE_ID marks a course item, whose ITEM_ID replaces any VIDEO_ID. Vimeo is checked
        // first, then a Sprout URL, then YouTube; any other course item keeps the status bar.
        if (intent.hasExtra("COURSE_ID")) {
            isCourse = true;
            isCourseOffline = intent.getBooleanExtra("IS_DOWNLOADED", false);
            mItemId = intent.getStringExtra("ITEM_ID");
            mCourseId = intent.getStringExtra("COURSE_ID");
            mCourseType = intent.getStringExtra("COURSE_TYPE");
            isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
            if (intent.hasExtra("IS_VIMEO")) {
                isVimeoVideo = true;
                viemoId = intent.getStringExtra("VIMEO_ID");
                hideStatusBar = true;
            } else if (intent.hasExtra("IS_SPROUT")) {
                url = intent.getStringExtra("URL");
                hideStatusBar = true;
            } else if (isYoutubeUrl) {
                hideStatusBar = true;
            } else
                hideStatusBar = false;
        }

        if (hideStatusBar) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Downloaded course items are marked enabled on open and again on back press.
        if (isCourse && isCourseOffline)
            mPrefs.enableCourseItem(mCourseId, mItemId);

        if (isYoutubeUrl)
            webview.loadUrl(url);
        else if (isVimeoVideo) {
            // Builds a page with an iframe that fills the viewport, plus the Vimeo player API
            // script.
            String vimeoEmbedHtml = "<html><head><meta name='viewport' content='initial-scale=1.0'/></head><body style='margin:0'><iframe style='margin: 0 auto;width:100%;height:100%;display:block;' src='https://player.vimeo.com/video/" +
                    viemoId +
                    "?title=0&byline=0&portrait=0&badge=0' frameborder='0' webkitallowfullscreen allowfullscreen></iframe><script src='https://player.vimeo.com/api/player.js'></script><script type='text/javascript'>\\(vimeoJS)</script></body></html>";
            // The organisation domain is used as the base URL, so the inline page gets that
            // origin.
            String baseUrl = "https://" + mPrefs.getOrgDomainName();
            webview.loadDataWithBaseURL(baseUrl, vimeoEmbedHtml, "text/html", "UTF-8", null);
        } else
            webview.loadUrl(url);
    }

    /**
     * Runs on the UI thread. When updateOfflineCourseList returns true, it shows the expiry
     * message and restarts at home on the My Courses tab in a cleared task. Otherwise it turns off
     * the countdown until the next onResume loads the time again.
     */
    private void onTimeExpired() {
        if (Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
            Toast.makeText(SecondaryWebViewActivity.this, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(SecondaryWebViewActivity.this, HomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GO_TO_TAB","My Courses");
            startActivity(intent);
            finish();
        } else
            viewingHourFlag = false;
    }

    @Override
    public void onBackPressed() {
        if (isCourse) {
            // Tells the course table of contents to reload, because a completion was posted.
            if (isCompleteCalled)
                CourseTocActivity2.sRefreshItemFlag = true;

            if (isCourseOffline)
                mPrefs.enableCourseItem(mCourseId, mItemId);
        }
        stopTimerTask();
        finish();
        super.onBackPressed();

    }

    @Override
    public void onResume() {
        super.onResume();

        if (isCourse) {
            // Reloaded on every resume, because ticks and onPause may have changed the stored
            // value.
            timeRemaining = mPrefs.getTimeRemaining(mCourseId);
            if (timeRemaining != null)
                viewingHourFlag = true;
        }
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isCourse) {
            // Clearing the flag first makes a tick thread that is still running skip the
            // countdown. The time is saved, and My Courses is flagged for refresh, only when
            // updateOfflineCourseList returns true.
            if (viewingHourFlag && timeRemaining != null) {
                viewingHourFlag = false;
                if (Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
                    mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                    MyCoursesFragment.sRefreshCourseListFlag = true;
                }
            }
        }

        stopTimerTask();
    }

    @Override
    public void onDestroy() {
        // Wakes any thread waiting on this activity's monitor before teardown.
        synchronized (SecondaryWebViewActivity.this) {
            SecondaryWebViewActivity.this.notifyAll();
        }
        stopTimerTask();
        super.onDestroy();
    }

    /**
     * Posts the video ID, title and type with an empty pubId on the AsyncTask executor; failures
     * are only logged.
     */
    private void createVideoAnalyticsSessionInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Map<String, String> map = new HashMap<>();
                map.put("videoId", mItemId);
                map.put("videoTitle", mItemTitle);
                map.put("videoType", mItemType);
                map.put("pubId", "");
                try {
                    ApiClient.doPostRequest("users/videoSession/create", map);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Handles HTML5 fullscreen video by laying the player's view over the whole window, and feeds
     * page progress to the bar.
     */
    public class MyWebChromeClient extends android.webkit.WebChromeClient {

        protected FrameLayout mFullscreenContainer;
        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        private int mOriginalSystemUiVisibility;
        private int mOriginalOrientation;

        private MyWebChromeClient() {
        }

        /**
         * Shown before a video starts, in place of the WebView's default poster.
         */
        public Bitmap getDefaultVideoPoster() {
            return BitmapFactory.decodeResource(SecondaryWebViewActivity.this.getResources(),
                    R.drawable.no_thumb);
        }

        /**
         * Restores the saved system UI flags and orientation, then tells the WebView the view is
         * gone. It relies on onShowCustomView having stored the callback first.
         */
        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {
            // A second show request while one view is shown hides the current view instead.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = paramView;
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = paramCustomViewCallback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
            getWindow().getDecorView().setSystemUiVisibility(3846);
        }

        /**
         * Passes 0–100 page progress to the bar shown in onPageStarted.
         */
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            mProgressBarHorizontal.setProgress(newProgress);
        }
    }


}
