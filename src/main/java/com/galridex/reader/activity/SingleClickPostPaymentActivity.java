/*
 * Shows the confirmation screen after a one-click purchase and then signs the buyer in. onCreate
 * reads the order id, subtotal, status message and a user JSON from the launching intent. Whether
 * that JSON holds a password decides if the user logs in at once or must type a password first.
 * The continue button runs doLoginTask, which starts ValidateUserTask: it posts the credentials to
 * "login", stores the session, registers the push token, fetches the profile and opens the next
 * screen. The forgot-password link runs ResetPasswordTask for the same email, and both tasks share
 * the single progressDialog field.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleClickPostPaymentActivity extends AppCompatActivity {

    private SessionUtility mPrefs;

    private ProgressDialog progressDialog;

    private ApplicationLevel mApp;

    /**
     * Starts as true and is reset in onCreate from whether USER_JSON carries a password; it
     * chooses both the continue-button path and the screen opened after a successful login.
     */
    private boolean isNewUser = true;
    /**
     * Taken from USER_JSON in onCreate, and replaced by the reset task when its response carries
     * an "email" key.
     */
    String userEmail;
    /**
     * Filled from USER_JSON for new accounts, or from the password field when a returning user
     * taps continue.
     */
    String userPass;

    private TextView mSuccessLabel, mForgotPassword, mInvoiceLabel;
    private EditText mPasswordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_click_post_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The green toolbar and the green status bar below mark the payment as successful.
        toolbar.setBackgroundColor(getResources().getColor(R.color.green_button));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.payment_successful));
        }

        // setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.green_button_dark));
        }

        mSuccessLabel = findViewById(R.id.pos_payment_status);
        mInvoiceLabel = findViewById(R.id.payment_remark);
        mForgotPassword = findViewById(R.id.forgot_password);
        Button mContinueButton = findViewById(R.id.continue_button);
        mPasswordEditText = findViewById(R.id.password);
        TextView mOrderIdText = findViewById(R.id.orderIdText);
        TextView mThankuMessage = findViewById(R.id.thanku_text);
        TextView mSubtotalText = findViewById(R.id.subTotalText);

        mThankuMessage.setText(getString(R.string.payment_success_remark));

        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, and TextView shows null as empty text.
        mOrderIdText.setText(intent.getStringExtra("ORDER_ID"));
        mSubtotalText.setText(intent.getStringExtra("SUB_TOTAL"));
        mSuccessLabel.setText(intent.getStringExtra("MESSAGE"));


        try {
            // The JSON is expected to hold "email" and, for an account made during checkout,
            // "password"; a JSONException is only logged, leaving isNewUser at true and userEmail
            // and userPass unchanged.
            JSONObject userObject = new JSONObject(intent.getStringExtra("USER_JSON"));
            userEmail = userObject.getString("email");
            if (userObject.has("password")) {
                isNewUser = true;
                userPass = userObject.getString("password");
            } else {
                isNewUser = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An organization with no configured support address gets the fixed fallback, and the
        // remark names both the user's email and that address.
        String mSupportEmail = mPrefs.getOrganizationInfoByString("supportEmailBCC");
        if (mSupportEmail.isEmpty()) {
            mSupportEmail = "support@helpdesk.example";
        }
        mInvoiceLabel.setText(getString(R.string.post_payment_support_msg2, userEmail, mSupportEmail));

        // With a known password the login needs no input, so the password field and the forgot
        // link are hidden.
        if (userPass != null) {
            mForgotPassword.setVisibility(View.GONE);
            mPasswordEditText.setVisibility(View.GONE);
            mContinueButton.setText("Click Here To Continue");
        }

        // New users log in straight away; returning users must type a non-empty password, which
        // then replaces userPass before the login runs.
        mContinueButton.setOnClickListener(view -> {
            if (isNewUser) {
                doLoginTask();
            } else {
                if (mPasswordEditText.getText().toString().isEmpty()) {
                    Toast.makeText(SingleClickPostPaymentActivity.this, getString(R.string.please_enter_password), Toast.LENGTH_SHORT).show();
                } else {
                    userPass = mPasswordEditText.getText().toString();
                    doLoginTask();
                }
            }
        });


        // The Yes button checks connectivity first; when offline it shows a toast and leaves the
        // dialog open so the user can try again.
        mForgotPassword.setOnClickListener(view -> new AlertDialog.Builder(SingleClickPostPaymentActivity.this)
                .setTitle(getString(R.string.reset_password))
                .setMessage(getString(R.string.reset_password_alert))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    if (Utility.isInternetConnected(SingleClickPostPaymentActivity.this)) {
                        dialog.dismiss();
                        new ResetPasswordTask().execute(userEmail);
                    } else {
                        Toast.makeText(SingleClickPostPaymentActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_LONG).show();
                    }
                }).show());

    }

    private void doLoginTask() {
        // Hides the keyboard through the focused view's window token (nothing is hidden when no
        // view has focus), then passes email as params[0] and password as params[1] to
        // ValidateUserTask.
        if (Utility.isInternetConnected(getApplicationContext())) {
            View view = SingleClickPostPaymentActivity.this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            String[] params = new String[2];
            params[0] = userEmail;
            params[1] = userPass;
            new ValidateUserTask().execute(params);
        } else {
            Toast.makeText(SingleClickPostPaymentActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * super is never called, so the back key cannot leave this screen; it only shows a hint that
     * depends on isNewUser.
     */
    @Override
    public void onBackPressed() {
        if (!isNewUser) {
            Toast.makeText(this, "Please enter your password to continue.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Please continue and complete your profile details to set up your account.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a string code to onPostExecute: "true" only when both the login and the profile
     * fetch answer 200, "403" or "404" for those login statuses, and "false" for everything else,
     * including exceptions.
     */
    private class ValidateUserTask extends AsyncTask<String, String, String> {

        String email = "", password = "";
        /**
         * Starts at NULL_STATUS_CODE so that when the request throws, none of the status checks
         * below match and the task returns "false".
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        String mErrorMessage;
        int mErrorCode = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reuses a dialog another task left open; a new one is a spinner the user cannot
            // dismiss by touch or back.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(SingleClickPostPaymentActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(SingleClickPostPaymentActivity.this.getString(R.string.loading));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            Map<String, String> kv = new HashMap<>();
            String alias = mPrefs.getOrgAlias() + "-";
            email = params[0];
            email = alias + email;
            mPrefs.saveEmailId2(email);
            kv.put("email", email);
            password = params[1];
            kv.put("password", password);

            //Add extra params
            kv.put("app", "android");
            kv.put("model", mApp.getDeviceName());
            kv.put("deviceId", Utility.getDeviceId(SingleClickPostPaymentActivity.this));
            kv.put("osversion", mApp.getOsVersion());
            // pubId is sent only when a non-empty institute login pub id is stored.
            if (mPrefs.getInstituteLoginPubId().length() > 0) {
                kv.put("pubId", mPrefs.getInstituteLoginPubId());
            }

            try {
                response = ApiClient.doPostRequest("login", kv);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            try {
                // A 200 body must contain "_id", "userId" and "authToken"; a missing key throws
                // JSONException, which the outer catch turns into "false".
                if (response.getStatusCode() == 200) {
                    JSONObject userDetailsJson = new JSONObject(response.getResponse());

                    // When the server returns "userEmail", that value replaces the prefixed email
                    // used for the session below.
                    if (userDetailsJson.has("userEmail")) {
                        email = userDetailsJson.getString("userEmail");
                    }

                    mApp.setOrgId(userDetailsJson.getString("_id"));

                    //Get user attributes
                    mApp.setUserId(userDetailsJson.getString("userId"));
                    mApp.setSessionId(userDetailsJson.getString("authToken"));


                    //Save Location of last read book offline
                    if (userDetailsJson.has("booksLastReadLocation")) {
                        JSONObject lastReadLocationObject = userDetailsJson.getJSONObject("booksLastReadLocation");
                        mPrefs.saveLastReadLoacationOnLineJson(lastReadLocationObject.toString());
                    }


                    // Downloaded books take precedence; the course list is saved only when
                    // "downloadedBooks" is absent, and only the book list is also synced into the
                    // local database for this userId.
                    if (userDetailsJson.has("downloadedBooks")) {
                        JSONArray downloadedBooks = userDetailsJson.getJSONArray("downloadedBooks");
                        mPrefs.saveBookDownloadCountJson(downloadedBooks.toString());
                        //Also sync downloaded books with our local db
                        mPrefs.syncDownloadBookListOnReLogin(SingleClickPostPaymentActivity.this, userDetailsJson.getString("userId"));
                    } else if (userDetailsJson.has("downloadedCourses")) {
                        JSONArray downloadedCourses = userDetailsJson.getJSONArray("downloadedCourses");
                        mPrefs.saveCourseDownloadCountJson(downloadedCourses.toString());
                    }

                    // The session stores email, password, phone ("" when absent), userId and
                    // authToken; the push token is then registered on this same background thread.
                    mPrefs.createLoginSession(email, password, userDetailsJson.optString("phone", ""), "", userDetailsJson.getString("userId"),
                            userDetailsJson.getString("authToken"));
                    updatePushNotificationId(mPrefs.getFcmPushToken());

                    //Clear existing kv map
                    kv.clear();
                    response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                    //Get user's profile data
                    try {
                        response = ApiClient.doGetRequest("user/getById", kv);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The whole task counts as a success only if the profile fetch also answers
                    // 200; otherwise it returns "false" with the session saved above left in
                    // place.
                    if (response.getStatusCode() == 200) {

                        JSONObject userProfileJson = new JSONObject(response.getResponse());
                        mPrefs.saveUserInPrefs(userProfileJson.toString());

                        return "true";
                    } else {
                        return "false";
                    }
                } else if (response.getStatusCode() == 403) {
                    // The 403 body is parsed for both "message" and "errorCode"; if either is
                    // missing, the catch below returns "false" instead of "403".
                    mErrorMessage = new JSONObject(response.getResponse()).getString("message");
                    mErrorCode = new JSONObject(response.getResponse()).getInt("errorCode");
                    return "403";
                } else if (response.getStatusCode() == 404) {
                    return "404";
                } else {
                    return "false";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Nulling the field after dismissal makes the next task build a fresh dialog with its
            // own message text.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }


            if (s.equals("true")) {
                // New users go on to complete their profile; returning users land on the My
                // Courses tab in a cleared task, so back cannot return here, and finish() closes
                // this screen in both cases.
                if (isNewUser) {
                    Intent i = new Intent(SingleClickPostPaymentActivity.this, CompleteUserDetailsActivity.class);
                    startActivity(i);
                } else {
                    Intent intent = new Intent(SingleClickPostPaymentActivity.this, HomeScreenActivity.class);
                    intent.putExtra("GO_TO_TAB", "My Courses");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                finish();
            } else if (s.equals("404")) {
                Toast.makeText(SingleClickPostPaymentActivity.this, getString(R.string.wrong_password2), Toast.LENGTH_LONG).show();
            } else if (s.equals("403") && !isFinishing()) {
                switch (mErrorCode) {
                    case 100:
                        Utility.alertdialog(SingleClickPostPaymentActivity.this, getString(R.string.error), mErrorMessage);
                        break;
                    case 101:
                        Utility.alertdialog(SingleClickPostPaymentActivity.this, getString(R.string.error), mErrorMessage);
                        break;
                    case 102:
                        Utility.alertdialog(SingleClickPostPaymentActivity.this, getString(R.string.error), mErrorMessage);
                        break;
                    default:
                        Utility.alertdialog(SingleClickPostPaymentActivity.this, getString(R.string.error), mErrorMessage);
                        break;
                }

            } else {
                Toast.makeText(SingleClickPostPaymentActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Posts the alias-prefixed email to the v2 reset endpoint on the course platform and to v1
     * otherwise, returning "true" for a 200 response and "500" for any other status.
     */
    private class ResetPasswordTask extends AsyncTask<String, Void, String> {

        String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(SingleClickPostPaymentActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(SingleClickPostPaymentActivity.this.getString(R.string.resetting_password));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> keyValuesMap = new HashMap<>();
            String url = null;
            if (mPrefs.isCoursePlatform()) {
                url = "users/resetPassword/v2";
            } else {
                url = "users/resetPassword/v1";
            }

            String alias = mPrefs.getOrgAlias() + "-";
            keyValuesMap.put("email", alias + params[0]);

            try {
                response = ApiClient.doPostRequest(url, keyValuesMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponse());
                    // Status "123" selects the valid-user alert, but a "message" key read
                    // afterwards overrides it; an "email" key updates userEmail for the default
                    // success text.
                    if (jsonObject.has("status") && jsonObject.getString("status").equals("123")) {
                        message = SingleClickPostPaymentActivity.this.getString(R.string.valid_user_alert);
                    }

                    if (jsonObject.has("email")) {
                        userEmail = jsonObject.getString("email");
                    }
                    if (jsonObject.has("message")) {
                        message = jsonObject.getString("message");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A 200 counts as success even when the body fails to parse; message then stays
                // empty and the default text is used.
                return "true";
            } else {
                return "500";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (s.equals("true")) {
                // An empty message falls back to the default text naming userEmail; a dialog needs
                // a live activity, so a finishing one gets a toast instead.
                if (message.isEmpty()) {
                    message = getString(R.string.reset_password_success_msg, userEmail);
                }
                if (!isFinishing()) {
                    Utility.alertdialog(SingleClickPostPaymentActivity.this, getString(R.string.reset_password),
                            message);
                } else {
                    Toast.makeText(SingleClickPostPaymentActivity.this, message, Toast.LENGTH_LONG).show();
                }

            } else if (s.equals("500")) {
                // Every non-200 status, including the initial NULL_STATUS_CODE after a failed
                // request, is reported as a missing user.
                Utility.alertdialog(SingleClickPostPaymentActivity.this, getString(R.string.error), getString(R.string.no_user_exist_msg));
            } else {
                Utility.alertdialog(SingleClickPostPaymentActivity.this, getString(R.string.error), getString(R.string.error_message));
            }
        }
    }

    /**
     * Posts the push token with platform "ANDROID" to "fcm/token" and ignores the response; I/O
     * errors are only logged. It does network work, so it is called from
     * ValidateUserTask.doInBackground rather than from the UI thread.
     */
    private void updatePushNotificationId(String token) {
        Map<String, String> kv = new HashMap<>();
        kv.put("token", token);
        kv.put("platform", "ANDROID");

        try {
            ApiClient.doPostRequest("fcm/token", kv);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
