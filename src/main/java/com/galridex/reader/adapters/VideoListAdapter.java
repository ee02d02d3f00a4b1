/*
 * Lists videos, carried as BookEntity objects, each with title, subject, duration in minutes and a
 * thumbnail loaded through Glide. Each row's click goes to OnItemClickListener with its item, and
 * upDateEntries swaps the whole list and redraws.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
    }

    private ArrayList<BookEntity> videoList;
    private Context context;
    private final OnItemClickListener listener;
    private GlideRequests mGlideRequest;

    public VideoListAdapter(Context context, ArrayList<BookEntity> videoList, OnItemClickListener listener) {
        this.context = context;
        this.videoList = videoList;
        this.listener = listener;
        // Glide requests are tied to the given context, so loads follow its lifecycle.
        mGlideRequest = GlideApp.with(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.store_package_detail_page_video_item, parent, false);
        return new VideoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((VideoViewHolder) holder).bind(videoList.get(position), listener);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so upDateEntries may be passed null and RecyclerView then
        // binds no rows.
        if (videoList != null) {
            return videoList.size();
        }
        return 0;
    }

    public void upDateEntries(ArrayList<BookEntity> entries) {
        this.videoList = entries;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change if items move.
        return position;
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView subject;
        TextView duration;
        ImageView thumbnail;


        public VideoViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.video_item_title);
            subject = itemView.findViewById(R.id.video_item_language);
            duration = itemView.findViewById(R.id.video_duration);
            thumbnail = itemView.findViewById(R.id.video_item_thumnail);
        }

        public void bind(final BookEntity item, final OnItemClickListener listener) {
            title.setText(item.getTitle());
            subject.setText(item.getSubject());
            // The duration is turned into a String before formatting, e.g. 45 fills the
            // time_in_minutes pattern as "45".
            duration.setText(context.getString(R.string.time_in_minutes, String.valueOf(item.getVideoDuration())));

            // Loading into the same ImageView cancels any earlier request for it, so a recycled
            // row does not end up with the previous item's thumbnail.
            mGlideRequest
                    .load(item.getThumbnailUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(thumbnail);

            // Set on every bind, so a recycled row reports its current item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }
}
