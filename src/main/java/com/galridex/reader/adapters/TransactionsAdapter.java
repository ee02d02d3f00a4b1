/*
 * Shows a list of payment transactions, one row per TransactionEntity, and asks its
 * TransactionListener for another page when the last row is bound. onBindViewHolder hands each row
 * to ItemViewHolder.bind, which fills the texts, loads the circular profile picture and shows
 * exactly one status tag. Paging depends on the static isLoading flag and on
 * listener.getSkipCount(): a request goes out only once the list holds at least skip + 12 items.
 * The list is held by reference, so callers that change it must then call upDateEntries to redraw.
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
import com.bumptech.glide.request.RequestOptions;
import com.galridex.reader.entities.TransactionEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class TransactionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<TransactionEntity> mItems;
    private final TransactionListener listener;
    private GlideRequests mGlideRequests;

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mItemsTextView, mOrderIdTextView, mDateTextView, mAmountTextView, mUserNameTextView;
        private TextView mSuccessTag, mFailedTag, mInitiatedTag;
        private ImageView mProfileImageView;

        private ItemViewHolder(View itemView) {
            super(itemView);
            mItemsTextView = itemView.findViewById(R.id.transaction_items);
            mOrderIdTextView = itemView.findViewById(R.id.order_id_label);
            mDateTextView = itemView.findViewById(R.id.date_view);
            mAmountTextView = itemView.findViewById(R.id.amount_view);
            mUserNameTextView = itemView.findViewById(R.id.profile_name);
            mSuccessTag = itemView.findViewById(R.id.success_label);
            mFailedTag = itemView.findViewById(R.id.failed_label);
            mInitiatedTag = itemView.findViewById(R.id.initiated_label);
            mProfileImageView = itemView.findViewById(R.id.profile_pic);
        }

        public void bind(final TransactionEntity entity, final int position, final TransactionListener listener) {

            // Binding the last row triggers paging, and the isLoading check keeps repeated binds
            // of that row from sending the request again while the flag stays true.
            if (closeToEnd(position)) {
                if (!isLoading) {
                    loadMoreData();
                }
            }
            if (mGlideRequests != null) {
                mGlideRequests
                        .load(entity.getProfilePicUrl())
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.avatar)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mProfileImageView);
            }

            mUserNameTextView.setText(entity.getUserName() + " | " + entity.getUserPhone());
            mItemsTextView.setText(entity.getItems());
            // For example, order id A1 on channel APP reads "Order Id : A1(APP)".
            mOrderIdTextView.setText("Order Id : " + entity.getOrderId() + "(" + entity.getChannel() + ")");
            mDateTextView.setText(entity.getDate());
            mAmountTextView.setText(entity.getAmount());

            // A recycled holder may still show a tag from an earlier row, so all three tags are
            // hidden before one is turned back on.
            mSuccessTag.setVisibility(View.GONE);
            mFailedTag.setVisibility(View.GONE);
            mInitiatedTag.setVisibility(View.GONE);


            // A null status throws NullPointerException here, and any value other than the two
            // codes shows the initiated tag.
            if(entity.getStatus().equals("TXN_SUCCESS")) {
                mSuccessTag.setVisibility(View.VISIBLE);
            }else if(entity.getStatus().equals("TXN_FAILURE")) {
                mFailedTag.setVisibility(View.VISIBLE);
            }else {
                mInitiatedTag.setVisibility(View.VISIBLE);
            }
        }

    }

    public TransactionsAdapter(Context context, ArrayList<TransactionEntity> itemList, TransactionListener listener) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mGlideRequests = GlideApp.with(mContext);
        mItems = itemList;
        this.listener = listener;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.transaction_list_item, parent, false);
        return new TransactionsAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((TransactionsAdapter.ItemViewHolder) holder).bind(mItems.get(position), position, listener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void upDateEntries() {
        this.notifyDataSetChanged();
    }

    /**
     * Static, so one flag is shared by every instance of this adapter; within this class it is
     * only ever set, to true, by loadMoreData.
     */
    public static boolean isLoading = false;

    private boolean closeToEnd(int position) {
        // True only for the final position, e.g. position 11 when the list holds 12 items.
        return ((mItems.size() - 1) == position);
    }

    private void loadMoreData() {
        // Continues only when the list holds at least skip + 12 items. For example, with skip 24,
        // a list of 30 returns here, while a list of 36 goes on to ask for more.
        if (mItems.size() < (listener.getSkipCount() + 12)) {
            return;
        }
        // Set before the callback so that a bind happening during it will not request again.
        isLoading = true;
        listener.loadMoreData(true);
    }


    public interface TransactionListener {
        void loadMoreData(boolean loadMore);

        int getSkipCount();
    }
}
