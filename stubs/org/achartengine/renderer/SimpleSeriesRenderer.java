/*
 * Stand-in for achartengine's SimpleSeriesRenderer: how one series (or one pie slice) is drawn.
 */
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * Keeps only colour, bounding points, value labels and stroke; achartengine's class also has
 * gradient and legend-visibility settings, which this stub lacks.
 */
public class SimpleSeriesRenderer {
    private int mColor = Color.BLUE;
    private boolean mDisplayBoundingPoints = true;
    private boolean mDisplayChartValues;
    private float mChartValuesTextSize = 10;
    private BasicStroke mStroke = BasicStroke.SOLID;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setDisplayBoundingPoints(boolean display) {
        mDisplayBoundingPoints = display;
    }

    public boolean isDisplayBoundingPoints() {
        return mDisplayBoundingPoints;
    }

    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return mDisplayChartValues;
    }

    public void setChartValuesTextSize(float textSize) {
        mChartValuesTextSize = textSize;
    }

    public float getChartValuesTextSize() {
        return mChartValuesTextSize;
    }

    public void setStroke(BasicStroke stroke) {
        mStroke = stroke;
    }

    public BasicStroke getStroke() {
        return mStroke;
    }
}
