/*
 * Shows the result of one assessment attempt inside a shared analytics layout, hiding the sections
 * that don't apply. onCreateView binds the views and a link that loads solutions.
 * onActivityCreated then reads the fragment arguments, picks the "liveReport" or "practiceReport"
 * section of the report JSON, and fills marks, counts, accuracy, time, rank, percentile and
 * per-goal cards. The figures it stores in fields (counts, total marks, up to five scores and
 * their dates) are read afterwards by openChart and openCompariosionChart, so those two must run
 * only after parsing has set them. A JSON error stops the filling silently, and the scroll
 * container is made visible either way.
 */
package com.galridex.reader.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.adapters.CourseGoalwiseListAdapter;
import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps parsed report values in fields between onActivityCreated and the two chart builders.
 * Nothing here reloads the report, so the screen reflects the arguments read at activity creation.
 */
public class AssessmentReportFragment extends Fragment {

    private TextView mGoalsAnalyticsLabel, viewSolutionTextView, marksTextView, mCorrectQuestions, mInCorrectQuestions,
            mSkippedQuestions, mTimeTakenTextView, mAccuracyTextView, mRankTextView, mChartLegendsTextView, mNoteTextView, mPercentileTextView;
    private LoadAssessmentTask mLoadAssessmentTask;
    private RecyclerView mGoalsRecyclerView;
    private CourseGoalwiseListAdapter mGoalsAdapter;
    private ArrayList<AssessmentGoalsEntity> mGoalsList;
    /**
     * Set from the arguments in onActivityCreated and read when the solution link is tapped.
     * Bundle.getString returns null when a key is absent, so these can end up null rather than
     * empty.
     */
    private String mAssessmentTitle = "", mAssessmentId = "";
    private DonutChart mDonutChart;
    /**
     * Number of attempts plotted, from 0 to 5. It bounds both the loop that fills comparisonData
     * and the loop that reads it.
     */
    private int previousAttemptsCount;
    private TextView mComparisionLabelTextView;
    private CardView mComparisionChartCard;
    private LinearLayout mComparisionChart;
    private View comparisonChart;
    private String marksObtained, accuracy, totalTimeTaken;
    private LinearLayout mPercentileContainer, mRankContainer, mBottomContainer;
    /**
     * True only when the arguments carry SHOW_MESSAGE_FLAG set to true. It gates the post-submit
     * dialog for live reports.
     */
    private boolean messageFlag;
    private int correctCnt, inCorrectCnt, skippedCnt;
    private ScrollView mMainContainer;
    /**
     * Slots 0 to 3 hold the total, correct, incorrect and skipped counts of attempt element 0.
     */
    int[] questionCounts = new int[4];
    /**
     * Marks of up to five attempts in plotting order, D1 first. Its length of five matches the cap
     * on previousAttemptsCount.
     */
    int[] comparisonData = {0, 0, 0, 0, 0};
    /**
     * One entry per x label. Its length of five decides how many D labels the comparison chart
     * draws, whatever the number of attempts.
     */
    int[] index = {0, 1, 2, 3, 4};
    private String[] mComparisonChartLabels = {"D1", "D2", "D3", "D4", "D5"};
    /**
     * Rebuilt from scratch on each parse, so dates from an earlier pass don't carry over. It holds
     * one paragraph per plotted attempt.
     */
    private StringBuilder mComparisionChartHtml = new StringBuilder("<body>");
    DecimalFormat mNumberFormat;
    /**
     * Empty until onActivityCreated chooses the report section. The same value is passed to the
     * solution loader.
     */
    private String keyType = "";
    /**
     * Total marks of attempt element 0. It also sets the top of the comparison chart's y axis.
     */
    double totalMarks;

