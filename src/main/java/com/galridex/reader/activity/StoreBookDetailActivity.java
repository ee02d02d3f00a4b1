/*
 * Shows the store page for one eBook. It takes the book's web id from the launching intent, either
 * from an extra or from the last path segment of the data string, and fetches the book's metadata
 * on a background task. When that succeeds, it fills the views and starts two more tasks: one for
 * the table of contents and one for a page of related books. All the tasks read and write the
 * activity's fields, such as mBook, mTocResponse, mTocText, skip and mCountryCode, so the other
 * two tasks start only after mBook is set. Related books come twelve at a time into a horizontal
 * list, and its adapter asks for the next page when the last item is bound.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.listeners.StoreOverflowMenuIconClickListener;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The suppression only silences inspection warnings about possibly-null values, such as the
 * unchecked getSupportActionBar() calls; it changes nothing at runtime.
 */
@SuppressWarnings("ConstantConditions")
public class StoreBookDetailActivity extends AppCompatActivity {

    /**
     * Read from resources in onCreate and put in front of every price shown, both on this page and
     * in each related-book cell.
     */
    private String mCurrencySymbol = "";
    /**
     * The raw description from mBook, set when the metadata arrives and passed unparsed to the
     * full-description screen.
     */
    private String mBookDescription = "";
    /**
     * Built up by parseTocResponse from at most five TOC labels; it starts empty and each parse
     * appends to what is already there.
     */
    private String mTocText = "";
    /**
     * Stays null unless the session says a country code is required. When null, neither request
     * sends a "country" parameter, and null is passed to Utility.parseProductResponse.
     */
    private String mCountryCode;
    /**
     * The raw TOC JSON body, written on the TOC task's background thread. The TOC read-more button
     * passes it whole, so it is null if tapped before the TOC loads.
     */
    private String mTocResponse;
    /**
     * Filled by setUpUI. The share action checks that it is non-empty, so sharing before the
     * metadata loads shows an error toast instead.
     */
    private String mTitle = "";

    /**
     * Shown by both the metadata and TOC tasks. After a successful metadata load, it stays visible
     * until the TOC task finishes, because only that task or a failed metadata load hides it.
     */
    private RelativeLayout mProgressBar;

    //entities
    BookEntity mBook;

    //background tasks
    private getItemDataFromServer mLoadBookMetatask;
    /**
     * Held so onDestroy can cancel it.
     */
    private LoadBookTocTask mLoadBookTocTask;
    /**
     * Replaced for every new page by loadMoreData, which cancels the previous one first, so
     * onDestroy only needs to cancel the latest.
     */
    private LoadRelatedBooks mLoadRelatedBooks;

    //UI
    TextView titleTextView;
    /**
     * Shows the MRP, struck through when a discount applies.
     */
    TextView mrpTextView;
    TextView authorTextView;
    TextView sizeTextView;
    TextView bookTypeTextView;
    TextView discountTextView;
    /**
     * Bound to the bs_item_count view but filled with the book's language line.
     */
    TextView displayLanguageTextView;
    TextView publisherTextView;
    /**
     * Adds mBook to the cart. Its visibility and label are set in setUpUI once the book is known.
     */
    Button bookBuyButton;
    /**
     * Shown only when the book has a sample and the organization allows sample reading.
     */
    Button viewSampleButton;
    ImageView bsBookThumbnailImageView;
    /**
     * Opens the full description screen.
     */
    private TextView mReadMoreDescription;
    private TextView mDescriptionText;
    /**
     * Opens the full table-of-contents screen.
     */
    private TextView mTocReadMore;

    /**
     * Shows at most the first five TOC labels as HTML.
     */
    private TextView mTocTextView;
    private TextView mDescriptionLabel;
    /**
     * Found in onCreate; nothing below changes it.
     */
    private LinearLayout mDescriptionContainer;

    // helper fields
    public static final String TAG = "StoreBookDetailActivity";

    /**
     * Set as the support action bar, so the title and home button go through the AppCompat action
     * bar.
     */
    private Toolbar mToolbar;

    //pagination
    private int skip = -12;

