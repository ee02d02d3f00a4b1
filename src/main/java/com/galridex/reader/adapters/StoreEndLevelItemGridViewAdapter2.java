/*
 * Shows store items (videos, courses or other products) in a RecyclerView, and picks each row
 * layout from the parent fragment's mType. StoreViewHolder.bind fills a row from a BookEntity:
 * title, publisher or package label, price, MRP and discount, rating, thumbnail and counts. It
 * also wires the price button either to open the course detail screen, to add the item to the cart
 * or to start single-click checkout. Binding the last row calls loadMoreData, which asks the
 * fragment's LoadStoreItemListTask for the next page. The static isLoading flag stops a second
 * request from starting while it is true. upDateEntries appends the new page and redraws the list.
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.SingleClickCheckoutUtil;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class StoreEndLevelItemGridViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is kept as is, so upDateEntries appends into that same list.
     */
    private ArrayList<BookEntity> mItems;
    private Context mContext;
    private StoreEndLevelItemsFragment mItemParent;
    /**
     * Static, so all instances of this adapter share one flag; loadMoreData sets it true and bind
     * skips paging while it is true.
     */
    public static boolean isLoading;
    private final OnItemClickListener listener;
    private String mCurrencySymbol="";

    private boolean isCourseRatingsAllowed;

    private Drawable mPackageDrawable;
    private GlideRequests mGlideRequests;

    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
    }

    /**
     * The ratings switch and currency symbol are read from the session once here, so later session
     * changes do not reach rows this adapter binds.
     */
    public StoreEndLevelItemGridViewAdapter2(Context context, ArrayList<BookEntity> items,
                                             StoreEndLevelItemsFragment itemParent,OnItemClickListener listener) {
        mItems = items;
        mContext = context;
        mGlideRequests = GlideApp.with(context);
        mItemParent = itemParent;
        this.listener = listener;
        // Loaded once and reused as the left-hand icon of every package row's publisher text.
        mPackageDrawable = mContext.getResources().getDrawable(R.drawable.ic_package_gray);

        SessionUtility session = SessionUtility.getInstance(mContext);
        isCourseRatingsAllowed = session.getBooleanFromOrgByTag("courseRatings");
        mCurrencySymbol = session.getCurrencySymbol();
        // An empty session symbol falls back to the app's currency_symbol string resource.
        if(mCurrencySymbol.isEmpty())
            mCurrencySymbol=mContext.getResources().getString(R.string.currency_symbol);
    }

    /**
     * viewType is ignored; the layout depends only on mType, and for courses also on whether
     * show_ebooks_card_in_course_platform reads "true" in any letter case.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        if (mItemParent.mType.equals("videos")) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_video_list_item, parent, false);
        } else if(mItemParent.mType.equals("courses") ){
            if (mContext.getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true")){
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_course_list_item_ebookview, parent, false);
            }
            else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_course_list_item, parent, false);
            }
        }else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_list_view_item, parent, false);
        }

        return new StoreViewHolder(v);
    }

    /**
     * Each layout has its own set of views, so a missing id leaves that field null; bind
     * null-checks the overflow icon before using it.
     */
    private class StoreViewHolder extends RecyclerView.ViewHolder {

        private TextView mrp;
        private TextView publisher;
        private TextView discount;
        private Button priceBtn;
        private TextView mThumbnailTitle;
        private TextView mPackageTagTextView;
        private TextView mTitle, mThumbnailPublisherLabel;
        private ImageView mThumbnail;
        private ImageView mOverflowMenuIcon;
        private LinearLayout mCountsContainer, mRatingContainer;
        private RatingBar mRatingBar;
        private TextView mRatingLabel;


        public StoreViewHolder(View view) {
            super(view);
            mrp = view.findViewById(R.id.mrp_store_item);
            publisher = view.findViewById(R.id.store_item_publisher);
            discount = view.findViewById(R.id.discount_store_item);
            priceBtn = view.findViewById(R.id.price_store_item);
            mThumbnailTitle = view.findViewById(R.id.thumbnail_title);
            mPackageTagTextView = view.findViewById(R.id.package_label);
            mTitle = view.findViewById(R.id.store_item_title);
            mThumbnailPublisherLabel = view.findViewById(R.id.thumbnail_publisher);
            mThumbnail = view.findViewById(R.id.img_store_item);
            mOverflowMenuIcon = view.findViewById(R.id.store_item_overflow_menu);
            mCountsContainer = view.findViewById(R.id.user_count_container);
            mRatingContainer = view.findViewById(R.id.ratings_container);
            mRatingBar = view.findViewById(R.id.avg_rating_bar);
            mRatingLabel = view.findViewById(R.id.rating_label);
        }

        /**
         * Paging is checked before any view is filled, so reaching the last row starts the next
         * request as soon as it is bound.
         */
        public void bind(BookEntity entity, int pos, final OnItemClickListener listener) {
            if (closeToEnd(pos) && !isLoading) {
                loadMoreData();
            }
            if(mOverflowMenuIcon!= null) {
                // The position is stored on the view, and the click handler reads it back to fetch
                // the entity from mItems at click time.
                mOverflowMenuIcon.setTag(pos);
                mOverflowMenuIcon.setOnClickListener(view -> {
                    int position = (int) view.getTag();
                    ShoppingCartUtil.overflowMenuItemClicked(mItems.get(position),
                            mContext, false, view,mCurrencySymbol);
                });
            }
            mTitle.setText(entity.getTitle());
            // Package courses show a course count with the package icon, and other courses show
            // the publisher. Both branches set the drawable and padding, so a recycled row never
            // keeps the other kind's icon.
            if (mItemParent.mType.equalsIgnoreCase("courses")) {
                if (entity.getCourseType().equalsIgnoreCase("package")) {
                    mPackageTagTextView.setVisibility(View.VISIBLE);
                    publisher.setText(mContext.getString(R.string.course_count, entity.getCourseCountInPackage()));
                    publisher.setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable, null, null, null);
                    publisher.setCompoundDrawablePadding(5);
                } else {
                    mPackageTagTextView.setVisibility(View.GONE);
                    publisher.setText(entity.getPublisher());
                    publisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    publisher.setCompoundDrawablePadding(0);
                }
            } else {
                publisher.setText(entity.getPublisher());
                mPackageTagTextView.setVisibility(View.GONE);
            }
            // When a price without tax is present, the button shows that price, or ADD for a free
            // item, and no percent text is shown. Otherwise the button shows "Free", the
            // discounted price or the MRP.
            if(entity.getPriceWithoutTax()!=null){
                // Only the exact string "0" for price or MRP counts as free. A discount string
                // that is not a number makes Double.parseDouble throw in the next test.
                if (entity.getPrice().equals("0") || entity.getMrp().equals("0")) {
                    mrp.setText("");
                    mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    discount.setText("");
                    priceBtn.setText(mContext.getString(R.string.ADD));
                } else if (Double.parseDouble(entity.getDiscount()) > 0) {
                    mrp.setText(mCurrencySymbol + entity.getMrp());
                    mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    discount.setText("");
                    priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, entity.getPriceWithoutTax()));
                } else {
                    mrp.setText("");
                    discount.setText("");
                    priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, entity.getPriceWithoutTax()));
                }
            } else {
                if (entity.getPrice().equals("0") || entity.getMrp().equals("0")) {
                    mrp.setText("");
                    mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    discount.setText("");
                    priceBtn.setText("Free");
                } else if (Double.parseDouble(entity.getDiscount()) > 0) {
                    mrp.setText(mCurrencySymbol + entity.getMrp());
                    mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    // The percent is rounded to a whole number, e.g. a discount of "12.6" gives
                    // "(13% off)".
                    discount.setText("(" + Math.round(Double.parseDouble(entity.getDiscount())) + "% off)");
                    priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, entity.getPrice()));
                } else {
                    mrp.setText("");
                    mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    discount.setText("");
                    priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, entity.getMrp()));
                }
            }

            //rating
            if(isCourseRatingsAllowed && entity.isAllowReview() && entity.getTotalRatings() >0) {
                // A rating is shown only when the organisation allows course ratings, the item
                // allows reviews and it has at least one rating. The rating string is parsed to a
                // float for the bar.
                mRatingLabel.setText(mContext.getString(R.string.rating_lable, entity.getRating(), entity.getTotalRatings()));
                mRatingBar.setRating(Float.parseFloat(entity.getRating()));
                mRatingContainer.setVisibility(View.VISIBLE);
            } else {
                mRatingContainer.setVisibility(View.GONE);
            }

            // The cover loads with a cross-fade, and bg_course_cover is shown if the load fails.
            mGlideRequests.load(entity.getThumbnailUrl()).error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade()).into(mThumbnail);

            // For courses with at least one user, the thumbnail labels show the user and
            // discussion counts. Otherwise they fall back to the title and the question count or
            // the publisher. mCountsContainer is hidden in the else branch, so a recycled view
            // does not keep its last visibility.
            if(mItemParent.mType.equalsIgnoreCase("courses") && entity.getUserCount() > 0){
                mThumbnailTitle.setText(String.valueOf(entity.getUserCount()));
                mThumbnailPublisherLabel.setText(String.valueOf(entity.getDiscussionCount()));
                mCountsContainer.setVisibility(View.VISIBLE);
            } else {
                mThumbnailTitle.setText(entity.getTitle());
                if(mCountsContainer != null)
                    mCountsContainer.setVisibility(View.GONE);
                // A non-empty question count takes priority over the publisher on the thumbnail
                // label.
                if(entity.getTotalQuestionCount() != null && entity.getTotalQuestionCount().length() >0)
                    mThumbnailPublisherLabel.setText(mContext.getString(R.string.question_count, entity.getTotalQuestionCount()));
                else
                    mThumbnailPublisherLabel.setText(entity.getPublisher());
            }

            priceBtn.setTag(pos);
            // Courses that are product variants open the detail screen with a flag to show the
            // variant message. Courses without single-click checkout go to the cart, as do free
            // courses with it. Paid single-click courses start checkout straight away.
            priceBtn.setOnClickListener(view -> {
                int position = (int) view.getTag();
                if(mItemParent.mType.equalsIgnoreCase("courses")) {
                    BookEntity courseEntity = mItems.get(position);
                    if(courseEntity.isProductVariant()) {
                        Intent detailIntent = new Intent(mContext, StoreCourseDetailActivity.class);
                        detailIntent.putExtra("COURSE_WEB_URL", courseEntity.getWebUrlId());
                        detailIntent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                        mContext.startActivity(detailIntent);
                    } else {
                        if(!courseEntity.isSingleClickCheckout()){
                            ShoppingCartUtil.addProductToCart(courseEntity, mContext,true);
                        } else {
                            if(courseEntity.getPrice().equals("0") || courseEntity.getMrp().equals("0")) {
                                ShoppingCartUtil.addProductToCart(courseEntity, mContext,true);
                            } else {
                                SingleClickCheckoutUtil.startCheckOut(courseEntity, mContext,true);
                            }
                        }
                    }
                } else {
                    ShoppingCartUtil.addProductToCart(mItems.get(position), mContext, false);
                    // The hosting activity rebuilds its options menu after a non-course item is
                    // added to the cart.
                    mItemParent.getActivity().invalidateOptionsMenu();
                }
            });

            // The thumbnail and row clicks use the entity captured at bind time, unlike the price
            // and overflow handlers, which look up the position tag.
            mThumbnail.setOnClickListener(view ->{listener.onItemClick(entity);});
            itemView.setOnClickListener(view -> { listener.onItemClick(entity);});
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((StoreViewHolder) holder).bind(mItems.get(position), position, listener);
    }

    /**
     * Ids equal positions, so an item's id changes whenever items before it shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * True only for the last index. For an empty list, size - 1 is -1, which no position matches.
     */
    private boolean closeToEnd(int position) {
        return mItems.size() - 1 == position;
    }

    /**
     * Entries are always appended, never replaced. A null list is created first, and
     * notifyDataSetChanged then rebinds every row.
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

    private void loadMoreData() {
        // only request the next page when the current one was full
        if (mItems.size() >= mItemParent.getSkip() + 12) {
            // Set before the task starts, so binding the last row again cannot start a second
            // request.
            isLoading = true;

            // Any existing task object is cancelled with interruption before a new one starts; in
            // both branches a fresh task is executed.
            if (mItemParent.mLoadStoreItemListTask != null) {
                mItemParent.mLoadStoreItemListTask.cancel(true);
                mItemParent.new LoadStoreItemListTask().execute();
            } else {
                mItemParent.new LoadStoreItemListTask().execute();
            }
        }
    }
}
