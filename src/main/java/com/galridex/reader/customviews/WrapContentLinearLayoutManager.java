package com.galridex.reader.customviews;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.utility.GalridexLogger;

/**
 * A LinearLayoutManager for lists whose items are appended while a layout pass runs: an
 * IndexOutOfBoundsException from such a pass is logged instead of ending the app, and the next
 * layout draws the list again.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            GalridexLogger.error("WrapContentLinearLayoutManager", "Inconsistent list during layout: " + e.getMessage());
        }
    }
}
