/*
 * Shows a bottom sheet where the user types an error report and submits it to a
 * ReportErrorListener. A text watcher enables the submit button only while the field has text. A
 * click disables the button and passes the text to the listener, and enableButton lets the caller
 * turn it back on. After the first layout the sheet is fully expanded with zero peek height.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ziaias.courses.R;

public class ReportAbuseBottomSheet extends BottomSheetDialogFragment {

    private EditText mEditText;
    private Button mSubmitButton;
    private ReportErrorListener mListener;

    /**
     * Must be called before the user can submit, because the click handler calls mListener without
     * a null check.
     */
    public void setListener(ReportErrorListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the style is in place before the dialog is built.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_abuse_bottom_sheet, container, false);
        mEditText = view.findViewById(R.id.report_abuse_edit_text);
        mSubmitButton = view.findViewById(R.id.submit_error_button);

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting the last character greys out and disables the button again, so blank
                // text cannot be submitted through it.
                if (mEditText.length() > 0) {
                    mSubmitButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    mSubmitButton.setEnabled(true);
                } else {
                    mSubmitButton.setEnabled(false);
                    mSubmitButton.setTextColor(getResources().getColor(R.color.imgColorGray));
                }
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text only shows an alert toast. Otherwise the button is disabled before
                // the listener runs, so a second tap cannot send the same report again.
                if (mEditText.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.report_error_alert),
                            Toast.LENGTH_SHORT).show();
                } else {
                    mSubmitButton.setTextColor(getResources().getColor(R.color.colorPrimaryLight));
                    mSubmitButton.setEnabled(false);
                    mListener.reportError(mEditText.getText().toString());
                }
            }
        });
        return view;
    }

    /**
     * Restores the enabled look after a submit. It uses mSubmitButton, so it must run after
     * onCreateView has set it.
     */
    public void enableButton() {
        mSubmitButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        mSubmitButton.setEnabled(true);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Once laid out, expand the sheet fully and set its peek height to zero
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes the expansion run only once, not on
                        // every later layout pass.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
                        // design_bottom_sheet is the Material container holding this view, and its
                        // behavior controls the expanded state and peek height.
                        FrameLayout sheet = dialog.findViewById(R.id.design_bottom_sheet);
                        BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        behavior.setPeekHeight(0);
                    }
                });
    }

    public interface ReportErrorListener {
        void reportError(String errorText);
    }
}
