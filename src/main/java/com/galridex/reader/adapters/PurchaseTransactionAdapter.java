/*
 * Shows the line items of a single purchase in a RecyclerView, with no paging. Each row gets a
 * cover image whose URL is built from the item's type and id, along with the title, type label,
 * optional MRP and discount, and price. The currency symbol and Glide request manager are set up
 * once in the constructor and shared by all rows.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PurchaseTransactionAdapter extends RecyclerView.Adapter {

    private ArrayList<PurchaseItemEntity> purchaseItemRecords;
    /**
     * Always prints two decimals and no leading zero below one. For example, 12.3 becomes "12.30"
     * and 0.5 becomes ".50".
     */
    private DecimalFormat numberFormat = new DecimalFormat("#.00");
    private GlideRequests mGlideRequests;
    private String mCurrencySymbol;


    public PurchaseTransactionAdapter(Context context, ArrayList<PurchaseItemEntity> itemList){
        this.purchaseItemRecords = itemList;
        // An empty session symbol is replaced by the app's default currency resource.
        this.mCurrencySymbol = SessionUtility.getInstance(context).getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()){
            mCurrencySymbol = context.getResources().getString(R.string.currency_symbol);
        }
        mGlideRequests = GlideApp.with(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_item_card, parent, false);
        return new PurchaseTransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PurchaseTransactionViewHolder itemHolder = (PurchaseTransactionViewHolder) holder;
        itemHolder.bind(purchaseItemRecords.get(position));
    }

    @Override
    public int getItemCount() {
        return purchaseItemRecords.size();
    }

    public class PurchaseTransactionViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView title;
        TextView type;
        TextView mrp;
        TextView discount;
        TextView price;
        ImageView itemImage;
        TextView thumbnailTitle;

        PurchaseTransactionViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            title = itemView.findViewById(R.id.title_view);
            type = itemView.findViewById(R.id.type_view);
            mrp = itemView.findViewById(R.id.mrp_view);
            discount = itemView.findViewById(R.id.discount_view);
            price = itemView.findViewById(R.id.price_view);
            itemImage = itemView.findViewById(R.id.item_image);
            thumbnailTitle = itemView.findViewById(R.id.thumbnail_title);
        }

        public void bind(PurchaseItemEntity purchaseItemEntity) {

            thumbnailTitle.setText(purchaseItemEntity.getTitle());
            String mPath = "";
            // Books are looked up by eid, while assessments and packages use id. Any other type
            // leaves the path empty.
            if(purchaseItemEntity.getType().equalsIgnoreCase("book")){
                mPath = "https://reader.example/readerapi/books/" + purchaseItemEntity.getEid() + "/cover";
            } else if(purchaseItemEntity.getType().equalsIgnoreCase("assessment")){
                mPath = "https://reader.example/readerapi/assessments/" + purchaseItemEntity.getId() + "/cover";
            } else if(purchaseItemEntity.getType().equalsIgnoreCase("package")){
                mPath = "https://reader.example/readerapi/packages/" + purchaseItemEntity.getId() + "/cover";
            }
            mGlideRequests.load(mPath)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(itemImage);

            title.setText(purchaseItemEntity.getTitle());
            if(purchaseItemEntity.getType().equalsIgnoreCase("book")){
                // Books are labelled with an "E" prefix, so "book" is shown as "Ebook". Other
                // types are shown as they are.
                type.setText("E" + purchaseItemEntity.getType());
            } else {
                type.setText(purchaseItemEntity.getType());
            }
            // The null check comes first because comparing the Double with 0.0 unboxes it. When
            // there is no discount, the MRP and discount views are not set here.
            if (purchaseItemEntity.getDiscount() != null && purchaseItemEntity.getDiscount() != 0.0) {
                mrp.setText("MRP : "+ purchaseItemEntity.getMrp());
                discount.setText("Discount : " + numberFormat.format(purchaseItemEntity.getDiscount()));
            }
            // The price follows the currency symbol and a single space.
            price.setText(mCurrencySymbol + " " + purchaseItemEntity.getPrice());
        }
    }

}
