/*
 * Shows one numbered circle per question in a RecyclerView, styles each circle by that question's
 * status, and reports taps back to the owner. Each bind reads the shared question list, so a list
 * passed to updateEntries is what every later bind sees. The owner receives the tapped zero-based
 * position through ItemClickListener.
 */
package com.galridex.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.entities.ReviseQuestionsEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class AssessmentLeftGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ReviseQuestionsEntity> reviseQuestionList;
    private ItemClickListener mClickListener;
    /**
     * These values go straight to setTextColor, so they are resolved color ints rather than
     * resource ids. Gray is used for unanswered circles, and white is used on the filled green or
     * red ones.
     */
    int colorGray, colorWhite;

    public AssessmentLeftGridAdapter(ArrayList<ReviseQuestionsEntity> reviseQuestionList, ItemClickListener listener, int colorGray, int colorWhite) {
        this.reviseQuestionList = reviseQuestionList;
        this.mClickListener = listener;
        this.colorGray = colorGray;
        this.colorWhite = colorWhite;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assessment_left_grid_item, parent, false);
        return new GridViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final GridViewHolder gridViewHolder = (GridViewHolder) holder;
        gridViewHolder.bind(position);
    }

    @Override
    public int getItemCount() {
        return reviseQuestionList.size();
    }

    /**
     * Swaps the list reference and redraws every row with no diffing, so all bound circles are
     * rebuilt.
     */
    public void updateEntries(ArrayList<ReviseQuestionsEntity> reviseQuestionList) {
        this.reviseQuestionList = reviseQuestionList;
        notifyDataSetChanged();
    }

    private class GridViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        GridViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.question_number_label);
        }

        /**
         * Labels are one-based, so position 0 shows "1". Status is matched ignoring case, so
         * "Answered" and "ANSWERED" both give the green circle. Any other value falls to the
         * bordered gray style, and a null status throws.
         */
        private void bind(final int position) {
            title.setText(String.valueOf(position + 1));
            if (reviseQuestionList.get(position).getQuestionStatus().equalsIgnoreCase("answered")) {
                title.setBackgroundResource(R.drawable.bg_circular_green);
                title.setTextColor(colorWhite);
            } else if (reviseQuestionList.get(position).getQuestionStatus().equalsIgnoreCase("skipped")) {
                title.setBackgroundResource(R.drawable.bg_circular_red);
                title.setTextColor(colorWhite);
            } else {
                title.setBackgroundResource(R.drawable.bg_cicular_border);
                title.setTextColor(colorGray);
            }
            // A new listener is attached on every bind, so a recycled view reports the position it
            // was last bound to rather than an earlier one.
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mClickListener.onItemClick(position);
                }
            });
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
