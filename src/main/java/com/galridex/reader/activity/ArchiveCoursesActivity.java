/*
 * Lists the signed-in user's archived courses in a grid and lets the user unarchive them. onCreate
 * reads downloaded course ids from SessionUtility and starts LoadMyCourseListTask. That task
 * fetches archived courses into mItemsList in the background, then shows them, an empty state, a
 * no-connection state or an error toast. unArchiveCourse starts an UnArchiveCourseTask, which
 * posts the unarchive and, on success, updates stored prefs, the shared list and the adapter. Both
 * tasks send the user to login and close this screen when the server replies with the
 * auth-mismatch text.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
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
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveCoursesActivity extends AppCompatActivity implements MyCourseListAdapter.OnItemClickListener {

    /**
     * Same value as Activity.RESULT_OK, and hides the inherited constant inside this class.
     */
    public static final int RESULT_OK = -1;
    /**
     * Kept so that starting a new load cancels the one still running.
     */
    public LoadMyCourseListTask mLoadMyCourseListTask;
    private MyCourseListAdapter mAdapter;
    /**
     * Shared list: parseResponse fills it on the background thread, the adapter shows it, and a
     * successful unarchive removes entries on the main thread.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private SessionUtility mPrefs;
    private RecyclerView mItemsRecyclerView;
    private TextView mNoContentMessage;
    private ImageView mNoContentIcon;
    private ProgressBar mProgressBar;
    public String mType = "courses";
    /**
     * Stays empty unless prefs hold downloaded ids; passed to Utility.getMyCourse for each parsed
     * course.
     */
    private List<String> downloadedCoursesIdList = new ArrayList<>();
    private UnArchiveCourseTask mUnArchiveCourseTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_package_courses);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.archived_courses));
        }

        mPrefs = SessionUtility.getInstance(this);
        mNoContentIcon = (ImageView) findViewById(R.id.empty_list_icon);
        mNoContentMessage = (TextView) findViewById(R.id.no_data_text);
        mItemsRecyclerView = (RecyclerView) findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) findViewById(R.id.course_progress_bar);
        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
        // The regex also trims spaces around commas: "a , b,c" gives [a, b, c]. Arrays.asList
        // returns a fixed-size list.
        if (!mPrefs.getDownloadedCoursesIdList().isEmpty()) {
            downloadedCoursesIdList = Arrays.asList(mPrefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));
        }
        mAdapter = new MyCourseListAdapter(this, this, mItemsList, true);
        mItemsRecyclerView.setAdapter(mAdapter);
        // mItemsList is freshly created and empty here, so every onCreate starts a load.
        if (mItemsList.size() == 0) {
            loadCourseListTask();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated shows no menu items; only the up button is handled
        // below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadCourseListTask() {
        if (mLoadMyCourseListTask != null) {
            // cancel(true) interrupts the older task, and AsyncTask then skips its onPostExecute,
            // so only the newest load updates the UI.
            mLoadMyCourseListTask.cancel(true);
        }
        mLoadMyCourseListTask = new LoadMyCourseListTask();
        // The argument is not read by doInBackground.
        mLoadMyCourseListTask.execute("");
    }

    @Override
    public void onStartCourseImport(BookEntity course) {

    }

    @Override
    public void archiveCourse(String courseId, int pos) {

    }

    @Override
    public void unArchiveCourse(String courseId, int pos) {
        // A second unarchive runs beside the first; each one finishes and removes its own course.
        mUnArchiveCourseTask = new UnArchiveCourseTask(pos, courseId);
        // Plain execute() would queue the task on the serial executor behind any running list
        // load; the thread pool lets it start at once.
        mUnArchiveCourseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onItemClick(final BookEntity item) {

    }

    public class LoadMyCourseListTask extends AsyncTask<String, String, String> {
        /**
         * Stays 0 unless the list came back empty and the count request returned 200.
         */
        int learnerCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoContentMessage.setVisibility(View.GONE);
            mNoContentIcon.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // The returned string drives onPostExecute: "true", "no_data", "no_internet", the
            // auth-mismatch text, or "false" for any other failure.
            String result = "false";

            if (Utility.isInternetConnected(ArchiveCoursesActivity.this)) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("type", "courses");
                postParams.put("queryData", new JSONObject().toString());
                postParams.put("categoryLevel", "1");
                postParams.put("isVerticalFilters", "false");
                // Asks for one page of up to 500 archived courses starting at 0; no further pages
                // are requested.
                postParams.put("limit", "500");
                postParams.put("skip", "0");
                postParams.put("apiVersion", "5");
                postParams.put("archived", "true");
                try {
                    response = ApiClient.doGetRequest("v1/users/circleData/get", postParams, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    // Request exceptions end the task with "false", which shows the error toast.
                    return result;
                } catch (IOException e) {
                    e.printStackTrace();
                    return result;
                }

                // The auth-mismatch body is checked before the status code, so it wins whatever
                // code came with it.
                if (response.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                } else if (response.getStatusCode() == 200) {
                    parseResponse(response.getResponse());
                    ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
                    // Decided by the list size after parsing, so a body with no course array also
                    // ends as "no_data".
                    if (mItemsList.size() > 0) {
                        result = "true";
                    } else {
                        result = "no_data";
                        // The map is reused, emptied, for the count request.
                        postParams.clear();
                        try {
                            ServiceResponse learnerCountResponse = null;
                            learnerCountResponse = ApiClient.doGetRequest("organizations/" + applicationLevel.getOrgId() + "/activeUsers/count", postParams, true);
                            if (learnerCountResponse.getStatusCode() == 200) {
                                JSONObject res = new JSONObject(learnerCountResponse.getResponse());
                                learnerCount = res.getInt("count");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    result = "false";
                }
            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is hidden before branching, so it goes away on every outcome.
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(ArchiveCoursesActivity.this);
                ArchiveCoursesActivity.this.finish();
            } else if (result.equals("true")) {
                // Passes the same list object the adapter already holds.
                mAdapter.upDateEntries(mItemsList);
            } else if (result.equals("no_data")) {
                mItemsRecyclerView.setVisibility(View.GONE);
                mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                mNoContentMessage.setText(getString(R.string.no_data_message));
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
            } else if (result.equals("no_internet")) {
                mItemsRecyclerView.setVisibility(View.GONE);
                mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                mNoContentMessage.setText(getString(R.string.no_internet_connection2));
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(ArchiveCoursesActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

        private void parseResponse(String response) {
            try {
                JSONObject root = new JSONObject(response);
                JSONObject dataRoot = root.getJSONObject("data");
                // Expects the course array at data.data in the response body.
                JSONArray s_arr = dataRoot.getJSONArray("data");
                // Cleared only after both lookups succeed, so a body without that path leaves
                // earlier items in place.
                mItemsList.clear();
                for (int i = 0; i < s_arr.length(); i++) {
                    JSONObject item = s_arr.getJSONObject(i);
                    mItemsList.add(Utility.getMyCourse(mPrefs, item, downloadedCoursesIdList));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public class UnArchiveCourseTask extends AsyncTask<Void, Void, String> {
        int pos;
        String courseId;

        /**
         * pos is the adapter position at click time; the row is removed later by courseId.
         */
        public UnArchiveCourseTask(int pos, String courseId) {
            this.pos = pos;
            this.courseId = courseId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "false";
            if (Utility.isInternetConnected(ArchiveCoursesActivity.this)) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> postParams = new HashMap<String, String>();
                try {
                    // POSTs to courses/{courseId}/unarchive with an empty parameter map.
                    response = ApiClient.doPostRequest("courses/" + courseId + "/" + "unarchive", postParams);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return result;
                } catch (IOException e) {
                    e.printStackTrace();
                    return result;
                }

                if (response.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                } else {
                    // Only status 200 counts as success.
                    if (response.getStatusCode() == 200) {
                        result = "true";
                    } else {
                        result = "false";
                    }
                }

            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(ArchiveCoursesActivity.this);
                ArchiveCoursesActivity.this.finish();
            } else if (result.equals("true")) {
                // Raises the static refresh flag on MyCoursesFragment.
                MyCoursesFragment.sRefreshCourseListFlag = true;
                // Also drops the course from the archived list stored in prefs under the current
                // user id.
                mPrefs.removeCourseFromArchivedCoursesList(ApplicationLevel.getInstance().getUserId_2(), courseId);
                // Removes the row by course id, since an earlier unarchive may have shifted the
                // positions.
                for (int i = 0; i < mItemsList.size(); i++) {
                    if (mItemsList.get(i).getBookId().equals(courseId)) {
                        // Only the first matching row is removed, and the loop stops there.
                        mItemsList.remove(i);
                        break;
                    }
                }
                mAdapter.upDateEntries(mItemsList);
                // Removing the last course switches to the same empty state the loader uses.
                if (mItemsList.size() == 0) {
                    mItemsRecyclerView.setVisibility(View.GONE);
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    mNoContentMessage.setText(getString(R.string.no_data_message));
                    mNoContentIcon.setVisibility(View.VISIBLE);
                    mNoContentMessage.setVisibility(View.VISIBLE);
                }
                showToast(getString(R.string.unarchive_course_success_msg));
            } else if (result.equals("no_internet")) {
                showToast(getString(R.string.no_internet_connection));
            } else if (result.equals("false")) {
                showToast(getString(R.string.error_message));
            }
        }

        private void showToast(String message) {
            Toast.makeText(ArchiveCoursesActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }
}
