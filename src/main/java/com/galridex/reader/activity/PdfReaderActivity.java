/*
 * Displays an encrypted book as a horizontal pager with one page per section, plus a
 * table-of-contents drawer, a seek bar and a page counter. onCreate works out the book id and file
 * path from either launch extras or a VIEW intent's data string. getOfflineToc then opens the
 * decrypt manager, returns the TOC and appends the section ids from the book's meta JSON.
 * onTocLoaded must run after the ids are filled: it builds the pager adapter and restores the
 * last-read page. The static getSection reads section bytes through the manager that getOfflineToc
 * stored statically, and the static sIsFullScreen flag tracks whether the toolbar and seek bar are
 * showing.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.FixedFormatTocAdapter;
import com.galridex.reader.adapters.PdfPagerAdapter;
import com.galridex.reader.customviews.ReaderBookView;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.PdfFileDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfReaderActivity extends AppCompatActivity {
    private ReaderBookView mViewPager;
    private TextView mPageNumberView;
    /**
     * Static so the static getSection can reach it; assigned in getOfflineToc and released through
     * PdfFileDecryptManager.destroyInstance in onDestroy.
     */
    private static PdfFileDecryptManager mBookDecryptManager;
    private String mBookPath = "";
    private String mBookTitle = "";
    private String mBookIdExist;
    /**
     * Static and public; set from launch extras and restored from saved state, and it selects both
     * the pager's section list and the back-navigation target.
     */
    public static boolean isSample;
    private String mBookWebUrl;
    private BookEntity mBook;
    private ProgressBar mProgressBar;
    private Toolbar mToolbar;
    private PdfPagerAdapter mReaderAdapter;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Ids the sample adapter pages through; hasSectionId and the sample caps in
     * goToPageBySectionId and the seek bar check this list.
     */
    private ArrayList<String> mSampleSectionIds = new ArrayList<String>();
    /**
     * Page position i maps to mSectionIds.get(i) for the page counter, the seek bar range,
     * last-read lookup and the TOC's current section, even when a sample is shown.
     */
    private ArrayList<String> mSectionIds = new ArrayList<String>();
    private AppCompatSeekBar mSeekBar;
    private RelativeLayout mSeekBarContainer;
    private LinearLayout mToolBarContainer;
    /**
     * True while the toolbar and seek bar are visible, so every caller sets it false before hide()
     * and true before show().
     */
    public static boolean sIsFullScreen = true;
    ApplicationLevel mApp;
    SessionUtility prefs;

    /**
     * Posted 1.5 seconds after the TOC loads so the bars slide away on their own and the flag
     * records them as hidden.
     */
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
            sIsFullScreen = false;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = ApplicationLevel.getInstance();
        // Restores the sample flag and store URL so a recreated activity still picks the right
        // section list and back target.
        if (savedInstanceState != null) {
            isSample = savedInstanceState.getBoolean("isSample");
            mBookWebUrl = savedInstanceState.getString("bookWebUrl");
        }

        // Keeps the screen awake while reading, sets FLAG_SECURE so the window is blocked from
        // screenshots and non-secure displays, and hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pdf_reader);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        prefs = SessionUtility.getInstance(this);
        Bundle bookInfo = getIntent().getExtras();
        // Extras are used only when the intent is not ACTION_VIEW; a VIEW intent goes to the else
        // branch even if it carries extras.
        if (bookInfo != null && !Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            mBookIdExist = bookInfo.getString("BOOK_ID_EXIST");
            mBookTitle = bookInfo.getString("BOOK_TITLE");
            isSample = bookInfo.getBoolean("IS_SAMPLE");
            mBookWebUrl = bookInfo.getString("BOOK_WEB_URL");
            // Full books live at downloadedBase/userId/bookId.spk; samples leave mBookPath as the
            // empty string.
            if (!isSample)
                mBookPath = prefs.getDownloadedBooksBasePath("") + File.separator + mApp.getUserId_2() + File.separator + mBookIdExist + ".spk";
        } else {
            String act = getIntent().getAction();
            String action = getIntent().getDataString();
            // A VIEW intent without a non-empty data string leaves the id null and the path empty.
            if (Intent.ACTION_VIEW.equals(act) && (null != action) && (action.length()>0)) {
                mBookTitle = "";
                // A name without the .spk suffix is treated as a download name: its last path
                // segment is resolved to a local path, which then replaces the data string.
                if(!action.endsWith(".spk")){
                    String fileName = action.substring(action.lastIndexOf("/") + 1, action.length());
                    mBookPath = Utility.getBookPathFromDownloadManager(PdfReaderActivity.this,fileName);
                    action = mBookPath;
                }
                /** It is just to remove the file prefix from book path */
                if(action.startsWith("file://")) {
                    mBookPath = action.substring(7, action.length());
                }else {
                    mBookPath = action;
                }
                mBookIdExist = action.substring(action.lastIndexOf("/") + 1,  action.length() - 4);
                getIntent().putExtra("BOOK_ID_EXIST", mBookIdExist);
            }
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(mBookTitle);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_toc));
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.reader_home_progress_bar);
        mSeekBar = (AppCompatSeekBar) findViewById(R.id.pdf_reader_seek_bar);
        mSeekBarContainer = (RelativeLayout) findViewById(R.id.seek_bar_container);
        mToolBarContainer = (LinearLayout) findViewById(R.id.toolbar_container);
        mPageNumberView = (TextView) findViewById(R.id.pageNumber);
        // The counter stays hidden until show() runs; updatePageNumView only changes its text.
        mPageNumberView.setVisibility(View.GONE);
        setUpDrawer();

        mViewPager = (ReaderBookView) findViewById(R.id.pdfViewPager);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The first page change while the bars are showing hides them.
                if (sIsFullScreen) {
                    sIsFullScreen = false;
                    hide();
                }
                updatePageNumView(position);
                mSeekBar.setProgress(position);
                // Publishes the section id of the selected page in a static field of the TOC
                // adapter.
                FixedFormatTocAdapter.currentSectionId = mSectionIds.get(position);
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only drags by the user update the label here; pager-driven changes already update it
            // in onPageSelected.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    updatePageNumView(progress);
                }
            }

            // The pager jumps only when the thumb is released, not on every drag step.
            public void onStopTrackingTouch(SeekBar seekBar) {
                mViewPager.setCurrentItem(seekBar.getProgress());
                if(mSampleSectionIds.size()<seekBar.getProgress())
                    seekBar.setProgress(mSampleSectionIds.size());
                else
                    seekBar.setProgress(seekBar.getProgress());
            }
        });
    }

    /**
     * Shows one-based position over the section count, e.g. progress 2 with 10 ids gives "3 / 10".
     */
    private void updatePageNumView(int progress) {
        if (mPageNumberView == null) return;

        mPageNumberView.setText(String.format("%d / %d", (progress + 1),
                mSectionIds.size()));
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("isSample", isSample);
        state.putString("bookWebUrl", mBookWebUrl);
    }

    @Override
    public void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Releases the decrypt manager tied to this activity, after which getSection cannot read
        // sections.
        PdfFileDecryptManager.destroyInstance(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When no other activity sits below this one, a screen is started first so back does not
        // leave the app: store detail for samples, the My eBooks tab otherwise.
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
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends trimmed ids without clearing, so it has to be called before onTocLoaded sizes the
     * seek bar.
     */
    public void setSectionIds(JSONArray sectionIds) throws JSONException {
        for (int i = 0; i < sectionIds.length(); i++) {
            mSectionIds.add(sectionIds.getString(i).trim());
        }
    }

    /**
     * Appends trimmed ids; for samples this list becomes the pager's content in onTocLoaded.
     */
    public void setSampleSectionIds(JSONArray sampleSectionIds) throws JSONException {
        for (int i = 0; i < sampleSectionIds.length(); i++) {
            mSampleSectionIds.add(sampleSectionIds.getString(i).trim());
        }
    }

    public void setBookEntity(BookEntity book) {
        mBook = book;
    }

    /**
     * Builds the manager from the id and path fixed in onCreate, reads the TOC, then reads the
     * title and each document id from galridex:resource in the meta JSON. Any failure is printed
     * and the TOC read so far is returned, "" if getToc itself failed, with section ids possibly
     * partial.
     */
    public String getOfflineToc() {
        mBookDecryptManager = PdfFileDecryptManager
                .getInstance(this, mBookIdExist, mBookPath);
        String toc = "";
        try {
            toc = mBookDecryptManager.getToc();

            String metaString = mBookDecryptManager.getMeta();
            JSONObject metaObject = new JSONObject(metaString);
            JSONObject res = metaObject.getJSONObject("galridex:resource");
            mBookTitle = res.getString("galridex:title");
            JSONArray docs = res.getJSONObject("galridex:documents").getJSONArray("galridex:document");

            for (int i = 0; i < docs.length(); i++) {
                JSONObject doc = docs.getJSONObject(i);
                mSectionIds.add(doc.getString("id").trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toc;
    }

    public void onTocLoaded() {
        getSupportActionBar().setTitle(mBookTitle);
        mProgressBar.setVisibility(View.GONE);
        // The seek bar runs from 0 to count - 1, e.g. 0..9 for 10 sections, matching pager
        // positions.
        mSeekBar.setMax(mSectionIds.size() - 1);
        int lastReadIndex = 0;
        try {
            if (!isSample) {
                // The offline last-read id is tried first, then the online one; ids not found in
                // mSectionIds give -1, which falls back to page 0.
                lastReadIndex = getCurrentIndexById(prefs.getLastReadLocationOffLine(mBookIdExist));
                if(lastReadIndex==-1)
                    lastReadIndex=  getCurrentIndexById(prefs.getLastReadLocationOnLine(mBookIdExist));
            } else {
                updatePageNumView(0);
            }
            if(lastReadIndex==-1)  //in case id in last read location is not found.
                lastReadIndex=0;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Samples page through the sample sections only; full books page through every section.
        if (isSample) {
            mReaderAdapter = new PdfPagerAdapter(getSupportFragmentManager(), mSampleSectionIds, mBookIdExist, mBook);
        } else {
            mReaderAdapter = new PdfPagerAdapter(getSupportFragmentManager(), mSectionIds, mBookIdExist, mBook);
        }

        mViewPager.setAdapter(mReaderAdapter);
        // Page 0 is already the adapter's starting page, so only later pages need a jump.
        if (lastReadIndex > 0) {
            mViewPager.setCurrentItem(lastReadIndex, true);
        }

        mHideHandler.postDelayed(mHideRunnable, 1500);
    }

    /**
     * Linear scan returning the first match or -1; a null id also gives -1 because equals(null) is
     * false.
     */
    private int getCurrentIndexById(String currentId) {
        int currentIndex = -1;
        for (int i = 0; i < mSectionIds.size(); i++) {
            if (mSectionIds.get(i).equals(currentId)) {
                currentIndex = i;
                break;
            }
        }
        return currentIndex;
    }

    /**
     * Steps one page forward with a smooth scroll.
     */
    public void goToNextPage() {
        if (mViewPager.getCurrentItem() < mSectionIds.size()) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Steps back with a smooth scroll and does nothing on the first page.
     */
    public void goToPrevPage() {
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
        }
    }

    /**
     * Checks only the sample list, whatever the value of isSample.
     */
    public boolean hasSectionId(String sectionId) {
        if (mSampleSectionIds.size() >= 0 && mSampleSectionIds.contains(sectionId))
            return true;
        return false;
    }

    /**
     * Looks the id up in the full section list and does nothing if it is absent. For samples the
     * target is capped at the sample count, e.g. index 8 with 5 sample ids calls
     * setCurrentItem(5).
     */
    public void goToPageBySectionId(String sectionId) throws JSONException {

        int pageNumber = -1;
        if (mSectionIds != null && mSectionIds.size() > 0) {
            for (int i = 0; i < mSectionIds.size(); i++) {
                if (sectionId.equals(mSectionIds.get(i))) {
                    pageNumber = i;
                    break;
                }
            }
        }

        if (pageNumber >= 0) {
            hideTocPanel();
            if (isSample) {
                if (pageNumber <= mSampleSectionIds.size()) {
                    mViewPager.setCurrentItem(pageNumber);
                } else {
                    mViewPager.setCurrentItem(mSampleSectionIds.size());
                }
            } else {
                mViewPager.setCurrentItem(pageNumber);
            }
            if (sIsFullScreen) {
                sIsFullScreen = false;
                hide();
            }
        }
    }

    /**
     * Returns null, after printing the stack trace, if reading fails or the manager has not been
     * set by getOfflineToc yet.
     */
    public static byte[] getSection(String sectionId) {
        byte[] section = null;
        try {
            section = mBookDecryptManager.getDocument(sectionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return section;
    }

    /**
     * Closes the TOC drawer and hides the bars if they were showing.
     */
    public void hideTocPanel() {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        if (sIsFullScreen) {
            sIsFullScreen = false;
            hide();
        }
    }

    /**
     * Flips the flag and slides the bars out or in to match.
     */
    public void toggleActionBar() {
        if (sIsFullScreen) {
            sIsFullScreen = false;
            hide();
        } else {
            sIsFullScreen = true;
            show();
        }
    }

    /**
     * Returns early when the toolbar is already invisible so the slide is not replayed. Each bar
     * moves off-screen by its own height over 200 ms and is set INVISIBLE at the end, since a view
     * animation moves only the drawing, not the view.
     */
    public void hide() {
        if (getSupportActionBar() != null) {
            if (mToolBarContainer.getVisibility() == View.INVISIBLE) {
                return;
            }

            mPageNumberView.setVisibility(View.GONE);
            TranslateAnimation topAnim = new TranslateAnimation(Animation.ABSOLUTE,
                    0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, -mToolBarContainer.getHeight());
            topAnim.setDuration(200);
            topAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mToolBarContainer.setVisibility(View.INVISIBLE);
                }
            });
            mToolBarContainer.startAnimation(topAnim);
            TranslateAnimation bottomAnim = new TranslateAnimation(Animation.ABSOLUTE,
                    0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, mSeekBarContainer.getHeight());
            bottomAnim.setDuration(200);
            bottomAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mPageNumberView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSeekBarContainer.setVisibility(View.INVISIBLE);
                }
            });
            mSeekBarContainer.startAnimation(bottomAnim);
        }
    }

    /**
     * Has no visibility guard; each bar starts one height off-screen and slides to 0, and is made
     * VISIBLE when the slide starts so the movement can be seen. The counter is shown right away
     * and again when the seek bar's slide ends.
     */
    public void show() {
        if (getSupportActionBar() != null) {

            TranslateAnimation topAnim = new TranslateAnimation(Animation.ABSOLUTE,
                    0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                    -mToolBarContainer.getHeight(), Animation.ABSOLUTE, 0.0f);
            topAnim.setDuration(200);
            topAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mToolBarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            });
            mToolBarContainer.startAnimation(topAnim);
            TranslateAnimation bottomAnim = new TranslateAnimation(Animation.ABSOLUTE,
                    0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                    mSeekBarContainer.getHeight(), Animation.ABSOLUTE, 0.0f);
            bottomAnim.setDuration(200);
            bottomAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mSeekBarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPageNumberView.setVisibility(View.VISIBLE);
                }
            });
            mSeekBarContainer.startAnimation(bottomAnim);
            mPageNumberView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ties the drawer to the toolbar's navigation button and refreshes the options menu on open
     * and close.
     */
    private void setUpDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(PdfReaderActivity.this,
                mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }

            public void onDrawerSlide(android.view.View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Fades the toolbar to half opacity as the drawer opens fully (slideOffset 1
                    // gives alpha 0.5); setAlpha exists only from Honeycomb on.
                    mToolbar.setAlpha(1 - slideOffset / 2);
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Posted so syncState runs after the layout has restored the drawer state, and the gray
        // TOC icon is set after syncState so it replaces the toggle's own indicator.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
                mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_toc_gray));
            }
        });
    }

}
