/*
 * Stand-in for achartengine's BarChart: one bar per point from the x axis up to the value, the
 * series of one x value side by side.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.List;

public class BarChart extends XYChart {
    public enum Type {
        DEFAULT
    }

    protected Type mType;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer);
        mType = type;
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points, SimpleSeriesRenderer seriesRenderer,
                           float yAxisValue, int seriesIndex, int startIndex) {
        int seriesNr = mDataset.getSeriesCount();
        int length = points.size();
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.FILL);
        float halfDiffX = getHalfDiffX(points, length, seriesNr);
        for (int i = 0; i < length; i += 2) {
            drawBar(canvas, points.get(i), yAxisValue, points.get(i), points.get(i + 1), halfDiffX, seriesNr, seriesIndex, paint);
        }
    }

    /**
     * Half the width of one bar: the distance between neighbouring x values (one x unit when there
     * is a single point) less the bar spacing, shared by the series.
     */
    protected float getHalfDiffX(List<Float> points, int length, int seriesNr) {
        float step = mScaleX;
        if (length > 2) {
            step = (points.get(length - 2) - points.get(0)) / (length / 2 - 1);
        }
        if (step <= 0) {
            step = mScaleX;
        }
        float groupWidth = (float) (step / (1 + mRenderer.getBarSpacing()));
        return groupWidth / (2 * Math.max(1, seriesNr));
    }

    protected void drawBar(Canvas canvas, float xMin, float yMin, float xMax, float yMax, float halfDiffX,
                           int seriesNr, int seriesIndex, Paint paint) {
        float start = xMin - halfDiffX * seriesNr + 2 * halfDiffX * seriesIndex;
        float end = xMax - halfDiffX * seriesNr + 2 * halfDiffX * (seriesIndex + 1);
        canvas.drawRect(start, Math.min(yMin, yMax), end, Math.max(yMin, yMax), paint);
    }
}
