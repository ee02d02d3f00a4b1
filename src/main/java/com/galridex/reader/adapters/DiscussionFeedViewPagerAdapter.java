/*
 * Supplies discussion tabs to a ViewPager: positions 0 and 1 are DiscussionFragment with a
 * FEED_TYPE argument of "All" and "Mine", and position 2 is a TrendingFeedFragment.
 */
package com.galridex.reader.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.TrendingFeedFragment;

public class DiscussionFeedViewPagerAdapter extends FragmentPagerAdapter {

    private String[] TITLES;
    /**
     * getCount follows the length of the titles array, while getItem handles only positions 0 to
     * 2; any extra position gets null from getItem.
     */
    public DiscussionFeedViewPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        TITLES = titles;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it holds no fragment for the position, so each
        // tab's arguments are set once, when it is created.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new DiscussionFragment();
                Bundle bundle1 = new Bundle();
                bundle1.putString("FEED_TYPE", "All");
                fragment.setArguments(bundle1);
                break;

            case 1:
                fragment = new DiscussionFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putString("FEED_TYPE", "Mine");
                fragment.setArguments(bundle2);
                break;

            case 2:
                fragment = new TrendingFeedFragment();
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
