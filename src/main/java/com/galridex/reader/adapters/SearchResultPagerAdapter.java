/*
 * Builds the tabs of a search results pager from the tab the search started on. "Discussions" and
 * "Affiliate Links" each give a single tab. Any other tab gives one store tab per item type
 * enabled in the session settings. Each page is a new fragment whose arguments carry IS_SEARCH and
 * the current query. Tab titles also act as keys that choose the ITEM_TYPE of store pages.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.reader.fragments.AffiliateLinksFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class SearchResultPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<String> TITLES;

    private Activity mActivity;

    private String mSearchQuery = "";

    private String fromTab;

    /**
     * Supplied by the caller for the Discussions tab; setDiscussionArgs must be called before that
     * page is created, since getItem writes into this bundle directly.
     */
    private Bundle discussionArgs;

    public SearchResultPagerAdapter(FragmentManager fragmentManager, Activity activity, String searchQuery, String fromTab) {
        super(fragmentManager);
        this.mActivity = activity;
        this.mSearchQuery = searchQuery;
        this.fromTab = fromTab;
        initializeTitles();
    }

    public void setDiscussionArgs(Bundle discussionArgs) {
        this.discussionArgs = discussionArgs;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        Bundle args = new Bundle();
        if (fromTab.equalsIgnoreCase("Discussions")) {
            fragment = new DiscussionFragment();
            // The caller's own bundle is reused, so the search keys added below are written into
            // it.
            args = discussionArgs;
        } else if (fromTab.equalsIgnoreCase("Affiliate Links")) {
            fragment = new AffiliateLinksFragment();
            args.putBoolean("IS_LINK", true);
            // This early setArguments is followed by the common one at the end with the same
            // bundle, which then also holds the search keys.
            fragment.setArguments(args);
        } else {
            fragment = new StoreEndLevelItemsFragment();
            // The page type is found by matching the title at this position against the store tab
            // strings, so titles and this chain must use the same resources; a title matching none
            // leaves ITEM_TYPE unset.
            if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_COURSES_TAB))) {
                args.putString("ITEM_TYPE", "courses");
            } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_EBOOKS_TAB))) {
                args.putString("ITEM_TYPE", "eBooks");
            } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_ASSESSMENTS_TAB))) {
                args.putString("ITEM_TYPE", "assessments");
            } else if(TITLES.get(position).equals(mActivity.getString(R.string.STORE_VIDEOS_TAB))) {
                args.putString("ITEM_TYPE", "videos");
            } else if(TITLES.get(position).equals(mActivity.getString(R.string.STORE_PACKAGES_TAB))) {
                args.putString("ITEM_TYPE", "packages");
            }
        }
        args.putBoolean("IS_SEARCH", true);
        args.putString("SEARCH_QUERY", mSearchQuery);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With getItemPosition returning POSITION_NONE, notifyDataSetChanged makes the pager rebuild
     * every page, so fresh fragments receive the new query.
     */
    public void updateSearchQuery(String searchQuery) {
        this.mSearchQuery = searchQuery;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }

    private void initializeTitles() {
        SessionUtility sessionUtility = SessionUtility.getInstance(mActivity);
        TITLES = new ArrayList<>();

        // Comparisons ignore case, matching the checks in getItem so titles and page types agree.
        if(fromTab.equalsIgnoreCase("Discussions")) {
            TITLES.add(mActivity.getString(R.string.DISCUSSION_TAB));
        } else if(fromTab.equalsIgnoreCase("Affiliate Links")) {
            TITLES.add(mActivity.getString(R.string.affiliate_links));
        } else {
            // When courses are supported, only the courses tab is added and the ebook, assessment,
            // video and package flags are not read; if none of those flags are set, there are no
            // tabs and getCount is 0.
            if (sessionUtility.hasCourseSupport()) {
                TITLES.add(mActivity.getString(R.string.STORE_COURSES_TAB));
            } else {
                if (sessionUtility.getBooleanFromOrgByTag("storeEbooks")) {
                    TITLES.add(mActivity.getString(R.string.STORE_EBOOKS_TAB));
                }

                if (sessionUtility.getBooleanFromOrgByTag("storeAssessments")) {
                    TITLES.add(mActivity.getString(R.string.STORE_ASSESSMENTS_TAB));
                }

                if (sessionUtility.getBooleanFromOrgByTag("storeVideos")) {
                    TITLES.add(mActivity.getString(R.string.STORE_VIDEOS_TAB));
                }

                if (sessionUtility.getBooleanFromOrgByTag("storePackages")) {
                    TITLES.add(mActivity.getString(R.string.STORE_PACKAGES_TAB));
                }
            }
        }
    }
}
