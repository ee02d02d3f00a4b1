/*
 * Hosts a tabbed pager of annotations built by AnnotationPagerAdapter and gathers the ids of items
 * deleted while the screen is open. onCreate passes the BOOK_ID_EXIST extra to the pager adapter
 * and binds the tabs to the pager. The public onAnnotationDeleted and onBookmarkDeleted methods
 * append ids to two comma-joined strings. onBackPressed returns those strings as extras, with
 * result code 1.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.reader.adapters.AnnotationPagerAdapter;
import com.ziaias.courses.R;

public class AnnotationsActivity2 extends AppCompatActivity {

    /**
     * Public labels for the two annotation kinds.
     */
    public static final String ANNOTATION_TYPE_HIGHLIGHT = "Highlights";
    public static final String ANNOTATION_TYPE_BOOKMARK = "Bookmarks";
    private String mTitle = "";

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private AnnotationPagerAdapter mPagerAdapter;

    /**
     * Null until the first deletion, then a comma-joined id string; the bookmark string below
     * works the same way.
     */
    private String mDeletedAnnotationIds;
    private String mDeletedBookmarksIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annotations2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent i = getIntent();
        mTitle = i.getStringExtra("ITEM_TITLE");
        String bookExist = i.getStringExtra("BOOK_ID_EXIST");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mViewPager = findViewById(R.id.annotation_view_pager);
        // bookExist is null when the extra is missing and is passed on unchanged.
        mPagerAdapter = new AnnotationPagerAdapter(getSupportFragmentManager(), bookExist);
        mTabLayout = findViewById(R.id.tabs);

        mViewPager.setAdapter(mPagerAdapter);
        // The tabs are built from the pager adapter, so tab labels come from its page titles.
        mTabLayout.setupWithViewPager(mViewPager);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Annotation Activity2");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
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
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // Each list is attached only when non-empty, so an absent key means nothing of that kind
        // was deleted.
        if (mDeletedAnnotationIds != null && !mDeletedAnnotationIds.isEmpty()) {
            if (mDeletedAnnotationIds.length() > 0) {
                returnIntent.putExtra("DELETED_ANNOTATION_LIST", mDeletedAnnotationIds);
            }
        }
        if (mDeletedBookmarksIds != null && !mDeletedBookmarksIds.isEmpty()) {
            if (mDeletedBookmarksIds.length() > 0) {
                returnIntent.putExtra("DELETED_BOOKMARK_LIST", mDeletedBookmarksIds);
            }
        }
        // Result code 1 whether or not any ids were attached.
        setResult(1, returnIntent);
        finish();
        super.onBackPressed();
    }

    /**
     * Appends with a comma separator: "12" then "34" gives "12,34". Duplicates are kept, and a
     * null id is appended as the text "null" once the string is non-empty.
     */
    public void onAnnotationDeleted(String deletedAnnotationId) {
        if (mDeletedAnnotationIds != null && !mDeletedAnnotationIds.isEmpty()) {
            mDeletedAnnotationIds += "," + deletedAnnotationId;
        } else {
            mDeletedAnnotationIds = deletedAnnotationId;
        }
    }

    /**
     * Same joining rule as onAnnotationDeleted, kept in a separate string for bookmarks.
     */
    public void onBookmarkDeleted(String deletedBookmarkId) {
        if (mDeletedBookmarksIds != null && !mDeletedBookmarksIds.isEmpty()) {
            mDeletedBookmarksIds += "," + deletedBookmarkId;
        } else {
            mDeletedBookmarksIds = deletedBookmarkId;
        }
    }
}
