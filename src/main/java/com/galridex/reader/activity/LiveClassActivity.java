/*
 * Shows one live class item: a countdown before it starts, the stream in a WebView while it is
 * live, and, once it ends, either the post-class message or a recording that can be streamed or
 * downloaded. onCreate reads the item's state from intent extras, lets saved instance state
 * override some of them, sets up the WebView and picks one screen. startLiveVideo asks the server
 * for the current state and re-polls every five seconds until the class is live or ended; the
 * LiveClassTimer countdown also ends by calling it. While the activity is started, a Timer reports
 * 15 seconds of watch time every 15 seconds. Recording download state is a JSON map in
 * SessionUtility keyed by course and item, refreshed by locally broadcast progress intents.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.fragments.ChatFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ChatFragment.ChatListener so the chat fragment attached in startChat can show or hide
 * the chat input and block it for this user.
 */
public class LiveClassActivity extends AppCompatActivity implements ChatFragment.ChatListener {

    /**
     * Bundle keys for onSaveInstanceState; the two recording flags are saved under literal keys
     * that match their intent extra names instead.
     */
    private static final String KEY_TIME_TO_LIVE = "time_to_live";
    private static final String KEY_IS_LIVE = "is_live";
    private static final String KEY_IS_STREAM_ENDED = "is_stream_ended";
    /**
     * Hosts either the live stream page or the web version of a recording; in recording mode its
     * requests to the platform are proxied through loadResourceByUrl.
     */
    private WebView mWebView;
    /**
     * Set only while the page shows a fullscreen video; onShowCustomView uses it to tell a first
     * call from a repeated one.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Orientation and system UI flags captured when fullscreen starts, so onHideCustomView can put
     * the window back as it was.
     */
    private int mOriginalOrientation;
    private int mOriginalSystemUiVisibility;
    protected FrameLayout mFullscreenContainer;
    private TextView mTimerTextview;
    private TextView mTimerLabel;
    private TextView mPreMessageTextView;
    private SessionUtility mPrefs;
    private ImageView mDownloadIcon;

    private String mItemTitle = "";
    /**
     * Seconds until the class goes live. Values above 86400 (one day) show the start date instead
     * of a countdown, and the value is saved across recreation.
     */
    private long timeToLive = 0;
    private LinearLayout timerView;
    private CountDownTimer countDownTimer;
    private ImageView mThumbnail;
    private GlideRequests mGlideRequests;
    /**
     * Recording id. It is read from the intent only when SHOW_RECORDING2 is set, so it stays null
     * in every other mode.
     */
    String liveClassId;
    private String preLiveMessage;
    private String postLiveMessage;
    /**
     * Download status of the recording: "" when there is no download entry, otherwise a state name
     * such as QUEUED, DOWNLOADING or DOWNLOADED. Click handlers read it at click time, so later
     * updates change what a click does.
     */
    private String status;
    private String streamUrl;
    /**
     * Watch-time reporter. startTimer creates it in onStart and stopTimerTask cancels it in
     * onStop, so time is only reported while the activity is visible.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * Reused by every watch-time run; each run writes the same two keys, so the map never grows.
     */
    Map<String, String> inputMap = new HashMap<>();
    /**
     * Screen flags. onCreate tests them in a fixed order: native-player recording first, then web
     * recording, a positive countdown, live, ended, and finally "not yet started".
     */
    boolean isLive = false;
    boolean isStreamEnded = false;
    boolean showRecording = false;
    boolean showRecordingInNativePlayer = false;
    private Button mViewRecordingButton;
    private LinearLayout mViewRecordingContainer;
    private String startDate;
    private ApplicationLevel mApp;
    private String mItemId = "";
    private String mCourseId = "";
    private FrameLayout mDownloadIconParent;

    /**
     * One-second countdown to the go-live time. Each tick redraws the clock, and when the
     * countdown finishes it asks the server whether the class is live.
     */
    private class LiveClassTimer extends CountDownTimer {

        private LiveClassTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String seconds;
            String minutes;
            String hours;

            // Worked example: 3,725,000 ms is 3725 s, so seconds = 3725 % 60 = 5, minutes = 62 %
            // 60 = 2 and hours = 1, which renders as "01h:02m:05s".
            int secondValue = (int) (millisUntilFinished / 1000) % 60;
            seconds = "" + secondValue;

            int minuteValue = (int) ((millisUntilFinished / (1000 * 60)) % 60);
            minutes = "" + minuteValue;

            int hourValue = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
            hours = "" + hourValue;


            // Pads single digits to two places so the clock keeps a fixed width; a zero hour comes
            // out as "00".
            if (secondValue < 10) {
                seconds = "0" + secondValue;
            }
            if (minuteValue < 10) {
                minutes = "0" + minuteValue;
            }
            if (hourValue == 0)
                hours = "00";
            else if (hourValue < 10) {
                hours = "0" + hourValue;
            }
            // Keeps the saved seconds in step with the display, one per tick, so a recreated
            // activity restarts the countdown from about where it was.
            timeToLive--;
            mTimerTextview.setText(hours + "h:" + minutes + "m:" + seconds + "s");

        }

