/*
 * Runs a PayPal checkout inside a WebView and hands a confirmed order to PostPaymentActivity.
 * onCreate copies the buyer and promo extras and formats the amounts, then startPayment loads an
 * inline page. On that page a PayPal button script posts to the backend to create the payment and
 * then to execute it, sending the order id and the session's user, token and org values. When the
 * execute request resolves, the script calls success() on the bridge bound as "PayPal", which runs
 * onSuccess. onSuccess confirms the order with the backend off the main thread, then either starts
 * the post-payment screen with every stored field or shows an error toast.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PayPalActivity extends AppCompatActivity
{
    private WebView mWebView;
    /**
     * Order id from the ORDER_ID extra; it is spliced into the init request path in the page
     * script and sent again to the final checkout call.
     */
    private String mOrderId;
    int error = 0;
    SessionUtility mPrefs;
    private ApplicationLevel mApp;
    /**
     * Copied from the launching intent in onCreate and forwarded unchanged to PostPaymentActivity.
     * A missing string extra overwrites its empty default with null.
     */
    private String mPromoCodeId = "", mPromoCode = "", mEmail = "", mPhone = "", mFirstName = "", mCurrencySymbol = "", mOfferDiscount, mAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_pal);

        mApp = ApplicationLevel.getInstance();

        mWebView = (WebView) findViewById(R.id.webview);

        Intent intent = getIntent();

        mCurrencySymbol = intent.getStringExtra("CURRENCY_SYMBOL");

        mEmail = intent.getStringExtra("EMAIL_ID");

        mPhone = intent.getStringExtra("PHONE_NUMBER");

        mFirstName = intent.getStringExtra("NAME");

        mPromoCode = intent.getStringExtra("PROMO_CODE");

        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");

        mOrderId = intent.getStringExtra("ORDER_ID");

        // The "0.00" pattern always keeps two decimals and the leading zero, with a dot separator
        // in every locale, so 0.5 becomes "0.50" and 12.3 becomes "12.30". Both strings are later
        // passed on as text and shown in the success message.
        DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

        // A missing PROMO_DISCOUNT extra defaults to 0.0, which formats as "0.00".
        mOfferDiscount = decimalFormat.format(intent.getDoubleExtra("PROMO_DISCOUNT", 0.0));

        mAmount = decimalFormat.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));

        // startPayment reads mOrderId and the session values when it builds the page, so it must
        // run after the extras are read.
        startPayment();

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "PayPal Payment Screen");

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public void onBackPressed()
    {
        // setCancelable(false) keeps the dialog open until a button is chosen. Yes closes the
        // screen without telling the backend; No leaves the checkout page as it is.
        new AlertDialog.Builder(PayPalActivity.this)
                .setTitle(getString(R.string.cancel_transaction_label))
                .setMessage(getString(R.string.cancel_transaction_msg))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        PayPalActivity.this.finish();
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
     * Builds the checkout page as one string, configures the WebView and its popup handling, binds
     * the JavaScript bridge and loads the page. The order id and session values are spliced into
     * the script as literal text, so their contents become part of the JavaScript source.
     */
    public void startPayment()
    {
        // payment must return the PayPal payment id, which it takes from the init response's id.
        // onAuthorize receives paymentID and payerID from PayPal and passes them to the execute
        // call, and PayPal.success() runs only after that request resolves. JavaScript is
        // case-sensitive, so lowercase paypal is the checkout library and PayPal is the Java
        // bridge.
        String html = "<script src=\"https://www.paypalobjects.com/api/checkout.js\"></script>\n" +
                "<div id=\"paypal-button\" style=\"margin-top: 50px;\"></div>\n" +
                "<script>\n" +
                "  paypal.Button.render({\n" +
                "    env: 'production',\n" +
                "    style: {\n" +
                "        color: 'gold',   // 'gold, 'blue', 'silver', 'black'\n" +
                "        size:  'large', // 'medium', 'small', 'large', 'responsive'\n" +
                "        shape: 'rect'    // 'rect', 'pill'\n" +
                "      },\n" +
                "    payment: function(data, actions) {\n" +
                "      return actions.request.post('https://app.portal.example/readerapi/paypal/" + mOrderId + "/payment/init', {userId: '" + mApp.getUserId_2() + "', authToken: '" + mApp.getSessionId() + "', orgId: '" + mApp.getOrgId() + "', mobile: 'mobile'" + "})" +
                "        .then(function(res) {\n" +
                "          return res.id;\n" +
                "        });\n" +
                "    },\n" +
                "    onAuthorize: function(data, actions) {\n" +
                "      return actions.request.post('https://app.portal.example/readerapi/paypal/payment/execute', {userId: '" + mApp.getUserId_2() + "', authToken: '" + mApp.getSessionId() + "', orgId: '" + mApp.getOrgId() + "', mobile: 'mobile'," +
                "        paymentId: data.paymentID,\n" +
                "        payerId:   data.payerID\n" +
                "      })\n" +
                "        .then(function(res) {\n" +
                "          PayPal.success();" +
                "        });\n" +
                "    }\n" +
                "  }, '#paypal-button');\n" +
                "</script>";

        // Main-frame client: load errors are ignored, a TLS certificate error cancels the load,
        // and every navigation is reloaded in this same WebView instead of being handed to another
        // app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView webView, int errorCode,
                                        String description, String failingUrl) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

        });


        // Multiple windows are enabled, so a window the page opens arrives here. The handler
        // creates a child WebView, returns it through the WebViewTransport in resultMsg and adds
        // it on top of the main view.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(PayPalActivity.this);
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                newWebView.getSettings().setSupportMultipleWindows(true);
                // The popup gets its own bridge under the same name, so a success() call made from
                // the popup also reaches onSuccess.
                newWebView.addJavascriptInterface(new PayPalJavaScriptInterface(), "PayPal");
                newWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        // Closing the popup detaches it from the main WebView and frees it, which
                        // uncovers the button page again.
                        mWebView.removeView(window);
                        window.destroy();
                    }
                });

                view.addView(newWebView);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                // sendToTarget hands the new WebView to the opener; the client set below handles
                // that popup's later navigations.
                resultMsg.sendToTarget();

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });

                return true;
            }
        });

        mWebView.setVisibility(View.VISIBLE);
        // No cache mode together with the cleared history and cache makes each visit fetch the
        // checkout script again.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setLoadWithOverviewMode(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // http resources are never loaded into this https-based page.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // The bridge must be added before loadDataWithBaseURL, since a JavaScript interface
        // becomes visible only to the next page loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.addJavascriptInterface(new PayPalJavaScriptInterface(), "PayPal");
        } else {
            mWebView.addJavascriptInterface(new PayPalJavaScriptInterface(), "PayPal");
        }

        // The base URL gives the inline HTML an https origin instead of an opaque data origin.
        mWebView.loadDataWithBaseURL("https://app.portal.example/readerapi/", html, "text/html", "UTF-8", null);
    }

    /**
     * Called from the page script once the execute request resolves. It confirms the order with
     * the backend in a background task, then on the main thread either opens PostPaymentActivity
     * or shows an error toast and stays on the checkout page.
     */
    private void onSuccess() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Starting from NULL_STATUS_CODE means an IOException leaves a non-200 status, so
                // a failed request reports "false" instead of throwing.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> map = new HashMap<String, String>();

                map.put("orderId", mOrderId);

                try {
                    response = ApiClient.doPostRequest("paypal/checkout/final", map);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Only a 200 status from the final checkout call counts as success; the response
                // body is not read.
                if (result.equals("true")) {
                    // The success message receives the currency symbol and the two-decimal amount
                    // string, for example "12.30".
                    String msg = PayPalActivity.this.getString(R.string.payment_success_msg, mCurrencySymbol, mAmount);

                    Intent postPaymentIntent = new Intent(PayPalActivity.this, PostPaymentActivity.class);

                    postPaymentIntent.putExtra("ORDER_ID", mOrderId);

                    postPaymentIntent.putExtra("RESPONSE", "success");

                    postPaymentIntent.putExtra("MESSAGE", msg);

                    postPaymentIntent.putExtra("PROMO_CODE", mPromoCode);

                    postPaymentIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);

                    postPaymentIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);

                    postPaymentIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);

                    // SUB_TOTAL is the symbol followed directly by the amount, with no space;
                    // symbol "€" and amount "12.30" give "€12.30".
                    postPaymentIntent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);

                    postPaymentIntent.putExtra("EMAIL_ID", mEmail);

                    postPaymentIntent.putExtra("FIRST_NAME", mFirstName);

                    postPaymentIntent.putExtra("PHONE_NUMBER", mPhone);

                    postPaymentIntent.putExtra("PAYMENT_GATEWAY", "paypal");

                    // Finishing after starting the next screen removes the checkout page from the
                    // back stack, so Back from the post-payment screen does not return to it.
                    startActivity(postPaymentIntent);

                    PayPalActivity.this.finish();
                } else {
                    // On failure the activity stays open, and the user can leave through the back
                    // dialog.
                    Toast.makeText(PayPalActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

    }

    public class PayPalJavaScriptInterface {
        @JavascriptInterface
        public void success() {
            onSuccess();
        }
    }
}
