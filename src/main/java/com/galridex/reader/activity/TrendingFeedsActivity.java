/*
 * Shows a paged list of discussion posts for one hashtag, fetched from the server twelve at a
 * time. onCreate takes the hashtag from an intent extra or from the launching URI, restores any
 * saved list and offset, and starts a load only when the list is empty. loadFeedTask cancels any
 * running LoadFeedTask and starts a new one. The task's onPreExecute picks the offset from
 * mInitialLoadFlag, doInBackground appends parsed entries to ITEM_LIST, and onPostExecute either
 * hands the list to the adapter or sends the user to login.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.adapters.TrendingFeedsAdapter;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingFeedsActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private TrendingFeedsAdapter mDiscussionAdapter;
    /**
     * One list is shared by several parts of the screen: the adapter is built on it, the
     * background task appends to it, and it is saved in the instance state so a recreated activity
     * can skip the reload.
     */
    private ArrayList<DiscussionEntity> ITEM_LIST = new ArrayList<>();
    /**
     * Offset sent as "skip"; onPreExecute resets or advances it before every request, so a value
     * set here or restored is overwritten before it is sent.
     */
    private int skip = 0;
    private SessionUtility prefs;
    /**
     * When true, the next load restarts from offset 0 with the full-screen spinner; when false, it
     * pages forward by 12 with the footer spinner. onPostExecute clears it after every load.
     */
    private boolean mInitialLoadFlag = false;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    /**
     * Hashtag that names the feed; it builds the request path and the toolbar title.
     */
    private String mFeedId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trending_feeds);
        // Restore the offset and list saved by onSaveInstanceState; a restored non-empty list
        // means no fetch is started below.
        if (savedInstanceState != null) {
            skip = savedInstanceState.getInt("skip");
            ITEM_LIST = (ArrayList<DiscussionEntity>) savedInstanceState.getSerializable("data");
        } else {
            skip = 0;
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mProgressBar = (ProgressBar) findViewById(R.id.discussion_progress_bar);
        mFooterProgressBar = (ProgressBar) findViewById(R.id.discussion_footer_progress_bar);


        mRecyclerView = (RecyclerView) findViewById(R.id.discussion_vertical_list);

        mRecyclerView.setVisibility(View.VISIBLE);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(TrendingFeedsActivity.this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        prefs = SessionUtility.getInstance(this);

        // The hashtag comes either as an extra or as the fourth segment of the deep link
        Intent intent = getIntent();
        if (intent.hasExtra("FEED_ID")) {
            mFeedId = intent.getStringExtra("FEED_ID");
        } else {
            mFeedId = getIntent().getData().toString().split("/")[3];
        }


        getSupportActionBar().setTitle("#" + mFeedId);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        mDiscussionAdapter = new TrendingFeedsAdapter(TrendingFeedsActivity.this, ITEM_LIST);
        mRecyclerView.setAdapter(mDiscussionAdapter);

        // Only an empty list triggers the first load; raising the flag first makes onPreExecute
        // fetch from offset 0 with the main spinner.
        if (ITEM_LIST.size() == 0) {
            if (!mInitialLoadFlag) {
                mInitialLoadFlag = true;
                loadFeedTask("");
            }
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Trending feeds Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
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

    public int getSkip() {
        return skip;
    }

    /**
     * Setting an offset also raises mInitialLoadFlag, so the next LoadFeedTask's onPreExecute resets
     * skip to 0 rather than sending this value.
     */
    public void setSkip(int skip) {
        mInitialLoadFlag = true;
        this.skip = skip;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("skip", skip);
        savedInstanceState.putSerializable("data", ITEM_LIST);
    }

    @Override
    public void onDestroy() {
        // Cancelling the running fetch means AsyncTask will not deliver its onPostExecute to the
        // destroyed activity.
        if (mLoadFeedTask != null)
            mLoadFeedTask.cancel(true);

        super.onDestroy();
    }

    public LoadFeedTask mLoadFeedTask;

    /**
     * Only one fetch runs at a time: a pending task is cancelled before the new one starts.
     */
    public void loadFeedTask(String filterId) {
        if (mLoadFeedTask != null)
            mLoadFeedTask.cancel(true);

        mLoadFeedTask = new LoadFeedTask();

        // On Honeycomb and later the task runs on the thread pool executor; earlier versions use
        // plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mLoadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filterId);
        else
            mLoadFeedTask.execute(filterId);
    }

    public class LoadFeedTask extends AsyncTask<String, Void, String> {
        String result = "";

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Example: a first load with the flag set sends skip 0; later loads with the flag
            // clear send skip 12, then 24, always with limit 12.
            if (mInitialLoadFlag) {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            } else {

                skip += 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            // This default response has an empty body and Utility.NULL_STATUS_CODE, so the checks
            // below still have a response to read if the request throws.
            ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> requestMap = new HashMap<>();
            String url = mFeedId + "/hashtagfeed";
            requestMap.put("limit", "12");
            requestMap.put("skip", String.valueOf(skip));

            try {
                resp = ApiClient.doGetRequest(url, requestMap, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                result = "false";
            } catch (IOException e) {
                e.printStackTrace();
                result = "false";
            }

            // The auth-failure body is checked before the status code, so it ends the session
            // whatever code came with it.
            if (resp.getResponse().equals("Auth token do not match")) {
                result = "Auth token do not match";
                return result;
            } else if (resp.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(resp.getResponse());
                    JSONArray jarr = jsonObject.getJSONArray("data");
                    // Each entry is appended, so pages build up in ITEM_LIST; a malformed item
                    // stops parsing, but the entries of the page parsed before it stay in the
                    // list.
                    for (int i = 0; i < jarr.length(); i++) {
                        DiscussionEntity entity = Utility.getDiscussionEntity(jarr.getJSONObject(i));
                        ITEM_LIST.add(entity);
                    }
                    result = "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "false";
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            // Clearing the flag means the next load pages forward instead of restarting.
            mInitialLoadFlag = false;
            TrendingFeedsAdapter.isLoading = false;

            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(TrendingFeedsActivity.this);
                TrendingFeedsActivity.this.finish();
            } else if (result.equals("true")) {

                // The adapter receives the whole accumulated list, not just the new page.
                mDiscussionAdapter.updateEntries(ITEM_LIST);
                mDiscussionAdapter.getItemCount();
            } else {
                // A failed page leaves the offset where it was before this request.
                if (skip >= 12)
                    skip -= 12;
                Toast.makeText(TrendingFeedsActivity.this, TrendingFeedsActivity.this.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

    }
}
