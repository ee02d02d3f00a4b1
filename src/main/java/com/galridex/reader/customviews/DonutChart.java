package com.galridex.reader.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A donut of an assessment result: from the top, clockwise, the correct share in green, then the
 * incorrect share in red; the rest of the ring (skipped) is grey.
 */
public class DonutChart extends View {

    private static final int COLOR_CORRECT = 0xff009688;
    private static final int COLOR_INCORRECT = 0xfffa5c6c;
    private static final int COLOR_REST = 0xffd6d6d6;

    private int mCorrectAngle = 0;
    private int mIncorrectAngle = 0;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    public DonutChart(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public DonutChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * @param correctAngle   degrees of the ring for correct answers
     * @param incorrectAngle degrees of the ring for incorrect answers, drawn after the correct ones
     */
    public void setDonutChartIndexes(int correctAngle, int incorrectAngle) {
        mCorrectAngle = Math.max(0, Math.min(360, correctAngle));
        mIncorrectAngle = Math.max(0, Math.min(360 - mCorrectAngle, incorrectAngle));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float strokeWidth = size / 5f;
        if (size <= strokeWidth) {
            return;
        }
        mPaint.setStrokeWidth(strokeWidth);
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        float inset = strokeWidth / 2f;
        mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        float start = -90;
        mPaint.setColor(COLOR_CORRECT);
        canvas.drawArc(mBounds, start, mCorrectAngle, false, mPaint);
        start += mCorrectAngle;
        mPaint.setColor(COLOR_INCORRECT);
        canvas.drawArc(mBounds, start, mIncorrectAngle, false, mPaint);
        start += mIncorrectAngle;
        mPaint.setColor(COLOR_REST);
        canvas.drawArc(mBounds, start, 360 - mCorrectAngle - mIncorrectAngle, false, mPaint);
    }
}