    /**
     * Only binds views and hides unused cards. No report data is shown until onActivityCreated,
     * which runs after this returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_course_assessment_analytics, container, false);


        mMainContainer = (ScrollView) view.findViewById(R.id.main_container);
        // The layout also carries course-report cards that have no data in this fragment, so they
        // are hidden here.
        view.findViewById(R.id.toolbar).setVisibility(View.GONE);
        view.findViewById(R.id.pre_course_card).setVisibility(View.GONE);
        view.findViewById(R.id.course_report_progress_bar).setVisibility(View.GONE);
        view.findViewById(R.id.remark_textview_label).setVisibility(View.GONE);
        view.findViewById(R.id.remark_card).setVisibility(View.GONE);
        view.findViewById(R.id.next_item_label).setVisibility(View.GONE);
        view.findViewById(R.id.leader_board_label).setVisibility(View.GONE);
        view.findViewById(R.id.leader_board_card).setVisibility(View.GONE);
        view.findViewById(R.id.course_certificate_card).setVisibility(View.GONE);

        view.findViewById(R.id.marks_card).setVisibility(View.VISIBLE);

        mChartLegendsTextView = (TextView) view.findViewById(R.id.chart_legends_text);
        mGoalsAnalyticsLabel = (TextView) view.findViewById(R.id.goal_wise_report_label);
        viewSolutionTextView = (TextView) view.findViewById(R.id.view_solution_label);
        marksTextView = (TextView) view.findViewById(R.id.marks_obtained);
        mCorrectQuestions = (TextView) view.findViewById(R.id.correct_questions_label);
        mInCorrectQuestions = (TextView) view.findViewById(R.id.incorrect_questions_label);
        mSkippedQuestions = (TextView) view.findViewById(R.id.skipped_questions_label);
        mTimeTakenTextView = (TextView) view.findViewById(R.id.time_taken_textview);
        mAccuracyTextView = (TextView) view.findViewById(R.id.accuracy_textview);
        mRankTextView = (TextView) view.findViewById(R.id.rank_textview);
        mPercentileTextView = (TextView) view.findViewById(R.id.percentile_textview);
        mDonutChart = (DonutChart) view.findViewById(R.id.donutChart);
        mComparisionLabelTextView = (TextView) view.findViewById(R.id.previous_attempt_comparision_label);
        mNoteTextView = (TextView) view.findViewById(R.id.report_remark);
        mComparisionChartCard = (CardView) view.findViewById(R.id.comparision_card);
        mComparisionChart = (LinearLayout) view.findViewById(R.id.comparision_chart_container);
        mPercentileContainer = (LinearLayout) view.findViewById(R.id.percentile_container);
        mRankContainer = (LinearLayout) view.findViewById(R.id.rank_container);
        mGoalsRecyclerView = (RecyclerView) view.findViewById(R.id.goals_recycler_view);
        mBottomContainer = (LinearLayout) view.findViewById(R.id.bottom_container);

        mGoalsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        viewSolutionTextView.setVisibility(View.VISIBLE);

        // The title, id and keyType fields are read when the link is tapped, not when the listener
        // is set. This means the values set later in onActivityCreated are the ones used.
        viewSolutionTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLoadAssessmentTask = new LoadAssessmentTask(getActivity(), mAssessmentTitle, mAssessmentId, true, keyType);
                // Runs on the shared thread pool, so it doesn't wait behind other AsyncTasks on
                // the default serial executor.
                mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // If there are no arguments the entity is a default one and the id and title stay empty.
        AssessmentReportEntity entity = bundle != null ? (AssessmentReportEntity) bundle.getSerializable("REPORT_ENTITY") : new AssessmentReportEntity();
        messageFlag = bundle !=null && bundle.getBoolean("SHOW_MESSAGE_FLAG");
        mAssessmentId = bundle != null ? bundle.getString("ASSESSMENT_ID") : "";
        mAssessmentTitle = bundle != null ? bundle.getString("ASSESSMENT_TITLE") : "";

        String reportData = entity.getReportData();

        JSONObject assessmentObj = null;
        JSONObject latestAttemptObj = null;
        JSONArray assessmentArray;

        // The match is case-sensitive. Any title without "Live" is treated as a practice report
        // and shows the note.
        if (entity.getReportTitle().contains("Live")) {

            // The dialog needs all three conditions: an instant report, a non-empty message and
            // the flag from the arguments.
            if (entity.isInstantReport() && !entity.getPostSubmitMessage().isEmpty() && messageFlag) {
                Utility.alertdialog(getActivity(), "", entity.getPostSubmitMessage());
            }

            keyType = "liveReport";

        } else {
            mNoteTextView.setVisibility(View.VISIBLE);
            keyType = "practiceReport";
        }

        if (entity.isInstantReport()) {
            mBottomContainer.setVisibility(View.GONE);
        } else {
            mBottomContainer.setVisibility(View.VISIBLE);
        }

        // The "#.00" pattern always shows two decimals but drops a leading zero, so 0.5 becomes
        // ".50" and 100 becomes "100.00".
        mNumberFormat = new DecimalFormat("#.00");

        try {
            // If the key is missing, assessmentArray is empty and latestAttemptObj stays null, so
            // the check before the marks are read throws JSONException, which the catch handles.
            if (new JSONObject(reportData).has(keyType)) {
                assessmentObj = new JSONObject(reportData).getJSONObject(keyType);
                assessmentArray = null;
            } else {
                assessmentArray = new JSONArray();
            }

            if (assessmentObj != null) {
                // Goals are kept only for the first question-level entry. Its _id is compared with
                // each goal's questionLevelId, and goals with any other id are skipped. Missing
                // counts default to 0.
                if (assessmentObj.has("userGoalLevelReport") && assessmentObj.has("userQuestionLevelReport")) {
                    String key = assessmentObj.getJSONArray("userQuestionLevelReport").getJSONObject(0).getString("_id");
                    mGoalsList = new ArrayList<>();
                    JSONArray goalsArray = assessmentObj.getJSONArray("userGoalLevelReport");
                    for (byte temp = 0; temp < goalsArray.length(); temp++) {
                        AssessmentGoalsEntity goalsEntity = new AssessmentGoalsEntity();
                        JSONObject obj = goalsArray.getJSONObject(temp);
                        if (obj.getString("questionLevelId").equals(key)) {
                            goalsEntity.setGoalTitle(obj.getString("goalName"));
                            goalsEntity.setCorrectQuestions(obj.optInt("correctQuestions", 0));
                            goalsEntity.setIncorrectQuestions(obj.optInt("incorrectQuestions", 0));
                            goalsEntity.setSkipped(obj.optInt("skipped", 0));
                            goalsEntity.setTotalMarks(obj.optInt("totalMarks", 0));
                            goalsEntity.setTotalQuestions(obj.optInt("totalQuestions", 0));
                            goalsEntity.setMarksObtained(obj.optInt("marksObtained", 0));
                            mGoalsList.add(goalsEntity);
                        }
                    }

                }
                // Element 0 is the attempt whose figures fill the marks card, and the whole array
                // also feeds the comparison chart. A missing or empty array throws here and ends
                // the filling.
                assessmentArray = assessmentObj.getJSONArray("userAssessmentLevelReport");
                latestAttemptObj = assessmentArray.getJSONObject(0);

                // Rank is hidden for instant reports even when the data includes it.
                if (assessmentObj.has("rank") && !entity.isInstantReport()) {
                    mRankTextView.setText(assessmentObj.getString("rank"));
                } else {
                    mRankContainer.setVisibility(View.GONE);
                }

                // With one student or fewer, percentile is hidden. If totalStudents is missing,
                // the has check fails first, so getInt is never reached.
                if ((assessmentObj.has("percentile") && assessmentObj.has("totalStudents")) && assessmentObj.getInt("totalStudents") > 1) {
                    mPercentileTextView.setText(assessmentObj.getString("percentile"));
                } else {
                    mPercentileContainer.setVisibility(View.GONE);
                }

            }

            // Caps plotting at five attempts: 8 entries give 5, and 3 entries give 3.
            previousAttemptsCount = assessmentArray.length() < 5 ? assessmentArray.length() : 5;
            boolean showComparisionChart = previousAttemptsCount > 0;

            if (previousAttemptsCount > 0) {
                mComparisionChartHtml = new StringBuilder("<body>");
                byte counter = 0;
                // Walks from the highest plotted index down to 0 while counter rises, so array
                // element 0 lands last. With 3 attempts, element 2 becomes D1, element 1 becomes
                // D2 and element 0 becomes D3. Each D label is paired with that attempt's
                // createdDate in yyyy-MM-dd HH:mm form.
                for (byte temp = (byte) (previousAttemptsCount - 1); temp >= 0; temp--) {
                    index[counter] = counter;
                    long timeInMillis = assessmentArray.getJSONObject(temp).getJSONObject("createdDate").getLong("time");
                    comparisonData[counter] = assessmentArray.getJSONObject(temp).getInt("marksObtained");
                    counter++;
                    mComparisionChartHtml.append("<p>").append("D").append(String.valueOf(counter)).append(": ").append(Utility.getDateFromTimeInMillies(timeInMillis, "yyyy-MM-dd HH:mm")).append("</p>");
                }
                mComparisionChartHtml.append("</body>");
            }

            if (latestAttemptObj == null) {
                throw new JSONException("No " + keyType + " in report data");
            }
            double scored = latestAttemptObj.getDouble("marksObtained");
            totalMarks = latestAttemptObj.getDouble("assessmentTotalMarks");

            correctCnt = latestAttemptObj.optInt("correctQuestions", 0);
            inCorrectCnt = latestAttemptObj.optInt("incorrectQuestions", 0);
            skippedCnt = latestAttemptObj.optInt("skippedQuestions", 0);
            // The millisecond total is cast to int and then divided by 1000, so 90500 ms gives 90
            // whole seconds.
            totalTimeTaken = Utility.getDurationString((int) latestAttemptObj.getLong("totalTime") / 1000);

            if ((correctCnt + inCorrectCnt) > 0) {
                // This is floating point division before formatting, so 2 correct and 1 incorrect
                // is shown as "66.67".
                accuracy = mNumberFormat.format(correctCnt * 100.0 / (correctCnt + inCorrectCnt));
            } else {
                // With no answered questions there is no ratio, so accuracy reads "0" instead of
                // dividing by zero.
                accuracy = "0";
            }

            questionCounts[0] = latestAttemptObj.getInt("totalQuestions");
            questionCounts[1] = correctCnt;
            questionCounts[2] = inCorrectCnt;
            questionCounts[3] = skippedCnt;

            // scored is joined as a plain double while totalMarks uses the two-decimal pattern.
            // For example, 45 of 100 shows as "45.0/100.00".
            marksObtained = (scored + "/" + mNumberFormat.format(totalMarks));
            marksTextView.setText(marksObtained);
            mCorrectQuestions.setText(String.valueOf(correctCnt));
            mInCorrectQuestions.setText(String.valueOf(inCorrectCnt));
            mSkippedQuestions.setText(String.valueOf(skippedCnt));
            mAccuracyTextView.setText(accuracy + " %");
            mTimeTakenTextView.setText(totalTimeTaken);

            // Must follow the count assignments above, since openChart reads those fields.
            openChart();

            // The goals list is built only when both goal and question reports exist, so it can
            // still be null here.
            if (mGoalsList != null && mGoalsList.size() > 0) {
                mGoalsAdapter = new CourseGoalwiseListAdapter(mGoalsList);
                mGoalsRecyclerView.setAdapter(mGoalsAdapter);
            } else {
                mGoalsAnalyticsLabel.setVisibility(View.GONE);
                mGoalsRecyclerView.setVisibility(View.GONE);
            }

            if (showComparisionChart) {
                openCompariosionChart();
            } else {
                mComparisionChartCard.setVisibility(View.GONE);
                mComparisionLabelTextView.setVisibility(View.GONE);
            }

        } catch (JSONException ignored) {
        }
        // Runs even after a JSON error, so a failed parse shows the layout with whatever was set
        // before the failure.
        mMainContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the correct and incorrect counts into donut angles, with the total taken over correct,
     * incorrect and skipped. It depends on the count fields already being set by
     * onActivityCreated.
     */
    private void openChart() {

        int total = correctCnt + inCorrectCnt + skippedCnt;
        // Converts counts into degrees of a circle, for example 3 correct out of 6 gives 180. If
        // all three counts are zero both are 0.
        int correctDegrees = total > 0 ? (correctCnt * 360) / total : 0;
        int inCorrectDegrees = total > 0 ? (inCorrectCnt * 360) / total : 0;
        // Only the correct and incorrect angles are passed. Integer division truncates, so 2
        // correct out of 7 gives 102 rather than 102.86.
        mDonutChart.setDonutChartIndexes(correctDegrees, inCorrectDegrees);
    }

