/*
 * Lists upcoming assessments, each with title, subject, total time and a button whose text is the
 * start time. Tapping the row reports the assessment to OnItemClickListener, while tapping the
 * button starts a LoadAssessmentTask for it directly. bind sets both listeners anew on every call,
 * so recycled rows act on their current item.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class UpcomingAssessmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AssessmentEntity> mAssessmentList;
    private Context context;
    private final OnItemClickListener mListener;

    private class SpViewHolder extends RecyclerView.ViewHolder {

        TextView titleTextView;
        TextView subTitleTextView;
        TextView totalTimeTextView;
        Button takeTestButton;
        /**
         * The gravity the layout gave the button. It is read once when the holder is created,
         * before any bind can change it, and bind restores it for rows that do not show the
         * take-test text.
         */
        int defaultButtonGravity;

        public SpViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.title);
            subTitleTextView = itemView.findViewById(R.id.sub_title);
            totalTimeTextView = itemView.findViewById(R.id.total_time);
            takeTestButton = itemView.findViewById(R.id.take_test_button);
            defaultButtonGravity = takeTestButton.getGravity();
        }

        public void bind(final AssessmentEntity assessment, final int position, final OnItemClickListener listener) {

            titleTextView.setText(assessment.getTitle());
            subTitleTextView.setText(assessment.getSubject());
            totalTimeTextView.setText(assessment.getTotalTime());
            // The start time becomes the button label, and the check below compares that label
            // with the take_test string, ignoring case.
            takeTestButton.setText(assessment.getStartTime());

            if (takeTestButton.getText().toString().equalsIgnoreCase(context.getString(R.string.take_test))) {
                // Other texts get the layout's original gravity back, so a recycled button does
                // not keep END alignment from an earlier row.
                takeTestButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            } else {
                takeTestButton.setGravity(defaultButtonGravity);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the listener passed to bind, which onBindViewHolder takes from
                    // mListener.
                    listener.onItemClick(assessment);
                }
            });

            takeTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // executeOnExecutor with THREAD_POOL_EXECUTOR lets several of these tasks run
                    // at once, instead of queuing behind other AsyncTasks on the default serial
                    // executor.
                    new LoadAssessmentTask(context, assessment.getTitle(), assessment.getAssessmentId(), false,"").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }


    public interface OnItemClickListener {
        void onItemClick(AssessmentEntity assessmentEntity);
    }


    public UpcomingAssessmentAdapter(Context context, ArrayList<AssessmentEntity> dataList, OnItemClickListener listener) {
        // Held by reference, so later changes to the caller's list appear after a redraw.
        mAssessmentList = dataList;
        this.context = context;
        this.mListener = listener;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.upcoming_assessment_list_item, parent, false);
        return new SpViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((SpViewHolder) holder).bind(mAssessmentList.get(position), position, mListener);
    }

    @Override
    public int getItemCount() {
        return mAssessmentList.size();
    }


    public void updateEntries(ArrayList<AssessmentEntity> dataList) {
        this.mAssessmentList = dataList;
        // The new list replaces the old one by reference, and every row is rebound.
        notifyDataSetChanged();
    }
}
