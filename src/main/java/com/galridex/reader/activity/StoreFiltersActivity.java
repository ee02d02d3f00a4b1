/*
 * Lets the user pick price, language, author and publisher filters for a store query and returns
 * the edited query to the caller. The four option lists and the current query JSON arrive as
 * intent extras. Each side tab points the single StoreFilterListAdapter at one list, and a strip
 * of removable tag views mirrors the checked entries. Tags and checked flags are kept in step both
 * ways: addRemoveTags updates the strip from outside, and a tag's remove icon unchecks its entry
 * and refreshes the adapter. applyFilter writes the checked entries into the query JSON, builds a
 * short label, sets result code 1 with the lists and finishes.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.adapters.StoreFilterListAdapter;
import com.galridex.reader.entities.FiltersEntity;
import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreFiltersActivity extends AppCompatActivity {

    /**
     * Filter type keys passed to the adapter and stored as the tag of each tag's text view;
     * removal and unchecking dispatch on these exact strings.
     */
    public static final String FILTER_TYPE_PRICE = "price";
    public static final String FILTER_TYPE_LANGUAGE = "language";
    public static final String FILTER_TYPE_AUTHOR = "author";
    public static final String FILTER_TYPE_PUBLISHER = "publisher";


    private Toolbar mToolbar;
    private RecyclerView mItemList;
    /**
     * These lists are the ones read from the intent and are put back into the result by
     * applyFilter, so the checked flags changed here are what the caller receives; any of them is
     * null when its extra is absent.
     */
    private ArrayList<FiltersEntity> mPriceFilters;
    private ArrayList<FiltersEntity> mLanguageFilters;
    private ArrayList<FiltersEntity> mAuthorsData;
    private ArrayList<FiltersEntity> mPublishersData;
    private TextView mPriceLabel;
    private TextView mLanguageLabel;
    private TextView mAuthorLabel;
    private TextView mPublisherLabel;
    private Button mApplyButton;
    /**
     * Incoming query as a JSON string; applyFilter parses it when non-empty and otherwise starts
     * from an empty object.
     */
    private String mQueryData = "";
    private LinearLayout mTagsParentView;
    StoreFilterListAdapter mAdapter;
    /**
     * Set by clearFilters; once true, leaving by back or up applies the cleared selection instead
     * of simply closing.
     */
    public boolean clearFilterFlag = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_filters);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mTagsParentView = (LinearLayout) findViewById(R.id.filter_tags);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Bundle args = getIntent().getExtras();
        mQueryData = args.getString("QUERY_DATA");

        // Unchecked casts: the extras are expected to hold ArrayList<FiltersEntity>, and a missing
        // key yields null, which restorefilters treats as a hidden tab.
        mAuthorsData = (ArrayList<FiltersEntity>) args.getSerializable("AUTHOR_FILTER");
        mPriceFilters = (ArrayList<FiltersEntity>) args.getSerializable("PRICE_FILTER");
        mLanguageFilters = (ArrayList<FiltersEntity>) args.getSerializable("LANGUAGE_FILTER");
        mPublishersData = (ArrayList<FiltersEntity>) args.getSerializable("PUBLISHER_FILTER");

        // init needs the four lists already assigned, since it builds the adapter and the tag
        // strip from them.
        init();
        // Logs a level-start analytics event carrying this screen's name each time the activity is
        // created.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Store filters activity");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }


    @Override
    public void onBackPressed() {
        // After a clear, back calls clearFilters again and then applyFilter, which with nothing
        // checked removes the filter key of every non-null list and finishes with result 1; if
        // applyFilter throws, the screen stays open. Without a clear, back closes without setting
        // a result here.
        if (clearFilterFlag) {
            clearFilters();
            try {
                applyFilter();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Adds or removes a tag for one filter entry. When status is true a tag is added; price is
     * single-choice, so an existing price tag is dropped first, and checking a second price
     * replaces the first tag instead of adding another. When false the tag is found by its
     * displayed text, not by type or index. parentIndex is the entry's position in its list and is
     * kept for the remove icon.
     */
    public void addRemoveTags(String filterType, String filterValue, boolean status, int parentIndex) {

        if (status) {
            if (filterType.equals(FILTER_TYPE_PRICE)) {
                removePriceTagView();
                addTagView(filterValue, filterType, parentIndex);
            } else {
                addTagView(filterValue, filterType, parentIndex);
            }
        } else {
            removeTagView(filterValue);
        }

    }

    /**
     * Removes only the first child whose tag text equals filterValue, so if two types share a
     * label the earlier tag in the strip goes. The break also stops the loop before removal shifts
     * the remaining indices.
     */
    private void removeTagView(String filterValue) {

        if (mTagsParentView.getChildCount() > 0) {
            for (int i = 0; i < mTagsParentView.getChildCount(); i++) {
                View v = mTagsParentView.getChildAt(i);
                TextView textView = (TextView) v.findViewById(R.id.tag_text);
                if (textView.getText().equals(filterValue)) {
                    mTagsParentView.removeView(v);
                    break;
                }
            }
        }
    }

    /**
     * Removes the first tag whose text view carries the price type tag, leaving any later price
     * tags in place.
     */
    private void removePriceTagView() {

        if (mTagsParentView.getChildCount() > 0) {
            for (int i = 0; i < mTagsParentView.getChildCount(); i++) {
                View v = mTagsParentView.getChildAt(i);
                TextView textView = (TextView) v.findViewById(R.id.tag_text);
                if (textView.getTag().equals(FILTER_TYPE_PRICE)) {
                    mTagsParentView.removeView(v);
                    break;
                }
            }
        }
    }

    /**
     * Inflates one removable tag and appends it to the strip. The trimmed label is shown, the
     * filter type rides on the text view's tag and the list index on the icon's tag, so the click
     * handler can find the entry without other lookups. The margins are in pixels.
     */
    private void addTagView(String filterValue, String filterType, int parentIndex) {

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tagView = inflater.inflate(R.layout.removable_tags, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(5, 10, 5, 10);
        tagView.setLayoutParams(layoutParams);
        TextView filterTextView = (TextView) tagView.findViewById(R.id.tag_text);
        filterTextView.setText(filterValue.trim());
        filterTextView.setTag(filterType);
        ImageView removeIcon = (ImageView) tagView.findViewById(R.id.tag_icon);
        removeIcon.setTag(parentIndex);

        removeIcon.setOnClickListener(
                clickedView -> {

                    // Removes the icon's direct parent as the tag's root, then unchecks the entry
                    // at the stored index in the list matching the type. The index is the position
                    // at creation time, so it holds only while the lists keep their order.
                    View parentView = (View) clickedView.getParent();
                    mTagsParentView.removeView(parentView);
                    String tagFilterType = (String) filterTextView.getTag();
                    int index = (int) removeIcon.getTag();
                    if (tagFilterType.equals(FILTER_TYPE_PRICE)) {
                        mPriceFilters.get(index).setChecked(false);

                    } else if (tagFilterType.equals(FILTER_TYPE_PUBLISHER)) {
                        mPublishersData.get(index).setChecked(false);

                    } else if (tagFilterType.equals(FILTER_TYPE_AUTHOR)) {
                        mAuthorsData.get(index).setChecked(false);

                    } else if (tagFilterType.equals(FILTER_TYPE_LANGUAGE)) {
                        mLanguageFilters.get(index).setChecked(false);

                    }

                    // Redraws the shared adapter so the visible list's check marks follow the
                    // removed tag, whichever tab is shown.
                    mAdapter.notifyDataSetChanged();
                }
        );
        mTagsParentView.addView(tagView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.store_filters_menu, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up behaves like back, including the apply-after-clear path; the clear menu item resets
        // selections but keeps the screen open.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.clear_filter:
                clearFilters();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void init() {

        mItemList = (RecyclerView) findViewById(R.id.filter_item_list);
        mPriceLabel = (TextView) findViewById(R.id.price_label);
        mLanguageLabel = (TextView) findViewById(R.id.language_label);
        mAuthorLabel = (TextView) findViewById(R.id.author_label);
        mPublisherLabel = (TextView) findViewById(R.id.publisher_label);
        mApplyButton = (Button) findViewById(R.id.apply_filter_button);

        // On the course platform the author tab is made invisible but keeps its space;
        // restorefilters may still set it GONE when there is no author data.
        if(SessionUtility.getInstance(this).isCoursePlatform()) {
            mAuthorLabel.setVisibility(View.INVISIBLE);
        }
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mItemList.setLayoutManager(llm);

        // The adapter starts on the price list, matching highlight index 0, even when
        // restorefilters later hides the price tab.
        mAdapter = new StoreFilterListAdapter(this, mPriceFilters, FILTER_TYPE_PRICE);
        mItemList.setAdapter(mAdapter);
        setBackgroundColor(0);

        mApplyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // If building the query throws JSONException, it is only printed and the
                        // screen stays open without a result.
                        try {
                            applyFilter();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

        mPriceLabel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tab click points the shared adapter at that tab's list and type,
                        // then highlights the tab by its index in setBackgroundColor.
                        mAdapter.updateData(mPriceFilters, FILTER_TYPE_PRICE);
                        setBackgroundColor(0);
                    }
                }
        );


        mLanguageLabel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mAdapter.updateData(mLanguageFilters, FILTER_TYPE_LANGUAGE);
                        setBackgroundColor(1);

                    }
                }
        );

        mAuthorLabel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mAdapter.updateData(mAuthorsData, FILTER_TYPE_AUTHOR);
                        setBackgroundColor(2);

                    }
                }
        );


        mPublisherLabel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mAdapter.updateData(mPublishersData, FILTER_TYPE_PUBLISHER);
                        setBackgroundColor(3);

                    }
                }
        );


        // Runs last so the labels it may hide are already bound.
        restorefilters();

    }

    /**
     * Rebuilds the tag strip from the checked flags carried in by the intent, recording each
     * entry's list index for its remove icon. A list that is null or empty hides its tab with
     * GONE. Price is not limited to one here, so several checked price entries would each get a
     * tag.
     */
    private void restorefilters() {

        mTagsParentView.removeAllViews();

        if (mPriceFilters != null && mPriceFilters.size() > 0) {

            for (int i = 0; i < mPriceFilters.size(); i++) {
                FiltersEntity priceEntity = mPriceFilters.get(i);
                if (priceEntity.isChecked()) {
                    addTagView(priceEntity.getLabel(), FILTER_TYPE_PRICE, i);
                }
            }

        } else {
            mPriceLabel.setVisibility(View.GONE);
        }

        if (mAuthorsData != null && mAuthorsData.size() > 0) {

            for (int i = 0; i < mAuthorsData.size(); i++) {
                FiltersEntity authorEntity = mAuthorsData.get(i);
                if (authorEntity.isChecked()) {
                    addTagView(authorEntity.getLabel(), FILTER_TYPE_AUTHOR, i);
                }
            }
        } else {
            mAuthorLabel.setVisibility(View.GONE);
        }


        if (mLanguageFilters != null && mLanguageFilters.size() > 0) {

            for (int i = 0; i < mLanguageFilters.size(); i++) {
                FiltersEntity languageEntity = mLanguageFilters.get(i);
                if (languageEntity.isChecked()) {
                    addTagView(languageEntity.getLabel(), FILTER_TYPE_LANGUAGE, i);
                }
            }
        } else {
            mLanguageLabel.setVisibility(View.GONE);
        }


        if (mPublishersData != null && mPublishersData.size() > 0) {

            for (int i = 0; i < mPublishersData.size(); i++) {
                FiltersEntity publisherEntity = mPublishersData.get(i);
                if (publisherEntity.isChecked()) {
                    addTagView(publisherEntity.getLabel(), FILTER_TYPE_PUBLISHER, i);
                }
            }
        } else {
            mPublisherLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Used to drop a filter that now has no selection, so a value carried in the incoming query
     * does not survive.
     */
    private void removeKeyFromJson(JSONObject queryJson, String filterKey) {
        if (queryJson.has(filterKey)) {
            queryJson.remove(filterKey);
        }

    }

    /**
     * Starts from the incoming query, so keys other than these four are kept. For each non-null
     * list, a non-empty selection overwrites its key and appends a label part, and an empty one
     * deletes the key. A null list leaves its key as received.
     */
    private void applyFilter() throws JSONException {
        String filterLabel = "";

        JSONObject queryJson = null;
        if (mQueryData.length() > 0) {
            queryJson = new JSONObject(mQueryData);
        } else {
            queryJson = new JSONObject();
        }

        if (mPriceFilters != null) {
            String priceData = createPriceFilterData(mPriceFilters);
            if (priceData.length() > 0) {
                // Price is stored as a single string, while the other three filters are stored as
                // JSON arrays.
                queryJson.put("galridex:resource.galridex:price", priceData);
                filterLabel = filterLabel + ", Price";
            } else {
                removeKeyFromJson(queryJson, "galridex:resource.galridex:price");
            }
        }

        if (mLanguageFilters != null) {
            JSONArray languageData = createLanguageFilterData(mLanguageFilters);
            if (languageData.length() > 0) {
                queryJson.put("galridex:resource.galridex:language", languageData);
                filterLabel = filterLabel + ", Lang";
            } else {
                removeKeyFromJson(queryJson, "galridex:resource.galridex:language");
            }

        }

        if (mAuthorsData != null) {
            JSONArray authorData = createFilterData(mAuthorsData);
            if (authorData.length() > 0) {
                queryJson.put("galridex:resource.galridex:authors.galridex:author", authorData);
                filterLabel = filterLabel + ", Author";
            } else {
                removeKeyFromJson(queryJson, "galridex:resource.galridex:authors.galridex:author");
            }
        }


        if (mPublishersData != null) {
            JSONArray publisherData = createFilterData(mPublishersData);
            if (publisherData.length() > 0) {
                queryJson.put("galridex:resource.galridex:publisher", publisherData);
                filterLabel = filterLabel + ", Publisher";
            } else {
                removeKeyFromJson(queryJson, "galridex:resource.galridex:publisher");
            }
        }

        // Drops only the leading comma, so the space stays: ", Price, Lang" becomes " Price,
        // Lang". An empty label means nothing was selected.
        if (filterLabel.length() > 0) {
            filterLabel = filterLabel.substring(1, filterLabel.length());
        }

        Intent data = new Intent();
        data.putExtra("FILTER_QUERY_DATA", queryJson.toString());
        data.putExtra("FILTER_LABEL", filterLabel);
        data.putExtra("PRICE_FILTER", mPriceFilters);
        data.putExtra("LANGUAGE_FILTER", mLanguageFilters);
        data.putExtra("AUTHOR_FILTER", mAuthorsData);
        data.putExtra("PUBLISHER_FILTER", mPublishersData);
        // The caller receives result code 1 with the query, the label and the four lists with
        // their checked flags, which it can pass back in to restore this screen.
        setResult(1, data);
        finish();

    }

    /**
     * Collects the trimmed labels of checked entries in list order; an empty array tells
     * applyFilter to remove the key.
     */
    private JSONArray createFilterData(ArrayList<FiltersEntity> mData) {

        JSONArray filtersJsonArray = new JSONArray();
        for (FiltersEntity entity : mData) {
            if (entity.isChecked()) {
                filtersJsonArray.put(entity.getLabel().trim());
            }
        }

        return filtersJsonArray;
    }


    /**
     * Same as createFilterData but sends each entry's language key instead of its display label.
     */
    private JSONArray createLanguageFilterData(ArrayList<FiltersEntity> mData) {

        JSONArray filtersJsonArray = new JSONArray();

        for (FiltersEntity entity : mData) {
            if (entity.isChecked()) {
                filtersJsonArray.put(entity.getLanguageKey().trim());
            }
        }
        return filtersJsonArray;
    }


    /**
     * Takes only the first checked entry and strips all whitespace from its label, so a label "100
     * - 500" becomes "100-500"; returns an empty string when none is checked.
     */
    private String createPriceFilterData(ArrayList<FiltersEntity> mData) {
        String priceValue = "";
        for (FiltersEntity entity : mData) {
            if (entity.isChecked()) {
                priceValue = entity.getLabel().replaceAll("\\s+", "");
                break;
            }
        }
        return priceValue;
    }


    /**
     * Unchecks every entry in all four lists and empties the tag strip, then returns the adapter
     * to the price tab. The flag makes a later back or up apply this cleared state.
     */
    private void clearFilters() {

        mTagsParentView.removeAllViews();
        clearFilterFlag = true;

        if (mPriceFilters != null && mPriceFilters.size() > 0) {
            for (FiltersEntity entity : mPriceFilters) {
                entity.setChecked(false);
            }
        }
        if (mAuthorsData != null && mAuthorsData.size() > 0) {
            for (FiltersEntity entity : mAuthorsData) {
                entity.setChecked(false);
            }
        }
        if (mLanguageFilters != null && mLanguageFilters.size() > 0) {
            for (FiltersEntity entity : mLanguageFilters) {
                entity.setChecked(false);
            }
        }
        if (mPublishersData != null && mPublishersData.size() > 0) {
            for (FiltersEntity entity : mPublishersData) {
                entity.setChecked(false);
            }
        }

        mAdapter.updateData(mPriceFilters, FILTER_TYPE_PRICE);
        setBackgroundColor(0);


    }

    // Highlights the selected filter label: 0 price, 1 language, 2 author, 3 publisher
    private void setBackgroundColor(int selectedIndex) {

        // Any index outside 0 to 3 matches no case and leaves all four backgrounds unchanged.
        switch (selectedIndex) {

            case 0:
                mLanguageLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mAuthorLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mPublisherLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mPriceLabel.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 1:
                mPriceLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mAuthorLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mPublisherLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mLanguageLabel.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 2:
                mPriceLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mLanguageLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mPublisherLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mAuthorLabel.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case 3:
                mPriceLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mLanguageLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mAuthorLabel.setBackgroundColor(getResources().getColor(R.color.gray));
                mPublisherLabel.setBackgroundColor(getResources().getColor(R.color.white));
                break;
        }
    }

}
