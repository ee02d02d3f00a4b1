/*
 * Binds chat messages to rows showing the sender name, message text and a round profile thumbnail.
 * The name gets a verified badge for admin senders. The thumbnail is fetched by sender id through
 * a Glide request manager tied to the constructor's context, falling back to the avatar drawable
 * on error.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.reader.entities.ChatMessage;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class ChatMessageRecyclerAdapter extends RecyclerView.Adapter<ChatMessageRecyclerAdapter.ViewHolder> {

    private ArrayList<ChatMessage> mMessages;
    private Context mContext;
    private GlideRequests mGlideRequests;
    String ownerId;
    public ChatMessageRecyclerAdapter(ArrayList<ChatMessage> mMessages, String ownerId, Context context) {
        this.mMessages = mMessages;
        this.ownerId = ownerId;
        this.mContext = context;
        // Created once here and reused for every row's image load.
        mGlideRequests = GlideApp.with(context);

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView userName, message;
        ImageView profilePic;

        public ViewHolder(View view) {
            super(view);
            userName = view.findViewById(R.id.user_name_textView);
            message = view.findViewById(R.id.chat_message_message);
            profilePic = view.findViewById(R.id.item_profile_pic);
        }
    }

    @Override
    public ChatMessageRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat_message_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatMessageRecyclerAdapter.ViewHolder holder, final int position) {
        final ChatMessage message = mMessages.get(position);

        holder.userName.setText(message.getUname());
        holder.message.setText(message.getTxt());
        // The badge sits to the right of the name. The else branch clears it, because a recycled
        // row may still carry the badge from an admin message.
        if (message.isIsadmin()) {
            holder.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
        } else {
            holder.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // The URL embeds the sender uid, so every message from one sender requests the same
        // thumbnail. Circle crop rounds the image, and a failed load shows the avatar drawable
        // instead.
        mGlideRequests.load("https://learn.example/readerapi/profile/" + mMessages.get(position).getUid() + "/thumb")
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar).transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.profilePic);

    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }
}
