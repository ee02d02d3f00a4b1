/*
 * Stand-in for achartengine's XYSeriesRenderer: line, point and value-label settings of an XY series.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

/**
 * This stub has no settings for shading the area beside a line, which achartengine's
 * XYSeriesRenderer provides through addFillOutsideLine.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private PointStyle mPointStyle;
    private float mPointStrokeWidth = 1;
    private boolean mFillPoints;
    private float mChartValuesSpacing = 5;
    private Paint.Align mChartValuesTextAlign = Paint.Align.CENTER;
    private float mLineWidth = 1;

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    public void setPointStrokeWidth(float width) {
        mPointStrokeWidth = width;
    }

    public float getPointStrokeWidth() {
        return mPointStrokeWidth;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    public boolean isFillPoints() {
        return mFillPoints;
    }

    public void setChartValuesSpacing(float spacing) {
        mChartValuesSpacing = spacing;
    }

    public float getChartValuesSpacing() {
        return mChartValuesSpacing;
    }

    public void setChartValuesTextAlign(Paint.Align align) {
        mChartValuesTextAlign = align;
    }

    public Paint.Align getChartValuesTextAlign() {
        return mChartValuesTextAlign;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }
}
