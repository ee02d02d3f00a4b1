/*
 * Backs an assessment detail pager that has a single Description page. That page is a
 * StoreItemDescriptionFragment told to show assessments and given the assessment's web URL. The
 * count comes from the one-entry title list, so the pager only asks for position 0.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.StoreItemDescriptionFragment;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class StoreAssessmentDetailViewPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> TITLES;

    private String assessmentWebUrl = "";

    public StoreAssessmentDetailViewPagerAdapter(FragmentManager fragmentManager, Context context, String assessmentWebUrl) {
        super(fragmentManager);

        this.assessmentWebUrl = assessmentWebUrl;

        TITLES = new ArrayList<>();
        TITLES.add(context.getString(R.string.description));
    }


    @Override
    public Fragment getItem(int position) {
        // Position 0 is the only page the count allows; the fragment gets ITEM_TYPE "assessments"
        // and the stored URL.
        if (position == 0) {
            Fragment fragment = new StoreItemDescriptionFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "assessments");
            args.putString("ITEM_WEB_URL", assessmentWebUrl);
            fragment.setArguments(args);
            return fragment;
        } else {
            return null;
        }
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
