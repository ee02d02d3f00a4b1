/*
 * Shows store categories as single-line rows labelled with title and count, and passes a tapped
 * row's category to the caller's listener. Each holder binds one category and the listener on
 * every bind; refreshData replaces the whole list and redraws all rows.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.entities.StoreCategoryEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class StoreItemVerticalListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<StoreCategoryEntity> mCategories;
    private final OnItemClickListener listener;
    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(StoreCategoryEntity storeCategoryEntity);
    }

    public StoreItemVerticalListAdapter(Context context,ArrayList<StoreCategoryEntity> categories, OnItemClickListener listener) {
        this.mCategories = categories;
        this.listener = listener;
        this.mContext = context;
    }

    private class StoreViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleView;

        public StoreViewHolder(View itemView) {
             super(itemView);
            mTitleView = itemView.findViewById(android.R.id.text1);
        }

        public void bind(final StoreCategoryEntity item, final OnItemClickListener listener) {
            // The title_with_count string is formatted with the title and the count as its two
            // arguments.
            mTitleView.setText(mContext.getString(R.string.title_with_count,item.getTitle(),item.getCount()));
            // The click listener is set again on each bind so that a recycled row reports the
            // category it now shows, not the one it was first bound to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
            // The holder looks up android.R.id.text1, which is the TextView inside
            // simple_list_item_1.
            return new StoreViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((StoreViewHolder) holder).bind(mCategories.get(position), listener);
    }

    @Override
    public int getItemCount() {
        // The count is read straight from the list, so the constructor and refreshData expect a
        // non-null list.
        return mCategories.size();
    }


    public void refreshData(ArrayList<StoreCategoryEntity> categories){
       this.mCategories = categories;
       // No diff is computed, so every visible row is rebound after the swap.
       notifyDataSetChanged();
    }

    /**
     * Ids are plain positions, so a row's id changes when refreshData reorders the list.
     */
    public long getItemId(int position){
        return position;
    }

}
