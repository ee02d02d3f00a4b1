/*
 * Drills down through video categories one level at a time. Each instance reads its title, level
 * and breadcrumb of parent categories from the Intent. LoadUserVideos sends them as a filter
 * query, then stores the returned subcategories and videos and advances the level and breadcrumb.
 * If subcategories exist, a two-tab pager shows them next to the videos. Otherwise this screen is
 * replaced by LibraryEndLevelVideoListActivity with the video list. The fields filled by the task
 * are read later by CategoriesViewPagerAdapter.getItem, so the pager must be attached only after
 * the task finishes.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.fragments.MyVideosCategoriesFragment;
import com.galridex.reader.fragments.MyVideosFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryVideoCategoryActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    private CategoriesViewPagerAdapter mPagerAdapter;

    private TabLayout mTabLayout;
    private ProgressBar mProgressBar;

    private ArrayList<StoreCategoryEntity> mVerticalList = new ArrayList<StoreCategoryEntity>();
    private ArrayList<BookEntity> mItemsList = new ArrayList<BookEntity>();

    /**
     * Fixed to "videos"; it is passed on to the video list screens as the item type.
     */
    private String mType = "videos";
    /**
     * Titles of the parent categories, in order from the top level down; it grows by one entry
     * after each successful load at a level above 0.
     */
    private ArrayList<String> mBreadCrum = new ArrayList<String>();

    private String mTitle = "";
    /**
     * Depth of the category being shown. After a successful load it holds the next level, which is
     * what the fragments and the end-level screen receive.
     */
    private int mLevel = 0;

    private String mQueryData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mViewPager = (ViewPager) findViewById(R.id.store_category_viewpager);
        mPagerAdapter = new CategoriesViewPagerAdapter(getSupportFragmentManager());
        mTabLayout = (TabLayout) findViewById(R.id.tabs);

        mProgressBar = (ProgressBar) findViewById(R.id.store_progress_bar);

        Intent i = getIntent();
        mTitle = i.getStringExtra("ITEM_TITLE");
        mQueryData = i.getStringExtra("QUERY_DATA");
        mBreadCrum = i.getStringArrayListExtra("BREAD_CRUM");
        mLevel = i.getIntExtra("ITEM_LEVEL", 0);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // On recreation after a finished load the pager is attached again without a new fetch,
        // using the lists, level and breadcrumb kept in savedInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("ITEM_VRT_LIST") && mPagerAdapter != null) {
            mVerticalList = (ArrayList<StoreCategoryEntity>) savedInstanceState.getSerializable("ITEM_VRT_LIST");
            mItemsList = (ArrayList<BookEntity>) savedInstanceState.getSerializable("ITEM_LIST");
            mBreadCrum = savedInstanceState.getStringArrayList("BREAD_CRUM");
            mLevel = savedInstanceState.getInt("ITEM_LEVEL");
            mQueryData = savedInstanceState.getString("QUERY_DATA");
            mViewPager.setAdapter(mPagerAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        } else {
            LoadUserVideos loadUserVideos = new LoadUserVideos();
            // The category title is the task's only parameter and becomes the filter value for
            // this level.
            loadUserVideos.execute(mTitle);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mViewPager.getAdapter() != null) {
            outState.putSerializable("ITEM_VRT_LIST", mVerticalList);
            outState.putSerializable("ITEM_LIST", mItemsList);
            outState.putStringArrayList("BREAD_CRUM", mBreadCrum);
            outState.putInt("ITEM_LEVEL", mLevel);
            outState.putString("QUERY_DATA", mQueryData);
        }
    }

    private class LoadUserVideos extends AsyncTask<String, Void, String> {
        JSONObject json;
        protected String doInBackground(String... params) {
            ServiceResponse response = new ServiceResponse("",Utility.NULL_STATUS_CODE);
            Map<String,String> queryParam = new HashMap<String, String>();

            JSONObject queryJson = new JSONObject();
            try {
                // At level 0 the query stays an empty JSON object, so the request is unfiltered.
                if (mLevel > 0) {
                    // Each breadcrumb entry fills one numbered filter key starting at 1; for
                    // example a breadcrumb of ["A"] gives filter1 = "A".
                    for (byte i = 1; i <= mBreadCrum.size(); i++) {
                        queryJson.put("galridex:resource.galridex:filter" + i, mBreadCrum.get(i-1));
                    }

                    // The current title fills the slot for this level. With mLevel 2, breadcrumb
                    // ["A"] and title "B", the query is {filter1: "A", filter2: "B"}, each key
                    // carrying the same prefix.
                    queryJson.put("galridex:resource.galridex:filter" + mLevel, params[0]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            queryParam.put("type","videos");
            queryParam.put("limit","100");
            queryParam.put("skip","0");
            queryParam.put("queryData",queryJson.toString());
            // Sent as text, because every query parameter is a String.
            queryParam.put("categoryLevel", "" + mLevel);
            queryParam.put("isVerticalFilters", "true");

            try {
                response = ApiClient.doGetRequest("v1/users/circleData/get",queryParam,true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An IOException or IllegalStateException leaves the placeholder status, which ends up
            // as "NULL" and an error toast.
            int status = response.getStatusCode();
            if (status == 200) {

                try {
                    json = new JSONObject(response.getResponse());
                    JSONArray list = json.getJSONArray("verticalFilters");
                    // The subcategory list is cleared before refilling, but mItemsList is not, so
                    // its videos are only appended to.
                    mVerticalList.clear();
                    for (int i = 0; i < list.length(); i++) {
                        StoreCategoryEntity entities = new StoreCategoryEntity();
                        // Subcategory names sit under the key for the next level down (mLevel +
                        // 1). getString throws if any row lacks that key, and the whole load then
                        // returns "NULL".
                        String value = list.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter"+(mLevel+1));
                        // Blank, "{}" and "null" names are dropped, so a level whose rows all
                        // carry such values is treated as having no subcategories.
                        if (!value.isEmpty() && value != null && !value.equals("{}") && !value.equals("null")) {
                            entities.setTitle(value);
                            entities.setCount(list.getJSONObject(i).getInt("count"));
                            mVerticalList.add(entities);
                        }
                    }

                    json = new JSONObject(response.getResponse());
                    JSONObject innnerJsonObject = json.getJSONObject("data");
                    JSONArray jsonArray = innnerJsonObject.getJSONArray("data");

                    for (int j = 0; j < jsonArray.length(); j++) {
                        // Every product row is parsed as type "videos", whatever the category
                        // depth.
                        BookEntity bookEntity = Utility.parseProductResponse(jsonArray.getJSONObject(j), "videos", null);
                        mItemsList.add(bookEntity);
                    }

                    // The query just sent is kept, so the fragments and the next screen receive
                    // the filter for the category now shown.
                    mQueryData = queryJson.toString();

                    // At level 0 the title is not a filter value, so it is not added to the
                    // breadcrumb.
                    if (mLevel > 0) {
                        mBreadCrum.add(params[0]);
                    }

                    mLevel = mLevel + 1;

                    // Subcategories decide the outcome: "true" builds the tabbed pager, and
                    // "false" means this is a leaf category whose videos go straight to the list
                    // screen.
                    if (mVerticalList.size() > 0) {
                        return "true";
                    } else {
                        return "false";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "NULL";
                }
            } else {
                return "NULL";
            }
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // "NULL" stands for a network or parse failure, which only shows a toast and leaves
            // the screen empty.
            if (!result.equals("NULL")) {
                if (result.equals("true")) {
                    mViewPager.setAdapter(mPagerAdapter);
                    mTabLayout.setupWithViewPager(mViewPager);
                } else {
                    // The level sent here is already incremented; the list is the videos gathered
                    // by the task.
                    Intent intent = new Intent(LibraryVideoCategoryActivity.this,LibraryEndLevelVideoListActivity.class);
                    intent.putExtra("ITEM_TYPE", mType);
                    intent.putExtra("ITEMS_TITLE", mTitle);
                    intent.putExtra("OUERY_DATA", mQueryData);
                    intent.putExtra("ITEM_LEVEL", mLevel);
                    intent.putExtra("ITEM_LIST", mItemsList);

                    // Finishing first takes this screen off the back stack, so back from the video
                    // list returns to the parent category.
                    finish();
                    startActivity(intent);
                }
            } else {
                Toast.makeText(LibraryVideoCategoryActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class CategoriesViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Tab titles come from string resources; their count fixes getCount at 2 and positions 0
         * and 1 map to the two cases of getItem.
         */
        private final String[] TITLES = { getString(R.string.categories), getString(R.string.home) };

        public CategoriesViewPagerAdapter (FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem (int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new MyVideosCategoriesFragment();
                    Bundle b = new Bundle();
                    b.putSerializable("ITEM_VRT_LIST", mVerticalList);
                    // The fragment receives the incremented level and the extended breadcrumb, so
                    // a category picked there is loaded one level deeper.
                    b.putInt("ITEM_LEVEL", mLevel);
                    b.putString("QUERY_DATA", mQueryData);
                    b.putStringArrayList("BREAD_CRUM", mBreadCrum);
                    fragment.setArguments(b);
                    break;
                case 1:
                    fragment = new MyVideosFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ITEM_LIST", mItemsList);
                    bundle.putString("ITEM_TYPE", mType);
                    // The key "OUERY_DATA" matches the key LibraryEndLevelVideoListActivity reads.
                    bundle.putString("OUERY_DATA", mQueryData);
                    // The level goes to the videos fragment as a String, unlike the int given to
                    // the categories fragment.
                    bundle.putString("ITEM_LEVEL", mLevel + "");
                    fragment.setArguments(bundle);
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

    }
}
