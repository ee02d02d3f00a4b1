/*
 * Drives a Zoom live class screen through three states, ended, counting down and ready, and
 * updateUi picks one from timeToLive, isStreamEnded and mJoinUrl. Those fields come from the
 * intent, then from saved state, and later from checkLiveStatus. checkLiveStatus is started by the
 * countdown's onFinish or by the poll runnable. When its request succeeds it overwrites the fields
 * and calls showMeetingInfo and updateUi again, so polling loops until the class has a join link
 * or ends. Separately, a java.util.Timer started in onStart and cancelled in onStop posts
 * attendance from its own thread, but only while the class is live.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live class held as a Zoom meeting. Before the start it shows a countdown (or the start date when
 * more than a day is left) and the pre-class message, then asks the server again whether the class
 * has started. Once it can be joined, the Join button hands the Zoom join URL to whatever app
 * handles it (the Zoom app or a browser); without such an app the URL opens in this screen's
 * WebView. The meeting id and password are shown for joining by hand. An ended class shows the
 * post-class message. While the screen is visible, time is reported every 15 seconds.
 */
public class ZoomLiveClassActivity extends AppCompatActivity {

    /**
     * Only these three values survive recreation; every other field is read again from the intent
     * in onCreate.
     */
    private static final String KEY_TIME_TO_LIVE = "time_to_live";
    private static final String KEY_IS_STREAM_ENDED = "is_stream_ended";
    private static final String KEY_URL = "zoom_url";

    private TextView mTimerTextview;
    private TextView mTimerLabel;
    private TextView mMessageTextView;
    private TextView mMeetingInfoTextView;
    private LinearLayout mTimerView;
    private ImageView mThumbnail;
    private Button mJoinButton;
    private WebView mWebView;

    private String mJoinUrl = "";
    private String mCourseId = "";
    private String mCourseType = "";
    private String mItemId = "";
    private String mItemTitle = "";
    /**
     * Seconds left until the class goes live; 0 or less means live. LiveClassTimer lowers it each
     * tick and checkLiveStatus replaces it with the server's value.
     */
    private long timeToLive = 0;
    private boolean isStreamEnded = false;
    /**
     * True only while the join URL is loaded in this screen's WebView; it makes back ask for
     * confirmation and makes the ended state blank the WebView.
     */
    private boolean isJoinedInApp = false;
    private String preLiveMessage = "";
    private String postLiveMessage = "";
    private String startDate = "";
    private String mMeetingId = "";
    private String mPassword = "";

    private CountDownTimer countDownTimer;
    /**
     * Created while the activity is constructed on the main thread, so the poll runnable runs
     * there and may touch views.
     */
    private Handler mPollHandler = new Handler();
    private Timer timer;
    /**
     * Reused for every attendance post; the same two keys are overwritten each time.
     */
    private Map<String, String> inputMap = new HashMap<>();

