package com.galridex.reader.customviews.treeviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for an AbstractTreeViewAdapter: a tap on a row is passed to the adapter's
 * handleItemClick with the row's node id, and setCollapsible says whether expanded nodes may be
 * collapsed again.
 */
public class TreeViewList extends ListView {

    private AbstractTreeViewAdapter<?> treeAdapter;
    private boolean collapsible = true;

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (treeAdapter != null) {
                    treeAdapter.handleItemClick(view, treeAdapter.getTreeId(position - getHeaderViewsCount()));
                }
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        treeAdapter = adapter instanceof AbstractTreeViewAdapter ? (AbstractTreeViewAdapter<?>) adapter : null;
        if (treeAdapter != null) {
            treeAdapter.setCollapsible(collapsible);
        }
        super.setAdapter(adapter);
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        if (treeAdapter != null) {
            treeAdapter.setCollapsible(collapsible);
        }
    }
}
