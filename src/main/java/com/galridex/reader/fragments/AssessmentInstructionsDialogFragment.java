/*
 * Full-screen dialog that shows an assessment's instructions in a WebView before the test begins.
 * The instructions come from the ASSESSMENT_INSTRUCTION argument, with built-in default text when
 * they are empty, and a swipe hint is always placed before them. Closing the dialog with its
 * button starts the player's static countdown timer when the is_timer argument is true. The back
 * key closes the whole activity.
 */
package com.galridex.reader.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.ziaias.courses.R;

public class AssessmentInstructionsDialogFragment extends DialogFragment {

    private String instructionHtml = "";
    private boolean isTimer = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.assessment_instructions_dialog_fragment, container, false);
        // The title bar is removed here, while the dialog is being created.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        getDialog().setCanceledOnTouchOutside(false);
        // Touches outside do nothing, and back finishes the host activity, so the only way into
        // the test is the dialog button.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getActivity().finish();
                    return true;
                }

                return false;
            }
        });


        WebView instructionWebView = (WebView) rootView.findViewById(R.id.assessment_instruction_web_view);
        Button dialogButton = (Button) rootView.findViewById(R.id.assessment_instruction_diaog_button);
        Bundle bundle = getArguments();
        // Arguments must be set; a missing key leaves the empty default, and a missing "is_timer"
        // reads as false.
        if (bundle.containsKey("ASSESSMENT_INSTRUCTION")){
            instructionHtml = bundle.getString("ASSESSMENT_INSTRUCTION");
        }
        isTimer = bundle.getBoolean("is_timer");
        // Only an empty string is replaced by the four default rules.
        if (instructionHtml != null && instructionHtml.isEmpty()) {
            instructionHtml = "<div><b>1.</b>Do not use calculators, log tables, dictionaries, or any printed or online reference material while taking this test. <br/><b>2.</b>You may use rough paper for this test.<br/><b>3.</b> To maximize the usefulness of this test it is strongly advised that you complete it in one sitting.<br/><b>4.</b>Click the Start button once you are ready! </div>";
        }
        // The swipe hint, with an image from the app's assets, is always placed above the
        // instructions.
        instructionHtml = "<div><center><img src=\"file:///android_asset/swipe.gif\"></br><b>Swipe Left for Next question.</b></center></div>" +instructionHtml;

        WebSettings settings = instructionWebView.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setLoadsImagesAutomatically(true);

        instructionWebView.setLongClickable(false);
        // The HTML is loaded with the API host as its base URL, so relative links and images
        // resolve against that host.
        instructionWebView.loadDataWithBaseURL("https://learn.readerhost.example/readerapi/", instructionHtml, "text/html", "UTF-8", null);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // The timer starts only after the dialog is dismissed, so time spent reading
                // instructions is not counted.
                if (isTimer)
                    AssessmentPlayerActivity2.countDownTimer.start();
            }
        });

        return (rootView);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            // Makes the dialog window fill the screen in both width and height once the dialog is
            // started.
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

}
