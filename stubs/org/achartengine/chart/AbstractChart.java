/*
 * Stand-in for achartengine's AbstractChart: a chart that draws itself into a rectangle of a
 * Canvas, with the title and legend helpers its subclasses share.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.renderer.DefaultRenderer;

import java.util.List;

public abstract class AbstractChart {

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    /**
     * Draws the title centred in the top band and returns its height.
     */
    protected float drawTitle(Canvas canvas, DefaultRenderer renderer, int x, int y, int width, Paint paint) {
        String title = renderer.getChartTitle();
        if (title == null || title.length() == 0) {
            return 0;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getChartTitleTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title, x + width / 2f, y + renderer.getChartTitleTextSize(), paint);
        return renderer.getChartTitleTextSize() * 1.3f;
    }

    /**
     * Draws one coloured square and title per entry, left to right, in the band starting at top.
     */
    protected void drawLegend(Canvas canvas, DefaultRenderer renderer, List<String> titles, List<Integer> colors,
                              float left, float top, float right, Paint paint) {
        float size = renderer.getLegendTextSize();
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        float xPos = left;
        float yPos = top + size;
        for (int i = 0; i < titles.size(); i++) {
            String title = titles.get(i) == null ? "" : titles.get(i).trim();
            float itemWidth = size + 6 + paint.measureText(title) + size;
            if (xPos > left && xPos + itemWidth > right) {
                xPos = left;
                yPos += size * 1.4f;
            }
            paint.setColor(colors.get(i));
            canvas.drawRect(xPos, yPos - size * 0.8f, xPos + size * 0.8f, yPos, paint);
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(title, xPos + size + 6, yPos, paint);
            xPos += itemWidth;
        }
    }

    /**
     * Whole numbers without a fraction, others with up to two decimals.
     */
    protected String getLabel(double value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(Math.round(value * 100) / 100.0);
    }
}
