/*
 * Runs the start-up checks in order and stops at the first one that blocks: a clock set back
 * behind the last opening, then, in route, a rooted device that the organisation does not allow.
 * When online, GetOrganizationTask fetches the organisation, and route runs only after that. When
 * offline, an organisation saved earlier is enough, and with none the no-connection screen opens.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.BuildConfig;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Launcher. Loads and saves the organisation, keeps the first-run, last-opened, rooted-device and
 * affiliate records, then routes to the home screen when a user is signed in, else to the welcome
 * screen on the app's first start and to the login screen after it. A GO_TO_TAB extra
 * (notification taps) is forwarded to the home and login screens.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private static final String TAG = SplashScreenActivity.class.getSimpleName();

    private SessionUtility mPrefs;
    private String mGoToTab = "";
    /**
     * Taken before createAppSession, after which isFirstTime returns true, so route can still tell
     * that this is the first start.
     */
    private boolean mFirstStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        mPrefs = SessionUtility.getInstance(this);

        Intent intent = getIntent();
        if (intent.hasExtra("GO_TO_TAB")) {
            mGoToTab = intent.getStringExtra("GO_TO_TAB");
        }
        Uri link = intent.getData();
        if (link != null && link.getQueryParameter("affCode") != null) {
            // An affiliate code from the opening link is stored together with the time it was
            // seen.
            mPrefs.setAffiliateCode(link.getQueryParameter("affCode"), System.currentTimeMillis());
        }
        // isFirstTime() is false until the first start records the app session.
        mFirstStart = !mPrefs.isFirstTime();
        if (mFirstStart) {
            mPrefs.createAppSession();
        }
        // A clock set back behind the last opening would stretch time-limited courses.
        if (!mPrefs.saveLastOpenedTime()) {
            showBlockingAlert(getString(R.string.device_time_changed_msg));
            return;
        }
        // Here the device is only flagged; route decides whether the flag blocks.
        if (isDeviceRooted()) {
            mPrefs.setDeviceIntigrityFlag();
        }

        if (Utility.isInternetConnected(this)) {
            new GetOrganizationTask().execute();
        } else if (mPrefs.getOrganization().isEmpty()) {
            startActivity(new Intent(this, NoConnectionActivity.class));
            finish();
        } else {
            route();
        }
    }

    private void route() {
        // Blocks only when the device was flagged as rooted and the saved organisation does not
        // allow rooted devices.
        if (mPrefs.getDeviceIntigrityFlag() && !mPrefs.isAllowedOnRootedDevice()) {
            showBlockingAlert(getString(R.string.rooted_device_msg));
            return;
        }
        Intent intent;
        if (mPrefs.isLoggedIn()) {
            intent = new Intent(this, HomeScreenActivity.class);
            intent.putExtra("GO_TO_TAB", mGoToTab.isEmpty() ? Utility.getDefaultLandingTab(this) : mGoToTab);
        } else if (mFirstStart) {
            intent = new Intent(this, CourseWelcomeScreenActivity.class);
        } else {
            intent = new Intent(this, LoginScreenActivity.class);
            intent.putExtra("IS_CART_READY", "false");
            intent.putExtra("GO_TO_TAB", mGoToTab);
        }
        startActivity(intent);
        finish();
    }

    private void showBlockingAlert(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                .show();
    }

    /**
     * Checks a few fixed paths of the su binary and the Superuser app; finding any one of them
     * counts as rooted.
     */
    private static boolean isDeviceRooted() {
        String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String path : suPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private class GetOrganizationTask extends AsyncTask<Void, Void, ServiceResponse> {

        @Override
        protected ServiceResponse doInBackground(Void... voids) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                response = ApiClient.doGetRequest("organizations/alias/" + BuildConfig.ALIAS, new HashMap<>());
                // The country code is saved only after the organisation itself was saved.
                if (response != null && response.getStatusCode() == 200
                        && mPrefs.saveOrganization(response.getResponse(), BuildConfig.VERSION_CODE)) {
                    mPrefs.saveCountryCode(Locale.getDefault().getCountry());
                }
            } catch (IOException | JSONException e) {
                GalridexLogger.error(TAG, e.toString());
            }
            // After an error, the placeholder response with its non-200 status is returned, and
            // onPostExecute routes by whether an organisation was saved earlier.
            return response;
        }

        @Override
        protected void onPostExecute(ServiceResponse response) {
            if (response == null) {
                // HTTP 503: ApiClient has opened the maintenance screen.
                finish();
            } else if (!mPrefs.getOrganization().isEmpty()) {
                // A failed fetch still routes when an organisation from an earlier run is saved.
                route();
            } else {
                startActivity(new Intent(SplashScreenActivity.this, NoConnectionActivity.class));
                finish();
            }
        }
    }
}
