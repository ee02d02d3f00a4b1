/*
 * Renders a course item's HTML description in a NestedWebView, wrapped in a page whose head
 * carries a stylesheet read from a raw resource. onCreateView creates the web view, and
 * onActivityCreated configures it, builds the stylesheet and then loads content, so courseCss is
 * ready before either page is assembled. Items flagged as downloaded ignore the description in the
 * arguments and fetch it from the server on an AsyncTask, rendering either the fetched text or a
 * fixed fallback page. A nested chrome client shows fullscreen video on the window's decor view
 * and restores the saved orientation and system UI flags when it is hidden.
 */
package com.galridex.reader.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galridex.reader.customviews.NestedWebView;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreCourseDescriptionFragment extends Fragment {
    /**
     * Holds the style block spliced into every styled page this fragment loads; it stays null
     * until the raw resource is read successfully.
     */
    String courseCss = null;
    private NestedWebView mWebView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.plain_webview, container, false);
        mWebView = (NestedWebView) view.findViewById(R.id.webview);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        // setNestedScrollingEnabled exists on View only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.setNestedScrollingEnabled(true);
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WebSettings webSettings = mWebView.getSettings();

        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        mWebView.setWebViewClient(new WebViewClient());


        if (Build.VERSION.SDK_INT >= 8) {
            mWebView.setWebChromeClient(new MyWebChromeClient());


            try {
                InputStream is = getResources().openRawResource(R.raw.course_activity_css);
                // Reads the raw resource into a buffer sized by available() and decodes it with
                // the platform default charset.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                courseCss = new String(buffer);
                courseCss = "<style type=\"text/css\">\n\n" + courseCss + "\n\n</style>";
                // The regex matches a backslash followed by a double quote and turns it into an
                // HTML entity, so a rule written as font-family: \"Serif\" becomes font-family:
                // &quot;Serif&quot; inside the style tag.
                courseCss = courseCss.replaceAll("\\\\\"", "&quot;");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        Bundle args = getArguments();
        // These are the defaults for a fragment with no arguments. getString returns null for a
        // missing key, so itemDescription can be null after this block.
        String itemDescription = "";
        boolean isItemDownloaded = false;
        boolean isSampleVideo = false;
        String courseId = "";
        String videoId = "";
        if (args != null) {
            itemDescription = args.getString("ITEM_DESCRIPTION");
            courseId = args.getString("COURSE_ID");
            videoId = args.getString("ITEM_ID");
            isSampleVideo = args.getBoolean("IS_SAMPLE");
            isItemDownloaded = args.getBoolean("IS_ITEM_DOWNLOADED");
        }

        // Downloaded items get their description from the server instead, and the method returns
        // before building the local page.
        if (isItemDownloaded) {
            loadVideoDescription(courseId, videoId, isSampleVideo);
            return;
        }

        if (itemDescription != null) {
            // Only an empty description gets the placeholder text; a null one is left as it is.
            if (itemDescription.isEmpty()) {
                itemDescription = "No description found";
            }
        }

        String summary = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, " +
                "user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; " +
                "charset=utf-8\">\n" + courseCss + "\n</head><body>" + itemDescription + "</body></html>";

        String domainName = getResources().getString(R.string.org_domain_name);
        if (!domainName.contains("http")) {
            domainName = "https://" + domainName;
        }
        mWebView.loadDataWithBaseURL(domainName, summary, "text/html", "UTF-8", null);

    }

    /**
     * Fetches the description on a background thread and reports through one string. The result is
     * "no_internet"; "false" for a thrown request, a non-200 status or bad JSON; the auth mismatch
     * text; or the description itself, which may be empty. onPostExecute maps every one of these
     * sentinels and the empty string to the fallback page.
     */
    private void loadVideoDescription(String courseId, String videoId, boolean isSample) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String flag = "false";
                if (!Utility.isInternetConnected(getActivity())) {
                    flag = "no_internet";
                } else {
                    ServiceResponse serviceResponse = new ServiceResponse("", com.galridex.reader.utility.Utility.NULL_STATUS_CODE);

                    Map<String, String> headerMap = new HashMap<>();
                    try {
                        // Sample items use the preview path: course c1 and video v2 give
                        // preview/courses/c1/videos/v2/get. Other items use
                        // courses/c1/videos/v2/get with an extra true argument.
                        if (isSample) {
                            serviceResponse = ApiClient.doGetRequest("preview/courses/" + courseId + "/videos/"
                                    + videoId + "/get", headerMap);
                        } else {
                            serviceResponse = ApiClient.doGetRequest("courses/" + courseId + "/videos/"
                                    + videoId + "/get", headerMap, true);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return flag;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return flag;
                    }

                    // The auth mismatch is recognized by the exact response body and checked
                    // before the status code, so it is reported whatever the status is.
                    if (serviceResponse.getResponse().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    }
                    if (serviceResponse.getStatusCode() == 200) {
                        try {
                            JSONObject mainObj = new JSONObject(serviceResponse.getResponse());
                            JSONObject object = mainObj.getJSONObject("galridex:resource");

                            // The description sits under galridex:resource; a missing description
                            // key yields an empty string, which onPostExecute treats like no
                            // description.
                            flag = object.optString("galridex:description", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            flag = "false";
                        }
                    }
                }
                return flag;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A result that arrives after the fragment is detached is dropped.
                if (!isAdded()) {
                    return;
                }

                // The sentinel checks ignore case, so a description whose whole text is "false" or
                // "no_internet" also falls back to the plain page, which is loaded without the
                // stylesheet.
                if (result.isEmpty() || result.equalsIgnoreCase("no_internet")
                        || result.equalsIgnoreCase("false") || result.equalsIgnoreCase("Auth token do not match")) {
                    String summary = "<html><body>No description found.</body></html>";
                    mWebView.loadDataWithBaseURL("https://learn.example/readerapi/", summary, "text/html", "UTF-8", null);
                } else {
                    String summary = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, " +
                            "user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; " +
                            "charset=utf-8\">\n" + courseCss + "\n</head><body>" + result + "</body></html>";

                    String domainName = getResources().getString(R.string.org_domain_name);
                    if (!domainName.contains("http")) {
                        domainName = "https://" + domainName;
                    }
                    mWebView.loadDataWithBaseURL(domainName, summary, "text/html", "UTF-8", null);

                }
            }
        }.execute(null, null, null);
    }

    /**
     * Handles the web view's fullscreen video requests by overlaying the custom view on the
     * activity's decor view. The fields keep the state saved in onShowCustomView so that
     * onHideCustomView can restore it.
     */
    private class MyWebChromeClient extends WebChromeClient {

        protected FrameLayout mFullscreenContainer;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;
        private View mCustomView;

        MyWebChromeClient() {

        }


        @Override
        public Bitmap getDefaultVideoPoster() {
            return BitmapFactory.decodeResource(getResources(), 2130837573);
        }

        /**
         * Undoes onShowCustomView in order: it detaches the view, restores the saved UI visibility
         * and orientation, then tells the web view through the stored callback that the custom
         * view is gone. It relies on onShowCustomView having stored that callback.
         */
        @Override
        public void onHideCustomView() {
            ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(mCustomView);
            mCustomView = null;
            getActivity().getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
            getActivity().setRequestedOrientation(mOriginalOrientation);
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback) {
            // A second show request while a view is already up hides the current one and does not
            // show the new view.
            if (mCustomView != null) {
                onHideCustomView();
                return;
            }
            mCustomView = paramView;
            // The current visibility flags and orientation are saved before they are changed
            // below, so hiding can put them back.
            mOriginalSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            mOriginalOrientation = getActivity().getRequestedOrientation();
            mCustomViewCallback = paramCustomViewCallback;
            ((FrameLayout) getActivity().getWindow().getDecorView()).addView(mCustomView, new FrameLayout.LayoutParams(-1, -1));
            // The custom view was just added with -1, the platform's MATCH_PARENT, in both
            // dimensions so it covers the window. The fixed flag value set here applies only while
            // the video is shown; the saved value replaces it on hide.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(3846);

        }
    }

}
