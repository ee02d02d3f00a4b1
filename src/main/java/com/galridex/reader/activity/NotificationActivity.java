/*
 * Lists stored notifications in a RecyclerView, reading them from the local database one page at a
 * time. onCreate wires the adapter to the shared mDataList and starts the first load, and the
 * adapter later calls back through the listener methods for more pages and the current offset.
 * Each load runs LoadNotificationsTask: onPreExecute sets the offset and spinners, and
 * doInBackground parses each stored JSON string into a NotificationEntity collected for mDataList.
 * onPostExecute then appends them, refreshes the adapter, records a notification timestamp and clears the
 * adapter's static loading flag. Starting a load cancels any task still running.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.NotificationAdapter;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.NotificationEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity implements NotificationAdapter.NotificationListenerListener {
    SimpleDateFormat format;
    private Toolbar mToolbar;
    private TextView mNoItemTextLabel;
    private RecyclerView mItemsRecyclerView;
    private ProgressBar mProgressBar, mFooterProgressBar;
    private NotificationAdapter mAdapter;
    /**
     * Shared with the adapter by reference, so entities appended here appear once
     * notifyDataSetChanged runs; loads only append to it and never clear it.
     */
    private ArrayList<NotificationEntity> mDataList = new ArrayList<>();
    private LoadNotificationsTask mLoadNotificationsTask;
    /**
     * Set by loadMoreData and read in onPreExecute to choose between a fresh load and the next
     * page; reset to false once a task finishes.
     */
    private boolean mLoadMoreFlag = false;
    /**
     * Row offset passed to the database query; it moves in steps of 12 per page.
     */
    private int skip = 0;
    private ApplicationLevel mApp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the wallet-transactions layout, so every view id looked up below must exist in
        // that layout.
        setContentView(R.layout.activity_my_wallet_transactions);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.notifications));
        }
        mItemsRecyclerView = (RecyclerView) findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) findViewById(R.id.course_progress_bar);
        mFooterProgressBar = (ProgressBar) findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = (TextView) findViewById(R.id.no_data_text);

        mItemsRecyclerView.setLayoutManager(
                new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
        mAdapter = new NotificationAdapter(this, this, mDataList);
        mItemsRecyclerView.setAdapter(mAdapter);
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        mApp = ApplicationLevel.getInstance();
        // mDataList is a new empty list on each creation, so this always starts the initial,
        // non-paged load.
        if (mDataList.size() == 0) {
            loadMoreData(false);
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle analyticParams = new Bundle();
        analyticParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "App notification Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, analyticParams);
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

    @Override
    public int getSkipCount() {
        return skip;
    }

    @Override
    public void loadMoreData(boolean isLoadMore) {
        mLoadMoreFlag = isLoadMore;
        if (mLoadNotificationsTask != null) {
            mLoadNotificationsTask.cancel(true);
        }
        mLoadNotificationsTask = new LoadNotificationsTask();
        mLoadNotificationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        // Cancelling here means onPostExecute does not run against the views of the destroyed
        // activity.
        if (mLoadNotificationsTask != null) {
            mLoadNotificationsTask.cancel(true);
        }
        super.onDestroy();
    }

    /** A stored notification (or one the background poll fetched) as the list shows it. */
    public static NotificationEntity readNotification(JSONObject object) {
        NotificationEntity mEntity = new NotificationEntity();
        // Missing fields fall back to defaults: the current time for the date,
        // HOMEPAGE for category and normal for course type.
        mEntity.setDate(Utility.getDate(object.optLong("timeInMillis", System.currentTimeMillis()), "dd/MM/yyyy hh:mm aaa"));
        mEntity.setTitle(object.optString("title", ""));
        mEntity.setMessage(object.optString("message", ""));
        mEntity.setCourseId(object.optString("courseId", ""));
        mEntity.setCategory(object.optString("category", "HOMEPAGE"));
        mEntity.setSubLink(object.optString("subLink", ""));
        mEntity.setLink(object.optString("link", ""));
        mEntity.setCourseType(object.optString("courseType", "normal"));
        mEntity.setCustomIcon(object.optString("customIcon", ""));

        String customImage = object.optString("customImage", "");
        // An empty customImage, or the literal text null, counts as absent. In
        // that case COURSE and COURSE_PLAYER notifications that have a course id
        // get a cover-image URL built from that id, and every other category keeps
        // no image.
        if (!customImage.equalsIgnoreCase("null") && customImage.length() > 0) {
            mEntity.setCustomImage(customImage);
        } else {
            if ((mEntity.getCategory().equalsIgnoreCase("COURSE")
                    || mEntity.getCategory().equalsIgnoreCase("COURSE_PLAYER"))
                    && !mEntity.getCourseId().isEmpty()) {
                mEntity.setCustomImage("https://learn.platform.example/readerapi/courses/"
                        +  mEntity.getCourseId() + "/cover");
            }
        }
        return mEntity;
    }

    private class LoadNotificationsTask extends AsyncTask<Void, Void, String> {
        private final ArrayList<NotificationEntity> mLoaded = new ArrayList<>();

        protected void onPreExecute() {
            super.onPreExecute();
            mNoItemTextLabel.setVisibility(View.GONE);
            // Paging advances the offset by 12 and shows only the footer spinner, while a fresh
            // load resets it to 0 and shows the centre spinner. For example, a first load followed
            // by two load-more calls reaches offset 24.
            if (mLoadMoreFlag) {
                skip += 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }
        }

        protected String doInBackground(Void... args) {
            String response = "true";
            // Reads the stored notification strings starting at the current offset.
            ArrayList<String> mNotifications = GalridexDbUtility.getNotificationsFromDb(NotificationActivity.this, skip);
            int size = mNotifications.size();
            // An empty page counts as success, so onPostExecute shows the no-data label when the
            // list is still empty.
            if (size > 0) {
                try {
                    for (String mNotification : mNotifications) {
                        // add to list
                        mLoaded.add(readNotification(new JSONObject(mNotification)));
                    }
                    response = "true";
                } catch (JSONException e) {
                    response = "false";
                    e.printStackTrace();
                }
            }
            return response;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;
            mDataList.addAll(mLoaded);
            // On success the current time is stored as the notification timestamp, the list
            // refreshes, and the no-data label appears if the adapter still counts zero items.
            if (result.equalsIgnoreCase("true")) {
                SessionUtility.getInstance(NotificationActivity.this).setNotificationTimeStamp(System.currentTimeMillis());
                mAdapter.notifyDataSetChanged();
                if (mAdapter.getItemCount() == 0) {
                    mNoItemTextLabel.setText(getString(R.string.no_data_found));
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else if (result.equalsIgnoreCase("false")) {
                // A JSON failure is reported with a long toast.
                mAdapter.notifyDataSetChanged();
                Toast.makeText(NotificationActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
            // The adapter's static loading flag is cleared after every outcome, including an empty
            // page.
            if (NotificationAdapter.isLoading) {
                NotificationAdapter.isLoading = false;
            }
        }
    }
}
