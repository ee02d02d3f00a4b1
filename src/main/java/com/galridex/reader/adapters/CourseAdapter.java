/*
 * Shows a list of course entities as store cards in a RecyclerView and routes taps on a card to a
 * listener, a preview table of contents, a course detail screen, the cart or single-click
 * checkout. The constructor reads the org ratings flag and prepares the package icon and the Glide
 * request manager once, and onBindViewHolder hands each row to VideoViewHolder.bind. Binding the
 * last row starts paging: loadMoreData asks the listener for another page, guarded by the static
 * isLoading flag, and the new items arrive through upDateEntries. The list is held by reference,
 * so items appended through upDateEntries also appear in the list object the caller passed in.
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
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.SingleClickCheckoutUtil;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private ArrayList<BookEntity> courseList;
    private final OnItemClickListener listener;
    /**
     * Put in front of every price or mrp amount shown on a card.
     */
    private String mCurrencySymbol = "";
    private Drawable mPackageDrawable;
    private GlideRequests mGlideRequests;
    /**
     * When true, cards show a Preview button for sample courses and hide the button otherwise,
     * instead of showing prices, and that button opens the sample table of contents.
     */
    private boolean isFromDescriptionPage = false;
    /**
     * Copied from the session's org settings in the constructor; ratings show only when this flag,
     * the course's review flag and a positive rating total all hold.
     */
    private boolean isCourseRatingsAllowed = true;
    /**
     * Static, so one flag is shared by every CourseAdapter instance. It is set to true before a
     * page is requested and nothing in this class sets it back to false, so bind asks for no
     * further page until other code clears it.
     */
    public static boolean isLoading;

    public CourseAdapter(Context context, ArrayList<BookEntity> courses, String currencySymbol, boolean isFromDescriptionPage, OnItemClickListener listener) {
        this.mContext = context;
        this.courseList = courses;
        this.listener = listener;
        this.mCurrencySymbol = currencySymbol;
        this.isFromDescriptionPage = isFromDescriptionPage;
        isCourseRatingsAllowed = SessionUtility.getInstance(mContext).getBooleanFromOrgByTag("courseRatings");
        // Loaded once and reused as the left icon of the publisher line on every package card.
        mPackageDrawable = mContext.getResources().getDrawable(R.drawable.ic_package_gray);
        mGlideRequests = GlideApp.with(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The layout comes from a string resource compared to "true" ignoring case, so every card
        // uses the same layout; both layouts need every view id that VideoViewHolder looks up, or
        // the later setText and setVisibility calls fail on null views.
        if (mContext.getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true")) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_course_list_item_ebookview, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_course_list_item, parent, false);
        }
        return new VideoViewHolder(view);
    }

    /**
     * The cast holds because onCreateViewHolder only creates VideoViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((VideoViewHolder) holder).bind(courseList.get(position), position, listener);
    }

    @Override
    public int getItemCount() {
        if (courseList != null) {
            return courseList.size();
        } else {
            // Returns 0 for a null list. The constructor keeps a null list as given,
            // and upDateEntries replaces it with a new list.
            return 0;
        }
    }

    /**
     * Appends the page to the current list, or to a fresh list when none was given. Passing null
     * makes addAll throw a NullPointerException.
     */
    public void upDateEntries(ArrayList<BookEntity> courses) {
        if (courseList != null) {
            courseList.addAll(courses);
        } else {
            courseList = new ArrayList<>();
            courseList.addAll(courses);
        }

        // Rebinds every row, not just the inserted range; the new last row can then request the
        // following page when it is bound.
        notifyDataSetChanged();
    }

    /**
     * Holds the views of one course card. Holders are recycled, so bind must reset any view state
     * it changes for only some courses, such as visibility, compound drawables and the
     * strike-through flag.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        private ImageView mThumbnail;
        private TextView mTitle;
        private TextView publisher;
        private TextView mrp;
        private TextView discount;
        private TextView mUserCount;
        private TextView mDiscussionCount;
        private LinearLayout mCountsContainer;
        private LinearLayout mRatingContainer;
        private Button priceBtn;
        private RatingBar mRatingBar;
        private TextView mRatingLabel;
        private TextView mPackageTagTextView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            mrp = itemView.findViewById(R.id.item_mrp);
            publisher = itemView.findViewById(R.id.course_item_publisher);
            discount = itemView.findViewById(R.id.item_discount);
            priceBtn = itemView.findViewById(R.id.buy_course_button);
            mTitle = itemView.findViewById(R.id.course_item_title);
            mPackageTagTextView = itemView.findViewById(R.id.package_label);
            mUserCount = itemView.findViewById(R.id.user_count);
            mDiscussionCount = itemView.findViewById(R.id.discussion_count);
            mCountsContainer = itemView.findViewById(R.id.user_count_container);
            mRatingContainer = itemView.findViewById(R.id.ratings_container);
            mThumbnail = itemView.findViewById(R.id.course_item_thumnail);
            mRatingBar = itemView.findViewById(R.id.avg_rating_bar);
            mRatingLabel = itemView.findViewById(R.id.rating_label);
        }

        public void bind(final BookEntity course, final int position, final OnItemClickListener listener) {
            //check for next page to load
            if (closeToEnd(position) && !isLoading)
                loadMoreData();

            mTitle.setText(course.getTitle());
            // Package courses show the package tag and a course count with the package icon in
            // place of the publisher. Other courses hide the tag and clear the icon and padding,
            // so a recycled package card does not carry them over.
            if (course.getCourseType().equalsIgnoreCase("package")) {
                mPackageTagTextView.setVisibility(View.VISIBLE);
                publisher.setText(mContext.getString(R.string.course_count, course.getCourseCountInPackage()));
                publisher.setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable, null, null, null);
                publisher.setCompoundDrawablePadding(5);
            } else {
                mPackageTagTextView.setVisibility(View.GONE);
                publisher.setText(course.getPublisher());
                publisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                publisher.setCompoundDrawablePadding(0);
            }

            // On the description page the button is shown only for samples, as Preview; mrp and
            // discount text are not set in this branch.
            if (isFromDescriptionPage) {
                if (course.isSample()) {
                    priceBtn.setText(mContext.getString(R.string.preview));
                    priceBtn.setVisibility(View.VISIBLE);
                } else {
                    priceBtn.setVisibility(View.GONE);
                }
            } else {
                // With a price without tax present, the button shows that amount and no percentage
                // label. Otherwise the button shows the price, or the mrp when there is no
                // discount, and a discounted card gets a rounded percentage label.
                if (course.getPriceWithoutTax() != null) {
                    // Plain string comparison: only the exact text "0" counts as free, so "0.00"
                    // falls through to the discount check.
                    if (course.getPrice().equals("0") || course.getMrp().equals("0")) {
                        mrp.setText("");
                        mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        discount.setText("");
                        priceBtn.setText(mContext.getString(R.string.ADD));
                    } else if (Double.parseDouble(course.getDiscount()) > 0) {
                        mrp.setText(mCurrencySymbol + course.getMrp());
                        mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        discount.setText("");
                        priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, course.getPriceWithoutTax()));
                    } else {
                        mrp.setText("");
                        discount.setText("");
                        priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, course.getPriceWithoutTax()));
                    }
                } else {
                    if (course.getPrice().equals("0") || course.getMrp().equals("0")) {
                        mrp.setText("");
                        mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        discount.setText("");
                        priceBtn.setText("Free");
                    } else if (Double.parseDouble(course.getDiscount()) > 0) {
                        mrp.setText(mCurrencySymbol + course.getMrp());
                        mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        // Rounded to a whole percent: "12.5" gives Math.round(12.5) = 13 and the
                        // label "(13% off)".
                        discount.setText("(" + Math.round(Double.parseDouble(course.getDiscount())) + "% off)");
                        priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, course.getPrice()));
                    } else {
                        mrp.setText(mCurrencySymbol + course.getMrp());
                        mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        discount.setText("");
                        // Without a discount the button shows the mrp, and the mrp is also shown
                        // above it without strike-through.
                        priceBtn.setText(mContext.getString(R.string.buy_button_lable, mCurrencySymbol, course.getMrp()));
                    }
                }
            }

            // getRating must parse as a float for the rating bar, and the label gets both the
            // rating text and the total count.
            if (isCourseRatingsAllowed && course.isAllowReview() && course.getTotalRatings() > 0) {
                mRatingLabel.setText(mContext.getString(R.string.rating_lable, course.getRating(), course.getTotalRatings()));
                mRatingBar.setRating(Float.parseFloat(course.getRating()));
                mRatingContainer.setVisibility(View.VISIBLE);
            } else {
                mRatingContainer.setVisibility(View.GONE);
            }

            // If the thumbnail fails to load, Glide shows the default course cover instead; the
            // crossfade animates the change.
            mGlideRequests.load(course.getThumbnailUrl()).error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mThumbnail);
            // The discussion count is shown only together with a positive user count; with zero
            // users the whole counts row is hidden, even when discussions exist.
            if (course.getUserCount() > 0) {
                mUserCount.setText(String.valueOf(course.getUserCount()));
                mDiscussionCount.setText(String.valueOf(course.getDiscussionCount()));
                mCountsContainer.setVisibility(View.VISIBLE);
            } else {
                mCountsContainer.setVisibility(View.GONE);
            }

            // The thumbnail and the whole card both report the course to the listener; only the
            // price button has its own routing.
            mThumbnail.setOnClickListener(view -> listener.onItemClick(course));

            // Routing order: a sample on the description page opens the preview; then product
            // variants open the detail screen with a message flag; then courses without
            // single-click checkout go to the cart; single-click courses go to the cart only when
            // price or mrp is "0", and otherwise straight to checkout.
            priceBtn.setOnClickListener(view -> {
                if (isFromDescriptionPage && course.isSample()) {
                    Intent tocIntennt = new Intent(mContext, CourseTocActivity2.class);
                    tocIntennt.putExtra("IS_DOWNLOADED", false);
                    tocIntennt.putExtra("TITLE", course.getTitle());
                    tocIntennt.putExtra("COURSE_ID", course.getBookId());
                    tocIntennt.putExtra("COURSE_TYPE", course.getCourseType());
                    tocIntennt.putExtra("IS_SAMPLE", true);
                    // The preview screen receives the sample sections and table-of-contents items
                    // as extras, with IS_SAMPLE true and IS_DOWNLOADED false.
                    tocIntennt.putExtra("SAMPLE_SECTIONS", course.getSampleSectionJsonArray());
                    tocIntennt.putExtra("COURSE_TOC_ITEMS", course.getCourseTocItemsJsonArray());
                    mContext.startActivity(tocIntennt);
                } else {
                    if (course.isProductVariant()) {
                        Intent intent = new Intent(mContext, StoreCourseDetailActivity.class);
                        intent.putExtra("COURSE_WEB_URL", course.getWebUrlId());
                        intent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                        mContext.startActivity(intent);
                    } else if (!course.isSingleClickCheckout()) {
                        ShoppingCartUtil.addProductToCart(course, mContext, true);
                    } else {
                        if (course.getPrice().equals("0") || course.getMrp().equals("0")) {
                            ShoppingCartUtil.addProductToCart(course, mContext, true);
                        } else {
                            SingleClickCheckoutUtil.startCheckOut(course, mContext, true);
                        }
                    }
                }
            });
            itemView.setOnClickListener(view -> listener.onItemClick(course));
        }
    }

    /**
     * Implemented by the host screen. It receives card taps, loads another page when asked (this
     * adapter always passes true) and supplies the skip count that loadMoreData compares with the
     * list size.
     */
    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
        void loadMoreData(boolean noDataShown);
        int getSkipCount();
    }

    /**
     * True only for the last index. With an empty list no row is ever bound, so this never runs.
     */
    private boolean closeToEnd(int currentRow) {
        return courseList.size() - 1 == currentRow;
    }

    private void loadMoreData() {
        // 12 is the page size of the course feed
        if (courseList.size() < listener.getSkipCount() + 12) return;
        isLoading = true;
        listener.loadMoreData(true);
    }

    /**
     * Uses the position as the id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
