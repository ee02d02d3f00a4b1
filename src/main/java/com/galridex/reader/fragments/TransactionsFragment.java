/*
 * Shows a paged list of affiliate sales transactions with summary totals, and reloads them from
 * the server whenever the date range, status, channel or item filter changes. The date range
 * button, the filter bottom sheet callbacks and the tag close icons all end in loadMoreData, which
 * cancels any running LoadTransactionssTask and starts a new one. That task builds its query from
 * the shared filter fields and the skip offset on a background thread and parses the totals and
 * rows. On the main thread it then appends the rows to mItemsList, notifies the adapter and
 * refreshes the summary and tag views. A fresh load expects its caller to clear mItemsList first,
 * and the offset moves in steps of 12 rows.
 */
package com.galridex.reader.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.TransactionsAdapter;
import com.galridex.reader.entities.TransactionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both the adapter and the filter bottom sheet. The adapter side reads
 * the paging offset and asks for another page through getSkipCount and loadMoreData; the sheet
 * side hands back filter choices through applyFilters and clearFilters.
 */
public class TransactionsFragment extends Fragment implements TransactionsAdapter.TransactionListener, TransactionFiltersBottomSheet.TransactionFiltersListener {

    private RecyclerView mItemsRecyclerView;
    private TransactionsAdapter mAdapter;
    /**
     * This is the same list object that is handed to the adapter in onActivityCreated, so clearing
     * or extending it here changes what the adapter holds.
     */
    private ArrayList<TransactionEntity> mItemsList = new ArrayList<>();
    private TextView mTotalTransactionsTextView, mSuccessfulTransactionsTextView,
            mTransactionAmountTextView, mNoItemTextLabel, mChannelTagsTextView, mStatusTagsTextView,
            mAffiliateTextView, mItemLabelTagsTextView, mFiltersTextView;
    private LinearLayout mFilterContainer, mStatusParent, mChannelParent, mItemLabelParent;
    private HorizontalScrollView mTopContainer, mDatePickerContainer, mTagsParent;
    private ProgressBar mProgressBar, mFooterProgressBar;

