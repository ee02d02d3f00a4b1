/*
 * Lists a package's assessments using the package grid item layout, each showing publisher, title
 * and thumbnail. One GlideRequests made from the constructor's context is reused for every bind,
 * so image loads follow that context's lifecycle. upDateEntries swaps the list and redraws every
 * row.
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
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class StorePackageDetailPageAssessmentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AssessmentEntity> assessmentList;

    public static final String TAG = "StorePackageDetailPageAssessmentListAdapter";

    private GlideRequests mGlideRequests;

    private Context mContext;

    public StorePackageDetailPageAssessmentListAdapter (Context context,ArrayList<AssessmentEntity> assessmentList){
        this.assessmentList = assessmentList;
        mContext =  context;
        // Created once here rather than on each bind; all thumbnail loads go through this request
        // manager.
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
            ((SpViewHolder) holder).publisher.setText(assessmentList.get(position).getPublisher());
            ((SpViewHolder) holder).title.setText(assessmentList.get(position).getTitle());
            // loading assessment thumbnail using Glide library
            String thumbnailURL = assessmentList.get(position).getThumbnailUrl();
            // Loading into a recycled ImageView replaces any earlier request on that view, so a
            // thumbnail from an older row does not appear late on this one.
            mGlideRequests.load(thumbnailURL).transition(DrawableTransitionOptions.withCrossFade()).into(((SpViewHolder) holder).thumbnail);
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the list is null.
        return assessmentList != null ? assessmentList.size() : 0;
    }

    /**
     * Updating new list data
     */
    public void upDateEntries(ArrayList<AssessmentEntity> list) {
        assessmentList = list;
        // A null list is accepted here and gives zero items through getItemCount.
        notifyDataSetChanged();
    }

}
