/*
 * Runs an eSewa checkout inside a WebView and passes a confirmed payment on to
 * PostPaymentActivity. onCreate picks the merchant code, either from the stored organisation
 * response (per country when required) or from a string resource. It then reads the order, buyer
 * and amount extras, formatting the amounts to two decimals. proceedToPay sets up the WebView and
 * auto-submits a hidden POST form to the gateway. When the page navigates to the checkout final
 * URL, ReceiveResponseCall fetches that URL in the background; a JSON 'response' of 'true' leads
 * to success(), and anything else shows a toast and closes the screen.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

public class EsevaActivity extends AppCompatActivity {

    WebView webView;
    String merchant_key = "";
    int error = 0;
    SessionUtility prefs;
    String mOrderId;
    private String mAmount;
    private String mOfferDiscount;
    private Context mContext;
    private String mPromoCode = "";
    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";
    Map<String, String> params;
    private String mCurrencySymbol = "";
    private String mPromoCodeId = "";
    private ContentLoadingProgressBar mProgressBar;
    ApplicationLevel mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_stack);

        webView = findViewById(R.id.webview);
        mProgressBar = findViewById(R.id.progress_bar);
        mApp = ApplicationLevel.getInstance();
        prefs = SessionUtility.getInstance(this);

        // On the course platform the code comes from the saved organisation JSON. When a country
        // code is required and present, it is read from countryPG under that code; otherwise it is
        // read from the top level.
        if (prefs.isCoursePlatform()) {
            JSONObject orgResponse;
            try {
                String currencyCode = prefs.getCountryCode();
                if (prefs.isCountryCodeRequired() && currencyCode != null) {
                    JSONObject cpg = prefs.getOrgResponseJson().getJSONObject("countryPG");
                    orgResponse = cpg.getJSONObject(currencyCode);
                } else {
                    orgResponse = prefs.getOrgResponseJson();
                }
                merchant_key = orgResponse.getString("esewaMerchantCode");
            } catch (JSONException e) {
            }
        } else {
            merchant_key = getResources().getString(R.string.merchant_key);
        }

        mContext = this;

        Intent extras = getIntent();
        mCurrencySymbol = extras.getStringExtra("CURRENCY_SYMBOL");
        mEmail = extras.getStringExtra("EMAIL_ID");
        mPhone = extras.getStringExtra("PHONE_NUMBER");
        mFirstName = extras.getStringExtra("NAME");
        mPromoCode = extras.getStringExtra("PROMO_CODE");
        mPromoCodeId = extras.getStringExtra("PROMO_CODE_ID");
        mOrderId = extras.getStringExtra("ORDER_ID");
        // Locale.US symbols keep '.' as the decimal separator, so success() can read the strings
        // back with Double.parseDouble. '#.00' always gives two decimals, so 1250.5 becomes
        // '1250.50' and 0.0 becomes '.00', which still parses to 0.0.
        DecimalFormat decimalFormat = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        mOfferDiscount = decimalFormat.format(extras.getDoubleExtra("PROMO_DISCOUNT", 0.0));
        mAmount = decimalFormat.format(extras.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));

        // proceedToPay runs only after the fields above are set, because the posted form reads
        // mAmount, mOrderId and merchant_key.
        proceedToPay();
    }

    private void proceedToPay() {
        // The client is installed before any page loads, so the final redirect reaches
        // shouldOverrideUrlLoading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, null);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels that load instead of continuing it.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Reaching the final callback URL hides the WebView and hands the URL to
                // ReceiveResponseCall. Returning true stops the WebView from loading it itself.
                if (url.contains("esewa/mobile/checkout/final")) {
                    webView.setVisibility(View.GONE);
                    new ReceiveResponseCall().execute(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });


        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        // History and cache are cleared and caching is turned off, so each checkout starts without
        // stored pages.
        webView.clearHistory();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);


        // tAmt repeats amt, the next three fields are '0', and fu and su both point at the final
        // URL that shouldOverrideUrlLoading watches for. udf1 carries the organisation id, pid the
        // order id and scd the merchant code.
        Map<String, String> mapParams = new HashMap<>();
        mapParams.put("amt", mAmount);
        mapParams.put("tAmt", mAmount);
        mapParams.put("txAmt", "0");
        mapParams.put("psc", "0");
        mapParams.put("pdc", "0");
        mapParams.put("fu", "https://learn.example/readerapi/esewa/mobile/checkout/final");
        mapParams.put("su", "https://learn.example/readerapi/esewa/mobile/checkout/final");
        mapParams.put("udf1", mApp.getOrgId());
        mapParams.put("pid", mOrderId);
        mapParams.put("scd", merchant_key);

        // A HashMap keeps no fixed order, so the form fields may be written in any order.
        webview_ClientPost(webView, "https://esewa.com.np/epay/main", mapParams.entrySet());
    }

    /**
     * Builds a page with one hidden input per entry whose body onload submits the form. This turns
     * loadData, which only shows markup, into a POST to the given URL. Keys and values are written
     * as given inside single-quoted attributes.
     */
    public void webview_ClientPost(WebView webView, String url, Collection<Map.Entry<String, String>> postData) {
        StringBuilder sb = new StringBuilder();

        sb.append("<html><head>").append("<meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\"></head>");
        sb.append("<body onload='form1.submit()'>");
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", url, "post"));
        for (Map.Entry<String, String> item : postData) {
            sb.append(String.format("<input name='%s' type='hidden' value='%s' />", item.getKey(), item.getValue()));
        }
        sb.append("</form>").append("Redirecting to payment gateway...").append("</body></html>");
        webView.loadData(sb.toString(), "text/html", "utf-8");
    }

    /**
     * Fetches the final URL off the main thread and reports 'true' or 'false' to onPostExecute,
     * which runs on the main thread.
     */
    private class ReceiveResponseCall extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            // Starts with NULL_STATUS_CODE so that, if the request throws, the 200 check below
            // fails and 'false' is returned.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                serviceResponse = ApiClient.doGetRequestByUrl(url);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject response = new JSONObject(serviceResponse.getResponse());
                    // Only status 200 with a JSON 'response' of exactly 'true' counts as paid. A
                    // missing field or a body that is not JSON throws JSONException and leads to
                    // 'false'.
                    if (response.getString("response").equals("true")) return "true";
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("true")) success();
            else {
                // A failure shows the generic error message and closes the screen without starting
                // PostPaymentActivity.
                Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void success() {
        // The message is filled with the currency symbol and the formatted amount string, such as
        // '1250.50'.
        String message = getString(R.string.payment_success_msg, mCurrencySymbol, mAmount);
        Intent intent = new Intent(this, PostPaymentActivity.class);
        intent.putExtra("ORDER_ID", mOrderId);
        intent.putExtra("RESPONSE", "success");
        intent.putExtra("MESSAGE", message);
        intent.putExtra("PROMO_CODE", mPromoCode);
        intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
        // Parsing the US-formatted strings back gives values rounded to two decimals, not the raw
        // doubles received as extras.
        intent.putExtra("PROMO_DISCOUNT", Double.parseDouble(mOfferDiscount));
        intent.putExtra("TOTAL_PAYABLE_AMOUNT", Double.parseDouble(mAmount));
        // SUB_TOTAL joins the symbol directly to the amount string, with no space between them.
        intent.putExtra("SUB_TOTAL", mCurrencySymbol + "" + mAmount);
        intent.putExtra("EMAIL_ID", mEmail);
        intent.putExtra("FIRST_NAME", mFirstName);
        intent.putExtra("PHONE_NUMBER", mPhone);
        intent.putExtra("PAYMENT_GATEWAY", "esewa");
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing: yes finishes the activity and no keeps
        // the checkout open. setCancelable(false) stops a tap outside the dialog from dismissing
        // it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.cancel_transaction_label))
                .setMessage(getString(R.string.cancel_transaction_msg))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.yes), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss())
                .show();
    }
}
