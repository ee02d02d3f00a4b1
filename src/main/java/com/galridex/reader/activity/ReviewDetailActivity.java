/*
 * Loads a course's reviews from the server twelve at a time and shows them in a vertical list.
 * onCreate reads the course id from the intent, binds the adapter to mReviewsList and starts the
 * first load. Each load runs as a LoadReviewsTask. Its pre-execute step picks the skip offset and
 * which spinner to show, the background step fetches a page, and the post-execute step hides the
 * spinners, appends the parsed entries to the shared list and asks the adapter to refresh.
 * mInitialLoadFlag and skip carry the paging state between loads.
 */
package com.galridex.reader.activity;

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

import com.galridex.reader.adapters.ReviewAdapter;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewDetailActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    /**
     * Shared with the adapter, which receives this same list object. Pages are only ever appended
     * here, never cleared.
     */
    private ArrayList<ReviewsEntity> mReviewsList = new ArrayList<ReviewsEntity>();
    private ReviewAdapter mReviewsAdapter;
    private RecyclerView mReviewsRecyclerView;
    private String mCourseId;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private LoadReviewsTask mLoadReviewsTask;
    /**
     * True means the next load is the initial one, which starts again at offset 0 with the
     * full-screen spinner. It is reset to false after every successful load, so later calls fetch
     * the following page.
     */
    private boolean mInitialLoadFlag = false;
    /**
     * Offset sent to the server. It is 0 for the first page and is 12 past the last page that
     * loaded for each later load, matching the limit of 12 sent with each request.
     */
    private int skip = 0;
    /**
     * Offset of the last page that loaded successfully.
     */
    private int mLoadedSkip = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trending_feeds);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mProgressBar = (ProgressBar) findViewById(R.id.discussion_progress_bar);
        mFooterProgressBar = (ProgressBar) findViewById(R.id.discussion_footer_progress_bar);
        findViewById(R.id.no_data_message).setVisibility(View.GONE);
        findViewById(R.id.empty_list_icon).setVisibility(View.GONE);
        findViewById(R.id.no_content_button).setVisibility(View.GONE);
        mReviewsRecyclerView = (RecyclerView) findViewById(R.id.discussion_vertical_list);
        mReviewsRecyclerView.setVisibility(View.VISIBLE);
        mReviewsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        getSupportActionBar().setTitle(getString(R.string.reviews));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mCourseId = getIntent().getStringExtra("course_id");
        mReviewsAdapter = new ReviewAdapter(this, mReviewsList, mCourseId);
        mReviewsRecyclerView.setAdapter(mReviewsAdapter);
        // The list is always empty on a fresh create, so this always starts the first page with
        // the initial-load flag set.
        if (mReviewsList.size() == 0) {
            mInitialLoadFlag = true;
            loadReviews();
        }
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
     * Cancels any running load before starting a new one, so only one page request is in flight.
     * The executor lets it run beside other AsyncTasks instead of queuing serially.
     */
    public void loadReviews() {
        if (mLoadReviewsTask != null) {
            mLoadReviewsTask.cancel(true);
        }
        mLoadReviewsTask = new LoadReviewsTask();
        mLoadReviewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int getSkip() {
        return skip;
    }

    private class LoadReviewsTask extends AsyncTask<Void, Void, String> {
        private String mResponseBody;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Example: the first load sends skip 0. The next call with the flag false sends skip
            // 12, which is items 12 to 23, and the third sends 24.
            if (mInitialLoadFlag) {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            } else {
                skip = mLoadedSkip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {

            // The result is returned as the strings "true" or "false", which onPostExecute
            // compares against.
            String result = "false";

            // The default carries the null status code, so a failed request that throws
            // IOException falls into the error branch below.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> parameters = new HashMap<>();
            parameters.put("limit", "12");
            parameters.put("skip", String.valueOf(skip));
            String requestURL = "/courses/" + mCourseId + "/description/reviews/get";
            try {
                response = ApiClient.doGetRequest(requestURL, parameters);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                mResponseBody = response.getResponse();
                result = "true";
            } else {
                result = "false";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            // A static flag on the adapter, cleared on every completion whether the load succeeded
            // or failed.
            ReviewAdapter.isLoading = false;
            if (data.equalsIgnoreCase("true")) {
                try {
                    // A JSON error is only logged and the result stays "true", so entries parsed
                    // before the failure remain in the list.
                    processReviews(new JSONObject(mResponseBody));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mInitialLoadFlag = false;
                mLoadedSkip = skip;
                mReviewsAdapter.updateEntries();
            } else {
                Toast.makeText(ReviewDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }

        }
    }

    private void processReviews(JSONObject response) throws JSONException {
        // Timestamps are expected in ISO form with a literal Z and are read as UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // When present, the current user's own review is appended first, ahead of the page
        // entries, with the last argument set to true.
        if (response.has("userReview")) {
            JSONObject data = response.getJSONObject("userReview");
            mReviewsList.add(Utility.parseCourseReviews(data, sdf, true));
        }
        JSONArray jsonArray = response.getJSONArray("data");
        for (byte i = 0; i < jsonArray.length(); i++) {
            JSONObject data = jsonArray.getJSONObject(i);
            mReviewsList.add(Utility.parseCourseReviews(data, sdf, false));
        }
    }
}
