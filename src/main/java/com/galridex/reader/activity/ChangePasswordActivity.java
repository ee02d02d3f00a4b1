package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lets a signed-in user change the password. The current password is checked against the one
 * stored at login, the change is posted to the server, and on success the stored password is
 * replaced so that the silent re-login in ApiClient keeps working.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    private EditText mCurrentPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mConfirmPasswordEditText;
    private ProgressDialog progressDialog;
    private SessionUtility mPrefs;
    private ChangePasswordTask mChangePasswordTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.change_password_title));
        }

        mPrefs = SessionUtility.getInstance(this);

        mCurrentPasswordEditText = findViewById(R.id.current_password);
        mNewPasswordEditText = findViewById(R.id.new_password);
        mConfirmPasswordEditText = findViewById(R.id.confirm_password);
        Button changePasswordButton = findViewById(R.id.change_password_button);

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Change password screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        if (mChangePasswordTask != null) {
            mChangePasswordTask.cancel(true);
        }
        progressDialog = null;
        super.onDestroy();
    }

    /**
     * Validates the three fields in order and shows the first problem on its field. The stored
     * password is only compared when one was saved at login; otherwise the server decides.
     */
    private void changePassword() {
        String currentPassword = mCurrentPasswordEditText.getText().toString();
        String newPassword = mNewPasswordEditText.getText().toString();
        String confirmPassword = mConfirmPasswordEditText.getText().toString();

        if (currentPassword.isEmpty()) {
            mCurrentPasswordEditText.setError(getString(R.string.please_enter_password));
            mCurrentPasswordEditText.requestFocus();
            return;
        }

        String storedPassword = mPrefs.getUserDetails().get(SessionUtility.KEY_PASSWORD);
        if (storedPassword != null && !storedPassword.isEmpty() && !storedPassword.equals(currentPassword)) {
            mCurrentPasswordEditText.setError(getString(R.string.current_password_mismatch_msg));
            mCurrentPasswordEditText.requestFocus();
            return;
        }

        if (newPassword.trim().isEmpty()) {
            mNewPasswordEditText.setError(getString(R.string.please_enter_password));
            mNewPasswordEditText.requestFocus();
            return;
        }

        if (newPassword.equals(currentPassword)) {
            mNewPasswordEditText.setError(getString(R.string.same_password_msg));
            mNewPasswordEditText.requestFocus();
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            mConfirmPasswordEditText.setError(getString(R.string.password_mismatch_msg));
            mConfirmPasswordEditText.requestFocus();
            return;
        }

        if (!Utility.isInternetConnected(this)) {
            Toast.makeText(this, getString(R.string.no_internet_connection2), Toast.LENGTH_LONG).show();
            return;
        }

        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (mChangePasswordTask != null) {
            mChangePasswordTask.cancel(true);
        }
        mChangePasswordTask = new ChangePasswordTask();
        mChangePasswordTask.execute(currentPassword, newPassword);
    }

    /**
     * Posts the old and new password. The result is "true", "false" or the auth mismatch text;
     * a server message, when the reply carries one, is shown for a refusal.
     */
    private class ChangePasswordTask extends AsyncTask<String, Void, String> {

        private String newPassword = "";
        private String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(ChangePasswordActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.changing_password));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            newPassword = params[1];
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> postParams = new HashMap<>();
            postParams.put("oldPassword", params[0]);
            postParams.put("newPassword", params[1]);

            try {
                response = ApiClient.doPostRequest("users/changePassword", postParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String body = response.getResponse() == null ? "" : response.getResponse().trim();
            if (body.equals("Auth token do not match")) {
                return body;
            }

            if (body.startsWith("{")) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    message = jsonObject.optString("message", "");
                    if (jsonObject.has("error")) {
                        message = jsonObject.optString("error", message);
                        return "false";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (response.getStatusCode() == 200 && !body.equalsIgnoreCase("false")) {
                return "true";
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result.equals("Auth token do not match")) {
                Utility.startLoginActivity(ChangePasswordActivity.this);
                finish();
            } else if (result.equals("true")) {
                // ApiClient logs in again with the stored password when a session times out, so
                // the stored copy must follow the change.
                mPrefs.changePaswword(newPassword);
                Toast.makeText(ChangePasswordActivity.this, getString(R.string.password_changed_msg), Toast.LENGTH_LONG).show();
                finish();
            } else {
                if (message == null || message.isEmpty()) {
                    message = getString(R.string.error_message);
                }
                Toast.makeText(ChangePasswordActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
