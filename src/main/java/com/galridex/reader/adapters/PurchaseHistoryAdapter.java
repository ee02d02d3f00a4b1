/*
 * Lists the user's past purchases in a RecyclerView and pages further records in from
 * PurchaseHistoryActivity. Each row shows items, order id, transaction id, amount and a local-time
 * date, and tapping it opens the transaction screen with that record. Binding the last row calls
 * loadMoreData. It compares the list size with the activity's static skip value and then runs a
 * new LoadPurchaseHistoryTask on the activity. The static isLoading flag, shared by all instances,
 * holds back further requests while it is true. updateEntries is how fetched pages are added to
 * the list.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.PurchaseTransactionActivity;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.ziaias.courses.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PurchaseHistoryAdapter extends RecyclerView.Adapter {

    /**
     * This is the same object as context, but kept with the activity type so that its task field
     * and inner task class can be reached.
     */
    private PurchaseHistoryActivity mItemParent;
    Context context;
    ArrayList<PurchaseHistoryEntity> purchaseHistoryRecords;

    public PurchaseHistoryAdapter(PurchaseHistoryActivity context, ArrayList<PurchaseHistoryEntity> purchaseHistoryRecords){
        this.context = context;
        this.mItemParent = context;
        this.purchaseHistoryRecords = purchaseHistoryRecords;
    }

    /**
     * Static, so it is shared by every instance. This class only ever sets it to true.
     */
    public static boolean isLoading = false;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_history_card, parent, false);
        return new PurchaseHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PurchaseHistoryViewHolder itemHolder = (PurchaseHistoryViewHolder) holder;

        // bind sets the text fields before it parses the date. If parsing fails, those texts are
        // shown, but the date view and click listener stay as they were.
        try {
            itemHolder.bind(purchaseHistoryRecords.get(position));
        } catch(ParseException e) {
            e.printStackTrace();
        }
        // The paging check runs after the row is filled.
        if (closeToEnd(position)) {
            if (!isLoading) {
                loadMoreData();
            }
        }
    }

    @Override
    public int getItemCount() {
        return purchaseHistoryRecords.size();
    }

    public void updateEntries(ArrayList<PurchaseHistoryEntity> list) {
        // Records are appended when the list already has entries. Otherwise a new list replaces
        // it, and that list is no longer the one passed to the constructor.
        if(purchaseHistoryRecords != null && purchaseHistoryRecords.size() != 0) {
            purchaseHistoryRecords.addAll(list);
        } else {
            purchaseHistoryRecords = new ArrayList<>();
            purchaseHistoryRecords.addAll(list);
        }
        // Every row is redrawn, not only the appended range.
        notifyDataSetChanged();
    }

    private boolean closeToEnd(int position) {
        return (purchaseHistoryRecords.size() - 1 == position);
    }

    private void loadMoreData() {
        // Stops when the list is shorter than skip plus 12. For example, with skip 12, a list of
        // 20 is below 24 and nothing is fetched.
        if (purchaseHistoryRecords.size() < PurchaseHistoryActivity.skip + 12) {
            return;
        }
        isLoading = true;
        // A task that is already there is cancelled before a fresh one starts. Both branches run a
        // new inner task instance created on the activity.
        if(mItemParent.mLoadPurchaseHistoryTask != null){
            mItemParent.mLoadPurchaseHistoryTask.cancel(true);
            mItemParent.new LoadPurchaseHistoryTask().execute();
        } else {
            mItemParent.new LoadPurchaseHistoryTask().execute();
        }
    }

    public class PurchaseHistoryViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView items;
        TextView orderId;
        TextView transactionId;
        TextView date;
        TextView amount;

        PurchaseHistoryViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            items = itemView.findViewById(R.id.items_view);
            orderId = itemView.findViewById(R.id.order_id_view);
            transactionId = itemView.findViewById(R.id.transaction_id_view);
            date = itemView.findViewById(R.id.date_view);
            amount = itemView.findViewById(R.id.amount_view);
        }

        public void bind(PurchaseHistoryEntity purchaseHistoryEntity) throws ParseException {
            items.setText(purchaseHistoryEntity.getItems());
            orderId.setText(purchaseHistoryEntity.getOrderId());
            transactionId.setText(purchaseHistoryEntity.getTransactionId());
            amount.setText(purchaseHistoryEntity.getAmount());
            // The input must match this pattern, including the literal "T" and "Z", and it is read
            // as UTC.
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format1.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dt1 = format1.parse(purchaseHistoryEntity.getDate());
            // The date is shown in the device's time zone. It uses a 24-hour hour field with an
            // AM/PM marker, and the whole string is upper-cased.
            DateFormat format2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss a");
            format2.setTimeZone(TimeZone.getDefault());
            String finalDateString = format2.format(dt1);
            date.setText(finalDateString.toUpperCase());
            // The record travels as the "Items" extra, which requires the entity to be
            // Serializable or Parcelable.
            cardView.setOnClickListener(v -> context.startActivity(new Intent(context, PurchaseTransactionActivity.class).putExtra("Items", purchaseHistoryEntity)));
        }
    }
}
