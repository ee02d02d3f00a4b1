/*
 * Shows a store home screen for one item type as a vertical list: a header row of category tags,
 * then one row per store section read from the organisation JSON cached in the session. Each
 * section row holds a horizontal list that pulls products from the server in pages of 12 through
 * an AsyncTask, and the header row fetches its tags from the categories endpoint. The section
 * entities keep each row's loaded items, skip offset and loading flag, so recycled holders and
 * late-finishing tasks write into the right section. onAttach must run before onCreateView, and
 * onActivityCreated must run before any row binds, because those calls set mActivity, mType,
 * mCountryCode, the currency symbol and mGlideRequests.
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
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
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

public class StoreFragment extends Fragment {
    /**
     * Stays null unless the session says a country code is required; doInBackground adds the
     * "country" parameter only when it is set.
     */
    private String mCountryCode;
    private Bundle mArgs;
    ApplicationLevel mApp;

    /**
     * mType comes from the "ITEM_TYPE" argument. It picks the JSON key for the sections, is sent
     * as the "type" request parameter, and chooses which detail screen a thumbnail opens.
     */
    private String mCurrencySymbol = "", mType;
    private VerticalAdapter mVerticalAdapter;
    private RecyclerView mStoreHomeScreenRecyclerView;
    private ProgressBar mProgressBar;
    /**
     * Holds the section entities for the life of the fragment instance, not the view. A recreated
     * view reuses the rows already parsed, along with their loaded items and paging state.
     */
    private ArrayList<StoreHomeEntity> BS_ITEM_LIST = new ArrayList<>();
    private SessionUtility prefs;
    private int mLevel = 0;
    private GlideRequests mGlideRequests;
    /**
     * Kept from onAttach and used for layout managers, Glide, toasts and launching detail screens.
     */
    private Activity mActivity;
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     * Arguments arrive through getArguments instead.
     */
    public StoreFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only builds the views here; the adapter is attached in onActivityCreated, once the type
        // and session data are known.
        View view =inflater.inflate(R.layout.store_fragment, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.store_progress_bar);

        mStoreHomeScreenRecyclerView = (RecyclerView) view.findViewById(R.id.store_home_vertical_list);

        // use a linear layout manager
        mStoreHomeScreenRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));

        return view;

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        if(getActivity()!= null)
            getActivity().setTitle(getResources().getString(R.string.STORE_TAB));

        // Glide requests are tied to the host activity, so image loads follow its lifecycle. The
        // horizontal rows reuse this one request manager for every thumbnail.
        mGlideRequests = GlideApp.with(mActivity);
        mCurrencySymbol = getResources().getString(R.string.currency_symbol);

        prefs = SessionUtility.getInstance(getActivity());
        if (prefs.isCountryCodeRequired()) {
            mCountryCode = prefs.getCountryCode();
        }

        mArgs = getArguments();
        if (mArgs != null && mArgs.containsKey("ITEM_TYPE")) {
            mType = mArgs.getString("ITEM_TYPE");
        }
        // Parses the sections only when the list is empty, so returning to this fragment instance
        // does not add duplicate rows.
        if(BS_ITEM_LIST.size()==0) {
            JSONArray storeJsonArray = new JSONArray();
            try {
                JSONObject orgResponseJSON = prefs.getOrgResponseJson();
                // The JSON key depends on both the item type and whether the packageName resource
                // contains "gate" or "upsc". An unknown type leaves the array empty, so no rows
                // are shown. A null mType throws here, and the catch below logs it.
                if(mType.equals("eBooks")) {
                    if(getResources().getString(R.string.packageName).contains("gate")){
                        storeJsonArray = orgResponseJSON.getJSONArray("gateeBooksCategories");
                    }
                    else if(getResources().getString(R.string.packageName).contains("upsc")){
                        storeJsonArray = orgResponseJSON.getJSONArray("upsceBooksCategories");
                    }
                    else{
                        storeJsonArray = orgResponseJSON.getJSONArray("storeEbooksCategories");
                    }
                }else if(mType.equals("assessments")) {
                    storeJsonArray = orgResponseJSON.getJSONArray("storeAssessmentsCategories");
                }else if(mType.equals("packages")) {
                    if(getResources().getString(R.string.packageName).contains("gate")){
                        storeJsonArray = orgResponseJSON.getJSONArray("gatePackagesCategories");
                    }
                    else if(getResources().getString(R.string.packageName).contains("upsc")){
                        storeJsonArray = orgResponseJSON.getJSONArray("upscPackagesCategories");
                    }
                    else{
                        storeJsonArray = orgResponseJSON.getJSONArray("storePackagesCategories");
                    }
                }

                // The byte index wraps after 127, so at most 127 entries are reachable. A longer
                // array would loop with a negative index and end in an exception that the catch
                // below logs.
                for (byte i = 0; i < storeJsonArray.length(); i++) {
                    // For eBooks, entries whose "url" contains "packages" are dropped; every other
                    // type keeps all entries.
                    if(mType.equalsIgnoreCase("eBooks") && !storeJsonArray.getJSONObject(i).getString("url").contains("packages")) {
                        BS_ITEM_LIST.add(Utility.parseStoreUrl(storeJsonArray.getJSONObject(i), mType));
                    }else if(!mType.equalsIgnoreCase("eBooks")){
                        BS_ITEM_LIST.add(Utility.parseStoreUrl(storeJsonArray.getJSONObject(i), mType));

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The adapter is given the same list object, so section entities changed by the row
        // adapters stay visible here.
        mVerticalAdapter = new VerticalAdapter(BS_ITEM_LIST);
        mStoreHomeScreenRecyclerView.setAdapter(mVerticalAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Position 0 is the header and every later position p shows mDataList[p - 1]. For example, 3
     * sections give 4 positions, and position 1 binds section 0.
     */
    private class VerticalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_FOOTER = 2;
        private ArrayList<StoreHomeEntity> mDataList;

        public VerticalAdapter(ArrayList<StoreHomeEntity> mDataList){
            this.mDataList = mDataList;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Context context = parent.getContext();
            // getItemViewType returns only TYPE_HEADER or TYPE_ITEM, so one of these two branches
            // always returns.
            if(viewType == TYPE_HEADER){

                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_header, parent, false);
                return  new HeaderViewHolder(headerView);
            }else if(viewType == TYPE_ITEM){

                View itemView = LayoutInflater.from(context).inflate(R.layout.store_home_gridview_item, parent, false);
                return new VerticalListViewHolder(itemView);
            }

            return null;
        }

        /**
         * For the header, rebinding calls the tags adapter's setData, which fetches only while its
         * list is empty. A recycled header holder therefore does not fetch its tags again.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            if (holder instanceof VerticalListViewHolder) {
                final int pos = position - 1;  // because first Cell for Header
                VerticalListViewHolder itemHolder = (VerticalListViewHolder) holder;
                itemHolder.title.setText(mDataList.get(pos).getTitle());
                // Holders are recycled, so one horizontal adapter can be rebound to a different
                // section. That is why the items and paging state live on the section entity and
                // not on the adapter.
                itemHolder.horizontalAdapter.setData(mDataList.get(pos));

                itemHolder.mMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the full list for this section and passes along its query, level,
                        // sort and filter label. HOME_ITEMS_JSON is sent as an empty string.
                        Intent i = new Intent(getActivity(), StoreEndLevelItemListActivity.class);
                        i.putExtra("HOME_ITEMS_JSON", "");
                        i.putExtra("ITEMS_TYPE", mDataList.get(pos).getType());
                        i.putExtra("ITEMS_TITLE", mDataList.get(pos).getTitle());
                        i.putExtra("QUERY_DATA", mDataList.get(pos).getQueryData());
                        i.putExtra("ITEM_LEVEL", mDataList.get(pos).getLevel());
                        i.putExtra("SORT_BY", mDataList.get(pos).getSortBy());
                        i.putExtra("SORT_DIR", mDataList.get(pos).getSortDir());
                        i.putExtra("FILTER_LABEL", mDataList.get(pos).getFilterLabel());
                        startActivity(i);
                    }
                });

            }else if(holder instanceof HeaderViewHolder){
                ((HeaderViewHolder) holder).tagsAdapter.setData();
            }
        }


        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position))
                return TYPE_HEADER;

            return TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            return mDataList.size() + 1;   // +1 for the header
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each header holder owns its own tags adapter. A newly created header holder starts with
         * an empty list and fetches again.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            private RecyclerView tagsViewList;
            private CategoriesAdapter tagsAdapter;

            public HeaderViewHolder(View view) {
                super(view);
                Context context = view.getContext();

                tagsViewList = (RecyclerView) view.findViewById(R.id.tags_horizontal_list);
                // use a linear layout manager
                tagsViewList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                tagsViewList.setNestedScrollingEnabled(false);
                tagsAdapter = new CategoriesAdapter();
                tagsViewList.setAdapter(tagsAdapter);
            }
        }

        /**
         * Implements HideProgressListener so the row's horizontal adapter can hide this row's
         * spinner once data arrives or a non-final item is bound.
         */
        private class VerticalListViewHolder extends RecyclerView.ViewHolder implements HideProgressListener{
            private TextView title;
            private Button mMoreBtn;
            private RecyclerView horizontalList;
            private HorizontalAdapter horizontalAdapter;
            private ProgressBar secondryProgressBar;

            public VerticalListViewHolder(View itemView) {
                super(itemView);
                Context context = itemView.getContext();
                title = (TextView) itemView.findViewById(R.id.store_category_title);
                mMoreBtn = (Button) itemView.findViewById(R.id.store_category_view_more_btn);

                secondryProgressBar = (ProgressBar) itemView.findViewById(R.id.secondary_progress_bar);
                horizontalList = (RecyclerView) itemView.findViewById(R.id.item_horizontal_list);

                // use a linear layout manager
                horizontalList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                horizontalList.setNestedScrollingEnabled(false);
                horizontalAdapter = new HorizontalAdapter();
                // The delegate links the adapter back to the holder that owns it. onPostExecute
                // and onBindViewHolder call it to hide the row spinner.
                horizontalAdapter.setHideDelegate(this);
                horizontalList.setAdapter(horizontalAdapter);

            }

            @Override
            public void hide() {
                secondryProgressBar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Shows one section's products as a horizontal strip and pages more in as the last cell is
     * bound. It is also the delegate that receives each finished page on the main thread.
     */
    private class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TaskDelegate {


        /**
         * This is whatever the bound section's getItemList returned. Pages are appended to it, and
         * then it is stored back on the section with setItemList.
         */
        private ArrayList<BookEntity> mStoreEntityList;

        private LoadHorizontalData mLoadHorizontalData;
        /**
         * The section currently bound. It can change while a page task is running, and
         * LoadHorizontalData compares against it when it finishes.
         */
        StoreHomeEntity item;
        HideProgressListener hideDelegate;

        void setHideDelegate(HideProgressListener delegate) {
            hideDelegate = delegate;
        }

        /**
         * Runs for pages requested by the section that is still bound. A null page appends
         * nothing, but the list is still refreshed.
         */
        @Override
        public void onTaskFisnishGettingData(ArrayList<BookEntity> data) {
            if (data != null) {
                mStoreEntityList.addAll(data);
                item.setItemList(mStoreEntityList);
            }
            notifyDataSetChanged();
        }

        /**
         * Switches the adapter to a new section. An empty section starts its first fetch, and a
         * section that already holds items is just redrawn.
         */
        public void setData(final StoreHomeEntity storeHomeEntity) {
            ArrayList<BookEntity> dataList = storeHomeEntity.getItemList();
            mStoreEntityList = dataList;
            item = storeHomeEntity;
            if (mStoreEntityList.size() == 0) {
                loadMoreData();
            } else {
                notifyDataSetChanged();
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_end_level_grid_view_item, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // A load starts only when the last cell binds and no request is in flight. The small
            // spinner shows only if loadMoreData actually started a task, which depends on the
            // full-page check. In every other case, including the last cell while a load is
            // running, both spinners are hidden.
            if (closeToEnd(position) && !item.isLoading()) {
                loadMoreData();
                if(item.isLoading()){
                    itemHolder.smallProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                hideDelegate.hide();
                itemHolder.smallProgressBar.setVisibility(View.GONE);
            }

            final BookEntity item = mStoreEntityList.get(position);

            ItemViewHolder hItemHolder = (ItemViewHolder) holder;
            hItemHolder.mTitle.setText(item.getTitle());

            // A price or MRP of "0" shows the FREE label. The strike-through is cleared each time
            // because a recycled holder may still carry it from an earlier discounted item.
            if(item.getPrice().equals("0") || item.getMrp().equals("0")) {
                hItemHolder.mrp.setText("");
                hItemHolder.mrp.setPaintFlags(hItemHolder.mrp.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                hItemHolder.price.setText(getString(R.string.FREE));
            }
            else{
                // If discount is above zero, the MRP is struck through and the price shown beside
                // it; for example MRP "500", price "400", discount "20" shows the symbol with 500
                // struck and the symbol with 400. Otherwise only the unstruck MRP shows. A
                // discount that is not numeric throws NumberFormatException.
                if(Double.parseDouble(item.getDiscount())>0){
                    hItemHolder.mrp.setText(mCurrencySymbol + item.getMrp());
                    hItemHolder.mrp.setPaintFlags(hItemHolder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    hItemHolder.price.setText(mCurrencySymbol + item.getPrice());
                }else{
                    hItemHolder.mrp.setText(mCurrencySymbol + item.getMrp());
                    hItemHolder.mrp.setPaintFlags(hItemHolder.mrp.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    hItemHolder.price.setText("");
                }
            }

            // Uses the fragment's shared Glide request manager with a cross-fade. Binding a new
            // URL into a recycled ImageView replaces the pending load for that view.
            mGlideRequests.load(item.getThumbnailUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(hItemHolder.mThumbnail);

            hItemHolder.mThumbnailTitle.setText(item.getTitle());

            // Assessments that carry a non-empty question count show it in the publisher slot;
            // other items show the publisher.
            if(item.getTotalQuestionCount()!=null && item.getTotalQuestionCount().length()>0){
                hItemHolder.mPublisher.setText(getString(R.string.question_count, mStoreEntityList.get(position).getTotalQuestionCount()));
            }else{
                hItemHolder.mPublisher.setText(item.getPublisher());

            }
            // Holders are reused, so the tag is reset on every bind to the entity now shown; the
            // overflow listener is attached only once, in the constructor.
            hItemHolder.mOverflowMenuIcon.setTag(item);
            hItemHolder.mThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The detail screen depends on mType: eBooks and packages pass the web URL id,
                    // and assessments pass the whole entity. Any other type does nothing on click.
                    if(mType.equalsIgnoreCase("eBooks")){
                        Intent i = new Intent(mActivity, StoreBookDetailActivity.class);
                        i.putExtra("BOOK_WEB_URL", item.getWebUrlId());
                        mActivity.startActivity(i);

                    }else if(mType.equalsIgnoreCase("packages")){
                        Intent i = new Intent(mActivity, StorePackageDetailActivity.class);
                        i.putExtra("PACKAGE_URL", item.getWebUrlId());
                        mActivity.startActivity(i);

                    }else if(mType.equalsIgnoreCase("assessments")){
                        Intent i = new Intent(mActivity, StoreAssessmentDetailActivity.class);
                        i.putExtra("BOOK_Entity", item);
                        mActivity.startActivity(i);
                    }
                }
            });
        }


        private class ItemViewHolder extends RecyclerView.ViewHolder {

            private TextView mrp;
            private TextView price;
            private TextView mTitle;
            private ImageView mThumbnail;
            private ImageView mOverflowMenuIcon;
            private TextView mThumbnailTitle;
            private TextView mPublisher;
            private ProgressBar smallProgressBar;

            public ItemViewHolder(View view) {
                super(view);

                mrp = (TextView)view.findViewById(R.id.mrp_store_item);
                price = (TextView)view.findViewById(R.id.price_store_item);
                mThumbnailTitle = (TextView) view.findViewById(R.id.thumbnail_title);
                mTitle = (TextView)view.findViewById(R.id.store_item_title);
                mPublisher = (TextView) view.findViewById(R.id.thumbnail_publisher);
                mThumbnail = (ImageView)view.findViewById(R.id.img_store_item);
                mOverflowMenuIcon = (ImageView) view.findViewById(R.id.store_item_overflow_menu);
                smallProgressBar = (ProgressBar) view.findViewById(R.id.small_progress_bar);

                mOverflowMenuIcon.setOnClickListener(new StoreOverflowMenuIconClickListener(mActivity));
            }
        }

        @Override
        public int getItemCount() {
            return mStoreEntityList.size();
        }

        /**
         * True only for the final loaded position; for example, with 12 items only position 11
         * qualifies.
         */
        private boolean closeToEnd(int currentIndex) {
            return mStoreEntityList.size() - 1 == currentIndex;
        }

        /**
         * A page is full when the list has reached skip + 12. Tracing from the first fetch at skip
         * 0 with 12 items returned, size 12 is not below 0 + 12, so binding position 11 fetches
         * skip 12. If only 7 had come back, 7 < 12 ends paging for that section.
         */
        private void loadMoreData() {

            // only fetch the next page when the previous one came back full
            if (item.isLoading() || mStoreEntityList.size() < (item.getSkip() + 12)) {
                return;
            }

            item.setIsLoading(true);
            // Only one page request per row is kept alive. A newer request cancels the older one,
            // whose skip increment and loading flag are undone in its onCancelled.
            if (mLoadHorizontalData != null) {
                mLoadHorizontalData.cancel(true);
            }

            mLoadHorizontalData = new LoadHorizontalData();
            mLoadHorizontalData.setDelegate(this);
            mLoadHorizontalData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        }

        /**
         * Loads one page for the section that was bound when the task was created and hands it
         * back on the main thread.
         */
        private class LoadHorizontalData extends AsyncTask<String, String, ArrayList<BookEntity>> {

            TaskDelegate delegate;
            /**
             * Captured when the task is created, so a page is credited to the section that asked
             * for it even if the adapter is rebound meanwhile.
             */
            StoreHomeEntity entity = item;


            void setDelegate(TaskDelegate delegate) {
                this.delegate = delegate;
            }

            /**
             * AsyncTask calls this instead of onPostExecute after cancel, so the page is requested
             * again next time instead of being skipped.
             */
            @Override
            protected void onCancelled() {
                entity.setSkip(entity.getSkip() - 12);
                entity.setIsLoading(false);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                item.setIsLoading(true);
                // skip grows by 12 before doInBackground reads it, so the request always asks for
                // the page after the items already held. A row starts at skip -12, so its first
                // fetch sends skip 0.
                item.setSkip(item.getSkip() + 12);
            }

            @Override
            protected ArrayList<BookEntity> doInBackground(String... params) {

                // If the request throws, the response keeps NULL_STATUS_CODE, the 200 check fails,
                // and an empty list comes back.
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> param = new HashMap<>();
                param.put("queryData", entity.getQueryData());
                param.put("type", mType);
                param.put("limit", "12");
                // skip was already raised in onPreExecute, and limit 12 matches that step, so
                // consecutive pages do not overlap.
                param.put("skip", "" + entity.getSkip());
                param.put("isVerticalFilters", "false");
                param.put("categoryLevel", "" + entity.getLevel());
                param.put("sortBy", entity.getSortBy());
                param.put("sortDir", entity.getSortDir());
                param.put("apiVersion", "6");
                if (mCountryCode != null) {
                    param.put("country", mCountryCode);
                }

                try {
                    serviceResponse = ApiClient.doGetRequest("bs/organizations/" +
                            ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", param);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only a 200 response is parsed. A JSON error keeps whatever items were parsed
                // before it.
                int statusCode = serviceResponse.getStatusCode();
                ArrayList<BookEntity> list = new ArrayList<>();
                if (statusCode == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                        JSONArray dataArray = jsonObject.getJSONObject("sub-home").getJSONArray("data");
                        for (byte i = 0; i < dataArray.length(); i++) {
                            list.add(Utility.parseProductResponse(dataArray
                                    .getJSONObject(i), mType, mCountryCode));
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<BookEntity> arrayList) {

                // The first page from any row reveals the main list and hides the full-screen
                // progress bar.
                mStoreHomeScreenRecyclerView.setVisibility(View.VISIBLE);
                hideDelegate.hide();
                mProgressBar.setVisibility(View.GONE);

                if (arrayList == null) {
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
                if(entity.isLoading()){
                    entity.setIsLoading(false);
                }
                // If the adapter now shows another section, the page is added straight to the
                // section that asked for it without redrawing. Otherwise the delegate appends it
                // and refreshes the strip.
                if (entity != item) {
                    if (arrayList != null) {
                        entity.getItemList().addAll(arrayList);
                    }
                } else if (delegate != null) {
                    delegate.onTaskFisnishGettingData(arrayList);
                }
            }
        }

    }

    /**
     * Shows the header's category tags. Each tag opens the category screen with its level, title,
     * query data and breadcrumb.
     */
    private class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CategoryDelegate {

        private ArrayList<StoreCategoryEntity> mCategoryList;

        private LoadCategoryDataTask mLoadCategories;

        public CategoriesAdapter() {
            mCategoryList = new ArrayList<StoreCategoryEntity>();
        }

        @Override
        public void onTaskFisnishGettingData(ArrayList<StoreCategoryEntity> data) {
            addData(data);
        }

        /**
         * Fetches only while no tags are loaded, so rebinding the header costs no request.
         */
        public void setData() {
            if (mCategoryList.size() == 0) {
                loadCategoryData();
            }
        }

        public void addData(ArrayList<StoreCategoryEntity> list) {
            if (list != null) {
                mCategoryList.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_category_tags_view, parent, false);
            return new CategoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final CategoryViewHolder tagViewHolder = (CategoryViewHolder) holder;
            final StoreCategoryEntity categoryEntity = mCategoryList.get(position);
            tagViewHolder.tag.setText(categoryEntity.getTitle());
            tagViewHolder.tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent i = new Intent(getActivity(), StoreCategoryActivity.class);
                    i.putExtra("ITEM_TYPE", mType);
                    i.putExtra("ITEM_LEVEL", categoryEntity.getLevel());
                    i.putExtra("ITEM_TITLE", categoryEntity.getTitle());
                    i.putExtra("QUERY_DATA", categoryEntity.getQueryData());
                    i.putStringArrayListExtra("BREAD_CRUM", categoryEntity.getBreadCrum());
                    getActivity().startActivity(i);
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
                tag = (TextView) view.findViewById(R.id.store_category_tag_text);
            }
        }

        /**
         * Cancels any earlier fetch that is still running before starting a new one, so at most
         * one tag request per adapter is pending.
         */
        private void loadCategoryData() {

            if (mLoadCategories != null) {
                mLoadCategories.cancel(true);
            }
            mLoadCategories = new LoadCategoryDataTask();
            mLoadCategories.setDelegate(this);
            mLoadCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        /**
         * Builds the tag list in the background from one or two requests to the categories
         * endpoint. The result is delivered through the delegate on the main thread.
         */
        private class LoadCategoryDataTask extends AsyncTask<String, String, ArrayList<StoreCategoryEntity>> {
            CategoryDelegate delegate;

            private void setDelegate(CategoryDelegate delegate) {

                this.delegate = delegate;
            }

            @Override
            protected ArrayList<StoreCategoryEntity> doInBackground(String... params) {

                // The first request is at level 0 with an empty JSON object as queryData. If the
                // request throws, the status stays at NULL_STATUS_CODE and an empty list is
                // returned.
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> param = new HashMap<>();
                JSONObject queryDataObj = new JSONObject();

                param.put("type", mType);
                param.put("queryData", queryDataObj.toString());
                param.put("level", "0");

                try {
                    serviceResponse = ApiClient.doGetRequest("bs/organizations/" +
                            ApplicationLevel.getInstance().getOrgId() + "/categories/level/v2", param);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                int statusCode = serviceResponse.getStatusCode();
                ArrayList<StoreCategoryEntity> list = new ArrayList<>();
                // Each level-0 entry is a top-level group whose name is under "_id" and the
                // filter1 key.
                if (statusCode == 200) {
                    try {
                        JSONArray categoryDataArray = new JSONArray(serviceResponse.getResponse());
                        String categoryName = "";
                        // With exactly one top-level group, the tags go one level deeper. The
                        // second request filters on that group at level 1, and each non-empty
                        // filter2 value becomes a level 2 tag. Each such tag carries a breadcrumb
                        // holding that group and the filter as query data.
                        if(categoryDataArray.length() == 1){  // if single super group
                            ArrayList<String> breadCrum = new ArrayList<>();
                            categoryName = categoryDataArray.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1");
                            breadCrum.add(categoryName);
                            queryDataObj.put("galridex:resource.galridex:filter1", categoryDataArray.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1"));
                            param.put("queryData", queryDataObj.toString());
                            param.put("level", "1");
                            serviceResponse = ApiClient.doGetRequest("bs/organizations/" +
                                    ApplicationLevel.getInstance().getOrgId() + "/categories/level/v2", param);

                            if (serviceResponse.getStatusCode() == 200) {

                                categoryDataArray = new JSONArray(serviceResponse.getResponse());

                                if(categoryDataArray.length() >= 1){
                                    for(int i=0; i<categoryDataArray.length(); i++){
                                        String categoryValue = categoryDataArray.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter2");
                                        // Skips values that are empty or read as "{}" or "null",
                                        // so placeholder group names do not become tags.
                                        if(!categoryValue.isEmpty() && categoryValue != null && !categoryValue.equals("{}") && !categoryValue.equals("null")) {
                                            StoreCategoryEntity storeEntity = new StoreCategoryEntity();
                                            storeEntity.setTitle(categoryValue);
                                            storeEntity.setBreadCrum(breadCrum);
                                            storeEntity.setQueryData(queryDataObj.toString());
                                            storeEntity.setLevel(2);
                                            storeEntity.setCount(categoryDataArray.getJSONObject(i).getInt("count"));
                                            list.add(storeEntity);
                                        }
                                    }
                                    return list;
                                }
                            }
                        }else {

                            // With several top-level groups, a package name containing "upsc" or
                            // "gate" still goes one level deeper under a fixed group. "upsc" is
                            // checked first, so a name holding both uses UPSC.
                            if(getResources().getString(R.string.packageName).contains("gate") ||
                                    getResources().getString(R.string.packageName).contains("upsc")){
                                if(getResources().getString(R.string.packageName).contains("upsc")){
                                    categoryName = "UPSC";
                                }
                                else{
                                    categoryName = "GATE";
                                }
                                ArrayList<String> breadCrum = new ArrayList<>();
                                breadCrum.add(categoryName);
                                queryDataObj.put("galridex:resource.galridex:filter1", categoryName);
                                param.put("queryData", queryDataObj.toString());
                                param.put("level", "1");
                                serviceResponse = ApiClient.doGetRequest("bs/organizations/" +
                                        ApplicationLevel.getInstance().getOrgId() + "/categories/level/v2", param);

                                if (serviceResponse.getStatusCode() == 200) {

                                    categoryDataArray = new JSONArray(serviceResponse.getResponse());

                                    if(categoryDataArray.length() >= 1){
                                        for(int i=0; i<categoryDataArray.length(); i++){
                                            String categoryValue = categoryDataArray.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter2");
                                            if(!categoryValue.isEmpty() && categoryValue != null && !categoryValue.equals("{}") && !categoryValue.equals("null")) {
                                                StoreCategoryEntity storeEntity = new StoreCategoryEntity();
                                                storeEntity.setTitle(categoryValue);
                                                storeEntity.setBreadCrum(breadCrum);
                                                storeEntity.setQueryData(queryDataObj.toString());
                                                storeEntity.setLevel(2);
                                                storeEntity.setCount(categoryDataArray.getJSONObject(i).getInt("count"));
                                                list.add(storeEntity);
                                            }
                                        }
                                        return list;
                                    }
                                }
                            }
                        }
                        // Reached when no deeper branch returned. If a level-1 request answered
                        // 200 with an empty array, categoryDataArray is that empty array and no
                        // tags are added. If it failed, the level-0 groups become level 1 tags
                        // with no breadcrumb or query data.
                        for(int i=0; i<categoryDataArray.length(); i++){
                            categoryName = categoryDataArray.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter1");
                            if(!categoryName.isEmpty() && categoryName != null && !categoryName.equals("{}") && !categoryName.equals("null")) {
                                StoreCategoryEntity storeEntity = new StoreCategoryEntity();
                                storeEntity.setTitle(categoryName);
                                storeEntity.setBreadCrum(new ArrayList<String>());
                                storeEntity.setQueryData("");
                                storeEntity.setLevel(1);
                                storeEntity.setCount(categoryDataArray.getJSONObject(i).getInt("count"));
                                list.add(storeEntity);
                            }
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // An exception during parsing or the second request returns the tags built so far,
                // which may be none.
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<StoreCategoryEntity> arrayList) {
                // addData tolerates a null list and refreshes the tags either way.
                if (delegate != null) {
                    delegate.onTaskFisnishGettingData(arrayList);
                }
            }
        }
    }



    /**
     * Hands the finished tag list from the category task back to its adapter.
     */
    private interface CategoryDelegate {
        void onTaskFisnishGettingData(ArrayList<StoreCategoryEntity> data);
    }

    /**
     * Lets a horizontal adapter hide the spinner of the row holder that owns it.
     */
    private interface HideProgressListener {
        void hide();
    }

    /**
     * Hands a finished product page from the paging task back to its horizontal adapter.
     */
    private interface TaskDelegate {
        void onTaskFisnishGettingData(ArrayList<BookEntity> data);
    }

}
