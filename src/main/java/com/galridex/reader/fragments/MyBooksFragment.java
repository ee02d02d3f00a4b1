/*
 * Shows one tab of the user's book library in a grid. The tab is picked by the TAB_TITLE argument:
 * recently opened books read from session preferences, downloaded books read from the local
 * database, or all books fetched from the server twelve at a time with an optional search query.
 * Background tasks fill the shared mBookList and hand it to MyBookListAdapter on the main thread.
 * On the all-books tab, a row of subject tags loaded by its own task lets the user swap the grid
 * for one subject's books. onActivityCreated must run before any load, since it sets mPrefs,
 * mAdapter and mCurrentTab.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MainPdfReaderActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.adapters.MyBookListAdapter;
import com.galridex.reader.customviews.NpaLinearLayoutManager;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.SubjectCategoryEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBooksFragment extends Fragment implements MyBookListAdapter.OnItemClickListener {

    /**
     * Grid of book cards; its column count comes from an integer resource in onCreateView.
     */
    private RecyclerView mBookListView;
    /**
     * Horizontal row of subject tags, shown only on the all-books tab when no search query is
     * active.
     */
    private RecyclerView mSubjectCategoriesRecyclerView;
    private TextView mNoContentMessage;
    private ImageView mNoContentIcon;
    private Button mNoContentButton;
    /**
     * Holds the search result label and the clear-search button; shown only while a non-empty
     * search query has results on screen.
     */
    private LinearLayout mClearSearchButtonParent;
    private Button mClearSearchButton;
    private TextView mSearchResultsLabel;
    private Context mContext;
    /**
     * Static, so each instance of this fragment overwrites it with the activity it last attached
     * to; the reader intents, login redirects and toasts below all use it.
     */
    public static Activity mActivity;
    private SessionUtility mPrefs;
    private MyBookListAdapter mAdapter;
    /**
     * mProgressBar covers a first or full load; mFooterProgressBar shows only while a further
     * all-books page loads.
     */
    private ProgressBar mProgressBar, mFooterProgressBar;
    /**
     * Ids of downloaded books, split from the comma-separated string in preferences; the regex
     * also drops spaces around commas, so "a1 , b2" gives [a1, b2]. getBook and parseOfflineBooks
     * test membership here.
     */
    private List<String> downloadedBooksIdList = new ArrayList<>();
    /**
     * Shared result buffer: each load task clears and refills it in the background, then
     * onPostExecute hands it to the adapter. While paging it holds only the latest page, which
     * appendEntries adds to the grid.
     */
    private ArrayList<BookEntity> mBookList = new ArrayList<>();

    /**
     * Tab titles compared with the TAB_TITLE argument; the ALL_BOOKS text is also the title of the
     * first subject tag, which the category click handler compares as a literal.
     */
    public static final String DOWNLOADED_BOOKS = "Downloaded";
    public static final String RECENT_BOOKS = "Recent";
    public static final String ALL_BOOKS = "All eBooks";

    /**
     * Stays empty until onActivityCreated reads the argument, and an empty title matches no tab.
     */
    public String mCurrentTab = "";
    /**
     * Set when a book is opened from the recent tab, so onResume rebuilds the recent list with
     * that book at its new place; kept across recreation through onSaveInstanceState.
     */
    private boolean mRefreshRecentBooksOnResume = false;

    /**
     * Search text from the SEARCH_QUERY argument, sent as the searchQuery request parameter when
     * non-empty.
     */
    private String mSearchQuery = "";
    /**
     * Set before opening coupon redemption so onResume reloads the first page if the grid is still
     * empty.
     */
    private boolean reLoadPage = false;
    /**
     * The latest list task and subject task, kept so that starting either kind of load can cancel
     * whichever one is still running.
     */
    private LoadBookListTask mLoadBookListTask;
    private LoadSubjectWiseBooks mLoadSubjectWiseBooks;

    /**
     * Offset of the current all-books page. onPreExecute adds 12 for a load-more or resets it to
     * 0. For example, after two load-mores skip is 24, and the request asks for 12 books starting
     * at offset 24.
     */
    private int skip = 0;
    /**
     * Tells the next LoadBookListTask whether it is fetching a further page or starting over.
     */
    private boolean mLoadMoreFlag = false;

    ApplicationLevel mApp;


    /**
     * The open methods post the recent-books save to this handler, so the save runs after the
     * current call has already started the reader activity.
     */
    Handler handler = new Handler();
    private CategoriesAdapter mCategoriesAdapter;
    private LoadCategoryDataTask mLoadCategories;

    /**
     * Current page offset of the all-books list; zero while only the first page is shown.
     */
    public int getSkipCount() {
        return skip;
    }


    /**
     * Setting appropriate activity context
     *
     * @param context the context this fragment is attached to
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Only an Activity context is stored in mActivity; any other context leaves the earlier
        // static value in place.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After returning from coupon redemption, an empty grid is reloaded from the first page.
        // If books are already shown, the code falls through to the tab checks below.
        if (reLoadPage) {
            reLoadPage = false;
            if (mBookList.size() == 0) {
                mAdapter.clearData();
                skip = 0;
                loadBookListTask(false);
                return;
            }
        }
        // A book was opened from the recent tab, so the stored recent list has changed; it is
        // rebuilt from preferences on the main thread. Only a non-empty list replaces the grid
        // entries and hides the empty-state views.
        if (mCurrentTab.equals(RECENT_BOOKS) && mRefreshRecentBooksOnResume) {
            mRefreshRecentBooksOnResume = false;
            String responseValue = mPrefs.getDownloadedBookList();
            downloadedBooksIdList = Arrays.asList(responseValue.split("\\s*,\\s*"));
            mBookList.clear();
            getRecentBooks();
            if (mBookList.size() > 0) {
                mAdapter.updateEntries(mBookList);
                mNoContentIcon.setVisibility(View.GONE);
                mNoContentMessage.setVisibility(View.GONE);
                mNoContentButton.setVisibility(View.GONE);
            }
        } else {

            // On the all-books tab, while LibraryFragment reports a download in progress, the rows
            // are only redrawn. Otherwise the new id list is pushed into the adapter once, and the
            // flag is cleared so the next resume skips this.
            if (mCurrentTab.equals(ALL_BOOKS) && mBookList.size() > 0) {
                if (LibraryFragment.mDownloading) {
                    String responseValue = mPrefs.getDownloadedBookList();
                    downloadedBooksIdList = Arrays.asList(responseValue.split("\\s*,\\s*"));
                    mAdapter.refreshList();
                    return;
                }
                if (LibraryFragment.sRefreshAllBooksFragment) {
                    LibraryFragment.sRefreshAllBooksFragment = false;
                    String responseValue = mPrefs.getDownloadedBookList();
                    downloadedBooksIdList = Arrays.asList(responseValue.split("\\s*,\\s*"));
                    mAdapter.updateListForDownLoadStatus(downloadedBooksIdList);
                    mAdapter.refreshList();
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The downloaded and recent tabs never show the subject row or the search label, whether
        // or not they are visible.
        if (mCurrentTab.equals(DOWNLOADED_BOOKS) || mCurrentTab.equals(RECENT_BOOKS)) {
            mSubjectCategoriesRecyclerView.setVisibility(View.GONE);
            mClearSearchButtonParent.setVisibility(View.GONE);
        }

        // The downloaded tab becomes visible after a download or removal elsewhere: the flag is
        // cleared first so this happens once, the ids are re-read and a full load runs.
        if (mCurrentTab.equals(DOWNLOADED_BOOKS) && isVisibleToUser && LibraryFragment.sRefreshDownloadFragment) {

            LibraryFragment.sRefreshDownloadFragment = false;
            String responseValue = mPrefs.getDownloadedBookList();
            downloadedBooksIdList = Arrays.asList(responseValue.split("\\s*,\\s*"));
            mBookList.clear();
            loadBookListTask(false);
        } else if (isVisibleToUser && mCurrentTab.equals(RECENT_BOOKS) && !mRefreshRecentBooksOnResume) {

            // The recent tab is rebuilt each time it is shown, unless onResume already has a
            // rebuild pending.
            mRefreshRecentBooksOnResume = false;
            String responseValue = mPrefs.getDownloadedBookList();
            downloadedBooksIdList = Arrays.asList(responseValue.split("\\s*,\\s*"));
            mBookList.clear();
            getRecentBooks();
            if (mBookList.size() > 0) {
                mAdapter.updateEntries(mBookList);
                mNoContentIcon.setVisibility(View.GONE);
                mNoContentMessage.setVisibility(View.GONE);
                mNoContentButton.setVisibility(View.GONE);
            }
        } else {
            // The all-books tab becomes visible with books shown: the clear-search row is shown
            // only for an active search. The ids are then re-read and the same download-status
            // handling as onResume follows.
            if (isVisibleToUser && mCurrentTab.equals(ALL_BOOKS) && mBookList.size() > 0) {
                if (mSearchQuery != null && !mSearchQuery.isEmpty()) {
                    mClearSearchButtonParent.setVisibility(View.VISIBLE);
                } else {
                    mClearSearchButtonParent.setVisibility(View.GONE);
                }
                String responseValue = mPrefs.getDownloadedBookList();
                downloadedBooksIdList = Arrays.asList(responseValue.split("\\s*,\\s*"));
                if (LibraryFragment.mDownloading) {
                    mAdapter.refreshList();
                } else {
                    if (LibraryFragment.sRefreshAllBooksFragment) {
                        LibraryFragment.sRefreshAllBooksFragment = false;
                        mAdapter.updateListForDownLoadStatus(downloadedBooksIdList);
                        mAdapter.refreshList();
                    }
                }
            }
        }
    }

    /**
     * Shows the three empty-state views without changing their text or icon, so they keep whatever
     * the last load result set.
     */
    public void showNoContentView() {
        mNoContentIcon.setVisibility(View.VISIBLE);
        mNoContentMessage.setVisibility(View.VISIBLE);
        mNoContentButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Only binds views here; the adapter, tab and data are set up in onActivityCreated, once
        // mPrefs and the arguments are available.
        View view = inflater.inflate(R.layout.library_book_category_fragment, container, false);
        mBookListView = (RecyclerView) view.findViewById(R.id.org_book_gridview);
        mSubjectCategoriesRecyclerView = (RecyclerView) view.findViewById(R.id.book_subject_category_list);
        mNoContentMessage = (TextView) view.findViewById(R.id.library_no_book_message);
        mNoContentIcon = (ImageView) view.findViewById(R.id.empty_list_icon);
        mNoContentButton = (Button) view.findViewById(R.id.no_content_button);
        mClearSearchButton = (Button) view.findViewById(R.id.clear_search_button);
        mSearchResultsLabel = (TextView) view.findViewById(R.id.search_result_label);
        mClearSearchButtonParent = (LinearLayout) view.findViewById(R.id.search_result_label_container);
        mProgressBar = (ProgressBar) view.findViewById(R.id.book_progress_bar);
        mFooterProgressBar = (ProgressBar) view.findViewById(R.id.library_footer_progress_bar);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.assessment_catagory_columns));
        mBookListView.setLayoutManager(layoutManager);

        // The empty-state views stay hidden until a load result decides what to show.
        mNoContentMessage.setVisibility(View.GONE);
        mNoContentIcon.setVisibility(View.GONE);
        mNoContentButton.setVisibility(View.GONE);
        mNoContentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The action is chosen by the button's current text, which the load results set.
                // Try again reloads the list and categories when online. Apply access code opens
                // coupon redemption and marks the page for reload. Back to library clears the
                // search. Go to store switches the home screen. Download now or start reading
                // jumps the pager to its third page.
                CharSequence buttonText = mNoContentButton.getText();
                if (buttonText.toString().equalsIgnoreCase(getString(R.string.try_again))) {
                    if (Utility.isInternetConnected(mContext)) {
                        loadBookListTask(false);
                        loadCategoryData();
                    }
                } else if (buttonText.toString().equalsIgnoreCase(getString(R.string.apply_access_code))) {
                    reLoadPage = true;
                    Intent intent = new Intent(mActivity, RedeemCouponActivity.class);
                    startActivity(intent);
                } else if (buttonText.toString().equalsIgnoreCase(getString(R.string.back_to_library))) {

                    refreshAllBooks();

                } else if (buttonText.toString().equalsIgnoreCase(getString(R.string.go_to_store))) {
                    ((HomeScreenActivity) mActivity).selectItemWithInvalidateOptionsMenu("Store");
                } else if (buttonText.toString().equalsIgnoreCase("START READING NOW") || buttonText.toString().equalsIgnoreCase(getString(R.string.download_now))) {
                    // The lookup searches the container and its children for the library pager;
                    // nothing happens when the pager is not found or does not have exactly three
                    // pages.
                    if (container != null) {

                        ViewPager viewPager = container.findViewById(R.id.organizationLibraryViewPager);
                        if (viewPager != null && viewPager.getAdapter().getCount() == 3) {
                            viewPager.setCurrentItem(2);
                        }
                    }
                }
            }
        });

        // Clearing a search returns to the full, unfiltered list, the same as the back-to-library
        // button.
        mClearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshAllBooks();
            }
        });

        return view;
    }

    /**
     * Drops the search, re-reads the downloaded ids and reloads the first page. If a category
     * adapter exists but is still empty, only its data is reloaded. Otherwise a fresh adapter
     * replaces it, so the tag selection goes back to All eBooks when the new categories arrive.
     */
    private void refreshAllBooks() {
        mSearchQuery = "";
        mClearSearchButtonParent.setVisibility(View.GONE);
        String responseValue = mPrefs.getDownloadedBookList();
        downloadedBooksIdList = Arrays.asList(responseValue.split("\\s*,\\s*"));
        mBookList.clear();
        loadBookListTask(false);
        if (mCategoriesAdapter != null && mCategoriesAdapter.mCategoryList.size() == 0) {
            loadCategoryData();
        } else {
            mCategoriesAdapter = new CategoriesAdapter();
            mSubjectCategoriesRecyclerView.setLayoutManager(new NpaLinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            mSubjectCategoriesRecyclerView.setAdapter(mCategoriesAdapter);
            loadCategoryData();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp = ApplicationLevel.getInstance();

        // Restores a recent-list rebuild that was pending when the fragment was recreated.
        if (savedInstanceState != null) {
            mRefreshRecentBooksOnResume = savedInstanceState.getBoolean("refresh_recent_books");
        }
        // Without arguments, mCurrentTab stays empty and mSearchQuery keeps its initial value.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCurrentTab = bundle.getString("TAB_TITLE");
            mSearchQuery = bundle.getString("SEARCH_QUERY");
        }
        mPrefs = SessionUtility.getInstance(mContext);
        String downloadedBooksList = mPrefs.getDownloadedBookList();
        downloadedBooksIdList = Arrays.asList(downloadedBooksList.split("\\s*,\\s*"));
        // The adapter starts empty and is filled by the load tasks' onPostExecute.
        mAdapter = new MyBookListAdapter(getActivity(), new ArrayList<BookEntity>(), this, this);
        mBookListView.setAdapter(mAdapter);
        // A load starts only when no books are held; otherwise only the spinner is hidden.
        if (mBookList.size() == 0) {
            loadBookListTask(false);

        } else {
            mProgressBar.setVisibility(View.GONE);
        }

        // The subject row belongs only to the unsearched all-books tab. A new adapter starts with
        // an empty list, so the size check passes and categories are requested.
        if (mCurrentTab.equals(ALL_BOOKS) && mSearchQuery.isEmpty()) {
            mSubjectCategoriesRecyclerView.setVisibility(View.VISIBLE);
            mCategoriesAdapter = new CategoriesAdapter();
            mSubjectCategoriesRecyclerView.setLayoutManager(new NpaLinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            mSubjectCategoriesRecyclerView.setAdapter(mCategoriesAdapter);
            if (mCategoriesAdapter.mCategoryList.size() == 0) {
                loadCategoryData();
            }
        } else {
            mSubjectCategoriesRecyclerView.setVisibility(View.GONE);
        }
        Utility.showEmailVerificationPopUp(mContext);
    }

    /**
     * Records whether this is a load-more for onPreExecute, then cancels the previous list task. A
     * cancelled AsyncTask gets onCancelled instead of onPostExecute, so a stale result never
     * reaches the adapter. execute() queues the new task on AsyncTask's serial executor.
     */
    public void loadBookListTask(boolean loadMoreFlag) {
        mLoadMoreFlag = loadMoreFlag;
        if (mLoadBookListTask != null) {
            mLoadBookListTask.cancel(true);
        }
        // Both tasks fill mBookList, so a subject load still running must not show its books.
        if (mLoadSubjectWiseBooks != null) {
            mLoadSubjectWiseBooks.cancel(true);
        }
        mLoadBookListTask = new LoadBookListTask();
        mLoadBookListTask.execute();
    }

    @Override
    public void onDestroyView() {
        // All three tasks are cancelled so that none of their onPostExecute calls touch views
        // after they are destroyed.
        if (mLoadBookListTask != null) {
            mLoadBookListTask.cancel(true);
        }
        if (mLoadCategories != null) {
            mLoadCategories.cancel(true);
        }
        if (mLoadSubjectWiseBooks != null) {
            mLoadSubjectWiseBooks.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(BookEntity bookEntity) {

        // Fixed-layout and PDF books open only when downloaded, and taps on other ones are ignored
        // here. Any other type, including the "reflow" default getBook sets when the format is
        // missing, opens from the local copy when downloaded, or online when connected.
        if (bookEntity.getBookType().equalsIgnoreCase("fixed")) {
            if (!mAdapter.isBookdownloaded(bookEntity.getBookIdExist())) {
                return;
            } else {
                openFixedFormatReader(bookEntity, true);
            }
        } else if (bookEntity.getBookType().equalsIgnoreCase("pdf")) {
            if (!mAdapter.isBookdownloaded(bookEntity.getBookIdExist())) {
                return;
            } else {
                openPdfReader(bookEntity);
            }
        } else {
            if (!mAdapter.isBookdownloaded(bookEntity.getBookIdExist())) {
                if (Utility.isInternetConnected(mActivity)) {
                    openBook(bookEntity, false);
                } else {
                    Utility.alertdialog(mActivity, getString(R.string.error), "No internet connection.This book is not yet downloaded. Please connect to internet to read the book.");
                }
            } else {
                openBook(bookEntity, true);
            }
        }
    }

    @Override
    public void onStop() {
        // The adapter's receivers are registered in onStart and unregistered in onStop, so they
        // are active only while the fragment is started.
        mAdapter.unRegisterRecivers();
        super.onStop();
    }

    @Override
    public void onStart() {
        mAdapter.registerReceiver();
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending recent-list rebuild so that onActivityCreated can restore it.
        outState.putBoolean("refresh_recent_books", mRefreshRecentBooksOnResume);
    }

    /**
     * Records the book as recently read with the current time, flags the recent tab for a rebuild,
     * and starts the fixed-layout reader with the book id, title, web id and download flag. From
     * onItemClick the flag is always true.
     */
    public void openFixedFormatReader(final BookEntity book, final boolean isDownloaded) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The book is saved only when its stored JSON is non-empty; getBook fills that
                // JSON for every book it builds.
                if (book.getBookJsonObject().length() > 0) {
                    try {
                        mPrefs.saveRecentBooks(new JSONObject(book.getBookJsonObject()), book.getBookIdExist(), System.currentTimeMillis());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Opening a book from the recent tab changes the order of its list, so onResume must
        // rebuild it.
        if (mCurrentTab.equals(RECENT_BOOKS)) {
            mRefreshRecentBooksOnResume = true;
        }

        Intent i = new Intent(mActivity, FixedFormatReaderActivity.class);
        i.putExtra("BOOK_ID_EXIST", book.getBookIdExist());
        i.putExtra("BOOK_TITLE", book.getTitle());
        i.putExtra("BOOK_DOWNLOAD_FLAG", isDownloaded);
        i.putExtra("IS_SAMPLE", false);
        i.putExtra("BOOK_WEB_URL", book.getWebUrlId());
        startActivity(i);
    }

    /**
     * Same recording as the other open methods; the PDF reader is given no download or sample
     * flag.
     */
    public void openPdfReader(final BookEntity bookEntity) {

        handler.post(() -> {
            if (bookEntity.getBookJsonObject().length() > 0) {
                try {
                    mPrefs.saveRecentBooks(new JSONObject(bookEntity.getBookJsonObject()), bookEntity.getBookIdExist(), System.currentTimeMillis());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        if (mCurrentTab.equals(RECENT_BOOKS)) {
            mRefreshRecentBooksOnResume = true;
        }

        Intent i = new Intent(mActivity, MainPdfReaderActivity.class);
        i.putExtra("BOOK_ID_EXIST", bookEntity.getBookIdExist());
        i.putExtra("BOOK_TITLE", bookEntity.getTitle());
        i.putExtra("BOOK_WEB_URL", bookEntity.getWebUrlId());
        startActivity(i);
    }

    /**
     * Starts the reflow reader; isDownloaded tells it whether a local copy exists, and onItemClick
     * passes false only after it has checked the connection.
     */
    public void openBook(final BookEntity book, final boolean isDownloaded) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (book.getBookJsonObject().length() > 0) {
                    try {
                        mPrefs.saveRecentBooks(new JSONObject(book.getBookJsonObject()), book.getBookIdExist(), System.currentTimeMillis());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        if (mCurrentTab.equals(RECENT_BOOKS)) {
            mRefreshRecentBooksOnResume = true;
        }

        Intent i = new Intent(mActivity, ReflowReaderActivity.class);
        i.putExtra("BOOK_ID_EXIST", book.getBookIdExist());
        i.putExtra("BOOK_TITLE", book.getTitle());
        i.putExtra("BOOK_DOWNLOAD_FLAG", isDownloaded);
        i.putExtra("IS_SAMPLE", false);
        i.putExtra("BOOK_WEB_URL", book.getWebUrlId());
        startActivity(i);
    }


    /**
     * Fetches recently viewed book info from the session preferences and adds them to recent books list
     */
    private void getRecentBooks() {
        String bookListString = "";
        // If reading preferences throws, the string stays empty and the list ends empty.
        try {
            bookListString = mPrefs.getRecentBooks();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs both on LoadBookListTask's background thread and on the main thread from
        // onResume and setUserVisibleHint.
        mBookList.clear();
        if (bookListString.length() > 0) {
            try {
                JSONArray bookList = new JSONArray(bookListString);
                for (byte i = 0; i < bookList.length(); i++) {
                    // Each stored entry wraps the book's JSON under book_json, the same shape
                    // getBook reads. The list follows the stored array's order.
                    JSONObject bookJsonObject = bookList.getJSONObject(i).getJSONObject("book_json");
                    mBookList.add(getBook(bookJsonObject));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used when the library table still holds a JSON array of subjects. For each subject it reads
     * that subject's cached books, keeps those whose resource id is downloaded, and writes them
     * back as {"data":[...]}, so the next read takes the parseOfflineBooks path. For example,
     * subjects Math and Art, with Math cached as books x and y and only y downloaded, give [y].
     */
    private String createBookDownLoadList(String subjectList) {
        JSONObject jsonObject = new JSONObject();
        JSONArray downloadDBooks = new JSONArray();
        // A JSONException stops the loop, skips the database write and returns whatever books were
        // collected before it.
        try {
            JSONArray jsonArray = new JSONArray(subjectList);
            for (int i = 0; i < jsonArray.length(); i++) {
                String subject = jsonArray.getJSONObject(i).getJSONObject("_id").getString("subject");
                String jsonData = GalridexDbUtility.getSubjectWiseBooksDataFromDb(ApplicationLevel.getInstance().getUserId_2(), mActivity, subject);
                // An empty string from the database means no cached books for that subject, so it
                // is skipped.
                if (!jsonData.equals("")) {
                    JSONObject jsonObj = new JSONObject(jsonData);
                    JSONArray jsonArr = jsonObj.getJSONArray("data");
                    for (int x = 0; x < jsonArr.length(); x++) {

                        if (downloadedBooksIdList.contains(jsonArr.getJSONObject(x).getJSONObject("galridex:resource").getString("id"))) {
                            downloadDBooks.put(jsonArr.getJSONObject(x));
                        }
                    }
                }
            }
            jsonObject.put("data", downloadDBooks);
            GalridexDbUtility.insertUpdateLibraryBooksTable(mApp.getUserId_2(), mActivity, jsonObject.toString());
        } catch (JSONException e) {
        }

        return downloadDBooks.toString();

    }

    /**
     * Reads the {"data":[...]} form of the library table. Books still in the downloaded list are
     * kept; the stored JSON of any other book is removed through the adapter, so the table shrinks
     * to match the preferences.
     */
    private void parseOfflineBooks(String offlineBooks) {

        try {
            JSONObject jsonObject = new JSONObject(offlineBooks);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            mBookList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                BookEntity bookEntity = getBook(jsonArray.getJSONObject(i));

                if (downloadedBooksIdList.contains(bookEntity.getBookIdExist())) {
                    mBookList.add(bookEntity);
                } else {
                    mAdapter.removeBookJsonFromDb(bookEntity.getBookIdExist());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The array from createBookDownLoadList is already filtered to downloaded books, so every
     * entry is kept.
     */
    private void parseDownloadedBooks(String offlineBooks) {

        try {

            JSONArray jsonArray = new JSONArray(offlineBooks);
            mBookList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                BookEntity bookEntity = getBook(jsonArray.getJSONObject(i));

                mBookList.add(bookEntity);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the book list response from the server into the book list
     */
    private void parseResponse(String response) {
        // The server nests the books as {"data":{"data":[...]}}. mBookList is replaced by this
        // page alone, and a parse error midway keeps the books parsed before it.
        try {
            JSONObject jsonResult = new JSONObject(response);
            JSONObject dataObject = jsonResult.getJSONObject("data");
            JSONArray jsonArray = dataObject.getJSONArray("data");

            mBookList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {

                BookEntity bookEntity = getBook(jsonArray.getJSONObject(i));

                mBookList.add(bookEntity);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * parse all the subject wise books data.
     *
     * @param response the response of subject wise books from the server
     */
    private void parseSubjectWiseBooksData(String response) {
        // Subject responses have a single level, {"data":[...]}, and replace mBookList just as
        // parseResponse does.
        try {
            JSONObject jsonResult = new JSONObject(response);
            JSONArray jsonArray = jsonResult.getJSONArray("data");
            mBookList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                BookEntity bookEntity = getBook(jsonArray.getJSONObject(i));
                mBookList.add(bookEntity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a card entity from the book's galridex:resource object, storing the whole JSON for
     * later recent-book saves. A missing resource, id, authors object or _id throws, which ends
     * the caller's parse loop at that book.
     */
    private BookEntity getBook(JSONObject jsonObject) throws JSONException {
        BookEntity bookEntity = new BookEntity();
        bookEntity.setBookJsonObject(jsonObject.toString());
        bookEntity.setBookIdExist(jsonObject.getJSONObject("galridex:resource").getString("id"));
        // When the format key is absent the book is treated as reflow, which sends it down
        // onItemClick's online-capable branch.
        if (jsonObject.getJSONObject("galridex:resource").has("galridex:format"))
            bookEntity.setBookType(jsonObject.getJSONObject("galridex:resource").optString("galridex:format"));
        else
            bookEntity.setBookType("reflow");
        String authors = "";
        if (jsonObject.getJSONObject("galridex:resource").getJSONObject("galridex:authors").has("galridex:author")) {
            JSONArray authorarray;
            // The author field may be an array or a single string; a single string is wrapped so
            // both cases are joined the same way.
            if (jsonObject.getJSONObject("galridex:resource").getJSONObject("galridex:authors").get("galridex:author") instanceof JSONArray) {
                authorarray = jsonObject.getJSONObject("galridex:resource").getJSONObject("galridex:authors").getJSONArray("galridex:author");
            } else {
                authorarray = new JSONArray();
                authorarray.put(jsonObject.getJSONObject("galridex:resource").getJSONObject("galridex:authors").getString("galridex:author"));
            }
            for (byte i = 0; i < authorarray.length(); i++) {
                authors = authors + "," + authorarray.getString(i);
            }
            // Each author was prefixed with a comma, so the first one is cut: ["A","B"] builds
            // ",A,B" and ends as "A,B".
            if (authors.length() > 0) {
                authors = authors.substring(1, authors.length());
            }
        }
        bookEntity.setAuthor(authors);
        bookEntity.setBookId(jsonObject.getString("_id"));
        // The label reflects the current downloaded list: "Remove" for downloaded books,
        // "Download" otherwise.
        if (downloadedBooksIdList.contains(jsonObject.getJSONObject("galridex:resource").getString("id"))) {
            bookEntity.setDonloadStatus("Remove");
        } else {
            bookEntity.setDonloadStatus("Download");
        }
        // The cover image address is built from the resource id.
        bookEntity.setThumbnailUrl("https://learn.bookshelf.example/readerapi//books/" + jsonObject.getJSONObject("galridex:resource").getString("id") + "/cover");
        bookEntity.setTitle(jsonObject.getJSONObject("galridex:resource").optString("galridex:title", ""));
        return bookEntity;
    }

    /**
     * doInBackground returns "true", "no_data", "false", "no_internet" or the server's
     * auth-mismatch text, and onPostExecute picks the screen state from that string.
     */
    private class LoadBookListTask extends AsyncTask<Void, Void, String> {

        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Paging applies only to the all-books tab. A load-more raises skip before the
            // request, so doInBackground already sends the new offset: from 12, a load-more asks
            // for offset 24. A fresh load resets to 0 and uses the full-screen spinner.
            if (mCurrentTab.equalsIgnoreCase(ALL_BOOKS)) {

                if (mLoadMoreFlag) {
                    skip += 12;
                    mProgressBar.setVisibility(View.GONE);
                    mFooterProgressBar.setVisibility(View.VISIBLE);
                } else {
                    skip = 0;
                    mProgressBar.setVisibility(View.VISIBLE);
                    mFooterProgressBar.setVisibility(View.GONE);
                }
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            // Recent books come from preferences. Downloaded books come from the library table,
            // which holds either a subject array starting with "[" or a {"data":...} object; both
            // forms end in mBookList.
            if (mCurrentTab.equals(RECENT_BOOKS)) {
                getRecentBooks();
                result = mBookList.size() > 0 ? "true" : "no_data";
            } else if (mCurrentTab.equals(DOWNLOADED_BOOKS)) {
                result = GalridexDbUtility.getLibraryBooksDataFromDb(mApp.getUserId_2(), mActivity);
                result = result.trim();
                if (result.isEmpty()) {
                    result = "no_data";
                } else {
                    if (result.startsWith("[")) {
                        String downloadBookJsonArr = createBookDownLoadList(result);
                        parseDownloadedBooks(downloadBookJsonArr);
                    } else {
                        parseOfflineBooks(result);
                    }
                }
                result = mBookList.size() > 0 ? "true" : "no_data";
            } else if (mCurrentTab.equals(ALL_BOOKS) && Utility.isInternetConnected(mContext)) {
                // If the request throws, this placeholder stays: its empty body is not the auth
                // text, and unless its status is 200 the result becomes false.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap<String, String> categoryNameValuePairs = new HashMap<String, String>();
                // limit 12 pairs with the 12-step skip in onPreExecute; queryData is an empty JSON
                // object.
                categoryNameValuePairs.put("type", "books");
                categoryNameValuePairs.put("queryData", new JSONObject().toString());
                categoryNameValuePairs.put("categoryLevel", "1");
                categoryNameValuePairs.put("isVerticalFilters", "false");
                categoryNameValuePairs.put("limit", "12");
                categoryNameValuePairs.put("skip", "" + skip);

                if (mSearchQuery != null && mSearchQuery.length() > 0) {
                    categoryNameValuePairs.put("searchQuery", mSearchQuery);
                }

                try {
                    response = ApiClient.doGetRequest("v1/users/circleData/get", categoryNameValuePairs, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    result = "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "false";
                }

                // The server reports an expired session with this exact body text, and it is
                // checked before the status code.
                if (response.getResponse().equals("Auth token do not match")) {
                    result = response.getResponse();
                    return result;
                } else {
                    if (response.getStatusCode() == 200) {
                        parseResponse(response.getResponse());
                        // A 200 response with no books gives no_data rather than an error.
                        result = mBookList.size() > 0 ? "true" : "no_data";
                    } else {
                        result = "false";
                    }
                }
            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            // On an auth mismatch the login screen opens and the host activity finishes.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mActivity);
                getActivity().finish();
            } else if (result.equals("true")) {
                // A page past the first is appended; a first page or any other tab replaces the
                // grid.
                if (mCurrentTab.equals(ALL_BOOKS) && skip > 0) {
                    mAdapter.appendEntries(mBookList);
                } else {
                    mAdapter.updateEntries(mBookList);
                }
                mNoContentIcon.setVisibility(View.GONE);
                mNoContentMessage.setVisibility(View.GONE);
                mNoContentButton.setVisibility(View.GONE);

                // With an active search the result label is shown; otherwise the subject row is
                // shown again.
                if (mSearchQuery != null && mSearchQuery.length() > 0) {
                    mClearSearchButtonParent.setVisibility(View.VISIBLE);
                    mSearchResultsLabel.setText("showing results for \"" + mSearchQuery + "\"");
                } else {
                    mClearSearchButtonParent.setVisibility(View.GONE);
                    mSubjectCategoriesRecyclerView.setVisibility(View.VISIBLE);
                }
            } else if (result.equals("no_data")) {
                // Each tab gets its own empty-state icon, message and button text, and the
                // no-content click handler maps that text back to an action.
                if (mCurrentTab.equals(RECENT_BOOKS)) {
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_recent_large));
                    mNoContentMessage.setText(getResources().getString(R.string.no_book_message2));
                    mNoContentButton.setText(getString(R.string.apply_access_code));
                    mNoContentIcon.setVisibility(View.VISIBLE);
                    mNoContentMessage.setVisibility(View.VISIBLE);
                    mNoContentButton.setVisibility(View.VISIBLE);
                } else if (mCurrentTab.equals(DOWNLOADED_BOOKS)) {
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_large));
                    mNoContentMessage.setText(getString(R.string.no_data_message));
                    mNoContentButton.setText(getString(R.string.download_now));
                    mNoContentIcon.setVisibility(View.VISIBLE);
                    mNoContentMessage.setVisibility(View.VISIBLE);
                    mNoContentButton.setVisibility(View.VISIBLE);
                } else if (mCurrentTab.equals(ALL_BOOKS) && skip == 0) {
                    // An empty later page ends the list; the books already shown stay.
                    if (mSearchQuery != null && mSearchQuery.length() > 0) {
                        mNoContentMessage.setText(getString(com.rilixtech.R.string.no_result_found, mSearchQuery));
                        mNoContentButton.setText(getString(R.string.back_to_library));
                    } else {
                        mNoContentMessage.setText(getResources().getString(R.string.no_book_message));
                        mNoContentButton.setText(getString(R.string.go_to_store));
                    }

                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    mNoContentIcon.setVisibility(View.VISIBLE);
                    mNoContentMessage.setVisibility(View.VISIBLE);
                    mNoContentButton.setVisibility(View.VISIBLE);

                    mSubjectCategoriesRecyclerView.setVisibility(View.GONE);
                    mClearSearchButtonParent.setVisibility(View.GONE);

                }

            } else if (result.equals("no_internet")) {

                // No connection: the button becomes try again, which reloads the list and
                // categories when clicked while online.
                mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                mNoContentMessage.setText(getString(R.string.no_internet_connection2));
                mNoContentButton.setText(getString(R.string.try_again));
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
                mNoContentButton.setVisibility(View.VISIBLE);
                mClearSearchButtonParent.setVisibility(View.GONE);
            } else {
                // A "false" result, or any unrecognised one, only shows an error toast and leaves
                // the grid as it was.
                Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }

            // The adapter's static isLoading flag is cleared once any result arrives.
            if (MyBookListAdapter.isLoading) {
                MyBookListAdapter.isLoading = false;
            }
        }
    }

    /**
     * Mirrors loadBookListTask: cancels both kinds of load so only one writes mBookList, then runs
     * on the thread pool, so it does not wait behind serial tasks. Before Honeycomb, execute() is
     * the only choice.
     */
    private void loadSubjectWiseBooks(String subjectName) {
        if (mLoadSubjectWiseBooks != null) {
            mLoadSubjectWiseBooks.cancel(true);
        }
        if (mLoadBookListTask != null) {
            mLoadBookListTask.cancel(true);
        }
        mLoadSubjectWiseBooks = new LoadSubjectWiseBooks();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mLoadSubjectWiseBooks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, subjectName);
        } else {
            mLoadSubjectWiseBooks.execute(subjectName);
        }
    }

    /**
     * Offline, the subject row is hidden and no request is made.
     */
    private void loadCategoryData() {
        if (Utility.isInternetConnected(mContext)) {
            if (mLoadCategories != null) {
                mLoadCategories.cancel(true);
            }
            mLoadCategories = new LoadCategoryDataTask();
            mLoadCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            mSubjectCategoriesRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches up to 500 books of one subject in a single request without paging; the tag click has
     * already reset skip to 0.
     */
    private class LoadSubjectWiseBooks extends AsyncTask<String, String, String> {
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            if (!Utility.isInternetConnected(mContext)) {
                result = "no_internet";
                return result;
            } else {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> categoryNameValuePairs = new HashMap<String, String>();
                categoryNameValuePairs.put("limit", "500");
                categoryNameValuePairs.put("skip", "0");
                try {
                    // URLEncoder turns spaces into "+", which is swapped for %20 in the path:
                    // "Earth Science" becomes "Earth+Science" and then "Earth%20Science".
                    response = ApiClient.doGetRequest("/books/subjects/" + URLEncoder.encode(params[0]).replace("+", "%20"), categoryNameValuePairs, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The auth-mismatch text is checked only in a 200 body here; any other status
                // gives false.
                if (response.getStatusCode() == 200) {
                    result = response.getResponse();
                    if (result.trim().equals("Auth token do not match")) {
                        return result;
                    } else {
                        parseSubjectWiseBooksData(result);
                        result = "true";
                    }
                } else {
                    result = "false";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mActivity);
                getActivity().finish();
            } else if (result.equals("true")) {
                // The grid is replaced even when the subject has no books, and no empty-state view
                // is shown for that case.
                mAdapter.updateEntries(mBookList);

            } else if (result.equals("no_internet")) {
                Toast.makeText(mActivity, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adapter for the subject tags. After any tag click exactly one tag is selected, and the
     * selected tag gets the highlighted background.
     */
    private class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<SubjectCategoryEntity> mCategoryList = new ArrayList<>();

        /**
         * Replaces the list reference and redraws every tag.
         */
        public void updateData(ArrayList<SubjectCategoryEntity> newData) {
            mCategoryList = newData;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View singleView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_category_tags_view, parent, false);
            return new CategoryViewHolder(singleView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            SubjectCategoryEntity subjectCategoryEntity = mCategoryList.get(position);
            categoryViewHolder.tag.setText(subjectCategoryEntity.getTitle());
            if (!subjectCategoryEntity.isSelected()) {
                categoryViewHolder.tag.setBackgroundResource(R.drawable.bg_rounded_left_right_gray);
            } else {
                categoryViewHolder.tag.setBackgroundResource(R.drawable.bg_rounded_left_right);

            }
            // The listener uses the position from bind time, and notifyDataSetChanged rebinds all
            // tags after each change.
            categoryViewHolder.tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the selected tag again does nothing, which avoids a repeat load.
                    if (mCategoryList.get(position).isSelected()) {
                        return;
                    }
                    for (SubjectCategoryEntity storeSubjectEntity : mCategoryList) {
                        storeSubjectEntity.setSelected(false);
                    }
                    mCategoryList.get(position).setSelected(true);
                    // The old books and the page offset are cleared so that the next result
                    // replaces the grid instead of appending to it.
                    mBookList.clear();
                    mAdapter.clearData();
                    skip = 0;
                    // The first tag, titled "All eBooks", restores the paged list; any other tag
                    // requests that subject's books.
                    if (mCategoryList.get(position).getTitle().equals("All eBooks")) {
                        loadBookListTask(false);
                    } else {
                        loadSubjectWiseBooks(mCategoryList.get(position).getTitle());
                    }
                    // Redraws the tags so that the selection backgrounds match.
                    notifyDataSetChanged();

                }
            });

        }

        @Override
        public int getItemCount() {
            return mCategoryList.size();
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {
            private final TextView tag;


            public CategoryViewHolder(View view) {
                super(view);
                tag = (TextView) view
                        .findViewById(R.id.store_category_tag_text);


            }
        }
    }

    /**
     * Builds the tag list with a made-up "All eBooks" tag first, already selected, followed by one
     * tag per subject, taken from each entry's _id.subject. It returns null on a failed request, a
     * parse error or an auth mismatch.
     */
    private class LoadCategoryDataTask extends AsyncTask<String, String, ArrayList<SubjectCategoryEntity>> {
        String result = "";

        @Override
        protected ArrayList<SubjectCategoryEntity> doInBackground(String... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> categoryNameValuePairs = new HashMap<String, String>();
            try {
                response = ApiClient.doGetRequest("v1/users/books/circles", categoryNameValuePairs, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            }
            if (response.getStatusCode() == 200) {
                result = response.getResponse();

                if (result.trim().equals("Auth token do not match")) {
                    return null;
                } else {
                    try {
                        JSONArray categories = new JSONArray(result);
                        ArrayList<SubjectCategoryEntity> subjectCategories = new ArrayList<>();
                        subjectCategories.clear();
                        SubjectCategoryEntity storeSubjectCategoriesEntity = new SubjectCategoryEntity();
                        storeSubjectCategoriesEntity.setTitle("All eBooks");
                        storeSubjectCategoriesEntity.setSelected(true);
                        subjectCategories.add(storeSubjectCategoriesEntity);
                        for (int i = 0; i < categories.length(); i++) {
                            JSONObject category = categories.getJSONObject(i);
                            SubjectCategoryEntity storeSubjectCategoryEntity = new SubjectCategoryEntity();
                            storeSubjectCategoryEntity.setTitle(category.getJSONObject("_id").getString("subject"));
                            storeSubjectCategoryEntity.setSelected(false);
                            subjectCategories.add(storeSubjectCategoryEntity);
                        }
                        return subjectCategories;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }

                }
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<SubjectCategoryEntity> categories) {
            super.onPostExecute(categories);
            // result is assigned in doInBackground only for a 200 response, so only an auth
            // mismatch inside a 200 body reaches the login redirect.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mActivity);
                mActivity.finish();
            } else {
                // More than one entry means at least one real subject besides All eBooks;
                // otherwise the row keeps its previous state.
                if (categories != null && categories.size() > 1 && mCategoriesAdapter != null) {

                    mSubjectCategoriesRecyclerView.setVisibility(View.VISIBLE);
                    mCategoriesAdapter.updateData(categories);
                }
            }
        }
    }
}
