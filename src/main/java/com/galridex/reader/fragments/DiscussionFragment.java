/*
 * Shows a paged feed of discussion posts in a RecyclerView and switches to empty, no-connection or
 * login panels as needed. A LoadFeedTask picks an endpoint from the feed type and the fragment
 * arguments, then fetches twelve posts per page at an offset kept in skip. mLoadMoreFlag decides
 * whether a task loads a fresh first page or the next one, and onPostExecute clears that flag once
 * the task ends. Loaded pages go both into ITEM_LIST, which is saved across recreation, and into
 * the adapter. Static refresh flags set elsewhere cause a reload when the tab resumes or becomes
 * visible.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.adapters.DiscussionAdapter;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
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

public class DiscussionFragment extends Fragment {

    private DiscussionAdapter mDiscussionAdapter;
    private ProgressBar mProgressBar, mFooterProgressBar;
    /**
     * The task currently running or last run; loadFeedTask cancels it before starting another, so
     * only the newest request reaches the views.
     */
    public LoadFeedTask mLoadFeedTask;
    // The feed the list was last loaded from (the tab's own or a chip's); its next page comes from it too.
    public String mFeedType;
    private SessionUtility prefs;
    private Activity mActivity;
    ApplicationLevel mApp;
    private Bundle mArgs;
    private RelativeLayout mRootView;
    private LinearLayout mNoDataContainer;
    private TextView mNoContentMessage, mNoMoreFeedMessageView;
    private ImageView mNoContentIcon;
    private Button mNoContentButton;
    private RecyclerView mRecyclerView;
    /**
     * Feed kind for this tab: "All", "Commented", "Tagged", "Mine", "Started" or a group id, as
     * doInBackground reads it; it comes from the FEED_TYPE argument or from saved state.
     */
    private String mType = "All";
    /**
     * Every post loaded so far across pages; onSaveInstanceState stores it so a recreated fragment
     * can refill the adapter without a request.
     */
    private ArrayList<DiscussionEntity> ITEM_LIST = new ArrayList<>();
    /**
     * Offset of the last page requested, in steps of 12: 0, 12, 24 and so on.
     */
    private int skip = 0;
    /**
     * True means the next task loads a first page from offset 0 with the full-screen spinner;
     * false means it appends the next page with the footer spinner.
     */
    private boolean mLoadMoreFlag = false;
    private boolean isFromCourse = false;
    private boolean isCourseDownloaded = false;
    private boolean isSample = false;
    private boolean isVideo = false;
    private boolean isSearch = false;
    private String mCircleId = "";
    private String mCourseId = "";
    private String mItemID = "";
    private String mSearchQuery = "";
    private String mDiscussionType = "";
    SimpleDateFormat format;
    /**
     * Static, so every instance of this fragment shares them; the "All" tab reacts to mRefreshFeed
     * and every other tab reacts to mRefreshMyFeed.
     */
    public static boolean mRefreshFeed = false;
    public static boolean mRefreshMyFeed = false;


    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when this tab's own refresh flag is set.
        if(mType.equalsIgnoreCase("All") && mRefreshFeed){
            refreshFeed();
        }

        if(!mType.equalsIgnoreCase("All") && mRefreshMyFeed){
            refreshFeed();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Both shared flags are cleared on pause, so a refresh request that no tab handled before
        // pausing is dropped.
        mRefreshFeed = false;
        mRefreshMyFeed = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Covers ViewPager tabs that become visible without a new onResume call, using the same
        // flag checks as onResume.
        if(isVisibleToUser && mType.equalsIgnoreCase("All") && mRefreshFeed){
            refreshFeed();
        }

        if(isVisibleToUser &&!mType.equalsIgnoreCase("All") && mRefreshMyFeed){
            refreshFeed();
        }
    }

    private void refreshFeed()
    {
        // Only mRefreshMyFeed is cleared here; mRefreshFeed stays set until onPause.
        mRefreshMyFeed = false;
        ITEM_LIST.clear();
        // Marks the coming load as a first page, so onPreExecute resets skip to 0.
        mLoadMoreFlag = true;
        // The adapter is created in onActivityCreated; before then no request is made and only the
        // list is cleared.
        if (mDiscussionAdapter != null) {
            mDiscussionAdapter.clearAdapterData();
            if( !isFromCourse) {
                mDiscussionAdapter.refreshAllGroupData();
            }
            loadFeedTask(mType);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Restores the paging offset, feed kind and loaded posts written by
            // onSaveInstanceState.
            skip = savedInstanceState.getInt("skip");
            mType = savedInstanceState.getString("type");
            ITEM_LIST = (ArrayList<DiscussionEntity>) savedInstanceState.getSerializable("data");
        } else {
            skip = 0;
        }
        View view = inflater.inflate(R.layout.discussion_fragment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.discussion_progress_bar);
        mFooterProgressBar = (ProgressBar) view.findViewById(R.id.discussion_footer_progress_bar);
        mNoMoreFeedMessageView = (TextView) view.findViewById(R.id.feed_end_message);
        mNoContentMessage = (TextView) view.findViewById(R.id.no_data_message);
        mNoContentIcon = (ImageView) view.findViewById(R.id.empty_list_icon);
        mNoContentButton = (Button) view.findViewById(R.id.no_content_button);
        mRootView = (RelativeLayout) view.findViewById(R.id.root);
        mNoDataContainer = (LinearLayout) view.findViewById(R.id.no_data_view);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.discussion_vertical_list);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));

        mNoContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button serves the login panel, the empty panel on the "All" tab and the
                // empty panel on other tabs; its current label tells them apart.
                if(mNoContentButton.getText().toString().equalsIgnoreCase(getString(R.string.login)))
                {
                    // Sets a shared flag before opening the login screen with CLEAR_TOP and
                    // NEW_TASK.
                    Utility.mRestartHomeScreen = true;
                    Intent login = new Intent(getActivity(), LoginScreenActivity.class);
                    login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    login.putExtra("IS_CART_READY", "false");
                    startActivity(login);
                }
                else
                {
                    if (mType.equalsIgnoreCase("All")) {
                        String url = "https://learn.reader-platform.example/readerapi/profile/" + mApp.getUserId_2()+"/pic?userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId();
                        ArrayList<GroupEntity>  userGroups = mDiscussionAdapter.getUserGroups();
                        // Outside a course, a list of groups that is null or has at most one entry
                        // counts as the user not being in any group, so a toast is shown instead
                        // of opening the post screen.
                        if( (!isFromCourse) && (userGroups == null || userGroups.size() <= 1)) {
                            Toast.makeText(getActivity(), getString(R.string.user_not_part_of_any_group_alert), Toast.LENGTH_LONG).show();
                        } else {
                            Intent startPost = new Intent(getActivity(), StartDiscussionActivity.class);
                            startPost.putExtra("profile_url", url);
                            // Course context travels with the intent so the new post can be tied
                            // to this course and item.
                            if(isFromCourse) {
                                startPost.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                                startPost.putExtra("IS_FROM_COURSE", true);
                                startPost.putExtra("CIRCLE_ID", mCircleId);
                                startPost.putExtra("COURSE_ID", mCourseId);
                                startPost.putExtra("ITEM_ID", mItemID);
                            }
                            if (prefs.isCoursePlatform()) {
                                startPost.putExtra("IS_COURSE", true);
                            } else {
                                startPost.putExtra("groups_data", userGroups);
                            }
                            getActivity().startActivity(startPost);
                        }
                    }else {
                        // Another tab's empty panel moves the pager back to page 0; findViewById
                        // searches the parent passed to onCreateView, including the parent itself.
                        if(container != null){
                            ViewPager viewPager = (ViewPager) container.findViewById(R.id.store_home_viewpager);
                            if (viewPager != null){
                                viewPager.setCurrentItem(0);
                            }
                        }
                    }
                }

            }
        });

        return view;
    }

    public void showFeedEndView() {

        // Shown when a page comes back empty while earlier pages exist.
        mFooterProgressBar.setVisibility(View.INVISIBLE);
        mNoMoreFeedMessageView.setVisibility(View.VISIBLE);

    }


    public void showNoContentView() {

        mRootView.setBackgroundColor(getResources().getColor(R.color.white));
        mNoDataContainer.setVisibility(View.VISIBLE);
        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));

        mNoContentMessage.setText(getString(R.string.no_data_found));
        // The label depends on the context, a course tab or the general feed.
        if(isFromCourse) {
            mNoContentButton.setText("Ask yours doubts");
        }else {
            mNoContentButton.setText(getString(R.string.start_a_discussion));
        }

        mNoContentButton.setVisibility(View.VISIBLE);

        // Video contexts show the empty panel without the button.
        if(isVideo)
        {
            mNoContentButton.setVisibility(View.GONE);
        }

        // Unlike the no-connection and login panels, this one leaves the list visible.
        mRecyclerView.setVisibility(View.VISIBLE);
        mNoMoreFeedMessageView.setVisibility(View.GONE);
    }

    private void showNoInternetView() {

        mRootView.setBackgroundColor(getResources().getColor(R.color.white));
        mNoDataContainer.setVisibility(View.VISIBLE);
        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));

        mNoContentMessage.setText(getString(R.string.no_internet_connection2));
        mNoContentButton.setVisibility(View.GONE);

        mRecyclerView.setVisibility(View.GONE);
        mNoMoreFeedMessageView.setVisibility(View.GONE);
    }

    private void showLoginView() {

        mRootView.setBackgroundColor(getResources().getColor(R.color.white));
        mNoDataContainer.setVisibility(View.VISIBLE);
        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_not_logged_in));
        mNoContentMessage.setText(getString(R.string.login_discussion_alert));
        mNoContentButton.setText(getString(R.string.login));
        mNoContentButton.setVisibility(View.VISIBLE);

        mRecyclerView.setVisibility(View.GONE);
        mNoMoreFeedMessageView.setVisibility(View.GONE);
    }

    private void hideNoContentView() {

        // Restores the normal background and hides the panel once a page with posts arrives.
        mRootView.setBackgroundColor(getResources().getColor(R.color.windowBackground));
        mNoDataContainer.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The trailing Z in the pattern is a literal, so UTC is set explicitly; without it times
        // would be read in the device's zone.
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        prefs = SessionUtility.getInstance(getActivity());

        mArgs = getArguments();
        if (mArgs != null) {
            // Course, sample, search and video options are only read when FEED_TYPE is present;
            // otherwise the fields keep their defaults.
            if (mArgs.containsKey("FEED_TYPE")) {
                mType = mArgs.getString("FEED_TYPE");
               if(mArgs.containsKey("FROM_COURSE_TAB"))
                {
                    isCourseDownloaded = mArgs.getBoolean("IS_DOWNLOADED");
                    isFromCourse = mArgs.getBoolean("FROM_COURSE_TAB");
                    mCircleId = mArgs.getString("CIRCLE_ID");
                    mItemID = mArgs.getString("ITEM_ID");
                    mCourseId = mArgs.getString("COURSE_ID");
                    mDiscussionType = mArgs.getString("DISCUSSION_TYPE");
                }
                if (mArgs.containsKey("IS_SAMPLE")) {
                    isSample =  mArgs.getBoolean("IS_SAMPLE");
                }
                if(mArgs.containsKey("SEARCH_QUERY"))
                {
                    isSearch = true;
                    mSearchQuery = mArgs.getString("SEARCH_QUERY");
                    // Clearing the list makes the size check below start a fresh search load
                    // instead of showing restored rows.
                    ITEM_LIST.clear();
                }
                if(mArgs.containsKey("IS_VIDEO"))
                {
                    isVideo = mArgs.getBoolean("IS_VIDEO");
                }
            }
               }
        // The adapter receives the tab's feed kind and course context once, at creation.
        mFeedType = mType;
        mDiscussionAdapter = new DiscussionAdapter(this, mType, isFromCourse, mCircleId, mCourseId, mItemID, isCourseDownloaded, isSample);
        mRecyclerView.setAdapter(mDiscussionAdapter);

        // A course tab needs a login, so a logged-out user sees the login panel and no request is
        // made.
        if (!prefs.isLoggedIn() && isFromCourse) {
            showLoginView();
        } else if (ITEM_LIST.size() == 0 && !mLoadMoreFlag) {

            mLoadMoreFlag = true;
            loadFeedTask(mType);
        } else {
            mDiscussionAdapter.updateEntries(ITEM_LIST);
        }

    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        // Also marks the next load as a first page; onPreExecute then sets skip to 0 for a first
        // page.
        mLoadMoreFlag = true;
        this.skip = skip;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("type", mType);
        outState.putInt("skip", skip);
        outState.putSerializable("data", ITEM_LIST);
    }

    @Override
    public void onDestroyView() {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so a late response does
        // not touch views that are being torn down.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        super.onDestroyView();
    }

    public void loadFeedTask(String type) {

        // Records the feed of this request, which may be a group chip's id rather than mType.
        mFeedType = type;
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        mLoadFeedTask = new LoadFeedTask();
        // The thread pool lets this request run next to other AsyncTasks instead of queueing
        // behind them on the serial executor.
        mLoadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);
    }


    public class LoadFeedTask extends AsyncTask<String, Void, String> {

        /**
         * Outcome code read by onPostExecute: "true", "false", "no_internet", the auth mismatch
         * text, or "" when the server answered with a status other than 200.
         */
        String result = "";
        // Whether this task loads a fresh first page, and the items of the page it loaded.
        boolean mFirstPage;
        ArrayList<DiscussionEntity> mPageItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flag is captured here because onPostExecute clears the shared mLoadMoreFlag
            // before it uses mFirstPage.
            mFirstPage = mLoadMoreFlag;

            if (mLoadMoreFlag) {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            } else {
                // Example: after pages at 0 and 12, the next task asks for skip 24.
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... args) {

            // No request is made without a connection; the task reports "no_internet" instead.
            if (Utility.isInternetConnected(mActivity)) {

                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                String requestType ="";
                boolean setAuthToken = true;
                Map<String, String> urlParams = new HashMap<>();

                //load activities for logged in users, public feeds otherwise
                 if (args[0].equalsIgnoreCase("All")) {
                    if(prefs.isLoggedIn()) {
                        // Logged-in users get their organisation's activity feed; logged-out users
                        // get the public feed, sent without an auth token.
                        requestType = "activities/organization/" + mApp.getOrgId();
                    }else {
                        requestType = "organization/feeds/all";
                        setAuthToken = false;
                    }

                } else if (!args[0].isEmpty() && !args[0].equalsIgnoreCase("Mine") && !args[0].equalsIgnoreCase("Started"))
                {
                    if (args[0].equalsIgnoreCase("Commented"))
                    {
                        requestType = "commentedUserfeed/get";
                    } else if (args[0].equalsIgnoreCase("Tagged"))
                    {
                        requestType = "taggedUserfeed/get";
                    } else {
                        // A group chip passes the group's id: the organisation feed of that group.
                        requestType = "activities/organization/" + mApp.getOrgId();
                        urlParams.put("circleId", args[0]);
                    }
                } else
                {
                    // An empty type, "Mine" and "Started" all read the user's own feed.
                    requestType = "userfeed/get";
                }

                // Page size must stay 12 to match the step used in onPreExecute and onPostExecute.
                urlParams.put("limit", "12");
                urlParams.put("skip", "" + skip);

                if(isSearch){
                    urlParams.put("query", mSearchQuery);
                }

                if(isFromCourse) {
                    urlParams.put("courseId", mCourseId);
                    // The course item filter is only sent when an item id is known.
                    if(mItemID != null && !mItemID.isEmpty()) {
                        urlParams.put("courseItemId", mItemID);
                    }
                }

                try {
                    response = ApiClient.doGetRequest(requestType, urlParams, setAuthToken);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    result = "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "false";
                }

                // An auth mismatch is checked before the status code and ends the task with a
                // dedicated result.
                if (response.getResponse().equals("Auth token do not match")) {

                    result = "Auth token do not match";
                    return "Auth token do not match";

                } else if (response.getStatusCode() == 200) {

                    try {
                        JSONObject object = new JSONObject(response.getResponse());
                        JSONArray dataArray = object.getJSONArray("data");
                        // The page is collected in the task's own list; onPostExecute adds it to
                        // ITEM_LIST, which holds every page loaded so far, and passes it to the
                        // adapter, which accumulates pages across calls to updateEntries.
                        mPageItems.clear();
                        for (int i = 0; i < dataArray.length(); i++) {
                            DiscussionEntity entity = Utility.getDiscussionEntity(dataArray.getJSONObject(i));
                            mPageItems.add(entity);
                        }
                        result = "true";
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        result = "false";
                    }
                }
            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            // Any later task that is not a refresh now appends the next page.
            mLoadMoreFlag = false;
            // Example: a next-page task raised skip from 24 to 36; if it fails, skip goes back to
            // 24 so the same page is tried again.
            if (!mFirstPage && !result.equals("true")) {
                // A page that did not load is requested again on the next attempt.
                skip = skip - 12;
            }
            // Cleared on every outcome, including errors, so that loading is no longer reported by
            // the adapter's shared flag.
            DiscussionAdapter.isLoading = false;
            if (result.equals("Auth token do not match")) {
                // On an auth mismatch the user is sent to login and the hosting activity is
                // finished.
                cancel(true);
                Utility.startLoginActivity(mActivity);
                getActivity().finish();
            } else if (result.equals("true")) {

                mRecyclerView.setVisibility(View.VISIBLE);
                if (mFirstPage) {
                    ITEM_LIST.clear();
                }
                ITEM_LIST.addAll(mPageItems);
                // A search shows only the current results, so existing adapter rows are dropped
                // before a new first page is added.
                if(isSearch && mFirstPage) {
                    mDiscussionAdapter.clearAdapterData();
                }
                // Only the new page is passed, since the adapter adds to the rows it already
                // holds.
                mDiscussionAdapter.updateEntries(mPageItems);

                // A non-empty page shows the list; an empty page after earlier pages shows the
                // feed end; no posts at all shows the empty panel.
                if (mPageItems.size() > 0) {
                    hideNoContentView();
                } else if (ITEM_LIST.size() > 0) {
                    showFeedEndView();
                } else {
                    showNoContentView();
                }
            } else if (result.equals("no_internet")) {
                showNoInternetView();
            } else {
                // A result of "false" or "" falls through to a short error toast, and the current
                // views stay as they are.
                Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
