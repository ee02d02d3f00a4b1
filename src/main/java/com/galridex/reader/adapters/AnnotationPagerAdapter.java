package com.galridex.reader.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.BookmarksFragment;
import com.galridex.reader.fragments.HighlightsFragment;

/**
 * Two fixed tabs of a book's annotations: position 0 shows the highlights and notes, position 1
 * the bookmarks. Both pages get the book id as BOOK_ID_EXIST.
 */
public class AnnotationPagerAdapter extends FragmentPagerAdapter {

    private static final String[] TITLES = {"Highlights", "Bookmarks"};

    private String mBookIdExist;

    public AnnotationPagerAdapter(FragmentManager fragmentManager, String bookIdExist) {
        super(fragmentManager);
        mBookIdExist = bookIdExist;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = position == 0 ? new HighlightsFragment() : new BookmarksFragment();
        Bundle args = new Bundle();
        args.putString("BOOK_ID_EXIST", mBookIdExist);
        fragment.setArguments(args);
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