    /**
     * Draws the stored scores as a line chart in the container, with the date legend below it. It
     * reads previousAttemptsCount, comparisonData, totalMarks and the HTML built during parsing,
     * so it must run after them.
     */
    private void openCompariosionChart() {

        XYSeries compareSeries = new XYSeries("Last " + previousAttemptsCount + " attempt(s)");

        // x values run from 0 to previousAttemptsCount minus 1, the same positions where the D1 to
        // D5 labels are placed below.
        for (byte temp = 0; temp < previousAttemptsCount; temp++) {
            compareSeries.add(temp, comparisonData[temp]);
        }

        XYMultipleSeriesDataset multipleSeriesDataset = new XYMultipleSeriesDataset();

        multipleSeriesDataset.addSeries(compareSeries);

        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setColor(0xff009d48);
        seriesRenderer.setPointStyle(PointStyle.CIRCLE);
        seriesRenderer.setPointStrokeWidth(6);
        seriesRenderer.setFillPoints(false);
        seriesRenderer.setChartValuesSpacing(8.0f);
        seriesRenderer.setChartValuesTextSize(25);
        seriesRenderer.setChartValuesTextAlign(Paint.Align.RIGHT);
        seriesRenderer.setLineWidth(3);
        seriesRenderer.setDisplayChartValues(true);

        XYMultipleSeriesRenderer multipleSeriesRenderer = new XYMultipleSeriesRenderer();
        multipleSeriesRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        // Numeric x labels are turned off so that only the text labels added below appear.
        multipleSeriesRenderer.setXLabels(0);
        multipleSeriesRenderer.setChartTitle("");
        multipleSeriesRenderer.setXTitle("");
        multipleSeriesRenderer.setYTitle("");
        multipleSeriesRenderer.setChartTitleTextSize(32);
        multipleSeriesRenderer.setAxisTitleTextSize(30);
        multipleSeriesRenderer.setLabelsTextSize(30);
        multipleSeriesRenderer.setLegendTextSize(25);
        multipleSeriesRenderer.setZoomButtonsVisible(false);
        multipleSeriesRenderer.setPanEnabled(false, false);
        multipleSeriesRenderer.setClickEnabled(false);
        multipleSeriesRenderer.setZoomEnabled(false, false);
        multipleSeriesRenderer.setShowGridY(false);
        multipleSeriesRenderer.setShowGridX(false);
        multipleSeriesRenderer.setFitLegend(true);
        multipleSeriesRenderer.setShowGrid(false);
        multipleSeriesRenderer.setZoomEnabled(false);
        multipleSeriesRenderer.setExternalZoomEnabled(false);
        multipleSeriesRenderer.setAntialiasing(true);
        multipleSeriesRenderer.setInScroll(false);
        multipleSeriesRenderer.setLegendHeight(30);
        multipleSeriesRenderer.setXLabelsAlign(Paint.Align.CENTER);
        multipleSeriesRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        multipleSeriesRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);
        multipleSeriesRenderer.setYLabels(8);
        multipleSeriesRenderer.setYLabelsPadding(5.0f);
        // The y axis tops out at the total marks of attempt element 0, and every plotted attempt
        // is drawn on that scale.
        multipleSeriesRenderer.setYAxisMax(totalMarks);
        // An x range of -0.5 to 5.0 leaves room around the five label positions, 0 to 4.
        multipleSeriesRenderer.setXAxisMin(-0.5);
        multipleSeriesRenderer.setXAxisMax(5.0);
        multipleSeriesRenderer.setBarSpacing(1);
        multipleSeriesRenderer.setBackgroundColor(Color.WHITE);
        multipleSeriesRenderer.setMarginsColor(getResources().getColor(R.color.white));
        multipleSeriesRenderer.setApplyBackgroundColor(true);
        multipleSeriesRenderer.setMargins(new int[]{40, 40, 40, 40});

        // All five labels are added even when fewer attempts are plotted, so unused positions
        // still show a label.
        for (int i = 0; i < index.length; i++) {
            multipleSeriesRenderer.addXTextLabel(i, mComparisonChartLabels[i]);
        }

        multipleSeriesRenderer.addSeriesRenderer(seriesRenderer);
        // Clears any earlier chart first, so repeated calls don't stack chart views.
        mComparisionChart.removeAllViews();
        comparisonChart = ChartFactory.getLineChartView(getActivity(), multipleSeriesDataset, multipleSeriesRenderer);
        mComparisionChart.addView(comparisonChart);
        // The legend text lists each D label with its date, taken from the HTML built while
        // parsing.
        mChartLegendsTextView.setText(Html.fromHtml(mComparisionChartHtml.toString()));
        mComparisionChart.setVisibility(View.VISIBLE);
    }
}
