/*
 * Stand-in for achartengine's XYChart: lays out the axes, labels, grid and legend, turns each
 * series into flat screen (x, y) pairs and hands them to drawSeries.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class XYChart extends AbstractChart {
    protected XYMultipleSeriesDataset mDataset;
    protected XYMultipleSeriesRenderer mRenderer;
    /**
     * Pixels per x unit of the last layout.
     */
    protected float mScaleX;

    public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public abstract void drawSeries(Canvas canvas, Paint paint, List<Float> points, SimpleSeriesRenderer seriesRenderer,
                                    float yAxisValue, int seriesIndex, int startIndex);

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(mRenderer.isAntialiasing());
        paint.setTypeface(mRenderer.getTextTypeface());
        paint.setStyle(Paint.Style.FILL);
        int[] margins = mRenderer.getMargins();
        int legendHeight = mRenderer.getLegendHeight();
        if (mRenderer.getMarginsColor() != Color.TRANSPARENT) {
            paint.setColor(mRenderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        float titleHeight = drawTitle(canvas, mRenderer, x, y, width, paint);
        float left = x + margins[1];
        float top = y + Math.max(margins[0], titleHeight);
        float right = x + width - margins[3];
        float bottom = y + height - margins[2] - legendHeight;
        if (right <= left || bottom <= top) {
            return;
        }
        if (mRenderer.isApplyBackgroundColor()) {
            paint.setColor(mRenderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }

        // Limits left unset follow the data; the y axis always includes 0.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = 0, maxY = -Double.MAX_VALUE;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (!Double.isNaN(mRenderer.getXAxisMin())) minX = mRenderer.getXAxisMin();
        if (!Double.isNaN(mRenderer.getXAxisMax())) maxX = mRenderer.getXAxisMax();
        // No y minimum is read from the renderer, so the bottom of the y axis is the smaller of 0
        // and the lowest y value. In achartengine, the bottom is a y minimum set on the renderer
        // or, failing that, the lowest value in the data.
        if (!Double.isNaN(mRenderer.getYAxisMax())) maxY = mRenderer.getYAxisMax();
        if (minX == Double.MAX_VALUE) minX = 0;
        if (maxX <= minX) maxX = minX + 1;
        if (maxY <= minY) maxY = minY + 1;
        mScaleX = (float) ((right - left) / (maxX - minX));
        float scaleY = (float) ((bottom - top) / (maxY - minY));

        // Axes, y labels and horizontal grid lines.
        paint.setColor(mRenderer.getLabelsColor());
        paint.setStrokeWidth(1);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);
        paint.setTextSize(mRenderer.getLabelsTextSize());
        int yLabels = mRenderer.getYLabels();
        Paint.Align yAlign = mRenderer.getYLabelsAlign();
        float yLabelX = yAlign == Paint.Align.LEFT ? left + mRenderer.getYLabelsPadding() : left - mRenderer.getYLabelsPadding();
        for (int i = 0; i <= yLabels && yLabels > 0; i++) {
            double value = minY + i * (maxY - minY) / yLabels;
            float yPos = bottom - (float) ((value - minY) * scaleY);
            paint.setTextAlign(yAlign);
            canvas.drawText(getLabel(value), yLabelX, yPos + mRenderer.getLabelsTextSize() / 3, paint);
            if (mRenderer.isShowGridY()) {
                canvas.drawLine(left, yPos, right, yPos, paint);
            }
        }

        // Numeric x labels, then the text labels, and vertical grid lines.
        paint.setTextAlign(mRenderer.getXLabelsAlign());
        float xLabelY = bottom + mRenderer.getLabelsTextSize() * 1.2f;
        int xLabels = mRenderer.getXLabels();
        for (int i = 0; i <= xLabels && xLabels > 0; i++) {
            double value = minX + i * (maxX - minX) / xLabels;
            float xPos = left + (float) ((value - minX) * mScaleX);
            canvas.drawText(getLabel(value), xPos, xLabelY, paint);
            if (mRenderer.isShowGridX()) {
                canvas.drawLine(xPos, top, xPos, bottom, paint);
            }
        }
        for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
            if (label.getKey() < minX || label.getKey() > maxX) {
                continue;
            }
            float xPos = left + (float) ((label.getKey() - minX) * mScaleX);
            canvas.drawText(label.getValue(), xPos, xLabelY, paint);
            if (mRenderer.isShowGridX()) {
                canvas.drawLine(xPos, top, xPos, bottom, paint);
            }
        }

        // Axis titles.
        paint.setTextSize(mRenderer.getAxisTitleTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        if (mRenderer.getXTitle().length() > 0) {
            canvas.drawText(mRenderer.getXTitle(), (left + right) / 2, xLabelY + mRenderer.getAxisTitleTextSize() * 1.2f, paint);
        }
        if (mRenderer.getYTitle().length() > 0) {
            canvas.save();
            canvas.rotate(-90, x + mRenderer.getAxisTitleTextSize(), (top + bottom) / 2);
            canvas.drawText(mRenderer.getYTitle(), x + mRenderer.getAxisTitleTextSize(), (top + bottom) / 2, paint);
            canvas.restore();
        }

        // The series, their values and the legend.
        float yAxisValue = bottom - (float) ((Math.min(Math.max(0, minY), maxY) - minY) * scaleY);
        List<String> titles = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
        for (int s = 0; s < count; s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            SimpleSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(s);
            titles.add(series.getTitle());
            colors.add(seriesRenderer.getColor());
            List<Float> points = new ArrayList<>();
            for (int i = 0; i < series.getItemCount(); i++) {
                points.add(left + (float) ((series.getX(i) - minX) * mScaleX));
                points.add(bottom - (float) ((series.getY(i) - minY) * scaleY));
            }
            if (points.isEmpty()) {
                continue;
            }
            paint.setPathEffect(null);
            drawSeries(canvas, paint, points, seriesRenderer, yAxisValue, s, 0);
            paint.setPathEffect(null);
            if (seriesRenderer.isDisplayChartValues()) {
                drawChartValues(canvas, paint, series, points, seriesRenderer);
            }
        }
        // The legend is always drawn here, with no setting to hide it, unlike achartengine's
        // setShowLegend.
        drawLegend(canvas, mRenderer, titles, colors, x + margins[1], y + height - legendHeight, x + width, paint);
    }

    private void drawChartValues(Canvas canvas, Paint paint, XYSeries series, List<Float> points,
                                 SimpleSeriesRenderer seriesRenderer) {
        float spacing = 5;
        Paint.Align align = Paint.Align.CENTER;
        if (seriesRenderer instanceof XYSeriesRenderer) {
            spacing = ((XYSeriesRenderer) seriesRenderer).getChartValuesSpacing();
            align = ((XYSeriesRenderer) seriesRenderer).getChartValuesTextAlign();
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(seriesRenderer.getColor());
        paint.setTextSize(seriesRenderer.getChartValuesTextSize());
        paint.setTextAlign(align);
        for (int i = 0; i < series.getItemCount(); i++) {
            canvas.drawText(getLabel(series.getY(i)), points.get(2 * i), points.get(2 * i + 1) - spacing, paint);
        }
    }
}
