/*
 * Builds the PDF reader's collapsible table of contents and passes taps on its entries back to the
 * host PdfReaderActivity. Once the activity exists, a sample book first fetches its description
 * metadata in LoadMetaTask and then loads the contents. Other books load the contents straight
 * away. LoadBookTocTask reads the contents JSON from the activity's offline copy or from the
 * server, then walks it on the background thread through parseTocResponse and makeToc into the
 * tree builder, state manager and tocList, all keyed by a running rowId. Its onPostExecute then
 * wraps these in a FixedFormatTocAdapter. The static LEVEL_NUMBER both gates loadToc and sizes the
 * adapter until onDestroyView resets it to 1.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galridex.reader.activity.PdfReaderActivity;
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

/**
 * The fragment is its own TocClickListener, so the adapter's item callbacks land in the methods at
 * the bottom and are forwarded to the activity.
 */
public class PdfReaderTocFragment extends Fragment implements FixedFormatTocAdapter.TocClickListener {

    /**
     * Handed to the adapter as its selection set; nothing in this class adds to it.
     */
    private final Set<Long> selected = new HashSet<Long>();
    private PdfReaderActivity mActivity;

    /**
     * Static, so all instances share it. It is raised to the deepest level after a successful load
     * and reset to 1 in onDestroyView. loadToc only runs while it is 1.
     */
    private static int LEVEL_NUMBER = 1;

    /**
     * Last row id handed out, shared by parseTocResponse and makeToc; each new node takes rowId +
     * 1, so the first top-level row is 2, and nothing here resets it between loads.
     */
    long rowId = 1;
    /**
     * Deepest child level that makeToc has reached; it stays 1 when no section has a branch.
     */
    private int mDeepestLevel = 1;
    private TreeViewList treeView;
    private TreeStateManager<Long> manager = null;
    private TreeBuilder<Long> treeBuilder = null;
    public static ProgressDialog progressDialog;
    public ProgressBar mProgressBar;
    private FixedFormatTocAdapter.TocClickListener mTocClickListener;
    private LoadMetaTask mLoadMetaTask;


    private String mCountryCode;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a PdfReaderActivity, otherwise this cast throws ClassCastException.
        mActivity = (PdfReaderActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View tocView = inflater.inflate(R.layout.ff_toc_fragment, container, false);
        // LoadBookTocTask shows this bar while the contents load and hides it when they finish.
        mProgressBar = tocView.findViewById(R.id.bs_booktoc_progress_bar);


        return tocView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stored so onPostExecute can hand this fragment to the adapter as its click listener.
        mTocClickListener = this;
        mPrefs = SessionUtility.getInstance(mActivity);
        // The country code is read only when the session requires it; otherwise it stays null and
        // LoadMetaTask sends no country parameter.
        if(mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        // Fresh tree state for each created activity; the builder writes into this manager, which
        // the adapter later reads.
        manager = new InMemoryTreeStateManager<Long>();
        treeBuilder = new TreeBuilder<Long>(manager);
        tocList = new HashMap<Long, String>();
        // The tree view is looked up in the activity's view hierarchy, not in the view inflated by
        // onCreateView.
        treeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);
        treeView.setDivider(null);

        // Sample books need the book entity and sample section ids set on the activity first;
        // LoadMetaTask calls loadToc only when that succeeds.
        if(PdfReaderActivity.isSample) {
            mLoadMetaTask = new LoadMetaTask();
            mLoadMetaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            loadToc();
        }
    }

