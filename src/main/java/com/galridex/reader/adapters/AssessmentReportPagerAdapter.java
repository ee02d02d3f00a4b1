/*
 * Builds a new AssessmentReportFragment for each position from one report list, passing the
 * report, its position flag and the assessment's id and title as arguments. The page count and
 * titles come from that same list, so the list's size must stay fixed while the pager shows it.
 */
package com.galridex.reader.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.fragments.AssessmentReportFragment;

import java.util.ArrayList;

/**
 * One AssessmentReportFragment per report (live first, then practice), titled by the report
 * title. Only the first page may show the post-submit message, so it is shown once.
 */
public class AssessmentReportPagerAdapter extends FragmentPagerAdapter {

    /**
     * Stored as given, not copied, so changes the caller makes to the list show up here.
     */
    private ArrayList<AssessmentReportEntity> mReports;
    private String mAssessmentId;
    private String mAssessmentTitle;

    public AssessmentReportPagerAdapter(FragmentManager fragmentManager, ArrayList<AssessmentReportEntity> reports,
                                        String assessmentId, String assessmentTitle) {
        super(fragmentManager);
        mReports = reports;
        mAssessmentId = assessmentId;
        mAssessmentTitle = assessmentTitle;
    }

    @Override
    public Fragment getItem(int position) {
        AssessmentReportFragment fragment = new AssessmentReportFragment();
        Bundle args = new Bundle();
        // Passed as a Serializable, so the fragment receives a copy restored from the bundle.
        args.putSerializable("REPORT_ENTITY", mReports.get(position));
        args.putBoolean("SHOW_MESSAGE_FLAG", position == 0);
        args.putString("ASSESSMENT_ID", mAssessmentId);
        args.putString("ASSESSMENT_TITLE", mAssessmentTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // An empty list gives no pages.
        return mReports.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mReports.get(position).getReportTitle();
    }
}
