/*
 * Shows one store assessment: title, author, question count, price and discount, thumbnail, a
 * tabbed pager and a buy button that adds it to the cart. The assessment arrives either as a
 * serialized BookEntity extra or, for a link intent, is fetched by the last path segment of the
 * intent data in a background AsyncTask. That task replaces mAssessment and then calls setUpUI on
 * the main thread, so setUpUI is the single place where views get filled. The toolbar menu shows a
 * cart badge read from the ShoppingCartFragment singleton, opens search and shares the product.
 * onDestroy cancels any running fetch and dismisses its progress dialog.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.tabs.TabLayout;
import com.galridex.reader.adapters.StoreAssessmentDetailViewPagerAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreAssessmentDetailActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    /**
     * Holds this activity; used as the Context inside click listeners and the fetch task
     * callbacks.
     */
    public Activity mActivity;
    private TabLayout tabs;
    /**
     * Null until onNewIntent reads the extra or the fetch task parses the server reply; setUpUI
     * and the buy button read it.
     */
    BookEntity mAssessment;

    private TextView titleTextView,authorTextView,mrpTextView,discountTextView,questionCountTextView,thumbnailTitle;
    private TextView thumbnailPublisher;
    /**
     * Prefixed to every price string shown in setUpUI; loaded from resources in onCreate.
     */
    private String mCurrencySymbol = "";
    private Button buyButton;
    /**
     * Set only in setUpUI; the share action checks it, so sharing before the data has loaded shows
     * an error toast.
     */
    private String mTitle;
    private ImageView thumbnailImageView;

    /**
     * Kept so onDestroy can cancel the fetch if the activity goes away first.
     */
    private getAssessmentDataFromServer mLoadDataFromServer;
    /**
     * Shared by the fetch task's onPreExecute and onPostExecute and by onDestroy; set back to null
     * after dismissal so the next fetch builds a fresh dialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Stays null unless the session says a country code is required; when null, no "country" query
     * parameter is sent and null is passed to the product parser.
     */
    private String mCountryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first because the listeners and the fetch task created below use it.
        mActivity = this;

        setContentView(R.layout.activity_store_assessment_detail);

        mCurrencySymbol = getResources().getString(R.string.currency_symbol);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The country code is read only when the session requires it.
        if(SessionUtility.getInstance(this).isCountryCodeRequired()) {
            mCountryCode = SessionUtility.getInstance(mActivity).getCountryCode();
        }

        mViewPager = findViewById(R.id.store_assessment_detail_viewPager);

        tabs = findViewById(R.id.tabs);

        titleTextView =  findViewById(R.id.assessment_title);
        authorTextView = findViewById(R.id.assessment_author);
        mrpTextView = findViewById(R.id.assessment_price);
        discountTextView = findViewById(R.id.assessment_discount);
        questionCountTextView = findViewById(R.id.question_count);
        thumbnailTitle = findViewById(R.id.thumbnail_title);
        thumbnailPublisher = findViewById(R.id.thumbnail_publisher);
        buyButton = findViewById(R.id.assessment_buy);
        thumbnailImageView = findViewById(R.id.bs_assessment_thumbnail);

        // After adding to the cart, invalidateOptionsMenu makes onCreateOptionsMenu run again, so
        // the cart badge shows the new count.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShoppingCartUtil.addProductToCart(mAssessment, mActivity, true);
                invalidateOptionsMenu();
            }
        });

        // First launch goes through the same path as later intents. All views must already be
        // looked up, because setUpUI writes to them.
        onNewIntent(getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The extra already holds the full entity, so no network call is made on this path.
        if(intent.hasExtra("BOOK_Entity")) {
            mAssessment = (BookEntity) intent.getSerializableExtra("BOOK_Entity");

            if(getSupportActionBar() != null) {
                // A null title is shown as an empty string instead of being passed to setTitle.
                getSupportActionBar().setTitle(mAssessment.getTitle() == null? "":mAssessment.getTitle());
            }

            setUpUI();
        } else {
            String dataString = intent.getDataString();
            if (dataString != null && dataString.length() > 0) {

                // Keeps the text after the last '/'; for example ".../assessments/abc123" gives
                // "abc123", and data ending in '/' gives an empty id.
                String assessmentId = dataString.substring(dataString.lastIndexOf("/") + 1);

                mLoadDataFromServer = new getAssessmentDataFromServer();
                // Runs on the thread pool executor rather than AsyncTask's default serial
                // executor, so it does not wait behind other tasks.
                mLoadDataFromServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,assessmentId);
            }
        }
        // With neither an extra nor data, nothing is loaded and the views keep their layout
        // defaults.
        super.onNewIntent(intent);
    }

    @Override
    public void onDestroy(){
        if(mLoadDataFromServer != null) {
            // cancel(true) also interrupts the worker; a cancelled AsyncTask gets onCancelled
            // instead of onPostExecute, so setUpUI does not run on a destroyed activity.
            mLoadDataFromServer.cancel(true);
        }
        // Dismissed here so the dialog window is not left attached to a finished activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        super.onDestroy();
    }

    private void setUpUI(){

        mTitle = mAssessment.getTitle();

        titleTextView.setText(mAssessment.getTitle());
        authorTextView.setText(mAssessment.getAuthor());
        // Fills the question_count format string with the assessment's total question count.
        questionCountTextView.setText(getString(R.string.question_count,mAssessment.getTotalQuestionCount()));

        // The adapter gets the assessment's web URL id so that its pages can show content for this
        // assessment.
        StoreAssessmentDetailViewPagerAdapter sectionAdapter = new StoreAssessmentDetailViewPagerAdapter(getSupportFragmentManager(), this,mAssessment.getWebUrlId());

        mViewPager.setAdapter(sectionAdapter);
        // Builds one tab per adapter page and keeps tab selection and pager position in step.
        tabs.setupWithViewPager(mViewPager);

        // The discount is a numeric string. For example, "12.6" is greater than 0, so the MRP is
        // struck through and "(13% off)" is shown because Math.round(12.6) is 13. A non-numeric
        // string throws NumberFormatException.
        if(Double.parseDouble(mAssessment.getDiscount()) > 0) {
            mrpTextView.setText(mCurrencySymbol + mAssessment.getMrp());
            mrpTextView.setPaintFlags(mrpTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            discountTextView.setText("(" + Math.round(Double.parseDouble( mAssessment.getDiscount())) + "% off)");
        } else {
            mrpTextView.setText(mCurrencySymbol + mAssessment.getMrp());
            // Clears the strike-through flag explicitly, because an earlier assessment shown
            // through onNewIntent may have set it on this same view.
            mrpTextView.setPaintFlags(mrpTextView.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            discountTextView.setText("");
        }

        buyButton.setText(getString(R.string.buy_button_lable,mCurrencySymbol, mAssessment.getPrice()));
        // A price or MRP of exactly "0" overrides everything set above: the MRP is blanked, FREE
        // is shown and the button reads ADD. "0.0" does not match this string comparison.
        if (mAssessment.getPrice().equals("0") || mAssessment.getMrp().equals("0")) {
            mrpTextView.setText("");
            discountTextView.setText("" + getString(R.string.FREE));
            buyButton.setText(getString(R.string.ADD));
        }

        // Glide loads the thumbnail asynchronously and cross-fades it in once it arrives.
        GlideApp.with(this)
                .load(mAssessment.getThumbnailUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(thumbnailImageView);

        thumbnailTitle.setText(mAssessment.getTitle());
        thumbnailPublisher.setText(mAssessment.getPublisher());
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity left, for example when it was opened from a link, the
        // home screen is started first so that going back does not leave the app.
        if(Utility.isLastActivityInStack(mActivity)) {
            startActivity(new Intent(mActivity, HomeScreenActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.store_actionbar_menu2, menu);
        final MenuItem cartItem = menu.findItem(R.id.store_cart_item);
        View actionView = cartItem.getActionView();
        final TextView txtCount = actionView.findViewById(R.id.txtCount);
        // The badge count comes from the shared cart singleton and is hidden when the cart is
        // empty.
        if(ShoppingCartFragment.getInstance().getCartItems().size() > 0) {
            txtCount.setVisibility(View.VISIBLE);
            txtCount.setText(String.format("%d",ShoppingCartFragment.getInstance().getCartItems().size()));
        } else {
            txtCount.setVisibility(View.GONE);
        }

        // A menu item with a custom action view does not route clicks to onOptionsItemSelected, so
        // the action view gets its own listener.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShoppingCartFragment cartDialog = ShoppingCartFragment.getInstance();
                // An empty cart shows a toast instead of opening the cart dialog.
                if(cartDialog.isCartEmpty()) {
                    Toast.makeText(StoreAssessmentDetailActivity.this, getString(R.string.empty_cart_message), Toast.LENGTH_SHORT).show();
                } else {
                    cartDialog.show(getSupportFragmentManager(),"Order Dialog Fragment");
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {

            case R.id.store_search:
                Intent i = new    Intent(this,SearchActivity.class);
                startActivity(i);
                return true;
            case R.id.share:
                if(mTitle != null && mTitle.length() > 0) {
                    BranchUtil branchUtil = new BranchUtil();
                        // "assessments" is passed as the product type together with the web URL id
                        // and thumbnail for the shared link.
                        branchUtil.shareProductLinkWithBranch(StoreAssessmentDetailActivity.this,mTitle,mAssessment.getWebUrlId(),"assessments",mAssessment.getThumbnailUrl());
                } else {
                    Toast.makeText(this,getResources().getString(R.string.error_message),Toast.LENGTH_SHORT).show();
                }
                return true;
            case android.R.id.home:
                // Up navigation reuses onBackPressed, including its start of the home screen.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Takes the assessment id and returns "true" or "false" as a string to say whether mAssessment
     * was replaced with parsed server data.
     */
    private class getAssessmentDataFromServer extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An existing dialog is reused. It cannot be cancelled by back or by outside touches,
            // so the user waits for the fetch to finish.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(StoreAssessmentDetailActivity.this);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(getString(R.string.loading));
            }
            if(!mProgressDialog.isShowing()){
                mProgressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String productLMSId = params[0];
            // Starts with Utility.NULL_STATUS_CODE, so if the request throws, the status check
            // below fails and the task returns "false".
            ServiceResponse response = new ServiceResponse("",Utility.NULL_STATUS_CODE);
            Map<String,String> mQueryParams = new HashMap<>();
            if(mCountryCode != null) {
                mQueryParams.put("country", mCountryCode);
            }
            try {
                // URL-encoding keeps the id inside a single path segment; for example "a b"
                // becomes "a+b".
                String encodedAssessmentId = URLEncoder.encode(productLMSId,"UTF-8");
                response = ApiClient.doGetRequest("assessments/description/" + encodedAssessmentId, mQueryParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only an HTTP 200 reply is parsed; any other status returns "false".
            if (response.getStatusCode() == 200) {
                JSONObject responseObj;
                try {
                    responseObj = new JSONObject(response.getResponse());
                    JSONArray products = responseObj.getJSONArray("data");
                    // Only the first element of "data" is used; an empty array throws
                    // JSONException and the task returns "false".
                    JSONObject assessmentObject = products.getJSONObject(0);
                    // Written on the worker thread and read in onPostExecute on the main thread,
                    // after doInBackground has returned.
                    mAssessment = Utility.parseProductResponse(assessmentObject, "assessments",mCountryCode);
                    return "true";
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
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // On success, the title is set and the whole UI is filled from the new entity; on
            // failure, only an error toast is shown.
            if (result.equals("true")) {

                getSupportActionBar().setTitle(mAssessment.getTitle());
                setUpUI();

            } else {
                Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
