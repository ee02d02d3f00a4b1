/*
 * Supplies two help pages to a ViewPager, the FAQ page at position 0 and the contact-us page at 1,
 * with tab titles read from string resources.
 */
package com.galridex.reader.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.ContactUsFragment;
import com.galridex.reader.fragments.FaqFragment;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class HelpPagerAdapter extends FragmentPagerAdapter {

    /**
     * Its size sets the page count, so the titles added here must stay in step with the cases in
     * getItem.
     */
    private ArrayList<String> TITLES = new ArrayList<>();

    public HelpPagerAdapter(FragmentManager fragmentManager,Context mContext){

        super(fragmentManager);
        TITLES.add(mContext.getString(R.string.faqs));
        TITLES.add(mContext.getString(R.string.contact_us));
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;

        switch (position) {

            case 0:

                fragment = new FaqFragment();
                break;

            case 1:

                fragment = new ContactUsFragment();
                break;
        }
        // Positions other than 0 and 1 return null; getCount keeps the pager from asking for them.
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
