/*
 * Collects the profile details a signed-in user still lacks, builds extra inputs from the
 * organisation's userProfileFields configuration, and saves everything to the server before
 * opening the home screen. onCreate fills the fixed name, password and phone inputs and inflates
 * one view per signup field, tagging each with its field key so doSignUp can later find it by tag
 * and copy its value into the shared user JSON. Picked images go through selectFile,
 * onActivityResult and uploadPhoto, which records the server file name per key for doSignUp to
 * send. When mobile verification is on, doSignUp first runs SendOTPTask and shows the OTP sheet,
 * and only a matching code sent back through onSubmitOtpClicked re-enters doSignUp to post the
 * profile with UpdateUserDetailsTask.
 */
package com.galridex.reader.activity;

import android.Manifest;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.textfield.TextInputLayout;
import com.rilixtech.CountryCodePicker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.fragments.OTPBottomSheetDialog;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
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

public class CompleteUserDetailsActivity extends AppCompatActivity implements OTPBottomSheetDialog.OtpListener {

    private EditText mName;
    private EditText mPassword;
    ApplicationLevel mApp;
    private SessionUtility mSession;
    private EditText mReferralCodeEditText;
    private TextInputLayout mInputLayoutName;
    private TextInputLayout mInputLayoutPassword;
    /**
     * Set in onCreate when any configured field is part of signup, phone and fname included;
     * doSignUp walks the configured fields again only when this is true.
     */
    private boolean mCustomFieldFlag = false;
    /**
     * True when the configuration lists a signup field with key phone; it shows the phone row and
     * makes a phone number required in doSignUp.
     */
    private boolean isPhoneField = false;
    String privacyPolicyUrl = "";
    String termsOfUseUrl = "";
    private EditText mPhone;
    String mPhoneHint = "";

    /**
     * Profile payload shared by doSignUp, which adds the custom and phone fields, and
     * UpdateUserDetailsTask, which adds the fixed account fields and posts it.
     */
    private JSONObject user = new JSONObject();
    /**
     * Turns on a ten-character limit on the phone input and an exact ten-digit check in doSignUp.
     */
    private boolean isTenDigitValidation = false;
    /**
     * Shared by uploadPhoto and UpdateUserDetailsTask; each creates it only when null, so an
     * existing dialog keeps the message it was built with.
     */
    public ProgressDialog progressDialog;
    private LinearLayout mInnerContainer;
    /**
     * Field key of the file input whose picker is open, read back in onActivityResult to know
     * which field the picked image belongs to.
     */
    private String mTempKey;
    /**
     * Maps each file field key to the file name the upload endpoint returned; doSignUp sends this
     * value, not the label text, for file fields.
     */
    private HashMap<String, String> mUserFileData = new HashMap<>();
    /**
     * Request code passed to startActivityForResult for the image picker.
     */
    private static final int SELECT_PICTURE = 0;
    /**
     * Preview image of the file field whose picker is open; uploadPhoto loads the uploaded image
     * into it.
     */
    private ImageView tempImageView;
    private GlideRequests mGlideRequests;
    private CountryCodePicker ccp;
    private OTPBottomSheetDialog mBottomSheetFragment;
    private SendOTPTask mSendOTPTask;
    /**
     * Code returned by the send-OTP endpoint, compared with what the user types in
     * onSubmitOtpClicked; null until a send succeeds.
     */
    private String otp;
    /**
     * Set before a resend so SendOTPTask hides the sheet's resend button once the new code request
     * finishes.
     */
    boolean resendOtpFlag = false;

