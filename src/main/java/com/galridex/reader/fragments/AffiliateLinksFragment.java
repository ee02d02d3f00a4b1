/*
 * Lists the user's affiliate course links or affiliate codes in a grid, fetched 12 at a time from
 * the API. Either tab can be filtered by a title search. loadMoreData is called both for the first
 * page and by the adapter for later pages. It starts a LoadAffiliateLinksTask, which moves the
 * shared skip offset in onPreExecute, fetches and parses a page in the background, then appends
 * the results to the list held by the adapter. The adapter can also share a link or copy it to the
 * clipboard. An auth-token mismatch reply sends the user to login.
 */
package com.galridex.reader.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.adapters.AffiliateLinksAdapter;
import com.galridex.reader.entities.AffiliateLinksEntity;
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

public class AffiliateLinksFragment extends Fragment implements AffiliateLinksAdapter.AffiliateListener {

    private Context mContext;
    private RecyclerView mItemsRecyclerView;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    /**
     * The same list object is handed to the adapter, so rows appear once items are appended and
     * upDateEntries is called.
     */
    private ArrayList<AffiliateLinksEntity> mItemsList = new ArrayList<>();
    /**
     * True while the running task is fetching a further page rather than the first; onPostExecute
     * resets it.
     */
    private boolean mLoadMoreFlag = false;
    private AffiliateLinksAdapter mAdapter;
    private String mSortDir = "-1";
    private String mSearchQuery = "";
    private String mSortBy = "createdDate";
    /**
     * Offset of the last requested page, in steps of 12; read and changed by the task and exposed
     * to the adapter through getSkipCount.
     */
    private int skip = 0;
    private SessionUtility mPrefs;
    private LoadAffiliateLinksTask mLoadAffiliateLinksTask;
    private TextView mNoItemTextLabel;
    private Button mNoContentButton;
    private ImageView mNoContentIcon;
    private RelativeLayout mParentContainer;
    /**
     * Chooses links (true) or codes (false); this picks the endpoint, the parser and the title.
     */
    private boolean isLink = true;
    private boolean isSearch = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.store_courses_fragment, container,
                false);
        mItemsRecyclerView = (RecyclerView) rootView
                .findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) rootView
                .findViewById(R.id.course_progress_bar);
        mFooterProgressBar = (ProgressBar) rootView.findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = rootView.findViewById(R.id.no_data_text);
        GridLayoutManager manager = new GridLayoutManager(getActivity() , getResources().getInteger(R.integer.store_courses_columns_count_list));
        mItemsRecyclerView.setLayoutManager(manager);
        return rootView;


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            isLink = bundle.getBoolean("IS_LINK");
            // A SEARCH_QUERY argument turns on title filtering and empties any list already held,
            // so the results come from a fresh search.
            if (bundle.containsKey("SEARCH_QUERY")) {
                isSearch = true;
                mSearchQuery = bundle.getString("SEARCH_QUERY");
                mItemsList.clear();
            }
        }
        if (getActivity() != null) {
            if (isLink)
                getActivity().setTitle(getResources().getString(R.string.affiliate_links));
            else
                getActivity().setTitle(getResources().getString(R.string.affiliate_codes));
        }

        mPrefs = SessionUtility.getInstance(getActivity());
        mAdapter = new AffiliateLinksAdapter(getActivity(), mItemsList, this, isLink);
        mItemsRecyclerView.setAdapter(mAdapter);

        // Fetches only when the list is empty; if this instance already holds items from earlier,
        // they are shown without a new request.
        if (mItemsList.size() == 0) {
            loadMoreData(false);
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle firebaseParams = new Bundle();
        firebaseParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "Affiliate Links Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, firebaseParams);
    }

    @Override
    public int getSkipCount() {
        return skip;
    }

    @Override
    public void loadMoreData(boolean isLoadMore) {
        // Starting a load cancels any task still running; cancel only requests interruption, but
        // a cancelled task's results never reach mItemsList.
        mLoadMoreFlag = isLoadMore;
        if (mLoadAffiliateLinksTask != null)
            mLoadAffiliateLinksTask.cancel(true);
        mLoadAffiliateLinksTask = new LoadAffiliateLinksTask();
        mLoadAffiliateLinksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void shareItem(String affiliateLinkUrl) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, affiliateLinkUrl);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
    }

    @Override
    public void copyItem(String affiliateLinkUrl) {
        // Puts the text on the clipboard under the label "Copied" and confirms with a short toast.
        ClipboardManager clipboard = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied", affiliateLinkUrl);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), "Copied to clipboard",
                Toast.LENGTH_SHORT).show();
    }


    public class LoadAffiliateLinksTask extends AsyncTask<Void, String, String> {
        private ArrayList<AffiliateLinksEntity> mLoadedItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoItemTextLabel.setVisibility(View.GONE);
            // Load-more advances the offset before the request, e.g. from 12 to 24, and shows only
            // the footer spinner; a first load resets it to 0 and shows the full-screen spinner.
            if (mLoadMoreFlag) {
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Runs off the main thread and collects parsed items in mLoadedItems; they reach
         * mItemsList and the adapter only in onPostExecute.
         */
        protected String doInBackground(Void... param) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params = new HashMap<>();
            // The page size "12" must match the step of 12 used to move skip.
            params.put("limit", "12");
            params.put("skip", skip + "");
            params.put("sortBy", mSortBy);
            params.put("sortDir", mSortDir);
            // Search sends a "queries" JSON object that maps the title field to the typed text.
            if (isSearch) {
                JSONObject json = new JSONObject();
                try {
                    json.put("galridex:resource.galridex:title", mSearchQuery);
                    params.put("queries", json.toString());
                } catch (JSONException e) {

                }
            }
            // If the request throws, response keeps its empty body and NULL_STATUS_CODE, and the
            // call falls through to "false".
            String url = isLink ? "users/affiliatelinks/get" : "users/affiliatecodes/get";
            try {
                response = ApiClient.doGetRequest(url, params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This exact reply text is passed on as the result so the main thread can send the
            // user to login.
            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            }
            String referCode = mPrefs.getUserInfoByStringKey("referCode");
            // Only a 200 reply is parsed; a parse error or any other status yields "false", and
            // the error toast is shown.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject json = new JSONObject(response.getResponse());
                    JSONArray jsonArray = json.getJSONArray("data");
                    for (byte i = 0; i < jsonArray.length(); i++) {
                        if (isLink)
                            mLoadedItems.add(parseAffiliateLinkResponse(jsonArray.getJSONObject(i), mPrefs.getOrgDomainName(), referCode));
                        else
                            mLoadedItems.add(parseAffiliateLinkResponse(jsonArray.getJSONObject(i)));
                    }
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        protected void onPostExecute(String result) {
            // A failed load-more gives back its page offset so the same page is asked for again.
            if (mLoadMoreFlag && !result.equalsIgnoreCase("true"))
                skip = skip - 12;
            // Skip is corrected before this check, so the offset stays right even if the fragment
            // has left its activity.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;
            // A token mismatch opens the login screen and closes the current activity.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mContext);
                getActivity().finish();
            } else if (result.equalsIgnoreCase("true")) {
                // An empty list after a successful load, e.g. a search with no matches, shows the
                // no-data label.
                mItemsList.addAll(mLoadedItems);
                mAdapter.upDateEntries();
                if (mAdapter.getItemCount() == 0) {
                    mNoItemTextLabel.setText(getString(R.string.no_data_found));
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
            // Clears the adapter's static loading flag after every load that reaches the UI,
            // whatever the result.
            if (AffiliateLinksAdapter.isLoading)
            AffiliateLinksAdapter.isLoading = false;
        }
    }

    private AffiliateLinksEntity parseAffiliateLinkResponse(JSONObject jsonObject, String domain, String referCode) throws JSONException {
        AffiliateLinksEntity mItem = new AffiliateLinksEntity();
        mItem.setCourseId(jsonObject.getString("_id"));
        mItem.setTitle(jsonObject.getJSONObject("galridex:resource").getString("galridex:title"));
        String url = "";
        if (domain.startsWith("http"))
            url = domain + "/s/store/courses/description/" + mItem.getCourseId() + "--" + jsonObject.getJSONObject("galridex:resource").getString("galridex:courseUrl") + "?affCode=" + referCode;
        else
            url = "https://" + domain + "/s/store/courses/description/" + mItem.getCourseId() + "--" + jsonObject.getJSONObject("galridex:resource").getString("galridex:courseUrl") + "?affCode=" + referCode;
        mItem.setLink(url);
        mItem.setThumbnailUrl("https://learn.readerhost.example/readerapi/courses/" + jsonObject.getString("_id"));
        return mItem;
    }

    /**
     * Parses an affiliate code: the code string goes in the link field and the course id comes
     * from "contentId", or from "_id" when that is missing.
     */
    private AffiliateLinksEntity parseAffiliateLinkResponse(JSONObject jsonObject) throws JSONException {
        AffiliateLinksEntity mItem = new AffiliateLinksEntity();
        mItem.setLink(jsonObject.getString("code"));
        String courseId = "";
        if (jsonObject.has("contentId")) {
            courseId = jsonObject.getString("contentId");
        } else {
            courseId = jsonObject.optString("_id", "");
        }
        mItem.setCourseId(courseId);
        // The id may list several courses separated by commas; the entity keeps the full list, but
        // the thumbnail uses only the first id.
        if (courseId.contains(",")) {
            courseId = courseId.split(",")[0];
        }
        mItem.setThumbnailUrl("https://learn.readerhost.example/readerapi/courses/" + courseId);
        // An empty id means the code is not tied to a course, so the row is titled "All courses";
        // otherwise the title comes from the "course" array, when there is one.
        if (courseId.isEmpty()) {
            mItem.setTitle("All courses");
        } else {
            if (jsonObject.has("course") && jsonObject.get("course") instanceof JSONArray) {
                JSONArray courses = jsonObject.getJSONArray("course");
                if (courses.length() > 1) {
                    String courseTitles = "";
                    for (byte i = 0; i < courses.length(); i++) {
                        courseTitles += ", " + courses.getJSONObject(i).getJSONObject("galridex:resource").getString("galridex:title");
                    }
                    // Each title is prefixed with ", "; substring(2) drops the leading ", ", e.g.
                    // "A, B".
                    mItem.setTitle(courseTitles.substring(2));
                } else if (courses.length() == 1) {
                    mItem.setTitle(courses.getJSONObject(0).getJSONObject("galridex:resource").getString("galridex:title"));
                }
            }
        }

        return mItem;
    }

}
