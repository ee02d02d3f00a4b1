/*
 * Shows one store package and lets the user add it to the shopping cart. onCreate binds the views,
 * then routes the launching intent through onNewIntent. onNewIntent takes a package key from a
 * PACKAGE_URL extra or from the last path segment of the data URI, and starts the background task.
 * That task fetches the package description and fills mPackageEntity with prices, text and
 * per-type item counts. onPostExecute then calls setUpUI to fill the header, tabs and buy button,
 * or shows an error toast. The menu shows a cart badge count and a share action that only works
 * once setUpUI has set mTitle.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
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
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.adapters.StorePackageDetailViewPagerAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.PackageEntity;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class StorePackageDetailActivity extends AppCompatActivity {
  public static final String TAG = "BookstorePackageDetailActivity";
  /**
   * Static reference to the current instance; it is the context for the cart call and the toast,
   * and onBackPressed uses it to test whether this is the last activity in the stack.
   */
  public static Activity mActivity;
  private String mCurrencySymbol = "";
  private PackageEntity mPackageEntity;
  private ImageView packageThumbnailImageView;
  private TextView packageMrpTextView;
  private TextView packageDiscountTextView;
  private TextView packageTitleTextView;
  private TextView packageAuthorTextView;
  private TextView packageItemCountTextView;
  private Button packageBuyButton;
  private Toolbar mToolbar;

  private GoogleApiClient mClient;
  private Uri mUrl;
  private String mTitle;
  private String mDescription;
  private ViewPager mViewPager;
  private TabLayout tabs;
  private SessionUtility mPrefs;
  private String mCountryCode;
  private ProgressDialog mProgressDialog;
  /**
   * Per-type item counts parsed in setUpUI from the entity's count strings; each positive count
   * adds a tab and a part of the item-count label.
   */
  int mBookCount = 0;
  int mAssessmentCount = 0;
  int mVideoCount = 0;
  int mCourseCount = 0;
  private TextView packageImgTitle, packageImgPublisher;

  /**
   * Static and set in setUpUI, so it holds the id of the package most recently shown by any
   * instance.
   */
  public static String packageId = "";

  /**
   * Kept so onDestroy can cancel the load that is running.
   */
  private getPackageDataFromServer mLoadPackageDataFromServer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mActivity = this;
    mCurrencySymbol = getResources().getString(R.string.currency_symbol);
    setContentView(R.layout.activity_store_package_detail);
    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
    }

    mPrefs = SessionUtility.getInstance(StorePackageDetailActivity.this);

    // The country code is read only when the session requires it; otherwise mCountryCode stays
    // null and the request is sent without a country parameter.
    if (mPrefs.isCountryCodeRequired()) {
      mCountryCode = mPrefs.getCountryCode();
    }

    mViewPager = (ViewPager) findViewById(R.id.bookStoreBookDetailViewPager);
    tabs = (TabLayout) findViewById(R.id.tabs);

    packageMrpTextView = (TextView) findViewById(R.id.bs_item_price);
    packageDiscountTextView = (TextView) findViewById(R.id.bs_item_discount);

    packageTitleTextView = (TextView) findViewById(R.id.bs_book_detail_title);
    packageAuthorTextView = (TextView) findViewById(R.id.bs_book_detail_author);

    packageItemCountTextView = (TextView) findViewById(R.id.bs_item_count);
    packageImgTitle = (TextView) findViewById(R.id.thumbnail_title);
    packageImgPublisher = (TextView) findViewById(R.id.thumbnail_publisher);
    packageBuyButton = (Button) findViewById(R.id.bs_book_buy);
    packageThumbnailImageView = (ImageView) findViewById(R.id.bs_book_detail_thumbnail);


    // Converts the loaded package to a BookEntity for the cart, then invalidates the menu so
    // onCreateOptionsMenu runs again and the badge shows the new cart size.
    packageBuyButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        BookEntity entity = Utility.packageEntityToBookEntity(mPackageEntity);
        ShoppingCartUtil.addProductToCart(entity, StorePackageDetailActivity.mActivity, true);
        invalidateOptionsMenu();
      }

    });

    // The first launch goes through the same onNewIntent path as later intents, so both load the
    // package the same way.
    onNewIntent(getIntent());


    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "package detail Screen");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
  }

  /**
   * Fills the screen from mPackageEntity; it is only called after doInBackground has filled the
   * entity, because it parses the count strings with Integer.parseInt and the discount with
   * Double.parseDouble.
   */
  private void setUpUI() {

    mTitle = this.mPackageEntity.getPackageTitle();
    // Jsoup strips the HTML markup so mDescription holds plain text only.
    mDescription = Jsoup.parse(this.mPackageEntity.getDescription()).text();
    mBookCount = Integer.parseInt(this.mPackageEntity.getBookCount());
    mVideoCount = Integer.parseInt(this.mPackageEntity.getVideoCount());
    mAssessmentCount = Integer.parseInt(this.mPackageEntity.getAssessmentCount());
    mCourseCount = Integer.parseInt(this.mPackageEntity.getCourseCount());
    packageId = this.mPackageEntity.getPackageId();
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(mTitle == null ? "" : mTitle);
    }

    packageImgTitle.setText(mPackageEntity.getPackageTitle());
    packageImgPublisher.setText(mPackageEntity.getPublisher());
    GlideApp.with(StorePackageDetailActivity.this).load(mPackageEntity.getThumbnailUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(packageThumbnailImageView);
    // Builds the item-count label and a matching tab list in a fixed order: eBooks, Assessments,
    // Videos, Courses. Two eBooks and one video give "2 eBook(s) ,1 Video(s)".
    String itemCount = "";
    ArrayList<String> tabs = new ArrayList<String>();
    if (mBookCount > 0) {
      itemCount = mBookCount + " eBook(s) ";
      tabs.add(getString(R.string.STORE_EBOOKS_TAB));
    }
    if (mAssessmentCount > 0) {
      itemCount += "," + mAssessmentCount + " Assessment(s)";
      tabs.add(getString(R.string.STORE_ASSESSMENTS_TAB));
    }
    if (mVideoCount > 0) {
      itemCount += "," + mVideoCount + " Video(s)";
      tabs.add(getString(R.string.STORE_VIDEOS_TAB));
    }
    if (mCourseCount > 0) {
    	itemCount += "," + mCourseCount + " Course(s)";
        tabs.add(getString(R.string.STORE_COURSES_TAB));
      }
    // The Description tab is always added last, so a package with no counted items still has one
    // tab.
    tabs.add(getString(R.string.description));

    // Without eBooks the label starts with a comma, for example ",3 Video(s)", so the first
    // character is dropped to give "3 Video(s)".
    if (itemCount.length() > 0 && itemCount.charAt(0) == ',') {
      itemCount = itemCount.substring(1, itemCount.length());
    }

    // The adapter gets the tab titles in the order they were added, plus the package's web URL id.
    mViewPager.setAdapter(new StorePackageDetailViewPagerAdapter(getSupportFragmentManager(), tabs, this, mPackageEntity.getWebUrlId()));
    this.tabs.setupWithViewPager(mViewPager);
    String discount = this.mPackageEntity.getDiscount();
    // A positive discount shows the MRP struck through and the rounded percentage, so 33.4 gives
    // "(33% off)". Otherwise the MRP is shown plain and the discount text is cleared.
    if (Double.parseDouble(discount) > 0) {
      packageMrpTextView.setText(mCurrencySymbol + mPackageEntity.getMrp());
      packageMrpTextView.setPaintFlags(packageMrpTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      packageDiscountTextView.setText("(" + Math.round(Double.parseDouble(discount)) + "% off)");
    } else {
      packageMrpTextView.setText(mCurrencySymbol + mPackageEntity.getMrp());
      packageDiscountTextView.setText("");
    }
    packageTitleTextView.setText(mPackageEntity.getPackageTitle());
    packageAuthorTextView.setText(mPackageEntity.getPublisher());
    String buyButton = getString(R.string.buy_button_lable, mCurrencySymbol, mPackageEntity.getPrice());
    packageBuyButton.setText(buyButton);
    packageItemCountTextView.setText(itemCount);

    // Runs last so it overrides the price texts set above: a price or MRP of exactly "0" clears
    // the MRP, shows the free label and changes the buy button to the add label.
    if (this.mPackageEntity.getPrice().equals("0") || this.mPackageEntity.getMrp().equals("0")) {
      packageMrpTextView.setText("");
      packageDiscountTextView.setText(getString(R.string.FREE));
      packageBuyButton.setText(getString(R.string.ADD));
    }
  }


  /**
   * A PACKAGE_URL extra is used as given. Otherwise the intent's data string is cut to the text
   * after its last slash, so ".../packages/abc" gives "abc", and a missing data string gives "".
   * Each intent creates a new task, and this field then refers to it, so onDestroy cancels only
   * the latest one.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if (mLoadPackageDataFromServer != null) {
      mLoadPackageDataFromServer.cancel(true);
    }
    mLoadPackageDataFromServer = new getPackageDataFromServer();
    String packageUrl = "";
    if (intent.hasExtra("PACKAGE_URL")) {

      packageUrl = intent.getStringExtra("PACKAGE_URL");
    } else {
      // check intent for url..
      packageUrl = intent.getDataString();
      if (packageUrl != null && packageUrl.length() > 0) {
        packageUrl = packageUrl.substring(packageUrl.lastIndexOf("/") + 1);
      } else {
        packageUrl = "";
      }
    }

    // The thread pool executor lets this load run alongside other AsyncTasks instead of waiting in
    // the default serial queue.
    mLoadPackageDataFromServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, packageUrl);

  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Loads the package on a background thread and returns "true" or "false" as a string, which
   * onPostExecute compares.
   */
  private class getPackageDataFromServer extends AsyncTask<String, Void, String> {
    private PackageEntity mLoadedEntity;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // The dialog is built only when the field is null and is not cancellable, so the user waits
      // until the load finishes.
      if (mProgressDialog == null) {
        mProgressDialog = new ProgressDialog(StorePackageDetailActivity.this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.loading));

      }
      if (!mProgressDialog.isShowing()) {
        mProgressDialog.show();
      }
    }

    @Override
    protected String doInBackground(String... params) {


      // Starts with the NULL status code, so a request that throws keeps a non-200 status and the
      // task returns "false".
      ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
      Map<String, String> requestParams = new HashMap<String, String>();

      if (mCountryCode != null) {
        requestParams.put("country", mCountryCode);
      }

      try {

        // The key is URL-encoded before it is added to the path, so slashes or spaces in it stay
        // in one segment.
        response = ApiClient.doGetRequest("packages/description/" + URLEncoder.encode(params[0], "UTF-8"), requestParams);
      } catch (IllegalStateException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      if (response.getStatusCode() == 200) {

        try {
          JSONObject result = new JSONObject(response.getResponse());
          JSONArray dataElement = result.getJSONArray("data");
          // Only the first element of the data array is used.
          JSONObject packageObject = dataElement.getJSONObject(0);

          // The shared product parser reads the prices, discount, thumbnail and the rest; the
          // values are then copied field by field into a new PackageEntity.
          BookEntity bookObject = Utility.parseProductResponse(packageObject, "packages", mCountryCode);

          PackageEntity packageEntity = new PackageEntity();
          packageEntity.setPackageId(bookObject.getBookId());
          packageEntity.setPackageTitle(bookObject.getTitle());
          packageEntity.setPublisher(bookObject.getPublisher());
          packageEntity.setPrice(bookObject.getPrice());
          packageEntity.setMrp(bookObject.getMrp());
          packageEntity.setDiscount(bookObject.getDiscount());
          packageEntity.setDescription(bookObject.getDescription());
          packageEntity.setThumbnailUrl(bookObject.getThumbnailUrl());
          packageEntity.setPackageObject(bookObject.getBookJsonObject());
          packageEntity.setWebUrlId(bookObject.getWebUrlId());

          // Each count is the length of the matching array. When an array is absent its setter is
          // not called, and the entity keeps its own default for that count.
          if (packageObject.has("galridex:books")) {
            JSONArray dataArray = packageObject.getJSONArray("galridex:books");
            packageEntity.setBookCount(dataArray.length() + "");
          }
          if (packageObject.has("galridex:assessments")) {
            JSONArray dataArray = packageObject.getJSONArray("galridex:assessments");
            packageEntity.setAssessmentCount(dataArray.length() + "");
          }

          if (packageObject.has("galridex:videos")) {
            JSONArray dataArray = packageObject.getJSONArray("galridex:videos");
            packageEntity.setVideoCount(dataArray.length() + "");
          }


          if (packageObject.has("galridex:courses")) {
        	  JSONArray dataArray = packageObject.getJSONArray("galridex:courses");
            packageEntity.setCourseCount(dataArray.length() + "");
          }

          mLoadedEntity = packageEntity;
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

      // The dialog is dismissed and the field set to null together, so the next load builds a
      // fresh dialog.
      if (mProgressDialog != null) {
        if (mProgressDialog.isShowing()) {
          mProgressDialog.dismiss();
          mProgressDialog = null;
        }
      }
      // Success fills the UI. A non-200 status or a JSON error both give "false" and show a long
      // error toast instead.
      if (result.equals("true")) {
        mPackageEntity = mLoadedEntity;
        setUpUI();
      } else {
        Toast.makeText(mActivity, StorePackageDetailActivity.this.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
      }

    }
  }

  @Override
  public void onDestroy() {
    // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so setUpUI does not touch
    // the views of a destroyed activity.
    if (mLoadPackageDataFromServer != null) {
      mLoadPackageDataFromServer.cancel(true);
    }
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
    mProgressDialog = null;
    super.onDestroy();
  }


  @Override
  public void onBackPressed() {
    // When this is the last activity in the stack, the home screen is started first, so going back
    // leads there instead of closing the app.
    if (Utility.isLastActivityInStack(mActivity)) {
      startActivity(new Intent(mActivity, HomeScreenActivity.class));
    }
    super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);

    /* Top Bar Shopping Cart Button */
    MenuItem item = menu.findItem(R.id.store_cart_item);
    // The cart item uses a custom action view; its badge reads the item count from the
    // ShoppingCartFragment instance each time the menu is built.
    View cartActionView = item.getActionView();
    TextView tv = (TextView) cartActionView.findViewById(R.id.txtCount);

    ShoppingCartFragment cartFragment = ShoppingCartFragment.getInstance();
    // The badge is hidden when the cart is empty; otherwise it shows the number of items.
    if (cartFragment.getCartItems().size() > 0) {
      tv.setVisibility(View.VISIBLE);
      tv.setText(String.format("%d", cartFragment.getCartItems().size()));
    } else {
      tv.setVisibility(View.GONE);
    }

    cartActionView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        ShoppingCartFragment cartFragment = ShoppingCartFragment.getInstance();
        // An empty cart shows a short toast instead of opening the cart dialog.
        if (cartFragment.isCartEmpty()) {
          Toast.makeText(StorePackageDetailActivity.this, getString(R.string.empty_cart_message), Toast.LENGTH_SHORT).show();
        } else {
          cartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
        }
      }
    });
    /* Top Bar Shopping Cart Button ends */

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      // The Up button behaves like back, including the fallback to the home screen.
      case android.R.id.home: {
        onBackPressed();
        return true;
      }
      case R.id.store_search: {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
        return true;
      }
      case R.id.share: {
        // Sharing needs mTitle, which only setUpUI sets, so before a successful load the user gets
        // the error toast instead.
        if (mTitle != null && mTitle.length() > 0) {
          new BranchUtil().shareProductLinkWithBranch(this, mTitle, this.mPackageEntity.getWebUrlId(), "packages", this.mPackageEntity.getThumbnailUrl());
        } else {
          Toast.makeText(this, StorePackageDetailActivity.this.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
        return true;
      }

    }

    return super.onOptionsItemSelected(item);
  }


}
