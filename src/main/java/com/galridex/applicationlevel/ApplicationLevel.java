/*
 * Sets up the app process by loading extra dex files, recording the shared instance and context,
 * building the player user agent and configuring the Fetch download manager. In onCreate it asks
 * Fetch for its saved downloads; the callback restarts DownloadService when a download is still
 * queued or the session marks downloads as pending. User, organisation and session ids are cached
 * in fields that load lazily from SessionUtility preferences and write back to them when set. App
 * version, device name and OS version are cached the same way from Utility. The data source
 * factory builders give ExoPlayer HTTP sources that carry the stored user agent.
 */
package com.galridex.applicationlevel;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.galridex.reader.player.SpDefaultDataSourceFactory;
import com.galridex.reader.player.GalridexHttpDataSourceFactory;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Status;

import io.branch.referral.Branch;

public class ApplicationLevel extends MultiDexApplication implements Configuration.Provider {
    public static final String TAG = ApplicationLevel.class.getSimpleName();
    /**
     * Assigned in onCreate and returned by getInstance.
     */
    private static ApplicationLevel mInstance;
    /**
     * Application context stored in onCreate; getAppVersion reads it, so onCreate must run first.
     */
    private static Context context;
    /**
     * An empty string means not loaded yet; each getter below fills its field on the first call
     * that finds it empty.
     */
    public String userId = "";
    public String orgId = "";
    public String sessionId = "";
    public String appVersion = "";
    public String deviceName = "";
    public String osVersion = "";
    protected String userAgent;
    private boolean isIpBasedUrl = false;

    /**
     * Set only in the getDownloads callback, when a queued download is found; nothing resets it.
     */
    private boolean resumeDownloadFlag = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after the base context is attached so the secondary dex files are available before
        // other classes load.
        MultiDex.install(this);
    }

    /*
     @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        mInstance = this;
        userAgent = Util.getUserAgent(this, "ExoPlayerDemo");

        // Branch object
        Branch.getAutoInstance(this);

        final SessionUtility sessionUtility = SessionUtility.getInstance(this);

        // Allows at most 3 parallel downloads, retries when the network returns and makes up to 10
        // automatic retry attempts.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(3)
                .enableRetryOnNetworkGain(true)
                .setAutoRetryMaxAttempts(10)
                .build();
        // Must precede getDefaultInstance so the default instance is built with this
        // configuration.
        Fetch.Impl.setDefaultInstanceConfiguration(fetchConfiguration);

        // The list arrives later, on the main thread, so the resume check waits for it.
        Fetch.Impl.getDefaultInstance().getDownloads(list -> {
            for (Download dl : list) {
                if (dl.getStatus() == Status.QUEUED) {
                    resumeDownloadFlag = true;
                    break;
                }
            }

            // For example, with no queued downloads but the pending flag set, the flag is cleared
            // and the service still starts with the RESUME_DOWNLOAD extra; clearing it stops a
            // later launch from resuming again only because of this flag.
            if (resumeDownloadFlag || (sessionUtility.isPendingDownloads())) {
                sessionUtility.setIsPendingDownloads(false);
                try {
                    Intent downloadIntent = new Intent(this, DownloadService.class);
                    downloadIntent.putExtra("RESUME_DOWNLOAD", true);
                    // Android can throw IllegalStateException when a background app starts a
                    // service; here that exception is caught and ignored.
                    startService(downloadIntent);
                } catch (IllegalStateException ignored) {

                }
            }
        });

    }

    /**
     * WorkManager initialises itself from this on first use (the notification poll started by the
     * home screen).
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static synchronized ApplicationLevel getInstance() {
        if (mInstance == null) {
            mInstance = new ApplicationLevel();
        }
        return mInstance;
    }

    public String getUserId_2() {
        if (userId.isEmpty()) {
            // Reads the "user_id" preference only while the cached value is empty.
            userId = SessionUtility.getInstance(this).getPrefValueByKey("user_id");
        }
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        // Updates both the cache and the stored preference, so later lookups by key return the
        // same value.
        SessionUtility.getInstance(this).setPrefValueByKey("user_id", userId);
    }

    public String getOrgId() {
        if (orgId.isEmpty()) {
            orgId = SessionUtility.getInstance(this).getPrefValueByKey("organisation_id");
        }
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
        SessionUtility.getInstance(this).setPrefValueByKey("organisation_id", orgId);
    }

    public String getSessionId() {
        if (sessionId.equals("")) {
            sessionId = SessionUtility.getInstance(this).getPrefValueByKey("session_auth_tocken");
        }
        // A null preference value reaches the caller as ""; the field itself keeps whatever was
        // read.
        return sessionId != null ? sessionId : "";
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        SessionUtility.getInstance(this).setPrefValueByKey("session_auth_tocken", sessionId);
    }

    public Boolean isIpBaseUrl() {
        // Boxed as a Boolean; the value changes only through setIpBasedUrl.
        return isIpBasedUrl;
    }

    public void setIpBasedUrl(boolean ipBasedUrl) {
        this.isIpBasedUrl = ipBasedUrl;
    }

    public String getAppVersion() {
        if (appVersion.isEmpty()) {
            // Comes from the stored application context and is cached after the first non-empty
            // result.
            appVersion = Utility.getAppVersion(context);
        }
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceName() {
        if (deviceName.isEmpty()) {
            deviceName = Utility.getDeviceName();
        }
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getOsVersion() {
        if (osVersion.isEmpty()) {
            osVersion = Utility.getOsVersion();
        }
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    @SuppressWarnings("unused")
    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // The HTTP factory shares the same bandwidth meter as the wrapping factory.
        return new SpDefaultDataSourceFactory(this, bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter));
    }

    /**
     * Returns whether extension renderers should be used.
     */
    public boolean useExtensionRenderers() {
        return false;
    }

    public DataSource.Factory buildDataSourceFactory() {
        // Same as the overload above, but without a bandwidth meter.
        return new DefaultDataSourceFactory(this, buildHttpDataSourceFactory());
    }

    @SuppressWarnings("unused")
    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new GalridexHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new GalridexHttpDataSourceFactory(userAgent);
    }
}
