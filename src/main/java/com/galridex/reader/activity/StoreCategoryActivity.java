/*
 * Shows one level of a store category tree as two tabs: subcategories and items. On first creation
 * a background task builds a filter query from the breadcrumb trail plus the current title. It
 * fetches the sub-filters and a home item list for that query, then advances the level. If
 * subcategories came back, it attaches the pager adapter. Otherwise it replaces this screen with
 * the end-level item list. The task writes the list, query, breadcrumb and level fields that the
 * adapter copies into fragment arguments, so the adapter is attached only after the task has
 * finished.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.fragments.StoreCategoriesFragment;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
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

public class StoreCategoryActivity extends AppCompatActivity {
    private CategoriesViewPagerAdapter mPagerAdapter;
    /**
     * Subcategories one level below the current title, refilled by the task and handed to the
     * first tab.
     */
    private ArrayList<StoreCategoryEntity> mVerticalList = new ArrayList<StoreCategoryEntity>();
    /**
     * Items from the response's "sub-home" data, refilled by the task and handed to the second
     * tab.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<BookEntity>();
    private String mType = "";
    /**
     * Filter values chosen at earlier levels, where index 0 is level 1; the task appends the
     * current title after a successful parse.
     */
    private ArrayList<String> mBreadCrum = new ArrayList<String>();
    private String mTitle = "";
    /**
     * Level of the title being shown; after a successful load it becomes the level of the listed
     * subcategories.
     */
    private int mLevel = 1;
    private String mQueryData = "";
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private ProgressBar mProgressBar;
    private SessionUtility mPrefs;
    /**
     * Stays null unless the preferences require a country code; when set it is sent as "country"
     * and used when parsing prices.
     */
    private String mCountryCode;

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
        mPrefs = SessionUtility.getInstance(this);
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        final Intent intent = getIntent();
        mType = intent.getStringExtra("ITEM_TYPE");
        mTitle = intent.getStringExtra("ITEM_TITLE");
        mQueryData = intent.getStringExtra("QUERY_DATA");
        mBreadCrum = intent.getStringArrayListExtra("BREAD_CRUM");
        // Defaults to level 1 when the caller sends no level, which means the title is a top-level
        // filter.
        mLevel = intent.getIntExtra("ITEM_LEVEL", 1);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // On a restored instance no request is made; the adapter is attached right away, while the
        // lists are still empty and the fields hold the intent values.
        if (savedInstanceState != null) {
            mViewPager.setAdapter(mPagerAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        } else {
            new LoadStoreSubCategoriesData().execute(mTitle);
        }
    }

    @Override
    public void onBackPressed() {
        // When Utility.isLastActivityInStack reports true, the home screen is started before this
        // activity closes, so the user lands there instead of leaving the app.
        if (Utility.isLastActivityInStack(this)) {

            Intent i = new Intent(this, HomeScreenActivity.class);
            startActivity(i);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        menu.findItem(R.id.share).setVisible(false);
        if (mPrefs.isCoursePlatform()) {
            menu.findItem(R.id.store_search).setVisible(false);
        }
        // The cart badge reads the count from the shared ShoppingCartFragment instance and is
        // hidden when the count is zero.
        View view = menu.findItem(R.id.store_cart_item).getActionView();
        TextView txtCount = (TextView) view.findViewById(R.id.txtCount);
        if (ShoppingCartFragment.getInstance().getCartItems().size() > 0) {
            txtCount.setVisibility(View.VISIBLE);
            txtCount.setText(String.format("%d", ShoppingCartFragment.getInstance().getCartItems().size()));
        } else {
            txtCount.setVisibility(View.GONE);
        }
        // The cart action opens the shared cart fragment as a dialog, or shows a toast when the
        // cart is empty.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShoppingCartFragment shoppingCartFragment = ShoppingCartFragment.getInstance();
                if (shoppingCartFragment.isCartEmpty()) {
                    Toast.makeText(StoreCategoryActivity.this, getString(R.string.empty_cart_message), Toast.LENGTH_SHORT).show();
                } else {
                    shoppingCartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.store_search:
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                return true;
            case R.id.share:
                // The share item is hidden on this screen
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class CategoriesViewPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Tab order is fixed: position 0 is the categories tab and position 1 is the items tab,
         * and getCount ties the page count to this array.
         */
        private final String[] TITLES = {getString(R.string.categories), getString(R.string.home)};

        public CategoriesViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new StoreCategoriesFragment();
                    Bundle bundle = new Bundle();
                    // The current list, level, query and breadcrumb are copied into the arguments
                    // when the fragment is created, so they must already hold the task's results.
                    bundle.putSerializable("ITEM_VRT_LIST", mVerticalList);
                    bundle.putInt("ITEM_LEVEL", mLevel);
                    bundle.putString("ITEM_TYPE", mType);
                    bundle.putString("QUERY_DATA", mQueryData);
                    bundle.putStringArrayList("BREAD_CRUM", mBreadCrum);
                    fragment.setArguments(bundle);
                    break;
                case 1:
                    fragment = new StoreEndLevelItemsFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("ITEM_LIST", mItemsList);
                    args.putString("ITEM_TYPE", mType);
                    args.putString("OUERY_DATA", mQueryData);
                    // The items tab receives the level as a string, while the categories tab
                    // receives it as an int.
                    args.putString("ITEM_LEVEL", mLevel + "");
                    fragment.setArguments(args);
                    break;

            }
            return fragment;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }

    private class LoadStoreSubCategoriesData extends AsyncTask<String, Void, String> {
        /**
         * The response starts with Utility.NULL_STATUS_CODE, so if the request throws, the status
         * check below fails and the task returns "NULL".
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        /**
         * Kept so that onPostExecute can forward the whole response to the end-level screen.
         */
        JSONObject json;

        @Override
        protected void onPreExecute() {

            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> params_0 = new HashMap<String, String>();
            JSONObject inobj = new JSONObject();
            try {
                // Builds keys filter1 to filterN from the breadcrumb, then adds the current title
                // under the current level; for example, breadcrumb ["Science"], level 2 and title
                // "Physics" give filter1 "Science" and filter2 "Physics".
                for (byte i = 1; i <= mBreadCrum.size(); i++) {
                    inobj.put("galridex:resource.galridex:filter" + i, mBreadCrum.get(i - 1));
                }
                inobj.put("galridex:resource.galridex:filter" + mLevel, params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            params_0.put("type", mType);
            // Asks for the first page of 12 items, newest first (createdDate, direction -1), with
            // vertical filters included.
            params_0.put("limit", "12");
            params_0.put("skip", "0");
            params_0.put("isVerticalFilters", "true");
            params_0.put("queryData", inobj.toString());
            params_0.put("categoryLevel", "" + mLevel);
            params_0.put("apiVersion", "6");
            params_0.put("sortBy", "createdDate");
            params_0.put("sortDir", "-1");
            if (mCountryCode != null) {
                params_0.put("country", mCountryCode);
            }
            try {
                response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", params_0);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // Any status other than 200 ends the task with "NULL".
            if (response.getStatusCode() == 200) {
                try {
                    json = new JSONObject(response.getResponse());
                    JSONArray modelObjarray = json.getJSONArray("verticalFilters");
                    mVerticalList.clear();
                    for (int k = 0; k < modelObjarray.length(); k++) {
                        StoreCategoryEntity cat = new StoreCategoryEntity();

                        // Each entry's _id holds its value under the next level's key; for
                        // example, at level 2 it reads filter3. A missing key throws
                        // JSONException, which turns the whole task into "NULL".
                        String filterValue = modelObjarray.getJSONObject(k).getJSONObject("_id").getString("galridex:resource.galridex:filter" + (mLevel + 1));
                        // Blank values and the literal strings "{}" and "null" are dropped, so
                        // such entries never become subcategories.
                        if (!filterValue.isEmpty() && filterValue != null && !filterValue.equals("{}") && !filterValue.equals("null")) {
                            cat.setTitle(filterValue);
                            cat.setCount(modelObjarray.getJSONObject(k).getInt("count"));
                            mVerticalList.add(cat);
                        }
                    }

                    modelObjarray = json.getJSONObject("sub-home").getJSONArray("data");
                    mItemsList.clear();
                    // Items are parsed by type: "courses" (any case) goes through
                    // parseCourseResponse with the organisation's GST rate, and all other types go
                    // through parseProductResponse.
                    if (mType.equalsIgnoreCase("courses")) {
                        for (byte i = 0; i < modelObjarray.length(); i++) {
                            mItemsList.add(Utility.parseCourseResponse(mPrefs, modelObjarray.getJSONObject(i), mCountryCode, mPrefs.getOrgGstRate()));
                        }
                    } else {
                        for (byte i = 0; i < modelObjarray.length(); i++) {
                            mItemsList.add(Utility.parseProductResponse(modelObjarray.getJSONObject(i), mType, mCountryCode));
                        }
                    }

                    // State advances only after the whole response has parsed, so a failed load
                    // leaves the query, breadcrumb and level as they were; for example, level 2
                    // becomes 3 and "Physics" is appended to the breadcrumb.
                    mQueryData = inobj.toString();
                    mBreadCrum.add(params[0]);
                    mLevel = mLevel + 1;

                    // The result string signals three outcomes: "true" means there are
                    // subcategories to show, "false" means this is the end level, and "NULL" means
                    // failure.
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

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground, so it is safe to touch views and read
            // the fields the task wrote.
            mProgressBar.setVisibility(View.GONE);
            if (!result.equals("NULL")) {
                if (result.equals("true")) {
                    // The adapter is attached only now, so getItem builds the fragments from the
                    // filled lists and the advanced level.
                    mViewPager.setAdapter(mPagerAdapter);
                    mTabLayout.setupWithViewPager(mViewPager);
                } else {
                    // With no subcategories left, the raw JSON and the advanced query and level go
                    // to the end-level list, and this activity finishes so that back does not
                    // return to an empty screen.
                    Intent intent = new Intent(StoreCategoryActivity.this, StoreEndLevelItemListActivity.class);
                    intent.putExtra("HOME_ITEMS_JSON", json.toString());
                    intent.putExtra("ITEMS_TYPE", mType);
                    intent.putExtra("ITEMS_TITLE", mTitle);
                    intent.putExtra("QUERY_DATA", mQueryData);
                    intent.putExtra("ITEM_LEVEL", mLevel);
                    intent.putExtra("SORT_BY", "createdDate");
                    intent.putExtra("SORT_DIR", "-1");
                    intent.putExtra("FILTER_LABEL", "");
                    finish();
                    startActivity(intent);
                }
            } else {
                // On failure only a toast is shown; the progress bar is already hidden and no
                // adapter is attached, so the pager stays empty.
                Toast.makeText(StoreCategoryActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }

        }
    }
}
