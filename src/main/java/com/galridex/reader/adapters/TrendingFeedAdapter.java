/*
 * Lists trending hashtags as tappable rows: each row shows the label and its count, and tapping a
 * row opens TrendingFeedsActivity for that label. The list is held by reference and is swapped
 * wholesale by updateEntries, which redraws every row.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.entities.TrendsFeedItem;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class TrendingFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<TrendsFeedItem> mDataList;

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mTagLabelTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            mTagLabelTextView = itemView.findViewById(R.id.hash_tag);
        }
    }

    public TrendingFeedAdapter(Context c, ArrayList<TrendsFeedItem> dataList) {
        mContext = c;
        mDataList = dataList;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.trending_feed_item, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        final TrendsFeedItem item = mDataList.get(position);

        // For label exam with count 5, the row reads "#exam (5)".
        itemHolder.mTagLabelTextView.setText("#" + item.getTrendLabel() + " (" + item.getTrendCount() + ")");

        // A new listener is set on each bind, replacing the one from the row's previous item, so a
        // recycled row opens its current item.
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, TrendingFeedsActivity.class);
                // The label itself is sent as the FEED_ID extra.
                intent.putExtra("FEED_ID", item.getTrendLabel());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public void updateEntries(ArrayList<TrendsFeedItem> dataList) {
        mDataList = dataList;
        // Every row is rebound, since no per-item change is reported.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when items move.
        return position;
    }
}
