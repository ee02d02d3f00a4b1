/*
 * Creates the tab fragments for a package detail screen from a list of titles supplied by the
 * caller. Each title is matched against localized strings, so the order of the list is the tab
 * order, and only the five known titles produce a fragment. The package web URL is passed only to
 * the description tab.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.BookstorePackageDetailPageAssessmentListFragment;
import com.galridex.reader.fragments.BookstorePackageDetailPageBookListFragment;
import com.galridex.reader.fragments.BookstorePackageDetailPageVideoListFragment;
import com.galridex.reader.fragments.StoreItemDescriptionFragment;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class StorePackageDetailViewPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> TITLES;
    private Activity mActivity;
    private String packageWebUrl = "";

    public StorePackageDetailViewPagerAdapter(FragmentManager fm, ArrayList<String> titles, Activity mContext, String webUrl) {
        super(fm);
        mActivity = mContext;
        packageWebUrl = webUrl;
        // The caller's list is stored by reference, so getCount and getPageTitle reflect any later
        // change the caller makes to it.
        TITLES = titles;
    }

    @Override
    public Fragment getItem(int position) {
        // Courses and eBooks share BookstorePackageDetailPageBookListFragment and are told apart
        // only by ITEM_TYPE; the assessment and video fragments get no arguments.
        if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_COURSES_TAB))) {
            Fragment frag = new BookstorePackageDetailPageBookListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ITEM_TYPE", "courses");
            frag.setArguments(bundle);
            return frag;
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_EBOOKS_TAB))) {
            Fragment frag = new BookstorePackageDetailPageBookListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ITEM_TYPE", "eBooks");
            frag.setArguments(bundle);
            return frag;
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_ASSESSMENTS_TAB))) {
            return new BookstorePackageDetailPageAssessmentListFragment();
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_VIDEOS_TAB))) {
            return new BookstorePackageDetailPageVideoListFragment();
        }  else if (TITLES.get(position).equals(mActivity.getString(R.string.description))) {
            // The description fragment is given the "packages" type and the web URL from the
            // constructor, which is empty when that URL was empty.
            Fragment frag = new StoreItemDescriptionFragment();

            Bundle bundle = new Bundle();
            bundle.putString("ITEM_TYPE", "packages");
            bundle.putString("ITEM_WEB_URL", packageWebUrl);
            frag.setArguments(bundle);
            return frag;
        }
        // Any title other than the five matched above gets a null fragment here.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }

}
