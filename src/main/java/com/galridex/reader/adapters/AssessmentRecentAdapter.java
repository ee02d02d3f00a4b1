/*
 * Lists recent assessments with score and percentage lines, and lets each row open either an
 * analytics report or a new attempt. Each bind works out the total marks and percentage from the
 * entity, colors them by a 60 percent line using HTML font tags, and hides the take-test control
 * for live assessments. Row positions travel through view tags to the click handlers, which
 * re-read the current list. The take-test path hands the entity to openAssessment, which starts a
 * LoadAssessmentTask.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.AssessmentAnalyticsActivity;
import com.galridex.reader.entities.AssessmentRecentEntity;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.ziaias.courses.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AssessmentRecentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AssessmentRecentEntity> recentAssessmentList;
    private Context context;
    /**
     * Holds only the most recently started task; each openAssessment call replaces the reference.
     */
    private LoadAssessmentTask mLoadAssessmentTask;


    public AssessmentRecentAdapter(Context context, ArrayList<AssessmentRecentEntity> recentAssessmentList) {
        this.context = context;
        this.recentAssessmentList = recentAssessmentList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assessment_recent_gridview_item, parent, false);
        return new RecentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RecentViewHolder recentViewHolder = (RecentViewHolder) holder;
        recentViewHolder.bind(recentAssessmentList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return recentAssessmentList.size();
    }

    public void updateEntries(ArrayList<AssessmentRecentEntity> recentAssessmentList) {
        this.recentAssessmentList = recentAssessmentList;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class RecentViewHolder extends RecyclerView.ViewHolder {

        TextView titleTextView, scoreTextView, percentTextView, takeTest, showReport;

        View separator;

        public RecentViewHolder(View itemView) {
            super(itemView);
            this.titleTextView = itemView.findViewById(R.id.asmt_title);
            this.scoreTextView = itemView.findViewById(R.id.asmt_score);
            this.percentTextView = itemView.findViewById(R.id.asmt_percent);
            this.separator = itemView.findViewById(R.id.asmt_seperator);
            this.takeTest = itemView.findViewById(R.id.asmt_take_test_button);
            this.showReport = itemView.findViewById(R.id.asmt_show_report_button);
        }

        public void bind(AssessmentRecentEntity entity, final int position) {
            titleTextView.setText(entity.getAssessmentTitle());

            String totalMarks;
            Double percentage;

            // Without a stored total, each question counts for three marks. For example, 10
            // questions with 15 marks obtained gives a total of 30, and 15 / 30.0 * 100 = 50
            // percent. The product is cast to double before dividing so the result keeps its
            // fraction.
            if (entity.getAssessmentTotalMarks() == null) {
                totalMarks = String.valueOf(entity.getTotalQuestions() * 3);
                percentage = entity.getMarksObtained() / (double) (entity.getTotalQuestions() * 3) * 100;
            } else {
                totalMarks = String.valueOf(entity.getAssessmentTotalMarks());
                percentage = entity.getMarksObtained() / (double) entity.getAssessmentTotalMarks().intValue() * 100;
            }
            String scoreText, percentageText;
            // The pattern "#.00" always prints two decimals but drops a leading zero, so 45 prints
            // "45.00" and 0.5 prints ".50".
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            // Percentages below 60 are red, and 60 or above are green. Within the red branch, a
            // zero or negative percentage prints as a plain "0%" instead of a formatted value.
            if (percentage < 60) {
                scoreText = "<font color='#EB5054'>" + decimalFormat.format(entity.getMarksObtained()) + "</font>";
                if (percentage <= 0)
                    percentageText = "<font color='#EB5054'>" + 0 + "%</font>";
                else
                    percentageText = "<font color='#EB5054'>" + decimalFormat.format(percentage) + "%</font>";
            } else {
                scoreText = "<font color='#4CAF79'>" + decimalFormat.format(entity.getMarksObtained()) + "</font>";
                percentageText = "<font color='#4CAF79'>" + decimalFormat.format(percentage) + "%</font>";
            }

            // Html.fromHtml turns the font tags into colored spans, so only the values are tinted
            // and the labels keep the default color.
            scoreTextView.setText(Html.fromHtml("Your Score : " + scoreText + "/" + totalMarks));
            percentTextView.setText(Html.fromHtml("Percentage : " + percentageText));

            // Both the separator and the take-test control are set in each branch, because
            // recycled rows keep whatever visibility they had before.
            if (entity.getAssessmentType().equalsIgnoreCase("live")) {
                separator.setVisibility(View.GONE);
                takeTest.setVisibility(View.GONE);
            } else {
                separator.setVisibility(View.VISIBLE);
                takeTest.setVisibility(View.VISIBLE);
            }

            // The position is stored on both buttons and read back on click, so the handlers look
            // up the entity in the list as it stands at tap time.
            showReport.setTag(position);
            takeTest.setTag(position);

            showReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    AssessmentRecentEntity assessmentRecentEntity = recentAssessmentList.get(position);
                    Intent intent = new Intent(context, AssessmentAnalyticsActivity.class);
                    intent.putExtra("ASSESSMENT_id", assessmentRecentEntity.getAssessmentId());
                    // Title and type are trimmed before being sent, and a null title or type
                    // throws here.
                    intent.putExtra("ASSESSMENT_TITLE", assessmentRecentEntity.getAssessmentTitle().trim());
                    intent.putExtra("ASSESSMENT_TYPE", assessmentRecentEntity.getAssessmentType().trim());
                    intent.putExtra("INSTANT_REPORT", false);
                    intent.putExtra("POST_SUBMIT_MESSAGE", "");
                    context.startActivity(intent);
                }
            });

            takeTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    AssessmentRecentEntity assessmentRecentEntity = recentAssessmentList.get(position);
                    openAssessment(assessmentRecentEntity, false, "");
                }
            });
        }
    }

    /**
     * Runs the load on AsyncTask's thread pool, so it can run alongside other tasks instead of
     * waiting behind them on the serial default executor. The flag and message are passed through
     * unchanged; the row button sends false and an empty message.
     */
    public void openAssessment(AssessmentRecentEntity recentEntity, boolean flag, String message) {
        mLoadAssessmentTask = new LoadAssessmentTask(context, recentEntity.getAssessmentTitle(),
                recentEntity.getAssessmentId(), flag, message);
        mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
