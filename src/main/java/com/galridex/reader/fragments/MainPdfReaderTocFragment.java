/*
 * Shows a book's table of contents as a collapsible tree. Once the activity is created, a
 * background task asks the host activity for the offline TOC JSON. parseTocResponse and the
 * recursive makeToc walk that JSON, register each entry with a TreeBuilder over an in-memory state
 * manager, and store its "id#label" text in tocList under a numeric row id. On success the task
 * gives the manager, the deepest level and tocList to an adapter for the tree list, and item
 * clicks and hide requests go back to the activity. onDestroyView drops this state and cancels the
 * task.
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

import com.galridex.reader.activity.MainPdfReaderActivity;
import com.galridex.reader.adapters.MainPdfReaderTocAdapter;
import com.galridex.reader.customviews.treeviews.InMemoryTreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.ziaias.courses.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPdfReaderTocFragment extends Fragment implements MainPdfReaderTocAdapter.TocClickListener {

    /**
     * Last row id handed out; each node takes the next value, so the first entry gets 2 and ids
     * are unique across all levels.
     */
    long rowId = 1;
    private TreeViewList treeView;
    private TreeStateManager<Long> manager = null;
    private TreeBuilder<Long> treeBuilder = null;
    Map<Long, String> tocList = new HashMap<Long, String>();
    private MainPdfReaderTocAdapter tocAdapter;
    public static ProgressDialog progressDialog;
    /**
     * Static, so shared by all instances: it holds the deepest nesting level found, which the
     * adapter receives, and it also gates loading in onActivityCreated until onDestroyView resets
     * it to 1.
     */
    private static int LEVEL_NUMBER = 1;
    private MainPdfReaderActivity mActivity;
    private MainPdfReaderTocAdapter.TocClickListener mTocClickListener;
    private LoadBookTocTask mLoadBookTocTask;
    public ProgressBar mProgressBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be MainPdfReaderActivity; any other activity throws
        // ClassCastException here.
        mActivity = (MainPdfReaderActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ff_toc_fragment, container,
                false);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.bs_booktoc_progress_bar);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTocClickListener = this;
        manager = new InMemoryTreeStateManager<Long>();
        treeBuilder = new TreeBuilder<Long>(manager);
        tocList = new HashMap<Long, String>();
        // Looked up through the activity's hierarchy, which by this point includes the view
        // inflated in onCreateView.
        treeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);
        treeView.setDivider(null);
        // Loading starts only while the shared level is 1, its value before any TOC has been
        // parsed or after onDestroyView has reset it.
        if (LEVEL_NUMBER == 1) {
            mLoadBookTocTask = new LoadBookTocTask();
            // From API 11 on, plain execute runs tasks one at a time on a serial executor; the
            // thread pool lets this load run alongside other tasks.
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                mLoadBookTocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity().getIntent().getStringExtra("BOOK_ID_EXIST"));
            } else {
                mLoadBookTocTask.execute(getActivity().getIntent().getStringExtra("BOOK_ID_EXIST"));
            }
        }
    }

    /**
     * level is the caller's depth, so this branch's entries count as level + 1. For example, a
     * top-level entry (level 1) whose first child has its own child yields children at level 2 and
     * that grandchild at level 3, which raises LEVEL_NUMBER to 3.
     */
    public void makeToc(JSONObject tocObject, long parentId, int level) {
        level = level + 1;
        if (level > LEVEL_NUMBER && !mLoadBookTocTask.isCancelled()) {
            LEVEL_NUMBER = level;
        }
        try {
            JSONArray jarray = new JSONArray(tocObject.getString("branch"));
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject object1 = jarray.getJSONObject(i);
                rowId = rowId + 1;
                treeBuilder.addRelation(parentId, rowId);
                tocList.put(rowId, object1.getString("id") + "#" + object1.getString("label"));
                if (!object1.isNull("branch")) {
                    makeToc(object1, rowId, level);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from doInBackground, so the tree is built off the main thread. Top-level nodes are
     * added in order at level 0; with rowId starting at 1, entries A (children A1, A2) and B get
     * ids 2, 3, 4 and 5.
     */
    public void parseTocResponse(final String bookTocResponse) {
        try {
            JSONArray jarray = new JSONArray(bookTocResponse);
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject object = jarray.getJSONObject(i);
                rowId = rowId + 1;
                // makeToc advances rowId, so keep this top-level node's id
                long nodeId = rowId;
                treeBuilder.sequentiallyAddNextNode(nodeId, 0);
                tocList.put(nodeId, object.getString("id") + "#" + object.getString("label"));
                if (!object.isNull("branch")) {
                    makeToc(object, nodeId, 1);
                }

                // Each top-level node starts collapsed, so only the first level shows at first.
                manager.collapseChildren(nodeId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class LoadBookTocTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);

        }


        @Override
        protected String doInBackground(String... param) {
            String toc = mActivity.getOfflineToc();
            // A null or empty TOC returns "false", which onPostExecute turns into an error toast.
            if(toc != null && !toc.isEmpty()){
                parseTocResponse(toc);
                return "true";
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            if (!result.equals("false")) {
                try {
                    // The cast holds because onActivityCreated creates tocList as a HashMap.
                    tocAdapter = new MainPdfReaderTocAdapter(mActivity, manager, LEVEL_NUMBER, (HashMap<Long, String>) tocList);
                    tocAdapter.setTocClickListener(mTocClickListener);
                    treeView.setAdapter(tocAdapter);
                    treeView.setCollapsible(true);
                    // The activity is notified only after the adapter is attached and the tree is
                    // collapsible.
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

    public void getTocLabelBySectionId(String secId){

    }

    @Override
    public void onDestroyView() {
        progressDialog = null;
        manager = null;
        treeBuilder = null;
        treeView = null;
        tocAdapter = null;
        tocList = null;
        // Reset so the next view created starts a fresh load.
        LEVEL_NUMBER = 1;
        if(mLoadBookTocTask != null){
            // cancel(true) interrupts the background thread; a cancelled task skips onPostExecute,
            // and makeToc stops raising the level.
            mLoadBookTocTask.cancel(true);
        }

        super.onDestroyView();

    }

    @Override
    public void onTocItemClicked(String sectionId) {
        mActivity.goToPageBySectionId(sectionId);
    }

    @Override
    public void hideTocPanel(String sectionId) {
        mActivity.hideTocPanel();
    }

}
