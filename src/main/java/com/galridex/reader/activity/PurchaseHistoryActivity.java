/*
 * Lists the user's past transactions in pages of 12. An inner AsyncTask fetches them from the
 * transactions endpoint and hands them to PurchaseHistoryAdapter. Its background step parses each
 * page into PurchaseHistoryEntity objects, each with its PurchaseItemEntity list, in a reusable
 * buffer, and returns a string code. onPostExecute turns that code into a list update, an
 * empty-state view, a toast or a redirect to login. mLoadMoreFlag and the static skip offset
 * together decide whether a run starts over or fetches the next page. The adapter's static
 * isLoading flag is cleared when a run finishes.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.adapters.PurchaseHistoryAdapter;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryActivity extends AppCompatActivity {

    /**
     * Backing list given to the adapter at construction; this activity only hands it over, and
     * fetched pages reach the adapter through updateEntries.
     */
    private ArrayList<PurchaseHistoryEntity> PURCHASE_HISTORY_LIST = new ArrayList<>();
    /**
     * Buffer for one fetched page: cleared and refilled on the worker thread, then passed to
     * updateEntries on the main thread.
     */
    private ArrayList<PurchaseHistoryEntity> PURCHASE_HISTORY_LIST_NEW = new ArrayList<>();
    public PurchaseHistoryAdapter mAdapter;
    public LoadPurchaseHistoryTask mLoadPurchaseHistoryTask;

    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private ImageView mNoContentIcon;
    private TextView mNoContentMessage;

    private Toolbar mToolbar;
    /**
     * True makes the next task run start over at skip 0 with the full-screen spinner; false makes
     * it fetch the next page with the footer spinner. onPostExecute always sets it back to false.
     */
    public boolean mLoadMoreFlag = false;
    /**
     * Static offset sent as the skip query parameter; it moves in steps of 12 to match the limit
     * parameter.
     */
    public static int skip = 0;
    /**
     * Prefixed to every amount shown; falls back to the string resource when the session has no
     * symbol stored.
     */
    private String mCurrencySymbol = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_history);

        mToolbar = findViewById(R.id.toolbar);
        mRecyclerView = findViewById(R.id.recycler_view);
        mProgressBar = findViewById(R.id.progress_bar);
        mFooterProgressBar = findViewById(R.id.footer_progress_bar);
        mNoContentIcon = findViewById(R.id.empty_list_icon) ;
        mNoContentMessage = findViewById(R.id.no_purchase_message) ;

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        SessionUtility mSessionUtility = SessionUtility.getInstance(PurchaseHistoryActivity.this);
        mCurrencySymbol = mSessionUtility.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(PurchaseHistoryActivity.this);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new PurchaseHistoryAdapter(PurchaseHistoryActivity.this,PURCHASE_HISTORY_LIST);
        mRecyclerView.setAdapter(mAdapter);


        if(PURCHASE_HISTORY_LIST.size() == 0) {
            // call async task here
            GalridexLogger.debug("Size:",String.valueOf(PURCHASE_HISTORY_LIST.size()));
            // Forces this first run to start from offset 0. Any earlier task is cancelled so that
            // only one run updates the views.
            mLoadMoreFlag = true;
            if (mLoadPurchaseHistoryTask != null) {
                mLoadPurchaseHistoryTask.cancel(true);
            }
            mLoadPurchaseHistoryTask = new LoadPurchaseHistoryTask();
            // Runs on the shared thread pool rather than the default serial executor.
            mLoadPurchaseHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling here means onCancelled runs instead of onPostExecute, so a late result does
        // not update this destroyed activity's views.
        if (mLoadPurchaseHistoryTask != null) {
            mLoadPurchaseHistoryTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public class LoadPurchaseHistoryTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("LoadPurchaseHistoryTask","Task onPreExecute ");

            // Example: the initial run sets skip 0 and requests items 0 to 11; a later run with
            // the flag false raises skip to 12 and requests 12 to 23, then 24, and so on.
            if (mLoadMoreFlag) {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            } else {
                skip += 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Checked before any request is built; the returned code makes onPostExecute show a
            // toast instead of an error.
            if (!Utility.isInternetConnected(PurchaseHistoryActivity.this)) {
                return "no_internet";
            }

            // If the request below throws, this initial response is kept and is what the status
            // check sees.
            ServiceResponse httpResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryParam = new HashMap<>();
            queryParam.put("skip", "" + skip);
            queryParam.put("limit", "12");

            boolean isError = false;

            try {
                httpResponse = ApiClient.doGetRequest("/users/transactions/get", queryParam, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (httpResponse.getStatusCode() == 200) {
                String response = httpResponse.getResponse();
                try {

                    // This plain-text reply is not JSON, so it is caught before parsing; otherwise
                    // it would end as a parse error instead of a login redirect.
                    if (response.trim().equals("Auth token do not match")) {
                        return "Auth token do not match" ;
                    }
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray purchaseHistoryList = jsonObject.getJSONArray("data" );

                    // Cleared on every successful response, so the buffer holds only the page just
                    // fetched.
                    PURCHASE_HISTORY_LIST_NEW.clear();
                    if (purchaseHistoryList.length() > 0) {
                        for (int i = 0; i < purchaseHistoryList.length(); i++) {
                            JSONObject obj = purchaseHistoryList.getJSONObject(i);
                            PurchaseHistoryEntity purchaseHistoryEntity = new PurchaseHistoryEntity();
                            // A missing TXNID shows as NA and a missing ORDERID or PAYMENTMODE
                            // becomes an empty string. A missing TXNAMOUNT or createdDate throws
                            // instead and fails the whole page.
                            purchaseHistoryEntity.setTransactionId(obj.optString("TXNID","NA"));
                            purchaseHistoryEntity.setOrderId(obj.optString("ORDERID", ""));
                            purchaseHistoryEntity.setPaymentMode(obj.optString("PAYMENTMODE", ""));
                            // Example: symbol Rs and TXNAMOUNT 499 give the display text Rs 499.
                            purchaseHistoryEntity.setAmount(mCurrencySymbol + " " + obj.getString("TXNAMOUNT"));
                            // Stores the raw $date value of the nested createdDate object as a
                            // string, without formatting.
                            purchaseHistoryEntity.setDate(obj.getJSONObject("createdDate").getString("$date"));

                            // The discount is set only when present; otherwise the entity keeps
                            // whatever default it has.
                            if(obj.has("promoDiscount")) {
                                purchaseHistoryEntity.setPromoDiscount(obj.getDouble("promoDiscount"));
                            }

                            // A transaction without a promo code shows NA.
                            if(obj.has("promocode")) {
                                purchaseHistoryEntity.setPromoCode(obj.getString("promocode"));
                            } else{
                                purchaseHistoryEntity.setPromoCode("NA");
                            }

                            // items collects full item records while sb builds a one-line summary
                            // of their titles.
                            ArrayList<PurchaseItemEntity> items = new ArrayList<>();
                            JSONArray arr = obj.getJSONArray("items");
                            if (arr.length() > 0) {
                                StringBuilder sb = new StringBuilder();
                                for (int j=0; j<arr.length(); j++) {
                                    PurchaseItemEntity itemEntity = new PurchaseItemEntity() ;
                                    JSONObject itemObj = arr.getJSONObject(j);
                                    sb.append(itemObj.getString("title"));
                                    sb.append(",");
                                    sb.append(" ");

                                    itemEntity.setType(itemObj.getString("type"));
                                    itemEntity.setId(itemObj.getString("id"));
                                    itemEntity.setTitle(itemObj.getString("title"));
                                    itemEntity.setQuantity(itemObj.getString("quantity"));
                                    itemEntity.setPrice(itemObj.getString("price"));
                                    // Every item field except eid is read with a throwing getter,
                                    // so one missing field raises JSONException and the page ends
                                    // as false.
                                    itemEntity.setDiscount(itemObj.getDouble("discount"));
                                    itemEntity.setMrp(itemObj.getString("mrp"));
                                    itemEntity.setPubProductId(itemObj.getString("pubProductId"));

                                    if(itemObj.has("eid")) {
                                        itemEntity.setEid(itemObj.getString("eid"));
                                    }

                                    items.add(itemEntity);

                                }
                                // drop the trailing ", "
                                sb.setLength(sb.length() - 2);
                                // Example: titles A and B build "A, B, ", and trimming two
                                // characters leaves "A, B". A transaction with an empty items
                                // array gets neither a summary nor a list.
                                purchaseHistoryEntity.setItems(sb.toString());
                                purchaseHistoryEntity.setPurchasedItemsList(items);
                            }

                            PURCHASE_HISTORY_LIST_NEW.add(purchaseHistoryEntity);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any parse failure turns the whole page into false, so entries already added
                    // to the buffer are not shown.
                    isError = true;
                }
            } else {
                // Any status other than 200 is treated as an error.
                isError = true;
            }

            if (isError) {
                return "false";
            } else {
                return "true";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            // Reset after every run, so the next task started fetches the following page.
            mLoadMoreFlag = false;

            if (result.equals("Auth token do not match")) {
                // On the token-mismatch reply the user is sent to login and this screen closes.
                cancel(true);
                Utility.startLoginActivity(PurchaseHistoryActivity.this);
                finish();
            } else if (result.equals("no_internet")) {
                Toast.makeText(PurchaseHistoryActivity.this, getString(R.string.no_internet_connection),Toast.LENGTH_LONG).show();
                // Returns before the isLoading reset at the end of this method.
                return;
            } else if (result.equals("true")) {

                if(PURCHASE_HISTORY_LIST_NEW != null) {
                    if (PURCHASE_HISTORY_LIST_NEW.size() > 0) {
                        GalridexLogger.debug("Size:", String.valueOf(PURCHASE_HISTORY_LIST_NEW.size()));
                        // A non-empty page goes to the adapter as the same buffer object that
                        // later runs clear and refill.
                        mAdapter.updateEntries(PURCHASE_HISTORY_LIST_NEW);
                    } else {
                        // An empty page, whether from the first run or a later one, shows the
                        // no-data icon and message.
                        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                        mNoContentMessage.setText(getString(R.string.no_data_found));
                        mNoContentMessage.setVisibility(View.VISIBLE);
                        mNoContentIcon.setVisibility(View.VISIBLE);
                    }
                }else{
                    Toast.makeText(PurchaseHistoryActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(PurchaseHistoryActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }

            // The adapter's static isLoading flag is cleared after every outcome except no
            // internet.
            if (PurchaseHistoryAdapter.isLoading) {
                PurchaseHistoryAdapter.isLoading = false;
            }
        }
    }
}
