package com.galridex.reader.entities;

/**
 * A subject chip of the eBooks list, with its selected state.
 */
public class SubjectCategoryEntity {

    private String title;
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
