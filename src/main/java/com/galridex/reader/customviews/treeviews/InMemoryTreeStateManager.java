/*
 * Stores a tree of ids as linked nodes under a hidden root, plus an id-to-node map so lookups need
 * no walk. addNode places a node one level below its parent, getNodeInfo reports a node's state,
 * the expand and collapse calls set expanded flags, and getVisibleList walks children depth first,
 * descending only into expanded nodes. All public methods lock the instance, so the map and the
 * child lists change together.
 */
package com.galridex.reader.customviews.treeviews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the tree in memory. Nodes start expanded, so children added under a node are shown until
 * the node is collapsed.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private static class Node<T> {
        final T id;
        final int level;
        final List<Node<T>> children = new ArrayList<>();
        boolean expanded = true;

        Node(T id, int level) {
            this.id = id;
            this.level = level;
        }
    }

    /**
     * Level -1 gives top-level nodes level 0, and the root itself is not listed, since addVisible
     * only adds children.
     */
    private final Node<T> root = new Node<>(null, -1);
    private final Map<T, Node<T>> nodes = new HashMap<>();

    @Override
    public synchronized void addNode(T parent, T id) {
        Node<T> parentNode = parent == null ? root : nodes.get(parent);
        if (parentNode == null) {
            throw new IllegalArgumentException("Parent " + parent + " is not in the tree");
        }
        // Rejecting a repeated id keeps each id tied to one node; without it the map would point
        // at the newer node while the older one stayed in its parent's list.
        if (nodes.containsKey(id)) {
            throw new IllegalArgumentException("Node " + id + " is already in the tree");
        }
        Node<T> node = new Node<>(id, parentNode.level + 1);
        parentNode.children.add(node);
        nodes.put(id, node);
    }

    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
        Node<T> node = getNode(id);
        return new TreeNodeInfo<>(id, node.level, !node.children.isEmpty(), node.expanded);
    }

    @Override
    public synchronized void expandDirectChildren(T id) {
        getNode(id).expanded = true;
    }

    @Override
    public synchronized void collapseChildren(T id) {
        collapse(getNode(id));
    }

    @Override
    public synchronized List<T> getVisibleList() {
        List<T> visible = new ArrayList<>();
        addVisible(root, visible);
        return visible;
    }

    private Node<T> getNode(T id) {
        Node<T> node = nodes.get(id);
        if (node == null) {
            throw new IllegalArgumentException("Node " + id + " is not in the tree");
        }
        return node;
    }

    private void collapse(Node<T> node) {
        node.expanded = false;
        for (Node<T> child : node.children) {
            collapse(child);
        }
    }

    private void addVisible(Node<T> node, List<T> visible) {
        for (Node<T> child : node.children) {
            visible.add(child.id);
            if (child.expanded) {
                addVisible(child, visible);
            }
        }
    }
}
