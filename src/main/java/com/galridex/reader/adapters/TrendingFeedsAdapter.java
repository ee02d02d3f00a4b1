/*
 * Shows discussion posts for TrendingFeedsActivity, which serves both as the context and as the
 * source for paging. Each bind fills one row: circular avatar, name with a verified badge for
 * admins, HTML post text with clickable links, an optional image sized by its stored aspect ratio,
 * timestamp, comment count and pin icon. Binding the last row calls back into the activity through
 * loadFeedTask when the list looks full, guarded by the static isLoading flag. Tapping either the
 * comment count or the answer button opens CommentDetailActivity with the whole entity.
 */
package com.galridex.reader.adapters;

import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class TrendingFeedsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private TrendingFeedsActivity mItemParent;
    private ArrayList<DiscussionEntity> mDataList;
    private GlideRequests mGlideRequests;
    private ApplicationLevel mApp;

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView mProfileImageView, otherOptionsIcon, mFeedItemImageView, pinIcon;
        private TextView mProfileName, mTimeStamp, mQuestionTextView, mAnswerTextView, mCommentCount;
        private ConstraintLayout mLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.linearLayout);
            mProfileImageView = itemView.findViewById(R.id.profile_pic);
            otherOptionsIcon = itemView.findViewById(R.id.drop_down_icon);
            mFeedItemImageView = itemView.findViewById(R.id.feed_image);
            pinIcon = itemView.findViewById(R.id.pin_icon);
            mProfileName = itemView.findViewById(R.id.profile_name);
            mTimeStamp = itemView.findViewById(R.id.timestamp);
            mQuestionTextView = itemView.findViewById(R.id.txt_question);
            mAnswerTextView = itemView.findViewById(R.id.btn_answer);
            mCommentCount = itemView.findViewById(R.id.txt_comments_count);
        }
    }


    /**
     * One ConstraintSet is reused for every row. Each bind first clones the row's own constraints
     * into it, so nothing carries over from the previously bound row.
     */
    private ConstraintSet set = new ConstraintSet();

    public TrendingFeedsAdapter(TrendingFeedsActivity i, ArrayList<DiscussionEntity> dataList) {
        mDataList = dataList;
        mItemParent = i;
        mApp = ApplicationLevel.getInstance();
        mGlideRequests = GlideApp.with(mItemParent);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.discussion_feed_item, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Runs before the row is filled, so the next page is requested as soon as the last row is
        // bound; isLoading stops repeat requests.
        if (closeToEnd(position)) {
            if (!isLoading) {
                loadMoreData();
            }
        }
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        final DiscussionEntity item = mDataList.get(position);

        mGlideRequests
                .load(item.getProfileImageUrl())
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into((itemHolder.mProfileImageView));

        itemHolder.mProfileName.setText(item.getName());
        if (item.isAdmin()) {
            // The badge goes at the end of the name. The else branch clears it because a recycled
            // row may still carry it.
            itemHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
        } else {
            itemHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
        // Needed so that links inside the HTML post text respond to taps.
        itemHolder.mQuestionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        itemHolder.mQuestionTextView.setText(Html.fromHtml(item.getPostHtml()));
        if (item.getImgUrl() != null) {
            // The ratio string is width:height, e.g. a 1080 by 720 image gives "1080:720", so the
            // view takes the right height before the image is loaded.
            set.clone(itemHolder.mLayout);
            set.setDimensionRatio(itemHolder.mFeedItemImageView.getId(),
                    String.format("%d:%d", item.getImgWidth(), item.getImgHeight()));
            set.applyTo(itemHolder.mLayout);
            mGlideRequests
                    .load(item.getImgUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(itemHolder.mFeedItemImageView);
            itemHolder.mFeedItemImageView.setVisibility(View.VISIBLE);
        } else {
            // GONE, so a row without an image reserves no space for it.
            itemHolder.mFeedItemImageView.setVisibility(View.GONE);
        }

        itemHolder.mTimeStamp.setText(item.getCreatedDate());
        if (item.getComments() != null && item.getComments().size() > 0) {
            itemHolder.mCommentCount.setText(mItemParent.getString(R.string.view_comment, item.getComments().size()));
            itemHolder.mCommentCount.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the text's space, so the row's layout stays the same with or without
            // comments.
            itemHolder.mCommentCount.setVisibility(View.INVISIBLE);
        }

        itemHolder.otherOptionsIcon.setVisibility(View.GONE);

        if (item.isPinned()) {
            itemHolder.pinIcon.setVisibility(View.VISIBLE);
        } else {
            itemHolder.pinIcon.setVisibility(View.GONE);
        }

        // Handle clicking.
        itemHolder.mCommentCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mItemParent, CommentDetailActivity.class);
                intent.putExtra("comments_data", item);
                mItemParent.startActivity(intent);
            }
        });
        // Opens the same screen with the same entity under the "comments_data" extra as the
        // comment count does.
        itemHolder.mAnswerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mItemParent, CommentDetailActivity.class);
                intent.putExtra("comments_data", item);
                mItemParent.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public void updateEntries(ArrayList<DiscussionEntity> dataList) {
        mDataList = dataList;
        notifyDataSetChanged();
    }

    /**
     * Static and separate from TransactionsAdapter's flag. It is shared by every instance of this
     * adapter, and within this class it is set to true only in loadMoreData.
     */
    public static boolean isLoading = false;

    private boolean closeToEnd(int position) {
        return ((mDataList.size() - 1) == position);
    }

    private void loadMoreData() {

        // Continues only when the list holds at least skip + 12 posts. For example, with skip 12,
        // a list of 20 posts returns here, while 24 posts go on to loadFeedTask.
        if (mDataList.size() < (mItemParent.getSkip() + 12)) {
            return;
        }
        isLoading = true;
        mItemParent.loadFeedTask("");
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not post identities.
        return position;
    }
}
