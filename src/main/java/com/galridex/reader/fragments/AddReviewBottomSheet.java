/*
 * Bottom-sheet dialog that collects a star rating and review text and hands them to a
 * caller-supplied PostReviewListener. Posting puts the button into a busy state: it is disabled
 * and a spinner is shown. enableButton undoes this, either when the rating changes or when called
 * from outside. After layout, the sheet is forced fully expanded.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRatingBar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ziaias.courses.R;

public class AddReviewBottomSheet extends BottomSheetDialogFragment {

    private AppCompatRatingBar mRatingBar;
    private AppCompatEditText mEditText;
    private Button mAddPostButton;
    private ProgressBar mButtonProgressBar;
    /**
     * Must be set through setListener before the user taps post; with no listener, taps are
     * ignored.
     */
    private PostReviewListener mListener;

    public void setListener(PostReviewListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is created, for R.style.DialogStyle
        // to apply.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.add_review_bottom_sheet, container,
                false);
        mRatingBar = (AppCompatRatingBar) rootView.findViewById(R.id.add_user_rating_bar);
        mEditText = (AppCompatEditText) rootView.findViewById(R.id.add_review_edit_text);
        mAddPostButton = (Button) rootView.findViewById(R.id.post_review_button);
        mButtonProgressBar = (ProgressBar) rootView.findViewById(R.id.button_progress_bar);
        mButtonProgressBar.setVisibility(View.GONE);
        mAddPostButton.setText(getResources().getString(R.string.post));

        // Any rating change returns the button to its idle, enabled state, so a new post becomes
        // possible after a change.
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                enableButton();
            }
        });

        // Enters the busy state before calling the listener, which blocks a second tap while the
        // post is in progress.
        mAddPostButton.setOnClickListener(view -> {
            if (mListener == null) {
                return;
            }
            mAddPostButton.setTextColor(getResources().getColor(R.color.colorPrimary));
            mAddPostButton.setEnabled(false);
            // The label is replaced by blank spaces so that only the spinner shows in the button.
            mAddPostButton.setText("    ");
            mButtonProgressBar.setVisibility(View.VISIBLE);
            // The float rating is truncated to an int, e.g. 3.5 stars becomes 3.
            mListener.postReview(mEditText.getText().toString(), (int) mRatingBar.getRating());
        });

        return rootView;
    }

    /**
     * Restores the idle look: enabled button, the "post" label and a hidden spinner; public so the
     * listener's owner can call it after a post.
     */
    public void enableButton(){
        mAddPostButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        mAddPostButton.setEnabled(true);
        mAddPostButton.setText(getResources().getString(R.string.post));
        mButtonProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every layout pass of the view; it finds the dialog's design_bottom_sheet frame
        // and forces it to the expanded state.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setPeekHeight(0);
            }
        });
    }

    public interface PostReviewListener {
        void postReview(String review, int rating);
    }
}
