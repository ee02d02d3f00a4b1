/*
 * Shows the library as a tabbed pager whose pages come from LibraryPagerAdapter, chosen from the
 * TAB_TITLE, SUB_TAB_TITLE and SEARCH_QUERY arguments, with the host activity's TabLayout bound to
 * it. During setup it restores three static flags from saved state and, when storage or
 * phone-state permission is missing, offers a dialog to request it. When online, it posts stored
 * offline reading analytics to the server and clears the store after a 200 reply. The flags are
 * public statics, so they live across instances; destroying the view clears the two refresh flags.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.adapters.LibraryPagerAdapter;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LibraryFragment extends Fragment {

    private TabLayout mTabLayout;

    private ViewPager mViewPager;

    /**
     * This is the default when no arguments are given or when the arguments lack TAB_TITLE.
     */
    private String mCurrentTab = "My eBooks";

    private String mSubTab = "";

    private Activity mActivity;

    /**
     * Static, so the value outlives any one instance; onSaveInstanceState saves it and
     * onActivityCreated restores it from the bundle.
     */
    public static boolean mDownloading = false;

    public static boolean sRefreshAllBooksFragment = false;

    public static boolean sRefreshDownloadFragment = false;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_fragment, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.organizationLibraryViewPager);
        mTabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);

        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The statics are copied into the bundle because static fields do not survive the process
        // being recreated.
        outState.putBoolean("downloading_flag", mDownloading);
        outState.putBoolean("all_book_flag", sRefreshAllBooksFragment);
        outState.putBoolean("download_book_flag", sRefreshDownloadFragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If arguments exist without SEARCH_QUERY this stays empty.
        String mSearchQuery = "";
        // With saved state, the statics are overwritten by the saved values; without it, they keep
        // whatever value they currently hold.
        if (savedInstanceState != null) {
            mDownloading = savedInstanceState.getBoolean("downloading_flag");
            sRefreshAllBooksFragment = savedInstanceState.getBoolean("all_book_flag");
            sRefreshDownloadFragment = savedInstanceState.getBoolean("download_book_flag");
        }

        String[] PERMISSIONS = {
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE"
        };
        // The dialog is an offer only: Cancel just dismisses it, and Allow requests both
        // permissions with request code 1, whose result goes to the activity's permission
        // callback.
        if (mActivity != null) {
            if (!Utility.hasPermissions(getActivity(), PERMISSIONS)) {

                new AlertDialog.Builder(mActivity).setMessage("You don't have storage permission. Please allow these permissions to view book images, download eBooks and have a seamless experience.")
                        .setCancelable(false)
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(
                                        getActivity(),
                                        PERMISSIONS,
                                        1
                                );
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();

            }
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Each key falls back to the current field value, so absent keys keep the defaults.
            mCurrentTab = bundle.getString("TAB_TITLE", mCurrentTab);
            mSubTab = bundle.getString("SUB_TAB_TITLE", mSubTab);
            mSearchQuery = bundle.getString("SEARCH_QUERY", mSearchQuery);
        }
        mActivity.setTitle(mCurrentTab);
        LibraryPagerAdapter adapter = new LibraryPagerAdapter(getChildFragmentManager(), mCurrentTab, mSearchQuery);
        mViewPager.setAdapter(adapter);

        // For My eBooks three offscreen pages are kept, and a sub-tab of All eBooks or any
        // non-empty search query opens the third page (index 2); every other tab keeps two
        // offscreen pages.
        if (mCurrentTab.equals("My eBooks")) {
            mViewPager.setOffscreenPageLimit(3);
            if (mSubTab.equals("All eBooks") || mSearchQuery.length() > 0) {
                mViewPager.setCurrentItem(2);
            }
        } else {
            mViewPager.setOffscreenPageLimit(2);
        }
        mTabLayout.setupWithViewPager(mViewPager);

        // Upload read analytics stored while offline
        if (Utility.isInternetConnected(mActivity)) {
            String readAnalyticsDataJson = SessionUtility.getInstance(mActivity).getReadAnalyticsJson();
            // An empty string means nothing is pending. The JSON is sent as one form field and
            // cleared only after a 200 status, so failed data is sent again on a later visit while
            // online.
            if (!readAnalyticsDataJson.isEmpty()) {
                syncReadAnalyticsInBackground(readAnalyticsDataJson);
            }
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Library Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both refresh flags are cleared each time the view is destroyed; mDownloading is left as
        // it is.
        sRefreshDownloadFragment = false;
        sRefreshAllBooksFragment = false;
    }

    /**
     * Runs the upload on AsyncTask's default serial executor. A null response, a non-200 status or
     * an exception leaves the stored data in place.
     */
    private void syncReadAnalyticsInBackground(final String data) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Map<String, String> requestData = new HashMap<>();
                requestData.put("data", data);
                try {
                    ServiceResponse serviceResponse = ApiClient.doPostRequest("users/readSession/offline/sync", requestData);
                    if (serviceResponse != null) {
                        if (serviceResponse.getStatusCode() == 200) {
                            SessionUtility.getInstance(mActivity).clearReadAnalyticsData();
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute(null, null, null);
    }
}
