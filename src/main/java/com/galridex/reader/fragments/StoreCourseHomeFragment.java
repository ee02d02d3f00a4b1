/*
 * Builds a store home screen as a vertical list whose first row is a strip of category tags and
 * whose other rows each hold a horizontally scrolling, paged strip of course cards. Row
 * definitions come from the organisation settings kept in SessionUtility. Each strip fetches its
 * cards twelve at a time from the sub-filters endpoint on a background AsyncTask, and grows as the
 * user reaches its last card. Paging state lives on each row's StoreHomeEntity (loaded items, skip
 * offset, loading flag), so it survives when RecyclerView rebinds a row with a new
 * HorizontalAdapter. mRowAdapters maps each row entity to the adapter bound most recently, so
 * finished pages reach the strip now on screen. Cards open a detail screen, add to the cart or
 * start a single-click checkout, while tags and More buttons open category or full-list screens.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.customviews.WrapContentLinearLayoutManager;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.SingleClickCheckoutUtil;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreCourseHomeFragment extends Fragment {

	private RecyclerView mStoreHomeScreenRecyclerView;
	/**
	 * Stays null unless the session says a country code is required; only then is a country
	 * parameter added to the card and category requests.
	 */
	private String mCountryCode;
	/**
	 * Replaced in onActivityCreated by the session's symbol, or by the currency_symbol string when
	 * the session holds an empty one; it prefixes MRP and buy-button prices.
	 */
	private String mCurrencySymbol = "";
	private Activity mActivity;

	private Bundle mArgs;
	/**
	 * Item type from the ITEM_TYPE argument; sent as the type parameter of every request and
	 * passed on to the category and full-list screens.
	 */
	private String mType;
	/**
	 * One entry per strip row; adapter position p shows entry p - 1 because position 0 is the
	 * header. Being a field, it outlives a rebuilt view on the same fragment instance, which is
	 * why onActivityCreated fills it only when empty.
	 */
	private ArrayList<StoreHomeEntity> mDataList = new ArrayList<>();
	private VerticalAdapter mVerticalAdapter;
	private Drawable mPackageDrawable;
	private GlideRequests mGlideRequests;
	private ProgressBar mProgressBar;
	/**
	 * Organisation switch read from courseRatings; when false, no card shows a rating block
	 * whatever the course itself allows.
	 */
	private boolean isCourseRatingsAllowed = true;
	/**
	 * Keyed by reference identity rather than equals, so two rows with equal content still map to
	 * their own adapters. Each HorizontalAdapter.setData overwrites the entry for its row, so a
	 * page finishing after the row was rebound goes to the adapter now showing that row, not to
	 * the one that started the request.
	 */
	private final Map<StoreHomeEntity, TaskDelegate> mRowAdapters = new IdentityHashMap<>();
	ApplicationLevel mApp;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Used for the layout manager, Glide, toasts and starting activities from the adapters
		// below.
		mActivity = activity;
		mApp = ApplicationLevel.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.store_fragment, container, false);
		mProgressBar = rootView.findViewById(R.id.store_progress_bar);
		mStoreHomeScreenRecyclerView = rootView.findViewById(R.id.store_home_vertical_list);
		// Declares that adapter changes do not resize the outer list itself, letting RecyclerView
		// skip a full relayout on updates.
		mStoreHomeScreenRecyclerView.setHasFixedSize(true);
		mStoreHomeScreenRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false));

		return rootView;
	}

	private SessionUtility prefs;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() != null) {
			getActivity().setTitle(getResources().getString(R.string.STORE_TAB));
		}

		mGlideRequests = GlideApp.with(mActivity);

		prefs = SessionUtility.getInstance(getActivity());
		// Read each time the activity is created; every card bind consults it.
		isCourseRatingsAllowed = prefs.getBooleanFromOrgByTag("courseRatings");
		// Loaded once and shared by every package card as the icon of its publisher line.
		mPackageDrawable = getResources().getDrawable(R.drawable.ic_package_gray);
		if (prefs.isCountryCodeRequired()) {
			mCountryCode = prefs.getCountryCode();
		}

		mCurrencySymbol = prefs.getCurrencySymbol();
		if (mCurrencySymbol.isEmpty()) {
			mCurrencySymbol = getResources().getString(R.string.currency_symbol);
		}

		mArgs = getArguments();
		if (mArgs != null) {
			if (mArgs.containsKey("ITEM_TYPE")) {
				mType = mArgs.getString("ITEM_TYPE");
			}
		}

		// Skipped when rows were already parsed, so a recreated view does not append the same rows
		// a second time.
		if (mDataList.size() == 0) {
			JSONArray sectionJsonArray = new JSONArray();
			try {
				// Only the "courses" type reads row definitions from the organisation settings;
				// any other type gets no rows, and a missing type or missing settings key leaves
				// the list empty; the exception is logged.
				if (mType.equals("courses")) {
					sectionJsonArray = prefs.getOrgResponseJson().getJSONObject("androidOptions").getJSONArray("storeFilters");
				}

				// Each settings entry becomes one strip row through Utility.parseStoreUrl, tagged
				// with the current type.
				for (byte i = 0; i < sectionJsonArray.length(); i++) {
					StoreHomeEntity storeHomeEntity = Utility.parseStoreUrl(sectionJsonArray.getJSONObject(i), mType);
					mDataList.add(storeHomeEntity);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The adapter is attached only after mDataList is filled, so its first count already
		// covers every parsed row plus the header.
		mVerticalAdapter = new VerticalAdapter();
		mStoreHomeScreenRecyclerView.setAdapter(mVerticalAdapter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Callback through which a card-page task hands back its result; the receiving adapter is
	 * picked at delivery time from mRowAdapters.
	 */
	private interface TaskDelegate {
		void onTaskFinishGettingData(ArrayList<BookEntity> storeEntityList);
	}

	/**
	 * Adapter for one strip of course cards. A new instance is made every time its strip row is
	 * bound, and the paging state it relies on is kept on its StoreHomeEntity rather than here.
	 */
	private class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TaskDelegate {

		private ArrayList<BookEntity> mStoreEntityList;
		private LoadHorizontalData mLoadHorizontalData;
		private StoreHomeEntity mItem;
		/**
		 * Row-level spinner belonging to the strip's view holder; hidden whenever a page result
		 * arrives.
		 */
		private ProgressBar secondaryProgressBar;
		/**
		 * Spinner on the last card that triggered the current page; hidden directly when that page
		 * fails, because a failed page does not redraw the strip.
		 */
		private ProgressBar mLastCardProgressBar;

		@Override
		public void onTaskFinishGettingData(ArrayList<BookEntity> bookEntityEntities) {
			// An empty or null result adds nothing to the row, but the row's spinners are always
			// hidden. A failed (null) page is not redrawn, so its last card does not ask again at once.
			if (bookEntityEntities != null && bookEntityEntities.size() > 0) {
				mItem.addItemList(bookEntityEntities);
			}
			if (bookEntityEntities != null) {
				notifyDataSetChanged();
			} else if (mLastCardProgressBar != null) {
				mLastCardProgressBar.setVisibility(View.GONE);
			}
			if (secondaryProgressBar != null) {
				secondaryProgressBar.setVisibility(View.GONE);
			}
		}

		/**
		 * Registers this adapter as the row's current receiver before any loading, so even the
		 * first page reaches it. An empty row asks for a page, which loadMoreData may decline; a
		 * row that already holds cards, for example after scrolling back to it, is just redrawn
		 * without a request.
		 */
		public void setData(StoreHomeEntity item, ProgressBar secondaryProgressBar) {
			this.secondaryProgressBar = secondaryProgressBar;
			mStoreEntityList = item.getItemList();
			mItem = item;
			mRowAdapters.put(item, this);
			if (mStoreEntityList.size() == 0) {
				loadMoreData();
			} else {
				notifyDataSetChanged();
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context context = parent.getContext();

			// A string resource equal to true, in any letter case, picks the e-book style card
			// layout for every card; otherwise the course card layout is used.
			if(getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true")) {
				View rootView = LayoutInflater.from(context).inflate(R.layout.store_course_ebook_grid_view_item, parent, false);
				return new ItemViewHolder(rootView);
			} else {
				View rootView = LayoutInflater.from(context).inflate(R.layout.store_course_grid_view_item, parent, false);
				return new ItemViewHolder(rootView);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holderData, int position) {

			ItemViewHolder holder = (ItemViewHolder) holderData;

			// Binding the last card triggers the next page. The spinner is shown only if
			// loadMoreData actually started a task; every other path hides it because recycled
			// holders may still be showing one.
			if (closeToEnd(position)) {
				if (!mItem.isLoading()) {
					loadMoreData();
					if (mItem.isLoading()) {
						holder.smallProgressBar.setVisibility(View.VISIBLE);
						// Remembered so onTaskFinishGettingData can hide it if the page fails.
						mLastCardProgressBar = holder.smallProgressBar;
					} else {
						holder.smallProgressBar.setVisibility(View.GONE);
					}
				} else {
					holder.smallProgressBar.setVisibility(View.GONE);
				}
			} else {
				holder.smallProgressBar.setVisibility(View.GONE);
			}

			BookEntity entity = mStoreEntityList.get(position);

			holder.mTitle.setText(entity.getTitle());

			if(entity.getPriceWithoutTax() != null) {  //show mrp and price without tax

				// A price or MRP of exactly "0" counts as free: the MRP is cleared, its
				// strike-through removed because holders are reused, and the button shows the ADD
				// label instead of a price.
				if (entity.getPrice().equals("0") || entity.getMrp().equals("0")) {
					holder.mrp.setText("");
					holder.mrp
							.setPaintFlags(holder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					holder.discount.setText("");
					holder.mBuyButton.setText(getString(R.string.ADD));
				} else {
					// getDiscount() must parse as a number. A positive value shows the MRP struck
					// through beside a button carrying the pre-tax price; the percentage itself is
					// not shown in this branch.
					if (Double.parseDouble(entity.getDiscount()) > 0) {
						holder.mrp.setText(mCurrencySymbol + entity.getMrp());
						holder.mrp
								.setPaintFlags(holder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						holder.discount.setText("");

					  	String priceWithoutTax = entity.getPriceWithoutTax();


                        holder.mBuyButton.setText(getString(
                                R.string.buy_button_lable,
                                mCurrencySymbol,
                                priceWithoutTax));
					} else {
						holder.mrp.setText("");
						holder.discount.setText("");

						String priceWithoutTax = entity.getPriceWithoutTax();

                        holder.mBuyButton.setText(getString(
                                R.string.buy_button_lable,
                                mCurrencySymbol,
                                priceWithoutTax));
					}
				}
			} else {

				//show mrp, price and discount percentage
				if (entity.getPrice().equals("0") || entity.getMrp().equals("0")) {
					holder.mrp.setText("");
					holder.mrp
							.setPaintFlags(holder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					holder.discount.setText("");
					holder.mBuyButton.setText(getString(R.string.ADD));
				} else {
					if (Double.parseDouble(entity.getDiscount()) > 0) {
						holder.mrp.setText(mCurrencySymbol + entity.getMrp());
						holder.mrp
								.setPaintFlags(holder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						// The percentage is rounded half up to a whole number, e.g. a discount of
						// "12.6" shows as (13% off) and "12.4" as (12% off).
						holder.discount.setText("(" + Math.round(Double.parseDouble(entity.getDiscount())) + "% off)");

                        holder.mBuyButton.setText(getString(
                                R.string.buy_button_lable,
                                mCurrencySymbol,
                                entity.getPrice()));
					} else {
						// Without a discount the MRP is still shown, unstruck, and the button
						// carries getPrice() as in the discounted case.
						holder.mrp.setText(mCurrencySymbol + entity.getMrp());
						holder.mrp
								.setPaintFlags(holder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
						holder.discount.setText("");

                        holder.mBuyButton.setText(getString(
                                R.string.buy_button_lable,
                                mCurrencySymbol,
                                entity.getPrice()));
					}
				}
			}

			// Learner and discussion counts appear only when the user count is positive; a course
			// with zero users hides the whole counts row even if it has discussions.
			if(entity.getUserCount() > 0) {
				holder.mUserCount.setText(String.valueOf(entity.getUserCount()));
				holder.mDiscussionCount.setText(String.valueOf(entity.getDiscussionCount()));
				holder.mCountsContainer.setVisibility(View.VISIBLE);
			} else {
				holder.mCountsContainer.setVisibility(View.GONE);
			}

			if(isCourseRatingsAllowed && entity.isAllowReview()) {
				// getRating() must parse as a float for the bar. With no ratings yet the block
				// stays visible but empty, showing zero stars.
				if (entity.getTotalRatings() > 0) {
						holder.mRatingLabel.setText(getString(R.string.rating_lable, entity.getRating(), entity.getTotalRatings()));
						holder.mRatingBar.setRating(Float.parseFloat(entity.getRating()));
				} else {
					holder.mRatingLabel.setText("");
					holder.mRatingBar.setRating(0.0f);
				}
				holder.mRatingContainer.setVisibility(View.VISIBLE);
			} else {
					holder.mRatingContainer.setVisibility(View.GONE);
					
			}			 

			// Glide replaces any earlier load into this recycled ImageView; a failed load shows
			// the default course cover.
			mGlideRequests.load(entity.getThumbnailUrl())
					.error(R.drawable.bg_course_cover)
     				.transition(DrawableTransitionOptions.withCrossFade())
					.into(holder.mThumbnail);

			// Package courses swap the publisher line for a course count with the package icon;
			// other courses reset the icon and padding because the holder may have shown a package
			// before.
			if(entity.getCourseType().equalsIgnoreCase("package")) {
				holder.mPackageTagTextView.setVisibility(View.VISIBLE);
				holder.mPublisher.setText(getString(R.string.course_count, entity.getCourseCountInPackage()));
				holder.mPublisher.setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable, null, null, null);
				holder.mPublisher.setCompoundDrawablePadding(5);
			} else {
				holder.mPackageTagTextView.setVisibility(View.GONE);
				holder.mPublisher.setText(entity.getPublisher());
				holder.mPublisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				holder.mPublisher.setCompoundDrawablePadding(0);
			}

			// The position tag is what openCourseDetailPage reads back on a tap.
			holder.itemView.setTag(position);

			// Product variants always go to the detail page with a variant notice. Otherwise,
			// courses without single-click checkout, and courses free by the "0" rule above, go to
			// the cart; only priced single-click courses start checkout directly.
			holder.mBuyButton.setOnClickListener(v -> {
				if(entity.isProductVariant()) {
					Intent intent = new Intent(mActivity, StoreCourseDetailActivity.class);
					intent.putExtra("COURSE_WEB_URL", entity.getWebUrlId());
					intent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
					mActivity.startActivity(intent);
				} else {
					if (!entity.isSingleClickCheckout()) {
						ShoppingCartUtil.addProductToCart(entity, mActivity, true);
					} else if (entity.getPrice().equals("0")
							|| entity.getMrp().equals("0")) {
						ShoppingCartUtil.addProductToCart(entity, mActivity, true);
					} else {
						SingleClickCheckoutUtil.startCheckOut(entity, mActivity, true);
					}
				}
			});

		}

		@Override
		public int getItemCount() {
			return mStoreEntityList.size();
		}

		/**
		 * Holds one card's views. The tap handler is set once here, and the course it opens is
		 * found from the tag set on each bind, so recycling the holder needs no new listener.
		 */
		private class ItemViewHolder extends RecyclerView.ViewHolder {

			private TextView mrp;
			private TextView discount;
			private TextView mTitle;
			private TextView mPublisher;
			private ImageView mThumbnail;
			private TextView mBuyButton;
			private ProgressBar smallProgressBar;
			private TextView mPackageTagTextView;
			private TextView mUserCount;
			private TextView mDiscussionCount;
			private LinearLayout mCountsContainer;
			private LinearLayout mRatingContainer;
			private RatingBar mRatingBar;
			private TextView mRatingLabel;


			private ItemViewHolder(final View itemView) {
				super(itemView);
				mrp = itemView.findViewById(R.id.item_mrp);
				discount = itemView.findViewById(R.id.item_discount);
				mTitle = itemView.findViewById(R.id.course_item_title);
				mPublisher = itemView.findViewById(R.id.course_item_publisher);
				mThumbnail = itemView.findViewById(R.id.course_item_thumnail);
				mBuyButton = itemView.findViewById(R.id.buy_button);
				smallProgressBar = itemView.findViewById(R.id.small_progress_bar);
				mPackageTagTextView = itemView.findViewById(R.id.package_label);
				mUserCount = itemView.findViewById(R.id.user_count);
				mDiscussionCount = itemView.findViewById(R.id.discussion_count);
				mCountsContainer = itemView.findViewById(R.id.user_count_container);
				mRatingContainer = itemView.findViewById(R.id.ratings_container);
				mRatingBar = itemView.findViewById(R.id.avg_rating_bar);
				mRatingLabel = itemView.findViewById(R.id.rating_label);


				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openCourseDetailPage(v);
					}
				});
			}

			/**
			 * Opens the selected course inside the {@link StoreCourseDetailActivity}
			 * @param view the selected view
			 */
			void openCourseDetailPage(View view) {
				int position = (int) view.getTag();
				// Checks the tag against the current list size, so a stale tag past the end opens
				// nothing.
				if(position >= 0 && position < mStoreEntityList.size()) {
					BookEntity entity = mStoreEntityList.get(position);
					Intent intent = new Intent(mActivity, StoreCourseDetailActivity.class);
					intent.putExtra("COURSE_WEB_URL", entity.getWebUrlId());
					mActivity.startActivity(intent);
				}
			}
		}

		private boolean closeToEnd(int position) {
			// True only for the exact last position, e.g. position 11 of 12 cards; an empty list
			// never matches because nothing is bound.
			return mStoreEntityList.size() - 1 == position;
		}

		private void loadMoreData() {

			// A page is requested only when nothing is loading and the row holds at least skip +
			// 12 cards, meaning the last page came back full. Example: with skip 12, a row of 24
			// cards loads again (onPreExecute then raises skip to 24), but a row of 20 stops,
			// since a short page marks the end.
			if (mItem.isLoading() || mStoreEntityList.size() < mItem.getSkip() + 12) {
				return;
			}

			// Set here as well as in onPreExecute so the caller in onBindViewHolder sees the flag
			// at once and shows the last-card spinner.
			mItem.setIsLoading(true);

			if (mLoadHorizontalData != null) {
				mLoadHorizontalData.cancel(true);
			}

			mLoadHorizontalData = new LoadHorizontalData();
			mLoadHorizontalData.setDelegate(this);
			// Runs on the shared thread pool so several strips load in parallel instead of queuing
			// on AsyncTask's serial executor.
			mLoadHorizontalData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}

		private class LoadHorizontalData extends AsyncTask<String, String, ArrayList<BookEntity>> {
			TaskDelegate delegate;

			void setDelegate(TaskDelegate delgate) {
				this.delegate = delgate;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Runs on the UI thread before doInBackground, so the advanced skip below is the
				// offset the request sends.
				mItem.setIsLoading(true);
				mItem.setSkip(mItem.getSkip() + 12);
			}

			@Override
			protected ArrayList<BookEntity> doInBackground(String... params) {

				// Starts as an empty response with the null status code, so a thrown request falls
				// through to the non-200 check.
				ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
				Map<String, String> parameters = new HashMap<>();
				parameters.put("type", mType);
				parameters.put("limit", "12");
				// Skip was already advanced by onPreExecute, so this asks for the page after the
				// cards the row already holds.
				parameters.put("skip", mItem.getSkip() + "");
				parameters.put("isVerticalFilters", "false");
				parameters.put("queryData", mItem.getQueryData());
				parameters.put("categoryLevel", mItem.getLevel() + "");
				parameters.put("apiVersion", "6");

				if (mCountryCode != null) {
					parameters.put("country", mCountryCode);
				}

				try {
					serviceResponse = ApiClient.doGetRequest(
							"bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3",
							parameters);
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// A failed request (exception or non-200 status) yields null, which shows the
				// error toast below; bad JSON yields an empty list.
				if (serviceResponse.getStatusCode() != 200) {
					return null;
				}
				ArrayList<BookEntity> bookEntityEntities = new ArrayList<>();
				if (serviceResponse.getStatusCode() == 200) {
					org.json.JSONArray courseJsonArray;
					try {
						String str = serviceResponse.getResponse();
						JSONObject jsonObject = new JSONObject(str);
						// Cards are read from the data array under the sub-home object, each
						// parsed with the organisation's GST rate and the country code; a JSON
						// error partway keeps the cards already parsed.
						JSONObject subHomeObject = jsonObject.getJSONObject("sub-home");
						courseJsonArray = subHomeObject.getJSONArray("data");

						for (byte i = 0; i < courseJsonArray.length(); i++) {
							BookEntity bookEntity = Utility.parseCourseResponse(prefs, courseJsonArray.getJSONObject(i), mCountryCode, prefs.getOrgGstRate());
							bookEntityEntities.add(bookEntity);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return bookEntityEntities;
			}

			@Override
			protected void onPostExecute(ArrayList<BookEntity> storeEntityList) {
				// Reveals the outer list and hides the screen-level spinner on the first page
				// result from any strip, successful or not.
				mStoreHomeScreenRecyclerView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				if (storeEntityList == null) {
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast
							.LENGTH_SHORT).show();
					// Rolls back the advance made in onPreExecute so the next attempt asks for the
					// same page again.
					mItem.setSkip(mItem.getSkip() - 12);
				}

				if (mItem.isLoading()) {
					mItem.setIsLoading(false);
				}

				// Swaps in the adapter now registered for this row, so the result reaches the
				// strip on screen even if the row was rebound while the request ran.
				if (mRowAdapters.containsKey(mItem)) {
					delegate = mRowAdapters.get(mItem);
				}
				if (delegate != null) {
					delegate.onTaskFinishGettingData(storeEntityList);
				}
			}
		}
	}

	/**
	 * Callback through which the category task returns its list to the header's tag adapter.
	 */
	private interface CategoryDelegate {
		void onTaskFinishGettingData(ArrayList<StoreCategoryEntity> storeCategoryList);
	}

	/**
	 * Adapter for the header's tag strip. One instance lives in each header holder, so its list
	 * persists across rebinds of that holder.
	 */
	private class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CategoryDelegate {

		private LoadCategoryDataTask mLoadCategories;
		private ArrayList<StoreCategoryEntity> mCategoryList = new ArrayList<>();

		@Override
		public void onTaskFinishGettingData(ArrayList<StoreCategoryEntity> storeCategoryList) {
			addData(storeCategoryList);
		}

		public void setData() {
			// Loads only while the strip is empty, so rebinding a filled header makes no new
			// request.
			if (mCategoryList.size() == 0) {
				loadCategoryData();
			}
		}

		/**
		 * Appends rather than replaces, and redraws even when the list is null.
		 */
		public void addData(ArrayList<StoreCategoryEntity> storeCategoryList) {
			if (storeCategoryList != null) {
				mCategoryList.addAll(storeCategoryList);
			}
			notifyDataSetChanged();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context context = parent.getContext();

			View rootView = LayoutInflater.from(context).inflate(R.layout.store_category_tags_view, parent, false);
			return new CategoryViewHolder(rootView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holderData, int position) {

			CategoryViewHolder holder = (CategoryViewHolder) holderData;
			final StoreCategoryEntity categoryEntity = mCategoryList.get(position);

			holder.tag.setText(categoryEntity.getTitle());

			// A tag opens the category screen with its own level, title, query and breadcrumb plus
			// the fragment's type.
			holder.tag.setOnClickListener(v -> {
				Intent intent = new Intent(getActivity(), StoreCategoryActivity.class);
				intent.putExtra("ITEM_TYPE", mType);
				intent.putExtra("ITEM_LEVEL", categoryEntity.getLevel());
				intent.putExtra("ITEM_TITLE", categoryEntity.getTitle());
				intent.putExtra("QUERY_DATA", categoryEntity.getQueryData());
				intent.putStringArrayListExtra("BREAD_CRUM", categoryEntity.getBreadCrum());
				getActivity().startActivity(intent);
			});
		}

		@Override
		public int getItemCount() {
			return mCategoryList.size();
		}

		private void loadCategoryData() {
			if (mLoadCategories != null) {
				mLoadCategories.cancel(true);
			}
			mLoadCategories = new LoadCategoryDataTask();
			mLoadCategories.setDelegate(this);
			mLoadCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}

		private class CategoryViewHolder extends RecyclerView.ViewHolder {
			private final TextView tag;

			public CategoryViewHolder(final View itemView) {
				super(itemView);
				tag = itemView.findViewById(R.id.store_category_tag_text);
			}
		}

		private class LoadCategoryDataTask extends AsyncTask<String, String, ArrayList<StoreCategoryEntity>> {
			CategoryDelegate delegate;

			private void setDelegate(CategoryDelegate delegate) {
				this.delegate = delegate;
			}

			@Override
			protected ArrayList<StoreCategoryEntity> doInBackground(String... params) {

				ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
				Map<String, String> parameters = new HashMap<>();
				// Starts empty for the level-0 request; it is reused and filled with the chosen
				// top category if a drill-down follows.
				JSONObject queryData = new JSONObject();

				parameters.put("type", mType);
				parameters.put("queryData", queryData.toString());
				parameters.put("level", "0");

				if (mCountryCode != null) {
					parameters.put("country", mCountryCode);
				}

				try {
					serviceResponse = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() +
							"/categories/level/v2", parameters);
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				ArrayList<StoreCategoryEntity> entityList = new ArrayList<>();
				if (serviceResponse.getStatusCode() == 200) {
					org.json.JSONArray categoryArray;
					try {
						categoryArray = new org.json.JSONArray(serviceResponse.getResponse());
						// A single top-level category is skipped over. The request is repeated at
						// level 1 filtered to that category, and its subcategories (the filter2
						// values) become level-2 tags whose breadcrumb holds the parent's name.
						if (categoryArray.length() == 1) {
							ArrayList<String> breadCrum = new ArrayList<>();
							breadCrum.add(categoryArray.getJSONObject(0).getJSONObject
									("_id").getString("galridex:resource.galridex:filter1"));
							queryData.put("galridex:resource.galridex:filter1", categoryArray.getJSONObject(0).getJSONObject
									("_id").getString("galridex:resource.galridex:filter1"));
							parameters.put("queryData", queryData.toString());
							parameters.put("level", "1");
							serviceResponse = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId()
									+ "/categories/level/v2", parameters);
							// If the level-1 request does not return 200, control falls through to
							// the loop below with the level-0 array still in place, so the lone
							// parent is shown as a level-1 tag instead.
							if (serviceResponse.getStatusCode() == 200) {
								categoryArray = new org.json.JSONArray(serviceResponse.getResponse());
								if (categoryArray.length() >= 1) {
									for (byte i = 0; i < categoryArray.length(); i++) {
										String filter1 = categoryArray.getJSONObject(i).getJSONObject("_id").getString
												("galridex:resource.galridex:filter2");
										// Drops values that are empty or the literal strings "{}"
										// or "null".
										if ((!filter1.isEmpty()) && (filter1 != null) && (!filter1.equals("{}")) && (!filter1.equals("null"))) {
											StoreCategoryEntity entity = new StoreCategoryEntity();
											entity.setTitle(filter1);
											entity.setBreadCrum(breadCrum);
											entity.setQueryData(queryData.toString());
											entity.setLevel(2);
											entity.setCount(categoryArray.getJSONObject(i).getInt("count"));
											entityList.add(entity);
										}
									}
								}
								return entityList;
							}
						}
						// With zero or several top-level categories, each usable filter1 value
						// becomes a level-1 tag with an empty breadcrumb and an empty query.
						for (byte i = 0; i < categoryArray.length(); i++) {
							String filter1 = categoryArray.getJSONObject(i).getJSONObject("_id").getString
									("galridex:resource.galridex:filter1");
							if ((!filter1.isEmpty()) && (filter1 != null) && (!filter1.equals("{}")) && (!filter1.equals("null"))) {
								StoreCategoryEntity entity = new StoreCategoryEntity();
								entity.setTitle(filter1);
								entity.setBreadCrum(new ArrayList<>());
								entity.setQueryData("");
								entity.setLevel(1);
								entity.setCount(categoryArray.getJSONObject(i).getInt("count"));
								entityList.add(entity);
							}
						}

					} catch (Exception e) {
						// Any parse error, or an exception from the drill-down request, ends here
						// and returns the tags built so far.
						e.printStackTrace();
					}
				}
				return entityList;
			}

			@Override
			protected void onPostExecute(ArrayList<StoreCategoryEntity> storeCategoryList) {
				if (delegate != null) {
					delegate.onTaskFinishGettingData(storeCategoryList);
				}
			}
		}
	}

	/**
	 * Adapter for the outer list: position 0 is the category header and every later position is a
	 * strip row.
	 */
	private class VerticalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private static final int TYPE_HEADER = 0;
		private static final int TYPE_ITEM = 1;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View rootView;
			Context context = parent.getContext();

			if (viewType == TYPE_HEADER) {
				rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_header, parent, false);
				return new HeaderViewHolder(rootView);
			} else if (viewType == TYPE_ITEM) {
				rootView = LayoutInflater.from(context).inflate(R.layout.store_home_gridview_item, parent, false);
				return new VerticalListViewHolder(rootView);
			}
			return null;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if(holder instanceof VerticalListViewHolder) {
				// Shifts past the header, so position 1 shows mDataList entry 0.
				final int pos = position - 1;
				VerticalListViewHolder itemViewHolder = (VerticalListViewHolder) holder;
				itemViewHolder.title.setText(mDataList.get(pos).getTitle());

				// A fresh strip adapter on every bind; its setData call makes it the row's
				// registered receiver in mRowAdapters and reuses any cards already on the row
				// entity.
				HorizontalAdapter horizontalAdapter = new HorizontalAdapter();
				itemViewHolder.horizontalList.setAdapter(horizontalAdapter);
				horizontalAdapter.setData(mDataList.get(pos), itemViewHolder.secondryProgressBar);

				// More opens the full-list screen with the row's type, title, query, level, sort
				// and filter label; pos is captured so the listener reads the row it was bound
				// with.
				itemViewHolder.mMoreBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), StoreEndLevelItemListActivity.class);
						intent.putExtra("HOME_ITEMS_JSON", "");
						intent.putExtra("ITEMS_TYPE", mDataList.get(pos).getType());
						intent.putExtra("ITEMS_TITLE", mDataList.get(pos).getTitle());
						intent.putExtra("QUERY_DATA", mDataList.get(pos).getQueryData());
						intent.putExtra("ITEM_LEVEL", mDataList.get(pos).getLevel());
						intent.putExtra("SORT_BY", mDataList.get(pos).getSortBy());
						intent.putExtra("SORT_DIR", mDataList.get(pos).getSortDir());
						intent.putExtra("FILTER_LABEL", mDataList.get(pos).getFilterLabel());
						startActivity(intent);
					}
				});
			} else if (holder instanceof HeaderViewHolder){
				final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
				// Asks the header's tag adapter to load, which it does only while empty.
				headerViewHolder.tagsAdapter.setData();
			}

		}

		@Override
		public int getItemViewType(int position) {
			if (isPositionHeader(position))
				return TYPE_HEADER;
			return TYPE_ITEM;
		}

		@Override
		public int getItemCount() {
			// One extra slot for the header, so an empty row list still shows the tags.
			return mDataList.size() + 1;
		}

		private boolean isPositionHeader(int position) {
			return position == 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class HeaderViewHolder extends RecyclerView.ViewHolder {

			private RecyclerView tagsViewList;
			private CategoriesAdapter tagsAdapter;

			private HeaderViewHolder(final View itemView) {
				super(itemView);
				Context context = itemView.getContext();
				tagsViewList = itemView.findViewById(R.id.tags_horizontal_list);
				tagsViewList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
				// Nested scrolling is turned off for the tag strip so its scrolling is not
				// coordinated with the outer list.
				tagsViewList.setNestedScrollingEnabled(false);
				tagsAdapter = new CategoriesAdapter();
				tagsViewList.setAdapter(tagsAdapter);
			}
		}

		private class VerticalListViewHolder extends RecyclerView.ViewHolder {

			private TextView title;
			private RecyclerView horizontalList;
			private Button mMoreBtn;
			private ProgressBar secondryProgressBar;

			private VerticalListViewHolder(final View itemView) {
				super(itemView);

				Context context = itemView.getContext();

				title = itemView.findViewById(R.id.store_category_title);
				mMoreBtn = itemView.findViewById(R.id.store_category_view_more_btn);
				secondryProgressBar = itemView.findViewById(R.id.secondary_progress_bar);
				horizontalList = itemView.findViewById(R.id.item_horizontal_list);
				// Each strip gets its own layout manager here; its adapter is attached later, on
				// every bind.
				horizontalList.setLayoutManager(new WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
				horizontalList.setNestedScrollingEnabled(false);
			}
		}
	}

}
