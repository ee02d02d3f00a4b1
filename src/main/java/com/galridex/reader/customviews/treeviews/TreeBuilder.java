package com.galridex.reader.customviews.treeviews;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a TreeStateManager either node by node in display order (each node at a level goes under
 * the last node added one level up) or by explicit parent-child relations.
 */
public class TreeBuilder<T> {

    private final TreeStateManager<T> manager;
    /**
     * The last node added at each level.
     */
    private final List<T> lastAtLevel = new ArrayList<>();

    public TreeBuilder(TreeStateManager<T> manager) {
        this.manager = manager;
    }

    public synchronized void sequentiallyAddNextNode(T id, int level) {
        if (level < 0 || level > lastAtLevel.size() || (level > 0 && lastAtLevel.get(level - 1) == null)) {
            throw new IllegalArgumentException("Level " + level + " has no parent above it");
        }
        manager.addNode(level == 0 ? null : lastAtLevel.get(level - 1), id);
        setLast(level, id);
    }

    public synchronized void addRelation(T parent, T child) {
        manager.addNode(parent, child);
        int level = manager.getNodeInfo(child).getLevel();
        setLast(level - 1, parent);
        setLast(level, child);
    }

    /**
     * Records id as the last node of its level; deeper levels start over. Levels above that this
     * builder has not seen stay unknown (null).
     */
    private void setLast(int level, T id) {
        while (lastAtLevel.size() > level) {
            lastAtLevel.remove(lastAtLevel.size() - 1);
        }
        while (lastAtLevel.size() < level) {
            lastAtLevel.add(null);
        }
        lastAtLevel.add(id);
    }
}
