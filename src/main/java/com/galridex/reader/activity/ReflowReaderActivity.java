/*
 * Shows a book one section at a time in a WebView. The contents fragment calls back into
 * getOfflineToc, setTocData and onTocLoaded, which fill the section order and labels and open a
 * starting section through handleTocItemClick. Each opening runs a SectionLoaderTask that gets the
 * section's HTML from BookDecryptManager or from the server and rewrites its relative asset paths
 * in prepareHtml. It then loads the page under a fixed base URL, so loadResource can serve a
 * downloaded book's assets from the encrypted book. For a sample, LoadSampleMetaTask must finish
 * before the contents fragment is added, and any section missing from its id list shows a purchase
 * offer instead. The open section is saved on stop, locally and, when online, to the server.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.FixedFormatTocAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ReflowReaderTocFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.BookDecryptManager;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader for reflowable books: one section at a time in a scrolling WebView, with the table of
 * contents (ReflowReaderTocFragment) in a drawer and previous/next section buttons. A contents
 * entry "sectionId-paraId" scrolls to that paragraph of the open section.
 * A downloaded book is read from its unzipped, encrypted folder <base>/<user>/<book> through
 * BookDecryptManager; otherwise sections come from the server (samples from free/books). A sample
 * first loads its sample section ids from the store description and ends where the sample ends,
 * offering the full book.
 */
public class ReflowReaderActivity extends AppCompatActivity {

    /**
     * Static, so it outlives this activity; onCreate sets it again from the launching intent on
     * every creation, and a true value forces isDownloaded off.
     */
    public static boolean isSample = false;
    /**
     * True only when the intent marks the book downloaded and it is not a sample; it selects the
     * decrypt path in SectionLoaderTask, loadResource and prepareHtml.
     */
    public static boolean isDownloaded = false;
    /**
     * The section open in the reader; the contents adapter compares clicks against it.
     */
    public static String currentSectionId = "";

    /**
     * Base URL of every loaded page and the prefix that prepareHtml gives to relative asset and
     * style paths.
     */
    private static final String READER_BASE_URL = "https://learn.reader.example/readerapi/";

    /**
     * Created on first need by getOfflineToc or by a SectionLoaderTask; until it exists,
     * loadResource returns null and the WebView loads requests itself.
     */
    private BookDecryptManager mBookDecryptManager;
    /**
     * Book id used in every server path, saved location and decrypt call; it is empty when the
     * intent lacks it.
     */
    private String mBookIdExist = "";
    private String mBookTitle = "";
    private String mBookWebUrl = "";
    /**
     * Folder of the downloaded book, set only when isDownloaded is true.
     */
    private String mBookPath = "";
    /**
     * Store record of a sample, filled by LoadSampleMetaTask; while it is null, the end-of-sample
     * view shows without cover or price.
     */
    private BookEntity mBook;
    /**
     * Set only when the session requires a country code; while it is null, the description request
     * sends no country.
     */
    private String mCountryCode;

    /**
     * Section ids in reading order, from the book's metadata when downloaded, else from the
     * top-level contents entries.
     */
    private final ArrayList<String> mSectionIds = new ArrayList<>();
    /**
     * Sections a sample may show, taken from the store description; for a full book it stays empty
     * and is never consulted.
     */
    private final ArrayList<String> mSampleSectionIds = new ArrayList<>();
    /**
     * Label of each section from its first contents entry, shown in place of the "n / total"
     * counter.
     */
    private final Map<String, String> mSectionLabels = new HashMap<>();
    /**
     * Paragraph to scroll to once the page that is still loading has finished; onPageFinished uses
     * it and clears it.
     */
    private String mPendingParaId;

    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private TextView mSectionLabel;
    private Button mPrevButton;
    private Button mNextButton;
    private View mEndOfSampleView;

    private SessionUtility prefs;
    private ApplicationLevel mApp;
    /**
     * Set once the contents have loaded; saveLastReadLocation does nothing before that, so no
     * location is saved for a book that never opened.
     */
    private boolean isTocLoaded = false;
    /**
     * Pairs the analytics read-session calls: a session is started at most once, by onResume or
     * onTocLoaded, and onPause stops it.
     */
    private boolean isAnalyticsSessionStarted = false;
    /**
     * The one section load in flight; starting a new one cancels it.
     */
    private SectionLoaderTask mSectionLoaderTask;
    private LoadSampleMetaTask mLoadSampleMetaTask;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        prefs = SessionUtility.getInstance(this);
        if (prefs.isCountryCodeRequired()) {
            mCountryCode = prefs.getCountryCode();
        }

