/*
 * Lists wallet transactions in pages of 12 fetched from the users/wallet/transactions/get
 * endpoint. The first page shows a full-screen spinner and later pages show a footer spinner. The
 * adapter calls back through getSkipCount and loadMoreData, and each load cancels the previous
 * LoadTransactionsTask and starts a new one on the thread pool. The task shares skip,
 * mLoadMoreFlag and mItemsList with the fragment. onPreExecute moves or resets skip,
 * doInBackground builds a private batch, and onPostExecute appends it, rolls skip back on failure
 * and clears the adapter's static loading flag.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.adapters.WalletTransactionAdapter;
import com.galridex.reader.entities.WalletTransactionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletTransactionsFragment extends Fragment implements WalletTransactionAdapter.TransactionListener {

	private RecyclerView mItemsRecyclerView;
	private ArrayList<WalletTransactionEntity> mItemsList = new ArrayList<WalletTransactionEntity>();
	private WalletTransactionAdapter mAdapter;
	private ProgressBar mProgressBar;
	/**
	 * Offset of the page being requested (0, 12, 24 and so on), changed in onPreExecute before
	 * doInBackground reads it.
	 */
	private int skip = 0;
	/**
	 * Set by loadMoreData before each task starts and reset to false in onPostExecute.
	 */
	private boolean mLoadMoreFlag = false;
	private LoadTransactionsTask mLoadTransactionsTask;
	private ProgressBar mFooterProgressBar;
	/**
	 * When true, the request adds a queryData filter and a sort on validTill, and the adapter gets
	 * the same flag when it is built.
	 */
	private boolean isExpiring = false;
	private String mCreditLabel;
	private TextView mNoItemTextLabel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.store_courses_fragment, container, false);
		mItemsRecyclerView = (RecyclerView) view.findViewById(R.id.course_items_list);
		mProgressBar = (ProgressBar) view.findViewById(R.id.course_progress_bar);
		mFooterProgressBar = (ProgressBar) view.findViewById(R.id.course_footer_progress_bar);
		mNoItemTextLabel = (TextView) view.findViewById(R.id.no_data_text);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();

		if (args != null) {
			isExpiring = args.getBoolean("IS_EXPIRING");
			mCreditLabel = args.getString("ORG_CREDIT_LABEL");
		}

		mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));

		// mItemsList is only changed in place with clear and addAll and is never reassigned, so
		// the reference given here stays the list the task fills.
		mAdapter = new WalletTransactionAdapter(getActivity(), MyWalletTransactionsFragment.this, mItemsList, isExpiring, mCreditLabel);
		mItemsRecyclerView.setAdapter(mAdapter);

		// The first load is a fresh one: skip is reset to 0 and the list is cleared before the
		// request.
		loadMoreData(false);

	}

	/**
	 * Reports the offset of the most recently requested page.
	 */
	@Override
	public int getSkipCount() {
		return skip;
	}

	public class LoadTransactionsTask extends AsyncTask<Void, String, String> {

		private ArrayList<WalletTransactionEntity> mNewItems = new ArrayList<WalletTransactionEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mNoItemTextLabel.setVisibility(View.GONE);

			if (mLoadMoreFlag) {
				// Example: after the first page skip is 0; the first load-more raises it to 12, so
				// the request asks for items 12 to 23.
				skip = skip + 12;
				mProgressBar.setVisibility(View.GONE);
				mFooterProgressBar.setVisibility(View.VISIBLE);
			} else {
				skip = 0;
				// The clear runs on the UI thread before any request, so a refresh never mixes old
				// rows with new ones.
				mItemsList.clear();
				mAdapter.notifyDataSetChanged();
				mProgressBar.setVisibility(View.VISIBLE);
				mFooterProgressBar.setVisibility(View.GONE);
			}

		}

		@Override
		protected String doInBackground(Void... params) {
			// Starting with Utility.NULL_STATUS_CODE means a thrown IOException or
			// IllegalStateException leaves a status other than 200, and the parsing block is
			// skipped.
			ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			String result = "false";
			Map<String, String> params_GET = new HashMap<String, String>();
			params_GET.put("limit", "12");
			params_GET.put("skip", skip + "");

			if (isExpiring) {
				params_GET.put("queryData", "{unused: {$gt: 0}}");
				params_GET.put("sortBy", "validTill");
			}

			try {
				response = ApiClient.doGetRequest("users/wallet/transactions/get", params_GET);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (response.getStatusCode() == 200) {
				try {
					JSONObject resultJson = new JSONObject(response.getResponse());
					JSONArray itemsArray = resultJson.getJSONArray("data");
					for (byte id = 0; id < itemsArray.length(); id++) {

						JSONObject itemJson = itemsArray.getJSONObject(id);
						WalletTransactionEntity item = new WalletTransactionEntity();

						// getLong and getString throw JSONException when a field is missing, which
						// abandons the whole page with result still false, so items already parsed
						// into mNewItems are never shown.
						item.setAmount(itemJson.getLong("amount"));
						item.setClosingBalance(itemJson.getLong("balance"));
						item.setDate(Utility.stringToGalridexDate(itemJson.getJSONObject("createdDate").getString("$date")));

						// A transaction without validTill gets an empty expiry date rather than
						// null.
						if (itemJson.has("validTill"))
							item.setExpiryDate(Utility.stringToGalridexDate(itemJson.getJSONObject("validTill").getString("$date")));
						else
							item.setExpiryDate("");

						item.setTitle(itemJson.getString("message"));

						// Items are collected here and added to the shared list on the UI thread.
						// A fresh load (skip 0) clears the list first.
						mNewItems.add(item);
					}
					result = "true";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Returns "false" on a network or JSON failure, so the error toast in
			// onPostExecute shows.
			return (result);
		}

		@Override
		protected void onPostExecute(String result) {

			mFooterProgressBar.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			// A failed load-more gives back its page offset so the same page is asked for again.
			if (mLoadMoreFlag && !result.equals("true"))
				skip = skip - 12;
			mLoadMoreFlag = false;

			if (result.equals("true")) {
				mItemsList.addAll(mNewItems);
				mAdapter.notifyDataSetChanged();

				// The empty-state label appears only when the whole list is empty, not just this
				// page, for example when a fresh load returns zero items.
				if (mAdapter.getItemCount() == 0) {
					mNoItemTextLabel.setText(getString(R.string.no_transactions_found));
					mNoItemTextLabel.setVisibility(View.VISIBLE);
				}
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
			}

			// The adapter's static loading flag is reset on both success and failure.
			if (WalletTransactionAdapter.isLoading)
				WalletTransactionAdapter.isLoading = false;
		}
	}

	@Override
	public void loadMoreData(boolean loadMore) {
		mLoadMoreFlag = loadMore;

		// Any earlier task is cancelled first, so only the newest request updates the views. Its
		// items are not added to the shared list.
		if (mLoadTransactionsTask != null)
			mLoadTransactionsTask.cancel(true);

		mLoadTransactionsTask = new LoadTransactionsTask();
		// The thread pool executor is used instead of the default serial one, so a cancelled task
		// still inside its request does not hold up the new one.
		mLoadTransactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the task does not
		// touch these views once they are gone.
		if (mLoadTransactionsTask != null)
			mLoadTransactionsTask.cancel(true);
	}
}
