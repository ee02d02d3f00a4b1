/*
 * Shows one blog or news article in a WebView and lets the user save it offline, remove it, or
 * share it. onCreate reads either a bare "blog_id" extra or a serialized RSSItem. It checks the
 * offline database to set stateFlag and then loads the organisation's mobile blog page. stateFlag
 * decides whether the download or the delete menu item is visible. SaveNewsInDb and
 * removeNewsFromDb change it and call invalidateOptionsMenu so the menu is rebuilt. Links tapped
 * inside the page are not followed in place but opened in NewsLinkActivity.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.reader.customviews.NestedWebView;
import com.galridex.reader.datamanagers.GalridexNewsDbHelper;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.fragments.BlogsListFragment;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends AppCompatActivity {
    /**
     * Extra data passed along when sharing or opening links. It holds the item's author for blog
     * items and its clean regex otherwise; after a blog share it holds a JSON of id and image
     * size.
     */
    private String mCleanregex = "";
    private String pubDate = "";
    /**
     * True when pageUrl is already in the offline news table; it makes the menu show delete
     * instead of download.
     */
    private boolean stateFlag = false;
    private RSSItem item;
    private NestedWebView webview;
    private String pageTitle;
    private String pageUrl;
    private boolean isFromBlog = false;
    private SaveNewsInDb mSaveNewsTask;
    private ProgressDialog mProgressDialog;
    private ProgressBar mProgressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_news_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ArrayList<String> newsUrlsList = GalridexNewsDbHelper.getOfflineNewsUrls(this);
        Intent intent = getIntent();

        if (intent.hasExtra("blog_id")) {
            // With only a blog id, the id serves as both the title and the URL path. item holds
            // just that title and empty text and date, so it can be saved; pubDate and
            // mCleanregex keep their empty defaults.
            pageTitle = pageUrl = intent.getStringExtra("blog_id");
            isFromBlog = true;
            item = new RSSItem();
            item.setTitle(pageTitle);
            item.setDescription("");
            item.setPubdate("");
        } else {
            item = (RSSItem) intent.getSerializableExtra("ITEM");
            isFromBlog = intent.getBooleanExtra("IS_FROM_BLOG", false);
            pageTitle = item.getTitle();
            pageUrl = item.getLink();
            if (isFromBlog)
                mCleanregex = item.getAuthor();
            else
                mCleanregex = item.getCleanRegex();
            pubDate = item.getPubdate();
        }
        // The saved check matches on pageUrl, the same key that removeNewsFromDb passes to
        // deleteNewsItem.
        if (newsUrlsList.contains(pageUrl))
            stateFlag = true;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(pageTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        webview = findViewById(R.id.webview);
        // Accepting third-party cookies is a per-WebView setting from API 21 on; older versions
        // have only the global cookie switch.
        if (Build.VERSION.SDK_INT >= 21)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
        else
            CookieManager.getInstance().setAcceptCookie(true);

        mProgressBar = (ProgressBar) findViewById(R.id.rss_progress_bar);
        mProgressBar.setVisibility(View.GONE);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDefaultTextEncodingName("UTF-8");
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);


        int sdkVersion = Build.VERSION.SDK_INT;
        webview.setWebViewClient(new DisPlayWebPageActivityClient());
        webview.setWebChromeClient(new WebChromeClient());
        String siteUrl="https://"+SessionUtility.getInstance(this).getOrgDomainName()+"/blog/"+pageUrl+"?mobile=true";
        webview.loadUrl(siteUrl);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) means onPostExecute is skipped, so no toast or menu change runs after the
        // activity is gone.
        if (mSaveNewsTask != null)
            mSaveNewsTask.cancel(true);
        super.onDestroy();
    }

    // BackPressed
    public void onBackPressed() {
        // When this is the only screen in the task, home is started first so that back does not
        // leave the app. The tab extra is "Store" for blog items and "Blogs" otherwise.
        if (Utility.isLastActivityInStack(this)) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            if (isFromBlog) {
                intent.putExtra("GO_TO_TAB", "Store");
            } else {
                intent.putExtra("GO_TO_TAB", "Blogs");
            }
            startActivity(intent);
        }
        super.onBackPressed();
    }

    // if back button is pressed and webview can go back then go back and don't go to another activity.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. The key reaches onBackPressed only once the
        // WebView cannot go back.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs each time the menu is prepared, including after invalidateOptionsMenu. A saved item
        // swaps download for delete when either the isLocalyticsEnabled check passes or the item
        // is a blog.
        if ((Utility.isLocalyticsEnabled(this) || isFromBlog) && stateFlag) {
            menu.findItem(R.id.news_download).setVisible(false);
            menu.findItem(R.id.news_delete).setVisible(true);
        }
        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.news_detail, menu);
        // At inflation, only blog items get the swap; other items depend on the
        // onPrepareOptionsMenu condition.
        if (isFromBlog && stateFlag) {
            menu.findItem(R.id.news_download).setVisible(false);
            menu.findItem(R.id.news_delete).setVisible(true);
        }
        return true;
    }

    // On item selected.
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.news_download:
                // A second tap cancels the save still running, so only the latest save reports a
                // result.
                if (mSaveNewsTask != null)
                    mSaveNewsTask.cancel(true);
                mSaveNewsTask = new SaveNewsInDb();
                mSaveNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return true;
            case R.id.news_delete:
                removeNewsFromDb();
                return true;
            case R.id.news_share:
                if (Utility.isInternetConnected(this)) {
                    // Blog shares overwrite mCleanregex with the id and size JSON. Links tapped
                    // later pass that same value on as "cleanRegex".
                    if (isFromBlog) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("id", this.item.getId());
                            obj.put("height", this.item.getImgHeight());
                            obj.put("width", this.item.getImgWidth());
                            mCleanregex = obj.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    BranchUtil brUtil = new BranchUtil();
                    // The share goes through BranchUtil with the fixed labels "other" and "blogs",
                    // plus the item's id and cover flag.
                    brUtil.shareNewsLinkUpdated(NewsDetailActivity.this, this.item.getId(), pageUrl, pageTitle, mCleanregex, pubDate, "other", "blogs", isFromBlog, this.item.isCover());
                } else {
                    Toast.makeText(NewsDetailActivity.this, "No internet connection.", Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Remove news item from Db
    public void removeNewsFromDb() {
        // Deletes off the UI thread. The Boolean from deleteNewsItem decides between the success
        // toast with a stateFlag reset and the error toast.
        AsyncTask<Void, Void, Boolean> deleteNewsAsync = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return GalridexNewsDbHelper.deleteNewsItem(pageUrl, NewsDetailActivity.this);
            }

            @Override
            protected void onPostExecute(Boolean bool) {
                if (bool) {
                    if (isFromBlog)
                        BlogsListFragment.refreshfavList = true;
                    Toast.makeText(NewsDetailActivity.this, getString(R.string.article_removed_success_msg), Toast.LENGTH_SHORT).show();
                    stateFlag = false;
                    // Rebuilds the menu, so onCreateOptionsMenu and onPrepareOptionsMenu run again
                    // with stateFlag false and download shows again.
                    invalidateOptionsMenu();
                } else {
                    Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Plain execute uses AsyncTask's serial executor, unlike the save task, which runs on the
        // thread pool.
        deleteNewsAsync.execute(null, null, null);
    }

    /**
     * Catches every navigation from the loaded page; a web link opens in NewsLinkActivity with this
     * article's title, pubDate, id and mCleanregex. Returning true keeps the WebView on the
     * article.
     */
    private class DisPlayWebPageActivityClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A mail, phone or app link opens in the app that handles it.
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            Intent webIntent = new Intent(NewsDetailActivity.this, NewsLinkActivity.class);
            webIntent.putExtra("title", pageTitle);
            webIntent.putExtra("cleanRegex", mCleanregex);
            webIntent.putExtra("pubDate", pubDate);
            webIntent.putExtra("item_id", item.getId());
            webIntent.setData(Uri.parse(url));
            NewsDetailActivity.this.startActivity(webIntent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            return true;
        }
    }

    /* Save News in Db */
    private class SaveNewsInDb extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // Saving requires a connection. Without one the task reports "no_internet" and never
            // touches the database.
            if (Utility.isInternetConnected(NewsDetailActivity.this)) {
                int status = -1;
                try {
                    // Blog items store a JSON of id and image size in the last column, where other
                    // items store their clean regex.
                    if (isFromBlog) {
                        JSONObject obj = new JSONObject();
                        obj.put("id", item.getId());
                        obj.put("height", item.getImgHeight());
                        obj.put("width", item.getImgWidth());
                        status = GalridexNewsDbHelper.insertUpdateNews(NewsDetailActivity.this, pageUrl, item.getDescription(), item.getPubdate(), item.getTitle(), obj.toString());
                    } else {
                        status = GalridexNewsDbHelper.insertUpdateNews(NewsDetailActivity.this, pageUrl, item.getDescription(), item.getPubdate(), item.getTitle(), item.getCleanRegex());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
                // insertUpdateNews signals success with a positive status. A status of 0 or the
                // initial -1 maps to "false", as does any exception above.
                return (status > 0) ? "true" : "false";
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // The dialog is dismissed only if one is showing, and the field is then cleared.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // The three result strings map to the saved, generic error and no-connection toasts. A
            // successful save sets stateFlag and rebuilds the menu so delete replaces download.
            if (s.equals("true")) {
                if (isFromBlog)
                    BlogsListFragment.refreshfavList = true;
                Toast.makeText(NewsDetailActivity.this, getString(R.string.article_saved_success_msg), Toast.LENGTH_SHORT).show();
                stateFlag = true;
                invalidateOptionsMenu();
            } else if (s.equals("false")) {
                Toast.makeText(NewsDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            } else if (s.equals("no_internet")) {
                Toast.makeText(NewsDetailActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
