/*
 * Stand-in for achartengine's LineChart: joins each series' points with a line and marks them.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

public class LineChart extends XYChart {

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    /**
     * Unlike achartengine, which can also fill the area under the line and draws point markers
     * through a separate scatter chart, this stub only strokes the line and draws circle markers
     * itself, and ignores yAxisValue and startIndex.
     */
    @Override
    public void drawSeries(Canvas canvas, Paint paint, List<Float> points, SimpleSeriesRenderer seriesRenderer,
                           float yAxisValue, int seriesIndex, int startIndex) {
        XYSeriesRenderer xyRenderer = seriesRenderer instanceof XYSeriesRenderer ? (XYSeriesRenderer) seriesRenderer : null;
        paint.setColor(seriesRenderer.getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(xyRenderer != null ? xyRenderer.getLineWidth() : 1);
        if (seriesRenderer.getStroke() != null && seriesRenderer.getStroke().getIntervals() != null) {
            paint.setPathEffect(new DashPathEffect(seriesRenderer.getStroke().getIntervals(), 0));
        }
        Path path = new Path();
        path.moveTo(points.get(0), points.get(1));
        for (int i = 2; i < points.size(); i += 2) {
            path.lineTo(points.get(i), points.get(i + 1));
        }
        canvas.drawPath(path, paint);
        paint.setPathEffect(null);

        if (xyRenderer != null && xyRenderer.getPointStyle() == PointStyle.CIRCLE) {
            paint.setStrokeWidth(xyRenderer.getPointStrokeWidth());
            paint.setStyle(xyRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            float radius = Math.max(3, xyRenderer.getPointStrokeWidth());
            for (int i = 0; i < points.size(); i += 2) {
                canvas.drawCircle(points.get(i), points.get(i + 1), radius, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
    }
}
