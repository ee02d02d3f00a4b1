/*
 * Shows the help screen: it inflates a layout holding a ViewPager, fills the pager from a
 * HelpPagerAdapter built on the child fragment manager, and binds the host activity's shared
 * TabLayout to it. onAttach keeps the activity because onCreateView looks up the tab strip in the
 * activity, not in the inflated view. onActivityCreated then sets the title, wires the adapter and
 * tabs, and logs a level-start analytics event.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.adapters.HelpPagerAdapter;
import com.ziaias.courses.R;

public class HelpFragment extends Fragment{
	
	private TabLayout mTabLayout;

    private ViewPager mViewPager;

    private HelpPagerAdapter mAdapter;
    
    private Activity mActivity;
    
    @Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.help_fragment, container, false);
		
		mViewPager = (ViewPager) view.findViewById(R.id.help_pager);
		// The tabs view belongs to the activity layout, so the activity's content must contain
		// R.id.tabs; if it does not, findViewById returns null and the next line throws.
		mTabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);
		
		mTabLayout.setTabMode(TabLayout.MODE_FIXED);
		mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		return view;
	}
    
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mActivity.setTitle("Help & Support");
		
		mAdapter = new HelpPagerAdapter(getChildFragmentManager(),mActivity);
		mViewPager.setAdapter(mAdapter);
		
	    mTabLayout.setupWithViewPager(mViewPager);
	    getActivity().setTitle("Help & Support");

		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Help Screen");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
	}
}
