package com.galridex.reader.entities;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level row of a course table of contents: a heading or item with its child items. A row
 * built without children gives an empty child list, never null.
 */
public class CourseTocParent implements Parent<CourseTocItem> {

    private CourseTocItem item;
    private List<CourseTocItem> childList;

    public CourseTocParent(CourseTocItem item, List<CourseTocItem> childList) {
        this.item = item;
        this.childList = childList != null ? childList : new ArrayList<CourseTocItem>();
    }

    public CourseTocItem getItem() {
        return item;
    }

    @Override
    public List<CourseTocItem> getChildList() {
        return childList;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
