/*
 * Shows a list of bookmarks passed in through the launching intent and reports the user's choice
 * back to the caller. onCreate reads the title and the bookmark list from extras and hands the
 * same list object to an AnnotationAdapter, which calls back through the listener methods here.
 * Tapping a bookmark returns its section id, and any segments, with result code 1 and closes the
 * screen. After a deletion is reported, going back returns the list under REFRESH_BOOKMARK_LIST.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.adapters.AnnotationAdapter;
import com.galridex.reader.entities.BookmarkEntity;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class AnnotationsActivity extends AppCompatActivity implements AnnotationAdapter.OnItemClickListener {

    private RecyclerView mRecyclerView;
    private AnnotationAdapter mAdapter;
    private ArrayList<BookmarkEntity> mBookMarks;
    /**
     * Replaced in onCreate by the ITEM_TITLE extra, so it becomes null if that extra is absent.
     */
    private String mTitle = "";
    private TextView mNoDataTextView;

    /**
     * A per-instance flag, not static. It is set only by onBookmarkDeleted and cleared in
     * onBackPressed.
     */
    private boolean sRefreshBookMarkFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annotations);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mNoDataTextView = findViewById(R.id.no_data_message);

        Intent i = getIntent();
        mTitle = i.getStringExtra("ITEM_TITLE");
        // Unchecked cast of the serialized extra; a missing extra gives null, which
        // setNoDataMessageVisibility treats as empty.
        mBookMarks = (ArrayList<BookmarkEntity>) i.getSerializableExtra("BOOKMARKS_LIST");

        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mRecyclerView = (RecyclerView) findViewById(R.id.store_items_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter gets this very list object, so the list returned on back is the one the
        // adapter was given.
        mAdapter = new AnnotationAdapter(this, mBookMarks, this);
        mRecyclerView.setAdapter(mAdapter);

        setNoDataMessageVisibility();

        // Logs a LEVEL_START event naming this screen on every onCreate, including recreation
        // after a configuration change.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Annotation Activity");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }

    public void setNoDataMessageVisibility() {
        // Both null and a size of 0 show the empty message; any other list hides it.
        if (mBookMarks == null || mBookMarks.size() < 1) {
            mNoDataTextView.setVisibility(View.VISIBLE);
        } else {
            mNoDataTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(BookmarkEntity bookmark) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("GO_TO_PAGE", bookmark.getSectionId());
        // SEGMENTS is added only when non-empty, so the caller must treat a missing extra as no
        // segments.
        if (bookmark.getSegments() != null && !bookmark.getSegments().isEmpty()) {
            returnIntent.putExtra("SEGMENTS", bookmark.getSegments());
        }
        // Result code 1, not RESULT_OK, so the caller has to test for 1. setResult must run before
        // finish for the result to reach the caller.
        setResult(1, returnIntent);
        finish();
    }

    @Override
    public void checkEmptyDataList() {
        setNoDataMessageVisibility();
    }

    @Override
    public void onBookmarkDeleted(String bookmarkId) {
        sRefreshBookMarkFlag = true;
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // The flag is cleared before returning, so a later back press in this instance sends no
        // list unless another deletion is reported.
        if (sRefreshBookMarkFlag) {
            sRefreshBookMarkFlag = false;
            returnIntent.putExtra("REFRESH_BOOKMARK_LIST", mBookMarks);
        }
        setResult(1, returnIntent);
        finish();
        super.onBackPressed();
    }
}
