/*
 * Pages through store offer banners read from session data, each shown by an ImageFragment that
 * loads the banner and opens the offer's target when tapped. The context, page width and offers
 * array are static fields, so the most recently constructed adapter sets what every adapter and
 * every ImageFragment reads. getItem copies each offer's image path and link into the fragment's
 * arguments. The fragment then prefixes the image path with https and the org domain, and routes a
 * tap by substrings of the link to a store screen, an outside app or a web view.
 */
package com.galridex.reader.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreOffersImageAdapter extends FragmentStatePagerAdapter {

    private static Context mContext;
    private static float width = 1f;
    private static JSONArray offersArray;

    public StoreOffersImageAdapter(FragmentManager fm,Context mContext,float width) {
        super(fm);
        // Only the application context is stored, so the static field does not keep the calling
        // activity alive.
        this.mContext = mContext.getApplicationContext();
        this.width = width;
        SessionUtility mPrefs = SessionUtility.getInstance(mContext);
        // Each new adapter reloads the offers and replaces the shared array that getItem and
        // getCount read.
        offersArray = Utility.getStoreOffersImages(mPrefs);
    }

    @Override
    public Fragment getItem(int position) {
        // create a Fragment to be placed in a view pager
        Fragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        JSONObject storeObj;
        try {
            // A missing key throws JSONException, and the arguments keep whatever was put before
            // it; an offer with imageUrl but no url still shows its image, but offerUrl is null so
            // a tap does nothing.
            storeObj = offersArray.getJSONObject(position);
            args.putString("IMAGE_URL", storeObj.getString("imageUrl"));
            args.putString("OFFER_URL",storeObj.getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Indicate the width of Items displayed in viewpager
     */
    public float getPageWidth(int position) {
        // The width is a fraction of the pager width; the default 1f shows one full page, while a
        // value such as 0.9 lets the edge of the next banner show.
        return (width);
   }

    @Override
    public int getCount() {
        // Returns 0 pages when the array is null or empty.
        return (offersArray != null && offersArray.length() > 0 )  ? offersArray.length() : 0;

    }

    /*** Fragment that appears in the "view_pager", shows an image ***/
    public static class ImageFragment extends Fragment {

        private ImageView mImage;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View fragmentView = inflater.inflate(R.layout.store_offers_item, parent, false);
            mImage = (ImageView) fragmentView.findViewById(R.id.offer_image);
            return fragmentView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Bundle args = getArguments();
            String ORG_NAME = getResources().getString(R.string.org_domain_name).trim();
            String imageRelativePath = args.getString("IMAGE_URL");
            // The stored image path is relative and gets the trimmed org domain put in front of
            // it, with https as the scheme.
            String imageUrl = "https://"+ORG_NAME + imageRelativePath;
            String offerUrl = args.getString("OFFER_URL");

            // Loading through the static application context ties the request to the application's
            // lifecycle rather than to this fragment's.
            GlideApp.with(mContext).load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).into(mImage);
            mImage.setOnClickListener( v -> {

                // A null or empty link leaves the banner shown but with no action on tap.
                if(offerUrl == null) return;
                if(offerUrl.isEmpty()) return;

                // The checks are substring tests tried in order, and the first match wins; a link
                // containing "/store/content/" opens the item list even if it also contains one of
                // the later paths.
                if (offerUrl.contains("/store/content/")) {
                    // The link is parsed against the org domain into type, title, query, level,
                    // sort and filter values, which are passed to the list screen as extras.
                    StoreHomeEntity homeEntity = Utility.parseStoreUrl(offerUrl, ORG_NAME);
                    Intent i = new Intent(mContext,StoreEndLevelItemListActivity.class);
                    i.putExtra("HOME_ITEMS_JSON", "");
                    i.putExtra("ITEMS_TYPE", homeEntity.getType());
                    i.putExtra("ITEMS_TITLE", homeEntity.getTitle());
                    i.putExtra("QUERY_DATA",homeEntity.getQueryData());
                    i.putExtra("ITEM_LEVEL",homeEntity.getLevel());
                    i.putExtra("SORT_BY",homeEntity.getSortBy());
                    i.putExtra("SORT_DIR",homeEntity.getSortDir());
                    i.putExtra("FILTER_LABEL",homeEntity.getFilterLabel());
                    startActivity(i);

                } else if(offerUrl.contains("/store/courses/description/")) {
                    Intent i = new Intent(mContext, StoreCourseDetailActivity.class);
                    i.setData(Uri.parse(offerUrl));
                    startActivity(i);

                } else if(offerUrl.contains("/store/eBooks/description")) {
                    Intent i = new Intent(mContext, StoreBookDetailActivity.class);
                    i.setData(Uri.parse(offerUrl));
                    startActivity(i);

                } else if(offerUrl.contains("/store/assessments/description")) {
                    Intent i = new Intent(mContext, StoreAssessmentDetailActivity.class);
                    i.setData(Uri.parse(offerUrl));
                    startActivity(i);

                } else if(offerUrl.contains("/store/packages/description")) {
                    Intent i = new Intent(mContext, StorePackageDetailActivity.class);
                    i.setData(Uri.parse(offerUrl));
                    startActivity(i);

                } else if(offerUrl.contains("play.google.com")){
                    // Play links are opened by whatever app handles ACTION_VIEW for that URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(offerUrl));
                    startActivity(intent);

                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(offerUrl));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Restricting the intent to the Chrome package makes startActivity throw
                    // ActivityNotFoundException when no such app can handle it, and that case
                    // falls back to the in-app WebviewActivity with the link in its URL extra.
                    i.setPackage("com.android.chrome");
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // Chrome is probably not installed
                        Intent webViewIntent = new Intent(mContext, WebviewActivity.class);
                        webViewIntent.putExtra("URL",offerUrl);
                        startActivity(webViewIntent);
                    }
                }
            });

        }
    }

}
