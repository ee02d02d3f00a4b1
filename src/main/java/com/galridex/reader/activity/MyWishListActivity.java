/*
 * Shows the user's wishlist as a grid of courses, fetched from the "wishlist/get" endpoint twelve
 * at a time. loadMoreData starts a LoadStoreCourseListTask and cancels any task still running.
 * onPreExecute sets the skip offset and the spinners on the UI thread, doInBackground requests and
 * parses one page, and onPostExecute hands that page to the adapter. A fresh load resets skip to
 * 0, while a load-more advances it by 12. The static sRefreshList flag makes onResume reload from
 * the first page.
 */
package com.galridex.reader.activity;

import android.content.Intent;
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

import com.galridex.reader.adapters.CourseAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWishListActivity extends AppCompatActivity implements CourseAdapter.OnItemClickListener {

    /**
     * When this is true at onResume, the list is cleared and reloaded from offset 0. onResume and
     * onCreate both set it back to false, so only one request serves the refresh.
     */
    public static boolean sRefreshList;

    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private CourseAdapter mAdapter;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private SessionUtility mPrefs;
    /**
     * Offset sent as the "skip" query parameter. It is always a multiple of 12 and is changed only
     * on the UI thread, so doInBackground reads a value already set there.
     */
    private int skip = 0;
    private String mCountryCode;
    /**
     * Mode for the next task: true appends the next page and false reloads from the start. It goes
     * back to false once a page arrives.
     */
    private boolean mLoadMoreFlag = false;
    private TextView mNoItemTextLabel;
    public LoadStoreCourseListTask mLoadStoreCourseListTask;

    public MyWishListActivity() {
    }

    public void onResume() {
        super.onResume();

        if (sRefreshList) {
            sRefreshList = false;
            skip = 0;
            // Empties the list that was given to the adapter before page one is requested.
            // loadMoreData(false) then sets skip to 0 again in onPreExecute.
            mItemsList.clear();
            loadMoreData(false);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_my_wallet_transactions);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            this.getSupportActionBar().setTitle(this.getString(R.string.my_wishlist));
        }

        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.course_items_list);
        this.mProgressBar = (ProgressBar) this.findViewById(R.id.course_progress_bar);
        this.mFooterProgressBar = (ProgressBar) this.findViewById(R.id.course_footer_progress_bar);
        this.mNoItemTextLabel = (TextView) this.findViewById(R.id.no_data_text);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        GridLayoutManager layoutManager = new GridLayoutManager(this, this.getResources().getInteger(R.integer.store_courses_columns_count_list));
        recyclerView.setLayoutManager(layoutManager);
        this.mPrefs = SessionUtility.getInstance(this);
        // The country code is stored only when the session says it is required. Otherwise
        // mCountryCode stays null and no "country" parameter is sent.
        if (this.mPrefs.isCountryCodeRequired()) {
            this.mCountryCode = this.mPrefs.getCountryCode();
        }

        String currencySymbol = this.mPrefs.getCurrencySymbol();
        // An empty stored symbol falls back to the app's default currency string resource.
        if (currencySymbol.isEmpty()) {
            currencySymbol = this.getResources().getString(R.string.currency_symbol);
        }

        this.mAdapter = new CourseAdapter(this, this.mItemsList, currencySymbol, false, this);
        recyclerView.setAdapter(this.mAdapter);
        // onResume runs right after onCreate. Clearing the flag here stops onResume from starting
        // a second load that would cancel this one.
        if (this.mItemsList.size() == 0) {
            if (sRefreshList) {
                sRefreshList = false;
            }

            this.loadMoreData(false);
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only this one menu id triggers back navigation; every other item goes to the default
        // handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            this.onBackPressed();
            return true;
        }
    }

    /**
     * Opens the course detail screen for the tapped item, passing its web URL id and product type
     * as extras.
     */
    public void onItemClick(BookEntity item) {
        Intent courseDetailsActivity = new Intent(MyWishListActivity.this, StoreCourseDetailActivity.class);
        courseDetailsActivity.putExtra("COURSE_WEB_URL", item.getWebUrlId());
        courseDetailsActivity.putExtra("ITEM_TYPE", item.getProductType());
        this.startActivity(courseDetailsActivity);
    }

    /**
     * Returns the current page offset, for example 24 after two load-more calls that follow a
     * fresh load.
     */
    public int getSkipCount() {
        return this.skip;
    }

    public void loadMoreData(boolean loadMorFalg) {
        this.mLoadMoreFlag = loadMorFalg;
        // Only one load runs at a time. A cancelled AsyncTask skips onPostExecute, so an older
        // page is never delivered after a newer request.
        if (this.mLoadStoreCourseListTask != null) {
            if (this.mLoadStoreCourseListTask.getStatus() != AsyncTask.Status.FINISHED && this.mLoadStoreCourseListTask.mAdvancedSkip) {
                this.skip = this.skip - 12;
            }
            this.mLoadStoreCourseListTask.cancel(true);
        }

        this.mLoadStoreCourseListTask = new LoadStoreCourseListTask();
        this.mLoadStoreCourseListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    public class LoadStoreCourseListTask extends AsyncTask<Void, String, ArrayList<BookEntity>> {
        private boolean mAdvancedSkip;

        public LoadStoreCourseListTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            MyWishListActivity.this.mNoItemTextLabel.setVisibility(View.GONE);
            if (MyWishListActivity.this.mLoadMoreFlag) {
                // Load-more advances by the page size before the request. From skip 12, the next
                // request asks for items 24 to 35, and the footer spinner shows instead of the
                // full-screen one.
                MyWishListActivity.this.skip = MyWishListActivity.this.skip + 12;
                this.mAdvancedSkip = true;
                MyWishListActivity.this.mProgressBar.setVisibility(View.GONE);
                MyWishListActivity.this.mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                MyWishListActivity.this.skip = 0;
                MyWishListActivity.this.mProgressBar.setVisibility(View.VISIBLE);
                MyWishListActivity.this.mFooterProgressBar.setVisibility(View.GONE);
            }

        }

        protected ArrayList<BookEntity> doInBackground(Void... params) {
            // Starts as an empty response with a null status code. If the request throws, null is
            // returned so the error message shows.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap paramsMap = new HashMap();
            paramsMap.put("limit", "12");
            paramsMap.put("skip", "" + MyWishListActivity.this.skip);
            if (MyWishListActivity.this.mCountryCode != null) {
                paramsMap.put("country", MyWishListActivity.this.mCountryCode);
            }

            try {
                serviceResponse = ApiClient.doGetRequest("wishlist/get", paramsMap, true);
            } catch (IllegalStateException illegalStateException) {
                illegalStateException.printStackTrace();
                return null;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                return null;
            }

            ArrayList responseList = new ArrayList();
            // Any status other than 200 yields an empty page. A JSONException partway through
            // keeps the items parsed before it.
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject responseObject = new JSONObject(serviceResponse.getResponse());
                    JSONArray dataArray = responseObject.getJSONArray("data");

                    for (byte i = 0; i < dataArray.length(); ++i) {
                        JSONObject courseObject = dataArray.getJSONObject(i);
                        responseList.add(Utility.parseCourseResponse(MyWishListActivity.this.mPrefs, courseObject, MyWishListActivity.this.mCountryCode, MyWishListActivity.this.mPrefs.getOrgGstRate()));
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }

            return responseList;
        }

        protected void onPostExecute(ArrayList<BookEntity> result) {
            MyWishListActivity.this.mFooterProgressBar.setVisibility(View.GONE);
            MyWishListActivity.this.mProgressBar.setVisibility(View.GONE);
            MyWishListActivity.this.mLoadMoreFlag = false;
            if (result != null) {
                MyWishListActivity.this.mAdapter.upDateEntries(result);
                // The empty-state label shows only when the adapter holds nothing after the
                // update. An empty load-more page added to a non-empty list leaves the label
                // hidden.
                if (MyWishListActivity.this.mAdapter.getItemCount() == 0) {
                    MyWishListActivity.this.mNoItemTextLabel.setText(MyWishListActivity.this.getString(R.string.no_course_found));
                    MyWishListActivity.this.mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else {
                if (this.mAdvancedSkip) {
                    MyWishListActivity.this.skip = MyWishListActivity.this.skip - 12;
                }
                Toast.makeText(MyWishListActivity.this, MyWishListActivity.this.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }

            // Clears the static loading flag on CourseAdapter after every finished page, whether
            // or not it held items.
            if (CourseAdapter.isLoading) {
                CourseAdapter.isLoading = false;
            }
        }
    }
}
