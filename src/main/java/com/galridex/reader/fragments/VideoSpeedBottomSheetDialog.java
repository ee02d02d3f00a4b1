/*
 * Shows a bottom sheet with five fixed playback speeds, 0.75, 1, 1.25, 1.5 and 2, and puts a tick
 * beside the one equal to currentSpeed. Tapping a speed label passes that speed to the listener
 * and closes the sheet, and every dismissal calls restUiFlags when a listener is set.
 * updateCurrentSpeed must be called before the view is created, because the tick is chosen only in
 * onCreateView. A layout listener forces the sheet fully open.
 */
package com.galridex.reader.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ziaias.courses.R;

public class VideoSpeedBottomSheetDialog extends BottomSheetDialogFragment {

    private PlayerSettingListener mListener;
    /**
     * Defaults to 1, so 1x is ticked when updateCurrentSpeed was never called.
     */
    private float currentSpeed=1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unlike the click handlers, dismissal tolerates a missing listener.
        if(mListener!=null)
        mListener.restUiFlags();
        super.onDismiss(dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.video_speed_bottom_sheet,container,false);
        TextView speedText75 =view.findViewById(R.id.speed0);
        TextView speedText1 =view.findViewById(R.id.speed1);
        TextView speedText125 =view.findViewById(R.id.speed2);
        TextView speedText15 =view.findViewById(R.id.speed3);
        TextView speedText2 =view.findViewById(R.id.speed4);

        ImageView speedIcon0=view.findViewById(R.id.speed_icon0);
        ImageView speedIcon1=view.findViewById(R.id.speed_icon1);
        ImageView speedIcon2=view.findViewById(R.id.speed_icon2);
        ImageView speedIcon3=view.findViewById(R.id.speed_icon3);
        ImageView speedIcon4=view.findViewById(R.id.speed_icon4);

        // Exact float comparison: the five values are exact in binary, so passing one of these
        // literals matches, while a speed such as 1.1 ticks no entry.
        if(currentSpeed==0.75f)
            speedIcon0.setImageResource(R.drawable.ic_right_gray);
        else if(currentSpeed==1f)
            speedIcon1.setImageResource(R.drawable.ic_right_gray);
        else if(currentSpeed==1.25f)
            speedIcon2.setImageResource(R.drawable.ic_right_gray);
        else if(currentSpeed==1.5f)
            speedIcon3.setImageResource(R.drawable.ic_right_gray);
        else if(currentSpeed==2f)
            speedIcon4.setImageResource(R.drawable.ic_right_gray);


        // Each of the five labels is bound to one fixed speed, and the listener is called before
        // the sheet is dismissed.
        speedText75.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.changePlayBackSpeed(0.75f);
                dismiss();
            }
        });

        speedText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.changePlayBackSpeed(1f);
                dismiss();
            }
        });

        speedText125.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.changePlayBackSpeed(1.25f);
                dismiss();
            }
        });

        speedText15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.changePlayBackSpeed(1.5f);
                dismiss();
            }
        });

        speedText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.changePlayBackSpeed(2f);
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Same as the quality sheet: on each layout pass the sheet is fully
                        // expanded, with a peek height of 0 so the collapsed state shows nothing.
                        BottomSheetBehavior bottomSheetBehavior =
                                BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet));
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        bottomSheetBehavior.setPeekHeight(0);
                    }
                });
    }

    /**
     * Only takes effect for a view created afterwards; an already shown sheet keeps its old tick.
     */
    public void updateCurrentSpeed(float speed) {
        currentSpeed=speed;
    }

    public void setListener(PlayerSettingListener listener) {
        mListener=listener;
    }

    /**
     * The host implements this to apply the chosen speed and to reset its own UI when the sheet
     * closes.
     */
    public interface PlayerSettingListener {
        void changePlayBackSpeed(float speed);
        void restUiFlags();
    }
}
