/*
 * Lists a package's courses or eBooks using the package grid item layout, each showing publisher,
 * title and a thumbnail. The mType given at construction decides the thumbnail's shape for every
 * row. One GlideRequests made from the constructor's context loads all covers, and upDateEntries
 * swaps the list and redraws every row.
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
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class StorePackageDetailPageBookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<BookEntity> bookList;
    private GlideRequests mGlideRequests;
    private String mType;

    private Context mContext;

    public StorePackageDetailPageBookListAdapter (Context context,ArrayList<BookEntity> bookList,String type){
        this.bookList = bookList;
        // mType must be non-null, because onBindViewHolder calls equalsIgnoreCase on it; "courses"
        // in any letter case selects the wide thumbnail.
        this.mType = type;
        mContext =  context;
        // Created once and reused for every bind, so image loads follow the constructor context's
        // lifecycle.
        mGlideRequests = GlideApp.with(context);
    }

    private class SpViewHolder extends RecyclerView.ViewHolder {
        public TextView publisher;
        public TextView title;
        public ImageView thumbnail;

        public SpViewHolder(View view) {
            super(view);
            publisher = (TextView) view.findViewById(R.id.bs_package_item_publisher);
            title = (TextView) view.findViewById(R.id.bs_package_item_title);
            thumbnail = (ImageView) view.findViewById(R.id.bs_package_item_thumnail);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookstore_package_detail_page_gridview_item, parent, false);
            // There is only one view type, so the cast to SpViewHolder in onBindViewHolder always
            // holds.
            return new SpViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((SpViewHolder) holder).publisher.setText(bookList.get(position).getPublisher());
            ((SpViewHolder) holder).title.setText(bookList.get(position).getTitle());
            // Courses get a wide 105 by 70 thumbnail and other items a tall 50 by 70 one,
            // converted through Utility.dipToPixels; both sizes are set on every bind so recycled
            // views do not keep the other shape.
            if(mType.equalsIgnoreCase("courses")) {
                ((SpViewHolder) holder).thumbnail.getLayoutParams().width = Utility.dipToPixels(mContext,105);
                ((SpViewHolder) holder).thumbnail.getLayoutParams().height =Utility.dipToPixels(mContext,70);
            } else {
                ((SpViewHolder) holder).thumbnail.getLayoutParams().width = Utility.dipToPixels(mContext,50);
                ((SpViewHolder) holder).thumbnail.getLayoutParams().height = Utility.dipToPixels(mContext,70);
            }
            // loading book cover using Glide library
            String thumbnailURL = bookList.get(position).getThumbnailUrl();
            // The load starts after the layout size has been set, and it replaces any earlier
            // request on this recycled ImageView.
            mGlideRequests.load(thumbnailURL).transition(DrawableTransitionOptions.withCrossFade()).into(((SpViewHolder) holder).thumbnail);
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the list is null.
        return bookList != null ? bookList.size() : 0;
    }

    /**
     * Updating new list data
     */
    public void upDateEntries(ArrayList<BookEntity> list) {
        bookList = list;
        // A null list is accepted here and gives zero items; otherwise every visible row is
        // rebound with the new data.
        notifyDataSetChanged();
    }

}
