/*
 * Runs an institute-member sign-in screen in two network phases. On creation it fetches the
 * organization's institute list in the background and fills a field list. Only then does it
 * inflate the layout, whose spinner shows just the first institute; that institute's id is also
 * sent with the login. Submitting validates both fields and checks connectivity, then a second
 * task posts the credentials, stores the returned ids and token, fetches the user profile and
 * picks the next screen. Both tasks share one ProgressDialog field: each creates it when null and
 * nulls it after dismissing.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields here are filled in two stages: the institute list by the fetch task, the views and intent
 * extras by setUpUi, which the login path depends on having run.
 */
public class InstituteUserLoginActivity extends AppCompatActivity {
    ApplicationLevel mApp;
    /**
     * Written from the fetch task's background thread and read at index 0 by setUpUi and the login
     * task; both read only after the fetch reports a non-empty list.
     */
    private ArrayList<InstituteEntity> InstituteList = new ArrayList<>();
    private EditText mEmailId;
    /**
     * Raw string extra from the launching intent, which may be null when the extra is absent; the
     * value "true" routes a successful login to billing.
     */
    private String isCartReady;
    private EditText mPassword;
    private Button mLoginButton;
    private SessionUtility mSession;
    private ProgressDialog progressDialog;
    /**
     * When true and no cart is pending, a successful login just finishes this screen, returning to
     * whatever launched it instead of opening the home screen.
     */
    private boolean mBookEntityFlag;
    /**
     * Controls two things: the wording of the empty-field error, and whether the email format is
     * checked, which happens only when this text is empty; it is not reassigned in this class.
     */
    private String mEmailHintText = "Enter Email Id or CLID";
    private TextInputLayout mInputLayoutEmail;
    private TextInputLayout mInputLayoutPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        mSession = SessionUtility.getInstance(this);
        // The list is initialised empty for every new instance, so this branch fetches, and the
        // fetch task calls setUpUi itself on success.
        if (InstituteList.size() == 0) {
            new getInstituteListTask().execute();
        } else {
            setUpUi();
        }
    }

    private void setUpUi() {
        // The layout is set here rather than in onCreate, so no views exist until the institute
        // list has loaded.
        setContentView(R.layout.activity_institute_user_login);
        Intent intentFrom = getIntent();
        isCartReady = intentFrom.getStringExtra("IS_CART_READY");
        // The hasExtra guard leaves the field at its default false when the caller did not pass
        // the flag.
        if (intentFrom.hasExtra("BOOK_ENTITY_FLAG")) {
            mBookEntityFlag = intentFrom.getBooleanExtra("BOOK_ENTITY_FLAG", false);
        }
        Spinner spinner = (Spinner) findViewById(R.id.institute_spinner);
        mEmailId = (EditText) findViewById(R.id.email_id);
        mPassword = (EditText) findViewById(R.id.password);
        CheckBox mShowHidePassword = (CheckBox) findViewById(R.id.chk_show_hide_password);
        mLoginButton = (Button) findViewById(R.id.login_button);
        //Preparing for validation
        mInputLayoutEmail = (TextInputLayout) findViewById(R.id.input_layout_email_id);
        mInputLayoutPassword = (TextInputLayout) findViewById(R.id.input_layout_password);
        // Each edit re-runs the matching validator, so an error shown on submit clears as soon as
        // the field becomes non-blank.
        mEmailId.addTextChangedListener(new MyTextWatcher(mEmailId));
        mPassword.addTextChangedListener(new MyTextWatcher(mPassword));


        List<String> instituteNamesList = new ArrayList<>();
        // Only the first institute is offered; this relies on the fetch task returning "false" for
        // an empty list, which keeps setUpUi from running and index 0 from failing.
        instituteNamesList.add(InstituteList.get(0).getPubName());

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, instituteNamesList);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);


        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLoginTask();
            }
        });

        mShowHidePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checked box swaps in the transformation that shows characters as typed;
                // unchecked restores masking.
                if (((CheckBox) v).isChecked()) {
                    mPassword.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    mPassword.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }
                //To set the cursor at the end
                mPassword.post(new Runnable() {
                    public void run() {
                        mPassword.setSelection(mPassword.getText().length());
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The base call finishes this activity, then the login chooser is relaunched with the same
        // cart and book flags it was given.
        super.onBackPressed();
        Intent intent = new Intent(InstituteUserLoginActivity.this, LoginScreenActivity.class);
        intent.putExtra("IS_CART_READY", isCartReady);
        intent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
        startActivity(intent);
        finish();
    }

    /**
     * Steps run in order: field checks, optional format check, connectivity check, keyboard
     * dismissal, then the background login; any failing step stops the chain with a message.
     */
    private void doLoginTask() {
        String email_id = mEmailId.getText().toString();
        String password = mPassword.getText().toString();

        if (!validateEmail()) {
            return;
        }
        if (!validatePassword()) {
            return;
        }
        boolean isValidEmail = true;
        if (mEmailHintText.length() == 0) {
            isValidEmail = Utility.isValidEmail(email_id);
        }
        if (!isValidEmail) {
            mInputLayoutEmail.setError(getString(R.string.valid_email_id_alert));
            requestFocus(mEmailId);
        } else {
            final boolean isInternetAvailable = Utility.isInternetConnected(getApplicationContext());
            if (isInternetAvailable) {
                View currentInputFocus = getCurrentFocus();
                if (currentInputFocus != null) {
                    // The keyboard is hidden before the login task shows its progress dialog.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentInputFocus.getWindowToken(), 0);
                }
                // Order matters: the login task reads index 0 as the id and index 1 as the
                // password.
                String userCredentials[] = {email_id, password};
                new doBackgroundTask().execute(userCredentials);

            } else {
                Toast.makeText(InstituteUserLoginActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Trims before testing, so a value of only spaces counts as empty; with a hint set, the hint
     * is passed with a leading space as the format argument of the error string.
     */
    private boolean validateEmail() {

        final String emailId = mEmailId.getText().toString().trim();
        if (emailId.isEmpty()) {
            String emailErrorText = "";
            if (mEmailHintText.length() == 0) {
                emailErrorText = getString(R.string.valid_email_id_alert);
            } else {
                emailErrorText = getString(R.string.please_enter_post_parameter, " " + mEmailHintText);
            }
            mInputLayoutEmail.setError(emailErrorText);
            requestFocus(mEmailId);
            return false;
        } else {
            // Clearing the text and disabling the error also removes the space the error line
            // occupied under the field.
            mInputLayoutEmail.setError(null);
            mInputLayoutEmail.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePassword() {
        if (mPassword.getText().toString().trim().isEmpty()) {
            mInputLayoutPassword.setError("Please enter Password.");
            requestFocus(mPassword);
            return false;
        } else {
            mInputLayoutPassword.setError(null);
            mInputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * The soft keyboard is forced visible only when the view actually accepted focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    /**
     * Dispatches on the watched view's id, so one class serves both fields; views with other ids
     * are ignored.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.email_id:
                    validateEmail();
                    break;
                case R.id.password:
                    validatePassword();
                    break;
            }
        }
    }

    /**
     * Reports its outcome as a string: "true" on full success, "false" when the profile fetch
     * fails, "403" or "404" for login rejections, and null when parsing throws.
     */
    private class doBackgroundTask extends AsyncTask<String, String, String> {

        /**
         * Preset to a placeholder so that, if the request throws, the placeholder's status code
         * still decides which branch runs below.
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        String mErrorMessage;
        String email = "";
        String password = "";
        int mErrorCode = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("Login Task", "Task onPreExecute ");
            // The dialog field is shared with the fetch task, so it is created only when neither
            // task left one in place.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(InstituteUserLoginActivity.this);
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
        protected String doInBackground(String... strings) {
            HashMap<String, String> urlBody = new HashMap<>();
            password = strings[1];

            if (strings[0].indexOf('@') > 0) {
                email = mSession.getOrgAlias() + "-";
                email = email + strings[0];
                urlBody.put("email", email);
            } else {
                urlBody.put("email", strings[0]);
            }
            urlBody.put("password", strings[1]);
            urlBody.put("app", "android");
            urlBody.put("deviceId", Utility.getDeviceId(InstituteUserLoginActivity.this));
            urlBody.put("model", mApp.getDeviceName());
            urlBody.put("osversion", mApp.getOsVersion());
            // The login is scoped to the single institute shown in the spinner.
            urlBody.put("pubId", InstituteList.get(0).getPubId());
            try {
                response = ApiClient.doPostRequest("login", urlBody);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // check for the response code status
                if (response.getStatusCode() == 200) {
                    // Any getString below throws JSONException on a missing key, which lands in
                    // the outer catch and yields null.
                    JSONObject jsonObject = null;
                    jsonObject = new JSONObject(response.getResponse());
                    // The server's email replaces the prefixed one and is what gets stored in the
                    // session and used for the profile lookup.
                    email = jsonObject.getString("userEmail");
                    GalridexLogger.info("email>>>>>", "" + email);
                    mApp.setOrgId(jsonObject.getString("_id"));
                    mApp.setUserId(jsonObject.getString("userId"));
                    mApp.setSessionId(jsonObject.getString("authToken"));
                    JSONObject jsonLastReadObject;

                    if (jsonObject.has("booksLastReadLocation")) {
                        jsonLastReadObject = jsonObject.getJSONObject("booksLastReadLocation");
                        // save lastread Location for the online books
                        mSession.saveLastReadLoacationOnLineJson(jsonLastReadObject.toString());
                    }
                    // Books take precedence: the course list is saved only when the response has
                    // no downloadedBooks key.
                    if (jsonObject.has("downloadedBooks")) {
                        JSONArray downloadedBookArray = jsonObject.getJSONArray("downloadedBooks");
                        // save downloaded books array
                        mSession.saveBookDownloadCountJson(downloadedBookArray.toString());
                        // Runs after the downloaded-books JSON is saved, so the sync sees the
                        // server's list.
                        mSession.syncDownloadBookListOnReLogin(InstituteUserLoginActivity.this, jsonObject.getString("userId"));
                    } else if (jsonObject.has("downloadedCourses")) {
                        JSONArray downloadedCourseArray = jsonObject.getJSONArray("downloadedCourses");
                        // save downloaded courses array
                        mSession.saveCourseDownloadCountJson(downloadedCourseArray.toString());
                    }

                    // Phone falls back to an empty string, unlike the other fields, which must be
                    // present.
                    mSession.createLoginSession(email, password, jsonObject.optString("phone", ""), InstituteList.get(0).getPubId(),
                            jsonObject.getString("userId"), jsonObject.getString("authToken"));
                    // The map is cleared and the response reset so a failed profile request cannot
                    // reuse the login response's 200 status.
                    urlBody.clear();
                    response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    urlBody.put("email", email);
                    try {
                        response = ApiClient.doGetRequest("user/get", urlBody);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (response.getStatusCode() == 200) {
                        JSONObject jObject = new JSONObject(response.getResponse());
                        mSession.saveUserInPrefs(jObject.toString());
                    } else {
                        // By this point the login session is already stored, yet the screen
                        // reports a generic error.
                        return "false";
                    }
                    return "true";
                } else if (response.getStatusCode() == 403) {
                    mErrorMessage = new JSONObject(response.getResponse()).getString("message");
                    mErrorCode = new JSONObject(response.getResponse()).getInt("errorCode");
                    return "403";
                } else {
                    return "404";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Nulling the field after dismissing makes the next task build a fresh dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if ("true".equalsIgnoreCase(result)) {
                if (Utility.mRestartHomeScreen) {
                    HomeScreenActivity.mActivitityRestartedFlag = true;
                }
                // Cart flow wins over the book flag: billing opens first whenever the cart extra
                // is "true".
                if (isCartReady.equals("true")) {
                    Intent intent = new Intent(InstituteUserLoginActivity.this, BillingDetailsActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    if (mBookEntityFlag) {
                        finish();
                    } else {
                        Intent intent = new Intent(InstituteUserLoginActivity.this, HomeScreenActivity.class);

                        // Tab choice order: courses when supported, else the store for publisher
                        // stores, else the utility's default library tab.
                        if (mSession.hasCourseSupport()) {
                            intent.putExtra("GO_TO_TAB", "My Courses");

                        } else if (mSession.isPublisherStore()) {
                            intent.putExtra("GO_TO_TAB", "Store");

                        } else {
                            intent.putExtra("GO_TO_TAB", Utility.getDefaultLibraryTab(InstituteUserLoginActivity.this));
                        }

                        startActivity(intent);
                        finish();
                    }
                }
            } else if (result == "404") {
                Toast.makeText(InstituteUserLoginActivity.this, "Incorrect Email Id/CLID Or Password", Toast.LENGTH_LONG).show();
            } else if (result == "403") {
                Utility.alertdialog(InstituteUserLoginActivity.this, getString(R.string.error), mErrorMessage);
            } else {
                Toast.makeText(InstituteUserLoginActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Loads the institutes for the organization id held in the application object and inflates the
     * UI only if at least one was parsed.
     */
    private class getInstituteListTask extends AsyncTask<Void, String, String> {
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(InstituteUserLoginActivity.this);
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
        protected String doInBackground(Void... voids) {
            HashMap<String, String> urlBody = new HashMap<>();

            try {
                // The path embeds the org id held by the application object; the parameter map is
                // sent empty.
                response = ApiClient.doGetRequest("bs/organizations/" + mApp.getOrgId() + "/institutes/list", urlBody);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject responseJsonObject = new JSONObject(response.getResponse());
                    JSONArray dataArray = responseJsonObject.getJSONArray("data");
                    // Each entry must carry altLoginDispName, _id and publisherName; a missing key
                    // throws, returns "false", and keeps any entries already added.
                    for (int iterator = 0; iterator < dataArray.length(); iterator++) {
                        JSONObject instituteJson = dataArray.getJSONObject(iterator);
                        InstituteEntity instituteEntity = new InstituteEntity();
                        String emailHint = instituteJson.getString("altLoginDispName");
                        instituteEntity.setEmailHint(emailHint);
                        instituteEntity.setPubId(instituteJson.getString("_id"));
                        String publisherName = instituteJson.getString("publisherName");
                        instituteEntity.setPubName(publisherName);
                        InstituteList.add(instituteEntity);
                    }
                    // An empty data array counts as failure, which protects the index 0 reads
                    // elsewhere.
                    return InstituteList.isEmpty() ? "false" : "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The result is never null, since every branch of doInBackground returns "true" or
            // "false".
            if (result.equals("true")) {
                setUpUi();
            } else {
                // On failure setUpUi is not called, so no layout is inflated and only the toast
                // appears.
                Toast.makeText(InstituteUserLoginActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Holds the three values parsed from each institute entry: login hint text, id and display
     * name.
     */
    private class InstituteEntity implements Serializable {
        String emailHint;
        String pubId;
        String pubName;

        public String getEmailHint() {
            return emailHint;
        }

        public void setEmailHint(String emailHint) {
            this.emailHint = emailHint;
        }

        public String getPubId() {
            return pubId;
        }

        public void setPubId(String pubId) {
            this.pubId = pubId;
        }

        public String getPubName() {
            return pubName;
        }

        public void setPubName(String pubName) {
            this.pubName = pubName;
        }
    }
}
