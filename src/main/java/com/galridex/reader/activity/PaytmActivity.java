/*
 * Runs one Paytm payment for an order whose details arrive as intent extras. onCreate picks the
 * merchant settings and formats the amounts, then starts GenerateCheckSum to fetch a checksum from
 * the backend. Only when that succeeds does onPostExecute call onStartTransaction, which hands the
 * same fields plus the checksum to the Paytm SDK. The SDK callbacks end the screen: a RESPCODE of
 * "01" goes to onSuccess, which forwards the order to PostPaymentActivity, and most other outcomes
 * just finish.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaytmActivity extends AppCompatActivity {

    private String mOfferDiscount;
    /**
     * Holds the payable total as a two-decimal string, reused unchanged as TXN_AMOUNT and in the
     * success extras.
     */
    private String mAmount;
    private String mOrderId;
    private String industryTypeId;
    private String website;
    int error = 0;
    private SessionUtility prefs;
    private String Mid;
    /**
     * Written by GenerateCheckSum on its background thread and read by onStartTransaction, which
     * runs only after the task reports success.
     */
    private String mCheckSumHash;
    private ApplicationLevel mApp;
    private String mPromoCodeId = "";
    private String mPromoCode = "";
    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";
    private String mCurrencySymbol = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_razor_pay);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mApp = ApplicationLevel.getInstance();
        prefs = SessionUtility.getInstance(this);
        // Course-platform builds read the merchant settings from the stored organisation JSON;
        // other builds read them from string resources.
        if (prefs.isCoursePlatform()) {
            try {
                String countryCode = prefs.getCountryCode();
                JSONObject orgResponseJson = null;
                if (prefs.isCountryCodeRequired() && countryCode != null) {
                    // With per-country gateways, the settings sit under countryPG keyed by the
                    // country code; without a country code the top-level JSON is used.
                    orgResponseJson = prefs.getOrgResponseJson().getJSONObject("countryPG").getJSONObject(countryCode);
                } else {
                    orgResponseJson = prefs.getOrgResponseJson();
                }
                Mid = orgResponseJson.getString("paytmMerchantId");
                industryTypeId = orgResponseJson.getString("paytmIndustryTypeId");
                website = orgResponseJson.getString("paytmWebsiteApp");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Mid = getResources().getString(R.string.mid);
            industryTypeId = getResources().getString(R.string.industry_type_id);
            website = getResources().getString(R.string.website);
        }
        Intent intent = getIntent();
        mCurrencySymbol = intent.getStringExtra("CURRENCY_SYMBOL");
        mEmail = intent.getStringExtra("EMAIL_ID");
        mPhone = intent.getStringExtra("PHONE_NUMBER");
        mFirstName = intent.getStringExtra("NAME");
        mPromoCode = intent.getStringExtra("PROMO_CODE");
        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        mOrderId = intent.getStringExtra("ORDER_ID");
        // Locale.US keeps a dot as the decimal separator whatever the device locale; with "#.00",
        // 99.5 becomes "99.50" and 0.5 becomes ".50".
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        double offerDiscount = intent.getDoubleExtra("PROMO_DISCOUNT", 0);
        mOfferDiscount = df.format(offerDiscount);

        double amount = intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0);
        mAmount = df.format(amount);
        // Runs on the thread pool rather than the default serial executor, so it is not queued
        // behind other AsyncTasks in the app.
        new GenerateCheckSum().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Paytm Payment Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }

    @Override
    public void onBackPressed() {
        // A non-cancelable dialog: Yes closes the payment screen, No only dismisses the dialog and
        // stays.
        new AlertDialog.Builder(this).setTitle(getString(R.string.cancel_transaction_label))
                .setMessage(getString(R.string.cancel_transaction_msg)).setCancelable(false)
                .setNeutralButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    public void onStartTransaction() {

        PaytmPGService serv;
        String packageName = getResources().getString(R.string.packageName);
        // Package names containing "teststore" or "coursedemo" use the Paytm staging server; every
        // other build uses production.
        if(packageName.contains("teststore") || packageName.contains("coursedemo")) {
            serv = PaytmPGService.getStagingService();
        } else {
            serv = PaytmPGService.getProductionService();
        }
        // Carries the same field values that GenerateCheckSum posted to generate/checksum, plus
        // the CHECKSUMHASH it returned, so edits to one list need the same edit in the other.
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("MID", Mid);
        paramMap.put("INDUSTRY_TYPE_ID", industryTypeId);
        paramMap.put("WEBSITE", website);
        paramMap.put("CHANNEL_ID", "WAP");
        paramMap.put("REQUEST_TYPE", "DEFAULT");
        paramMap.put("CUST_ID", mApp.getUserId_2());
        paramMap.put("ORDER_ID", mOrderId);
        paramMap.put("TXN_AMOUNT", mAmount);
        paramMap.put("EMAIL", mEmail);
        // A leading plus is dropped, so "+15551234" is sent as "15551234"; GenerateCheckSum has
        // already stripped it by the time this runs.
        if (mPhone.contains("+")) {
            mPhone = mPhone.replace("+", "");
        }
        paramMap.put("MOBILE_NO", mPhone);
        paramMap.put("CALLBACK_URL", "https://learn.coursehost.example/readerapi/validate/checksum");
        paramMap.put("CHECKSUMHASH", mCheckSumHash);
        // The cast succeeds because paramMap was created as a HashMap.
        PaytmOrder order = new PaytmOrder((HashMap<String, String>) paramMap);
        serv.initialize(order, null);
        serv.startPaymentTransaction(this, true, true,
                new PaytmPaymentTransactionCallback() {

                    @Override
                    public void someUIErrorOccurred(String inErrorMessage) {
                        GalridexLogger.info("someUIErrorOccurred", "Payment Transaction : "
                                + inErrorMessage);
                    }

                    @Override
                    public void onTransactionResponse(Bundle inResponse) {

                        GalridexLogger.info("onTransactionResponse", "Payment Transaction : "
                                + inResponse);
                        // Only a RESPCODE of "01" counts as success; both branches below end in
                        // onCancel, so any other code just closes the screen.
                        if (inResponse.getString("RESPCODE").equalsIgnoreCase("01")) {
                            onSuccess();
                        } else {
                            if ( inResponse.getString("RESPMESSAGE")!=null
                                    && inResponse.getString("RESPMSG").length() > 0)
                                onCancel();
                            else onCancel();
                        }
                    }

                    @Override
                    public void networkNotAvailable() {
                    }

                    @Override
                    public void clientAuthenticationFailed(String inErrorMessage) {
                        GalridexLogger.info("clientAuthenticationFailed", "Payment Transaction : "
                                + inErrorMessage);
                    }

                    @Override
                    public void onErrorLoadingWebPage(int iniErrorCode,
                                                           String inErrorMessage, String inFailingUrl) {
                        GalridexLogger.info("onErrorLoadingWebPage", "Payment Transaction : "
                                + inErrorMessage);
                    }

                    @Override
                    public void onBackPressedCancelTransaction() {
                        // Fired when the user backs out inside the Paytm SDK screen; it finishes
                        // this activity without showing the cancel dialog.
                        onCancel();
                    }

                    @Override
                    public void onTransactionCancel(String inErrorMessage,
                                                         Bundle inResponse) {
                        // Only shows a toast; the activity stays open.
                        Toast.makeText(getBaseContext(), "Payment Transaction Failed ",
                                Toast.LENGTH_LONG).show();
                    }

                });
    }



    /**
     * Closes the screen and returns to the caller, with no result set.
     */
    private void onCancel() {
        finish();
    }

    /**
     * Forwards the order to PostPaymentActivity and finishes this screen. The amounts go out as
     * formatted strings, not the doubles that came in, and SUB_TOTAL joins the symbol to the
     * amount, so "$" and "99.50" give "$99.50".
     */
    private void onSuccess() {
        String message = getString(R.string.payment_success_msg, mCurrencySymbol, mAmount);
        Intent intent = new Intent(PaytmActivity.this, PostPaymentActivity.class);
        intent.putExtra("ORDER_ID", mOrderId);
        intent.putExtra("RESPONSE", "success");
        intent.putExtra("MESSAGE", message);
        intent.putExtra("PROMO_CODE", mPromoCode);
        intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
        intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
        intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
        intent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
        intent.putExtra("EMAIL_ID", mEmail);
        intent.putExtra("FIRST_NAME", mFirstName);
        intent.putExtra("PHONE_NUMBER", mPhone);
        intent.putExtra("PAYMENT_GATEWAY", "paytm");
        startActivity(intent);
        finish();
    }

    /**
     * Posts the order fields to the backend and stores the returned CHECKSUMHASH. It reports
     * "true" or "false" so onPostExecute, on the main thread, can either start the payment or show
     * an error and finish.
     */
    private class GenerateCheckSum extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            Map<String, String> inputMap = new HashMap<String, String>();
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                inputMap.put("MID", Mid);
                inputMap.put("INDUSTRY_TYPE_ID", industryTypeId);
                inputMap.put("WEBSITE", website);
                inputMap.put("CHANNEL_ID", "WAP");
                inputMap.put("REQUEST_TYPE", "DEFAULT");
                inputMap.put("ORDER_ID", mOrderId);
                inputMap.put("CUST_ID", mApp.getUserId_2());
                inputMap.put("TXN_AMOUNT", mAmount);
                inputMap.put("EMAIL", mEmail);
                // Modifies the shared mPhone field from the background thread, before
                // onStartTransaction reads it.
                if (mPhone.contains("+")) {
                    mPhone = mPhone.replace("+", "");
                }
                inputMap.put("MOBILE_NO", mPhone);
                inputMap.put("CALLBACK_URL", "https://learn.coursehost.example/readerapi/validate/checksum");
                response = ApiClient.doPaytmPostRequest("generate/checksum",
                        inputMap);
                // Only a 200 reply is parsed; a body without CHECKSUMHASH throws a JSONException,
                // which the catch below turns into "false".
                if (response.getStatusCode() == 200) {
                    JSONObject json = new JSONObject(response.getResponse());
                    mCheckSumHash = json.getString("CHECKSUMHASH");
                    return "true";
                } else {
                    return "false";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A failed checksum never reaches the SDK; the user sees a generic error and the
            // screen closes.
            if (s.equals("true")) {
                onStartTransaction();
            } else {
                Toast.makeText(PaytmActivity.this,
                        getResources().getString(R.string.error_message),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
