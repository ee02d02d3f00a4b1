/*
 * Fetches one package's videos in the background and shows them in a grid. onCreateView inflates
 * the grid and sets its column count, and onActivityCreated builds the adapter over the fragment's
 * list. onActivityCreated starts LoadPackageVideos only when that list is empty. The task sends a
 * GET for the package, with an optional country parameter, and parses the "data" array off the
 * main thread. onPostExecute appends the results, hides the spinner and refreshes the adapter.
 * onDestroyView clears the list and cancels a running task, so the next view loads from scratch.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.adapters.VideoListAdapter;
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
 * Shows the videos of the package whose id is read from StorePackageDetailActivity.packageId when
 * this fragment is created, fetched once per view and kept in this fragment's list.
 */
public class BookstorePackageDetailPageVideoListFragment extends Fragment implements VideoListAdapter.OnItemClickListener {
    String packageId = StorePackageDetailActivity.packageId;
    LoadPackageVideos mLoadPackageVideos;
    public Activity mActivity;
    /**
     * This instance's list, so another package's fragment never shows or fills it; it is cleared
     * in onDestroyView and refilled only when empty.
     */
    public ArrayList<BookEntity> BS_VIDEO_LIST = new ArrayList<BookEntity>();
    private VideoListAdapter mAdapter;
    private RecyclerView bsVideosGridView;
    public ProgressBar mProgressBar;
    private SessionUtility mPrefs;
    private String mCountryCode;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept here because onActivityCreated uses this activity for the session prefs and the
        // adapter, and onAttach always runs before it.
        this.mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.store_videos_grid_layout,
                container, false);
        bsVideosGridView = (RecyclerView) rootView.findViewById(R.id.videos_gridview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.video_progress_bar);

        // The column count comes from an integer resource, so it can vary by screen configuration
        // without code changes.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.video_columns_count_extra));
        bsVideosGridView.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPrefs = SessionUtility.getInstance(mActivity);
        // If the country code is not required, mCountryCode stays null. The request then has no
        // "country" parameter, and null is passed on to the parser.
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }

        mAdapter = new VideoListAdapter(mActivity, BS_VIDEO_LIST, BookstorePackageDetailPageVideoListFragment.this);
        bsVideosGridView.setAdapter(mAdapter);

        // An empty list means nothing was loaded for this view. A non-empty list is already shown
        // by the adapter, so only the spinner is hidden.
        if (BS_VIDEO_LIST.size() == 0) {
            mLoadPackageVideos = new LoadPackageVideos();
            mLoadPackageVideos.execute(packageId);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void onDestroyView() {
        bsVideosGridView = null;
        // Emptying the list here makes the next view fetch afresh; the adapter was given
        // this same list object.
        BS_VIDEO_LIST.clear();
        if (mLoadPackageVideos != null) {
            // A cancelled AsyncTask does not get onPostExecute, so a late result cannot touch the
            // list after the view is gone.
            mLoadPackageVideos.cancel(true);
        }
        super.onDestroyView();
    }

    private class LoadPackageVideos extends AsyncTask<String, Void, String> {

        /**
         * Starts with the null status code, so if the request throws, the status check below fails
         * and nothing is parsed.
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        java.util.Map paramsMap = new HashMap();
        ArrayList<BookEntity> loadedVideos = new ArrayList<BookEntity>();

        @Override
        protected String doInBackground(String... params) {

            if (mCountryCode != null) {
                paramsMap.put("country", mCountryCode);
            }

            try {
                // params[0] is the package id passed to execute. For example, id "42" requests
                // "/packages/42/videos".
                response = ApiClient.doGetRequest("/packages/" + params[0] + "/videos", paramsMap);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    // A JSONException partway through the array stops the loop, but the entries
                    // added before it are kept and still shown.
                    JSONObject mObject = new JSONObject(response.getResponse());
                    JSONArray jArray = mObject.getJSONArray("data");
                    for (int k = 0; k < jArray.length(); k++) {
                        JSONObject mainJson = jArray.getJSONObject(k);
                        BookEntity bookObject = Utility.parseProductResponse(mainJson, "videos", mCountryCode);
                        // Collects into a task-local list; the fragment's list is filled on the main thread.
                        loadedVideos.add(bookObject);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The result string is not used; everything travels through loadedVideos.
            return null;
        }

        @Override
        protected void onPostExecute(String resultString) {
            super.onPostExecute(resultString);
            // Runs on the main thread, so changing the list the adapter holds is done here and not
            // in doInBackground.
            BS_VIDEO_LIST.addAll(loadedVideos);
            mProgressBar.setVisibility(View.GONE);
            // After an empty or failed load, the spinner is hidden and the grid stays empty with
            // no adapter refresh.
            if (BS_VIDEO_LIST != null && BS_VIDEO_LIST.size() > 0) {
                mAdapter.upDateEntries(BS_VIDEO_LIST);
            }
        }
    }

    /**
     * Taps reported by the adapter are received here and ignored.
     */
    @Override
    public void onItemClick(BookEntity item) {

    }
}
