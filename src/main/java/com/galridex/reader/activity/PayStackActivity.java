/*
 * Runs a Paystack checkout in a WebView and hands a confirmed payment to PostPaymentActivity.
 * onCreate resolves a merchant key, copies the buyer and promo extras, formats the amounts and
 * starts GenerateHashInBackground, which asks the backend for the order's authorization URL.
 * proceedToPay loads that URL and watches navigations for the final checkout redirect, taking the
 * payment reference from it. ReceiveResponseCall sends that reference to the backend, and on a
 * confirmed result success() forwards every stored field to the post-payment screen. A failed
 * backend step shows an error toast and closes the activity.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayStackActivity extends AppCompatActivity
{
    String mOrderId;
    private ContentLoadingProgressBar mProgressBar;
    Map<String, String> params;
    /**
     * mAuthorizationUrl is written by GenerateHashInBackground on its worker thread and read in
     * its onPostExecute. mReference is parsed from the redirect URL and passed to
     * ReceiveResponseCall.
     */
    private String mReference, mAuthorizationUrl;
    WebView webView;
    ApplicationLevel mApp;
    String merchant_key = "";
    int error = 0;
    private Context mContext;
    SessionUtility prefs;
    private String mPromoCodeId = "", mPromoCode = "", mEmail = "", mPhone = "", mFirstName = "", mCurrencySymbol = "", mOfferDiscount, mAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_stack);

        webView = (WebView) findViewById(R.id.webview);

        mProgressBar = findViewById(R.id.progress_bar);

        mApp = ApplicationLevel.getInstance();

        prefs = SessionUtility.getInstance(PayStackActivity.this);

        // On the course platform the key comes from the stored org JSON: per country when a
        // country code is required and known, otherwise from its top-level paystackKey. Other
        // builds take the key from a string resource, and any missing JSON key leaves it empty.
        if (prefs.isCoursePlatform()) {
            try {
                String countryId = prefs.getCountryCode();

                if (prefs.isCountryCodeRequired() && countryId != null) {
                    JSONObject countryPG = prefs.getOrgResponseJson().getJSONObject("countryPG");
                    JSONObject paystack = countryPG.getJSONObject(countryId);
                    merchant_key = paystack.getString("paystackKey");
                } else {
                    merchant_key = prefs.getOrgResponseJson().getString("paystackKey");
                }
            } catch (JSONException e) {
                merchant_key = "";
            }
        } else {
            merchant_key = this.getResources().getString(R.string.merchant_key);
        }

        mContext = PayStackActivity.this;

        Intent intent = getIntent();

        mCurrencySymbol = intent.getStringExtra("CURRENCY_SYMBOL");

        mEmail = intent.getStringExtra("EMAIL_ID");

        mPhone = intent.getStringExtra("PHONE_NUMBER");

        mFirstName = intent.getStringExtra("NAME");

        mPromoCode = intent.getStringExtra("PROMO_CODE");

        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");

        mOrderId = intent.getStringExtra("ORDER_ID");

        // #.00 always prints two decimals but drops the leading zero, so 0.5 becomes ".50" and 0.0
        // becomes ".00". It also uses the default locale's decimal separator.
        DecimalFormat decimalFormat = new DecimalFormat("#.00");

        mOfferDiscount = decimalFormat.format(intent.getDoubleExtra("PROMO_DISCOUNT", 0.0));

        mAmount = decimalFormat.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));

        // The payment page can load only after the backend returns an authorization URL, so the
        // flow starts here and continues in that task's onPostExecute.
        new GenerateHashInBackground().execute();

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Paystack Payment Screen");

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public void onBackPressed()
    {
        // Yes closes the screen without any backend call; the dialog can be dismissed only through
        // its buttons.
        new AlertDialog.Builder(PayStackActivity.this)
                .setTitle(getString(R.string.cancel_transaction_label))
                .setMessage(getString(R.string.cancel_transaction_msg))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        PayStackActivity.this.finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Configures the WebView and loads the Paystack authorization page. Payment completion is
     * detected only through the redirect check in shouldOverrideUrlLoading.
     */
    private void proceedToPay(String authorizationUrl) {

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A TLS certificate error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The reference is the second query parameter of the final checkout redirect
                if(url.contains("s/paystack/checkout/final")){
                    // Takes the value of the second '&'-separated parameter: "…final?p=A&q=B"
                    // gives parts[1] "q=B" and mReference "B". The redirect must carry at least
                    // two parameters for these indexes to exist.
                    String[] parts = url.split("&");
                    String rf = parts[1];
                    String[] parts2 = rf.split("=");
                    mReference = parts2[1];

                    // Returning true below stops the WebView from loading the redirect itself; the
                    // page is hidden while the reference is checked.
                    webView.setVisibility(View.GONE);

                    new ReceiveResponseCall().execute(mReference);

                    return true;
                }

                // Any other URL keeps the default handling and loads in this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

        });


        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);

        webView.loadUrl(authorizationUrl);
    }

    /**
     * Runs on the main thread from ReceiveResponseCall.onPostExecute. It builds the message and
     * the extras and replaces this screen with PostPaymentActivity, finishing so that Back does
     * not return to the checkout.
     */
    private  void success(){

        String msg = PayStackActivity.this.getString(R.string.payment_success_msg, mCurrencySymbol, mAmount);

        Intent postPaymentIntent = new Intent(PayStackActivity.this, PostPaymentActivity.class);

        postPaymentIntent.putExtra("ORDER_ID", mOrderId);

        postPaymentIntent.putExtra("RESPONSE", "success");

        postPaymentIntent.putExtra("MESSAGE", msg);

        postPaymentIntent.putExtra("PROMO_CODE", mPromoCode);

        postPaymentIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);

        postPaymentIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);

        postPaymentIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);

        postPaymentIntent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);

        postPaymentIntent.putExtra("EMAIL_ID", mEmail);

        postPaymentIntent.putExtra("FIRST_NAME", mFirstName);

        postPaymentIntent.putExtra("PHONE_NUMBER", mPhone);

        postPaymentIntent.putExtra("PAYMENT_GATEWAY", "paystack");

        startActivity(postPaymentIntent);

        PayStackActivity.this.finish();
    }

    /**
     * Verifies the payment reference with the backend; the progress bar stays visible while the
     * request runs.
     */
    private class ReceiveResponseCall extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {

            // The NULL_STATUS_CODE default makes a thrown exception fall through to the non-200
            // branch and return "false".
            ServiceResponse response = new ServiceResponse("",Utility.NULL_STATUS_CODE);

            Map<String, String> map = new HashMap<String, String>();

            map.put("reference",args[0]);


            try {
                response = ApiClient.doPostRequest("paystack/checkout/final",map);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() ==200){

                try {

                    JSONObject jsonRootObject = new JSONObject(response.getResponse());


                    // Success needs both a 200 status and a response field reading "true". A body
                    // that lacks the field or is not valid JSON counts as failure.
                    String str = jsonRootObject.getString("response");

                    if(str.equals("true")){
                        return "true";

                    }else {

                        return "false";

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }

            }else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            mProgressBar.setVisibility(View.GONE);

            if(result.equals("true")) {
                success();

            } else {
                Toast.makeText(mContext,getResources().getString(R.string.error_message),Toast.LENGTH_LONG).show();
                // A failure closes the screen after the toast, returning the user to the previous
                // activity.
                finish();
            }
        }
    }

    /**
     * Fetches the Paystack authorization URL for mOrderId from the backend; the returned JSON must
     * hold data.authorization_url.
     */
    private class GenerateHashInBackground extends AsyncTask<Void,Void,String> {

        @Override
        protected void onPreExecute() {

            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {

            ServiceResponse response = new ServiceResponse("",Utility.NULL_STATUS_CODE);

            HashMap<String, String> map = new HashMap<>();

            try {
                // The order id is part of the request path, and the parameter map is empty.
                response = ApiClient.doGetRequest("/paystack/"+mOrderId+"/request/get",map);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() ==200){

                try {

                    JSONObject jsonRootObject = new JSONObject(response.getResponse());

                    JSONObject data = jsonRootObject.getJSONObject("data");

                    mAuthorizationUrl = data.getString("authorization_url");

                    return "true";

                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }

            }else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            mProgressBar.setVisibility(View.GONE);

            // Only a parsed URL leads to proceedToPay. A network error, a non-200 status or a
            // missing field shows the toast and closes the screen.
            if(result.equals("true")) {

                proceedToPay(mAuthorizationUrl);

            } else {
                Toast.makeText(mContext,getResources().getString(R.string.error_message),Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
