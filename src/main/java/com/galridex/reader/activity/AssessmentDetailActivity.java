/*
 * Shows the assessments and goals of one chapter in two lists and fetches each goal's completion
 * percentage from the server. onCreate reads the chapter, its assessments and the subject name
 * from the launching intent and builds both lists. It then starts LoadGoalCompleteData, which
 * requests one report per goal off the main thread and refreshes the goal list. Back on the main
 * thread, an auth-token reply sends the user to login instead. When the activity restarts after an
 * assessment whose id is in the static field, it marks that assessment attempted and reloads goal
 * progress. Opening an assessment runs LoadAssessmentTask, which onDestroy cancels together with
 * any open progress dialog.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.adapters.AssessmentGoalsGridViewAdapter2;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentDetailActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    /**
     * Kept so the inner task can use the activity as a Context for its dialog, toast and login
     * redirect.
     */
    private Activity mActivity;

    RecyclerView assessmentGridView;
    RecyclerView goalsGridView;
    private GridLayoutManager mGridLayoutManager;
    AssessmentGridViewAdapter2 mAssessmentGridViewAdapter;
    ArrayList<AssessmentEntity> mCurrentAssessmentList = new ArrayList<>();
    ArrayList<AssessmentGoalsEntity> mGoalsList;
    AssessmentGoalsGridViewAdapter2 mAssessmentGoalsGridViewAdapter;
    private LoadAssessmentTask mLoadAssessmentTask;
    /**
     * Shared by every LoadGoalCompleteData run: onPreExecute reuses it if it is still set,
     * onPostExecute dismisses and clears it, and onDestroy dismisses it.
     */
    private ProgressDialog progressDialog;

    private String mSubjectName;
    private String mChapterName;

    private LoadGoalCompleteData mLoadGoalCompleteData;

    /**
     * Static, so its value is shared by all instances of this activity; a non-empty value is
     * matched against assessment ids in onRestart and reset to "" once matched.
     */
    public static String mRecentlyTakenAssessmentId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        progressDialog = null;
        setContentView(R.layout.activity_assessment_detail);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        Intent intent = getIntent();
        mSubjectName = intent.getStringExtra("SUBJECT_NAME");
        // The chapter extra must be present, because getGoalList is called on it without a null
        // check.
        mCurrentAssessmentList = (ArrayList<AssessmentEntity>) intent.getSerializableExtra("CHAPTER_ASSESSMENTS");

        AssessmentChaptersEntity chapter = (AssessmentChaptersEntity) intent.getSerializableExtra("ASSESSMENT_CHAPTER_ENTITY");
        mGoalsList = chapter.getGoalList();
        mChapterName = chapter.getChapterName();

        // Starting the task before the adapters exist works because onPostExecute is posted to the
        // main thread and cannot run until onCreate has returned.
        mLoadGoalCompleteData = new LoadGoalCompleteData();
        // executeOnExecutor lets this task run in parallel with other AsyncTasks instead of
        // waiting on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mLoadGoalCompleteData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mLoadGoalCompleteData.execute();
        }

        getSupportActionBar().setTitle(mChapterName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        goalsGridView = findViewById(R.id.assessments_goals_gridview);
        assessmentGridView = findViewById(R.id.assessment_detail_gridview);
        goalsGridView.setNestedScrollingEnabled(false);
        assessmentGridView.setNestedScrollingEnabled(false);
        mAssessmentGoalsGridViewAdapter = new AssessmentGoalsGridViewAdapter2(this, mGoalsList);
        goalsGridView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mAssessmentGridViewAdapter = new AssessmentGridViewAdapter2(this, mCurrentAssessmentList);
        // The column count comes from a resource, so it can differ between configurations.
        mGridLayoutManager = new GridLayoutManager(this,
                getResources().getInteger(R.integer.assessment_catagory_columns));
        assessmentGridView.setLayoutManager(mGridLayoutManager);
        goalsGridView.setAdapter(mAssessmentGoalsGridViewAdapter);
        assessmentGridView.setAdapter(mAssessmentGridViewAdapter);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // An id that matches no loaded assessment is left in place rather than cleared.
        if (mRecentlyTakenAssessmentId.length() > 0) {
            boolean shouldUpdate = false;
            for (AssessmentEntity entity : mCurrentAssessmentList) {
                if (mRecentlyTakenAssessmentId.equals(entity.getAssessmentId())) {
                    shouldUpdate = true;
                    entity.setIsAttempted("true");
                    mRecentlyTakenAssessmentId = "";
                    break;
                }
            }
            if (shouldUpdate) {
                mAssessmentGridViewAdapter.updateEntries(mCurrentAssessmentList);
                // Any earlier load is cancelled so two runs do not both write percentages into
                // mGoalsList.
                if (mLoadGoalCompleteData != null) {
                    mLoadGoalCompleteData.cancel(true);
                }
                mLoadGoalCompleteData = new LoadGoalCompleteData();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mLoadGoalCompleteData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    mLoadGoalCompleteData.execute();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the column-count resource for the new configuration and swaps in a new layout
        // manager, because the old one keeps its old span count.
        mGridLayoutManager = new GridLayoutManager(AssessmentDetailActivity.this,
                getResources().getInteger(R.integer.assessment_catagory_columns));
        assessmentGridView.setLayoutManager(mGridLayoutManager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Dropping the list before going back means onRestart and onDestroy must not rely
                // on it after this point.
                mCurrentAssessmentList = null;
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        mCurrentAssessmentList = null;
        if (mLoadGoalCompleteData != null) {
            mLoadGoalCompleteData.cancel(true);
        }
        // LoadAssessmentTask owns its own dialog, so it is dismissed here as well as this
        // activity's dialog, and neither stays open on the finished activity.
        if (mLoadAssessmentTask != null) {
            mLoadAssessmentTask.cancel(true);
            if (mLoadAssessmentTask.progressDialog != null && mLoadAssessmentTask.progressDialog.isShowing()) {
                mLoadAssessmentTask.progressDialog.dismiss();
            }
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Keeps the task in a field so onDestroy can cancel it and close its dialog.
     */
    public void openAssessment(AssessmentEntity assessmentEntity, boolean mSolutionMode, String className) {
        mLoadAssessmentTask = new LoadAssessmentTask(this, assessmentEntity.title, assessmentEntity.assessmentId, mSolutionMode, className);
        mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadGoalCompleteData extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the last response body; onPostExecute reads it to detect the auth-token reply,
         * because the Boolean result alone cannot tell that case apart.
         */
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("LoadAssessmentChapterListTask", "Task onPreExecute ");
            // A dialog left over from a run that was cancelled before onPostExecute is reused
            // instead of stacking a second one.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mActivity);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.setMessage("Loading Assessments...");
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            String goalName;
            Map<String, String> mParams = new HashMap<>();
            // Starts true for an empty goal list, so no request is made and the adapter is
            // refreshed with no error toast.
            boolean isDataUpdated = mGoalsList.isEmpty();
            for (AssessmentGoalsEntity goalsEntity : mGoalsList) {
                goalName = goalsEntity.getGoalTitle();
                // One map is reused for every goal and cleared first, so each request carries only
                // the current goal's parameters.
                mParams.clear();
                mParams.put("subjectName", mSubjectName);
                mParams.put("chapterName", mChapterName);
                mParams.put("goalName", goalName);
                try {
                    serviceResponse = ApiClient.doGetRequest("/assessments/goalName/report", mParams, true);
                    if (serviceResponse.getStatusCode() == 200) {
                        isDataUpdated = true;
                        result = serviceResponse.getResponse();
                        // The server signals an expired session with this plain-text body instead
                        // of JSON, so it is checked before parsing.
                        if (result.trim().equals("Auth token do not match")) {
                            return false;
                        } else {
                            JSONObject jsonObject = new JSONObject(result);

                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // Only the first element of "data" is read; an empty array leaves that
                            // goal's earlier percentage as it was.
                            if (jsonArray.length() > 0) {
                                JSONObject detailsObject = jsonArray.getJSONObject(0);
                                double comPercent;
                                if (detailsObject.has("totalMarks")) {
                                    // Example: 7 marks out of totalMarks 16 gives 700 / 16 =
                                    // 43.75, which is stored as "44.0".
                                    comPercent = (detailsObject.getDouble("marksObtained") * 100) / (detailsObject.getDouble("totalMarks"));
                                } else {
                                    // With no totalMarks, each question counts as 3 marks: 7 marks
                                    // over 4 questions gives 700 / 12 ≈ 58.33, stored as "58.0".
                                    comPercent = (detailsObject.getDouble("marksObtained") * 100) / (detailsObject.getDouble("totalQuestions") * 3);
                                }
                                // Negative marks are clamped so the stored percentage is never
                                // below 0.
                                if (comPercent < 0) comPercent = 0;
                                // stored as a rounded double, e.g. "45.0"
                                goalsEntity.setCompletePercentage("" + (double) (int) Math.round(comPercent));
                            }
                        }
                    } else {
                        // The first non-200 reply or exception stops the loop; goals already
                        // handled keep their new values, but the list is not refreshed and an
                        // error toast is shown.
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return isDataUpdated;
        }

        @Override
        protected void onPostExecute(Boolean isDataUpdated) {
            // The dialog is cleared only when it was showing, so the next run's onPreExecute can
            // create a fresh one.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            // This checks the stored body rather than the Boolean, because the auth reply also
            // returns false and must go to login instead of showing the toast.
            if (result.trim().equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mActivity);
                AssessmentDetailActivity.this.finish();
            } else if (isDataUpdated) {
                mAssessmentGoalsGridViewAdapter.updateEntries(mGoalsList);
            } else {
                Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
