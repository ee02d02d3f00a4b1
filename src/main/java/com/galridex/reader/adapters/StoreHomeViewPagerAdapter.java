/*
 * Builds the tab list for a store home pager and creates the fragment behind each tab. The
 * constructor stores the flags and theme, then initializeTitles fills TITLES from session
 * preferences. getCount and getPageTitle read that list directly, and getItem maps a position back
 * to a fragment by comparing its title with the localized tab strings. The order in which
 * initializeTitles adds titles is therefore the tab order, and the list must be built before the
 * pager asks for any page.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.BlogContainerFragment;
import com.galridex.reader.fragments.StoreCourseHomeFragment;
import com.galridex.reader.fragments.StoreCoursesFragment;
import com.galridex.reader.fragments.StoreFragment;
import com.galridex.reader.fragments.StoreVideosFragment;
import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class StoreHomeViewPagerAdapter extends FragmentPagerAdapter {


	private ArrayList<String> TITLES;
	private Context mContext;
	private SessionUtility mPrefs;
	private boolean clFlag = false;
	private String mStoreTheme = "";
	private boolean hasBlogs;

	public StoreHomeViewPagerAdapter(FragmentManager manager, Activity mContext,boolean clFlag,boolean hasBlogs,String mStoreTheme) {
		super(manager);
		this.mContext = mContext;
		this.clFlag = clFlag;
		this.hasBlogs = hasBlogs;
		this.mStoreTheme = mStoreTheme;
		mPrefs = SessionUtility.getInstance(mContext);
		// Runs last because it reads mPrefs, hasBlogs and clFlag, all of which must already be
		// set.
		initializeTitles();
	}

	@Override
	public Fragment getItem(int position) {
		// Matching on title text rather than on a fixed index lets disabled tabs be left out
		// without shifting the others; with only eBooks and videos enabled, position 0 resolves to
		// the eBooks branch.
		if (TITLES.get(position).equals(mContext.getString(R.string.STORE_COURSES_TAB))) {
			Fragment frag;
			// The theme "filterview", in any letter case, selects StoreCourseHomeFragment; a null
			// or any other theme falls back to StoreCoursesFragment, and both get ITEM_TYPE
			// "courses".
			if(mStoreTheme != null && mStoreTheme.equalsIgnoreCase("filterview")){
				frag = new StoreCourseHomeFragment();
			}else{
				frag = new StoreCoursesFragment();
			}
			Bundle bundle = new Bundle();
			bundle.putString("ITEM_TYPE", "courses");
			frag.setArguments(bundle);
			return frag;
		} else if (TITLES.get(position).equals(mContext.getString(R.string.STORE_EBOOKS_TAB))) {
			Fragment frag = new StoreFragment();
			Bundle bundle = new Bundle();
			bundle.putString("ITEM_TYPE", "eBooks");
			frag.setArguments(bundle);
			return frag;
		} else if (TITLES.get(position).equals(mContext.getString(R.string.STORE_ASSESSMENTS_TAB))) {
			Fragment frag = new StoreFragment();
			Bundle bundle = new Bundle();
			bundle.putString("ITEM_TYPE", "assessments");
			frag.setArguments(bundle);
			return frag;
		} else if (TITLES.get(position).equals(mContext.getString(R.string.STORE_VIDEOS_TAB))) {
			return new StoreVideosFragment();
		} else if (TITLES.get(position).equals(mContext.getString(R.string.STORE_PACKAGES_TAB))) {
			Fragment frag = new StoreFragment();
			Bundle bundle = new Bundle();
			bundle.putString("ITEM_TYPE", "packages");
			frag.setArguments(bundle);
			return frag;
		}else if (TITLES.get(position).equals(mContext.getString(R.string.BLOGS_TAB))) {
			return new BlogContainerFragment();
		}
		// Reached only for a title that no branch matches; each title added by initializeTitles
		// has a branch above.
		return null;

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

		TITLES = new ArrayList<String>();
		// The blog tab depends on store courses being present as well, so hasBlogs alone never
		// adds it, and it always sits right after the courses tab.
		if(mPrefs.hasStoreCourses()) {
			TITLES.add(mContext.getString(R.string.STORE_COURSES_TAB));
			//add blog tab after store course tab.
			if(hasBlogs) {
				TITLES.add(mContext.getString(R.string.BLOGS_TAB));
			}
		}
		if(mPrefs.getBooleanFromOrgByTag("storeEbooks")) {
			TITLES.add(mContext.getString(R.string.STORE_EBOOKS_TAB));
		}
		if(mPrefs.getBooleanFromOrgByTag("storeAssessments")) {
			TITLES.add(mContext.getString(R.string.STORE_ASSESSMENTS_TAB));
		}
		if(mPrefs.getBooleanFromOrgByTag("storeVideos")) {
			TITLES.add(mContext.getString(R.string.STORE_VIDEOS_TAB));
		}
		// With clFlag set, the packages tab appears when the organization string contains either
		// category key as a substring; otherwise the storePackages tag alone decides.
		if(clFlag) {
		if(mPrefs.getOrganization().contains("gatePackagesCategories") || mPrefs.getOrganization().contains("upscPackagesCategories")) {
			TITLES.add(mContext.getString(R.string.STORE_PACKAGES_TAB));
		}}else {
		if(mPrefs.getBooleanFromOrgByTag("storePackages")) {
			TITLES.add(mContext.getString(R.string.STORE_PACKAGES_TAB));
		}}
	}
}
