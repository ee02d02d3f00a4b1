/*
 * Lists blog posts for the category named by the "category" intent extra. onCreate binds a
 * RecyclerView to BlogsListAdapter over the shared rssItems list and starts loadRSSFeedItems,
 * which fetches up to 100 posts from blogslist/get on a background thread and rebuilds rssItems
 * through getBlogItem. On the UI thread the task then refreshes the adapter, shows an empty-state
 * message, or toasts an error. Tapping a post opens NewsDetailActivity with the chosen item and
 * the IS_FROM_BLOG flag.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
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

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.adapters.BlogsListAdapter;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogsCategoryListActivity extends AppCompatActivity implements BlogsListAdapter.OnItemClickListener{
    /**
     * The same list instance is handed to the adapter and is cleared and refilled by the load
     * task.
     */
    ArrayList<RSSItem> rssItems = new ArrayList<>();

    public BlogsCategoryListActivity.loadRSSFeedItems mloadRSSFeedItems;
    private TextView noNewsTextView;

    private ImageView mNoContentIcon;

    private ProgressBar mProgressBar;
    private BlogsListAdapter mAdapter;

    private String category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_item_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        RecyclerView feedList = (RecyclerView) findViewById(R.id.rss_item_list);
        noNewsTextView = (TextView) findViewById(R.id.rss_no_news);
        mNoContentIcon = (ImageView) findViewById(R.id.empty_list_icon);
        mProgressBar = (ProgressBar) findViewById(R.id.rss_progress_bar);

        category = getIntent().getStringExtra("category");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(category);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mAdapter = new BlogsListAdapter(this,rssItems,this);
        feedList.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        feedList.setAdapter(mAdapter);

        //startTask
        if(rssItems.size()==0){
            // Any earlier task is cancelled before the field is replaced, so at most one load is
            // tracked at a time.
            if(mloadRSSFeedItems != null){
                mloadRSSFeedItems.cancel(true);
            }
            mloadRSSFeedItems = new BlogsCategoryListActivity.loadRSSFeedItems();
            // Runs on the thread pool so the fetch does not wait behind other AsyncTasks on the
            // serial executor.
            mloadRSSFeedItems.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Blogs List Page");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public void onItemClick(RSSItem newsItem) {
        Intent i = new Intent(BlogsCategoryListActivity.this, NewsDetailActivity.class);
        i.putExtra("ITEM", newsItem);
        i.putExtra("IS_FROM_BLOG", true);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class loadRSSFeedItems extends AsyncTask<Void, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... args) {
            // Stays "false" unless the whole response parses, so any exception path reports an
            // error.
            String result = "false";
            ServiceResponse response =new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params = new HashMap<>();

            // Requests one page of at most 100 posts from offset 0; later posts are never fetched.
            params.put("limit", "100");
            params.put("skip", "0");
            params.put("category", category);
            try {
                response = ApiClient.doGetRequest("blogslist/get",params);
            } catch (IllegalStateException | IOException e1) {
                e1.printStackTrace();
               result = "false";
            }

            // When the request threw, getResponse holds the placeholder's empty string and this
            // check passes; the auth-mismatch text, like anything other than "true", ends in the
            // error toast.
            if(response.getResponse().equals("Auth token do not match")) return "Auth token do not match";
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jObj = new JSONObject(response.getResponse());
                    JSONObject blogs = jObj.getJSONObject("blogs");
                    JSONArray data = blogs.getJSONArray("data");
                    // Cleared before refilling so repeated loads do not duplicate posts; a
                    // JSONException partway through leaves only the items added so far, with
                    // result still "false".
                    rssItems.clear();
                    for(int i=0;i< data.length();i++){
                        rssItems.add(getBlogItem(data.getJSONObject(i)));
                    }
                    result="true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String feed) {
            mProgressBar.setVisibility(View.GONE);
            // Only the exact word "true", in any case, counts as success; every other result shows
            // the error toast.
            if(feed.equalsIgnoreCase("true")){
                // A successful load with zero posts shows the no-data text and icon instead of an
                // empty list.
                if(rssItems.size()>0){
                    noNewsTextView.setVisibility(View.GONE);
                    mNoContentIcon.setVisibility(View.GONE);
                    mAdapter.refreshData(rssItems);
                }else {
                    noNewsTextView.setText(getResources().getString(R.string.no_data_message));
                    noNewsTextView.setVisibility(View.VISIBLE);
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    mNoContentIcon.setVisibility(View.VISIBLE);
                }
            }else{
                Toast.makeText(BlogsCategoryListActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Maps one blog JSON node to an RSSItem; id, author, text, url, title and createdDate.$date
     * are required, and a missing one throws JSONException, which fails the whole load. Cover is
     * optional and defaults to false.
     */
    private RSSItem getBlogItem(JSONObject node) throws JSONException{
        RSSItem item = new RSSItem();
        JSONObject res = node.getJSONObject("galridex:resource");
        item.setId(node.getString("_id"));
        item.setAuthor(res.getString("galridex:author"));
        item.setDescription(res.getString("galridex:text"));
        item.setLink(res.getString("galridex:url"));
        item.setTitle(res.getString("galridex:title"));
        item.setCover(res.optBoolean("galridex:cover",false));
        if(item.isCover()) {
            // Cover dimensions are read only for cover posts, defaulting to height 600 and width
            // 400 when absent.
            item.setImgHeight(res.optInt("galridex:coverHeight",600));
            item.setImgWidth(res.optInt("galridex:coverWidth",400));
        }
        JSONObject created = node.getJSONObject("createdDate");
        item.setPubdate(Utility.stringToGalridexDate(created.getString("$date")));

        return item;
    }
}
