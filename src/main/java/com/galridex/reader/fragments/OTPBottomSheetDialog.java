/*
 * Bottom sheet that collects a one-time code typed by the user and passes button taps to an
 * OtpListener set by the caller. setListener must be called before either button is tapped,
 * because both click handlers call mListener directly. Once the layout is done, the sheet is
 * forced fully expanded with no peek height. The host reports progress through updateOtpStatus,
 * which shows the status text and hides the spinner, and it can hide the resend button.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ziaias.courses.R;

public class OTPBottomSheetDialog extends BottomSheetDialogFragment {

	private TextView mOtpStatusTextView;
	private EditText mOtpEditText;
	private ProgressBar mOtpProgressBar;
	private Button mResendOtpButton;

	/**
	 * The listener is not kept in arguments or saved state, so a recreated sheet has none until
	 * setListener is called again.
	 */
	private OtpListener mListener;

	/**
	 * The framework needs an empty public constructor to recreate the sheet.
	 */
	public OTPBottomSheetDialog() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.otp_bottom_sheet_dialog, container, false);

		mOtpStatusTextView = rootView.findViewById(R.id.otp_status_textview);
		mOtpEditText = rootView.findViewById(R.id.otp_edittext);
		mOtpProgressBar = rootView.findViewById(R.id.otp_progress_bar);
		mResendOtpButton = rootView.findViewById(R.id.resend_otp_button);
		Button submitOtpButton = rootView.findViewById(R.id.submit_otp_button);

		mResendOtpButton.setOnClickListener(clickedView -> mListener.onResendOtpClicked());

		// The code is trimmed of surrounding whitespace before it is passed on, and an empty field
		// passes an empty string.
		submitOtpButton.setOnClickListener(clickedView -> mListener.onSubmitOtpClicked(mOtpEditText.getText().toString().trim()));

		return rootView;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The listener is never removed, so it runs on every global layout pass and puts the sheet
		// back to expanded each time the layout changes.
		view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			BottomSheetBehavior mBehavior = BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) getDialog()).findViewById(R.id.design_bottom_sheet));
			mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			mBehavior.setPeekHeight(0);
		});
	}

	public void updateOtpStatus(String status) {
		// These views are set in onCreateView, so this method may only be called after the view
		// has been created.
		mOtpStatusTextView.setText(status);
		mOtpStatusTextView.setVisibility(View.VISIBLE);
		mOtpProgressBar.setVisibility(View.GONE);
	}

	public void setListener(OtpListener listener) {
		mListener = listener;
	}

	public void hideResendButton() {
		// Before onCreateView the button is null and the call does nothing; INVISIBLE keeps the
		// button's space in the layout.
		if (mResendOtpButton != null) {
			mResendOtpButton.setVisibility(View.INVISIBLE);
		}
	}

	public interface OtpListener {
		void onResendOtpClicked();
		void onSubmitOtpClicked(String otp);
	}
}
