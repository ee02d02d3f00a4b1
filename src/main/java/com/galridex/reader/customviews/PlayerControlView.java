/*
 * Builds a control overlay for a SimpleExoPlayer in code and wires each button. Play/pause and the
 * media keys change the player's playWhenReady directly. The other buttons call the
 * PlayerEventsListener when one is set and do nothing otherwise. setPlayer registers one inner
 * listener on the player, so the play/pause icon and speed label follow the player's own state
 * changes, not the clicks. The host sets the player and the listener separately, in either order.
 */
package com.galridex.reader.customviews;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Controls drawn over the video: back, title, speed and quality on top; previous, play/pause and
 * next in the middle; the full-screen (orientation) toggle at the bottom. Play/pause acts on the
 * player directly; every other button is passed to the PlayerEventsListener. The children are
 * built in code.
 */
public class PlayerControlView extends FrameLayout {

    /**
     * Actions the hosting screen carries out for the control buttons.
     */
    public interface PlayerEventsListener {
        /**
         * Called by the next button.
         */
        void next();

        void previous();

        /**
         * Called by the full-screen button in every orientation.
         */
        void changeOrientation();

        void showVideoSpeedBottomSheet();

        void showQualityBottomSheet();

        void onBackButtonClick();
    }

    /**
     * One instance for the life of the view, so setPlayer can remove exactly the listener it
     * added.
     */
    private final ComponentListener componentListener = new ComponentListener();
    private ImageButton mBackButton;
    private TextView mTitleView;
    private TextView mSpeedButton;
    private ImageButton mQualityButton;
    private ImageButton mPreviousButton;
    private ImageButton mPlayPauseButton;
    private ImageButton mNextButton;
    private ImageButton mFullScreenButton;

    /**
     * Null until setPlayer and after setPlayer(null); every use checks for null.
     */
    private SimpleExoPlayer mPlayer;
    /**
     * Null until setPlayerEventsListener; clicks before then are ignored.
     */
    private PlayerEventsListener mListener;

    public PlayerControlView(Context context) {
        // Delegates with null attributes, so both constructors build the same children.
        this(context, null);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildViews(context);
    }