    private LoadTransactionssTask mLoadTransactionssTask;
    private RelativeLayout mTransactionsDataContainer;
    /**
     * Set by loadMoreData and read by the task in onPreExecute and onPostExecute. It decides
     * whether the offset moves forward and which spinner is shown.
     */
    private boolean mLoadMoreFlag = false;
    /**
     * Sort order and field are sent unchanged with every request; nothing in this class changes
     * them.
     */
    private String mSortDir = "-1";
    private String mSortBy = "createdDate";
    /**
     * Row offset of the next request; one page is 12 rows.
     */
    private int skip = 0;
    private int mTotalTransactions = 0;
    private int mSuccessfulTransactions = 0;
    /**
     * Sent as the createdDate query value. It comes either from the "DAYS" argument or from the
     * custom range string that the date range button builds.
     */
    private String mDays;
    private DatePickerDialog mDatePickerDialog;
    private TransactionFiltersBottomSheet mBottomSheetFragment;
    private ImageView mStatusTagsImageView, mChannelTagsImageView, mItemLabelTagsImageView;
    /**
     * "All" for status and channel, and an empty item id, mean that no filter of that kind is
     * sent.
     */
    private String mCurrentStatus = "All", mCurrentChannel = "All", mCurrentItemId = "", mCurrentItemTitle = "";
    private TextInputEditText mFromDateField, mToDateField;
    private Button mDateRangeButton;
    private String mCurrencySymbol;
    private boolean isDateRange = false;
    private SessionUtility mPrefs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transactions_fragment, container, false);

        mItemsRecyclerView = view.findViewById(R.id.transactions_recycler_view);
        mProgressBar = view.findViewById(R.id.transactions_progress_bar);
        mFooterProgressBar = view.findViewById(R.id.footer_progress_bar);

        mTotalTransactionsTextView = view.findViewById(R.id.total_transactions_text_view);
        mSuccessfulTransactionsTextView = view.findViewById(R.id.successful_transactions_text_view);
        mTransactionAmountTextView = view.findViewById(R.id.transaction_amount_text_view);
        mAffiliateTextView = view.findViewById(R.id.affiliate_commission_text_view);
        mNoItemTextLabel = view.findViewById(R.id.no_data_text);
        mFiltersTextView = view.findViewById(R.id.filter_btn);
        mDateRangeButton = view.findViewById(R.id.date_range_button);

        mFromDateField = view.findViewById(R.id.from_date);
        mToDateField = view.findViewById(R.id.to_date);

        ImageView fromDateImageView = view.findViewById(R.id.from_date_calendar);
        ImageView toDateImageView = view.findViewById(R.id.to_date_calendar);

        mDatePickerContainer = view.findViewById(R.id.date_picker_container);
        mFilterContainer = view.findViewById(R.id.filter_container);
        mTopContainer = view.findViewById(R.id.top_container);

        mTransactionsDataContainer = view.findViewById(R.id.transaction_container);

        mStatusParent = view.findViewById(R.id.status_tag_parent);
        mChannelParent = view.findViewById(R.id.channel_tag_parent);
        mItemLabelParent = view.findViewById(R.id.item_tag_parent);

        mStatusTagsImageView = view.findViewById(R.id.status_tag_icon);
        mChannelTagsImageView = view.findViewById(R.id.channel_tag_icon);
        mItemLabelTagsImageView = view.findViewById(R.id.item_tag_icon);

        mStatusTagsTextView = view.findViewById(R.id.status_tag_text);
        mChannelTagsTextView = view.findViewById(R.id.channel_tag_text);
        mItemLabelTagsTextView = view.findViewById(R.id.item_tag_text);
        mTagsParent = view.findViewById(R.id.tags_parent);

        // Both fields must be non-empty before anything loads. The range then becomes "custom-" +
        // from + "-" + to, with each part in the day/month/year form the picker writes. The offset
        // needs no reset here because a non-paging load sets it to 0 in onPreExecute.
        mDateRangeButton.setOnClickListener(v -> {
            if (mFromDateField.getText().toString().isEmpty()) {
                Toast.makeText(getActivity(), "From date is empty", Toast.LENGTH_SHORT).show();
            } else if (mToDateField.getText().toString().isEmpty()) {
                Toast.makeText(getActivity(), "To date is empty", Toast.LENGTH_SHORT).show();
            } else {
                mItemsList.clear();
                isDateRange = true;
                mDays = "custom" + "-" + mFromDateField.getText().toString() + "-" + mToDateField.getText().toString();
                loadMoreData(false);
            }
        });

        fromDateImageView.setOnClickListener(v -> showCalender(true));
        toDateImageView.setOnClickListener(v -> showCalender(false));
        mFromDateField.setOnClickListener(v -> showCalender(true));
        mToDateField.setOnClickListener(v -> showCalender(false));

        // Each close icon resets one filter to its default and reuses applyFilters to reload. The
        // tag rows are shown or hidden again only after a successful load, in refreshFiltersUi.
        mStatusTagsImageView.setOnClickListener(v -> {
            mCurrentStatus = "All";
            mStatusParent.setVisibility(View.GONE);
            applyFilters(mCurrentStatus, mCurrentChannel, mCurrentItemId, mCurrentItemTitle);
        });

        mChannelTagsImageView.setOnClickListener(v -> {
            mCurrentChannel = "All";
            mChannelParent.setVisibility(View.GONE);
            applyFilters(mCurrentStatus, mCurrentChannel, mCurrentItemId, mCurrentItemTitle);
        });

        mItemLabelTagsImageView.setOnClickListener(v -> {
            mCurrentItemId = "";
            mCurrentItemTitle = "";
            mItemLabelParent.setVisibility(View.GONE);
            applyFilters(mCurrentStatus, mCurrentChannel, mCurrentItemId, mCurrentItemTitle);
        });

        mFiltersTextView.setOnClickListener(v -> showTransactionFiltersBottomSheet());
        // The column count comes from an integer resource, so the grid can differ by screen
        // configuration.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        return view;
    }

    /**
     * Dismisses any picker already showing so only one dialog exists at a time. The new one opens
     * on today's date.
     */
    private void showCalender(final boolean from) {
        if (mDatePickerDialog != null && mDatePickerDialog.isShowing()) {
            mDatePickerDialog.dismiss();
            mDatePickerDialog = null;
        }
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        mDatePickerDialog = new DatePickerDialog(getActivity(), (view1, year1, monthOfYear, dayOfMonth) -> {
            // The picker's month is zero-based, hence the +1. Day 5 of month index 0 is written as
            // "5/1/" plus the year, with no zero padding.
            if (from)
                mFromDateField.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year1);
            else
                mToDateField.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year1);

        }, year, month, day);

        mDatePickerDialog.show();
    }

    /**
     * Reads the range key from the arguments. "date_range" shows the date fields and skips the
     * first automatic load until the user presses the range button.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            mDays = bundle.getString("DAYS");
        }

        if (mDays != null && mDays.equalsIgnoreCase("date_range")) {
            isDateRange = true;
        } else {
            isDateRange = false;
        }

        // Runs before the adapter is created because it only toggles the date picker container.
        refreshUi();

        if (getActivity() != null)
            getActivity().setTitle(getResources().getString(R.string.affiliate_sales));
        // Both the currency symbol and the preferences are read before the first load starts.
        // parseResponse and doInBackground use them on the background thread.
        mCurrencySymbol = getString(R.string.currency_symbol);
        mPrefs = SessionUtility.getInstance(getActivity());
        mAdapter = new TransactionsAdapter(getActivity(), mItemsList, this);
        mItemsRecyclerView.setAdapter(mAdapter);
        // Loads only when the list is still empty, so recreating the view while rows are kept does
        // not fetch the first page again.
        if (mItemsList.size() == 0 && !isDateRange) {
            loadMoreData(false);
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Affiliate Sales Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);

    }

    private void refreshUi() {
        if (isDateRange) {
            mDatePickerContainer.setVisibility(View.VISIBLE);
        } else {
            mDatePickerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps one sheet instance. If it is already added it is dismissed first, then shown again
     * with the current filters as its arguments. It is shown only while a fragment manager is
     * available.
     */
    private void showTransactionFiltersBottomSheet() {
        if (mBottomSheetFragment == null) {
            mBottomSheetFragment = new TransactionFiltersBottomSheet();
        } else if (mBottomSheetFragment.isAdded()) {
            mBottomSheetFragment.dismiss();
        }
        Bundle bundle = new Bundle();
        bundle.putString("CHANNEL", mCurrentChannel);
        bundle.putString("STATUS", mCurrentStatus);
        bundle.putString("ITEM_ID", mCurrentItemId);
        bundle.putString("ITEM_TITLE", mCurrentItemTitle);
        mBottomSheetFragment.setArguments(bundle);
        mBottomSheetFragment.setListener(this);

        if (getFragmentManager() != null)
            mBottomSheetFragment.show(getFragmentManager(), "TransactionFiltersBottomSheet");
    }

    /**
     * Restores the default status, channel and item id, empties the list and loads the first page
     * again.
     */
    @Override
    public void clearFilters() {
        mCurrentStatus = "All";
        mCurrentChannel = "All";
        mCurrentItemId = "";
        mItemsList.clear();
        skip = 0;
        loadMoreData(false);
    }

    /**
     * The parameters have the same names as the fields, so "this." is needed to store them. The
     * list is emptied so that the first page replaces the old rows instead of being appended to
     * them.
     */
    @Override
    public void applyFilters(String mCurrentStatus, String mCurrentChannel, String mCurrentItemId, String mCurrentItemTitle) {
        this.mCurrentStatus = mCurrentStatus;
        this.mCurrentChannel = mCurrentChannel;
        this.mCurrentItemId = mCurrentItemId;
        this.mCurrentItemTitle = mCurrentItemTitle;

        mItemsList.clear();
        skip = 0;
        loadMoreData(false);
    }

    /**
     * A tag is visible only when its filter differs from the default, and the scrolling tag row is
     * visible when at least one tag is. The texts are set either way, so a hidden tag keeps its
     * last value.
     */
    private void refreshFiltersUi() {
        boolean tagsVisible = false;
        if (mCurrentStatus.equalsIgnoreCase("All")) {
            mStatusParent.setVisibility(View.GONE);
        } else {
            mStatusParent.setVisibility(View.VISIBLE);
            tagsVisible = true;
        }

        if (mCurrentChannel.equalsIgnoreCase("All")) {
            mChannelParent.setVisibility(View.GONE);
        } else {
            mChannelParent.setVisibility(View.VISIBLE);
            tagsVisible = true;
        }

        if (mCurrentItemId.isEmpty()) {
            mItemLabelParent.setVisibility(View.GONE);
        } else {
            mItemLabelParent.setVisibility(View.VISIBLE);
            tagsVisible = true;
        }

        mStatusTagsTextView.setText(mCurrentStatus);
        mChannelTagsTextView.setText(mCurrentChannel);
        mItemLabelTagsTextView.setText(mCurrentItemTitle);

        if (tagsVisible) {
            mTagsParent.setVisibility(View.VISIBLE);
        } else {
            mTagsParent.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the adapter the current row offset.
     */
    @Override
    public int getSkipCount() {
        return skip;
    }

    /**
     * Cancelling the running task stops its rows from being used, because a cancelled AsyncTask
     * gets onCancelled instead of onPostExecute. Running on THREAD_POOL_EXECUTOR lets the new task
     * start without waiting for the old one.
     */
    @Override
    public void loadMoreData(boolean loadMoreFlag) {
        mLoadMoreFlag = loadMoreFlag;
        if (mLoadTransactionssTask != null)
            mLoadTransactionssTask.cancel(true);
        mLoadTransactionssTask = new LoadTransactionssTask();
        mLoadTransactionssTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Holds this page's summary strings and parsed rows between the background step and
     * onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadTransactionssTask extends AsyncTask<Void, String, String> {

        String transactionAmount;
        String commissionAmount;
        ArrayList<TransactionEntity> rows = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoItemTextLabel.setVisibility(View.GONE);

            // A next-page load moves the offset forward by one page and shows only the footer
            // spinner. After two such loads the offset is 24. A fresh load resets it to 0 and
            // shows the full-screen spinner.
            if (mLoadMoreFlag) {
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The request starts from an empty response with Utility.NULL_STATUS_CODE. If building
            // or sending the request throws, the status check below sees this placeholder and the
            // task returns "false".
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                Map<String, String> params = new HashMap<>();
                params.put("limit", String.valueOf(12));
                params.put("skip", "" + skip);
                params.put("sortBy", mSortBy);
                params.put("sortDir", mSortDir);
                // Sends the device's standard-time offset so that the server can group dates by
                // local time.
                params.put("timezoneOffset", String.valueOf(getOffsetinMinutes()));

                JSONObject queryObj = new JSONObject();
                // Status names map to fixed RESPCODE values. "All" and any unlisted name add no
                // status condition.
                if (mCurrentStatus.equalsIgnoreCase("Success")) {
                    queryObj.put("RESPCODE", "01");
                } else if (mCurrentStatus.equalsIgnoreCase("Initiated")) {
                    queryObj.put("RESPCODE", "123456");
                } else if (mCurrentStatus.equalsIgnoreCase("Refund")) {
                    queryObj.put("RESPCODE", "REFUND");
                }

                // Channel names map to CHANNELID values; "Android" is sent as "WAP". "All" adds no
                // channel condition.
                if (mCurrentChannel.equalsIgnoreCase("Web")) {
                    queryObj.put("CHANNELID", "WEB");
                } else if (mCurrentChannel.equalsIgnoreCase("Android")) {
                    queryObj.put("CHANNELID", "WAP");
                } else if (mCurrentChannel.equalsIgnoreCase("iOS")) {
                    queryObj.put("CHANNELID", "iOS");
                }

                if (!mCurrentItemId.isEmpty()) {
                    queryObj.put("items.id", mCurrentItemId);
                }
                queryObj.put("createdDate", mDays);

                params.put("queryData", queryObj.toString());
                // The path includes the organisation id from ApplicationLevel. All filters travel
                // in the "queryData" parameter as one JSON string.
                serviceResponse = ApiClient.doGetRequest("/transactions" + "/" + ApplicationLevel.getInstance().getOrgId() + "/get", params);

            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // Only a 200 response is parsed. A missing "successfulTransactionData" or "data" key
            // throws a JSONException, and the task returns "false".
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonResponse = new JSONObject(serviceResponse.getResponse());
                    mTotalTransactions = jsonResponse.optInt("total", 0);
                    JSONObject jsonObject = jsonResponse.getJSONObject("successfulTransactionData");

                    // The rate is treated as a percentage. An amount of 500.0 at rate 10 gives a
                    // commission of 50.0.
                    int commission = mPrefs.getUserCommissionRate();
                    mSuccessfulTransactions = 0;

                    // With one currency the amount and commission are shown without separators.
                    // With an empty object neither string is assigned, and both stay null.
                    if (jsonObject.length() == 1) {
                        double amount;

                        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                            String currency = iter.next();
                            JSONObject currencyData = jsonObject.getJSONObject(currency);
                            mSuccessfulTransactions = currencyData.optInt("count", 0);
                            amount = currencyData.optDouble("amount", 0);
                            transactionAmount = Utility.getCurrencySymbol(currency) + amount;
                            if (amount > 0) {
                                commissionAmount = Utility.getCurrencySymbol(currency) + ((amount * commission) / 100);
                            } else {
                                commissionAmount = "-";
                            }
                        }
                    } else if (jsonObject.length() > 1) {
                        StringBuilder transactionAmountStringBuilder = new StringBuilder();
                        StringBuilder commissionAmountStringBuilder = new StringBuilder();
                        double amount;

                        // Counts are summed over all currencies of this response
                        mSuccessfulTransactions = 0;
                        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                            String currency = iter.next();
                            JSONObject currencyData = jsonObject.getJSONObject(currency);
                            mSuccessfulTransactions += currencyData.optInt("count", 0);
                            amount = currencyData.optDouble("amount", 0);
                            transactionAmountStringBuilder.append("|").append(Utility.getCurrencySymbol(currency)).append(amount);
                            if (amount > 0) {
                                commissionAmountStringBuilder.append("|").append(Utility.getCurrencySymbol(currency)).append(((amount * commission) / 100));
                            } else {
                                commissionAmountStringBuilder.append("|").append("-");
                            }
                        }
                        transactionAmount = transactionAmountStringBuilder.substring(1);
                        commissionAmount = commissionAmountStringBuilder.substring(1);
                    }

                    // Rows are collected on this background thread and added to mItemsList in
                    // onPostExecute, where the adapter is told. Callers clear the list before a fresh load,
                    // so a first page replaces the old rows and a later page adds to them.
                    JSONArray jsonArray1 = jsonResponse.getJSONArray("data");
                    // A single row with a missing field throws inside parseResponse, so the whole
                    // page returns "false".
                    for (int i = 0; i < jsonArray1.length(); i++)
                        rows.add(parseResponse(jsonArray1.getJSONObject(i)));
                    return "true";

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            // Skips all view work when the fragment has already been detached, because getActivity
            // and the views may not be usable then.
            if (isAdded() && getActivity() != null) {
                mFooterProgressBar.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                // A next-page load that did not succeed gives its page back, so the same offset is asked for again.
                if (mLoadMoreFlag && !s.equalsIgnoreCase("true"))
                    skip = skip - 12;
                // Cleared so that the next load decides its own paging mode through loadMoreData.
                mLoadMoreFlag = false;
                if (s.equals("Auth token do not match")) {
                    cancel(true);
                    Utility.startLoginActivity(getActivity());
                    getActivity().finish();
                } else {
                    if (s.equalsIgnoreCase("true")) {
                        mItemsList.addAll(rows);
                        mAdapter.upDateEntries();
                        refreshUi();
                        refreshFiltersUi();
                        mTotalTransactionsTextView.setText(String.valueOf(mTotalTransactions));
                        mSuccessfulTransactionsTextView.setText(String.valueOf(mSuccessfulTransactions));
                        mTransactionAmountTextView.setText(transactionAmount);
                        mAffiliateTextView.setText(commissionAmount);


                        // The empty message appears only when the adapter holds no rows at all. An
                        // empty later page after earlier rows shows nothing.
                        if (mAdapter.getItemCount() == 0) {
                            mNoItemTextLabel.setText(getString(R.string.no_data_found));
                            mNoItemTextLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                    }
                }
                // Resets the adapter's static isLoading flag after every finished load, whether or
                // not it succeeded.
                if (TransactionsAdapter.isLoading) {
                    TransactionsAdapter.isLoading = false;
                }
            }
        }
    }

    /**
     * Uses the raw offset, which leaves out daylight saving, and flips its sign. A zone 5 hours 30
     * minutes ahead gives 19,800,000 ms, then 330 minutes, and -330 is sent.
     */
    private int getOffsetinMinutes() {
        long milliseconds = TimeZone.getDefault().getRawOffset();
        return (int) -TimeUnit.MILLISECONDS.toMinutes(milliseconds);
    }

    /**
     * Any missing key throws a JSONException, which fails the whole page in doInBackground. The
     * amount is prefixed with the string-resource currency symbol instead of a per-currency one,
     * and a whole amount such as 250 prints as "250.0".
     */
    private TransactionEntity parseResponse(JSONObject jsonObject) throws JSONException {

        TransactionEntity entity = new TransactionEntity();
        entity.setAmount(mCurrencySymbol + jsonObject.getDouble("TXNAMOUNT"));
        entity.setChannel(jsonObject.getString("CHANNELID"));
        entity.setDate(Utility.stringToGalridexDate(jsonObject.getJSONObject("createdDate").getString("$date")));
        entity.setStatus(jsonObject.getString("STATUS"));
        entity.setUserName(jsonObject.getString("userName"));
        entity.setUserPhone(jsonObject.getString("userPhone"));
        entity.setTxnId(jsonObject.getString("TXNID"));
        entity.setOrderId(jsonObject.getString("ORDERID"));

        StringBuilder itemsStringBuilder = new StringBuilder();
        JSONArray itemsArray = jsonObject.getJSONArray("items");
        // Each title is added after ", ", which is removed again, so titles "A","B" become
        // "A, B". An empty items array gives an empty string.
        for(int i = 0; i<itemsArray.length(); i++){
            itemsStringBuilder.append(", ").append(itemsArray.getJSONObject(i).getString("title"));
        }
        entity.setItems(itemsStringBuilder.length() > 0 ? itemsStringBuilder.substring(2) : "");
        // The profile thumbnail address is built from the row's userId.
        entity.setProfilePicUrl("https://learn.example/readerapi/profile/" + jsonObject.getString("userId") + "/thumb");
        return entity;
    }
}
