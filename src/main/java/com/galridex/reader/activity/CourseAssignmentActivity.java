/*
 * Shows one course assignment. A background task fetches the assignment from the server, and the
 * instructions, upload and history cards are then filled according to the submission status. The
 * user can download the instruction file or a past submission through the system download manager,
 * and can upload a picked file as a hand-built multipart POST. Three inner AsyncTask classes do
 * the network work and write back into shared activity fields, chiefly mAe, which
 * LoadAssignmentTask sets before setUpUi reads it. A successful upload hides the page and calls
 * loadAssignment again, so the new status and history come from a fresh server read.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.AssignmentHistoryAdapter;
import com.galridex.reader.entities.AssignmentEntity;
import com.galridex.reader.entities.AssignmentHistoryEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseAssignmentActivity extends AppCompatActivity implements AssignmentHistoryAdapter.OnItemClickListener {

    private Toolbar mToolbar;
    private NestedScrollView mParentView;
    private TextView mInstructionLabel, mUploadLabel, mHistoryLabel, mUploadProgressTextView, mUploadStatusTextView;
    private CardView mInstructionCard, mUploadCard, mHistoryCard;
    private RecyclerView mHistoryRecyclerView;
    private Button mDownloadButton, mUploadButton;
    private ProgressBar mProgressBar, mDownloadProgressBar;
    private WebView  mInstructionWebView;
    /**
     * Resolves a stored file path into a download URL; the reference is kept so a new download
     * request can cancel one still running.
     */
    private GetItemUrlFromServer mDownloadFileTask;
    /**
     * Parsed assignment. It is null until LoadAssignmentTask parses a successful response, and it
     * is replaced on every reload.
     */
    private AssignmentEntity mAe;
    private LoadAssignmentTask mLoadAssignmentTask;
    private SessionUtility mPrefs;
    private LinearLayout mUploadInnerContainer;
    /**
     * Overwritten in onCreate by getStringExtra, which returns null when an extra is absent, so
     * the "" defaults do not survive a missing extra.
     */
    private String mItemId = "", mCourseId = "", mItemType = "", mItemIndexInToc = "",pageTitle;
    private boolean isSample = false, isDownloaded;
    private String mCourseType;
    /**
     * True only when Utility.isGamifiedCourse accepts the course type from the intent.
     */
    private boolean isControlledFlowEnabled;
    /**
     * Request code that lets onActivityResult pick out the file chooser's result from other
     * results.
     */
    private final static int REQUEST_CHOOSER = 1234;
    private UploadFileToServer mUploadFileToServer;
    /**
     * Byte size of the file being uploaded. It is set on the UI thread in onPreExecute and used as
     * the divisor for the upload percentage.
     */
    private long totalSize;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_course_assignment);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar()!=null){

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mInstructionLabel = findViewById(R.id.assignment_instruction_label);
        mUploadLabel = findViewById(R.id.assignment_upload_label);
        mHistoryLabel = findViewById(R.id.assignment_history_label);
        mUploadProgressTextView = findViewById(R.id.assignment_upload_progress_text_view);
        mInstructionCard = findViewById(R.id.assignment_instruction_card);
        mUploadCard = findViewById(R.id.assignment_upload_card);
        mHistoryCard = findViewById(R.id.assignment_history_card);
        mHistoryRecyclerView = findViewById(R.id.assignment_history_recycler_view);
        mDownloadButton = findViewById(R.id.instruction_download_button);
        mUploadButton = findViewById(R.id.upload_button);
        mProgressBar = findViewById(R.id.assignment_progress_bar);
        mDownloadProgressBar = findViewById(R.id.assignment_upload_progress);
        mInstructionWebView = findViewById(R.id.instructor_web_view);
        mParentView = findViewById(R.id.main_container);
        mUploadStatusTextView = findViewById(R.id.assignment_upload_status);
        mUploadInnerContainer = findViewById(R.id.upload_inner_container);

        // Every identifier used to build the server paths below comes from the launching intent.
        Intent i = getIntent();
        pageTitle = i.getStringExtra("TITLE");
        getSupportActionBar().setTitle(pageTitle);
        mPrefs = SessionUtility.getInstance(this);
        isSample = i.getBooleanExtra("IS_SAMPLE", false);
        mItemId = i.getStringExtra("ITEM_ID");
        mCourseId = i.getStringExtra("COURSE_ID");
        mItemType = i.getStringExtra("ITEM_TYPE");
        mItemIndexInToc = i.getStringExtra("INDEX");
        isDownloaded = i.getBooleanExtra("IS_DOWNLOADED", false);
        mCourseType = i.getStringExtra("COURSE_TYPE");
        if (Utility.isGamifiedCourse(mCourseType))
            isControlledFlowEnabled = true;
        else
            isControlledFlowEnabled = false;

        // The load starts before the click listeners are attached; the listeners read mAe only
        // when clicked, so it must be loaded by then.
        loadAssignment();

        // The download button passes the assignment's own instruction file, while history rows
        // reach the same openFile through onItemClick.
        mDownloadButton.setOnClickListener(v -> openFile(mAe.getFilePath(),mAe.getFileName()));
        mUploadButton.setOnClickListener(v -> chooseFile());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Cancelling with true interrupts the previous load, and a cancelled AsyncTask skips
     * onPostExecute, so only the newest load updates the UI.
     */
    private void loadAssignment(){

        if (mLoadAssignmentTask!=null)
            mLoadAssignmentTask.cancel(true);

        mLoadAssignmentTask = new LoadAssignmentTask();
        mLoadAssignmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");

    }

    /**
     * Callback from AssignmentHistoryAdapter for a past submission; it follows the same permission
     * check and download path as the instruction file.
     */
    @Override
    public void onItemClick(String filePath, String fileName) {
        openFile(filePath, fileName);
    }

    /**
     * Returns "true", "not_availabe", "false" or the auth-mismatch text; startDate and endDate are
     * filled only on the "not_availabe" path.
     */
    private class LoadAssignmentTask extends AsyncTask<String, Void, String>{
        String startDate, endDate;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... key) {
            // When offline, no request is made and the result is "false".
            if (!Utility.isInternetConnected(CourseAssignmentActivity.this)) {
                return "false";
            }
            // This placeholder has an empty body and a null status code, so if the request throws,
            // the checks below fall through to "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> params = new HashMap<>();
            String urlPath = "courses/" + mCourseId + "/assignments/" + mItemId + "/get";
            try {
                response = ApiClient.doGetRequest(urlPath, params, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The auth-mismatch body is checked before the status code, whatever status
            // accompanies it.
            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            } else if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject object = new JSONObject(response.getResponse());
                    object = object.getJSONObject("galridex:resource");
                    // Time-based gating applies only when availability equals "timebased" (any
                    // case) and isAvailable is false; a missing isAvailable counts as available. A
                    // missing startTime or endTime throws JSONException, and the result becomes
                    // "false".
                    if (object.has("galridex:availability") && object.getString("galridex:availability").equalsIgnoreCase("timebased") && !object.optBoolean("galridex:isAvailable", true)) {
                        startDate = Utility.getDate(object.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                        endDate = Utility.getDate(object.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                        return "not_availabe";
                    }
                    // The body is parsed again because parseResponse needs both the resource
                    // object and the sibling "report" object.
                    parseResponse(response.getResponse());
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mProgressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                setUpUi();
            } else if (result.equals("not_availabe")) {
                mProgressBar.setVisibility(View.GONE);
                String message = getString(R.string.item_availability_alert, startDate, endDate);
                new AlertDialog.Builder(CourseAssignmentActivity.this)
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        }).show();
            } else {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(CourseAssignmentActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Builds mAe from the resource object. Optional text fields default to "" and sizes
         * default to 0 before formatting. If "report" exists, its "data" array and each entry's
         * date.time are required; a missing one throws to doInBackground, which returns "false",
         * so setUpUi never sees a half-filled history.
         */
        private void parseResponse(String response) throws JSONException {
            JSONObject object = new JSONObject(response);

            JSONObject assignmentData = object.getJSONObject("galridex:resource");
            mAe = new AssignmentEntity();
            mAe.setTitle(assignmentData.optString("galridex:title", ""));
            mAe.setConfirmationHtml(assignmentData.optString("galridex:confirmation", ""));
            mAe.setFileName(assignmentData.optString("galridex:fileName", ""));
            mAe.setFilePath(assignmentData.optString("galridex:filePath", ""));
            mAe.setFileSize(Utility.getHumanReadableByteCount(assignmentData.optLong("galridex:fileSize", 0)));
            mAe.setInstructionsHtml(assignmentData.optString("galridex:instructions", ""));

            if (object.has("report")) {
                JSONObject reportObj = object.getJSONObject("report");
                mAe.setReport(true);
                mAe.setStatus(reportObj.optString("status", ""));
                JSONArray reportDataArray = reportObj.getJSONArray("data");
                ArrayList<AssignmentHistoryEntity> list = new ArrayList<>();
                for (int i = 0; i < reportDataArray.length(); i++) {
                    JSONObject dataObject = reportDataArray.getJSONObject(i);
                    AssignmentHistoryEntity ae = new AssignmentHistoryEntity();
                    JSONObject dateObj = dataObject.getJSONObject("date");
                    ae.setDate(Utility.getDate(dateObj.getLong("time"), "dd/MM/yyyy hh:mm aaa"));
                    ae.setFileName(dataObject.optString("fileName", ""));
                    ae.setFilePath(dataObject.optString("filePath", ""));
                    ae.setFileSize(Utility.getHumanReadableByteCount(dataObject.optLong("fileSize", 0)));
                    ae.setMessage(dataObject.optString("message", ""));
                    ae.setStatus(dataObject.optString("status", ""));
                    list.add(ae);
                }
                mAe.setHistoryList(list);
            }
        }
    }

    private void setUpUi() {
        // Guards against running before any successful parse.
        if (mAe == null) return;

        String mOrgId = getResources().getString(R.string.org_domain_name);
        String instruction = mAe.getInstructionsHtml();
        if (!instruction.isEmpty()) {
            String url="";
            if (!mOrgId.contains("http"))
                url = "https://"+mOrgId;
            else
                url = mOrgId;
            mInstructionWebView.loadDataWithBaseURL(url, instruction, "text/html", "UTF-8", null);
        }

        String fileName = mAe.getFileName();
        // The label joins name and formatted size with no space, for example report.pdf and 2 MB
        // give "report.pdf(2 MB)".
        if (!fileName.isEmpty()) {
            mDownloadButton.setText(fileName  + "(" + mAe.getFileSize() +")");
        }
        // The instruction section is hidden only when there is neither instruction HTML nor a
        // file.
        if (fileName.isEmpty() && instruction.isEmpty()) {
            mInstructionLabel.setVisibility(View.GONE);
            mInstructionCard.setVisibility(View.GONE);
        }

        // With a report, status chooses the upload area: "rejected" allows a new upload, "under
        // review" shows the confirmation HTML without upload controls, and "reviewed" hides it.
        // Any other status leaves the layout defaults. The history list is set up for every
        // status.
        if (mAe.isReport()) {
            if (mAe.getStatus().equals("rejected")) {
                initUploadContainer();
            } else if (mAe.getStatus().equals("under review")) {
                mUploadStatusTextView.setText(Html.fromHtml(mAe.getConfirmationHtml()));
                mUploadCard.setVisibility(View.VISIBLE);
                mUploadLabel.setVisibility(View.VISIBLE);
                mUploadInnerContainer.setVisibility(View.GONE);
            } else if (mAe.getStatus().equals("reviewed")) {
                mUploadCard.setVisibility(View.GONE);
                mUploadLabel.setVisibility(View.GONE);
            }
            // The column count comes from an integer resource, so it can differ per screen
            // configuration.
            mHistoryRecyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
            mHistoryRecyclerView.setAdapter(new AssignmentHistoryAdapter(CourseAssignmentActivity.this, mAe.getHistoryList(),CourseAssignmentActivity.this));
        } else {
            // With no report yet, nothing has been submitted, so the upload area is shown and the
            // empty history is hidden.
            initUploadContainer();
            mHistoryCard.setVisibility(View.GONE);
            mHistoryLabel.setVisibility(View.GONE);
        }

        mParentView.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the upload area to its idle state; the progress views are INVISIBLE rather than GONE,
     * so they keep their space until an upload makes them visible.
     */
    private void initUploadContainer() {
        mUploadStatusTextView.setText("You can upload maximum 100 MB of file size.");
        mUploadCard.setVisibility(View.VISIBLE);
        mUploadLabel.setVisibility(View.VISIBLE);
        mUploadInnerContainer.setVisibility(View.VISIBLE);
        mDownloadProgressBar.setVisibility(View.INVISIBLE);
        mUploadProgressTextView.setVisibility(View.INVISIBLE);
    }

    private void openFile(String filePath, String fileName) {
        String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE};
        // Without both permissions, this branch only explains and requests them with request code
        // 1; it does not start the download, so the user taps again once they are granted.
        if (!Utility.hasPermissions(CourseAssignmentActivity.this, PERMISSIONS)) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.permission_alert))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(CourseAssignmentActivity.this, PERMISSIONS, 1);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.dismiss()).show();
        } else {
            // A newer download request replaces the old one; the cancelled task skips
            // onPostExecute and never enqueues its URL.
            if (mDownloadFileTask != null)
                mDownloadFileTask.cancel(true);
            mDownloadFileTask = new GetItemUrlFromServer();
            mDownloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath, fileName);
        }
    }

    /**
     * Asks the server for a download URL for a stored file path. The body of a 200 response is the
     * URL itself, and title carries the file name used for the saved file.
     */
    private class GetItemUrlFromServer extends AsyncTask<String, Void, String> {
        String title;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... key) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> params = new HashMap<>();
            title = key[1];
            params.put("url", key[0]);
            // The path carries only the item id; which file is meant travels in the "url" query
            // parameter.
            String urlPath = "/assignments/" + mItemId + "/" + "template" + "/" + "get";
            try {
                response = ApiClient.doGetRequest(urlPath, params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            } else if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                return response.getResponse();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                // An auth mismatch sends the user to login and closes this screen.
                cancel(true);
                Utility.startLoginActivity(CourseAssignmentActivity.this);
                finish();
            } else if (!result.equals("false")) {
                onDownLoadStart(result, title);
            } else {
                Toast.makeText(CourseAssignmentActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onDownLoadStart(String url, String fileName) {
        // The URL is trimmed because it is the raw response body, which may carry surrounding
        // whitespace.
        Uri source = Uri.parse(url.trim());
        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setDescription("");
        request.setTitle(fileName);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // The download runs in the system DownloadManager, so it continues after this activity
        // closes; its notification stays after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is saved in the public Downloads folder under the given name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
        Toast.makeText(this, getString(R.string.starting_download), Toast.LENGTH_SHORT).show();
    }

    private void chooseFile() {

        Intent target = Utility.createGetContentIntent();
        Intent intent = Intent.createChooser(
                target, "Select a file");
        // The pick comes back through onActivityResult tagged with REQUEST_CHOOSER.
        startActivityForResult(intent, REQUEST_CHOOSER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Name and size come from the content provider's OpenableColumns. Any failure, such as
        // null data, a null cursor or an absent column, lands in the catch and shows a toast
        // instead of uploading.
        if (requestCode == REQUEST_CHOOSER && resultCode == RESULT_OK) {
            try {
                Uri mCapturedImageURI = data.getData();
                ContentResolver cr = getContentResolver();
                Cursor cursor = cr.query(mCapturedImageURI, null, null, null, null);
                long filesize;
                String filename;
                try {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    cursor.moveToFirst();
                    filesize = cursor.getLong(sizeIndex);
                    filename = cursor.getString(nameIndex);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                uploadFileTask(mCapturedImageURI, filesize, filename);
            } catch (Exception e) {
                Toast.makeText(CourseAssignmentActivity.this, "Unable to open file", Toast.LENGTH_SHORT).show();
            }
        }
        // The super call runs for every result, not only the chooser's.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void uploadFileTask(Uri uri, long size, String fileName) {
        // Cancelling with true interrupts the running upload, and its onPostExecute does not run,
        // so only the newest upload triggers a reload.
        if (mUploadFileToServer != null)
            mUploadFileToServer.cancel(true);

        mUploadFileToServer = new UploadFileToServer(uri, size, fileName);
        mUploadFileToServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Streams the picked file to the upload endpoint, reports percentages through
     * onProgressUpdate, and returns "true" or "false".
     */
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
        private Uri uri;
        private long fileSize;
        private String fileName;


        private UploadFileToServer(Uri uri, long size, String fileName) {
            this.uri = uri;
            this.fileSize = size;
            this.fileName = fileName;
        }

        @Override
        protected void onPreExecute() {
            mDownloadProgressBar.setVisibility(View.VISIBLE);
            mUploadProgressTextView.setVisibility(View.VISIBLE);
            // totalSize is written here on the UI thread before doInBackground starts, so the
            // progress division sees the current file's size.
            totalSize = fileSize;
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            mDownloadProgressBar.setIndeterminate(false);
            mDownloadProgressBar.setVisibility(View.VISIBLE);
            mDownloadProgressBar.setProgress(progress[0]);
            mUploadProgressTextView.setText(progress[0] + "%");
            mUploadProgressTextView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // setFollowRedirects is static on HttpURLConnection, so this setting affects every
            // such connection in the process, not just this one.
            HttpsURLConnection.setFollowRedirects(false);
            HttpsURLConnection urlConnection = null;
            ApplicationLevel app = ApplicationLevel.getInstance();
            String relativeUrl = "/courses/" + mCourseId + "/assignments/" + mItemId + "/file/mobile/upload";
            String dataUploadURL = "https://api.example/readerapi/" + relativeUrl;
            // Org, user, session token and app version travel in the query string, so the body
            // carries only the multipart data.
            String url = dataUploadURL + "?" + "orgId" + "=" + app.getOrgId() + "&" + "userId" +
                    "=" + app.getUserId_2() + "&" + "authToken" + "=" + app.getSessionId() + "&" + 
                    "mobile" + "=" +  "mobile" + "&" + "version" + "=" + app.getAppVersion();
            try {
                URL obj = new URL(url);

                urlConnection = (HttpsURLConnection) obj.openConnection();
                urlConnection.setRequestMethod("POST");
                // The body is a leading delimiter, an empty "metadata" part, the file part headers
                // with the file name, a Content-length header line and a blank line, then the raw
                // file bytes and finally the closing delimiter in necessaryLineFeeds.
                String twoHyphens = "--";
                String boundary = "---------------------------boundary";
                String necessaryLineFeeds = "\r\n" + twoHyphens + boundary + twoHyphens + "\r\n";
                String contentLength = "Content-length: ";
                String necessaryLineFeed = "\r\n";
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                urlConnection.setDoOutput(true);
                String contentDispositionA = "Content-Disposition: form-data; name=\"metadata\"" + "\r\n\r\n\r\n";
                String finalDataA = twoHyphens + boundary + "\r\n" + contentDispositionA;
                String contentDisposition1 = "-----------------------------boundary"+"\r\n";
                String contentDisposition2 = contentDisposition1 + "Content-Disposition: form-data; name=\"fileToUpload\"; filename=\""+this.fileName+"\"";
                String contentDisposition3 = contentDisposition2 + "\r\nContent-Type: application/octet-stream";
                String contentDisposition4 = contentDisposition3 + "\r\nContent-Transfer-Encoding: binary";
                String contentDisposition5 = contentDisposition4 + "\r\n";
                // The declared length is the file bytes plus the closing delimiter plus every
                // header character in startData; for a 1000-byte file with a c-character closing
                // and s-character start, the total is 1000 + c + s. writeBytes emits one byte per
                // char, so String.length matches the bytes written.
                long lengthOfPayLoad = this.fileSize + necessaryLineFeeds.length();
                String lengthInfo = contentLength + lengthOfPayLoad + necessaryLineFeed;
                contentDisposition5 += (lengthInfo + "\r\n");
                String startData = finalDataA + contentDisposition5;
                lengthOfPayLoad = lengthOfPayLoad + startData.length();
                urlConnection.setRequestProperty("Content-length", "" + lengthOfPayLoad);
                // In fixed-length mode, writing more or fewer bytes than declared makes the stream
                // throw, so a provider size that differs from the real content ends in the catch
                // with "false".
                urlConnection.setFixedLengthStreamingMode((int) lengthOfPayLoad); // For larger files this ensure OOM exception is not raised.

                HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // The custom verifier only delegates to the default one, so hostname
                        // checking matches the default.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };
                urlConnection.setHostnameVerifier(hostnameVerifier);
                urlConnection.connect();

                DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                // The header block must be written before any file bytes, in the order counted
                // into lengthOfPayLoad.
                outputStream.writeBytes(startData);
                outputStream.flush();

                int bytesRead;
                long amountWritten = 0;
                // The file is sent in 1 KB chunks, each flushed, so progress follows actual
                // writes.
                byte buf[] = new byte[1024];
                BufferedInputStream bufInput = new BufferedInputStream(getContentResolver().openInputStream(uri));
                try {
                    while ((bytesRead = bufInput.read(buf)) != -1) {
                        outputStream.write(buf, 0, bytesRead);
                        outputStream.flush();
                        amountWritten += bytesRead;
                        // Percent is bytes written times 100 over totalSize; 512000 of 1024000 gives
                        // 50. A reported size of 0 makes the division throw, and the catch returns
                        // "false".
                        publishProgress((int) ((amountWritten * 100) / totalSize));
                    }
                } finally {
                    bufInput.close();
                }

                // The closing delimiter completes the declared length; it must be written before
                // close.
                outputStream.writeBytes(necessaryLineFeeds);
                outputStream.flush();
                outputStream.close();
                // getInputStream throws on an HTTP error status, so only a successful response
                // reaches "true"; the text read is not inspected.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line);
                }
                return "true";

            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            } finally {
                // Disconnecting in finally releases the connection on both success and failure.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                    urlConnection = null;
                }
            }

        }

        @Override
        protected void onPostExecute(String result) {
            mDownloadProgressBar.setVisibility(View.GONE);
            mUploadProgressTextView.setVisibility(View.GONE);
            if (result.equals("true")) {
                // On success the page is hidden until the reload's setUpUi makes it visible again
                // with the new status.
                mParentView.setVisibility(View.GONE);
                loadAssignment();
            } else {
                // On failure the upload controls stay as they were, so the user can pick the file
                // again.
                Toast.makeText(CourseAssignmentActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
}
