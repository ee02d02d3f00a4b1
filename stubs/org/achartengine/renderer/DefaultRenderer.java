/*
 * Stand-in for achartengine's DefaultRenderer: the chart-wide settings and the series renderers.
 * The view is not interactive, so the zoom, pan and scroll settings are only held.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<>();
    private String mChartTitle = "";
    private float mChartTitleTextSize = 15;
    private float mLabelsTextSize = 10;
    private int mLabelsColor = Color.LTGRAY;
    private float mLegendTextSize = 12;
    private int mLegendHeight;
    private boolean mFitLegend;
    private boolean mShowLabels = true;
    private boolean mShowGridX;
    private boolean mShowGridY;
    private boolean mDisplayValues;
    private float mStartAngle;
    private int mBackgroundColor = Color.BLACK;
    private boolean mApplyBackgroundColor;
    private int[] mMargins = new int[]{20, 30, 10, 20};
    private boolean mAntialiasing = true;
    private Typeface mTextTypeface = Typeface.DEFAULT;
    private boolean mZoomEnabled = true;
    private boolean mPanEnabled = true;
    private boolean mZoomButtonsVisible;
    private boolean mExternalZoomEnabled;
    private boolean mClickEnabled;
    private boolean mInScroll;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public void setChartTitle(String title) {
        mChartTitle = title;
    }

    public String getChartTitle() {
        return mChartTitle;
    }

    public void setChartTitleTextSize(float textSize) {
        mChartTitleTextSize = textSize;
    }

    public float getChartTitleTextSize() {
        return mChartTitleTextSize;
    }

    public void setLabelsTextSize(float textSize) {
        mLabelsTextSize = textSize;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLegendTextSize(float textSize) {
        mLegendTextSize = textSize;
    }

    public float getLegendTextSize() {
        return mLegendTextSize;
    }

    public void setLegendHeight(int height) {
        mLegendHeight = height;
    }

    /**
     * The legend band height: the set height, or one legend line when none is set or when the
     * legend is made to fit its text.
     */
    public int getLegendHeight() {
        // achartengine returns the set height unchanged, and its charts use a fifth of the chart
        // height when it is 0. Here, 0 or a fitted legend gives at least 1.6 times the legend text
        // size, so a text size of 12 gives a band of 19 pixels.
        int lineHeight = (int) (mLegendTextSize * 1.6f);
        return mLegendHeight <= 0 || mFitLegend ? Math.max(mLegendHeight, lineHeight) : mLegendHeight;
    }

    public void setFitLegend(boolean fit) {
        mFitLegend = fit;
    }

    public void setShowLabels(boolean show) {
        mShowLabels = show;
    }

    public boolean isShowLabels() {
        return mShowLabels;
    }

    public void setShowGrid(boolean show) {
        mShowGridX = show;
        mShowGridY = show;
    }

    public void setShowGridX(boolean show) {
        mShowGridX = show;
    }

    public boolean isShowGridX() {
        return mShowGridX;
    }

    public void setShowGridY(boolean show) {
        mShowGridY = show;
    }

    public boolean isShowGridY() {
        return mShowGridY;
    }

    public void setDisplayValues(boolean display) {
        mDisplayValues = display;
    }

    public boolean isDisplayValues() {
        return mDisplayValues;
    }

    public void setStartAngle(float angle) {
        mStartAngle = angle;
    }

    public float getStartAngle() {
        return mStartAngle;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    /**
     * Margins in the order top, left, bottom, right.
     */
    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int[] getMargins() {
        return mMargins;
    }

    public void setAntialiasing(boolean antialiasing) {
        mAntialiasing = antialiasing;
    }

    public boolean isAntialiasing() {
        return mAntialiasing;
    }

    public void setTextTypeface(String familyName, int style) {
        mTextTypeface = Typeface.create(familyName, style);
    }

    public Typeface getTextTypeface() {
        return mTextTypeface;
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    public void setPanEnabled(boolean enabled) {
        mPanEnabled = enabled;
    }

    public void setZoomButtonsVisible(boolean visible) {
        mZoomButtonsVisible = visible;
    }

    public void setExternalZoomEnabled(boolean enabled) {
        mExternalZoomEnabled = enabled;
    }

    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
    }

    public void setInScroll(boolean inScroll) {
        mInScroll = inScroll;
    }
}
