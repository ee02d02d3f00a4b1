/*
 * Plays one course video or standalone video, chosen from the launching intent's extras, and
 * builds an ExoPlayer for it with optional DRM and ad sources. While playback runs, a 15-second
 * timer reports watch time to the server, or to local preferences when offline, and counts down
 * any viewing-time limit. A second timer flashes a watermark with the user's phone and email at
 * random positions. Player state callbacks start and stop both timers. Bottom-sheet callbacks
 * change speed and quality. initializePlayer, releasePlayer and the lifecycle methods share the
 * resume position and autoplay flag, so playback picks up where it stopped.
 */
package com.galridex.reader.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.display.DisplayManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.customviews.PlayerControlView;
import com.galridex.reader.customviews.SimpleExoPlayerView2;
import com.galridex.reader.entities.FiltersEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.StoreCourseDescriptionFragment;
import com.galridex.reader.fragments.VideoQualityBottomSheetDialog;
import com.galridex.reader.fragments.VideoSpeedBottomSheetDialog;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.player.DefaultLoadControl;
import com.galridex.reader.player.EventLogger;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for player events, for the custom control view's buttons, and for the speed
 * and quality bottom sheets. Each of those calls comes back here and ends up acting on the single
 * player field.
 */
public class VideoPlayerActivity2 extends AppCompatActivity implements Player.EventListener, PlayerControlView.PlayerEventsListener,
        VideoSpeedBottomSheetDialog.PlayerSettingListener, VideoQualityBottomSheetDialog.PlayerSettingListener {

    /**
     * Intent extra keys and actions read by initializePlayer and its DRM setup. ACTION_VIEW plays
     * the intent's data URI, and ACTION_VIEW_LIST plays the URI_LIST_EXTRA array one after
     * another; any other action is rejected with a toast.
     */
    public static final String PREFER_EXTENSION_DECODERS = "prefer_extension_decoders";
    public static final String DRM_KEY_REQUEST_PROPERTIES = "drm_key_request_properties";
    public static final String DRM_LICENSE_URL = "drm_license_url";
    public static final String DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";
    public static final String ACTION_VIEW = "com.google.android.exoplayer.demo.action.VIEW";
    public static final String ACTION_VIEW_LIST =
            "com.google.android.exoplayer.demo.action.VIEW_LIST";
    public static final String URI_LIST_EXTRA = "uri_list";
    public static final String EXTENSION_LIST_EXTRA = "extension_list";
    public static final String EXTENSION_EXTRA = "extension";
    public static final String AD_TAG_URI_EXTRA = "ad_tag_uri";
    /**
     * Shared by every instance of this activity. It feeds adaptive track selection and any data
     * source factory built with useBandwidthMeter set to true, so bitrate estimates carry over
     * between playbacks.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Filled in the static block below and made the process-wide default in onCreate, so HTTP
     * media requests keep cookies set by the origin server only.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    private SimpleExoPlayerView2 simpleExoPlayerView;
    /**
     * A cancelled Timer cannot be rescheduled, so startTimer creates both timers and their tasks
     * fresh each time, and stopTimerTask nulls them.
     */
    Timer timer;
    Timer watermarkTimer;
    TimerTask timerTask;
    TimerTask watermarkTimerTask;
    private boolean isAudio;
    /**
     * mItemType "fromReader" turns off both timers entirely. The empty defaults apply until
     * onCreate copies the intent extras.
     */
    private String mItemId = "", mItemTitle = "", mItemType = "", mVideoDescription = "";
    private String mCourseId = "";
    /**
     * hasQualityUrls is true when the intent supplied VIDEO_FILES. Quality changes then swap the
     * media URI instead of changing track selector parameters.
     */
    private boolean isCourse = false, hasQualityUrls = false;
    /**
     * Filled lazily on the first quality change without URLs. It holds the bitrate of each current
     * format that reports one, and "medium" reads its middle element.
     */
    ArrayList<Integer> bitRateList = new ArrayList<>();
    private boolean isCourseDownloaded = false, isItemDownloaded = false;
    private SessionUtility mPrefs;
    /**
     * Both values are in milliseconds, set in onCreate. The interval is the watermark timer's
     * period, so when it comes from the organization setting it already includes the time the
     * watermark stays visible.
     */
    private int mVideoWatermarkDuration, mVideoWatermarkTimeInterval;
    private boolean allowDiscussions = true;

    private DataSource.Factory mediaDataSourceFactory;
    private SimpleExoPlayer player;
    /**
     * Compared by reference in onTracksChanged, so the unsupported-track toasts appear once per
     * new set of track groups and not on every selection change.
     */
    private TrackGroupArray lastSeenTrackGroupArray;
    /**
     * Remembers whether playback was running when the player was released, so a recreated player
     * resumes in the same play or pause state.
     */
    private boolean shouldAutoPlay;
    /**
     * Set by saveCourseProgress once the item counts as watched. next() and onBackPressed read it
     * to tell the course screens about the completion.
     */
    private boolean isCompleted = false;
    private String mCourseType;
    private boolean inErrorState;
    private TextView mTitleView;

    private FrameLayout mPlayerContainer;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private VideoItemViewPagerAdapter mPagerAdapter;


    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private Handler mainHandler;
    private EventLogger eventLogger;
    /**
     * timeBasedFlag is set when the intent carries ERROR_MESSAGE and stops initializePlayer and
     * onResume from doing anything. isCasting is set by isScreenMirroring and stops onStart and
     * onResume.
     */
    private boolean timeBasedFlag = false, isCasting = false;
    private boolean isAlreadyCompleted = false;
    private boolean isSample = false, allowWaterMark = true;
    /**
     * With resumeWindow equal to C.INDEX_UNSET, initializePlayer starts from the source's default
     * position. Otherwise it seeks to resumePosition in that window before preparing.
     */
    private long resumePosition;
    private int resumeWindow;
    /**
     * True only when this launch created the decrypt manager itself. In that case next and
     * previous just leave the screen instead of broadcasting a navigation request.
     */
    private boolean fromNotification = false;

    // For ad playback only.
    private Object imaAdsLoader;
    private Uri loadedAdTagUri;
    private ViewGroup adOverlayViewGroup;
    private TextView debugTextView;

    /**
     * Entries offered by the quality bottom sheet. The label is the quality name. When the entries
     * came from VIDEO_FILES, languageKey holds that quality's URL.
     */
    private ArrayList<FiltersEntity> mVideoFilesObj;
    private DefaultTrackSelector trackSelector;

    /**
     * One map reused by every tick of the progress timer. The course seek-position save clears it
     * first, so that request carries only "time", and the next tick puts itemId and time back.
     */
    Map<String, String> inputMap = new HashMap<>();
    private boolean isItemDownloadable = false;
    /**
     * Null when the course has no viewing-time limit in preferences. Otherwise it holds the
     * seconds left and is decremented or replaced on each 15-second tick.
     */
    private Integer timeRemaining;
    private float currentSpeed = 1.00f;
    /**
     * Starts as the "auto" label, which matches the checked entry of the fallback quality list.
     * Comparisons with new selections ignore case.
     */
    private String currentQuality;
    /**
     * Guards against scheduling a second pair of timers when STATE_READY or onResume fires again
     * while they are already running.
     */
    private boolean isTimerRunning = false;

    public void startTimer() {
        // Non-course videos open a server analytics session each time fresh timers are scheduled.
        // Both timers fire first after 15 s. The progress timer then repeats every 15000 ms, which
        // matches the "15" seconds each tick reports.
        if(!isTimerRunning && !mItemType.equalsIgnoreCase("fromReader")) {
            if(!isCourse) {
                createVideoAnalyticsSessionInBackground();
            }
            isTimerRunning = true;
            timer = new Timer();
            initializeTimerTask();
            timer.schedule(timerTask, 15000, 15000);
            if (allowWaterMark) {
                watermarkTimer = new Timer();
                initializeWatermarkTimerTask();
                // The watermark period is mVideoWatermarkTimeInterval. For example, organization
                // values "5" and "30" give a duration of 5000 ms and a period of 35000 ms, so the
                // mark is visible for 5 s and then hidden for 30 s.
                watermarkTimer.schedule(watermarkTimerTask, 15000 , mVideoWatermarkTimeInterval);
            }
        }
    }

    public void stopTimerTask() {
        isTimerRunning = false;
        // The flag is cleared first, but "fromReader" items never scheduled timers, so there is
        // nothing to cancel.
        if(mItemType.equalsIgnoreCase("fromReader")) {
            return;
        }

        // cancel() drops any pending runs. Nulling the references lets the next startTimer build
        // new timers.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (watermarkTimer != null) {
            watermarkTimer.cancel();
            watermarkTimer = null;
        }
    }

    private void initializeWatermarkTimerTask() {
        watermarkTimerTask = new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's own background thread, so the view changes are
                // posted to the UI thread.
                runOnUiThread(()->{
                    showWaterMark();
                });
            }
        };
    }

    public void showWaterMark() {
        Random random = new Random();
        // place the watermark at a random position
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The left margin is random in [0, width/2), so the text starts somewhere in the left half
        // of the screen.
        int columnRandom =  random.nextInt((dm.widthPixels/2));
        int rowRandom;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            rowRandom =  random.nextInt((160));
        }else {
            // In portrait the top margin is below 160 px, inside the small player area. In
            // landscape it is centred around mid-height: with a height of 1080, 540 - 200 = 340,
            // and adding up to 349 gives a range of 340 to 689.
            rowRandom =  (dm.heightPixels / 2) - 200  + (random.nextInt((350)));
        }

        // Short landscape screens can produce a negative margin; for example, a height of 300
        // gives 150 - 200 = -50 plus the random part. Any negative value becomes 10 px.
        rowRandom = rowRandom < 0 ? (10) : rowRandom;

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(columnRandom, rowRandom, 0, 0);
        debugTextView.setLayoutParams(layoutParams);
        debugTextView.setVisibility(View.VISIBLE);

        // This Handler belongs to the UI thread, because showWaterMark is reached through
        // runOnUiThread. It hides the mark after mVideoWatermarkDuration ms, for example 10000 by
        // default.
        new Handler().postDelayed(()->{
            debugTextView.setVisibility(View.INVISIBLE);
        },mVideoWatermarkDuration);
    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // Each tick does its network I/O on a new thread, so the Timer thread returns at
                // once and the next tick is not delayed by a slow request.
                new Thread(()->{
                    // Sample items report nothing: no time, progress or seek position.
                    if(isSample) {
                        return;
                    }
                    if (isCourse) {
                        try {
                            // Offline ticks add 15 s to the local item progress and session time.
                            // They also count down the viewing limit locally. For example, 20
                            // becomes 5 and then -10, and the second tick triggers onTimeExpired
                            // on the UI thread.
                            if(!Utility.isInternetConnected(VideoPlayerActivity2.this)) {
                                mPrefs.updateCourseProgress(mCourseId, mItemId, 15);
                                if(!isSample) {
                                    mPrefs.updateCourseAnalyticsSessionTime(mCourseId, 15);
                                }
                                if(viewingHourFlag) {
                                    timeRemaining = timeRemaining - 15;
                                    mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                                    if(timeRemaining <= 0) {
                                        runOnUiThread(()-> onTimeExpired());
                                    }
                                }
                            }else {
                                // Online ticks post the item id and 15 seconds to the course
                                // time-update endpoint.
                                inputMap.put("itemId", mItemId);
                                inputMap.put("time", "15");
                                ServiceResponse response;
                                try {
                                    response = ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                                } catch (IllegalStateException | IOException e) {
                                    // A failed update keeps the tick locally, as when offline.
                                    mPrefs.updateCourseProgress(mCourseId, mItemId, 15);
                                    mPrefs.updateCourseAnalyticsSessionTime(mCourseId, 15);
                                    // The rethrow goes to the outer catch below, which only logs
                                    // it, so this tick skips the limit update and the
                                    // seek-position save.
                                    throw e;
                                }
                                if(viewingHourFlag) {
                                    // When the server returns timeRemaining, it replaces the local
                                    // count. onTimeExpired then runs once it is zero or less.
                                    if (response.getStatusCode() == 200 && response.getResponse().contains("timeRemaining")) {
                                        JSONObject responseObj = new JSONObject(response.getResponse());
                                        timeRemaining = responseObj.getInt("timeRemaining");
                                        mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                                        if(timeRemaining <= 0) {
                                            runOnUiThread(()-> onTimeExpired());
                                        }
                                    }else {
                                        // If the response has no timeRemaining, the local count
                                        // drops by one tick, as it does offline.
                                        timeRemaining = timeRemaining - 15;
                                    }
                                }
                            }
                            // Copied to a local because releasePlayer can null the field on the UI
                            // thread while this background thread is running.
                            SimpleExoPlayer currentPlayer = player;
                            if (currentPlayer != null) {
                                // Ticks come 15 s apart, so the last tick before the end lands
                                // inside this window. For example, duration 600000 and position
                                // 590000 leave 10000 < 15000, so the item is saved as completed.
                                if(currentPlayer.getDuration() - currentPlayer.getCurrentPosition() < 15000) {
                                    saveCourseProgress();
                                }
                                long currentPosition = currentPlayer.getCurrentPosition();
                                // The current seek position is stored in preferences when offline
                                // and posted to the server otherwise, so playback can resume there
                                // later.
                                if (!Utility.isInternetConnected(VideoPlayerActivity2.this)) {
                                    mPrefs.updateCourseVideoSeekTime(mCourseId, mItemId, currentPosition);
                                } else {
                                    inputMap.clear();
                                    inputMap.put("time", currentPosition + "");
                                    GalridexLogger.info("VideoPlayerActivity", "/courses/" + currentPosition + "/videos/" + mItemId + "/time/save");
                                    ApiClient.doPostRequest("/courses/" + mCourseId + "/videos/" + mItemId + "/time/save", inputMap);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else {
                        // Standalone videos only post the time to the user video session endpoint.
                        // There is no local fallback, and failures are just logged.
                        inputMap.put("videoId", mItemId);
                        inputMap.put("time", "15");
                        try {
                            ApiClient.doPostRequest("users/videoSession/time/update", inputMap);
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

    /**
     * After a rotation the layout flags are re-applied to match the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resetUiFlags();
    }

    private void resetUiFlags() {
        // Portrait gives the player a 200 dp strip, shows the title, and shows the tabs and pager
        // for courses only. Landscape fills the screen with the player, hides everything else and
        // enters immersive fullscreen with the navigation bar hidden.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    Utility.dipToPixels(this, 200));
            mPlayerContainer.setLayoutParams(layoutParams);
            simpleExoPlayerView.showHideTitleView(true);
            mTitleView.setVisibility(View.VISIBLE);
            if (isCourse) {
                mTabLayout.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.VISIBLE);
            } else {
                mTabLayout.setVisibility(View.GONE);
                mViewPager.setVisibility(View.GONE);
            }
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            mPlayerContainer.setLayoutParams(layoutParams);
            simpleExoPlayerView.showHideTitleView(false);
            mTitleView.setVisibility(View.GONE);
            mTabLayout.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mPrefs = SessionUtility.getInstance(VideoPlayerActivity2.this);

        // Organization settings are in seconds and converted to ms, for example "5" becomes 5000.
        // Empty settings fall back to 10 s visible and a 20 s period.
        String duration = mPrefs.getOrganizationInfoByString("videoWatermarkDuration");
        if (!duration.isEmpty()) {
            mVideoWatermarkDuration = Integer.parseInt(duration) * 1000;
        } else {
            mVideoWatermarkDuration = 10 * 1000;//10sec
        }

        String interval = mPrefs.getOrganizationInfoByString("videoWatermarkTimeInterval");
        if (!interval.isEmpty()) {
            mVideoWatermarkTimeInterval = (Integer.parseInt(interval) * 1000) + mVideoWatermarkDuration;
        } else {
            mVideoWatermarkTimeInterval = 20 * 1000;//20sec
        }

        // The presence of COURSE_ID chooses course mode; without it the video is standalone.
        // SEEK_TO gives the start position in ms.
        if (intent.hasExtra("COURSE_ID")) {
            isCourse = true;
            mItemId = intent.getStringExtra("ITEM_ID");
            mCourseId = intent.getStringExtra("COURSE_ID");
            mCourseType = intent.getStringExtra("COURSE_TYPE");
            mItemTitle = intent.getStringExtra("ITEM_TITLE");
            resumePosition = intent.getLongExtra("SEEK_TO", 0);
            isCourseDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
            mVideoDescription = intent.getStringExtra("ITEM_DESCRIPTION");

            // An error message means the item cannot play. timeBasedFlag blocks the player, and
            // the method returns before the layout is inflated. OK in the dialog goes back.
            if (intent.hasExtra("ERROR_MESSAGE")) {
                timeBasedFlag = true;
                new AlertDialog.Builder(this)
                        .setMessage(intent.getStringExtra("ERROR_MESSAGE"))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            dialog.dismiss();
                            onBackPressed();
                        }).show();
                return;
            }
            mVideoFilesObj = new ArrayList<>();
            FiltersEntity entity;
            // VIDEO_FILES is a JSON object that maps a quality label to its URL. Values that are
            // empty or the text "null" are skipped. The entry whose key equals the KEY extra is
            // marked as selected. A parse error leaves whatever was added before it.
            if (intent.hasExtra("VIDEO_FILES")) {
                String quality = intent.getStringExtra("KEY");
                hasQualityUrls = true;
                JSONObject videoFilesObj;
                try {
                    videoFilesObj = new JSONObject(intent.getStringExtra("VIDEO_FILES"));
                    Iterator<String> keys = videoFilesObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            String value = videoFilesObj.getString(key);
                            if (!value.isEmpty() && !value.equalsIgnoreCase("null")) {
                                entity = new FiltersEntity();
                                entity.setLabel(key);
                                entity.setLanguageKey(value);
                                entity.setChecked(key.equals(quality));
                                mVideoFilesObj.add(entity);
                            }
                        } catch (JSONException e) {
                        }
                    }
                } catch (JSONException e) {
                }
            } else {
                // Without URLs there are four fixed labels with auto selected. Choosing one later
                // changes track selector parameters instead of the source.
                hasQualityUrls = false;
                entity = new FiltersEntity();
                entity.setLabel(getString(R.string.low));
                entity.setChecked(false);
                mVideoFilesObj.add(entity);

                entity = new FiltersEntity();
                entity.setLabel(getString(R.string.auto));
                entity.setChecked(true);
                mVideoFilesObj.add(entity);

                entity = new FiltersEntity();
                entity.setLabel(getString(R.string.medium));
                entity.setChecked(false);
                mVideoFilesObj.add(entity);

                entity = new FiltersEntity();
                entity.setLabel(getString(R.string.high));
                entity.setChecked(false);
                mVideoFilesObj.add(entity);
            }

            // A launch from a notification may find no decrypt manager yet. One is then created
            // for this course's folder: download base path, then user id, then course id.
            if (intent.hasExtra("FROM_NOTIFICATION")) {
                if (CourseDecryptManager.sInstance == null) {
                    String rootFolder = mPrefs.getDownloadedBooksBasePath("") + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator;
                    String decFolderPath = rootFolder + mCourseId;
                    CourseDecryptManager.getInstance(mCourseId, decFolderPath);
                    fromNotification = true;
                }
            }

            if (intent.hasExtra("IS_ITEM_DOWNLOADED")) {
                isItemDownloaded = intent.getBooleanExtra("IS_ITEM_DOWNLOADED", false);
            }

            if (intent.hasExtra("IS_AUDIO")) {
                isAudio = intent.getBooleanExtra("IS_AUDIO", false);
            }

            if (intent.hasExtra("IS_ITEM_DOWNLOADABLE")) {
                isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);
            }

            if (intent.hasExtra("ALLOW_DISCUSSION")) {
                allowDiscussions = intent.getBooleanExtra("ALLOW_DISCUSSION", true);
            }

            // Completion, sample and watermark flags default to not completed, not sample and
            // watermark on when the extras are missing.
            isAlreadyCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
            isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            allowWaterMark = intent.getBooleanExtra("ALLOW_WATER_MARK", true);
        } else {
            // Standalone videos always start at the beginning and carry an item type, which can be
            // "fromReader".
            resumePosition = 0;
            isCourse = false;
            mItemId = intent.getStringExtra("ITEM_ID");
            mItemType = intent.getStringExtra("ITEM_TYPE");
            mItemTitle = intent.getStringExtra("ITEM_TITLE");
        }
        // The first player created starts playing as soon as it is ready.
        shouldAutoPlay = true;
        mediaDataSourceFactory = buildDataSourceFactory(true);
        mainHandler = new Handler();
        // The shared cookie manager is installed only if some other handler is the default, so
        // repeated launches do not replace it needlessly.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Block screenShots and video preview in RecentApp
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // When an external display is found, the alert from isScreenMirroring is shown and the
        // layout is never inflated. OK finishes the activity, and isCasting keeps onStart and
        // onResume from touching the missing views.
        if(isScreenMirroring()) {
            return;
        }

        setContentView(R.layout.activity_video_player2);

        mPlayerContainer = findViewById(R.id.player_container);
        // Views are looked up before resetUiFlags, which needs the container, title, tabs and
        // pager.
        currentQuality = getString(R.string.auto);
        debugTextView = findViewById(R.id.debug_text_view);
        mTitleView = findViewById(com.razorpay.R.id.title);
        simpleExoPlayerView = findViewById(R.id.player_view);
        simpleExoPlayerView.requestFocus();

        mTitleView.setText(mItemTitle);
        mViewPager = findViewById(R.id.video_item_viewpager);
        mTabLayout = findViewById(R.id.tabs);
        resetUiFlags();

        // Non-sample viewers get a watermark showing their email, or their phone and email on two
        // lines using HTML. Sample viewers get no watermark text.
        if (!isSample) {
            String phone = mPrefs.getUserInfoByStringKey("phone");
            if (phone.isEmpty()) {
                debugTextView.setText(mPrefs.getUseremailWithoutAlias());
            } else {
                phone = "<p>" + phone + "<br>" + mPrefs.getUseremailWithoutAlias() + "</p>";
                debugTextView.setText(Html.fromHtml(phone));
            }
        }


        // A SEEK_TO of 0 clears the resume state. Any other value keeps resumeWindow at its int
        // default of 0, so for example SEEK_TO 120000 makes initializePlayer seek window 0 to
        // 120000 ms.
        if (resumePosition == 0) {
            clearResumePosition();
        }

        boolean isPortrait = !(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        boolean isDownloaded = isCourse && (isCourseDownloaded || isItemDownloaded || Utility.isSdCardBasedCourse(mCourseType));
        simpleExoPlayerView.setPlayerEventsListener(this, isPortrait, isDownloaded, mItemTitle, isAudio);
        simpleExoPlayerView.showHideTitleView(isPortrait);

        // The tab pager appears only for course items that have discussions or a description.
        // Otherwise the screen is locked to landscape and the fullscreen toggle is disabled, since
        // there is nothing to show below the player.
        if (isCourse && (allowDiscussions || !mVideoDescription.isEmpty())) {
            mPagerAdapter = new VideoItemViewPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mPagerAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        } else {
            findViewById(R.id.viewpager_divider).setBackgroundColor(getResources().getColor(R.color.white_bg));
            mViewPager.setBackgroundColor(getResources().getColor(R.color.white_bg));
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            simpleExoPlayerView.disableFullScreenButton();
        }

        // Logs a view-item event for this screen, keyed by the user's email.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Video Player Screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mPrefs.getUseremailWithoutAlias());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    //********** Implementing PlayerEventsListener ********//

    /**
     * go to next video item if available in List
     */
    @Override
    public void next() {
        // Asks the course screens to open the following item through a local broadcast, then stops
        // reporting and releases the player before finishing. An item that was already completed
        // before this session sends false for enabling the next item; otherwise it sends this
        // session's completion state.
        if (fromNotification) {
            onBackPressed();
        } else {
            if(isAlreadyCompleted)
                openCourseItem(mItemId, "next", false);
            else
                openCourseItem(mItemId, "next", isCompleted);
            stopTimerTask();
            releasePlayer();
            finish();
        }
    }

    /**
     * go to previous video item if available in List
     */
    @Override
    public void previous() {
        // Same as next, but the request asks for the previous item and never enables a next item.
        if (fromNotification) {
            onBackPressed();
        } else {
            openCourseItem(mItemId, "prev", false);
            stopTimerTask();
            releasePlayer();
            finish();
        }

    }

    /**
     * Toggles the requested orientation between portrait and landscape.
     */
    @Override
    public void changeOrientation() {
        // Sensor landscape lets the device choose either landscape side when going full screen.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * To show the bottom sheet dialog
     */
    @Override
    public void showVideoSpeedBottomSheet() {
        // The sheet opens with the current speed selected and reports the user's choice to
        // changePlayBackSpeed.
        VideoSpeedBottomSheetDialog dialog = new VideoSpeedBottomSheetDialog();
        dialog.setListener(this);
        dialog.updateCurrentSpeed(currentSpeed);
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    @Override
    public void showQualityBottomSheet() {
        // The sheet receives the current quality label and the full entry list, and reports the
        // choice to changePlayBackQuality.
        VideoQualityBottomSheetDialog dialog = new VideoQualityBottomSheetDialog();
        Bundle bundle = new Bundle();
        bundle.putString("QUALITY", currentQuality);
        bundle.putSerializable("QUALITY_URLS", mVideoFilesObj);
        dialog.setArguments(bundle);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    @Override
    public void onBackButtonClick() {
        onBackPressed();
    }

    //********** Implementing PlayerEventsListener ********//

    private void openCourseItem(String currentItemId, String action, boolean nextEnable) {
        // Sends a local broadcast naming the current item and the direction ("next" or "prev") to
        // any receiver registered for "OPEN_COURSE_ITEM".
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", currentItemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", nextEnable);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //********** Implementing bottom sheet dialog listener ********//

    @Override
    public void changePlayBackSpeed(float speed) {
        // With no player the speed is not recorded either. A pitch of 1 keeps the audio pitch
        // unchanged at any speed.
        if (player == null) {
            return;
        }
        currentSpeed = speed;

        PlaybackParameters playbackParameters = new PlaybackParameters(speed, 1f);
        player.setPlaybackParameters(playbackParameters);
    }

    @Override
    public void restUiFlags() {
        resetUiFlags();
    }

    //********** Quality Change Listener ********//

    @Override
    public void changePlayBackQuality(FiltersEntity entity) {
        // Downloaded content has a single file, so quality changes are ignored. Re-selecting the
        // current label is also ignored.
        if (isCourseDownloaded || isItemDownloaded) {
            return;
        }

        String quality = entity.getLabel();
        if (currentQuality.equalsIgnoreCase(quality)) {
            return;
        }

        if (player == null) {
            return;
        }

        currentQuality = quality;

        if (hasQualityUrls) {
            // The URL path records the position, puts the new URI on the intent and calls
            // initializePlayer. The existing player is reused and prepared with the new source,
            // then seeks back to the same position. This relies on initializePlayer reading
            // getData under ACTION_VIEW.
            long currentPosition = player.getCurrentPosition();
            Uri uri = Uri.parse(entity.getLanguageKey());
            getIntent().setData(uri);
            initializePlayer();
            player.seekTo(currentPosition);

        } else {
            // Bitrates are gathered once from every format in the current track groups that
            // reports one. With fewer than two formats there is nothing to choose between, so no
            // parameters change.
            if (bitRateList.size() == 0) {
                TrackGroupArray trackGroupArray = player.getCurrentTrackGroups();
                List<Format> videoFormatList = new ArrayList<>();
                for (byte i = 0; i < trackGroupArray.length; i++) {
                    TrackGroup tGroup = trackGroupArray.get(i);
                    if (tGroup != null) {
                        for (byte j = 0; j < tGroup.length; j++) {
                            Format f = tGroup.getFormat(j);
                            if (f != null) {
                                if (f.bitrate != Format.NO_VALUE) {
                                    videoFormatList.add(f);
                                }
                            }
                        }
                    }
                }

                if (videoFormatList.size() <= 1) {
                    return;
                }
                for (int i = 0; i < videoFormatList.size(); i++) {
                    Format videoFormat = videoFormatList.get(i);
                    bitRateList.add(videoFormat.bitrate);
                }
            }

            DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
            DefaultTrackSelector.Parameters newParams = null;
            // low and high force the lowest or highest supported bitrate. medium caps the video
            // bitrate at the middle list entry; with four bitrates, index 4 / 2 = 2 picks the
            // third one.
            if (quality.equalsIgnoreCase(getString(R.string.low))) {
                newParams = parameters
                        .buildUpon()
                        .setForceLowestBitrate(true)
                        .setForceHighestSupportedBitrate(false)
                        .build();
            } else if (quality.equalsIgnoreCase(getString(R.string.high))) {
                newParams = parameters
                        .buildUpon()
                        .setForceHighestSupportedBitrate(true)
                        .setForceLowestBitrate(false)
                        .build();
            } else if (quality.equalsIgnoreCase(getString(R.string.medium))) {
                int value = bitRateList.get(bitRateList.size() / 2);
                newParams = parameters
                        .buildUpon()
                        .setMaxVideoBitrate(value)
                        .setForceLowestBitrate(false)
                        .setForceHighestSupportedBitrate(false)
                        .build();
            } else if (quality.equalsIgnoreCase(getString(R.string.auto))) {
                // Lift the bitrate cap so adaptive selection can use every track
                newParams = parameters
                        .buildUpon()
                        .setMaxVideoBitrate(Integer.MAX_VALUE)
                        .setForceLowestBitrate(false)
                        .setForceHighestSupportedBitrate(false)
                        .build();
            }

            trackSelector.setParameters(newParams);
        }
    }

    private void onTimeExpired() {
        // When updateOfflineCourseList returns true, the expiry toast is shown and the task is
        // cleared to the home screen on its My Courses tab. Otherwise limit tracking is switched
        // off for this session.
        if(Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
            Toast.makeText(this, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, HomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(intent);
            finish();
        }else {
            viewingHourFlag = false;
        }
    }

    //********** Activity lifecycle ********//
    @Override
    public void onBackPressed() {
        // A course item completed in this session, and not before it, sets the flag that makes the
        // course contents screen reload item state.
        if (isCourse && isCompleted && !isAlreadyCompleted) {
            CourseTocActivity2.sRefreshItemFlag = true;
        }
        // If this is the last activity in the task, the course contents screen is opened first so
        // going back does not leave the app. The course type is fixed for app builds whose package
        // name contains particular markers, and passed through for all others.
        if (Utility.isLastActivityInStack(this)) {
            String packagename = getResources().getString(R.string.packageName);
            Intent i = new Intent(this, CourseTocActivity2.class);
            i.putExtra("IS_DOWNLOADED", isCourseDownloaded);
            i.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
            i.putExtra("TITLE", "");
            i.putExtra("COURSE_ID", mCourseId);
            if (packagename.contains("suraasa")) {
                i.putExtra("COURSE_TYPE", "gamified");
            } else if (packagename.contains("idams")) {
                i.putExtra("COURSE_TYPE", "sdcard");
            } else {
                i.putExtra("COURSE_TYPE", mCourseType);
            }
            i.putExtra("IS_SAMPLE", false);
            startActivity(i);
            finish();

        }
        // super.onBackPressed() still runs after the redirect above, which finishes this activity.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Releases the player, which saves its position, and swaps in the new intent so the next
     * initializePlayer reads it. A position of 0 is cleared so the new item starts from its
     * default position.
     */
    @Override
    public void onNewIntent(Intent intent) {
        releasePlayer();
        shouldAutoPlay = true;
        if (resumePosition == 0) {
            clearResumePosition();
        }
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * On API above 23 the player is created in onStart and released in onStop; on 23 and below
     * this happens in onResume and onPause. This keeps video visible while paused in multi-window
     * mode on newer releases.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isCasting) {
            return;
        }
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen mirroring is checked again on every resume, because a display may have been
        // connected while the activity was in the background. In that case playback stops.
        if (isCasting || timeBasedFlag) {
            return;
        }

        if (isScreenMirroring()) {
            if (player != null) {
                player.stop();
            }
            return;
        }

        if ((Util.SDK_INT <= 23 || player == null)) {
            initializePlayer();
        }
        // The viewing limit is reloaded from preferences on every resume. A stored value turns on
        // countdown for the timer ticks.
        if (isCourse) {
            timeRemaining = mPrefs.getTimeRemaining(mCourseId);
            if(timeRemaining != null) {
                viewingHourFlag = true;
            }
        }
        // Reporting starts here only if the player is set to play; otherwise STATE_READY with
        // playWhenReady starts it later.
        if (player != null && player.getPlayWhenReady()) {
            startTimer();
        }
    }

    /**
     * Turns on limit countdown in timer ticks. It is set in onResume when preferences hold a
     * limit, and cleared on pause or when expiry handling declines.
     */
    private boolean viewingHourFlag = false;

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
        // The remaining time is saved once on pause and the flag is cleared. Preferences are
        // written, and the course list refresh is requested, only when updateOfflineCourseList
        // succeeds.
        if (isCourse && viewingHourFlag) {
            if (timeRemaining != null) {
                viewingHourFlag = false;
                if(Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
                    mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                    MyCoursesFragment.sRefreshCourseListFlag = true;
                }
            }
        }
        stopTimerTask();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lets the screen turn off again once the player is no longer visible.
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Releases the ads loader and any running timers when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseAdsLoader();
        stopTimerTask();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first result is checked, because this is reached from the single storage
        // request made in initializePlayer. Refusal ends the activity.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            showToast(R.string.storage_permission_denied);
            finish();
        }
    }

    // Internal methods

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The activity's own handling goes first. Keys it does not consume go to the player view's
        // controls.
        return super.dispatchKeyEvent(event) || simpleExoPlayerView.dispatchKeyEvent(event);
    }

    private void initializePlayer() {
        // Does nothing while an error dialog from the launching intent is shown.
        if (timeBasedFlag) {
            return;
        }

        Intent intent = getIntent();

        // A player is built only when none exists. Later calls reuse it and only prepare a new
        // media source, for example after a quality URL change.
        boolean needNewPlayer = player == null;
        if (needNewPlayer) {
            TrackSelection.Factory adaptiveTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            lastSeenTrackGroupArray = null;
            eventLogger = new EventLogger(trackSelector);

            // DRM is set up only when the intent names a scheme UUID. Below API 18 it is
            // unsupported. If no session manager results, a toast is shown and the method returns
            // without creating a player.
            UUID drmSchemeUuid = intent.hasExtra(DRM_SCHEME_UUID_EXTRA)
                    ? UUID.fromString(intent.getStringExtra(DRM_SCHEME_UUID_EXTRA)) : null;
            DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
            if (drmSchemeUuid != null) {
                String drmLicenseUrl = intent.getStringExtra(DRM_LICENSE_URL);
                String[] keyRequestPropertiesArray =
                        intent.getStringArrayExtra(DRM_KEY_REQUEST_PROPERTIES);
                int errorStringId = R.string.error_drm_unknown;
                if (Util.SDK_INT < 18) {
                    errorStringId = R.string.error_drm_not_supported;
                } else {
                    try {
                        drmSessionManager = buildDrmSessionManagerV18(drmSchemeUuid, drmLicenseUrl, keyRequestPropertiesArray);
                    } catch (UnsupportedDrmException e) {
                        errorStringId = e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                                ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown;
                    }
                }
                if (drmSessionManager == null) {
                    showToast(errorStringId);
                    return;
                }
            }

            // Extension renderers are off unless the application enables them. When enabled, the
            // PREFER_EXTENSION_DECODERS extra decides whether they are preferred over platform
            // decoders or just allowed.
            @DefaultRenderersFactory.ExtensionRendererMode int extensionRendererMode =
                    ((ApplicationLevel) getApplication()).useExtensionRenderers()
                            ? (intent.getBooleanExtra(PREFER_EXTENSION_DECODERS, false)
                            ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                            : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                            : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
            DefaultRenderersFactory renderersFactory =
                    new DefaultRenderersFactory(this, drmSessionManager, extensionRendererMode);

            DefaultLoadControl loadControl = new DefaultLoadControl();

            // The activity receives state and error callbacks, while the event logger gets
            // playback, audio, video and metadata events.
            player = ExoPlayerFactory.newSimpleInstance(this, renderersFactory, trackSelector, loadControl);
            player.addListener(this);

            player.addListener(eventLogger);
            player.setAudioDebugListener(eventLogger);
            player.setVideoDebugListener(eventLogger);
            player.setMetadataOutput(eventLogger);

            simpleExoPlayerView.setPlayer(player);
            // Restores the play or pause state saved by the last releasePlayer.
            player.setPlayWhenReady(shouldAutoPlay);

        }

        // An unknown action leaves the player unprepared after a toast.
        String action = intent.getAction();
        Uri[] uris;
        String[] extensions;
        if (ACTION_VIEW.equals(action)) {
            uris = new Uri[]{intent.getData()};
            extensions = new String[]{intent.getStringExtra(EXTENSION_EXTRA)};
        } else if (ACTION_VIEW_LIST.equals(action)) {
            String[] uriStrings = intent.getStringArrayExtra(URI_LIST_EXTRA);
            uris = new Uri[uriStrings.length];
            for (int i = 0; i < uriStrings.length; i++) {
                uris[i] = Uri.parse(uriStrings[i]);
            }
            extensions = intent.getStringArrayExtra(EXTENSION_LIST_EXTRA);
            // Without an extension list every entry is null, so each type is inferred from its
            // URI.
            if (extensions == null) {
                extensions = new String[uriStrings.length];
            }
        } else {
            showToast(getString(R.string.unexpected_intent_action, action));
            return;
        }
        // When a storage permission request is started, onRequestPermissionsResult calls this
        // method again after the user answers.
        if (Util.maybeRequestReadExternalStoragePermission(this, uris)) {
            // The player will be reinitialized if the permission is granted.
            return;
        }

        MediaSource[] mediaSources = new MediaSource[uris.length];
        for (int i = 0; i < uris.length; i++) {
            mediaSources[i] = buildMediaSource(uris[i], extensions[i]);
        }
        // Several URIs play back to back as one concatenated source.
        MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
                : new ConcatenatingMediaSource(mediaSources);
        // A new ad tag releases the loader built for the old one. If the ad source cannot be
        // built, the toast appears and playback continues with the plain source.
        String adTagUriString = intent.getStringExtra(AD_TAG_URI_EXTRA);
        if (adTagUriString != null) {
            Uri adTagUri = Uri.parse(adTagUriString);
            if (!adTagUri.equals(loadedAdTagUri)) {
                releaseAdsLoader();
                loadedAdTagUri = adTagUri;
            }
            try {
                mediaSource = createAdsMediaSource(mediaSource, Uri.parse(adTagUriString));
            } catch (Exception e) {
                showToast(R.string.ima_not_loaded);
            }
        } else {
            releaseAdsLoader();
        }

        // When resuming, the seek comes first and prepare is told not to reset the position, so
        // the seek is kept. Otherwise the source's default start position is used.
        boolean haveResumePosition = resumeWindow != C.INDEX_UNSET;
        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        }
        player.prepare(mediaSource, !haveResumePosition, false);
        inErrorState = false;
        updateButtonVisibilities();
    }

    /**
     * The extension extra overrides inference from the URI; for example, "m3u8" becomes ".m3u8"
     * and maps to HLS. SmoothStreaming and DASH manifests load through a factory without the
     * bandwidth meter, while their chunks use the metered factory.
     */
    private MediaSource buildMediaSource(Uri uri, String extension) {
        @C.ContentType int type = TextUtils.isEmpty(extension) ? Util.inferContentType(uri)
                : Util.inferContentType("." + extension);
        switch (type) {
            case C.TYPE_SS:
                return new SsMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), mainHandler, eventLogger);
            case C.TYPE_DASH:
                return new DashMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mainHandler, eventLogger);
            case C.TYPE_HLS:
                return new HlsMediaSource(uri, mediaDataSourceFactory, mainHandler, eventLogger);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource(uri, mediaDataSourceFactory, new DefaultExtractorsFactory(),
                        mainHandler, eventLogger);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * The license URL receives key request headers taken from the array as name and value pairs. A
     * trailing unpaired entry is ignored: ["A","1","B"] sets only A=1.
     */
    @TargetApi(18)
    private DrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManagerV18(UUID uuid, String licenseUrl,
                                                                              String[] keyRequestPropertiesArray) throws UnsupportedDrmException {

        HttpMediaDrmCallback drmCallback =
                new HttpMediaDrmCallback(licenseUrl, buildHttpDataSourceFactory(false));
        if (keyRequestPropertiesArray != null) {
            for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i],
                        keyRequestPropertiesArray[i + 1]);
            }
        }
        return new DefaultDrmSessionManager<>(uuid, FrameworkMediaDrm.newInstance(uuid), drmCallback, null,
                mainHandler, eventLogger);

    }

    /**
     * The autoplay state and position are captured before release, because the player cannot be
     * queried afterwards. Track selector and logger are cleared together with the player so the
     * next initializePlayer rebuilds all three.
     */
    private void releasePlayer() {
        if (player != null) {
            shouldAutoPlay = player.getPlayWhenReady();
            updateResumePosition();
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    /**
     * Needs a live player. The content position is clamped to zero or more.
     */
    private void updateResumePosition() {
        resumeWindow = player.getCurrentWindowIndex();
        resumePosition = Math.max(0, player.getContentPosition());
    }

    /**
     * Means "no saved position": initializePlayer then lets the source choose its start.
     */
    private void clearResumePosition() {
        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * Data sources come from the application class. The bandwidth meter is attached only when
     * requested, so estimates come only from media loads.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return ((ApplicationLevel) getApplication())
                .buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return ((ApplicationLevel) getApplication())
                .buildHttpDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * The overlay view group is created together with the loader and added once to the player
     * view's overlay frame, so ad UI has somewhere to draw.
     */
    private MediaSource createAdsMediaSource(MediaSource mediaSource, Uri adTagUri) throws Exception {
        // Load the extension source using reflection so the app doesn't have to depend on it.
        // The ads loader is reused for multiple playbacks, so that ad playback can resume.
        Class<?> loaderClass = Class.forName("com.google.android.exoplayer2.ext.ima.ImaAdsLoader");
        if (imaAdsLoader == null) {
            imaAdsLoader = loaderClass.getConstructor(Context.class, Uri.class).newInstance(this,
                    adTagUri);

            adOverlayViewGroup = new FrameLayout(this);
            simpleExoPlayerView.getOverlayFrameLayout().addView(adOverlayViewGroup);
        }
        Class<?> sourceClass =
                Class.forName("com.google.android.exoplayer2.ext.ima.ImaAdsMediaSource");
        Constructor<?> constructor = sourceClass.getConstructor(MediaSource.class,
                DataSource.Factory.class, loaderClass, ViewGroup.class);
        return (MediaSource) constructor.newInstance(mediaSource, mediaDataSourceFactory, imaAdsLoader,
                adOverlayViewGroup);

    }

    /**
     * Calls the loader's release by reflection and clears the ad overlay views. Any reflection
     * failure is rethrown as IllegalStateException.
     */
    private void releaseAdsLoader() {
        if (imaAdsLoader != null) {
            try {
                Class<?> loaderClass = Class.forName("com.google.android.exoplayer2.ext.ima.ImaAdsLoader");
                Method releaseMethod = loaderClass.getMethod("release");
                releaseMethod.invoke(imaAdsLoader);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            imaAdsLoader = null;
            loadedAdTagUri = null;
            simpleExoPlayerView.getOverlayFrameLayout().removeAllViews();
        }
    }

    // Player.EventListener implementation

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing.
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Do nothing.
    }

    /**
     * If the player holds an error when the position jumps, the current position is recorded so a
     * later initializePlayer resumes from there.
     */
    @Override
    public void onPositionDiscontinuity(int reason) {
        if(player == null) {
            return;
        }

        ExoPlaybackException e = player.getPlaybackError();

        if (e != null) {
            updateResumePosition();
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // Do nothing.
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        // Do nothing.
    }

    @Override
    public void onRepeatModeChanged(int i) {

    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * Reporting follows playback: STATE_READY starts the timers when playing and stops them when
     * paused, and STATE_ENDED stops them. A finished course item is also saved as completed.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
            showControls();
            if (isCourse) {
                saveCourseProgress();
            }
        }

        if (playbackState == Player.STATE_READY) {
            if(playWhenReady) {
                startTimer();
            }else {
                stopTimerTask();
            }
        }
        if (playbackState == Player.STATE_ENDED && isTimerRunning) {
            stopTimerTask();
        }
        updateButtonVisibilities();
    }

    /**
     * Falling behind a live window restarts from the live default position. Other errors record
     * the current position so a later initializePlayer resumes there.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        if (isBehindLiveWindow(e)) {
            clearResumePosition();
            initializePlayer();
        } else {
            updateResumePosition();
            updateResumePosition();
            updateButtonVisibilities();
            showControls();
        }
    }

    /**
     * Warns once per new set of track groups when the renderers cannot play any of its video or
     * audio tracks.
     */
    @Override
    @SuppressWarnings("ReferenceEquality")
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        updateButtonVisibilities();
        if (trackGroups != lastSeenTrackGroupArray) {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                if (mappedTrackInfo.getTrackTypeRendererSupport(C.TRACK_TYPE_VIDEO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    showToast(R.string.error_unsupported_video);
                }
                if (mappedTrackInfo.getTrackTypeRendererSupport(C.TRACK_TYPE_AUDIO)
                        == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                    showToast(R.string.error_unsupported_audio);
                }
            }
            lastSeenTrackGroupArray = trackGroups;
        }
    }

    // User controls

    private void updateButtonVisibilities() {
        // trackSelector is non-null whenever player is, because both are set in initializePlayer
        // and cleared together in releasePlayer.
        if (player == null) {
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        for (int i = 0; i < mappedTrackInfo.length; i++) {
            int length = mappedTrackInfo.getTrackGroups(i).length;
        }

    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    /**
     * Uses the application context and a long duration, so the toast stays on screen after the
     * activity finishes, as in the permission-denied path.
     */
    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void showControls() {
    }

    /**
     * Only source errors are checked. The cause chain is walked, because the live-window exception
     * may be wrapped by other exceptions.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Runs off the UI thread because it can post to the server. It marks the item completed,
     * enables it in local course data for downloaded content, posts completion when online and not
     * SD-card based, and stops the timers.
     */
    private void saveCourseProgress() {
        new Thread(() -> {
            GalridexLogger.info("VideoPlayerActivity", isItemDownloaded + " Play back completed " + isCourseDownloaded);
            isCompleted = true;
            if (isCourseDownloaded || isItemDownloaded) {
                mPrefs.enableCourseItem(mCourseId, mItemId);
            }
            if (Utility.isInternetConnected(VideoPlayerActivity2.this) && !Utility.isSdCardBasedCourse(mCourseType)) {
                try {
                    ApiClient.doPostRequest("/courses/" + mCourseId + "/videos/" + mItemId + "/completed", new HashMap<>());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            stopTimerTask();
        }).start();
    }

    /**
     * create video analytics session for videos outside a course
     */
    private void createVideoAnalyticsSessionInBackground() {
        // Opens a server session for a standalone video with its id, title and type and an empty
        // publication id. The timer's time updates are then reported against this session.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Map<String, String> input = new HashMap<>();
                input.put("videoId", mItemId);
                input.put("videoTitle", mItemTitle);
                input.put("videoType", mItemType);
                input.put("pubId", "");
                try {
                    ApiClient.doPostRequest("users/videoSession/create", input);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute(null, null, null);
    }

    private boolean isScreenMirroring() {
        // The organization can allow mirroring, in which case no display check is made.
        if(mPrefs.getBooleanFromOrgByTag("screenMirroring")) {
            return false;
        }

        // Below API 20 displays are not inspected, so the result is false. Otherwise each display
        // that is on and not one of the listed built-in names counts as casting. Only the last
        // such name is kept, with a leading comma that substring(1) removes: ",TV" becomes "TV".
        if (DisplayManagerCompat.getInstance(this).getDisplays().length > 1) {
            String castedName = "";
            Display[] presentationDisplays = DisplayManagerCompat.getInstance(this).getDisplays();
            if (Build.VERSION.SDK_INT >= 20) {
                for (Display display : presentationDisplays) {
                    if (display.getState() == Display.STATE_ON) {
                        if (!display.getName().contains("Built-in") &&
                                !display.getName().equalsIgnoreCase("Digital Pen off-screen display") &&
                                !display.getName().equalsIgnoreCase("screencap")) {
                            isCasting = true;
                            castedName = "," + display.getName();
                        }

                    }
                }
            }

            if (isCasting) {
                String message = getString(R.string.screen_cast_alert, castedName.substring(1));
                showSubscriptionPlanAlert(message);
                return true;
            }
        }

        return false;
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
     */
    private void showSubscriptionPlanAlert(String message) {
        new AlertDialog.Builder(VideoPlayerActivity2.this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                }).show();
    }

    /**
     * Pages of the course tabs below the player. With discussions disabled there is one page, and
     * every position maps to the description.
     */
    private class VideoItemViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Indexes match the cases in getItem: 0 is discussions and 1 is description.
         */
        private final String[] TITLES = {"Discussions", "Description"};

        private VideoItemViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Forcing position 1 makes the only page the description fragment.
            if(!allowDiscussions) {
                position = 1;
            }
            switch (position) {
                case 0:
                    // A discussion feed limited to this course item, marked as coming from a
                    // video.
                    fragment = new DiscussionFragment();
                    Bundle discussionArgs = new Bundle();
                    discussionArgs.putString("FEED_TYPE", "All");
                    discussionArgs.putBoolean("FROM_COURSE_TAB", true);
                    discussionArgs.putBoolean("IS_SAMPLE", isSample);
                    discussionArgs.putString("CIRCLE_ID", "");
                    discussionArgs.putString("ITEM_ID", mItemId);
                    discussionArgs.putString("COURSE_ID", mCourseId);
                    discussionArgs.putString("DISCUSSION_TYPE", "");
                    discussionArgs.putBoolean("IS_DOWNLOADED", false);
                    discussionArgs.putBoolean("IS_VIDEO", true);
                    fragment.setArguments(discussionArgs);
                    break;

                case 1:
                    // The description text goes in as a Serializable extra together with the item
                    // identifiers and flags.
                    fragment = new StoreCourseDescriptionFragment();
                    Bundle descriptionArgs = new Bundle();
                    descriptionArgs.putSerializable("ITEM_DESCRIPTION", mVideoDescription);
                    descriptionArgs.putString("ITEM_ID", mItemId);
                    descriptionArgs.putString("COURSE_ID", mCourseId);
                    descriptionArgs.putBoolean("IS_SAMPLE", isSample);
                    descriptionArgs.putBoolean("IS_ITEM_DOWNLOADED", isItemDownloaded);
                    fragment.setArguments(descriptionArgs);
                    break;

            }

            return fragment;
        }

        @Override
        public int getCount() {
            // The count must match getItem's mapping: two pages with discussions, otherwise only
            // the description.
            if(allowDiscussions) {
                return 2;
            }

            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Without discussions the single page is titled "Description", matching the fragment
            // getItem returns.
            if(allowDiscussions) {
                return TITLES[position];
            }

            return TITLES[1];
        }
    }
}
