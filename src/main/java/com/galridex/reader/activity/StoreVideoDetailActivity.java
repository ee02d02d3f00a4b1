/*
 * Shows one store video's details and a paged horizontal row of related videos. onCreate wires the
 * views and passes the launch intent to onNewIntent, which takes the video's web id from an extra
 * or from the last segment of a link and starts getItemDataFromServer. When that fetch fills
 * mVideo, its onPostExecute sets the description, starts LoadRelatedVideos and calls setUpUI,
 * which all read mVideo, so they must wait for that fetch. LoadRelatedVideos pages through results
 * twelve at a time using the shared skip field, and HorizontalAdapter appends each page and asks
 * for the next when its last row is bound.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.common.api.GoogleApiClient;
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

public class StoreVideoDetailActivity extends AppCompatActivity {

    private GlideRequests mGlideRequests;

    private RelativeLayout mProgressBar;

    /**
     * Kept so onDestroy can cancel the detail fetch if it is still running.
     */
    private getItemDataFromServer mLoadVideoMetatask;

    private ImageView mVideoThumbnail;

    private Button mVideoBuyButton;

    private RecyclerView mRelatedVideosRecyclerView;

    private HorizontalAdapter mHorizontalAdapter;

    private LoadRelatedVideos mLoadRelatedVideos;

    private Toolbar mToolbar;

    private LinearLayout mDescriptionContainer;

    private TextView mReadMoreDescription;
    private TextView mDescriptionText;
    private String mDescription;

    BookEntity mVideo;
    TextView titleTextView;
    TextView publisherTextView;
    TextView mrpTextView;
    TextView discountTextView;

    private GoogleApiClient mClient;
    /**
     * Stays null unless the session says a country code is required; while null, no country
     * parameter is sent with either request.
     */
    private String mCountryCode;
    private SessionUtility mPrefs;

    private Uri mUrl;

    /**
     * Empty until onCreate reads the currency resource; every price string in the screen is
     * prefixed with it.
     */
    private String mCurrencySymbol = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_video_detail);

        mGlideRequests = GlideApp.with(this);
        // Read before any task starts, so price text built in setUpUI and the adapter always has
        // the symbol.
        mCurrencySymbol = getResources().getString(R.string.currency_symbol);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mPrefs = SessionUtility.getInstance(StoreVideoDetailActivity.this);
        // If the session does not need a country code, mCountryCode stays null and the server gets
        // no country filter.
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }

        mProgressBar = findViewById(R.id.video_description_progress_bar);
        mDescriptionContainer = findViewById(R.id.description_container);
        mDescriptionText = findViewById(R.id.description_text);
        mReadMoreDescription = findViewById(R.id.read_more_description);
        titleTextView = findViewById(R.id.video_title);
        publisherTextView = findViewById(R.id.video_publisher);
        mrpTextView = findViewById(R.id.item_price);
        discountTextView = findViewById(R.id.item_discount);
        mVideoBuyButton = findViewById(R.id.video_buy_btn);
        mVideoThumbnail = findViewById(R.id.video_thumbnail);

        mRelatedVideosRecyclerView = findViewById(R.id.related_videos_horizontal_list);

        // Lets the layout draw behind a translucent status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        mRelatedVideosRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mHorizontalAdapter = new HorizontalAdapter();
        mRelatedVideosRecyclerView.setAdapter(mHorizontalAdapter);

        mVideoBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mVideo is assigned only after the detail fetch succeeds, and the button is made
                // visible only in setUpUI, so a visible button always has a product to add.
                ShoppingCartUtil.addProductToCart(mVideo, StoreVideoDetailActivity.this, true);
            }
        });

        mReadMoreDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the raw description (still HTML) and the title; both remain empty strings
                // until the detail fetch finishes.
                Intent intent = new Intent(StoreVideoDetailActivity.this, StoreBookDescriptionDetailActivity.class);
                intent.putExtra("BOOK_TITLE", mTitle);
                intent.putExtra("BOOK_DESCRIPTION", mVideoDescription);
                startActivity(intent);
            }
        });

        // Routing the launch intent through onNewIntent lets the first launch and any later intent
        // share one path for reading the video id and loading.
        onNewIntent(getIntent());

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Store Video detail Screen");
        // Records that this screen was opened, using the level-start event with the screen name as
        // the item name.
        analytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public void onDestroy(){
        // cancel(true) stops AsyncTask from running onPostExecute afterwards, so neither task
        // touches the views or the adapter of a destroyed activity.
        if(mLoadVideoMetatask!=null){
            mLoadVideoMetatask.cancel(true);
        }
        if(mLoadRelatedVideos!=null){
            mLoadRelatedVideos.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        String videoWebId = "";
        // An in-app launch sends the web id directly as an extra; otherwise the id comes from the
        // intent's data link. If neither is present the id stays empty.
        if(intent.hasExtra("VIDEO_WEB_URL")){
            videoWebId = intent.getStringExtra("VIDEO_WEB_URL");
        }else{
           String path = intent.getDataString();
             if(path != null && path.length() > 0){
                 // the video web id is the last path segment of the link
                 videoWebId = path.substring(path.lastIndexOf("/")+1);
             }
        }
        mLoadVideoMetatask = new getItemDataFromServer();
        // Runs on the thread pool so this fetch can run at the same time as the related-videos
        // task, not queued behind it.
        mLoadVideoMetatask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                videoWebId);
        super.onNewIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.store_actionbar_menu2, menu);
        MenuItem item = menu.findItem(R.id.share);
        // The share entry is hidden on this screen, though its handler remains in
        // onOptionsItemSelected.
        item.setVisible(false);
        View view = menu.findItem(R.id.store_cart_item).getActionView();
        TextView txtCount = view.findViewById(R.id.txtCount);
        ShoppingCartFragment shoppingCartFrag = ShoppingCartFragment.getInstance();

        // The badge shows the current cart size only when it is above zero. For example, three
        // items show "3", and an empty cart hides the badge.
        if (shoppingCartFrag.getCartItems().size() > 0) {
            txtCount.setVisibility(View.VISIBLE);
            txtCount.setText(Integer.toString(shoppingCartFrag.getCartItems().size()));
        } else {
            txtCount.setVisibility(View.GONE);
        }

        // An item with a custom action view does not send its clicks to onOptionsItemSelected, so
        // this listener repeats the cart logic used there.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShoppingCartFragment shoppingCartFragment = ShoppingCartFragment.getInstance();

                if (shoppingCartFragment.isCartEmpty()) {
                    Toast.makeText(StoreVideoDetailActivity.this, getString(R.string.empty_cart_message), Toast.LENGTH_SHORT).show();
                } else {
                    shoppingCartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed(){
        // When this screen is the only one in the task, as after opening a link, the home screen
        // is started first so back lands there and does not leave the app.
        if(Utility.isLastActivityInStack(this)){
            Intent intent = new Intent(StoreVideoDetailActivity.this, HomeScreenActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    /**
     * Fetches the video's details by its web id and stores the parsed product in mVideo. It
     * returns "true" or "false" for onPostExecute to branch on.
     */
    private class getItemDataFromServer extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The full-screen progress view covers the layout until onPostExecute hides it,
            // whatever the outcome.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            // Starts with a null status code, so if the request throws, the status check below
            // fails and the task returns "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            ApplicationLevel.getInstance().getOrgId();
            Map<String, String> queryMap = new HashMap<>();

            if (mCountryCode != null) {
                queryMap.put("country", mCountryCode);
            }
            try {
                // The id is URL-encoded because it becomes a path segment; a web id holding "/" or
                // spaces would otherwise change the path.
                response = ApiClient.doGetRequest("videos/description/" + URLEncoder.encode(strings[0], "UTF-8"), queryMap);

            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {

                    JSONObject responseJson = new JSONObject(response.getResponse());
                    JSONObject productObject;
                    JSONArray productArray = responseJson.getJSONArray("data");
                    // Only the first element of "data" is used; an empty array throws
                    // JSONException and leads to "false".
                    productObject = productArray.getJSONObject(0);

                    // Assigned on the background thread; the UI thread reads it only in
                    // onPostExecute, after this method has returned.
                    mVideo = Utility.parseProductResponse(productObject, "videos", mCountryCode);
                    return "true";

                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);

            if (result.equals("true")) {

                mVideoDescription = mVideo.getDescription();

                // An empty or "{}" description hides the whole description block. Otherwise Jsoup
                // strips the HTML so only the body's plain text is shown.
                if(mVideoDescription != null && mVideoDescription.length() > 0 && !mVideoDescription.equals("{}")){
                    Document description = Jsoup.parse(mVideoDescription);
                    mDescriptionText.setText(description.body().text());
                }else{
                    mDescriptionContainer.setVisibility(View.GONE);
                }

                // Related videos are looked up by mVideo's book id, so this task can start only
                // after mVideo is set.
                mLoadRelatedVideos = new LoadRelatedVideos();
                mLoadRelatedVideos.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
                setUpUI();
            } else {
                Toast.makeText(StoreVideoDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts at -12 because LoadRelatedVideos adds 12 before each request, so the first page asks
     * for skip 0, the next for 12, and so on. loadMoreData reads it to decide whether another page
     * can exist.
     */
    private int skip = -12;
    /**
     * Raw description as returned by the server, HTML included; it is forwarded as is to the
     * description screen.
     */
    private String mVideoDescription = "";

    /**
     * Loads one page of up to 12 related videos into its own itemsList, which onPostExecute
     * appends to the adapter.
     */
    private class LoadRelatedVideos extends AsyncTask<Void, Void, String> {

        ArrayList<BookEntity> itemsList = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Incremented on the UI thread before doInBackground reads it, so each new task asks
            // for the next page. It advances even if the request then fails.
            skip = skip + 12;
        }

        @Override
        protected String doInBackground(Void... params) {

            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryMap = new HashMap<>();
            queryMap.put("queryData", "{}");
            queryMap.put("type", "videos");
            queryMap.put("skip", "" + skip);
            queryMap.put("limit", "12");
            if (mCountryCode != null) {
                queryMap.put("country", mCountryCode);
            }
            try {
                // The path joins the organisation id and this video's book id; the query asks for
                // videos only, with skip and limit 12 for paging.
                response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/content/" + mVideo.getBookId() + "/related/get", queryMap);

            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    JSONObject responseJson = new JSONObject(response.getResponse());
                    JSONObject productObject;
                    JSONArray videosArray = responseJson.getJSONArray("data");
                    // Each element of "data" is parsed into a BookEntity in server order, so rows
                    // keep the server's ordering.
                    for (byte i = 0; i < videosArray.length(); i++) {
                        productObject = videosArray.getJSONObject(i);
                        itemsList.add(Utility.parseProductResponse(productObject, "videos", mCountryCode));
                    }

                    return "true";

                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared on every result, failure included, so binding the last row again can start
            // another load.
            mHorizontalAdapter.isLoading = false;
            if (result.equals("true")) {
                // On success the page is appended; on failure nothing is added and the list keeps
                // its earlier pages.
                mHorizontalAdapter.setData(itemsList);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Routed through onBackPressed so the up arrow gets the same home-screen fallback
                // as the back key.
                onBackPressed();
                return true;
            case R.id.store_cart_item:
                ShoppingCartFragment shoppingCartFragment = ShoppingCartFragment.getInstance();

                if (shoppingCartFragment.isCartEmpty()) {
                    Toast.makeText(StoreVideoDetailActivity.this, getString(R.string.empty_cart_message), Toast.LENGTH_SHORT).show();
                } else {
                    shoppingCartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
                return true;
            case R.id.share:
                // mTitle stays empty until setUpUI runs, so sharing before the details load only
                // shows an error toast.
                if(mTitle.length() > 0){
                    BranchUtil branchUtil = new BranchUtil();
                    branchUtil.shareProductLinkWithBranch(StoreVideoDetailActivity.this, mTitle, mVideo.getWebUrlId(), "packages", mVideo.getThumbnailUrl());
                }else{
                    Toast.makeText(StoreVideoDetailActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String mTitle = "";

    private void setUpUI() {

        // Kept in a field because the read-more click and the share action both read the title.
        mTitle = mVideo.getTitle();
        getSupportActionBar().setTitle(mTitle);

        Document document = Jsoup.parse(mVideo.getDescription());
        // Plain text of the description; Jsoup drops the HTML tags.
        mDescription = document.text();

        mVideoBuyButton.setVisibility(View.VISIBLE);

        mGlideRequests.load(mVideo.getThumbnailUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mVideoThumbnail);
        publisherTextView.setText(mVideo.getPublisher());
        titleTextView.setText(mVideo.getTitle());

        String discount = mVideo.getDiscount();
        String mrp = mVideo.getMrp();

        // The discount is parsed as a number. Above zero, the MRP is struck through and the
        // rounded percent shown, e.g. "25.6" gives "(26% OFF)". Otherwise the strike flag is
        // cleared and the discount text emptied.
        if (Double.parseDouble(discount) > 0) {
            mrpTextView.setText(mCurrencySymbol + mrp);
            mrpTextView.setPaintFlags(mrpTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            discountTextView.setText("(" + Math.round(Double.parseDouble(discount)) + "% OFF)");
        } else {
            mrpTextView.setText(mCurrencySymbol + mrp);
            // Paint flags stay on the view, so the strike-through must be cleared explicitly and
            // not just left unset.
            mrpTextView.setPaintFlags(mrpTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            discountTextView.setText("");
        }

        // Shows the selling price, e.g. a price of "499" gives "BUY " plus the currency symbol
        // plus "499".
        mVideoBuyButton.setText("BUY " + mCurrencySymbol + mVideo.getPrice());

        // Runs last so it overrides the text above: a price or MRP of exactly "0" hides the MRP,
        // shows "FREE" and relabels the button "ADD".
        if (mVideo.getPrice().equals("0")||mrp.equals("0")) {
            mrpTextView.setText("");
            discountTextView.setText("FREE");
            mVideoBuyButton.setText("ADD");
        }

    }

    /**
     * Holds the related videos as they accumulate page by page and starts the next page when the
     * last row is bound. isLoading stops a second request while one is running.
     */
    private class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<BookEntity> mVideosList = new ArrayList<>();
        private boolean isLoading = false;

        public HorizontalAdapter() {

        }

        public void setData(ArrayList<BookEntity> list) {
            if (list != null) {
                // Appends and does not replace, so pages build up; a null list only refreshes the
                // view.
                mVideosList.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_video_grid_view_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // Binding the last row triggers the next page. The small spinner shows only if
            // loadMoreData really started a load; other rows hide it, since holders are recycled.
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
                if (isLoading) {
                    viewHolder.smallProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.smallProgressBar.setVisibility(View.GONE);
            }
            viewHolder.mTitle.setText(mVideosList.get(position).getTitle());

            // A price or MRP of "0" shows "Free". A positive discount shows a struck-through MRP
            // plus the price; otherwise only the MRP is shown and the price text is emptied.
            if (!mVideosList.get(position).getPrice().equals("0") && !mVideosList.get(position).getMrp().equals("0")) {
                if (Double.parseDouble(mVideosList.get(position).getDiscount()) > 0) {
                    viewHolder.mrp.setText(mCurrencySymbol + mVideosList.get(position).getMrp());
                    viewHolder.mrp.setPaintFlags(viewHolder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    viewHolder.price.setText(mCurrencySymbol + mVideosList.get(position).getPrice());
                } else {
                    viewHolder.mrp.setText(mCurrencySymbol + mVideosList.get(position).getMrp());
                    viewHolder.mrp.setPaintFlags(viewHolder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    viewHolder.price.setText("");
                }
            } else {
                viewHolder.mrp.setText("");
                viewHolder.mrp.setPaintFlags(viewHolder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.price.setText("Free");
            }

            mGlideRequests.load(mVideosList.get(position).getThumbnailUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.mThumbnail);
            // The click listener in ItemViewHolder reads the position from this tag, so it always
            // matches the row currently bound to the holder.
            viewHolder.mThumbnail.setTag(position);
            // The overflow icon carries the row's entity as its tag for
            // StoreOverflowMenuIconClickListener.
            viewHolder.mOverflowMenuIcon.setTag(mVideosList.get(position));

        }

        @Override
        public int getItemCount() {
            return mVideosList.size();
        }

        private boolean closeToEnd(int position) {
            // True only for the last index, e.g. position 11 when 12 items are loaded.
            return (mVideosList.size() - 1 == position) ? true : false;
        }

        private void loadMoreData() {
            // fewer items than requested so far means there is nothing more to load
            if (mVideosList.size() < skip + 12) {
                return;
            }
            isLoading = true;
            // Any earlier related-videos task is cancelled before the field is replaced, so only
            // the newest task can append a page.
            if (mLoadRelatedVideos != null) {
                mLoadRelatedVideos.cancel(true);
            }
            mLoadRelatedVideos = new LoadRelatedVideos();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mLoadRelatedVideos.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mLoadRelatedVideos.execute();
            }
        }

        /**
         * Holds one related-video row's views and sets up its click handling once, when the holder
         * is created.
         */
        private class ItemViewHolder extends RecyclerView.ViewHolder {

            private ImageView mOverflowMenuIcon;
            private TextView mTitle;
            private TextView price;
            private TextView mrp;
            private ImageView mThumbnail;
            private ProgressBar smallProgressBar;


            public ItemViewHolder(View itemView) {
                super(itemView);

                mrp = itemView.findViewById(R.id.mrp_store_item);
                price = itemView.findViewById(R.id.price_store_item);
                mTitle = itemView.findViewById(R.id.store_item_title);
                mThumbnail = itemView.findViewById(R.id.img_store_item);
                mOverflowMenuIcon = itemView.findViewById(R.id.store_item_overflow_menu);
                smallProgressBar = itemView.findViewById(R.id.small_progress_bar);
                mOverflowMenuIcon.setOnClickListener(new StoreOverflowMenuIconClickListener(StoreVideoDetailActivity.this));

                mThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position comes from the tag set in onBindViewHolder, not from the moment
                        // the holder was created.
                        int pos = (int) v.getTag();

                        BookEntity entity = mVideosList.get(pos);
                        Intent intent = new Intent(StoreVideoDetailActivity.this, StoreVideoDetailActivity.class);
                        intent.putExtra("VIDEO_WEB_URL", entity.getWebUrlId());
                        // Finishing this screen before opening the related video's screen replaces
                        // the current one, so moving between related videos does not pile up
                        // screens on the back stack.
                        StoreVideoDetailActivity.this.finish();
                        StoreVideoDetailActivity.this.startActivity(intent);
                    }
                });
            }
        }

    }

}
