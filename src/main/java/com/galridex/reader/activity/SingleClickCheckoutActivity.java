/*
 * Runs a one-item checkout. It reads the cart item passed in the launching Intent, records a
 * pending transaction on the server, then hands off to a payment screen. onCreate gathers the
 * amount, currency, user contact details and a new order id into fields, then starts a background
 * task that reads those fields. That task expands a package item with its books and assessments or
 * its courses, builds the transaction JSON and posts it. On success the main thread opens the
 * screen chosen by the stored gateway name; otherwise it shows an error and closes.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds checkout state in fields that onCreate fills before the background task starts, so the
 * task and startPaymentActivity read ready values.
 */
public class SingleClickCheckoutActivity extends AppCompatActivity {

    private SessionUtility mPrefs;
    private String mOrderId;
    private String paymentGateway;
    /**
     * Amount charged, later sent both as TXNAMOUNT and as TOTAL_PAYABLE_AMOUNT, so server record
     * and payment screen carry the same figure.
     */
    private Double mAmount = 0.0;
    private String mItemJsonObj;
    private String mItemId;
    private String mItemType;
    private String mCurrencySymbol = "";
    private String mCountryCode;
    private String mCurrencyCode;
    private ApplicationLevel mApp;
    /**
     * These contact fields stay empty strings unless the user is logged in and the stored user
     * JSON parses.
     */
    String email = "";
    String firstName = "";
    String phone = "";
    String mGstState = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_click_checkout);

        //get application level class object
        mApp = ApplicationLevel.getInstance();
        //get user pref for info
        mPrefs = SessionUtility.getInstance(this);
        // A fresh order id per launch; the same id goes into the pre-transaction record and the
        // payment Intent so both refer to one order.
        mOrderId = Utility.createOrderID();
        paymentGateway = mPrefs.getPaymentGateway();
        // The caller must put a ShoppingCartOrderEntity under "ITEM"; if it is absent,
        // getSerializableExtra returns null and the next line throws.
        ShoppingCartOrderEntity item = (ShoppingCartOrderEntity) getIntent().getSerializableExtra("ITEM");
        mItemJsonObj = item.getItemJsonObject();
        mItemId = item.getItemId();
        mItemType = item.getItemType();
        mCurrencySymbol = mPrefs.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        }
        mCurrencyCode = mPrefs.getCurrencyCode();
        // The subtotal string must parse as a number, for example "499.00" gives 499.0; any other
        // text throws NumberFormatException and stops onCreate.
        mAmount = Double.parseDouble(item.getSubTotal());
        if (mPrefs.isLoggedIn()) {       // If user is logged in then fetch user's details
            JSONObject user_object = null;
            try {
                // If the stored user string is not valid JSON, the catch leaves all four contact
                // fields at their empty defaults.
                user_object = new JSONObject(mPrefs.getUser());
                if (user_object.has("gstState"))
                    mGstState = user_object.getString("gstState");
                firstName = mPrefs.getUserInfoByStringKey("fname");
                phone = mPrefs.getUserInfoByStringKey("phone");
                email = mPrefs.getUseremailWithoutAlias();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // mCountryCode stays null when not required, which later keeps countryCode out of the
        // transaction and COUNTRY_CODE out of the Intent.
        if (mPrefs.isCountryCodeRequired())
            mCountryCode = mPrefs.getCountryCode();

        // Runs on the thread pool, so network calls stay off the main thread; the task reads the
        // fields set above.
        new SavePreTransactionDetailOnServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Builds a short payment description from the first item's title plus a count of the other
     * items. The caller must pass a non-empty array. Example: title "C++ Basics!" with three items
     * gives "C Basics + 2".
     */
    private String getProductInfo(JSONArray itemsArray) throws JSONException {

        StringBuilder productInfo = new StringBuilder();
        // Strips everything but ASCII letters, digits and spaces, then caps the title at 90
        // characters.
        String firstItemTitle = itemsArray.getJSONObject(0).getString("title").replaceAll("[^A-Za-z0-9 ]", "");
        if (firstItemTitle.length() > 90)
            firstItemTitle = firstItemTitle.substring(0, 90);
        productInfo.append(firstItemTitle);
        // A title made only of symbols becomes empty and falls back to the generic text; in that
        // case the extra-item count is not added.
        if (productInfo.toString().trim().isEmpty())
            productInfo.append("Online Course Payment");
        else if (itemsArray.length() > 1) {
            productInfo.append(" + " + (itemsArray.length() - 1));
        }

        return productInfo.toString();
    }

    /**
     * Returns "true" or "false" as a string; productInfo is set in the background and read in
     * onPostExecute on the main thread.
     */
    private class SavePreTransactionDetailOnServer extends AsyncTask<Void, Void, String> {

        private String productInfo;
        /**
         * Starts with the null status code, so a request that throws before assigning a result
         * still reads as a failure.
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        @Override
        protected String doInBackground(Void... args) {

            JSONObject transaction = new JSONObject();
            Map<String, String> pairs = new HashMap<String, String>();
            JSONArray items = new JSONArray();
            try {
                JSONObject book;
                // Without item JSON nothing is posted and the task reports failure at once.
                if (mItemJsonObj != null && !mItemJsonObj.isEmpty()) {
                    // Package items are sent with their contents nested; other item types are sent
                    // as stored.
                    if (mItemType.contains("package")) {
                        // The session setting decides whether a package is expanded into books and
                        // assessments or into courses.
                        if (!mPrefs.hasCourseSupport()) {
                            // fetch books
                            response = ApiClient.doGetRequest("/packages/" + mItemId + "/books", pairs);
                            // A 200 status alone is not trusted: the two session-error bodies also
                            // count as failure, since they are not the expected JSON.
                            if (response.getStatusCode() == 200 && !response.getResponse().equals("Session time out") && !response.getResponse().equals("Auth token do not match")) {
                                JSONObject jresponse = new JSONObject(response.getResponse());
                                JSONArray booksArray = jresponse.getJSONArray("data");
                                JSONObject itemObj = new JSONObject(mItemJsonObj);
                                itemObj.put("books", booksArray);
                                // Both fetches must return 200; if either fails, the whole
                                // checkout fails and the item is never added.
                                response = ApiClient.doGetRequest("/packages/" + mItemId + "/assessments", pairs);
                                if (response.getStatusCode() == 200) {
                                    jresponse = new JSONObject(response.getResponse());
                                    JSONArray assessmentsArray = jresponse.getJSONArray("data");
                                    itemObj.put("assessments", assessmentsArray);
                                    items.put(itemObj);
                                } else
                                    return "false";
                            } else
                                return "false";
                        } else {
                            // fetch courses
                            response = ApiClient.doGetRequest("/packages/" + mItemId + "/courses", pairs);
                            if (response.getStatusCode() == 200 && !response.getResponse().equals("Session time out") && !response.getResponse().equals("Auth token do not match")) {
                                JSONObject jresponse = new JSONObject(response.getResponse());
                                JSONArray coursesArray = jresponse.getJSONArray("data");
                                JSONObject itemObj = new JSONObject(mItemJsonObj);
                                itemObj.put("courses", coursesArray);
                                items.put(itemObj);
                            } else
                                return "false";
                        }
                    } else {
                        // Non-package items go into the array unchanged, so items always holds
                        // exactly one object when this branch is reached.
                        book = new JSONObject(mItemJsonObj);
                        items.put(book);
                    }
                } else
                    return "false";

                // Safe to index the first element here because every path that reaches this line
                // has put exactly one item.
                productInfo = getProductInfo(items);
                transaction.put("userEmail", email);
                transaction.put("userPhone", phone);
                transaction.put("userName", firstName);
                transaction.put("userId", mApp.getUserId_2());
                transaction.put("ORDERID", mOrderId);
                // accumulate adds the items array under "items"; since the key is new, the result
                // is the same as put.
                transaction.accumulate("items", items);
                transaction.put("PAYMENTMODE", "NA");
                transaction.put("TXNID", "NA");
                // A placeholder status marking the record as initiated; the payment screen is
                // expected to complete it later.
                transaction.put("RESPCODE", "123456");
                transaction.put("RESPMSG", "Initiated Payment");
                transaction.put("CHANNELID", "WAP");
                transaction.put("TXNAMOUNT", mAmount);
                transaction.put("paymentGateway", paymentGateway);

                //calculate date and time
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                // Timestamp taken from the device clock in its default time zone.
                String txn_dateTime = dateFormat.format(new Date());
                transaction.put("TXNDATE", txn_dateTime);
                transaction.put("orgId", mApp.getOrgId());
                transaction.put("isOrderProcessed", false);
                // Null codes are left out of the JSON entirely rather than sent as empty.
                if (mCountryCode != null)
                    transaction.put("countryCode", mCountryCode);
                if (mCurrencyCode != null)
                    transaction.put("currencyCode", mCurrencyCode);
                // The affiliate code is attached only while its stored timestamp is under 24 hours
                // old; an older entry is cleared.
                String affiliate = mPrefs.getAffiliateJson();
                if (!affiliate.isEmpty()) {
                    JSONObject obj = new JSONObject(affiliate);
                    long timeStampSharedPref = obj.getLong("timeStamp");
                    long diff = System.currentTimeMillis() - timeStampSharedPref;
                    // Integer division truncates: 23.9 hours gives 23 and keeps the code, 30 hours
                    // gives 30 and resets it.
                    if ((diff / (60 * 60 * 1000) < 24)) {       // hours difference is less than 24
                        transaction.put("affiliateCode", obj.getString("affCode"));
                    } else
                        mPrefs.resetAffiliateJson();
                }
                if (mGstState != null && !mGstState.isEmpty())
                    transaction.put("placeOfSupply", mGstState);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reset so the result of the earlier GET calls cannot be mistaken for the POST result.
            response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            pairs.clear();
            // The whole transaction is sent as one JSON string under a single form key.
            pairs.put("transaction", transaction.toString());
            try {
                response = ApiClient.doPostRequest("/pretransactions", pairs);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // if it is success case
            if (response.getStatusCode() == 200) {
                // Only a 200 response from the POST counts as success; any caught exception leaves
                // the null status and gives "false".
                return "true";
            } else
                return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread, so it can show the Toast and start an activity.
            if(result.equals("true"))
                startPaymentActivity(productInfo);
            else
            {
                Toast.makeText(SingleClickCheckoutActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }

    /**
     * Maps the stored gateway name to a payment activity and passes the order details as extras.
     */
    private void startPaymentActivity(String productInfo) {

        Intent intent = null;
        // A null or empty gateway name leaves intent null, so the method goes straight to finish
        // without opening any payment screen.
        if (paymentGateway != null && paymentGateway.length() > 0) {
            // This first match is case-sensitive; the later branches ignore case.
            if (paymentGateway.equals("payumoney")) {
                intent = new Intent(SingleClickCheckoutActivity.this, PayuActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("payuza")) {
                intent = new Intent(SingleClickCheckoutActivity.this, PayuZaActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("razorpay")) {
                intent = new Intent(SingleClickCheckoutActivity.this, RazorPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paytm")) {
                intent = new Intent(SingleClickCheckoutActivity.this, PaytmActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("instamojo")) {
                intent = new Intent(SingleClickCheckoutActivity.this, InstamojoPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paypal")) {
                intent = new Intent(SingleClickCheckoutActivity.this, PayPalActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("traknpay")) {
                intent = new Intent(SingleClickCheckoutActivity.this, TrackAndPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paystack")) {
                intent = new Intent(SingleClickCheckoutActivity.this, PayStackActivity.class);
            } else if(paymentGateway.equalsIgnoreCase("stripe")) {
                intent = new Intent(SingleClickCheckoutActivity.this, StripeActivity.class);
            }
            else if (paymentGateway.equalsIgnoreCase("ccavenue")) {
                intent = new Intent(SingleClickCheckoutActivity.this, CcAvenueActivity.class);
                // Only this gateway receives the country code extra.
                if (mCountryCode != null)
                    intent.putExtra("COUNTRY_CODE", mCountryCode);
            } else {
                // An unknown gateway shows an alert and returns before finish, so this activity
                // stays open under the dialog.
                Utility.alertdialog(SingleClickCheckoutActivity.this, getString(R.string.error), getString(R.string.payment_gateway_support_alert));
                return;
            }

        }

        // Guests get empty contact extras, so the receiving screen always finds these keys.
        if (intent != null) {
            if (mPrefs.isLoggedIn()) {
                intent.putExtra("EMAIL_ID", email);
                intent.putExtra("NAME", firstName);
                intent.putExtra("PHONE_NUMBER", phone);
            } else {
                intent.putExtra("EMAIL_ID", "");
                intent.putExtra("NAME", "");
                intent.putExtra("PHONE_NUMBER", "");
            }
            // The same order id was already saved with the pre-transaction record, which links the
            // payment to that record.
            intent.putExtra("ORDER_ID", mOrderId);
            // no promo code allowed for single click checkout
            intent.putExtra("PROMO_DISCOUNT", 0.0);
            // send promo code and promo_id
            intent.putExtra("PROMO_CODE", "");
            intent.putExtra("PROMO_CODE_ID", "");
            // Sent as a Double, so the receiving screen must read it as a double extra.
            intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
            intent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
            intent.putExtra("PRODUCT_INFO", productInfo);
            startActivity(intent);
        }

        // Closes checkout after handing off, so Back from the payment screen does not return here.
        finish();
    }


}
