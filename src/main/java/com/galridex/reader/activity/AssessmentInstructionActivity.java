/*
 * Shows the instructions for one assessment in a WebView and starts the assessment when the button
 * is pressed. onCreate reads the assessment id, course, title, index and mode flags from the
 * intent. It then adds a swipe hint image from the app assets in front of the instruction HTML,
 * using default text when the extra is an empty string. The start button builds a
 * LoadAssessmentTask from those saved extras and runs it on the thread pool.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.reader.utility.LoadAssessmentTask;
import com.ziaias.courses.R;

public class AssessmentInstructionActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private LoadAssessmentTask mLoadAssessmentTask;
    private String mAssessmentId;
    private String mCourseId;
    private String mTitle;
    private String mCourseType;
    /**
     * Both flags default to false when the intent does not carry them.
     */
    private boolean isDownloaded, isSolutionMode;
    private String mInstructions;
    private boolean isControlledFlow;
    private String mIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_instruction);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        WebView assessment_instruction_webview = findViewById(R.id.assessment_instruction_web_view);
        TextView dialogButton = findViewById(R.id.assessment_instruction_diaog_button);

        Intent intent = getIntent();
        mAssessmentId = intent.getStringExtra("ITEM_ID");
        mCourseId = intent.getStringExtra("COURSE_ID");
        mTitle = intent.getStringExtra("TITLE");
        mCourseType = intent.getStringExtra("COURSE_TYPE");
        mIndex = intent.getStringExtra("INDEX");

        mInstructions = intent.getStringExtra("ASSESSMENT_INSTRUCTION");
        isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
        isSolutionMode = intent.getBooleanExtra("SOLUTION_MODE", false);
        isControlledFlow = intent.getBooleanExtra("IS_CONTROLLED_FLOW", false);

        // Only an empty string is replaced by the default rules; a null extra skips this branch.
        if (mInstructions != null && mInstructions.isEmpty()) {
            mInstructions = "<div><b>1.</b>Do not use calculators, log tables, dictionaries, or any printed or online reference material while taking this test. <br/><b>2.</b>You may use rough paper for this test.<br/><b>3.</b> To maximize the usefulness of this test it is strongly advised that you complete it in one sitting.<br/><b>4.</b>Click the Start button once you are ready! </div>";
        }

        mInstructions = "<div><center><img src=\"file:///android_asset/swipe.gif\"></br><b>Swipe Left for Next question.</b></center></div>" + mInstructions;

        WebSettings webSettings = assessment_instruction_webview.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);

        // Mixed-content mode only exists from Lollipop on, so older devices keep their default
        // behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setLoadsImagesAutomatically(true);
        assessment_instruction_webview.setLongClickable(false);
        String assessment_url = "https://learn.reader.example/readerapi/";
        // The HTML is passed inline as UTF-8 text; the base URL is the origin against which
        // relative references in it resolve.
        assessment_instruction_webview.loadDataWithBaseURL(assessment_url, mInstructions, "text/html", "UTF-8", null);

        // Each tap builds and runs a new task from the values read in onCreate, so later changes
        // to the intent do not affect it.
        dialogButton.setOnClickListener(view -> {
            mLoadAssessmentTask = new LoadAssessmentTask(AssessmentInstructionActivity.this, mTitle,
                    mAssessmentId, mCourseId, mCourseType, isSolutionMode, isDownloaded, isControlledFlow, mIndex);
            mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
