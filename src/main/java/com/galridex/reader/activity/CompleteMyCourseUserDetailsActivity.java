/*
 * Builds a form from the organisation's profile fields marked for My Courses, lets the user pick
 * and upload an image for file fields, checks required fields and posts the collected values as
 * the user's profile. onCreate adds one view per shown field and tags it with the field key, and
 * saveProfileData later reads each value back through that tag. A file field's upload button goes
 * through selectFile, then the system picker, then onActivityResult and uploadPhoto, which stores
 * the server's file name in mUserFileData for the save. mTempKey and tempImageView carry the
 * tapped field across the picker round trip, and both background tasks share progressDialog.
 * startIfDetailsMissing is the static check that opens this screen.
 */
package com.galridex.reader.activity;

import android.Manifest;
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

import com.bumptech.glide.request.target.Target;
import com.galridex.applicationlevel.ApplicationLevel;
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
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

/**
 * The form is rebuilt from session JSON in each onCreate, and saving is valid only after onCreate
 * has filled mInnerContainer, because validation finds views there by key.
 */
public class CompleteMyCourseUserDetailsActivity extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult, although onActivityResult does not compare
     * it.
     */
    private static final int SELECT_PICTURE = 0;
    public ProgressDialog progressDialog;
    /**
     * Today's date, refreshed each time a date field is tapped and used only as the picker's
     * starting day.
     */
    private int mYear, mMonth, mDay;
    /**
     * Field key of the upload button tapped last; onActivityResult uploads under this key, so a
     * second tap before the picker returns redirects the result.
     */
    private String mTempKey;
    private ApplicationLevel mApp;
    private SessionUtility mSession;
    /**
     * Maps a file field's key to the file name the upload endpoint returned; saveProfileData sends
     * this stored name rather than the text shown in the field.
     */
    private HashMap<String, String> mUserFileData = new HashMap<>();
    /**
     * Set when any field is marked for My Courses, even one that is not shown; while false,
     * saveProfileData skips validation and posts an empty JSON object.
     */
    private boolean mCustomFieldFlag = false;
    private LinearLayout mInnerContainer;
    private GlideRequests mGlideRequests;
    /**
     * Thumbnail view of the field in mTempKey, filled by uploadPhoto once the upload succeeds.
     */
    private ImageView tempImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_my_course_user_details);
        mApp = ApplicationLevel.getInstance();
        mSession = SessionUtility.getInstance(getApplicationContext());
        mGlideRequests = GlideApp.with(this);
        mInnerContainer = (LinearLayout) findViewById(R.id.inner_container);
        Button mSaveProfile = (Button) findViewById(R.id.submit_button);
        // The listener is attached before the form is built, so a tap while fields are still being
        // added would validate only the views added so far.
        mSaveProfile.setOnClickListener(view -> saveProfileData());

        //generate UI
        try {
            // A JSONException anywhere in this block, such as a field lacking "key" or
            // "displayName", stops the loop and leaves the fields already added as the whole form.
            JSONObject jsonUser = new JSONObject(mSession.getUser());
            JSONObject jsonOrg = mSession.getOrgResponseJson();
            // Without "userProfileFields" the container stays empty and mCustomFieldFlag stays
            // false.
            if (jsonOrg.has("userProfileFields")) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray jsonArray = jsonOrg.getJSONArray("userProfileFields");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utility.dipToPixels(this,
                        this.getResources().getInteger(R.integer.login_screen_editbox_width)), Utility
                        .dipToPixels(this, 40));
                params.setMargins(0, 25, 0, 0);
                // Views are added in the same order as the organisation's field array, which is
                // also the order validation walks.
                for (byte i = 0; i < jsonArray.length(); i++) {
                    JSONObject strObj = jsonArray.getJSONObject(i);
                    if (strObj.optBoolean("isPartOfMyCourses", false)) {
                        mCustomFieldFlag = true;
                        String key = strObj.getString("key");
                        boolean isEditable = strObj.optBoolean("isEditable", true);
                        // A field is hidden only when the user already has a value for it and it
                        // is marked not editable; "isEditable" defaults to true, so fields without
                        // it are always shown. Hidden fields have no tagged view, so
                        // saveProfileData skips them.
                        if (!jsonUser.has(key) || isEditable) {
                            if (strObj.has("type") && strObj.getString("type").equalsIgnoreCase("list")) {
                                // Spinner fields get the shared 40dp-high params; the spinner
                                // itself carries the key tag, so the save step sees it as a
                                // Spinner.
                                LinearLayout llSpinner = (LinearLayout) inflater.inflate(R.layout
                                        .dynamic_spinner, null);
                                llSpinner.setLayoutParams(params);
                                Spinner mDynamicSpinner = (Spinner) llSpinner.findViewById(R.id.list_spinner);
                                mDynamicSpinner.setTag(key);
                                List<String> listArray = Utility.getSpinnerData(strObj.getString("displayName"),
                                        strObj.getJSONArray("listValues"));
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                                        android.R.layout.simple_spinner_item, listArray);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                mDynamicSpinner.setAdapter(adapter);
                                mInnerContainer.addView(llSpinner);
                            } else if (strObj.has("type") && strObj.getString("type").equalsIgnoreCase("radio")) {
                                LinearLayout mRadioLayout = (LinearLayout) inflater.inflate(R.layout
                                        .dynamic_radio_button_container, null);
                                LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(Utility
                                        .dipToPixels(this, getResources().getInteger(R.integer
                                                .login_screen_editbox_width)), LinearLayout.LayoutParams
                                        .WRAP_CONTENT);
                                radioParams.setMargins(10, 25, 0, 0);
                                mRadioLayout.setLayoutParams(radioParams);
                                TextView mRadioButtonLabel = (TextView) mRadioLayout.findViewById(R.id
                                        .radio_button_label);
                                mRadioButtonLabel.setText(strObj.getString("displayName"));
                                RadioGroup mRadioGroup = (RadioGroup) mRadioLayout.findViewById(R.id
                                        .radio_group);
                                mRadioGroup.setTag(key);
                                JSONArray listValues = strObj.getJSONArray("listValues");
                                for (int j = 0; j < listValues.length(); j++) {
                                    RadioButton rb = new RadioButton(this);
                                    // Each button needs a unique id so the RadioGroup can track
                                    // the checked one and saveProfileData can find it again
                                    // through getCheckedRadioButtonId.
                                    rb.setId(View.generateViewId());
                                    rb.setText(listValues.getString(j));
                                    mRadioGroup.addView(rb);
                                }
                                mInnerContainer.addView(mRadioLayout);
                            } else if (strObj.has("type") && strObj.getString("type").equalsIgnoreCase("file")) {
                                LinearLayout llFileUpload = (LinearLayout) inflater.inflate(R.layout
                                        .dynamic_file_upload_container, null);
                                LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(Utility
                                        .dipToPixels(this, getResources().getInteger(R.integer
                                                .login_screen_editbox_width)), LinearLayout.LayoutParams
                                        .WRAP_CONTENT);
                                mLayoutParams.setMargins(0, 25, 0, 20);
                                llFileUpload.setLayoutParams(mLayoutParams);
                                ImageView imgFileThumbnail = (ImageView) llFileUpload.findViewById(R.id
                                        .img_file);
                                EditText text = (EditText) llFileUpload.findViewById(R.id.upload_button_label);
                                Button uploadButton = (Button) llFileUpload.findViewById(R.id
                                        .dynamic_upload_button);
                                text.setHint(strObj.getString("displayName"));
                                text.setTag(key);
                                // The key and this field's thumbnail are captured per field, so
                                // each button uploads into its own slot.
                                uploadButton.setOnClickListener(view -> selectFile(key, imgFileThumbnail));
                                mInnerContainer.addView(llFileUpload);
                            } else {
                                // Any other type, including a missing one, becomes a single
                                // EditText; only "number" changes the keyboard and only "date"
                                // adds a picker.
                                EditText dynamicEditText = (EditText) inflater.inflate(R.layout.dynamic_edit_text, null);
                                dynamicEditText.setLayoutParams(params);
                                dynamicEditText.setTag(key);
                                dynamicEditText.setHint(strObj.getString("displayName"));
                                // Plain fields read "type" with optString, so a field with no
                                // "type" is shown as a text field.
                                if (strObj.optString("type").equalsIgnoreCase("number")) {
                                    dynamicEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                } else {
                                    dynamicEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                                }
                                if (strObj.optString("type").equalsIgnoreCase("date")) {
                                    // With focus off, a tap reaches the click listener instead of
                                    // opening the keyboard, so dates enter only through the
                                    // picker.
                                    dynamicEditText.setFocusable(false);
                                    dynamicEditText.setOnClickListener(view -> {
                                        final Calendar c = Calendar.getInstance();
                                        mYear = c.get(Calendar.YEAR);
                                        mMonth = c.get(Calendar.MONTH);
                                        mDay = c.get(Calendar.DAY_OF_MONTH);
                                        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                                                (views, year, monthOfYear, dayOfMonth) -> {
                                                    // DatePickerDialog months start at zero. For
                                                    // example, a picked month index of 2 and day 5
                                                    // become "03" and "05", so the field reads Y-03-05
                                                    // for year Y, which keeps every date in a
                                                    // zero-padded year-month-day form.
                                                    monthOfYear += 1;
                                                    String strMonth = monthOfYear < 10 ? "0" + monthOfYear
                                                            : monthOfYear + "";
                                                    String strDayOfMonth = dayOfMonth < 10 ? "0" + dayOfMonth
                                                            : dayOfMonth + "";
                                                    dynamicEditText.setText(year + "-" + strMonth + "-" +
                                                            strDayOfMonth);

                                                }, mYear, mMonth, mDay);
                                        datePickerDialog.show();
                                    });
                                }
                                mInnerContainer.addView(dynamicEditText);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Only the stack trace is printed; the user still sees the partly built form.
            e.printStackTrace();
        }
    }

    /**
     * Saves the field key and thumbnail before leaving the screen, because the picked image
     * returns later through onActivityResult.
     */
    private void selectFile(String key, ImageView imgFileThumbnail) {
        this.mTempKey = key;
        this.tempImageView = imgFileThumbnail;
        // Storage permission is checked only on API 23 to 32; on older and newer versions the
        // picker opens directly.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 33) {
            final String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // When the permission is not yet held, this tap only requests it with code 1 and does
            // not open the picker.
            if (!Utility.hasPermissions(this, PERMISSIONS_STORAGE)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
            }
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result is treated as a picked image. A canceled picker does nothing, while an OK
        // result without a data Uri falls through to the unsupported-file toast.
        if (resultCode == RESULT_OK) {
            Uri mImageUri;
            Bitmap mBitmapToUpload = null;
            String mImageFileName = "";
            // A null data Intent would throw here, so this relies on the picker always returning
            // an Intent with RESULT_OK.
            if (data.getData() != null) {
                Cursor returnCursor = null;
                mImageUri = data.getData();
                String[] proj = {MediaStore.Images.Media.DATA};
                returnCursor = getContentResolver().query(mImageUri, proj, null, null, null);
                if (returnCursor != null) {
                    int column_index = returnCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // The path is used only when the MediaStore DATA column exists and the cursor
                    // has a row; otherwise filePath stays null and the Uri fallback below is used.
                    String filePath = column_index >= 0 && returnCursor.moveToFirst()
                            ? returnCursor.getString(column_index) : null;
                    returnCursor.close();
                    if (filePath != null && filePath.length() > 0) {
                        mImageFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                        // The first decode reads only the image bounds so the sample size can be
                        // chosen before any pixels load, keeping memory near the 120 by 120
                        // target.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, options);
                        // The sample size comes from the bounds against a 120 by 120 target; the
                        // second decode then loads the reduced bitmap.
                        options.inSampleSize = Utility.calculateInSampleSize(options, 120, 120);
                        options.inJustDecodeBounds = false;
                        mBitmapToUpload = BitmapFactory.decodeFile(filePath, options);
                    }
                }
                // Content Uris with no readable path, or files that fail to decode, are decoded
                // from the stream instead, and the display name replaces the path-based name.
                if (mBitmapToUpload == null) {
                    mBitmapToUpload = Utility.decodeSampledBitmap(this, mImageUri, 120, 120);
                    mImageFileName = Utility.getDisplayName(this, mImageUri);
                }
                // Uploading needs a bitmap, a non-empty file name and a remembered field key. A
                // decoded image with no name uploads nothing and shows no toast.
                if (mBitmapToUpload != null && !mImageFileName.isEmpty()) {
                    if (mTempKey != null && mTempKey.length() > 0) {
                        uploadPhoto(mTempKey, mImageFileName, mBitmapToUpload);
                    }
                }
            }
            // The unsupported-file toast shows only when no bitmap could be decoded, which
            // includes a result with no data Uri.
            if (mBitmapToUpload == null) {
                Toast.makeText(this, getString(R.string.unsupported_file_alert), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Uploads one picked image for one field on a background thread; the dialog and result
     * handling run on the UI thread before and after.
     */
    public void uploadPhoto(final String key, final String imageFileName, final Bitmap bitmap) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            String fileName;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                GalridexLogger.error("UpdateprofilePicTask", "Task onPreExecute ");
                // The dialog is created lazily and shared with the save task. Setting the message
                // only on creation means a dialog left over from saving keeps its saving text.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(CompleteMyCourseUserDetailsActivity.this);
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
                // Stays "false" on any exception or non-200 status, and onPostExecute then shows
                // the generic error.
                String status = "false";
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The downscaled bitmap is always re-encoded as JPEG at quality 80 and sent as
                    // image/jpeg under the picked file's name.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] byteArray = stream.toByteArray();
                    Map<String, String> postParams = new HashMap<>();
                    // The field key goes into the path, and the multipart body carries only the
                    // JPEG bytes with the picked name; postParams is sent empty.
                    ServiceResponse serviceResponse = ApiClient
                            .doPostRequestWithMultiPart("/users/" + key + "/uploadField", postParams,
                                    byteArray, imageFileName, "image/jpeg");
                    // Success also needs a "fileName" in the JSON body. If it is missing,
                    // getString throws, the catch leaves status "false", and the upload counts as
                    // failed.
                    if (serviceResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        JSONObject responseJson = new JSONObject(serviceResponse.getResponse());
                        fileName = responseJson.getString("fileName");
                        status = "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return status;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Unlike the save task, this one nulls the dialog, so the next task builds a new
                // one with its own message.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (result.equalsIgnoreCase("true")) {
                    // Recording the server name here is what lets saveProfileData accept a
                    // required file field; an upload that failed leaves the key unset.
                    mUserFileData.put(key, fileName);
                    // The label for this key shows the local file name, which also makes the field
                    // count as filled during validation.
                    EditText editText = (EditText) mInnerContainer.findViewWithTag(key);
                    editText.setText(imageFileName);
                    if (tempImageView == null)
                        return;
                    String imgeName = "https://learn.courses-host.example/readerapi/profile/images/";
                    // The auth and id values are added as query parameters, joined with "&" when
                    // the returned name already has a "?v=" query and with "?" otherwise. For
                    // example, "a.jpg?v=3" becomes "a.jpg?v=3&authToken=...", while "a.jpg"
                    // becomes "a.jpg?authToken=...".
                    if (fileName.contains("?v=")) {
                        fileName = fileName + "&authToken=" + mApp.getSessionId() + "&userId=" +
                                mApp.getUserId_2() + "&orgId=" +
                                mApp.getOrgId() + "&mobile=mobile";
                    } else {
                        fileName = fileName + "?authToken=" + mApp.getSessionId() + "&userId=" +
                                mApp.getUserId_2() + "&orgId=" +
                                mApp.getOrgId() + "&mobile=mobile";
                    }

                    String imageUrl = imgeName + fileName;
                    // Glide loads at the original size into the thumbnail of the field tapped
                    // last, and the thumbnail is shown right after the load starts.
                    mGlideRequests.load(imageUrl)
                            .transition(withCrossFade()).override(Target.SIZE_ORIGINAL).into(tempImageView);
                    tempImageView.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(CompleteMyCourseUserDetailsActivity.this, getString(R
                            .string.error_message), Toast.LENGTH_LONG).show();
                }
            }
        };
        task.execute(null, null, null);
    }

    private void saveProfileData() {
        // Holds only the fields that pass checks. Non-file text is put in as the Editable, and
        // list and radio choices are put in as their displayed text.
        JSONObject profileJson = new JSONObject();
        try {
            // Validation rereads the organisation fields from the session instead of keeping them
            // from onCreate, so it expects the same field list the form was built from.
            if (mCustomFieldFlag) {
                String missingFieldNames = "";
                JSONArray jsonArray = mSession.getOrgResponseJson().getJSONArray("userProfileFields");
                for (byte i = 0; i < jsonArray.length(); i++) {
                    JSONObject strObj = jsonArray.getJSONObject(i);
                    if (strObj.optBoolean("isPartOfMyCourses", false)) {
                        boolean isRequired = strObj.optBoolean("isRequired", false);
                        String key = strObj.getString("key");
                        // Returns null for fields not shown, such as non-editable fields the user
                        // already has, and none of the branches below match null.
                        View view = mInnerContainer.findViewWithTag(strObj.getString("key"));
                        if (view instanceof EditText && strObj.has("type") && strObj.getString("type")
                                .equalsIgnoreCase("file")) {
                            EditText editText = (EditText) view;
                            // A file field counts as filled if its label has text or an upload
                            // succeeded; a filled field sends the stored upload name for its key.
                            if (editText.getText().length() <= 0 && !mUserFileData.containsKey(key)) {
                                if (isRequired)
                                    missingFieldNames += ", " + strObj.getString("displayName");
                            } else {
                                profileJson.put(key, this.mUserFileData.get(key));
                            }
                        } else if (view instanceof EditText) {
                            EditText editText = (EditText) view;
                            // Empty text fields are left out of the payload rather than sent as
                            // empty strings, whether or not they are required.
                            if (editText.getText().length() > 0) {
                                profileJson.put(key, editText.getText());
                            } else if (isRequired)
                                missingFieldNames += ", " + strObj.getString("displayName");
                        } else if (view instanceof Spinner) {
                            Spinner mSpinner = (Spinner) view;
                            // The spinner's own display name is its unselected placeholder, so a
                            // required list field still showing that label counts as missing, and
                            // an optional one is left out. Any other selection is sent as text.
                            if (mSpinner.getSelectedItem().toString().equalsIgnoreCase(strObj
                                    .getString("displayName"))) {
                                if (isRequired) {
                                    missingFieldNames += ", " + strObj.getString("displayName");
                                }
                            } else {
                                profileJson.put(key, mSpinner.getSelectedItem().toString());
                            }
                        } else if (view instanceof RadioGroup) {
                            RadioGroup mRadioGroup = (RadioGroup) view;
                            // With nothing checked, the id is -1, findViewById returns null, and
                            // the field counts as missing when required.
                            RadioButton radioButton = (RadioButton) mRadioGroup.findViewById(mRadioGroup
                                    .getCheckedRadioButtonId());
                            if (radioButton != null) {
                                profileJson.put(key, radioButton.getText().toString());
                            } else if (isRequired)
                                missingFieldNames += ", " + strObj.getString("displayName");
                        }
                    }
                    // The check sits inside the loop, so saving stops at the first field that adds
                    // a missing name and the alert names only that field.
                    if (missingFieldNames.length() != 0) {
                        // The list starts with ", ", and substring(1) drops only the comma. For
                        // example, ", Age" becomes " Age" before it goes into the message.
                        String errorMsg = getString(R.string.please_enter_post_parameter, missingFieldNames
                                .substring(1));
                        Utility.alertdialog(this, getString(R.string.error), errorMsg);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON error during validation shows the generic error toast and posts nothing.
            Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
            return;
        }
        // A JSONException during validation stops the save, so only a fully checked profile
        // is sent.
        saveProfileInBackground(profileJson.toString());
    }

    private void saveProfileInBackground(final String userData) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                GalridexLogger.error("UserSignUpActivity", "Task onPreExecute ");
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(CompleteMyCourseUserDetailsActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.saving));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                // The default response keeps a non-OK status when the request throws, so a network
                // failure reports "false" instead of crashing.
                ServiceResponse serviceResp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> postParams = new HashMap<>();
                postParams.put("userData", userData);
                try {
                    // The profile goes to the signed-in user's id as a single "userData" form
                    // value that holds the JSON string.
                    serviceResp = ApiClient.doPostRequest("/users/" + mApp.getUserId_2() + "/profile",
                            postParams);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int statusCode = serviceResp.getStatusCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    return "true";
                }
                return "false";
            }

            @Override
            protected void onPostExecute(String result) {
                // The dialog is dismissed but not nulled, so a later upload reuses this same
                // instance.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result.equals("true")) {
                    Toast.makeText(CompleteMyCourseUserDetailsActivity.this, getString(R.string.profile_updated_msg),
                            Toast.LENGTH_LONG).show();
                    try {
                        // The session copy is updated only after the server accepts the profile. A
                        // failure here is printed, and the screen still closes.
                        mSession.saveUserDataInPrefs(userData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    finish();
                } else {
                    Toast.makeText(CompleteMyCourseUserDetailsActivity.this, CompleteMyCourseUserDetailsActivity.this
                            .getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
            }
        };
        task.execute(null, null, null);
    }

    /**
     * Opens this screen over My Courses while the signed-in user has no value for a required
     * field that the organisation asks for there.
     */
    public static void startIfDetailsMissing(Activity activity) {
        // Compares the stored user JSON with the organisation fields, starting the activity for
        // the first field that is both required and marked for My Courses.
        SessionUtility session = SessionUtility.getInstance(activity);
        try {
            JSONObject user = new JSONObject(session.getUser());
            JSONArray fields = session.getOrgResponseJson().optJSONArray("userProfileFields");
            // The null check inside the loop condition lets an organisation without
            // "userProfileFields" skip the loop without throwing.
            for (int i = 0; fields != null && i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                // optString returns "" for an absent key, so a missing value and an empty value
                // both count as not filled. A JSONException from parsing the user or a field
                // without "key" ends the check without opening the screen.
                if (field.optBoolean("isPartOfMyCourses", false) && field.optBoolean("isRequired", false)
                        && user.optString(field.getString("key")).isEmpty()) {
                    activity.startActivity(new Intent(activity, CompleteMyCourseUserDetailsActivity.class));
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
