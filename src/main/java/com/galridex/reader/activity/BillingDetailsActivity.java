/*
 * Runs a checkout screen for the items in the shopping-cart fragment. It adds up their subtotals
 * into a payable amount and shows the user's billing fields: fixed ones plus views built from the
 * organization's field list. The user can also apply a promo code and account credits. When the
 * screen opens, a background task fetches the promo codes and credits that apply; the Next button
 * checks the input and writes it into the user JSON. The Pay button then posts the profile changes
 * and a pre-transaction record before opening the gateway activity, or a post-payment screen when
 * nothing is due. The payable amount, the credit and promo state and one progress dialog are
 * shared between the UI handlers and the background tasks, so what Next collects is what Pay
 * sends.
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
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.PromoCodesEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GSTINValidator;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner AsyncTasks, view holder and adapter read and write this activity's fields directly.
 * Field values are the only link between background work and the UI callbacks, so changing a
 * field's meaning affects several tasks at once.
 */
public class BillingDetailsActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult when the image picker opens. onActivityResult
     * does not compare it: it handles any result that comes back with RESULT_OK.
     */
    private static final int SELECT_PICTURE = 0;
    /**
     * Given focus at start and after each coupon attempt, so no edit box holds focus and the soft
     * keyboard stays closed until the user taps a field.
     */
    View dummy_view;
    private ApplicationLevel mApp;
    private EditText mEmailEditText;
    private EditText mFirstNameEditText;
    private EditText mApplyPromoCode;
    private Button mApplyPromoCodeButton;
    private TextView mPayableAmountText;
    private SessionUtility mPrefs;
    private String mCurrencySymbol = "";
    private TextView mInstructionLabelTextView;
    private boolean isPromoCodeSupported = true;
    private String mPromoCodeId = "";
    private String mPromoCode = "";
    /**
     * Discount amount returned by the redeem call. It is shown in the offer row, sent in the
     * transaction as promoDiscount and passed to the next activity as PROMO_DISCOUNT.
     */
    private Double mOfferDiscount = 0.00;
    DecimalFormat numberFormat;
    private TextView mTotalAmountText;
    private TextView mOfferAmountText;
    private LinearLayout mOfferAmountLayout;
    private LinearLayout mPromocodeLayout;
    private LinearLayout mTotalAmountLayout;
    private TextView mPromoCodeMessageText;
    private EditText mPhoneEditText;
    private String paymentGateway;
    private Toolbar mToolbar;
    /**
     * The amount the user will pay. It starts as the cart sum, is replaced by the server total
     * after a promo is redeemed, and drops or rises by mCreditsValue as credits are toggled. For
     * example, a cart of 500 with 50 in credits applied gives 450.
     */
    private Double mAmount = 0.00;
    /**
     * Cart sum before any promo or credits, copied from mAmount once in onCreate. It is sent as
     * "amount" to the promo and credits endpoints and shown in the total row, so it must not be
     * changed by the discount steps.
     */
    private Double mTotalWoPromoAmount = 0.00;
    private String mOrderId;
    private String mCountryCode;
    /**
     * When true, Next requires exactly ten digits, or "+91" followed by ten digits, once spaces
     * are removed.
     */
    private boolean isTenDigitValidation = false;
    private TextInputLayout mInputLayoutBillingEmail;
    private TextInputLayout mInputLayoutName;
    private TextInputLayout mInputLayoutPhoneNumber;
    private Spinner mStatesSpinner;
    private LinearLayout mGSTLayout;
    private LinearLayout mStateLayout;
    private String mGstState;
    private CheckBox mGSTINCheckbox;
    private EditText mGstinName;
    private EditText mGstinNumber;
    private EditText mGstinAddress;

    /**
     * Source of the cart items, read here in onCreate and again by each background task that
     * builds the items payload.
     */
    private ShoppingCartFragment mCart;

    /**
     * Set when at least one checkout field other than phone got a dynamic view. Next only walks
     * the field list to collect values when this is true.
     */
    private boolean mCustomFieldFlag = false;
    private LinearLayout mInnerContainer;
    /**
     * Stored user JSON, parsed in onCreate and used to prefill the dynamic fields. Next writes the
     * collected values into it and saves the whole object back to preferences.
     */
    private JSONObject userData;
    private GlideRequests mGlideRequests;
    private boolean isPhoneEditable = false;
    /**
     * Holds only the keys gathered on this screen: phone, fname, the custom fields and gstState.
     * The pre-transaction task posts it to the profile endpoint before it creates the transaction.
     */
    private JSONObject UpdatedItemsUserData = new JSONObject();
    private LinearLayout mCreditsContainer;
    private TextView mCreditsValueText;
    private TextView mCreditsLabelText;
    private CheckBox mCreditsCheckBox;
    /**
     * Credit count and its money value from the credits endpoint. Both are overwritten whenever
     * credits are fetched again after a coupon is redeemed.
     */
    private long mCreditsApplicable = 0;
    private double mCreditsValue = 0.0;
    /**
     * True while the credits are subtracted from mAmount. The transaction carries creditsUsed and
     * creditsValue only when this is true and the value is positive.
     */
    private boolean isCreditsUsed = false;
    private TextView mCreditsRemarkText;
    private String mCreditsRemark;
    /**
     * Filled on a background thread by GetApplicableCredits and read by PromoCodesAdapter. The
     * adapter is only built in that task's onPostExecute, after the list is complete.
     */
    private ArrayList<PromoCodesEntity> mPromoCodesList = new ArrayList<>();
    private RecyclerView mPromoCodeRecyclerView;
    private ProgressBar mProgressBar;
    /**
     * Kept so getApplicableCredits can cancel a task still in progress before it starts a new one.
     */
    private GetApplicableCredits mGetApplicableCredits;
    private String mCurrencyCode;
    /**
     * Starting date for the date picker, reset to today each time a date field is tapped.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Maps a file field's key to the file name the server knows. It is seeded from the saved user
     * data in onCreate and replaced after each upload succeeds. Next sends these names, not the
     * label text.
     */
    private HashMap<String, String> mUserFileData = new HashMap<>();
    /**
     * The key and preview image of the file field whose upload button was tapped last. They are
     * kept across the picker activity so the result goes to the right field.
     */
    private String mTempKey;
    private ImageView tempImageView;
    /**
     * One dialog shared by the upload, coupon and pre-transaction tasks. Each task creates it only
     * when it is null, with its own message. Each sets it back to null on dismiss, so the next
     * task builds a dialog with its own text.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout holds a ViewFlipper with the details page and the payment page. The Next and
        // Previous buttons switch between them.
        setContentView(R.layout.activity_billing_details2);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.user_details_label));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }


        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        mGlideRequests = GlideApp.with(this);

        // A non-empty currency symbol from preferences is kept. Otherwise the symbol from the
        // string resource is used.
        if (!(mCurrencySymbol = mPrefs.getCurrencySymbol()).isEmpty())
            mCurrencySymbol = mCurrencySymbol;
        else
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);

        mCurrencyCode = mPrefs.getCurrencyCode();

        // The gateway name is read from a different preference depending on whether this is the
        // course platform. An empty or null name later blocks the Next button.
        if (mPrefs.isCoursePlatform()) {
            paymentGateway = mPrefs.getPaymentGateway();
        } else {
            paymentGateway = mPrefs.getOrganizationInfoByString("paymentGateway");
        }
        isPromoCodeSupported = mPrefs.getBooleanFromOrgByTag("promoCodeSupport");

        dummy_view = findViewById(R.id.dummy_view);
        mEmailEditText = (EditText) findViewById(R.id.billing_email);
        mFirstNameEditText = (EditText) findViewById(R.id.first_name);
        mApplyPromoCode = (EditText) findViewById(R.id.discount_coupon_editText);
        mApplyPromoCodeButton = (Button) findViewById(R.id.apply_discount_coupon_button);
        mTotalAmountText = (TextView) findViewById(R.id.total_amount_text);
        mOfferAmountText = (TextView) findViewById(R.id.offer_amount_text);
        mPayableAmountText = (TextView) findViewById(R.id.total_payable_amount_text);
        mPromoCodeMessageText = (TextView) findViewById(R.id.promo_code_message);
        mInstructionLabelTextView = (TextView) findViewById(R.id.instruction_label);
        mTotalAmountLayout = (LinearLayout) findViewById(R.id.total_amount_layout);
        mOfferAmountLayout = (LinearLayout) findViewById(R.id.offer_amount_layout);
        mPromocodeLayout = (LinearLayout) findViewById(R.id.promocode_layout);
        mPhoneEditText = (EditText) findViewById(R.id.phone_number);
        mGSTLayout = findViewById(R.id.gstin_layout);
        mInnerContainer = findViewById(R.id.inner_container);
        mCreditsContainer = findViewById(R.id.credits_container);
        mCreditsValueText = findViewById(R.id.credits_amount);
        mCreditsLabelText = findViewById(R.id.credits_label);
        mCreditsCheckBox = findViewById(R.id.credits_checkbox);
        mGstinName = findViewById(R.id.gstin_name);
        mGstinNumber = findViewById(R.id.gstin_number);
        mGstinAddress = findViewById(R.id.gstin_address);
        mCreditsRemarkText = findViewById(R.id.credits_remarks);
        mStateLayout = findViewById(R.id.states_list_container);
        mStatesSpinner = findViewById(R.id.state_spinner);
        Button mPaymentButton = (Button) findViewById(R.id.payment_button);
        mGSTINCheckbox = findViewById(R.id.gstin_checkbox);
        mPromoCodeRecyclerView = findViewById(R.id.promo_codes_recycler_view);
        mProgressBar = findViewById(R.id.billing_progress);

        ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        Button next_button = (Button) findViewById(R.id.next_button);
        Button prev_button = (Button) findViewById(R.id.prev_button);

        mInputLayoutBillingEmail = (TextInputLayout) findViewById(R.id.input_layout_billing_email);
        mInputLayoutName = (TextInputLayout) findViewById(R.id.input_layout_first_name);
        mInputLayoutPhoneNumber = (TextInputLayout) findViewById(R.id.input_layout_phone_number);

        // Each watcher checks its own field again after every edit, setting or clearing the error
        // on its TextInputLayout.
        mFirstNameEditText.addTextChangedListener(new MyTextWatcher(mFirstNameEditText));
        mEmailEditText.addTextChangedListener(new MyTextWatcher(mEmailEditText));
        mPhoneEditText.addTextChangedListener(new MyTextWatcher(mPhoneEditText));

        //GST Address
        if (mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport")) {
            mGSTLayout.setVisibility(View.VISIBLE);
            // The checkbox shows or hides the three GSTIN boxes. Next only checks them when the
            // box is ticked.
            mGSTINCheckbox.setOnClickListener(v -> {

                if (((CheckBox) v).isChecked()) {
                    mGstinName.setVisibility(View.VISIBLE);
                    mGstinNumber.setVisibility(View.VISIBLE);
                    mGstinAddress.setVisibility(View.VISIBLE);
                } else {
                    mGstinName.setVisibility(View.GONE);
                    mGstinNumber.setVisibility(View.GONE);
                    mGstinAddress.setVisibility(View.GONE);
                }
            });
        } else {
            mGSTLayout.setVisibility(View.GONE);
        }

        // Each item's subtotal string is parsed as a Double and added up. For example, "199.00"
        // and "300.50" give 499.5. If the cart is empty, a toast is shown and finish() is called,
        // but the rest of onCreate still runs with an amount of 0.
        mCart = ShoppingCartFragment.getInstance();
        if (mCart.getCartItems().size() > 0) {
            for (ShoppingCartOrderEntity orderItem : mCart.getCartItems()) {
                mAmount += Double.parseDouble(orderItem.getSubTotal());
            }
            // Snapshot taken before any promo or credits change mAmount.
            mTotalWoPromoAmount = mAmount;
        } else {
            Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
            finish();
        }

        if (isPromoCodeSupported) {
            mPromocodeLayout.setVisibility(View.VISIBLE);
        } else {
            mPromocodeLayout.setVisibility(View.GONE);
        }
        // The offer and total rows stay hidden until a coupon or credits change the amount.
        mOfferAmountLayout.setVisibility(View.GONE);
        mTotalAmountLayout.setVisibility(View.GONE);

        if (mPrefs.isCoursePlatform()) {
            mInstructionLabelTextView.setText(getResources().getString(R.string.succesful_purchase_remark_courses));
        } else {
            mInstructionLabelTextView.setText(getResources().getString(R.string.succesful_purchase_remark));
        }

        // The pattern "#.00" always shows two decimals and drops a leading zero. For example,
        // 499.5 formats as "499.50" and 0.5 as ".50".
        numberFormat = new DecimalFormat("#.00");
        setPayableAmountText();

        dummy_view.requestFocus();

        // Email is prefilled and made non-focusable, so the user cannot edit it on this screen.
        mEmailEditText.setText(mPrefs.getUseremailWithoutAlias());
        mEmailEditText.setFocusable(false);

        String phone = mPrefs.getUserInfoByStringKey("phone");
        mPhoneEditText.setText(phone);

        // Ten-digit phone checking is turned on only when the package-name resource contains a
        // fixed substring.
        if (getResources().getString(R.string.packageName).contains("vidyalankar")) {
            isTenDigitValidation = true;
        }

        // The phone box is locked when the organization requires mobile verification and the
        // user's phone is already verified.
        if(mPrefs.getBooleanFromOrgByTag("userMobileVerify") && mPrefs.getBooleanFromUserJson("phoneVerified")) {
            mPhoneEditText.setEnabled(false);
        }


        mFirstNameEditText.setText(mPrefs.getUserInfoByStringKey("fname"));

        TextView msgOnCheckout = findViewById(R.id.checkout_message);
        String message = mPrefs.getOrganizationInfoByString("msgOnCheckout");
        // An empty checkout message leaves the text view with its layout default.
        if(!message.isEmpty()) {
            msgOnCheckout.setText(message);
        }

        // Any JSONException in this block skips the rest of the dynamic field build and the state
        // spinner setup. The screen then shows only the fixed fields.
        try {
            String userJsonStr = mPrefs.getUser();
            userData = new JSONObject(userJsonStr);
            JSONObject orgJsonResponse = mPrefs.getOrgResponseJson();

            // For this one gateway, four text fields (address, city, post code, country), all
            // marked as checkout fields, are added to the organization JSON. The loop below then
            // builds views for them like any other field.
            if(paymentGateway.equalsIgnoreCase("SslCommerz")) {
                JSONObject addressJson = new JSONObject("{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Address\",\"key\":\"address\",\"type\":\"text\"}");
                JSONObject cityJson = new JSONObject("{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"City\",\"key\":\"city\",\"type\":\"text\"}");
                JSONObject postalCodeJson = new JSONObject("{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Post Code\",\"key\":\"zipCode\",\"type\":\"text\"}");
                JSONObject countryJson = new JSONObject("{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Country\",\"key\":\"country\",\"type\":\"text\"}");

                // The fields are appended if the array already exists. Otherwise a new array
                // holding just these four is stored under the key.
                if(orgJsonResponse.has("userProfileFields")) {
                    JSONArray arr = orgJsonResponse.getJSONArray("userProfileFields");
                    arr.put(addressJson);
                    arr.put(cityJson);
                    arr.put(postalCodeJson);
                    arr.put(countryJson);
                } else {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(addressJson);
                    jsonArray.put(cityJson);
                    jsonArray.put(postalCodeJson);
                    jsonArray.put(countryJson);
                    orgJsonResponse.put("userProfileFields", jsonArray);
                }

            }

            if (orgJsonResponse.has("userProfileFields")) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray userProfileFieldsArray = orgJsonResponse.getJSONArray("userProfileFields");

                // The width comes from an integer resource converted from dip, and the height is
                // 40dp. This one params object is shared by every spinner and text box; setMargins
                // takes pixels, so the 25 top margin is not scaled.
                int width = Utility.dipToPixels(this, getResources().getInteger(R.integer.login_screen_editbox_width));
                int height = Utility.dipToPixels(this, 40);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                params.setMargins(0, 25, 0, 0);

                for (int i = 0; i < userProfileFieldsArray.length(); i++) {
                    JSONObject field = userProfileFieldsArray.getJSONObject(i);

                    // Fields not marked isPartOfCheckout get no view. Next skips them with the
                    // same test, so both loops stay in step.
                    if (!field.optBoolean("isPartOfCheckout", false))
                        continue;

                    String key = field.getString("key");
                    boolean editable = field.optBoolean("isEditable", true);
                    // No view is built for phone, since the fixed phone box is used. A phone field
                    // marked not editable only locks that box, and only when it already holds a
                    // number.
                    if(key.equalsIgnoreCase("phone")) {

                        if(!editable) {
                            if(!mPhoneEditText.getText().toString().isEmpty()) {
                                mPhoneEditText.setEnabled(false);
                            }
                        }

                        continue;
                    }

                    mCustomFieldFlag = true;

                    // A "list" field becomes a spinner tagged with its key. Next finds it again
                    // with findViewWithTag.
                    if (field.has("type") && field.getString("type").equalsIgnoreCase("list")) {
                        LinearLayout spinnerContainer = (LinearLayout) layoutInflater.inflate(R.layout.dynamic_spinner, null);
                        spinnerContainer.setLayoutParams(params);
                        Spinner spinner = spinnerContainer.findViewById(R.id.list_spinner);
                        spinner.setTag(key);
                        List<String> stringList = Utility.getSpinnerData(field.getString("displayName"), field.getJSONArray("listValues"));

                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                                android.R.layout.simple_spinner_item, stringList);

                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        spinner.setAdapter(dataAdapter);
                        // A saved value is preselected by its index in the built list. The
                        // editable lock is only applied when the user already has a value, so an
                        // empty field can always be chosen.
                        if (userData.has(key)) {
                            spinner.setSelection(Utility.geIndexOfItemInList(userData.getString(key), stringList));
                            spinner.setEnabled(editable);
                        }
                        mInnerContainer.addView(spinnerContainer);
                    } else if (field.has("type") && field.getString("type").equalsIgnoreCase("radio")) {
                        // A "radio" field gets a labelled RadioGroup tagged with its key, with
                        // wrap-content height and top and bottom margins.
                        LinearLayout radioButtonContainer = (LinearLayout) layoutInflater.inflate(R.layout.dynamic_radio_button_container, null);

                        int width2 = Utility.dipToPixels(this, getResources().getInteger(R.integer.login_screen_editbox_width));
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(width2, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params2.setMargins(0, 25, 0, 20);
                        radioButtonContainer.setLayoutParams(params2);
                        TextView label = radioButtonContainer.findViewById(R.id.radio_button_label);
                        label.setText(field.getString("displayName"));

                        RadioGroup radioGroup = radioButtonContainer.findViewById(R.id.radio_group);
                        radioGroup.setTag(key);
                        boolean userHasField = userData.has(key);
                        JSONArray jsonArray = field.getJSONArray("listValues");
                        // One RadioButton is added per list value, each with a generated id. That
                        // id lets the group keep one choice and return it from
                        // getCheckedRadioButtonId. The button matching the saved value, ignoring
                        // case, starts checked.
                        for(byte j = 0; j < jsonArray.length(); j++) {
                            RadioButton button = new RadioButton(this);
                            button.setId(View.generateViewId());
                            button.setText(jsonArray.getString(j));
                            if (userHasField && jsonArray.getString(j).equalsIgnoreCase(userData.getString(key))) {
                                button.setChecked(true);
                            }
                            radioGroup.addView(button);
                        }

                        if(userHasField) {
                            radioGroup.setEnabled(editable);
                        }

                        mInnerContainer.addView(radioButtonContainer);

                    } else if (field.has("type") && field.getString("type").equalsIgnoreCase("file")) {

                        boolean key_present = userData.has(key);

                        // A saved file marked not editable gets no view at all. Next then finds no
                        // view for that key and leaves the saved value as it is.
                        if(key_present && !editable) {
                            continue;
                        }

                        LinearLayout fileUpload = (LinearLayout) layoutInflater.inflate(R.layout.dynamic_file_upload_container, null);
                        int width2 = Utility.dipToPixels(this, getResources().getInteger(R.integer.login_screen_editbox_width));
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(width2, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params2.setMargins(0, 25, 0, 20);
                        fileUpload.setLayoutParams(params2);
                        ImageView fileImageView = fileUpload.findViewById(R.id.img_file);
                        EditText uploadEdittext = fileUpload.findViewById(R.id.upload_button_label);
                        Button uploadButton = fileUpload.findViewById(R.id.dynamic_upload_button);
                        uploadEdittext.setHint(field.getString("displayName"));
                        // The label box is tagged with the key. Next checks its text, and the
                        // upload task writes the picked file's name into it after a successful
                        // upload.
                        uploadEdittext.setTag(key);

                        // The saved file name is recorded in mUserFileData so Next accepts the
                        // field without a new upload. The preview URL adds the session, user and
                        // org parameters, joined with "&" when the name already has a "?v=" query
                        // and with "?" otherwise. For example, "a.jpg?v=3" becomes
                        // "a.jpg?v=3&authToken=…" and "a.jpg" becomes "a.jpg?authToken=…".
                        if (key_present) {

                            String fName = userData.getString(key);
                            mUserFileData.put(key, fName);
                            String endPoint;
                            if (fName.contains("?v=")) {
                                endPoint = fName + "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                            } else {
                                endPoint = fName + "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                            }

                            String url = "https://learn.courses.example/readerapi/profile/images/" + endPoint;
                            // Glide loads the preview at its original size with a cross-fade into
                            // this field's own image view.
                            mGlideRequests.load(url).transition(DrawableTransitionOptions.withCrossFade()).override(Target.SIZE_ORIGINAL).into(fileImageView);
                            fileImageView.setVisibility(View.VISIBLE);

                        } else {
                            fileImageView.setVisibility(View.GONE);
                        }
                        // The key and image view are captured so the picker result updates this
                        // field and not another one.
                        uploadButton.setOnClickListener(v -> selectFile(key, fileImageView));
                        mInnerContainer.addView(fileUpload);
                    } else {

                        // Any other type, including "number" and "date", becomes a plain EditText
                        // tagged with the key.
                        EditText editText = (EditText) layoutInflater.inflate(R.layout.dynamic_edit_text, null);
                        editText.setLayoutParams(params);
                        editText.setTag(key);

                        // A field without "type" is treated as plain text.
                        if (field.optString("type").equalsIgnoreCase("number")) {
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        } else {
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                        // An empty or missing saved value shows the display name as a hint.
                        // Otherwise the saved value is filled in.
                        if (!userData.has(key) || userData.getString(key).isEmpty()) {
                            editText.setHint(field.getString("displayName"));
                        } else {
                            editText.setText(userData.getString(key));
                        }

                        // Date boxes are not focusable, so no keyboard opens; a tap opens a
                        // DatePicker set to today. The chosen date is written as year-month-day
                        // with zero padding, adding 1 to the zero-based month. For example,
                        // monthOfYear 2 and dayOfMonth 5 become "03" and "05".
                        if (field.optString("type").equalsIgnoreCase("date")) {

                            editText.setFocusable(false);
                            editText.setOnClickListener(view -> {
                                Calendar calendar = Calendar.getInstance();
                                mYear = calendar.get(Calendar.YEAR);
                                mMonth = calendar.get(Calendar.MONTH);
                                mDay = calendar.get(Calendar.DAY_OF_MONTH);
                                DatePickerDialog datePickerDialog = new DatePickerDialog(BillingDetailsActivity.this,
                                        (view1, year, monthOfYear, dayOfMonth) -> editText.setText(year + "-" + ((monthOfYear + 1 < 10) ? ("0" + (monthOfYear + 1)) : ("" + (monthOfYear + 1))) + "-" + ((dayOfMonth < 10) ? ("0" + dayOfMonth) : ("" + dayOfMonth))), mYear, mMonth, mDay);
                                datePickerDialog.show();
                            });
                        }

                        // Only boxes that already hold text are locked when not editable, so a
                        // required field that is still empty can be filled in.
                        if(!editText.getText().toString().isEmpty()) {
                            editText.setEnabled(editable);
                        }
                        mInnerContainer.addView(editText);
                    }
                }

            }

            // For INR a state must be picked. The spinner starts on the saved gstState, or on
            // index 0 when that state is not in the list.
            if (mCurrencyCode.equals("INR")) {
                mStateLayout.setVisibility(View.VISIBLE);
                if (userData.has("gstState")) {
                    mStatesSpinner.setSelection(getStateIndex(userData.getString("gstState")));
                }
            } else {
                mStateLayout.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Get Country Code
        if (mPrefs.isCountryCodeRequired()) {
            // mCountryCode stays null unless a country code is required. While null, countryCode
            // is left out of the credits request and the transaction, and the CcAvenue extra is
            // skipped.
            mCountryCode = mPrefs.getCountryCode();
        }

        //Get Credits Used
        getApplicableCredits();
        // Ticking subtracts the credit value from mAmount and unticking adds it back. For example,
        // 450 with 50 credits goes back to 500 when unticked. Both paths refresh the payable text.
        mCreditsCheckBox.setOnClickListener(v -> {
            if (((CheckBox) v).isChecked()) {
                mAmount -= mCreditsValue;
                isCreditsUsed = true;
            } else {
                mAmount += mCreditsValue;
                isCreditsUsed = false;
            }
            setPayableAmountText();
        });


        // Spaces are removed from the typed code, so "SAVE 10" is sent as "SAVE10". An empty code
        // or no connection shows a toast. Otherwise the keyboard is hidden before the redeem
        // request starts.
        mApplyPromoCodeButton.setOnClickListener(arg0 -> {
            mPromoCode = mApplyPromoCode.getText().toString().replaceAll(" ", "");
            if (mPromoCode.length() > 0) {
                if (Utility.isInternetConnected(BillingDetailsActivity.this)) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    applyCoupon();
                } else {
                    Toast.makeText(BillingDetailsActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(BillingDetailsActivity.this, getString(R.string.enter_coupon_code), Toast.LENGTH_LONG).show();
            }

        });

        // Goes back to the details page, with the title reset and a slide animation in the
        // opposite direction.
        prev_button.setOnClickListener(view -> {
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(getString(R.string.user_details_label));
            viewFlipper.setInAnimation(BillingDetailsActivity.this, android.R.anim.slide_in_left);
            viewFlipper.setOutAnimation(BillingDetailsActivity.this, android.R.anim.slide_out_right);
            viewFlipper.showPrevious();
        });

        // Checks run in this order: gateway configured, name, the ten-digit rule, email, phone,
        // custom fields, state, then GST. Each failure focuses the field or shows a message and
        // returns, so the page only changes when every check passes.
        next_button.setOnClickListener(v -> {
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(getString(R.string.payment_details_label));
            if (paymentGateway != null && !paymentGateway.isEmpty()) {

                // An empty name only moves focus. The error text comes from the name watcher once
                // the user edits the field.
                if (mFirstNameEditText.getText().toString().isEmpty()) {
                    requestFocus(mFirstNameEditText);
                    return;
                }

                String email = mEmailEditText.getText().toString();
                String phoneNumber = mPhoneEditText.getText().toString();
                String phoneTempString = (phoneNumber.replaceAll(" ", ""));

                // Spaces are removed before the length test. "+91" plus ten digits is 13
                // characters and passes; a bare ten-digit number passes; seven digits fails either
                // way.
                if (isTenDigitValidation && ((phoneTempString.startsWith("+91") && phoneTempString.length() != 13) || (!phoneTempString.startsWith("+91") && phoneTempString.length() != 10))) {
                    mInputLayoutPhoneNumber.setError(getString(R.string.valid_10_digit_phone_number_alert));
                    requestFocus(mPhoneEditText);
                    return;
                }

                if (!Utility.isValidEmail(email)) {
                    mInputLayoutBillingEmail.setError(getString(R.string.valid_email_id_alert));
                    requestFocus(mEmailEditText);
                    return;
                }

                if (phoneTempString.isEmpty()) {
                    mInputLayoutPhoneNumber.setError(getString(R.string.valid_phone_number_alert));
                    requestFocus(mPhoneEditText);
                    return;
                }

                // Phone and name go into both the full user JSON that is saved locally and the
                // changed-keys JSON that is posted to the server.
                try {
                    userData.put("phone", mPhoneEditText.getText().toString());
                    userData.put("fname", mFirstNameEditText.getText().toString());

                    UpdatedItemsUserData.put("phone", mPhoneEditText.getText().toString());
                    UpdatedItemsUserData.put("fname", mFirstNameEditText.getText().toString());

                    if (mCustomFieldFlag) {

                        LinearLayout fields = mInnerContainer;

                        String invalidFieldName = "";

                        // The field list is read again and filtered the same way as when the views
                        // were built: non-checkout fields and phone are skipped. Each remaining
                        // key is matched to its view by tag.
                        JSONObject orgJsonResponse = mPrefs.getOrgResponseJson();
                        JSONArray array = orgJsonResponse.getJSONArray("userProfileFields");
                        for (byte i = 0; i < array.length(); i++) {

                            JSONObject json = array.getJSONObject(i);
                            String key = json.getString("key");

                            boolean isRequired = json.optBoolean("isRequired", false);

                            if (!json.optBoolean("isPartOfCheckout", false) || key.equalsIgnoreCase("phone"))
                                continue;

                            Object value = fields.findViewWithTag(key);

                            // A file field counts as filled when its label has text or a server
                            // file name is already recorded. The value stored is the name from
                            // mUserFileData, not the label's local file name.
                            if(value instanceof EditText && json.has("type") && json.getString("type").equalsIgnoreCase("file")) {

                                if(((EditText) value).getText().length() <= 0 && !mUserFileData.containsKey(key)) {
                                    if(isRequired) {
                                        invalidFieldName += ", " + json.getString("displayName");
                                    }
                                } else {
                                    userData.put(key, mUserFileData.get(key));
                                    UpdatedItemsUserData.put(key, mUserFileData.get(key));
                                }

                            } else if (value instanceof EditText) {
                                EditText editText = (EditText) value;
                                if(editText.getText().length()>0) {
                                    userData.put(key, editText.getText());
                                    UpdatedItemsUserData.put(key, editText.getText());
                                } else {
                                    if(isRequired) {
                                        invalidFieldName += ", " + json.getString("displayName");
                                    }
                                }
                            } else if (value instanceof Spinner) {
                                Spinner spinner = (Spinner) value;
                                // Utility.getSpinnerData is given displayName, and a selection
                                // equal to displayName counts as no choice.
                                if (spinner.getSelectedItem().toString().equalsIgnoreCase(json.getString("displayName"))) {
                                    if (isRequired) {
                                        invalidFieldName += ", " + json.getString("displayName");
                                    }
                                } else {
                                    userData.put(key, spinner.getSelectedItem().toString());
                                    UpdatedItemsUserData.put(key, spinner.getSelectedItem().toString());
                                }
                            } else if (value instanceof RadioGroup) {
                                RadioGroup radioGroup = (RadioGroup) value;
                                // With nothing checked, the id is -1, findViewById returns null,
                                // and the field counts as empty.
                                int radioButtonID = radioGroup.getCheckedRadioButtonId();
                                RadioButton radioButton = radioGroup.findViewById(radioButtonID);

                                if(radioButton!=null) {
                                    userData.put(key, radioButton.getText().toString());
                                    UpdatedItemsUserData.put(key, radioButton.getText().toString());
                                } else {
                                    if(isRequired) {
                                        invalidFieldName += ", " + json.getString("displayName");
                                    }
                                }
                            }
                        }

                        // The names are gathered as ", A, B", and substring(1) drops the first
                        // comma, leaving " A, B" for the message.
                        if (invalidFieldName.length() != 0) {
                            String errorMessage = getString(R.string.please_enter_post_parameter, invalidFieldName.substring(1));
                            Utility.alertdialog(BillingDetailsActivity.this, getString(R.string.error), errorMessage);
                            return;
                        }

                    }

                    if (mCurrencyCode.equals("INR")) {
                        // The placeholder entry "*Select State" counts as no state. Any other
                        // entry is stored as gstState and sent later as placeOfSupply.
                        if (mStatesSpinner.getSelectedItem().toString().equalsIgnoreCase("*Select State")) {
                            Utility.alertdialog(BillingDetailsActivity.this, getString(R.string.error), getString(R.string.valid_state_alert));
                            return;
                        }

                        mGstState = mStatesSpinner.getSelectedItem().toString();
                        userData.put("gstState", mGstState);
                        UpdatedItemsUserData.put("gstState", mGstState);
                    }
                    // The user JSON is saved before the GST checks below, so the details are kept
                    // even when a GST check then stops the page change.
                    mPrefs.saveUserInPrefs(userData.toString());
                } catch (JSONException e) {
                }

                // With the GSTIN box ticked, number, company name and address must each be
                // non-empty, and the number must also pass GSTINValidator.
                if (mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport")) {
                    if (mGSTINCheckbox.isChecked()) {
                        if (mGstinNumber.getText().toString().isEmpty()) {
                            Toast.makeText(this, getString(R.string.valid_gstin_alert), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (mGstinName.getText().toString().isEmpty()) {
                            Toast.makeText(this, getString(R.string.valid_company_name_alert), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (mGstinAddress.getText().toString().isEmpty()) {
                            Toast.makeText(this, getString(R.string.valid_company_address_alert), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (!GSTINValidator.validGSTIN(mGstinNumber.getText().toString())) {
                            Toast.makeText(this, getString(R.string.valid_gstin_alert), Toast.LENGTH_SHORT).show();
                            return;
                        }

                    }
                }

                // The forward animation and page change happen only after every check above has
                // passed.
                viewFlipper.setInAnimation(BillingDetailsActivity.this, R.anim.slide_in_right);
                viewFlipper.setOutAnimation(BillingDetailsActivity.this, R.anim.slide_out_left);
                viewFlipper.showNext();


            } else {
                Utility.alertdialog(BillingDetailsActivity.this, getString(R.string.error), getString(R.string.no_payment_gateway_alert));
            }

        });
        // A new order id is made on every tap, so each attempt sends its own pre-transaction
        // record.
        mPaymentButton.setOnClickListener(v -> {
            mOrderId = Utility.createOrderID();
            new SavePreTransactionDetailOnServer().execute();

        });

        // Logs a level-start analytics event each time the screen is created.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Billing Detail Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    /**
     * The field is remembered before the permission request or picker leaves this activity,
     * because the result comes back through onActivityResult without any field reference.
     */
    private void selectFile(String key, ImageView fileImageView) {
        mTempKey = key;
        tempImageView = fileImageView;
        // From API 23 to 32 the storage permission is requested first; after a grant, the user
        // must tap upload again since no result handler reopens the picker.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 33) {
            String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!Utility.hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
            } else {
                Intent intent = new Intent();
                // The picker asks for any image, wrapped in a chooser so the user can pick the app
                // that supplies it.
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
        // Any result with RESULT_OK is handled, whatever the request code. The file path comes
        // from the media DATA column; when no bitmap can be read from that path, the URI itself is
        // decoded and its display name is used. A result with no URI, or one where no bitmap could
        // be decoded, ends in the unsupported-file toast.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            String fName = "";
            if (data.getData() != null) {
                Uri tempuri = data.getData();
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(tempuri, proj, null, null, null);
                if (cursor != null) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // The column index is -1 when the provider lacks the DATA column, and an empty
                    // cursor fails moveToFirst. Either case leaves the path null and goes to the
                    // URI fallback.
                    String filePath = column_index >= 0 && cursor.moveToFirst()
                            ? cursor.getString(column_index) : null;
                    cursor.close();
                    if (null != filePath && filePath.length() > 0) {
                        // Only the text after the last slash is kept, so "/storage/pics/img.png"
                        // gives "img.png".
                        fName = filePath.substring(filePath.lastIndexOf("/") + 1);

                        // Two passes: the first reads only the image size, and that size picks a
                        // sample factor aimed at 120×120, which the second pass uses to decode a
                        // smaller bitmap.
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, o);
                        o.inSampleSize = Utility.calculateInSampleSize(o, 120, 120);
                        o.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(filePath, o);
                    }
                }
                if (bitmap == null) {
                    bitmap = Utility.decodeSampledBitmap(this, tempuri, 120, 120);
                    fName = Utility.getDisplayName(this, tempuri);
                }
                // An upload starts only with a decoded bitmap, a non-empty file name and a
                // remembered field key.
                if (!(null == bitmap) && !fName.isEmpty() && mTempKey != null && mTempKey.length() > 0) {
                    uploadPhoto(mTempKey, fName, bitmap);
                }

            }

            if (bitmap == null) {
                Toast.makeText(this, getString(R.string.unsupported_file_alert), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * The bitmap is compressed to JPEG at quality 80 and posted as multipart to the key's upload
     * endpoint. A 200 response gives the server file name, which replaces the field's entry in
     * mUserFileData. The label then shows the local name and the preview reloads from the server.
     */
    public void uploadPhoto(final String key, final String fName, final Bitmap bitmap) {

        AsyncTask<Void, Void, String> async = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                GalridexLogger.error("UpdateprofilePicTask", "Task onPreExecute ");

                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BillingDetailsActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.updating));
                }

                if (!progressDialog.isShowing())
                    progressDialog.show();

            }

            // Set on the background thread and read in onPostExecute, which runs after
            // doInBackground returns.
            private String fileName;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                    byte[] data = byteArrayOutputStream.toByteArray();
                    ServiceResponse response;
                    response = ApiClient.doPostRequestWithMultiPart("/users/" + key + "/uploadField", new HashMap<>(), data, fName, "image/jpeg");

                    if (response.getStatusCode() == 200) {
                        final JSONObject fileObj = new JSONObject(response.getResponse());
                        fileName = fileObj.getString("fileName");
                        return "true";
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

                // The shared dialog is dismissed and set to null so the next task creates one with
                // its own message.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (result.equalsIgnoreCase("true")) {
                    mUserFileData.put(key, fileName);
                    // The label box is found by the key it was tagged with in onCreate.
                    EditText tempEditText = mInnerContainer.findViewWithTag(key);
                    tempEditText.setText(fName);
                    String endpoint;
                    if (tempImageView == null) {
                        return;
                    }
                    if (fileName.contains("?v=")) {
                        endpoint = fileName + "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                    } else {
                        endpoint = fileName + "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                    }

                    String url = "https://learn.courses.example/readerapi/profile/images/" + endpoint;
                    mGlideRequests.load(url).transition(DrawableTransitionOptions.withCrossFade()).override(Target.SIZE_ORIGINAL).into(tempImageView);
                    tempImageView.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(BillingDetailsActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG).show();

                }

            }

        };
        async.execute(null, null, null);
    }

    /**
     * Amounts of zero or less show as the symbol plus "0". Positive amounts use the two-decimal
     * pattern, so 450 shows "450.00" after the symbol.
     */
    private void setPayableAmountText() {
        if (mAmount > 0)
            mPayableAmountText.setText(mCurrencySymbol + numberFormat.format(mAmount));
        else
            mPayableAmountText.setText(mCurrencySymbol + "0");
    }

    /**
     * Searches the state_list array ignoring case and returns index 0 when the name is not found.
     */
    private int getStateIndex(String state) {
        String[] stringArray = getResources().getStringArray(R.array.state_list);
        int index = 0;
        for (byte i = 0; i < stringArray.length; i++) {
            if (stringArray[i].equalsIgnoreCase(state)) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed on pause but the reference is kept. A task finishing later
        // checks isShowing before dismissing it again.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Drops the dialog reference as the activity is destroyed, so a late task finds nothing to
        // dismiss.
        progressDialog = null;
        super.onDestroy();
    }

    /**
     * Any earlier run is cancelled first. The new one runs on the thread-pool executor, so it does
     * not wait behind the coupon, upload or pre-transaction tasks started with execute().
     */
    private void getApplicableCredits() {
        if (mGetApplicableCredits != null) {
            mGetApplicableCredits.cancel(true);
        }
        mGetApplicableCredits = new GetApplicableCredits();
        mGetApplicableCredits.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds an items payload from the cart, then requests the applicable promo codes and credits
     * for the pre-promo total. Package items are expanded with their courses, or with books and
     * assessments, from extra requests. Any failed expansion returns "false" before either lookup,
     * so no promo list or credits appear.
     */
    private class GetApplicableCredits extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> mapParams = new HashMap<>();
            JSONArray items = new JSONArray();
            try {
                for (ShoppingCartOrderEntity entity : ShoppingCartFragment.getInstance().getCartItems()) {
                    if (entity.getItemJsonObject() != null && entity.getItemJsonObject().length() > 0) {
                        if (entity.getItemType().contains("package")) {
                            if (mPrefs.hasCourseSupport()) {
                                response = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/courses", mapParams);
                                // A response counts as good only with status 200 and a body that
                                // is neither of the two session-error texts.
                                if (response.getStatusCode() == 200 && !response.getResponse().equals("Session time out") && !response.getResponse().toString().equals("Auth token do not match")) {
                                    JSONObject jsonObjectPublicationDeps = new JSONObject(response.getResponse());
                                    JSONArray courseList = jsonObjectPublicationDeps.getJSONArray("data");
                                    JSONObject selfJSONObject = new JSONObject(entity.getItemJsonObject());
                                    selfJSONObject.put("courses", courseList);

                                    items.put(selfJSONObject);
                                } else {
                                    return "false";
                                }

                            } else {
                                response = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/books", mapParams);
                                if (response.getStatusCode() == 200 && !response.getResponse().equals("Session time out") && !response.getResponse().toString().equals("Auth token do not match")) {
                                    JSONObject jsonObjectPublicationDeps = new JSONObject(response.getResponse());
                                    JSONArray pubList = jsonObjectPublicationDeps.getJSONArray("data");
                                    JSONObject selfJSONObject = new JSONObject(entity.getItemJsonObject());
                                    selfJSONObject.put("books", pubList);

                                    response = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/assessments", mapParams);
                                    if (response.getStatusCode() == 200) {
                                        JSONObject jsonObjectPubDeps = new JSONObject(response.getResponse());
                                        JSONArray assessmentList = jsonObjectPubDeps.getJSONArray("data");
                                        selfJSONObject.put("assessments", assessmentList);

                                        items.put(selfJSONObject);
                                    } else {
                                        return "false";
                                    }
                                } else {
                                    return "false";
                                }
                            }

                        } else {
                            items.put(new JSONObject(entity.getItemJsonObject()));
                        }
                    } else {
                        // A cart item with no item JSON stops the task, so promo codes and credits
                        // are not looked up for this cart.
                        return "false";
                    }
                }
            } catch (Exception e) {
            }

            // Both lookups get the same parameters: pre-promo amount, currency code, the country
            // code when set, and the items array as a JSON string.
            mapParams.put("amount", mTotalWoPromoAmount.toString());
            mapParams.put("currencyCode", mCurrencyCode);
            if (mCountryCode != null) {
                mapParams.put("countryCode", mCountryCode);
            }
            mapParams.put("items", items.toString());

            try {
                response = ApiClient.doGetRequest("promocodes/applicable/get", mapParams);

                if (response.getStatusCode() == 200) {

                    JSONArray jsonArray = new JSONArray(response.getResponse());
                    for (byte i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        PromoCodesEntity entity = new PromoCodesEntity();
                        entity.setId(jsonObject.getString("_id"));
                        entity.setCode(jsonObject.getString("code"));
                        entity.setDescription(jsonObject.optString("description", ""));
                        mPromoCodesList.add(entity);
                    }
                }

                // The credits request reuses the parameters and replaces response. The task's
                // result therefore reflects the credits call only, and the promo list is filled
                // either way.
                response = ApiClient.doGetRequest("transactions/credits/applicable/get", mapParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponse());
                    mCreditsApplicable = jsonObject.getLong("creditsApplicable");
                    mCreditsValue = jsonObject.getDouble("creditsValue");
                    // The remark shown with credits uses monetaryValue, or "1" when the server
                    // leaves it out.
                    mCreditsRemark = jsonObject.optString("monetaryValue", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
                return "true";
            } else {
                return "false";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);

            // The promo list is shown whenever codes were found, even if the credits lookup
            // failed. An empty list hides both the list and its prompt.
            if (mPromoCodesList.size() > 0) {
                PromoCodesAdapter promoCodesAdapter = new PromoCodesAdapter();
                mPromoCodeRecyclerView.setLayoutManager(new LinearLayoutManager(BillingDetailsActivity.this, LinearLayoutManager.VERTICAL, false));
                mPromoCodeRecyclerView.setAdapter(promoCodesAdapter);
                mPromoCodeRecyclerView.setVisibility(View.VISIBLE);
                mPromoCodeMessageText.setText("Select A Promo Code");
                mPromoCodeMessageText.setVisibility(View.VISIBLE);
            } else {
                mPromoCodeRecyclerView.setVisibility(View.GONE);
                mPromoCodeMessageText.setText("");
                mPromoCodeMessageText.setVisibility(View.GONE);
            }


            // Positive credits are applied at once and the box starts ticked. For example, a total
            // of 500 with 50 in credits shows 500 in the total row and 450 as payable.
            if (result.equals("true")) {
                if (mCreditsValue > 0) {
                    isCreditsUsed = true;
                    mAmount -= mCreditsValue;
                    mCreditsValueText.setText(mCurrencySymbol + mCreditsValue);
                    mCreditsCheckBox.setChecked(true);
                    mCreditsLabelText.setText(getString(R.string.credits_applicable, mCreditsApplicable));
                    mCreditsContainer.setVisibility(View.VISIBLE);
                    mCreditsRemarkText.setText(getResources().getString(R.string.credit_remark, mCurrencySymbol, mCreditsRemark));
                    mCreditsRemarkText.setVisibility(View.VISIBLE);
                    mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
                    setPayableAmountText();
                    mTotalAmountLayout.setVisibility(View.VISIBLE);
                } else {
                    isCreditsUsed = false;
                    mCreditsContainer.setVisibility(View.GONE);
                    mCreditsRemarkText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Redeems mPromoCode against the cart. On success, the server's total replaces mAmount, and
     * credits are fetched again for that new total. The UI then shows the discount and any
     * credits; on failure, the server's error text or a generic message appears in a toast.
     */
    private void applyCoupon() {

        AsyncTask<Void, Void, String> mMyPromoAsyncTask = new AsyncTask<Void, Void, String>() {
            // Result text shown by onPostExecute. It stays empty if an exception skips the steps
            // that would set it.
            String res = "";
            boolean isCoupanSuccessFull = false;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BillingDetailsActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.applying_coupon));
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {

                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> mapParams = new HashMap<>();
                try {
                    JSONArray items = new JSONArray();
                    for (ShoppingCartOrderEntity entity : mCart.getCartItems()) {
                        // Only the item type "packages" is expanded here, and only with books and
                        // assessments. Every other type is sent with its own item JSON.
                        if (entity.getItemType().equals("packages")) {
                            response = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/books", mapParams);
                            if (response.getStatusCode() == 200 && !response.getResponse().toString().equals("Session time out") && !response.getResponse().toString().equals("Auth token do not match")) {
                                JSONObject jsonObjectPublicationDeps = new JSONObject(response.getResponse());
                                JSONArray pubList = jsonObjectPublicationDeps.getJSONArray("data");
                                JSONObject selfJSONObject = new JSONObject(entity.getItemJsonObject());
                                selfJSONObject.put("books", pubList);

                                response = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/assessments", mapParams);
                                if (response.getStatusCode() == 200) {
                                    JSONObject jsonObjectPubDeps = new JSONObject(response.getResponse());
                                    JSONArray assessmentList = jsonObjectPubDeps.getJSONArray("data");
                                    selfJSONObject.put("assessments", assessmentList);

                                    items.put(selfJSONObject);
                                } else {
                                    return "false";
                                }
                            } else {
                                return "false";
                            }
                        } else {
                            items.put(new JSONObject(entity.getItemJsonObject()));
                        }

                    }

                    // The request carries the items under "itemsData", the pre-promo amount and
                    // the currency code. The code itself is part of the path.
                    mapParams.put("itemsData", items.toString());
                    mapParams.put("amount", mTotalWoPromoAmount.toString());
                    mapParams.put("currencyCode", mCurrencyCode);
                    response = ApiClient.doPostRequest("promocodes/" + mPromoCode + "/redeem", mapParams);

                    // The body is parsed before the status is checked. A body that is not JSON
                    // throws into the catch, which leaves res empty and the coupon unapplied.
                    JSONObject jsonObjectResponse = new JSONObject(response.getResponse());
                    if (response.getStatusCode() == 200) {
                        if (jsonObjectResponse.optBoolean("valid", false)) {
                            mPromoCodeId = jsonObjectResponse.getString("_id");
                            // mAmount is replaced by the server's total, so credits applied before
                            // this are no longer subtracted. The credits lookup that follows uses
                            // this new amount.
                            mAmount = jsonObjectResponse.getDouble("total");
                            mOfferDiscount = jsonObjectResponse.getDouble("discount");
                            isCoupanSuccessFull = true;
                            res = getResources().getString(R.string.promocode_success_msg);
                            mapParams.clear();

                            mapParams.put("amount", mAmount.toString());
                            mapParams.put("currencyCode", mCurrencyCode);
                            response = ApiClient.doGetRequest("transactions/credits/applicable/get", mapParams);
                            if (response.getStatusCode() == 200) {
                                jsonObjectResponse = new JSONObject(response.getResponse());
                                mCreditsApplicable = jsonObjectResponse.getLong("creditsApplicable");
                                mCreditsValue = jsonObjectResponse.getDouble("creditsValue");
                                mCreditsRemark = jsonObjectResponse.optString("monetaryValue", "1");
                            } else {
                                // If the second credits lookup fails, the credits are cleared so
                                // onPostExecute hides the credits row.
                                mCreditsApplicable = 0;
                                mCreditsValue = 0;
                                mCreditsRemark = "1";
                            }

                        } else {
                            isCoupanSuccessFull = false;
                            res = jsonObjectResponse.optString("error", getResources().getString(R.string.error_message));
                        }
                    } else {
                        isCoupanSuccessFull = false;
                        res = getResources().getString(R.string.error_message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // On success the promo input and list are hidden, and the offer and total rows
                // appear. For example, total 500 with discount 100 gives a server total of 400;
                // credits of 40 then make the payable 360.
                if (isCoupanSuccessFull) {

                    mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
                    mOfferAmountText.setText(mCurrencySymbol + numberFormat.format(mOfferDiscount));
                    mPromoCodeMessageText.setText(result);
                    mPromoCodeMessageText.setTextColor(getResources().getColor(R.color.galridex_green));
                    mPromocodeLayout.setVisibility(View.GONE);
                    mOfferAmountLayout.setVisibility(View.VISIBLE);
                    mTotalAmountLayout.setVisibility(View.VISIBLE);
                    mPromoCodeRecyclerView.setVisibility(View.GONE);

                    if (mCreditsValue > 0) {
                        isCreditsUsed = true;
                        mAmount -= mCreditsValue;
                        mCreditsValueText.setText(mCurrencySymbol + mCreditsValue);
                        mCreditsCheckBox.setChecked(true);
                        mCreditsLabelText.setText(getString(R.string.credits_applicable, mCreditsApplicable));
                        mCreditsRemarkText.setText(getResources().getString(R.string.credit_remark, mCurrencySymbol, mCreditsRemark));
                        mCreditsRemarkText.setVisibility(View.VISIBLE);
                        mCreditsContainer.setVisibility(View.VISIBLE);
                        mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
                        mTotalAmountLayout.setVisibility(View.VISIBLE);
                    } else {
                        isCreditsUsed = false;
                        mCreditsContainer.setVisibility(View.GONE);
                        mCreditsRemarkText.setVisibility(View.GONE);
                    }


                    setPayableAmountText();
                } else {
                    Toast.makeText(BillingDetailsActivity.this, result, Toast.LENGTH_SHORT).show();
                    mPromoCodeRecyclerView.setVisibility(View.VISIBLE);
                    mPromoCode = "";
                }
                // The input is cleared and focus goes back to the placeholder view whatever the
                // outcome, and the message text is shown.
                mApplyPromoCode.setText("");
                mApplyPromoCode.clearFocus();
                dummy_view.requestFocus();
                mPromoCodeMessageText.setVisibility(View.VISIBLE);
            }
        };
        mMyPromoAsyncTask.execute(null, null, null);
    }

    /**
     * Only checks that the trimmed email is not empty. The format check is done by
     * Utility.isValidEmail on Next.
     */
    private boolean validateEmail() {
        String email = mEmailEditText.getText().toString().trim();

        if (email.isEmpty()) {
            mInputLayoutBillingEmail.setError(getString(R.string.valid_email_id_alert));
            requestFocus(mEmailEditText);
            return false;
        } else {
            mInputLayoutBillingEmail.setError(null);
            mInputLayoutBillingEmail.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Called from the name watcher on each edit. Trimming means a name of only spaces counts as
     * empty.
     */
    private boolean validateFirstName() {
        if (mFirstNameEditText.getText().toString().trim().isEmpty()) {
            mInputLayoutName.setError(getString(R.string.valid_name_alert));
            requestFocus(mFirstNameEditText);
            return false;
        } else {
            mInputLayoutName.setError(null);
            mInputLayoutName.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Only checks for a non-empty trimmed value. The ten-digit rule is applied on Next.
     */
    private boolean validatePhone() {
        if (mPhoneEditText.getText().toString().trim().isEmpty()) {
            mInputLayoutPhoneNumber.setError(getString(R.string.valid_phone_number_alert));
            requestFocus(mPhoneEditText);
            return false;
        } else {
            mInputLayoutPhoneNumber.setError(null);
            mInputLayoutPhoneNumber.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * The soft keyboard is forced visible only when the view actually takes focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    /**
     * Billing Details Text Watcher
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        /**
         * The watched view's id chooses which check runs. Ids other than the three listed do
         * nothing.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.first_name:
                    validateFirstName();
                    break;
                case R.id.phone_number:
                    validatePhone();
                    break;
                case R.id.billing_email:
                    validateEmail();
                    break;
            }
        }
    }

    /**
     * To get Product Info
     */
    private String getProductInfo(JSONArray publicationList) throws JSONException {
        // Uses the first item's title with everything except letters, digits and spaces removed,
        // cut to 90 characters. The count of other items is added after it. For example, three
        // items starting with "C++ Basics!" give "C Basics + 2". A title left blank gives fixed
        // text with no count. An empty array throws a JSONException.
        StringBuilder productInfo = new StringBuilder();
        String prodsStr = publicationList.getJSONObject(0).getString("title").replaceAll("[^A-Za-z0-9 ]", "");

        if (prodsStr.length() > 90) {
            prodsStr = prodsStr.substring(0, 90);
        }
        productInfo.append(prodsStr);
        if (productInfo.toString().trim().isEmpty()) {
            productInfo.append("Online Course Payment");
        } else {
            if (publicationList.length() > 1) {
                productInfo.append(" + " + (publicationList.length() - 1));
            }
        }
        return productInfo.toString();
    }

    /**
     * To Save PreTransaction Details on server, its savePreTransactionDetailOnServer()
     */
    private class SavePreTransactionDetailOnServer extends AsyncTask<Void, Void, String> {
        /**
         * Starts as a placeholder response so that a request that throws leaves this initial
         * status in place.
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        private String productInfo;


        @Override
        protected void onPreExecute() {

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(BillingDetailsActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getResources().getString(R.string.initiating_payment));
            }

            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Builds the cart items and the transaction JSON, then posts the changed profile keys.
            // Only after the profile post returns 200 does it post the transaction. The
            // pre-transaction status maps 200 to "true" and 409 to "conflict"; anything else, or a
            // failed profile post, gives "false".
            JSONObject transaction = new JSONObject();
            Map<String, String> mapParams = new HashMap<>();

            try {
                JSONArray items = new JSONArray();
                for (ShoppingCartOrderEntity entity : ShoppingCartFragment.getInstance().getCartItems()) {
                    if (entity.getItemJsonObject() != null && entity.getItemJsonObject().length() > 0) {
                        if (entity.getItemType().contains("package")) {
                            if (mPrefs.hasCourseSupport()) {
                                response = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/courses", mapParams);
                                if (response.getStatusCode() == 200 && !response.getResponse().equals("Session time out") && !response.getResponse().toString().equals("Auth token do not match")) {
                                    JSONObject jsonObjectPublicationDeps = new JSONObject(response.getResponse());
                                    JSONArray courseList = jsonObjectPublicationDeps.getJSONArray("data");
                                    JSONObject selfJSONObject = new JSONObject(entity.getItemJsonObject());
                                    selfJSONObject.put("courses", courseList);

                                    items.put(selfJSONObject);
                                } else {
                                    return "false";
                                }

                            } else {
                                response = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/books", mapParams);
                                if (response.getStatusCode() == 200 && !response.getResponse().equals("Session time out") && !response.getResponse().toString().equals("Auth token do not match")) {
                                    JSONObject jsonObjectPublicationDeps = new JSONObject(response.getResponse());
                                    JSONArray pubList = jsonObjectPublicationDeps.getJSONArray("data");
                                    JSONObject selfJSONObject = new JSONObject(entity.getItemJsonObject());
                                    selfJSONObject.put("books", pubList);

                                    response = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/assessments", mapParams);
                                    if (response.getStatusCode() == 200) {
                                        JSONObject jsonObjectPubDeps = new JSONObject(response.getResponse());
                                        JSONArray assessmentList = jsonObjectPubDeps.getJSONArray("data");
                                        selfJSONObject.put("assessments", assessmentList);

                                        items.put(selfJSONObject);
                                    } else {
                                        return "false";
                                    }
                                } else {
                                    return "false";
                                }
                            }

                        } else {
                            items.put(new JSONObject(entity.getItemJsonObject()));
                        }
                    } else {
                        // A cart item with no item JSON ends the task with "false", which closes
                        // the screen in onPostExecute.
                        return "false";
                    }
                }

                // Throws on an empty items array. That exception lands in the catch below, which
                // stops filling the transaction but still posts the profile.
                productInfo = getProductInfo(items);
                transaction.put("userEmail", mEmailEditText.getText().toString());
                transaction.put("userPhone", mPhoneEditText.getText().toString());
                transaction.put("userName", mFirstNameEditText.getText().toString());
                transaction.put("ORDERID", mOrderId);
                // "items" is a new key here, so accumulate stores the array just as put would.
                transaction.accumulate("items", items);
                transaction.put("PAYMENTMODE", "NA");
                transaction.put("TXNID", "NA");
                transaction.put("RESPCODE", "123456");
                transaction.put("RESPMSG", "Initiated Payment");
                transaction.put("CHANNELID", "WAP");

                // A payable amount of zero or less, such as when credits exceed the total, is sent
                // as 0.0.
                if (mAmount > 0) {
                    transaction.put("TXNAMOUNT", mAmount);
                } else {
                    transaction.put("TXNAMOUNT", 0.0);
                }
                transaction.put("paymentGateway", paymentGateway);
                transaction.put("TXNDATE", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()));
                transaction.put("orgId", mApp.getOrgId());
                transaction.put("userId", mApp.getUserId_2());
                transaction.put("isOrderProcessed", false);
                // Promo fields go in only while mPromoCode is non-empty; a failed redeem clears
                // it.
                if (mPromoCode.length() > 0) {
                    transaction.put("promocode", mPromoCode);
                    transaction.put("promocodeId", mPromoCodeId);
                    transaction.put("promoDiscount", mOfferDiscount.toString());
                    if (mAmount > 0) {
                        transaction.put("totalWOPromo", mAmount.toString());
                    } else {
                        transaction.put("totalWOPromo", "0.0");
                    }
                }

                //Credits Details
                if (isCreditsUsed && mCreditsValue > 0) {
                    transaction.put("creditsUsed", mCreditsApplicable);
                    transaction.put("creditsValue", mCreditsValue);
                }

                if (mCountryCode != null) {
                    transaction.put("countryCode", mCountryCode);
                }

                if (mCurrencyCode != null) {
                    transaction.put("currencyCode", mCurrencyCode);
                }

                // The stored affiliate code is sent only if it was saved less than 24 hours ago.
                // For example, a gap of 108,000,000 ms is 30 hours, so the stored entry is cleared
                // and nothing is sent.
                String affiliateCode = mPrefs.getAffiliateJson();
                if (!affiliateCode.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(affiliateCode);
                    long affTime = jsonObject.getLong("timeStamp");
                    long diff = System.currentTimeMillis() - affTime;
                    long hours = diff / (60 * 60 * 1000);
                    if (hours < 24) {
                        transaction.put("affiliateCode", jsonObject.getString("affCode"));
                    } else {
                        mPrefs.resetAffiliateJson();
                    }

                }

                // mGstState is set only by Next for INR, so other currencies carry no place of
                // supply.
                if (mGstState != null) {
                    transaction.put("placeOfSupply", mGstState);
                    UpdatedItemsUserData.put("gstState", mGstState);
                }

                if (mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport")) {
                    if (mGSTINCheckbox.isChecked()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("gstin", mGstinNumber.getText().toString());
                        jsonObject.put("gstcompany", mGstinName.getText().toString());
                        jsonObject.put("gstaddress", mGstinAddress.getText().toString());
                        // The GST details are nested as a JSON string, not as an object, inside
                        // the transaction.
                        transaction.put("userGSTDetails", jsonObject.toString());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                mapParams.put("userData", UpdatedItemsUserData.toString());
                response = ApiClient.doPostRequest("/users/" + mApp.getUserId_2() + "/profile", mapParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The transaction is posted only after the profile update succeeds. The response is
            // reset first so an exception leaves the initial placeholder in place.
            if (response.getStatusCode() == 200) {
                response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                mapParams.clear();
                mapParams.put("transaction", transaction.toString());

                try {
                    response = ApiClient.doPostRequest("/pretransactions", mapParams);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    return "true";
                } else if (response.getStatusCode() == 409) {
                    return "conflict";
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // With an amount due, the gateway activity opens and this screen stays open. With
            // nothing due, the post-payment screen opens straight away with a success message and
            // this screen finishes.
            if (result.equals("true")) {
                if (mAmount > 0) {
                    startPaymentActivity(productInfo);
                } else {
                    String email = mEmailEditText.getText().toString();
                    String fName = mFirstNameEditText.getText().toString();
                    String phoneNumber = mPhoneEditText.getText().toString().replaceAll(" ", "");
                    String responseStatus = getString(R.string.payment_success_msg2, mCurrencySymbol);
                    Intent intent = new Intent(BillingDetailsActivity.this, PostPaymentActivity.class);
                    intent.putExtra("ORDER_ID", mOrderId);
                    intent.putExtra("RESPONSE", "success");
                    intent.putExtra("MESSAGE", responseStatus);
                    intent.putExtra("PROMO_CODE", mPromoCode);
                    intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    if (mAmount > 0) {
                        intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                        intent.putExtra("SUB_TOTAL", mCurrencySymbol + String.valueOf(mAmount));
                    } else {
                        intent.putExtra("TOTAL_PAYABLE_AMOUNT", 0.0);
                        intent.putExtra("SUB_TOTAL", mCurrencySymbol + "0");
                    }
                    intent.putExtra("EMAIL_ID", email);
                    intent.putExtra("FIRST_NAME", fName);
                    intent.putExtra("PHONE_NUMBER", phoneNumber);
                    intent.putExtra("PAYMENT_GATEWAY", paymentGateway);
                    startActivity(intent);
                    finish();
                }
            } else if (result.equals("conflict")) {
                Toast.makeText(BillingDetailsActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                Utility.doRestart(BillingDetailsActivity.this);
            } else {
                Toast.makeText(BillingDetailsActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * The gateway name chooses the payment activity; every branch but the first ignores case. An
     * unrecognized name shows an alert and returns. A null or empty name leaves the intent null,
     * so nothing opens.
     */
    private void startPaymentActivity(String productInfo) {
        String email = mEmailEditText.getText().toString();
        String fName = mFirstNameEditText.getText().toString();
        String phoneNumber = mPhoneEditText.getText().toString().replaceAll(" ", "");
        Intent i = null;
        if (paymentGateway != null && paymentGateway.length() > 0) {
            if (paymentGateway.equals("payumoney")) {
                i = new Intent(BillingDetailsActivity.this, PayuActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("payuza")) {
                i = new Intent(BillingDetailsActivity.this, PayuZaActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("razorpay")) {
                i = new Intent(BillingDetailsActivity.this, RazorPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paytm")) {
                i = new Intent(BillingDetailsActivity.this, PaytmActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("instamojo")) {
                i = new Intent(BillingDetailsActivity.this, InstamojoPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paypal")) {
                i = new Intent(BillingDetailsActivity.this, PayPalActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("traknpay")) {
                i = new Intent(BillingDetailsActivity.this, TrackAndPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paystack")) {
                i = new Intent(BillingDetailsActivity.this, PayStackActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("stripe")) {
                i = new Intent(BillingDetailsActivity.this, StripeActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("esewa")) {
                i = new Intent(BillingDetailsActivity.this, EsevaActivity.class);
            }  else if (paymentGateway.equalsIgnoreCase("SslCommerz")) {
                i = new Intent(BillingDetailsActivity.this, SslCommerzActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("ccavenue")) {
                i = new Intent(BillingDetailsActivity.this, CcAvenueActivity.class);
                // Only this gateway also gets the country code, and only when one is set.
                if (mCountryCode != null) {
                    i.putExtra("COUNTRY_CODE", mCountryCode);
                }
            } else {
                Utility.alertdialog(BillingDetailsActivity.this, getString(R.string.error), getString(R.string.payment_gateway_support_alert));
                return;
            }
        }

        if (i != null) {
            // Every gateway gets the same extras: order id, contact details, promo data, payable
            // amount, currency symbol and product text.
            i.putExtra("ORDER_ID", mOrderId);
            i.putExtra("EMAIL_ID", email);
            i.putExtra("NAME", fName);
            i.putExtra("PHONE_NUMBER", phoneNumber);
            i.putExtra("PROMO_CODE", mPromoCode);
            i.putExtra("PROMO_CODE_ID", mPromoCodeId);
            i.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
            i.putExtra("PROMO_DISCOUNT", mOfferDiscount);
            i.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
            i.putExtra("PRODUCT_INFO", productInfo);
            startActivity(i);
        }
    }

    /**
     * Adds no items; returning true still lets the options menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Holds one promo row's description, code and apply button, looked up once when the row is
     * created.
     */
    private class PromoCodeViewHolder extends RecyclerView.ViewHolder {

        TextView description;
        TextView code;
        Button applyCodeButton;

        private PromoCodeViewHolder(View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.promo_code_description);
            code = itemView.findViewById(R.id.promo_code);
            applyCodeButton = itemView.findViewById(R.id.apply_button);
        }

        /**
         * An empty description hides its text view; parsing defaults a missing description to "".
         * Apply sets mPromoCode to this code and starts the same redeem task as the typed code,
         * without the connection check or space removal done for typed codes.
         */
        public void bind(PromoCodesEntity entity) {

            if (entity.getDescription().isEmpty()) {
                description.setVisibility(View.GONE);
            } else {
                description.setVisibility(View.VISIBLE);
                description.setText(entity.getDescription());
            }
            code.setText(entity.getCode());
            applyCodeButton.setOnClickListener(v -> {
                mPromoCode = entity.getCode();
                applyCoupon();
            });
        }
    }

    /**
     * Reads mPromoCodesList directly. It is created only after GetApplicableCredits has filled the
     * list, so its count matches what was fetched.
     */
    private class PromoCodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.promo_codes_list_item, parent, false);
            return new PromoCodeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The row at this position gets the entity at the same index in the shared list.
            PromoCodesEntity entity = mPromoCodesList.get(position);
            PromoCodeViewHolder viewHolder = (PromoCodeViewHolder) holder;
            viewHolder.bind(entity);
            System.out.println("position = " + position);

        }

        @Override
        public int getItemCount() {
            return mPromoCodesList.size();
        }
    }
}
