/*
 * Runs a card payment through Stripe Checkout inside a WebView. onCreate resolves the publishable
 * key, reads order and buyer details from the launching intent, and starts
 * GenerateHashInBackground, which asks the server for a checkout session id. When that succeeds,
 * proceedToPay loads a small page that uses Stripe.js to redirect to checkout, and its
 * WebViewClient watches for this order's final or cancel URL. A final URL is posted back to the
 * server by ReceiveResponseCall, and a "true" reply forwards the buyer to PostPaymentActivity.
 * Every failure path shows a toast and finishes the activity.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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

public class StripeActivity extends AppCompatActivity {

    /**
     * Shown by each background task before it starts and hidden when its result arrives.
     */
    private ContentLoadingProgressBar mProgressBar;
    ApplicationLevel mApp;
    WebView webView;
    /**
     * Publishable key that is written into the checkout page; it stays "" if the organisation JSON
     * lacks it.
     */
    String merchant_key = "";
    int error = 0;
    Map<String, String> params;

    /**
     * Used in the session-create path and in the URL fragments that mark the end of checkout; a
     * missing extra is concatenated as "null" in both.
     */
    String mOrderId;

    private String mPromoCodeId = "";
    private String mOfferDiscount;
    private String mAmount;
    private String mPromoCode = "";
    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";
    private String mCurrencySymbol = "";
    private Context mContext;
    private String mReference;
    SessionUtility prefs;

    /**
     * Written by doInBackground on a worker thread and read in onPostExecute, which AsyncTask runs
     * after it on the main thread.
     */
    private String mStripeSessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_stack);

        webView = findViewById(R.id.webview);

        mProgressBar = findViewById(R.id.progress_bar);

        mApp = ApplicationLevel.getInstance();


        prefs = SessionUtility.getInstance(this);

        // Course-platform builds read the key from the organisation response stored in the
        // session; other builds use the bundled string resource.
        if(prefs.isCoursePlatform()) {
            try {
                JSONObject pgResponseJsonObject;
                String countryCode = prefs.getCountryCode();
                // When a country code is required and known, the key is read from
                // countryPG.<code>.stripePubKey; otherwise it is read from stripePubKey at the top
                // level.
                if(prefs.isCountryCodeRequired() && countryCode != null) {
                    pgResponseJsonObject = prefs.getOrgResponseJson().getJSONObject("countryPG");
                    pgResponseJsonObject = pgResponseJsonObject.getJSONObject(countryCode);
                } else {
                    pgResponseJsonObject = prefs.getOrgResponseJson();
                }
                // A missing object or key throws JSONException, which is swallowed, so
                // merchant_key keeps its "" default.
                merchant_key = pgResponseJsonObject.getString("stripePubKey");
            } catch (JSONException ignore) {
            }
        } else {
            merchant_key = getResources().getString(R.string.merchant_key);
        }
        mContext = this;

        Intent intent = getIntent();

        // Absent extras come back as null and replace the "" field defaults.
        mCurrencySymbol = intent.getStringExtra("CURRENCY_SYMBOL");

        mEmail = intent.getStringExtra("EMAIL_ID");

        mPhone = intent.getStringExtra("PHONE_NUMBER");

        mFirstName = intent.getStringExtra("NAME");

        mPromoCode = intent.getStringExtra("PROMO_CODE");

        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");

        mOrderId = intent.getStringExtra("ORDER_ID");

        // "#.00" always prints two decimals and drops a leading zero, so 499.5 becomes "499.50"
        // and 0.5 becomes ".50". The separator follows the device locale, and an absent extra
        // defaults to 0, which prints ".00".
        DecimalFormat df = new DecimalFormat("#.00");
        mOfferDiscount = df.format(intent.getDoubleExtra("PROMO_DISCOUNT", 0D));

        mAmount = df.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0D));

        // Checkout can start only after the session id arrives, so the WebView is not configured
        // or loaded until then.
        new GenerateHashInBackground().execute();
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "Stripe Payment Screen");
        fa.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);

    }

    @Override
    public void onBackPressed() {
        // Touches outside the dialog do not close it, so the buyer must choose. Only "yes"
        // finishes the screen, and "no" keeps checkout open.
        new AlertDialog.Builder(this).setTitle(getString(R.string.cancel_transaction_label)).setMessage(getString(R.string.cancel_transaction_msg)).setCancelable(false).setNeutralButton(getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            finish();
        }).setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss()).show();
    }


    /**
     * Configures the WebView and loads an inline page that hands the session id to Stripe.js. From
     * then on, the client below decides when the flow ends.
     */
    private void proceedToPay(String stripSessionId) {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Completion is detected by substring. The final URL is not shown in the WebView
                // (returning true stops the load); it is posted to the server instead to confirm
                // payment.
                if(url.contains("stripe/"+ mOrderId +"/checkout/final")) {
                    webView.setVisibility(View.GONE);
                    new ReceiveResponseCall().execute(url);
                    return true;
                }

                // The cancel URL closes the screen right away with a toast and makes no server
                // call.
                if(url.contains("stripe/"+ mOrderId +"/checkout/cancel")) {
                    webView.setVisibility(View.GONE);
                    Toast.makeText(mContext, getResources().getString(R.string.transaction_cancelled),
                            Toast.LENGTH_LONG).show();
                    StripeActivity.this.finish();
                    return true;
                }

                // Any other URL, including the checkout pages, loads normally.
                return super.shouldOverrideUrlLoading(view, url);
            }
        };

        webView.setWebViewClient(webViewClient);

        webView.setVisibility(View.VISIBLE);

        webView.getSettings().setBuiltInZoomControls(true);

        // Checkout pages are fetched fresh, and earlier history and cache are cleared before each
        // load.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);
        // Stripe.js needs JavaScript in order to run redirectToCheckout.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);

        // The inline page builds a Stripe client from the publishable key and redirects to hosted
        // checkout for the given session id.
        String postData = "<html><head><script src=\"https://js.stripe.com/v3/\"></script><script>var stripe = Stripe('"+ merchant_key +"');stripe.redirectToCheckout({\n" +
                "  sessionId: '"+ stripSessionId +"'\n" +
                "}).then(function (result) {\n});</script></head><body></body></html>";


        //load html data
        webView.loadData(postData, "text/html", "UTF-8");
    }

    /**
     * Forwards the order, buyer and amount details to the result screen, then closes this one.
     */
    private void success() {
        String message = getString(R.string.payment_success_msg, mCurrencySymbol, mAmount);
        Intent intent = new Intent(StripeActivity.this, PostPaymentActivity.class);
        intent.putExtra("ORDER_ID", mOrderId);
        intent.putExtra("RESPONSE", "success");
        intent.putExtra("MESSAGE", message);
        intent.putExtra("PROMO_CODE", mPromoCode);
        intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
        intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
        intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
        // The currency symbol and formatted amount are joined with no space, so "$" and "499.00"
        // become "$499.00".
        intent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
        intent.putExtra("EMAIL_ID", mEmail);
        intent.putExtra("FIRST_NAME", mFirstName);
        intent.putExtra("PHONE_NUMBER", mPhone);
        intent.putExtra("PAYMENT_GATEWAY", "payumoney");
        startActivity(intent);
        // Finishing removes checkout from the back stack, so pressing back on the result screen
        // does not return here.
        StripeActivity.this.finish();
    }

    /**
     * Confirms the payment by posting the intercepted final URL to the server.
     */
    private class ReceiveResponseCall extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... urls) {
            // Starts as "false". If the request throws, the placeholder response with
            // Utility.NULL_STATUS_CODE is what gets checked below.
            String result = "false";

            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            HashMap<String, String> locParams = new HashMap<>();

            try {
                // The whole intercepted URL is the request target, and no form parameters are
                // sent.
                response = ApiClient.doPostRequest(urls[0], locParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(response.getStatusCode() == 200) {
                try {
                    JSONObject object = new JSONObject(response.getResponse());
                    // Only a 200 body whose "response" field equals "true" counts as paid. A body
                    // that is not JSON, or has no such field, throws and leaves the result
                    // "false".
                    if(object.getString("response").equals("true")) {
                        result = "true";
                    }
                } catch (JSONException e) {
                    result = "false";
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            if(result.equals("true")) {
                success();
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.error_message),
                        Toast.LENGTH_LONG).show();
                StripeActivity.this.finish();
            }
        }
    }

    /**
     * Fetches the checkout session id for mOrderId from the server.
     */
    private class GenerateHashInBackground extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String statusResult = "false";

            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            HashMap<String, String> locParams = new HashMap<>();


            try {
                // The entire response body is taken as the session id, with no parsing.
                response = ApiClient.doGetRequest("/stripe/" + mOrderId + "/session/create", locParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(response.getStatusCode() == 200) {
                mStripeSessionId = response.getResponse();
                statusResult = "true";
            }
            return statusResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // Success goes on to checkout. A non-200 reply or a network error ends the screen with
            // a toast.
            if (result.equals("true")) {
                proceedToPay(mStripeSessionId);
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.error_message),
                        Toast.LENGTH_LONG).show();
                StripeActivity.this.finish();
            }
        }
    }
}
