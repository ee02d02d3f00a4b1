/*
 * Lets the signed-in user verify an email address in two steps on a ViewFlipper: first send a code
 * to the address, then submit that code. sendVerificationCode checks the typed address and runs
 * SendVerificationEmailTask, which flips to the code screen on success. The verify button runs
 * VerifyCodeTask; on success it marks the email verified in the session and closes the screen.
 * Both tasks share one progressDialog and report their outcome as strings such as "true", "409",
 * "no_internet" or the auth-failure text. When the organisation marks verification compulsory, the
 * skip buttons are hidden and back is ignored.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VerifyEmailActivity extends AppCompatActivity {

    private ViewFlipper mViewFlipper;
    private TextView mTextLabel;

    private EditText mVerifyCodeEditText;
    private EditText mEmailEditText;

    /**
     * One spinner is shared by both tasks. Each task builds it only when the field is null, and
     * onPostExecute nulls it after dismissing it, so the next task builds a fresh one with its own
     * message.
     */
    private ProgressDialog progressDialog;

    private TextInputLayout mInputLayoutEmail;

    private TextInputLayout mInputLayoutVerifyCode;

    /**
     * Address captured when the send button is pressed. The send task posts it, and a successful
     * verify stores it as the user's email, so verify only reports success after a send in this
     * activity instance.
     */
    private String mUserEnteredEmail;

    /**
     * Read from the organisation settings in onCreate; when true, the user can leave neither by
     * skip nor by back and must verify.
     */
    private boolean isVerficationCompulsory = false;
    private SessionUtility mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);

        mViewFlipper = (ViewFlipper) findViewById(R.id.verify_email_view_flipper);

        Button skipBtn = (Button) findViewById(R.id.skip_button);
        Button skipBtnOnCodeScreen = (Button) findViewById(R.id.skip_button2);
        Button sendCodeBtn = (Button) findViewById(R.id.send_code_button);
        Button verifyCodeBtn = (Button) findViewById(R.id.verify_code_button);

        mTextLabel = (TextView) findViewById(R.id.text_label);


        mVerifyCodeEditText = (EditText) findViewById(R.id.verification_code);
        mEmailEditText = (EditText) findViewById(R.id.email_id);

        mInputLayoutEmail = (TextInputLayout) findViewById(R.id.input_layout_email);
        mInputLayoutVerifyCode = (TextInputLayout) findViewById(R.id.input_layout_verify_code);

        // Each watcher re-validates its own field after every edit, so an error shown on a field
        // clears as soon as the field is non-blank.
        mEmailEditText.addTextChangedListener(new MyTextWatcher(mEmailEditText));
        mVerifyCodeEditText.addTextChangedListener(new MyTextWatcher(mVerifyCodeEditText));

        mPrefs = SessionUtility.getInstance(this);

        isVerficationCompulsory = mPrefs.getBooleanFromOrgByTag("userEmailVerifyCompulsory");

        if (isVerficationCompulsory) {
            skipBtn.setVisibility(View.GONE);
            skipBtnOnCodeScreen.setVisibility(View.GONE);
        }


        // Prefill with the stored address so the user can usually just press send.
        mEmailEditText.setText(mPrefs.getUseremailWithoutAlias());

        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                finish();
            }
        });

        skipBtnOnCodeScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                finish();
            }
        });

        sendCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerificationCode();
            }
        });

        verifyCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = mVerifyCodeEditText.getText().toString();
                verifyCode(code);
            }
        });

    }

    private void sendVerificationCode() {
        mUserEnteredEmail = mEmailEditText.getText().toString();
        // This check is stricter than validateEmail, which only rejects blank text; an address it
        // rejects never reaches the server.
        if (!Utility.isValidEmail(mUserEnteredEmail)) {
            mInputLayoutEmail.setError(VerifyEmailActivity.this.getString(R.string.valid_email_id_alert));
            requestFocus(mEmailEditText);
        } else {
            // Runs on the thread pool executor; the background step reads the address from
            // mUserEnteredEmail, set just above.
            new SendVerificationEmailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The typed code goes to VerifyCodeTask as its only parameter, and the server decides whether
     * it matches.
     */
    private void verifyCode(String code) {
        new VerifyCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code);
    }

    /**
     * Hides the keyboard of whichever view holds focus; with no focused view nothing is done.
     */
    private void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    @Override
    public void onBackPressed() {
        hideSoftKeyboard();

        // Returning without calling super keeps the activity open, so under compulsory
        // verification the screen closes only through a successful verify or the auth-failure
        // path.
        if (isVerficationCompulsory) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items inflated shows an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any showing spinner when the activity pauses and drops the dialog object,
        // so a later task builds a fresh one with its own message.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        progressDialog = null;
        super.onDestroy();
    }

    /**
     * Only blank input fails. The method sets or clears the error on mInputLayoutEmail and returns
     * whether the field passed.
     */
    private boolean validateEmail() {
        if (mEmailEditText.getText().toString().trim().isEmpty()) {
            mInputLayoutEmail.setError(VerifyEmailActivity.this.getString(R.string.valid_email_id_alert));
            requestFocus(mEmailEditText);
            return false;
        } else {
            mInputLayoutEmail.setError(null);
            mInputLayoutEmail.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same blank check as validateEmail, applied to the code field and its layout.
     */
    private boolean validateVerificationCode() {
        if (mVerifyCodeEditText.getText().toString().trim().isEmpty()) {
            mInputLayoutVerifyCode.setError(VerifyEmailActivity.this.getString(R.string.please_enter_verification_code));
            requestFocus(mVerifyCodeEditText);
            return false;
        } else {
            mInputLayoutVerifyCode.setError(null);
            mInputLayoutVerifyCode.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * If the field takes focus, the soft keyboard is forced visible so the user can correct the
     * entry.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Dispatches on the id of the watched view, since one watcher class serves both fields.
         */
        public void afterTextChanged(Editable editable) {
            int i = view.getId();
            if (i == R.id.email_id) {
                validateEmail();
            } else if (i == R.id.verification_code) {
                validateVerificationCode();
            }
        }
    }

    private class VerifyCodeTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(VerifyEmailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(VerifyEmailActivity.this.getString(R.string.verifying_your_email));
            }

            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String result = "false";
            // The offline check comes first, so no request is made and the result is
            // "no_internet".
            if (!Utility.isInternetConnected(VerifyEmailActivity.this)) {
                result = "no_internet";
                return result;
            }

            // The empty default response keeps the status checks valid when the request throws;
            // the result then stays "false".
            ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("code", params[0]);
            String url = "/users/emailVerify/verifyCode";
            try {
                resp = ApiClient.doPostRequest(url, reqMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // An auth failure is only recognised inside a 200 response, and any other 200 body
            // counts as success. A 409 is reported separately, and every other code leaves
            // "false".
            if (resp.getStatusCode() == 200) {
                String r = resp.getResponse();
                if (r.trim().equals("Auth token do not match")) {
                    result = r;
                } else {
                    result = "true";
                }

            } else if (resp.getStatusCode() == 409) {
                result = "409";
            }


            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Dismissing and dropping the shared dialog lets the next task create one with its own
            // message.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // An auth failure sends the user to login and closes this screen.
            if (response.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(VerifyEmailActivity.this);
                VerifyEmailActivity.this.finish();
            } else if (response.equals("409")) {
                Toast.makeText(VerifyEmailActivity.this, VerifyEmailActivity.this.getString(R.string.email_already_exists_alert), Toast.LENGTH_SHORT).show();
            } else if (response.equals("true") && mUserEnteredEmail != null && !mUserEnteredEmail.isEmpty()) {
                hideSoftKeyboard();
                // Marks the account verified and stores the address in the session before the
                // screen closes.
                mPrefs.updateUserInfoByKey("emailVerified", true);
                mPrefs.updateUserEmail(mUserEnteredEmail);
                Toast.makeText(VerifyEmailActivity.this, VerifyEmailActivity.this.getString(R.string.email_verified_successfully), Toast.LENGTH_LONG).show();
                finish();
            } else if (response.equals("no_internet")) {
                Toast.makeText(VerifyEmailActivity.this, VerifyEmailActivity.this.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(VerifyEmailActivity.this, VerifyEmailActivity.this.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class SendVerificationEmailTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(VerifyEmailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(VerifyEmailActivity.this.getString(R.string.sending_verification_code));
            }

            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String result = "false";
            if (!Utility.isInternetConnected(VerifyEmailActivity.this)) { // if there is no internet connection
                result = "no_internet";
                return result;
            }

            ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("email", mUserEnteredEmail);
            // The institute pubId is sent only when one is stored.
            if (mPrefs.getInstituteLoginPubId().length() > 0) {
                reqMap.put("pubId", mPrefs.getInstituteLoginPubId());
            }
            String url = "/users/emailVerify/sendEmail";
            try {
                resp = ApiClient.doPostRequest(url, reqMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (resp.getStatusCode() == 200) {
                String r = resp.getResponse();
                if (r.trim().equals("Auth token do not match")) {
                    result = r;
                } else {
                    result = "true";
                }

            } else if (resp.getStatusCode() == 409) {
                result = "409";
            }


            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (response.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(VerifyEmailActivity.this);
                VerifyEmailActivity.this.finish();
            } else if (response.equals("409")) {
                Toast.makeText(VerifyEmailActivity.this, VerifyEmailActivity.this.getString(R.string.email_already_exists_alert), Toast.LENGTH_SHORT).show();
            } else if (response.equals("true")) {
                Toast.makeText(VerifyEmailActivity.this, VerifyEmailActivity.this.getString(R.string.code_sent), Toast.LENGTH_SHORT).show();
                // The message is HTML so the address shows in bold; Html.fromHtml turns it into
                // styled text for mTextLabel.
                String msg = "<p>The 5 digit code has been sent to <b>" + mUserEnteredEmail + "</b>.</p>" +
                        "<p><i>In case you didn't find in INBOX, please check in SPAM and other\n                folders.</i></p>";
                mTextLabel.setText(Html.fromHtml(msg));
                // Advances the flipper from the email screen to the code-entry screen, where the
                // verify and second skip buttons live.
                mViewFlipper.showNext();
            } else if (response.equals("no_internet")) {
                Toast.makeText(VerifyEmailActivity.this, VerifyEmailActivity.this.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(VerifyEmailActivity.this, VerifyEmailActivity.this.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
