/*
 * Stand-in for achartengine's XYMultipleSeriesRenderer: axes, labels and bar settings of an XY
 * chart on top of the chart-wide settings. Axis limits left unset follow the data.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
    /**
     * Only HORIZONTAL is defined in this stub; achartengine's enum also has VERTICAL for rotated
     * charts.
     */
    public enum Orientation {
        HORIZONTAL
    }

    private Orientation mOrientation = Orientation.HORIZONTAL;
    private String mXTitle = "";
    private String mYTitle = "";
    private float mAxisTitleTextSize = 12;
    private int mXLabels = 5;
    private int mYLabels = 5;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
    private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    private float mYLabelsPadding;
    /**
     * This stub has no Y-axis minimum, only the X-axis limits and the Y-axis maximum, while
     * achartengine also offers setYAxisMin.
     */
    private double mXAxisMin = Double.NaN;
    private double mXAxisMax = Double.NaN;
    private double mYAxisMax = Double.NaN;
    private double mBarSpacing;
    private int mMarginsColor = Color.TRANSPARENT;
    private final Map<Double, String> mXTextLabels = new TreeMap<>();
    private boolean mPanXEnabled = true;
    private boolean mPanYEnabled = true;
    private boolean mZoomXEnabled = true;
    private boolean mZoomYEnabled = true;

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public void setXTitle(String title) {
        mXTitle = title;
    }

    public String getXTitle() {
        return mXTitle;
    }

    public void setYTitle(String title) {
        mYTitle = title;
    }

    public String getYTitle() {
        return mYTitle;
    }

    public void setAxisTitleTextSize(float textSize) {
        mAxisTitleTextSize = textSize;
    }

    public float getAxisTitleTextSize() {
        return mAxisTitleTextSize;
    }

    /**
     * The number of numeric x labels; 0 leaves only the text labels.
     */
    public void setXLabels(int count) {
        mXLabels = count;
    }

    public int getXLabels() {
        return mXLabels;
    }

    public void setYLabels(int count) {
        mYLabels = count;
    }

    public int getYLabels() {
        return mYLabels;
    }

    public void setXLabelsAlign(Paint.Align align) {
        mXLabelsAlign = align;
    }

    public Paint.Align getXLabelsAlign() {
        return mXLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return mYLabelsAlign;
    }

    public void setYLabelsPadding(float padding) {
        mYLabelsPadding = padding;
    }

    public float getYLabelsPadding() {
        return mYLabelsPadding;
    }

    public void setXAxisMin(double min) {
        mXAxisMin = min;
    }

    public double getXAxisMin() {
        return mXAxisMin;
    }

    public void setXAxisMax(double max) {
        mXAxisMax = max;
    }

    public double getXAxisMax() {
        return mXAxisMax;
    }

    public void setYAxisMax(double max) {
        mYAxisMax = max;
    }

    public double getYAxisMax() {
        return mYAxisMax;
    }

    /**
     * The gap between bar groups as a fraction of a bar group's width.
     */
    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }

    public double getBarSpacing() {
        return mBarSpacing;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return mXTextLabels;
    }

    /**
     * This stub stores the pan and zoom flags but has no getters for them, unlike achartengine,
     * which reads them back through isPanXEnabled, isPanYEnabled, isZoomXEnabled and
     * isZoomYEnabled.
     */
    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        mPanXEnabled = enabledX;
        mPanYEnabled = enabledY;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        mZoomXEnabled = enabledX;
        mZoomYEnabled = enabledY;
    }
}
