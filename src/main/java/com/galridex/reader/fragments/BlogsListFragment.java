/*
 * Lists blog items vertically and opens the detail screen when one is tapped. In normal mode it
 * shows the items passed under BLOG_ITEM_LIST. In favourites mode (IS_FAV) it replaces them with
 * items read from the local database by loadOfflineBlogs. A static refresh flag triggers that
 * reload again when the favourites page becomes visible or resumes, and the flag is cleared first,
 * so each time it is set gives at most one reload.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.adapters.BlogsListAdapter;
import com.galridex.reader.datamanagers.GalridexNewsDbHelper;
import com.galridex.reader.entities.RSSItem;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class BlogsListFragment extends Fragment implements BlogsListAdapter.OnItemClickListener {

    private RecyclerView mNewsListView;
    private BlogsListAdapter mAdapter;
    private TextView noNewsTextView;
    private ImageView mNoContentIcon;
    private ArrayList<RSSItem> rssItems = new ArrayList<>();
    private ProgressBar mFooterProgressBar;
    private ProgressBar mProgressBar;
    /**
     * Static, so one setting reaches whichever favourites instance next becomes visible or
     * resumes.
     */
    public static boolean refreshfavList;
    /**
     * Stays false until onActivityCreated reads the arguments, so a visibility hint that arrives
     * earlier never triggers a load.
     */
    private boolean isFav = false;

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The pager reports the page as visible when the user switches to it, which refreshes
        // favourites without waiting for a resume.
        if (visible && isFav && refreshfavList) {
            refreshfavList = false;
            loadOfflineBlogs();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFav && refreshfavList) {
            refreshfavList = false;
            // The flag is cleared even when the spinner is already showing, since a load in
            // progress will show fresh data anyway.
            if (mProgressBar.getVisibility()!=View.VISIBLE) {
                loadOfflineBlogs();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rss_item_list, container, false);
        mNewsListView = (RecyclerView) rootView.findViewById(R.id.rss_item_list);
        noNewsTextView = (TextView) rootView.findViewById(R.id.rss_no_news);
        mNoContentIcon = (ImageView) rootView.findViewById(R.id.empty_list_icon);
        mFooterProgressBar = (ProgressBar) rootView.findViewById(R.id.news_feed_footer_progress_bar);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.rss_progress_bar);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            rssItems = (ArrayList<RSSItem>) args.getSerializable("BLOG_ITEM_LIST");
            isFav = args.getBoolean("IS_FAV");
            mAdapter = new BlogsListAdapter(getActivity(), rssItems, this);
            mNewsListView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            mNewsListView.setAdapter(mAdapter);

        }


        // Favourites mode always reads from the database here, whatever list came in the
        // arguments.
        if (isFav) {
            loadOfflineBlogs();
        } else {
            if (rssItems.size() > 0) {
                noNewsTextView.setVisibility(View.GONE);
                mNoContentIcon.setVisibility(View.GONE);
            } else {
                noNewsTextView.setText(getActivity().getString(R.string.no_data_message));
                noNewsTextView.setVisibility(View.VISIBLE);
                mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                mNoContentIcon.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onItemClick(RSSItem item) {
        Intent newsIntent = new Intent(getActivity(), NewsDetailActivity.class);
        // The whole item is passed, with IS_FROM_BLOG set to true.
        newsIntent.putExtra("ITEM", item);
        newsIntent.putExtra("IS_FROM_BLOG", true);
        startActivity(newsIntent);
    }

    /**
     * Reads the stored items in the background and hands them to the adapter. It returns "true"
     * when the database has items and "no_data" when it has none. It returns "false" when the
     * fragment is detached, and in that case it leaves the current list in place.
     */
    public void loadOfflineBlogs() {

        new AsyncTask<Void, Void, String>() {
            String status;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mFooterProgressBar.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                if (getActivity() == null) return "false";

                // Reassigns the field, so the adapter later gets the database list instead of the
                // one from the arguments.
                rssItems = GalridexNewsDbHelper.loadNewsFromDb(getActivity());
                if (rssItems.size() > 0) status = "true";
                else {
                    status = "no_data";
                }
                return status;
            }

            @Override
            protected void onPostExecute(String result) {

                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.GONE);
                if (rssItems != null) {
                    noNewsTextView.setVisibility(View.GONE);
                    mNoContentIcon.setVisibility(View.GONE);
                    // The empty state is hidden and the data refreshed first; a "no_data" result
                    // then shows the empty state again below.
                    mAdapter.refreshData(rssItems);
                }
                if (result.equals("no_data")) {
                    noNewsTextView.setText(R.string.no_data_message);
                    noNewsTextView.setVisibility(View.VISIBLE);
                    mNoContentIcon.setVisibility(View.VISIBLE);
                }
            }
        }.execute((Void) null, (Void) null, (Void) null);

    }
}
