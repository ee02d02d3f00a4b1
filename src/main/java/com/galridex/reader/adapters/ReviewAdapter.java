/*
 * Shows a course's reviews as list rows and lets the user delete their own review. Each bind fills
 * a row from a ReviewsEntity, and binding the last row can ask the owning ReviewDetailActivity for
 * the next page. The static isLoading flag keeps that request from repeating. A delete takes the
 * row out of the list at once, then posts the deletion to the server on a background task. When
 * pagination is off, the task's completion is reported to the hosting StoreCourseDetailActivity.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.reader.activity.ReviewDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for course reviews.
 */
public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /////////////////////////////////////////////////////////////////////////
    // member variables
    /////////////////////////////////////////////////////////////////////////
    private ArrayList<ReviewsEntity> mDataList;
    private GlideRequests mGlideRequests;
    private Context mContext;
    /**
     * When true, binding the last row may trigger loadMoreData; when false, a finished delete is
     * reported to the hosting activity instead.
     */
    private boolean isPagination;
    /**
     * Set only by the first constructor, and loadMoreData calls through it, so paging is only
     * usable with that constructor.
     */
    private ReviewDetailActivity mItemParent;
    /**
     * Static, so it is shared by every ReviewAdapter instance; it is set true here when a page
     * request starts and blocks further requests while it stays true.
     */
    public static boolean isLoading = false;
    private String mCourseId;

    /**
     * Holds only the most recently started delete task; earlier tasks are not tracked once
     * replaced.
     */
    private DeleteReviewTask mDeleteReviewTask;

    /////////////////////////////////////////////////////////////////////////
    // constructor
    /////////////////////////////////////////////////////////////////////////
    public ReviewAdapter(ReviewDetailActivity context, ArrayList<ReviewsEntity> entities, String courseId) {
        // The list is kept by reference, so rows the activity appends to it appear after
        // updateEntries.
        this.mDataList = entities;
        this.mContext = context;
        this.mItemParent = context;
        this.isPagination = true;
        this.mCourseId = courseId;
        isPagination = true;
        mGlideRequests = GlideApp.with((Context) context);
    }

    /////////////////////////////////////////////////////////////////////////
    // constructor
    /////////////////////////////////////////////////////////////////////////
    public ReviewAdapter(Context context, ArrayList<ReviewsEntity> entities, String courseId, boolean isPagination) {
        // Used where the host is not a ReviewDetailActivity; mItemParent stays null, so callers
        // passing true for isPagination would reach loadMoreData without a parent.
        this.mDataList = entities;
        this.mContext = context;
        this.isPagination = isPagination;
        this.mCourseId = courseId;
        mGlideRequests = GlideApp.with(context);
    }

    /////////////////////////////////////////////////////////////////////////
    // RecyclerView.Adapter implementation
    /////////////////////////////////////////////////////////////////////////
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.course_reviews_list_item, parent, false);
        return new ItemViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder viewHolder = (ItemViewHolder) holder;

        // Paging is checked before the row is filled, so the request starts while the last row is
        // being drawn.
        if (isPagination && closeToEnd(position) && !isLoading) {
            loadMoreData();
        }

        // Rows are recycled, so every view below is set on each bind, including both visibility
        // states, to stop a row from keeping the previous review's tags or delete button.
        ReviewsEntity reviewsEntity = mDataList.get(position);
        viewHolder.mProfileName.setText(reviewsEntity.getOwnerName());
        viewHolder.mUserReviewTextView.setText(reviewsEntity.getReviewTextm());
        viewHolder.mRatingBar.setRating(reviewsEntity.getRating());
        viewHolder.mTimeStamp.setText(reviewsEntity.getCreatedDate());

        if (reviewsEntity.isFeatured()) {
            viewHolder.mFeaturedTagTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mFeaturedTagTextView.setVisibility(View.GONE);
        }

        // Only the user's own review gets the delete button, so other rows can never start a
        // delete.
        if (reviewsEntity.isMyReview()) {
            viewHolder.mMyReviewsTagTextView.setVisibility(View.VISIBLE);
            viewHolder.mDeleteButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mMyReviewsTagTextView.setVisibility(View.GONE);
            viewHolder.mDeleteButton.setVisibility(View.GONE);
        }

        if (reviewsEntity.isVerifiedPurchase()) {
            viewHolder.mVerifiedTagTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mVerifiedTagTextView.setVisibility(View.GONE);
        }

        // The profile image is circle-cropped and cross-faded in, and the bundled avatar is shown
        // if loading fails.
        mGlideRequests.load(reviewsEntity.getProfileImageUrl())
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(viewHolder.mProfileImageView);

        viewHolder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than using the bound position, because
                // earlier removals shift rows; NO_POSITION means the row is already being removed
                // or not laid out, so the click is ignored.
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition == RecyclerView.NO_POSITION) {
                    return;
                }

                // The id is read before removal because the entity is gone from the list
                // afterwards; the row is removed before the server reply and is not restored if
                // the delete fails.
                String review_id = mDataList.get(currentPosition).getId();
                mDataList.remove(currentPosition);
                notifyItemRemoved(currentPosition);
                deleteReviewInBackground(review_id);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateEntries() {
        notifyDataSetChanged();
    }

    /**
     * True only for the last row: with 10 reviews, position 9 returns true and position 8 false.
     */
    private boolean closeToEnd(int position) {
        return ((mDataList.size() - 1) == position);
    }

    /**
     * Stops when the list is shorter than skip plus 12. For example, with skip 12 a list of 20
     * returns without loading and a list of 24 requests more.
     */
    private void loadMoreData() {
        if (mDataList.size() < mItemParent.getSkip() + 12) {
            return;
        }
        // The flag is raised before calling loadReviews, so binds that happen during the request
        // do not start a second one.
        isLoading = true;
        mItemParent.loadReviews();
    }

    /////////////////////////////////////////////////////////////////////////
    // View holders
    /////////////////////////////////////////////////////////////////////////

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mUserReviewTextView;
        private TextView mTimeStamp;
        private TextView mProfileName;
        private TextView mMyReviewsTagTextView;
        private TextView mFeaturedTagTextView;
        private TextView mVerifiedTagTextView;

        private RatingBar mRatingBar;

        private ImageView mProfileImageView;
        private ImageView mDeleteButton;

        public ItemViewHolder(View itemView) {
            super(itemView);

            mUserReviewTextView = (TextView) itemView.findViewById(R.id.user_review_text_view);
            mMyReviewsTagTextView = (TextView) itemView.findViewById(R.id.my_review_tag_text_view);
            mFeaturedTagTextView = (TextView) itemView.findViewById(R.id.featured_tag_text_view);
            mVerifiedTagTextView = (TextView) itemView.findViewById(R.id.verified_tag_text_view);
            mProfileName = (TextView) itemView.findViewById(R.id.profile_name);
            mTimeStamp = (TextView) itemView.findViewById(R.id.timestamp);
            mDeleteButton = (ImageView) itemView.findViewById(R.id.delete_btn);

            mRatingBar = (RatingBar) itemView.findViewById(R.id.user_rating_bar);

            mProfileImageView = (ImageView) itemView.findViewById(R.id.profile_pic);
        }
    }

    /**
     * Run on the thread-pool executor so a delete does not wait behind other AsyncTasks on the
     * default serial executor.
     */
    private void deleteReviewInBackground(String review_id) {
        // Each delete runs in its own task; starting another leaves the previous one running, as
        // its row is already gone from the list.
        mDeleteReviewTask = new DeleteReviewTask();
        mDeleteReviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, review_id);
    }

    /**
     * Async task to delete the review from the server.
     */
    public class DeleteReviewTask extends AsyncTask<String, Void, String> {

        /**
         * Returns "no_internet" when offline, the auth-mismatch text when the server sends it
         * back, "true" for HTTP 200, and "false" for any other status or for a network or state
         * exception.
         */
        @Override
        protected String doInBackground(String... strings) {
            String result = "false";
            if (Utility.isInternetConnected(mContext)) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap paramds = new HashMap<>();
                try {
                    // Posts an empty parameter map to
                    // /courses/{courseId}/review/{reviewId}/delete, where reviewId is the single
                    // argument passed to execute.
                    serviceResponse = ApiClient.doPostRequest("/courses/" + mCourseId + "/review/" + strings[0] + "/delete", paramds);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return result; // return false
                } catch (IOException e) {
                    e.printStackTrace();
                    return result; // return false
                }

                // The auth-mismatch body is checked before the status code, so it is reported as
                // that text whatever status came with it.
                String response = serviceResponse.getResponse();
                if (response.equals("Auth token do not match")) {
                    return "Auth token do not match";
                }

                if (serviceResponse.getStatusCode() == 200) {
                    result = "true";
                } else {
                    result = "false";
                }
                return result;
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // The result string is not examined; in non-paging mode the context must be a
            // StoreCourseDetailActivity, or this cast throws.
            if (!isPagination) {
                ((StoreCourseDetailActivity) mContext).onReviewDeleted();
            }
        }
    }
}
