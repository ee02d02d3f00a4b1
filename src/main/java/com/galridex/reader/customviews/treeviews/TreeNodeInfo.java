package com.galridex.reader.customviews.treeviews;

/**
 * A snapshot of one tree node: its id, depth (0 for top-level nodes) and expansion state.
 */
public class TreeNodeInfo<T> {

    private final T id;
    private final int level;
    private final boolean withChildren;
    private final boolean expanded;

    public TreeNodeInfo(T id, int level, boolean withChildren, boolean expanded) {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.expanded = expanded;
    }

    public T getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public boolean isWithChildren() {
        return withChildren;
    }

    /**
     * True when the node's children are shown.
     */
    public boolean isExpanded() {
        return expanded;
    }
}
