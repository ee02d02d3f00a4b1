/*
 * Shows the submission history of an assignment as a message, a date, a status badge and an
 * optional attached file, and hands file taps to the caller. Each bind reads one entity from the
 * list, picks a badge drawable by status text, and wires the file row to OnItemClickListener with
 * that entry's path and name.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.entities.AssignmentHistoryEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class AssignmentHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<AssignmentHistoryEntity> itemList;
    private OnItemClickListener mListener;
    /**
     * Used only to load the badge drawables through its resources.
     */
    private Context mContext;

    public interface OnItemClickListener {
        /**
         * Receives the path and display name of the tapped attachment.
         */
        void onItemClick(String filePath, String fileName);
    }

    public AssignmentHistoryAdapter(Context mContext, ArrayList<AssignmentHistoryEntity> itemList, OnItemClickListener listener) {
        this.itemList = itemList;
        this.mContext = mContext;
        this.mListener = listener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assignment_history_item, parent, false);
        return new AssignmentHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AssignmentHistoryViewHolder viewHolder = (AssignmentHistoryViewHolder) holder;
        viewHolder.bind(position);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    private class AssignmentHistoryViewHolder extends RecyclerView.ViewHolder {

        private TextView mMessageTextView;
        private TextView mDateTextView;
        private TextView mStatusTextView;
        private TextView mFileNameTextView;

        public AssignmentHistoryViewHolder(View itemView) {
            super(itemView);
            this.mMessageTextView = itemView.findViewById(R.id.message_text_view);
            this.mDateTextView = itemView.findViewById(R.id.date_text_view);
            this.mStatusTextView = itemView.findViewById(R.id.status_tag_text);
            this.mFileNameTextView = itemView.findViewById(R.id.file_text_view);
        }

        public void bind(int position) {
            final AssignmentHistoryEntity item = itemList.get(position);
            mMessageTextView.setText(item.getMessage());
            mDateTextView.setText(item.getDate());
            // Status is compared ignoring case against three known values: rejected gets red,
            // reviewed gets light green and under review gets yellow. Any other text hides the
            // badge.
            String currentStatus = item.getStatus();
            mStatusTextView.setText(item.getStatus());
            if (currentStatus.equalsIgnoreCase("rejected")) {
                mStatusTextView.setBackground(mContext.getResources().getDrawable(R.drawable.bg_rounded_end_red));
                mStatusTextView.setVisibility(View.VISIBLE);
            } else if (currentStatus.equalsIgnoreCase("reviewed")) {
                mStatusTextView.setBackground(mContext.getResources().getDrawable(R.drawable.bg_rounded_end_light_green));
                mStatusTextView.setVisibility(View.VISIBLE);
            } else if (currentStatus.equalsIgnoreCase("under review")) {
                mStatusTextView.setBackground(mContext.getResources().getDrawable(R.drawable.bg_rounded_end_yellow));
                mStatusTextView.setVisibility(View.VISIBLE);
            } else {
                // The background is still reset here, so every branch leaves the badge in a known
                // state when a recycled view is reused.
                mStatusTextView.setBackground(mContext.getResources().getDrawable(R.drawable.bg_rounded_end_yellow));
                mStatusTextView.setVisibility(View.GONE);
            }

            // The file row is filled only when a name exists; otherwise its text and click
            // listener are cleared. A null name throws here.
            if (!(item.getFileName().isEmpty())) {
                // The size is appended in parentheses as given, so a name "report.pdf" with size
                // "120 KB" shows "report.pdf (120 KB)".
                mFileNameTextView.setText(item.getFileName() + " (" + item.getFileSize() + ")");
                mFileNameTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item captured at bind time supplies the path and name, so the
                        // callback reports the attachment of the row as it was last bound.
                        mListener.onItemClick(item.getFilePath(), item.getFileName());
                    }
                });
            } else {
                // Both are cleared because holders are reused; without this, a row with no file
                // would show and open the previous row's attachment.
                mFileNameTextView.setText("");
                mFileNameTextView.setOnClickListener(null);
            }
        }
    }
}
