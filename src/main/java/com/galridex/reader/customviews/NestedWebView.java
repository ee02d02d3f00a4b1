/*
 * Feeds a WebView's vertical touch drags through the nested scrolling protocol. onTouchEvent works
 * on a shifted copy of each event. A down resets the offset and starts a vertical nested scroll.
 * Each move first offers the drag to the parent, then lets the WebView scroll what is left, then
 * offers the parent what the page did not take. An up or cancel stops the nested scroll. mLastY
 * and mNestedOffsetY carry state between events, so a gesture must start with a down. Every
 * NestedScrollingChild call goes to one NestedScrollingChildHelper.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

/**
 * A WebView that takes part in nested scrolling, so a collapsing app bar above it scrolls with the
 * page. Vertical drags are first offered to the nested scrolling parent; what the parent leaves is
 * scrolled by the page, and what the page cannot scroll is offered to the parent again.
 */
public class NestedWebView extends WebView implements NestedScrollingChild {

    /**
     * Assigned only after the WebView constructor returns, so it is still null while that
     * constructor runs; the two enabled methods below guard for this.
     */
    private final NestedScrollingChildHelper mChildHelper;
    /**
     * Reused on every move; index 1 holds how far the view moved vertically in the window during
     * the last dispatch.
     */
    private final int[] mScrollOffset = new int[2];
    private final int[] mScrollConsumed = new int[2];
    /**
     * Y of the previous event, corrected for parent movement; deltaY is measured from it.
     */
    private int mLastY;
    /**
     * Total distance the parent moved this view during the current gesture; events are shifted by
     * it so the page sees steady coordinates.
     */
    private int mNestedOffsetY;

    public NestedWebView(Context context) {
        super(context);
        mChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The shift is applied to a copy so the caller's event is untouched; the copy is recycled
        // before returning.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mNestedOffsetY = 0;
        }
        // Read before the shift, so mLastY and deltaY follow unshifted coordinates while the
        // WebView receives shifted ones.
        int eventY = (int) event.getY();
        event.offsetLocation(0, mNestedOffsetY);
        boolean handled;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastY = eventY;
                handled = super.onTouchEvent(event);
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: mLastY 500 and eventY 480 give deltaY 20. If the parent consumes 15, 5
                // is left for the page. If the page scrolls only 3, the other 2 are offered to the
                // parent as unconsumed.
                int deltaY = mLastY - eventY;
                if (dispatchNestedPreScroll(0, deltaY, mScrollConsumed, mScrollOffset)) {
                    deltaY -= mScrollConsumed[1];
                    event.offsetLocation(0, -mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                }
                mLastY = eventY - mScrollOffset[1];
                int oldScrollY = getScrollY();
                handled = super.onTouchEvent(event);
                int scrolledY = getScrollY() - oldScrollY;
                if (dispatchNestedScroll(0, scrolledY, 0, deltaY - scrolledY, mScrollOffset)) {
                    mNestedOffsetY += mScrollOffset[1];
                    mLastY -= mScrollOffset[1];
                }
                break;
            default:
                handled = super.onTouchEvent(event);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    stopNestedScroll();
                }
                break;
        }
        // Cleared after every event so an offset from this event is never applied to the next one.
        mScrollOffset[0] = 0;
        mScrollOffset[1] = 0;
        event.recycle();
        return handled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // Called by the WebView constructor before the helper exists.
        if (mChildHelper != null) {
            mChildHelper.setNestedScrollingEnabled(enabled);
        }
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        // Reports false until the helper has been created in the constructor.
        return mChildHelper != null && mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        mChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                        int[] offsetInWindow) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
