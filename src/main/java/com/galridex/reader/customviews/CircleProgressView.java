package com.galridex.reader.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress view: a rim circle with a bar arc drawn clockwise from the top for
 * value / maxValue of the circle, and a text in the centre. The text is drawn in the unit colour.
 */
public class CircleProgressView extends View {

    private static final long ANIMATION_DURATION_MS = 900;

    private float mMaxValue = 100f;
    private float mValue = 0f;
    private String mText = "";
    private int mTextSize = 36;
    private int mBarColor = 0xff009688;
    private int mRimColor = 0xaa83d0c9;
    private int mUnitColor = 0xff555555;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBounds = new RectF();
    private ValueAnimator mAnimator;

    public CircleProgressView(Context context) {
        super(context);
        setupPaints();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaints();
    }

    /**
     * Applies the current colours and text size to the paints and redraws.
     */
    public void setupPaints() {
        float barWidth = getBarWidth();
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setStrokeWidth(barWidth);
        mBarPaint.setColor(mBarColor);

        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(barWidth);
        mRimPaint.setColor(mRimColor);

        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(mUnitColor);
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    /**
     * Sets the value at once, stopping any running animation.
     */
    public void setValue(float value) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mValue = value;
        invalidate();
    }

    /**
     * Moves the bar from the current value to the new one over a short animation.
     */
    public void setValueAnimated(float value) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mValue, value);
        mAnimator.setDuration(ANIMATION_DURATION_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mValue = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void setBarColor(int color) {
        mBarColor = color;
        mBarPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        mRimColor = color;
        mRimPaint.setColor(color);
        invalidate();
    }

    public void setUnitColor(int color) {
        mUnitColor = color;
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    /**
     * @param textSize the size of the centre text in pixels
     */
    public void setTextSize(int textSize) {
        mTextSize = textSize;
        mTextPaint.setTextSize(textSize);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setupPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getBarWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= barWidth) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        float inset = barWidth / 2f;
        mCircleBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        canvas.drawArc(mCircleBounds, 0, 360, false, mRimPaint);
        float fraction = mMaxValue > 0 ? Math.max(0f, Math.min(1f, mValue / mMaxValue)) : 0f;
        if (fraction > 0) {
            canvas.drawArc(mCircleBounds, -90, 360 * fraction, false, mBarPaint);
        }

        // The text is centred on its baseline, so move it down by half its height.
        float textY = mCircleBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, mCircleBounds.centerX(), textY, mTextPaint);
    }

    /**
     * The bar is a tenth of the smaller side, at least 2 pixels.
     */
    private float getBarWidth() {
        return Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
    }
}
