/*
 * Runs an SSLCommerz payment inside a WebView. onCreate reads the order, buyer and promo details
 * from the intent, formats the payable amount to two decimals, and starts
 * GenerateUrlsInBackground, which asks the server for a gateway session for the order and stores
 * its redirect URL in url. proceedToPay then loads that URL with JavaScript on and exposes
 * SslCOmmerzJavaScriptInterface as "SSLCOMMERZ". The page ends the flow through that interface's
 * success, failure and cancel methods, and success first forwards the order details to
 * PostPaymentActivity.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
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

public class SslCommerzActivity extends AppCompatActivity {

    WebView webView;
    int error = 0;
    /**
     * Written by GenerateUrlsInBackground before proceedToPay reads it, so it must not be loaded
     * before that task reports "true".
     */
    private String url;

    private Context mContext;
    private ApplicationLevel mApp;

    private String mAmount;
    private Double mOfferDiscount;
    private String mOrderId;
    private ContentLoadingProgressBar mProgressBar;


    private String mPromoCodeId = "";
    private String mPromoCode = "";
    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";
    private String mCurrencySymbol = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_stack);
        webView = findViewById(R.id.webview);
        mProgressBar = findViewById(R.id.progress_bar);
        mApp = ApplicationLevel.getInstance();
        mContext = this;
        Intent intent = getIntent();
        mCurrencySymbol = intent.getStringExtra("CURRENCY_SYMBOL");
        mEmail = intent.getStringExtra("EMAIL_ID");
        mPhone = intent.getStringExtra("PHONE_NUMBER");
        mFirstName = intent.getStringExtra("NAME");
        mPromoCode = intent.getStringExtra("PROMO_CODE");
        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        mOrderId = intent.getStringExtra("ORDER_ID");

        // US symbols keep the decimal separator a dot, which Double.parseDouble in success()
        // needs; "#.00" turns 1250.5 into "1250.50" and 0.5 into ".50".
        DecimalFormat formatter = new DecimalFormat("#." + "00", DecimalFormatSymbols.getInstance(Locale.US));
        // A missing extra defaults to 0 for both the discount and the payable amount.
        mOfferDiscount = intent.getDoubleExtra("PROMO_DISCOUNT", 0);
        mAmount = formatter.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));

        new GenerateUrlsInBackground().execute();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString("item_name", "Instamojo Payment Screen");
        mFirebaseAnalytics.logEvent("level_start",params);
    }

    @Override
    public void onBackPressed() {
        // The dialog cannot be cancelled, so the user must choose; Yes closes the screen without
        // passing on any payment result.
        new AlertDialog.Builder(SslCommerzActivity.this)
                .setTitle(getString(R.string.cancel_transaction_label))
                .setMessage(getString(R.string.cancel_transaction_msg))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.yes), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss()).show();

    }

    private void proceedToPay() {
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        // Caching is off and the cache and history are cleared so a stale gateway page is not
        // shown again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);
        // JavaScript must be on both for the gateway page and for it to reach the interface added
        // below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }
        });
        // The page calls SSLCOMMERZ.success(), failure() or cancel(); only methods marked
        // @JavascriptInterface are visible to it.
        webView.addJavascriptInterface(new SslCOmmerzJavaScriptInterface(mContext),
        "SSLCOMMERZ");
        webView.loadUrl(url);
    }

    /**
     * Returns true for null, for "" and for text made only of whitespace.
     */
    public boolean empty(final String s) {
        // Null-safe, short-circuit evaluation.
        return s == null || s.trim().equals("");
    }

    /**
     * Results: "true" on a 200 whose status is "success" (any case) and that carries
     * "redirectGatewayURL"; "400" on a 400, keeping the raw body as message; "false" otherwise,
     * including JSON errors.
     */
    private class GenerateUrlsInBackground extends AsyncTask<Void, Void, String> {

        String message = "";

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            Map<String, String> keyValuesMap = new HashMap<>();

            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            try {
                // The order id goes into the path, so the GET sends an empty parameter map.
                response = ApiClient.doGetRequest("/sslcommerz/" + mOrderId + "/session/get", keyValuesMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponse());
                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                        url = jsonObject.getString("redirectGatewayURL");
                        return "true";
                    } else {
                        return "false";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "false";
            } else if (response.getStatusCode() == 400) {
                message = response.getResponse();
                return "400";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("true")) {
                proceedToPay();
            } else if (result.equals("400") && !message.isEmpty()) {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(mContext,
                        getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    public class SslCOmmerzJavaScriptInterface {
        Context mContext;

        SslCOmmerzJavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void success() {
            // Builds the success text from the symbol and the formatted amount.
            // TOTAL_PAYABLE_AMOUNT parses the amount back to a double, and SUB_TOTAL joins the two
            // strings, e.g. "$" and "1250.50" give "$1250.50".
            String message = getString(R.string.payment_success_msg, mCurrencySymbol, mAmount);
            Intent intent = new Intent(SslCommerzActivity.this, PostPaymentActivity.class);
            intent.putExtra("ORDER_ID", mOrderId);
            intent.putExtra("RESPONSE", "success");
            intent.putExtra("MESSAGE", message);
            intent.putExtra("PROMO_CODE", mPromoCode);
            intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
            intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
            intent.putExtra("TOTAL_PAYABLE_AMOUNT", Double.parseDouble(mAmount));
            intent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
            intent.putExtra("EMAIL_ID", mEmail);
            intent.putExtra("FIRST_NAME", mFirstName);
            intent.putExtra("PHONE_NUMBER", mPhone);
            intent.putExtra("PAYMENT_GATEWAY", "sslcommerz");

            startActivity(intent);
            finish();
        }

        @JavascriptInterface
        public void failure() {
            finish();
        }

        @JavascriptInterface
        public void cancel() {
            finish();
        }

    }


}
