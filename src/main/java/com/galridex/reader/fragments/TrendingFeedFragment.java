/*
 * Shows a list of trending hashtag labels with counts, fetched from an organisation-scoped server
 * endpoint, in a vertical RecyclerView. onCreateView restores any saved list and binds the views,
 * and onActivityCreated wraps ITEM_LIST in the adapter and starts a load only when the list is
 * empty. loadFeedTask runs LoadTrendingFeedTask, whose background step appends parsed items
 * straight into ITEM_LIST; its UI-thread step then refreshes the adapter, shows an error toast, or
 * sends the user to login. When the static sRefreshFlag is true at onResume, the list is cleared
 * and reloaded once.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.TrendingFeedAdapter;
import com.galridex.reader.entities.TrendsFeedItem;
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

public class TrendingFeedFragment extends Fragment{

    private Activity mActivity;
    /**
     * Holds the most recently started load; loadFeedTask cancels the previous one before storing a
     * new one here.
     */
    public LoadTrendingFeedTask mLoadFeedTask;
    private ProgressBar mProgressBar;
    /**
     * The one list shared by the adapter, the parser, onResume and saved state; parseFeedResponse
     * only appends, so any reload must clear it first.
     */
    private ArrayList<TrendsFeedItem> ITEM_LIST = new ArrayList<TrendsFeedItem>();
    private TrendingFeedAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView mNoContentMessage;
    private ImageView mNoContentIcon;
    private SessionUtility prefs;
    /**
     * Static, so it is shared by every instance; onResume reads it and resets it to false.
     */
    public static boolean sRefreshFlag;

    ApplicationLevel mApp;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity=activity;
        mApp=ApplicationLevel.getInstance();
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // The key "data" matches the one written in onSaveInstanceState; this runs before
            // onActivityCreated, so the adapter is built on the restored list.
            ITEM_LIST=(ArrayList<TrendsFeedItem>) savedInstanceState.getSerializable("data");
        }
        View rootView = inflater.inflate(R.layout.discussion_fragment, container, false);
        mProgressBar=(ProgressBar)rootView.findViewById(R.id.discussion_progress_bar);
        mNoContentMessage = (TextView) rootView.findViewById(R.id.no_data_message);
        mNoContentIcon = (ImageView) rootView.findViewById(R.id.empty_list_icon);
        mRecyclerView=(RecyclerView)rootView.findViewById(R.id.discussion_vertical_list);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));

        return rootView;
    }



    @Override
    public void onResume() {
        super.onResume();
        // The flag is reset before loading so a later resume does not reload again, and the list
        // is cleared because parsing appends to it.
        if (sRefreshFlag) {
            sRefreshFlag = false;
            ITEM_LIST.clear();
            loadFeedTask("");
        }
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
        prefs = SessionUtility.getInstance(getActivity());
        mAdapter=new TrendingFeedAdapter(mActivity, ITEM_LIST);
        mRecyclerView.setAdapter(mAdapter);
        // Skips the network call when saved state already gave items, for example after a
        // rotation.
        if(ITEM_LIST.size()==0)
            loadFeedTask("");
    }

    public void showNoContentView() {
        mNoContentIcon.setVisibility(View.VISIBLE);
        mNoContentMessage.setVisibility(View.VISIBLE);
    }

    public void hideNoContentView() {
        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("data", ITEM_LIST);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Reports its outcome through the result field: empty, "false", "true", or the auth-mismatch
     * text.
     */
    public class LoadTrendingFeedTask extends AsyncTask<String, Void, String>{

        String result="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Gives the checks below an object to read even when the request throws and
            // serviceResponse is never reassigned.
            ServiceResponse serviceResponse= new ServiceResponse("",Utility.NULL_STATUS_CODE);
            Map<String, String> queryParams = new HashMap<String, String>();
            String endPoint=mApp.getOrgId()+"/trendinghashtags";
            // Fixed query values, so every load asks for the same single window of at most 100
            // entries.
            queryParams.put("limit","100");
            queryParams.put("skip","0");
            try {
                serviceResponse =ApiClient.doGetRequest(endPoint, queryParams, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                result="false";
            } catch (IOException e) {
                e.printStackTrace();
                result="false";
            }
            // The server signals a token mismatch with this exact body text, and it is tested
            // before the status code.
            if(serviceResponse.getResponse().equals("Auth token do not match")){
                result="Auth token do not match";
                return "Auth token do not match";
            }
            else{
                // Any other status leaves result as set earlier: empty, or "false" after an
                // exception, and both end in the error toast.
                // A cancelled load parses nothing: the load that replaced it fills the list.
                if (serviceResponse.getStatusCode()==200 && !isCancelled()){
                    try {
                        parseFeedResponse(serviceResponse.getResponse());
                        result="true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result="false";
                    }
                }
                return result;
            }
        }



        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // Reads the field set in doInBackground; on every return path it holds the same value
            // as the result parameter.
            if(this.result.equals("Auth token do not match")){
                // The login screen is opened and the host activity finished, so the user cannot
                // stay on this list.
                cancel(true);
                Utility.startLoginActivity(mActivity);
                if (getActivity() != null)
                    getActivity().finish();
            }
            else if(this.result.equals("true")){
                // ITEM_LIST is already filled by the parser; an empty JSON array still gives
                // "true" and, with size 0, shows the empty view.
                mAdapter.updateEntries(ITEM_LIST);
                if(ITEM_LIST.size()==0)
                    showNoContentView();
                else
                    hideNoContentView();
            }else{
                // getResources needs an attached fragment, so the toast is skipped once the
                // fragment is detached.
                if (getActivity() != null)
                    Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Expects a top-level JSON array of objects with "count" and "_id";
     * [{"_id":"java","count":12}] gives one item with label "java" and count "12", since getString
     * returns a number as text. A missing key throws partway through, and items added before that
     * stay in the list.
     */
    private void parseFeedResponse(String response) throws JSONException {
        JSONArray jsonArray=new JSONArray(response);
        for (int i=0;i<jsonArray.length();i++){
            TrendsFeedItem item=new TrendsFeedItem();
            JSONObject jsonObject=jsonArray.getJSONObject(i);
            item.setTrendCount(jsonObject.getString("count"));
            item.setTrendLabel(jsonObject.getString("_id"));
            ITEM_LIST.add(item);
        }
    }


    public void loadFeedTask(String startDate) {
        if (mLoadFeedTask != null)
            mLoadFeedTask.cancel(true);
        mLoadFeedTask = new LoadTrendingFeedTask();
        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of queuing
        // behind them on the serial executor.
        mLoadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startDate);
    }
}
