/*
 * Lists the chapters covered by one subject's assessments and opens a detail screen for the
 * chapter the user picks. onCreate reads the subject name, binds the list adapter to
 * ASSESSMENT_CHAPTERS_LIST and starts LoadAssessmentChapterListTask. The task fetches every
 * assessment of the subject and rebuilds two shared lists: ASSESSMENT_LIST holds one
 * AssessmentEntity per assessment, and ASSESSMENT_CHAPTERS_LIST holds one entry per distinct
 * chapter name, merging the goals and assessment ids of every assessment that names that chapter.
 * A click maps the chapter's ids back to entities from ASSESSMENT_LIST and passes them, with the
 * chapter and the subject, to AssessmentDetailActivity. The task owns the progress dialog,
 * creating and dismissing it, and onDestroy cancels the task.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.reader.adapters.AssessmentChapterListAdapter;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentChaptersActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private Activity mActivity;
    private LoadAssessmentChapterListTask mLoadAssessmentChapterListTask;
    private ProgressDialog progressDialog = null;
    private ListView chapterListView;
    private AssessmentChapterListAdapter mAdapter;
    /**
     * One entry per distinct chapter name, in the order chapters first appear in the response; the
     * adapter is built over this same list object.
     */
    private ArrayList<AssessmentChaptersEntity> ASSESSMENT_CHAPTERS_LIST = new ArrayList<AssessmentChaptersEntity>();
    /**
     * Flat list of every assessment in the response; the click handler uses it to turn a chapter's
     * ids into full entities.
     */
    private ArrayList<AssessmentEntity> ASSESSMENT_LIST = new ArrayList<AssessmentEntity>();
    private String subjectName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on creation so that onPreExecute builds a new dialog for this activity.
        progressDialog = null;
        // Both lists are empty right after this, so the size check further down always starts a
        // load in onCreate.
        this.ASSESSMENT_LIST.clear();
        this.ASSESSMENT_CHAPTERS_LIST.clear();
        mActivity = this;
        setContentView(R.layout.activity_assessment_chapters);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        subjectName = getIntent().getStringExtra("SUBJECT_NAME");
        getSupportActionBar().setTitle(subjectName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        chapterListView = (ListView) findViewById(R.id.assessment_chapters_listview);
        mAdapter = new AssessmentChapterListAdapter(this, ASSESSMENT_CHAPTERS_LIST);
        chapterListView.setAdapter(mAdapter);
        chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                AssessmentChaptersEntity assessmenttChaptersEntity = (AssessmentChaptersEntity) chapterListView.getItemAtPosition(position);
                final ArrayList<String> chapterAssessmentIds = assessmenttChaptersEntity.getAssessmentIdList();
                ArrayList<AssessmentEntity> chapterAssessmentsList = new ArrayList<AssessmentEntity>();
                // Resolves ids in the chapter's own order. The inner break takes the first
                // assessment with a matching id, and an id with no match is skipped; for example,
                // ids [a, c] against assessments [a, b, c] give [a, c].
                for (String s : chapterAssessmentIds) {
                    for (AssessmentEntity assessment : ASSESSMENT_LIST) {
                        if (s.equals(assessment.getAssessmentId())) {
                            chapterAssessmentsList.add(assessment);
                            break;
                        }
                    }
                }
                Intent intent = new Intent(mActivity, AssessmentDetailActivity.class);
                // This putExtra only compiles if AssessmentChaptersEntity is Serializable or
                // Parcelable; the list goes through the Serializable overload.
                intent.putExtra("ASSESSMENT_CHAPTER_ENTITY", assessmenttChaptersEntity);
                intent.putExtra("CHAPTER_ASSESSMENTS", chapterAssessmentsList);
                intent.putExtra("SUBJECT_NAME", subjectName);
                startActivity(intent);
            }
        });
        if (ASSESSMENT_CHAPTERS_LIST.size() == 0) {
            mLoadAssessmentChapterListTask = new LoadAssessmentChapterListTask();
            mLoadAssessmentChapterListTask.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the background work, and a cancelled AsyncTask skips
        // onPostExecute, so no dialog, toast or login redirect fires after the activity is gone.
        if (mLoadAssessmentChapterListTask != null) {
            this.mLoadAssessmentChapterListTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private class LoadAssessmentChapterListTask extends AsyncTask<Void, Void, ArrayList<AssessmentChaptersEntity>> {
        /**
         * Keeps the raw response text so onPostExecute can tell an auth mismatch apart from other
         * failures, since both return null; it stays empty when the request itself fails.
         */
        String result = "";
        ArrayList<AssessmentEntity> loadedAssessments;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("LoadAssessmentChapterListTask", "Task onPreExecute ");
            // An existing dialog is reused. The dialog cannot be cancelled by back or by an
            // outside touch, so it stays up until onPostExecute dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mActivity);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.setMessage("Loading chapters list...");
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected ArrayList<AssessmentChaptersEntity> doInBackground(Void... params) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params1 = new HashMap<String, String>();
            // Built on local lists; onPostExecute copies them into the shared lists on the UI thread.
            ArrayList<AssessmentChaptersEntity> ASSESSMENT_CHAPTERS_LIST = new ArrayList<AssessmentChaptersEntity>();
            ArrayList<AssessmentEntity> ASSESSMENT_LIST = new ArrayList<AssessmentEntity>();
            loadedAssessments = ASSESSMENT_LIST;
            try {
                // Only IllegalStateException and IOException are caught here. On either one,
                // serviceResponse keeps NULL_STATUS_CODE and the status check below returns null.
                serviceResponse = ApiClient.doGetRequest("v1/users/assessments/subjects/" + URLEncoder.encode(subjectName, "UTF-8").replace("+", "%20"), params1, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (serviceResponse.getStatusCode() == 200) {
                    result = serviceResponse.getResponse();
                    // Returns null before any parsing; onPostExecute then sees the saved text in
                    // result and routes to login.
                    if (result.trim().equals("Auth token do not match")) {
                        return null;
                    }
                    // The body must be a JSON array of assessments. Anything else throws, is
                    // caught at the bottom, and yields null.
                    JSONArray assessmentArray = new JSONArray(result);
                    // Both lists are cleared just before rebuilding, so a repeated load replaces
                    // the entries instead of appending duplicates.
                    ASSESSMENT_CHAPTERS_LIST.clear();
                    ASSESSMENT_LIST.clear();
                    for (int i = 0; i < assessmentArray.length(); i++) {
                        JSONObject jsonObject = assessmentArray.getJSONObject(i);
                        AssessmentEntity assessmentEntity = new AssessmentEntity();
                        // Required keys are read with getString and throw when absent, which fails
                        // the whole load. Optional keys fall back to defaults: showResult true,
                        // status "active", type "practice" and empty strings for the rest.
                        assessmentEntity.setAssessmentId(jsonObject.getString("_id"));
                        assessmentEntity.setIsAttempted(jsonObject.getString("attempted"));
                        assessmentEntity.setTitle(jsonObject.getString("title"));
                        assessmentEntity.setTotalQuestionCount(jsonObject.getString("totalQuestions"));
                        assessmentEntity.setTotalTime(jsonObject.getString("totalTime"));
                        assessmentEntity.setShowResult(jsonObject.optBoolean("showResult", true));
                        assessmentEntity.setStatus(jsonObject.optString("status", "active"));
                        assessmentEntity.setPreInstruction(jsonObject.optString("preInstruction", "").trim());
                        assessmentEntity.setPostInstruction(jsonObject.optString("postInstruction", "").trim());
                        assessmentEntity.setType(jsonObject.optString("type", "practice").trim());
                        assessmentEntity.setStartTime(jsonObject.optString("startTime", "").trim());

                        ASSESSMENT_LIST.add(assessmentEntity);
                        JSONArray chapterArray = new JSONArray();
                        // "chapter-names" may be an array or a single object. A lone object is
                        // wrapped in a one-element array so both shapes go through the same loop.
                        if (jsonObject.get("chapter-names") instanceof JSONArray) {
                            chapterArray = jsonObject.getJSONArray("chapter-names");
                        } else {
                            chapterArray.put(jsonObject.getJSONObject("chapter-names"));
                        }
                        for (int j = 0; j < chapterArray.length(); j++) {
                            // Each chapter object must hold "galridex:chapter-name" and
                            // "galridex:objectives". The latter's "galridex:objective" is either an
                            // array of strings or one string, and a single string is normalised
                            // into an array the same way.
                            JSONObject objectiveObject = chapterArray.getJSONObject(j).getJSONObject("galridex:objectives");
                            String chapterName = chapterArray.getJSONObject(j).getString("galridex:chapter-name");
                            JSONArray objectiveArray;
                            if (objectiveObject.get("galridex:objective") instanceof JSONArray) {
                                objectiveArray = objectiveObject.getJSONArray("galridex:objective");
                            } else {
                                objectiveArray = new JSONArray();
                                objectiveArray.put(objectiveObject.getString("galridex:objective"));

                            }
                            // Linear search by chapter name. A chapter entry is only added when no
                            // match exists, so at most one entry can match and itemIndex points at
                            // it or stays -1.
                            int itemIndex = -1;
                            if (ASSESSMENT_CHAPTERS_LIST.size() > 0) {
                                for (int k = 0; k < ASSESSMENT_CHAPTERS_LIST.size(); k++) {
                                    if (ASSESSMENT_CHAPTERS_LIST.get(k).getChapterName().equals(chapterName)) {
                                        itemIndex = k;
                                    }
                                }
                                if (itemIndex != -1) {
                                    ArrayList<AssessmentGoalsEntity> goalList = ASSESSMENT_CHAPTERS_LIST.get(itemIndex).getGoalList();
                                    for (int l = 0; l < objectiveArray.length(); l++) {
                                        // goalPresent stays true until a goal with the same title
                                        // is found, and only then is a new goal appended. As a
                                        // result, a title shared by two assessments of the chapter
                                        // appears once.
                                        boolean goalPresent = true;
                                        String goalTitle = (String) objectiveArray.get(l);
                                        for (AssessmentGoalsEntity goal : goalList) {
                                            if (goal.getGoalTitle().equals(goalTitle)) {
                                                goalPresent = false;
                                                break;
                                            }
                                        }
                                        if (goalPresent) {
                                            AssessmentGoalsEntity assessmentGoal = new AssessmentGoalsEntity();
                                            assessmentGoal.setGoalTitle(goalTitle);
                                            // New goals start with the completion percentage
                                            // "nan"; this task computes no progress.
                                            assessmentGoal.setCompletePercentage("nan");
                                            goalList.add(assessmentGoal);
                                        }
                                    }
                                    ASSESSMENT_CHAPTERS_LIST.get(itemIndex).setGoalList(goalList);
                                    ArrayList<String> assessmentIdList = ASSESSMENT_CHAPTERS_LIST.get(itemIndex).getAssessmentIdList();
                                    // Adds the assessment id at most once per chapter. For
                                    // example, assessment A naming chapters [X, Y] and assessment
                                    // B naming [X] give X with ids [A, B] and Y with ids [A].
                                    if (!assessmentIdList.contains(jsonObject.getString("_id"))) {
                                        assessmentIdList.add(jsonObject.getString("_id"));
                                    }
                                    ASSESSMENT_CHAPTERS_LIST.get(itemIndex).setAssessmentIdList(assessmentIdList);
                                } else {
                                    // First time this chapter name is seen: a new entry gets this
                                    // assessment's id and all of its objectives as goals, in their
                                    // original order.
                                    AssessmentChaptersEntity assessmentChaptersEntity = new AssessmentChaptersEntity();
                                    assessmentChaptersEntity.setChapterName(chapterName);
                                    ArrayList<String> assessmentIdList = new ArrayList<String>();
                                    assessmentIdList.add(jsonObject.getString("_id"));
                                    assessmentChaptersEntity.setAssessmentIdList(assessmentIdList);
                                    ArrayList<AssessmentGoalsEntity> goalList = new ArrayList<AssessmentGoalsEntity>();
                                    for (int m = 0; m < objectiveArray.length(); m++) {
                                        AssessmentGoalsEntity assessmentGoalsEntity = new AssessmentGoalsEntity();
                                        assessmentGoalsEntity.setGoalTitle((String) objectiveArray.get(m));
                                        assessmentGoalsEntity.setCompletePercentage("nan");
                                        goalList.add(assessmentGoalsEntity);
                                    }
                                    assessmentChaptersEntity.setGoalList(goalList);
                                    ASSESSMENT_CHAPTERS_LIST.add(assessmentChaptersEntity);
                                }
                            } else {
                                // Builds the very first chapter entry the same way, for when the
                                // list is still empty.
                                AssessmentChaptersEntity assessmentChaptersEntity = new AssessmentChaptersEntity();
                                assessmentChaptersEntity.setChapterName(chapterName);
                                ArrayList<String> assessmentIdList = new ArrayList<String>();
                                assessmentIdList.add(jsonObject.getString("_id"));
                                assessmentChaptersEntity.setAssessmentIdList(assessmentIdList);
                                ArrayList<AssessmentGoalsEntity> goalList = new ArrayList<AssessmentGoalsEntity>();
                                for (int k = 0; k < objectiveArray.length(); k++) {
                                    AssessmentGoalsEntity assessmentGoalsEntity = new AssessmentGoalsEntity();
                                    assessmentGoalsEntity.setGoalTitle((String) objectiveArray.get(k));
                                    assessmentGoalsEntity.setCompletePercentage("nan");
                                    goalList.add(assessmentGoalsEntity);
                                }
                                assessmentChaptersEntity.setGoalList(goalList);
                                ASSESSMENT_CHAPTERS_LIST.add(assessmentChaptersEntity);
                            }
                        }
                    }
                } else {
                    // Any status other than 200, including NULL_STATUS_CODE after a failed
                    // request, returns null and leads to the error toast.
                    return null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            // Returns the locally built list; onPostExecute copies it into the shared list.
            return ASSESSMENT_CHAPTERS_LIST;
        }

        @Override
        protected void onPostExecute(ArrayList<AssessmentChaptersEntity> result) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // Cleared so that the next load creates a new dialog.
                    progressDialog = null;
                }
            }
            // Checks the saved response text, not the null parameter, to pick the auth case; on a
            // mismatch the user is sent to login and this screen is closed.
            if (this.result.trim().equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mActivity);
                finish();
            } else if (result != null) {
                // Refreshes the adapter with the rebuilt list, then invalidates the list views so
                // the visible rows are redrawn.
                ASSESSMENT_LIST.clear();
                ASSESSMENT_LIST.addAll(loadedAssessments);
                ASSESSMENT_CHAPTERS_LIST.clear();
                ASSESSMENT_CHAPTERS_LIST.addAll(result);
                mAdapter.updateEntries(ASSESSMENT_CHAPTERS_LIST);
                chapterListView.invalidateViews();
            } else {
                Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
