/*
 * Shows the organization's About page in a WebView and hides its progress bar once each page
 * finishes loading. onActivityCreated picks the URL from session data, configures the WebView,
 * starts the load and then installs the client whose callbacks drive the progress bar. It also
 * logs a screen-open analytics event. The fragment instance is retained across configuration
 * changes.
 */
package com.galridex.reader.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

public class AboutOrganizationFragment extends Fragment {

    private WebView aboutText;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object alive across configuration changes, so its fields survive a
        // rotation while the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.webview_fragment, container,
                false);
        aboutText = (WebView) rootView.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.webview_progress_bar);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("About");

        String url;
        SessionUtility sessionUtility = SessionUtility.getInstance(getActivity());

        // Course platforms use the organization's own site: if the "aboutus" setting equals "url"
        // in any case (e.g. "URL"), the stored "aboutusURL" is loaded as-is; otherwise the page is
        // "/aboutus?mobile" on the org domain string. Other platforms load a static page keyed by
        // the org alias.
        if(sessionUtility.isCoursePlatform()){
            if(sessionUtility.getOrganizationInfoByString("aboutus").equalsIgnoreCase("url")){
                url = sessionUtility.getOrganizationInfoByString("aboutusURL");
            }else {
                url = "https://" + getResources().getString(R.string.org_domain_name) + "/aboutus?mobile";
            }
        }else {
            url = "https://static.readerhost.example/pages/" + sessionUtility.getOrgAlias() + "/aboutus.html";
        }
        aboutText.getSettings().setDefaultTextEncodingName("UTF-8");

        // JavaScript is on while file access is off, and caching is disabled so each visit fetches
        // the page again.
        WebSettings settings = aboutText.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        aboutText.setWebViewClient(new WebViewClient());
        aboutText.setWebChromeClient(new WebChromeClient());
        aboutText.loadUrl(url);


        // This client replaces the plain one set before loadUrl and is the one that shows and
        // hides the progress bar for every later page event.
        aboutText.setWebViewClient(new WebViewClient() {

            // Every non-null link opens inside this same WebView, and returning true stops the
            // system from handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url != null){
                    view.loadUrl(url);
                }
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, null);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
                aboutText.requestFocus();
            }
        });

        // Logs a LEVEL_START event named "About us Screen" each time the activity is created for
        // this fragment.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle firebaseParams = new Bundle();
        firebaseParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "About us Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, firebaseParams);
    }


}
