/*
 * Shows the courses of one package as a grid and opens a tapped course in the course contents
 * screen. Courses are fetched from the server when online and read from a cached JSON copy when
 * offline. onCreate reads the package id and title from the intent, attaches the adapter to the
 * shared mItemsList and starts LoadMyCourseListTask; onResume reruns the task when
 * MyCoursesFragment's static refresh flag is set. The task refills mItemsList in the background,
 * caches a good server response in the database, and on success hands the list to the adapter and
 * checks how many days have passed since the last online sync. Course import remembers a course
 * id, opens the system folder picker, and passes the chosen tree and the id to the adapter.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.MyCourseListAdapter;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPackageCoursesActivity extends AppCompatActivity implements MyCourseListAdapter.OnItemClickListener {

    /**
     * Holds the list load that is running, so that starting a new load can cancel the previous one
     * first.
     */
    public LoadMyCourseListTask mLoadMyCourseListTask;
    private SessionUtility mPrefs;
    private RecyclerView mItemsRecyclerView;
    private String mPackageId;
    private ProgressBar mProgressBar;
    private MyCourseListAdapter mAdapter;
    /**
     * Shared by the background task, which clears and refills it, and the adapter, which gets it
     * in onCreate and again through upDateEntries.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private ImageView mNoContentIcon;
    private TextView mNoContentMessage;
    public String mType = "courses";
    /**
     * Same value as Activity.RESULT_OK; onActivityResult compares the picker's result code against
     * it.
     */
    public static final int RESULT_OK = -1;
    /**
     * Ids of courses stored as downloaded in the session preferences; passed to
     * Utility.getMyCourse for every parsed item. Stays an empty list when nothing is stored.
     */
    private List<String> downloadedCoursesIdList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_package_courses);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        mPrefs = SessionUtility.getInstance(this);
        mNoContentIcon = (ImageView) findViewById(R.id.empty_list_icon);
        mNoContentMessage = (TextView) findViewById(R.id.no_data_text);
        mItemsRecyclerView = (RecyclerView) findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) findViewById(R.id.course_progress_bar);
        // The column count comes from an integer resource, so it can differ per screen
        // configuration.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, mPackageId stays null and the toolbar title is not set.
            mPackageId = extras.getString("PACKAGE_ID");
            getSupportActionBar().setTitle(extras.getString("PACKAGE_TITLE"));
        }

        // The ids are stored as one comma-separated string; the regex also drops whitespace around
        // commas, so "12, 34 ,56" becomes 12, 34 and 56. Arrays.asList gives a fixed-size list.
        if (!mPrefs.getDownloadedCoursesIdList().isEmpty()) {
            String downloadedListString = mPrefs.getDownloadedCoursesIdList();
            //convert to List<String>
            downloadedCoursesIdList = Arrays.asList(downloadedListString.split("\\s*,\\s*"));
        }

        mAdapter = new MyCourseListAdapter(this, this, mItemsList, false);
        mItemsRecyclerView.setAdapter(mAdapter);
        // mItemsList is still empty at this point, so a fresh activity always starts a load.
        if (mItemsList.size() == 0) {
            loadCourseListTask();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows only the Up button.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so each time it is set triggers only one reload.
        if (MyCoursesFragment.sRefreshCourseListFlag) {
            MyCoursesFragment.sRefreshCourseListFlag = false;
            loadCourseListTask();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // up button in action bar clicked; go back
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any earlier load before starting a new one. The "" argument is ignored by
     * doInBackground.
     */
    private void loadCourseListTask() {
        if (mLoadMyCourseListTask != null) {
            mLoadMyCourseListTask.cancel(true);

        }
        mLoadMyCourseListTask = new LoadMyCourseListTask();
        mLoadMyCourseListTask.execute("");
    }

    @Override
    public void onItemClick(final BookEntity item) {

        String noInternetMessgae = getString(R.string.no_internet_connection);
        // Expired courses never open. A course not offered in the store only gets a toast; one
        // that is offered gets a dialog that can lead to its store page.
        if (item.isExpired()) {
            if (!item.isAvailableForMarket()) {
                Toast.makeText(MyPackageCoursesActivity.this, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
            } else {
                new AlertDialog.Builder(MyPackageCoursesActivity.this)
                        .setTitle(item.getTitle())
                        .setMessage(getString(R.string.course_validity_expired_msg))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getString(R.string.go_to_store), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                //proceed with details view flow
                                if (!item.getWebUrlId().isEmpty()) {
                                    Intent intent = new Intent(MyPackageCoursesActivity.this, StoreCourseDetailActivity.class);
                                    intent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
                                    startActivity(intent);
                                } else {
                                    showToast(getResources().getString(R.string.error_message));
                                }
                            }
                        })
                        .show();
            }
            return;
        }

        // The packageName resource is matched by substring in the branches below. A match sends
        // every course down the gamified or sdcard path, whatever its own type.
        String notAllowedPackageName = getResources().getString(R.string.packageName);

        // Normal courses open directly when online. Offline, they open only if the cached contents
        // file exists at base/userId/bookId/course_toc.json; otherwise a no-internet toast is
        // shown.
        if (item.getCourseType().equalsIgnoreCase("normal")) {
            if (Utility.isInternetConnected(this)) {
                startCourseActivity(item, false);
            } else {

                String baseOfflinePath = mPrefs.getDownloadedBooksBasePath("normal");

                // An empty base path means no offline storage location was recorded, so there is
                // nothing to look for.
                if (baseOfflinePath.length() > 0) {

                    String userOfflineDataPath = baseOfflinePath + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + item.getBookId() + File.separator + "course_toc.json";

                    if (new File(userOfflineDataPath).exists()) {
                        startCourseActivity(item, false);
                    } else {
                        showToast(noInternetMessgae);
                    }
                } else {
                    showToast(noInternetMessgae);
                }
            }
        } else if (item.getCourseType().equalsIgnoreCase("gamified") || notAllowedPackageName.contains("suraasa")) {

            // In the gamified path a cached contents file opens the course and returns early.
            // Otherwise the adapter decides the downloaded flag. This branch opens the course with
            // or without a connection.
            String baseOfflinePath = mPrefs.getDownloadedBooksBasePath("gamified");

            if (baseOfflinePath.length() > 0) {

                String userOfflineDataPath = baseOfflinePath + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + item.getBookId() + File.separator + "course_toc.json";

                if (new File(userOfflineDataPath).exists()) {
                    startCourseActivity(item, false);
                    return;
                }
            }

            if (mAdapter.isCourseDownloaded(item.getBookId())) {
                startCourseActivity(item, true);
            } else {
                startCourseActivity(item, false);
            }
        } else if (item.getCourseType().equalsIgnoreCase("sdcard") || notAllowedPackageName.contains("idams")) {

            // In the sdcard path a downloaded course opens. A downloadable one is handed to the
            // adapter when online, or gets the activation alert when offline. Any other course
            // gets the not-downloadable alert. Course types that match no branch do nothing on
            // tap.
            if (mAdapter.isCourseDownloaded(item.getBookId())) {
                startCourseActivity(item, true);

            } else if (mAdapter.isCourseDownloadable(item.getBookId())) {
                if (Utility.isInternetConnected(this)) {
                    mAdapter.handleSdCardTypeCoursesOnClickEvent(item);
                } else {
                    mAdapter.showCourseActivationAlertMessage();
                }

            } else {
                mAdapter.showCourseNotDownloadableAlert();
            }
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns a status string that onPostExecute acts on: "true", "no_data", "false", or the
     * server's auth-mismatch text.
     */
    public class LoadMyCourseListTask extends AsyncTask<String, String, String> {
        String result = "";

        /**
         * Filled from the organisation's active-user count only when the online list comes back
         * empty.
         */
        int learnerCount = 0;

        /**
         * Set only when parseResponse finishes without a JSONException; this tells an empty list
         * apart from an unreadable response.
         */
        private boolean mParsed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoContentMessage.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... params) {

            if (Utility.isInternetConnected(MyPackageCoursesActivity.this)) {

                // Starts with an empty body and the null status code, so if the request throws,
                // the status check below fails and the result becomes "false".
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> parameters = new HashMap<String, String>();

                // queryData carries {"packageId": id} as a JSON string; limit and skip ask for one
                // page of up to 500 courses from offset 0.
                parameters.put("type", "courses");
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("packageId", mPackageId);
                    parameters.put("queryData", jsonObject.toString());
                } catch (JSONException e) {
                }
                parameters.put("categoryLevel", "1");
                parameters.put("isVerticalFilters", "false");
                parameters.put("limit", "500");
                parameters.put("skip", "0");
                parameters.put("apiVersion", "5");
                try {

                    serviceResponse = ApiClient.doGetRequest("v1/users/circleData/get", parameters, true);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    result = "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "false";
                }

                // The server signals a bad session with this exact body. Returning early lets
                // onPostExecute send the user to login.
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                    return result;
                }

                if (serviceResponse.getStatusCode() == 200) {

                    parseResponse(serviceResponse.getResponse());

                    ApplicationLevel applicationLevel = ApplicationLevel.getInstance();

                    // Success needs a parse and at least one course. The raw response is then
                    // stored under the package id, which is what the offline branch reads back.
                    if (mParsed && mItemsList.size() > 0) {
                        result = "true";
                        //Store data in database
                        GalridexDbUtility.insertUpdateMyPackageCoursesTable(mPackageId, MyPackageCoursesActivity.this, serviceResponse.getResponse());

                    } else {

                        // An empty or unreadable list leads to a request for the organisation's
                        // active-user count. Any exception there is printed and ignored, and the
                        // result is "no_data" either way.
                        parameters.clear();
                        try {
                            serviceResponse = ApiClient.doGetRequest("organizations/" + applicationLevel.getOrgId() + "/activeUsers/count", parameters, true);
                            if (serviceResponse.getStatusCode() == 200) {
                                JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                                learnerCount = jsonObject.getInt("count");
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        result = "no_data";
                    }

                } else {
                    result = "false";
                }
            } else {
                // Offline path: reads the cached JSON for this package. Whatever was assigned
                // above, the final size check alone decides between "true" and "no_data".
                String jsonString = GalridexDbUtility.getMyPackageCoursesJsonFromDb(mPackageId, MyPackageCoursesActivity.this).trim();
                if (jsonString.isEmpty()) {
                    result = "no_data";
                } else {
                    parseResponse(jsonString);
                }
                if (mItemsList.size() > 0) {
                    result = "true";
                } else {
                    result = "no_data";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is hidden for every outcome.
            mProgressBar.setVisibility(View.GONE);
            // An auth mismatch opens the login screen and closes this one.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(MyPackageCoursesActivity.this);
                finish();
            } else if (result.equals("true")) {

                // When online, the sync time is saved as now, so the day count below is 0 and no
                // warning appears. Offline, the last stored sync time is used.
                mAdapter.upDateEntries(mItemsList);

                if (Utility.isInternetConnected(MyPackageCoursesActivity.this)) {
                    mPrefs.saveCourseSyncTime();
                }

                String lastSyncTime = mPrefs.getCourseSyncTime();

                if (!lastSyncTime.isEmpty()) {

                    // Example with daysWithoutOnline "30": 31 days shows the forced dialog; 26 to
                    // 30 days shows the flexible one, because the threshold becomes 30 − 5 = 25;
                    // 25 days or fewer shows nothing. toDays truncates, so 30.9 days counts as 30.
                    long courseSyncTime = Long.parseLong(lastSyncTime);
                    long diff = System.currentTimeMillis() - courseSyncTime;

                    long days = TimeUnit.MILLISECONDS.toDays(diff);

                    int diffInt = 0;

                    String daysWithoutOnline = mPrefs.getOrganizationInfoByString("daysWithoutOnline");

                    if (!daysWithoutOnline.isEmpty()) {

                        diffInt = Integer.parseInt(daysWithoutOnline);
                    }

                    // A setting of 0, or a missing setting, turns off both warnings.
                    if (0 == diffInt) {
                        return;
                    }

                    if (days > diffInt) {

                        showForcedDialog(getString(R.string.days_without_login_forced_msg));

                    } else {

                        // The flexible warning starts five days before the limit. For limits of 5
                        // or less the threshold is not positive, so only the forced dialog can
                        // appear.
                        diffInt = diffInt - 5;

                        if (diffInt > 0 && days > diffInt) {

                            showFlexibleDialog(getString(R.string.days_without_login_flexible_msg));
                        }
                    }
                }

            } else if (result.equals("no_internet")) {
                // Replaces the list with the no-connection icon and message.
                mItemsRecyclerView.setVisibility(View.GONE);
                mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                mNoContentMessage.setText(getString(R.string.no_internet_connection2));
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);

            } else {

                // Every other result, including "false" and "no_data", shows a generic error toast
                // and leaves the list as it was.
                Toast.makeText(MyPackageCoursesActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Expects {"data":{"data":[...]}}. The list is cleared only after both lookups succeed, so
         * a body without that shape keeps the old entries. A failure inside the loop leaves a
         * partial list with mParsed still false.
         */
        private void parseResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                jsonObject = jsonObject.getJSONObject("data");
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                mItemsList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    mItemsList.add(Utility.getMyCourse(mPrefs, jsonArray.getJSONObject(i), downloadedCoursesIdList));
                }
                mParsed = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Remembers which course is being imported, then opens the system folder picker with request
     * code 42. On API levels below 21 it shows an unsupported-device toast instead.
     */
    @Override
    public void onStartCourseImport(BookEntity bookEntity) {

        importedCourseId = bookEntity.getBookId();

        if (Build.VERSION.SDK_INT >= 21) {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(i, 42);
        } else {
            Toast.makeText(this, getString(R.string.device_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Written by onStartCourseImport and read when the picker returns.
     */
    private String importedCourseId = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result equal to RESULT_OK is treated as a picked folder, whatever the request code.
        // Taking persistable permission keeps read and write access to the tree after restarts, so
        // the adapter can process it later.
        if (resultCode == RESULT_OK && mAdapter != null) {
            // Get Uri from Storage Access Framework.
            final Uri treeUri = data.getData();
            // Persist URI access permission.
            grantUriPermission(getPackageName(), treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mAdapter.processImportedCourse(treeUri, importedCourseId);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For content URIs, reads the _data column of the first row; any exception during the query is
     * swallowed and null is returned. For file URIs, returns the path. Any other scheme gives
     * null. The cursor is closed in every case.
     */
    public static String getPath(final Context context, final Uri uri) throws URISyntaxException {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {"_data"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Opens CourseTocActivity2 with the course details. COURSE_TYPE is taken from the packageName
     * resource match when there is one, otherwise from the course itself. IS_SAMPLE is always
     * false here.
     */
    private void startCourseActivity(BookEntity selectedItem, boolean isCourseDownloaded) {

        String notAllowedPackageName = getResources().getString(R.string.packageName);

        Intent intent = new Intent(MyPackageCoursesActivity.this, CourseTocActivity2.class);

        intent.putExtra("IS_DOWNLOADED", isCourseDownloaded);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", selectedItem.isAllowOffLine());
        intent.putExtra("TITLE", selectedItem.getTitle());
        intent.putExtra("COURSE_ID", selectedItem.getBookId());

        if (notAllowedPackageName.contains("suraasa")) {
            intent.putExtra("COURSE_TYPE", "gamified");
        } else if (notAllowedPackageName.contains("idams")) {
            intent.putExtra("COURSE_TYPE", "sdcard");
        } else {
            intent.putExtra("COURSE_TYPE", selectedItem.getCourseType());
        }

        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("VALIDITY_TYPE", selectedItem.getValidityType());

        startActivity(intent);
    }

    /**
     * Archiving and unarchiving have no effect on this screen.
     */
    @Override
    public void unArchiveCourse(String courseId, int position) {

    }

    @Override
    public void archiveCourse(String courseId, int position) {

    }

    /**
     * The dialog cannot be dismissed by back or outside taps. OK closes this activity and opens
     * the home screen, so the user cannot continue until they go online.
     */
    private void showForcedDialog(String text) {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.time_error_label))
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();

                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                })
                .show();
    }

    /**
     * A dismissible warning; OK only closes it.
     */
    private void showFlexibleDialog(String text) {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.time_error_label))
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
