package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable filter choice: a label, its key (a language key or, for video qualities, the url),
 * the number of matching items and whether it is checked.
 */
public class FiltersEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String label;
    private String languageKey;
    private int count;
    private boolean checked;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLanguageKey() {
        return languageKey;
    }

    public void setLanguageKey(String languageKey) {
        this.languageKey = languageKey;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggleChecked() {
        checked = !checked;
    }
}
