/*
 * Renders blog feed items as rows with a title, description, date and an optional cover image, and
 * passes row taps to the caller. When an item has a cover, the bind sets the thumbnail's aspect
 * ratio from the item's image size. It then loads the cover through Glide from a URL built on the
 * org_domain_name string. Without a cover, the thumbnail is hidden.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class BlogsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * One ConstraintSet is shared by every holder. Each bind clones the row's current constraints
     * into it before editing, so no settings carry over between rows.
     */
    private ConstraintSet set = new ConstraintSet();
    private ArrayList<RSSItem> mRssItemList;
    private final OnItemClickListener listener;
    private GlideRequests mGlideRequests;
    private String orgDomainName;

    public interface OnItemClickListener {
        void onItemClick(RSSItem item);
    }

    public BlogsListAdapter(Context context, ArrayList<RSSItem> mRssItemList, OnItemClickListener listener) {
        this.mRssItemList = mRssItemList;
        this.listener = listener;
        mGlideRequests = GlideApp.with(context);
        // Read once at construction and used as the host of every cover URL.
        orgDomainName = context.getResources().getString(R.string.org_domain_name);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_item_list_row, parent, false);
        return new BlogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BlogViewHolder mBlogViewHolder = (BlogViewHolder) holder;
        mBlogViewHolder.bind(mRssItemList.get(position));
    }

    @Override
    public int getItemCount() {
        return mRssItemList.size();
    }

    public void refreshData(ArrayList<RSSItem> mRssItemList) {
        this.mRssItemList = mRssItemList;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class BlogViewHolder extends RecyclerView.ViewHolder {

        TextView description, title, date;
        ImageView thumbnail;
        private ConstraintLayout mLayout;

        public BlogViewHolder(View itemView) {
            super(itemView);

            mLayout = itemView.findViewById(R.id.parent_container);
            this.description = itemView.findViewById(R.id.news_description);
            this.title = itemView.findViewById(R.id.news_title);
            this.date = itemView.findViewById(R.id.pub_date);
            this.thumbnail = itemView.findViewById(R.id.thumbnail);
        }

        public void bind(final RSSItem rssItem) {
            this.description.setText(rssItem.getDescription());
            this.title.setText(rssItem.getTitle());
            this.date.setText(rssItem.getPubdate());

            if (rssItem.isCover()) {

                set.clone(mLayout);
                // The ratio is given as width:height, so a 1200 by 630 image yields "1200:630".
                // The thumbnail is sized to that proportion before the image arrives.
                set.setDimensionRatio(thumbnail.getId(), String.format("%d:%d", rssItem.getImgWidth(), rssItem.getImgHeight()));
                set.applyTo(mLayout);

                // The cover path is /blog/<id>/cover on that host. SIZE_ORIGINAL asks Glide to
                // decode at the image's full size rather than the view's size, and the cross-fade
                // animates the image in.
                mGlideRequests.load("https://" + orgDomainName + "/blog/" + rssItem.getId() + "/cover")
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .override(Target.SIZE_ORIGINAL)
                        .into(thumbnail);

                thumbnail.setVisibility(View.VISIBLE);
            } else {
                thumbnail.setVisibility(View.GONE);
            }
            // The listener is reattached on each bind, so a recycled row reports its current item.
            itemView.setOnClickListener(view -> listener.onItemClick(rssItem));
        }
    }
}
