/*
 * Shows a list of affiliate entries in a RecyclerView and loads each thumbnail with Glide. One of
 * two row layouts is chosen once by the isLink flag. Binding the last row asks the listener for
 * more data, but only when the static isLoading flag is false and the list holds at least the
 * listener's skip count plus 12 items. The flag is then set true. Copy and share taps hand the
 * entry's link to the listener.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.reader.entities.AffiliateLinksEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class AffiliateLinksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Chosen at construction and used for every row, so one adapter never mixes the links and
     * codes layouts.
     */
    private boolean isLink;
    private final AffiliateLinksAdapter.AffiliateListener listener;
    /**
     * Static, so it is shared by every instance of this adapter; while it is true, binding the
     * last row sends no further load request.
     */
    public static boolean isLoading = false;
    private GlideRequests mGlideRequests;
    private ArrayList<AffiliateLinksEntity> mItems;

    public AffiliateLinksAdapter(Context context, ArrayList<AffiliateLinksEntity> mItems
            , AffiliateLinksAdapter.AffiliateListener listener, boolean isLink) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        mGlideRequests = GlideApp.with(context);
        // The list is held by reference, so the caller changes it in place and then calls
        // upDateEntries to redraw.
        this.mItems = mItems;
        this.listener = listener;
        this.isLink = isLink;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = isLink ? mInflater.inflate(R.layout.affiliate_links_item, parent, false) :
                            mInflater.inflate(R.layout.affiliate_codes_item, parent, false);
        return new AffiliateLinksAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AffiliateLinksAdapter.ItemViewHolder itemHolder = (AffiliateLinksAdapter.ItemViewHolder) holder;
        final AffiliateLinksEntity item = mItems.get(position);
        itemHolder.bind(item, position, listener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void upDateEntries() {
        notifyDataSetChanged();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mLink;
        private ImageView mThumbnail;
        private ImageView mCopyIcon;
        private ImageView mShareIcon;

        public ItemViewHolder(View view) {
            super(view);
            this.mTitle = view.findViewById(R.id.course_item_title);
            this.mLink = view.findViewById(R.id.course_item_link);
            this.mThumbnail = view.findViewById(R.id.course_item_thumnail);
            this.mCopyIcon = view.findViewById(R.id.link_copy);
            this.mShareIcon = view.findViewById(R.id.link_share);
        }

        public void bind(final AffiliateLinksEntity entity, final int position, final AffiliateLinksAdapter.AffiliateListener listener) {
            // Checked on every bind, including rebinds of the last row after scrolling; once a
            // request has set isLoading, those rebinds send nothing more.
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
            }
            mTitle.setText(entity.getTitle());
            mLink.setText(entity.getLink());
            // If the thumbnail URL fails to load, the course cover drawable is shown in its place.
            mGlideRequests.load(entity.getThumbnailUrl()).error(R.drawable.bg_course_cover).transition(DrawableTransitionOptions.withCrossFade()).into(mThumbnail);

            mCopyIcon.setOnClickListener(view -> listener.copyItem(entity.getLink()));
            mShareIcon.setOnClickListener(view -> listener.shareItem(entity.getLink()));
        }
    }

    private boolean closeToEnd(int currentPos) {
        // True only for the final position: with 10 items only position 9 qualifies, and an empty
        // list binds no rows so it never qualifies.
        return mItems.size() - 1 == currentPos;
    }

    private void loadMoreData() {
        // With a skip count of 12, a list of 20 items returns here because 20 < 24, while a list
        // of 24 items sets the flag and asks the listener for more.
        if (mItems.size() < listener.getSkipCount() + 12) {
            return;
        }
        isLoading = true;
        listener.loadMoreData(true);
    }

    public interface AffiliateListener {
        int getSkipCount();
        void loadMoreData(boolean isLoading);
        void shareItem( String link);
        void copyItem(String link);
    }

}
