/*
 * Hosts the store's tabbed view pager inside HomeScreenActivity, using that activity's tab layout
 * and toolbar. On activity creation it requests the storage and phone-state permissions if they
 * are missing. It then reads androidOptions from the organization response to decide on the blog
 * tab, the landing screen and the store theme, and builds the pager adapter from them. The toolbar
 * is pinned when there is only one page and does not collapse otherwise. Finally it links the tabs
 * to the pager, may open the blog page, and logs an analytics event.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.adapters.StoreHomeViewPagerAdapter;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used as container for the store tabs, shown in a view pager.
 *
 */
public class StoreFragmentV2 extends Fragment {

    public TabLayout mTabLayout;
    private UnScrollableViewPager mViewPager;
    private HomeScreenActivity mActivity;
    ApplicationLevel mApp;
    private Toolbar mToolbar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means only HomeScreenActivity can host this fragment; any other activity throws
        // ClassCastException here.
        mActivity = (HomeScreenActivity) activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_fragment_v2, container, false);
        mViewPager = (UnScrollableViewPager) view.findViewById(R.id.store_home_viewpager);
        // The tabs and toolbar are looked up in the activity's layout, not the fragment's, so the
        // host layout must contain them.
        mTabLayout = mActivity.findViewById(R.id.tabs);
        mToolbar = mActivity.findViewById(R.id.toolbar);

        if (null != mTabLayout) {
            mTabLayout.setTabMode(TabLayout.MODE_FIXED);
            mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        String[] STORAGE_PERMISSION = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        };
        // The permission result goes to the activity's onRequestPermissionsResult with this
        // request code.
        int PERMISSION_REQUEST_CODE = 1;

        // Check for storage and phone state permissions
        if (!Utility.hasPermissions(getActivity(), STORAGE_PERMISSION)) {
            // Request permissions from the user
            ActivityCompat.requestPermissions(getActivity(), STORAGE_PERMISSION, PERMISSION_REQUEST_CODE);
        }

        boolean blogNeeded = false;

        // True when the package name contains either gate or upsc.
        boolean GATEEnable = (getResources().getString(R.string.packageName).contains("gate") || getResources().getString(R.string.packageName).contains("upsc"));
        String landingScreen = null, storeTheme = null;
        SessionUtility pref = SessionUtility.getInstance(mActivity);

        try {
            JSONObject androidOptions = pref.getOrgResponseJson().getJSONObject("androidOptions");

            // The blog tab is needed only when blog is true and blogLocation is store. If
            // androidOptions is missing, blogNeeded stays false and landingScreen and storeTheme
            // stay null.
            blogNeeded = androidOptions.optBoolean("blog", false) && androidOptions.optString("blogLocation", "").equalsIgnoreCase("store");
            landingScreen = androidOptions.optString("landingScreen", "");
            storeTheme = androidOptions.optString("storeTheme", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StoreHomeViewPagerAdapter adapter = new StoreHomeViewPagerAdapter(getChildFragmentManager(), mActivity, GATEEnable, blogNeeded, storeTheme);
        mViewPager.setAdapter(adapter);
        // With more than two pages, every page is kept alive off screen.
        if (adapter.getCount() > 2)
            mViewPager.setOffscreenPageLimit(adapter.getCount());

        // A single page hides the tab strip and pins the toolbar. Either branch reuses the
        // toolbar's params when they are already CollapsingToolbarLayout params, and wraps them
        // otherwise.
        if (adapter.getCount() == 1) {
            mActivity.hideStoreTabLayout();
            ViewGroup.LayoutParams ViewLayoutParams = mToolbar.getLayoutParams();
            CollapsingToolbarLayout.LayoutParams params;

            if (ViewLayoutParams instanceof CollapsingToolbarLayout.LayoutParams) {
                params = (CollapsingToolbarLayout.LayoutParams) ViewLayoutParams;
            } else {
                params = new CollapsingToolbarLayout.LayoutParams(ViewLayoutParams);
            }
            params.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN);
            mToolbar.setLayoutParams(params);
            mToolbar.requestLayout();
        } else {
            ViewGroup.LayoutParams ViewLayoutParams = mToolbar.getLayoutParams();
            CollapsingToolbarLayout.LayoutParams params;

            if (ViewLayoutParams instanceof CollapsingToolbarLayout.LayoutParams) {
                params = (CollapsingToolbarLayout.LayoutParams) ViewLayoutParams;
            } else {
                params = new CollapsingToolbarLayout.LayoutParams(ViewLayoutParams);
            }
            params.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_OFF);
            mToolbar.setLayoutParams(params);
            mToolbar.requestLayout();
        }

        mTabLayout.setupWithViewPager(mViewPager);
        // Opens the second page when the blog is the landing screen. landingScreen is non-null
        // here because blogNeeded can only be true after the options were read.
        if (pref.hasStoreCourses() && adapter.getCount() > 1 && blogNeeded && landingScreen.equalsIgnoreCase("blog")) {
            mViewPager.setCurrentItem(1);
        }

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());

        // Logs the level start event with Store Screen as the item name each time the fragment's
        // activity is created.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Store Screen");
        analytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);

    }


}