        // Keeps the screen on while reading, and FLAG_SECURE keeps the page out of screenshots and
        // screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_reflow_reader);

        // Without extras, the book is treated as an online full book with an empty id and title.
        Bundle bookInfo = getIntent().getExtras();
        if (bookInfo != null) {
            mBookIdExist = bookInfo.getString("BOOK_ID_EXIST", "");
            mBookTitle = bookInfo.getString("BOOK_TITLE", "");
            mBookWebUrl = bookInfo.getString("BOOK_WEB_URL", "");
            isDownloaded = bookInfo.getBoolean("BOOK_DOWNLOAD_FLAG", false);
            isSample = bookInfo.getBoolean("IS_SAMPLE", false);
        } else {
            isDownloaded = false;
            isSample = false;
        }
        if (mBookTitle == null) mBookTitle = "";
        // A sample is always read from the server, even when a downloaded flag was passed.
        if (isSample) {
            isDownloaded = false;
        }
        // Cleared so previous/next stay disabled and nothing is saved until a section opens.
        currentSectionId = "";

        if (isDownloaded) {
            mBookPath = Utility.getDownloadedBookPath(this, mBookIdExist);
        }

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(mBookTitle);
        }

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mWebView = findViewById(R.id.reader_webview);
        mProgressBar = findViewById(R.id.reader_progress_bar);
        mSectionLabel = findViewById(R.id.section_label);
        mPrevButton = findViewById(R.id.prev_section_button);
        mNextButton = findViewById(R.id.next_section_button);
        mEndOfSampleView = findViewById(R.id.end_of_sample_container);
        // Stays hidden until a sample reaches a section outside its ids.
        mEndOfSampleView.setVisibility(View.GONE);
        setUpDrawer();

        mPrevButton.setOnClickListener(v -> moveBy(-1));
        mNextButton.setOnClickListener(v -> moveBy(1));
        // With no section open yet, the index is -1, so both buttons start disabled.
        updateNavigation();

        WebSettings settings = mWebView.getSettings();
        // JavaScript is needed by scrollToPara, which scrolls through a javascript: URL.
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links inside the book never leave the reader.
                return true;
            }

            // Older WebViews call this string form; both forms go through loadResource and fall
            // back to normal loading when it returns null.
            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = loadResource(url);
                return response != null ? response : super.shouldInterceptRequest(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse response = loadResource(request.getUrl().toString());
                return response != null ? response : super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // hideTocPanelAndMoveToPara reads the visible progress bar as the sign that a page
                // is still loading.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
                // A paragraph chosen while this page was loading is scrolled to only now, once its
                // elements exist.
                if (mPendingParaId != null) {
                    scrollToPara(mPendingParaId);
                    mPendingParaId = null;
                }
            }
        });

        // A sample needs its sample section ids before the contents show which entries are
        // locked, so the contents fragment is added after they arrive.
        if (isSample) {
            mLoadSampleMetaTask = new LoadSampleMetaTask();
            mLoadSampleMetaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            addTocFragment();
        }

        // Logs one start event each time the reader is created.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "reflow reader");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    /**
     * Adds the contents fragment only when the container has none, so a recreated activity that
     * kept its fragment gets no second one; commitAllowingStateLoss lets the call from
     * LoadSampleMetaTask go through even after state was saved.
     */
    private void addTocFragment() {
        if (getSupportFragmentManager().findFragmentById(R.id.toc_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.toc_container, new ReflowReaderTocFragment())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Samples are not counted, and an empty title waits for onTocLoaded, which may take the
        // title from the book's metadata.
        if (!isSample && !isAnalyticsSessionStarted && !mBookTitle.isEmpty()) {
            isAnalyticsSessionStarted = true;
            prefs.startReadAnalyticsSession(mBookIdExist, mBookTitle);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isAnalyticsSessionStarted) {
            isAnalyticsSessionStarted = false;
            prefs.stopReadAnalyticsSession(mBookIdExist, mBookTitle);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves each time the reader leaves the screen, not only when it closes.
        saveLastReadLocation();
    }

    @Override
    public void onDestroy() {
        // After cancel, AsyncTask skips onPostExecute, so a pending load cannot touch the views
        // after they are destroyed.
        if (mSectionLoaderTask != null) {
            mSectionLoaderTask.cancel(true);
        }
        if (mLoadSampleMetaTask != null) {
            mLoadSampleMetaTask.cancel(true);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (isFinishing()) {
            // The contents adapter of every reader reads these flags, so a closed sample must not
            // leave its flag set.
            isSample = false;
        }
        // Only a finishing reader releases the shared decrypt instance; a reader recreated after a
        // configuration change does not release it.
        if (isFinishing() && mBookDecryptManager != null) {
            mBookDecryptManager = null;
            BookDecryptManager.destroyInstance(this);
        }
        // The WebView is destroyed last, after the tasks that could load into it are cancelled.
        mWebView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open contents drawer and goes no further.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }
        // When the reader is the only screen left, back opens the store page for a sample or the
        // My eBooks tab otherwise, so the app does not just close.
        if (Utility.isLastActivityInStack(this)) {
            if (isSample) {
                Intent launcher = new Intent(this, StoreBookDetailActivity.class);
                launcher.putExtra("BOOK_WEB_URL", mBookWebUrl);
                startActivity(launcher);
            } else {
                Intent launcher = new Intent(this, HomeScreenActivity.class);
                launcher.putExtra("GO_TO_TAB", "My eBooks");
                startActivity(launcher);
            }
        }
        super.onBackPressed();
    }

    private void setUpDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Posted so that syncState runs after layout; the contents icon is set after it because
        // syncState sets the toolbar's navigation icon to the toggle's own.
        mDrawerLayout.post(() -> {
            mDrawerToggle.syncState();
            mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_toc_gray));
        });
    }

    // ----------------------------------------------------------------------------------------
    // Called by ReflowReaderTocFragment
    // ----------------------------------------------------------------------------------------

    /**
     * Opens the downloaded book and returns its contents as a JSON array. The title and the
     * section order are read from the book's metadata. Runs on the fragment's background thread.
     */
    public String getOfflineToc() {
        // Any failure is only logged: the contents read before it are returned, possibly empty,
        // and mSectionIds may stay empty, in which case setTocData takes the order from the
        // contents.
        String toc = "";
        try {
            // Creates or reuses the shared decrypt instance, which loadResource and
            // SectionLoaderTask then use.
            mBookDecryptManager = BookDecryptManager.getInstance(this, mBookIdExist, mBookPath);
            toc = mBookDecryptManager.getToc();

            JSONObject metaObject = new JSONObject(mBookDecryptManager.getMeta());
            JSONObject resource = metaObject.getJSONObject("galridex:resource");
            String title = resource.optString("galridex:title", "");
            if (!title.isEmpty()) {
                mBookTitle = title;
            }
            JSONArray docs = resource.getJSONObject("galridex:documents").getJSONArray("galridex:document");
            // Locked because this runs on the fragment's background thread while the main thread
            // reads the list.
            synchronized (mSectionIds) {
                mSectionIds.clear();
                for (int i = 0; i < docs.length(); i++) {
                    // Ids are trimmed so they match the trimmed ids coming from the contents and
                    // from handleTocItemClick.
                    mSectionIds.add(docs.getJSONObject(i).getString("id").trim());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toc;
    }

    /**
     * Top-level contents entries as "id#label". They name the sections; when the book's metadata
     * gave no section order, their order is the reading order.
     */
    public void setTocData(ArrayList<String> tocData) {
        // Decided once before the loop: when the metadata already gave the order, contents entries
        // only add labels.
        boolean useAsOrder = mSectionIds.isEmpty();
        for (String entry : tocData) {
            int hash = entry.indexOf('#');
            String id = hash >= 0 ? entry.substring(0, hash) : entry;
            String label = hash >= 0 ? entry.substring(hash + 1) : "";
            // Example: the entry "s3-p12#Chapter 3" gives id "s3-p12", label "Chapter 3" and
            // section "s3"; an entry without '#' gets an empty label.
            String sectionId = id.split("-")[0].trim();
            // The first entry of a section supplies its label, so later paragraph entries of the
            // same section do not overwrite it.
            if (!mSectionLabels.containsKey(sectionId)) {
                mSectionLabels.put(sectionId, label);
            }
            // Duplicates are skipped, so a section with several paragraph entries is added once,
            // at its first position.
            if (useAsOrder && !mSectionIds.contains(sectionId)) {
                mSectionIds.add(sectionId);
            }
        }
    }

    /**
     * Opens the book at the last read section (saved on this device first, then on the server),
     * or at its first section.
     */
    public void onTocLoaded() {
        isTocLoaded = true;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mBookTitle);
        }
        if (!isSample && !isAnalyticsSessionStarted && !mBookTitle.isEmpty()) {
            isAnalyticsSessionStarted = true;
            prefs.startReadAnalyticsSession(mBookIdExist, mBookTitle);
        }
        // With no section order nothing can be opened, so the reader shows only the error message.
        if (mSectionIds.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            return;
        }

        String startSection = null;
        if (!isSample) {
            try {
                // The location saved on this device wins; the server's copy is tried only when the
                // local one names no known section, and a location naming no section of this book
                // is ignored.
                String lastRead = prefs.getLastReadLocationOffLine(mBookIdExist);
                if (!mSectionIds.contains(lastRead)) {
                    lastRead = prefs.getLastReadLocationOnLine(mBookIdExist);
                }
                if (mSectionIds.contains(lastRead)) {
                    startSection = lastRead;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A sample opens at its first section, in reading order, that belongs to the sample.
            for (String id : mSectionIds) {
                if (hasSectionId(id)) {
                    startSection = id;
                    break;
                }
            }
        }
        // Example: with order [a, b, c] and no usable saved location, the reader opens at a; a
        // sample whose ids match none of the order also opens a, which then shows the
        // end-of-sample offer.
        if (startSection == null) {
            startSection = mSectionIds.get(0);
        }
        handleTocItemClick(startSection);
    }

    public void hideTocPanel() {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Opens a section. In a sample, a section outside the sample shows the end of the sample.
     */
    public void handleTocItemClick(String sectionId) {
        if (sectionId == null || sectionId.isEmpty()) {
            return;
        }
        // Trimmed before it is stored, so moveBy and updateNavigation find it in mSectionIds.
        sectionId = sectionId.trim();
        currentSectionId = sectionId;
        // FixedFormatTocAdapter keeps its own static copy, which is set to the same id.
        FixedFormatTocAdapter.currentSectionId = sectionId;
        // The navigation and label change before the load, so they already show the new section
        // even if the load fails.
        updateNavigation();

        // A locked section still becomes currentSectionId, so previous/next keep moving from it.
        if (isSample && !hasSectionId(sectionId)) {
            showEndOfSample();
            return;
        }
        mEndOfSampleView.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);

        // Cancelling the older load keeps a slow earlier section from replacing this one when it
        // finishes.
        if (mSectionLoaderTask != null) {
            mSectionLoaderTask.cancel(true);
        }
        mSectionLoaderTask = new SectionLoaderTask();
        mSectionLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sectionId);
    }

    /**
     * Closes the contents and scrolls the open section to a paragraph; "no" only closes.
     */
    public void hideTocPanelAndMoveToPara(String paraId) {
        hideTocPanel();
        // "no" marks a contents entry that has no paragraph.
        if (paraId != null && !paraId.equals("no") && !paraId.isEmpty()) {
            // While a page is loading, the scroll waits for onPageFinished, because the element
            // does not exist yet.
            if (mProgressBar.getVisibility() == View.VISIBLE) {
                mPendingParaId = paraId;
            } else {
                scrollToPara(paraId);
            }
        }
    }

    public boolean hasSectionId(String sectionId) {
        return mSampleSectionIds.contains(sectionId);
    }

    // ----------------------------------------------------------------------------------------
    // Reading
    // ----------------------------------------------------------------------------------------

    private void scrollToPara(String paraId) {
        // Both ids are quoted as JSON strings, which makes them valid JavaScript string literals;
        // example: para "p4" in section "s2" is looked up as "p4", then as "s2-p4", and nothing
        // happens when neither exists.
        String para = JSONObject.quote(paraId);
        String full = JSONObject.quote(currentSectionId + "-" + paraId);
        mWebView.loadUrl("javascript:(function(){var e=document.getElementById(" + para + ")||document.getElementById(" + full
                + ");if(e){e.scrollIntoView();}})();");
    }

    private void moveBy(int step) {
        // Example: with order [a, b, c] at b, step -1 opens a and step 1 opens c; at c, step 1
        // does nothing, and a section missing from the order (index -1) moves nowhere.
        int index = mSectionIds.indexOf(currentSectionId);
        int target = index + step;
        if (index < 0 || target < 0 || target >= mSectionIds.size()) {
            return;
        }
        handleTocItemClick(mSectionIds.get(target));
    }

    private void updateNavigation() {
        int index = mSectionIds.indexOf(currentSectionId);
        // Example: with three sections, index 0 disables only previous, index 2 disables only
        // next, and -1 disables both.
        mPrevButton.setEnabled(index > 0);
        mNextButton.setEnabled(index >= 0 && index < mSectionIds.size() - 1);
        String label = mSectionLabels.get(currentSectionId);
        if (label != null && !label.isEmpty()) {
            mSectionLabel.setText(label);
        } else if (index >= 0) {
            mSectionLabel.setText((index + 1) + " / " + mSectionIds.size());
        } else {
            mSectionLabel.setText("");
        }
    }

    private void showEndOfSample() {
        mWebView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mEndOfSampleView.setVisibility(View.VISIBLE);
        // If the store description has not arrived, only the bare container is shown.
        if (mBook == null) {
            return;
        }
        String currencySymbol = prefs.getCurrencySymbol();
        if (currencySymbol.isEmpty()) {
            currencySymbol = getString(R.string.currency_symbol);
        }
        ImageView cover = mEndOfSampleView.findViewById(R.id.sample_cover);
        TextView mrp = mEndOfSampleView.findViewById(R.id.sample_mrp);
        TextView discount = mEndOfSampleView.findViewById(R.id.sample_discount);
        Button buyButton = mEndOfSampleView.findViewById(R.id.sample_buy_button);
        GlideApp.with(this).load(mBook.getThumbnailUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(cover);
        // A missing or unparsable discount counts as none, which also hides the struck-through
        // list price.
        double discountValue = 0;
        try {
            discountValue = Double.parseDouble(mBook.getDiscount());
        } catch (Exception e) {
            discountValue = 0;
        }
        if (discountValue > 0) {
            mrp.setText(currencySymbol + mBook.getMrp());
            mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // The discount is rounded to a whole percent: 12.5 shows " (13 % OFF)".
            discount.setText(" (" + Math.round(discountValue) + " % OFF)");
        } else {
            mrp.setText("");
            discount.setText("");
        }
        buyButton.setText(getString(R.string.buy_button_lable, currencySymbol, mBook.getPrice()));
        buyButton.setOnClickListener(v -> ShoppingCartUtil.addProductToCart(mBook, ReflowReaderActivity.this, true));
    }

    /**
     * Resources of a downloaded book come from the encrypted book, except videos.
     */
    private WebResourceResponse loadResource(String url) {
        // Returning null lets the WebView load the request itself; that is what happens for online
        // books, before the decrypt instance exists, for URLs containing "video" and for inline
        // data URLs.
        if (!isDownloaded || mBookDecryptManager == null || url.contains("video") || url.startsWith("data:")) {
            return null;
        }
        try {
            // On an error this returns null, so the WebView tries its own loading instead of
            // losing the page.
            return mBookDecryptManager.getAsset(url);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String prepareHtml(String html) {
        if (isDownloaded) {
            // In a downloaded section, "../assets" and "../styles" both become READER_BASE_URL
            // plus "assets", which loadResource then serves from the book; example:
            // "../assets/img/a.png" becomes the base URL plus "assets/img/a.png".
            html = html.replaceAll("[.][.]/assets", READER_BASE_URL + "assets");
            html = html.replaceAll("[.][.]/styles", READER_BASE_URL + "assets");
        } else {
            // Online sections get per-book server paths: assets under books/<id>/mob/assets and
            // styles under books/<id>/styles.
            html = html.replaceAll("[.][.]/assets", READER_BASE_URL + "books/" + mBookIdExist + "/mob/assets");
            html = html.replaceAll("[.][.]/styles", READER_BASE_URL + "books/" + mBookIdExist + "/styles");
        }
        // The viewport tag fits the page to the screen width; it goes just before </head>, or at
        // the very start when the section has no head.
        String viewport = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>";
        if (html.contains("</head>")) {
            html = html.replace("</head>", viewport + "</head>");
        } else {
            html = viewport + html;
        }
        return html;
    }

    private void saveLastReadLocation() {
        // Nothing is saved for samples, for books whose contents never loaded or when no section
        // is open.
        if (isSample || !isTocLoaded || currentSectionId.isEmpty()) {
            return;
        }
        // Copied into final locals because the background task runs later, after the fields may
        // have changed.
        final String sectionId = currentSectionId;
        try {
            prefs.saveLastReadLoacationOffLineJson(mBookIdExist, sectionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The local copy is always written; the server copy is sent only when online, and a
        // failure there is only logged.
        if (Utility.isInternetConnected(this)) {
            final String bookId = mBookIdExist;
            final String userId = mApp.getUserId_2();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Map<String, String> map = new HashMap<>();
                    map.put("sectionId", sectionId);
                    try {
                        ApiClient.doPostRequest("users/" + userId + "/books/" + bookId + "/lastreadlocation/update", map);
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }
    }

    // ----------------------------------------------------------------------------------------
    // Tasks
    // ----------------------------------------------------------------------------------------

    /**
     * Loads the HTML of one section: from the downloaded book, or from books/{book}/{section}
     * (free/books/... for a sample), whose reply carries it in "content".
     */
    private class SectionLoaderTask extends AsyncTask<String, Void, String> {

        /**
         * Filled in doInBackground and read in onPostExecute; the outcome travels as "true",
         * "false" or the auth message.
         */
        private String html = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            if (isDownloaded) {
                try {
                    // Created here when getOfflineToc has not yet run, so the section can still be
                    // decrypted.
                    if (mBookDecryptManager == null) {
                        mBookDecryptManager = BookDecryptManager.getInstance(ReflowReaderActivity.this, mBookIdExist, mBookPath);
                    }
                    html = mBookDecryptManager.getSection(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A missing or empty section counts as a failure.
                if (html == null || html.isEmpty()) {
                    return "false";
                }
                html = prepareHtml(html);
                return "true";
            }

            // Starts with a non-200 status, so a request that throws ends as "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                String path = (isSample ? "free/books/" : "books/") + mBookIdExist + "/" + params[0];
                response = ApiClient.doGetRequest(path, new HashMap<String, String>());
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() != 200) {
                return "false";
            }
            String result = response.getResponse();
            // This exact reply means the session is no longer valid; onPostExecute then opens the
            // login screen and closes the reader.
            if (result.trim().equals("Auth token do not match")) {
                return "Auth token do not match";
            }
            try {
                // The reply must be a JSON object whose "content" string is the section HTML;
                // anything else fails.
                html = prepareHtml(new JSONObject(result).getString("content"));
                return "true";
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A reader that is finishing ignores late results.
            if (isFinishing()) return;
            if (result.equals("Auth token do not match")) {
                Utility.startLoginActivity(ReflowReaderActivity.this);
                finish();
            } else if (result.equals("true")) {
                // The fixed base URL lets the rewritten asset URLs resolve and, for downloaded
                // books, reach loadResource; the progress bar stays visible until onPageFinished.
                mWebView.loadDataWithBaseURL(READER_BASE_URL, html, "text/html", "UTF-8", null);
            } else {
                // On failure, the progress bar is hidden here, because no page will finish
                // loading.
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(ReflowReaderActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A sample's store description: the book, for the closing offer, and its sample section ids.
     */
    private class LoadSampleMetaTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params = new HashMap<>();
            params.put("detailed", "true");
            if (mCountryCode != null) {
                params.put("country", mCountryCode);
            }
            try {
                // The book's web URL is URL-encoded into the request path.
                response = ApiClient.doGetRequest("books/description/" + URLEncoder.encode(mBookWebUrl, "UTF-8"), params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() != 200) {
                return "false";
            }
            try {
                // The first element of "data" is the book; both its record and its
                // "sampleSectionIds" array must parse, or the sample does not open.
                JSONObject bookObject = new JSONObject(response.getResponse()).getJSONArray("data").getJSONObject(0);
                mBook = Utility.parseProductResponse(bookObject, "eBooks", mCountryCode);
                JSONArray sampleIds = bookObject.getJSONArray("sampleSectionIds");
                synchronized (mSampleSectionIds) {
                    mSampleSectionIds.clear();
                    for (int i = 0; i < sampleIds.length(); i++) {
                        mSampleSectionIds.add(sampleIds.getString(i).trim());
                    }
                }
                return "true";
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isFinishing()) return;
            // On failure no contents fragment is added, so the sample shows only the message.
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                addTocFragment();
            } else {
                Toast.makeText(ReflowReaderActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
