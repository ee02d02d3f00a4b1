/*
 * Shows a paged list of store items (courses, eBooks, packages, assessments or videos) as cards in
 * a RecyclerView hosted by StoreEndLevelItemListActivity. The constructor reads the currency
 * symbol and the course-ratings flag once. onBindViewHolder then fills each card's title, price
 * button, discount, ratings and thumbnail overlay from a BookEntity. When the last row is bound,
 * it asks the activity to fetch the next page through loadMoreData, and upDateEntries appends that
 * page. Taps reach the MyViewHolderClicks callbacks built in onCreateViewHolder, which open detail
 * screens, add to the cart or start checkout depending on mType.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.SingleClickCheckoutUtil;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class StoreEndLevelItemRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<BookEntity> mItems;
    private GlideRequests mGlideRequests;
    /**
     * Static, so one flag is shared by every instance of this adapter; loadMoreData sets it and
     * onBindViewHolder skips paging while it is true.
     */
    public static boolean isLoading = false;
    private StoreEndLevelItemListActivity mItemParent;
    private Drawable mPackageDrawable;
    /**
     * Item type string, compared case-insensitively against values such as "courses" and "eBooks"
     * to choose card content and click targets; onCreateViewHolder reads the activity's own mType
     * instead.
     */
    private String mType;
    private String mCurrencySymbol = null;
    /**
     * Overwritten in the constructor from the organisation's "courseRatings" setting; when it is
     * false, no card shows ratings.
     */
    private boolean isCourseRatingsAllowed = true;

    public StoreEndLevelItemRecyclerViewAdapter(StoreEndLevelItemListActivity context,
                                               ArrayList<BookEntity> items, String type) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mItemParent = context;
        this.mType = type;
        mGlideRequests = GlideApp.with((Context) context);
        mItems = items;
        mPackageDrawable = mContext.getResources().getDrawable(R.drawable.ic_package_gray);
        SessionUtility sessionUtility = SessionUtility.getInstance(mContext);
        isCourseRatingsAllowed = sessionUtility.getBooleanFromOrgByTag("courseRatings");
        mCurrencySymbol = sessionUtility.getCurrencySymbol();
        // An empty session value falls back to the app's currency_symbol string; getCurrencySymbol
        // must not return null, since isEmpty is called on its result.
        if(mCurrencySymbol.isEmpty())
            mCurrencySymbol = mContext.getResources().getString(R.string.currency_symbol);

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever returns an ItemViewHolder.
        ItemViewHolder tViewHolder = (ItemViewHolder) holder;

        // Paging starts only when the final row is bound and no load is flagged; e.g. with 24
        // items, binding position 23 calls loadMoreData.
        if (closeToEnd(position) && !isLoading) {
            loadMoreData();
        }
        BookEntity entity = mItems.get(position);


        tViewHolder.mTitle.setText(entity.getTitle());

        if (mType.equalsIgnoreCase("courses")) {

            // Course packages show a package tag, a course count and an icon on the publisher
            // line; the else branch removes the icon and padding because holders are recycled
            // between package and non-package rows.
            if (entity.getCourseType().equalsIgnoreCase("package")) {
                tViewHolder.mPackageTagTextView.setVisibility(View.VISIBLE);

                tViewHolder.publisher.setText(mContext.getString(R.string.course_count, entity.getCourseCountInPackage()));

                tViewHolder.publisher. setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable, null, null, null);
                tViewHolder.publisher.setCompoundDrawablePadding(5);
            } else {
                tViewHolder.mPackageTagTextView.setVisibility(View.GONE);
                tViewHolder.publisher.setText(entity.getPublisher());
                tViewHolder.publisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tViewHolder.publisher.setCompoundDrawablePadding(0);
            }
        } else {
            tViewHolder.publisher.setText(entity.getPublisher());
            tViewHolder.mPackageTagTextView.setVisibility(View.GONE);
        }
        // When a tax-free price is present, the button shows that price and the discount text
        // stays blank; a price or MRP of "0" turns the button into the ADD label.
        if(entity.getPriceWithoutTax()!= null){
            if(!entity.getPrice().equals("0") && !entity.getMrp().equals("0")){
            // getDiscount must hold a parsable number here, or parseDouble throws
            // NumberFormatException.
            double discountValue = Double.parseDouble(entity.getDiscount());

            if(discountValue > 0){
                tViewHolder.mrp.setText(mCurrencySymbol + entity.getMrp());
                // OR-ing the flag strikes through the MRP while keeping the view's other paint
                // flags.
                tViewHolder.mrp.setPaintFlags(tViewHolder.mrp.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG);

                tViewHolder.discount.setText("");

                tViewHolder.priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, entity.getPriceWithoutTax()));
            }
            else {
                tViewHolder.mrp.setText("");

                tViewHolder.discount.setText("");

                tViewHolder.priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, entity.getPriceWithoutTax()));
            }
            }
            else{
                tViewHolder.mrp.setText("");
                // Clearing the strike flag matters because a recycled holder may have struck
                // through the MRP for an earlier item.
                tViewHolder.mrp.setPaintFlags(tViewHolder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                tViewHolder.discount.setText("");

                tViewHolder.priceBtn.setText(mContext.getString(R.string.ADD));
            }

        }

        else {
            // Without a tax-free price, the discount shows as a rounded percentage, e.g. a
            // discount of "12.6" gives "(13% off)" with the price on the button; with no discount
            // the button shows the MRP, and a "0" price or MRP shows "Free".
            if(!entity.getPrice().equals("0") && !entity.getMrp().equals("0")){
                double discountValue = Double.parseDouble(entity.getDiscount());

                if(discountValue > 0){
                    tViewHolder.mrp.setText(mCurrencySymbol + entity.getMrp());

                    tViewHolder.mrp.setPaintFlags(tViewHolder.mrp.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG);

                    tViewHolder.discount.setText("("+Math.round(Double.parseDouble(entity.getDiscount())) + "% off" +")");


                    tViewHolder.priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, entity.getPrice()));
                }
                else {
                    tViewHolder.mrp.setText("");

                    tViewHolder.mrp.setPaintFlags(tViewHolder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                    tViewHolder.discount.setText("");

                    tViewHolder.priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, entity.getMrp()));
                }
            }

            else{
                tViewHolder.mrp.setText("");
                tViewHolder.mrp.setPaintFlags(tViewHolder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                tViewHolder.discount.setText("");

                tViewHolder.priceBtn.setText("Free");
            }
        }
        // Ratings appear only when the organisation allows them, the item allows reviews and it
        // has at least one rating; getRating must parse as a float for the bar.
        if(isCourseRatingsAllowed && entity.isAllowReview() && entity.getTotalRatings() > 0){
            tViewHolder.mRatingLabel.setText(mContext.getString(R.string.rating_lable, entity.getRating(), entity.getTotalRatings()));
            tViewHolder.mRatingBar.setRating(Float.parseFloat(entity.getRating()));
            tViewHolder.mRatingContainer.setVisibility(View.VISIBLE);
        }
        else{
            tViewHolder.mRatingContainer.setVisibility(View.GONE);
        }


        // Glide loads the thumbnail asynchronously with a cross-fade and falls back to
        // bg_course_cover when loading fails.
        mGlideRequests.load(entity.getThumbnailUrl())
                .error(R.drawable.bg_course_cover)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(tViewHolder.mThumbnail);


        // The thumbnail overlay shows user and discussion counts for courses that have users;
        // otherwise it shows the title, with either the question count when one is present or the
        // publisher.
        if(mType.equalsIgnoreCase("courses") && entity.getUserCount() > 0){
            tViewHolder.mThumbnailTitle.setText(String.valueOf(entity.getUserCount()));
            tViewHolder.mThumbnailPublisherLabel.setText(String.valueOf(entity.getDiscussionCount()));
            tViewHolder.mCountsContainer.setVisibility(View.VISIBLE);
        }
        else {
            tViewHolder.mThumbnailTitle.setText(entity.getTitle());
            // The counts container can be null when the inflated layout has no
            // user_count_container view.
            if (tViewHolder.mCountsContainer != null)
                tViewHolder.mCountsContainer.setVisibility(View.GONE);
            if (entity.getTotalQuestionCount() != null && entity.getTotalQuestionCount().length() > 0) {
                tViewHolder.mThumbnailPublisherLabel.setText(mContext.getString(R.string.question_count, entity.getTotalQuestionCount()));
            } else {
                tViewHolder.mThumbnailPublisherLabel.setText(entity.getPublisher());
        }
    }


}

    /**
     * Picks the card layout from the hosting activity's mType. Videos get the video layout.
     * Courses get one of two course layouts, chosen by whether the
     * show_ebooks_card_in_course_platform string resource is "true". Every other type gets the
     * general layout. Each holder gets a new MyViewHolderClicks that resolves the tapped position
     * against mItems at tap time.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view;
        if(mItemParent.mType.equals("videos"))
            view = mInflater.inflate(R.layout.store_end_level_video_list_item, viewGroup, false);
        else if(mItemParent.mType.equals("courses"))
        {
            if(mContext.getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true"))
                view = mInflater.inflate(R.layout.store_end_level_course_list_item_ebookview, viewGroup, false);
            else view = mInflater.inflate(R.layout.store_end_level_course_list_item, viewGroup, false);
        }
        else view = mInflater.inflate(R.layout.store_end_level_list_view_item, viewGroup, false);
        return new ItemViewHolder(view, new MyViewHolderClicks() {
            @Override
            public void onBuyButtonClicked(int position) {
                // For courses, a product variant opens the course detail with
                // SHOW_PRODUCT_VARIANT_MESSAGE instead of buying. Otherwise, a
                // single-click-checkout item whose price and MRP are not "0" starts checkout, and
                // every other course goes to the cart. Other types go to the cart with false as
                // the third argument, and the activity's options menu is rebuilt.
                BookEntity bookEntity = mItems.get(position);
                if (mType.equalsIgnoreCase("courses")) {
                    if (bookEntity.isProductVariant()) {
                        Intent courseIntent = new Intent(mContext, StoreCourseDetailActivity.class);
                        courseIntent.putExtra("COURSE_WEB_URL", bookEntity.getWebUrlId());
                        courseIntent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                        mContext.startActivity(courseIntent);
                    } else {
                        if(!bookEntity.isSingleClickCheckout()) {
                            ShoppingCartUtil.addProductToCart(bookEntity, mContext, true);
                        }
                        else{
                            if(!bookEntity.getPrice().equals("0") && !bookEntity.getMrp().equals("0")) {
                                SingleClickCheckoutUtil.startCheckOut(bookEntity, mContext, true);
                            }
                            else{
                                ShoppingCartUtil.addProductToCart(bookEntity, mContext, true);
                            }
                        }
                    }
                } else {
                    ShoppingCartUtil.addProductToCart(bookEntity, mContext, false);
                    mItemParent.invalidateOptionsMenu();
                }

            }

            @Override
            public void onOverflowMenuItemClicked(int position, View overflowView) {
                // Passes the overflow menu to ShoppingCartUtil, together with the anchor view and
                // the currency symbol.
                ShoppingCartUtil.overflowMenuItemClicked(mItems.get(position), mContext, false, overflowView, mCurrencySymbol);
            }

            @Override
            public void onItemClicked(int position) {
                // Opens the detail screen matching mType; most types pass the item's web URL id
                // under a type-specific key, assessments pass the whole BookEntity, and an
                // unmatched type does nothing.
                BookEntity item = mItems.get(position);

                if (mType.equalsIgnoreCase("courses")) {
                    Intent courseIntent = new Intent(mContext, StoreCourseDetailActivity.class);
                    courseIntent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
                    mContext.startActivity(courseIntent);
                } else if (mType.equalsIgnoreCase("eBooks")) {
                    Intent bookIntent = new Intent(mContext, StoreBookDetailActivity.class);
                    bookIntent.putExtra("BOOK_WEB_URL", item.getWebUrlId());
                    mContext.startActivity(bookIntent);
                } else if (mType.equalsIgnoreCase("packages")) {

                    Intent packageIntent = new Intent(mContext, StorePackageDetailActivity.class);
                    packageIntent.putExtra("PACKAGE_URL", item.getWebUrlId());
                    mContext.startActivity(packageIntent);
                } else if (mType.equalsIgnoreCase("assessments")) {
                        Intent intent = new Intent(mContext,StoreAssessmentDetailActivity.class);
                        intent.putExtra("BOOK_Entity",item);
                        mContext.startActivity(intent);
                } else if (mType.equalsIgnoreCase("videos")) {
                    Intent videoIntent = new Intent(mContext, StoreVideoDetailActivity.class);
                    videoIntent.putExtra("VIDEO_WEB_URL", item.getWebUrlId());
                    mContext.startActivity(videoIntent);
                }

            }
        });
    }


    /**
     * True only for the last index, so paging starts when the final row is bound rather than a few
     * rows ahead.
     */
    private boolean closeToEnd(int position) {
        return (mItems.size() - 1 == position);
    }


    /**
     * Caches the card's views once per holder; views that the chosen layout lacks come back null
     * from findViewById, which is why the overflow icon is null-checked.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView publisher;
        private ImageView mThumbnail;
        private TextView mTitle;
        private ImageView mOverflowMenuIcon;
        private TextView mPackageTagTextView;
        private TextView mThumbnailTitle;
        private TextView mThumbnailPublisherLabel;
        private Button priceBtn;
        private TextView mrp;
        private TextView discount;
        private LinearLayout mCountsContainer;
        private LinearLayout mRatingContainer;
        private RatingBar  mRatingBar;
        private TextView mRatingLabel;
        public MyViewHolderClicks mListener;

        public ItemViewHolder(View itemView, MyViewHolderClicks listener) {
            super(itemView);
            this.mListener = listener;
            mrp = itemView.findViewById(R.id.mrp_store_item);
            publisher = itemView.findViewById(R.id.store_item_publisher);
            discount = itemView.findViewById(R.id.discount_store_item);
            priceBtn = itemView.findViewById(R.id.price_store_item);
            mThumbnailTitle = itemView.findViewById(R.id.thumbnail_title);
            mTitle = itemView.findViewById(R.id.store_item_title);
            mPackageTagTextView = itemView.findViewById(R.id.package_label);
            mThumbnailPublisherLabel = itemView.findViewById(R.id.thumbnail_publisher);
            mThumbnail = itemView.findViewById(R.id.img_store_item);
            mOverflowMenuIcon = itemView.findViewById(R.id.store_item_overflow_menu);
            mCountsContainer = itemView.findViewById(R.id.user_count_container);
            mRatingContainer = itemView.findViewById(R.id.ratings_container);
            mRatingBar = itemView.findViewById(R.id.avg_rating_bar);
            mRatingLabel = itemView.findViewById(R.id.rating_label);
            mThumbnail.setOnClickListener(v -> {
                // getAdapterPosition() can return NO_POSITION (-1) while the holder is being
                // rebound; such clicks are ignored.
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    mListener.onItemClicked(getAdapterPosition());
            });
            priceBtn.setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    mListener.onBuyButtonClicked(getAdapterPosition());
            });
            // Tapping anywhere on the card does the same as tapping the thumbnail.
            itemView.setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    mListener.onItemClicked(getAdapterPosition());
            });
            if(mOverflowMenuIcon != null)
            mOverflowMenuIcon.setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    mListener.onOverflowMenuItemClicked(getAdapterPosition(), v);
            });
        }

    }

    /**
     * Appends the new page rather than replacing the list, creating the list if it is null, then
     * rebinds all rows; e.g. 24 held plus 12 received gives 36.
     */
    public void upDateEntries(ArrayList<BookEntity> items) {
        if (mItems != null) {
            mItems.addAll(items);
        } else {
            mItems = new ArrayList<>();
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }


    public interface MyViewHolderClicks {
        void onBuyButtonClicked(int position);
        void onItemClicked(int position);
        void onOverflowMenuItemClicked(int position, View view);
    }

    private  void loadMoreData(){

        if (mItemParent instanceof StoreEndLevelItemListActivity) {
            // No fetch happens while fewer than skip + 12 items are held; e.g. with skip 12, 20
            // items returns early while 24 items starts a load.
            if (mItems.size() < (StoreEndLevelItemListActivity.skip + 12)) {
                return;
            } else {
                // Set before the task starts, so rows bound in the meantime do not start a second
                // fetch.
                isLoading = true;
                // Any existing task is cancelled with interruption before a new
                // LoadStoreItemListTask(true) is started on the activity.
                if (mItemParent.mLoadStoreItemListTask != null) {
                    mItemParent.mLoadStoreItemListTask.cancel(true);
                    mItemParent.new LoadStoreItemListTask(true).execute("");
                } else {
                    mItemParent.new LoadStoreItemListTask(true).execute("");
                }
            }

        }
    }

}
