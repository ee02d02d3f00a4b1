/*
 * Draws achartengine bar charts in which each bar within a series takes its own colour from a
 * fixed four-entry palette, instead of one colour per series. getBarChartView checks that the
 * dataset matches the renderer, then wraps a ColoredBarChart in a GraphicalView for display. The
 * library then calls drawSeries once for each series with that series' screen points.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ColoredBarChart extends BarChart {
    private int[] barChartColors = {0xFF08A3F5, 0xFF0CAB8B, 0xFFFA5C6C, 0xFFCCCCCC};

    public ColoredBarChart(XYMultipleSeriesDataset dataset,
                                            XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer, type);
    }

    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points,
                           SimpleSeriesRenderer seriesRenderer, float yAxisValue, int seriesIndex, int startIndex) {
        int seriesNr = mDataset.getSeriesCount();
        int length = points.size();

        paint.setStyle(Paint.Style.FILL);

        float halfDiffX = getHalfDiffX(points, length, seriesNr);

        // points holds flattened x,y pairs, so the loop steps by two. count is the bar index, and
        // the palette repeats, e.g. the fifth bar (count 4) uses the first colour again.
        for (int i = 0; i < length; i += 2) {
            int count =i / 2;
            paint.setColor(barChartColors[count % barChartColors.length]);
            float xMin = points.get(i);
            // Each bar runs from the axis baseline up to the point's y. x is the same at both
            // ends, and drawBar gives the bar its width from halfDiffX.
            float yMin = yAxisValue;
            float xMax = points.get(i);
            float yMax = points.get(i + 1);

            drawBar(canvas, xMin, yMin, xMax, yMax, halfDiffX, seriesNr, seriesIndex,
                    paint);

        }
    }


    public static GraphicalView getBarChartView(Context context,
                                                XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer,
                                                Type type) {
        checkParameters(dataset, renderer);
        BarChart mBarChart = new ColoredBarChart(
                dataset, renderer, type);
        return new GraphicalView(context,
                mBarChart);
    }

    private static void checkParameters(XYMultipleSeriesDataset dataset,
                                        XYMultipleSeriesRenderer renderer) {
        // Every series needs its own renderer, so, for example, a dataset of 3 series with 2
        // renderers is rejected before any chart is built.
        if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException(
                    "Dataset and renderer should be not null and should have the same number of series");
        }
    }


}
