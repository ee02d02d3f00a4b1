/*
 * Shows blogs, blog categories and favourites as three pager tabs. On first view creation it
 * starts a background task that fetches the blog list and the categories from the server. The task
 * fills two lists held by this fragment and then attaches the pager adapter, and each page
 * receives one of those lists as a serialized argument. When opened from home, the activity's tab
 * strip is used and the fragment's own strip is hidden. The task reference is kept across view
 * rebuilds, so onActivityCreated can tell whether a load is still running.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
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

public class BlogContainerFragment extends Fragment {
    /**
     * Blog items shared by pages 0 and 2. LoadBlogsTask fills this list on a background thread,
     * and a failed parse empties it so the next onActivityCreated loads again.
     */
    ArrayList<RSSItem> rssItems = new ArrayList<>();
    /**
     * Set in onAttach, which runs before onCreateView, so the tab lookup, the title and the
     * page-title strings can use it.
     */
    private Activity mActivity;

    private ProgressBar mProgressBar;

    private TabLayout tabs;
    private ViewPager mViewPager;
    /**
     * Kept across view rebuilds, so its status shows whether a load is still in flight.
     */
    public LoadBlogsTask mLoadBlogsTask;
    /**
     * Set in onActivityCreated to a UTC pattern with milliseconds and a literal Z suffix.
     */
    private SimpleDateFormat mFormat;
    /**
     * Categories handed to page 1 and refilled by each successful load.
     */
    private ArrayList<StoreCategoryEntity> mCategories = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.blog_container_fragment, container, false);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.rss_progress_bar);
        mViewPager = (ViewPager) rootView.findViewById(R.id.blogs_view_pager);
        Bundle args = getArguments();
        // Only an IS_FROM_HOME value of true uses the activity's tabs. A missing key or a false
        // value keeps the fragment's own scrollable strip.
        if (args != null && args.containsKey("IS_FROM_HOME") && args.getBoolean("IS_FROM_HOME")) {
            tabs = (TabLayout) mActivity.findViewById(R.id.tabs);
            rootView.findViewById(R.id.tabScrollable).setVisibility(View.GONE);
            mActivity.setTitle("Blogs");
        } else {
            tabs = (TabLayout) rootView.findViewById(R.id.tabScrollable);
        }

        // Both branches make the chosen strip visible before setupUI binds it to the pager.
        tabs.setVisibility(View.VISIBLE);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The load runs only while the list is empty and no task is running, so a view rebuilt
        // after a successful load reuses the items it already has. A task still running is left
        // to finish and sets up the rebuilt view, so only one task fills the shared lists.
        boolean loading = mLoadBlogsTask != null && mLoadBlogsTask.getStatus() != AsyncTask.Status.FINISHED;
        if (rssItems.size() == 0 && !loading) {
            // Because loading is false on this path, any old task here has already finished before
            // it is replaced.
            if (mLoadBlogsTask != null) {
                mLoadBlogsTask.cancel(true);
            }
            mLoadBlogsTask = new LoadBlogsTask();
            mLoadBlogsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!loading) {
            // Items are already loaded, so only the new view needs an adapter and a tab binding.
            setupUI();
        }
    }

    /**
     * Binds a new pager adapter and links the tabs only while the fragment is attached, because
     * getChildFragmentManager needs an attached fragment. If the fragment is detached, it pauses
     * 100 ms on the calling thread and checks once more. If the fragment is still detached after
     * that, nothing is bound.
     */
    private void setupUI() {

        if (isAdded()) {
            BlogsPagerAdapter adapter = new BlogsPagerAdapter(getChildFragmentManager());
            mViewPager.setAdapter(adapter);
            tabs.setupWithViewPager(mViewPager);
        } else {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isAdded()) {
                BlogsPagerAdapter adapter = new BlogsPagerAdapter(getChildFragmentManager());
                mViewPager.setAdapter(adapter);
                tabs.setupWithViewPager(mViewPager);
            }
        }

    }

    /**
     * Page 0 and page 2 get the same rssItems list and differ only by IS_FAV, so the favourites
     * page starts from the fetched list until it loads its own data.
     */
    private class BlogsPagerAdapter extends FragmentPagerAdapter {

        public BlogsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            Bundle args = null;
            // Position 0 is the blog list and position 1 is the categories. Any other index, which
            // can only be 2 given getCount, is the favourites list.
            switch (i) {
                case 0:
                    fragment = new BlogsListFragment();
                    args = new Bundle();
                    args.putSerializable("BLOG_ITEM_LIST", rssItems);
                    args.putBoolean("IS_FAV", false);
                    fragment.setArguments(args);
                    break;
                case 1:
                    fragment = new BlogsCategoryListFragment();
                    args = new Bundle();
                    args.putSerializable("BLOG_CATEGORIES_LIST", mCategories);
                    fragment.setArguments(args);
                    break;
                default:
                    // this will be fav list
                    fragment = new BlogsListFragment();
                    args = new Bundle();
                    args.putSerializable("BLOG_ITEM_LIST", rssItems);
                    args.putBoolean("IS_FAV", true);
                    fragment.setArguments(args);
                    break;

            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The count is fixed at three, and setupUI runs only after a successful load or when
            // items already exist.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return mActivity.getString(R.string.BLOGS_TAB);
                case 1:
                    return mActivity.getString(R.string.categories);
                case 2:
                    return mActivity.getString(R.string.favourites);
            }


            // A position outside 0 to 2 falls back to the favourites title.
            return mActivity.getString(R.string.favourites);
        }
    }

    /**
     * Returns "true" only when both arrays parse. It returns "Auth token do not match" when the
     * server body is exactly that text, and "false" in every other case. Only "true" binds the
     * pager; any other result shows an error toast.
     */
    public class LoadBlogsTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "false";
            // This default response is kept if the request throws, so getResponse below is never
            // called on a null reference.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> nameValuePairs = new HashMap<>();
            // Asks for one page of at most 100 blogs from offset 0; no further pages are
            // requested.
            nameValuePairs.put("limit", "100");
            nameValuePairs.put("skip", "0");
            try {
                serviceResponse = ApiClient.doGetRequest("blogslist/get", nameValuePairs);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                result = "false";
            } catch (IOException e) {
                e.printStackTrace();
                result = "false";
            }

            // The auth-mismatch text is checked before the status code, so that body wins even
            // with a 200 status.
            if (serviceResponse.getResponse().equals("Auth token do not match")) {
                result = "Auth token do not match";
            } else if (serviceResponse.getStatusCode() == 200) {

                try {
                    JSONObject response = new JSONObject(serviceResponse.getResponse());
                    JSONArray blogs = response.getJSONObject("blogs").getJSONArray("data");
                    // If "blogs" or "data" is missing, or parsing fails partway through, the blog
                    // list is emptied so that a later load runs again, and the result is "false".
                    rssItems.clear();
                    for (int i = 0; i < blogs.length(); ++i) {
                        JSONObject blogObj = blogs.getJSONObject(i);
                        RSSItem item = getBlogItem(blogObj);
                        rssItems.add(item);

                    }

                    // The raw body is parsed again to reach the top-level categories array, which
                    // sits beside "blogs" rather than inside it.
                    JSONArray categories = new JSONObject(serviceResponse.getResponse()).getJSONArray("categories");
                    mCategories.clear();
                    for (int i = 0; i < categories.length(); ++i) {
                        JSONObject categoryObj = categories.getJSONObject(i);
                        StoreCategoryEntity item = new StoreCategoryEntity();
                        // A category object with an _id.filter of "News" and a count of 3 becomes
                        // an entity titled "News" with a count of 3. A missing _id, filter or
                        // count throws and ends the load as "false".
                        String categoryTitle = categoryObj.getJSONObject("_id").getString("filter");
                        item.setTitle(categoryTitle);
                        int count = categoryObj.getInt("count");
                        item.setCount(count);
                        mCategories.add(item);
                    }

                    // Reached only when every blog and every category parsed without an exception.
                    result = "true";


                } catch (JSONException e) {
                    e.printStackTrace();
                    rssItems.clear();
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is hidden on every outcome, whether the load succeeded or not.
            mProgressBar.setVisibility(View.GONE);

            if (result.equalsIgnoreCase("true")) {
                setupUI();
            } else if (isAdded()) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * _id, galridex:resource and createdDate.$date are required and throw if missing. Text fields
     * default to "". Cover size defaults to 600 high by 400 wide, and only for items marked as
     * cover.
     */
    private RSSItem getBlogItem(JSONObject blogObj) throws JSONException {
        RSSItem item = new RSSItem();
        JSONObject blogResource = blogObj.getJSONObject("galridex:resource");
        item.setId(blogObj.getString("_id"));
        item.setAuthor(blogResource.optString("galridex:author", ""));
        item.setDescription(blogResource.optString("galridex:text", ""));
        item.setLink(blogResource.optString("galridex:url", ""));
        item.setTitle(blogResource.optString("galridex:title", ""));
        boolean isCover = blogResource.optBoolean("galridex:cover", false);
        item.setCover(isCover);
        // When the item is not a cover, its image height and width are left unset here.
        if (item.isCover()) {
            item.setImgHeight(blogResource.optInt("galridex:coverHeight", 600));
            item.setImgWidth(blogResource.optInt("galridex:coverWidth", 400));
        }

        String dateString = blogObj.getJSONObject("createdDate").getString("$date");
        item.setPubdate(Utility.stringToGalridexDate(dateString));
        return item;
    }
}
