/*
 * Runs a Razorpay checkout for an order whose details arrive as intent extras, then confirms the
 * payment with the backend before handing off to PostPaymentActivity. onCreate collects the buyer,
 * promo and amount extras, formats the amounts to two decimals, and picks the currency and the
 * Razorpay key. It then calls startPayment at once, which builds the checkout options and opens
 * the Razorpay screen. Razorpay reports back through onPaymentSuccess or onPaymentError. On
 * success the payment ID is posted on a background task, and only a 200 reply starts the
 * post-payment screen and closes this one.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RazorPayActivity extends Activity implements PaymentResultListener {
    int error = 0;
    String mOrderId;
    private String mPromoCodeId = "";
    private String mPromoCode = "";
    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";
    private String razorpayKeyId;
    private String mCurrencyCode;
    private String mCurrencySymbol = "";
    private String mAmount;
    private String mOfferDiscount;
    private TextView mProgressText;
    String productInfo = "";
    private String mMerchantName = "";

    private SessionUtility mPrefs;
    ApplicationLevel mApp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_razor_pay);
        // Preloading lets the Razorpay checkout start faster when startPayment opens it a few
        // lines later.
        Checkout.preload(getApplicationContext());

        mApp = ApplicationLevel.getInstance();
        mProgressText = findViewById(R.id.progress_text);
        Intent intent = getIntent();
        mCurrencySymbol = intent.getStringExtra("CURRENCY_SYMBOL");
        mEmail = intent.getStringExtra("EMAIL_ID");
        mPhone = intent.getStringExtra("PHONE_NUMBER");
        mFirstName = intent.getStringExtra("NAME");
        mPromoCode = intent.getStringExtra("PROMO_CODE");
        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        mOrderId = intent.getStringExtra("ORDER_ID");
        productInfo = intent.getStringExtra("PRODUCT_INFO");

        // The US locale forces a dot as the decimal separator, so the strings can be parsed later
        // with Double.parseDouble. For example, 499.5 becomes "499.50", and a missing extra (0.0)
        // becomes ".00" because the integer digit is optional.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        mOfferDiscount = df.format(intent.getDoubleExtra("PROMO_DISCOUNT", 0.00));
        mAmount = df.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.00));

        mPrefs = SessionUtility.getInstance(this);

        mCurrencyCode = mPrefs.getCurrencyCode();
        // A missing or empty stored currency falls back to Indian rupees.
        if (mCurrencyCode == null || mCurrencyCode.isEmpty()) {
            mCurrencyCode = "INR";
        }

        try {

            JSONObject orgJson;

            // Country-specific gateway settings are used only when a country code is known
            String countryCode = mPrefs.getCountryCode();
            if(mPrefs.isCountryCodeRequired() && countryCode != null) {
                // The per-country key is looked up under countryPG and then under the country
                // code. A missing section throws JSONException, which leaves the key null for the
                // fallbacks below.
                orgJson = mPrefs.getOrgResponseJson().getJSONObject("countryPG").getJSONObject(countryCode);
            } else {
                orgJson = mPrefs.getOrgResponseJson();
            }

            razorpayKeyId = orgJson.getString("razorpayKeyId");
        } catch (JSONException ex) {
        }
        // Keys are resolved in this order: the organization JSON, then the app's string resource,
        // then a long toast if both are empty. startPayment is still called afterwards.
        if (razorpayKeyId == null || razorpayKeyId.isEmpty()) {

            razorpayKeyId = getString(R.string.razorpayKeyId);
        }

        if (razorpayKeyId == null || razorpayKeyId.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_payment_gateway_alert), Toast.LENGTH_LONG).show();
        }
        startPayment();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Rayzor Pay Payment Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }

    @Override
    public void onBackPressed() {

        // Back asks for confirmation instead of leaving at once. Only Yes finishes the activity,
        // and it sets no result.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cancel_transaction_label))
                .setMessage(getString(R.string.cancel_transaction_msg))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();
    }

    public void startPayment() {

        final Activity activity = this;

        Checkout checkout = new Checkout();

        checkout.setImage(R.drawable.ic_launcher);
        checkout.setKeyID(razorpayKeyId);

        try {
            JSONObject options = new JSONObject();

            options.put("name", mMerchantName);
            options.put("description", productInfo);
            options.put("currency", mCurrencyCode);
            // Razorpay takes the amount in the smallest currency unit, so the two-decimal string
            // is scaled by 100 and truncated. For example, "499.50" becomes 49950.0 and is sent as
            // "49950".
            Double totalAmount = Double.parseDouble(mAmount);
            totalAmount = totalAmount * 100;
            options.put("amount", String.valueOf(totalAmount.longValue()));

            // The notes carry the order and organization IDs plus the buyer's contact details
            // alongside the payment.
            JSONObject notes = new JSONObject();
            notes.put("orderId", mOrderId);
            notes.put("orgId", mApp.getOrgId());
            notes.put("name", mFirstName);
            notes.put("email", mEmail);
            notes.put("phone", mPhone);

            options.put("notes", notes);

            // Prefill puts the buyer's name, email and phone into Razorpay's form, which names the
            // phone field contact.
            JSONObject preFill = new JSONObject();
            preFill.put("name", mFirstName);
            preFill.put("email", mEmail);
            preFill.put("contact", mPhone);


            options.put("prefill", preFill);

            checkout.open(activity, options);
        } catch(Exception e) {
        }
    }

    @Override
    public void onPaymentSuccess(String s) {

        // The string Razorpay passes here is the payment ID, which onSuccess sends to the backend
        // for confirmation.
        onSuccess(s);

    }

    @Override
    public void onPaymentError(int i, String s) {
        // Error code 0 is treated as a user cancellation and any other code as a failure. Both
        // paths close the activity without setting a result.
        if(i == 0) {
            onCancel();
        } else {
            onFail();
        }
    }

    private void onFail() {
        finish();
    }

    private void onCancel() {
        finish();
    }
    private void onSuccess(final String paymentId) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                mProgressText.setText(getString(R.string.adding_items_to_library_post_payment_msg));
            }

            @Override
            protected String doInBackground(Void... voids) {

                // This response object remains when the request throws IOException, so the status
                // check below still runs on a non-null object.
                ServiceResponse servieResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params = new HashMap<>();

                params.put("paymentId", paymentId);

                try {
                    servieResponse = ApiClient.doPostRequest("rzp/checkout/final", params);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only HTTP 200 counts as confirmed. The outcome reaches onPostExecute on the UI
                // thread as the string "true" or "false".
                if (servieResponse.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            }

            @Override
            protected void onPostExecute(String isResponseSuccess) {
                super.onPostExecute(isResponseSuccess);


                if (isResponseSuccess.equals("true")) {

                    String message = getString(R.string.payment_success_msg, mCurrencySymbol, mAmount);

                    Intent intent = new Intent(RazorPayActivity.this, PostPaymentActivity.class);
                    intent.putExtra("ORDER_ID", mOrderId);
                    intent.putExtra("RESPONSE", "success");

                    intent.putExtra("MESSAGE", message);
                    intent.putExtra("PROMO_CODE", mPromoCode);
                    intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    // Amounts are passed as the formatted strings rather than doubles, so the next
                    // screen must read them with getStringExtra.
                    intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);

                    intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    intent.putExtra("SUB_TOTAL",mCurrencySymbol + mAmount);

                    intent.putExtra("EMAIL_ID", mEmail);
                    intent.putExtra("FIRST_NAME", mFirstName);
                    intent.putExtra("PHONE_NUMBER", mPhone);
                    intent.putExtra("PAYMENT_GATEWAY", "razorpay");

                    startActivity(intent);
                    // Finishing removes the payment screen from the back stack, so pressing back
                    // on the post-payment screen doesn't return to checkout.
                    finish();

                } else {

                    // When confirmation fails, the activity stays open showing the progress text,
                    // and a toast is the only feedback.
                    Toast.makeText(RazorPayActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
