package com.galridex.reader.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.MyAssessmentsFragment;
import com.galridex.reader.fragments.MyBooksFragment;
import com.galridex.reader.fragments.MyCoursesFragment;

import java.util.ArrayList;

/**
 * Pages of one library section, chosen by the section title:
 * "My eBooks" has Recent, Downloaded and All eBooks (in that order, so All eBooks is page 2),
 * "My Assessments" has Upcoming, Recent and All Assessments, and "My Courses" has one page (the
 * video library is a screen of its own, LibraryVideoCategoryActivity). Each page gets its own
 * title as TAB_TITLE; the eBook pages also get the search query as SEARCH_QUERY.
 */
public class LibraryPagerAdapter extends FragmentPagerAdapter {

    private static final String MY_EBOOKS = "My eBooks";
    private static final String MY_ASSESSMENTS = "My Assessments";
    private static final String MY_COURSES = "My Courses";

    private String mCurrentTab;
    private String mSearchQuery;
    private ArrayList<String> TITLES = new ArrayList<>();

    public LibraryPagerAdapter(FragmentManager fragmentManager, String currentTab, String searchQuery) {
        super(fragmentManager);
        mCurrentTab = currentTab == null ? "" : currentTab;
        mSearchQuery = searchQuery == null ? "" : searchQuery;

        if (mCurrentTab.equals(MY_EBOOKS)) {
            TITLES.add(MyBooksFragment.RECENT_BOOKS);
            TITLES.add(MyBooksFragment.DOWNLOADED_BOOKS);
            TITLES.add(MyBooksFragment.ALL_BOOKS);
        } else if (mCurrentTab.equals(MY_ASSESSMENTS)) {
            TITLES.add(MyAssessmentsFragment.UPCOMING_ASSESSMENTS);
            TITLES.add(MyAssessmentsFragment.RECENT_ASSESSMENTS);
            TITLES.add(MyAssessmentsFragment.ALL_ASSESSMENTS);
        } else if (mCurrentTab.equals(MY_COURSES)) {
            TITLES.add(mCurrentTab);
        }
    }

    @Override
    public Fragment getItem(int position) {
        String title = TITLES.get(position);
        Bundle args = new Bundle();
        args.putString("TAB_TITLE", title);
        Fragment fragment;
        if (mCurrentTab.equals(MY_EBOOKS)) {
            args.putString("SEARCH_QUERY", mSearchQuery);
            fragment = new MyBooksFragment();
        } else if (mCurrentTab.equals(MY_ASSESSMENTS)) {
            fragment = new MyAssessmentsFragment();
        } else {
            fragment = new MyCoursesFragment();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }
}
