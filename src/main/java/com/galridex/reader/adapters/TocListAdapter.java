/*
 * Shows a book's table of contents as a tree, labelling each node from a map keyed by its tree id.
 * New rows come from getNewChildView and all rows are filled by updateView, while clicks expand or
 * collapse only nodes that have children.
 */
package com.galridex.reader.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galridex.reader.activity.StoreBookTocDetailActivity;
import com.galridex.reader.customviews.treeviews.AbstractTreeViewAdapter;
import com.galridex.reader.customviews.treeviews.TreeNodeInfo;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.ziaias.courses.R;

import java.util.HashMap;
import java.util.Map;

public class TocListAdapter extends AbstractTreeViewAdapter<Long> {

	private Map<Long, String> tocList = null;
	private StoreBookTocDetailActivity mActivity;

	public TocListAdapter(StoreBookTocDetailActivity activity, TreeStateManager<Long> treeStateManager, int numberOfLevels,
						 HashMap<Long, String> tocList) {
		super(activity, treeStateManager, numberOfLevels);
		this.tocList = tocList;
		mActivity = activity;
	}

	@Override
	public View getNewChildView(TreeNodeInfo<Long> treeNodeInfo) {
		// Inflated without a parent and then filled through updateView, so new and reused rows
		// take the same labelling path.
		final RelativeLayout viewLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.toc_list_group, null);
		return updateView(viewLayout, treeNodeInfo);
	}

	@Override
	public RelativeLayout updateView(View view, TreeNodeInfo<Long> treeNode) {
		final RelativeLayout tocRowLayout = (RelativeLayout) view;
		final TextView tocNameView = (TextView) tocRowLayout.findViewById(R.id.headerTitle);
		 Long id = treeNode.getId();
		// Each map value must contain a "#" followed by the name; the text between the first and
		// second "#" is shown, so "12#Chapter 1" shows "Chapter 1". Each node id must also be
		// present in the map.
		String tocName = tocList.get(id).split("#")[1];
		tocNameView.setText(tocName);
		tocNameView.setTextColor(mActivity.getResources().getColor(R.color.light_black));
		return tocRowLayout;
	}

	@Override
	public void handleItemClick(View view, Object id) {

		Long longId = (Long) id;
		TreeNodeInfo<Long> info = getManager().getNodeInfo(longId);
		// Leaf nodes ignore clicks; only nodes with children are passed on to the base class
		// handling.
		if(info.isWithChildren()) {
			super.handleItemClick(view, id);
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is the tree node id at that position, so a node keeps its id when expanding or
		// collapsing moves it to another position.
		return getTreeId(position);
	}

}
