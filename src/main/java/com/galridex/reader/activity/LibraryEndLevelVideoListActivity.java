/*
 * Shows a grid of videos that is passed in whole through the launching Intent; no fetching happens
 * here. The list goes into a static field and is handed to VideoListAdapter, which calls back
 * onItemClick. A click on a YouTube link opens it in SecondaryWebViewActivity. Any other link
 * opens in VideoPlayerActivity2 with the session token, user id and org id added as query
 * parameters.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.VideoListAdapter;
import com.galridex.reader.entities.BookEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class LibraryEndLevelVideoListActivity extends AppCompatActivity implements VideoListAdapter.OnItemClickListener{
    private RecyclerView bsVideosGridView;
    private Toolbar mToolbar;
    private VideoListAdapter mAdapter;

    /**
     * This field is static, so it is shared by every instance of the activity; onCreate replaces
     * it with the list from the latest Intent.
     */
    public static ArrayList<BookEntity> mItemsList = new ArrayList<BookEntity>();

    private String mQueryData = "";
    public String mType = "";
    private int mLevel;
    private String mTitle = "";

    public ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_end_level_video_list);

        bsVideosGridView = (RecyclerView) findViewById(R.id.videos_gridview);
        mProgressBar = (ProgressBar) findViewById(R.id.video_progress_bar);

        // The spinner is hidden at once and nothing here shows it again, because the items are
        // already loaded.
        mProgressBar.setVisibility(View.GONE);

        // The column count comes from an integer resource, so it can vary by screen configuration.
        bsVideosGridView.setLayoutManager(new GridLayoutManager(LibraryEndLevelVideoListActivity.this, this.getResources().getInteger(R.integer.video_columns_count_extra)));

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        Intent intent = getIntent();
        // The sender puts an ArrayList of BookEntity under "ITEM_LIST", so the cast matches what
        // LibraryVideoCategoryActivity sends.
        mItemsList = (ArrayList<BookEntity>) intent.getSerializableExtra("ITEM_LIST");
        mType = intent.getStringExtra("ITEM_TYPE");
        mQueryData = intent.getStringExtra("OUERY_DATA");
        mLevel = intent.getIntExtra("ITEM_LEVEL", 1);
        mTitle = intent.getStringExtra("ITEMS_TITLE");

        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mAdapter = new VideoListAdapter(this, mItemsList, this);
        bsVideosGridView.setAdapter(mAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(BookEntity entity) {
        // Choosing the player is a plain substring test on the URL: any URL containing
        // "youtube.com" goes to the web view, and everything else goes to the native player.
        if (entity.getVideoUrl().contains("youtube.com")) {
           Intent intent  = new Intent(LibraryEndLevelVideoListActivity.this, SecondaryWebViewActivity.class);
            intent.putExtra("url_extra", entity.getVideoUrl());
            intent.putExtra("video_id", entity.getBookId());
            intent.putExtra("video_title", entity.getTitle());
            intent.putExtra("video_type", entity.getBookType());
            startActivity(intent);
        } else {
            // The session token, user id and org id come from the ApplicationLevel singleton and
            // are appended to the video URL as query parameters for the player request.
            ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
            Intent i =  new Intent(LibraryEndLevelVideoListActivity.this, VideoPlayerActivity2.class)
                    .setData(Uri.parse(entity.getVideoUrl() + (entity.getVideoUrl().contains("?") ? "&" : "?") + "authToken=" + applicationLevel.getSessionId() + "&userId=" + applicationLevel.getUserId_2() + "&orgId=" + applicationLevel.getOrgId()))
                    .putExtra("ITEM_ID", entity.getBookId())
                    .putExtra("ITEM_TITLE", entity.getTitle())
                    .putExtra("ITEM_TYPE", entity.getBookType())
                    .setAction("com.google.android.exoplayer.demo.action.VIEW");
            startActivity(i);
        }
    }
}
