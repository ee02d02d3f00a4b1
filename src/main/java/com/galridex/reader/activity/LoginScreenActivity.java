/*
 * Shows the sign-in screen, checks the login id and password as the user types, and runs the login
 * in a background task. That task posts the credentials, stores the returned session, download
 * state and user profile, then opens billing, returns to the caller, or opens the home screen.
 * Forgot-password either confirms a reset for the typed email or opens a popup asking for an id
 * and phone number; both paths end in ResetPasswordTask. Both tasks share the single
 * progressDialog field: they create it when null and clear it when done, and onPause dismisses it.
 * onCreate sets mEmailHintText when alternate login is enabled, and validation, request building
 * and error messages all read it later.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginScreenActivity extends AppCompatActivity {


    /**
     * Holds this activity so anonymous listeners and the inner tasks can pass it where a Context
     * or Activity is needed.
     */
    public Activity mActivity;
    TextInputLayout mInputLayoutPhoneNumber, mInputLayoutEmailOrRollNumber;
    EditText mPhoneNumberEditText, mEmailIdOrRollNumberEditText;
    ApplicationLevel mApp;
    TextView forgot_password;
    /**
     * Filled by the popup's action button just before ResetPasswordTask starts; that task reads it
     * only when isDams is true.
     */
    String phone;
    private String mErrorMessage = null;
    private Button mLoginButton, mSignUpButton;
    private TextView mInstituteLoginButton;
    private EditText mEmail;
    private EditText mPassword;
    /**
     * Tab name forwarded to HomeScreenActivity or the sign-up screen; comes from the GO_TO_TAB
     * extra and may be replaced in onCreate.
     */
    private String mGoToTab;
    /**
     * One dialog shared by both background tasks; null means the next onPreExecute must build a
     * new one.
     */
    private ProgressDialog progressDialog;
    private SessionUtility mPrefs;
    String orgType = "";
    /**
     * Kept as a string and compared with "true", so a missing extra (null) counts as not ready.
     */
    private String isCartReady;
    private boolean mBookEntityFlag;
    /**
     * Empty means plain email login; non-empty means alternate ids are allowed, which skips the
     * email format check and changes the request and the error texts.
     */
    private String mEmailHintText = "";
    /**
     * Set once the forgot-password popup opens and never reset here, so every later reset from
     * this activity also sends the phone.
     */
    private boolean isDams = false;

    private TextInputLayout mInputLayoutEmail;
    private TextInputLayout mInputLayoutPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            mApp = ApplicationLevel.getInstance();
        }

        mActivity = this;

        mPrefs = SessionUtility.getInstance(this);

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent.
        isCartReady = intent.getStringExtra("IS_CART_READY");

        if (intent.hasExtra("ERROR_MESSAGE")) {
            mErrorMessage = intent.getStringExtra("ERROR_MESSAGE");
        }
        if (intent.hasExtra("GO_TO_TAB")) {
            mGoToTab = intent.getStringExtra("GO_TO_TAB");
        }

        if (intent.hasExtra("BOOK_ENTITY_FLAG")) {
            mBookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false);
        }


        mApp = ApplicationLevel.getInstance();

        setContentView(R.layout.activity_login_screen);

        // The permission request is not awaited; setup continues whether or not it is granted.
        String[] permissionArray = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE};

        if (!Utility.hasPermissions(this, permissionArray)) {
            ActivityCompat.requestPermissions(this, permissionArray, 1);
        }

        mLoginButton = (Button) findViewById(R.id.loginButton);
        mSignUpButton = (Button) findViewById(R.id.signUpButton);
        mInstituteLoginButton = (TextView) findViewById(R.id.institute_login_button);
        forgot_password = (TextView) findViewById(R.id.forgotPassword);

        mPassword = (EditText) findViewById(R.id.password);
        mEmail = (EditText) findViewById(R.id.emailId);


        mInputLayoutEmail = (TextInputLayout) findViewById(R.id.input_layout_email);
        mInputLayoutPassword = (TextInputLayout) findViewById(R.id.input_layout_password);



        // Each edit re-runs validation, so an error shown under the field clears as soon as the
        // field becomes non-empty.
        mEmail.addTextChangedListener(new MyTextWatcher(mEmail));
        mPassword.addTextChangedListener(new MyTextWatcher(mPassword));


        // With alternate login on, the hint joins the email label and the display name; for
        // example "Email" and "Roll No" give "Email/Roll No".
        if(mPrefs.getOrganizationInfoByString("alternateLoginSupport").equalsIgnoreCase("true")){
            mEmailHintText = getResources().getString(R.string.email) + "/" + mPrefs.getOrganizationInfoByString("altLoginDispName");
            mEmail.setHint(mEmailHintText);
        }

        // The institute login entry is hidden here for every org type.
        mInstituteLoginButton.setVisibility(View.GONE);



        TextView additionalRemark = (TextView)findViewById(R.id.additional_remark);

        // The extra remark appears only when the package name contains a particular substring.
        if(getResources().getString(R.string.packageName).contains("iitianspace")) {
            additionalRemark.setVisibility(View.VISIBLE);
        } else {
            additionalRemark.setVisibility(View.GONE);
        }

        orgType = mPrefs.getOrgType();

        // Coaching orgs get no self sign-up and always land on the default library tab, which
        // replaces any GO_TO_TAB extra.
        if (mPrefs.getOrgType().equals("coaching")) {
            mSignUpButton.setVisibility(View.GONE);
            LinearLayout loginSignupSeperator = (LinearLayout) findViewById(R.id.login_signup_seperator);

            if (loginSignupSeperator != null) {
                loginSignupSeperator.setVisibility(View.GONE);
            }

            mGoToTab = Utility.getDefaultLibraryTab(this);
        } else {
            // Other orgs keep the tab from the intent; only when it is absent or empty do they
            // pick the default landing tab (course platforms) or "My Courses" (one package).
            // Otherwise it stays null or empty.
            if (mGoToTab == null || mGoToTab.isEmpty()) {
                if (mPrefs.isCoursePlatform()) {
                    mGoToTab = Utility.getDefaultLandingTab(this);
                } else if (getString(R.string.packageName).contains("suraasa")) {
                    mGoToTab = "My Courses";
                }
            }
        }

        mInstituteLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forwards the cart and book flags and finishes, so this screen is not left on the
                // back stack.
                Intent intent = new Intent(mActivity, InstituteUserLoginActivity.class);
                intent.putExtra("IS_CART_READY", isCartReady);
                intent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
                startActivity(intent);
                finish();
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doLoginTask();


            }
        });

        forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                // Chooses between the popup flow (when the domain name contains a certain
                // substring) and the email-only reset flow.
                if(getResources().getString(R.string.org_domain_name).contains("dams")) {
                    handleForgotPasswordClick();
                } else {
                    String reset_email_id;

                    // Reuses the login field. It must be non-empty and a valid email even when
                    // alternate ids are allowed for login.
                    reset_email_id = mEmail.getText().toString();
                    String message = "";

                    if (reset_email_id.length() == 0) {
                        message = getString(R.string.valid_email_id_alert);
                    } else {
                        if (!Utility.isValidEmail(reset_email_id))
                            message = getString(R.string.valid_email_id_alert);
                    }

                    if (message.length() != 0) {
                        Utility.alertdialog(mActivity, getString(R.string.error), message);

                    } else {

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginScreenActivity.this);
                        alertDialogBuilder.setTitle(getString(R.string.reset_password));
                        // The reset starts only when the user taps OK, and connectivity is checked
                        // at that tap rather than when the dialog opens.
                        alertDialogBuilder.setMessage(getString(R.string.reset_password_alert)).setCancelable(true).setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {


                                if (Utility.isInternetConnected(LoginScreenActivity.this)) {

                                    new ResetPasswordTask().execute(reset_email_id);

                                } else {
                                    Toast.makeText(LoginScreenActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        }).show();

                    }
                }


            }
        });

        mSignUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the institute path, this one also forwards GO_TO_TAB, then finishes and
                // plays a slide transition.
                Intent intent = new Intent(mActivity, UserSignUpActivity.class);
                intent.putExtra("IS_CART_READY", isCartReady);
                intent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
                intent.putExtra("GO_TO_TAB", mGoToTab);
                startActivity(intent);

                finish();
                overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
            }
        });

        // An error handed in by the caller is shown once, when the screen is created.
        if (mErrorMessage != null && mErrorMessage.length() > 0) {
            Utility.alertdialog(this, getString(R.string.error), mErrorMessage);
        }


        /**
         * Adding analytics on loading of the login screen
         * Firebase analytics - log event 'level_start'
         */

        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle loginScreenBundle = new Bundle();
        loginScreenBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Login Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, loginScreenBundle);
    }

    /**
     * Opens the popup and keeps its fields in activity fields so the validators and the action
     * listener can reach them. Setting isDams makes ResetPasswordTask add the phone.
     */
    private void handleForgotPasswordClick() {
        isDams = true;

        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.forgot_password_popup, null);
        // Created focusable so the popup's text fields can receive keyboard input.
        final PopupWindow mPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        mPopup.showAtLocation(view, Gravity.CENTER, 0, 0);

        mInputLayoutEmailOrRollNumber = (TextInputLayout) view.findViewById(R.id.input_layout_email_roll_number);
        mInputLayoutPhoneNumber = (TextInputLayout) view.findViewById(R.id.input_layout_phone);


        mPhoneNumberEditText = (EditText) view.findViewById(R.id.mobile_number);
        mEmailIdOrRollNumberEditText = (EditText) view.findViewById(R.id.email_id_or_roll_number);

        Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
        Button forgotPasswordActionButton = (Button) view.findViewById(R.id.forgot_password_action_button);

        // The watcher only reacts to the emailId and password ids, so edits in these two fields
        // trigger no validation; errors update only on the next action click.
        mPhoneNumberEditText.addTextChangedListener(new MyTextWatcher(mPhoneNumberEditText));
        mEmailIdOrRollNumberEditText.addTextChangedListener(new MyTextWatcher(mEmailIdOrRollNumberEditText));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopup.dismiss();
            }
        });

        forgotPasswordActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and the first failure stops the click: id non-empty, phone
                // non-empty, then phone length at least 10. For example, "98765" passes
                // validatePhoneNumber but is rejected here with length 5.
                if (!validateDamsEmail()) {
                    return;
                }

                if (!validatePhoneNumber()) {
                    return;
                }

                phone = mPhoneNumberEditText.getText().toString();
                if (phone.length() < 10) {
                    mInputLayoutPhoneNumber.setError(getString(R.string.valid_phone_number_alert));
                    return;
                }

                // The id is passed as typed; ResetPasswordTask adds the org alias prefix and,
                // because isDams is set, the stored phone.
                String reset_email_ifd = mEmailIdOrRollNumberEditText.getText().toString();

                if (Utility.isInternetConnected(LoginScreenActivity.this)) {
                    // The popup stays open and each click starts a new task.
                    new ResetPasswordTask().execute(reset_email_ifd);
                } else {
                    Toast.makeText(LoginScreenActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * Checks only for emptiness, with no format rule. On success it also disables the error area
     * so the layout stops reserving space for it.
     */
    private boolean validateDamsEmail() {
        if (mEmailIdOrRollNumberEditText.getText().toString().trim().isEmpty()) {
            mInputLayoutEmailOrRollNumber.setError("Please enter Email Id or Dams roll number");
            requestFocus(mEmailIdOrRollNumberEditText);
            return false;
        } else {
            mInputLayoutEmailOrRollNumber.setError(null);
            mInputLayoutEmailOrRollNumber.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Only emptiness is checked here; the caller enforces the minimum length.
     */
    private boolean validatePhoneNumber() {
        if (mPhoneNumberEditText.getText().toString().trim().isEmpty()) {
            String error = getString(R.string.valid_phone_number_alert);
            mInputLayoutPhoneNumber.setError(error);
            requestFocus(mPhoneNumberEditText);
            return false;
        } else {
            mInputLayoutPhoneNumber.setError(null);
            mInputLayoutPhoneNumber.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Dismisses the shared dialog so none stays up after the activity leaves the foreground. A
     * task still running then finds it null and skips its own dismiss.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        // Only drops the reference; any showing dialog was already dismissed in onPause.
        progressDialog = null;

        super.onDestroy();
    }

    /**
     * Steps run in order: empty checks, email format (only when alternate login is off),
     * connectivity, hide the keyboard, then start the task. With alternate login on, an id such as
     * "R123" passes because the format check is skipped.
     */
    private void doLoginTask() {
        if (!validateEmail()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }
        String mEmails = mEmail.getText().toString();
        String mPasswords = mPassword.getText().toString();

        if(mEmailHintText.isEmpty()) {
            if (!Utility.isValidEmail(mEmails)) {
                mInputLayoutEmail.setError(getString(R.string.valid_email_id_alert));
                requestFocus(mEmail);
                return;
            }
        }

        if (!Utility.isInternetConnected(getApplicationContext())) {
            Toast.makeText(this, getString(R.string.no_internet_connection2), Toast.LENGTH_LONG).show();
            return;
        }
        // Hides the keyboard of whichever view has focus, so it does not stay over the progress
        // dialog.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Order matters: doInBackground reads index 0 as the id and index 1 as the password.
        String[] params = new String[]{mEmails, mPasswords};
        new doBackgroundTask().execute(params);

    }

    /**
     * Called from doInBackground, so the post runs synchronously on the worker thread. A null or
     * empty token skips it, the response is ignored, and failures are only printed.
     */
    private void updatePushNotificationId(String fcmToken) {
        if (fcmToken != null && !fcmToken.isEmpty()) {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("token", fcmToken);
            parameters.put("platform", "ANDROID");

            try {
                ApiClient.doPostRequest("fcm/token", parameters);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks only for emptiness after trimming; format is checked in doLoginTask. With hint
     * "Email/Roll No" the error is please_enter_post_parameter filled with " Email/Roll No".
     */
    private boolean validateEmail() {
        if (mEmail.getText().toString().trim().isEmpty()) {
            String error = mEmailHintText.length() == 0 ? getString(R.string.valid_email_id_alert) : getString(R.string.please_enter_post_parameter, " " + mEmailHintText);
            mInputLayoutEmail.setError(error);
            requestFocus(mEmail);
            return false;
        } else {
            mInputLayoutEmail.setError(null);
            mInputLayoutEmail.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Password is checked only for emptiness after trimming; its value is sent as typed.
     */
    private boolean validatePassword() {
        if (mPassword.getText().toString().trim().isEmpty()) {
            mInputLayoutPassword.setError(getString(R.string.please_enter_password));
            requestFocus(mPassword);
            return false;
        } else {
            mInputLayoutPassword.setError(null);
            mInputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Forces the keyboard visible only when the view actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Keeps the watched view so afterTextChanged can choose a validator by its id.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        /**
         * Only the login email and password ids are handled; any other view is ignored.
         */
        public void afterTextChanged(Editable editable) {
            int id = view.getId();
            if (id == R.id.emailId) {
                validateEmail();
            } else if (id == R.id.password) {
                validatePassword();
            }
        }
    }

    /**
     * Returns "true", "403", "404" or "false", and onPostExecute branches on these. The fields
     * below are set in the background and read after it; its own mErrorMessage hides the
     * activity's field of the same name.
     */
    private class doBackgroundTask extends AsyncTask<String, String, String> {

        /**
         * Starts at NULL_STATUS_CODE, so if the request throws, none of the status branches match
         * and the result is "false".
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        String email = "";
        String password = "";
        String mErrorMessage;
        int mErrorCode = 0;

        public doBackgroundTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            GalridexLogger.error("Login Task", "Task onPreExecute ");
            // Reuses an existing dialog and only shows it if it is not already visible.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(LoginScreenActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> queryParams = new HashMap<>();

            // Alternate login ids without '@' are sent as entered
            if(mEmailHintText.length() != 0 && params[0].indexOf('@') <= 0) {
                // In this branch the email field stays empty unless the server returns userEmail,
                // and that value is what createLoginSession stores. The check indexOf('@') <= 0
                // also sends an id that starts with '@' as entered.
                mPrefs.saveEmailId2(params[0]);

                queryParams.put("email", params[0]);

            } else {
                email = mPrefs.getOrgAlias() + "-";
                email += params[0];
                mPrefs.saveEmailId2(email);

                queryParams.put("email", email);

            }

            password = params[1];
            queryParams.put("password", password);
            queryParams.put("app", "android");
            queryParams.put("model", mApp.getDeviceName());
            queryParams.put("deviceId", Utility.getDeviceId(LoginScreenActivity.this));
            queryParams.put("osversion", mApp.getOsVersion());
            // pubId is sent only when an institute login pub id is stored.
            if (mPrefs.getInstituteLoginPubId().length() > 0) {
                queryParams.put("pubId", mPrefs.getInstituteLoginPubId());
            }


            try {



                // A thrown exception leaves response at its initial NULL status.
                response = ApiClient.doPostRequest("login", queryParams);


            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Missing "_id", "userId" or "authToken" keys make getString throw; the outer
                // catch turns that into "false".
                if (response.getStatusCode() == 200) {
                    JSONObject jsonData = new JSONObject(response.getResponse());

                    // The server's userEmail replaces the value that was sent, for storage in the
                    // session.
                    if (jsonData.has("userEmail")) {
                        email = jsonData.getString("userEmail");
                    }


                    mApp.setOrgId(jsonData.getString("_id"));
                    mApp.setUserId(jsonData.getString("userId"));
                    mApp.setSessionId(jsonData.getString("authToken"));

                    if (jsonData.has("booksLastReadLocation")) {


                        mPrefs.saveLastReadLoacationOnLineJson(jsonData
                                .getJSONObject("booksLastReadLocation").toString());

                    }
                    // downloadedBooks takes precedence; downloadedCourses is read only when there
                    // are no books.
                    if (jsonData.has("downloadedBooks")) {

                        mPrefs.saveBookDownloadCountJson(jsonData
                                .getJSONArray("downloadedBooks").toString());
                        mPrefs.syncDownloadBookListOnReLogin(mActivity, jsonData.getString("userId"));
                    } else if (jsonData.has("downloadedCourses")) {

                        mPrefs.saveCourseDownloadCountJson(jsonData
                                .getJSONArray("downloadedCourses").toString());
                    }

                    // When a download base path is set but no folder for this user exists, old
                    // download data is cleared. For example, base "/d" and user id "u1" check
                    // "/d/u1".
                    if (!mPrefs.getDownloadedBooksBasePath("").isEmpty()) {
                        String path = mPrefs.getDownloadedBooksBasePath("") + File.separator + mApp.getUserId_2();
                        File file = new File(path);

                        if (!file.exists()) {
                            mPrefs.clearOldDownloadData(LoginScreenActivity.this);
                        }
                    }

                    // The session is saved before the profile fetch, so it stays stored even if
                    // that fetch later fails and the task returns "false".
                    mPrefs.createLoginSession(email, password, jsonData.optString("phone", ""), "", jsonData.getString("userId"), jsonData.getString("authToken"));

                    String fcmToken = mPrefs.getFcmPushToken();

                    updatePushNotificationId(fcmToken);

                    // Clears the map for an empty GET and resets response, so a thrown GET yields
                    // "false" instead of reusing the login response.
                    queryParams.clear();
                    response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                    try {

                        response = ApiClient.doGetRequest("user/getById", queryParams);

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Login counts as successful only if the profile fetch also returns 200; the
                    // profile is stored as raw JSON.
                    if (response.getStatusCode() == 200) {
                        JSONObject jsonObject = new JSONObject(response.getResponse());
                        mPrefs.saveUserInPrefs(jsonObject.toString());
                        return "true";
                    } else {
                        return "false";
                    }

                } else if (response.getStatusCode() == 403) {

                    // The 403 body must contain "message" and "errorCode"; if either is missing,
                    // the catch below returns "false".
                    JSONObject jsonData = new JSONObject(response.getResponse());
                    mErrorMessage = jsonData.getString("message");
                    mErrorCode = jsonData.getInt("errorCode");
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismisses and clears the shared dialog so the next task builds a fresh one.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // On success the screen closes, then: cart ready opens billing; the book flag alone
            // returns to the caller; otherwise home opens on mGoToTab.
            if (result.equals("true")) {
                finish();
                // Marks the home screen as restarted when the utility flag asks for a restart.
                if (Utility.mRestartHomeScreen) {
                    HomeScreenActivity.mActivitityRestartedFlag = true;
                }

                if ("true".equals(isCartReady)) {
                    Intent intent = new Intent(LoginScreenActivity.this, BillingDetailsActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    if (mBookEntityFlag) {
                        finish();
                    } else {
                        Intent intent = new Intent(LoginScreenActivity.this, HomeScreenActivity.class);
                        intent.putExtra("GO_TO_TAB", mGoToTab);
                        startActivity(intent);
                        finish();
                    }
                }
            } else if (result.equals("404")) {
                // Wording depends on alternate login; the parameterized text names the hint, for
                // example "Email/Roll No".
                String message = "";
                if(mEmailHintText.length() == 0) {
                    message = getString(R.string.wrong_email_or_password_msg);

                } else {
                    message = getString(R.string.wrong_email_or_password_parameterized_msg, mEmailHintText);
                }

                Toast.makeText(LoginScreenActivity.this, message, Toast.LENGTH_LONG).show();

            } else if (result.equals("403") && !isFinishing()) {

                // Error codes 100, 101 and 102 show the server message directly. Other 403s offer
                // a sign-up option only for publisher-store orgs. This branch runs only while the
                // activity is not finishing.
                if (mErrorCode == 100 || mErrorCode == 101 || mErrorCode == 102) {
                    Utility.alertdialog(mActivity, getString(R.string.error), mErrorMessage);
                } else {
                    if (orgType.equals("publisher-store")) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginScreenActivity.this);
                        alertDialogBuilder.setTitle(getString(R.string.authentication_error));
                        alertDialogBuilder.setMessage(mErrorMessage).setCancelable(true).setPositiveButton(getString(R.string.signup), (dialog, id) -> {

                            dialog.dismiss();
                            Intent intent = new Intent(mActivity, UserSignUpActivity.class);
                            intent.putExtra("IS_CART_READY", isCartReady);
                            intent.putExtra("GO_TO_TAB", mGoToTab);

                            startActivity(intent);

                        }).setNegativeButton(getString(R.string.try_again), (dialog, id) -> {

                            dialog.dismiss();
                        }).show();
                    } else {
                        Utility.alertdialog(mActivity, getString(R.string.error), mErrorMessage);
                    }
                }
            } else {
                // Covers "false" (network failure, parse error, failed profile fetch, other
                // status) and a 403 that arrives while finishing.
                Toast.makeText(LoginScreenActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Prefixes the org alias to the id, posts to a v2 or v1 endpoint, and returns "false" when no
     * response arrived, "true" on 200, and "500" on any other status.
     */
    class ResetPasswordTask extends AsyncTask<String, Void, String> {

        String userEmail = "";
        String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("ResetPasswordTask", "Task onPreExecute ");
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(LoginScreenActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.resetting_password));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryParams = new HashMap();
            String mapping;

            if (mPrefs.isCoursePlatform()) {
                mapping = "users/resetPassword/v2";
            } else {
                // default
                mapping = "users/resetPassword/v1";
            }

            String email = mPrefs.getOrgAlias() + "-";
            queryParams.put("email", email + params[0]);

            // phone holds the value from the most recent popup action click.
            if (isDams) {
                //Add phone for dams
                queryParams.put("mobile", phone);
            }

            try {

                response = ApiClient.doPostRequest(mapping, queryParams);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // NULL status means the post threw before any response.
            if (response.getStatusCode() == Utility.NULL_STATUS_CODE) {
                return "false";
            }
            // Any 200 counts as success even if the body fails to parse. A server "message"
            // overrides the status-based text because it is assigned later.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponse());
                    if (jsonObject.has("status")) {
                        String statusString = jsonObject.getString("status");

                        if (statusString != null && statusString.equals("123")) {
                            message = getString(R.string.valid_user_alert);
                        }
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
                return "true";
            }
            // Every non-200 status maps to "500", which is shown as the no-user message.
            return "500";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result.equals("true")) {
                // Falls back to the login field text; in the popup flow that field may differ from
                // the id that was sent, or be empty.
                if (userEmail.isEmpty()) {
                    userEmail = mEmail.getText().toString();
                }
                if (message.isEmpty()) {
                    message = getString(R.string.reset_password_success_msg, userEmail);
                }

                // Uses a toast instead when the activity is finishing and a dialog cannot be
                // shown.
                if (!isFinishing()) {
                    Utility.alertdialog(mActivity, getString(R.string.reset_password), message);
                } else {
                    Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                }

            } else if (result.equals("500")) {
                Utility.alertdialog(mActivity, getString(R.string.error), getString(R.string.no_user_exist_msg));
            } else {
                // Reached only for "false", which means no response arrived.
                Utility.alertdialog(mActivity, getString(R.string.error), getString(R.string.error_message));
            }

        }
    }
}