    /**
     * Today's date, refreshed each time a date field is tapped and used as the picker's starting
     * date.
     */
    private int mYear, mMonth, mDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_sign_up);
        mApp = ApplicationLevel.getInstance();
        mSession = SessionUtility.getInstance(getApplicationContext());
        mGlideRequests = GlideApp.with(this);
        mPassword = (EditText) findViewById(R.id.signup_password);
        mName = (EditText) findViewById(R.id.fname);
        mInnerContainer = (LinearLayout) findViewById(R.id.inner_container);

        LinearLayout phoneContainer = (LinearLayout) findViewById(R.id.phone_number_container);
        mPhone = (EditText) findViewById(R.id.phone_number_edt);
        ccp = (CountryCodePicker) findViewById(R.id.ccp);
        TextView termsView = (TextView) findViewById(R.id.terms_of_use);
        Button btnSignup = (Button) findViewById(R.id.signup_button);
        // The signup layout is reused here: the button text, password hint and header are changed,
        // and the already-user link, divider and email input are hidden because the email comes
        // from the session.
        btnSignup.setText(getString(R.string.submit));
        mPassword.setHint(getResources().getString(R.string.choose_password));

        findViewById(R.id.already_user_button).setVisibility(View.GONE);
        findViewById(R.id.divider).setVisibility(View.GONE);
        findViewById(R.id.input_layout_signup_email).setVisibility(View.GONE);

        TextView headerTv = (TextView) findViewById(R.id.header);
        headerTv.setText(getString(R.string.complete_yours_details));

        final LinearLayout mRnCodeLayout = (LinearLayout) findViewById(R.id.referral_code_layout);
        final CheckBox mRneCheckBox = (CheckBox) findViewById(R.id.referral_checkbox);
        mReferralCodeEditText = (EditText) findViewById(R.id.referral_code);

        mInputLayoutName = (TextInputLayout) findViewById(R.id.input_layout_fname);
        mInputLayoutPassword = (TextInputLayout) findViewById(R.id.input_layout_signup_password);

        mPassword.addTextChangedListener(new MyTextWatcher(mPassword));
        mName.addTextChangedListener(new MyTextWatcher(mName));

        // Prefills the name from the saved user info; validation still rejects a blank or
        // whitespace-only name.
        mName.setText(mSession.getUserInfoByStringKey("fname"));

        // Ten-digit phone rules apply only to builds whose packageName resource contains this
        // substring.
        if(getResources().getString(R.string.packageName).contains("vidyalankar")) {
            isTenDigitValidation = true;
        }

        final String orgAlias = mSession.getOrgAlias();
        // Chooses where the terms and privacy links point: on a course platform, an organisation
        // whose termsofuse setting is "url" supplies both addresses, otherwise they are built from
        // the org_domain_name resource; elsewhere they are static pages named by the organisation
        // alias.
        if(mSession.isCoursePlatform()) {
            if (mSession.getOrganizationInfoByString("termsofuse").equalsIgnoreCase("url")) {
                termsOfUseUrl = mSession.getOrganizationInfoByString("termsofuseURL");
                privacyPolicyUrl = mSession.getOrganizationInfoByString("privacypolicyURL");
            } else {
                termsOfUseUrl = "https://" + getResources().getString(R.string.org_domain_name) + "/termsofuse?mobile";
                privacyPolicyUrl = "https://" + getResources().getString(R.string.org_domain_name) + "/privacypolicy?mobile";
            }
        } else {
            termsOfUseUrl = "https://static.platform.example/pages/"+orgAlias+"/termsofuse.html";
            privacyPolicyUrl = "https://static.platform.example/pages/"+orgAlias+"/privacypolicy.html";
        }

        SpannableString spanString = null;

        // The span offsets below are character positions in this sentence: "Terms of use" begins
        // at 32, "Privacy Policy" begins at 49 and the sentence ends at 63, so any change to the
        // wording means recounting every range below.
        spanString = new SpannableString("By clicking Sign Up, I agree to Terms of use and Privacy Policy");
        ClickableSpan clickTerms = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent i = new Intent(CompleteUserDetailsActivity.this, WebviewActivity.class);
                i.putExtra("TITLE", getString(R.string.terms_of_use));
                i.putExtra("URL", termsOfUseUrl);
                startActivity(i);
            }
        };

        ClickableSpan clickPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent i = new Intent(CompleteUserDetailsActivity.this, WebviewActivity.class);
                i.putExtra("TITLE", getString(R.string.privacy_policy));
                i.putExtra("URL", privacyPolicyUrl);
                startActivity(i);
            }
        };


        // Each clickable span opens WebviewActivity with a title and the URL chosen above; the URL
        // fields are read at click time.
        spanString.setSpan(clickTerms, 32, 45, 0);
        spanString.setSpan(clickPolicy, 49, 63, 0);

        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 32, 45, 0);
        spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.galridex_blue)), 49, 63, 0);

        spanString.setSpan(new UnderlineSpan(), 32, 45, 0);
        spanString.setSpan(new UnderlineSpan(), 49, 63, 0);

        if (termsView != null) {
            // LinkMovementMethod is what lets taps on the ClickableSpans reach their onClick
            // handlers; without it the text shows styled but does nothing.
            termsView.setMovementMethod(LinkMovementMethod.getInstance());
            termsView.setText(spanString, TextView.BufferType.SPANNABLE);
            termsView.setSelected(true);
        }

        // The referral row shows only for referral-marketing organisations, and its code input
        // toggles with the checkbox; UpdateUserDetailsTask sends the code only in that mode and
        // only when it is not empty.
        if (mSession.isReferralMarketing()) {

            mRnCodeLayout.setVisibility(View.VISIBLE);
            mRneCheckBox.setOnClickListener(v -> {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked())
                    mReferralCodeEditText.setVisibility(View.VISIBLE);
                else
                    mReferralCodeEditText.setVisibility(View.GONE);
            });
        } else {

            mRnCodeLayout.setVisibility(View.GONE);
        }

        try {
            // A JSONException below stops building the remaining fields and is only logged, so
            // fields already added stay on screen.
            JSONObject jsonObject = mSession.getOrgResponseJson();

            //add additional fields
            if (jsonObject.has("userProfileFields")) {
                LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                JSONArray userProfileFieldsArr = jsonObject.getJSONArray("userProfileFields");

                // Width comes from the login_screen_editbox_width integer in dp and height is
                // 40dp, both converted to pixels; spinner and plain text fields share this object
                // while radio and file rows use wrap-content heights.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utility.dipToPixels(CompleteUserDetailsActivity.this, this.getResources().getInteger(R.integer.login_screen_editbox_width)),
                        Utility.dipToPixels(CompleteUserDetailsActivity.this, 40));
                params.setMargins(0, 25, 0, 0);

                for (byte i = 0; i < userProfileFieldsArr.length(); i++) {
                    // jsonObject is reused for each field entry, so after the loop it no longer
                    // holds the organisation response.
                    jsonObject = userProfileFieldsArr.getJSONObject(i);

                    boolean isPartOfSignup = jsonObject.optBoolean("isPartOfSignup", false);

                    // Only fields marked isPartOfSignup get a view; the same flag decides which
                    // fields doSignUp reads back.
                    if (isPartOfSignup) {
                        mCustomFieldFlag = true;

                        String key = jsonObject.getString("key");
                        // Phone and fname use the fixed inputs already in the layout, so no
                        // dynamic view is made for them; the phone entry only supplies the hint.
                        if (key.equalsIgnoreCase("phone")) {
                            isPhoneField = true;
                            mPhoneHint = jsonObject.getString("displayName");

                        } else if (key.equalsIgnoreCase("fname")) {
                            //nothing to do

                        } else {

                            // Every other field becomes one view tagged with its key: list becomes
                            // a Spinner, radio a RadioGroup, file an upload row whose tagged view
                            // is its label EditText, and anything else a plain EditText.
                            if (jsonObject.has("type") && jsonObject.getString("type").equalsIgnoreCase("list")) {
                                LinearLayout spinnerParent = (LinearLayout) layoutInflater
                                        .inflate(R.layout.dynamic_spinner, null);
                                spinnerParent.setLayoutParams(params);
                                Spinner spin = spinnerParent.findViewById(R.id.list_spinner);
                                // The tag is the lookup key doSignUp uses with findViewWithTag,
                                // which returns the first match, so keys must be unique across
                                // fields.
                                spin.setTag(key);
                                JSONArray jsonArry = jsonObject.getJSONArray("listValues");
                                // The field's displayName is passed with the options; doSignUp
                                // treats a selection equal to displayName as no choice made.
                                List spinnerArray = Utility.getSpinnerData(jsonObject.getString("displayName"), jsonArry);
                                ArrayAdapter adapter = new ArrayAdapter(this,
                                        android.R.layout.simple_spinner_item, spinnerArray);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spin.setAdapter(adapter);
                                mInnerContainer.addView(spinnerParent);
                            } else if (jsonObject.has("type") && jsonObject.getString("type").equalsIgnoreCase("radio")) {

                                LinearLayout radioButtonParent = (LinearLayout) layoutInflater
                                        .inflate(R.layout.dynamic_radio_button_container, null);
                                LinearLayout.LayoutParams radioLayoutParams = new LinearLayout.LayoutParams(Utility.dipToPixels(CompleteUserDetailsActivity.this, this.getResources().getInteger(R.integer.login_screen_editbox_width)),
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                 radioLayoutParams.setMargins(10, 25, 0, 0);
                                radioButtonParent.setLayoutParams(radioLayoutParams);
                                TextView radioButtonLbl = (TextView) radioButtonParent.findViewById(R.id.radio_button_label);
                                radioButtonLbl.setText(jsonObject.getString("displayName"));
                                RadioGroup radioButtonGroup = (RadioGroup) radioButtonParent.findViewById(R.id.radio_group);

                                //create radio buttons and add them into RadioGroup...

                                radioButtonGroup.setTag(key);
                                JSONArray jsonArry = jsonObject.getJSONArray("listValues");
                                for (int k=0; k<jsonArry.length(); k++) {
                                    RadioButton radioButton = new RadioButton(this);
                                    // Each option gets a generated id because RadioGroup tracks
                                    // the checked button by id; doSignUp reads it back through
                                    // getCheckedRadioButtonId.
                                    radioButton.setId(View.generateViewId());
                                    radioButton.setText(jsonArry.getString(k));
                                    radioButtonGroup.addView(radioButton);

                                }

                                mInnerContainer.addView(radioButtonParent);
                            } else if (jsonObject.has("type") && jsonObject.getString("type").equalsIgnoreCase("file")) {
                                LinearLayout fileUploadParent = (LinearLayout) layoutInflater
                                        .inflate(R.layout.dynamic_file_upload_container, null);
                                LinearLayout.LayoutParams fileLayoutParams = new LinearLayout.LayoutParams(Utility.dipToPixels(CompleteUserDetailsActivity.this, this.getResources().getInteger(R.integer.login_screen_editbox_width)),
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                fileLayoutParams.setMargins(0, 25, 0, 20);
                                fileUploadParent.setLayoutParams(fileLayoutParams);
                                // This local image view is captured by the button's listener, so
                                // each file row previews into its own image.
                                ImageView tempImageView = (ImageView) fileUploadParent.findViewById(R.id.img_file);
                                EditText fileUploadLabel = (EditText) fileUploadParent.findViewById(R.id.upload_button_label);
                                Button fileUploadButton = (Button) fileUploadParent.findViewById(R.id.dynamic_upload_button);
                                fileUploadLabel.setHint(jsonObject.getString("displayName"));
                                // The label EditText carries the tag, so doSignUp finds this row
                                // as an EditText and uploadPhoto writes the chosen file name into
                                // it; its text length is how doSignUp tells whether a file was
                                // uploaded.
                                fileUploadLabel.setTag(key);
                                fileUploadButton.setOnClickListener(v-> selectFile(key, tempImageView));
                                mInnerContainer.addView(fileUploadParent);


                            } else {
                                EditText editText = (EditText) layoutInflater.inflate(R.layout.dynamic_edit_text, null);
                                editText.setLayoutParams(params);
                                editText.setTag(key);
                                editText.setHint(jsonObject.getString("displayName"));

                                // Only type number gets a numeric keyboard; every other type, date
                                // included, uses plain text input.
                                if (jsonObject.optString("type").equalsIgnoreCase("number")) {
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                } else {
                                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                }

                                if (jsonObject.optString("type").equalsIgnoreCase("date")) {

                                    // Not focusable, so a tap fires the click listener and opens
                                    // the date picker instead of the keyboard.
                                    editText.setFocusable(false);

                                    editText.setOnClickListener(v -> {

                                        // Get Current Date
                                        final Calendar c = Calendar.getInstance();
                                        mYear = c.get(Calendar.YEAR);
                                        mMonth = c.get(Calendar.MONTH);
                                        mDay = c.get(Calendar.DAY_OF_MONTH);


                                        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                                                (view, year, monthOfYear, dayOfMonth) -> {

                                                    // monthOfYear is zero-based, so it is shifted by one
                                                    // and padded to two digits like the day: month index
                                                    // 0 and day 7 give year-01-07, a yyyy-MM-dd string
                                                    // that doSignUp sends as typed text.
                                                    String selectedDate = year + "-"
                                                            + ((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : "" + (monthOfYear + 1))
                                                            + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth);

                                                    // Display Selected date in textbox
                                                    editText.setText(selectedDate);

                                                }, mYear, mMonth, mDay);
                                        datePickerDialog.show();

                                    });

                                }

                                mInnerContainer.addView(editText);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isPhoneField) {
            // The picker formats the typed number and defaults to India; a saved phone fills the
            // input, otherwise the configured display name becomes its hint.
            ccp.registerPhoneNumberTextView(mPhone);
            ccp.setDefaultCountryUsingNameCode("IN");
            String phone = mSession.getUserInfoByStringKey("phone");
            if(!phone.isEmpty()) {
                mPhone.setText(phone);
            } else {
                mPhone.setHint(mPhoneHint);
            }
            phoneContainer.setVisibility(View.VISIBLE);
            if (isTenDigitValidation) {
                setEditTextMaxLength();
            }
        } else {
            phoneContainer.setVisibility(View.GONE);
        }

        btnSignup.setOnClickListener(v-> {
            // Submit starts the full flow, including the OTP step when verification is enabled.
            doSignUp(true, false);
        });
    }

    /**
     * Records which field and preview the picked image is for, then opens the image picker. On API
     * 23 to 32 the storage permission is checked first; when it is missing only the permission
     * request (code 1) is made and the picker does not open in this call, so the user taps upload
     * again after granting. Other API levels go straight to the picker.
     */
    private void selectFile(String key, ImageView tempImageView) {
        mTempKey = key;
        this.tempImageView = tempImageView;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (!Utility.hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
            } else {
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(i, "Select Picture"), SELECT_PICTURE);
            }
        } else {
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(i, "Select Picture"), SELECT_PICTURE);
        }
    }

    /**
     * Turns a picked image into a bitmap sampled toward 120 by 120 pixels and hands it to
     * uploadPhoto for the field in mTempKey. It first tries the MediaStore file path; when no path
     * is found or decoding fails it decodes from the content URI through Utility and takes the
     * display name from there. Any OK result that leaves no bitmap, including one without a data
     * URI, shows the unsupported-file toast; cancelled picks do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        Bitmap coverBitmap = null;
        if (resultCode == RESULT_OK) {
            if(returnedIntent.getData() != null) {

                Uri selectedImage = returnedIntent.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // columnIndex is -1 when the provider has no DATA column, which skips the read and
                // leaves picturePath null.
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                String fileName = "";
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = null;
                    if (columnIndex >= 0 && cursor.moveToFirst()) {
                        picturePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                    if (picturePath != null && picturePath.length() > 0) {
                        // The name is everything after the last slash: a path ending
                        // /pics/img1.jpg gives img1.jpg.
                        fileName = picturePath.substring(picturePath.lastIndexOf("/") + 1);

                        // Target size for the decoded image
                        int targetW = 120;
                        int targetH = 120;

                        // Get the dimensions of the bitmap
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        bmOptions.inJustDecodeBounds = true;
                        // With inJustDecodeBounds set, this call fills only outWidth and outHeight
                        // without allocating pixels; calculateInSampleSize reads them.
                        BitmapFactory.decodeFile(picturePath, bmOptions);

                        //Determine how much to scale down the image
                        bmOptions.inSampleSize = Utility.calculateInSampleSize(bmOptions, targetW, targetH);


                        // Decode the image file into a Bitmap sized to fill the view
                        bmOptions.inJustDecodeBounds = false;
                        // Second decode with bounds-only off returns a bitmap shrunk by the sample
                        // size, so a large photo is not loaded at full resolution.
                        coverBitmap = BitmapFactory.decodeFile(picturePath, bmOptions);

                    }
                }
                if (coverBitmap == null) {
                    coverBitmap = Utility.decodeSampledBitmap(this, selectedImage, 120, 120);
                    fileName = Utility.getDisplayName(this, selectedImage);
                }
                // An upload starts only with a bitmap, a non-empty file name and a recorded field
                // key.
                if (coverBitmap != null && !fileName.isEmpty()) {
                    if (mTempKey != null && mTempKey.length() > 0)
                        uploadPhoto(mTempKey, fileName, coverBitmap);
                }
            }
            if(coverBitmap == null) {
                Toast.makeText(this, getString(R.string.unsupported_file_alert), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 80 and posts it as multipart to the field's upload
     * endpoint on a background thread. On a 200 reply it stores the returned fileName under the
     * key, shows the local name in the field's label and loads the server copy into the current
     * preview; an exception or any other status ends in the generic error toast.
     */
    public void uploadPhoto(String key, String localFileName, Bitmap bitmap) {

        new AsyncTask<Void, Void, String>() {

            // Server-side name from the upload reply, set in doInBackground and read in
            // onPostExecute.
            String fileName;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                GalridexLogger.error("UpdateprofilePicTask", "Task onPreExecute ");
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(CompleteUserDetailsActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.updating));
                }
                if (!progressDialog.isShowing())
                    progressDialog.show();

            }

            @Override
            protected String doInBackground(Void... params) {

                String ret = "false";
                try {

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] byte_arr = stream.toByteArray();
                    Map<String, String> formDataMap = new HashMap<>();
                    // The key is part of the path, so each file field has its own upload URL; the
                    // form map is empty and the image bytes go as the file part.
                    ServiceResponse serviceResponse = ApiClient.doPostRequestWithMultiPart("/users/" + key + "/uploadField", formDataMap, byte_arr, localFileName, "image/jpeg");
                    if (serviceResponse.getStatusCode() == 200) {
                        String respBody = serviceResponse.getResponse();
                        JSONObject jsonResp = new JSONObject(respBody);
                        // A 200 reply without fileName throws JSONException, caught below, and the
                        // task reports failure.
                        fileName = jsonResp.getString("fileName");
                        ret = "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // Cleared after dismissal so the next task builds a fresh dialog with its own
                    // message.
                    progressDialog = null;
                }
                if(!result.equalsIgnoreCase("true")) {
                    Toast.makeText(CompleteUserDetailsActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
                } else {
                    mUserFileData.put(key, fileName);
                    // Finds the label EditText tagged in onCreate; mUserFileData is filled first
                    // so doSignUp sends the server name while the user sees the local one.
                    EditText tv = (EditText) mInnerContainer.findViewWithTag(key);
                    tv.setText(localFileName);

                    // tempImageView here is the activity field set by selectFile, so the preview
                    // goes to the row whose picker was opened last.
                    if(tempImageView == null) return;
                    // The auth parameters are joined with & when the server name already carries a
                    // ?v= query and with ? otherwise: img.jpg?v=2 becomes
                    // img.jpg?v=2&authToken=..., while img.jpg becomes img.jpg?authToken=....
                    if(fileName.contains("?v=")) {

                        fileName += "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                    } else {
                        fileName += "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                    }
                    String imageUrl = "https://learn.platform.example/readerapi/profile/images/" + fileName;

                    // Target.SIZE_ORIGINAL loads the image at its full pixel size with a
                    // cross-fade; the preview is made visible once the load is queued.
                    mGlideRequests.load(imageUrl).transition(DrawableTransitionOptions.withCrossFade()).override(Target.SIZE_ORIGINAL).into(tempImageView);
                    tempImageView.setVisibility(View.VISIBLE);
                }
            }

        }.execute(null, null, null);
    }

    /**
     * Replaces any existing filters on the phone input with a single 10-character limit; called
     * only when ten-digit validation is on and the phone row is shown.
     */
    public void setEditTextMaxLength() {

        // define the maximum length
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(10);

        // set it to the edit text
        mPhone.setFilters(FilterArray);

    }

    /**
     * super is never called, so back cannot leave this screen; the user must finish the profile.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, "Please complete your profile details and continue.", Toast.LENGTH_LONG).show();
    }

    /**
     * Validates input, copies signup field values into user, then either starts phone verification
     * or posts the profile. sendOtp is true from the submit button and the resend path and false
     * after a correct OTP; phoneVerified is stored with the phone and is true only on that
     * post-OTP call. Each failed check shows its message and returns before any network call.
     */
    private void doSignUp(boolean sendOtp, boolean phoneVerified) {
        if (!validateName()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }

        // Phone checks apply only when the phone field is configured; the ten-digit check counts
        // characters as typed, without the country code.
        if(isPhoneField && mPhone.getText().toString().isEmpty()) {
            Toast.makeText(CompleteUserDetailsActivity.this, getString(R.string.valid_phone_number_alert), Toast.LENGTH_SHORT).show();
            return;
        }

        if(isTenDigitValidation && isPhoneField && mPhone.getText().length() != 10) {
            Toast.makeText(CompleteUserDetailsActivity.this, getString(R.string.valid_10_digit_phone_number_alert), Toast.LENGTH_SHORT).show();
            return;
        }
        // These three values go to UpdateUserDetailsTask as params 0, 1 and 2.
        String email = mSession.getUseremailWithoutAlias();
        String password = mPassword.getText().toString();
        String name = mName.getText().toString();

        /*=============================================Custom Fields code here =====================*/

        if(mCustomFieldFlag){
            // The configuration is read again and walked in the same order as in onCreate, so each
            // key maps to the view tagged with it there.
            try {
                final JSONObject jsonObject = mSession.getOrgResponseJson();
                final JSONArray userProfileFieldsArr = jsonObject.getJSONArray("userProfileFields");
                // Collects the display names of required fields left empty, each prefixed with ",
                // "; for missing City and Gender it becomes ", City, Gender" and substring(1)
                // trims the leading comma to " City, Gender" for the alert.
                String errorName = "";

                for(byte i =0 ; i<userProfileFieldsArr.length(); i++) {

                    JSONObject object = userProfileFieldsArr.getJSONObject(i);
                    boolean isSignupField = object.optBoolean("isPartOfSignup", false);
                    if(isSignupField) {
                        String key = object.getString("key");
                        boolean isRequired = object.optBoolean("isRequired", false);
                        if (key.equalsIgnoreCase("fname")) {
                            //nothing to do
                        } else if (key.equalsIgnoreCase("phone")) {
                            if(!mPhone.getText().toString().isEmpty()) {

                                // The number is stored with the selected country code and with
                                // spaces removed: +91 and 12345 67890 become +911234567890.
                                String phone = ccp.getSelectedCountryCodeWithPlus()+mPhone.getText();
                                user.put(key, phone.replaceAll(" ", ""));
                                user.put("phoneVerified", phoneVerified);
                            } else {
                                // An empty phone is still sent, as an empty string.
                                user.put("phone", "");
                            }
                        } else {
                            View viewType = mInnerContainer.findViewWithTag(key);
                            // File rows are checked first because their tagged view is also an
                            // EditText; the label text only signals that an upload finished, and
                            // the stored server name is what gets sent.
                            if(viewType instanceof EditText && object.has("type") && object.getString("type").equalsIgnoreCase("file")) {

                                EditText et = (EditText)viewType;
                                if (et.getText().length() > 0) {
                                    user.put(key, mUserFileData.get(key));
                                } else if(isRequired) {
                                    errorName += ", " + object.getString("displayName");
                                }

                            } else if (viewType instanceof EditText) {

                                EditText et = (EditText)viewType;
                                if (et.getText().length()>0) {
                                    // The Editable is stored as is and written out as its text
                                    // when user is serialised.
                                    user.put(key, et.getText());
                                } else if(isRequired) {
                                    errorName += ", " + object.getString("displayName");
                                }

                            } else if (viewType instanceof Spinner) {
                                Spinner sp = (Spinner) viewType;
                                // A selection equal to the field's displayName is treated as no
                                // choice; it counts as missing only when the field is required.
                                if (sp.getSelectedItem().toString().equalsIgnoreCase(object.getString("displayName"))) {
                                    if (isRequired) {
                                        errorName += ", " + object.getString("displayName");
                                    }
                                } else{
                                    user.put(key, sp.getSelectedItem().toString());
                                }
                            } else if (viewType instanceof RadioGroup) {
                                RadioGroup rb = (RadioGroup) viewType;
                                // With nothing checked the id is View.NO_ID and the lookup returns
                                // null, so the field counts as unanswered.
                                RadioButton radioButton = (RadioButton) rb.findViewById(rb.getCheckedRadioButtonId());
                                if(radioButton != null) {
                                    user.put(key, radioButton.getText().toString());
                                } else if(isRequired) {
                                    errorName += ", " + object.getString("displayName");
                                }
                            }
                        }
                    }
                }

                // Any missing required field stops submission here with one alert listing them
                // all.
                if(errorName.length() != 0) {
                    String message = getString(R.string.please_enter_s, errorName.substring(1));
                    Utility.alertdialog(CompleteUserDetailsActivity.this, getString(R.string.error), message);
                    return;
                }
            } catch (JSONException e) {
                // A malformed configuration aborts the submit with the generic error toast.
                Toast.makeText(CompleteUserDetailsActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
                return;
            }
        }
        /*====================Verfiy phone number before sign up========================*/
        if(sendOtp && isPhoneField && mSession.getBooleanFromOrgByTag("userMobileVerify")) {
            // do verfication
            String phone = mPhone.getText().toString();
            // Reached only on a sendOtp call with a configured phone and the organisation's
            // userMobileVerify flag on; the number is sent with the selected country code
            // prefixed.
            if(phone.isEmpty()) {
                Utility.alertdialog(CompleteUserDetailsActivity.this, getString(R.string.error), getString(R.string.valid_phone_number_alert));
            } else {
                verifyMobile(ccp.getSelectedCountryCodeWithPlus() + phone, email);
            }
            // Returns in both cases; the profile is posted only by the later doSignUp(false, true)
            // after a correct code.
            return;
        }

        UpdateUserDetailsTask updateUserDetailsTask = new UpdateUserDetailsTask();
        // Runs on the thread-pool executor with email, password and name as params 0, 1 and 2.
        updateUserDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, password, name);
    }

    /**
     * Starts a fresh send-OTP request, cancelling any earlier one, and shows the OTP sheet with
     * this activity as listener. A reused sheet that is already added is dismissed first so show
     * can add it again; the sheet is not cancelable, so it closes only through the activity.
     */
    private void verifyMobile(String phone, String email) {
        if(mSendOTPTask  != null) {
            mSendOTPTask.cancel(true);
        }
        mSendOTPTask = new SendOTPTask();
        mSendOTPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone, email);

        if(mBottomSheetFragment == null) {
            mBottomSheetFragment = new OTPBottomSheetDialog();
        } else if(mBottomSheetFragment.isAdded()){
            mBottomSheetFragment.dismiss();
        }
        mBottomSheetFragment.setListener(this);
        mBottomSheetFragment.setCancelable(false);
        mBottomSheetFragment.show(getSupportFragmentManager(), mBottomSheetFragment.getTag());
    }

    /**
     * Rejects a blank or whitespace-only name by showing the error on its TextInputLayout and
     * focusing the field; on success it clears and disables the error so the layout drops the
     * error space.
     */
    private boolean validateName() {
        if (mName.getText().toString().trim().isEmpty()) {
            mInputLayoutName.setError(getString(R.string.valid_name_alert));
            requestFocus(mName);
            return false;
        } else {
            mInputLayoutName.setError(null);
            mInputLayoutName.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Same rule for the password; it also runs on every password edit through MyTextWatcher, so
     * the error appears and clears as the user types.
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
     * The keyboard is forced visible only when the view actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Resend closes the current sheet and reruns the whole submit with sendOtp true, so validation
     * runs again and verifyMobile opens a new sheet; resendOtpFlag tells SendOTPTask to hide the
     * resend button on that new sheet.
     */
    @Override
    public void onResendOtpClicked() {
        if(mBottomSheetFragment != null) {
            mBottomSheetFragment.getDialog().dismiss();
            mBottomSheetFragment = null;
        }

        resendOtpFlag = true;
        doSignUp(true, false);
    }

    /**
     * A match with the code from SendOTPTask reruns the submit with sendOtp false and
     * phoneVerified true, which skips the OTP step and posts the profile; a mismatch, or no code
     * received yet, only shows a toast.
     */
    @Override
    public void onSubmitOtpClicked(String enteredOtp) {
        if(otp != null && otp.equals(enteredOtp)) {
            doSignUp(false, true);
        } else {
            Toast.makeText(this, getString(R.string.invalid_otp), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Completes user with the fixed account fields and posts it, then refetches the user and saves
     * it locally. Params are the email without alias, the password and the name. Returns "true"
     * only when both requests answer 200; an exception or other status gives "false".
     */
    private class UpdateUserDetailsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(CompleteUserDetailsActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.update_user_details));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> formDataMap = new HashMap<>();
            try {
                mSession.clearCourseValidityJson();
                String email = mSession.getOrgAlias() + "-";
                user.put("password", params[1]);
                user.put("email", email + params[0]);
                user.put("type", "external");
                user.put("role", "student");
                user.put("fname", params[2]);
                user.put("signUp", "true");

                if (mSession.isReferralMarketing()) {

                    if (!mReferralCodeEditText.getText().toString().isEmpty())
                        user.put("referralCode", mReferralCodeEditText.getText().toString());

                }

                // utmSource is sent only when the session holds a non-empty value.
                if(!mSession.getUtmSource().isEmpty()){
                    user.put("utmSource", mSession.getUtmSource());
                }

                // The whole profile travels as one JSON string in the userData form field, posted
                // to the current user's profile path.
                formDataMap.put("userData", user.toString());
                ServiceResponse serviceResponse = ApiClient.doPostRequest("/users/"+mApp.getUserId_2()+"/profile", formDataMap);

                if (serviceResponse.getStatusCode() == 200) {
                    formDataMap.clear();
                    // After a saved profile the fresh user record replaces the stored one and the
                    // new password is kept in the session; a failure of this second call also
                    // yields "false".
                    serviceResponse = ApiClient.doGetRequest("/user/getById", formDataMap);
                    if (serviceResponse.getStatusCode() == 200) {
                        mSession.saveUserInPrefs(serviceResponse.getResponse());

                        mSession.changePaswword(params[1]);
                        return "true";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // On success the keyboard is hidden before leaving and launchHomeScreen clears the
            // task; on failure the user stays here with the form intact.
            if (result.equals("true")) {
                View view = CompleteUserDetailsActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                launchHomeScreen();
            } else {
                Toast.makeText(CompleteUserDetailsActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * NEW_TASK with CLEAR_TASK removes this activity and everything under it, so back from the
     * home screen cannot return here; GO_TO_TAB asks for the My Courses tab.
     */
    private void launchHomeScreen() {
        Intent i = new Intent(CompleteUserDetailsActivity.this, HomeScreenActivity.class);
        i.putExtra("GO_TO_TAB", "My Courses");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Watcher attached to both the password and name inputs; it acts only after the text has
     * changed.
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
            // Only the password id matches a case; for the name input the switch does nothing.
            switch (view.getId()) {
                case R.id.signup_password:
                    validatePassword();
                    break;
            }
        }
    }
    /**
     * Requests an OTP for the phone in params 0 and stores the returned code in otp. The result is
     * "true" when the server accepts, the server's message when its response flag is false, and
     * "false" for a network failure, non-200 status or unreadable reply. The email in params 1 is
     * not sent.
     */
    private class SendOTPTask extends AsyncTask<String, Void, String> {

        /**
         * Kept for the sent-to text in onPostExecute.
         */
        String phone;
        @Override
        protected String doInBackground(String... params) {
            // Starts as an empty response with Utility.NULL_STATUS_CODE, so a caught network
            // exception falls through to the non-200 branch.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> formDataMap = new HashMap<>();
            phone = params[0];
            // Spaces are stripped before sending, while phone keeps the formatted form for
            // display.
            formDataMap.put("phone", params[0].replaceAll(" ", ""));
            formDataMap.put("token", "YOUR_API_TOKEN");

            try {
                serviceResponse = ApiClient.doPostRequest("signup/mobile/sendotp", formDataMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    boolean responseBool = jsonObject.getBoolean("response");
                    if(!responseBool) {
                        return jsonObject.getString("message");
                    }
                    otp = jsonObject.getString("otp");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
                return "true";
            }
            return "false";
        }


        @Override
        protected void onPostExecute(String message) {
            // On a resend the new sheet hides its resend button, whatever the outcome.
            if(resendOtpFlag) {
                resendOtpFlag = false;
                mBottomSheetFragment.hideResendButton();
            }
            // "true" updates the sheet with the sent-to text; "false" and a server message both
            // close the sheet, drop the reference so verifyMobile builds a new one, and show a
            // toast with the generic error or the server's own message.
            if (message.equals("true")) {
                mBottomSheetFragment.updateOtpStatus(getString(R.string.otp_sent_on, phone));
            } else if(message.equals("false")) {
                if(mBottomSheetFragment != null && mBottomSheetFragment.getDialog() != null) {
                    mBottomSheetFragment.getDialog().dismiss();
                    mBottomSheetFragment = null;
                }
                Toast.makeText(CompleteUserDetailsActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            } else {
                if(mBottomSheetFragment != null && mBottomSheetFragment.getDialog() != null) {
                    mBottomSheetFragment.getDialog().dismiss();
                    mBottomSheetFragment = null;
                }
                Toast.makeText(CompleteUserDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