    private void loadToc() {

        // After a load with nested entries, LEVEL_NUMBER is 2 or more, so later calls do nothing
        // until onDestroyView sets it back to 1.
        if (LEVEL_NUMBER == 1) {
            mLoadBookTocTask = new LoadBookTocTask();
            // The book id from the launching intent is only used in the sample path, to build the
            // server URL.
            mLoadBookTocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity().getIntent().getStringExtra("BOOK_ID_EXIST"));

        }
    }

    private class LoadMetaTask extends AsyncTask<Void, Void, String> {
        public LoadMetaTask() {
        }

        @Override
        protected String doInBackground(Void... params) {

            // Starts with NULL_STATUS_CODE so that if the request throws, the 200 check fails and
            // the task returns "no_data".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);


            Map<String, String> map = new HashMap<>();
            map.put("detailed", "true");
            if (mCountryCode != null) {
                map.put("country", mCountryCode);
            }



            try {
                // The BOOK_WEB_URL extra is URL-encoded so it can be used as a single path
                // segment.
                response = ApiClient.doGetRequest("books/description/" + URLEncoder.encode(PdfReaderTocFragment.this.getActivity().getIntent().getStringExtra("BOOK_WEB_URL"), "UTF-8"), map);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    // Only the first element of "data" is used; an empty array or a missing key
                    // throws JSONException, which returns "no_data".
                    JSONObject data = new JSONObject(response.getResponse()).getJSONArray("data").getJSONObject(0);

                    // Both values are set on the activity from the background thread, before
                    // onPostExecute calls loadToc.
                    mActivity.setBookEntity(Utility.parseProductResponse(data, "eBooks",mCountryCode));

                    mActivity.setSampleSectionIds(data.getJSONArray("sampleSectionIds"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    return "no_data";
                }
            } else {
                return "no_data";
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Only "true" goes on to load the contents; "no_data" shows the error toast and leaves
            // the tree empty.
            if(result.equals("true")) {
                loadToc();
            } else {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class LoadBookTocTask extends AsyncTask<String, Void, String> {

        public LoadBookTocTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            String response = "";


            // Full books read the contents the activity holds offline; samples fetch them from the
            // server using the book id passed as params[0].
            if (!PdfReaderActivity.isSample) {
                response = mActivity.getOfflineToc();

            } else {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> map = new HashMap<String, String>();

                try {
                    serviceResponse = ApiClient.doGetRequest("/books/" + params[0] + "/toc", map);

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (serviceResponse.getStatusCode() == 200) {
                    response = serviceResponse.getResponse();
                    // The server can answer 200 with a plain-text auth mismatch message; it is
                    // returned as is so onPostExecute can send the user to log in.
                    if (response.trim().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    }

                    JSONArray sectionArray = null;
                    try {
                        // chapterIds become the activity's section ids, and response is replaced
                        // by the "toc" array. If either key is missing, response still holds the
                        // raw body when it reaches parseTocResponse.
                        sectionArray = new JSONObject(response).getJSONArray("chapterIds");
                        mActivity.setSectionIds(sectionArray);
                        response = new JSONObject(serviceResponse.getResponse()).getJSONArray("toc").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                } else {
                    return "false";
                }
            }
            // A null or empty body, for example when there is no offline copy, gives "false" and
            // the error toast.
            if (response == null || response.isEmpty()) {
                return "false";
            } else {
                // Parsing runs here on the background thread, so the tree and tocList are filled
                // before onPostExecute builds the adapter.
                parseTocResponse(response);
            }
            return "true";

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // On an auth mismatch the login screen is started and the reader activity is closed.
            if (result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mActivity);
                mActivity.finish();
            } else if (result.equals("true")) {
                try {
                    // The adapter gets the depth of the tree; for example, sections whose entries
                    // have their own children give mDeepestLevel 3, so LEVEL_NUMBER becomes 3.
                    LEVEL_NUMBER = Math.max(LEVEL_NUMBER, mDeepestLevel);
                    // The cast holds because tocList is only ever created as a HashMap in this
                    // class.
                    tocAdapter = new FixedFormatTocAdapter(mActivity, selected, manager, LEVEL_NUMBER, (HashMap<Long, String>) tocList, "pdf");
                    tocAdapter.setTocClickListener(mTocClickListener);
                    treeView.setAdapter(tocAdapter);
                    treeView.setCollapsible(true);

                    // The activity is told only after the adapter is attached to the tree view.
                    mActivity.onTocLoaded();
                } catch (Exception ex){
                    ex.printStackTrace();
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    private FixedFormatTocAdapter tocAdapter;
    private SessionUtility mPrefs;
    /**
     * Maps each row id to "id#label"; for example, id "c3" with label "Intro" is stored as
     * "c3#Intro". It is set to null in onDestroyView.
     */
    Map<Long, String> tocList = new HashMap<Long, String>();


    private LoadBookTocTask mLoadBookTocTask;


    /**
     * Adds the children in sec's "branch" under the given row, one level deeper, recursing
     * depth-first. With the parent at row 2 and two children where the first has one child, the
     * rows become 3, then 4 under 3, then 5. A JSON error stops the rest of that branch, but nodes
     * already added stay.
     */
    public void makeToc(JSONObject sec, long row, int level) {

        int childLevel = level + 1;
        // The depth is raised before the branch is read, so even an empty branch counts toward
        // mDeepestLevel.
        if (childLevel > mDeepestLevel){
            mDeepestLevel = childLevel;
        }
        try {
            JSONArray nodes = new JSONArray(sec.getString("branch"));
            for (int i = 0; i < nodes.length(); i++) {

                JSONObject n = nodes.getJSONObject(i);
                rowId = rowId + 1;
                treeBuilder.addRelation(row, rowId);
                tocList.put(rowId, n.getString("id") + "#" + n.getString("label"));
                if (!n.isNull("branch")) {
                    makeToc(n, rowId, childLevel);
                }
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds each top-level section as a level-0 node, then its descendants, then collapses it so
     * the tree opens showing only sections. Any exception stops the remaining sections.
     */
    public void parseTocResponse(String tocRes) {

        try {
            JSONArray sections = new JSONArray(tocRes);
            for (int i = 0; i < sections.length(); i++) {

                JSONObject sec = sections.getJSONObject(i);
                rowId = rowId + 1;
                // rowId moves on while children are added, so keep the top-level row
                long sectionRow = rowId;
                treeBuilder.sequentiallyAddNextNode(sectionRow, 0);
                tocList.put(rowId, sec.getString("id") + "#" + sec.getString("label"));

                if (!sec.isNull("branch")) {
                    makeToc(sec, rowId, 1);
                }

                // Collapsing has to wait until the children exist; the saved sectionRow is used
                // because rowId now points at the last descendant.
                manager.collapseChildren(sectionRow);

            }
        } catch (Exception e) {
             e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // Drops view-bound state and resets the static LEVEL_NUMBER so the next view's load passes
        // loadToc's check, then cancels any running task.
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
        if(mLoadBookTocTask != null) {
            mLoadBookTocTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onTocItemClicked(String id) {
        try {
            // The activity's lookup can throw JSONException; it is only logged, and nothing else
            // happens on that tap.
            mActivity.goToPageBySectionId(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideTocPanel(String id) {
        // The section id is not used; the whole panel is hidden.
        mActivity.hideTocPanel();
    }
    @Override
    public boolean checkForSampleSectionId(String id) {
        // The adapter asks this for each entry; the answer comes only from the activity's
        // hasSectionId.
        return mActivity.hasSectionId(id);
    }
}
