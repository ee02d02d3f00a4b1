/*
 * Lets the user type a code and redeems it with the backend. The code is treated as an access code
 * that unlocks content or, when the screen is launched with IS_WALLET true, as a wallet credit
 * code. The apply button checks for input and connectivity, disables itself and calls applyCoupon.
 * Its background task picks the endpoint, posts the code, and turns the JSON reply into a message
 * plus a success flag. Back on the UI thread, the keyboard is hidden, the field cleared, the
 * button re-enabled, and the message shown in a dialog whose OK button acts on that flag.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemCouponActivity extends AppCompatActivity {
    private SessionUtility mPrefs;
    View mCouponContainer;
    Button mApplyCouponBtn;
    AlertDialog.Builder alertDialogBuilder;
    EditText enterCouponEditText;
    /**
     * The background task sets this on success, and the dialog's OK handler reads it and resets
     * it.
     */
    private boolean isCoupanSuccessfull = false;
    /**
     * Read once from the launching intent. It decides the hint, the endpoint, the success message,
     * and whether the screen returns a result or opens the home screen.
     */
    private boolean isWalletCoupon = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_coupon);
        mCouponContainer = findViewById(R.id.coupom_container);
        enterCouponEditText =  (EditText) findViewById(R.id.redeemCoupanEditText);
        mApplyCouponBtn = (Button)findViewById(R.id.applyCouponButton);
        mPrefs = SessionUtility.getInstance(RedeemCouponActivity.this);

       if (getIntent().hasExtra("IS_WALLET")) {
            isWalletCoupon =  getIntent().getBooleanExtra("IS_WALLET", false);
        }
        if (isWalletCoupon) {
            enterCouponEditText.setHint(getString(R.string.enter_coupon_code));
        }

        mApplyCouponBtn.setOnClickListener((v) -> {
            String privateAccessCode = enterCouponEditText.getText().toString();
            // An empty field shows a prompt. With no connection a toast is shown and nothing is
            // sent.
            if (privateAccessCode.length() > 0) {
                if (Utility.isInternetConnected(RedeemCouponActivity.this)) {
                    // Disabling the button before the request stops a second submission;
                    // onPostExecute enables it again.
                    mApplyCouponBtn.setEnabled(false);
                    applyCoupon(privateAccessCode);
                } else {
                    Toast.makeText(RedeemCouponActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(RedeemCouponActivity.this, getString(R.string.enter_access_code_msg), Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
        // In wallet mode, backing out returns result code 100 with IS_COUPON_SUCCESS false, so the
        // caller can tell the code was not applied.
        if (isWalletCoupon) {
                   Intent intent = new Intent();
                   intent.putExtra("IS_COUPON_SUCCESS", false);
                   setResult(100, intent);
                   finish();
       }
        super.onBackPressed();
    }

    private void applyCoupon(final String privateAccessCode) {
        new AsyncTask<Void, Void, String>() {

            String res = "";
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mApplyCouponBtn.setPressed(true);
            }

            @Override
            protected String doInBackground(Void... voids) {
                ServiceResponse servieResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params = new HashMap<>();
                String endPoint = "";
                // Course platforms use the credit-code endpoint for wallet codes and the v2 code
                // endpoint otherwise. Other platforms use v1 whether or not wallet mode is on.
                if (mPrefs.isCoursePlatform()) {
                    endPoint = (isWalletCoupon) ? "creditcodes/redeem" :"v2/coupans/code";
                } else {
                    endPoint = "v1/coupans/code";
                }
                params.put("code", privateAccessCode);

                try {
                    servieResponse = ApiClient.doPostRequest(endPoint, params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    res = getString(R.string.no_internet_connection);
                } catch (IOException e) {
                    e.printStackTrace();
                    res = getString(R.string.no_internet_connection);
                }

                try {
                    // A failed request leaves an empty response, so parsing throws and the
                    // connection message set above is shown; a false response with neither error
                    // nor message gives an empty dialog.
                    JSONObject jsonObject = new JSONObject(servieResponse.getResponse());
                    // Only the string "false" in the response field counts as a failure, and any
                    // other value counts as success. A reply without that field throws
                    // JSONException and keeps the earlier message.
                    if(jsonObject.getString("response").equals("false")) {
                        if (jsonObject.has("error")) {
                            res = jsonObject.getString("error");
                        } else if (jsonObject.has("message")) {
                            res = jsonObject.getString("message");
                        }
                    } else {
                        res = (isWalletCoupon) ? getString(R.string.redeem_coupon_success_msg) : getString(R.string.access_code_success_msg);
                        isCoupanSuccessfull = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);

                // The keyboard is hidden only when some view has focus, because its window token
                // is needed.
                View view  =RedeemCouponActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }
                enterCouponEditText.setText("");
                enterCouponEditText.setFocusable(true);
                mApplyCouponBtn.setPressed(false);
                mApplyCouponBtn.setEnabled(true);

                // The dialog can't be cancelled, so the user must press OK, and the success
                // handling happens there.
                alertDialogBuilder = new AlertDialog.Builder(RedeemCouponActivity.this)
                        .setTitle("")
                        .setMessage(response)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                            if(isCoupanSuccessfull) {
                                isCoupanSuccessfull = false;
                                // Wallet success returns result code 100 with IS_COUPON_SUCCESS
                                // true to the caller.
                                if (isWalletCoupon) {
                                    Intent intent = new Intent();
                                    intent.putExtra("IS_COUPON_SUCCESS", true);
                                    setResult(100, intent);
                                    dialogInterface.dismiss();
                                    finish();
                                } else {
                                    // Any other success restarts at the home screen in a new task
                                    // that clears the current one. It opens My Courses when the
                                    // organization stores courses or this is a course platform,
                                    // and otherwise opens the default library tab.
                                    Intent intent = new Intent(RedeemCouponActivity.this, HomeScreenActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    if (mPrefs.getBooleanFromOrgByTag("storeCourses") || mPrefs.isCoursePlatform()) {
                                        intent.putExtra("GO_TO_TAB", "My Courses");
                                    } else {
                                        intent.putExtra("GO_TO_TAB", Utility.getDefaultLibraryTab(RedeemCouponActivity.this));
                                    }

                                    dialogInterface.dismiss();
                                    finish();
                                    startActivity(intent);
                                }
                            } else {
                                dialogInterface.dismiss();
                            }

                        });

                // Skipping the dialog while the activity is finishing avoids showing it for a
                // screen that is closing.
                if (!RedeemCouponActivity.this.isFinishing()) {
                    alertDialogBuilder.show();
                }
            }
        }.execute(null,null,null);
    }


}
