/*
 * Shows the report screen for one assessment. onCreate reads the title, id, instant-report flag
 * and post-submit message from the launching intent, then starts getAssessmentReport with the id.
 * That task fetches the report JSON in the background. It adds one AssessmentReportEntity to
 * reportsData for each of the "liveReport" and "practiceReport" keys found, and each entity
 * carries the whole response text. On the UI thread the result either sends the user to login,
 * builds the pager and tabs through setUpUI, or shows an error toast; setUpUI reads reportsData,
 * so it must only run after the task has filled it.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.adapters.AssessmentReportPagerAdapter;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AssessmentAnalyticsActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private AssessmentReportPagerAdapter mPagerAdapter;
    private ProgressBar mProgressBar;
    private ViewPager mViewPager;
    private TabLayout tabs;
    /**
     * Filled only by the background task and then handed to the pager adapter in setUpUI; a single
     * run adds at most one live entry and one practice entry.
     */
    private ArrayList<AssessmentReportEntity> reportsData = new ArrayList<>();
    private String mAssessmentTitle = "", mAssessmentId = "";
    private boolean instantReport = false;
    private String postSubmitMessage = "";
    /**
     * Read by setUpUI to decide whether the tab strip stays visible and whether the second page is
     * selected first.
     */
    private boolean isBothReports = false;
    private getAssessmentReport reportTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assessment_report);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mProgressBar = (ProgressBar) findViewById(R.id.assessment_report_progress_bar);
        mViewPager = (ViewPager) findViewById(R.id.report_pager);
        tabs = (TabLayout) findViewById(R.id.tabs);
        // getExtras is used without a null check, so the activity expects to be started with
        // extras; a missing string key comes back as null and a missing boolean as false.
        Bundle bundle = getIntent().getExtras();
        mAssessmentTitle = bundle.getString("ASSESSMENT_TITLE");
        mAssessmentId = bundle.getString("ASSESSMENT_id");
        instantReport = bundle.getBoolean("INSTANT_REPORT");
        postSubmitMessage = bundle.getString("POST_SUBMIT_MESSAGE");
        // The screen shows only the progress bar until onPostExecute calls setUpUI.
        reportTask = new getAssessmentReport();
        reportTask.execute(mAssessmentId);
        // Logs the screen visit as a LEVEL_START event, with the screen name as the item name.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Assessment Report Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }

    /**
     * Runs only after a successful fetch, so reportsData already holds its entries when the
     * adapter is created.
     */
    private void setUpUI() {
        mPagerAdapter = new AssessmentReportPagerAdapter(getSupportFragmentManager(), reportsData, mAssessmentId, mAssessmentTitle);
        mViewPager.setAdapter(mPagerAdapter);
        // Converts 4 dp to pixels for the current display, for example 8 px at a density of 2.0,
        // and uses it as the gap between pages.
        final int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4.0F, getResources()
                        .getDisplayMetrics());
        mViewPager.setPageMargin(pageMargin);
        tabs.setupWithViewPager(mViewPager);
        isBothReports = reportsData.size() > 1;
        // When isBothReports is set, the pager opens on its second page with tabs shown; otherwise
        // the tab strip is removed from the layout.
        if (isBothReports) {
            mViewPager.setCurrentItem(1);
        } else {
            tabs.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a status string to onPostExecute: the server's auth-mismatch text, "true" after a
     * 200 response is parsed, or "false" for any other status or any exception.
     */
    private class getAssessmentReport extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Starts at NULL_STATUS_CODE, so if the request throws, the status check is never
            // passed and "false" is returned.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> keyValue = new HashMap<String, String>();
            keyValue.put("assessmentId", strings[0]);
            try {
                serviceResponse = ApiClient.doGetRequest("v1/assessments/" + strings[0] + "/users", keyValue);
                if (serviceResponse.getStatusCode() == 200) {
                    // A 200 response can carry the plain auth-mismatch text instead of JSON. It is
                    // returned as is so onPostExecute can route to login, since parsing it as JSON
                    // would throw.
                    if (serviceResponse.getResponse().trim().equals("Auth token do not match"))
                        return serviceResponse.getResponse();
                    else {
                        // Parsed only to test which report keys exist; both entities store the
                        // full raw response, not the sub-object.
                        JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                        if (jsonObject.has("liveReport")) {
                            AssessmentReportEntity liveReportEntity = new AssessmentReportEntity();
                            liveReportEntity.setReportData(serviceResponse.getResponse());
                            liveReportEntity.setReportTitle(getResources().getString(R.string.live_test_report));
                            liveReportEntity.setInstantReport(instantReport);
                            liveReportEntity.setPostSubmitMessage(postSubmitMessage);
                            reportsData.add(liveReportEntity);
                        }
                        if (jsonObject.has("practiceReport")) {
                            AssessmentReportEntity practiceReportEntity = new AssessmentReportEntity();
                            practiceReportEntity.setReportData(serviceResponse.getResponse());
                            practiceReportEntity.setReportTitle(getResources().getString(R.string.practice_test_report));
                            practiceReportEntity.setInstantReport(instantReport);
                            practiceReportEntity.setPostSubmitMessage(postSubmitMessage);
                            reportsData.add(practiceReportEntity);
                        }
                        // Also reached when neither key is present, in which case reportsData
                        // stays empty and setUpUI still runs.
                        return "true";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressBar.setVisibility(View.GONE);
            // The auth-mismatch text leads to login, "true" builds the pager, and "false" shows a
            // generic error toast.
            if (s.trim().equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(AssessmentAnalyticsActivity.this);
            } else if (s.equals("true")) {
                setUpUI();
            } else {
                Toast.makeText(AssessmentAnalyticsActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    protected void onDestroy() {
        if (reportTask != null) {
            reportTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no menu items.
        return true;
    }

}
