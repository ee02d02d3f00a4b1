/*
 * Shows the store's video section as a vertical list whose first row is a strip of category tags
 * and whose other rows each scroll one category horizontally. onActivityCreated builds the
 * category rows from the "storeVideosCategories" array in the saved organization response and
 * gives them to VerticalAdapter; each row's HorizontalAdapter then fetches that category's items
 * twelve at a time with LoadHorizontalData. The header's CategoriesAdapter fetches the category
 * tags once with LoadCategoryDataTask. Both background tasks return their results through a
 * delegate interface on the main thread. The StoreHomeEntity objects are shared state: they carry
 * each category's item list, skip offset and loading flag.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.listeners.StoreOverflowMenuIconClickListener;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreVideosFragment extends Fragment {

    ApplicationLevel mApp;

    private ProgressBar mProgressBar;
    private Activity mActivity;
    private RecyclerView mStoreHomeScreenRecyclerView;
    private VerticalAdapter mVerticalAdapter;
    /**
     * Filled from resources in onActivityCreated and put before every mrp and price shown in
     * HorizontalAdapter.
     */
    private String mCurrencySymbol = "";
    private GlideRequests mGlideRequests;
    /**
     * Kept across view recreation while the fragment instance lives, so the loaded categories and
     * their items survive it.
     */
    private ArrayList<StoreHomeEntity> BS_ITEM_LIST = new ArrayList<>();
    /**
     * Fixed to "videos"; it is sent as the "type" request parameter by both tasks, passed to the
     * product parser, and checked before a thumbnail tap opens the video detail screen.
     */
    private String mType = "videos";
    private Bundle mArgs;

    private int mLevel = 0;
    /**
     * Stays null unless the session requires a country code; while null, the item request sends no
     * "country" entry.
     */
    private String mCountryCode;

    private SessionUtility prefs;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.store_fragment, container, false);
        mProgressBar = rootView.findViewById(R.id.store_progress_bar);
        mStoreHomeScreenRecyclerView = rootView.findViewById(R.id.store_home_vertical_list);
        mStoreHomeScreenRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() != null) {
            getActivity().setTitle(getResources().getString(R.string.STORE_TAB));
        }
        mGlideRequests = GlideApp.with(getActivity());

        mCurrencySymbol = getResources().getString(R.string.currency_symbol);

        prefs = SessionUtility.getInstance(getActivity());

        if(prefs.isCountryCodeRequired()){

            mCountryCode = prefs.getCountryCode();

        }

        mArgs = getArguments();

        // Parsing happens only when the list is empty, so recreating the view on the same fragment
        // does not add the categories a second time.
        if (BS_ITEM_LIST.size() == 0) {
            JSONArray jsonArrayEventItems = new JSONArray();
            try {
                JSONObject orgJson = prefs.getOrgResponseJson();
                // If the stored org response lacks "storeVideosCategories", the catch below
                // logs the error. The list then stays empty and only the header row is shown.
                jsonArrayEventItems = orgJson.getJSONArray("storeVideosCategories");
                for (byte i = 0; i < jsonArrayEventItems.length(); i++) {
                    BS_ITEM_LIST.add(Utility.parseStoreUrl(jsonArrayEventItems.getJSONObject(i),"videos"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The adapter holds this same list object, so it reflects the categories parsed just
        // above.
        mVerticalAdapter = new VerticalAdapter(BS_ITEM_LIST);

        mStoreHomeScreenRecyclerView.setAdapter(mVerticalAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Lets a HorizontalAdapter hide the secondary progress bar, which belongs to the row holder
     * around it rather than to the adapter.
     */
    private interface HideProgressListener {
        void hide();
    }

    /**
     * Position 0 is the header row of category tags; position p from 1 onward shows category
     * mDataList.get(p - 1).
     */
    private class VerticalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        private ArrayList<StoreHomeEntity> mDataList;

        public VerticalAdapter(ArrayList<StoreHomeEntity> list) {
            mDataList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Context context = parent.getContext();
            // getItemViewType only returns these two types, so the trailing null is never reached.
            if(viewType == TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_header, parent, false);
                return new HeaderViewHolder(view);
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(context).inflate(R.layout.store_home_gridview_item, parent, false);
                return new HorizontalListViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof HorizontalListViewHolder)
            {
                // Shifts the adapter position past the header; position 3, for example, shows
                // category index 2.
                final int pos = position - 1;
                final HorizontalListViewHolder HorizontalListViewHolder = (HorizontalListViewHolder) holder;
                HorizontalListViewHolder.title.setText(mDataList.get(pos).getTitle());

                HorizontalListViewHolder.horizontalAdapter.setData(mDataList.get(pos));

                // The listener captures pos, so it reads the category bound at this bind. It sends
                // that category's type, title, query, level, sort and filter label to the full
                // item list screen.
                HorizontalListViewHolder.mMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), StoreEndLevelItemListActivity.class);
                        i.putExtra("HOME_ITEMS_JSON", "");
                        i.putExtra("ITEMS_TYPE",mDataList.get(pos).getType());
                        i.putExtra("ITEMS_TITLE",mDataList.get(pos).getTitle());
                        i.putExtra("QUERY_DATA",mDataList.get(pos).getQueryData());
                        i.putExtra("ITEM_LEVEL",mDataList.get(pos).getLevel());
                        i.putExtra("SORT_BY",mDataList.get(pos).getSortBy());
                        i.putExtra("SORT_DIR",mDataList.get(pos).getSortDir());
                        i.putExtra("FILTER_LABEL",mDataList.get(pos).getFilterLabel());
                        startActivity(i);

                    }
                });
            } else if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.tagsAdapter.setData();
            }

        }

        @Override
        public int getItemViewType(final int position) {
            if (isPositionHeader(position))
                return TYPE_HEADER;

            return TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            // The extra one is the header row, so an empty category list still shows the tag
            // strip.
            return mDataList.size() + 1;
        }

        private boolean isPositionHeader(final int position) {
            return position == 0;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Horizontal Recyclerview for each category
         */
        private class HorizontalListViewHolder extends RecyclerView.ViewHolder implements HideProgressListener {
            /**
             * Each row holder owns one HorizontalAdapter for its whole life, and that adapter is
             * handed a new category on each bind.
             */
            private TextView title;
            private Button mMoreBtn;
            private RecyclerView horizontalList;
            private HorizontalAdapter horizontalAdapter;
            private ProgressBar secondryProgressBar;

            public HorizontalListViewHolder(View view) {
                super(view);
                Context context = view.getContext();
                title = view.findViewById(R.id.store_category_title);
                mMoreBtn = view.findViewById(R.id.store_category_view_more_btn);
                secondryProgressBar = view.findViewById(R.id.secondary_progress_bar);
                horizontalList = view.findViewById(R.id.item_horizontal_list);
                horizontalList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                horizontalList.setNestedScrollingEnabled(false);

                horizontalAdapter = new HorizontalAdapter();
                // The holder passes itself as HideProgressListener, so the adapter can hide this
                // row's secondary progress bar once its items are on screen.
                horizontalAdapter.setHideDelegate(this);
                horizontalList.setAdapter(horizontalAdapter);
            }

            @Override
            public void hide() {
                this.secondryProgressBar.setVisibility(View.GONE);
            }

        }
        /**
         * Holds the tag strip; binding calls CategoriesAdapter.setData, which fetches only while
         * this adapter still has no categories.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            private RecyclerView tagsViewList;
            private CategoriesAdapter tagsAdapter;

            public HeaderViewHolder(View view) {
                super(view);
                Context context = view.getContext();
                tagsViewList = view.findViewById(R.id.tags_horizontal_list);
                tagsViewList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                tagsAdapter = new CategoriesAdapter();
                tagsViewList.setAdapter(tagsAdapter);
            }
        }
    }

    /**
     * Horizontal Recyclerview for each Items row
     */
    private class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TaskDelegate {

        /**
         * Set to the bound category's item list in setData; getItemCount, binding and thumbnail
         * clicks all read positions from it.
         */
        private ArrayList<BookEntity> mStoreEntityList = new ArrayList<>();
        private LoadHorizontalData mLoadHorizontalData;
        StoreHomeEntity item;
        HideProgressListener hideDelegate;
        void setHideDelegate(HideProgressListener delegate) {
            hideDelegate = delegate;
        }

        @Override
        public void onTaskFisnishGettingData(final ArrayList<BookEntity> data) {

            addData(data);

        }

        /**
         * Adopts the category's own item list and state. An empty list asks loadMoreData for a
         * page, and loadMoreData may decline based on the skip value. A list that already has
         * items, for example when the row is recycled back to a loaded category, is just redrawn.
         */
        public void setData(StoreHomeEntity item) {
            mStoreEntityList = item.getItemList();
            this.item = item;
            if (mStoreEntityList.size() == 0) {
                loadMoreData();
            } else {
                notifyDataSetChanged();
            }

        }

        /**
         * Appends into the list taken from the bound category. A null result adds nothing, but the
         * row is still redrawn.
         */
        public void addData(final ArrayList<BookEntity> data) {

            if (data != null) {
                mStoreEntityList.addAll(data);
            }

            notifyDataSetChanged();

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_video_grid_view_item, parent, false);
            return new ItemViewHolder(view);

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Binding the last item is the trigger for the next page. The small spinner shows only
            // if loadMoreData really started a task. Any other position, or a load already
            // running, hides both the row spinner and the item spinner.
            if (closeToEnd(position) && !item.isLoading()) {
                loadMoreData();
                if (item.isLoading()) {
                    itemHolder.smallProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                hideDelegate.hide();
                itemHolder.smallProgressBar.setVisibility(View.GONE);
            }

            itemHolder.mTitle.setText(mStoreEntityList.get(position).getTitle());

            // A price or mrp of "0" shows the item as free. Otherwise a positive discount shows
            // the mrp struck through beside the price, and no discount shows only the mrp.
            if(!mStoreEntityList.get(position).getPrice().equals("0") && !mStoreEntityList.get(position).getMrp().equals("0")){

                if(Double.parseDouble(mStoreEntityList.get(position).getDiscount()) > 0){

                    itemHolder.mrp.setText(mCurrencySymbol + mStoreEntityList.get(position).getMrp());
                    // The strike-through flag is ORed in here and masked out in the other
                    // branches, because recycled holders keep the paint flags from their last
                    // item.
                    itemHolder.mrp.setPaintFlags(itemHolder.mrp.getPaintFlags() |   Paint.STRIKE_THRU_TEXT_FLAG);
                    itemHolder.price.setText(mCurrencySymbol + mStoreEntityList.get(position).getPrice());

                } else {

                    itemHolder.mrp.setText(mCurrencySymbol + mStoreEntityList.get(position).getMrp());
                    itemHolder.mrp.setPaintFlags(itemHolder.mrp.getPaintFlags() &   ~Paint.STRIKE_THRU_TEXT_FLAG);
                    itemHolder.price.setText("");

                }

            } else {

                itemHolder.mrp.setText("");
                itemHolder.mrp.setPaintFlags(itemHolder.mrp.getPaintFlags() &   ~Paint.STRIKE_THRU_TEXT_FLAG);
                itemHolder.price.setText(getString(R.string.FREE));

            }

            mGlideRequests.load(mStoreEntityList.get(position).getThumbnailUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(itemHolder.mThumbnail);

            itemHolder.mThumbnailTitle.setText(mStoreEntityList.get(position).getTitle());

            // A non-empty question count is shown in the publisher slot in place of the publisher
            // name.
            if(mStoreEntityList.get(position).getTotalQuestionCount() != null && mStoreEntityList.get(position).getTotalQuestionCount().length()>0){

                itemHolder.mPublisher.setText(getString(R.string.question_count, mStoreEntityList.get(position).getTotalQuestionCount()));

            } else {

                itemHolder.mPublisher.setText(mStoreEntityList.get(position).getPublisher());

            }

            // The click listener is made once per holder, so the thumbnail's tag carries the
            // current position for the listener to look up the entity.
            itemHolder.mThumbnail.setTag(position);
            // The whole entity is stored as this icon's tag; its listener is also created once per
            // holder in ItemViewHolder.
            itemHolder.mOverflowMenuIcon.setTag(mStoreEntityList.get(position));
        }

        @Override
        public int getItemCount() {
            return mStoreEntityList.size();
        }

        private boolean closeToEnd(final int position) {

            // True only for the last item; with five items that is position 4.
            return mStoreEntityList.size() - 1 == position;

        }

        private void loadMoreData() {

            // Stops while a load runs, and also once a page came back short. Example: skip 0 with
            // 12 items passes (12 < 12 is false), and the task raises skip to 12. If the next page
            // brings 12 more, 24 items against 24 allows another page; if it brings 5, 17 < 24
            // stops paging.
            if(item.isLoading() || mStoreEntityList.size() < item.getSkip() + 12) {
                return;
            }
            // Set before the task starts so the bind that follows, and other binds of this
            // category, see a load in progress.
            item.setIsLoading(true);

            // Only the latest task of this adapter is kept; a running one is cancelled before a
            // new one replaces it.
            if (mLoadHorizontalData != null) {

                mLoadHorizontalData.cancel(true);

            }

            mLoadHorizontalData = new LoadHorizontalData();
            mLoadHorizontalData.setDelegate(this);
            mLoadHorizontalData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});


        }

        /**
         * Fetches one page of up to twelve items for the captured category, starting at its skip
         * offset. Errors produce an empty list, not an exception.
         */
        private class LoadHorizontalData extends AsyncTask<String, String, ArrayList<BookEntity>> {

            TaskDelegate delegate;
            // The category this task loads for, kept even if the row is rebound to another one.
            StoreHomeEntity item = HorizontalAdapter.this.item;

            void setDelegate(TaskDelegate delegate) {
                this.delegate = delegate;
            }

            @Override
            protected void onCancelled() {
                // Undoes the increment made in onPreExecute, so a cancelled page is asked for
                // again at the same offset.
                item.setSkip(item.getSkip() - 12);
                item.setIsLoading(false);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before doInBackground, so the request below already uses
                // the advanced offset. With skip 12, the request asks for items from offset 24.
                item.setSkip(item.getSkip() + 12);
            }

            @Override
            protected ArrayList<BookEntity> doInBackground(String... params) {

                // Starts with the null status code, so if the request throws, the status check
                // below fails and an empty list comes back.
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> headers = new HashMap();

                // The query parameters go to ApiClient in this headers map; "limit" 12 matches the
                // step of 12 used for skip.
                headers.put("type", mType);
                headers.put("limit", "12");
                headers.put("skip", "" + item.getSkip());
                headers.put("isVerticalFilters","false");
                headers.put("queryData", item.getQueryData());
                headers.put("categoryLevel",""+ item.getLevel());
                headers.put("sortBy", item.getSortBy());
                headers.put("sortDir", item.getSortDir());
                if(mCountryCode != null){

                    headers.put("country", mCountryCode);

                }

                try {

                    // Both exceptions are only printed; serviceResponse then keeps its initial
                    // null status.
                    serviceResponse = ApiClient.doGetRequest("/bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters", headers);

                } catch (IllegalStateException e) {

                    e.printStackTrace();

                } catch (IOException e) {

                    e.printStackTrace();

                }

                ArrayList<BookEntity> list = new ArrayList<>();

                if (serviceResponse.getStatusCode() == 200) {

                    try {

                        JSONObject response = new JSONObject(serviceResponse.getResponse());
                        // Items are read from the "data" array inside the "sub-home" object. A
                        // JSON error keeps the items parsed before it.
                        JSONArray storeEntityListJson = response.getJSONObject("sub-home").getJSONArray("data");

                        for (byte i = 0; i < storeEntityListJson.length(); i++) {

                            list.add(Utility.parseProductResponse(storeEntityListJson.getJSONObject(i), mType, mCountryCode));

                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }

                }

                return list;

            }

            @Override
            protected void onPostExecute(final ArrayList<BookEntity> data) {

                // The fragment-wide list and progress bar are switched on the first finished page
                // of any row.
                mStoreHomeScreenRecyclerView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);

                if (data == null) {

                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();

                }

                // Clears the flag on the task's own category, which may differ from the one now
                // bound.
                if (item.isLoading()) {
                    item.setIsLoading(false);
                }

                // When the row holder was rebound to another category during the load, the page is
                // stored in the original category's item list. It is not added to this adapter,
                // which now shows other data.
                if (item != HorizontalAdapter.this.item) {
                    if (data != null) {
                        item.getItemList().addAll(data);
                    }
                    return;
                }

                // Only reached while the category is still bound, so addData appends to the
                // matching list and redraws the row.
                if (delegate != null) {
                    delegate.onTaskFisnishGettingData(data);
                }
            }
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder {

            private ImageView mOverflowMenuIcon;
            private ImageView mThumbnail;
            private TextView mTitle;
            private TextView mPublisher;
            private TextView mThumbnailTitle;
            private ProgressBar smallProgressBar;
            private TextView price, mrp;

            public ItemViewHolder(View view) {

                super(view);

                mrp = view.findViewById(R.id.mrp_store_item);
                price = view.findViewById(R.id.price_store_item);
                mThumbnailTitle = view.findViewById(R.id.thumbnail_title);
                mTitle = view.findViewById(R.id.store_item_title);
                mPublisher = view.findViewById(R.id.thumbnail_publisher);
                mThumbnail = view.findViewById(R.id.img_store_item);
                mOverflowMenuIcon = view.findViewById(R.id.store_item_overflow_menu);
                smallProgressBar = view.findViewById(R.id.small_progress_bar);

                // One overflow listener per holder; it works with the entity stored in the icon's
                // tag at bind time.
                mOverflowMenuIcon.setOnClickListener(new StoreOverflowMenuIconClickListener(mActivity));
                mThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position tagged at bind time, so a recycled holder opens the
                        // item it shows now.
                        int pos = (int) v.getTag();
                        if(mType.equalsIgnoreCase("videos")) {
                            BookEntity bookEntity = mStoreEntityList.get(pos);
                            Intent i = new Intent(mActivity, StoreVideoDetailActivity.class);
                            i.putExtra("VIDEO_WEB_URL", bookEntity.getWebUrlId());
                            mActivity.startActivity(i);
                        }
                    }
                });

            }
        }

    }

    /**
     * Fills the header strip with category tags. Each tag opens the category screen with its
     * level, title, query data and breadcrumb.
     */
    private class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CategoryDelegate {

        private ArrayList<StoreCategoryEntity> mCategoryList = new ArrayList<>();
        private LoadCategoryDataTask mLoadCategories;

        @Override
        public void onTaskFisnishGettingData(final ArrayList<StoreCategoryEntity> data) {

            addData(data);
        }

        /**
         * Fetches only while the list is empty, so rebinding the header after the tags have
         * arrived makes no new request.
         */
        public void setData() {
            if (mCategoryList.size() == 0) {
                loadCategoryData();
            }
        }

        public void addData(final ArrayList<StoreCategoryEntity> data) {

            if (data != null) {
                mCategoryList.addAll(data);
            }
            notifyDataSetChanged();

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_category_tags_view, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            final StoreCategoryEntity categoryEntity = mCategoryList.get(position);
            categoryViewHolder.tag.setText(categoryEntity.getTitle());
            categoryViewHolder.tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the values built in LoadCategoryDataTask. A level-1 tag has empty
                    // query data and an empty breadcrumb; a level-2 tag carries its parent filter
                    // in both.
                    Intent intent = new Intent(getActivity(), StoreCategoryActivity.class);
                    intent.putExtra("ITEM_TYPE", mType);
                    intent.putExtra("ITEM_LEVEL", categoryEntity.getLevel());
                    intent.putExtra("ITEM_TITLE", categoryEntity.getTitle());
                    intent.putExtra("QUERY_DATA", categoryEntity.getQueryData());
                    intent.putStringArrayListExtra("BREAD_CRUM", categoryEntity.getBreadCrum());
                    getActivity().startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            return mCategoryList.size();
        }

        private void loadCategoryData() {

            // A running category task is cancelled so that only the latest one reports back.
            if (mLoadCategories != null) {

                mLoadCategories.cancel(true);

            }

            mLoadCategories = new LoadCategoryDataTask();
            mLoadCategories.setDelegate(this);
            mLoadCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

        }

        /**
         * Asks for level-0 categories. When exactly one comes back, it also asks for that
         * category's subcategories, so the strip shows the level below instead of a single tag.
         */
        private class LoadCategoryDataTask extends AsyncTask<String, String, ArrayList<StoreCategoryEntity>> {

            CategoryDelegate delegate;

            private void setDelegate(CategoryDelegate delegate) {

                this.delegate = delegate;

            }

            @Override
            protected ArrayList<StoreCategoryEntity> doInBackground(String... params) {

                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> headers = new HashMap();

                // Starts empty, so the first request sends "{}" as its query data; the
                // single-category branch adds the parent filter to it later.
                JSONObject queryData = new JSONObject();

                headers.put("type", mType);
                headers.put("queryData", queryData.toString());
                headers.put("level","0");

                try {

                    serviceResponse = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level", headers);

                } catch (IllegalStateException e) {

                    e.printStackTrace();

                } catch (IOException e) {

                    e.printStackTrace();

                }

                ArrayList<StoreCategoryEntity> list = new ArrayList<>();

                if (serviceResponse.getStatusCode() == 200) {

                    try {

                        JSONArray jsonArray = new JSONArray(serviceResponse.getResponse());

                        // With one top-level category, its filter1 value becomes both the
                        // breadcrumb and the query filter for the level-1 request.
                        if(jsonArray.length() == 1){

                            ArrayList<String> breadCrum = new ArrayList<>();

                            breadCrum.add(jsonArray.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1"));
                            queryData.put("galridex:resource.galridex:filter1",jsonArray.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1"));

                            // Reuses the same headers map, replacing queryData and raising the
                            // level from "0" to "1".
                            headers.put("queryData", queryData.toString());
                            headers.put("level","1");

                            serviceResponse = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level", headers);

                            if(serviceResponse.getStatusCode() == 200){

                                jsonArray = new JSONArray(serviceResponse.getResponse());

                                // Subcategories become level-2 tags only when more than one comes
                                // back.
                                if(jsonArray.length() > 1){

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        String title = jsonArray.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter2");

                                        // Entries whose title is empty, "{}" or "null" get no tag.
                                        if(title.isEmpty() || title == null || title.equals("{}" )|| title.equals("null")){

                                            continue;

                                        }

                                        StoreCategoryEntity item = new StoreCategoryEntity();
                                        item.setTitle(title);
                                        item.setBreadCrum(breadCrum);
                                        item.setQueryData(queryData.toString());
                                        // Each subcategory tag carries the parent breadcrumb and
                                        // the filtered query data for the category screen.
                                        item.setLevel(2);
                                        item.setCount(jsonArray.getJSONObject(i).getInt("count"));

                                        list.add(item);

                                    }

                                }

                            }

                        }

                        // jsonArray holds whichever response was parsed last: the level-0 list, or
                        // the level-1 list after a successful second request. Example: one level-0
                        // entry and a failed level-1 request leaves that single entry, which
                        // becomes one level-1 tag. A missing key anywhere throws to the catch
                        // below, which keeps the tags added so far.
                        for (int i = 0; i < jsonArray.length(); i++) {

                            String title = jsonArray.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter1");

                            if(title.isEmpty() || title == null || title.equals("{}" )|| title.equals("null")){

                                continue;

                            }

                            StoreCategoryEntity item = new StoreCategoryEntity();
                            item.setTitle(title);
                            // Top-level tags get an empty breadcrumb and empty query data, unlike
                            // the subcategory tags built above.
                            item.setBreadCrum(new ArrayList<String>());
                            item.setQueryData("");
                            item.setLevel(1);
                            item.setCount(jsonArray.getJSONObject(i).getInt("count"));

                            list.add(item);

                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                }

                return list;

            }

            @Override
            protected void onPostExecute(final ArrayList<StoreCategoryEntity> data) {
                // onPostExecute runs on the main thread, so the delegate can update the adapter
                // and redraw directly.
                if (delegate != null) {
                    delegate.onTaskFisnishGettingData(data);
                }
            }
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {

            private final TextView tag;

            public CategoryViewHolder(View view) {

                super(view);
                tag = view.findViewById(R.id.store_category_tag_text);

            }

        }

    }

    /**
     * Lets LoadCategoryDataTask hand its categories back to CategoriesAdapter without holding the
     * adapter type.
     */
    private interface CategoryDelegate {

        void onTaskFisnishGettingData(final ArrayList<StoreCategoryEntity> data);

    }

    /**
     * LoadHorizontalData returns each page of items through this to the HorizontalAdapter that
     * started it.
     */
    private interface TaskDelegate {

        void onTaskFisnishGettingData(final ArrayList<BookEntity> data);

    }

}
