/*
 * Loads a grid of store items from the organization's subFilters endpoint, twelve at a time; the
 * items are courses unless the arguments give another type. loadMoreData records whether the call
 * is a first load or a next page, cancels any running task and starts a new one. That task's
 * onPreExecute moves the skip offset and picks which progress bar to show. doInBackground builds
 * the request map and parses the items, and onPostExecute hands them to the adapter, shows the
 * empty label, or rolls the offset back on failure. Tapping an item opens its detail activity.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.StoreCourseDetailActivity;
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

public class StoreCoursesFragment extends Fragment implements CourseAdapter.OnItemClickListener {

    /**
     * Holds the latest load so that a new call to loadMoreData can cancel the one still running.
     */
    public LoadStoreCourseListTask mLoadStoreCourseListTask;
    public String mType = "courses";
    private RecyclerView mItemsRecyclerView;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private TextView mNoItemTextLabel;
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private SessionUtility mPrefs;
    private String mCountryCode;
    private CourseAdapter mAdapter;
    /**
     * Offset of the page being requested: 0 for a first load, raised by 12 for each next page.
     */
    private int skip = 0;
    private String mQueryData = "";
    private int mLevel = 1;
    private String mSortDir = "-1";
    private String mSortBy = "createdDate";
    private Bundle mArgs;
    /**
     * Set by loadMoreData before the task starts, because onPreExecute reads it to choose between
     * resetting and advancing skip.
     */
    private boolean mLoadMoreFlag = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.store_courses_fragment, container, false);
        mItemsRecyclerView = (RecyclerView) rootView.findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.course_progress_bar);
        mFooterProgressBar = (ProgressBar) rootView.findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = (TextView) rootView.findViewById(R.id.no_data_text);

        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            getActivity().setTitle(getResources().getString(R.string.STORE_TAB));
        }

        mArgs = getArguments();
        if (mArgs != null) {
            if (mArgs.containsKey("ITEM_TYPE")) {
                mType = mArgs.getString("ITEM_TYPE");
            }
        }

        mPrefs = SessionUtility.getInstance(getActivity());

        // The country code is kept only when the session requires it; otherwise it stays null and
        // the request omits the country entry.
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        String currencySymbol = mPrefs.getCurrencySymbol();
        if (currencySymbol.isEmpty()) {
            currencySymbol = getResources().getString(R.string.currency_symbol);
        }
        mAdapter = new CourseAdapter(getActivity(), mItemsList, currencySymbol, false, this);
        mItemsRecyclerView.setAdapter(mAdapter);
        // A fetch starts here only while the item list is empty.
        if (mItemsList.size() == 0) {
            loadMoreData(false);
        }
    }

    @Override
    public void onItemClick(BookEntity obj) {
        Intent intent = new Intent(getActivity(), StoreCourseDetailActivity.class);
        intent.putExtra("COURSE_WEB_URL", obj.getWebUrlId());
        intent.putExtra("ITEM_TYPE", obj.getProductType());
        startActivity(intent);
    }

    /**
     * Reports the current offset through the adapter's listener interface.
     */
    @Override
    public int getSkipCount() {
        return skip;
    }

    @Override
    public void loadMoreData(boolean isLoadMore) {
        mLoadMoreFlag = isLoadMore;
        if (mLoadStoreCourseListTask != null) {
            mLoadStoreCourseListTask.cancel(true);
        }
        mLoadStoreCourseListTask = new LoadStoreCourseListTask();
        mLoadStoreCourseListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class LoadStoreCourseListTask extends AsyncTask<Void, String, ArrayList<BookEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mNoItemTextLabel.setVisibility(View.GONE);
            if (mLoadMoreFlag) {
                // For example, skip goes 0, 12, 24 over two next-page loads, matching the limit of
                // 12 sent with the request; any first load puts it back to 0.
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }

        }

        @Override
        protected ArrayList<BookEntity> doInBackground(Void... params) {

            ServiceResponse serviceResponse = new ServiceResponse("", com.galridex.reader.utility.Utility.NULL_STATUS_CODE);
            Map<String, String> headerMap = new HashMap<>();

            // All request parameters travel as string values in the map passed to doGetRequest.
            headerMap.put("type", mType);
            headerMap.put("limit", "12");
            headerMap.put("skip", "" + skip);
            headerMap.put("isVerticalFilters", "true");

            // Empty query data is sent as the JSON text {} produced by an empty JSONObject.
            if (mQueryData.length() > 0) {
                headerMap.put("queryData", mQueryData);
            } else {
                JSONObject json = new JSONObject();
                headerMap.put("queryData", json.toString());
            }

            headerMap.put("categoryLevel", "" + mLevel);
            headerMap.put("apiVersion", "6");
            if (null != mCountryCode) {
                headerMap.put("country", mCountryCode);
            }

            try {
                serviceResponse = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId()
                        + "/subFilters/v3", headerMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // A thrown request returns null, which onPostExecute treats as failure. A non-200
                // status or bad JSON instead returns an empty list, which is treated as no items.
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            ArrayList<BookEntity> itemList = new ArrayList<>();
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject mainObj = new JSONObject(serviceResponse.getResponse());
                    JSONArray arr = mainObj.getJSONObject("sub-home").getJSONArray("data");

                    for (byte i = 0; i < arr.length(); i++) {
                        // Each entry is parsed with the session, the country code and the
                        // organization's GST rate.
                        BookEntity book = Utility.parseCourseResponse(mPrefs, arr.getJSONObject(i), mCountryCode, mPrefs.getOrgGstRate());
                        itemList.add(book);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return itemList;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> itemsList) {

            // Results for a detached fragment are dropped, leaving the progress bars, flags and
            // offset as they are.
            if (!isAdded() || getActivity() == null) {
                return;
            }

            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;

            // On failure, the offset moved in onPreExecute is undone. A next page that raised skip
            // from 12 to 24 drops back to 12, so the next load-more asks for 24 again; a failed
            // first load stays at 0 because of Math.max.
            if (itemsList != null) {
                mAdapter.upDateEntries(itemsList);
                // The empty label appears only when the adapter holds no items after the update.
                // It uses course-specific text when the type equals "courses", ignoring case.
                if (mAdapter.getItemCount() == 0) {
                    if (mType.equalsIgnoreCase("courses")) {
                        mNoItemTextLabel.setText(getString(R.string.no_course_found));
                    } else {
                        mNoItemTextLabel.setText(getString(R.string.no_data_found));
                    }
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else {
                // The failed page can be asked for again from the same offset.
                skip = Math.max(0, skip - 12);
                Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
            // The static adapter flag is cleared after every result that reaches an attached
            // fragment, whether it succeeded or failed.
            if (CourseAdapter.isLoading) {
                CourseAdapter.isLoading = false;
            }
        }

    }

}
