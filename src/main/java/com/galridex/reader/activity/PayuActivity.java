/*
 * Runs one PayUmoney payment inside a full-screen WebView for an order passed in intent extras.
 * onCreate builds the payment fields in params and starts GenerateHashInBackground, which asks the
 * backend for the hash while a spinner is shown. On success proceedToPay sets up the WebView and
 * posts a hidden HTML form to the gateway's /_payment page. The gateway pages call back through
 * the PayUMoney JavaScript object: success forwards to PostPaymentActivity, while failure and
 * cancel just finish.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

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

public class PayuActivity extends Activity {

    private WebView webView;
    private ApplicationLevel mApp;
    private String mOrderId;
    /**
     * Whole response body of the /payum/hash call, set in the background task and read by
     * proceedToPay.
     */
    private String hash;
    /**
     * Fields built once in onCreate; proceedToPay copies them into the form it posts.
     */
    private Map<String, String> params;
    private ProgressDialog progressDialog;
    private String mAmount;
    private String merchant_key = "";
    private String base_url = "";
    private String mOfferDiscount;
    int error = 0;

    private Context mContext;
    private String mPromoCodeId ="";
    private String mPromoCode ="";
    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";
    private String mCurrencySymbol = "";
    private String productInfo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        mApp = ApplicationLevel.getInstance();
        SessionUtility prefs = SessionUtility.getInstance(this);
        // Course-platform builds take the PayUmoney key from the stored organisation JSON, per
        // country under countryPG when a country code is required and present; other builds use
        // the string resource.
        if (prefs.isCoursePlatform()) {
            try {
                String countryCode = prefs.getCountryCode();
                JSONObject orgResponseJson = null;
                if (prefs.isCountryCodeRequired() && countryCode != null) {
                    orgResponseJson = prefs.getOrgResponseJson().getJSONObject("countryPG").getJSONObject(countryCode);
                } else {
                    orgResponseJson = prefs.getOrgResponseJson();
                }
                // If the JSON lacks this key, the exception is ignored and merchant_key keeps its
                // empty initial value.
                merchant_key = orgResponseJson.getString("payumoneyKey");
            } catch (JSONException e) {
            }
        } else {
            merchant_key = getResources().getString(R.string.merchant_key);
        }
        // Gateway base address; proceedToPay appends "/_payment" to it.
        base_url = getResources().getString(R.string.base_url);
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
        // "0.00" always prints a leading digit, so 0.5 becomes "0.50", and Locale.US keeps the dot
        // separator on any device locale.
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        double offerDiscount = intent.getDoubleExtra("PROMO_DISCOUNT",0);
        mOfferDiscount = df.format(offerDiscount);

        double amount = intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT",0);
        mAmount =  df.format(amount);

        params = new HashMap<>();
        params.put("key", merchant_key);
        params.put("txnid", mOrderId);
        params.put("amount",mAmount);
        // Only the first word of the name is sent: "Ada Lovelace" gives "Ada", and an empty name
        // gives "".
        params.put("firstname",mFirstName.split(" ")[0]);
        params.put("email",mEmail);
        params.put("phone",mPhone);
        // The udf fields carry the organisation id, order id, user id and the fixed "WAP" tag, and
        // they are sent to the hash service too.
        params.put("udf1",mApp.getOrgId());
        params.put("udf2",mOrderId);
        params.put("udf3",mApp.getUserId_2());
        params.put("udf4", "WAP");
        // Backend pages the gateway redirects to after success, failure or cancel.
        params.put("surl","https://learn.coursehost.example/readerapi/payum/checkout/final");
        params.put("furl","https://learn.coursehost.example/readerapi/payum/checkout/failure");
        params.put("curl","https://learn.coursehost.example/readerapi/payum/checkout/cancel");
        params.put("service_provider", "payu_paisa");
        // Product info is cut to its first 100 characters, and the cut value is used both for the
        // hash and the form.
        if (productInfo.length() > 100){
            productInfo = productInfo.substring(0,100);
        }
        params.put("productinfo",productInfo);

        GenerateHashInBackground task = new GenerateHashInBackground();
        // execute() uses the default serial executor, so this waits behind any AsyncTask already
        // running in the app.
        task.execute();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Payu money Payment Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public void onBackPressed() {
        // Non-cancelable confirmation: Yes closes the payment screen, No keeps it open.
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
                        (dialog, which) -> dialog.dismiss()).show();
    }


    /**
     * Exposed to page scripts as window.PayUMoney once proceedToPay registers it; each method is
     * one outcome the loaded pages can report.
     */
    public class PayUJavaScriptInterface {

        Context mContext;
        PayUJavaScriptInterface(Context c){
            mContext = c;
        }
        @JavascriptInterface
        public void success(){
            String message = getString(R.string.payment_success_msg,mCurrencySymbol,mAmount);
            Intent intent = new Intent(PayuActivity.this,PostPaymentActivity.class);
            intent.putExtra("ORDER_ID", mOrderId);
            intent.putExtra("RESPONSE", "success");
            intent.putExtra("MESSAGE", message);
            intent.putExtra("PROMO_CODE", mPromoCode);
            intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
            intent.putExtra("PROMO_DISCOUNT",mOfferDiscount);
            intent.putExtra("TOTAL_PAYABLE_AMOUNT",mAmount);
            intent.putExtra("SUB_TOTAL",mCurrencySymbol+mAmount);
            intent.putExtra("EMAIL_ID",mEmail);
            intent.putExtra("FIRST_NAME",mFirstName);
            intent.putExtra("PHONE_NUMBER",mPhone);
            intent.putExtra("PAYMENT_GATEWAY","payumoney");
            startActivity(intent);
            finish();
        }
        @JavascriptInterface
        public void failure(){
            finish();
        }
        @JavascriptInterface
        public void cancel(){
           finish();
        }
    }

    private class GenerateHashInBackground extends AsyncTask<Void,Void,String> {

        @Override
        protected void onPreExecute() {

            // The dialog is created lazily and shown only if not already visible, so one spinner
            // covers the hash request.
            if (progressDialog == null){
                progressDialog = new ProgressDialog(PayuActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.initiating_payment));
            }
            if (!progressDialog.isShowing()){
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            // Same values as params except surl, furl, curl and service_provider, which are not
            // sent to the hash service.
            Map<String,String> inputMap = new HashMap<>();
            inputMap.put("key", merchant_key);
            inputMap.put("txnid", mOrderId);
            inputMap.put("amount",mAmount);
            inputMap.put("firstname",mFirstName.split(" ")[0]);
            inputMap.put("email",mEmail);
            inputMap.put("phone",mPhone);
            inputMap.put("udf1",mApp.getOrgId());
            inputMap.put("udf2",mOrderId);
            inputMap.put("udf3",mApp.getUserId_2());
            inputMap.put("udf4", "WAP");
            inputMap.put("productinfo",productInfo);
            try {
                // On an I/O or state error the response keeps NULL_STATUS_CODE, so the status
                // check below returns "false".
                response = ApiClient.doPostRequest("/payum/hash", inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                // The whole body is taken as the hash, with no parsing.
                hash = response.getResponse().toString();
                return "true";
            } else {
                return "false";
            }
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismissing and nulling the dialog lets a later onPreExecute build a fresh one.
            if (progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog  = null;
            }
            if(s.equals("true")){
                proceedToPay();
            } else {
                Toast.makeText(mContext,
                        getResources().getString(R.string.error_message),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void proceedToPay(){

        // Called only after the hash arrives; it configures the WebView and then posts the form.
        String orderApiUrl = base_url.concat("/_payment");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of continuing.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps the default behaviour, so redirects, including those to surl, furl and
                // curl, load inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {


            }
        });
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        // No caching and cleared history and cache, so each payment starts from a fresh page.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);
        // JavaScript must be on, both for the form's onload submit and for pages to reach the
        // PayUMoney interface.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        // Registered under the name PayUMoney before the form loads, so pages loaded after it can
        // call it.
        webView.addJavascriptInterface(new PayUJavaScriptInterface(mContext), "PayUMoney");
        Map<String,String> mapParams = new HashMap<>();
        mapParams.put("key", merchant_key);
        mapParams.put("hash", hash);
        // empty() turns null or blank values into "", because the form builder would otherwise
        // write a null value as the text "null"; key and hash are copied without this check.
        mapParams.put("txnid", empty(params.get("txnid")) ? "" : params.get("txnid"));
        mapParams.put("service_provider", "payu_paisa");
        mapParams.put("amount", empty(params.get("amount")) ? "" : params.get("amount"));
        mapParams.put("firstname", empty(params.get("firstname")) ? "" : params.get("firstname"));
        mapParams.put("email", empty(params.get("email")) ? "" : params.get("email"));
        mapParams.put("phone", empty(params.get("phone")) ? "" : params.get("phone"));
        mapParams.put("productinfo",empty(params.get("productinfo")) ? "" : params.get("productinfo"));
        mapParams.put("surl",empty(params.get("surl")) ? "" : params.get("surl"));
        mapParams.put("furl",empty(params.get("furl")) ? "" : params.get("furl"));
        mapParams.put("curl",empty(params.get("curl")) ? "" : params.get("curl"));
        mapParams.put("udf1",empty(params.get("udf1")) ? "" : params.get("udf1"));
        mapParams.put("udf2", empty(params.get("udf2")) ? "" : params.get("udf2"));
        mapParams.put("udf3", empty(params.get("udf3")) ? "" : params.get("udf3"));
        mapParams.put("udf4", empty(params.get("udf4")) ? "" : params.get("udf4"));

        webview_ClientPost(webView,orderApiUrl,mapParams.entrySet());

    }

    // Loads a self-submitting HTML form that POSTs the given fields to the url.
    public  void webview_ClientPost(WebView webView, String url, Collection<Map.Entry<String, String>> postData) {

        // Each entry becomes a hidden input, and the body's onload submits form1 as soon as the
        // page loads.
        StringBuilder sb = new StringBuilder();

        sb.append("<html><head><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\"></head>");
        sb.append("<body onload='form1.submit()'>");
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", url, "post"));
        for (Map.Entry<String, String> item : postData) {
            // Values are HTML-escaped so quotes or angle brackets in a name or product text cannot
            // break out of the value attribute.
            sb.append(String.format("<input name='%s' type='hidden' value='%s' />", item.getKey(),
                    TextUtils.htmlEncode(String.valueOf(item.getValue()))));
        }
        sb.append("</form>");
        sb.append("Redirecting to payment gateway...");
        sb.append("</body></html>");

        // loadData reads the page as a URL: "%" and "#" in a value are escaped so they stay text.
        webView.loadData(sb.toString().replace("%", "%25").replace("#", "%23"),"text/html","utf-8");
    }

    /**
     * True for null and for whitespace-only strings, so "  " is treated as empty.
     */
    public boolean empty(String s){
        if( s== null || s.trim().equals(""))
            return true;
        else
            return false;
    }


}
