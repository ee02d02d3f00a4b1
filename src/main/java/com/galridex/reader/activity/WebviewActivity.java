/*
 * Shows one course item, or a plain URL, in a WebView inside a full-screen, screenshot-blocked
 * window. For course items, getActivityHtml fetches the content from the server or decrypts it
 * from a downloaded course, wraps it in a page with bundled CSS, scripts and user info, and hands
 * it to the WebView. CourseWebViewClient then routes image and asset requests through
 * loadResourceByUrl, and WebviewJSHandler passes form submissions to saveActivityData. A Timer
 * started in onResume and stopped on pause, back, next/prev and destroy credits 15 seconds of
 * reading time at each tick. The Next and Prev labels broadcast OPEN_COURSE_ITEM and close the
 * screen.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.customviews.NestedWebView;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost all state below is filled from the launching intent in onCreate; the background tasks and
 * WebView callbacks later read and update it, so its values depend on onCreate having run first.
 */
public class WebviewActivity extends AppCompatActivity {

    /**
     * Every call into the page goes through this view: page loads, settings changes and replay of
     * saved answers.
     */
    private NestedWebView mWebView;
    /**
     * Picks local storage or the server in four places: the timer tick, content loading, answer
     * saving and resource interception.
     */
    private boolean isDownloaded;
    /**
     * Assigned only when the intent carries ITEM_ID, so every use sits behind isCourse or inside
     * course-only paths.
     */
    private SessionUtility mPrefs;
    /**
     * Defaults to an empty string so that equals checks on these ids and types never meet null
     * when the extras are absent.
     */
    private String mItemId = "";
    private String mCourseId = "";
    /**
     * The code checks for "link", "scorm", "article", "activity" and "form". An empty value means
     * non-course mode and takes the plain-URL branch in onCreate.
     */
    private String mItemType = "";
    /**
     * Mirrors whether the settings panel is showing. The settings menu item toggles it, and a
     * touch on the page clears it.
     */
    public boolean settingFlag = false;
    private boolean isCourse = false;
    /**
     * Hidden by onPageFinished on success, or by onPostExecute when nothing gets loaded.
     */
    private ProgressBar mProgressBar;
    final Handler handler = new Handler();
    private String mCourseType;
    /**
     * Set only in getActivityHtml's background step for downloaded items; loadResourceByUrl reads
     * it later to decrypt images for the page.
     */
    private CourseDecryptManager mCourseDecryptManager;
    /**
     * Rebuilt on every startTimer call, because a Timer cannot schedule again once cancelled.
     */
    Timer timer;
    TimerTask timerTask;
    private View settingsView;
    /**
     * Shared by every timer tick; each tick overwrites the same two keys before posting.
     */
    Map<String, String> inputMap = new HashMap<>();
    /**
     * Answers saved earlier, passed in as ACTIVITY_DATA. onPageFinished replays them into the
     * page.
     */
    private String activityDataJson;
    /**
     * Unlocks the Next label for activities in controlled flow. It is set from saved answers at
     * start or after a successful submit.
     */
    private boolean isActivityDataSaved = false;
    /**
     * Sample items use the preview endpoint, and the response body is taken as the page HTML
     * rather than as JSON.
     */
    private boolean isSample = false;
    /**
     * Comes from the server's galridex:allowPrint and decides whether the print menu item is
     * shown.
     */
    private boolean printFlag = false;
    public boolean sIsFullScreen = true;
    /**
     * Comes from Utility.isGamifiedCourse(mCourseType). When true, activities must be saved before
     * Next works.
     */
    private boolean isControlledFlowEnabled;
    private String pageTitle;
    /**
     * Sent as ENABLE_NEXT_ITEM when moving forward, and makes the back path set the
     * table-of-contents refresh flag.
     */
    private boolean isCompleted = false;
    /**
     * Stays true unless the intent carries ALLOW_DISCUSSION. Together with item type and login, it
     * decides whether discussions are offered.
     */
    private boolean allowDiscussions = true;
    /**
     * Filled by getDiscussionCountInBackground on a worker thread, then read when the menu is
     * prepared again.
     */
    private int discussionCount = 0;
    /**
     * Inflated on the first settings open; a ViewStub can inflate only once, so later opens reuse
     * settingsView.
     */
    private ViewStub mSettingStub;

