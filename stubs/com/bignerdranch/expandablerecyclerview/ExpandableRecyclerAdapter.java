/*
 * Stand-in for expandablerecyclerview's ExpandableRecyclerAdapter, on AndroidX RecyclerView: the
 * parents and the children of expanded parents are laid out as one flat list of rows. Parents
 * start expanded when isInitiallyExpanded() says so; expanding or collapsing inserts or removes
 * the parent's child rows.
 */
package com.bignerdranch.expandablerecyclerview;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public abstract class ExpandableRecyclerAdapter<P extends Parent<C>, C, PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;
    private static final String EXPANDED_STATE_KEY = "ExpandableRecyclerAdapter.expandedParents";

    protected List<P> mParentList;
    private final Set<P> mExpandedParents = Collections.newSetFromMap(new IdentityHashMap<P, Boolean>());
    /**
     * One entry per row: {parent position, child position or -1 for the parent row}.
     */
    private final List<int[]> mRows = new ArrayList<>();

    public ExpandableRecyclerAdapter(@NonNull List<P> parentList) {
        mParentList = parentList;
        resetExpansion();
        buildRows();
    }

    public abstract PVH onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType);

    public abstract CVH onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType);

    public abstract void onBindParentViewHolder(@NonNull PVH parentViewHolder, int parentPosition, @NonNull P parent);

    public abstract void onBindChildViewHolder(@NonNull CVH childViewHolder, int parentPosition, int childPosition, @NonNull C child);

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_PARENT) {
            PVH holder = onCreateParentViewHolder(viewGroup, viewType);
            holder.mAdapter = this;
            return holder;
        }
        return onCreateChildViewHolder(viewGroup, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] row = mRows.get(position);
        P parent = mParentList.get(row[0]);
        if (row[1] < 0) {
            PVH parentHolder = (PVH) holder;
            parentHolder.setExpanded(mExpandedParents.contains(parent));
            onBindParentViewHolder(parentHolder, row[0], parent);
        } else {
            onBindChildViewHolder((CVH) holder, row[0], row[1], parent.getChildList().get(row[1]));
        }
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    /**
     * Parent rows are always view type 0 and child rows type 1 here, whatever the subclass wants;
     * the library instead gets the type from getParentViewType and getChildViewType, which a
     * subclass can override to use more than one view type.
     */
    @Override
    public int getItemViewType(int position) {
        return mRows.get(position)[1] < 0 ? TYPE_PARENT : TYPE_CHILD;
    }

    @NonNull
    public List<P> getParentList() {
        return mParentList;
    }

    public void expandParent(@NonNull P parent) {
        int parentPosition = indexOfParent(parent);
        if (parentPosition >= 0) {
            expandParent(parentPosition);
        }
    }

    /**
     * Expands from code: the parent row is bound again too, so its view holder shows the state.
     */
    public void expandParent(int parentPosition) {
        if (setExpanded(parentPosition, true)) {
            notifyItemChanged(rowOf(parentPosition, -1));
        }
    }

    public void notifyChildChanged(int parentPosition, int childPosition) {
        int row = rowOf(parentPosition, childPosition);
        if (row >= 0) {
            notifyItemChanged(row);
        }
    }

    /**
     * Rebuilds the rows after the parent list changed. With preserveExpansionState the parents
     * still in the list keep their state; otherwise every parent returns to its initial state.
     */
    public void notifyParentDataSetChanged(boolean preserveExpansionState) {
        if (preserveExpansionState) {
            List<P> kept = new ArrayList<>();
            for (P parent : mParentList) {
                if (mExpandedParents.contains(parent)) {
                    kept.add(parent);
                }
            }
            mExpandedParents.clear();
            mExpandedParents.addAll(kept);
        } else {
            resetExpansion();
        }
        buildRows();
        notifyDataSetChanged();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        ArrayList<Integer> expanded = new ArrayList<>();
        for (int i = 0; i < mParentList.size(); i++) {
            if (mExpandedParents.contains(mParentList.get(i))) {
                expanded.add(i);
            }
        }
        savedInstanceState.putIntegerArrayList(EXPANDED_STATE_KEY, expanded);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ArrayList<Integer> expanded = savedInstanceState == null ? null
                : savedInstanceState.getIntegerArrayList(EXPANDED_STATE_KEY);
        if (expanded == null) {
            return;
        }
        mExpandedParents.clear();
        for (int position : expanded) {
            if (position < mParentList.size()) {
                mExpandedParents.add(mParentList.get(position));
            }
        }
        buildRows();
        notifyDataSetChanged();
    }

    /**
     * Called by a parent view holder at the given row.
     */
    void setExpandedAtAdapterPosition(int adapterPosition, boolean expanded) {
        // In the library, expanding or collapsing a parent from a click on its row is also
        // reported to an ExpandCollapseListener set on the adapter; this stub has no such
        // listener, so the change only updates the rows.
        if (adapterPosition >= 0 && adapterPosition < mRows.size() && mRows.get(adapterPosition)[1] < 0) {
            setExpanded(mRows.get(adapterPosition)[0], expanded);
        }
    }

    /**
     * Returns whether the state changed.
     */
    private boolean setExpanded(int parentPosition, boolean expanded) {
        if (parentPosition < 0 || parentPosition >= mParentList.size()) {
            return false;
        }
        P parent = mParentList.get(parentPosition);
        if (mExpandedParents.contains(parent) == expanded) {
            return false;
        }
        int parentRow = rowOf(parentPosition, -1);
        int childCount = parent.getChildList().size();
        if (expanded) {
            mExpandedParents.add(parent);
        } else {
            mExpandedParents.remove(parent);
        }
        buildRows();
        if (childCount > 0) {
            if (expanded) {
                notifyItemRangeInserted(parentRow + 1, childCount);
            } else {
                notifyItemRangeRemoved(parentRow + 1, childCount);
            }
        }
        return true;
    }

    private void resetExpansion() {
        mExpandedParents.clear();
        for (P parent : mParentList) {
            if (parent.isInitiallyExpanded()) {
                mExpandedParents.add(parent);
            }
        }
    }

    private void buildRows() {
        mRows.clear();
        for (int p = 0; p < mParentList.size(); p++) {
            P parent = mParentList.get(p);
            mRows.add(new int[]{p, -1});
            if (mExpandedParents.contains(parent)) {
                for (int c = 0; c < parent.getChildList().size(); c++) {
                    mRows.add(new int[]{p, c});
                }
            }
        }
    }

    private int rowOf(int parentPosition, int childPosition) {
        for (int i = 0; i < mRows.size(); i++) {
            int[] row = mRows.get(i);
            if (row[0] == parentPosition && row[1] == childPosition) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfParent(P parent) {
        for (int i = 0; i < mParentList.size(); i++) {
            if (mParentList.get(i) == parent) {
                return i;
            }
        }
        return -1;
    }
}
