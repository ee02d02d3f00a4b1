/*
 * Lists the options of one filter type, each with a checkbox and a label showing a count, and
 * reports every selection change to StoreFiltersActivity through addRemoveTags. The "price" type
 * is single-select: a tap clears every entry, flips only the tapped one and redraws the list.
 * Other types toggle entries independently. updateData swaps in a new list and type for the same
 * adapter.
 */
package com.galridex.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.StoreFiltersActivity;
import com.galridex.reader.entities.FiltersEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class StoreFilterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private StoreFiltersActivity mActivity;
    private ArrayList<FiltersEntity> mData;
    private String filterType;

    public StoreFilterListAdapter(StoreFiltersActivity mActivity, ArrayList<FiltersEntity> mData, String filterType) {
        this.mData = mData;
        this.filterType = filterType;
        this.mActivity = mActivity;
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty rather than throwing.
        if (mData != null) {
            return mData.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        FilterViewHolder filterViewHolder = (FilterViewHolder) holder;
        // Label and count are formatted by title_with_count2, and the checkbox is set from the
        // entity on each bind because holders are reused.
        filterViewHolder.filterTextView.setText(mActivity.getString(R.string.title_with_count2, mData.get(position).getLabel(),
                mData.get(position).getCount()));
        filterViewHolder.filterCheckBox.setChecked(mData.get(position).isChecked());
        filterViewHolder.filterCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old state is read before clearAllCheckBoxes, so tapping a checked price
                // unchecks it and tapping another selects only that one; notifyDataSetChanged then
                // refreshes the rows that were cleared.
                if (filterType.equals("price")){
                    boolean isChecked = mData.get(position).isChecked();
                    clearAllCheckBoxes();
                    mData.get(position).setChecked(!isChecked);
                    mActivity.addRemoveTags("price", mData.get(position).getLabel(), !isChecked, position);
                    notifyDataSetChanged();

                }
                else {
                    // Only this row changes, so its checkbox is updated directly without rebinding
                    // the list.
                    mData.get(position).toggleChecked();
                    filterViewHolder.filterCheckBox.setChecked(mData.get(position).isChecked());
                    mActivity.addRemoveTags(filterType, mData.get(position).getLabel(), mData.get(position).isChecked(), position);
                }
            }
        });

        // Tapping the label does exactly what tapping the checkbox does.
        filterViewHolder.filterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filterType.equals("price")){
                    boolean isChecked = mData.get(position).isChecked();
                    clearAllCheckBoxes();
                    mData.get(position).setChecked(!isChecked);
                    mActivity.addRemoveTags("price", mData.get(position).getLabel(), !isChecked, position);
                    notifyDataSetChanged();

                }
                else {
                    mData.get(position).toggleChecked();
                    filterViewHolder.filterCheckBox.setChecked(mData.get(position).isChecked());
                    mActivity.addRemoveTags(filterType, mData.get(position).getLabel(), mData.get(position).isChecked(), position);
                }
            }
        });

    }
    //For ensuring that only 1 checkbox remains checked while selecting price range
    private void clearAllCheckBoxes(){
        for (FiltersEntity obj: mData){
            obj.setChecked(false);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_filter_list_adapter, parent, false);
        return new FilterViewHolder(view);
    }

    private class FilterViewHolder extends RecyclerView.ViewHolder {
        private TextView filterTextView;
        private CheckBox filterCheckBox;


        public FilterViewHolder(View itemView) {
            super(itemView);
            filterTextView = itemView.findViewById(R.id.filter_textview);
            filterCheckBox = itemView.findViewById(R.id.filter_checkbox);

        }
    }

    /**
     * Replaces both the list and the filter type and rebinds every row, so later taps follow the
     * new type's rules.
     */
    public void updateData(ArrayList<FiltersEntity> mData, String filterType){
        this.mData = mData;
        this.filterType = filterType;
        notifyDataSetChanged();
    }

}
