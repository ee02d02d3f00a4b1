/*
 * Builds a result screen for a finished assessment from the AssessmentAnalyticsData passed in the
 * launching intent, showing accuracy, total time, score and a three-slice pie chart of correct,
 * incorrect and skipped counts. The solution button opens solutions at once through
 * LoadAssessmentTask, or, when the IS_SHOW_SOLUTION extra is false, first asks the server through
 * UpdateAssessmentStatus whether results are released. That task reads assessmentId and
 * assessmentTitle, so onCreate must have filled them before the button can act. The counts arrive
 * as strings and go through Integer.parseInt, so a non-numeric count throws NumberFormatException
 * while the screen is being created.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.models.AssessmentAnalyticsData;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentOfflineAnalyticsActivity extends AppCompatActivity {

    private GraphicalView mChart;
    private String correctCount;
    private String IncorrectCount;
    private String skippedCount;
    private String totalTimeTaken;
    private String mScore;
    private String timePerQuestion = "";
    private DefaultRenderer renderer;
    /**
     * Intent extra key under which the caller puts the serialized AssessmentAnalyticsData;
     * onCreate reads its fields straight away, so the extra must be present.
     */
    public static final String ASSESSMENT_ANALYTICS_DATA_KEY = "assessment_analytics_data";

    private AssessmentAnalyticsData assessmentAnalyticsData;

    /**
     * Taken from the IS_SHOW_SOLUTION extra, defaulting to true when absent; true opens solutions
     * directly, false makes the button check with the server first.
     */
    private boolean mIsShowSolution;

    private Toolbar mToolbar;

    private String assessmentId;

    private String assessmentTitle;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_offline_analytics);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mContext = this;


        assessmentAnalyticsData = (AssessmentAnalyticsData) getIntent().getSerializableExtra(ASSESSMENT_ANALYTICS_DATA_KEY);
        mIsShowSolution = getIntent().getBooleanExtra("IS_SHOW_SOLUTION", true);

        correctCount = assessmentAnalyticsData.getCorrectQuestionsCount();
        mScore = assessmentAnalyticsData.getMarksObtained();
        IncorrectCount = assessmentAnalyticsData.getInCorrectQuestionsCount();
        skippedCount = assessmentAnalyticsData.getSkippedQuestionsCount();
        totalTimeTaken = assessmentAnalyticsData.getTotalTimeTakenInSeconds();
        assessmentId = assessmentAnalyticsData.getAssessmentId();
        assessmentTitle = assessmentAnalyticsData.getAssessmentTitle();
        LinearLayout pieChartLayout = (LinearLayout) findViewById(R.id.offline_chart);


         /*
        * Ui Instantiation
        * Accuracy, Total time ,Time/question,Score
        * */
        TextView accuracy = (TextView) findViewById(R.id.offline_analytics_accuracy);
        TextView totalTime = (TextView) findViewById(R.id.offline_analytics_total_time_taken);
        TextView timePerQuestion = (TextView) findViewById(R.id.offline_analytics_time_per_question);
        TextView score = (TextView) findViewById(R.id.offline_analytics_score);
        Button solutionBtn = (Button) findViewById(R.id.asmt_show_offline_solution_button);
        solutionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             // With the flag set, solutions load without a server round trip; otherwise
             // UpdateAssessmentStatus decides, and may still call showSolution from onPostExecute.
             if(mIsShowSolution) {
                 showSolution();
             }else {
                 new UpdateAssessmentStatus().execute();
             }
            }
        });

        // Skipped questions are left out of the accuracy denominator: 6 correct, 2 incorrect and 4
        // skipped give 8, and 6 * 100 / 8 shows "75%" with integer division truncating any
        // fraction.
        int totalAsmtt = Integer.parseInt(correctCount) + Integer.parseInt(IncorrectCount);
        // When nothing was answered the total is 0, so the guard shows "0%" instead of dividing by
        // zero.
        accuracy.setText((totalAsmtt > 0 ? Integer.parseInt(correctCount) * 100 / totalAsmtt : 0) + "%");
        totalTime.setText(totalTimeTaken + " Secs");
        // The this. prefix reaches the String field, which the local TextView of the same name
        // hides inside this method.
        timePerQuestion.setText(this.timePerQuestion + " Mins");
        score.setText(mScore);
       /*
        * Pie Chart creation
        * */
        CategorySeries mSeries = new CategorySeries("pie");

        // Slice order here must match the color order below, because the pie pairs slice i with
        // the i-th series renderer.
        mSeries.add("CORRECT", Integer.parseInt(correctCount));
        mSeries.add("INCORRECT ", Integer.parseInt(IncorrectCount));
        mSeries.add("SKIPPED ", Integer.parseInt(skippedCount));



        int[] colors = {Color.parseColor("#00BFC0"), Color.parseColor("#FF8497"), Color.parseColor("#56ADDB")};
        List<Integer> colorsList = new ArrayList<>();
        for (int col : colors) {
            colorsList.add(col);
        }

         /*
        *  setDisplayValues(true) will show the text on the mChart radian chart
        *  setZoomEnabled(false) will disbale zoom in/out
        * */
        renderer = new DefaultRenderer();
        // One SimpleSeriesRenderer per color, added in the same order as the three slices, so each
        // slice takes the matching color.
        for (int i = 0; i < colorsList.size(); i++) {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(colorsList.get(i));
            r.setDisplayBoundingPoints(false);
            r.setDisplayChartValues(false);
            r.setChartValuesTextSize(18);
            r.setStroke(BasicStroke.SOLID);
            renderer.addSeriesRenderer(r);
        }
        renderer.setZoomEnabled(false);
        renderer.setPanEnabled(false);
        renderer.setZoomButtonsVisible(false);
        renderer.setApplyBackgroundColor(false);
        renderer.setBackgroundColor(Color.WHITE);
        renderer.setChartTitle("Result");
        renderer.setLabelsColor(Color.BLACK);
        renderer.setMargins(new int[]{20, 100, 20, 15});
        renderer.setLabelsTextSize(20);
        renderer.setChartTitleTextSize(30);
        renderer.setShowLabels(false);
        renderer.setLegendTextSize(25);
        renderer.setDisplayValues(true);
        renderer.setStartAngle(90);
        // ChartFactory builds the pie view from the series and renderer; it only shows once added
        // to the offline_chart layout.
        mChart = ChartFactory.getPieChartView(this, mSeries, renderer);
        mChart.repaint();
        pieChartLayout.addView(mChart);
        // Records the screen opening as a LEVEL_START event named by its item name.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Assessment Offline Report Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the toolbar carries only the up arrow handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar up arrow behaves like the back button and closes this screen.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSolution() {
      LoadAssessmentTask loadAssessmentTask = new LoadAssessmentTask(mContext,assessmentTitle,assessmentId,true,"");
       // Running on the thread pool keeps the load from queueing behind other AsyncTasks on the
       // default serial executor.
       loadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Returns "true" or "false" from the server's galridex:showResult flag, or null when the
     * request, status or JSON does not yield that flag.
     */
    private class UpdateAssessmentStatus extends AsyncTask<Void,Void,String> {
        ProgressDialog progressDialog;
        /**
         * Starts as a placeholder so doInBackground can still read a status code when doGetRequest
         * throws and response is never reassigned.
         */
        ServiceResponse response =new ServiceResponse("", Utility.NULL_STATUS_CODE);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("saveAssessmentAnalyticsDataTask", "Task onPreExecute ");
            // The dialog is built once per task and cannot be cancelled, so the user waits until
            // onPostExecute dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(AssessmentOfflineAnalyticsActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Loading...");
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            // The assessment id goes both into the request path and into the query parameters.
            params.put("assessmentId", assessmentId);

            try {
                response = ApiClient.doGetRequest("/assessments/" + assessmentId + "/info", params);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only an HTTP 200 response is parsed; any other status falls through to null and the
            // generic error toast.
            if(response.getStatusCode() == 200){
                try {
                    JSONObject jObj = new JSONObject(response.getResponse());
                    // getJSONObject throws JSONException when galridex:resource is missing, which
                    // is caught and ends in null.
                    JSONObject resource = jObj.getJSONObject("galridex:resource");
                    // A resource without galridex:showResult also returns null, and that is reported
                    // as a generic error rather than as "not declared".
                    if(resource.has("galridex:showResult")){

                        if(resource.getBoolean("galridex:showResult")){
                            return "true";

                        } else {
                            return "false";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismissed before any toast or solution load so the spinner never outlives the task.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if ("true".equals(s)){
                showSolution();
            }else if ("false".equals(s)){
                String message ;
                // A non-empty static message from AssessmentGridViewAdapter2 takes priority over
                // the built-in text.
                if(AssessmentGridViewAdapter2.mOnSubmitMessage.length()>0)
                    message = AssessmentGridViewAdapter2.mOnSubmitMessage;
                else message="Result is not yet declared by your Institute.";

                Toast.makeText(AssessmentOfflineAnalyticsActivity.this,message,Toast.LENGTH_LONG).show();
            }else {
                // Covers null, meaning network failure, non-200 status, malformed JSON or a
                // missing flag.
                Toast.makeText(AssessmentOfflineAnalyticsActivity.this,getResources().getString(R.string.error_message),Toast.LENGTH_LONG).show();
            }
        }

    }

}
