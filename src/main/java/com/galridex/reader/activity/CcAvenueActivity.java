/*
 * Runs a CCAvenue checkout page inside a WebView. onCreate reads buyer and order details from the
 * intent, formats both amounts to two decimals, and loads the organisation's
 * /readerapi/mobile/ccavenue/checkout URL with org, user, auth token and order id as query
 * parameters. The page reports the outcome by calling JSInterface methods exposed as the
 * JavaScript object "CCAvenue": success forwards the order details to PostPaymentActivity, while
 * failure and cancel just close the screen.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class CcAvenueActivity extends AppCompatActivity {
    WebView webView;
    private ApplicationLevel mApp;
    private String mOrderId;
    private String mAmount;
    private String mPromoCodeId = "";
    private String mPromoCode = "";
    private String mOfferDiscount;
    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";
    private String mCurrencySymbol = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instamojo_pay);
        webView = (WebView) findViewById(R.id.webview);
        mApp = ApplicationLevel.getInstance();
        Intent mIntent = getIntent();
        mCurrencySymbol = mIntent.getStringExtra("CURRENCY_SYMBOL");
        mEmail = mIntent.getStringExtra("EMAIL_ID");
        mPhone = mIntent.getStringExtra("PHONE_NUMBER");
        mFirstName = mIntent.getStringExtra("NAME");
        mPromoCode = mIntent.getStringExtra("PROMO_CODE");
        mPromoCodeId = mIntent.getStringExtra("PROMO_CODE_ID");
        mOrderId = mIntent.getStringExtra("ORDER_ID");
        // The "#.00" pattern always gives two decimals: 1499.5 becomes "1499.50", and a missing
        // extra defaults to 0, which formats as ".00".
        DecimalFormat df = new DecimalFormat(("#.00"));
        mOfferDiscount = df.format(mIntent.getDoubleExtra("PROMO_DISCOUNT", 0));
        mAmount = df.format(mIntent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));

        WebViewClient client = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
        webView.setWebViewClient(client);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        WebSettings webSettings = webView.getSettings();
        // Caching is off and cache and history are cleared, so each checkout loads a fresh page.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);
        // Enable java script in web view
        webView.getSettings().setJavaScriptEnabled(true);
        //enable zooming in web view
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        // The checkout page reaches the methods below as window.CCAvenue; only methods annotated
        // with JavascriptInterface are visible to it.
        webView.addJavascriptInterface(new JSInterface(), "CCAvenue");
        // Entries with a null value are skipped entirely, so a missing ORDER_ID drops orderId from
        // the URL; HashMap gives the parameters no fixed order.
        Map<String, String> map = new HashMap<>();
        map.put("orgId", mApp.getOrgId());
        map.put("userId", mApp.getUserId_2());
        map.put("authToken", mApp.getSessionId());
        map.put("mobile", "mobile");
        map.put("os", "android");
        map.put("orderId", mOrderId);
        String baseUrl = "https://" + SessionUtility.getInstance(this).getOrgDomainName() + "/readerapi";
        StringBuilder built_url = new StringBuilder(baseUrl + "/mobile/ccavenue/checkout");

        built_url.append("?");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                // Each value is URL-encoded; every pair ends with "&", leaving a trailing one
                // after the last.
                built_url.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue())).append("&");
            }
        }

        webView.loadUrl(built_url.toString());
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "CCAvenue Payment Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    public class JSInterface {

        @JavascriptInterface
        public void success() {
            // Called from the page on a WebView background thread; it fills payment_success_msg
            // with the currency symbol and formatted amount.
            String message = getString(R.string.payment_success_msg, mCurrencySymbol, mAmount);
            Intent mIntent = new Intent(CcAvenueActivity.this, PostPaymentActivity.class);
            mIntent.putExtra("ORDER_ID", mOrderId);
            mIntent.putExtra("RESPONSE", "success");
            mIntent.putExtra("MESSAGE", message);
            mIntent.putExtra("PROMO_CODE", mPromoCode);
            mIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
            mIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
            mIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
            // Joins symbol and amount as one string, so "$" and "10.00" give "$10.00".
            mIntent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
            mIntent.putExtra("EMAIL_ID", mEmail);
            mIntent.putExtra("FIRST_NAME", mFirstName);
            mIntent.putExtra("PHONE_NUMBER", mPhone);
            mIntent.putExtra("PAYMENT_GATEWAY", "ccavenue");
            CcAvenueActivity.this.startActivity(mIntent);
            // Finishing removes the payment page from the back stack, so back from the result
            // screen does not return to checkout.
            CcAvenueActivity.this.finish();
        }

        @JavascriptInterface
        public void failure() {
            // Failure and cancel both just close the screen, with no result passed back.
            CcAvenueActivity.this.finish();
        }

        @JavascriptInterface
        public void cancel() {
            CcAvenueActivity.this.finish();
        }
    }
}
