/*
 * Runs a PayU hosted payment for one order inside an in-app WebView. onCreate reads the order and
 * customer details from the launching Intent and starts GeneratePayuReference, which posts them to
 * the backend's checkout endpoint and, on HTTP 200, hands the returned reference to proceedToPay.
 * proceedToPay loads a page that forwards the reference to PayU, and the page later reports back
 * through the PayUZA JavaScript bridge. Each bridge call runs ProcessPostPayment, which asks the
 * backend for the outcome and then opens PostPaymentActivity, shows a status notice or closes the
 * screen. Both tasks share the one progressDialog field.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.BuildConfig;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PayuZaActivity extends AppCompatActivity {

    WebView webView;
    /**
     * Action of the generated form; because the form uses GET, the reference reaches this page as
     * a PayUReference query parameter.
     */
    String base_url = "https://secure.payu.co.za/rpp.do";
    SessionUtility session;
    int error = 0;
    String mOrderId;
    /**
     * Payable total as two-decimal text, built once in onCreate and reused for the checkout
     * request, the success message and the next screen's extras.
     */
    private String mAmount;
    private String mOfferDiscount;
    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";
    private String mPromoCodeId = "";
    private String mPromoCode = "";
    private String mCurrencySymbol = "";

    private Context mContext;
    ApplicationLevel mApp;
    /**
     * Shared by both tasks: each onPreExecute creates it only when null and each onPostExecute
     * dismisses and nulls it, so the next task builds a fresh dialog with its own message.
     */
    private ProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        mContext = this;
        Intent intent = getIntent();
        // getStringExtra returns null for an absent extra, which replaces the empty-string
        // defaults of these fields.
        mCurrencySymbol = intent.getStringExtra("CURRENCY_SYMBOL");
        mEmail = intent.getStringExtra("EMAIL_ID");
        mPhone = intent.getStringExtra("PHONE_NUMBER");
        mFirstName = intent.getStringExtra("NAME");
        mPromoCode = intent.getStringExtra("PROMO_CODE");
        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        mOrderId = intent.getStringExtra("ORDER_ID");
        // Pattern #.00 with US symbols always gives a dot and exactly two decimals; for example
        // 149.5 becomes "149.50", and 0.5 becomes ".50" because # requires no leading zero.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        // A missing extra defaults to 0.0, which formats as ".00".
        mOfferDiscount = df.format(intent.getDoubleExtra("PROMO_DISCOUNT", 0.0));
        mAmount = df.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));
        mApp = ApplicationLevel.getInstance();
        session = SessionUtility.getInstance(mContext);

        // The WebView stays blank until this task's onPostExecute calls proceedToPay.
        GeneratePayuReference generatePayuReference = new GeneratePayuReference();
        generatePayuReference.execute();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Payuza Payment Screen");
        analytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    /**
     * Replaces the default back behaviour, which would close the activity at once, with a
     * non-cancelable prompt; only Yes finishes the activity, while No just closes the prompt and
     * keeps the payment page open.
     */
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cancel_transaction_label))
                .setMessage(getString(R.string.cancel_transaction_msg))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Called only from GeneratePayuReference.onPostExecute, so the WebView setup here runs on the
     * UI thread.
     */
    private void proceedToPay(String refferenceId) {

        final String payUReference = refferenceId;

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling makes the WebView refuse a page whose certificate fails validation
                // instead of loading it.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The default result lets PayU's redirects load in this same WebView rather than
                // in another app.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });
        this.webView.setWebChromeClient(new WebChromeClient());
        // JavaScript is needed both for the onload auto-submit and for page scripts to call the
        // bridge; the name passed below is what those scripts use, as in PayUZA.complete(id).
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.addJavascriptInterface(new PayUJavaScriptInterface(), "PayUZA");

        // Self-submitting form that redirects to the PayU payment page
        StringBuilder postData = new StringBuilder();
        postData.append("<html><head><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\"></head>");
        postData.append("<body onload='form1.submit()'>");
        postData.append(String.format("<form id='form1' action='%s' method='%s'>", base_url, "GET"));
        // The backend reference is the only field the app sends to PayU; amount and customer data
        // went to the backend earlier.
        postData.append(String.format("<input name='PayUReference' type='hidden' value='%s' />", payUReference));
        postData.append("</form>Redirecting to payment gateway...</body></html>");

        // setWebContentsDebuggingEnabled exists from API 19; BuildConfig.DEBUG turns remote
        // inspection on only in debug builds.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }
        // With a null base URL the markup loads as about:blank, and its onload submit then
        // navigates to base_url.
        this.webView.loadDataWithBaseURL(null, postData.toString(), "text/html", "utf-8", null);
    }

    /**
     * These methods are exposed to JavaScript in the WebView. Each one starts a server-side check
     * for the given PayU reference instead of trusting the page result. The page calls them on the
     * WebView's bridge thread, so the check, whose onPreExecute shows the progress dialog, is
     * started on the UI thread.
     */
    public class PayUJavaScriptInterface {
        @JavascriptInterface
        public void complete(String id) {
            // The type becomes the last path segment of the backend call, here
            // payuza/checkout/final.
            ProcessPostPayment postPayment = new ProcessPostPayment("final");
            runOnUiThread(() -> postPayment.execute(id));
        }

        @JavascriptInterface
        public void cancel(String id) {
            // Calls payuza/checkout/cancel; doInBackground maps any 200 reply to "cancel" without
            // reading the body.
            ProcessPostPayment postPayment = new ProcessPostPayment("cancel");
            runOnUiThread(() -> postPayment.execute(id));
        }
    }

    /**
     * Reports "true" or "false" as text; the reference itself travels through the refferenceId
     * field, set in doInBackground and read in onPostExecute.
     */
    private class GeneratePayuReference extends AsyncTask<Void, Void, String> {
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        String refferenceId = "";

        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PayuZaActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.initiating_payment));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        protected String doInBackground(Void... voids) {
            // If doPostRequest throws IOException, this placeholder is what the status check below
            // reads.
            response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            // The backend receives one form field, data, holding these details as JSON text;
            // org.json's put drops a key whose value is null, so a missing email or phone is
            // simply absent.
            Map<String, String> requestBody = new HashMap<String, String>();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("alias", session.getOrgAlias());
                jsonObject.put("fname", mFirstName);
                jsonObject.put("email", mEmail);
                jsonObject.put("mobile", mPhone);
                jsonObject.put("isMobile", "true");
                jsonObject.put("orderId", mOrderId);
                jsonObject.put("orgId", mApp.getOrgId());
                jsonObject.put("totalAmount", mAmount);
            } catch (JSONException ignored) {
            }

            requestBody.put("data", jsonObject.toString());

            try {
                response = ApiClient.doPostRequest("payuza/checkout", requestBody);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                // The whole response body is taken as the PayU reference, without parsing.
                refferenceId = response.getResponse();
                return "true";
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The dialog is dismissed before either branch so it is not left attached when finish
            // runs.
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Any non-200 status or network failure shows a generic toast and closes the screen
            // without showing a payment page.
            if (s.equals("true")) {
                proceedToPay(refferenceId);
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Maps the backend reply to "true" for a completed payment, "false" for a failed one or any
     * error, "cancel" for the cancel call, or otherwise the raw transactionState text, which
     * onPostExecute uses as a dialog title.
     */
    private class ProcessPostPayment extends AsyncTask<String, Void, String> {
        ServiceResponse response;
        String type = "";

        public ProcessPostPayment(String type) {
            response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            this.type = type;
        }

        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PayuZaActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Processing...");
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        protected String doInBackground(String... strings) {
            Map<String, String> requestBody = new HashMap<String, String>();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("alias", session.getOrgAlias());
                jsonObject.put("orgId", mApp.getOrgId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            requestBody.put("data", jsonObject.toString());
            // The reference the page passed to the bridge is sent as its own field beside the JSON
            // data.
            requestBody.put("payuReference", strings[0]);
            try {
                // Both exception types leave the placeholder response, so the method falls through
                // to "false".
                response = ApiClient.doPostRequest("payuza/checkout/" + type, requestBody);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                if (type.equals("final")) {
                    JSONObject responseObject = null;
                    try {
                        responseObject = new JSONObject(response.getResponse());
                        // Traced: successful true with state SUCCESSFUL returns "true"; successful
                        // true with FAILED returns "false"; any other combination returns the
                        // state text itself, and an absent transactionState gives an empty string.
                        if (responseObject.optBoolean("successful", false) && responseObject.optString("transactionState").equalsIgnoreCase("SUCCESSFUL")) {
                            return "true";
                        } else if (responseObject.optBoolean("successful", false) && responseObject.optString("transactionState").equalsIgnoreCase("FAILED")) {
                            return "false";
                        } else {
                            return responseObject.optString("transactionState");
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON also falls through to the final "false".
                        e.printStackTrace();
                    }
                } else {
                    return "cancel";
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog = null;
            }
            // PROMO_DISCOUNT and TOTAL_PAYABLE_AMOUNT leave here as formatted strings, though they
            // arrived as doubles; SUB_TOTAL joins symbol and amount, so "$" and "149.50" give
            // "$149.50".
            if (s.equals("true")) {
                String msg = getString(R.string.payment_success_msg, mCurrencySymbol, mAmount);
                Intent intent = new Intent(PayuZaActivity.this, PostPaymentActivity.class);
                intent.putExtra("ORDER_ID", mOrderId);
                intent.putExtra("RESPONSE", "success");
                intent.putExtra("MESSAGE", msg);
                intent.putExtra("PROMO_CODE", mPromoCode);
                intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                intent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
                intent.putExtra("EMAIL_ID", mEmail);
                intent.putExtra("FIRST_NAME", mFirstName);
                intent.putExtra("PHONE_NUMBER", mPhone);
                intent.putExtra("PAYMENT_GATEWAY", "payuza");
                startActivity(intent);
                // Finishing keeps back navigation from returning to the payment page after
                // success.
                finish();
            } else {
                // Cancel and failure both close the screen with no message to the user.
                if (s.equals("cancel")) {
                    finish();
                } else if (s.equals("false")) {
                    finish();
                } else {
                    // Any other state is shown as the dialog title, and the screen closes only
                    // after Ok is pressed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(s)
                            .setMessage("You will be notified, once payment status changes.")
                            .setCancelable(false)
                            .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .show();
                }
            }
        }
    }

}
