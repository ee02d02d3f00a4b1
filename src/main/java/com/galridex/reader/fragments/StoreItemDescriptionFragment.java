/*
 * Shows one store item's HTML description in a WebView, taking the item's web URL id and type from
 * the arguments. A description saved in the instance state is shown at once without a request.
 * Otherwise getItemDataFromServer builds a type-specific description path, fetches it, and parses
 * the first returned entry into mBook. onPostExecute then shows the description, or the no-data
 * text when the description is missing or the request failed.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to show item description.
 *
 */
public class StoreItemDescriptionFragment extends Fragment {

    WebView mDescriptionView;
    private BookEntity mBook;
    Bundle args;
    private SessionUtility mPrefs;
    private String mCountryCode;
    /**
     * Last description shown; it is saved with the instance state and stays empty until a load
     * succeeds.
     */
    private String mBookDescription = "";
    String itemWebUrl = "";
    String itemType = "";
    public Activity mActivity;
    private ProgressBar mProgressBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the HTML lets a recreated view show it without another request.
        outState.putString("DESCRIPTION", mBookDescription);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookstore_book_description_fragment, container, false);
        mDescriptionView = (WebView) view.findViewById(R.id.bookstore_book_description_textview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.description_progress_bar);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPrefs = SessionUtility.getInstance(getActivity());
        // When no country code is required, mCountryCode stays null and no country parameter is
        // sent.
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        args = getArguments();

        if (args != null) {

            itemWebUrl = args.getString("ITEM_WEB_URL");
            itemType = args.getString("ITEM_TYPE");
        }

        String savedDescription = savedInstanceState != null ? savedInstanceState.getString("DESCRIPTION") : null;
        // A missing or empty saved description falls through to a fresh fetch.
        if (savedDescription != null && savedDescription.length() > 0) {
            mBookDescription = savedDescription;
            mDescriptionView.loadDataWithBaseURL(null, mBookDescription, "text/html", "UTF-8", null);
        } else {
            // The web URL id from the arguments becomes params[0] in doInBackground.
            new getItemDataFromServer().execute(itemWebUrl);
        }
    }

    /**
     * This class is used to get item information.
     *
     */
    private class getItemDataFromServer extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> data = new HashMap<>();
            String url = "";
            if (mCountryCode != null) {
                data.put("country", mCountryCode);
            }

            // The path prefix depends on the type, matched without regard to case; any other type
            // leaves the prefix empty.
            if (itemType.equalsIgnoreCase("eBooks")) {
                url = "books/description/";
            } else if (itemType.equalsIgnoreCase("assessments")) {
                url = "assessments/description/";
            } else if (itemType.equalsIgnoreCase("packages")) {
                url = "packages/description/";
            } else if (itemType.equalsIgnoreCase("videos")) {
                url = "videos/description/";
            }

            try {
                // The id is URL-encoded as UTF-8, so for example a space becomes a plus sign.
                serviceResponse = ApiClient.doGetRequest(url + URLEncoder.encode(params[0], "UTF-8"), data);
            } catch (IllegalStateException e) {
                // After a thrown exception the placeholder response with NULL_STATUS_CODE remains,
                // so the status check fails and false is returned.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject json = new JSONObject(serviceResponse.getResponse());
                    // Only the first entry of data is used; mBook is set on the background thread
                    // and read in onPostExecute.
                    mBook = Utility.parseProductResponse(json.getJSONArray("data").getJSONObject(0), itemType, mCountryCode);
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }

            } else {
                return "false";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A result that arrives after the fragment is detached is dropped, as in the list
            // fragment.
            if (!isAdded()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            // The task reports success as the string true; anything else shows the no-data text.
            if (result.equals("true")) {
                mBookDescription = mBook.getDescription();
                // A null, empty or literal {} description counts as missing and shows the no-data
                // text instead.
                if (mBookDescription != null && mBookDescription.length() > 0 && !mBookDescription.equals("{}")) {
                    mDescriptionView.loadDataWithBaseURL(null, mBookDescription, "text/html", "UTF-8", null);
                } else {
                    mDescriptionView.loadDataWithBaseURL(null, StoreItemDescriptionFragment.this.getString(R.string.no_data_found), "text/html", "UTF-8", null);
                }

            } else {
                mDescriptionView.loadDataWithBaseURL(null, StoreItemDescriptionFragment.this.getString(R.string.no_data_found), "text/html", "UTF-8", null);
            }

        }

    }
}
