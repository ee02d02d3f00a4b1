package com.galridex.reader.customviews.treeviews;

import java.util.List;

/**
 * Holds a tree of node ids and which nodes are expanded. A node is visible when all of its
 * ancestors are expanded.
 */
public interface TreeStateManager<T> {

    /**
     * Adds the node as the last child of parent, or as the last top-level node when parent is
     * null. The parent must already be in the tree.
     */
    void addNode(T parent, T id);

    TreeNodeInfo<T> getNodeInfo(T id);

    /**
     * Shows the node's children; their own children stay as they were.
     */
    void expandDirectChildren(T id);

    /**
     * Hides the node's children and collapses every node below it, so expanding it again shows
     * only its direct children.
     */
    void collapseChildren(T id);

    /**
     * The visible nodes in display order (depth first).
     */
    List<T> getVisibleList();
}
