/*
 * Shows the confirmation screen after a successful payment. onCreate reads the order message,
 * order id, subtotal, promo and buyer details from the launching intent, fills the views, empties
 * the shopping cart and logs a screen event. The single action button gets its label from
 * organisation settings. Its click handler reads that label back to decide where to go, so the
 * text set in onCreate is the state the click relies on. Both navigation paths clear the task and
 * reopen the home screen on a chosen tab, while buyer and promo values are kept for forwarding in
 * a payment-screen intent.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

public class PostPaymentActivity extends AppCompatActivity {

    private Toolbar mToolbar ;

    private String mPromoCodeId = "" ;
    private String mPromoCode = "" ;
    /**
     * Chained assignment: mOfferDiscount gets 0.0 first and the same value is then assigned to
     * mAmount, so both start at 0.0 until onCreate overwrites them from the intent.
     */
    private Double mOfferDiscount,mAmount=mOfferDiscount=0.0d;
    /**
     * Gateway name taken from the intent; the click handler matches it against known names to pick
     * which payment screen to start.
     */
    String paymentGateway="";

    private String mCurrencySymbol = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_payment);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.green_button));
        setSupportActionBar(mToolbar);

        // Status bar colouring needs API 21, hence the version guard; on older devices only the
        // toolbar turns green.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.green_button_dark));
        }

        TextView status = findViewById(R.id.pos_payment_status) ;
        TextView orderId = findViewById(R.id.orderIdText) ;
        TextView msg = findViewById(R.id.payment_remark) ;
        TextView subText = findViewById(R.id.subTotalText) ;
        TextView thankYou = findViewById(R.id.thanku_text);
        Button goToCourses = findViewById(R.id.go_to_library_btn) ;

        Intent intent = getIntent() ;

        String transaction_msg = intent.getStringExtra("MESSAGE");
        String transaction_order_id = intent.getStringExtra("ORDER_ID");

        mPromoCode = intent.getStringExtra("PROMO_CODE") ;
        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID") ;
        // Both doubles default to 0.0 when their extra is absent, and that is the value later
        // forwarded.
        mOfferDiscount = intent.getDoubleExtra("PROMO_DISCOUNT",0.0d);
        mAmount = intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT",0.0d);
        paymentGateway = intent.getStringExtra("PAYMENT_GATEWAY");

        String transaction_subtotal = intent.getStringExtra("SUB_TOTAL");

        String mBuyerEmailId = intent.getStringExtra("EMAIL_ID") ;
        String mBuyerName = intent.getStringExtra("FIRST_NAME") ;
        String mBuyerPhoneNumber = intent.getStringExtra("PHONE_NUMBER") ;

        SessionUtility mSessionUtility = SessionUtility.getInstance(this) ;
        mCurrencySymbol = mSessionUtility.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getResources().getString(R.string.currency_symbol) ;
        }


        // Support address shown in the remark text; an empty organisation value falls back to a
        // fixed address.
        String mBccEmail = mSessionUtility.getOrganizationInfoByString("supportEmailBCC") ;
        if (mBccEmail.isEmpty()) {
            mBccEmail = "care@helpdesk.example" ;
        }

        msg.setText(getString(R.string.post_payment_support_msg, mBccEmail)) ;

        getSupportActionBar().setTitle(getString(R.string.payment_successful));
        thankYou.setText(getString(R.string.payment_success_remark)) ;

        // The courses wording is used if the platform is a course platform or either organisation
        // flag is set, otherwise the library wording; the click handler later compares against
        // exactly these two strings.
        boolean mValue = (mSessionUtility.isCoursePlatform() || mSessionUtility.getBooleanFromOrgByTag("storeCourses") || mSessionUtility.getBooleanFromOrgByTag("library-courses") );

        if (mValue) {
            goToCourses.setText(getString(R.string.go_to_my_courses)) ;
        } else {
            goToCourses.setText(getString(R.string.go_to_library));
        }

        // The purchase is complete, so the shared cart instance is emptied here, before the user
        // can navigate anywhere.
        ShoppingCartFragment.getInstance().clearCart();


        status.setText(transaction_msg);
        orderId.setText(transaction_order_id);
        subText.setText(transaction_subtotal);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        goToCourses.setOnClickListener(view -> {

            // Both label branches build the same home-screen intent and differ only in the
            // GO_TO_TAB extra.
            if(goToCourses.getText().equals(getString(R.string.go_to_library))){
               Intent intent1 = new Intent(PostPaymentActivity.this, HomeScreenActivity.class);
                // CLEAR_TASK only takes effect together with NEW_TASK; combined, they remove this
                // screen and everything beneath it and make the home screen the root of a fresh
                // task.
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The default library tab is looked up at click time rather than stored.
                intent1.putExtra("GO_TO_TAB", Utility.getDefaultLibraryTab(this));
                finish();
                startActivity(intent1);
            }
            else if(goToCourses.getText().equals(getString(R.string.go_to_my_courses))){
                Intent intent1 = new Intent(PostPaymentActivity.this, HomeScreenActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.putExtra("GO_TO_TAB", "My Courses");
                finish();
                startActivity(intent1);
            }
            else {
                Intent mIntent = null;
                // Only this first name is compared case-sensitively; the rest use
                // equalsIgnoreCase. An unmatched name leaves mIntent null.
                if(this.paymentGateway.equals("payumoney")) {
                    mIntent = new Intent(PostPaymentActivity.this, PayuActivity.class);

                } else if(this.paymentGateway.equalsIgnoreCase("payuza")){
                    mIntent = new Intent(PostPaymentActivity.this, PayuZaActivity.class);

                }else if(this.paymentGateway.equalsIgnoreCase("razorpay")){

                    mIntent = new Intent(PostPaymentActivity.this, RazorPayActivity.class);
                }else if(this.paymentGateway.equalsIgnoreCase("paytm")){

                    mIntent = new Intent(PostPaymentActivity.this, PaytmActivity.class);
                }else if(this.paymentGateway.equalsIgnoreCase("instamojo")){

                    mIntent = new Intent(PostPaymentActivity.this, InstamojoPayActivity.class);
                } else if(this.paymentGateway.equalsIgnoreCase("paypal")) {

                    mIntent = new Intent(PostPaymentActivity.this, PayPalActivity.class);

                }

                if (mIntent != null) {
                    mIntent.putExtra("paymentGateway",this.paymentGateway);
                }
                // When no gateway matched, nothing is started and this screen stays open.
                if(mIntent!=null) {
                    mIntent.putExtra("EMAIL_ID", mBuyerEmailId);
                    mIntent.putExtra("NAME", mBuyerName);
                    mIntent.putExtra("PHONE_NUMBER", mBuyerPhoneNumber);
                    mIntent.putExtra("PROMO_CODE", mPromoCode);
                    mIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    // Amount and discount go out as the doubles read from the intent, 0.0 where
                    // the extra was missing.
                    mIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    mIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    mIntent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);

                    startActivity(mIntent);
                    finish();
                }
            }
        });

        // Records the screen as a LEVEL_START event, with the screen name as ITEM_NAME.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Post payment Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar's up arrow behaves exactly like the system back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the toolbar shows no option items.
        return true;
    }

}
