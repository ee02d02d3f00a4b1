/*
 * Shows per-goal assessment results as rows in a RecyclerView: the goal title, correct, incorrect
 * and skipped counts, marks, and a donut chart. onBindViewHolder turns the correct and incorrect
 * counts into angles out of 360 for the chart. The list is held as given and read on every bind
 * and count.
 */
package com.galridex.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class CourseGoalwiseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AssessmentGoalsEntity> mGoalsList;

    /**
     * Keeps the caller's list by reference. A null list makes getItemCount throw, so pass an empty
     * list rather than null.
     */
    public CourseGoalwiseListAdapter(ArrayList<AssessmentGoalsEntity> entities) {
        mGoalsList = entities;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.goal_wise_report_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates ItemViewHolder.
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        final AssessmentGoalsEntity entity = mGoalsList.get(position);
        viewHolder.mGoalTitle.setText(entity.getGoalTitle());
        // Each count goes through String.valueOf, so setText receives text rather than a number it
        // would treat as a string resource id.
        viewHolder.mCorrectCount.setText(String.valueOf(entity.getCorrectQuestions()));
        viewHolder.mInCorrectCount.setText(String.valueOf(entity.getIncorrectQuestions()));
        viewHolder.mSkippedCount.setText(String.valueOf(entity.getSkipped()));
        viewHolder.mMarks.setText(String.valueOf(entity.getMarksObtained()));

        int correctAngle = 0, inCorrectAngle = 0;
        // Angles are out of 360 using integer division, so fractions are dropped. For example, 7
        // correct of 30 gives 84, not 84.0. If getTotalQuestions() is zero, both angles stay 0.
        if (entity.getTotalQuestions() != 0) {
            correctAngle = (entity.getCorrectQuestions() * 360) / entity.getTotalQuestions();
            inCorrectAngle = (entity.getIncorrectQuestions() * 360) / entity.getTotalQuestions();
        }

        // The chart takes angles, not counts or percentages. For example, 15 correct and 10
        // incorrect out of 30 give 180 and 120, leaving 60 degrees covered by neither.
        viewHolder.mDonutChart.setDonutChartIndexes(correctAngle, inCorrectAngle);
    }

    @Override
    public int getItemCount() {
        return mGoalsList.size();
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding does no view lookups.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mGoalTitle;
        private TextView mMarks;
        private TextView mCorrectCount;
        private TextView mInCorrectCount;
        private TextView mSkippedCount;
        private DonutChart mDonutChart;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mGoalTitle = itemView.findViewById(R.id.goal_title);
            mMarks = itemView.findViewById(R.id.goal_marks);
            mCorrectCount = itemView.findViewById(R.id.correct_questions_count);
            mInCorrectCount = itemView.findViewById(R.id.incorrect_questions_count);
            mSkippedCount = itemView.findViewById(R.id.skipped_questions_count);
            mDonutChart = itemView.findViewById(R.id.donut_chart);
        }
    }
}
