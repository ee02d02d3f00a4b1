/*
 * Shows a Facebook comments thread for an article URL inside a WebView. onCreate takes "page_url"
 * and "page_title" from the intent. createHtml then builds an HTML page that inlines jQuery from a
 * raw resource and loads the Facebook JavaScript SDK. The page is loaded with the article URL as
 * its base. A progress bar shows when a page starts and hides a fixed delay after it finishes.
 */
package com.galridex.reader.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ziaias.courses.R;

import java.io.IOException;
import java.io.InputStream;

public class NewsDiscussionActivity extends AppCompatActivity {

    private WebView webview;
    private String url;
    private Toolbar mToolbar;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_discussion);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mProgressBar = (ProgressBar) findViewById(R.id.news_progress_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        webview = (WebView) findViewById(R.id.news_discussion_webview);
        // Scrollbars are hidden and zoom controls are off. setSupportZoom is called twice, and the
        // later false value is the one in force.
        webview.getSettings().setSupportZoom(true);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.setFocusable(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setSupportZoom(false);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner hides 6000 ms after onPageFinished rather than at once. The SDK and
                // the comments widget are loaded by scripts that the finished base page still has
                // to fetch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }, 6000);
            }
        });

        //Fetching the news item url from intent of select article.
        Bundle extras = getIntent().getExtras();
        // Without extras, url stays null. The comments box then gets an empty data-href, and the
        // page loads with no base URL.
        if (extras != null) {
            url = extras.getString("page_url");
            getSupportActionBar().setTitle(extras.getString("page_title"));
        }
        String data = createHtml(url);
        // Passing the article URL as base URL gives the generated page that origin instead of a
        // blank one.
        webview.loadDataWithBaseURL(url, data, "text/html", "UTF-8", null);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the whole page as one string. pageUrl is the URL the comments belong to, and it is
     * HTML-escaped before it goes into the data-href attribute.
     */
    private String createHtml(String pageUrl) {
        String data;
        String js = "";
        InputStream iS;
        iS = getResources().openRawResource(R.raw.jquery_min);
        try {
            // available() is taken as the full length of the raw resource, which is read in one
            // call. If reading throws, js stays empty and the page is built without jQuery.
            int size = iS.available();
            byte buffer[] = new byte[size];
            iS.read(buffer);
            js = "\n\n" + "<script type=\"text/javascript\">\n" + new String(buffer) + "\n</script>\n";
            iS.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // The jQuery ready block fetches the SDK and calls FB.init. The second script inserts the
        // SDK with XFBML parsing, only once thanks to the "facebook-jssdk" id check. That renders
        // the fb-comments div, which shows five posts.
        data = "<html>"
                + "<head>" + js
                + "<meta property=\"fb:app_id\" content=\"YOUR_FACEBOOK_APP_ID\" />"
                + "<script type=\"text/javascript\">" +
                "$(document).ready(function() {" +
                "$.ajaxSetup({ cache: true });" +
                "$.getScript('https://connect.facebook.net/en_US/sdk.js', function(){" +
                "FB.init({" +
                "appId: 'YOUR_FACEBOOK_APP_ID'," +
                "version: 'v2.5'" +
                "});" +
                "$('#loginbutton,#feedbutton').removeAttr('disabled');" +
                "FB.getLoginStatus(updateStatusCallback);" +
                "});" +
                "});" +
                "</script>" +
                "<script>(function(d, s, id) { " +
                "var js, fjs = d.getElementsByTagName(s)[0];" +
                "if (d.getElementById(id)) return;" +
                "js = d.createElement(s); js.id = id;" +
                "js.src = \"https://connect.facebook.net/en_US/sdk.js#xfbml=1&version=v2.5\";" +
                "fjs.parentNode.insertBefore(js, fjs);" +
                "}(document, 'script', 'facebook-jssdk'));" +
                "</script>" +
                "</head>"
                + "<body>"
                + "<div id=\"fb-root\"></div>" +
                "<div class=\"fb-comments\" " +
                "data-href=\"" + TextUtils.htmlEncode(pageUrl == null ? "" : pageUrl) + "\" " + "data-numposts=\"5\"></div> " +
                "</body>" +
                "</html>";
        return data;
    }
}