        @Override
        public void onFinish() {
            // Raises CourseTocActivity2's static refresh flag, because the item's state is about
            // to change.
            CourseTocActivity2.sRefreshItemFlag = true;
            mThumbnail.setVisibility(View.VISIBLE);
            mTimerLabel.setVisibility(View.GONE);
            mTimerTextview.setVisibility(View.GONE);
            mPreMessageTextView.setVisibility(View.VISIBLE);
            // Asks the server for the real state instead of assuming the class is live, because
            // the start time may have moved.
            startLiveVideo();
        }
    }

    /**
     * Called from onStart. A fresh Timer and TimerTask are needed on every start: a cancelled
     * Timer cannot schedule again, and a TimerTask can be scheduled only once.
     */
    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 15000ms the TimerTask will run every 15000ms
        timer.schedule(timerTask, 15000, 15000);
    }

    public void stopTimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            // Cancelling drops every pending run. Nulling the field lets onDestroy call this again
            // with no effect.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Builds the task that reports watch time. Each run hands the network call to a new thread and
     * moves any UI action back to the main thread with runOnUiThread.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                new Thread(() -> {

                    inputMap.put("itemId", mItemId);
                    // The reported "15" matches the 15000 ms period, so each run credits the
                    // interval that has just passed.
                    inputMap.put("time", "15");

                    ServiceResponse response = null;

                    try {
                        // If the post throws, response stays null and this interval is not
                        // reported; nothing is retried.
                        response = ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    if (response != null) {

                        // This exact response text means the session token was rejected, so the
                        // user is sent to login and this screen is closed on the UI thread.
                        if (response.getResponse().equals("Auth token do not match")) {
                            runOnUiThread(() -> {
                                Utility.startLoginActivity(LiveClassActivity.this);
                                finish();
                            });
                        }
                    }
                }).start();
            }
        };
    }

    /**
     * Sets up the window, reads the launch state, wires the WebView clients and the download
     * receiver, then picks a screen. The two recording modes return early and skip the camera and
     * microphone request at the end.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_class);
        // Keeps the screen on while watching; onPause clears the flag and onResume adds it back.
        // FLAG_SECURE stops screenshots and screen recording of the window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.live_class_bg_color));
        }
        mWebView = findViewById(R.id.webview);

        Intent intent = getIntent();
        mItemId = intent.getStringExtra("ITEM_ID");
        mCourseId = intent.getStringExtra("COURSE_ID");
        mItemTitle = intent.getStringExtra("ITEM_TITLE");
        // Missing extras default to 0 or false, which leads to the "not yet started" polling
        // screen unless a URL mode applies.
        timeToLive = intent.getLongExtra("TIME_TO_LIVE", 0);
        preLiveMessage = intent.getStringExtra("PRE_LIVE_MESSAGE");
        postLiveMessage = intent.getStringExtra("POST_LIVE_MESSAGE");
        startDate = intent.getStringExtra("START_DATE");
        isLive = intent.getBooleanExtra("IS_LIVE", false);
        isStreamEnded = intent.getBooleanExtra("IS_STREAM_ENDED", false);
        showRecordingInNativePlayer = intent.getBooleanExtra("SHOW_RECORDING2", false);
        if (showRecordingInNativePlayer)
            liveClassId = intent.getStringExtra("RECORDING_ID");
        showRecording = intent.getBooleanExtra("SHOW_RECORDING", false);
        streamUrl = intent.getStringExtra("URL");
        mTimerTextview = findViewById(R.id.timer_text);
        mPreMessageTextView = findViewById(R.id.message_text);
        mTimerLabel = findViewById(R.id.timer_label);
        timerView = findViewById(R.id.timer_view);
        mThumbnail = findViewById(R.id.thumbnail);
        mViewRecordingButton = findViewById(R.id.view_recording_button);
        mViewRecordingContainer = findViewById(R.id.view_recording_container);
        mDownloadIcon = findViewById(R.id.download_recording);
        mDownloadIconParent = findViewById(R.id.download_icon_container);
        mPrefs = SessionUtility.getInstance(this);
        mApp = ApplicationLevel.getInstance();
        // Registered for the whole activity life and unregistered in onDestroy; the receiver
        // ignores broadcasts for any other course or item.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadReceiver, new IntentFilter("PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS"));
        String chatToken = intent.getStringExtra("CHAT_TOKEN");
        // Chat appears only when a non-empty chat token is passed.
        if (chatToken != null && !chatToken.isEmpty()) {
            startChat(chatToken);
        }

        // After recreation the saved flags and remaining seconds take precedence over the launch
        // extras; ids, URL and messages still come from the intent.
        if (savedInstanceState != null) {
            isLive = savedInstanceState.getBoolean(KEY_IS_LIVE);
            isStreamEnded = savedInstanceState.getBoolean(KEY_IS_STREAM_ENDED);
            showRecordingInNativePlayer = savedInstanceState.getBoolean("SHOW_RECORDING2");
            showRecording = savedInstanceState.getBoolean("SHOW_RECORDING");
            timeToLive = savedInstanceState.getLong(KEY_TIME_TO_LIVE);
        }

        // JavaScript, DOM storage and autoplay without a user gesture let the stream page start
        // playing by itself. File access is enabled, and LOAD_NO_CACHE makes every load fetch
        // fresh content.
        WebSettings ws = mWebView.getSettings();
        ws.setDefaultTextEncodingName("UTF-8");
        ws.setPluginState(WebSettings.PluginState.ON_DEMAND);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowFileAccessFromFileURLs(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setDomStorageEnabled(true);
        ws.setAppCacheEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);

        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);


        // Cookies, including third-party ones on Lollipop and later, are accepted so the embedded
        // stream page can keep its own session.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }

        mWebView.setWebChromeClient(new WebChromeClient() {

            // Grants the page every resource it requests. When microphone capture is among them,
            // also asks for the app's RECORD_AUDIO permission if it is not yet held.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
                String[] wantedPermissions = request.getResources();
                for (String permission : wantedPermissions){
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(permission)){
                        askForPermission(request.getOrigin().toString(), Manifest.permission.RECORD_AUDIO, 101);
                    }
                }
            }

            // Called when page video goes fullscreen. If a custom view is already showing, the
            // call exits fullscreen instead of stacking a second view.
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

                if (mCustomView != null) {
                    onHideCustomView();
                    return;
                }
                mCustomView = view;
                // Saves the current UI flags and orientation before changing them so
                // onHideCustomView can restore them.
                mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                mOriginalOrientation = getRequestedOrientation();
                mCustomViewCallback = callback;
                ((FrameLayout) getWindow().getDecorView()).addView(mCustomView, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }

            // Reverses onShowCustomView: removes the view, restores the background, UI flags and
            // orientation, then tells the WebView that fullscreen has ended.
            @Override
            public void onHideCustomView() {
                ((FrameLayout) getWindow().getDecorView()).removeView(mCustomView);
                mCustomView = null;
                getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.live_class_bg_color));
                getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
                setRequestedOrientation(mOriginalOrientation);
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;

            }

        });

        mWebView.setWebViewClient(new WebViewClient() {

            // Used before Lollipop. On later versions the WebView calls the request-based
            // overload, whose default implementation calls this one; the SDK check here keeps a
            // request from being handled twice.
            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // In web-recording mode every request except the index page goes through
                    // loadResourceByUrl so the session parameters are added.
                    if (showRecording && !url.contains("index.html")) {
                        return loadResourceByUrl(url);
                    }
                    // A URL containing "meetingEnded" marks the end of the class. This callback
                    // runs off the main thread, so the screen change is posted to the UI thread.
                    if (url.contains("meetingEnded"))
                        // For API 21 and above the "shouldInterceptRequest(WebView view, WebResourceRequest request)" method will be called whenever redirect from the api happens
                        runOnUiThread(() -> onLiveClassEnded());
                }
                return super.shouldInterceptRequest(view, url);
            }

            @SuppressWarnings("deprecation")
            @TargetApi(21)
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    final String url = request.getUrl().toString();
                    // On Lollipop and later, inline data pages, the index page and anything under
                    // "resources/" also load directly without proxying.
                    if (showRecording && !url.contains("data:text/html") && !url.contains("index.html") && !url.contains("resources/")) {
                        return loadResourceByUrl(url);
                    }
                    if (url.contains("meetingEnded"))
                        runOnUiThread(() -> onLiveClassEnded());


                }

                // The default implementation passes the call to the string overload, which does
                // nothing on these versions because of its SDK check.
                return super.shouldInterceptRequest(view, request);
            }


        });

        // Loads the cover image for the item, with a fallback drawable if the load fails.
        mGlideRequests = GlideApp.with(this);
        mGlideRequests.load("https://lms.example/readerapi/" + "videos/" + mItemId + "/cover")
                .error(R.drawable.bg_course_cover)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mThumbnail);

        // Native-player recording mode: go straight to the ended screen with the view and download
        // controls; the return skips the permission request below.
        if (showRecordingInNativePlayer) {
            onLiveClassEnded();
            return;
        } else if (showRecording) {

            timerView.setVisibility(View.GONE);
            mTimerLabel.setVisibility(View.GONE);
            mTimerTextview.setVisibility(View.GONE);
            mPreMessageTextView.setVisibility(View.GONE);
            mThumbnail.setVisibility(View.GONE);
            mViewRecordingContainer.setVisibility(View.GONE);
            // Web recording: hide every overlay and load the recording page. The early return
            // skips the camera and microphone request.
            mWebView.loadUrl(streamUrl);
            return;
        } else if (timeToLive > 0) {
            mThumbnail.setVisibility(View.VISIBLE);
            timerView.setVisibility(View.VISIBLE);
            mTimerLabel.setVisibility(View.VISIBLE);
            mPreMessageTextView.setVisibility(View.VISIBLE);
            mViewRecordingContainer.setVisibility(View.GONE);

            // 86400 s is one day. For example, timeToLive = 90000 shows the label with the start
            // date and no clock, while 3600 shows the clock starting at "01h:00m:00s".
            if (timeToLive > 86400) {
                mTimerLabel.setText(getString(R.string.live_class_timer_label, startDate));
                mTimerTextview.setVisibility(View.GONE);
            } else {
                mTimerLabel.setText(getString(R.string.time_to_go_live));
                mTimerTextview.setVisibility(View.VISIBLE);
                startGoLiveTimer();
            }
            mPreMessageTextView.setText(preLiveMessage);
        } else if (isLive) {
            timerView.setVisibility(View.GONE);
            mTimerLabel.setVisibility(View.GONE);
            mTimerTextview.setVisibility(View.GONE);
            mPreMessageTextView.setVisibility(View.GONE);
            mThumbnail.setVisibility(View.GONE);
            mViewRecordingContainer.setVisibility(View.GONE);
            mWebView.loadUrl(streamUrl);
        } else if (isStreamEnded) {
            onLiveClassEnded();
        } else {
            mThumbnail.setVisibility(View.VISIBLE);
            timerView.setVisibility(View.VISIBLE);
            mTimerTextview.setVisibility(View.GONE);
            mViewRecordingContainer.setVisibility(View.GONE);
            mTimerLabel.setText("Live Class has not yet started");
            mTimerLabel.setVisibility(View.VISIBLE);
            mPreMessageTextView.setText(preLiveMessage);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Check again whether the class has gone live
                    startLiveVideo();
                }
            }, 5000);
        }

        // Camera and microphone are requested once at start, and only when they are not already
        // granted.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

        if (!Utility.hasPermissions(this, permissions))
            ActivityCompat.requestPermissions(this, permissions, 1);
    }

    /**
     * Asks for confirmation only while the class is live; in every other state back leaves at
     * once.
     */
    @Override
    public void onBackPressed() {
        if (isLive) {
            new AlertDialog.Builder(this).setTitle("Leave Class").setMessage("Do you really want to leave the class.")
                    .setCancelable(true)
                    .setNeutralButton("Yes, leave now", (dialog, id) -> {
                        dialog.dismiss();
                        super.onBackPressed();
                    }).setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.dismiss()).show();
        } else
            super.onBackPressed();
    }

    /**
     * Requests one runtime permission only when it is not already granted. The request code keeps
     * it apart from the start-up request, which uses code 1.
     */
    public void askForPermission(String origin, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Restores the WebView state written by onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    /**
     * Shows the ended screen. In native-player mode it also shows the view and download controls,
     * whose look is driven by the stored download status.
     */
    private void onLiveClassEnded() {
        mThumbnail.setVisibility(View.VISIBLE);
        timerView.setVisibility(View.VISIBLE);
        mTimerTextview.setVisibility(View.GONE);
        mTimerLabel.setText("Live Class has ended");
        mTimerLabel.setVisibility(View.VISIBLE);
        if (showRecordingInNativePlayer) {
            mViewRecordingContainer.setVisibility(View.VISIBLE);
            mDownloadIconParent.setVisibility(View.VISIBLE);
            mPreMessageTextView.setVisibility(View.GONE);

            // Reads the stored status before initDownloader, which needs it to choose the icon and
            // what clicks do.
            status = getDownloadStatusById(mCourseId, mItemId);

            initDownloader();

            // -1 means no progress is known yet. For DOWNLOADING the label then reads
            // "Downloading... -1%" until the first progress broadcast arrives.
            refreshStatus(-1);

        } else {
            mPreMessageTextView.setText(postLiveMessage);
            mViewRecordingContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a status to the icon and label. "" and DOWNLOADED rebuild the controls, QUEUED and NONE
     * show a waiting state, and failure states show a toast and reset the label. Any status not
     * listed leaves the views unchanged.
     */
    private void refreshStatus(int progress) {

        switch (status) {

            case "":
                initDownloader();
                break;

            case "NONE":
                mViewRecordingButton.setText("Starting download...");
                mDownloadIcon.setBackgroundResource(R.drawable.ic_timer_sand_white);
                break;

            case "QUEUED":
                mViewRecordingButton.setText("Starting download...");
                mDownloadIcon.setBackgroundResource(R.drawable.ic_timer_sand_white);
                break;

            case "DOWNLOADING":

                showDownloadInProgress(progress);
                break;

            case "PAUSED":
                mDownloadIcon.setBackgroundResource(R.drawable.exo_icon_play);
                mViewRecordingButton.setText("Download Paused");
                break;

            case "CANCELLED":
                shoToast("Download Cancelled");
                break;

            case "FAILED":
                shoToast(getString(R.string.error_message));
                break;

            case "REMOVED":
                shoToast(getString(R.string.error_message));
                break;
            case "DELETED":
                shoToast(getString(R.string.error_message));
                break;

            case "ERROR":
                shoToast(getString(R.string.error_message));
                break;
            case "PROCESSING":
                mDownloadIcon.setBackgroundResource(android.R.drawable.stat_sys_download);
                // stat_sys_download is an animation list, so its background can be cast to
                // AnimationDrawable and started to animate the icon.
                AnimationDrawable drawable = (AnimationDrawable) mDownloadIcon.getBackground();
                drawable.start();
                mViewRecordingButton.setText("Processing... ");
                break;

            case "DOWNLOADED":
                initDownloader();
                break;

        }
    }

    /**
     * Resets the icon and label to the idle "View Recording" look before showing the message.
     */
    private void shoToast(String message) {
        mDownloadIcon.setBackgroundResource(R.drawable.stat_sys_download_anim0);
        mViewRecordingButton.setText("View Recording");
        Toast.makeText(LiveClassActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the icon and both click handlers from the current status. An empty status means nothing
     * is downloaded, and any other value shows the completed icon. Both controls are enabled again
     * here after showDownloadInProgress disabled them.
     */
    private void initDownloader() {
        if (status.isEmpty())
            mDownloadIcon.setBackgroundResource(R.drawable.stat_sys_download_anim0);
        else
            mDownloadIcon.setBackgroundResource(R.drawable.ic_stat_download_complete);

        mDownloadIcon.setEnabled(true);

        mViewRecordingButton.setEnabled(true);
        mViewRecordingButton.setText("View Recording");
        mViewRecordingButton.setOnClickListener(v -> {

            // With no download the recording is streamed after a server lookup; with DOWNLOADED
            // the local copy is played. Any other status does nothing on click.
            if (status.isEmpty())
                playRecordingInNativePlayer();
            else if (status.equals("DOWNLOADED")) {
                // The base path comes from preferences, with DownloadUtils' default when that is
                // empty, followed by user id and course id. For example, base "/b", user "u" and
                // course "c" give "/b/u/c".
                String downloadPath = mPrefs.getDownloadedBooksBasePath("");
                if (downloadPath.isEmpty()) {
                    downloadPath = DownloadUtils.getBasePath(this);
                    downloadPath = downloadPath + "/" + mApp.getUserId_2() + "/" + mCourseId;
                } else {
                    downloadPath = downloadPath + "/" + mApp.getUserId_2() + "/" + mCourseId;
                }

                // The decrypt manager for this course and path finds the recording's index file,
                // and startVideoPlayer shows an error toast if it returns null.
                CourseDecryptManager decryptManager = CourseDecryptManager.getInstance(mCourseId, downloadPath);

                startVideoPlayer(decryptManager.getVideoIndexFilePath(liveClassId), true);
            }
        });

        mDownloadIcon.setOnClickListener(v -> {
            // The icon starts a download when nothing is stored and offers deletion when the
            // download is complete; other statuses ignore the tap.
            switch (status) {

                case "":
                    startDownload();
                    break;

                case "DOWNLOADED":
                    showOnItemDeleteALert();
                    break;

            }
        });
    }

    /**
     * Asks for confirmation, then removes the recording id from the downloaded list, the files on
     * disk and the JSON entry. It resets the controls and reads the status again so later clicks
     * follow the new entry.
     */
    private void showOnItemDeleteALert() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.delete_item_label))
                .setMessage(getString(R.string.delete_course_item_alert))
                .setCancelable(true)
                .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        mPrefs.removeVideoFromDownloadedVideoIdList(liveClassId);

                        DownloadUtils.deleteItemOnFileSystem(mCourseId, mItemId, LiveClassActivity.this);

                        DownloadUtils.removeItemFromLiveClassDownloadJson(mPrefs, mCourseId, mItemId);

                        mDownloadIcon.setBackgroundResource(R.drawable.stat_sys_download_anim0);
                        mViewRecordingButton.setText("View Recording");

                        status = getDownloadStatusById(mCourseId, mItemId);

                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Writes a NONE entry with progress -1 before starting the service, so the stored status
     * already shows a pending download. The service receives the item folder
     * (base/user/course/item) and a download URL that carries the device, org, user and auth token
     * as query parameters.
     */
    private void startDownload() {

        DownloadUtils.updateLiveClassDownloadJson(mPrefs, mCourseId, mItemId, "NONE", -1);

        String coursePath = DownloadUtils.getBasePath(this);
        coursePath = coursePath + "/" + mApp.getUserId_2() + "/" + mCourseId;

        coursePath = coursePath + "/" + mItemId;

        String downloadUrl = "https://lms.example/readerapi/" + "courses" + File.separator + mCourseId + File.separator + "videos"
                + File.separator + mItemId + "/download/v1?deviceId=" + Utility.getDeviceId(this) +
                "&orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId() + "&mobile=mobile&apiVersion=2";

        // Along with the download data, the intent carries this screen's own launch extras under
        // the same keys onCreate reads.
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("COURSE_ID", mCourseId);
        intent.putExtra("ITEM_ID", mItemId);
        intent.putExtra("COURSE_PATH", coursePath);
        intent.putExtra("DOWNLOAD_URL", downloadUrl);
        intent.putExtra("URL", streamUrl);
        intent.putExtra("COURSE_TYPE", "normal");
        intent.putExtra("ITEM_TITLE", mItemTitle);
        intent.putExtra("TIME_TO_LIVE", timeToLive);
        intent.putExtra("IS_LIVE", isLive);
        intent.putExtra("SHOW_RECORDING", showRecording);
        intent.putExtra("SHOW_RECORDING2", showRecordingInNativePlayer);
        intent.putExtra("RECORDING_ID", liveClassId);
        intent.putExtra("IS_STREAM_ENDED", isStreamEnded);
        intent.putExtra("PRE_LIVE_MESSAGE", preLiveMessage);
        intent.putExtra("POST_LIVE_MESSAGE", postLiveMessage);
        intent.putExtra("START_DATE", startDate);
        intent.putExtra("ITEM_TYPE", "liveclass");
        startService(intent);
    }

    /**
     * Shows an animated icon and a percentage, and disables both controls so no second download or
     * playback can start until initDownloader enables them again.
     */
    private void showDownloadInProgress(int progress) {
        mDownloadIcon.setBackgroundResource(android.R.drawable.stat_sys_download);
        AnimationDrawable drawable = (AnimationDrawable) mDownloadIcon.getBackground();
        drawable.start();
        mViewRecordingButton.setText("Downloading... " + progress + "%");
        mViewRecordingButton.setEnabled(false);
        mDownloadIcon.setEnabled(false);
    }

    /**
     * timeToLive is in seconds, so it is scaled to milliseconds, and the countdown ticks once a
     * second.
     */
    private void startGoLiveTimer() {
        countDownTimer = new LiveClassTimer(timeToLive * 1000, 1000);
        countDownTimer.start();
    }

    /**
     * Fetches platform requests itself with the session appended as query parameters: "?" starts
     * the query when the URL has none, otherwise "&" extends it. Requests to any other host get
     * null, and the WebView then loads them normally.
     */
    private WebResourceResponse loadResourceByUrl(String url) {

        String finalUrl = null;

        // Removing "/readerapi" gives the site root, so requests to the same host outside the API
        // path are proxied too.
        String domainUrl = "https://lms.example/readerapi/".replace("/readerapi", "");

        // Only requests to the platform's own hosts get the session parameters appended
        if (url.startsWith("https://lms.example/readerapi/") ||
                url.startsWith(domainUrl)) {

            if (url.contains("?"))
                finalUrl = url + "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
            else
                finalUrl = url + "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
        } else {
            return null;
        }
        InputStream inputStream = null;

        try {
            URL url2 = new URL(finalUrl);
            // If opening the stream throws, the response is still built with a null stream.
            inputStream = ApiClient.doGetInputStream(url2);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The MIME type is taken from the final URL so the WebView treats scripts, styles and
        // media correctly.
        return new WebResourceResponse(Utility.getMimeType(finalUrl),
                "UTF-8", inputStream);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves like back, including the leave-class confirmation while
        // live.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView state together with the remaining seconds and the four mode flags that
        // onCreate reads back.
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
        outState.putLong(KEY_TIME_TO_LIVE, timeToLive);
        outState.putBoolean(KEY_IS_LIVE, isLive);
        outState.putBoolean("SHOW_RECORDING", showRecording);
        outState.putBoolean("SHOW_RECORDING2", showRecordingInNativePlayer);
        outState.putBoolean(KEY_IS_STREAM_ENDED, isStreamEnded);

    }

    /**
     * Streams a recording that is not downloaded. In the background it fetches the recording
     * metadata and returns one of these result strings: "true", "false", "no_internet", the auth
     * text, "underProcess" or "not_completed". onPostExecute handles the first four, so the last
     * two leave the screen unchanged.
     */
    private void playRecordingInNativePlayer() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                if (Utility.isInternetConnected(LiveClassActivity.this)) {

                    ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    HashMap<String, String> inputMap = new HashMap<>();

                    try {
                        serviceResponse = ApiClient.doGetRequest("courses/" + mCourseId + "/liveclasses/"
                                + mItemId + "/videos/" + liveClassId + "/get", inputMap, true);
                    } catch (IllegalStateException ie) {
                        ie.printStackTrace();
                        return "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    // This exact text means the session token was rejected; onPostExecute sends
                    // the user to login.
                    if (serviceResponse.getResponse().equals("Auth token do not match"))
                        return "Auth token do not match";

                    else if (serviceResponse.getStatusCode() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                            jsonObject = jsonObject.getJSONObject("galridex:resource");
                            boolean underProcess = jsonObject.optBoolean("galridex:underProcess", false);
                            if (underProcess)
                                return "underProcess";
                            else {
                                // A missing completed flag counts as completed, so only an
                                // explicit false stops playback.
                                boolean completed = jsonObject.optBoolean("galridex:completed", true);
                                if (completed) {
                                    showRecordingInNativePlayer = true;
                                    videoDescription = jsonObject.optString("galridex:description", "");
                                    // Builds the HLS playlist URL with the session parameters and
                                    // stores it in the uri field, which onPostExecute hands to the
                                    // player.
                                    uri = Uri.parse("https://lms.example/readerapi/" + "courses/" + mCourseId +
                                            "/liveclasses/" + mItemId + "/videos/" + liveClassId +
                                            "/index.m3u8?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() +
                                            "&mobile" + "=" + "mobile");

                                    return "true";
                                }
                                return "not_completed";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return "false";
                        }
                    } else {
                        return "false";
                    }

                } else {
                    return "no_internet";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Skips all UI work if the user has already left the screen.
                if (isFinishing()) return;

                if (result.equals("Auth token do not match")) {
                    cancel(true);
                    Utility.startLoginActivity(LiveClassActivity.this);
                    finish();
                } else if (result.equals("false")) {
                    Toast.makeText(LiveClassActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                } else if (result.equals("no_internet")) {
                    Toast.makeText(LiveClassActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                } else if (result.equals("true")) {
                    // Streamed playback passes false for the download flags and for discussion,
                    // unlike startVideoPlayer, which plays the local copy.
                    Intent intent = new Intent(LiveClassActivity.this, VideoPlayerActivity2.class);
                    intent.setData(uri);
                    intent.putExtra("IS_ITEM_DOWNLOADED", false);
                    intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                    intent.putExtra("IS_DOWNLOADED", false);
                    intent.putExtra("IS_COMPLETED", false);
                    intent.putExtra("COURSE_ID", mCourseId);
                    intent.putExtra("COURSE_TYPE", "normal");
                    intent.putExtra("SEEK_TO", 0L);
                    intent.putExtra("ITEM_TITLE", mItemTitle);
                    intent.putExtra("IS_SAMPLE", false);
                    intent.putExtra("ALLOW_DISCUSSION", false);
                    intent.putExtra("ITEM_DESCRIPTION", videoDescription);
                    intent.putExtra("ITEM_ID", liveClassId).setAction("com.google.android.exoplayer.demo.action.VIEW");
                    startActivity(intent);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Written by playRecordingInNativePlayer's background task. videoDescription stays null if
     * that task never succeeded, so local playback may pass null as the description.
     */
    String videoDescription;
    Uri uri;

    /**
     * Fetches the live class state. secondsTillLive and url come from the top-level object, and
     * the messages and flags come from the resource object. The fields it overwrites are the same
     * ones onSaveInstanceState stores.
     */
    private void startLiveVideo() {
        new AsyncTask<Void, Void, String>() {

            private String errorMessage;

            @Override
            protected String doInBackground(Void... params) {

                if (Utility.isInternetConnected(LiveClassActivity.this)) {

                    ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    HashMap<String, String> inputMap = new HashMap<>();

                    try {
                        serviceResponse = ApiClient.doGetRequest("v1/courses/" + mCourseId + "/liveclasses/" + mItemId + "/get", inputMap, true);
                    } catch (IllegalStateException ie) {
                        ie.printStackTrace();
                        return "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    if (serviceResponse.getResponse().equals("Auth token do not match"))
                        return "Auth token do not match";

                    else if (serviceResponse.getStatusCode() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                            JSONObject resourceObject = jsonObject.getJSONObject("galridex:resource");
                            timeToLive = jsonObject.optLong("secondsTillLive", 0);
                            streamUrl = jsonObject.optString("url", "");
                            preLiveMessage = resourceObject.optString("galridex:preClassMessage", "");
                            postLiveMessage = resourceObject.optString("galridex:postClassMessage", "");
                            isLive = resourceObject.optBoolean("galridex:isLive", false);
                            // errorMessage falls back to a default text when the server sends no
                            // error, so the label always has something to show.
                            errorMessage = resourceObject.optString("error", "Live Class has not yet started.");
                            isStreamEnded = resourceObject.optBoolean("galridex:streamEnded", false);
                            return "true";
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return "false";
                        }
                    } else {
                        return "false";
                    }

                } else {
                    return "no_internet";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (isFinishing()) return;

                if (result.equals("Auth token do not match")) {
                    cancel(true);
                    Utility.startLoginActivity(LiveClassActivity.this);
                    finish();
                } else if (result.equals("false")) {
                    Toast.makeText(LiveClassActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                } else if (result.equals("no_internet")) {
                    Toast.makeText(LiveClassActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                } else if (result.equals("true")) {
                    // Live takes precedence over ended, and ended over waiting. Each waiting
                    // result schedules the next check in 5 s; the isFinishing guard above ends
                    // this loop once the activity is closing.
                    if (isLive) {
                        CourseTocActivity2.sRefreshItemFlag = true;
                        timerView.setVisibility(View.GONE);
                        mTimerLabel.setVisibility(View.GONE);
                        mTimerTextview.setVisibility(View.GONE);
                        mPreMessageTextView.setVisibility(View.GONE);
                        mThumbnail.setVisibility(View.GONE);
                        mWebView.loadUrl(streamUrl);
                    } else if (isStreamEnded) {
                        CourseTocActivity2.sRefreshItemFlag = true;
                        mThumbnail.setVisibility(View.VISIBLE);
                        timerView.setVisibility(View.VISIBLE);
                        mTimerTextview.setVisibility(View.GONE);
                        mTimerLabel.setText("Live Class has ended");
                        mTimerLabel.setVisibility(View.VISIBLE);
                        mPreMessageTextView.setText(postLiveMessage);
                    } else {
                        mThumbnail.setVisibility(View.VISIBLE);
                        timerView.setVisibility(View.VISIBLE);
                        mTimerTextview.setVisibility(View.GONE);
                        if (errorMessage != null && !errorMessage.isEmpty())
                            mTimerLabel.setText(errorMessage);
                        else
                            mTimerLabel.setText("Live Class has not yet started.");
                        mTimerLabel.setVisibility(View.VISIBLE);
                        mPreMessageTextView.setText(preLiveMessage);
                        new Handler().postDelayed(() -> {
                            // Check again whether the class has gone live
                            startLiveVideo();
                        }, 5000);
                    }

                }
            }
        }.execute(null, null, null);
    }

    /**
     * Starts watch-time reporting every time the activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        startTimer();
    }

    /**
     * Replacing the stream with the local loading page stops its sound and video while paused;
     * onResume loads streamUrl again. Native-player mode has no stream in the WebView, so it
     * returns early.
     */
    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (showRecordingInNativePlayer) return;
        if (isLive || showRecording)
            mWebView.loadUrl("file:///android_asset/loading.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (showRecordingInNativePlayer) return;
        if (isLive || showRecording)
            mWebView.loadUrl(streamUrl);
    }

    /**
     * Stops watch-time reporting when the activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopTimerTask();
    }

    /** The class's chat below it: the chat fragment for this class's item, and the input that sends to it. */
    private void startChat(String chatToken) {
        findViewById(R.id.chat_container).setVisibility(View.VISIBLE);
        // After recreation the fragment manager brings back the existing fragment, so a new one
        // with arguments is created only when none is present. The listener is set in both cases
        // because the activity instance is new.
        ChatFragment chat = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.chat_frame);
        if (chat == null) {
            chat = new ChatFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_ID", mItemId);
            args.putString("ITEM_TITLE", mItemTitle);
            args.putString("FNAME", mPrefs.getUserInfoByStringKey("fname"));
            args.putString("CHAT_TOKEN", chatToken);
            chat.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.chat_frame, chat).commit();
        }
        chat.setChatListener(this);
        final ChatFragment room = chat;
        final TextView input = findViewById(R.id.chat_input);
        findViewById(R.id.chat_send).setOnClickListener(view -> {
            // Sends the trimmed input text to the chat fragment and clears the field.
            room.insertNewMessage(input.getText().toString().trim());
            input.setText("");
        });
    }

    @Override
    public void disableChatByAdmin(boolean isLiveChat) {
        // True shows the chat input row and false hides it.
        findViewById(R.id.chat_input_container).setVisibility(isLiveChat ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateBlockedUserView(boolean isBlocked) {
        // Blocked users keep the chat visible, but the input is disabled and shows a blocked hint.
        TextView input = findViewById(R.id.chat_input);
        input.setEnabled(!isBlocked);
        input.setHint(isBlocked ? R.string.chat_blocked_hint : R.string.enter_chat_hint);
    }

    /**
     * Stops watch-time reporting, cancels the countdown so onFinish cannot run after destruction,
     * and unregisters the download receiver added in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopTimerTask();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadReceiver);
    }

    /**
     * Looks up the status under the key "courseId-itemId", for example "c9-42". An empty store, a
     * missing key or malformed JSON all give "". The parameters hide the fields of the same name.
     */
    private String getDownloadStatusById(String mCourseId, String mItemId) {

        String json = mPrefs.getLiveClassDownloadJson();
        if (json.isEmpty()) return "";
        try {
            JSONObject jsonObject = new JSONObject(json);

            String key = mCourseId + "-" + mItemId;
            if (jsonObject.has(key)) {
                return jsonObject.getJSONObject(key).getString("status");
            }
            return "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Plays the decrypted local copy. Unlike streamed playback it marks the item as downloaded and
     * downloadable, allows discussion, passes the watermark flag and uses the item id as ITEM_ID.
     */
    private void startVideoPlayer(Uri uri, boolean allowWaterMark) {

        if (uri == null) {
            Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, VideoPlayerActivity2.class);
        intent.setData(uri);
        intent.putExtra("IS_ITEM_DOWNLOADED", true);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", true);
        intent.putExtra("IS_DOWNLOADED", false);
        intent.putExtra("IS_COMPLETED", false);
        intent.putExtra("COURSE_ID", mCourseId);
        intent.putExtra("COURSE_TYPE", "normal");
        intent.putExtra("SEEK_TO", 0L);
        intent.putExtra("ITEM_TITLE", mItemTitle);
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("ALLOW_DISCUSSION", true);
        intent.putExtra("ITEM_DESCRIPTION", videoDescription);
        intent.putExtra("ALLOW_WATER_MARK", allowWaterMark);
        intent.putExtra("ITEM_ID", mItemId).setAction("com.google.android.exoplayer.demo.action.VIEW");
        startActivity(intent);
    }

    /**
     * Receives download progress for any item, but acts only when the course and item ids match
     * this screen. The local variables hide the fields, so the activity's own values are read
     * through LiveClassActivity.this.
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String mCourseId = intent.getStringExtra("COURSE_ID");
            String mItemId = intent.getStringExtra("ITEM_ID");

            if (LiveClassActivity.this.mCourseId.equals(mCourseId) && LiveClassActivity.this.mItemId.equals(mItemId)) {

                long downloadId = intent.getIntExtra("DOWNLOAD_ID", -1);
                // Progress defaults to 0 when absent. The broadcast's status replaces the field
                // before refreshStatus redraws the controls.
                int progress = intent.getIntExtra("PROGRESS", 0);
                status = intent.getStringExtra("STATUS");

                refreshStatus(progress);
            }
        }
    };

}
