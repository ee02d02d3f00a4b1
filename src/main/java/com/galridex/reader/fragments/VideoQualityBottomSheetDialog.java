/*
 * Shows a bottom sheet listing video quality options passed in as arguments, with a tick beside
 * each checked entry. Tapping the entry whose language key matches the current quality, ignoring
 * case, only closes the sheet. Tapping any other entry unchecks all entries, checks that one,
 * passes it to the listener and closes the sheet. Every dismissal calls the listener's
 * restUiFlags, so setListener must be called before the sheet can close, and a layout listener
 * forces the sheet fully open.
 */
package com.galridex.reader.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.reader.entities.FiltersEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class VideoQualityBottomSheetDialog extends BottomSheetDialogFragment {

    private RecyclerView mItemsRecyclerView;
    /**
     * Read from the "QUALITY_URLS" argument; click handling changes the check flags on these same
     * objects.
     */
    private ArrayList<FiltersEntity> mQualityUrls;
    private PlayerSettingListener mListener;
    private String currentQuality;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, whether from a tap, back press or touch outside.
        mListener.restUiFlags();
        super.onDismiss(dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.video_quality_bottom_sheet,container,false);
        mItemsRecyclerView = view.findViewById(R.id.course_items_list);
        mItemsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        Bundle args=getArguments();
        if(args!=null){
            currentQuality=args.getString("QUALITY");
            mQualityUrls = (ArrayList<FiltersEntity>) args.getSerializable("QUALITY_URLS");
        }
        // Created after the arguments are read because the adapter reads mQualityUrls directly.
        mItemsRecyclerView.setAdapter(new BottomSheetAdapter());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener stays registered, so on every layout pass it finds the dialog's
        // design_bottom_sheet frame, opens it fully, and sets peek height 0 so the collapsed state
        // shows none of it.
        view.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        BottomSheetBehavior bottomSheetBehavior =
                                BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet));

                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        bottomSheetBehavior.setPeekHeight(0);
                    }
                });
    }

    private class BottomSheetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.video_quality_item,parent,false);
            return new BottomSheetViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Positions map one-to-one onto mQualityUrls, matching getItemCount.
            final FiltersEntity item=mQualityUrls.get(position);
            ((BottomSheetViewHolder) holder).bind(item);
        }

        @Override
        public int getItemCount() {
            return mQualityUrls.size();
        }
    }

    private class BottomSheetViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleView;
        ImageView mCheckedIcon;

        private BottomSheetViewHolder(View view) {
            super(view);
            mTitleView = view.findViewById(R.id.quality_label);
            mCheckedIcon=view.findViewById(R.id.checked_icon);
        }

        public void bind(final FiltersEntity item) {
            mTitleView.setText(item.getLabel());
            if(item.isChecked()) {
                mCheckedIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so labels stay aligned
                // whether or not they are ticked.
                mCheckedIcon.setVisibility(View.INVISIBLE);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, a current quality of "720p" and a key of "720P" match, so the
                    // sheet closes without calling the listener.
                    if(currentQuality.equalsIgnoreCase(item.getLanguageKey())) {
                        dismiss();
                        return;
                    }
                    // Clearing every flag first leaves exactly one entry checked after the tap.
                    for(FiltersEntity entity:mQualityUrls) {
                        entity.setChecked(false);
                    }
                    item.setChecked(true);
                    mListener.changePlayBackQuality(item);
                    dismiss();
                }
            });
        }
    }

    public void setListener(PlayerSettingListener listener) {
        mListener=listener;
    }

    /**
     * The host implements this to apply the chosen quality and to reset its own UI when the sheet
     * closes.
     */
    public interface PlayerSettingListener {
        void changePlayBackQuality(FiltersEntity item);
        void restUiFlags();
    }
}