    /**
     * Called from onResume for course items. The first tick comes after 15 s and then every 15 s,
     * so a visit of 50 s gives three ticks, or 45 s credited. Any time under a full period before
     * pause is not counted.
     */
    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 15s the TimerTask will run every 15s
        timer.schedule(timerTask, 15 * 1000, 15 * 1000); //
    }

    /**
     * Cancels and nulls the timer so that the pause, back, next/prev and destroy paths can all
     * call it in turn without harm.
     */
    public void stopTimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Builds the task that each tick runs. Each run starts its own thread for the save or request,
     * so a slow request does not delay the Timer thread's next tick.
     */
    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Offline copies add 15 seconds locally. The amount matches the 15 s
                        // schedule period in startTimer.
                        if (isDownloaded) {
                            //save time locally if page is downloaded
                            mPrefs.updateCourseProgress(mCourseId, mItemId, 15l);
                        } else {
                            // Posts the item id and a fixed "15" seconds to the course's
                            // time/update endpoint.
                            inputMap.put("itemId", mItemId);
                            inputMap.put("time", "15");
                            try {
                                // Failures are only logged, so a lost tick's seconds are not sent
                                // again later.
                                ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();

            }
        };
    }

    /**
     * Fetches or decrypts the item and builds the page off the UI thread, then returns a status
     * that onPostExecute switches on: "true", "no_data", "false" or "not_availabe". The html,
     * startDate and endDate fields carry results from the background step to the UI step.
     */
    private class getActivityHtml extends AsyncTask<String, Void, String> {
        String html;
        String startDate;
        String endDate;

        @Override
        protected String doInBackground(String... url) {

            // If this stays empty, the status becomes "no_data".
            String webPage = "";
            if (!isDownloaded) {
                ServiceResponse serviceResponse = null;
                // Starts from a null-status response, so an IOException from the request falls
                // through to the non-200 branch and returns "false".
                serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> parameters = new HashMap();

                try {
                    serviceResponse = ApiClient.doGetRequest(url[0], parameters);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (serviceResponse.getStatusCode() == 200) {

                    // For a sample, the body is already the page content, so no JSON parsing or
                    // availability check applies.
                    if (isSample) {
                        webPage = serviceResponse.getResponse();
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                            // Blocks the item only when availability is "timebased" (any case) and
                            // galridex:isAvailable is false. If isAvailable is missing, it
                            // defaults to true and the item is shown.
                            if (jsonObject.has("galridex:availability") && jsonObject.getString("galridex:availability").equalsIgnoreCase("timebased") && !jsonObject.optBoolean("galridex:isAvailable", true)) {
                                // Both window bounds are formatted as day/month/year with a
                                // 12-hour clock for the alert message.
                                startDate = Utility.getDate(jsonObject.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                                endDate = Utility.getDate(jsonObject.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                                return "not_availabe";
                            }
                            webPage = jsonObject.optString("galridex:content", "");
                            // Set here on the worker thread and read in onPostExecute, which
                            // re-prepares the menu so the print item appears.
                            printFlag = jsonObject.optBoolean("galridex:allowPrint", false);
                            // For link items, the content is a URL. It is returned unwrapped, and
                            // onPostExecute loads it with loadUrl.
                            if (mItemType.equals("link")) {
                                html = webPage;
                                return "true";
                            }


                        } catch (JSONException je) {
                            return "false";
                        }
                    }
                } else {
                    return "false";
                }
            } else {
                try {

                    // The stored base path picks the storage kind: a "content" prefix means a
                    // document tree, a "file" prefix means a plain directory, and anything else
                    // uses the base/partnerId/courseId layout.
                    String path = mPrefs.getDownloadedBooksBasePath(mCourseType);
                    if (path.startsWith("content")) {

                        Uri uri = Uri.parse(path);
                        DocumentFile rootDir = DocumentFile.fromTreeUri(WebviewActivity.this, uri);
                        // Looks for the course folder by its exact id first. Failing that, it
                        // takes the first listed entry whose name contains the id, so the listing
                        // order decides between several matches.
                        DocumentFile dir = rootDir.findFile(mCourseId);
                        if (dir == null) {
                            DocumentFile[] files = rootDir.listFiles();
                            if (files != null) {
                                for (DocumentFile f : files) {
                                    if (f.getName().contains(mCourseId)) {
                                        dir = rootDir.findFile(f.getName());
                                        break;
                                    }
                                }
                            }

                        }
                        // Uses the DocumentFile overload of getInstance; dir can still be null if
                        // no entry matched.
                        mCourseDecryptManager = CourseDecryptManager.getInstance(WebviewActivity.this, mCourseId, dir);
                        // The item's JSON is looked up by item id. The page body sits under
                        // galridex:resource then galridex:content, and a missing key throws into
                        // the catch below.
                        String sampleJson = mCourseDecryptManager.getJsonById(mItemId);
                        JSONObject mJsonObject = new JSONObject(sampleJson);
                        webPage = mJsonObject.getJSONObject("galridex:resource").getString("galridex:content");

                    } else if (path.startsWith("file")) {
                        // Same lookup as the tree branch, on the filesystem: the exact course-id
                        // path first, then the first entry whose name contains the id.
                        String fileName = path + File.separator + mCourseId;
                        File file = new File(fileName);
                        if (!file.exists()) {
                            File rootDir = new File(path);
                            File[] files = rootDir.listFiles();
                            if (files != null) {
                                for (File f : files) {
                                    if (f.getName().contains(mCourseId)) {
                                        fileName = path + File.separator + f.getName();
                                        break;
                                    }
                                }
                            }
                        }
                        mCourseDecryptManager = CourseDecryptManager.getInstance(mCourseId, fileName);
                        String sampleJson = mCourseDecryptManager.getJsonById(mItemId);
                        JSONObject mJsonObject = new JSONObject(sampleJson);
                        webPage = mJsonObject.getJSONObject("galridex:resource").getString("galridex:content");

                    } else {
                        // In this layout, the user id from ApplicationLevel names a subfolder
                        // between the base path and the course folder.
                        String partnerId = ApplicationLevel.getInstance().getUserId_2();
                        String baseUrl = mPrefs.getDownloadedBooksBasePath(mCourseType) + File.separator + partnerId;
                        String path1 = baseUrl + File.separator + mCourseId;
                        mCourseDecryptManager = CourseDecryptManager.getInstance(mCourseId, path1);
                        String sampleJson = mCourseDecryptManager.getJsonById(mItemId);
                        JSONObject mJsonObject = new JSONObject(sampleJson);
                        webPage = mJsonObject.getJSONObject("galridex:resource").getString("galridex:content");
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                    webPage = "";
                }

            }
            if (webPage.isEmpty()) {
                return "no_data";
            } else {

                // values are written as quoted JS string literals so quotes or script tags in them can't break the page
                String userInfo = "\n<script>var SPUSER = {name: " + JSONObject.quote(String.valueOf(mPrefs.getUserInfoByStringKey("fname"))) + ",type: " + JSONObject.quote(String.valueOf(mPrefs.getUserInfoByStringKey("type"))) + ",segment: " + JSONObject.quote(String.valueOf(mPrefs.getUserInfoByStringKey("segment"))) + ", email: " + JSONObject.quote(String.valueOf(mPrefs.getUseremailWithoutAlias())) + "};</script>";

                // Each bundled piece defaults to empty, so a piece that fails to read is simply
                // left out of the page.
                String cssCode = "";

                InputStream inputStream;
                String activityJs = "";
                String jqueryJs = "";
                String mathJaxJs = "";
                try {
                    Resources res = getResources();
                        inputStream = res.openRawResource(R.raw.course_activity_js);

                        // Reads the raw resource in one read into a buffer sized by available().
                        // new String(b) decodes it with the platform default charset.
                        byte[] b = new byte[inputStream.available()];
                        inputStream.read(b);
                        activityJs = "\n<script type=\"text/javascript\">\n" + new String(b) + "\n</script>\n";
                        inputStream.close();


                    inputStream = res.openRawResource(R.raw.jquery_min);

                        b = new byte[inputStream.available()];
                        inputStream.read(b);
                        jqueryJs = "\n<script type=\"text/javascript\">\n" + new String(b) + "\n</script>\n";

                        inputStream.close();


                    inputStream = res.openRawResource(R.raw.mathjax);

                        b = new byte[inputStream.available()];
                        inputStream.read(b);
                        mathJaxJs = "\n<script type=\"text/javascript\">\n" + new String(b) + "\n</script>\n";

                        inputStream.close();


                    inputStream = res.openRawResource(R.raw.course_activity_css);

                        b = new byte[inputStream.available()];
                        inputStream.read(b);
                        cssCode = "<style type=\"text/css\">\n\n" + new String(b) + "\n\n</style>";
                        // The regex matches a backslash followed by a double quote, so each \"
                        // pair in the CSS becomes &quot;.
                        cssCode = cssCode.replaceAll("\\\\\"", "&quot;");
                        inputStream.close();


                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Activities and forms wrap the content in a form with a Submit button whose
                // data-id holds the item id. That id comes back as the second argument of
                // submitFormData. The head order is CSS, jQuery, the activity script, user info,
                // then the asset-hosted MathJax loader; the inline MathJax copy closes the body.
                if (isActivity()) {
                    html = "<html> <head>\n\n" +
                            "<meta name=\"viewport\" content=\"width=device-width, " +
                            "user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" + cssCode + "\n" +
                            jqueryJs + activityJs + userInfo + "\n\n<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n\n\n</head><body>" +
                            "<form><div id=\"articleHtml\">" + webPage +
                            "</div>\n" +
                            "<div><button id=\"" + "submitBtn" + "\" data-id='" + mItemId + "' " +
                            "style=\"float:right;margin-right: 100px;\">" + "Submit" +
                            "</button></div>" +
                            "</form>" + mathJaxJs + "</body></html>";
                } else {
                    // Other types get the same head and the content in the articleHtml div,
                    // without a form or button.
                    html = "<html> <head>\n\n" +
                            "<meta name=\"viewport\" content=\"width=device-width, " +
                            "user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" + cssCode + "\n" +
                            jqueryJs + activityJs + userInfo + "\n\n<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n" +
                            "\n\n</head><body>" + "<div id=\"articleHtml\">" + webPage + "</div>" + mathJaxJs + "</body></html>";
                }
            }
            return "true";
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            switch (result) {
                case "true":
                    // The menu is built before the fetch ends, so it must be prepared again for
                    // the print item to show.
                    if (printFlag) {
                        invalidateOptionsMenu();
                    }
                    if (mItemType.equals("link")) {
                        mWebView.loadUrl(html);
                    } else {
                        // The reader API base URL makes relative image and asset paths in the
                        // content resolve to that host, where CourseWebViewClient can intercept
                        // them.
                        mWebView.loadDataWithBaseURL("https://portal.example/readerapi/", html, "text/html", "UTF-8", null);
                    }

                    break;

                // Nothing was loaded, so onPageFinished will never hide the progress bar; the
                // failure branches hide it here.
                case "no_data":
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(WebviewActivity.this, getResources().getString(R.string.no_data_found), Toast.LENGTH_SHORT).show();
                    break;

                case "false":
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(WebviewActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    break;

                // OK closes the screen. Since the dialog is cancelable, dismissing it another way
                // leaves the empty page open.
                case "not_availabe":
                    mProgressBar.setVisibility(View.GONE);
                    String alertMessage = getString(R.string.item_availability_alert, startDate, endDate);
                    AlertDialog alertDialog = new AlertDialog.Builder(WebviewActivity.this)
                            .setMessage(alertMessage)
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            })
                            .show();
                    break;
            }
        }
    }

    /**
     * Saves one activity submission. The arguments are the item id then the answer data, in the
     * order submitFormData passes them.
     */
    private class saveActivityData extends AsyncTask<String, Void, String> {

        String activityData = "";

        @Override
        protected String doInBackground(String... data) {

            activityData = data[1];
            if (isDownloaded) {
                // Offline copies store the answers locally and always count as success.
                mPrefs.saveCourseActivityData(mCourseId, mItemId, activityData);
                return "true";
            } else {
                ServiceResponse serviceResponse = null;
                serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> parameters = new HashMap();

                parameters.put("data", activityData);


                try {
                    // Online submits post the answers as "data" to
                    // courses/{courseId}/activities/{itemId}/submit, with the item id taken from
                    // the page.
                    serviceResponse = ApiClient.doPostRequest("courses/" + mCourseId + "/activities" + "/" + data[0] + "/submit", parameters);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An IOException leaves the null-status default response, so it is reported as
                // "false".
                if (serviceResponse.getStatusCode() == 200) {

                    return "true";
                } else {
                    return "false";
                }
            }
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On success, this step marks the table of contents for refresh, enables the item
            // locally, replays the saved answers into the page, and unlocks Next for controlled
            // flow.
            if (result.equals("true")) {
                CourseTocActivity2.sRefreshItemFlag = true;
                mPrefs.enableCourseItem(mCourseId, mItemId);
                Toast.makeText(WebviewActivity.this, getString(R.string.data_saved_successfully), Toast.LENGTH_SHORT).show();
                // JSONObject.quote turns the answer text into a quoted JS string literal, so
                // quotes inside it cannot end the call early.
                mWebView.loadUrl("javascript:loadActivityData(" + JSONObject.quote(activityData) + ");");
                isActivityDataSaved = true;

            } else {
                Toast.makeText(WebviewActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Secure screen from screenshots and screen recording
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Both window flags, secure and full screen, are set around setContentView before any
        // views are looked up.
        setContentView(R.layout.activity_webview2);

        //make activity full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mWebView = (NestedWebView) findViewById(R.id.webview);
        LinearLayout bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
        mSettingStub = (ViewStub) findViewById(R.id.stub_settings);
        TextView nextItem = (TextView) findViewById(R.id.next_item_label);
        TextView prevItem = (TextView) findViewById(R.id.prev_item_label);
        View viewSeperator = findViewById(R.id.view_seperator);
        mProgressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // In controlled flow, activities and forms may move on only after their answers are saved.
        // Other items move on with isCompleted as the enable flag. The timer stops before finish,
        // so no tick fires for this item after leaving.
        nextItem.setOnClickListener(v -> {
            if (isActivity() && isControlledFlowEnabled) {
                if (isActivityDataSaved) {
                    openCourseItem(mItemId, "next", true);
                    stopTimerTask();
                    finish();
                } else {
                    Toast.makeText(WebviewActivity.this, getString(R.string.activity_completion_alert), Toast.LENGTH_LONG).show();
                }
            } else {
                openCourseItem(mItemId, "next", isCompleted);
                stopTimerTask();
                finish();
            }

        });

        // Moving back always sends false for enabling the next item.
        prevItem.setOnClickListener(v -> {
            openCourseItem(mItemId, "prev", false);
            stopTimerTask();
            finish();
        });

        Intent resultIntent = getIntent();
        pageTitle = resultIntent.getStringExtra("TITLE");
        getSupportActionBar().setTitle(pageTitle);
        // ITEM_ID marks course mode. Without it, the item stays an empty-type plain URL view with
        // no menu, timer or bottom navigation.
        if (resultIntent.hasExtra("ITEM_ID")) {
            mPrefs = SessionUtility.getInstance(this);
            isCourse = true;
            isSample = resultIntent.getBooleanExtra("IS_SAMPLE", false);
            mItemId = resultIntent.getStringExtra("ITEM_ID");
            mCourseId = resultIntent.getStringExtra("COURSE_ID");
            mItemType = resultIntent.getStringExtra("ITEM_TYPE");
            // INDEX must be present in course mode because equals is called on it. "first" hides
            // Prev, "last" hides Next, and any other value keeps both.
            String index = resultIntent.getStringExtra("INDEX");
            isDownloaded = resultIntent.getBooleanExtra("IS_DOWNLOADED", false);
            mCourseType = resultIntent.getStringExtra("COURSE_TYPE");
            if (!resultIntent.getBooleanExtra("IS_COMPLETED", false)) {
                isCompleted = true;
            }
            isControlledFlowEnabled = Utility.isGamifiedCourse(mCourseType);

            if (resultIntent.hasExtra("ALLOW_DISCUSSION")) {
                allowDiscussions = resultIntent.getBooleanExtra("ALLOW_DISCUSSION", true);
            }

            // Answers that are present and non-empty count as already saved, so Next is unlocked
            // from the start.
            if (isActivity()) {
                if (resultIntent.hasExtra("ACTIVITY_DATA")) {
                    activityDataJson = resultIntent.getStringExtra("ACTIVITY_DATA");
                    isActivityDataSaved = activityDataJson != null && activityDataJson.length() > 0;
                }
            }

            if (index.equals("first")) {
                prevItem.setVisibility(View.GONE);
                viewSeperator.setVisibility(View.GONE);
            } else if (index.equals("last")) {
                nextItem.setVisibility(View.GONE);
                viewSeperator.setVisibility(View.GONE);
            }
        } else {
            bottomContainer.setVisibility(View.GONE);
        }

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets the HTTPS-based page load some plain-HTTP content.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Three paths follow. Non-empty, non-SCORM types are fetched and built by getActivityHtml.
        // SCORM loads the intent URL through the intercepting client. An empty type, as in
        // non-course mode, loads the URL with a plain client.
        if (mItemType.length() > 0 && !mItemType.equalsIgnoreCase("scorm")) {
            WebviewJSHandler jsHandler = new WebviewJSHandler();
            mWebView.setWebViewClient(new CourseWebViewClient());

            mWebView.setWebChromeClient(new MyWebChromeClient());
            // Link items load an outside URL, so they get no JsInterface bridge.
            if (!mItemType.equals("link")) {
                mWebView.addJavascriptInterface(jsHandler, "JsInterface");
            }
            String url = "";
            // Sample items use the preview endpoint, which matches the raw-body handling in
            // getActivityHtml.
            if (isSample) {
                url = "preview/courses/" + mCourseId + "/articles/" + mItemId + "/get";
            } else {
                url = "v1/courses/" + mCourseId + "/articles/" + mItemId + "/get";
            }
            // Runs asynchronously; mCourseDecryptManager is set inside it before any page exists
            // to request images.
            new getActivityHtml().execute(url);

            // A touch on the page closes the settings panel. Returning false lets the WebView
            // still handle the touch.
            mWebView.setOnTouchListener((v, event) -> {
                if (settingsView != null) {
                    if (settingsView.getVisibility() == View.VISIBLE) {
                        settingsView.setVisibility(View.GONE);
                        settingFlag = false;

                    }
                }
                return false;
            });

        } else if (mItemType.equalsIgnoreCase("scorm")) {
            mWebView.setWebViewClient(new CourseWebViewClient());
            mWebView.loadUrl(resultIntent.getStringExtra("URL"));
        } else {
            // The plain client gives no onPageFinished hook here, so the progress bar is hidden at
            // once.
            mProgressBar.setVisibility(View.GONE);
            mWebView.setWebViewClient(new WebViewClient());
            mWebView.loadUrl(resultIntent.getStringExtra("URL"));
        }
        // The discussion count is fetched only for logged-in, online article items that allow
        // discussions. isCourse comes first, so mPrefs is never touched in non-course mode.
        if (isCourse && mItemType.equals("article") && mPrefs.isLoggedIn() && Utility.isInternetConnected(this) && allowDiscussions) {
            getDiscussionCountInBackground();
        }
    }

    /**
     * Both type names are compared ignoring case, while most other type checks in this class use
     * case-sensitive equals.
     */
    private boolean isActivity() {
        return mItemType.equalsIgnoreCase("activity") || mItemType.equalsIgnoreCase("form");
    }

    /**
     * Prints whatever the WebView is showing through the system print service, using default
     * attributes and a job named after the app. The print menu item, the only caller, is shown
     * only when allowPrint was set.
     */
    private void createWebPrintJob() {

        PrintManager printManager = (PrintManager)
                this.getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter =
                mWebView.createPrintDocumentAdapter();

        String jobName = getString(R.string.app_name) + " Document";

        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }

    private class CourseWebViewClient extends WebViewClient {

        /**
         * Used only before Lollipop. On newer versions the request overload below does the
         * filtering, so this one returns null there, meaning no interception and a normal load.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Stripping the API path segment leaves just the scheme and host, so any request
                // on that host can match.
                String re = "https://portal.example/readerapi/";
                re = re.replace("/readerapi/", "");
                if (url.startsWith(re)) {
                    // Intercepts URLs that contain "images" or "assets". For SCORM items it
                    // intercepts every matching URL except index.html. These are substring tests
                    // on the whole URL.
                    if (url.contains("images") || url.contains("assets") || (mItemType.equals("scorm") && !url.contains("index.html"))) {

                        return loadResourceByUrl(url);
                    }
                }
                return super.shouldInterceptRequest(view, url);
            } else {
                return null;
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            String re = "https://portal.example/readerapi/";
            re = re.replace("/readerapi/", "");
            if (url.startsWith(re)) {
                if (url.contains("images") || url.contains("assets") || (mItemType.equals("scorm") && !url.contains("index.html"))) {
                    return loadResourceByUrl(request.getUrl().toString());
                }
            }
            return super.shouldInterceptRequest(view, request);


        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlToLoad) {
            if (!mItemType.equals("link") && !mItemType.equals("scorm")) {
                // mailto and tel links go to the system. If no app handles them the error is
                // logged, and the tap is still consumed.
                if (urlToLoad.startsWith("mailto:") || urlToLoad.startsWith("tel:")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                if (!urlToLoad.startsWith("https://") && !urlToLoad.startsWith("http://")) {
                    urlToLoad = "http://" + urlToLoad;
                }

                // Any URL containing "zoom" opens in the browser package set on the intent. If
                // that app is missing, the package is cleared so any handler can take the URL.
                if (urlToLoad.contains("zoom")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setPackage("com.android.chrome");
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        //user does not have chrome
                        i.setPackage(null);
                        startActivity(i);
                    }
                } else {
                    // Other links open in NewsLinkActivity, carrying the page title and item id,
                    // with empty cleanRegex and pubDate.
                    Intent intent = new Intent(WebviewActivity.this, NewsLinkActivity.class);
                    intent.putExtra("title", pageTitle);
                    intent.putExtra("cleanRegex", "");
                    intent.putExtra("pubDate", "");
                    intent.putExtra("item_id", mItemId);

                    intent.setData(Uri.parse(urlToLoad));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }

                return true;
            }

            return false;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);
            if (isActivity() && activityDataJson != null) {
                mWebView.loadUrl("javascript:loadActivityData(" + JSONObject.quote(activityDataJson) + ");");
            }
        }
    }

    /**
     * Offline copies are served from the decrypt manager, keyed by the percent-decoded URL, item
     * id and last path segment; ".../images/fig%201.png" gives the name "fig 1.png". Online
     * requests are refetched with session parameters added. A null return lets the WebView load
     * the URL itself.
     */
    private WebResourceResponse loadResourceByUrl(String url) {
        if (isDownloaded) {
            try {
                String decodedUrl = URLDecoder.decode(url, "UTF-8");
                String imageName = decodedUrl.substring(decodedUrl.lastIndexOf('/') + 1);

                return mCourseDecryptManager.getImageResponseByImageName(decodedUrl, mItemId, imageName);
            } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
            String loadurl = null;
            // SCORM URLs under the API base get the auth token, user id, org id and a mobile
            // marker. They are joined with "&" when a query exists and "?" otherwise.
            if (mItemType.equals("scorm") && url.startsWith("https://portal.example/readerapi/")) {
                if (url.contains("?")) {
                    loadurl = url + "&authToken=" + applicationLevel.getSessionId() + "&userId=" + applicationLevel.getUserId_2() + "&orgId=" + applicationLevel.getOrgId() + "&mobile=mobile";
                } else {

                    loadurl = url + "?authToken=" + applicationLevel.getSessionId() + "&userId=" + applicationLevel.getUserId_2() + "&orgId=" + applicationLevel.getOrgId() + "&mobile=mobile";
                }
            } else {
                // Article resources are moved under readerapi, so "/articles/5/images/a.png"
                // becomes "/readerapi/articles/5/images/a.png" plus the auth query, which always
                // starts with "?".
                if (url.contains("articles")) {
                    loadurl = url.replace("articles", "readerapi/articles");
                    loadurl = loadurl + "?authToken=" + applicationLevel.getSessionId() + "&userId=" + applicationLevel.getUserId_2() + "&orgId=" + applicationLevel.getOrgId();
                }
            }
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(loadurl).openConnection();
                connection.setConnectTimeout(5 * 1000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept-Charset", "UTF-8");

                // The custom verifier passes every check to the default hostname verifier.
                connection.setHostnameVerifier((hostname, session) -> {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                });
                connection.connect();
                InputStream inputStream = connection.getInputStream();

                // The MIME type is inferred from the rewritten URL, and the open stream is handed
                // to the WebView to read.
                return new WebResourceResponse(Utility.getMimeType(loadurl), "UTF-8", inputStream);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Exposed to the page as JsInterface for non-link items. Its methods are called from a WebView
     * background thread, not the UI thread.
     */
    public class WebviewJSHandler {
        @JavascriptInterface
        public void submitFormData(String data, String itemId) {
            // Starts the save with the item id first and the data second, which is the order
            // saveActivityData reads them.
            new saveActivityData().execute(itemId, data);
        }

        @JavascriptInterface
        public void notifyVideoEnd()
        {

            // This code is not executed in the UI thread, so we must force that to happen
            new Handler(Looper.getMainLooper()).post(() -> {
            });
        }
    }

    /**
     * Supplies the video poster, asks the user about camera or microphone requests, and handles
     * full-screen video by covering the window's decor view.
     */
    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Shown in place of a video before playback starts.
            return BitmapFactory.decodeResource(getResources(), R.drawable.video_poster);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Granting hands the page every resource it asked for. For audio capture, it also
            // requests the app's RECORD_AUDIO runtime permission if not already held. Cancelling
            // or dismissing the dialog denies the request.
            String[] permissions = request.getResources();
            new AlertDialog.Builder(WebviewActivity.this)
                    .setTitle(request.getOrigin().toString())
                    .setMessage("This page wants to access your camera or microphone.")
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        request.grant(permissions);
                        for (String permission : permissions) {
                            switch (permission) {
                                case "android.webkit.resource.AUDIO_CAPTURE":
                                    askForPermission(request.getOrigin().toString(), Manifest.permission.RECORD_AUDIO, 101);


                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.deny())
                    .setOnCancelListener(dialog -> request.deny())
                    .show();
        }

        /**
         * The fields below hold the system UI flags, orientation and callback captured when
         * full-screen starts, so that onHideCustomView can restore them.
         */
        protected FrameLayout mFullscreenContainer;
        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        /**
         * Private, so only this activity creates the client, in onCreate.
         */
        private MyWebChromeClient() {
        }


        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(mCustomView);
            mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
            setRequestedOrientation(mOriginalOrientation);
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback) {
            // A second show request while a view is already up hides the current one instead of
            // stacking another.
            if (mCustomView != null) {
                onHideCustomView();
                return;
            }
            mCustomView = paramView;
            mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            mOriginalOrientation = getRequestedOrientation();
            mCustomViewCallback = paramCustomViewCallback;
            ((FrameLayout) getWindow().getDecorView()).addView(mCustomView, new FrameLayout.LayoutParams(-1, -1));
            getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only course mode inflates the menu. Returning true either way still lets the menu be
        // shown.
        if (isCourse) {
            getMenuInflater().inflate(R.menu.course_article_menu, menu);
        }
        return true;
    }


    /**
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.  You can
     * use this method to efficiently enable/disable items or otherwise
     * dynamically modify the contents.
     * <p>
     * <p>The default implementation updates the system menu items based on the
     * activity's state.  Deriving classes should always call through to the
     * base class implementation.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Print shows only when allowPrint was set. Settings is hidden for SCORM and link items,
        // whose pages lack the injected styling hooks. The discussion badge appears only for
        // articles that allow discussions.
        if (isCourse) {
            if (printFlag) {
                menu.findItem(R.id.print_article).setVisible(true);
            } else {
                menu.findItem(R.id.print_article).setVisible(false);
            }
            if (mItemType.equals("scorm") || mItemType.equals("link")) {
                menu.findItem(R.id.settings).setVisible(false);
            }

            if (isCourse && mItemType.equals("article") && allowDiscussions) {
                menu.findItem(R.id.discussion_action_button).setVisible(true);
                final MenuItem discussionActionButton = menu.findItem(R.id.discussion_action_button);

                // The badge is a custom action view, so clicks on it go to its own listener rather
                // than onOptionsItemSelected.
                View discussionBadgeLayout = discussionActionButton.getActionView();
                TextView discussionCountView = (TextView) discussionBadgeLayout.findViewById(R.id.discussion_count);
                ImageView discussionIcon = (ImageView) discussionBadgeLayout.findViewById(R.id.discussion_icom);
                discussionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_chat_white));

                // A count of zero hides the number and leaves only the icon.
                if (discussionCount > 0) {
                    discussionCountView.setVisibility(View.VISIBLE);
                    discussionCountView.setText(String.valueOf(discussionCount));
                } else {
                    discussionCountView.setVisibility(View.GONE);
                }

                // Opens discussions for this item, passing the item id, title, course id and
                // sample flag.
                discussionBadgeLayout.setOnClickListener(v -> {
                    Intent i = new Intent(WebviewActivity.this, CourseItemDiscussionActivity.class);
                    i.putExtra("ITEM_ID", mItemId);
                    i.putExtra("ITEM_TITLE", pageTitle);
                    i.putExtra("COURSE_ID", mCourseId);
                    i.putExtra("IS_SAMPLE", isSample);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                });

            } else {
                menu.findItem(R.id.discussion_action_button).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button takes the same path as back: timer stop, refresh flag and
                // home-screen fallback.
                onBackPressed();
                return true;
            case R.id.settings:
                // Each press toggles the panel and keeps settingFlag in step with what is shown.
                if (!settingFlag) {
                    showSettingsPopup();
                    settingFlag = true;
                } else {
                    hideSettingsPopup();
                    settingFlag = false;
                }
                return true;
            case R.id.print_article:
                createWebPrintJob();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The first call inflates the stub; later calls show the existing panel again. Listeners are
     * set anew on every open, replacing the previous ones.
     */
    private void showSettingsPopup() {
        if (settingsView == null) {
            settingsView = mSettingStub.inflate();

        } else {
            settingsView.setVisibility(View.VISIBLE);
        }

        Button minus = (Button) settingsView.findViewById(R.id.decrease_font_btn);
        Button plus = (Button) settingsView.findViewById(R.id.increase_font_btn);
        TextView textSizeLabel = (TextView) settingsView.findViewById(R.id.text_size_label);
        TextView settingsLabel = (TextView) settingsView.findViewById(R.id.setting_label);

        settingsLabel.setText("Settings");
        // Reads the current size from the label. At 15 or below, it only disables minus. Otherwise
        // it lowers the size by one and sends it to the page. A label of "16" sends 15, and the
        // next press disables the button.
        minus.setOnClickListener(v -> {
            int size = Integer.parseInt(textSizeLabel.getText().toString());
            if (size <= 15) {
                minus.setEnabled(false);
            } else {
                size--;
                plus.setEnabled(true);
                textSizeLabel.setText(String.valueOf(size));
                updateFont(size);
            }
        });


        // The upper bound is 22. A label of "21" sends 22, and the next press disables plus; each
        // step up re-enables minus.
        plus.setOnClickListener(v -> {
            int size = Integer.parseInt(textSizeLabel.getText().toString());
            if (size >= 22) {
                plus.setEnabled(false);
            } else {
                size = size + 1;
                minus.setEnabled(true);
                textSizeLabel.setText(String.valueOf(size));
                updateFont(size);
            }
        });

        ImageView whiteBackground = (ImageView) settingsView.findViewById(R.id.white_background);
        ImageView blackBackground = (ImageView) settingsView.findViewById(R.id.black_background);
        ImageView sepiaBackground = (ImageView) settingsView.findViewById(R.id.sepia_background);

        ImageView lineHeightSmall = (ImageView) settingsView.findViewById(R.id.line_height_small);
        ImageView lineHeightMedium = (ImageView) settingsView.findViewById(R.id.line_height_medium);
        ImageView lineHeightLarge = (ImageView) settingsView.findViewById(R.id.line_height_large);

        ImageView justifyLeft = (ImageView) settingsView.findViewById(R.id.justify_left);
        ImageView justifyCenter = (ImageView) settingsView.findViewById(R.id.justify_center);
        ImageView justify = (ImageView) settingsView.findViewById(R.id.justify);

        // Each theme choice moves the check mark to its own icon, clears the other two, and sends
        // "white", "night" or "sepia" to the page's changeTheme.
        whiteBackground.setOnClickListener(v -> {

            whiteBackground.setImageResource(R.drawable.ic_right_gray);
            blackBackground.setImageResource(android.R.color.transparent);
            sepiaBackground.setImageResource(android.R.color.transparent);
            changeBgColor("white");

        });

        blackBackground.setOnClickListener(v -> {

            whiteBackground.setImageResource(android.R.color.transparent);
            blackBackground.setImageResource(R.drawable.ic_right);
            sepiaBackground.setImageResource(android.R.color.transparent);
            changeBgColor("night");
        });

        sepiaBackground.setOnClickListener(v -> {

            whiteBackground.setImageResource(android.R.color.transparent);
            blackBackground.setImageResource(android.R.color.transparent);
            sepiaBackground.setImageResource(R.drawable.ic_right_gray);
            changeBgColor("sepia");

        });

        // Alignment choices highlight the chosen icon, grey the others, and send a keyword to
        // changeTextAlignment.
        justifyLeft.setOnClickListener(v -> {
            justify.setBackgroundResource(R.drawable.bg_image_gray);
            justifyCenter.setBackgroundResource(R.drawable.bg_image_gray);
            justifyLeft.setBackgroundResource(R.drawable.bg_image_enabled);
            changeTextAlignment("justify-left");
        });

        justifyCenter.setOnClickListener(v -> {
            justify.setBackgroundResource(R.drawable.bg_image_gray);
            justifyCenter.setBackgroundResource(R.drawable.bg_image_enabled);
            justifyLeft.setBackgroundResource(R.drawable.bg_image_gray);
            changeTextAlignment("justify-center");
        });

        justify.setOnClickListener(v -> {
            justify.setBackgroundResource(R.drawable.bg_image_enabled);
            justifyCenter.setBackgroundResource(R.drawable.bg_image_gray);
            justifyLeft.setBackgroundResource(R.drawable.bg_image_gray);
            changeTextAlignment("justify");
        });

        // Line-height choices follow the same highlight pattern and send small, medium or large
        // keywords to changeLineHeight.
        lineHeightSmall.setOnClickListener(v -> {
            lineHeightSmall.setBackgroundResource(R.drawable.bg_image_enabled);
            lineHeightMedium.setBackgroundResource(R.drawable.bg_image_gray);
            lineHeightLarge.setBackgroundResource(R.drawable.bg_image_gray);
            changeLineHeight("line-height-small");
        });

        lineHeightMedium.setOnClickListener(v -> {
            lineHeightSmall.setBackgroundResource(R.drawable.bg_image_gray);
            lineHeightMedium.setBackgroundResource(R.drawable.bg_image_enabled);
            lineHeightLarge.setBackgroundResource(R.drawable.bg_image_gray);
            changeLineHeight("line-height-medium");
        });

        lineHeightLarge.setOnClickListener(v -> {
            lineHeightSmall.setBackgroundResource(R.drawable.bg_image_gray);
            lineHeightMedium.setBackgroundResource(R.drawable.bg_image_gray);
            lineHeightLarge.setBackgroundResource(R.drawable.bg_image_enabled);
            changeLineHeight("line-height-large");
        });


    }

    /**
     * Runs a global function in the page through a javascript: URL. The value is placed inside
     * single quotes without escaping; callers pass only integers or fixed keywords.
     */
    public void updateFont(int size) {
        mWebView.loadUrl("javascript: updateFontSize('" + size + "');");
    }

    public void changeBgColor(String color) {
        mWebView.loadUrl("javascript: changeTheme('" + color + "');");
    }

    public void changeLineHeight(String lineHeight) {
        mWebView.loadUrl("javascript: changeLineHeight('" + lineHeight + "');");
    }

    public void changeTextAlignment(String textAlign) {
        mWebView.loadUrl("javascript: changeTextAlignment('" + textAlign + "');");
    }

    /**
     * Does nothing if the panel was never inflated or is already hidden. The caller updates
     * settingFlag.
     */
    private void hideSettingsPopup() {
        if (settingsView != null) {
            if (settingsView.getVisibility() == View.VISIBLE) {
                settingsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends OPEN_COURSE_ITEM in-process only, carrying the current item id, "next" or "prev", and
     * whether the next item should be enabled.
     */
    private void openCourseItem(String currentItemId, String action, boolean isNextItemEnabled) {
        Intent proceedIntent = new Intent("OPEN_COURSE_ITEM");
        proceedIntent.putExtra("CURRENT_ITEM_ID", currentItemId);
        proceedIntent.putExtra("ACTION", action);
        proceedIntent.putExtra("ENABLE_NEXT_ITEM", isNextItemEnabled);
        LocalBroadcastManager.getInstance(WebviewActivity.this).sendBroadcast(proceedIntent);
    }

    @Override
    public void onBackPressed() {
        // Course items set the table-of-contents refresh flag when isCompleted is true, and always
        // stop the timer before leaving.
        if (isCourse) {
            if (isCompleted) {
                CourseTocActivity2.sRefreshItemFlag = true;
            }
            stopTimerTask();
        }
        // If this is the last activity in the task, the home screen opens on the default tab
        // before super.onBackPressed finishes this one, so the app does not simply close.
        if (Utility.isLastActivityInStack(this)) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            String defaultTab = Utility.getDefaultLandingTab(this);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GO_TO_TAB", defaultTab);
            startActivity(intent);
        }
        super.onBackPressed();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the timer, so time is counted only while the screen is in front. The 15 s
        // count starts over on resume, so a 14 s stay credits nothing.
        if (isCourse) {
            stopTimerTask();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume builds a fresh Timer, paired with the stop in onPause.
        if (isCourse) {
            startTimer();
        }
    }

    @Override
    public void onDestroy() {
        // Covers the case where the screen is destroyed without passing through the back or
        // next/prev paths.
        if (isCourse) {
            stopTimerTask();
        }
        super.onDestroy();
    }

    /**
     * Requests a single entry (limit 1, skip 0) of the organization's activities, filtered by
     * course and item, and uses only the response's "total" as the badge count. Any failure
     * returns null, so the menu is left unchanged.
     */
    private void getDiscussionCountInBackground() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> parameters = new HashMap();
                parameters.put("limit", String.valueOf(1));
                parameters.put("skip", String.valueOf(0));
                parameters.put("courseId", mCourseId);
                parameters.put("courseItemId", mItemId);

                try {
                    serviceResponse = ApiClient.doGetRequest("activities/organization/" + ApplicationLevel.getInstance().getOrgId(), parameters, true);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (serviceResponse.getStatusCode() == 200) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(serviceResponse.getResponse());
                        // A missing "total" gives 0, which hides the badge number.
                        discussionCount = jsonObject.optInt("total", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }


                    return "true";

                } else {
                    return null;
                }


            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result != null && result.equalsIgnoreCase("true")) {
                    invalidateOptionsMenu();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Asks the system for the permission only when it is not yet granted. The request code
     * identifies the answer in the permission result callback.
     */
    public void askForPermission(String origin, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
        }
    }

}
