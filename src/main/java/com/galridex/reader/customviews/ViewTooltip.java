/*
 * Builds a text tooltip step by step, then shows it below an anchor view in a PopupWindow. The
 * options only set fields. show() posts showNow to the anchor's queue. showNow builds a rounded
 * TextView bubble, centres it horizontally on the anchor and shows it as a drop-down. The same
 * popup can then be closed by a tap or by a delayed task, whichever comes first.
 */
package com.galridex.reader.customviews;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small tooltip with a text, shown next to a view in a PopupWindow. Built fluently:
 * on(activity, view), then the options, then show(). The tooltip is shown once the view is laid
 * out and attached; it can hide itself after a delay and when tapped.
 */
public class ViewTooltip {

    /**
     * Where the tooltip is placed relative to its view.
     */
    public enum Position {
        /**
         * The only position; showNow shows the popup only for this value.
         */
        BOTTOM
    }

    private final Activity mActivity;
    private final View mAnchor;
    /**
     * Off by default; a tooltip then stays until tapped (if clickToHide) or dismissed with its
     * window.
     */
    private boolean mAutoHide = false;
    /**
     * Milliseconds; read only when mAutoHide is true.
     */
    private long mDurationMs = 0;
    private int mColor = Color.DKGRAY;
    private int mCornerRadius = 0;
    private boolean mClickToHide = false;
    private Position mPosition = Position.BOTTOM;
    /**
     * Never null, because text() maps null to an empty string.
     */
    private String mText = "";

    /**
     * Private; instances come from on().
     */
    private ViewTooltip(Activity activity, View anchor) {
        mActivity = activity;
        mAnchor = anchor;
    }

    public static ViewTooltip on(Activity activity, View view) {
        return new ViewTooltip(activity, view);
    }

    public ViewTooltip autoHide(boolean autoHide, long durationMs) {
        mAutoHide = autoHide;
        mDurationMs = durationMs;
        return this;
    }

    public ViewTooltip color(int color) {
        mColor = color;
        return this;
    }

    /**
     * @param cornerRadius corner radius of the bubble in pixels
     */
    public ViewTooltip corner(int cornerRadius) {
        mCornerRadius = cornerRadius;
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        mClickToHide = clickToHide;
        return this;
    }

    public ViewTooltip position(Position position) {
        mPosition = position;
        return this;
    }

    public ViewTooltip text(String text) {
        mText = text == null ? "" : text;
        return this;
    }

    public void show() {
        // With no activity or anchor, nothing is posted and nothing is shown.
        if (mActivity == null || mAnchor == null) {
            return;
        }
        mAnchor.post(new Runnable() {
            @Override
            public void run() {
                showNow();
            }
        });
    }

    private void showNow() {
        // Showing a popup needs the anchor's window token. Without it, or while the activity is
        // finishing, the tooltip is dropped and never retried.
        if (mActivity.isFinishing() || mAnchor.getWindowToken() == null) {
            return;
        }
        // 10 dp, so at density 2 the padding is 20 px at the sides and 10 px at top and bottom.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                mActivity.getResources().getDisplayMetrics());

        TextView textView = new TextView(mActivity);
        textView.setText(mText);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(mColor);
        background.setCornerRadius(mCornerRadius);
        textView.setBackground(background);

        final PopupWindow popupWindow = new PopupWindow(textView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mClickToHide) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
        }

        // Centred under the view.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Example: an anchor 200 px wide and a bubble 120 px wide give 40. A bubble wider than the
        // anchor gives a negative offset and extends to the left.
        int xOffset = (mAnchor.getWidth() - textView.getMeasuredWidth()) / 2;
        if (mPosition == Position.BOTTOM) {
            popupWindow.showAsDropDown(mAnchor, xOffset, 0);
        }

        // The delay counts from when the popup is shown; a duration of 0 dismisses it on the next
        // pass of the message queue.
        if (mAutoHide) {
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A tap may already have dismissed the popup, so it is checked before
                    // dismissing again.
                    if (popupWindow.isShowing() && !mActivity.isFinishing()) {
                        popupWindow.dismiss();
                    }
                }
            }, mDurationMs);
        }
    }
}