    /**
     * A single instance, so schedulePoll can remove the pending post before adding one and at most
     * one poll is queued.
     */
    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            checkLiveStatus();
        }
    };

    private class LiveClassTimer extends CountDownTimer {

        private LiveClassTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: 3,723,500 ms gives 3723 s, so 3 s, 62 % 60 = 2 min and 1 h, shown as
            // "01h:02m:03s". Whole days are dropped, and updateUi starts this timer only when at
            // most 86400 s remain.
            int secondValue = (int) (millisUntilFinished / 1000) % 60;
            int minuteValue = (int) ((millisUntilFinished / (1000 * 60)) % 60);
            int hourValue = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
            // Keeps the remaining seconds current so onSaveInstanceState stores them and a
            // recreated screen resumes from there instead of the intent's value.
            timeToLive = millisUntilFinished / 1000;
            mTimerTextview.setText(String.format("%02dh:%02dm:%02ds", hourValue, minuteValue, secondValue));
        }

        @Override
        public void onFinish() {
            // Zero also lets the attendance task start reporting, since it skips while timeToLive
            // is above 0.
            timeToLive = 0;
            CourseTocActivity2.sRefreshItemFlag = true;
            mTimerTextview.setVisibility(View.GONE);
            // Fetches fresh state instead of calling updateUi directly, which would show the ready
            // state with whatever join URL the intent carried.
            checkLiveStatus();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_live_class);
        // FLAG_SECURE keeps the screen out of screenshots and the recents preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.live_class_bg_color));
        }

        Intent intent = getIntent();
        // Missing extras come back as null; the join URL, meeting id and password are null-checked
        // where used.
        mJoinUrl = intent.getStringExtra("URL");
        mCourseId = intent.getStringExtra("COURSE_ID");
        mCourseType = intent.getStringExtra("COURSE_TYPE");
        mItemTitle = intent.getStringExtra("ITEM_TITLE");
        mItemId = intent.getStringExtra("ITEM_ID");
        timeToLive = intent.getLongExtra("TIME_TO_LIVE", 0);
        isStreamEnded = intent.getBooleanExtra("IS_STREAM_ENDED", false);
        preLiveMessage = intent.getStringExtra("PRE_LIVE_MESSAGE");
        postLiveMessage = intent.getStringExtra("POST_LIVE_MESSAGE");
        startDate = intent.getStringExtra("START_DATE");
        mMeetingId = intent.getStringExtra("ZOOM_MEETING_ID");
        mPassword = intent.getStringExtra("ZOOM_PASSWORD");

        // Saved values win over the intent, so rotating the screen keeps the countdown's progress
        // and a join URL fetched from the server.
        if (savedInstanceState != null) {
            timeToLive = savedInstanceState.getLong(KEY_TIME_TO_LIVE, timeToLive);
            isStreamEnded = savedInstanceState.getBoolean(KEY_IS_STREAM_ENDED, isStreamEnded);
            mJoinUrl = savedInstanceState.getString(KEY_URL, mJoinUrl);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(mItemTitle);
        }

        mTimerTextview = findViewById(R.id.timer_text);
        mMessageTextView = findViewById(R.id.message_text);
        mTimerLabel = findViewById(R.id.timer_label);
        mTimerView = findViewById(R.id.timer_view);
        mThumbnail = findViewById(R.id.thumbnail);
        mMeetingInfoTextView = findViewById(R.id.meeting_info_text);
        mJoinButton = findViewById(R.id.join_button);
        mWebView = findViewById(R.id.webview);

        // JavaScript, DOM storage and gesture-free media playback are what the meeting's web
        // client needs to run inside the WebView.
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps navigation inside this WebView instead of handing pages to a
        // browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The meeting page asks for camera and microphone like the web live class.
                request.grant(request.getResources());
            }
        });

        mJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinMeeting();
            }
        });

        // If the cover fails to load, the bundled default cover is shown instead.
        GlideApp.with(this).load("https://lms.example/readerapi/" + "videos/" + mItemId + "/cover")
                .error(R.drawable.bg_course_cover)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mThumbnail);

        // Must come before updateUi: the ended state hides the meeting info, and reversing the
        // order would show it again for an ended class.
        showMeetingInfo();
        updateUi();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Zoom live class");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    /**
     * Shows the state the fields describe: ended, counting down, or ready to join.
     */
    private void updateUi() {
        // Ended is checked first, so an ended class never shows a countdown whatever timeToLive
        // holds. Example: 90000 s shows the start date and polls in 60 s, 3600 s counts down, and
        // 0 shows the ready state.
        if (isStreamEnded) {
            onLiveClassEnded();
        } else if (timeToLive > 0) {
            mThumbnail.setVisibility(View.VISIBLE);
            mTimerView.setVisibility(View.VISIBLE);
            mTimerLabel.setVisibility(View.VISIBLE);
            mMessageTextView.setVisibility(View.VISIBLE);
            mMessageTextView.setText(preLiveMessage);
            mJoinButton.setVisibility(View.GONE);
            // 86400 seconds is one day.
            if (timeToLive > 86400) {
                mTimerLabel.setText(getString(R.string.live_class_timer_label, startDate));
                mTimerTextview.setVisibility(View.GONE);
                // More than a day away: ask again later instead of counting down every second.
                schedulePoll(60000);
            } else {
                mTimerLabel.setText(getString(R.string.time_to_go_live));
                mTimerTextview.setVisibility(View.VISIBLE);
                startGoLiveTimer();
            }
        } else {
            onLiveClassReady();
        }
    }

    private void onLiveClassReady() {
        mThumbnail.setVisibility(View.VISIBLE);
        mTimerView.setVisibility(View.VISIBLE);
        mTimerTextview.setVisibility(View.GONE);
        mTimerLabel.setVisibility(View.VISIBLE);
        mTimerLabel.setText(getString(R.string.live_now));
        mMessageTextView.setText(preLiveMessage);
        // The meeting id and password text is left as showMeetingInfo set it.
        if (mJoinUrl != null && !mJoinUrl.isEmpty()) {
            mJoinButton.setVisibility(View.VISIBLE);
        } else {
            // No join link yet: the host has not opened the meeting, so ask again shortly.
            mJoinButton.setVisibility(View.GONE);
            mTimerLabel.setText(getString(R.string.live_class_not_started_msg));
            // checkLiveStatus calls updateUi again, so this repeats every 5 s until the server
            // returns a join URL or the class ends.
            schedulePoll(5000);
        }
    }

    private void onLiveClassEnded() {
        // The countdown is not cancelled here; only pending status checks stop.
        stopPolling();
        mThumbnail.setVisibility(View.VISIBLE);
        mTimerView.setVisibility(View.VISIBLE);
        mTimerTextview.setVisibility(View.GONE);
        mTimerLabel.setText(getString(R.string.live_class_ended_msg));
        mTimerLabel.setVisibility(View.VISIBLE);
        mMessageTextView.setVisibility(View.VISIBLE);
        mMessageTextView.setText(postLiveMessage);
        mJoinButton.setVisibility(View.GONE);
        mMeetingInfoTextView.setVisibility(View.GONE);
        // Loading a blank page stops the meeting's audio and video before the WebView is hidden.
        if (isJoinedInApp) {
            isJoinedInApp = false;
            mWebView.loadUrl("about:blank");
            mWebView.setVisibility(View.GONE);
        }
    }

    /**
     * Example: id "123" with an empty password gives only the id line; with both, the id line, a
     * newline, then the password line; with neither, the text view is hidden.
     */
    private void showMeetingInfo() {
        StringBuilder info = new StringBuilder();
        if (mMeetingId != null && !mMeetingId.isEmpty()) {
            info.append(getString(R.string.zoom_meeting_id_label, mMeetingId));
        }
        if (mPassword != null && !mPassword.isEmpty()) {
            if (info.length() > 0) info.append("\n");
            info.append(getString(R.string.zoom_password_label, mPassword));
        }
        if (info.length() > 0) {
            mMeetingInfoTextView.setText(info.toString());
            mMeetingInfoTextView.setVisibility(View.VISIBLE);
        } else {
            mMeetingInfoTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The join URL goes to the Zoom app or a browser; when nothing on the device can open it, the
     * meeting's web client opens inside this screen.
     */
    private void joinMeeting() {
        if (mJoinUrl == null || mJoinUrl.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        CourseTocActivity2.sRefreshItemFlag = true;
        // startActivity throws ActivityNotFoundException when no installed app handles the URL,
        // which triggers the in-screen fallback below.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mJoinUrl));
        try {
            startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            // From here, back asks for confirmation and an ended class clears the WebView.
            isJoinedInApp = true;
            mThumbnail.setVisibility(View.GONE);
            mTimerView.setVisibility(View.GONE);
            mJoinButton.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadUrl(mJoinUrl);
        }
    }

    /**
     * Cancelling first keeps only one countdown ticking when updateUi runs again after a poll.
     */
    private void startGoLiveTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // timeToLive is in seconds; the timer needs milliseconds and ticks once a second.
        countDownTimer = new LiveClassTimer(timeToLive * 1000, 1000);
        countDownTimer.start();
    }

    /**
     * Removing first means repeated calls leave one pending check, at the latest delay.
     */
    private void schedulePoll(long delay) {
        mPollHandler.removeCallbacks(mPollRunnable);
        mPollHandler.postDelayed(mPollRunnable, delay);
    }

    private void stopPolling() {
        mPollHandler.removeCallbacks(mPollRunnable);
    }

    /**
     * Asks the server for the class again and refreshes the join link, the messages and the
     * state.
     */
    private void checkLiveStatus() {
        // doInBackground runs on a worker thread and returns one of "no_internet", "false", "Auth
        // token do not match" or "true"; onPostExecute acts on that code on the main thread.
        new AsyncTask<Void, Void, String>() {

            private String errorMessage = "";

            @Override
            protected String doInBackground(Void... params) {
                if (!Utility.isInternetConnected(ZoomLiveClassActivity.this)) {
                    return "no_internet";
                }
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap<String, String> queryMap = new HashMap<>();
                try {
                    // Any exception from the request counts as a failure, which onPostExecute
                    // answers with a retry in 5 s.
                    serviceResponse = ApiClient.doGetRequest("v1/courses/" + mCourseId + "/liveclasses/" + mItemId + "/get", queryMap, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }

                // Checked before the status code, so an expired session goes to login whatever
                // code came back.
                if ("Auth token do not match".equals(serviceResponse.getResponse())) {
                    return "Auth token do not match";
                }
                if (serviceResponse.getStatusCode() != 200) {
                    return "false";
                }
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    JSONObject resource = jsonObject.getJSONObject("galridex:resource");
                    // secondsTillLive is read from the top level and the rest from the resource
                    // object. A missing secondsTillLive means 0, which is live. The other
                    // optString calls fall back to the current value, so absent keys keep earlier
                    // data.
                    timeToLive = jsonObject.optLong("secondsTillLive", 0);
                    isStreamEnded = resource.optBoolean("galridex:streamEnded", false);
                    preLiveMessage = resource.optString("galridex:preClassMessage", preLiveMessage);
                    postLiveMessage = resource.optString("galridex:postClassMessage", postLiveMessage);
                    mJoinUrl = resource.optString("galridex:zoomJoinUrl", mJoinUrl);
                    mMeetingId = resource.optString("galridex:zoomMeetingId", mMeetingId);
                    mPassword = resource.optString("galridex:zoomPassword", mPassword);
                    errorMessage = resource.optString("error", "");
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The result can arrive after the screen has closed; views must not be touched
                // then.
                if (isFinishing() || isDestroyed()) return;
                if (result.equals("Auth token do not match")) {
                    Utility.startLoginActivity(ZoomLiveClassActivity.this);
                    finish();
                } else if (result.equals("true")) {
                    showMeetingInfo();
                    updateUi();
                    // Only in the ready state without a join link does the server's error text
                    // replace the "not started" label that updateUi just set.
                    if (!isStreamEnded && timeToLive <= 0 && (mJoinUrl == null || mJoinUrl.isEmpty())
                            && errorMessage != null && !errorMessage.isEmpty()) {
                        mTimerLabel.setText(errorMessage);
                    }
                } else {
                    if (result.equals("no_internet")) {
                        Toast.makeText(ZoomLiveClassActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ZoomLiveClassActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    }
                    // Any failure, including no connection, retries after 5 s.
                    schedulePoll(5000);
                }
            }
        }.execute();
    }

    /**
     * Reports 15 seconds of attendance every 15 seconds while the screen is started, like the web
     * live class.
     */
    private void startTimer() {
        // Stopping first prevents a second Timer if onStart runs again without onStop.
        stopTimerTask();
        timer = new Timer();
        // The first report goes out after 15 s, then one every 15 s, each on the Timer's own
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reads fields the main thread writes; reporting happens only while the class is
                // live, not before it or after it ends.
                if (isStreamEnded || timeToLive > 0) return;
                inputMap.put("itemId", mItemId);
                // "15" matches the 15000 ms period, so each run reports the time that has passed
                // since the last.
                inputMap.put("time", "15");
                ServiceResponse response = null;
                try {
                    response = ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (response != null && "Auth token do not match".equals(response.getResponse())) {
                    // This runs on the Timer's thread, so the login redirect and finish are moved
                    // to the main thread.
                    runOnUiThread(() -> {
                        Utility.startLoginActivity(ZoomLiveClassActivity.this);
                        finish();
                    });
                }
            }
        }, 15000, 15000);
    }

    private void stopTimerTask() {
        if (timer != null) {
            timer.cancel();
            // Nulling lets a later startTimer or onDestroy skip a cancelled timer.
            timer = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        startTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTimerTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keep-screen-on is held only while in the foreground; onPause clears it and onResume adds
        // it back.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        // Stops every source of later callbacks, the attendance Timer, pending polls and the
        // countdown, before the WebView is destroyed, so none of them touches it afterwards.
        stopTimerTask();
        stopPolling();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        mWebView.destroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same three values onCreate restores.
        outState.putLong(KEY_TIME_TO_LIVE, timeToLive);
        outState.putBoolean(KEY_IS_STREAM_ENDED, isStreamEnded);
        outState.putString(KEY_URL, mJoinUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow goes through onBackPressed so it gets the same leave
            // confirmation.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaving while the meeting runs in the WebView needs confirmation: "yes" finishes the
        // screen, "no" only closes the dialog.
        if (isJoinedInApp) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.leave_class_title))
                    .setMessage(getString(R.string.leave_class_msg))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                        dialog.dismiss();
                        isJoinedInApp = false;
                        finish();
                    })
                    .setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.dismiss()).show();
        } else {
            super.onBackPressed();
        }
    }
}
