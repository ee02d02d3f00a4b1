/*
 * Runs the account sign-up screen, which collects name, email, password, an optional phone number
 * and referral code, plus extra profile fields built at runtime from the organization JSON kept in
 * SessionUtility. The sign-up button calls doSignUp, which validates input, copies the extra field
 * values into the shared user JSON, then either starts SendOTPTask and shows the OTP bottom sheet
 * or starts UserSignUpTask. A matching OTP re-enters doSignUp with the phone marked verified.
 * UserSignUpTask creates the account, logs in silently, stores the session and opens the next
 * screen. Image fields must be uploaded first through uploadPhoto, whose server file name doSignUp
 * then sends.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rilixtech.CountryCodePicker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.fragments.OTPBottomSheetDialog;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OtpListener so the OTP bottom sheet can call back into onResendOtpClicked and
 * onSubmitOtpClicked. Several fields, notably user and otp, are written on AsyncTask background
 * threads and read on the UI thread.
 */
public class UserSignUpActivity extends AppCompatActivity implements OTPBottomSheetDialog.OtpListener {

    ApplicationLevel mApp;
    private SessionUtility mSession;
    private EditText mPassword;
    private EditText mEmail;
    private EditText mName;
    private EditText mPhone, mReferralCodeEditText;
    /**
     * Raw string extra, null when absent; after a successful sign-up only the exact value "true"
     * routes to billing, and it is forwarded unchanged to the login screen.
     */
    private String mIsCartReady;
    /**
     * When true and the cart is not ready, a successful sign-up just finishes this screen so
     * control returns to whatever started it.
     */
    private boolean mBookEntityFlag;
    private TextInputLayout mInputLayoutEmail;
    private TextInputLayout mInputLayoutName;
    private TextInputLayout mInputLayoutPassword;
    public ProgressDialog progressDialog;
    public Activity mActivity;
    /**
     * Stays null unless the GO_TO_TAB extra is present; a non-null value overrides every default
     * tab choice after sign-up.
     */
    private String mGoToTab;
    private LinearLayout mInnerContainer;
    private LinearLayout mPhoneContainer;
    /**
     * Set in onCreate when any organization field is marked part of sign-up; gates the whole
     * custom-field collection pass in doSignUp.
     */
    private boolean mCustomFieldFlag = false;
    /**
     * Request code for the image chooser; onActivityResult acts on the result code alone.
     */
    private final static int SELECT_PICTURE = 0;
    private UserSignUpTask mUserSignUpTask;
    private SendOTPTask mSendOTPTask;
    private CountryCodePicker ccp;
    private OTPBottomSheetDialog mBottomSheetFragment;
    /**
     * True only when the organization fields include a sign-up field keyed "phone"; controls the
     * phone container's visibility, the phone checks in doSignUp and whether OTP can be sent.
     */
    private boolean isPhoneField = false;
    /**
     * Code returned by the send-OTP endpoint, written from SendOTPTask's background thread; null
     * until a send succeeds, in which case onSubmitOtpClicked rejects any entry.
     */
    private String otp;
    String privacyPolicyUrl = "";
    String termsOfUseUrl = "";
    String mPhoneHint = "";
    /**
     * Request body built in two stages: doSignUp puts custom field values into it on the UI
     * thread, then UserSignUpTask adds password, prefixed email, type, role, name and optional
     * referral and UTM data.
     */
    JSONObject user = new JSONObject();
    /**
     * Turned on in onCreate by the package-name check; enables the ten-character phone filter and
     * the exact-length check in doSignUp.
     */
    private boolean isTenDigitValidation = false;
    /**
     * Key of the file field whose upload button was tapped last; onActivityResult needs it to know
     * which field the chosen image belongs to, and skips the upload if it is null or empty.
     */
    private String mTempKey;
    /**
     * Maps a file field's key to the server-side file name returned by the upload; doSignUp sends
     * this value, not the local name shown in the field.
     */
    private HashMap<String, String> mUserFileData = new HashMap<>();
    /**
     * Overwritten with today's date every time a date field is tapped, so the picker always opens
     * on the current day rather than on a previous choice.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Set by onResendOtpClicked so the next SendOTPTask result hides the resend button on the new
     * bottom sheet; cleared as soon as that result arrives.
     */
    boolean resendOtpFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mApp = ApplicationLevel.getInstance();
        }
        mActivity = this;
        mSession = SessionUtility.getInstance(getApplicationContext());
        mApp = ApplicationLevel.getInstance();
        Intent intent = getIntent();
        // May be null when the caller did not pass the extra; later code compares with
        // "true".equals, which tolerates null.
        mIsCartReady = intent.getStringExtra("IS_CART_READY");
        if(intent.hasExtra("BOOK_ENTITY_FLAG")){
            mBookEntityFlag = getIntent().getBooleanExtra("BOOK_ENTITY_FLAG", false);
        }
        if(intent.hasExtra("GO_TO_TAB")){
            mGoToTab = intent.getStringExtra("GO_TO_TAB");
        }
        setContentView(R.layout.activity_user_sign_up);
        // Requested once with request code 1; the form is built immediately without waiting for
        // the user's answer.
        String[] permissions = {
                "android.permission.WRITE_EXTERNAL_STORAGE","android.permission.READ_PHONE_STATE" };
        if (!Utility.hasPermissions(this, permissions)) {
            ActivityCompat
                    .requestPermissions(
                            this,
                            permissions,
                            1);
        }
        mPassword = (EditText) findViewById(R.id.signup_password);
        mEmail = (EditText) findViewById(R.id.signup_email);
        mName = (EditText) findViewById(R.id.fname);
        mInnerContainer = (LinearLayout) findViewById(R.id.inner_container);
        mPhoneContainer = (LinearLayout) findViewById(R.id.phone_number_container);
        mPhone = (EditText) findViewById(R.id.phone_number_edt);
        ccp = (CountryCodePicker) findViewById(R.id.ccp);
        TextView view = (TextView) findViewById(R.id.terms_of_use);
        Button signUpBtn = (Button) findViewById(R.id.signup_button);
        Button loginBtn = (Button) findViewById(R.id.already_user_button);
        LinearLayout referralLayout = findViewById(R.id.referral_code_layout);
        CheckBox referralCheckBox = findViewById(R.id.referral_checkbox);
        mReferralCodeEditText = findViewById(R.id.referral_code);
        mInputLayoutEmail = findViewById(R.id.input_layout_signup_email);
        mInputLayoutName = findViewById(R.id.input_layout_fname);
        mInputLayoutPassword = findViewById(R.id.input_layout_signup_password);
        this.mPassword.setHint(getString(R.string.password));
        mPassword.addTextChangedListener(new MyTextWatcher(mPassword));
        mEmail.addTextChangedListener(new MyTextWatcher(mEmail));
        mName.addTextChangedListener(new MyTextWatcher(mName));
        // When the packageName string resource contains a particular marker, phone numbers must be
        // exactly ten characters, enforced by both an input filter and a check in doSignUp.
        if(getResources().getString(R.string.packageName).contains("vidyalankar")){
            isTenDigitValidation = true;
        }

        String orgAlias = mSession.getOrgAlias();
        // Policy links come from three places: explicit URLs from organization info when its
        // termsofuse value is "url", pages on the org_domain_name resource for other course
        // platforms, or per-alias static pages otherwise.
        if (mSession.isCoursePlatform()) {
            if (mSession.getOrganizationInfoByString("termsofuse").equalsIgnoreCase("url")) {
                termsOfUseUrl = mSession.getOrganizationInfoByString("termsofuseURL");
                privacyPolicyUrl = mSession.getOrganizationInfoByString("privacypolicyURL");
            } else {
                termsOfUseUrl = "https://" + getResources().getString(R.string.org_domain_name) + "/termsofuse?mobile";
                privacyPolicyUrl = "https://" + getResources().getString(R.string.org_domain_name) + "/privacypolicy?mobile";
            }
        } else {
            termsOfUseUrl = "https://s3-ap-southeast-1.amazonaws.com/spayeestatic/pages/" + orgAlias + "/termsofuse.html";
            privacyPolicyUrl = "https://s3-ap-southeast-1.amazonaws.com/spayeestatic/pages/" + orgAlias + "/privacypolicy.html";
        }

        // The span offsets below index into this exact literal, so changing its wording requires
        // recomputing every offset.
        SpannableString s = new SpannableString("By clicking Sign Up, I agree to Terms of use and Privacy Policy");

        ClickableSpan termsClickspan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                Intent iWeb = new Intent(UserSignUpActivity.this, WebviewActivity.class);
                iWeb.putExtra("TITLE", getString(R.string.terms_of_use));
                iWeb.putExtra("URL", termsOfUseUrl);
                startActivity(iWeb);

            }
        };

        ClickableSpan privacyClickspan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                Intent iWeb = new Intent(UserSignUpActivity.this, WebviewActivity.class);
                iWeb.putExtra("TITLE", getString(R.string.privacy_policy));
                iWeb.putExtra("URL", privacyPolicyUrl);
                startActivity(iWeb);


            }
        };

        // Set the textview
        s.setSpan(termsClickspan, 32, 45, 0);
        // Characters 49 to 62 are "Privacy Policy", with 63 as the exclusive end; the terms span
        // starts at 32, where "Terms of use" begins. Each link gets three spans over the same
        // range: click, blue color and underline.
        s.setSpan(privacyClickspan, 49, 63, 0);
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 32, 45, 0);
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 49, 63, 0);
        s.setSpan(new UnderlineSpan(), 32, 45, 0);
        s.setSpan(new UnderlineSpan(), 49, 63, 0);

        if (view != null) {
            // Without LinkMovementMethod the TextView never routes taps to the ClickableSpans, so
            // both links would be dead text.
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setText(s, TextView.BufferType.SPANNABLE);
            view.setSelected(true);
        }

        // The referral layout appears only for referral-marketing organizations; the checkbox then
        // toggles just the code field, and UserSignUpTask sends the code only when this mode is on
        // and the text is non-empty.
        if (mSession.isReferralMarketing()) {
            referralLayout.setVisibility(View.VISIBLE);
            referralCheckBox.setOnClickListener(v -> {
                boolean checked = ((CheckBox) v).isChecked();
                if (checked)
                    mReferralCodeEditText.setVisibility(View.VISIBLE);
                else
                    mReferralCodeEditText.setVisibility(View.GONE);
            });
        } else {
            referralLayout.setVisibility(View.GONE);
        }


        // Builds one input per organization field flagged isPartOfSignup, tagging each with its
        // key so doSignUp can find it again with findViewWithTag. A JSONException stops the loop,
        // leaving the fields added so far on screen.
        try {
            JSONObject orgJson = mSession.getOrgResponseJson();
            if (orgJson.has("userProfileFields")) {
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray array = orgJson.getJSONArray("userProfileFields");
                // Width comes from an integer resource in dp and height is fixed at 40dp;
                // setMargins takes raw pixels, so the 25 top margin does not scale with density.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(Utility.dipToPixels(this, getResources().getInteger(R.integer.login_screen_editbox_width)),
                        Utility.dipToPixels(this, 40));
                param.setMargins(0, 25, 0, 0);
                for (byte index = 0; index < array.length(); ++index) {

                    JSONObject obj = array.getJSONObject(index);
                    // Fields without isPartOfSignup default to false and are ignored both here and
                    // in doSignUp.
                    boolean isPartOfSignup = obj.optBoolean("isPartOfSignup", false);
                    if (isPartOfSignup) {
                        mCustomFieldFlag = true;
                        String key = obj.getString("key");
                        // The phone field is not inflated here; its displayName becomes the hint
                        // for the static phone container shown after the loop. "fname" is skipped
                        // because the fixed name field already covers it.
                        if (key.equalsIgnoreCase("phone")) {
                            isPhoneField = true;
                            mPhoneHint = obj.getString("displayName");

                        } else if (!key.equalsIgnoreCase("fname")) {
                            // List fields become Spinners whose data comes from getSpinnerData
                            // with the displayName; doSignUp treats a selected item equal to
                            // displayName as no choice made.
                            if (obj.has("type") && obj.getString("type").equalsIgnoreCase("list")) {
                                LinearLayout mLayout = (LinearLayout) inflater.inflate(R.layout.dynamic_spinner, null);
                                mLayout.setLayoutParams(param);
                                Spinner spinner = (Spinner) mLayout.findViewById(R.id.list_spinner);
                                // The tag is set on the Spinner inside the inflated wrapper;
                                // findViewWithTag searches descendants, so doSignUp still finds
                                // it.
                                spinner.setTag(key);
                                List<String> spinnerArray = Utility.getSpinnerData(obj.getString("displayName"), obj.getJSONArray("listValues"));

                                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                        this, android.R.layout.simple_spinner_item, spinnerArray);

                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(adapter);
                                mInnerContainer.addView(mLayout);
                                // Each typed branch ends with continue so the plain EditText
                                // fallback below runs only for untyped, number, date or other
                                // types.
                                continue;
                            }
                            // Radio fields show displayName as a label and add one RadioButton per
                            // listValues entry to a group tagged with the key.
                            if (obj.has("type") && obj.getString("type").equalsIgnoreCase("radio")) {
                                LinearLayout mLayout = (LinearLayout) inflater.inflate(R.layout.dynamic_radio_button_container, null);
                                LinearLayout.LayoutParams param_final = new LinearLayout.LayoutParams(Utility.dipToPixels(this, getResources().getInteger(R.integer.login_screen_editbox_width)),
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                param_final.setMargins(10, 25, 0, 0);
                                mLayout.setLayoutParams(param_final);
                                TextView text = (TextView) mLayout.findViewById(R.id.radio_button_label);
                                text.setText(obj.getString("displayName"));
                                RadioGroup rb = (RadioGroup) mLayout.findViewById(R.id.radio_group);
                                rb.setTag(key);
                                JSONArray item = obj.getJSONArray("listValues");
                                for (int i = 0; i < item.length(); i++) {
                                    RadioButton rbn = new RadioButton(this);
                                    // Each button needs a unique id, or getCheckedRadioButtonId in
                                    // doSignUp could not resolve the selected button.
                                    rbn.setId(View.generateViewId());
                                    rbn.setText(item.getString(i));
                                    rb.addView(rbn);
                                }
                                mInnerContainer.addView(mLayout);
                                continue;
                            }
                            // File fields pair a label EditText, which holds the key tag and later
                            // shows the chosen file name, with a button that starts selectFile for
                            // that key.
                            if (obj.has("type") && obj.getString("type").equalsIgnoreCase("file")) {
                                LinearLayout mLayout = (LinearLayout) inflater.inflate(R.layout.dynamic_file_upload_container, null);
                                mLayout.setLayoutParams(param);
                                EditText text = (EditText) mLayout.findViewById(R.id.upload_button_label);
                                Button button = (Button) mLayout.findViewById(R.id.dynamic_upload_button);
                                text.setHint(obj.getString("displayName"));
                                text.setTag(key);
                                // The lambda captures this field's key, so each upload button
                                // records its own field in mTempKey.
                                button.setOnClickListener(view1 -> selectFile(key));
                                mInnerContainer.addView(mLayout);
                                continue;
                            }
                            // Fallback input for all other field types; "number" gets a numeric
                            // keyboard and everything else text input.
                            EditText editText = (EditText) inflater.inflate(R.layout.dynamic_edit_text, null);
                            editText.setLayoutParams(param);
                            editText.setTag(key);
                            editText.setHint(obj.getString("displayName"));
                            if (obj.optString("type").equalsIgnoreCase("number")) {
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            } else {
                                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                            if (obj.optString("type").equalsIgnoreCase("date")) {
                                // Making the field unfocusable keeps the keyboard from opening, so
                                // a click opens the date picker and the text is set only from the
                                // picker.
                                editText.setFocusable(false);
                                editText.setOnClickListener(view1 -> {

                                    // Get Current Date
                                    final Calendar c = Calendar.getInstance();
                                    mYear = c.get(Calendar.YEAR);
                                    mMonth = c.get(Calendar.MONTH);
                                    mDay = c.get(Calendar.DAY_OF_MONTH);
                                    DatePickerDialog datePickerDialog = new DatePickerDialog(UserSignUpActivity.this,
                                            (view2, year, monthOfYear, dayOfMonth) -> {

                                                String day = "";
                                                String month = "";
                                                // The picker's month is zero-based; for example
                                                // month index 2 becomes 3 and is padded to "03", and
                                                // day 5 becomes "05", giving year-03-05 in the
                                                // field.
                                                monthOfYear = monthOfYear + 1;
                                                if (monthOfYear < 10) {
                                                    month = "0" + monthOfYear;
                                                } else {
                                                    month = monthOfYear + "";
                                                }

                                                if (dayOfMonth < 10) {
                                                    day = "0" + dayOfMonth;
                                                } else {
                                                    day = dayOfMonth + "";
                                                }

                                                editText.setText(year + "-"
                                                        + month + "-" + day);

                                            }, mYear, mMonth, mDay);
                                    datePickerDialog.show();
                                });

                            }
                            // Added in the order the organization lists them, after any views
                            // already in the inner container.
                            mInnerContainer.addView(editText);
                        }

                    }
                }
            }
        } catch (JSONException e) {
            // Printed only; the screen remains usable with whatever fields were built before the
            // failure.
            e.printStackTrace();
        }

        // Runs after the loop because isPhoneField and mPhoneHint are only known once every field
        // entry has been read.
        if (isPhoneField) {
            ccp.registerPhoneNumberTextView(mPhone);
            // Sets India by name code "IN" as the default dial code; the user can still pick
            // another country.
            ccp.setDefaultCountryUsingNameCode("IN");
            mPhone.setHint(mPhoneHint);
            mPhoneContainer.setVisibility(View.VISIBLE);
            if (isTenDigitValidation) {
                setEditTextMaxLength();
            }
        } else {
            mPhoneContainer.setVisibility(View.GONE);
        }

        // The first attempt always asks for an OTP; doSignUp itself decides whether OTP applies.
        signUpBtn.setOnClickListener(v -> doSignUp(true, false));

        loginBtn.setOnClickListener(v -> {
            openLoginScreen();
            overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
        });

    }

    /** Opens the login screen with this screen's cart, book and tab extras, and closes this one. */
    private void openLoginScreen() {
        Intent loginIntent = new Intent(UserSignUpActivity.this, LoginScreenActivity.class);
        loginIntent.putExtra("IS_CART_READY", mIsCartReady);
        loginIntent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
        if(mGoToTab!=null) {
            loginIntent.putExtra("GO_TO_TAB", mGoToTab);
        }
        startActivity(loginIntent);
        finish();
    }

    /**
     * Records the field key before anything else so the later activity result can be attached to
     * the right field.
     */
    private void selectFile(String key) {
        mTempKey = key;
        // Storage permission is checked only on API 23 through 32; on other versions the picker
        // opens straight away.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 33) {
            String[] PERMISSIONS = {
                    "android.permission.WRITE_EXTERNAL_STORAGE" };
            // When the permission is missing this only requests it and does not open the picker,
            // so the user has to tap upload again after granting.
            if (!Utility.hasPermissions(this, PERMISSIONS)) {
                ActivityCompat
                        .requestPermissions(
                                this,
                                PERMISSIONS,
                                1);
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                Intent i = Intent.createChooser(intent, "Select Picture");
                startActivityForResult(i, SELECT_PICTURE);
            }
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            Intent i = Intent.createChooser(intent, "Select Picture");
            startActivityForResult(i, SELECT_PICTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // No request code filter is applied; any RESULT_OK result is treated as an image pick for
        // mTempKey.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            String fileName = "";
            Bitmap myBitMap = null;
            // A result with no data URI skips straight to the unsupported-file toast because
            // myBitMap stays null.
            if (data.getData() != null) {
                Uri selectedImageUri = data.getData();
                // Asks the content provider for the file system path column, which some providers
                // do not supply.
                String[] projection = {MediaStore.MediaColumns.DATA};
                Cursor cursor = this.getContentResolver().query(selectedImageUri,
                        projection, null, null, null);

                if (cursor != null) {
                    int column_index = cursor.getColumnIndex(
                            MediaStore.MediaColumns.DATA);
                    // path is null when the column is absent or the cursor has no rows, which
                    // sends control to the URI-based fallback.
                    String path = column_index >= 0 && cursor.moveToFirst()
                            ? cursor.getString(column_index) : null;
                    cursor.close();

                    if (path != null && path.length() > 0) {
                        // The file name is the part after the last slash; a path without slashes
                        // yields the whole path.
                        fileName = path.substring(path.lastIndexOf("/") + 1);

                        Bitmap bitmap = null;
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        // Two-pass decode: the first pass reads only the dimensions, which
                        // calculateInSampleSize uses to choose a sample size for a 120 by 120
                        // target before the real decode.
                        bmOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, bmOptions);
                        int quality = 120;
                        bmOptions.inSampleSize = Utility.calculateInSampleSize(
                                bmOptions, quality, quality);
                        bmOptions.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(path, bmOptions);
                        myBitMap = bitmap;
                    }
                }
                // Fallback when no path was available or decoding failed: decode straight from the
                // URI and take the provider's display name.
                if (myBitMap == null) {
                    myBitMap = Utility.decodeSampledBitmap(this, selectedImageUri, 120, 120);
                    fileName = Utility.getDisplayName(this, selectedImageUri);
                }
                // Uploads only when there is a bitmap, a non-empty file name and a recorded field
                // key; otherwise nothing is sent and no toast is shown if a bitmap exists.
                if (myBitMap != null && !fileName.isEmpty() && mTempKey != null && mTempKey.length() > 0) {
                    uploadPhoto(mTempKey, fileName, myBitMap);
                }
            }
            // Also reached when the result carried no URI, so both a missing URI and an
            // undecodable image produce the same alert.
            if (myBitMap == null) {
                Toast.makeText(this, getString(R.string.unsupported_file_alert), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * setFilters replaces the whole filter array, so any filters already on the phone field are
     * dropped in favor of the ten-character limit.
     */
    public void setEditTextMaxLength() {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(10);
        mPhone.setFilters(FilterArray);
    }

    /**
     * sendOTP is true for the button and resend paths and false after a correct OTP;
     * isPhoneVerified is written into the user JSON as phoneVerified. Checks run in order and stop
     * at the first failure, before anything is sent.
     */
    private void doSignUp(boolean sendOTP, boolean isPhoneVerified) {

        if (!validateName()) {
            return;
        }

        if (!validateEmail()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }

        if (isPhoneField) {
            if (mPhone.getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.valid_phone_number_alert), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Length is counted on raw text, so spaces the country code picker inserts would count
        // toward the ten.
        if (isTenDigitValidation && isPhoneField && (mPhone.getText().length() != 10)){
            Toast.makeText(this, getString(R.string.valid_10_digit_phone_number_alert), Toast.LENGTH_SHORT).show();
            return;
        }


        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();
        String fName = mName.getText().toString();
        // Format is checked only here; validateEmail, also used while typing, checks just for
        // emptiness. An invalid address sets the error and falls through without sending anything.
        if (!Utility.isValidEmail(email)) {
            mInputLayoutEmail.setError(getString(R.string.valid_email_id_alert));
            requestFocus(mEmail);
        } else {
            if (mCustomFieldFlag) {
                try {
                    JSONObject object = mSession.getOrgResponseJson();
                    JSONArray array = object.getJSONArray("userProfileFields");
                    String missingValue = "";
                    // Walks the same organization field list used to build the views, so each key
                    // here matches a tagged view from onCreate.
                    for (byte index = 0; index < array.length(); ++index) {
                        JSONObject obj = array.getJSONObject(index);
                        boolean isPartOfSignup = obj.optBoolean("isPartOfSignup", false);
                        if (isPartOfSignup) {
                            String key = obj.getString("key");
                            boolean isRequired = obj.optBoolean("isRequired", false);
                            if (!key.equalsIgnoreCase("fname")) {
                                if (key.equalsIgnoreCase("phone")) {
                                    if (!mPhone.getText().toString().isEmpty()) {
                                        // Joins the dial code and number and removes spaces, so
                                        // "+91" with "12345 67890" is stored as "+911234567890".
                                        String phone = ccp.getSelectedCountryCodeWithPlus() + mPhone.getText();
                                        user.put(key, phone.replaceAll(" ", ""));
                                        user.put("phoneVerified", isPhoneVerified);
                                    } else {
                                        // An empty phone is still sent, as an empty string, and
                                        // phoneVerified is left out.
                                        user.put("phone", "");
                                    }
                                } else {
                                    // Returns null when no view carries this key, in which case
                                    // none of the branches match and the field is silently
                                    // skipped.
                                    View fieldView = mInnerContainer.findViewWithTag(key);
                                    // For file fields the label holding text shows a successful
                                    // upload happened; the value sent is the server file name from
                                    // mUserFileData, not the label text.
                                    if (fieldView instanceof EditText && obj.has("type") && obj.getString("type").equalsIgnoreCase("file")) {
                                        if(((EditText) fieldView).getText().length()>0){
                                            user.put(key, mUserFileData.get(key));
                                        }else if(isRequired){
                                            missingValue = missingValue + ", " + obj.getString("displayName");
                                        }

                                    } else if (fieldView instanceof EditText) {
                                        EditText editText = (EditText) fieldView;
                                        if (editText.getText().length() > 0) {
                                            user.put(key, editText.getText());
                                        } else if (isRequired) {
                                            missingValue = missingValue + ", " + obj.getString("displayName");
                                        }

                                    } else if (fieldView instanceof Spinner) {
                                        Spinner spinner = (Spinner) fieldView;
                                        // A selection equal to displayName is the placeholder
                                        // entry, counted as missing only when the field is
                                        // required.
                                        if (spinner.getSelectedItem().toString().equalsIgnoreCase(obj.getString("displayName"))) {
                                            if (isRequired) {
                                                missingValue = missingValue + ", " + obj.getString("displayName");
                                            }
                                        } else {
                                            user.put(key, spinner.getSelectedItem().toString());
                                        }
                                    } else if (fieldView instanceof RadioGroup) {
                                        RadioGroup radioGroup = (RadioGroup) fieldView;
                                        // getCheckedRadioButtonId is -1 with no selection, so
                                        // findViewById returns null and the required check
                                        // applies.
                                        RadioButton selectedButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                                        if(selectedButton != null) {
                                            user.put(key, selectedButton.getText().toString());
                                        } else if (isRequired) {
                                            missingValue = missingValue + ", " + obj.getString("displayName");
                                        }

                                    }
                                }
                            }
                        }
                    }
                    // Names accumulate as ", City, Grade"; substring(1) drops only the leading
                    // comma, so " City, Grade" is passed into the please_enter_s format.
                    if (missingValue.length() != 0) {
                        missingValue = getString(R.string.please_enter_s, missingValue.substring(1, missingValue.length()));
                        Utility.alertdialog(mActivity, getString(R.string.error), missingValue);
                        return;
                    }
                } catch (JSONException e) {
                    Toast.makeText(mActivity, getString(R.string.error_message), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // OTP verification happens only when the organization enables userMobileVerify, a
            // phone field exists and this call asked for OTP.
            boolean isVerifyMobileNumberEnabled = mSession.getBooleanFromOrgByTag("userMobileVerify");

            if (sendOTP && isPhoneField && isVerifyMobileNumberEnabled) {
                String phone = mPhone.getText().toString();
                    if (!phone.isEmpty()) {
                        phone = ccp.getSelectedCountryCodeWithPlus() + phone;
                        verifyMobile(phone,email);
                    } else {
                        Utility.alertdialog(mActivity, getString(R.string.error), getString(R.string.valid_phone_number_alert));
                    }
            } else {
                // Parameters are passed in the order doInBackground reads them: email, password,
                // name.
                mUserSignUpTask = new UserSignUpTask();
                mUserSignUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password, fName);
            }

        }
    }

    /**
     * Cancels any running send so only the newest OTP request updates otp and the sheet, then
     * shows a non-cancelable sheet that must report through this activity's listener methods.
     */
    private void verifyMobile(String phone, String email) {
        if (mSendOTPTask != null) {
            mSendOTPTask.cancel(true);
        }
        mSendOTPTask = new SendOTPTask();
        mSendOTPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,phone,email);
        // A reused sheet is dismissed first if attached, since showing an added fragment again
        // would fail.
        if (mBottomSheetFragment == null) {
            mBottomSheetFragment = new OTPBottomSheetDialog();
        } else {
            if (mBottomSheetFragment.isAdded()) {
                mBottomSheetFragment.dismiss();
            }
        }

        mBottomSheetFragment.setListener(UserSignUpActivity.this);
        mBottomSheetFragment.setCancelable(false);
        mBottomSheetFragment.show(getSupportFragmentManager(), mBottomSheetFragment.getTag());
    }

    @Override
    public void onDestroy() {
        // Only the sign-up task is cancelled here; cancel(true) interrupts its thread and
        // suppresses onPostExecute.
        if (mUserSignUpTask != null) {
            mUserSignUpTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onResendOtpClicked() {
        // Drops the old sheet entirely so verifyMobile builds and shows a fresh one; resendOtpFlag
        // tells the next send result to hide the resend button on it.
        if (mBottomSheetFragment != null) {
            mBottomSheetFragment.getDialog().dismiss();
            mBottomSheetFragment = null;
        }
        resendOtpFlag = true;
        doSignUp(true, false);
    }

    @Override
    public void onSubmitOtpClicked(String otp) {
        // Compares the entered code with the one the server returned to SendOTPTask; on a match
        // the second doSignUp skips OTP and marks the phone verified.
        if (this.otp != null && this.otp.equals(otp)) {
            doSignUp(false, true);
        } else {
            Toast.makeText(this, getString(R.string.invalid_otp), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "true" when an OTP was received, "false" on network, status or parse failure, or the
     * server's message when it answered with response false; onPostExecute handles each of the
     * three.
     */
    private class SendOTPTask extends AsyncTask<String, Void, String> {

        String phone;

        @Override
        protected String doInBackground(String... params) {
            // Starts as a null-status response so a request exception falls through to the final
            // "false".
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> data = new HashMap<>();
            phone = params[0];
            data.put("email", params[1]);
            data.put("phone", params[0].replaceAll(" ", ""));
            data.put("token", "YOUR_OTP_API_TOKEN");

            try {
                serviceResponse = ApiClient.doPostRequest("signup/mobile/sendotp", data);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject resultJson = new JSONObject(serviceResponse.getResponse());
                    boolean responseStatus = resultJson.getBoolean("response");
                    // A server refusal returns its message text, which onPostExecute shows as a
                    // toast after closing the sheet.
                    if (!responseStatus) {
                        return resultJson.getString("message");
                    } else {
                        otp = resultJson.getString("otp");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
                // Reached only after otp was stored from the response.
                return "true";
            }
            return "false";

        }

        @Override
        protected void onPostExecute(String result) {
            // Relies on the sheet created by verifyMobile during the resend still being set here.
            if(resendOtpFlag){
                resendOtpFlag = false;
                mBottomSheetFragment.hideResendButton();
            }
            // On success the sheet stays open and shows which number the code went to.
            if (result.equals("true")) {

                mBottomSheetFragment.updateOtpStatus(getString(R.string.otp_sent_on, phone));
            } else if (result.equals("false")) {
                if(mBottomSheetFragment != null && mBottomSheetFragment.getDialog() != null) {
                    mBottomSheetFragment.getDialog().dismiss();
                    mBottomSheetFragment = null;
                }
                Toast.makeText(UserSignUpActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            } else {
                if(mBottomSheetFragment != null && mBottomSheetFragment.getDialog() != null) {
                    mBottomSheetFragment.getDialog().dismiss();
                    mBottomSheetFragment = null;
                }
                Toast.makeText(UserSignUpActivity.this, result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns "200" when sign-up, login and profile fetch all succeed, "202" when the profile
     * fetch fails after login, "201" when sign-up succeeded but login did not, "400" with msg set
     * on a rejected request, and "failure" otherwise.
     */
    private class UserSignUpTask extends AsyncTask<String, Void, String> {

        String msg = "";
        String referralCode = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("UserSignUpActivity", "Task onPreExecute ");
            // Read in onPreExecute because it runs on the UI thread, where reading a view is
            // allowed.
            referralCode = mReferralCodeEditText.getText().toString();
            // The dialog is shared with uploadPhoto; it is created only when none exists and shown
            // only if not already visible.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(UserSignUpActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.signing_up_message));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

        }

        @Override
        protected String doInBackground(String... params) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> data = new HashMap<>();
            String orgId = "";
            String str_prefix = "";
            try {
                // Clears cached course validity before a new account is created and logged in.
                mSession.clearCourseValidityJson();
                orgId = mSession.getOrgId();
                // The organization alias and a hyphen prefix the email in every request, so alias
                // x and address e become x-e on the server.
                str_prefix = mSession.getOrgAlias() + "-";

                user.put("password", params[1]);
                user.put("email", str_prefix + params[0]);
                user.put("type", "external");
                user.put("role", "student");
                user.put("fname", params[2]);
                if(mSession.isReferralMarketing() && !referralCode.isEmpty()){
                    user.put("referralCode", referralCode);
                }
                if(!mSession.getUtmSource().isEmpty()) {
                    user.put("utmSource", mSession.getUtmSource());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The user JSON travels as one string form field next to SendEmail and the device id.
            data.put("user", user.toString());
            data.put("SendEmail", "true");
            data.put("deviceId", Utility.getDeviceId(UserSignUpActivity.this));
            mApp.setOrgId(orgId);
            GalridexLogger.info("Error", "signup orgId:" + orgId);
            try {
                serviceResponse = ApiClient.doPostRequest("users", data);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Sign-up succeeded, so the account is logged in silently with the same prefixed email
            // and password plus device details.
            if (serviceResponse.getStatusCode() == 200) {
                mSession.saveEmailId2(str_prefix + params[0]);
                /* attempt to login the user silently */
                data.clear();
                data.put("email", str_prefix + params[0]);
                data.put("password", params[1]);
                data.put("app", "android");
                data.put("deviceId", Utility.getDeviceId(UserSignUpActivity.this));
                data.put("model", mApp.getDeviceName());
                data.put("osversion", mApp.getOsVersion());
                // The institute publisher id is sent only when the session holds a non-empty one.
                if (mSession.getInstituteLoginPubId().length() > 0) {
                    data.put("pubId", mSession.getInstituteLoginPubId());
                }
                try {
                    serviceResponse = ApiClient.doPostRequest("login", data);
                    if (serviceResponse.getStatusCode() == 200) {

                        JSONObject loginsuccessJSON = new JSONObject(serviceResponse.getResponse());
                        String userEmail = "";
                        if (loginsuccessJSON.has("userEmail")) {
                            userEmail = loginsuccessJSON.getString("userEmail");

                        } else {
                            userEmail = str_prefix + params[0];
                        }

                        // The login response's _id, userId and authToken replace the org id set
                        // before sign-up and become the app-wide session values.
                        mApp.setOrgId(loginsuccessJSON.getString("_id"));
                        mApp.setUserId(loginsuccessJSON.getString("userId"));
                        mApp.setSessionId(loginsuccessJSON.getString("authToken"));
                        // Only one download list is stored: books take precedence, and courses are
                        // read only when no book list is present.
                        if(loginsuccessJSON.has("downloadedBooks")){
                            mSession.saveBookDownloadCountJson(loginsuccessJSON.getJSONArray("downloadedBooks").toString());
                            mSession.syncDownloadBookListOnReLogin(mActivity, loginsuccessJSON.getString("userId"));
                        } else if(loginsuccessJSON.has("downloadedCourses")){
                            mSession.saveCourseDownloadCountJson(loginsuccessJSON.getJSONArray("downloadedCourses").toString());
                        }
                        // remove old download data from session and delete data from app.
                        if(!mSession.getDownloadedBooksBasePath("").isEmpty()){
                            mSession.clearOldDownloadData(UserSignUpActivity.this);
                        }
                        mSession.createLoginSession(userEmail,
                                params[1], loginsuccessJSON.optString("phone",""), "", loginsuccessJSON.getString("userId"), loginsuccessJSON.getString("authToken"));

                        // Runs on this background thread, so the synchronous token post blocks the
                        // task until it finishes.
                        updatePushNotificationId(mSession.getFcmPushToken());

                        data.clear();

                        serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                        try {
                            // Sent with the now-cleared data map; the stored profile is refreshed
                            // only on a 200 answer.
                            serviceResponse = ApiClient.doGetRequest("/user/getById", data);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (serviceResponse.getStatusCode() == 200) {

                            JSONObject updatedUserJson = new JSONObject(serviceResponse.getResponse());
                            mSession.saveUserInPrefs(updatedUserJson.toString());

                            return "200";

                        }
                        // Login and session are in place but the profile was not saved;
                        // onPostExecute treats this the same as full success.
                        return "202";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on a non-200 login or any exception during login handling, so the
                // account exists but no session was created.
                return "201";

            } else if (serviceResponse.getStatusCode() == 400) {
                // The raw response body becomes the message onPostExecute matches against "Account
                // exists" or shows directly.
                msg = serviceResponse.getResponse();
                return "400";
            }
            return "failure";
        }

        @Override
        protected void onPostExecute(String signupResult) {

            if (progressDialog != null)
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            System.out.println("result = " + signupResult);
            // Logs a sign-up analytics event with the email without alias, then routes in priority
            // order: billing when the cart is ready, back to the caller for book entities,
            // otherwise home.
            if (signupResult.equals("200") || signupResult.equals("202")) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(UserSignUpActivity.this);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "User Sign");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mSession.getUseremailWithoutAlias());
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
                // Tells the home screen it was restarted when the utility's restart flag is set.
                if (Utility.mRestartHomeScreen) {
                    HomeScreenActivity.mActivitityRestartedFlag = true;
                }
                if ("true".equals(mIsCartReady)) {
                    Intent intent = new Intent(UserSignUpActivity.this, BillingDetailsActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    if(mBookEntityFlag){
                        finish();
                    }
                    else {
                        Intent intent = new Intent(UserSignUpActivity.this, HomeScreenActivity.class);
                        // Tab choice order: explicit GO_TO_TAB, then the default landing tab with
                        // course support, then "My Courses" when the package name carries a
                        // particular marker, then "Store" for publisher stores, else the default
                        // library tab.
                        if(mGoToTab!=null) {
                            intent.putExtra("GO_TO_TAB", mGoToTab);
                        } else {
                            if(mSession.hasCourseSupport()){
                                intent.putExtra("GO_TO_TAB",Utility.getDefaultLandingTab(UserSignUpActivity.this));
                            }
                            else if(getString(R.string.packageName).contains("suraasa")){
                                intent.putExtra("GO_TO_TAB","My Courses");
                            }
                            else if(mSession.isPublisherStore()) {
                                intent.putExtra("GO_TO_TAB","Store");
                            } else {
                                intent.putExtra("GO_TO_TAB",Utility.getDefaultLibraryTab(UserSignUpActivity.this));
                            }
                        }
                        startActivity(intent);
                        finish();
                    }
                }
            } else if (signupResult.equalsIgnoreCase("400")) {
                // An "Account exists" prefix gets the localized duplicate-email alert; any other
                // non-empty body is shown as-is.
                if (msg.startsWith("Account exists")) {
                    Toast.makeText(UserSignUpActivity.this, getString(R.string.email_id_exists_alert), Toast.LENGTH_LONG).show();
                } else if (!msg.isEmpty()) {
                    Toast.makeText(UserSignUpActivity.this, msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(UserSignUpActivity.this, getResources().getString(R.string.error_message),
                            Toast.LENGTH_LONG).show();
                }

            } else if (signupResult.equals("201")) {
                // The account was created, so the user is sent to the login screen to sign in
                // manually.
                Toast.makeText(UserSignUpActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                openLoginScreen();
            } else {
                // Covers every other status, including the null-status default left when the
                // request threw.
                Toast.makeText(UserSignUpActivity.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs on the default serial executor: shows the shared progress dialog, uploads the bitmap
     * and, on success, records the server file name for the key and shows the local name in the
     * field.
     */
    public void uploadPhoto(final String key, final String fileName,
                            final Bitmap myBitMap) {

        new AsyncTask<Void, Void, String>() {

            String fname;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                GalridexLogger.error("UpdateprofilePicTask",
                        "Task onPreExecute ");
                // Reuses an existing dialog and its message if present; the dialog is nulled after
                // this upload so the next task builds its own.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(UserSignUpActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.updating));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String flag = "false";
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Re-encodes any picked image as JPEG at quality 80, matching the image/jpeg
                    // type and the field upload path that includes the key.
                    myBitMap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] photoContent = stream.toByteArray();
                    Map<String, String> data = new HashMap<>();
                    ServiceResponse serviceResponse = ApiClient.doPostRequestWithMultiPart(
                            "/myprofile/upload/" + key,
                            data, photoContent, fileName, "image/jpeg");
                    if (serviceResponse.getStatusCode() == 200) {
                        JSONObject jsonObject = new JSONObject(serviceResponse
                                .getResponse());
                        // Only a 200 answer with a fileName field sets the flag; any exception,
                        // including parse errors, leaves "false".
                        fname = jsonObject.getString("fileName");
                        flag = "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
                return flag;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (result.equalsIgnoreCase("true")) {
                    // Order matters for doSignUp: the label's non-empty text is what makes it send
                    // the stored server name for this key.
                    mUserFileData.put(key, fname);
                    EditText editText = (EditText) mInnerContainer.findViewWithTag(key);
                    editText.setText(fileName);
                } else {
                    Toast.makeText(UserSignUpActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG).show();

                }
            }

        }.execute(null, null, null);

    }

    /**
     * Called from UserSignUpTask's background thread; a null or empty token sends nothing, and
     * request failures are only printed.
     */
    private void updatePushNotificationId(String token) {
        if (token != null && !token.isEmpty()) {
            Map<String, String> data = new HashMap<>();
            data.put("token", token);
            data.put("platform", "ANDROID");
            try {
                ApiClient.doPostRequest("fcm/token", data);
            } catch (IllegalStateException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Checks only that the trimmed email is non-empty, clearing the error otherwise; format is
     * enforced separately in doSignUp.
     */
    private boolean validateEmail() {
        String email = mEmail.getText().toString().trim();

        if (email.isEmpty()) {
            mInputLayoutEmail.setError(getString(R.string.valid_email_id_alert));
            requestFocus(mEmail);
            return false;
        } else {
            mInputLayoutEmail.setError(null);
            mInputLayoutEmail.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateName() {
        String fname = mName.getText().toString().trim();

        if (fname.isEmpty()) {
            mInputLayoutName.setError(getString(R.string.valid_name_alert));
            requestFocus(mName);
            return false;
        } else {
            mInputLayoutName.setError(null);
            mInputLayoutName.setErrorEnabled(false);
        }

        return true;
    }


    private boolean validatePassword() {
        String password = mPassword.getText().toString().trim();

        if (password.isEmpty()) {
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
     * Forces the soft keyboard visible only when the view actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Revalidates as the user types so the error under a field clears once input becomes valid.
     */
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

        @Override
        public void afterTextChanged(Editable editable) {
            // The name field also has a watcher, but its id matches no case, so typing there never
            // revalidates it.
            switch (view.getId()) {
                case R.id.signup_email:
                    validateEmail();
                    break;
                case R.id.signup_password:
                    validatePassword();
                    break;
            }
        }
    }

}
