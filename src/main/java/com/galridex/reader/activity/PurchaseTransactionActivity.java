/*
 * Shows the details of one past purchase. It reads a purchase history record passed in the
 * launching intent and lists its purchased items in a vertical RecyclerView through
 * PurchaseTransactionAdapter. It fills text views with the order ID, the transaction ID, a
 * reformatted date, the amount and any promo details. The toolbar's up arrow acts as the back
 * button, and a contact button opens an email chooser addressed to the organization's support
 * address with the order ID in the subject.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.adapters.PurchaseTransactionAdapter;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PurchaseTransactionActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private PurchaseTransactionAdapter mAdapter;
    private ArrayList<PurchaseItemEntity> mItems;
    private PurchaseHistoryEntity mTransaction;
    private Button mContactUs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_transaction);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        mContactUs = (Button)findViewById(R.id.contact_us_button);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The navigation arrow goes through onBackPressed, so it behaves exactly like the system
        // back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The launcher must put a PurchaseHistoryEntity under the key "Items". If the extra is
        // absent, the cast yields null and the next line throws before anything is drawn.
        mTransaction = (PurchaseHistoryEntity) getIntent().getSerializableExtra("Items");
        mItems = mTransaction.getPurchasedItemsList();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new PurchaseTransactionAdapter(this, mItems);
        mRecyclerView.setAdapter(mAdapter);


        TextView orderId = (TextView) findViewById(R.id.order_id_view);
        TextView transactionId = (TextView)findViewById(R.id.transaction_id_view);
        TextView date = (TextView)findViewById(R.id.date_view);
        TextView payable = (TextView)findViewById(R.id.amount_view);
        TextView discount = (TextView)findViewById(R.id.promo_code_view);
        TextView code = (TextView)findViewById(R.id.promo_discount_view);

        orderId.setText(mTransaction.getOrderId());
        transactionId.setText(mTransaction.getTransactionId());
        // The stored date is parsed as a UTC timestamp with milliseconds and a literal trailing Z.
        // Setting the UTC zone matters because the Z is matched only as text and is never read as
        // an offset.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date dateObject = inputFormat.parse(mTransaction.getDate());
            // The output is day-month-year on a 12-hour clock with an AM/PM marker, in the
            // device's own time zone, so the shown time differs from the stored UTC value by the
            // local offset.
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            outputFormat.setTimeZone(TimeZone.getDefault());
            String output = outputFormat.format(dateObject);
            date.setText(output);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        payable.setText(mTransaction.getAmount());

        // Promo rows appear only for a non-null, non-zero discount. Otherwise both rows holding
        // the promo views are set to GONE, so they take no space in the layout.
        if(mTransaction.getPromoDiscount() != null && mTransaction.getPromoDiscount() != 0.00 ) {
            discount.setText(mTransaction.getPromoCode());
            code.setText(mTransaction.getPromoDiscount().toString());
        } else {
            View redeemCodeLinearLayout = findViewById(R.id.linear_layout5);
            View redeemDiscountLinearLayout = findViewById(R.id.linear_layout6);
            redeemCodeLinearLayout.setVisibility(View.GONE);
            redeemDiscountLinearLayout.setVisibility(View.GONE);
        }
        final String subject =  "Enquiry for Order Id: " + mTransaction.getOrderId();

        // An empty organization setting falls back to a fixed support address. The value is final
        // so the click listener can capture it.
        final String supportEmail = SessionUtility.getInstance(this).getOrganizationInfoByString("supportEmailBCC");
        final String helpEmailId = supportEmail.length()>0 ? supportEmail : "care@vendor-support.example";
        mContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.createEmailIntent(PurchaseTransactionActivity.this, helpEmailId,
                        subject,"", "Complete action using");
            }
        });
    }
}
