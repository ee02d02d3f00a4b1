package com.galridex.reader.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Player view for VideoPlayerActivity2: a black content area, an overlay frame (used for ad
 * views) and the PlayerControlView on top. A tap shows or hides the controls. The children are
 * built in code.
 */
public class SimpleExoPlayerView2 extends FrameLayout {

    private final FrameLayout mOverlayFrameLayout;
    private final PlayerControlView mController;

    public SimpleExoPlayerView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);

        FrameLayout contentFrame = new FrameLayout(context);
        contentFrame.setBackgroundColor(Color.BLACK);
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mOverlayFrameLayout = new FrameLayout(context);
        addView(mOverlayFrameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mController = new PlayerControlView(context);
        addView(mController, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(SimpleExoPlayer player) {
        mController.setPlayer(player);
    }

    public void setPlayerEventsListener(PlayerControlView.PlayerEventsListener listener, boolean isPortrait,
                                        boolean isDownloaded, String title, boolean isAudio) {
        mController.setPlayerEventsListener(listener, isPortrait, isDownloaded, title, isAudio);
    }

    public void showHideTitleView(boolean show) {
        mController.showHideTitleView(show);
    }

    public void disableFullScreenButton() {
        mController.disableFullScreenButton();
    }

    /**
     * The frame above the video where extra views (such as ad overlays) are added.
     */
    public FrameLayout getOverlayFrameLayout() {
        return mOverlayFrameLayout;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mController.dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            return performClick();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Shows the controls when hidden and hides them when shown.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        mController.setVisibility(mController.getVisibility() == VISIBLE ? GONE : VISIBLE);
        return true;
    }
}
