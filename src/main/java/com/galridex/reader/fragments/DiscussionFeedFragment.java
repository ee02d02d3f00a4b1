/*
 * Builds a discussions screen: a view pager of feed pages tied to the activity's shared tab bar.
 * onAttach stores the activity and the app instance. onCreateView finds the pager, sets up the
 * activity's tab layout and picks the tab labels from the login state and package name.
 * onActivityCreated then builds the adapter from those labels, links the tabs to the pager and
 * gives each tab a custom icon view, so LABELS must be set before it runs. A screen event is also
 * logged to Firebase Analytics.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.DiscussionFeedViewPagerAdapter;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

public class DiscussionFeedFragment extends Fragment {
    private UnScrollableViewPager mViewPager;
    private String[] LABELS;
    /**
     * Indexed in step with LABELS: tab i gets icon i, so the three icons match the three logged-in
     * labels.
     */
    private final int[] ICONS = new int[]{
            R.drawable.ic_all, R.drawable.ic_my_feed, R.drawable.ic_trending};
    private Activity mActivity;
    private TabLayout mTabLayout;
    ApplicationLevel mApp;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.store_fragment_v2, container, false);

        mViewPager = (UnScrollableViewPager) view.findViewById(R.id.store_home_viewpager);

        // The tab layout belongs to the activity, not to this fragment's layout, so it relies on
        // mActivity having been set in onAttach.
        mTabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        SessionUtility session = SessionUtility.getInstance(mActivity);
        String packageName = getResources().getString(R.string.packageName);

        // Logged-in users get three tabs. Otherwise there is a single "All" tab, but only for
        // packages whose name contains the given substring.
        if (session.isLoggedIn()) {
            LABELS = new String[]{"All   ","Mine  ","Trending"};
        } else {
            if (packageName.contains("suraasa")) {
                LABELS = new String[]{"All   "};
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Discussions");

        DiscussionFeedViewPagerAdapter discussionFeedViewPagerAdapter =
                new DiscussionFeedViewPagerAdapter(getChildFragmentManager(), LABELS);

        mViewPager.setAdapter(discussionFeedViewPagerAdapter);


        mTabLayout.setupWithViewPager(mViewPager);


        // Setting the limit to the tab count keeps every page alive, so switching tabs does not
        // recreate them.
        mViewPager.setOffscreenPageLimit(mTabLayout.getTabCount());

        mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorSecondryLight));

        // A single tab hides the whole tab bar; custom tab views are only built when there are
        // several tabs.
        if (mTabLayout.getTabCount() > 1) {
            for (byte i = 0; i < mTabLayout.getTabCount(); i++) {
                LayoutInflater inflate = LayoutInflater.from(getActivity());
                // Inflated with no parent because the tab attaches the view itself when it is set
                // as its custom view.
                TextView textView = (TextView) inflate.inflate(R.layout.custom_tab, null);

                textView.setText(LABELS[i]);
                // The icon sits at the left of the label text.
                textView.setCompoundDrawablesWithIntrinsicBounds(ICONS[i], 0, 0, 0);
                mTabLayout.getTabAt(i).setCustomView(textView);
            }
        } else {
            mTabLayout.setVisibility(View.GONE);
        }


        // Logs a LEVEL_START event whose item name identifies this screen.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Discussion Feed Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
