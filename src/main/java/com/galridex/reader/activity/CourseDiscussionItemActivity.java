/*
 * Shows one discussion step of a course's table of contents, either "start a discussion" or "reply
 * to a discussion", using the item, course id and position passed in the launching Intent. The
 * action button opens the user's own post or comment once the item is completed. Otherwise it
 * sends an "OPEN_COURSE_ITEM" local broadcast and closes this screen, so the broadcast's receiver
 * does the real navigation. The next and previous labels use the same broadcast, but moving
 * forward is allowed only for completed items. A background GET for the item is fired on creation,
 * and backing out sets a static refresh flag on CourseTocActivity2.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.HashMap;

public class CourseDiscussionItemActivity extends AppCompatActivity {

	private TextView mNextItemView, mPrevItemView, mDiscussionMessageTextView;
	private Button mDiscussionActionButton;
	private Toolbar mToolbar ;
	private CourseTocItem mItem ;
    private SessionUtility mPrefs ;
	private  String mCourseId = "", mItemIndexInToc = "" ;
	/**
	 * Compared case-insensitively with the item type; every other type is treated as a reply
	 * discussion.
	 */
	public static final String ITEM_TYPE_START_DISCUSSION = "startdiscussion" ;
	/**
	 * Instruction HTML from the item, replaced below with default text when it is null or empty.
	 */
	String htmlText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_discussion_item);
		mNextItemView = (TextView) findViewById(R.id.next_item_label);
		mPrevItemView = (TextView) findViewById(R.id.prev_item_label);
		View sep = findViewById(R.id.view_seperator);
		mDiscussionMessageTextView = (TextView) findViewById(R.id.discussion_message) ;
		mDiscussionActionButton =(Button) findViewById(R.id.discussion_action_button) ;
		
		mToolbar = (Toolbar) findViewById(R.id.toolbar) ;
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		Intent data = getIntent() ;
		mPrefs = SessionUtility.getInstance(this);
		// The Intent is expected to carry ITEM, COURSE_ID and INDEX; the code below dereferences
		// the item and the index without null checks.
		mItem = (CourseTocItem) data.getSerializableExtra("ITEM");
		htmlText = mItem.getPostInstruction();
		mCourseId = data.getStringExtra("COURSE_ID") ;

		mItemIndexInToc = data.getStringExtra("INDEX") ;
		
		getSupportActionBar().setTitle(mItem.getTitle());
		
		// INDEX is compared with "first" and "last"; at either end the label that cannot be used
		// and the separator between the labels are hidden, and any other value keeps both labels.
		if(mItemIndexInToc.equals("first")) {
			mPrevItemView.setVisibility(View.GONE);
			sep.setVisibility(View.GONE);
		} else if(mItemIndexInToc.equals("last")) {
			mNextItemView.setVisibility(View.GONE);
			sep.setVisibility(View.GONE);
		}


		// A completed item drops the instructions and turns the button into a link to the user's
		// existing post or comment.
		if(mItem.isCompleted()) {
			if(mItem.getType().equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION)) {
				mDiscussionMessageTextView.setText("");
				mDiscussionActionButton.setText(getString(R.string.see_your_post)) ;
			}
			else {
				mDiscussionMessageTextView.setText("");
				mDiscussionActionButton.setText(getString(R.string.see_your_comment)) ;
			}

		} else {
			if(mItem.getType().equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION)) {

				// An empty instruction falls back to built-in sample HTML describing what a
				// discussion should contain.
				if (htmlText == null || htmlText.isEmpty()) {
					htmlText = "<p>This activity requires you to start a discussion. The discussion must be related to course and can be in the form of a query, suggestion or general sharing of idea.</p></br>"+
					"<p>Here’s a sample to help you understand.</p>"+
					"<ol>"+
					"<li>a. Title: Welcome - Why are you here?</li>"+
					"<li>b. Description: As we start this course together, take a minute or two to answer the following questions:</li>"+
					    "<ul class=\"unstyled\">"+
						"<li>Why are you taking this course? What do you hope to get from this course?</li>"+
						"<li>Do you expect to have any specific changes in your classroom?</li>"+
					    "</ul>"+
					"<li>c. Tag: Week 1 Activity</li>"+
					"</ol>";
				}

				mDiscussionMessageTextView.setText(Html.fromHtml(htmlText));
				mDiscussionActionButton.setText(getString(R.string.start_a_discussion)) ;

			} else {
				// Reply items fall back to a string resource rather than inline HTML, but both
				// paths go through Html.fromHtml.
				if (htmlText == null || htmlText.isEmpty()) {
					htmlText = getString(R.string.reply_to_discussion_alert);
				}
				mDiscussionMessageTextView.setText(Html.fromHtml(htmlText));
				mDiscussionActionButton.setText(getString(R.string.reply_to_a_discussion)) ;
			}
		}
		
		// The button's behaviour mirrors the label chosen above and re-checks isCompleted at click
		// time.
		mDiscussionActionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mItem.isCompleted()) {
					Intent intent=new Intent(CourseDiscussionItemActivity.this,CommentDetailActivity.class);
					intent.putExtra("post_id",mItem.getPostId());
					intent.putExtra("item_type",mItem.getType());
					intent.putExtra("comment_id",mItem.getCommentId());
					startActivity(intent);
				}
				else {
					if(mItem.getType().equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION)) {
						// ENABLE_NEXT_ITEM is false here; the action string tells the receiver
						// which discussion screen to open.
						openCourseItem(mItem.getId(), "startdiscussion", false);
						finish() ;
					} else {
						openCourseItem(mItem.getId(), "replydiscussion", false);
						finish() ;
					}
				}
				
			}
		});
		
		// Moving forward is gated on completion; an incomplete item shows a toast naming the
		// required action and stays on this screen.
		mNextItemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mItem.isCompleted()) {
					// This is the only call that passes true for ENABLE_NEXT_ITEM.
					openCourseItem(mItem.getId(), "next", true);
					finish() ;
				}
				else {
					String msg = "";
					if (mItem.getType().equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION)) {
						msg = getString(R.string.start_discussion_msg);
					} else {
						msg = getString(R.string.reply_discussion_msg);
					}

					Toast.makeText(CourseDiscussionItemActivity.this, msg, Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
		// Going back is never gated, whatever the completion state.
		mPrevItemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openCourseItem(mItem.getId(), "prev", false);
				finish();
			}
		});
		// Runs after all listeners are attached; nothing on the screen depends on its outcome.
		updateCourseStatusInBackground();
	}
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process registered for
	 * "OPEN_COURSE_ITEM" get it. Every caller calls finish() right after, so the receiver must not
	 * rely on this activity staying alive.
	 */
	private void openCourseItem(String itemId, String action, boolean hasNext) {
		Intent broadcastIntent = new Intent("OPEN_COURSE_ITEM");
		broadcastIntent.putExtra("CURRENT_ITEM_ID",itemId);
		broadcastIntent.putExtra("ACTION",action);
		broadcastIntent.putExtra("ENABLE_NEXT_ITEM",hasNext);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// The toolbar's up arrow is routed through onBackPressed so that it sets the refresh flag
    	// exactly as the hardware back key does.
    	switch(item.getItemId()) {
    	case android.R.id.home:
    		onBackPressed() ;
    		return true ;
    	}
    	return super.onOptionsItemSelected(item) ;
    }
	
	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed so the flag is already in place when the previous screen
		// resumes.
		CourseTocActivity2.sRefreshItemFlag = true ;
		super.onBackPressed();
	}
	
	/**
	 * Picks the startdiscussion or replydiscussion endpoint by item type, as the button does.
	 * Request failures are only printed, so a failed call leaves the screen unchanged.
	 */
	private void updateCourseStatusInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				HashMap itemDetails = new HashMap<>() ;
				try {

					if(mItem.getType().equalsIgnoreCase(ITEM_TYPE_START_DISCUSSION)) {
						ApiClient.doGetRequest("/courses/" + mCourseId + "/startdiscussion/" + mItem.getId() + "/get", itemDetails);
					} else {
						ApiClient.doGetRequest("/courses/" + mCourseId + "/replydiscussion/" + mItem.getId() + "/get", itemDetails);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null ;
			}
		}.execute(null,null,null);
	}
}
