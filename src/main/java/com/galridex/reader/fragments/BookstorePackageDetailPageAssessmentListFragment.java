/*
 * Shows, in a grid, the assessments of the package whose id is read from
 * StorePackageDetailActivity.packageId when this fragment is constructed. onActivityCreated binds
 * the adapter to BS_ASSESSMENT_LIST and, if that list is empty, starts LoadPackageAssessment with
 * the package id. The task requests packages/<id>/assessments and builds entities into its own
 * list on the background thread. onPostExecute then appends them to the adapter's list on the main
 * thread. Request failures and JSON errors are only logged, so the grid stays empty or partly
 * filled.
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
import com.galridex.reader.adapters.StorePackageDetailPageAssessmentListAdapter;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookstorePackageDetailPageAssessmentListFragment extends Fragment {

    public RecyclerView bsBooksGridView;
    /**
     * Set in onAttach and passed to the adapter as its context.
     */
    public Activity mActivity;
    private StorePackageDetailPageAssessmentListAdapter mAdapter;
    public ProgressBar mProgressBar;

    private LoadPackageAssessment mLoadPackageAssessment;
    /**
     * Copied from the activity's static field at construction; a later change to that field does
     * not reach this instance.
     */
    String packageId = StorePackageDetailActivity.packageId;

    /**
     * This instance's list, so another package's fragment never shows it; it is cleared in
     * onDestroyView so the next view loads again.
     */
    public ArrayList<AssessmentEntity> BS_ASSESSMENT_LIST = new ArrayList<AssessmentEntity>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bookstore_books_fragment, container, false);
        bsBooksGridView = (RecyclerView) root.findViewById(R.id.bs_books_gridview);
        mProgressBar = (ProgressBar) root.findViewById(R.id.bookstore_progress_bar);
        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        bsBooksGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.assessment_catagory_columns)));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created after the view exists, over BS_ASSESSMENT_LIST itself, so later additions to
        // that list are what the adapter shows.
        mAdapter = new StorePackageDetailPageAssessmentListAdapter(mActivity, BS_ASSESSMENT_LIST);
        bsBooksGridView.setAdapter(mAdapter);

        if (BS_ASSESSMENT_LIST.size() == 0) {
            mLoadPackageAssessment = new LoadPackageAssessment();
            mLoadPackageAssessment.execute(packageId);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        bsBooksGridView = null;
        // Clearing here forces a fresh fetch the next time a view is created.
        BS_ASSESSMENT_LIST.clear();
        // Cancelling with AsyncTask means onPostExecute is not called, so no rows are added and
        // the progress bar is not touched after the view is gone.
        if (mLoadPackageAssessment != null) {
            mLoadPackageAssessment.cancel(true);
        }
        super.onDestroyView();
    }

    private class LoadPackageAssessment extends AsyncTask<String, Void, String> {

        private final ArrayList<AssessmentEntity> mLoadedList = new ArrayList<AssessmentEntity>();

        @Override
        protected String doInBackground(String... params) {
            // This default remains when the request throws, and the status check below then
            // decides whether anything is parsed.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            // An empty map, so the request carries no parameters.
            HashMap<String, String> postValues = new HashMap<String, String>();
            try {
                serviceResponse = ApiClient.doGetRequest("packages/" + params[0] + "/assessments", postValues);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        AssessmentEntity entity = new AssessmentEntity();
                        JSONObject dataObject = jsonArray.getJSONObject(i);
                        // Every entry must have "galridex:resource" and "galridex:title"; otherwise
                        // parsing stops and the entries already added are kept.
                        JSONObject resourceObj = dataObject.getJSONObject("galridex:resource");

                        // Fields this endpoint does not supply get fixed values: empty id, author
                        // and thumbnail, and "0" for discount and MRP. Publisher and question
                        // count fall back to "" when missing.
                        entity.setAssessmentId("");
                        entity.setAuthor("");
                        entity.setPublisher(resourceObj.optString("galridex:publisher",""));
                        entity.setTitle(resourceObj.getString("galridex:title"));
                        entity.setThumbnailUrl("");
                        entity.setTotalQuestionCount(resourceObj.optString("galridex:totalQuestions", ""));
                        entity.setDiscount("0");
                        entity.setMrp("0");

                        // Collected on the background thread; moved into the list the adapter
                        // holds only in onPostExecute.
                        mLoadedList.add(entity);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The return value is unused; results reach the main thread through mLoadedList.
            return null;
        }

       @Override
       protected void onPostExecute(String s) {
           super.onPostExecute(s);
            // Appends rather than replaces, which relies on the list having been empty when the
            // task started, as onActivityCreated checks and onDestroyView restores.
            BS_ASSESSMENT_LIST.addAll(mLoadedList);
            mProgressBar.setVisibility(View.GONE);
            // The adapter is refreshed only when rows were loaded; with none, the grid is left as
            // it was.
            if (BS_ASSESSMENT_LIST != null && BS_ASSESSMENT_LIST.size() > 0) {
                mAdapter.upDateEntries(BS_ASSESSMENT_LIST);
            }
       }
    }
}
