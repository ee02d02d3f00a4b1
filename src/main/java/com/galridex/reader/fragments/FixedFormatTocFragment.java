/*
 * Builds and shows the table of contents for a fixed-format book as a collapsible tree inside its
 * host reader activity. In sample mode LoadMetaTask first fetches the book description and sample
 * section ids, then loadToc starts LoadBookTocTask; otherwise loadToc runs at once. That task
 * takes the TOC from offline storage or the books TOC endpoint, turns it into tree nodes through
 * parseTocResponse and makeToc on the background thread, and then sets an adapter on the tree
 * view. Clicks on entries are passed back to the activity, which navigates by section id.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.adapters.FixedFormatTocAdapter;
import com.galridex.reader.customviews.treeviews.InMemoryTreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FixedFormatTocFragment extends Fragment implements FixedFormatTocAdapter.TocClickListener
{
   public static ProgressDialog progressDialog = null;
    /**
     * Empty set handed to the adapter; nothing in this class adds to it.
     */
    private final Set<Long> selected = new HashSet<Long>();
    private TreeViewList treeView = null;
    /**
     * Static, so shared by every instance: it holds the deepest tree level found, is reset to 1 in
     * onDestroyView, and also gates loadToc.
     */
    private static int LEVEL_NUMBER = 1;
    private FixedFormatTocAdapter tocAdapter;
    /**
     * Last id handed to a tree node; the first node gets 2 because ids are taken by incrementing
     * first.
     */
    long rowId = 1;
    private SessionUtility mPrefs = null;
    private TreeStateManager<Long> manager = null;
    private TreeBuilder<Long> treeBuilder = null;
    /**
     * Maps a tree node id to the entry's "id#label" string for the adapter.
     */
    Map<Long, String> tocList = new HashMap<>();
    private LoadBookTocTask mLoadBookTocTask;
    private LoadMetaTask mLoadMetaTask;
    private String mCountryCode;
    public ProgressBar mProgressBar;

    private FixedFormatReaderActivity mActivity;
    private FixedFormatTocAdapter.TocClickListener mTocClickListener;


    /**
     * The cast makes this fragment usable only inside FixedFormatReaderActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (FixedFormatReaderActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.ff_toc_fragment, container, false);
        mProgressBar = (ProgressBar) mainView.findViewById(R.id.bs_booktoc_progress_bar);
        return mainView;
    }

    /**
     * The tree view is looked up in the activity's hierarchy, not this fragment's own view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTocClickListener = this;

        mPrefs = SessionUtility.getInstance(mActivity);
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }

        this.manager = new InMemoryTreeStateManager<Long>();
        this.treeBuilder = new TreeBuilder<Long>(manager);
        tocList = new HashMap<>();
        treeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);
        treeView.setDivider(null);

        if(FixedFormatReaderActivity.isSample) {
            mLoadMetaTask = new LoadMetaTask();
            mLoadMetaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadToc();
        }
    }

    /**
     * Starts the TOC task only while LEVEL_NUMBER is still 1, that is, before any tree has been
     * built in this view's lifetime; the book id comes from the activity intent.
     */
    private void loadToc() {
        if (LEVEL_NUMBER == 1) {
            mLoadBookTocTask = new LoadBookTocTask();
            if (Build.VERSION.SDK_INT >= 11) {
                mLoadBookTocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity().getIntent().getStringExtra("BOOK_ID_EXIST"));
            } else {
                mLoadBookTocTask.execute(getActivity().getIntent().getStringExtra("BOOK_ID_EXIST"));
            }
        }
    }

    /**
     * Adds every child in j's "branch" array under parentId and recurses into children that have
     * their own branch; lvl is the parent's level, so the children are at lvl + 1.
     */
    public void makeToc(JSONObject j, long parentId, int lvl) {
        int level = lvl + 1;
        // A cancelled task no longer raises the shared depth.
        if (level > LEVEL_NUMBER && !mLoadBookTocTask.isCancelled())
            LEVEL_NUMBER = level;

        try {
            JSONArray ja = new JSONArray(j.getString("branch"));
            for (int i = 0; i < ja.length(); i++) {
                JSONObject j1 = ja.getJSONObject(i);
                // Ids run depth-first: a root at 2 with two children that have no branches gives
                // those children 3 and 4, and the next root gets 5.
                rowId = rowId + 1;
                treeBuilder.addRelation(parentId, rowId);
                tocList.put(rowId, j1.getString("id") + "#" + j1.getString("label"));
                if (!j1.isNull("branch"))
                    makeToc(j1, rowId, level);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each root entry becomes a level-0 node, its subtree is added through makeToc, and it is then
     * collapsed so the tree opens showing only the roots.
     */
    public void parseTocResponse(String jsonString) {
        try {
            JSONArray toc = new JSONArray(jsonString);
            for (int i = 0; i < toc.length(); i++) {
                JSONObject j = toc.getJSONObject(i);
                long nodeId = rowId + 1;
                rowId = nodeId;
                treeBuilder.sequentiallyAddNextNode(nodeId, 0);
                tocList.put(rowId, j.getString("id") + "#" + j.getString("label"));
                if (!j.isNull("branch"))
                    makeToc(j, rowId, 1);
                manager.collapseChildren(nodeId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops the tree state and cancels both tasks; LEVEL_NUMBER is static, so without this reset
     * the next instance would skip loadToc.
     */
    @Override
    public void onDestroyView() {
        progressDialog = null;
        manager = null;
        treeBuilder = null;
        treeView = null;
        tocAdapter = null;
        tocList = null;
        LEVEL_NUMBER = 1;

        if (mLoadMetaTask != null) {
            mLoadMetaTask.cancel(true);
        }

        if (mLoadBookTocTask != null) {
            mLoadBookTocTask.cancel(true);
        }

        super.onDestroyView();
    }

    /**
     * Navigation errors from the activity are printed and otherwise ignored.
     */
    @Override
    public void onTocItemClicked(String sectionId) {
        try {
            mActivity.goToPageBySectionId(sectionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void hideTocPanel(String sectionId) {
        mActivity.hideTocPanel();
    }

    /**
     * Lets the adapter ask the activity whether a section id belongs to the sample.
     */
    @Override
    public boolean checkForSampleSectionId(String sectionId) {
        return mActivity.hasSectionId(sectionId);
    }

    /**
     * Fetches the detailed book description by the intent's web URL, stores the parsed book and
     * its sample section ids on the activity, and returns "true" or "no_data".
     */
    private class LoadMetaTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            ServiceResponse result = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params1 = new HashMap<String, String>();

            params1.put("detailed", "true");
            if (mCountryCode != null) {
                params1.put("country", mCountryCode);
            }
            try {
                // The web URL is URL-encoded so it fits into one path segment; if the request
                // throws, result keeps NULL_STATUS_CODE and the method returns "no_data".
                result = ApiClient.doGetRequest("books/description/" + URLEncoder.encode(getActivity().getIntent().getStringExtra("BOOK_WEB_URL"), "UTF-8"), params1);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (result.getStatusCode() == 200) {
                try {
                    JSONObject j = new JSONObject(result.getResponse());
                    JSONArray ja = j.getJSONArray("data");
                    // Only the first entry of the data array is used.
                    JSONObject jsonObject = ja.getJSONObject(0);
                    mActivity.setBookEntity(Utility.parseProductResponse(jsonObject, "eBooks", mCountryCode));
                    mActivity.setSampleSectionIds(jsonObject.getJSONArray("sampleSectionIds"));
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "no_data";
                }

            } else {
                return "no_data";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("true")) {
                loadToc();
            } else {
                Toast.makeText(mActivity ,mActivity.getResources().getString(R.string.error_message),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the TOC JSON, builds the tree in doInBackground, and returns "true", "false" or the
     * server's auth-mismatch text so onPostExecute can pick a path.
     */
    private class LoadBookTocTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... bookId) {
            String jsonString = null;
            // A downloaded book uses the activity's offline TOC string as is, with no chapterIds
            // step.
            if (FixedFormatReaderActivity.isDownloaded) {
                jsonString = mActivity.getOfflineToc();
            } else {
                ServiceResponse result = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params = new HashMap<String, String>();
                try {
                    result = ApiClient.doGetRequest("/books/" + bookId[0] + "/toc", params);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                if (result.getStatusCode() == 200) {
                    jsonString = result.getResponse();
                    // This exact body means the session is no longer valid; it is passed through
                    // unchanged so the UI thread can send the user to login.
                    if (jsonString.trim().equals("Auth token do not match"))
                        return jsonString;

                    try {
                        JSONObject j = new JSONObject(jsonString);
                        // The online response is an object holding chapterIds, which go to the
                        // activity, and a toc array, which is what gets parsed.
                        JSONArray sectionIds = j.getJSONArray("chapterIds");
                        mActivity.setSectionIds(sectionIds);

                        JSONObject j1 = new JSONObject(result.getResponse());
                        jsonString = j1.getJSONArray("toc").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    return "false";
                }
            }
            // A null or empty TOC string gives "false"; otherwise the tree is built here, off the
            // UI thread.
            if (jsonString != null && !jsonString.isEmpty()) {
                parseTocResponse(jsonString);
                return "true";
            } else {
                return "false";
            }
        }

        /**
         * Auth mismatch opens the login screen and finishes the reader; "true" attaches the
         * adapter; anything else shows the generic error toast.
         */
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);

                if (result.equals("Auth token do not match")) {
                    cancel(true);
                    Utility.startLoginActivity(mActivity);
                    mActivity.finish();
                } else if (result.equals("true")) {
                    try {
                        // LEVEL_NUMBER now holds the deepest level found during parsing and is
                        // passed to the adapter with the node-id map.
                        tocAdapter = new FixedFormatTocAdapter(mActivity,
                                selected, manager, LEVEL_NUMBER,
                                (HashMap<Long, String>) tocList, "fixed");
                        tocAdapter.setTocClickListener(mTocClickListener);
                        treeView.setAdapter(tocAdapter);
                        treeView.setCollapsible(true);
                        mActivity.onTocLoaded();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
        }
    }
}
