/*
 * Lists wallet transactions in a RecyclerView, using one of two row layouts chosen by the
 * isExpiring flag set at construction. Each bound row is filled from the entity at its position.
 * Expiring rows show the amount with the credit label and hide the balance, date and icon.
 * Ordinary rows show a signed amount, the closing balance and an icon picked by the amount's sign.
 * Binding the last row can ask the TransactionListener for another page, guarded by the static
 * isLoading flag that every instance of this adapter shares.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.entities.WalletTransactionEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class WalletTransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list by reference, so rows added to that list appear here once the
     * adapter is notified.
     */
    private ArrayList<WalletTransactionEntity> itemList;
    private Context mContext;
    /**
     * Fixed for the adapter's life; it selects both the row layout in onCreateViewHolder and the
     * branch taken in bind.
     */
    private boolean isExpiring;
    /**
     * Static, so one flag is shared by all adapters; while it is true, reaching the last row
     * requests no further page.
     */
    public static boolean isLoading = false;
    private String mCreditLabel;

    private final TransactionListener listener;

    public WalletTransactionAdapter(Context context, TransactionListener l, ArrayList<WalletTransactionEntity> list,
                                    boolean isExpiring, String creditLabel) {
        mContext = context;
        // This empty list is replaced two lines below by the caller's list, which is kept itself,
        // not copied.
        itemList = new ArrayList<>();
        this.listener = l;
        itemList = list;
        this.isExpiring = isExpiring;
        this.mCreditLabel = creditLabel;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = null;

        if (isExpiring) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expiring_wallet_transaction_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallet_transaction_item, parent, false);
        }

        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates TransactionViewHolder.
        TransactionViewHolder transactionVH = (TransactionViewHolder) holder;
        transactionVH.bind(position);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    private boolean closeToEnd(int position) {
        // True only for the last index, e.g. position 11 when there are 12 items.
        return (itemList.size() - 1 == position);
    }

    private class TransactionViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitleTextView;
        private TextView mDateTextView;
        private TextView mAmountTextView;
        private TextView mClosingBalanceTextView;
        private ImageView mIconImageView;
        private TextView mExpiryDateTextView;

        public TransactionViewHolder(View view) {
            super(view);
            // Both layouts must contain all six ids, because bind calls methods on every one of
            // these views in either mode.
            mTitleTextView = (TextView) view.findViewById(R.id.transaction_title);
            mDateTextView = (TextView) view.findViewById(R.id.transaction_date);
            mClosingBalanceTextView = (TextView) view.findViewById(R.id.closing_balance);
            mAmountTextView = (TextView) view.findViewById(R.id.transaction_amount);
            mExpiryDateTextView = (TextView) view.findViewById(R.id.expiry_date);
            mIconImageView = (ImageView) view.findViewById(R.id.transaction_type_icon);
        }

        public void bind(int pos) {

            // Checked before the row is filled, so the next page is requested as soon as the final
            // row is bound.
            if (closeToEnd(pos) && !isLoading) {
                loadMoreData();
            }

            WalletTransactionEntity transactionEntity = itemList.get(pos);
            mTitleTextView.setText(transactionEntity.getTitle());
            mDateTextView.setText(transactionEntity.getDate());
            // Visibility is set in both branches because a recycled holder keeps whatever its
            // previous row left.
            if(transactionEntity.getExpiryDate().isEmpty()) {
                mExpiryDateTextView.setVisibility(View.GONE);
            } else {
                mExpiryDateTextView.setText("Expires on: "+transactionEntity.getExpiryDate());
                mExpiryDateTextView.setVisibility(View.VISIBLE);
            }

            if (isExpiring) {
                mClosingBalanceTextView.setVisibility(View.GONE);
                mDateTextView.setVisibility(View.GONE);
                mIconImageView.setVisibility(View.GONE);
                // No sign prefix is added here, unlike in the ordinary branch.
                String exipringAmount = transactionEntity.getAmount() + " " +mCreditLabel;
                mAmountTextView.setText(exipringAmount);
            } else {
                mClosingBalanceTextView.setText("Closing balance : " + transactionEntity.getClosingBalance());
                // Zero takes the else branch, so an amount of 0 gets the walletr icon and no plus
                // sign, while 25 shows "+25".
                if (transactionEntity.getAmount() > 0) {
                    mIconImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wallet));
                    mAmountTextView.setText("+" + transactionEntity.getAmount());
                } else {
                    mIconImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.walletr));
                    mAmountTextView.setText(String.valueOf(transactionEntity.getAmount()));
                }
            }
        }

    }

    private void loadMoreData() {
        // Only request another page when the current one was full
        if (itemList.size() < listener.getSkipCount() + 12) {
            return;
        }
        // Set before the listener is called, so binding the last row again while the request is
        // pending does not request twice.
        isLoading = true;
        listener.loadMoreData(true);
    }

    /**
     * Implemented by the host, which supplies the skip count used in the page check and receives
     * the request for more rows; this adapter always passes true.
     */
    public interface TransactionListener {
        public void loadMoreData(boolean isLoadMore);

        public int getSkipCount();

    }
}
