/*
 * Loads a book's table of contents on a background task and shows it as a collapsible tree. The
 * task takes the JSON either from the host activity's offline copy or from a GET to
 * /books/{id}/toc. parseTocResponse and the recursive makeToc flatten it into numbered rows
 * registered through treeBuilder. onPostExecute hands those rows, the deepest level seen and this
 * fragment as click listener to the adapter, and passes the top-level entries to the activity as
 * scrubber data. Clicks and section checks are delegated to ReflowReaderActivity, and
 * onDestroyView resets the counters so a new view starts again from row 1 and level 1.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.adapters.FixedFormatTocAdapter;
import com.galridex.reader.customviews.treeviews.InMemoryTreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowReaderTocFragment extends Fragment implements FixedFormatTocAdapter.TocClickListener {

    /**
     * Both are created in onActivityCreated and set to null in onDestroyView; treeBuilder is
     * constructed over manager, and manager is what the adapter receives.
     */
    private TreeStateManager<Long> manager = null;
    private TreeBuilder<Long> treeBuilder = null;

    private final Set<Long> selected = new HashSet<Long>();
    private FixedFormatTocAdapter tocAdapter;

    private ReflowReaderActivity mActivity;
    private LoadBookTocTask mLoadBookTocTask;
    public ProgressBar mProgressBar;

    private TreeViewList treeView;
    private FixedFormatTocAdapter.TocClickListener mTocClickListener;

    /**
     * Maps each row id to the entry's "id#label". rowId is one counter shared by every depth and
     * is incremented before use, so the first node gets 2. For two chapters where the first has
     * two children, the rows are 2 for the first chapter, 3 and 4 for its children, and 5 for the
     * second chapter.
     */
    Map<Long, String> tocList = new HashMap<Long, String>();
    long rowId = 1;

    /**
     * Deepest TOC level found so far, raised by makeToc and passed to the adapter. Because it is
     * static, every instance of this fragment shares it until onDestroyView sets it back to 1.
     */
    private static int LEVEL_NUMBER = 1;
    /**
     * Holds "id#label" for top-level entries only, in response order, and is given to the activity
     * once loading succeeds.
     */
    private ArrayList<String> mScrubberData = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ReflowReaderActivity, otherwise this cast throws ClassCastException.
        mActivity = (ReflowReaderActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ff_toc_fragment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.bs_booktoc_progress_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTocClickListener = this;
        manager = new InMemoryTreeStateManager<Long>();
        treeBuilder = new TreeBuilder<Long>(manager);
        // The tree list is looked up in the activity's view hierarchy, not in the view returned
        // from onCreateView.
        treeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);
        treeView.setDivider(null);

        // The load starts only while LEVEL_NUMBER still holds 1. The book id comes from the
        // BOOK_ID_EXIST intent extra.
        if (LEVEL_NUMBER == 1) {
            mLoadBookTocTask = new LoadBookTocTask();
            mLoadBookTocTask.execute(getActivity().getIntent().getExtras().getString("BOOK_ID_EXIST"));
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops a running load from raising LEVEL_NUMBER in makeToc. The fields below
        // are reset so the next view builds the tree from scratch.
        if (mLoadBookTocTask != null) {
            mLoadBookTocTask.cancel(true);
        }

        manager = null;
        treeBuilder = null;
        treeView = null;
        tocAdapter = null;
        tocList = new HashMap<Long, String>();
        mScrubberData = new ArrayList<>();
        rowId = 1;
        LEVEL_NUMBER = 1;

        super.onDestroyView();
    }

    private class LoadBookTocTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... params) {

            String response_ = null;
            // Offline books read the TOC from the activity and skip the network branch, so the
            // status and auth checks apply only online.
            if (ReflowReaderActivity.isDownloaded) {
                response_ = mActivity.getOfflineToc();

            } else {
                // Keeps resp non-null when the request throws, so getStatusCode below still has an
                // object to read.
                ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap<String, String> reqParams = new HashMap<String, String>();
                try {
                    resp = ApiClient.doGetRequest("/books/" + params[0] + "/toc", reqParams);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                int statusCode = resp.getStatusCode();
                if (statusCode == 200) {
                    response_ = resp.getResponse();

                    // This exact body is passed through as the result so onPostExecute can send
                    // the user to login; any other 200 body goes on to parsing.
                    if (response_.trim().equals("Auth token do not match")) {
                        return response_;
                    }
                } else {
                    return "false";
                }
            }
            // A null or empty body yields "false". Otherwise the result is "true" even if parsing
            // hit an exception, because parseTocResponse only prints its errors.
            if (response_ != null && !response_.isEmpty()) {
                parseTocResponse(response_);
                return "true";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);

            // There are three possible results. The auth-mismatch text opens the login screen and
            // closes the reader, "true" binds the parsed tree, and "false" shows the generic error
            // toast.
            if (result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mActivity);
                mActivity.finish();

            } else {
                if (result.equals("true")) {
                    try {
                        // tocList is declared as Map but is only ever created as a HashMap in this
                        // class, so the cast holds. Any error while building or binding the
                        // adapter falls back to the same error toast.
                        tocAdapter = new FixedFormatTocAdapter(mActivity, selected, manager, LEVEL_NUMBER, (HashMap<Long, String>) tocList, "reflow");
                        tocAdapter.setTocClickListener(mTocClickListener);
                        treeView.setAdapter(tocAdapter);
                        treeView.setCollapsible(true);
                        mActivity.setTocData(mScrubberData);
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

    public void makeToc(JSONObject mTocItem, long rid, int level) {

        // level arrives as the parent's depth. A call from parseTocResponse with 1 places the
        // children at 2 and recurses with 2, so grandchildren are at 3. LEVEL_NUMBER is raised
        // only while the task is not cancelled.
        level++;
        if (level > LEVEL_NUMBER && !mLoadBookTocTask.isCancelled()) {
            LEVEL_NUMBER = level;
        }
        JSONObject value;
        try {
            // branch is read as a string and re-parsed into an array. A JSON error stops this
            // branch at the failing entry, and rows added before it stay in place.
            JSONArray array = new JSONArray(mTocItem.getString("branch"));

            for (int it = 0; it < array.length(); it++) {
                value = array.getJSONObject(it);
                // Children take the next counter value in depth-first order, and each child is
                // linked to its parent before its own children are added.
                ++rowId;

                treeBuilder.addRelation(rid, rowId);

                tocList.put(rowId, value.getString("id") + "#" + value.getString("label"));

                if (!value.isNull("branch")) {
                    makeToc(value, rowId, level);
                }
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parseTocResponse(String response) {

        JSONArray tocItemsArray = null;
        try {
            // Offline data is a bare array of entries, while the online response wraps the array
            // under "toc".
            if (ReflowReaderActivity.isDownloaded) {

                tocItemsArray = new JSONArray(response);

            } else {
                JSONObject mBookToc = new JSONObject(response);
                tocItemsArray = mBookToc.getJSONArray("toc");
            }

            for (int i = 0; i < tocItemsArray.length(); i++) {
                JSONObject tocItem = tocItemsArray.getJSONObject(i);
                // tid keeps this chapter's row id because makeToc advances rowId while adding its
                // descendants. The chapter node is added before makeToc links any children to tid.
                ++rowId;
                long tid = rowId;
                treeBuilder.sequentiallyAddNextNode(tid, 0);
                mScrubberData.add(tocItem.getString("id")+"#"+tocItem.getString("label"));
                tocList.put(rowId, tocItem.getString("id") + "#" + tocItem.getString("label"));
                // SubChapters of each chapter

                if (!tocItem.isNull("branch")) {
                    makeToc(tocItem, tid, 1);
                }
                // Initially the Sub-Chapters should be collapsed.
                manager.collapseChildren(tid);
            }
        } catch (Exception e) {
            // Any failure ends the loop, so chapters before the bad entry stay in the tree and the
            // task still reports success.
            e.printStackTrace();
        }
    }


    @Override
    public void onTocItemClicked(String sectionId) {
        // The panel is hidden first, and then the activity navigates to the clicked section.
        mActivity.hideTocPanel();
        mActivity.handleTocItemClick(sectionId);
    }

    @Override
    public void hideTocPanel(String paraId) {
        mActivity.hideTocPanelAndMoveToPara(paraId);
    }

    @Override
    public boolean checkForSampleSectionId(String sectionId) {
        return mActivity.hasSectionId(sectionId);
    }
}
