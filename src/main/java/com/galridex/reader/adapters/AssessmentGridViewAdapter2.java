/*
 * Lists an assessment's tests as grid cells with title, question count and time, plus buttons
 * whose visibility depends on whether the test was attempted and whether its type is "live". Each
 * button stores its row position as a tag, and at click time the tag indexes the adapter's current
 * list. The take-test button hands the entry to the hosting AssessmentDetailActivity. The report
 * button opens AssessmentAnalyticsActivity with the entry's id, title and type.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.entities.AssessmentEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class AssessmentGridViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public static fields, so one value is shared by every instance and can be read or set from
     * other classes.
     */
    public static String mOnSubmitMessage = "";
    public static boolean mIsShowResult = true;
    public static boolean mIsPostActive = false;
    private ArrayList<AssessmentEntity> mAssessmentList;
    private Context context;
    private AssessmentDetailActivity mAssessmentDetailActivity;


    public AssessmentGridViewAdapter2(Context c, ArrayList<AssessmentEntity> assessmentList) {
        this.mAssessmentList  = assessmentList;
        context = c;
        // The cast throws ClassCastException for any other context, so this adapter can only be
        // built inside AssessmentDetailActivity.
        mAssessmentDetailActivity = (AssessmentDetailActivity) c;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assessment_gridview_collumn_item, parent, false);
        return new AssessmentHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((AssessmentHolder) holder).bind(mAssessmentList.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so updateEntries may be given null and no rows are then
        // bound.
        return mAssessmentList != null ? mAssessmentList.size() : 0;
    }

    public void updateEntries(ArrayList<AssessmentEntity> assessmentList) {
        this.mAssessmentList = assessmentList;
        notifyDataSetChanged();
    }

    private class AssessmentHolder extends RecyclerView.ViewHolder {
        View seperator;
        TextView titleTextView;
        TextView totalTimeTextView;
        TextView takeTestButton;
        TextView showReportButton;
        TextView questionCountTextView;

        public AssessmentHolder(View view) {
            super(view);
            this.titleTextView = view.findViewById(R.id.asmt_title);
            this.totalTimeTextView = view.findViewById(R.id.asmt_total_time);
            this.questionCountTextView = view.findViewById(R.id.asmt_question_count);
            this.takeTestButton = view.findViewById(R.id.asmt_take_test_button);
            this.showReportButton = view.findViewById(R.id.asmt_show_report_button);
            this.seperator = view.findViewById(R.id.asmt_seperator);
        }

        public void bind(final AssessmentEntity entity, final int position) {
            titleTextView.setText(entity.getTitle());

            // The click handlers read these tags and fetch the entity from mAssessmentList when
            // clicked, so they use whatever list the adapter holds at that moment.
            takeTestButton.setTag(position);
            showReportButton.setTag(position);

            // reset state a recycled holder may carry over
            takeTestButton.setVisibility(View.VISIBLE);
            // Three cases. Attempted and not live shows both buttons, the retake label and the
            // separator. Attempted and live shows only the report button. Not attempted shows only
            // the take-test button with its label. The comparisons are exact, so "True" counts as
            // not attempted.
            if (entity.getIsAttempted().equals("true")) {
                showReportButton.setVisibility(View.VISIBLE);

                if (!entity.getType().equals("live")) {
                    takeTestButton.setText(context.getString(R.string.retake_test));
                    seperator.setVisibility(View.VISIBLE);
                }
                else {
                    takeTestButton.setVisibility(View.GONE);
                    seperator.setVisibility(View.GONE);
                }
            } else {
                takeTestButton.setText(context.getString(R.string.take_test));
                showReportButton.setVisibility(View.GONE);
                seperator.setVisibility(View.GONE);
            }

            // The counts go in as format arguments to string resources, so where each number
            // appears is set by the resource text.
            questionCountTextView.setText(context.getString(R.string.question_count, entity.getTotalQuestionCount()));
            totalTimeTextView.setText(context.getString(R.string.time_in_minutes, entity.getTotalTime()));

            takeTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer pos = (Integer) view.getTag();
                    AssessmentEntity entity = mAssessmentList.get(pos);
                    mAssessmentDetailActivity.openAssessment(entity, false, "");
                }
            });

            showReportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer pos = (Integer) view.getTag();
                    AssessmentEntity entity = mAssessmentList.get(pos);
                    Intent intent = new Intent(context, AssessmentAnalyticsActivity.class);
                    intent.putExtra("ASSESSMENT_id", entity.getAssessmentId());
                    // Title and type are trimmed before being passed, and the analytics screen is
                    // asked for a non-instant report with an empty post-submit message.
                    intent.putExtra("ASSESSMENT_TITLE", entity.getTitle().trim());
                    intent.putExtra("ASSESSMENT_TYPE", entity.getType().trim());
                    intent.putExtra("INSTANT_REPORT", false);
                    intent.putExtra("POST_SUBMIT_MESSAGE", "");
                    context.startActivity(intent);
                }
            });
        }
    }
}
