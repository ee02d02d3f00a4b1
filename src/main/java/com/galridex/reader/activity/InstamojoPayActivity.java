/*
 * Runs an Instamojo checkout inside a WebView for one order. onCreate reads the order, customer,
 * promo and amount extras into fields, then starts GenerateUrlsInBackground, which asks the
 * backend for the order's payment request and stores its long URL in url. On success onPostExecute
 * calls proceedToPay, which configures the WebView, exposes PayUJavaScriptInterface to the page as
 * "Instamojo" and loads url; any other outcome shows a toast and closes. Script in the loaded page
 * then calls the bridge, which opens a post-payment screen using the fields set in onCreate, or
 * simply closes the activity.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InstamojoPayActivity extends AppCompatActivity {

    /**
     * Written by doInBackground on the worker thread and read by proceedToPay, which runs only
     * after onPostExecute reports "true".
     */
    private String url;
    WebView webView;
    private ProgressBar mProgressBar;
    private Context mContext;
    private String mOrderId;
    private String mAmount;
    /**
     * Not used for any calculation here; it is forwarded unchanged to PostPaymentActivity.
     */
    private Double mOfferDiscount;
    /**
     * These "" defaults are replaced in onCreate by getStringExtra, which yields null when the
     * extra is absent.
     */
    private String mPromoCodeId = "";
    private String mPromoCode = "";

    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";
    private String mCurrencySymbol = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instamojo_pay);
        webView = (WebView) findViewById(R.id.webview);
        mProgressBar = (ProgressBar) findViewById(R.id.webview_progress_bar);

        mContext = this;
        Intent intent = getIntent();
        mCurrencySymbol = intent.getStringExtra("CURRENCY_SYMBOL");

        mEmail = intent.getStringExtra("EMAIL_ID");
        mPhone = intent.getStringExtra("PHONE_NUMBER");
        mFirstName = intent.getStringExtra("NAME");
        mPromoCode = intent.getStringExtra("PROMO_CODE");
        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        mOrderId = intent.getStringExtra("ORDER_ID");
        // The pattern always prints two decimals and an optional integer part, e.g. 1499.5 gives
        // "1499.50" and 0.5 gives ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        mOfferDiscount = intent.getDoubleExtra("PROMO_DISCOUNT", 0.00);
        mAmount = df.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.00));
        // The fetch runs off the main thread; onPreExecute shows the spinner before the request
        // starts.
        new GenerateUrlsInBackground().execute();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params1 = new Bundle();
        params1.putString(FirebaseAnalytics.Param.ITEM_NAME, "Instamojo Payment Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params1);

    }

    @Override
    public void onBackPressed() {
        // The dialog cannot be dismissed by tapping outside, so the user must choose: Yes closes
        // the activity, No only closes the dialog and leaves the payment page open.
        new AlertDialog.Builder(this).setTitle(getString(R.string.cancel_transaction_label)).setMessage(getString(R.string.cancel_transaction_msg)).setCancelable(false)
                .setNeutralButton(getString(R.string.yes), (dialog, id) -> {
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.dismiss()).show();
    }

    @SuppressLint("NewApi")
    private void proceedToPay() {
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setCacheMode(2);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);
        // JavaScript must be on for the page to reach the "Instamojo" bridge registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);


        // Hides the spinner that onPreExecute made visible once a page finishes loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }
        });

        // Page script reaches these methods as Instamojo.success(), Instamojo.failure() and so on;
        // WebView invokes them on its own background thread rather than the main thread.
        webView.addJavascriptInterface(new PayUJavaScriptInterface(mContext),
                "Instamojo");
        webView.loadUrl(url);
    }


    /**
     * True for null, "" and whitespace-only input such as "   "; anything else is false.
     */
    public boolean empty(final String s) {
        return s == null || s.trim().equals("");
    }

    private class GenerateUrlsInBackground extends AsyncTask<Void, Void, String> {

        /**
         * Set only on a 400 response and read in onPostExecute to choose between the server text
         * and the generic error.
         */
        String message = "";

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            HashMap<String, String> hashMap = new HashMap<>();
            // Keeps serviceResponse non-null if the request throws, so the status checks below
            // still run.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                // For order "A12" the path is "/instamojo/A12/request/get", sent with no query
                // parameters.
                serviceResponse = ApiClient.doGetRequest("/instamojo/" + mOrderId + "/request/get", hashMap);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // The result is a status string: "true" once success is set and longurl is stored,
            // "400" with the body kept in message, and "false" otherwise, including when a key is
            // missing and JSONException is thrown.
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    if (jsonObject.getBoolean("success")) {
                        JSONObject jsonChild = jsonObject.getJSONObject("payment_request");
                        url = jsonChild.getString("longurl");
                        return "true";
                    } else return "false";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else if (serviceResponse.getStatusCode() == 400) {
                message = serviceResponse.getResponse();
                return "400";
            } else return "false";
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            // A 400 with an empty body falls through to the generic error; both failure branches
            // close the activity.
            if (status.equals("true"))
                proceedToPay();
            else if (status.equals("400") && !message.isEmpty()) {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }

    /**
     * Its mContext field is set from the constructor and hides the activity's field of the same
     * name inside this class.
     */
    public class PayUJavaScriptInterface {


        Context mContext;


        PayUJavaScriptInterface(Context c) {
            mContext = c;
        }


        @JavascriptInterface
        public void successSingleCheckout(String query) {
            // Fills the success text with the symbol and the two-decimal amount, e.g. "₹" and
            // "1499.50".
            String message = getString(R.string.payment_success_msg, mCurrencySymbol, mAmount);
            Intent intent = new Intent(InstamojoPayActivity.this, SingleClickPostPaymentActivity.class);
            intent.putExtra("ORDER_ID", mOrderId);
            intent.putExtra("MESSAGE", message);
            // The page's query string is passed on as USER_JSON without being parsed here.
            intent.putExtra("USER_JSON", query);
            intent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public void success() {
            String message = getString(R.string.payment_success_msg, mCurrencySymbol, mAmount);
            Intent intent = new Intent(InstamojoPayActivity.this, PostPaymentActivity.class);
            intent.putExtra("ORDER_ID", mOrderId);
            intent.putExtra("RESPONSE", "success");
            intent.putExtra("MESSAGE", message);
            intent.putExtra("PROMO_CODE", mPromoCode);
            intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
            intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
            // Re-reads the raw double from the launching intent, so the receiver gets the
            // unformatted total while SUB_TOTAL carries the formatted text.
            intent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.00));
            intent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
            intent.putExtra("EMAIL_ID", mEmail);
            intent.putExtra("FIRST_NAME", mFirstName);
            intent.putExtra("PHONE_NUMBER", mPhone);
            intent.putExtra("PAYMENT_GATEWAY", "instamojo");
            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public void failure() {
            // Failure and cancel both just close the screen; no result or intent is handed back to
            // the caller.
            finish();

        }

        @JavascriptInterface
        public void cancel() {
            finish();
        }
    }
}