    /**
     * A horizontal list of books related to the current one.
     */
    private RecyclerView mSimilarBooksRecyclerView;
    /**
     * Created once in onCreate. Every loaded page is appended to it.
     */
    private HorizontalAdapter mHorizontalAdapter;

    //Helper
    private SessionUtility mPrefs;
    /**
     * A Glide request manager tied to this activity. It loads the main thumbnail and every
     * related-book thumbnail.
     */
    private GlideRequests mGlideRequests;

    //app indexing
    private Uri mUrl;
    /**
     * The description as plain text after Jsoup strips the HTML tags; set in setUpUI.
     */
    private String mDescription;


    /**
     * Binds the views and wires the click handlers, then hands the launching intent to
     * onNewIntent. That starts the metadata task, which fills the page when it returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_book_detail_page);
        // Created before any image loads, so both setUpUI and the adapter can reuse it.
        mGlideRequests = GlideApp.with(this);
        mCurrencySymbol = getResources().getString(R.string.currency_symbol);

        mPrefs = SessionUtility.getInstance(this);
        // The country code is read only when the session requires it; otherwise every request goes
        // out without one.
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // setSupportActionBar has just run, so getSupportActionBar returns this toolbar's action
        // bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mProgressBar = findViewById(R.id.book_description_progress_bar);

        mDescriptionText = findViewById(R.id.description_text);
        mDescriptionLabel = findViewById(R.id.description_label);

        sizeTextView = findViewById(R.id.bs_item_size);
        mReadMoreDescription = findViewById(R.id.read_more_description);
        mTocTextView = findViewById(R.id.toc_text);
        mTocReadMore = findViewById(R.id.read_more_toc);
        mDescriptionContainer = findViewById(R.id.description_container);
        titleTextView = findViewById(R.id.bs_book_detail_title);
        authorTextView = findViewById(R.id.bs_book_detail_author);
        publisherTextView = findViewById(R.id.bs_book_detail_publisher);
        mrpTextView = findViewById(R.id.bs_item_price);
        displayLanguageTextView = findViewById(R.id.bs_item_count);
        discountTextView = findViewById(R.id.bs_item_discount);
        bookTypeTextView = findViewById(R.id.bs_book_detail_type);
        bsBookThumbnailImageView = findViewById(R.id.bs_book_detail_thumbnail);
        bookBuyButton = findViewById(R.id.bs_book_buy);
        viewSampleButton = findViewById(R.id.preview_sample_button);
        mSimilarBooksRecyclerView = findViewById(R.id.similar_books_horizontal_list);

        // The last argument false keeps the normal item order, so new pages appear to the right.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mSimilarBooksRecyclerView.setLayoutManager(layoutManager);
        mHorizontalAdapter = new HorizontalAdapter();
        // With nested scrolling off, this list does not pass its scroll events to an enclosing
        // scrolling parent.
        mSimilarBooksRecyclerView.setNestedScrollingEnabled(false);
        mSimilarBooksRecyclerView.setAdapter(mHorizontalAdapter);
        bookBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The final argument true is passed through to ShoppingCartUtil.addProductToCart
                // together with the loaded book.
                ShoppingCartUtil.addProductToCart(mBook, StoreBookDetailActivity.this, true);
                // Rebuilds the options menu so onCreateOptionsMenu runs again and the cart badge
                // shows the new count.
                invalidateOptionsMenu();
            }
        });

        mReadMoreDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description is sent as raw HTML, not the plain text shown on this page.
                Intent intent = new Intent(StoreBookDetailActivity.this, StoreBookDescriptionDetailActivity.class);
                intent.putExtra("BOOK_TITLE", mTitle);
                intent.putExtra("BOOK_DESCRIPTION", mBookDescription);
                startActivity(intent);
            }
        });

        mTocReadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole TOC JSON is sent, not the five-label summary, so the next screen can
                // show every entry.
                Intent intent = new Intent(StoreBookDetailActivity.this, StoreBookTocDetailActivity.class);
                intent.putExtra("BOOK_TITLE", mTitle);
                intent.putExtra("BOOK_TOC", mTocResponse);
                startActivity(intent);
            }
        });

        viewSampleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sample opens in a reader chosen by book type: "fixed" and "pdf" get their
                // own readers, and every other type uses the reflow reader. This match ignores
                // case, as does the type label in setUpUI.
                if (mBook.getBookType().equalsIgnoreCase("fixed")) {
                    Intent intent = new Intent(StoreBookDetailActivity.this, FixedFormatReaderActivity.class);
                    intent.putExtra("BOOK_ID_EXIST", mBook.getBookIdExist());
                    intent.putExtra("BOOK_TITLE", mBook.getTitle());
                    intent.putExtra("BOOK_DOWNLOAD_FLAG", false);
                    intent.putExtra("IS_SAMPLE", true);
                    intent.putExtra("BOOK_WEB_URL", mBook.getWebUrlId());
                    startActivity(intent);

                } else if (mBook.getBookType().equalsIgnoreCase("pdf")) {
                    // Unlike the other two branches, the PDF reader gets no BOOK_DOWNLOAD_FLAG
                    // extra.
                    Intent intent = new Intent(StoreBookDetailActivity.this, PdfReaderActivity.class);
                    intent.putExtra("BOOK_ID_EXIST", mBook.getBookIdExist());
                    intent.putExtra("BOOK_TITLE", mBook.getTitle());
                    intent.putExtra("IS_SAMPLE", true);
                    intent.putExtra("BOOK_WEB_URL", mBook.getWebUrlId());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(StoreBookDetailActivity.this, ReflowReaderActivity.class);
                    intent.putExtra("BOOK_ID_EXIST", mBook.getBookIdExist());
                    intent.putExtra("BOOK_TITLE", mBook.getTitle());
                    intent.putExtra("BOOK_DOWNLOAD_FLAG", false);
                    intent.putExtra("IS_SAMPLE", true);
                    intent.putExtra("BOOK_WEB_URL", mBook.getWebUrlId());
                    startActivity(intent);
                }
            }
        });

        // Sending the launch intent through onNewIntent means the id is resolved and the metadata
        // task started by one code path, both on first creation and when a new intent arrives
        // later.
        onNewIntent(getIntent());

        //FIREBASE
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logs a LEVEL_START event whose item name marks this screen.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Store Book Detail Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);

    }

    /**
     * cancel(true) interrupts each running task. A cancelled AsyncTask does not call
     * onPostExecute, so no view is touched after the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (mLoadBookMetatask != null)
            mLoadBookMetatask.cancel(true);
        if (mLoadBookTocTask != null)
            mLoadBookTocTask.cancel(true);
        if (mLoadRelatedBooks != null)
            mLoadRelatedBooks.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // the book id comes either as an extra or as the last segment of the data url
        String urlWebId = "";
        // An explicit extra wins over the intent's data string.
        if (intent.hasExtra("BOOK_WEB_URL")) {
            urlWebId = intent.getStringExtra("BOOK_WEB_URL");
        } else {
            String appIndexingUrl = intent.getDataString();
            // For a data string such as "a/b/some-book", lastIndexOf finds the last slash and the
            // id is "some-book". Without a slash, lastIndexOf gives -1, so the whole string is
            // used. With no extra and no data, the id stays empty.
            if (appIndexingUrl != null && appIndexingUrl.length() > 0) {
                urlWebId = appIndexingUrl.substring(appIndexingUrl.lastIndexOf("/") + 1);
            }
        }

        mLoadBookMetatask = new getItemDataFromServer();
        // The thread-pool executor lets this task run alongside the TOC and related-book tasks
        // instead of queuing behind them on AsyncTask's serial default.
        mLoadBookMetatask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlWebId);
        super.onNewIntent(intent);
    }

    /**
     * Reads the cart from the ShoppingCartFragment singleton, so the badge reflects items added on
     * any screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        View view = menu.findItem(R.id.store_cart_item).getActionView();
        TextView cartTextView = view.findViewById(R.id.txtCount);
        // The badge is hidden for an empty cart. Otherwise it shows the count, e.g. three items
        // show "3".
        if (ShoppingCartFragment.getInstance().getCartItems().size() > 0) {
            cartTextView.setVisibility(View.VISIBLE);
            cartTextView.setText(String.format("%d", ShoppingCartFragment.getInstance().getCartItems().size()));
        } else {
            cartTextView.setVisibility(View.GONE);
        }

        // The cart item uses its own action view, so its clicks are handled on that view rather
        // than in onOptionsItemSelected.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShoppingCartFragment cartFragment = ShoppingCartFragment.getInstance();
                // An empty cart only shows a toast; otherwise the cart opens as a dialog fragment.
                if (cartFragment.isCartEmpty()) {
                    Toast.makeText(StoreBookDetailActivity.this, getString(R.string.empty_cart_message), Toast.LENGTH_SHORT).show();
                } else {
                    cartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }

            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens the home screen first when this is the last activity in the task.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed still runs afterwards, so this page finishes in both cases.
        if (Utility.isLastActivityInStack(this)) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The toolbar's up button goes through onBackPressed, so it also opens the home
                // screen when this is the last activity.
                onBackPressed();
                return true;

            case R.id.share:
                // mTitle is only non-empty after setUpUI has run, so this check also ensures mBook
                // is loaded before its fields are read.
                if (mTitle != null && mTitle.length() > 0) {
                    BranchUtil branchUtil = new BranchUtil();
                    branchUtil.shareProductLinkWithBranch(this, mTitle, mBook.getWebUrlId(), "eBooks", mBook.getThumbnailUrl());
                } else {
                    Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.store_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;

            default:
                // Any other item, such as the cart item, falls through to the default handling.
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Runs on the main thread from the metadata task's onPostExecute, once mBook holds the loaded
     * book. It fills every field of the page that comes from the book.
     */
    private void setUpUI() {

        // Builds an app-indexing URI from the package name, the org domain and the book's web URL
        // id, and keeps it in mUrl.
        mUrl = Uri.parse("android-app://" + getResources().getString(R.string.packageName) + "/http/" +
                getResources().getString(R.string.org_domain_name) + "/store/eBooks/description/" +
                mBook.getWebUrlId());

        mTitle = mBook.getTitle();
        // Jsoup parses the HTML description, and text() gives its visible text with the tags
        // removed.
        Document document = Jsoup.parse(mBook.getDescription());
        mDescription = document.text();

        bookBuyButton.setVisibility(View.VISIBLE);
        // Both conditions must hold: the book offers a sample and the org setting
        // readSampleBookSupport is on. INVISIBLE keeps the button's space in the layout, unlike
        // GONE.
        if (mBook.isSample() && (SessionUtility.getInstance(StoreBookDetailActivity.this).getBooleanFromOrgByTag("readSampleBookSupport"))) {
            viewSampleButton.setVisibility(View.VISIBLE);
        } else {
            viewSampleButton.setVisibility(View.INVISIBLE);
        }

        //load the thumbnail into the image view
        mGlideRequests
                .load(mBook.getThumbnailUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(bsBookThumbnailImageView);

        // The title falls back to an empty string when the book has no title.
        if (getSupportActionBar() != null) {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(mTitle != null ? mTitle : "");

        }


        // Html.fromHtml renders the font tag, so each value is colored apart from its label.
        authorTextView.setText(Html.fromHtml("By: <font color='#e66f47'>" + mBook.getAuthor() + "</font>"));
        displayLanguageTextView.setText(Html.fromHtml("Language: <font color='#e66f47'>" + mBook.getDisplayLanguage() + "</font>"));
        publisherTextView.setText(Html.fromHtml("Publisher: <font color='#e66f47'>" + mBook.getPublisher() + "</font>"));

        // The same case-insensitive three-way match as the sample button. Any type other than
        // "fixed" or "pdf" is labeled Reflowable.
        if (mBook.getBookType().equalsIgnoreCase("fixed")) {
            bookTypeTextView.setText(Html.fromHtml("Type: <font color='#e66f47'>" + "Fixed Layout" + "</font>"));
        } else if (mBook.getBookType().equalsIgnoreCase("pdf")) {
            bookTypeTextView.setText(Html.fromHtml("Type: <font color='#e66f47'>" + "PDF" + "</font>"));
        } else {
            bookTypeTextView.setText(Html.fromHtml("Type: <font color='#e66f47'>" + "Reflowable" + "</font>"));
        }


        // The size row is hidden both for a null size and for the literal text "null".
        if (mBook.getSizeInMb() == null || "null".equals(mBook.getSizeInMb())) {
            sizeTextView.setVisibility(View.GONE);
        } else {
            sizeTextView.setText(Html.fromHtml("Size: <font color='#e66f47'>" + mBook.getSizeInMb() + "</font>"));
        }

        titleTextView.setText(mBook.getTitle());

        String discount = mBook.getDiscount();
        String mrp = mBook.getMrp();
        // The discount is parsed as a number. For "12.6", Math.round gives 13, so the label reads
        // "(13% OFF)". Without a discount, the strike flag is cleared in case it was set by an
        // earlier load.
        if (Double.parseDouble(discount) > 0.0) {
            mrpTextView.setText(mCurrencySymbol + mrp);
            mrpTextView.setPaintFlags(mrpTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            discountTextView.setText("(" + Math.round(Double.parseDouble(discount)) + "% OFF)");
        } else {
            mrpTextView.setText(mCurrencySymbol + mrp);
            mrpTextView.setPaintFlags(mrpTextView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            discountTextView.setText("");
        }

        // The button shows the selling price, while mrpTextView shows the MRP.
        bookBuyButton.setText("BUY " + mCurrencySymbol + mBook.getPrice());

        // The strings are compared as text, so only an exact "0" counts. A free price or MRP
        // overrides the labels above with FREE and an ADD button.
        if (mBook.getPrice().equals("0") || mrp.equals("0")) {
            mrpTextView.setText("");
            discountTextView.setText("FREE");
            bookBuyButton.setText("ADD");
        }

    }

    /**
     * Called on the TOC task's background thread once mTocResponse is set. It reads the "toc"
     * array and joins up to five "label" values with <br> separators into mTocText.
     */
    public void parseTocResponse() {
        try {
            JSONObject json = new JSONObject(mTocResponse);
            JSONArray jsonArray = json.getJSONArray("toc");
            // only the first five entries are shown
            for (int i = 0; i < jsonArray.length(); i++) {
                // Stops after five labels, even when the array is longer.
                if (i == 5) break;
                JSONObject obj = jsonArray.getJSONObject(i);
                String label = obj.getString("label");
                mTocText = mTocText + label + "<br>";
            }
            // Strips the trailing "<br>", which is four characters. For labels A and B,
            // "A<br>B<br>" becomes "A<br>B". With an empty array, the substring throws and the
            // catch below leaves mTocText empty.
            mTocText = mTocText.substring(0, mTocText.length() - 4);
            mTocText = "<html></body>" + mTocText + "</body></html>";
        } catch (Exception e) {
            // Bad JSON, a missing key or an empty array ends up here. The error is only printed,
            // and mTocText keeps whatever was built so far.
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of up to twelve books related to mBook and appends it to the adapter. Both
     * the first load and every later page go through this class.
     */
    private class LoadRelatedBooks extends AsyncTask<Void, Void, String> {
        /**
         * Belongs to one task instance. It is filled on the background thread and handed to the
         * adapter in onPostExecute on the main thread.
         */
        ArrayList<BookEntity> itemsList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before the request. skip starts at -12, so the
            // first page asks for skip 0, then 12, 24 and so on. skip advances even if the request
            // then fails.
            skip = skip + 12;
        }

        @Override
        protected String doInBackground(Void... params) {
            // This default has a non-200 status, so a request that throws falls through to
            // "false".
            ServiceResponse httpServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryStringMap = new HashMap<>();
            queryStringMap.put("queryData", "{}");
            queryStringMap.put("type", "eBooks");
            queryStringMap.put("skip", "" + skip);
            // The limit of 12 matches the step used for skip and the page-size check in
            // loadMoreData.
            queryStringMap.put("limit", "12");
            if (mCountryCode != null) {
                queryStringMap.put("country", mCountryCode);
            }

            try {
                // This path uses mBook.getBookId(), while the TOC request uses getBookIdExist().
                String serviceApi = "bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/content/" + mBook.getBookId() + "/related/get/v2";
                httpServiceResponse = ApiClient.doGetRequest(serviceApi, queryStringMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Each element of "data" is turned into a BookEntity with the same country code used
            // for the metadata.
            if (httpServiceResponse.getStatusCode() == 200) {

                try {
                    JSONObject responseJsonObject = new JSONObject(httpServiceResponse.getResponse());
                    JSONArray itemsArray = responseJsonObject.getJSONArray("data");

                    for (byte i = 0; i < itemsArray.length(); i++) {
                        JSONObject itemJsonObj = itemsArray.getJSONObject(i);
                        BookEntity product = Utility.parseProductResponse(itemJsonObj, "eBooks", mCountryCode);
                        itemsList.add(product);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a JSON error the task reports "false", so onPostExecute drops any items
                    // parsed before the error.
                    return "false";
                }
                return "true";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared whatever the result, so a failed page lets a later bind of the last item try
            // again.
            mHorizontalAdapter.isLoading = false;
            if (result.equals("true")) {
                // Appends the new page to the items already shown.
                mHorizontalAdapter.setData(itemsList);
            }
        }
    }

    /**
     * Fetches the book's table of contents, keeps the raw JSON and shows a short summary of it.
     */
    private class LoadBookTocTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays up until onPostExecute.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            ServiceResponse httpServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryStringMap = new HashMap<>();
            try {
                // Uses mBook.getBookIdExist() and sends no query parameters.
                String serviceApi = "/books/" + mBook.getBookIdExist() + "/toc";
                httpServiceResponse = ApiClient.doGetRequest(serviceApi, queryStringMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (httpServiceResponse.getStatusCode() == 200) {
                    // Stored before parsing so the read-more screen gets the full response even if
                    // parsing fails.
                    mTocResponse = httpServiceResponse.getResponse();
                    // parseTocResponse catches its own errors, so a malformed body still returns
                    // "true" here, with whatever mTocText holds.
                    parseTocResponse();
                    return "true";
                } else {
                    return "false";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hidden whatever the result. After a successful metadata load, this is where the
            // progress bar goes away.
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("true")) {

                mTocTextView.setText(Html.fromHtml(mTocText));
            }
        }
    }


    /**
     * Fetches the book's metadata for the web id in params[0] and sets mBook. On success it fills
     * the page and starts the TOC and related-book tasks.
     */
    private class getItemDataFromServer extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is hidden later by the TOC task, or right away here in
            // onPostExecute if this load fails.
            mProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... params) {

            ServiceResponse httpServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            // get the json response from the server, using the appropriate api
            String orgId = ApplicationLevel.getInstance().getOrgId();
            String serviceApiUrl = null;
            Map<String, String> queryStringMap = new HashMap<>();

            // The country is sent only when a code was read in onCreate.
            if (mCountryCode != null) {
                queryStringMap.put("country", mCountryCode);
            }

            // getting book data for the given id
            try {
                // URLEncoder form-encodes the id as UTF-8, so, for example, a space becomes "+".
                // An empty id gives a path ending in "description/".
                serviceApiUrl = "books/description/" + URLEncoder.encode(params[0], "UTF-8");
                httpServiceResponse = ApiClient.doGetRequest(serviceApiUrl, queryStringMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (httpServiceResponse.getStatusCode() == 200) {
                // convert the service response to a useful model object

                try {
                    JSONObject jsonObject = new JSONObject(httpServiceResponse.getResponse());
                    JSONArray resultArray = jsonObject.getJSONArray("data");
                    // Only the first element of "data" is used. An empty array makes
                    // getJSONObject(0) throw a JSONException, which returns "false".
                    JSONObject itemJsonObject = resultArray.getJSONObject(0);
                    // Written on the background thread and read only in onPostExecute, which runs
                    // on the main thread after this method returns.
                    mBook = Utility.parseProductResponse(itemJsonObject, "eBooks", mCountryCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }

                return "true";
            } else {
                return "false";
            }


        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("true")) {

                // A real description is shown as plain text with the tags stripped. A null or
                // empty description, or the literal "{}", hides the label and shows a fixed how-to
                // message instead.
                mBookDescription = mBook.getDescription();
                if (mBookDescription != null && mBookDescription.length() > 0) {
                    if (!mBookDescription.equals("{}")) {
                        Document document = Jsoup.parse(mBookDescription);
                        String contentText = document.body().text();
                        mDescriptionText.setText(contentText);
                    } else {
                        mDescriptionLabel.setVisibility(View.GONE);
                        String contentText = "<html><body style=\"margin:20px;\"><div><h3>How to use</h3><p>After successful purchase, this eBook would be added to your Library.You can access the Library in the following ways :</p><ul><li>In Android app, you can download eBook from My eBooks section </li></ul></div></body></html>";
                        mDescriptionText.setText(Html.fromHtml(contentText));
                    }

                } else {
                    mDescriptionLabel.setVisibility(View.GONE);
                    String contentText = "<html><body style=\"margin:20px;\"><div><h3>How to use</h3><p>After successful purchase, this eBook would be added to your Library.You can access the Library in the following ways :</p><ul><li>In Android app, you can download eBook from My eBooks section </li></ul></div></body></html>";
                    mDescriptionText.setText(Html.fromHtml(contentText));
                }

                //load table of content
                mLoadBookTocTask = new LoadBookTocTask();
                // Started only after mBook is set, because both this task and the related-book
                // task read it.
                mLoadBookTocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                //loading similar items
                mLoadRelatedBooks = new LoadRelatedBooks();
                mLoadRelatedBooks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The two tasks' onPostExecute calls also run on the main thread, so they cannot
                // touch the views before setUpUI returns.
                setUpUI();
            } else {
                // On failure, the page stays unfilled. The progress bar is hidden and an error
                // toast shown.
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(StoreBookDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }


        }
    }

    // Adapter for the horizontal list of similar books
    private class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Stops a second page request while one is running. loadMoreData sets it, and
         * LoadRelatedBooks.onPostExecute clears it.
         */
        private boolean isLoading = false;
        /**
         * Grows by whole pages, because setData only appends.
         */
        private ArrayList<BookEntity> mBooksList;

        /**
         * Starts empty, so getItemCount is zero until the first page arrives.
         */
        HorizontalAdapter() {
            mBooksList = new ArrayList<>();
        }

        /**
         * A null list adds nothing, but the list is still refreshed.
         */
        public void setData(ArrayList<BookEntity> arrayList) {
            if (arrayList != null) {
                mBooksList.addAll(arrayList);
            }

            // Rebinds every visible item, which also re-runs the end-of-list check for the last
            // position.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every cell uses the same layout, so onCreateViewHolder always returns an
            // ItemViewHolder.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_grid_view_item, parent, false);
            return new ItemViewHolder(view);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            // The cast holds because onCreateViewHolder creates only ItemViewHolder.
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            // make a request to load more data
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
                if (isLoading) {
                    itemViewHolder.smallProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                itemViewHolder.smallProgressBar.setVisibility(View.GONE);
            }

            final BookEntity item = mBooksList.get(position);
            itemViewHolder.mTitle.setText(item.getTitle());

            // A free item (price or MRP exactly "0") shows "Free" and clears any strike flag left
            // on a recycled view.
            if (item.getPrice().equals("0") || item.getMrp().equals("0")) {
                itemViewHolder.mrp.setText("");
                itemViewHolder.mrp.setPaintFlags(itemViewHolder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                String textMessage = "Free";
                itemViewHolder.price.setText(textMessage);
            } else {

                String discount = item.getDiscount();
                // A discounted item shows the MRP struck through next to the price. Without a
                // discount, only the plain MRP is shown and the price is left blank.
                if (Double.parseDouble(discount) > 0.0) {
                    itemViewHolder.mrp.setText(mCurrencySymbol + item.getMrp());
                    itemViewHolder.mrp.setPaintFlags(itemViewHolder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    itemViewHolder.price.setText(mCurrencySymbol + item.getPrice());
                } else {
                    itemViewHolder.mrp.setText(mCurrencySymbol + item.getMrp());
                    itemViewHolder.mrp.setPaintFlags(itemViewHolder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    itemViewHolder.price.setText("");
                }
            }

            // Uses the activity's Glide manager, so the image load is tied to the activity's
            // lifecycle.
            mGlideRequests
                    .load(item.getThumbnailUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(itemViewHolder.mThumbnail);

            itemViewHolder.mThumbnailTitle.setText(item.getTitle());

            // A non-empty question count replaces the publisher line, e.g. "40 Questions".
            if (item.getTotalQuestionCount() != null && item.getTotalQuestionCount().length() > 0) {
                itemViewHolder.mPublisher.setText(item.getTotalQuestionCount() + " Questions");
            } else {
                itemViewHolder.mPublisher.setText(item.getPublisher());
            }

            // The icon's listener is created once per holder, so each bind attaches the current
            // book to the icon as its tag.
            itemViewHolder.mOverflowMenuIcon.setTag(item);

            // Opens a new detail page for the tapped book by its web id.
            itemViewHolder.mThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(StoreBookDetailActivity.this, StoreBookDetailActivity.class);
                    intent.putExtra("BOOK_WEB_URL", item.getWebUrlId());
                    // finish() removes this page first, so Back does not return to the previous
                    // book.
                    finish();
                    startActivity(intent);

                }
            });
        }

        @Override
        public int getItemCount() {

            // Only loaded books count; the list has no separate footer or loading row.
            return mBooksList.size();
        }

        // determines whether the current index is close to the end of paginated data
        private boolean closeToEnd(int position) {

            // True only for the last index. With 12 books loaded, position 11 triggers it.
            return ((mBooksList.size() - 1 == position));

        }

        /**
         * Starts the next page unless the last one came back short. With skip 0 and 12 items, 12 <
         * 12 is false, so it loads skip 12. With only 8 items, 8 < 12 stops the paging.
         */
        private void loadMoreData() {

            // fewer items than requested so far means there is nothing more to load
            if (mBooksList.size() < (skip + 12)) {
                return;
            } else {
                isLoading = true;

                if (mLoadRelatedBooks != null) {
                    // Cancels the earlier task before replacing the field, so only the newest page
                    // request is tracked.
                    mLoadRelatedBooks.cancel(true);
                }
                mLoadRelatedBooks = new LoadRelatedBooks();
                mLoadRelatedBooks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }

        // view holder for the cardview
        private class ItemViewHolder extends RecyclerView.ViewHolder {

            /**
             * The cover image; tapping it opens that book's own detail page.
             */
            private ImageView mThumbnail;
            private ImageView mOverflowMenuIcon;
            private TextView mTitle;
            private TextView mPublisher;
            /**
             * The per-cell spinner shown while the next page loads.
             */
            private ProgressBar smallProgressBar;

            /**
             * mrp and price are set for each item from its discount and free state.
             */
            private TextView mThumbnailTitle, mrp, price;


            /**
             * Finds the cell's views once. The overflow listener is attached here and reads the
             * bound book from the icon's tag set in onBindViewHolder.
             */
            public ItemViewHolder(View itemView) {
                super(itemView);
                mrp = itemView.findViewById(R.id.mrp_store_item);
                price = itemView.findViewById(R.id.price_store_item);
                mThumbnailTitle = itemView.findViewById(R.id.thumbnail_title);
                mTitle = itemView.findViewById(R.id.store_item_title);
                mPublisher = itemView.findViewById(R.id.thumbnail_publisher);
                mThumbnail = itemView.findViewById(R.id.img_store_item);
                mOverflowMenuIcon = itemView.findViewById(R.id.store_item_overflow_menu);
                smallProgressBar = itemView.findViewById(R.id.small_progress_bar);
                mOverflowMenuIcon.setOnClickListener(new StoreOverflowMenuIconClickListener(StoreBookDetailActivity.this));
            }
        }
    }


}
