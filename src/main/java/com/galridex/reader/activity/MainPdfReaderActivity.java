/*
 * Opens a downloaded encrypted book, decrypts it through PdfFileDecryptManager and shows it in a
 * PDFView with horizontal page snapping, a seek bar, a page counter and a toolbar that slides in
 * and out. onCreate resolves the book path and id from intent extras or from a VIEW intent's data
 * string. getOfflineToc then fills mSectionIds, one section id per page index, plus the title and
 * the decrypted file path. onTocLoaded either fetches server bookmarks first or goes straight to
 * onAnnotationLoaded, which opens the PDF at the last read page. Bookmarks live in mBookMarks
 * keyed by section id, using MainPdfReaderTocAdapter.currentSectionId as the current section.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.MainPdfReaderTocAdapter;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.PdfFileDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPdfReaderActivity extends AppCompatActivity {
    private static final String TAG = "MainPdfReaderActivity";
    /**
     * Static, so the manager set in getOfflineToc outlives one activity instance;
     * onAnnotationLoaded asks it for the PDF password, so getOfflineToc must have run before the
     * book is opened.
     */
    private static PdfFileDecryptManager mBookDecryptManager;
    private PDFView pdfView;
    private ProgressBar mProgressBar;
    private boolean isAnalyticsSessionStarted = false;
    private AppCompatSeekBar mSeekBar;
    /**
     * Static and public; true means the toolbar and seek bar are on screen. It is flipped by
     * toggleActionBar, hideTocPanel and mHideRunnable, and hide/show are called to match it.
     */
    public static boolean sIsFullScreen = true;
    private String mBookPath = "";
    private String mBookTitle = "";
    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private RelativeLayout mSeekBarContainer;
    private LinearLayout mToolBarContainer;
    private TextView mPageNumberView;
    SessionUtility prefs;
    private MenuItem mBookMarkMenuItem;
    /**
     * Decided once in onCreate from connectivity. When false no menu is inflated, bookmarks are
     * never fetched and show() skips the bookmark icon, so mBookMarkMenuItem stays null.
     */
    private boolean IsSupportBookmark = true;
    private ImageView mBookMarkImage;
    /**
     * True from onSaveInstanceState until the next onResume; onStop reads it to keep the decrypt
     * manager alive when the stop follows a state save.
     */
    private boolean destroyFlag = false;
    /**
     * Section ids in page order, so list index i is PDF page i; page numbers and section ids are
     * converted by index in onStop, goToPage and getCurrentIndexById.
     */
    private ArrayList<String> mSectionIds = new ArrayList<>();
    private String mBookIdExist;
    private String mBookWebUrl;
    ApplicationLevel mApp;
    /**
     * Keyed by section id, so a section holds at most one bookmark; null until filled by
     * LoadBookMarkData or by an AnnotationsActivity result.
     */
    private Map<String, BookmarkEntity> mBookMarks;
    private AddBookMark mAddBookMark;
    private RemoveBookMark mRemoveBookMark;
    private RelativeLayout mWrapper;

    /**
     * Decrypted PDF path from the decrypt manager; it stays empty if getOfflineToc fails early,
     * and onAnnotationLoaded then shows an error instead of loading.
     */
    private String mFinalBookPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GalridexLogger.info(TAG, "getOfflineToc onCreate ");

        mApp = ApplicationLevel.getInstance();

        // Restores the URL saved in onSaveInstanceState; the extras read below overwrite it when
        // present.
        if (savedInstanceState != null) {
            mBookWebUrl = savedInstanceState.getString("bookWebUrl");
        }

        // To make screen on while using app
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // To block screenshots and screen recording
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // To set full screen / hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main_pdf_reader);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Bookmarks are read from and written to the server, so the whole bookmark feature is
        // switched on or off by connectivity at creation time.
        IsSupportBookmark = Utility.isInternetConnected(this);

        prefs = SessionUtility.getInstance(this);
        Bundle data = this.getIntent().getExtras();
        if (data != null && !Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            mBookIdExist = data.getString("BOOK_ID_EXIST");
            mBookTitle = data.getString("BOOK_TITLE");
            mBookWebUrl = data.getString("BOOK_WEB_URL");

            // The book file is <downloads base>/<user id>/<book id>.spk; for example user "u1" and
            // book "b7" give ".../u1/b7.spk".
            String filePath = prefs.getDownloadedBooksBasePath("") + File.separator + mApp.getUserId_2() + File.separator + mBookIdExist + ".spk";
            mBookPath = filePath;
        } else {

            String action = getIntent().getAction();
            String dataString = getIntent().getDataString();

            // Launched by a VIEW intent with a data string. A name not ending in ".spk" is reduced
            // to its last path segment and resolved through Utility.getBookPathFromDownloadManager
            // before the checks below.
            if (Intent.ACTION_VIEW.equals(action) && dataString != null && dataString.length() > 0) {
                mBookTitle = "";
                if (!dataString.endsWith(".spk")) {
                    String _tempFile = dataString.substring(dataString.lastIndexOf("/") + 1);
                    String filePath = Utility.getBookPathFromDownloadManager(this, _tempFile);
                    dataString = filePath;
                    mBookPath = filePath;
                }
                if (dataString.startsWith("file://")) {
                   mBookPath = dataString.replace("file://", "");
                } else {
                    mBookPath = dataString;
                }
                // The file is accepted only for a logged-in user whose id appears in the path; the
                // book id is the last segment without ".spk", so ".../u1/b7.spk" gives "b7".
                // Otherwise the id is blanked, an error toast is shown and the activity finishes.
                if (prefs.isLoggedIn() && mBookPath.contains(mApp.getUserId_2())) {
                    mBookIdExist = dataString.substring(dataString.lastIndexOf("/") + 1, dataString.length()).replace(".spk", "");
                    // Writes the resolved id back into the intent under the same key the extras
                    // branch reads.
                    getIntent().putExtra("BOOK_ID_EXIST", mBookIdExist);
                } else {
                    mBookIdExist = "";
                    getIntent().putExtra("BOOK_ID_EXIST", mBookIdExist);
                    Toast.makeText(MainPdfReaderActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    // finish() only schedules the close, so the rest of onCreate still runs and
                    // sets up the views.
                    MainPdfReaderActivity.this.finish();
                }
            }

        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(mBookTitle);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_toc_gray));
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_pdf);
        mProgressBar = (ProgressBar) findViewById(R.id.pdf_reader_home_progress_bar);
        pdfView = (PDFView) findViewById(R.id.pdfView);
        mSeekBar = (AppCompatSeekBar) findViewById(R.id.pdf_reader_seek_bar);
        mSeekBarContainer = (RelativeLayout) findViewById(R.id.seek_bar_container);
        mToolBarContainer = (LinearLayout) findViewById(R.id.toolbar_container);
        mBookMarkImage = (ImageView) findViewById(R.id.bookmark_image);
        mPageNumberView = (TextView) findViewById(R.id.pageNumber);
        // Kept hidden until show() finishes its seek bar animation.
        mPageNumberView.setVisibility(View.INVISIBLE);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user refresh the label live; programmatic setProgress calls
                // come from page changes, which update the label themselves.
                if (fromUser) {
                    updatePageNumView(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The PDF jumps only when the drag ends, not on every intermediate step.
                goToPage(seekBar.getProgress());
            }
        });
        setUpDrawer();


        // Logs a LEVEL_START analytics event named for this reader each time the activity is
        // created.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "main pdf reader");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tells onStop that state was saved so it keeps the decrypt manager; onResume clears the
        // flag.
        destroyFlag = true;
        outState.putString("bookWebUrl", mBookWebUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
        destroyFlag = false;

        // A read session is started at most once per resume and only with a known title. For VIEW
        // launches the title is empty here, so onAnnotationLoaded starts the session after reading
        // the title from the book metadata.
        if (mBookTitle != null) {
            if (!isAnalyticsSessionStarted && !mBookTitle.isEmpty()) {
                isAnalyticsSessionStarted = true;
                prefs.startReadAnalyticsSession(mBookIdExist, mBookTitle);
            }
        }
    }



    @Override
    protected void onPause() {
        super.onPause();

        // Stops the session started in onResume or onAnnotationLoaded and resets the flag so the
        // next resume can start a new one.
        if(isAnalyticsSessionStarted) {
            isAnalyticsSessionStarted = false;
            prefs.stopReadAnalyticsSession(mBookIdExist, mBookTitle);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (pdfView != null) {
            // The current page index picks the section from mSectionIds. The server is told only
            // when online, while the local last-read record below is saved whenever sections are
            // loaded.
            if (Utility.isInternetConnected(this) && mSectionIds.size() > 0) {
                String sectionId = mSectionIds.get(pdfView.getCurrentPage());
                updateInBackground(sectionId, mBookIdExist,
                        mApp.getUserId_2());
            }
            try {

                if(mSectionIds.size() > 0) {
                    String sectionId = mSectionIds.get(pdfView.getCurrentPage());
                    prefs.saveLastReadLoacationOffLineJson(mBookIdExist, sectionId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

         // Wakes every thread waiting on this activity's monitor.
         synchronized (this) {

            this.notifyAll();
        }

        // The decrypt manager is released only on a stop that did not follow a state save; a
        // NullPointerException from the release is swallowed so the stop still completes.
        if(!destroyFlag) {
            try {
                PdfFileDecryptManager.destroyInstance(this);
            } catch (NullPointerException ex) {
                // Just intercept the exception
            }
        }
    }

    /**
     * Fire-and-forget POST to users/<user>/books/<book>/lastreadlocation/update with the section
     * id sent as a header; errors are only printed and nothing is reported back.
     */
    private void updateInBackground(String sectionId, String bookId, String userId) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                Map<String, String> headers = new HashMap<>();
                headers.put("sectionId", sectionId);

                try {
                    ApiClient.doPostRequest("users/" + userId + "/books/" +
                            bookId + "/lastreadlocation/update", headers);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    @Override
    public void onBackPressed() {
        // When this reader is the only activity left in the task, the home screen is opened on the
        // "My eBooks" tab before the reader closes.
        if (Utility.isLastActivityInStack(this)) {
            Intent myIntent = new Intent(this, HomeScreenActivity.class);
            myIntent.putExtra("GO_TO_TAB", "My eBooks");
            startActivity(myIntent);
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without bookmark support no menu is inflated, so neither the bookmark nor the
        // annotations item is ever shown.
        if (IsSupportBookmark) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.fixed_format_reader, menu);
            mBookMarkMenuItem = menu.findItem(R.id.reader_bookmark);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The bookmark image's visibility is the toggle state: visible means the current section
        // is bookmarked. The image and icon change at once, while mBookMarks changes only when the
        // server call returns 200.
        if (id == R.id.reader_bookmark) {
            // bookmark showing
            if (mBookMarkImage.getVisibility() == View.VISIBLE) {
                removeBookMark();
                mBookMarkImage.setVisibility(View.GONE);
                mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);

            } else {
                addBookMark();
                mBookMarkImage.setVisibility(View.VISIBLE);
                mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark);

            }
            return true;
        } else if (id == R.id.reader_annotations) {
            // The annotations screen receives a copied list of bookmarks under request code 1; its
            // reply is handled in onActivityResult.
            if (mBookMarks != null && mBookMarks.size() > 0) {
                Intent myIntent = new Intent(this, AnnotationsActivity.class);
                myIntent.putExtra("ITEM_TITLE", mBookTitle);
                myIntent.putExtra("BOOKMARKS_LIST", new ArrayList<>(mBookMarks.values()));
                startActivityForResult(myIntent, 1);
            } else {
                Toast.makeText(this, getString(R.string.no_bookmark_msg), Toast.LENGTH_LONG).show();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Branches on result code 1, not the request code. The reply either replaces the bookmark
        // map and refreshes the image for the current section, or names a section to jump to.
        if (resultCode == 1) {
            if (data.hasExtra("REFRESH_BOOKMARK_LIST")) {
                ArrayList<BookmarkEntity> bookMarkEntities = (ArrayList<BookmarkEntity>) data.getSerializableExtra("REFRESH_BOOKMARK_LIST");
                if (mBookMarks == null)
                    mBookMarks = new HashMap<>();
                else
                    mBookMarks.clear();
                // Entries are keyed by section id, so of two entries for one section the later one
                // wins.
                for (BookmarkEntity ent : bookMarkEntities) {

                    mBookMarks.put(ent.getSectionId(), ent);
                }
                handleBookMark(MainPdfReaderTocAdapter.currentSectionId);
            } else if (data.hasExtra("GO_TO_PAGE")) {
                String sectionId = data.getStringExtra("GO_TO_PAGE");
                goToPageBySectionId(sectionId);
            }
        }
    }

    /**
     * Wires the drawer to the toolbar so its navigation icon opens the TOC drawer; opening or
     * closing the drawer rebuilds the options menu.
     */
    private void setUpDrawer() {

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                    /* host Activity */
                mDrawerLayout,           /* DrawerLayout object */
                mToolbar,                  /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,    /* "open drawer" description */
                R.string.drawer_close    /* "close drawer" description */
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                supportInvalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar from alpha 1 with the drawer closed to 0.5 fully open; a
                // half-open drawer (offset 0.5) gives 0.75.
                mToolbar.setAlpha(1 - slideOffset / 2);
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Posted so syncState runs after the drawer layout is attached; the icon set afterwards
        // replaces the toggle's default icon with the TOC icon.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
                mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_toc_gray));
            }
        });
    }

    /**
     * Returns the decrypted TOC string and, as side effects, sets mBookTitle, appends section ids
     * and sets mFinalBookPath. Any exception stops at the step that threw, so the TOC can come
     * back while sections or path remain unset. Ids are appended, so a second call duplicates
     * them.
     */
    public String getOfflineToc() {

        mBookDecryptManager = PdfFileDecryptManager.getInstance(this, mBookIdExist, mBookPath);
        String docsList = "";
        try {
            docsList = mBookDecryptManager.getToc();

            // The metadata JSON nests galridex:resource, holding galridex:title and galridex:documents,
            // whose galridex:document array lists one object with an id per section; ids are trimmed
            // before storing.
            JSONObject metaObject = new JSONObject(mBookDecryptManager.getMeta());
            JSONObject galridexResource = metaObject.getJSONObject("galridex:resource");
            mBookTitle = galridexResource.getString("galridex:title");
            JSONObject galridexDocuments = galridexResource.getJSONObject("galridex:documents");
            JSONArray docsJsonArray = galridexDocuments.getJSONArray("galridex:document");
            for (int j = 0; j < docsJsonArray.length(); j++) {
                mSectionIds.add(docsJsonArray.getJSONObject(j).getString("id").trim());
            }  
            
            mFinalBookPath = mBookDecryptManager.getBookPath();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return docsList;
    }

    /**
     * Online, bookmarks are fetched first and LoadBookMarkData then calls onAnnotationLoaded;
     * offline, the book opens right away.
     */
    public void onTocLoaded() {
        if (IsSupportBookmark) {
            loadBookMarkdata();
        } else {
            onAnnotationLoaded();
        }

    }

    public void onAnnotationLoaded() {
        GalridexLogger.info(TAG, "onTocLoaded init");

        if (getSupportActionBar() != null && !mBookTitle.isEmpty()) {
            getSupportActionBar().setTitle(mBookTitle);
            if (!isAnalyticsSessionStarted) {
                isAnalyticsSessionStarted = true;
                prefs.startReadAnalyticsSession(mBookIdExist, mBookTitle);
            }
        }

        // Range 0..N-1 so seek position equals page index; 12 sections give a maximum of 11.
        mSeekBar.setMax(mSectionIds.size() - 1);
        int lastReadPage = -1;

        try {
            // The locally saved last-read section is mapped to its page index; an unknown id gives
            // -1, which becomes page 0. If the JSON read throws, the value stays -1.
            lastReadPage = getCurrentIndexById(prefs.getLastReadLocationOffLine(mBookIdExist));

            if(lastReadPage == -1) lastReadPage = 0;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            GalridexLogger.info(TAG, "onTocLoaded MuPDFCore init");

            // Without a decrypted file path an error toast is shown and loading stops, leaving the
            // progress bar visible.
            if(mFinalBookPath.equals("")){
                Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                return;
            }
            if (pdfView != null) {
                GalridexLogger.info(TAG, "onTocLoaded mCore.needsPassword() init");

                // Opens the decrypted file with this book's password from the decrypt manager,
                // using horizontal snapping pages and starting at lastReadPage.
                pdfView.fromFile(new File(mFinalBookPath))
                        .password(mBookDecryptManager.getPdfKey(mBookIdExist))
                        .enableSwipe(true)
                        .swipeHorizontal(true)
                        .enableDoubletap(true)
                        .swipeHorizontal(true)
                        .pageSnap(true)
                        .autoSpacing(true)
                        .pageFling(true)
                        .defaultPage(lastReadPage)
                        .enableDoubletap(true)
                        .onPageChange(new OnPageChangeListener() {
                            @Override
                            public void onPageChanged(int page, int pageCount) {
                                updatePageNumView(page);
                                // On each page change the seek bar maximum is set to the last
                                // page index and its position to the new page.
                                mSeekBar.setMax(pageCount - 1);
                                mSeekBar.setProgress(page);
                                if (page >= 0 && page < mSectionIds.size()) {
                                    MainPdfReaderTocAdapter.currentSectionId = mSectionIds.get(page);
                                    if (mBookMarks != null) {
                                        handleBookMark(MainPdfReaderTocAdapter.currentSectionId);
                                    }
                                }
                            }
                        })
                        .onTap(new OnTapListener() {
                            @Override
                            public boolean onTap(MotionEvent e) {
                                // A tap shows or hides the bars; returning false reports the tap
                                // as not consumed.
                                toggleActionBar();
                                return false;
                            }
                        })
                        .load();
                // Hides the bars 1.5 seconds after loading starts, through mHideRunnable.
                mProgressBar.setVisibility(View.GONE);
                mHideHandler.postDelayed(mHideRunnable, 1500);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Linear search over mSectionIds; returns -1 when the id is absent, which callers treat as
     * "not found".
     */
    private int getCurrentIndexById(String sectionId) {
        GalridexLogger.info(TAG, "getCurrentIndexById:" + sectionId);
        for (int i = 0; i < mSectionIds.size(); i++) {
            if (mSectionIds.get(i).equals(sectionId)) return i;
        }
        return -1;
    }

    private void goToPage(int position) {
        GalridexLogger.info(TAG, "goToPage:" + position);

        // Out-of-range positions are ignored. The shared current section is updated before the
        // animated jump so later bookmark calls act on the new page.
        if (position >= 0 && position < mSectionIds.size()) {
            mSeekBar.setProgress(position);

            MainPdfReaderTocAdapter.currentSectionId = mSectionIds.get(position);
            pdfView.jumpTo(position, true);
        }
    }

    public void goToPageBySectionId(String sectionId) {

        GalridexLogger.info(TAG, "goToPageBySectionId:"+sectionId);

        // Null or empty ids are ignored; a found id closes the drawer, hides the bars if shown and
        // jumps to that page.
        if (sectionId != null && !sectionId.equals("")) {
            int index = -1;

            if (mSectionIds != null && mSectionIds.size() > 0) {

                for (int i = 0; i < mSectionIds.size(); i++) {
                    if (sectionId.equals(mSectionIds.get(i))) {
                        index = i;
                        break;
                    }
                }
            }
            if (index >= 0) {
                hideTocPanel();
                goToPage(index);
            }
        }
    }

    private void updatePageNumView(int page) {
        if (pdfView == null) return;
        // Shows a 1-based page against the total, so page index 0 of 20 reads "1 / 20".
        mPageNumberView.setText(String.format("%d / %d", page + 1, pdfView.getPageCount()));
    }

    /**
     * Closes the TOC drawer and, if the bars are showing, hides them and updates the flag.
     */
    public void hideTocPanel() {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        if (sIsFullScreen) {
            sIsFullScreen = false;
            hide();
        }
    }

    public void toggleActionBar() {
        if (sIsFullScreen) {
            sIsFullScreen = false;
            hide();
        } else {
            sIsFullScreen = true;
            show();
        }
    }

    // Hides the UI ////////////////////////////////////////////////////////////////////////////////////////////////

    Handler mHideHandler = new Handler();
    // Hides the toolbar and seek bar shortly after the book is loaded
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();

            sIsFullScreen = false;
        }
    };

    /**
     * Does nothing without an action bar or when the toolbar is already hidden. The toolbar slides
     * up and the seek bar slides down by their own heights over 200 ms; both become INVISIBLE at
     * the end, which keeps their heights for show(). The page label hides as the slide starts.
     */
    public void hide() {
        if (getSupportActionBar() != null) {
            if (mToolBarContainer.getVisibility() == View.INVISIBLE) return;

            TranslateAnimation toolbarAniamtion = new TranslateAnimation(0, 0, 0, -mToolBarContainer.getHeight());
            toolbarAniamtion.setDuration(200);
            toolbarAniamtion.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mToolBarContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mToolBarContainer.startAnimation(toolbarAniamtion);

            TranslateAnimation seekAnimation = new TranslateAnimation(0, 0, 0, mSeekBarContainer.getHeight());
            seekAnimation.setDuration(200);
            seekAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mPageNumberView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSeekBarContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mSeekBarContainer.startAnimation(seekAnimation);
        }
    }

    /**
     * Refreshes the page label and seek position first, then slides the toolbar down and the seek
     * bar up from their heights over 200 ms. The page label appears once the seek bar is in place,
     * and the bookmark icon is set to match the bookmark image.
     */
    public void show() {
        if (getSupportActionBar() != null) {


            updatePageNumView(pdfView.getCurrentPage());
            mSeekBar.setProgress(pdfView.getCurrentPage());

            TranslateAnimation toolbarAniamtion = new TranslateAnimation(0, 0, -mToolBarContainer.getHeight(), 0);
            toolbarAniamtion.setDuration(200);
            toolbarAniamtion.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mToolBarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mToolBarContainer.startAnimation(toolbarAniamtion);

            TranslateAnimation seekAnimation = new TranslateAnimation(0, 0, mSeekBarContainer.getHeight(), 0);
            seekAnimation.setDuration(200);
            seekAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mSeekBarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPageNumberView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mSeekBarContainer.startAnimation(seekAnimation);
            if (IsSupportBookmark) {
                if (mBookMarkImage.getVisibility() == View.VISIBLE) {
                    mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark);
                } else {
                    mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
                }
            }
        }
    }
    //////////////////////////////////////////////////// BOOKMARKS /////////////////////////////////////

    public void handleBookMark(String sectionId) {
        // The bookmark image is visible exactly when the section id is a key in mBookMarks.
        if (mBookMarks == null)
            mBookMarkImage.setVisibility(View.GONE);

        if (mBookMarks.containsKey(sectionId)) {
            mBookMarkImage.setVisibility(View.VISIBLE);
        } else {
            mBookMarkImage.setVisibility(View.GONE);

        }
    }

    /**
     * Fetches bookmarks from activities/bookmarks/<book id>, sending limit 50 and skip 0 as
     * headers, and replaces the contents of mBookMarks with the result. It returns the strings
     * "true" or "false", and onPostExecute opens the book in either case.
     */
    private class LoadBookMarkData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {


            // Starts with NULL_STATUS_CODE so a request that throws falls through to "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> headers = new HashMap<>();
            headers.put("limit", "50");
            headers.put("skip", "0");
            try {
                response = ApiClient.doGetRequest("activities/bookmarks/"
                        + mBookIdExist, headers);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                String jsonData = response.getResponse();
                try {
                    JSONObject mainObject = new JSONObject(jsonData);
                    JSONArray bookmarkArray = mainObject.getJSONArray("data");
                    if (mBookMarks != null)
                        mBookMarks.clear();
                    else
                        mBookMarks = new HashMap<>();
                    // Server timestamps are parsed as UTC with a literal 'Z' and US locale so
                    // parsing is independent of the device settings.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    for (int i = 0; i < bookmarkArray.length(); i++) {
                        JSONObject anObjectBookMark = bookmarkArray.getJSONObject(i);
                        BookmarkEntity ent = new BookmarkEntity();
                        ent.setId(anObjectBookMark.getString("_id"));
                        ent.setSectionId(anObjectBookMark.getString("documentId"));
                        ent.setSelectedText(anObjectBookMark.getString("selected-text"));
                        ent.setCreatedDate(Utility.getTimeDifferenceFromDate(anObjectBookMark.getJSONObject("createdDate")
                                .getString("$date"), sdf));
                        // Keyed by documentId, which is the section id used everywhere else in
                        // this class.
                        mBookMarks.put(anObjectBookMark.getString("documentId"), ent);
                    }
                    return "true";

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (!s.equalsIgnoreCase("true") && mBookMarks == null) {
                mBookMarks = new HashMap<>();
            }
            onAnnotationLoaded();
        }
    }

    /**
     * Creates a bookmark for the current section on the server; the entity is returned only on
     * status 200, with the response body as its id, and onPostExecute then stores it in
     * mBookMarks.
     */
    private class AddBookMark extends AsyncTask<Void, Void, BookmarkEntity> {
        @Override
        protected BookmarkEntity doInBackground(Void... voids) {
            BookmarkEntity ent = new BookmarkEntity();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date();


            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> headers = new HashMap<>();
            JSONObject mainObject = new JSONObject();
            String selectedText;

            // Label uses the 1-based page, so section index 4 gives "page-5"; an unknown section
            // gives -1 + 1, "page-0".
            selectedText = "page-" + (getCurrentIndexById(MainPdfReaderTocAdapter.currentSectionId) + 1);

            try {
                mainObject.put("activity-type", "bookmark");
                mainObject.put("privacy-level", "private");
                mainObject.put("bookId", mBookIdExist);
                mainObject.put("documentId", MainPdfReaderTocAdapter.currentSectionId);
                mainObject.put("selected-text", selectedText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The whole activity JSON is sent as the activityData header of the POST to
            // activities/.
            headers.put("activityData", mainObject.toString());
            // The current time is formatted and passed through the same helper as server dates, so
            // new and fetched bookmarks share a creation-date form.
            ent.setCreatedDate(Utility.getTimeDifferenceFromDate(sdf.format(date), sdf));
            ent.setSelectedText(selectedText);
            ent.setSectionId(MainPdfReaderTocAdapter.currentSectionId);
            try {
                response = ApiClient.doPostRequest("activities/", headers);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                ent.setId(response.getResponse());
                return ent;

            }
            return null;
        }

        @Override
        protected void onPostExecute(BookmarkEntity bookmarkEntity) {
            super.onPostExecute(bookmarkEntity);
            if (bookmarkEntity != null)
                mBookMarks.put(bookmarkEntity.getSectionId(), bookmarkEntity);
        }
    }

    /**
     * Deletes the current section's bookmark by its server id through activities/<id>/delete and
     * removes the map entry only after a 200 reply.
     */
    private class RemoveBookMark extends AsyncTask<Void, Void, String> {
        private final String sectionId = MainPdfReaderTocAdapter.currentSectionId;

        @Override
        protected String doInBackground(Void... voids) {


            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> headers = new HashMap<>();
            String bId = getBookMarkIdBySectionId(sectionId);

            try {
                response = ApiClient.doPostRequest("activities/" + bId + "/delete", headers);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                return "true";
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s.equalsIgnoreCase("true"))
                mBookMarks.remove(sectionId);
        }
    }

    /**
     * Any earlier add task is cancelled, with interruption, before a new one starts on the thread
     * pool.
     */
    private void addBookMark() {
        if (mAddBookMark != null) {
            mAddBookMark.cancel(true);
        }
        mAddBookMark = new AddBookMark();
        mAddBookMark.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    /**
     * Any earlier remove task is cancelled, with interruption, before a new one starts on the
     * thread pool.
     */
    private void removeBookMark() {
        if (mRemoveBookMark != null) {
            mRemoveBookMark.cancel(true);
        }
        mRemoveBookMark = new RemoveBookMark();
        mRemoveBookMark.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Runs on the thread pool executor; unlike add and remove, no earlier fetch is cancelled.
     */
    private void loadBookMarkdata() {
        LoadBookMarkData loadBookMarkTask = new LoadBookMarkData();
        loadBookMarkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Returns the server id of the section's bookmark, or null when the section has none.
     */
    private String getBookMarkIdBySectionId(String sectionId) {
        BookmarkEntity ent = mBookMarks.get(sectionId);
        if (ent != null)
            return ent.getId();
        return null;
    }

    //////////////////////////////////////////////////// BOOKMARKS END /////////////////////////////////////

}
