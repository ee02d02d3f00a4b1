/*
 * Fills a leaderboard RecyclerView with one header row followed by one row per entry in mDataList.
 * With the plain constructor, the header shows column titles. With the paging constructor, it
 * shows the current user's name, rank, marks and picture, and binding the last row asks
 * LeaderBoardActivity for more entries. Entry rows read mDataList at position minus one. Pictures
 * load through Glide as circles, with an avatar on error. The static isLoading flag is read and
 * set here to keep page requests from repeating.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.reader.activity.LeaderBoardActivity;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<LeaderBoardEntity> mDataList;
    private Context mContext;
    private LeaderBoardActivity mItemParent;
    /**
     * True only with the activity constructor; it guards every use of mItemParent, which the
     * context constructor leaves null.
     */
    private boolean isPagination;
    private GlideRequests mGlideRequests;
    private String userName ,marks ,rank ,profileUrl;
    /**
     * While true, binding the last row requests nothing more.
     */
    public static boolean isLoading;

    public LeaderboardAdapter(Context context, ArrayList<LeaderBoardEntity> dataList) {
        mDataList = dataList;
        mContext = context;
        isPagination = false;
        mGlideRequests = GlideApp.with(mContext);

    }

    public LeaderboardAdapter(LeaderBoardActivity itemParent, ArrayList<LeaderBoardEntity> dataList ,String uName ,String uRank ,String uMarks ,String uProfileUrl) {
        mDataList = dataList;
        mItemParent = itemParent;
        isPagination = true;
        userName = uName;
        marks = uMarks;
        rank = uRank;
        profileUrl = uProfileUrl;
        mContext = itemParent;
        mGlideRequests = GlideApp.with(mContext);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mProfileName ,mMarksTextView ,mRankTextView;
        private ImageView mProfileImageView;

        public ItemViewHolder(View view) {
            super(view);
            mProfileName     = (TextView) view.findViewById(R.id.profile_name);
            mRankTextView   = (TextView) view.findViewById(R.id.rank_text_view);
            mMarksTextView = (TextView) view.findViewById(R.id.marks_text_view);
            mProfileImageView     = (ImageView) view.findViewById(R.id.profile_pic);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.leaderboard_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ItemViewHolder mHolder = (ItemViewHolder) holder;

        // Checked on every bind, so the request starts as soon as the last row is bound.
        if (isPagination && closeToEnd(position)&& ! isLoading) {
            loadMoreData();
        }

        if(position ==0){

            // The header is bolded on top of its current typeface. Entry rows reset to normal with
            // Typeface.create because holders are recycled between the header and entries.
            mHolder.mProfileName.setTypeface(mHolder.mProfileName.getTypeface(), Typeface.BOLD);
            mHolder.mRankTextView.setTypeface(mHolder.mRankTextView.getTypeface(), Typeface.BOLD);
            mHolder.mMarksTextView.setTypeface(mHolder.mMarksTextView.getTypeface(), Typeface.BOLD);

            if(isPagination) {
                mHolder.mProfileName.setText(userName);
                mHolder.mMarksTextView.setText(marks);
                mHolder.mRankTextView.setText(rank);

                mGlideRequests.load(profileUrl)
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.avatar)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mHolder.mProfileImageView);

            }
            else{


                mHolder.mProfileName.setText("Name");
                mHolder.mMarksTextView.setText("Marks");
                mHolder.mRankTextView.setText("Rank");
                // The header's image view is hidden here and made visible again for entry rows.
                mHolder.mProfileImageView.setVisibility(View.INVISIBLE);
            }

        }
        else{

            // Position 0 is the header, so position 3 shows mDataList.get(2).
            LeaderBoardEntity mEntry = mDataList.get(position-1);

            mHolder.mProfileName.setTypeface(Typeface.create(mHolder.mProfileName.getTypeface(), Typeface.NORMAL));
            mHolder.mRankTextView.setTypeface(Typeface.create(mHolder.mRankTextView.getTypeface(), Typeface.NORMAL));
            mHolder.mMarksTextView.setTypeface(Typeface.create(mHolder.mMarksTextView.getTypeface(), Typeface.NORMAL));
            mHolder.mProfileImageView.setVisibility(View.VISIBLE);


            mHolder.mProfileName.setText(mEntry.getName());
            mHolder.mMarksTextView.setText(mEntry.getMarksObtainer());
            mHolder.mRankTextView.setText(String.valueOf(mEntry.getRank()));

            mGlideRequests.load(mEntry.getProfileImageUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .error(R.drawable.avatar)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mHolder.mProfileImageView);

        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header: 12 entries give 13 rows, positions 0 to 12.
        return mDataList.size() + 1;
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    public void updateEntries() {
        notifyDataSetChanged();
    }

    private boolean closeToEnd(int position) {
        // The header shifts everything by one, so the last position equals the list size; with 12
        // entries this is true at position 12.
        return mDataList.size() == position;
    }

    /**
     * Stops when the list is shorter than the skip plus one page. With a skip of 12, a list of 24
     * loads another page, while 20 means the last page came back short.
     */
    private void loadMoreData() {
        // 12 entries are fetched per page
        if (mDataList.size() < (mItemParent.getSkip() + 12))
            return;
        // Set before the request, so rebinding the last row during the load does not start a
        // second one.
        isLoading = true;
        mItemParent.loadLeaderBoardData();
    }
}
