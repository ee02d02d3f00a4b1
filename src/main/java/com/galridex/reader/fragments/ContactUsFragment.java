/*
 * Shows a contact page in a WebView. The URL is chosen in onActivityCreated from the
 * organisation's session settings. On a course platform, the "contactus" setting either sends the
 * page to the stored "faqsURL" or builds a "/contactus?mobile" address on the configured domain.
 * Other platforms use a static page keyed by the organisation alias. The WebView is set to run
 * JavaScript and bypass the cache before the page loads.
 */
package com.galridex.reader.fragments;

import android.os.Build;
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

public class ContactUsFragment extends Fragment {
    private WebView mWebView;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview_fragment, container,
                false);

        mWebView = (WebView) rootView.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.webview_progress_bar);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String url;

        SessionUtility prefs = SessionUtility.getInstance(getActivity());
        if (prefs.isCoursePlatform()) {
            String contactUsUrl = prefs.getOrganizationInfoByString("contactus");
            // The value "url" in any letter case means the page address is taken from the
            // "faqsURL" entry; any other value builds one from the org domain resource.
            if (contactUsUrl.equalsIgnoreCase("url")) {
                url = prefs.getOrganizationInfoByString("faqsURL");
            } else {
                String domain = getResources().getString(R.string.org_domain_name);
                url = "https://" + domain + "/contactus?mobile";
            }
        } else {
            url = "https://static.example/pages/" + (prefs.getOrgAlias()) + "/contactus.html";
        }

        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        WebSettings settings = mWebView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // LOAD_NO_CACHE makes each visit fetch the page from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        int sdkInt = Build.VERSION.SDK_INT;

        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        WebViewClient myWebViewClient = new WebViewClient();
        mWebView.setWebViewClient(myWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.loadUrl(url);
        // loadUrl only starts loading, and nothing tracks page progress, so the spinner is hidden
        // before the page has finished.
        mProgressBar.setVisibility(View.GONE);
    }
}
