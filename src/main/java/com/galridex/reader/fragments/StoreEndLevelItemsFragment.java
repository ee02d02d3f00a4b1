/*
 * Shows store items in a grid, either from a list passed in the arguments or, in search mode, by
 * fetching pages of 12 from the server. In search mode, onActivityCreated sets up an empty adapter
 * and starts LoadStoreItemListTask. The task advances the shared skip offset before each request,
 * appends a non-empty page to the adapter, and rolls the offset back when the request fails. In
 * list mode no request is made here and the grid shows the passed list as given. A click opens the
 * detail screen that matches mType.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.adapters.StoreEndLevelItemGridViewAdapter2;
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

/**
 * This class is used to show the list of store items in a grid view.
 *
 */
public class StoreEndLevelItemsFragment extends Fragment implements StoreEndLevelItemGridViewAdapter2.OnItemClickListener {

    private RecyclerView mItemGridView;
    Activity parentActivity;
    private SessionUtility mPrefs;
    private String mCountryCode;
    ArrayList<BookEntity> mItemsList;
    private TextView mNoDataTextView;
    private ProgressBar mFooterProgressBar;
    private StoreEndLevelItemGridViewAdapter2 mAdapter;
    public LoadStoreItemListTask mLoadStoreItemListTask;
    public String mType = "";
    /**
     * Item offset of the page being loaded: it grows by 12 per page in onPreExecute and drops by
     * 12 when a request fails, so it always points at the last page asked for.
     */
    private int skip = 0;
    private String mQueryData = "";
    private String mLevel = "";
    Bundle args;
    /**
     * Set only when the arguments hold IS_SEARCH; it makes the task add the searchQuery parameter.
     */
    private boolean isSearch = false;
    private String mSearchQuery = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.parentActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its fields and any running task, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the paging offset so a recreated view can pick it up in onCreateView.
        outState.putInt("skip", skip);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_items_grid_view, container, false);
        // With no saved state the offset starts again at 0; search mode then overwrites it in
        // onActivityCreated.
        if (savedInstanceState != null) {
            skip = savedInstanceState.getInt("skip");
        } else {
            skip = 0;
        }
        mItemGridView = (RecyclerView) view.findViewById(R.id.store_items_list);
        mFooterProgressBar = (ProgressBar) view.findViewById(R.id.store_footer_progress_bar);
        mNoDataTextView = (TextView) view.findViewById(R.id.no_data_text);

        // Column count comes from an integer resource, so it can differ by screen configuration.
        mItemGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_columns_count_list)));

        // Arguments are kept here and read in onActivityCreated, which runs after this method.
        args = getArguments();
        return view;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPrefs = SessionUtility.getInstance(parentActivity);
        // When no country code is required, mCountryCode stays null and the task leaves out the
        // country parameter.
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        if (args != null && args.containsKey("IS_SEARCH")) {
            isSearch = true;
            // An empty JSON object as query data, so the task can parse it and add the package
            // filter key.
            mQueryData = new JSONObject().toString();
            mLevel = "1";
            // the task adds 12 before loading, so the first page starts at 0
            skip = -12;

            mType = args.getString("ITEM_TYPE");
            mSearchQuery = args.getString("SEARCH_QUERY");
            // The adapter starts empty; each fetched page is appended to it through upDateEntries.
            mAdapter = new StoreEndLevelItemGridViewAdapter2(parentActivity, new ArrayList<BookEntity>(), this, this);
            mItemGridView.setAdapter(mAdapter);
            // Cancels any earlier load so only one task changes skip and the adapter at a time.
            if (null != mLoadStoreItemListTask) {
                mLoadStoreItemListTask.cancel(true);
            }
            mLoadStoreItemListTask = new LoadStoreItemListTask();
            // Runs on the thread pool executor instead of the default serial one; the empty string
            // argument is not read by doInBackground.
            mLoadStoreItemListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        } else if (args != null && args.containsKey("ITEM_LIST")) {
            // List mode: the grid shows exactly the serialized list from the arguments, and no
            // task is started.
            mItemsList = (ArrayList<BookEntity>) args.getSerializable("ITEM_LIST");
            mType = args.getString("ITEM_TYPE");
            mQueryData = args.getString("OUERY_DATA");
            mLevel = args.getString("ITEM_LEVEL");
            mAdapter = new StoreEndLevelItemGridViewAdapter2(parentActivity, mItemsList, this, this);

            mItemGridView.setAdapter(mAdapter);

        }

    }

    @Override
    public void onDestroyView() {
        // Cancelling with interrupt stops a pending result from reaching onPostExecute after the
        // views are gone.
        if (null != mLoadStoreItemListTask) {
            mLoadStoreItemListTask.cancel(true);
        }
        super.onDestroyView();

    }

    /**
     * This class is used to load the next page of store items.
     *
     */
    public class LoadStoreItemListTask extends AsyncTask<String, String, ArrayList<BookEntity>> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mFooterProgressBar.setVisibility(View.VISIBLE);
            // Advancing here, before doInBackground, makes the request use the new offset: in
            // search mode -12 becomes 0 for the first page, then 12, 24 and so on.
            skip += 12;
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(String... params) {

            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> data = new HashMap<String, String>();
            try {
                // The packageName resource picks the filter value added to the query; if
                // mQueryData fails to parse, the exception is swallowed and queryData is left out
                // of the request.
                if (getResources().getString(R.string.packageName).contains("gate")) {
                    JSONObject object = new JSONObject(mQueryData);
                    object.put("galridex:resource.galridex:filter1", "gate");
                    data.put("queryData", object.toString());
                } else if (getResources().getString(R.string.packageName).contains("mba")) {
                    JSONObject object = new JSONObject(mQueryData);
                    object.put("galridex:resource.galridex:filter1", "mba");
                    data.put("queryData", object.toString());
                } else {
                    data.put("queryData", mQueryData);
                }
            } catch (Exception e) {
            }
            if (isSearch) {
                data.put("searchQuery", mSearchQuery);
            }
            data.put("type", mType);
            // The limit of 12 matches the step that onPreExecute adds to skip.
            data.put("limit", "12");
            data.put("skip", "" + skip);
            data.put("isVerticalFilters", "false");
            data.put("categoryLevel", "" + mLevel);
            data.put("apiVersion", "6");
            if (mCountryCode != null) {
                data.put("country", mCountryCode);
            }

            try {
                // The path includes the organization id; a thrown IllegalStateException or
                // IOException returns null, which onPostExecute treats as a failed load.
                serviceResponse = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", data);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            ArrayList<BookEntity> subFilters = new ArrayList<BookEntity>();

            // Any status other than 200 yields an empty list rather than null; a request that
            // throws yields null.
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject results = new JSONObject(serviceResponse.getResponse());
                    // Items are read from sub-home.data; if a JSONException occurs partway
                    // through, the items parsed before it are still returned.
                    JSONArray itemsArray = results.getJSONObject("sub-home").getJSONArray("data");
                    if (mType.equalsIgnoreCase("courses")) {
                        for (byte i = 0; i < itemsArray.length(); i++) {
                            // Course entries use the course parser with the organization GST rate;
                            // every other type goes through the product parser with mType.
                            subFilters.add(Utility.parseCourseResponse(mPrefs, itemsArray.getJSONObject(i), mCountryCode, mPrefs.getOrgGstRate()));
                        }
                    } else {
                        for (byte i = 0; i < itemsArray.length(); i++) {
                            subFilters.add(Utility.parseProductResponse(itemsArray.getJSONObject(i), mType, mCountryCode));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return subFilters;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> result) {

            // A result that arrives after the fragment has left its activity is dropped, so no
            // detached views are touched.
            if (getActivity() != null && isAdded()) {

                mFooterProgressBar.setVisibility(View.GONE);
                if (result != null) {
                    // An empty page shows the no-data text only when the grid holds no items.
                    if (result.size() > 0) {
                        mNoDataTextView.setVisibility(View.GONE);
                        mAdapter.upDateEntries(result);
                    } else if (mAdapter.getItemCount() == 0) {
                        mNoDataTextView.setText(getString(R.string.no_data_found));
                        mNoDataTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Undoes the advance from onPreExecute so the next load asks for the same page
                    // again: for example 24 goes back to 12.
                    skip -= 12;
                    Toast.makeText(parentActivity, parentActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
                // Clears the adapter's static isLoading flag after every load that reaches this
                // point, whether it succeeded or failed.
                if (StoreEndLevelItemGridViewAdapter2.isLoading)
                    StoreEndLevelItemGridViewAdapter2.isLoading = false;
            }

        }
    }

    @Override
    public void onItemClick(BookEntity subFilterEntity) {
        // The type is matched without regard to case. Assessments pass the whole entity; the other
        // types pass only the web URL id; any other type opens nothing.
        if (mType.equalsIgnoreCase("courses")) {
            Intent i = new Intent(parentActivity, StoreCourseDetailActivity.class);
            i.putExtra("COURSE_WEB_URL", subFilterEntity.getWebUrlId());
            parentActivity.startActivity(i);
        } else if (mType.equalsIgnoreCase("eBooks")) {
            Intent i = new Intent(parentActivity, StoreBookDetailActivity.class);
            i.putExtra("BOOK_WEB_URL", subFilterEntity.getWebUrlId());
            parentActivity.startActivity(i);
        } else if (mType.equalsIgnoreCase("packages")) {
            Intent i = new Intent(parentActivity, StorePackageDetailActivity.class);
            i.putExtra("PACKAGE_URL", subFilterEntity.getWebUrlId());
            parentActivity.startActivity(i);
        } else if (mType.equalsIgnoreCase("assessments")) {
            Intent i = new Intent(parentActivity, StoreAssessmentDetailActivity.class);
            i.putExtra("BOOK_Entity", subFilterEntity);
            parentActivity.startActivity(i);
        } else if (mType.equalsIgnoreCase("videos")) {
            Intent i = new Intent(parentActivity, StoreVideoDetailActivity.class);
            i.putExtra("VIDEO_WEB_URL", subFilterEntity.getWebUrlId());
            parentActivity.startActivity(i);
        }
    }
}
