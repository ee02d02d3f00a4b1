package com.galridex.reader.customviews.treeviews;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter over the visible nodes of a tree. Each row is the subclass's view for the node,
 * indented by the node's level, behind an indicator that shows "+" for a collapsed and "-" for an
 * expanded node with children; tapping the indicator (or a row whose view takes no clicks itself)
 * goes to handleItemClick, which expands or collapses the node.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

    private static final int INDENT_DP = 20;

    private final Activity activity;
    private final TreeStateManager<T> manager;
    private final int numberOfLevels;
    private final int indentWidth;
    private List<T> visibleList;
    private boolean collapsible = true;

    public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager, int numberOfLevels) {
        this.activity = activity;
        this.manager = treeStateManager;
        this.numberOfLevels = Math.max(1, numberOfLevels);
        this.indentWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDENT_DP,
                activity.getResources().getDisplayMetrics());
        this.visibleList = treeStateManager.getVisibleList();
    }

    /**
     * Creates and fills the view for a node.
     */
    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    /**
     * Fills a view made earlier by getNewChildView with another node; returns the view to show.
     */
    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    public Activity getActivity() {
        return activity;
    }

    public TreeStateManager<T> getManager() {
        return manager;
    }

    public T getTreeId(int position) {
        return visibleList.get(position);
    }

    void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        notifyDataSetChanged();
    }

    /**
     * Expands a collapsed node with children, and collapses an expanded one when the tree is
     * collapsible.
     */
    @SuppressWarnings("unchecked")
    public void handleItemClick(View view, Object id) {
        T treeId = (T) id;
        TreeNodeInfo<T> info = manager.getNodeInfo(treeId);
        if (!info.isWithChildren()) {
            return;
        }
        if (!info.isExpanded()) {
            manager.expandDirectChildren(treeId);
        } else if (collapsible) {
            manager.collapseChildren(treeId);
        } else {
            return;
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        visibleList = manager.getVisibleList();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleList.size();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled within their level.
     */
    @Override
    public int getViewTypeCount() {
        return numberOfLevels;
    }

    @Override
    public int getItemViewType(int position) {
        return Math.min(manager.getNodeInfo(getTreeId(position)).getLevel(), numberOfLevels - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final T id = getTreeId(position);
        final TreeNodeInfo<T> info = manager.getNodeInfo(id);
        final LinearLayout row;
        if (convertView == null) {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView indicator = new TextView(activity);
            indicator.setGravity(Gravity.CENTER);
            row.addView(indicator, new LinearLayout.LayoutParams(indentWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            row.addView(getNewChildView(info), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            row = (LinearLayout) convertView;
            View oldView = row.getChildAt(1);
            View newView = updateView(oldView, info);
            if (newView != oldView) {
                row.removeViewAt(1);
                row.addView(newView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
        row.setPadding(info.getLevel() * indentWidth, 0, 0, 0);

        TextView indicator = (TextView) row.getChildAt(0);
        if (info.isWithChildren()) {
            indicator.setText(info.isExpanded() ? (collapsible ? "-" : "") : "+");
            indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleItemClick(row, id);
                }
            });
        } else {
            indicator.setText("");
            indicator.setOnClickListener(null);
            indicator.setClickable(false);
        }
        return row;
    }
}
