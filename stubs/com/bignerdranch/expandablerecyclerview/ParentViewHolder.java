/*
 * Stand-in for expandablerecyclerview's ParentViewHolder: the view holder of a parent row, which
 * knows whether its parent is expanded and asks the adapter to show or hide the children. A tap on
 * the row toggles unless shouldItemViewClickToggleExpansion() says no.
 */
package com.bignerdranch.expandablerecyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ParentViewHolder extends RecyclerView.ViewHolder {
    ExpandableRecyclerAdapter<?, ?, ?, ?> mAdapter;
    private boolean mExpanded;

    public ParentViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!shouldItemViewClickToggleExpansion()) {
                    return;
                }
                if (mExpanded) {
                    collapseView();
                } else {
                    expandView();
                }
            }
        });
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    public boolean shouldItemViewClickToggleExpansion() {
        return true;
    }

    protected void expandView() {
        setExpanded(true);
        if (mAdapter != null) {
            mAdapter.setExpandedAtAdapterPosition(getAdapterPosition(), true);
        }
    }

    protected void collapseView() {
        setExpanded(false);
        if (mAdapter != null) {
            mAdapter.setExpandedAtAdapterPosition(getAdapterPosition(), false);
        }
    }
}
