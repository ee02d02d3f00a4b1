/*
 * Shows a help or FAQ web page inside a WebView with a progress bar. The address is chosen in
 * onActivityCreated from session settings: course platforms use either an organization-supplied
 * URL or a page on the app's own domain, and other platforms use a static page named after the
 * organization alias. All links open inside the same WebView.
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

import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

public class FaqFragment extends Fragment {

    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * Inflates the layout and shows the progress bar before any page is requested.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.webview_fragment, container, false);

        mWebView = (WebView) rootView.findViewById(R.id.webview);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.webview_progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);

        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String mFaqURL = null;
        SessionUtility mPrefs = SessionUtility.getInstance(getActivity());
        // When the organization's faqs setting equals "url", ignoring case, its faqsURL value is
        // loaded; any other value builds the address from the org_domain_name string.
        if (mPrefs.isCoursePlatform()) {
            String faqsSetting = mPrefs.getOrganizationInfoByString("faqs");
            if (faqsSetting.equalsIgnoreCase("url")) {
                mFaqURL = mPrefs.getOrganizationInfoByString("faqsURL");
            } else {
                mFaqURL = "https://" + getResources().getString(R.string.org_domain_name) + "/faqs?mobile";
            }
        } else {
            String mOrgAlias = mPrefs.getOrgAlias();
            mFaqURL = "https://s3-ap-southeast-1.amazonaws.com/spayeestatic/pages/" + mOrgAlias + "/help-mobile.html";
        }

        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        // File access is switched off while JavaScript stays on, and caching is off so each visit
        // fetches the page again.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        mWebView.setWebChromeClient(new WebChromeClient());

        // Keeps navigation inside this WebView instead of handing links to another app.
        mWebView.setWebViewClient(new WebViewClient() {

            // Returning true consumes every link; a null URL is consumed without loading anything.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null)
                    view.loadUrl(url);
                return true;
            }

            // The progress bar is shown at each page start and hidden at each finish, so it tracks
            // every navigation.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, null);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
                mWebView.requestFocus();
            }

        });

        mWebView.loadUrl(mFaqURL);
        mProgressBar.setVisibility(View.GONE);
    }
}
