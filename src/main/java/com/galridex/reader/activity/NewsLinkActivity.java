/*
 * Shows one news article inside an in-app WebView. The toolbar title comes from the launching
 * Intent and the subtitle is the link's host. onCreate reads the extras and the Intent data URL,
 * configures the WebView and starts the load. The two inner clients then drive the horizontal
 * progress bar: it is shown and reset on page start, advanced by progress callbacks and hidden on
 * finish. Tapped links load in the same view, downloads go to another app, and the back key walks
 * WebView history before leaving; the share item hands the stored extras to BranchUtil.
 */
package com.galridex.reader.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.GalridexLogger;
import com.ziaias.courses.R;

import java.net.URI;
import java.net.URISyntaxException;

public class NewsLinkActivity extends AppCompatActivity {

    private WebView mWebView;
    private Toolbar mToolbar;

    private String mPageTitle;
    private String mCleanRegex;
    private String mPubDate;
    private String mNewsID;
    private String mURL;
    /**
     * Sent unchanged as the channel argument when sharing; nothing in this class reassigns it.
     */
    private String mChannel = "other";
    private ProgressBar mProgressBarHorizontal;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window content from screen recording and
        // the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_news_link);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mWebView = (WebView) findViewById(R.id.webView);
        mProgressBarHorizontal = (ProgressBar) findViewById(R.id.progressBarHorizontal);
        mProgressBarHorizontal.setVisibility(View.GONE);
        mProgressBarHorizontal.setMax(100);
        setSupportActionBar(mToolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.white));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.black));
        mToolbar.setSubtitleTextColor(getResources().getColor(R.color.text_color_normal));
        Intent intent = getIntent();
        mPageTitle = intent.getStringExtra("title");
        mCleanRegex = intent.getStringExtra("cleanRegex");
        mPubDate = intent.getStringExtra("pubDate");
        mNewsID = intent.getStringExtra("item_id");
        // The article URL comes from the Intent data rather than an extra, so an Intent launched
        // without data makes getData() return null and this line throw.
        mURL = intent.getData().toString();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mPageTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_activity);
        }
        try {
            // A URL that java.net.URI cannot parse leaves the subtitle unset and only prints the
            // stack trace.
            getSupportActionBar().setSubtitle(getDomainName(mURL));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        WebSettings webSettings = mWebView.getSettings();
        // File access is switched off while JavaScript is on, so loaded pages cannot reach local
        // files through file URLs.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // TEXT_AUTOSIZING exists only from API 19, so older devices keep the default layout
        // algorithm.
        if (Build.VERSION.SDK_INT >= 19) {

            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        // Pinch zoom stays available through built-in zoom while the on-screen zoom buttons are
        // hidden.
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        //hand downloads over to an external viewer
        mWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        mWebView.setWebViewClient(new DisPlayWebPageActivityClient());

        mWebView.setWebChromeClient(new myWebChromeClient());
        // Loading starts only after both clients are set, so the first onPageStarted already shows
        // the progress bar.
        mWebView.loadUrl(mURL);
    }


    static public String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        if (domain == null) return "";
        if (!domain.startsWith("www.")) {
            domain = "www." + domain;
        }
        return domain;
    }


    /**
     * Forwards load progress to setValue; the values run from 0 to 100, matching the bar maximum
     * set in onCreate.
     */
    private class myWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    public void setValue(int progress) {
        this.mProgressBarHorizontal.setProgress(progress);
    }


    private class DisPlayWebPageActivityClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String reqUrl) {
            if (!(reqUrl.startsWith("https://") || reqUrl.startsWith("http://"))) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reqUrl)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            view.loadUrl(reqUrl);
            return true;
        }


        /**
         * Shows the bar and resets it to 0 each time a page begins, including navigations reloaded
         * by shouldOverrideUrlLoading.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, null);
            mProgressBarHorizontal.setVisibility(View.VISIBLE);
            mProgressBarHorizontal.setProgress(0);
        }


        public void onPageFinished(WebView view, String url) {
            mProgressBarHorizontal.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view,final SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history; only when there is none left does the key fall
        // through and close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.news_link, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes straight to onBackPressed, which does not walk the WebView history the
                // way onKeyDown does, and then plays the reverse slide animation.
                onBackPressed();
                overridePendingTransition(R.anim.reverse_slide_in, R.anim.reverse_slide_out);
                return true;
            case R.id.share:
                GalridexLogger.debug("Share:", "Enter");
                // Shares using the values captured in onCreate; any extra the launcher omitted is
                // passed as null.
                new BranchUtil().shareNewsLinkUpdated(NewsLinkActivity.this, mNewsID, mURL, mPageTitle, mCleanRegex, mPubDate, mChannel, "blogs", false, false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
