/*
 * Runs a search screen built around a persistent SearchBox, offering suggestions while typing and
 * showing results in a tabbed pager. The FROM_TAB extra changes the behaviour. Discussions turns
 * suggestions off and passes the intent extras to the results adapter. Affiliate Links asks a
 * different endpoint for course titles, which come back as plain strings. Every keystroke hides
 * the results and restarts a LoadAutoSuggestData task, cancelling the previous one. Submitting a
 * term or tapping a suggestion goes through doSearch, which builds the pager adapter once and
 * afterwards only updates its query.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.SearchResultPagerAdapter;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    private SearchResultPagerAdapter mAdapter;
    private ApplicationLevel mApp;
    private LoadAutoSuggestData mLoadAutoSuggestData;
    private String mSearchQuery = "";
    private SearchBox search;
    /**
     * Defaults to the empty string, so the equalsIgnoreCase calls below have a non-null receiver
     * when no FROM_TAB extra is given.
     */
    private String fromTab = "";
    private TabLayout mTabLayout;
    private UnScrollableViewPager mViewPager;
    private LinearLayout mSearchContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        search = findViewById(R.id.searchbox);
        mTabLayout = findViewById(R.id.tabs);
        mViewPager = findViewById(R.id.search_result_view_pager);
        mSearchContainer = findViewById(R.id.search_container);
        mApp = ApplicationLevel.getInstance();
        // Recognized speech is expected back in onActivityResult, which only acts on request code
        // 1234.
        search.enableVoiceRecognition(this);
        Intent intent = getIntent();
        if (intent.hasExtra("FROM_TAB")) {
            fromTab = intent.getStringExtra("FROM_TAB");
        }
        // A preset query runs the search at once and loads no suggestions on open.
        if (intent.hasExtra("PRE_SEARCH_QUERY")) {
            search.preSearch(intent.getStringExtra("PRE_SEARCH_QUERY"));
            doSearch(intent.getStringExtra("PRE_SEARCH_QUERY"));
        } else {
            // Opens without the keyboard. For the default tab, the suggestion task opens it again
            // with the keyboard once suggestions have loaded.
            search.openSearch(false);
            if (fromTab.equalsIgnoreCase("Discussions")) {
                search.setHint("Search in discussions...");
            } else if (fromTab.equalsIgnoreCase("Affiliate Links")) {
                search.setHint("Course title...");
            } else {
                loadAutoSuggestData("", true);
            }

        }
        search.setMenuListener(() -> onBackPressed());

        search.setSearchListener(new SearchBox.SearchListener() {

            @Override
            public void onSearchOpened() {
            }

            @Override
            public void onSearchClosed() {
            }

            @Override
            public void onSearchTermChanged(String term) {

                // Results stay hidden while the user edits and reappear only when doSearch runs.
                hideSearchContainer();
                // The null check covers a FROM_TAB extra present with a null value.
                if (fromTab == null || !fromTab.equalsIgnoreCase("Discussions")) {
                    loadAutoSuggestData(term, false);
                }


            }

            @Override
            public void onSearch(String searchTerm) {
                doSearch(searchTerm);
            }

            @Override
            public void onResultClick(SearchResult result) {
                //called when a result is clicked
                doSearch(result.title);
            }

            @Override
            public void onSearchCleared() {
                //Called when the clear button is clicked
            }

        });
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,"Store Search Screen");
        analytics.logEvent(FirebaseAnalytics.Event.LEVEL_START,bundle);

    }

    /**
     * The first call creates the adapter and links the tabs to the pager. Later calls keep the
     * same adapter and pages and only pass in the new query.
     */
    private void doSearch(String searchQuery) {
        mSearchQuery = searchQuery;
        if (mAdapter != null) {
            mAdapter.updateSearchQuery(searchQuery);
        } else {
            mAdapter = new SearchResultPagerAdapter(getSupportFragmentManager(), SearchActivity.this, searchQuery, fromTab);
            if (fromTab.equalsIgnoreCase("Discussions")) {
                mAdapter.setDiscussionArgs(getIntent().getExtras());
            }
            mViewPager.setAdapter(mAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        }
        // The tab strip is only ever hidden here, for an adapter with a single page.
        if(mAdapter.getCount() == 1){
            mTabLayout.setVisibility(View.GONE);
        }
        mSearchContainer.setVisibility(View.VISIBLE);
    }

    private void hideSearchContainer() {
        mSearchContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The recognizer returns its matches ordered by confidence, so the first one fills the
        // search field.
        if (requestCode == 1234 && resultCode == RESULT_OK) {

            ArrayList<String> matches_text = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            search.populateEditText(matches_text.get(0));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Fetches suggestions for the query in params[0] and adds them to the search box on the UI
     * thread. It reports success as the string "true" or "false", and only "true"
     * reopens the box.
     */
    private class LoadAutoSuggestData extends AsyncTask<String, Void, String> {

        /**
         * Decides whether reopening the search box also shows the keyboard. The initial
         * empty-query load passes true and keystroke reloads pass false.
         */
        private boolean openKeyboardFlag;

        private LoadAutoSuggestData(boolean openKeyboardFlag) {
            this.openKeyboardFlag = openKeyboardFlag;
        }

        @Override
        protected String doInBackground(String... params) {

            String result = "false";
            SessionUtility sessionUtility = SessionUtility.getInstance(SearchActivity.this);
            boolean isAffilateCallForGetCourses = fromTab.equalsIgnoreCase("Affiliate Links");
            // For an empty query outside the affiliate tab, the organization's comma-separated
            // defaultSearchSuggest setting is tried first. For example, "maths,physics" gives two
            // suggestions with no network call. If the setting is empty, the server is asked with
            // an empty query instead.
            if (params[0].equals("") && !isAffilateCallForGetCourses) {
                String defaultSuggestions = sessionUtility.getOrganizationInfoByString("defaultSearchSuggest");
                if (defaultSuggestions.length() > 0) {
                    result = "true";
                    String[] items = defaultSuggestions.split(",");
                    for (String item : items) {
                        SearchResult option = new SearchResult(item, getResources().getDrawable(R.drawable.ic_history));
                        runOnUiThread(() -> search.addSearchable(option));
                    }
                } else {
                    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    Map<String, String> parameters = new HashMap<>();
                    String requestURL = null;
                    // The type reflects whether the organization supports courses. The affiliate
                    // branch overwrites it with "course".
                    if (sessionUtility.hasCourseSupport()) {
                        parameters.put("type", "courses");
                    } else {
                        parameters.put("type", "eBooks");
                    }
                    if (isAffilateCallForGetCourses) {
                        parameters.put("type", "course");
                        parameters.put("key", "galridex:resource.galridex:title");
                        parameters.put("pubId", "");
                        parameters.put("circleId", "");
                        parameters.put("value", params[0].toLowerCase());
                        requestURL = "organizations/suggestions";


                    } else {
                        parameters.put("query", params[0].toLowerCase());
                        requestURL = "bs/organizations/" + mApp.getOrgId() + "/suggest";
                    }
                    try {
                        response = ApiClient.doGetRequest(requestURL, parameters);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // For the organization suggest endpoint, each array element is an object whose
                    // _id is used as the suggestion text. The affiliate endpoint returns bare
                    // title strings. A parse failure returns "false", but entries added before it
                    // stay in the box.
                    if (response.getStatusCode() == 200) {
                        try {
                            JSONArray jsonArray = new JSONArray(response.getResponse());

                            for (byte i = 0; i < jsonArray.length(); i++) {
                                if (isAffilateCallForGetCourses) {
                                    String courseName = jsonArray.getString(i);
                                    SearchResult option = new SearchResult(courseName, getResources().getDrawable(R.drawable.ic_history));
                                    runOnUiThread(() -> search.addSearchable(option));
                                } else {
                                    JSONObject data = jsonArray.getJSONObject(i);
                                    SearchResult option = new SearchResult(data.getString("_id"), getResources().getDrawable(R.drawable.ic_history));
                                    runOnUiThread(() -> search.addSearchable(option));
                                }
                            }
                            result = "true";
                        } catch (Exception e) {
                            result = "false";
                        }
                    } else {
                        // A non-200 response still counts as success, so the box reopens, only
                        // without new suggestions.
                        result = "true";
                    }
                }
            } else {
                // Handles typed queries and every affiliate lookup, including an empty affiliate
                // query. The query is lowercased, so "Java" is sent as "java".
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> parameters = new HashMap<>();
                String requestURL = null;
                if (sessionUtility.hasCourseSupport()) {
                    parameters.put("type", "courses");
                } else {
                    parameters.put("type", "eBooks");
                }
                // Affiliate lookups match the query against resource titles through the value
                // parameter, with empty pubId and circleId.
                if (isAffilateCallForGetCourses) {
                    parameters.put("type", "course");
                    parameters.put("key", "galridex:resource.galridex:title");
                    parameters.put("pubId", "");
                    parameters.put("circleId", "");
                    parameters.put("value", params[0].toLowerCase());
                    requestURL = "organizations/suggestions";


                } else {
                    parameters.put("query", params[0].toLowerCase());
                    requestURL = "bs/organizations/" + mApp.getOrgId() + "/suggest";
                }
                try {
                    response = ApiClient.doGetRequest(requestURL, parameters);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    try {
                        JSONArray jsonArray = new JSONArray(response.getResponse());

                        for (byte i = 0; i < jsonArray.length(); i++) {
                            if (isAffilateCallForGetCourses) {
                                String courseName = jsonArray.getString(i);
                                SearchResult option = new SearchResult(courseName, getResources().getDrawable(R.drawable.ic_history));
                                runOnUiThread(() -> search.addSearchable(option));
                            } else {
                                JSONObject data = jsonArray.getJSONObject(i);
                                SearchResult option = new SearchResult(data.getString("_id"), getResources().getDrawable(R.drawable.ic_history));
                                runOnUiThread(() -> search.addSearchable(option));
                            }
                        }
                        result = "true";
                    } catch (Exception e) {
                        result = "false";
                    }
                } else {
                    result = "true";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("true")) {
                search.openSearch(openKeyboardFlag);
            }
        }
    }

    /**
     * Cancelling the previous task keeps its onPostExecute from running, so only the latest query
     * can reopen the box. Suggestions the cancelled task already added are not removed.
     */
    private void loadAutoSuggestData(String query, boolean openKeyboardFlag) {
        if (mLoadAutoSuggestData != null) {
            mLoadAutoSuggestData.cancel(true);
        }
        mLoadAutoSuggestData = new LoadAutoSuggestData(openKeyboardFlag);
        mLoadAutoSuggestData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }
}
