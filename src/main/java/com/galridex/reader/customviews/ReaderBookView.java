package com.galridex.reader.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.galridex.reader.utility.GalridexLogger;

/**
 * The page pager of the book readers. Pages can be pinch-zoomed, and a multi-touch gesture that
 * ends while the pager tracks it can make ViewPager throw IllegalArgumentException
 * ("pointerIndex out of range"); such an event is dropped instead of ending the reader.
 */
public class ReaderBookView extends ViewPager {

    public ReaderBookView(Context context) {
        super(context);
    }

    public ReaderBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            GalridexLogger.error("ReaderBookView", "Touch event dropped: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            GalridexLogger.error("ReaderBookView", "Touch event dropped: " + e.getMessage());
            return false;
        }
    }
}
