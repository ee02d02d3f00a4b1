/*
 * Sends the buyer to a hosted payment page by loading a self-submitting HTML form into a WebView.
 * onCreate resolves the API key, reads order and buyer details from the intent into params, and
 * starts GenerateHashInBackground, which posts params to the server and keeps the returned hash.
 * proceedToPay then copies params and the hash into a form that webview_ClientPost renders and
 * submits to base_url. The payment page reports the outcome through a JavaScript bridge: success
 * opens PostPaymentActivity, while failure and cancel just close the screen.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackAndPayActivity extends AppCompatActivity {
    ApplicationLevel mApp;
    WebView webView;
    String merchant_key = "";
    /**
     * The form built by webview_ClientPost is posted to this address.
     */
    String base_url = "https://biz.traknpay.in/v2/paymentrequest";
    int error = 0;
    Map<String, String> params;

    /**
     * Created lazily when the hash request starts and set back to null on dismiss, so a later run
     * builds a new dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Comes from the server for the current params. It must be set before proceedToPay runs,
     * because it is sent as the form's hash field.
     */
    private String hash;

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
    String productInfo = "";
    SessionUtility prefs;
    /**
     * Sent unchanged as the mode field, both to the hash request and to the gateway form.
     */
    String mode = "TEST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The WebView is built in code and fills the screen, so no layout file is inflated.
        webView = new WebView(this);

        setContentView(webView);

        mApp = ApplicationLevel.getInstance();

        prefs = SessionUtility.getInstance(this);

        // Course-platform builds take the key from the stored organisation response, per country
        // when a country code is required and known; other builds use the bundled string resource.
        if(prefs.isCoursePlatform()) {
            try {
                JSONObject pgResponseJsonObject;
                String countryCode = prefs.getCountryCode();
                if(prefs.isCountryCodeRequired() && countryCode != null) {
                    pgResponseJsonObject = prefs.getOrgResponseJson().getJSONObject("countryPG");
                    pgResponseJsonObject = pgResponseJsonObject.getJSONObject(countryCode);
                } else {
                    pgResponseJsonObject = prefs.getOrgResponseJson();
                }
                // A missing key throws JSONException, which is swallowed, so api_key is later sent
                // as "".
                merchant_key = pgResponseJsonObject.getString("traknpayApiKey");
            } catch (JSONException ignore) {
            }
        }  else {
            merchant_key = getResources().getString(R.string.merchant_key);
        }

        mContext = this;

        Intent intent = getIntent();

        mCurrencySymbol = intent.getStringExtra("CURRENCY_SYMBOL");

        mEmail = intent.getStringExtra("EMAIL_ID");

        mPhone = intent.getStringExtra("PHONE_NUMBER");

        mFirstName = intent.getStringExtra("NAME");

        mPromoCode = intent.getStringExtra("PROMO_CODE");

        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");

        mOrderId = intent.getStringExtra("ORDER_ID");

        productInfo = intent.getStringExtra("PRODUCT_INFO");

        // US symbols keep the separator a dot on every device, so 499.5 becomes "499.50" and never
        // "499,50". An absent extra gives ".00".
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        mOfferDiscount = df.format(intent.getDoubleExtra("PROMO_DISCOUNT", 0D));

        mAmount = df.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0D));

        // The hash request and the form both read this same map, so changing a value here changes
        // both.
        params = new HashMap<>();

        params.put("api_key", merchant_key);
        params.put("order_id", mOrderId);
        params.put("mode", mode);
        params.put("amount", mAmount);
        params.put("currency", "INR");
        params.put("description", productInfo);
        params.put("email", mEmail);
        params.put("name", mFirstName);
        params.put("phone", mPhone);
        params.put("city", "Noida");
        params.put("country", "India");
        params.put("zip_code", "245205");
        params.put("return_url", "https://learn.example/readerapi//mobile/traknpay/checkout/final");
        params.put("udf1", "WAP");

        // The hash must come back before the form can be built, so payment starts from this task's
        // result.
        new GenerateHashInBackground().execute();
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "Payu money Payment Screen");
        fa.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);

    }

    @Override
    public void onBackPressed() {
        // Touches outside the dialog do not close it. Only "yes" finishes the screen.
        new AlertDialog.Builder(this).setTitle(getString(R.string.cancel_transaction_label)).setMessage(getString(R.string.cancel_transaction_msg)).setCancelable(false).setNeutralButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                TrackAndPayActivity.this.finish();
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }


    /**
     * Configures the WebView, registers the result bridge and submits the payment form.
     */
    private void proceedToPay() {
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
                // Every URL loads normally; the outcome arrives only through the bridge.
                return super.shouldOverrideUrlLoading(view, url);
            }


        };

        webView.setWebViewClient(webViewClient);
        webView.setVisibility(View.VISIBLE);


        webView.getSettings().setBuiltInZoomControls(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);

        // JavaScript is needed both for the form's onload auto-submit and for the payment page to
        // call the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);

        //java script interface to handle payment sucess failiure and cancelation of the txn
        webView.addJavascriptInterface(new TrackNpayJavaScriptInterface(mContext), "TraknPay");

        webView.getSettings().setUseWideViewPort(false);


        webView.getSettings().setLoadWithOverviewMode(false);


        // A null, empty or whitespace-only value is sent as "". For example, a phone of "  "
        // becomes "", while any non-blank value is kept untrimmed.
        Map<String, String> source = new HashMap<>();
        source.put("api_key", empty(params.get("api_key")) ? "" : params.get("api_key"));
        source.put("mode", empty(params.get("mode")) ? "" : params.get("mode"));
        source.put("currency", empty(params.get("currency")) ? "" : params.get("currency"));
        source.put("amount", empty(params.get("amount")) ? "" : params.get("amount"));
        source.put("name", empty(params.get("name")) ? "" : params.get("name"));
        source.put("email", empty(params.get("email")) ? "" : params.get("email"));
        source.put("phone", empty(params.get("phone")) ? "" : params.get("phone"));
        source.put("city", empty(params.get("city")) ? "" : params.get("city"));
        source.put("country", empty(params.get("country")) ? "" : params.get("country"));
        source.put("zip_code", empty(params.get("zip_code")) ? "" : params.get("zip_code"));
        source.put("description", empty(params.get("description")) ? "" : params.get("description"));
        source.put("order_id", empty(params.get("order_id")) ? "" : params.get("order_id"));
        source.put("udf1", empty(params.get("udf1")) ? "" : params.get("udf1"));
        source.put("return_url", empty(params.get("return_url")) ? "" : params.get("return_url"));
        // The hash is sent as it is, without the blank check.
        source.put("hash", hash);
        webview_ClientPost(webView, source.entrySet());
    }

    public class TrackNpayJavaScriptInterface {
        Context mContext;

        TrackNpayJavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Opens the result screen with the same extras as the other gateway screens, then closes
         * this one.
         */
        @JavascriptInterface
        public void success() {

            String message = getString(R.string.payment_success_msg, mCurrencySymbol, mAmount);
            Intent intent = new Intent(TrackAndPayActivity.this, PostPaymentActivity.class);
            intent.putExtra("ORDER_ID", mOrderId);
            intent.putExtra("RESPONSE", "success");
            intent.putExtra("MESSAGE", message);
            intent.putExtra("PROMO_CODE", mPromoCode);
            intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
            intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
            intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
            // The currency symbol and amount are joined with no space, for example "$" plus
            // "499.00" gives "$499.00".
            intent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
            intent.putExtra("EMAIL_ID", mEmail);
            intent.putExtra("FIRST_NAME", mFirstName);
            intent.putExtra("PHONE_NUMBER", mPhone);
            intent.putExtra("PAYMENT_GATEWAY", "payumoney");
            startActivity(intent);
            TrackAndPayActivity.this.finish();
        }

        @JavascriptInterface
        public void failure() {
            TrackAndPayActivity.this.finish();
        }

        @JavascriptInterface
        public void cancel() {
            TrackAndPayActivity.this.finish();
        }
    }


    /**
     * Posts params to the server to get the hash. It shows a blocking spinner while the request
     * runs.
     */
    private class GenerateHashInBackground extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // The dialog is reused if it already exists and is shown only if it is not already on
            // screen.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(TrackAndPayActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.initiating_payment));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String statusResult = "false";

            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            try {
                // All of params is sent as the request body, and the form later reuses exactly
                // these values.
                response = ApiClient.doPostRequest("/traknpay/hash", params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(response.getStatusCode() == 200) {
                // The whole response body is kept as the hash.
                hash = response.getResponse().toString();
                statusResult = "true";
            }
            return statusResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed and dropped before either branch runs, so the error path
            // does not leave a dialog behind.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (result.equals("true")) {
                proceedToPay();
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.error_message),
                        Toast.LENGTH_LONG).show();
                TrackAndPayActivity.this.finish();
            }
        }

    }

    /**
     * Builds a page whose only form holds a hidden input for each entry. The form is submitted as
     * soon as the page loads.
     */
    public void webview_ClientPost(WebView webView, Collection<Map.Entry<String, String>> postData) {
        StringBuilder sb = new StringBuilder();

        sb.append("<html><head><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\"></head>");
        // onload submits form1 right away, so the buyer sees the redirect text only briefly.
        sb.append("<body onload='form1.submit()'>");
        // The action is base_url, sent with method post.
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", this.base_url, "post"));
        for (Map.Entry<String, String> item : postData) {
            // escape values so quotes or markup in user data cannot break out of the attribute
            String value = item.getValue() == null ? null : TextUtils.htmlEncode(item.getValue());
            // Keys are inserted as they are. A null value passes through String.format as the text
            // "null".
            sb.append(String.format("<input name='%s' type='hidden' value='%s' />", item.getKey(), value));
        }
        sb.append("</form>Redirecting to payment gateway...</body></html>");

        // loadData reads the page as a URL: "%" and "#" in a value are escaped so they stay text.
        webView.loadData(sb.toString().replace("%", "%25").replace("#", "%23"), "text/html", "utf-8");
    }

    /**
     * Returns true for null, "", or text made only of whitespace, such as " \t".
     */
    public boolean empty(String s) {
        if (s == null || s.trim().equals(""))
            return true;
        else
            return false;
    }
}
