/*
 * Describes one store category, with its title, item count, level and query data, and the list of
 * its parent titles. It is serializable so that a category can be passed between screens.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable store category: title, item count, level and query data, with the bread crumb
 * of its parent titles.
 */
public class StoreCategoryEntity implements Serializable {

    /**
     * Changing this breaks deserialization of categories that were serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private int count;
    private int level;
    private String queryData;
    /**
     * Null until set. The setter keeps the caller's own list rather than a copy, so later changes
     * to that list show up here. ArrayList is itself serializable.
     */
    private ArrayList<String> breadCrum;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getQueryData() {
        return queryData;
    }

    public void setQueryData(String queryData) {
        this.queryData = queryData;
    }

    public ArrayList<String> getBreadCrum() {
        return breadCrum;
    }

    public void setBreadCrum(ArrayList<String> breadCrum) {
        this.breadCrum = breadCrum;
    }
}
