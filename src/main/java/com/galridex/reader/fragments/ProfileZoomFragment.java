/*
 * Shows an editable profile screen that first animates the avatar from a small frame into a large
 * one, then builds input views from the organisation's list of profile fields and fills them from
 * the stored user JSON. Each dynamic input is tagged with its field key, so saving can walk the
 * same field list, find each input by tag, check required values and post the collected JSON, then
 * keep it in the session on success. Picking an image comes back through onActivityResult, where
 * the request code chooses between uploading a new avatar and uploading a file for the field whose
 * key and preview were stored just before the picker opened. Zooming out plays the animation in
 * reverse and then replaces this fragment with the plain profile fragment.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.rilixtech.CountryCodePicker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.ProfileActivity;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileZoomFragment extends Fragment {

    /**
     * Small avatar frame; both zoom animations move mFrameLayoutIn between its own bounds and the
     * left/top of this frame.
     */
    private FrameLayout mFrameLayoutOut;
    private FrameLayout mFrameLayoutIn;
    /**
     * Hidden while the large avatar is shown and made visible again when zoom-out ends or is
     * cancelled.
     */
    private LinearLayout mLinearLayout;
    private LinearLayout mInnerContainer;
    private ImageView mCameraIcon;
    /**
     * Filled from the first-name box in the save click handler and read by saveProfileData.
     */
    private String fName = "";
    private String phone = "";
    /**
     * Display name of the phone field, taken in the field loop and used as the phone box hint
     * after the loop ends.
     */
    private String mPhoneHint = "";
    private SessionUtility session;
    /**
     * Request code for the avatar picker; onActivityResult sends this result to uploadProfilePic.
     */
    private static final int SELECT_PICTURE = 0;
    /**
     * One dialog shared by the three background tasks, created lazily in each onPreExecute and
     * reused while it exists.
     */
    public ProgressDialog progressDialog;
    /**
     * Set true on every pass of the profile-field loop, so it is true whenever the organisation's
     * field list is non-empty; saveProfileData then checks the dynamic fields.
     */
    private boolean mFlag = false;
    /**
     * True only when the field list has a "phone" entry; controls whether the phone row is shown,
     * read and sent.
     */
    private boolean mPhoneFlag = false;
    /**
     * Set in the same loop pass as mFlag, so it follows whether the list is non-empty, not whether
     * an "fname" entry exists.
     */
    private boolean mFirstNameFlag = false;
    private ImageView zoomOutImage;
    private ImageView zoomInImage;
    /**
     * Preview image of the file field whose upload is pending; set together with mTempKey just
     * before the picker opens.
     */
    private ImageView tempImageView;
    /**
     * Set true when zoom-out ends or is cancelled.
     */
    public boolean zoom_out_flag = false;
    private int mShortAnimationDuration;
    /**
     * Ratio of small-frame height to large-frame height, computed in zoomIn and reused by zoomOut
     * as the scale to shrink back to.
     */
    private float startScale;
    /**
     * The zoom animation now running, or null; each zoom cancels it before starting, and the
     * listeners clear it on end or cancel.
     */
    private Animator mCurrentAnimator;
    private EditText mPhone;
    private CountryCodePicker ccp;
    /**
     * Editability of the phone field from its config entry, applied only if the phone box ends up
     * holding a number.
     */
    private boolean isPhoneEditable = false;
    /**
     * When true, the phone box is limited to 10 characters and saving is refused unless exactly 10
     * are entered.
     */
    private boolean isTenDigitValidation = false;
    private Spinner mStatesSpinner;
    /**
     * Request code for file-field pickers; it is also the code passed when asking for storage
     * permission.
     */
    private static final int SELECT_FILE = 1;
    /**
     * Key of the file field whose upload is pending; onActivityResult uploads only when this is
     * non-empty.
     */
    private String mTempKey;
    /**
     * Maps each file field key to its server file name, seeded from the user JSON and replaced
     * after each upload; saveProfileData sends these names, not the text shown in the boxes.
     */
    private HashMap<String, String> mUserFileData = new HashMap<>();
    private ApplicationLevel mApp;
    private GlideRequests mGlideRequests;


    public ProfileZoomFragment() {
        super();
    }

    /**
     * Inflates the layout, loads the avatar twice, builds one input per configured profile field,
     * sets up the phone row and save button, and schedules the zoom-in animation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.profile_zoom_fragment, container, false);

        mFrameLayoutOut = (FrameLayout) rootView.findViewById(R.id.frame_zoom_out);
        mFrameLayoutIn = (FrameLayout) rootView.findViewById(R.id.frame_zoom_in);
        mLinearLayout = (LinearLayout) rootView.findViewById(R.id.container_1);
        mCameraIcon = (ImageView) rootView.findViewById(R.id.icon_image_view);
        zoomOutImage = (ImageView) rootView.findViewById(R.id.zoom_out_image);
        zoomInImage = (ImageView) rootView.findViewById(R.id.zoom_in_image);
        ccp = (CountryCodePicker) rootView.findViewById(R.id.ccp);
        final LinearLayout phoneContainer = (LinearLayout) rootView.findViewById(R.id.phone_number_container);
        LinearLayout mStatesLayout = (LinearLayout) rootView.findViewById(R.id.states_list_container);
        mStatesSpinner = (Spinner) rootView.findViewById(R.id.state_spinner);
        mApp = ApplicationLevel.getInstance();
        // The system's short animation time is used as the duration of both zoom animations.
        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // Ten-digit phone checking is switched on by the package name string resource, which is
        // fixed at build time.
        if (getResources().getString(R.string.packageName).contains("vidyalankar")) {
            isTenDigitValidation = true;
        }


        session = SessionUtility.getInstance(getActivity());

        mGlideRequests = GlideApp.with(getActivity());

        // The session's picture version is part of the URL, so a changed version gives a different
        // URL for the same user's thumbnail.
        final String imageUrl = "https://learn.reader.example/readerapi/profile/" + mApp.getUserId_2() + "/thumb?&v=" + session.getUserInfoByStringKey("profilePicVersion");

        // The same circle-cropped thumbnail goes into both frames so the small and large avatars
        // match during the animation; the avatar drawable is shown if loading fails.
        mGlideRequests.asBitmap()
                .load(imageUrl)
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .into(zoomOutImage);

        mGlideRequests.asBitmap()
                .load(imageUrl)
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .into(zoomInImage);

        // Result arrives in onActivityResult with SELECT_PICTURE and is treated as a new avatar.
        mCameraIcon.setOnClickListener(v -> selectFile(SELECT_PICTURE));

        mInnerContainer = (LinearLayout) rootView.findViewById(R.id.inner_container);


        final EditText firstNameEdit = (EditText) rootView.findViewById(R.id.first_name);
        final EditText email = (EditText) rootView.findViewById(R.id.edit_profile_email);
        final Button button = (Button) rootView.findViewById(R.id.save_button);
        mPhone = (EditText) rootView.findViewById(R.id.edit_profile_phone);
        // After saving, focus is moved to this box so no real input keeps the cursor.
        final EditText dummyEdit = (EditText) rootView.findViewById(R.id.dummy_view);

        // A JSONException anywhere below stops building the rest of the fields; views already
        // added stay, and the phone and name setup after the catch still runs.
        try {
            JSONObject orgResponseJson = session.getOrgResponseJson();
            String user = session.getUser();
            JSONObject userJson = new JSONObject(user);

            // The state picker is shown only for INR; a saved gstState is preselected, and
            // getStateIndex gives 0 when the name is not in the list.
            if (session.getCurrencyCode().equals("INR")) {
                mStatesLayout.setVisibility(View.VISIBLE);

                if (userJson.has("gstState")) {
                    mStatesSpinner.setSelection(getStateIndex(userJson.getString("gstState")));
                }

            } else {
                mStatesLayout.setVisibility(View.GONE);

            }
            // Each entry needs a "key"; "displayName", "type", "isEditable", "listValues" and
            // "isRequired" are read as the type requires.
            if (orgResponseJson.has("userProfileFields")) {

                LayoutInflater inflater2 = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray userProfileFieldsArray = orgResponseJson.getJSONArray("userProfileFields");
                int editTextWidth = Utility.dipToPixels(getActivity(), getResources().getInteger(R.integer.login_screen_editbox_width));
                int fieldHeight = Utility.dipToPixels(getActivity(), 40);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(editTextWidth, fieldHeight);
                layoutParams.setMargins(0, 10, 0, 15);

                for (byte index = 0; index < userProfileFieldsArray.length(); index++) {
                    // Both flags are set before the fname check, so they become true for any
                    // non-empty list.
                    mFlag = true;
                    mFirstNameFlag=true;
                    firstNameEdit.setVisibility(View.VISIBLE);

                    final JSONObject field = userProfileFieldsArray.getJSONObject(index);
                    final String key = field.getString("key");
                    // A field without "isEditable" counts as editable.
                    boolean isEditable = field.optBoolean("isEditable",true);

                    // The first name has its fixed box above, so it gets no dynamic view.
                    if (key.equalsIgnoreCase("fname")) {
                        continue;
                    }
                    // Phone uses the fixed phone box rather than a dynamic view; only its hint and
                    // editability are kept here, and the box is filled after the loop.
                    if (key.equalsIgnoreCase("phone")) {
                        mPhoneFlag = true;
                        mPhoneHint = field.getString("displayName");
                        mPhone.setVisibility(View.VISIBLE);
                        isPhoneEditable = isEditable;
                        continue;
                    }

                    // List fields become a spinner tagged with the key; saveProfileData treats a
                    // selected item equal to displayName as no choice made.
                    if (field.has("type")
                            && field.getString("type").equalsIgnoreCase("list")) {
                        LinearLayout listContainer = (LinearLayout) inflater2.inflate(R.layout.dynamic_spinner, null);
                        listContainer.setLayoutParams(layoutParams);
                        Spinner mListSpinner = (Spinner) listContainer.findViewById(R.id.list_spinner);
                        mListSpinner.setTag(key);

                        List<String> mSpinnerList = Utility.getSpinnerData(field.getString("displayName"), field.getJSONArray("listValues"));
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mSpinnerList);

                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        mListSpinner.setAdapter(dataAdapter);

                        // Editability is applied only when a saved value exists, so a spinner with
                        // no saved value stays enabled.
                        if (userJson.has(key)) {
                            mListSpinner.setSelection(Utility.geIndexOfItemInList(userJson.getString(key), mSpinnerList));
                            mListSpinner.setEnabled(isEditable);
                        }
                        mInnerContainer.addView(listContainer);
                    } else if ((field.has("type")
                            && field.getString("type").equalsIgnoreCase("radio"))) {

                        // Radio fields become a labelled RadioGroup tagged with the key, with one
                        // button per entry in listValues.
                        final LinearLayout listContainer = (LinearLayout) inflater2.inflate(R.layout.dynamic_radio_button_container, null);
                        int editTextWidthRadioButton = Utility.dipToPixels(getActivity(), getResources().getInteger(R.integer.login_screen_editbox_width));

                        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(editTextWidthRadioButton, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layout.setMargins(5, 0, 0, 15);

                        listContainer.setLayoutParams(layout);
                        TextView radioButtonLabel = (TextView) listContainer.findViewById(R.id.radio_button_label);
                        radioButtonLabel.setText(field.getString("displayName"));
                        final RadioGroup mRadioGroup = (RadioGroup) listContainer.findViewById(R.id.radio_group);
                        mRadioGroup.setTag(key);
                        boolean flag = userJson.has(key) ? true : false;
                        JSONArray listValues = field.getJSONArray("listValues");

                        for (byte count = 0; count < listValues.length(); count++) {

                            RadioButton rad = new RadioButton(getActivity());
                            // Each button gets a unique id so that at save time the group's
                            // checked id can be looked up with findViewById.
                            rad.setId(View.generateViewId());
                            rad.setText(listValues.getString(count));
                            // The button whose text matches the saved value, ignoring case, starts
                            // checked.
                            if (flag && listValues.getString(count).equalsIgnoreCase(userJson.getString(key))) {
                                rad.setChecked(true);
                            }
                            mRadioGroup.addView(rad);

                        }
                        // As with lists, the editable flag is applied only when the user already
                        // has a value.
                        if (flag) {
                            mRadioGroup.setEnabled(isEditable);
                        }
                        mInnerContainer.addView(listContainer);

                    } else if (field.has("type")
                            && field.getString("type").equalsIgnoreCase("file")) {

                        // File fields get a hint box tagged with the key, a preview image and an
                        // upload button.
                        boolean flag = userJson.has(key) ? true : false;
                        LinearLayout fileUploadContainer = (LinearLayout) inflater2.inflate(R.layout.dynamic_file_upload_container, null);

                        int fileUploadWidth = Utility.dipToPixels(getActivity(), getResources().getInteger(R.integer.login_screen_editbox_width));
                        LinearLayout.LayoutParams fileUploadParams = new LinearLayout.LayoutParams(fileUploadWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                        fileUploadParams.setMargins(0, 25, 0, 20);

                        fileUploadContainer.setLayoutParams(fileUploadParams);
                        final ImageView dynamicFileImage = (ImageView) fileUploadContainer.findViewById(R.id.img_file);
                        final EditText dynamicEdit = (EditText) fileUploadContainer.findViewById(R.id.upload_button_label);
                        final Button dynamicUploadButton = (Button) fileUploadContainer.findViewById(R.id.dynamic_upload_button);
                        dynamicEdit.setHint(field.getString("displayName"));
                        dynamicEdit.setTag(key);

                        if (flag) {
                            String fileName = userJson.getString(key);
                            // Seeding the map lets a save resend the existing file name when
                            // nothing new was uploaded.
                            mUserFileData.put(key, fileName);
                            String URL;
                            // Auth query parameters are joined with "&" if the stored name already
                            // has a "?v=" query, else they start a new query: "a.jpg?v=3" becomes
                            // "a.jpg?v=3&authToken=…", while "a.jpg" becomes "a.jpg?authToken=…".
                            if (fileName.contains("?v=")) {
                                URL = fileName + "&authToken=" + mApp.getSessionId()
                                        + "&userId=" + mApp.getUserId_2() + "&orgId="
                                        + mApp.getOrgId() + "&mobile=mobile";
                            } else {
                                URL = fileName + "?authToken=" + mApp.getSessionId()
                                        + "&userId=" + mApp.getUserId_2() + "&orgId="
                                        + mApp.getOrgId() + "&mobile=mobile";
                            }
                            final String PHOTO_URL = "https://learn.reader.example/readerapi/profile/images/" + URL;

                            // SIZE_ORIGINAL asks Glide to load the image at its own size rather
                            // than the view's size.
                            mGlideRequests.load(PHOTO_URL)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .override(Target.SIZE_ORIGINAL)
                                    .into(dynamicFileImage);

                            dynamicFileImage.setVisibility(View.VISIBLE);
                            // With a saved file, a non-editable field gets a disabled button
                            // dimmed to 0.4 alpha; without one, the button stays enabled at full
                            // alpha.
                            dynamicUploadButton.setEnabled(isEditable);

                            if (isEditable) {
                                dynamicUploadButton.setAlpha(Float.parseFloat("1.0"));
                            } else {
                                dynamicUploadButton.setAlpha(Float.parseFloat("0.4"));
                            }
                        } else {
                            dynamicFileImage.setVisibility(View.GONE);
                        }
                        // Stores this field's key and preview so the pick result and upload know
                        // which field they belong to.
                        dynamicUploadButton.setOnClickListener(v -> selectFile(key, dynamicFileImage));
                        mInnerContainer.addView(fileUploadContainer);

                    } else {

                        // Any other type, or none, becomes a plain text box tagged with the key.
                        EditText editText = (EditText) inflater2.inflate(R.layout.dynamic_edit_text, null);
                        editText.setLayoutParams(layoutParams);
                        editText.setTag(key);
                        editText.setHint(field.getString("displayName"));
                        // This branch is reached for any field whose type is not list, radio or
                        // file; a field without "type" is treated as plain text.
                        if (field.optString("type").equalsIgnoreCase("number")) {
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        } else {
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        }

                        // Date fields are made non-focusable so tapping opens a date picker
                        // starting at today instead of the keyboard.
                        if (field.optString("type").equalsIgnoreCase("date")) {
                            editText.setFocusable(false);
                            editText.setOnClickListener(v -> {
                                Calendar mcurrentDate = Calendar.getInstance();
                                int mYear = mcurrentDate.get(Calendar.YEAR);
                                int mMonth = mcurrentDate.get(Calendar.MONTH);
                                int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                                android.app.DatePickerDialog mDatePicker = new android.app.DatePickerDialog(getActivity(), (datepicker, selectedyear, selectedmonth, selectedday) -> {
                                    // The picker's month is zero-based, so one is added; month
                                    // index 2 and day 7 are written as "-03-07" after the year.
                                    selectedmonth = selectedmonth + 1;
                                    editText.setText(selectedyear + "-" + ((selectedmonth < 10) ? ("0" + selectedmonth) : ("" + selectedmonth)) + "-" + ((selectedday < 10) ? ("0" + selectedday) : ("" + selectedday)));
                                }, mYear, mMonth, mDay);
                                mDatePicker.show();
                            });
                        }
                        // Only a non-empty saved value is copied in.
                        if (userJson.has(key) && !userJson.getString(key).isEmpty())
                            editText.setText(userJson.getString(key));


                        // Editability is applied only when the box has text, so an empty
                        // non-editable field stays open to fill once.
                        if (!editText.getText().toString().isEmpty()) {
                            editText.setEnabled(isEditable);
                        }


                        mInnerContainer.addView(editText);
                    }

                }
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the loop because mPhoneFlag and the phone hint are set inside it.
        if (mPhoneFlag) {

            ccp.registerPhoneNumberTextView(mPhone);
            ccp.setDefaultCountryUsingNameCode("IN");
            // The stored phone has the selected country code removed; with code "+91",
            // "+911234567890" shows as "1234567890".
            mPhone.setText(session.getUserInfoByStringKey("phone").replace(ccp.getSelectedCountryCodeWithPlus(), ""));
            mPhone.setHint(mPhoneHint);
            phoneContainer.setVisibility(View.VISIBLE);
            // The length filter is set after the text is filled.
            if (isTenDigitValidation)
                setEditTextMaxLength();
            if (!mPhone.getText().toString().isEmpty()) {
                mPhone.setEnabled(isPhoneEditable);

            }
            // When the organisation requires phone verification and the user's phone is verified,
            // the box is locked whatever the field config says.
            if (session.getBooleanFromOrgByTag("userMobileVerify") && session.getBooleanFromUserJson("phoneVerified")) {
                mPhone.setEnabled(false);
            }
        } else {
            phoneContainer.setVisibility(View.GONE);
        }

        if (mFirstNameFlag) {
            firstNameEdit.setText(session.getUserInfoByStringKey("fname"));

        }

        email.setText(session.getUseremailWithoutAlias());
        // Save reads name and phone only if their fields exist; a wrong length stops with a toast,
        // an empty phone shows an alert and saves nothing, otherwise the country code is put in
        // front and spaces are removed.
        button.setOnClickListener(v -> {
            if(mFirstNameFlag)
                fName = firstNameEdit.getText().toString();
            if(mPhoneFlag) {
                phone = mPhone.getText().toString();
                if (isTenDigitValidation && phone.length() != 10) {
                    Toast.makeText(getActivity(), getString(R.string.valid_10_digit_phone_number_alert), Toast.LENGTH_SHORT).show();
                    return;
                }

                if(!phone.isEmpty()){
                    saveProfileData(ccp.getSelectedCountryCodeWithPlus() + phone.replaceAll(" ", ""));
                }

                else
                    Utility.alertdialog(getActivity(),getString(R.string.error),getString(R.string.valid_phone_number_alert));
            }else
                saveProfileData("");

            // Runs on every path except the ten-digit failure, which returns early.
            dummyEdit.requestFocus();
            hideSoftKeyboard(getActivity(), v);

        });


        // Posted rather than run at once because zoomIn reads the frames' on-screen bounds and
        // positions, which exist only after layout.
        Handler mHandler = new Handler();
        mHandler.postDelayed(() -> zoomIn(mFrameLayoutOut), 10);

        return rootView;
    }

    /**
     * Remembers which file field started the pick; onActivityResult and uploadPhoto read these
     * fields later.
     */
    private void selectFile(String key, ImageView dynamicFileImage) {
        mTempKey = key;
        tempImageView = dynamicFileImage;
        selectFile(SELECT_FILE);
    }

    /**
     * On API 23 to 32 the picker opens only once storage permission is granted; without it,
     * permission is requested and the picker is not opened, so the user must tap again. Below 23
     * and from 33 on it opens at once. The chosen image returns with prmRequestCode.
     */
    private void selectFile(int prmRequestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!Utility.hasPermissions(getActivity(), PERMISSIONS)) {
                ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, SELECT_FILE);
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), prmRequestCode);
            }
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), prmRequestCode);
        }

    }

    /**
     * Finds the state name in the resource list ignoring case and returns its position, or 0 when
     * none matches.
     */
    private int getStateIndex(String state) {
        String[] states = getResources().getStringArray(R.array.state_list);
        byte i;
        for (i = 0; i < states.length; i++) {

                if (states[i].equalsIgnoreCase(state)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Replaces the phone box's input filters with a single 10-character limit.
     */
    public void setEditTextMaxLength() {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(10);
        mPhone.setFilters(filterArray);
    }

    /**
     * Grows mFrameLayoutIn from the small frame's position and scale to its own, then shows the
     * camera icon. startScale is the height ratio, e.g. a 240 px large frame and an 80 px small
     * one give 80 / 240 ≈ 0.33.
     */
    public void zoomIn(final View view) {
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        mFrameLayoutOut.getGlobalVisibleRect(startBounds);
        mFrameLayoutIn.getGlobalVisibleRect(finalBounds);

        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startWidth = startBounds.height();
        float finalWidth = finalBounds.height();
        startScale = startWidth / finalWidth;

        // The passed view, the small frame, is hidden by alpha; zoomOut sets its alpha back to 1.
        view.setAlpha(0f);
        mLinearLayout.setVisibility(View.INVISIBLE);
        mFrameLayoutIn.setVisibility(View.VISIBLE);
        // A top-left pivot makes the scale grow from the corner while X and Y move that corner
        // from the small frame's left/top to the large frame's own.
        mFrameLayoutIn.setPivotX(0f);
        mFrameLayoutIn.setPivotY(0f);
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(mFrameLayoutIn, View.X, mFrameLayoutOut.getLeft(), mFrameLayoutIn.getLeft()))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn, View.Y, mFrameLayoutOut.getTop(), mFrameLayoutIn.getTop()))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn, View.SCALE_Y, startScale, 1f));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The camera icon appears only after the animation ends, not when it is cancelled.
                mLinearLayout.setVisibility(View.INVISIBLE);
                mCameraIcon.setVisibility(View.VISIBLE);
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
            }
        });
        set.start();
        // Stored so a later zoom can cancel this one.
        mCurrentAnimator = set;
    }


    /**
     * Shrinks mFrameLayoutIn back onto the small frame using the startScale from zoomIn, so zoomIn
     * must have run first.
     */
    public void zoomOut() {

        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        // The camera icon is hidden at once so it cannot be tapped during the shrink.
        mCameraIcon.setVisibility(View.INVISIBLE);
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator
                .ofFloat(mFrameLayoutIn, View.X, mFrameLayoutOut.getLeft()))
                .with(ObjectAnimator
                        .ofFloat(mFrameLayoutIn,
                                View.Y, mFrameLayoutOut.getTop()))
                .with(ObjectAnimator
                        .ofFloat(mFrameLayoutIn,
                                View.SCALE_X, startScale))
                .with(ObjectAnimator
                        .ofFloat(mFrameLayoutIn,
                                View.SCALE_Y, startScale));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a finished zoom-out swaps the fragment: this one is replaced by
                // ProfileFragment in content_frame, ProfileActivity.flag is cleared and the title
                // is reset. A cancelled zoom-out only restores the views.
                mFrameLayoutIn.setVisibility(View.INVISIBLE);
                mLinearLayout.setVisibility(View.VISIBLE);
                mFrameLayoutOut.setAlpha(1.0f);
                zoom_out_flag = true;
                mCurrentAnimator = null;
                Fragment profileFragment = new ProfileFragment();
                FragmentManager manager = getFragmentManager();
                FragmentTransaction ft = manager.beginTransaction();
                ft.replace(R.id.content_frame, profileFragment);
                ft.commit();
                ProfileActivity.flag = false;
                requireActivity().setTitle(getString(R.string.title_activity_profile));
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mFrameLayoutIn.setVisibility(View.INVISIBLE);
                mLinearLayout.setVisibility(View.VISIBLE);
                mFrameLayoutOut.setAlpha(1.0f);
                zoom_out_flag = true;
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;

    }



    /**
     * On RESULT_OK, shows a picked avatar at once, decodes the image to about 120×120, and uploads
     * it as the avatar or as the pending field's file according to the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bm = null;
            String filename = "";
            if (data.getData() != null) {
                // The picked avatar is shown from its URI before the upload, so the frames update
                // even if the upload then fails.
                if(requestCode == SELECT_PICTURE) {
                    mGlideRequests.asBitmap()
                            .load(data.getData())
                            .apply(RequestOptions.circleCropTransform())
                            .error(R.drawable.avatar)
                            .into(zoomOutImage);

                    mGlideRequests.asBitmap()
                            .load(data.getData())
                            .apply(RequestOptions.circleCropTransform())
                            .error(R.drawable.avatar)
                            .into(zoomInImage);
                }
                    Uri uri = data.getData();
                // The DATA column may be missing or null for some providers; then the image is
                // read through the content resolver below.
                String[] filePathColumn = {MediaStore.MediaColumns.DATA};
                // The file path is looked up through the DATA column; a missing column, an empty
                // cursor or a null value leaves the path null.
                Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    String imgDecodableString = columnIndex >= 0 && cursor.moveToFirst()
                            ? cursor.getString(columnIndex) : null;
                    cursor.close();
                    if (imgDecodableString != null && imgDecodableString.length() > 0) {

                        // The name is the text after the last "/", e.g. "/x/y/pic.png" gives
                        // "pic.png".
                        filename = imgDecodableString.substring(imgDecodableString.lastIndexOf("/") + 1);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // First pass reads only the image size so a sample factor for about
                        // 120×120 can be chosen; the second pass decodes the smaller bitmap.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imgDecodableString, options);
                        options.inSampleSize = Utility.calculateInSampleSize(options, 120, 120);
                        options.inJustDecodeBounds = false;
                        bm = BitmapFactory.decodeFile(imgDecodableString, options);

                    }
                }
                // When no bitmap came from a file path, the image is decoded from the URI and its
                // display name used.
                if (bm == null) {
                    bm = Utility.decodeSampledBitmap(getActivity(), uri, 120, 120);
                    filename = Utility.getDisplayName(getActivity(), uri);
                }


                // A field upload also needs a bitmap, a file name and a pending key; if any is
                // missing nothing is uploaded.
                if (requestCode == SELECT_PICTURE) {
                    uploadProfilePic(bm);
                } else if (requestCode == SELECT_FILE && bm != null && ! filename.isEmpty() && mTempKey != null && mTempKey.length() > 0 ) {
                    uploadPhoto(mTempKey, filename, bm);
                }
            }

            // Any pick that gives no bitmap, including a result without data, shows the
            // unsupported-file toast.
            if (bm == null) {
                Toast.makeText(getActivity(), getString(R.string.unsupported_file_alert), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uploads the bitmap as a JPEG at quality 80 to the field's upload endpoint, then stores the
     * server's file name for the field and shows a preview. The background step returns the
     * strings "true" or "false"; any exception or a non-200 status gives "false".
     */
    public void uploadPhoto(final String key, final String filename, final Bitmap bitmap) {
        new AsyncTask<Void, Void, String>() {

            // Written by doInBackground on success and read by onPostExecute, which runs after it.
            String fileName;

            protected void onPreExecute() {
                super.onPreExecute();

                GalridexLogger.error("UpdateprofilePicTask",
                        "Task onPreExecute ");

                // The shared dialog is made only if none exists and is shown only if not already
                // showing.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(
                            getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.updating));

                }
                if (!progressDialog.isShowing())
                    progressDialog.show();

            }

            protected String doInBackground(Void... arg0) {

                String strResponse = "false";
                ServiceResponse resp;

                try {
                    ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOS);
                    byte[] imageData = byteArrayOS.toByteArray();

                    Map<String, String> postParams = new HashMap<String, String>();
                    resp = ApiClient.doPostRequestWithMultiPart("/users/" + key + "/uploadField", postParams, imageData, filename, "image/jpeg");

                    if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        JSONObject jsonObject = new JSONObject(resp.getResponse());
                        fileName = jsonObject.getString("fileName");
                        strResponse = "true";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return strResponse;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The dialog is dismissed and cleared so the next task builds a fresh one.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (!result.equalsIgnoreCase("true")) {
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.error_message), Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // The server's name is kept for saving, while the box shows the local file
                    // name the user picked.
                    mUserFileData.put(key, fileName);
                    EditText editText = (EditText) mInnerContainer.findViewWithTag(key);
                    editText.setText(filename);
                    // Without a preview view nothing more is shown; the name is still recorded.
                    if(tempImageView == null)
                        return;

                    // Same URL rule as the preview in onCreateView: "&" after an existing "?v=",
                    // otherwise "?".
                    String URL;
                    if ( fileName.contains("?v=") ) {
                        URL = fileName + "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                    } else {
                        URL = fileName + "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                    }

                    final String PHOTO_URL = "https://learn.reader.example/readerapi/profile/images/" + URL;

                    mGlideRequests.load(PHOTO_URL)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .override(Target.SIZE_ORIGINAL)
                            .into(tempImageView);
                    tempImageView.setVisibility(View.VISIBLE);
                }

            }

        }.execute(null, null, null);
    }

    /**
     * Runs executeMultipartPost off the main thread behind the shared dialog; on success asks the
     * session to update the picture version, and on failure shows an error toast.
     */
    public void uploadProfilePic(final Bitmap bitmap) {
        new AsyncTask<Void, Void, String>() {


            protected void onPreExecute() {
                super.onPreExecute();

                GalridexLogger.error("UpdateprofilePicTask",
                        "Task onPreExecute ");

                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(
                            getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.updating));

                }
                if (!progressDialog.isShowing())
                    progressDialog.show();

            }

            protected String doInBackground(Void... arg0) {

                return executeMultipartPost(bitmap);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (!result.equalsIgnoreCase("true")) {
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.error_message), Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    session.updateProfilePicVersion();
                }

            }

        }.execute(null, null, null);
    }

    /**
     * Sends the bitmap as a JPEG at quality 80 to the user's picture endpoint. On HTTP 200 it sets
     * HomeScreenActivity.mRefreshProfilePic and returns "true"; any other status or any exception
     * returns "false".
     */
    public String executeMultipartPost(Bitmap bitmap) {

        ServiceResponse resp;
        String strResponse = "false";

        try {
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOS);
            byte[] imageData = byteArrayOS.toByteArray();

            Map<String, String> postParams = new HashMap<String, String>();
            // The server file name uses the current time in milliseconds, e.g.
            // "profile_1700000000000.jpg", as the bytes are JPEG.
            resp = ApiClient.doPostRequestWithMultiPart("/users/" + mApp.getUserId_2() + "/uploadpic", postParams, imageData, String.format("profile_%d.jpg", new Date().getTime()), "image/jpeg");
            if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                HomeScreenActivity.mRefreshProfilePic = true;
                strResponse = "true";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return strResponse;
    }

    /**
     * Builds the profile JSON from the fixed inputs and every dynamic field, stops with an alert
     * listing missing required fields, and otherwise saves it in the background.
     */
    private void saveProfileData(String phoneWithCountryCode) {
        JSONObject jsonData = new JSONObject();
        try {
            // The state is left out while the "*Select State" entry is selected.
            if(!mStatesSpinner.getSelectedItem().toString().equalsIgnoreCase("*Select State"))
                jsonData.put("gstState", mStatesSpinner.getSelectedItem().toString());
            if(mFirstNameFlag) {
                jsonData.put("fname", fName);
            }
            if(mPhoneFlag) {
                jsonData.put("phone", phoneWithCountryCode);
            }

            // Walks the same field list used to build the views, skipping fname and phone, and
            // finds each input by its key tag.
            if (mFlag) {
                JSONArray userProfileFieldsArray = session.getOrgResponseJson().getJSONArray("userProfileFields");
                String errMsg = "";
                for (byte index = 0; index < userProfileFieldsArray.length(); index++) {
                    final JSONObject field = userProfileFieldsArray.getJSONObject(index);
                    boolean isRequired = field.optBoolean("isRequired", false);
                    final String key = field.getString("key");

                    if (key.equalsIgnoreCase("fname")||key.equalsIgnoreCase("phone")) {
                        continue;
                    }
                    View tempView = mInnerContainer.findViewWithTag(field.getString("key"));

                    // File fields are checked first because their tagged view is also an EditText.
                    if (tempView instanceof EditText && field.has("type")
                            && field.getString("type").equalsIgnoreCase("file")) {
                        EditText fileEditText = (EditText) tempView;

                        // A box with text or a seeded key counts as filled; the value sent is the
                        // server name from mUserFileData.
                        if (fileEditText.getText().length() > 0 || mUserFileData.containsKey(key)) {
                            jsonData.put(key, mUserFileData.get(key));
                        } else {
                            if (isRequired) {
                                errMsg += ", " + field.getString("displayName");
                            }
                        }
                    } else if (tempView instanceof EditText) {
                        EditText tempEdit = (EditText) tempView;

                        if (tempEdit.getText().length() > 0) {
                            jsonData.put(key, tempEdit.getText());
                        } else {
                            if (isRequired) {
                                errMsg += ", " + field.getString("displayName");
                            }
                        }
                    } else if (tempView instanceof Spinner) {

                        Spinner tempSpinner = (Spinner) tempView;

                        // A selection equal to displayName counts as no choice, so it is left out
                        // and may be reported as missing.
                        if (tempSpinner.getSelectedItem().toString().equalsIgnoreCase(field.getString("displayName"))) {
                            if (isRequired) {
                                errMsg += ", " + field.getString("displayName");
                            }
                        } else {
                            jsonData.put(key, tempSpinner.getSelectedItem().toString());
                        }
                    } else if (tempView instanceof RadioGroup) {
                        RadioGroup tempRadio = (RadioGroup) tempView;
                        // With nothing checked the group reports no id, findViewById returns null
                        // and the field counts as empty.
                        RadioButton radioButton = (RadioButton) tempRadio.findViewById(tempRadio.getCheckedRadioButtonId());
                        if (radioButton != null) {
                            jsonData.put(key, radioButton.getText().toString());
                        } else {
                            if (isRequired) {
                                errMsg += ", " + field.getString("displayName");
                            }
                        }
                    }
                }

                // Names are gathered as ", City, Age"; substring(1) drops the first comma, giving
                // " City, Age", which goes into the message string, and nothing is sent.
                if (errMsg.length() != 0) {
                    errMsg = errMsg.substring(1);
                    errMsg = getString(R.string.please_enter_post_parameter, errMsg);
                    Utility.alertdialog(getActivity(), getString(R.string.error), errMsg);
                    return;
                }
            }
        } catch (JSONException e) {
            // Any JSON error shows a toast and sends nothing.
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.error_message), Toast.LENGTH_LONG).show();
            return;
        }
        saveProfileInBackground(jsonData.toString());
    }

    /**
     * Posts the JSON as the "userData" parameter to the user's profile endpoint; on HTTP 200 shows
     * a toast and saves the same JSON into the session.
     */
    private void saveProfileInBackground(final String userData) {
        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {
                super.onPreExecute();

                GalridexLogger.error("UserSignUpActivity",
                        "Task onPreExecute ");

                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(
                            getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.saving));

                }
                if (!progressDialog.isShowing())
                    progressDialog.show();

            }

            protected String doInBackground(Void... arg0) {

                // Starts with a placeholder status so a caught failure ends up as "false".
                ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("userData", userData);

                try {
                    resp = ApiClient.doPostRequest("/users/" + mApp.getUserId_2() + "/profile", postParams);

                } catch (IllegalStateException | IOException e) {

                    e.printStackTrace();
                }

                if (resp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    return "true";
                }

                return "false";

            }

            @Override
            protected void onPostExecute(String result) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (result.equals("true")) {
                    Toast toast = Toast.makeText(
                            getActivity(),
                            getString(R.string.profile_updated_msg),
                            Toast.LENGTH_LONG);
                    toast.show();
                    try {
                        // The session is updated only after the server accepts the data, with the
                        // exact string that was sent.
                        session.saveUserDataInPrefs(userData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }
    }
