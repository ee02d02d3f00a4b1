/*
 * Shows a bottom sheet for choosing the download quality of one item and hands the choice to a
 * listener set through setListener. onCreateView reads the item id, title, type, preselected
 * quality and a JSON object of per-tier sizes from the fragment arguments, hides tiers that object
 * lacks and shows free space. The download button either asks the listener to start the download
 * or, when free space is known and too small, asks it to show a low-memory alert. The sheet opens
 * fully expanded, cannot be hidden by dragging, and tells the listener to reset its UI when it
 * closes without a download.
 */
package com.galridex.reader.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.reader.utility.DownloadUtils;
import com.ziaias.courses.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadQualityBottomSheet extends BottomSheetDialogFragment {

    private RadioButton mLowQualityRadio;
    private RadioButton mMediumQualityRadio;
    private RadioButton mHighQualityRadio;
    private Button mDownloadButton;
    /**
     * Set by the download button before it calls dismiss, so onDismiss can tell a finished choice
     * from a cancel.
     */
    private boolean mDownloadButtonClicked = false;
    /**
     * Must be set through setListener before the user can press download or close the sheet,
     * because both paths call it without a null check.
     */
    private DownloadQualityListener mListener;
    private CheckBox mDefaultQualityCheckBox;
    private String itemId;
    private String itemTitle;
    private String itemType;
    private TextView mSizeLow;
    private TextView mSizeMedium;
    private TextView mSizeHigh;
    /**
     * Byte sizes read from the QUERY_DATA argument; a tier missing from that data keeps 0.
     */
    private long mLowQualitySize;
    private long mMediumQualitySize;
    private long mHighQualitySize;
    private TextView mAvailableSpace;
    private LinearLayout mLowQualityContainer;
    private LinearLayout mMediumQualityContainer;
    private LinearLayout mHighQualityContainer;
    /**
     * Free bytes read when the view is built; 0 or less means unknown and turns off the space
     * check in the button handler.
     */
    private long mAvailableSpaceInBytes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Callbacks the host supplies; each call carries the item id so one listener can serve many
     * items.
     */
    public interface DownloadQualityListener {
        /**
         * default_quality is the state of the checkbox under the tiers when download is pressed.
         */
        void startDownload(String contentId, String contentTitle, String contentType, String quality, boolean default_quality);

        void showLowMemoryAlert(String contentId);

        /**
         * Called only when the sheet closes without the download button having been pressed.
         */
        void resetUI(String contentId);
    }


    /**
     * Finds all views, wires the click handlers, then fills selection, sizes and free space from
     * the arguments; with null arguments the layout stays as inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mDownloadBottomSheetView = inflater.inflate(R.layout.download_quality_bottom_sheet, container, false);

        mLowQualityRadio = (RadioButton) mDownloadBottomSheetView.findViewById(R.id.radio_low);
        mMediumQualityRadio = (RadioButton) mDownloadBottomSheetView.findViewById(R.id.radio_medium);
        mHighQualityRadio = (RadioButton) mDownloadBottomSheetView.findViewById(R.id.radio_high);
        mSizeLow = (TextView) mDownloadBottomSheetView.findViewById(R.id.size_low);
        mSizeMedium = (TextView) mDownloadBottomSheetView.findViewById(R.id.size_medium);
        mSizeHigh = (TextView) mDownloadBottomSheetView.findViewById(R.id.size_high);
        mAvailableSpace = (TextView) mDownloadBottomSheetView.findViewById(R.id.available_space_text_view);
        mDefaultQualityCheckBox = (CheckBox) mDownloadBottomSheetView.findViewById(R.id.download_setting_checkbox);
        mDownloadButton = (Button) mDownloadBottomSheetView.findViewById(R.id.download_video);
        mLowQualityContainer = (LinearLayout) mDownloadBottomSheetView.findViewById(R.id.quality_low_parent);
        mMediumQualityContainer = (LinearLayout) mDownloadBottomSheetView.findViewById(R.id.quality_medium_parent);
        mHighQualityContainer = (LinearLayout) mDownloadBottomSheetView.findViewById(R.id.quality_high_parent);
        mDownloadButton.setOnClickListener(view -> {
            mDownloadButtonClicked = true;

            // If no tier is checked the size stays 0 and the quality stays an empty string, and
            // that empty quality is still passed to startDownload.
            long mSizeToBeDownloaded = 0;
            String mQualityToBeDownloaded = "";

            if (mLowQualityRadio.isChecked()) {
                mSizeToBeDownloaded = mLowQualitySize;
                mQualityToBeDownloaded = "low";
            } else if (mMediumQualityRadio.isChecked()) {
                mSizeToBeDownloaded = mMediumQualitySize;
                mQualityToBeDownloaded = "medium";
            } else if (mHighQualityRadio.isChecked()) {
                mSizeToBeDownloaded = mHighQualitySize;
                mQualityToBeDownloaded = "high";
            }


            // The check is skipped entirely when free space could not be read.
            if (mAvailableSpaceInBytes > 0) {
                // A download needs 2.2 times its size in free space; for a 500,000,000-byte tier
                // that is 1,100,000,000 bytes, so 1,000,000,000 free bytes trigger the alert
                // instead.
                if (mAvailableSpaceInBytes < (2.2 * mSizeToBeDownloaded)) {
                    mListener.showLowMemoryAlert(itemId);
                } else {
                    mListener.startDownload(itemId, itemTitle, itemType, mQualityToBeDownloaded, mDefaultQualityCheckBox.isChecked());
                }
            } else {
                mListener.startDownload(itemId, itemTitle, itemType, mQualityToBeDownloaded, mDefaultQualityCheckBox.isChecked());
            }


            // The flag is already set, so the onDismiss that follows does not call resetUI.
            dismiss();
        });

        // Each tier's click handler checks its own button and clears the other two, so one tier
        // stays selected after any click.
        mLowQualityRadio.setOnClickListener(view -> {
            mLowQualityRadio.setChecked(true);
            mMediumQualityRadio.setChecked(false);
            mHighQualityRadio.setChecked(false);

        });

        mMediumQualityRadio.setOnClickListener(view -> {
            mLowQualityRadio.setChecked(false);
            mMediumQualityRadio.setChecked(true);
            mHighQualityRadio.setChecked(false);

        });

        mHighQualityRadio.setOnClickListener(view -> {
            mLowQualityRadio.setChecked(false);
            mMediumQualityRadio.setChecked(false);
            mHighQualityRadio.setChecked(true);

        });

        Bundle mArguments = getArguments();
        if (mArguments != null) {
            itemId = mArguments.getString("ITEM_ID");
            itemTitle = mArguments.getString("ITEM_TITLE");
            itemType = mArguments.getString("ITEM_TYPE");

            // Without a QUALITY argument the buttons keep the checked state from the layout.
            if (mArguments.containsKey("QUALITY")) {
                String mQuality = mArguments.getString("QUALITY");
                // Any value other than "medium" or "high" selects low.
                if (mQuality.equals("medium")) {
                    mLowQualityRadio.setChecked(false);
                    mMediumQualityRadio.setChecked(true);
                    mHighQualityRadio.setChecked(false);
                } else if (mQuality.equals("high")) {
                    mLowQualityRadio.setChecked(false);
                    mMediumQualityRadio.setChecked(false);
                    mHighQualityRadio.setChecked(true);
                } else {
                    mLowQualityRadio.setChecked(true);
                    mMediumQualityRadio.setChecked(false);
                    mHighQualityRadio.setChecked(false);
                }
            }

            JSONObject mQueryObject = null;
            try {
                // QUERY_DATA is expected to be a JSON object keyed by tier name, each entry
                // holding a size; a parse error leaves every row as inflated and every size at 0.
                mQueryObject = new JSONObject(mArguments.getString("QUERY_DATA"));
                if (mQueryObject.has("low")) {
                    // optLong gives 0 when the tier has no size field.
                    mLowQualitySize = mQueryObject.getJSONObject("low").optLong("size");

                    String mLowQualitySizeString = DownloadUtils.formatSize(mLowQualitySize);

                    mSizeLow.setText(mLowQualitySizeString);
                    mLowQualityContainer.setVisibility(View.VISIBLE);
                } else {
                    mLowQualityContainer.setVisibility(View.GONE);
                }

                if (mQueryObject.has("medium")) {
                    mMediumQualitySize = mQueryObject.getJSONObject("medium").optLong("size");

                    String mMediumQualitySizeString = DownloadUtils.formatSize(mMediumQualitySize);

                    mSizeMedium.setText(mMediumQualitySizeString);
                    mMediumQualityContainer.setVisibility(View.VISIBLE);
                } else {
                    mMediumQualityContainer.setVisibility(View.GONE);
                }

                if (mQueryObject.has("high")) {
                    mHighQualitySize = mQueryObject.getJSONObject("high").optLong("size");

                    String mHighQualitySizeString = DownloadUtils.formatSize(mHighQualitySize);

                    mSizeHigh.setText(mHighQualitySizeString);
                    mHighQualityContainer.setVisibility(View.VISIBLE);
                } else {
                    mHighQualityContainer.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Both values come from DownloadUtils; the byte count drives the button check and the
            // string only drives the label.
            mAvailableSpaceInBytes = DownloadUtils.getAvailableBytes();
            String mAvailableMemory = DownloadUtils.getAvailableExternalMemorySize();
            // An empty string hides the free-space label instead of showing it blank.
            if (!mAvailableMemory.isEmpty()) {
                mAvailableSpace.setText(getResources().getString(R.string.available_space, mAvailableMemory));
                mAvailableSpace.setVisibility(View.VISIBLE);
            } else {
                mAvailableSpace.setVisibility(View.GONE);
            }
        }

        return mDownloadBottomSheetView;
    }

    /**
     * On every layout pass the enclosing sheet is forced to the expanded state with zero peek
     * height, so it cannot settle halfway.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            //Solves the problem of half expanded BottomSheet
            BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
            if (dialog != null) {
                FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setPeekHeight(0);
            }
        });
    }

    /**
     * Closing the sheet any other way than the download button lets the host undo whatever it
     * showed while waiting for a choice.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (!mDownloadButtonClicked) {
            mListener.resetUI(itemId);
        }
    }

    /**
     * The dialog's window exists by this point, so the tap-outside view can be found here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //disabled touch event listener for view outside the dialog of download quality bottom sheet dialog
        getDialog().getWindow().getDecorView().findViewById(R.id.touch_outside)
                .setOnClickListener(null);

    }

    /**
     * Once shown, the sheet's behavior is made non-hideable so dragging it down cannot hide it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setHideable(false);
            }
        });
        return dialog;
    }

    public void setListener(DownloadQualityListener listener) {
        mListener = listener;
    }
}
