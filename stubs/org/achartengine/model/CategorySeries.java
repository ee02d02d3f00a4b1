/*
 * Stand-in for achartengine's CategorySeries: named values of a pie chart, in the order added.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike achartengine's CategorySeries, this stub has no remove or clear method.
 */
public class CategorySeries {
    private final String mTitle;
    private final List<String> mCategories = new ArrayList<>();
    private final List<Double> mValues = new ArrayList<>();

    public CategorySeries(String title) {
        mTitle = title;
    }

    public void add(String category, double value) {
        mCategories.add(category);
        mValues.add(value);
    }

    public String getTitle() {
        return mTitle;
    }

    public int getItemCount() {
        return mValues.size();
    }

    public String getCategory(int index) {
        return mCategories.get(index);
    }

    public double getValue(int index) {
        return mValues.get(index);
    }
}
