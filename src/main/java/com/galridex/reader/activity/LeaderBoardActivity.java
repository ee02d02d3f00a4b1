/*
 * Shows a paged leaderboard for one assessment. It reads the course and assessment ids and the
 * viewer's own name, rank, marks and picture from the launching Intent, and hands the viewer's
 * fields plus a shared entry list to LeaderboardAdapter. loadLeaderBoardData starts a
 * LoadLeaderBoardTask. Its onPreExecute sets the skip offset and which progress bar shows,
 * doInBackground fetches 12 rows, and onPostExecute appends them to mDataList and tells the
 * adapter to refresh. The mLoadMoreFlag and skip fields are shared with the task and decide
 * whether a call reloads from the top or fetches the next page.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.adapters.LeaderboardAdapter;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;

    private ArrayList<LeaderBoardEntity> mDataList = new ArrayList<>();
    private LeaderboardAdapter mAdapter;
    private String mAssessmentId;
    private String mCourseId;

    private LoadLeaderBoardTask mLoadLeaderBoardTask;

    private ProgressBar mProgressBar;    // for initial loading in the center
    private ProgressBar mFooterProgressBar;  //progressbar for loading items in footer
    /**
     * True means the next task loads the first page with the centre spinner; onPostExecute clears
     * it, so every later call pages forward with the footer spinner.
     */
    private boolean mLoadMoreFlag = false;

    /**
     * The "#.00" pattern always gives two decimals and drops a leading zero, so 87.5 becomes
     * "87.50" and 0.5 becomes ".50".
     */
    DecimalFormat mNumberFormat = new DecimalFormat("#.00");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trending_feeds);
        mToolbar =(Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mProgressBar = (ProgressBar) findViewById(R.id.discussion_progress_bar);
        mFooterProgressBar = (ProgressBar) findViewById(R.id.discussion_footer_progress_bar);

        findViewById(R.id.no_data_message).setVisibility(View.GONE);
        findViewById(R.id.empty_list_icon).setVisibility(View.GONE);
        findViewById(R.id.no_content_button).setVisibility(View.GONE);

        mRecyclerView = (RecyclerView) findViewById(R.id.discussion_vertical_list);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        getSupportActionBar().setTitle("Leader Board");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent in = getIntent();
        mCourseId = in.getStringExtra("course_id");
        mAssessmentId = in.getStringExtra("assessment_id");

        String userMarks = in.getStringExtra("marks");
        String userRank = in.getStringExtra("rank");
        String userName = in.getStringExtra("name");
        String profilePicUrl = in.getStringExtra("profile_pic_url");

        mAdapter = new LeaderboardAdapter(this, mDataList,userName,userRank,userMarks,profilePicUrl);
        mRecyclerView.setAdapter(mAdapter);

        // The list is created empty with each instance, so this branch always runs and the first
        // load always starts from offset 0.
        if(mDataList.size() == 0) {
            mLoadMoreFlag = true;
            loadLeaderBoardData();
        }
    }
    /**
     * Row offset sent to the server; only LoadLeaderBoardTask.onPreExecute writes it.
     */
    private int skip = 0;
    public void loadLeaderBoardData() {
        // Any task still running is cancelled first, but the new task's onPreExecute advances skip
        // again whether or not the cancelled page ever arrived.
        if (mLoadLeaderBoardTask != null) {
            mLoadLeaderBoardTask.cancel(true);
        }
        mLoadLeaderBoardTask = new LoadLeaderBoardTask();
        mLoadLeaderBoardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int getSkip(){
        return skip;
    }

    private class LoadLeaderBoardTask extends AsyncTask<Void, Void, String> {
        private final ArrayList<LeaderBoardEntity> mNewRows = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Example: the first load uses skip 0, and the next two calls request skip 12 and then
            // 24, matching the limit of 12 sent below.
            if (mLoadMoreFlag) {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            } else {
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }
        @Override
        protected String doInBackground(Void... voids) {
            // If the request throws IOException, this placeholder status stays, the status check
            // fails and the task returns "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryParam = new HashMap<String, String>();
            queryParam.put("limit", "12");
            queryParam.put("skip", String.valueOf(skip));

            queryParam.put("assessmentId",mAssessmentId);
            queryParam.put("courseId",mCourseId);

            try {
                response = ApiClient.doGetRequest("assessments/" + mAssessmentId + "/org/reports", queryParam);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int status = response.getStatusCode();
            // Only a 200 response is parsed; any other status returns "false" without touching the
            // list.
            if (status == 200) {
                try {
                    JSONObject res = new JSONObject(response.getResponse());
                    JSONArray assessmentReportArray = res.getJSONArray("data");
                    for(byte i = 0; i < assessmentReportArray.length(); i++) {
                        LeaderBoardEntity entity = new LeaderBoardEntity();
                        JSONObject userObject = assessmentReportArray.getJSONObject(i);
                        entity.setName(userObject.getString("fname"));
                        entity.setMarksObtainer(mNumberFormat.format(userObject.getDouble("marksObtained")));
                        entity.setRank(userObject.getInt("rank"));
                        // Each avatar is a per-user thumbnail URL built from the row's userId.
                        entity.setProfileImageUrl("https://learn.vendor.example/readerapi/profile/"+userObject.getString("userId")+"/thumb");
                        // Rows are collected here and moved on the UI thread into the same list
                        // the adapter was constructed with, so it only needs updateEntries to show them.
                        mNewRows.add(entity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
                return "true";
            } else {
                return "false";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            // Clearing the flag here makes the next loadLeaderBoardData call fetch the following
            // page, not reload the first.
            mLoadMoreFlag = false;
            // The adapter's static loading flag is released whatever the result, so another page
            // can be requested after a failure too.
            LeaderboardAdapter.isLoading = false;
            if (result.equalsIgnoreCase("true")) {
                mDataList.addAll(mNewRows);
                mAdapter.updateEntries();
            } else {
                Toast.makeText(LeaderBoardActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
