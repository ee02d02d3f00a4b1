/*
 * Stand-in for achartengine's PieChart: one slice per category, coloured by the series renderers
 * in order, starting at the renderer's start angle, with a legend below.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends AbstractChart {
    private final CategorySeries mDataset;
    private final DefaultRenderer mRenderer;

    public PieChart(CategorySeries dataset, DefaultRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(mRenderer.isAntialiasing());
        paint.setTypeface(mRenderer.getTextTypeface());
        paint.setStyle(Paint.Style.FILL);
        if (mRenderer.isApplyBackgroundColor()) {
            paint.setColor(mRenderer.getBackgroundColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        int[] margins = mRenderer.getMargins();
        int legendHeight = mRenderer.getLegendHeight();
        float titleHeight = drawTitle(canvas, mRenderer, x, y, width, paint);
        float left = x + margins[1];
        float top = y + Math.max(margins[0], titleHeight);
        float right = x + width - margins[3];
        float bottom = y + height - margins[2] - legendHeight;
        int rendererCount = mRenderer.getSeriesRendererCount();
        if (right <= left || bottom <= top || rendererCount == 0) {
            return;
        }

        double total = 0;
        for (int i = 0; i < mDataset.getItemCount(); i++) {
            total += mDataset.getValue(i);
        }
        float radius = Math.min(right - left, bottom - top) / 2;
        float centerX = (left + right) / 2;
        float centerY = (top + bottom) / 2;
        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        List<String> titles = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        float angle = mRenderer.getStartAngle();
        paint.setTextSize(mRenderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < mDataset.getItemCount(); i++) {
            // Colours repeat when there are fewer series renderers than categories, and nothing is
            // drawn when there are none; achartengine takes the renderer at the category's own
            // index, so it needs one renderer per category.
            int color = mRenderer.getSeriesRendererAt(i % rendererCount).getColor();
            titles.add(mDataset.getCategory(i));
            colors.add(color);
            if (total <= 0) {
                continue;
            }
            float sweep = (float) (mDataset.getValue(i) / total * 360);
            paint.setColor(color);
            canvas.drawArc(oval, angle, sweep, true, paint);
            double middle = Math.toRadians(angle + sweep / 2);
            paint.setColor(mRenderer.getLabelsColor());
            if (mRenderer.isDisplayValues() && mDataset.getValue(i) > 0) {
                canvas.drawText(getLabel(mDataset.getValue(i)), centerX + (float) Math.cos(middle) * radius * 0.6f,
                        centerY + (float) Math.sin(middle) * radius * 0.6f, paint);
            }
            if (mRenderer.isShowLabels() && mDataset.getValue(i) > 0) {
                canvas.drawText(mDataset.getCategory(i).trim(), centerX + (float) Math.cos(middle) * radius * 1.15f,
                        centerY + (float) Math.sin(middle) * radius * 1.15f, paint);
            }
            angle += sweep;
        }
        // The legend is always drawn, because this stub's renderer has no setting to hide it,
        // unlike achartengine's setShowLegend.
        drawLegend(canvas, mRenderer, titles, colors, left, y + height - legendHeight, x + width, paint);
    }
}
