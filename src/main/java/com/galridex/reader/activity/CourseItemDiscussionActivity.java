/*
 * Hosts a DiscussionFragment scoped to one course item. The title, item id, course id and sample
 * flag come from the launching Intent and become fragment arguments. Fixed values request an "All"
 * feed opened from the course tab, with no circle or discussion type and the content not
 * downloaded.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galridex.reader.fragments.DiscussionFragment;
import com.ziaias.courses.R;

public class CourseItemDiscussionActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_item_discussion);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar) ;
		setSupportActionBar(toolbar);
		Intent intent=getIntent();
		// getSupportActionBar can return null, so the title and up arrow are set only when it
		// exists.
		if(getSupportActionBar()!=null){
			getSupportActionBar().setTitle(intent.getStringExtra("ITEM_TITLE"));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
		Fragment fragment=new DiscussionFragment();
		Bundle bundle=new Bundle();
		bundle.putString("FEED_TYPE", "All");
		bundle.putBoolean("FROM_COURSE_TAB",true);
		// Defaults to false when the caller did not say whether the course is a sample.
		bundle.putBoolean("IS_SAMPLE", intent.getBooleanExtra("IS_SAMPLE",false));
		bundle.putString("CIRCLE_ID","");
		bundle.putString("ITEM_ID",intent.getStringExtra("ITEM_ID"));
		bundle.putString("COURSE_ID",intent.getStringExtra("COURSE_ID"));
		bundle.putString("DISCUSSION_TYPE", "");
		bundle.putBoolean("IS_DOWNLOADED", false);
		fragment.setArguments(bundle);
		transaction.replace(R.id.discussion_frame,fragment);
		transaction.commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed() ;
			// Called after onBackPressed so the reverse slide animation applies to the closing
			// transition.
			overridePendingTransition(R.anim.reverse_slide_in, R.anim.reverse_slide_out);
			return true ;

		}
		return super.onOptionsItemSelected(item);
	}
}