    private void buildViews(Context context) {
        setBackgroundColor(0x66000000);
        // Shared 8 dp spacing; at density 2 this is 16 px.
        int padding = dp(8);

        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(padding, padding, padding, padding);

        mBackButton = createButton(context, android.R.drawable.ic_menu_revert);
        topBar.addView(mBackButton);

        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTitleView.setSingleLine(true);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setPadding(padding, 0, padding, 0);
        // Width 0 with weight 1 gives the title whatever space the back, speed and quality buttons
        // leave; a long title is cut with an ellipsis.
        topBar.addView(mTitleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mSpeedButton = new TextView(context);
        mSpeedButton.setTextColor(Color.WHITE);
        mSpeedButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mSpeedButton.setPadding(padding, padding, padding, padding);
        // Shows "1x" until a player is attached and reports its speed.
        mSpeedButton.setText(getSpeedLabel(1f));
        topBar.addView(mSpeedButton);

        mQualityButton = createButton(context, android.R.drawable.ic_menu_preferences);
        topBar.addView(mQualityButton);

        addView(topBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout centerBar = new LinearLayout(context);
        centerBar.setOrientation(LinearLayout.HORIZONTAL);
        centerBar.setGravity(Gravity.CENTER);
        mPreviousButton = createButton(context, android.R.drawable.ic_media_previous);
        mPlayPauseButton = createButton(context, android.R.drawable.ic_media_play);
        mNextButton = createButton(context, android.R.drawable.ic_media_next);
        centerBar.addView(mPreviousButton);
        centerBar.addView(mPlayPauseButton);
        centerBar.addView(mNextButton);
        addView(centerBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mFullScreenButton = createButton(context, android.R.drawable.ic_menu_rotate);
        // END follows the layout direction, so in right-to-left layouts the button sits bottom
        // left.
        LayoutParams fullScreenParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        fullScreenParams.setMargins(padding, padding, padding, padding);
        addView(mFullScreenButton, fullScreenParams);

        // Only the player is changed here; the icon changes when onPlayerStateChanged arrives.
        mPlayPauseButton.setOnClickListener(v -> {
            if (mPlayer != null) {
                mPlayer.setPlayWhenReady(!mPlayer.getPlayWhenReady());
            }
        });
        mBackButton.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onBackButtonClick();
            }
        });
        mSpeedButton.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.showVideoSpeedBottomSheet();
            }
        });
        mQualityButton.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.showQualityBottomSheet();
            }
        });
        mPreviousButton.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.previous();
            }
        });
        mNextButton.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.next();
            }
        });
        mFullScreenButton.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.changeOrientation();
            }
        });
    }

    /**
     * The transparent background removes the default button frame, leaving only the icon and its 8
     * dp padding as the touch area.
     */
    private ImageButton createButton(Context context, int iconRes) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconRes);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        return button;
    }

    /**
     * Converts dp to pixels, rounded; dp(8) at density 1.5 gives 12.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Attaches the controls to a player, or detaches them with null. The play/pause icon and the
     * speed label follow the player's state.
     */
    public void setPlayer(SimpleExoPlayer player) {
        // Passing the same player again would otherwise add the listener a second time.
        if (mPlayer == player) {
            return;
        }
        // Detaches from the old player first, so its events stop updating this view.
        if (mPlayer != null) {
            mPlayer.removeListener(componentListener);
        }
        mPlayer = player;
        if (player != null) {
            player.addListener(componentListener);
            // The label is set at once because onPlaybackParametersChanged reports only later
            // changes.
            mSpeedButton.setText(getSpeedLabel(player.getPlaybackParameters().speed));
        }
        // Also runs for null, which resets the icon to play.
        updatePlayPauseButton();
    }

    /**
     * Sets the listener for the buttons and the item shown. Quality is offered only for online
     * video; downloaded items and audio have a single stream. The full-screen button toggles the
     * orientation the same way in portrait and landscape.
     */
    public void setPlayerEventsListener(PlayerEventsListener listener, boolean isPortrait, boolean isDownloaded,
                                        String title, boolean isAudio) {
        mListener = listener;
        mTitleView.setText(title);
        // GONE frees the quality button's space, so the title widens.
        mQualityButton.setVisibility(isDownloaded || isAudio ? GONE : VISIBLE);
    }

    public void showHideTitleView(boolean show) {
        // INVISIBLE keeps the title's space, so the speed and quality buttons stay in place.
        mTitleView.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public void disableFullScreenButton() {
        mFullScreenButton.setVisibility(GONE);
    }

    /**
     * Handles the media play/pause keys. Returns whether the key was used.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        // Other keys, and every key while no player is attached, return false so the caller can
        // handle them.
        int keyCode = event.getKeyCode();
        if (mPlayer == null || (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            return false;
        }
        // Only the first key-down acts. Key-ups and auto-repeats are still consumed, so holding
        // the key does not toggle playback repeatedly.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                mPlayer.setPlayWhenReady(true);
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                mPlayer.setPlayWhenReady(false);
            } else {
                mPlayer.setPlayWhenReady(!mPlayer.getPlayWhenReady());
            }
        }
        return true;
    }

    private void updatePlayPauseButton() {
        // Based on playWhenReady, not actual playback, so the pause icon also shows while
        // buffering.
        boolean playing = mPlayer != null && mPlayer.getPlayWhenReady();
        mPlayPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    /**
     * "1x", "1.25x", "0.75x" and so on.
     */
    private static String getSpeedLabel(float speed) {
        // String.valueOf gives "1.0" for 1f, trimmed to "1x"; 1.25f gives "1.25x", and 0.5f gives
        // "0.5x".
        String value = String.valueOf(speed);
        if (value.endsWith(".0")) {
            value = value.substring(0, value.length() - 2);
        }
        return value + "x";
    }

    /**
     * Registered on the current player by setPlayer; runs on the player's events and updates this
     * view's widgets.
     */
    private final class ComponentListener implements Player.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Fires when playWhenReady changes, including after the play/pause button and the
            // media keys.
            updatePlayPauseButton();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            // Keeps the label in line with speed changes made elsewhere, such as from the speed
            // bottom sheet.
            mSpeedButton.setText(getSpeedLabel(playbackParameters.speed));
        }

        /**
         * The remaining events do not affect these controls and are ignored.
         */
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onSeekProcessed() {
        }
    }
}
