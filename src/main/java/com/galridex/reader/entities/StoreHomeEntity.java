package com.galridex.reader.entities;

import java.util.ArrayList;

/**
 * One row of a store home page: its title, item type and query, the sort and filter label for
 * the full list, and the items loaded so far. skip is the offset of the last page requested and
 * isLoading guards against a second request while one runs.
 */
public class StoreHomeEntity {

    private String title;
    private String type;
    private String queryData;
    private int level;
    private String sortBy;
    private String sortDir;
    private String filterLabel;
    private ArrayList<BookEntity> itemList = new ArrayList<BookEntity>();
    private int skip;
    private boolean isLoading;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getQueryData() {
        return queryData;
    }

    public void setQueryData(String queryData) {
        this.queryData = queryData;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public String getSortDir() {
        return sortDir;
    }

    public void setSortDir(String sortDir) {
        this.sortDir = sortDir;
    }

    public String getFilterLabel() {
        return filterLabel;
    }

    public void setFilterLabel(String filterLabel) {
        this.filterLabel = filterLabel;
    }

    public ArrayList<BookEntity> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<BookEntity> itemList) {
        this.itemList = itemList;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * Appends a loaded page to the items of the row.
     */
    public void addItemList(ArrayList<BookEntity> items) {
        itemList.addAll(items);
    }
}
