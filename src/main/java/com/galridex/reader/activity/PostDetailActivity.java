/*
 * Shows a single discussion post and lets the user open its comments, delete it or report it. The
 * post arrives in one of two ways. It can come as a serialized entity in the launching intent, in
 * which case it is rendered at once. Otherwise it is fetched by id in a background task that
 * parses the JSON into the shared item field and then calls the same setUpUi. Load, delete and
 * report each run as an AsyncTask. They share one progress dialog and pass a string result code
 * from doInBackground to onPostExecute, which chooses between re-login, success handling and a
 * toast.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailActivity extends AppCompatActivity {

    private ImageView mProfileImageView;
    private TextView mProfileNameTextView;
    private TextView mTimeStamp;
    private TextView mQuestionTextView;
    private ImageView mFeedItemImageView;
    /**
     * Created once in onCreate from this activity, so image loads are tied to the activity's
     * lifecycle.
     */
    private GlideRequests mGlideRequests;
    private ConstraintLayout mLayout;
    private Toolbar mToolbar;
    private TextView mAnswerTextView;
    private TextView mCommentCount;
    private ApplicationLevel mApp;
    /**
     * Overwritten in onCreate with the application-level user id; it is compared against the post
     * owner to decide whether the first overflow menu entry is shown.
     */
    private String userId = "";
    private SessionUtility mPrefs;
    private String mProfileName;
    private String userRole;
    private LoadPostTask mLoadPostTask;
    private DeleteDiscussionTask mDeleteDiscussionTask;
    private ReportDiscussionTask mReportDiscussionTask;
    /**
     * The post being displayed; it is read by setUpUi, the overflow menu and the comment screen
     * launch. It is filled either from the intent or by parseFeedResponse, and setUpUi needs it
     * non-null.
     */
    private DiscussionEntity item;
    private ImageView otherOptionsIcon;
    private ImageView pinIcon;
    private String mCourseId;
    private String mItemId;
    private boolean isCoursePlatform = false;
    private boolean isSample = false;
    /**
     * True only when the intent carried COURSE_ID; it decides whether the course extras are
     * forwarded to the comments screen.
     */
    private boolean isFromCourse = false;
    private boolean isCourseDownloaded = false;
    /**
     * Reused each time a post image is shown; it is cloned from the layout before the image's
     * aspect ratio is changed.
     */
    private ConstraintSet set = new ConstraintSet();

    /**
     * Shared by all three tasks. Each task creates it lazily and nulls it after dismissal, so the
     * next task builds a fresh dialog with its own message.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_post_detail);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        mLayout = findViewById(R.id.linearLayout);
        mProfileImageView = findViewById(R.id.profile_pic);
        mFeedItemImageView = findViewById(R.id.feed_image);
        otherOptionsIcon = findViewById(R.id.drop_down_icon);
        pinIcon = findViewById(R.id.pin_icon);
        mProfileNameTextView = findViewById(R.id.profile_name);
        mTimeStamp = findViewById(R.id.timestamp);
        mQuestionTextView = findViewById(R.id.txt_question);
        mAnswerTextView = findViewById(R.id.btn_answer);
        mCommentCount = findViewById(R.id.txt_comments_count);

        // The user id must be read before setUpUi runs, because the menu's owner check compares
        // against it.
        mApp = ApplicationLevel.getInstance();
        userId = mApp.getUserId_2();

        mGlideRequests = GlideApp.with(this);

        mPrefs = SessionUtility.getInstance(this);

        if (mPrefs.isCoursePlatform()) {
            isCoursePlatform = true;
        }

        if (mPrefs.isLoggedIn()) {
            String fName = mPrefs.getUserInfoByStringKey("fname");
            mProfileName = fName;
            userRole = mPrefs.getUserInfoByStringKey("role");
            // A logged-in user with no stored role is treated the same as a logged-out one, as
            // "student".
            if (userRole.isEmpty()) {
                userRole = "student";
            }

        } else {
            mProfileName = "";
            userRole = "student";
        }

        Intent intent = getIntent();
        // With a serialized post in the intent no network call is made. Without one, "post_id" is
        // required and the UI is built only after LoadPostTask succeeds.
        if (intent.hasExtra("comments_data")) {
            item = (DiscussionEntity) intent.getSerializableExtra("comments_data");
            // ITEM_ID and IS_COURSE_DOWNLOADED are read only when COURSE_ID is present, and they
            // are later forwarded as a group.
            if (intent.hasExtra("COURSE_ID")) {
                mCourseId = intent.getStringExtra("COURSE_ID");
                mItemId = intent.getStringExtra("ITEM_ID");
                isCourseDownloaded = intent.getBooleanExtra("IS_COURSE_DOWNLOADED", false);
                isFromCourse = true;
            }
            if (intent.hasExtra("IS_SAMPLE")) {
                isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            }
            setUpUi();
        } else {
            String postId = intent.getStringExtra("post_id");
            LoadPostTask(postId);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check if the up button in the action bar was clicked
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interrupt means a running task skips onPostExecute, so it never touches
        // views or calls finish on a destroyed activity.
        if (mLoadPostTask != null) {
            mLoadPostTask.cancel(true);
        }
        if (mDeleteDiscussionTask != null) {
            mDeleteDiscussionTask.cancel(true);
        }
        if (mReportDiscussionTask != null) {
            mReportDiscussionTask.cancel(true);
        }
        // Dismissing here keeps a dialog that is still showing from outliving its window once the
        // activity is gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }

    /**
     * Binds item to every view and installs the click listeners. It is called from onCreate for an
     * intent-supplied post, or from LoadPostTask.onPostExecute after a successful fetch, so item
     * must already be set.
     */
    private void setUpUi() {
        otherOptionsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PopupMenu menu = new PopupMenu(PostDetailActivity.this, view);
                MenuInflater menuInflater = menu.getMenuInflater();
                menuInflater.inflate(R.menu.discussion_overflow_menu, menu.getMenu());
                // The first entry of the inflated overflow menu is hidden unless the post owner id
                // equals the current user id, ignoring case. Other entries stay visible for
                // everyone.
                final MenuItem pinItem = menu.getMenu().getItem(0);

                if (!PostDetailActivity.this.item.getOwnerId().equalsIgnoreCase(userId)) {
                    pinItem.setVisible(false);
                }

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getItemId() == R.id.delete_post) {
                            // Delete is not gated on login here; only report checks isLoggedIn and
                            // shows a login toast otherwise.
                            deletePostInBackground(PostDetailActivity.this.item.getFeedId());
                        } else if (item.getItemId() == R.id.report_post) {
                            if (mPrefs.isLoggedIn()) {
                                reportPostInBackground(PostDetailActivity.this.item.getFeedId());
                            } else {
                                Toast.makeText(PostDetailActivity.this, getString(R.string.default_login_alert), Toast.LENGTH_SHORT).show();
                            }

                        }
                        // Returning false after starting the action reports the click as not
                        // consumed to the popup.
                        return false;
                    }
                });
                menu.show();
            }
        });
        if (item.isPinned()) {
            pinIcon.setVisibility(View.VISIBLE);
        } else {
            pinIcon.setVisibility(View.GONE);
        }
        // The profile thumbnail is circle-cropped, and the avatar drawable stands in when the load
        // fails.
        mGlideRequests.load(item.getProfileImageUrl())
                .apply(RequestOptions.circleCropTransform())

                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mProfileImageView);
        // The aspect ratio is applied to the image view before loading, so it reserves the right
        // height. For example, a 1200 by 800 image gives the ratio "1200:800".
        if (item.getImgUrl() != null) {
            set.clone(mLayout);
            set.setDimensionRatio(mFeedItemImageView.getId(), String.format("%d:%d", item.getImgWidth(), item.getImgHeight()));
            set.applyTo(mLayout);
            mGlideRequests.load(item.getImgUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mFeedItemImageView);
            mFeedItemImageView.setVisibility(View.VISIBLE);
        } else {
            mFeedItemImageView.setVisibility(View.GONE);
        }
        mProfileNameTextView.setText(item.getName());
        if (item.isAdmin()) {
            mProfileNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
        } else {
            mProfileNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // LinkMovementMethod makes the anchors that parseHtmlForHashTags inserts clickable once
        // Html.fromHtml turns them into spans.
        mQuestionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mQuestionTextView.setText(Html.fromHtml(item.getPostHtml()));
        mTimeStamp.setText(item.getCreatedDate());
        // With zero comments, or a null list, the count view is INVISIBLE rather than GONE, so it
        // keeps its space in the layout. It still has a click listener.
        if (item.getComments() != null && item.getComments().size() > 0) {
            mCommentCount.setText(getString(R.string.view_comment, item.getComments().size()));
            mCommentCount.setVisibility(View.VISIBLE);
        } else {
            mCommentCount.setVisibility(View.INVISIBLE);
        }
        // Tapping the comment count and tapping the answer button both open the same comments
        // screen for this post.
        mCommentCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCommentsActivity(item);
            }
        });
        mAnswerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCommentsActivity(item);
            }
        });
    }

    /**
     * Passes the whole entity, comments included, to the comments screen. The four course extras
     * travel together, and only when this screen was itself opened from a course.
     */
    private void startCommentsActivity(DiscussionEntity entity) {
        Intent intent = new Intent(PostDetailActivity.this, CommentDetailActivity.class);
        intent.putExtra("comments_data", entity);
        if (isFromCourse) {
            intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
            intent.putExtra("COURSE_ID", mCourseId);
            intent.putExtra("ITEM_ID", mItemId);
            intent.putExtra("IS_SAMPLE", isSample);
        }
        startActivity(intent);
    }

    /**
     * Cancels any load still running before starting a new one, so only the latest request can
     * update item and the UI. Tasks run on the thread pool executor rather than the default serial
     * one.
     */
    public void LoadPostTask(String postid) {
        if (mLoadPostTask != null) {
            mLoadPostTask.cancel(true);
        }

        mLoadPostTask = new LoadPostTask();
        mLoadPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postid);
    }

    /**
     * Fetches one post by id. doInBackground returns "no_internet", "true", "false" or the
     * auth-mismatch text, and onPostExecute branches on exactly those strings.
     */
    public class LoadPostTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading message is set only when the dialog is created. If another task's dialog
            // is already showing, that dialog and its message are reused.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            if (!Utility.isInternetConnected(PostDetailActivity.this)) {
                return "no_internet";
            }

            // Starts as an empty response with the utility's null status code; it is replaced by
            // the GET result on success.
            ServiceResponse srFeedResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            String mFeedItemResponse = null;

            Map<String, String> urlParams = new HashMap<String, String>();

            // The post id is placed in the path; no query parameters are sent, so urlParams stays
            // empty.
            String postUrl = "/userfeed/" + params[0] + "/get";
            try {
                srFeedResponse = ApiClient.doGetRequest(postUrl, urlParams);
                mFeedItemResponse = srFeedResponse.getResponse();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
                return "false";
            } catch (IOException e1) {
                e1.printStackTrace();
                return "false";
            }


            // This exact response text means the session token was rejected. It is checked before
            // the status code so it leads to re-login rather than a generic error.
            if (mFeedItemResponse.equals("Auth token do not match")) {
                return "Auth token do not match";
            }
            if (srFeedResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    // A JSONException is only logged. Success is then decided by whether item is
                    // non-null, not by whether parsing finished.
                    parseFeedResponse(mFeedItemResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (item != null) {
                    return "true";
                }
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // On an auth mismatch the login screen is started and this activity finishes, so the
            // user returns to login rather than to a broken post view.
            if (result.equals("Auth token do not match")) {
                this.cancel(true);

                Utility.startLoginActivity(PostDetailActivity.this);
                PostDetailActivity.this.finish();

            } else if (result.equals("true")) {
                // Only reached after item was set by parseFeedResponse on the background thread.
                setUpUi();
            } else if (result.equals("no_internet")) {
                Toast.makeText(PostDetailActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PostDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Reads the "data" array from the response. Each element builds a new DiscussionEntity into
     * item, so after the loop item holds the last element. Required keys such as "_id", "ownerId",
     * "owner-info" and "createdDate" throw JSONException if absent, while optional ones fall back
     * to defaults.
     */
    private void parseFeedResponse(String json) throws JSONException {
        // Timestamps are parsed as ISO-8601 with milliseconds and a literal Z, in UTC. The same
        // formatter is reused for the post and for every comment.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONObject jsonObject = new JSONObject(json);
        JSONArray FeedArray = jsonObject.getJSONArray("data");

        // Parsing feed response here
        for (int i = 0; i < FeedArray.length(); i++) {
            item = new DiscussionEntity();
            JSONObject feedObj = FeedArray.getJSONObject(i);
            item.setFeedId(feedObj.getString("_id"));
            // A missing "isPinned" key means not pinned, which hides the pin icon in setUpUi.
            item.setPinned(feedObj.optBoolean("isPinned", false));
            item.setPostHtml(parseHtmlForHashTags(feedObj.getString("post-html-text")));
            item.setOwnerId(feedObj.getString("ownerId"));
            // The thumbnail URL is built from the owner id, with the current user's id added as a
            // query parameter.
            item.setProfileImageUrl("https://learn.example" + "/readerapi/profile/" + feedObj.getString("ownerId") + "/thumb"
                    + "?userId=" + mApp.getUserId_2());

            item.setName(feedObj.getJSONObject("owner-info").optString("fname", "User"));
            // Any role other than "student", compared ignoring case, marks the owner as admin. For
            // example "teacher" yields isAdmin true and the verified badge in setUpUi, and a
            // missing role counts as student.
            String ownerRole = feedObj.getJSONObject("owner-info").optString("role", "student");
            if (ownerRole.equalsIgnoreCase("student")) {
                item.setIsAdmin(false);
            } else {
                item.setIsAdmin(true);
            }
            JSONObject c = feedObj.getJSONObject("createdDate");
            String dateStr = c.getString("$date");

            // The created date is stored as the text returned by Utility for this date and
            // formatter, not as the raw timestamp.
            String timeStr = Utility.getTimeDifferenceFromDate(dateStr, dateFormat);
            item.setCreatedDate(timeStr);
            Utility.setPostImage(item, feedObj);


            // A new list is set even when "comments" is absent, so item.getComments() is an empty
            // list rather than null for fetched posts.
            ArrayList<CommentsEntity> comments = new ArrayList<>();
            if (feedObj.has("comments")) {
                JSONArray commentsArray = feedObj.getJSONArray("comments");
                for (int j = 0; j < commentsArray.length(); j++) {
                    CommentsEntity comment = new CommentsEntity();
                    JSONObject commentObj = commentsArray.getJSONObject(j);
                    // Unlike the post owner, whose name defaults to "User", a comment owner
                    // without "fname" gets an empty name.
                    comment.setName(commentObj.getJSONObject("comment-owner-info").optString("fname", ""));
                    String commentOwnerRole = commentObj.getJSONObject("comment-owner-info")
                            .optString("role", "student");
                    if (commentOwnerRole.equalsIgnoreCase("student")) {
                        comment.setIsAdmin(false);
                    } else {
                        comment.setIsAdmin(true);
                    }
                    comment.setCommentId(commentObj.getString("_id"));
                    comment.setCommentHtml(parseHtmlForHashTags(commentObj.getString("comment-html-text")));
                    comment.setTime(Utility.getTimeDifferenceFromDate(commentObj.getJSONObject("createdDate").getString("$date"), dateFormat));
                    comment.setUserId(commentObj.getString("userId"));
                    comment.setProfileUrl("https://learn.example" + "/readerapi/profile/" + commentObj.getString("userId") + "/thumb"
                            + "?userId=" + mApp.getUserId_2());

                    comments.add(comment);
                }
            }
            item.setComments(comments);
        }
    }

    /**
     * Turns hashtags in post or comment HTML into anchors with the in-app hashtag scheme, which
     * setUpUi makes clickable.
     */
    private String parseHtmlForHashTags(String html) {
        String updatedHtmlString = html;
        // Non-breaking space entities are turned into plain spaces before matching, so a tag
        // written after "&nbsp;" is preceded by a non-word character and can match.
        updatedHtmlString = updatedHtmlString.replace("&nbsp;", " ");

        // Wrap each hashtag in a link with the in-app hashtag scheme
        Pattern pattern = Pattern.compile("\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)");
        // A match needs a # with no word character just before it, then at least two lowercase
        // letters or digits. It must not be followed by one of the listed symbols, or by optional
        // ?.,  characters leading into a word character. So "#news" in "read #news." matches,
        // while "#java.util" and "#News" do not.
        Matcher matcher = pattern.matcher(updatedHtmlString);
        // appendReplacement and appendTail build the output in order, copying the text between
        // matches unchanged.
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String hashTag = matcher.group();
            hashTag = hashTag.replace(" ", "");
            // Each match is replaced only at its own position, so a tag that repeats is linked
            // once per occurrence.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(
                    "<a href='sphashtag://com.galridex.reader.activity/" + hashTag.replace("#", "") + "/" + "'>" + hashTag + "</a>"));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Same single-instance rule as LoadPostTask: a pending delete is cancelled before the new one
     * starts.
     */
    private void deletePostInBackground(String feedId) {

        if (mDeleteDiscussionTask != null) {
            mDeleteDiscussionTask.cancel(true);
        }

        mDeleteDiscussionTask = new DeleteDiscussionTask();
        mDeleteDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
    }

    /**
     * Same single-instance rule as the delete: a pending report is cancelled before the new one
     * starts.
     */
    private void reportPostInBackground(String feedId) {

        if (mReportDiscussionTask != null) {
            mReportDiscussionTask.cancel(true);
        }

        mReportDiscussionTask = new ReportDiscussionTask();
        mReportDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
    }

    /**
     * Sends a POST with no parameters to delete the activity by id. It returns the same result
     * codes as LoadPostTask, and on success closes this screen.
     */
    public class DeleteDiscussionTask extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The deleting message appears only if this task creates the dialog; a dialog that
                // already exists keeps its earlier text.
                progressDialog.setMessage(getString(R.string.deleting_post));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {


            if (!Utility.isInternetConnected(PostDetailActivity.this)) {
                return "no_internet";
            }

            ServiceResponse srDeletePost = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            String urlResponse;

            Map<String, String> urlParams = new HashMap<String, String>();


            try {
                // The feed id is placed in the delete path; any client exception becomes the
                // generic failure result.
                srDeletePost = ApiClient.doPostRequest("/activities/" + params[0] + "/delete", urlParams);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
                return "false";
            } catch (IOException e1) {
                e1.printStackTrace();
                return "false";
            }

            urlResponse = srDeletePost.getResponse();

            // The auth-mismatch text is checked before the status code, just as in the load task.
            if (urlResponse.equals("Auth token do not match")) {
                return "Auth token do not match";
            }
            // Only HTTP 200 counts as deleted; any other status falls through to "false" and the
            // error toast.
            if (srDeletePost.getStatusCode() == HttpURLConnection.HTTP_OK) {
                return "true";
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result.equals("Auth token do not match")) {
                this.cancel(true);

                Utility.startLoginActivity(PostDetailActivity.this);
                PostDetailActivity.this.finish();

            } else if (result.equals("true")) {
                // After a successful delete the screen is closed instead of refreshed, since the
                // post no longer exists.
                PostDetailActivity.this.finish();
            } else if (result.equals("no_internet")) {
                Toast.makeText(PostDetailActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PostDetailActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends a POST with no parameters to report the feed item as abusive. Unlike a delete, success
     * only shows a toast and the screen stays open.
     */
    public class ReportDiscussionTask extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The reporting message appears only if this task creates the dialog; a dialog
                // that already exists keeps its earlier text.
                progressDialog.setMessage(getString(R.string.reporting_post));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {


            if (!Utility.isInternetConnected(PostDetailActivity.this)) {
                return "no_internet";
            }

            ServiceResponse srReportPost = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            String urlResponse;

            Map<String, String> urlParams = new HashMap<String, String>();


            try {
                // The feed id is placed in the reportabuse path, and both client exceptions map to
                // "false".
                srReportPost = ApiClient.doPostRequest("/feeds/" + params[0] + "/reportabuse", urlParams);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
                return "false";
            } catch (IOException e1) {
                e1.printStackTrace();
                return "false";
            }

            urlResponse = srReportPost.getResponse();

            // The auth-mismatch text is checked before the status code, as in the other two tasks.
            if (urlResponse.equals("Auth token do not match")) {
                return "Auth token do not match";
            }
            // Only HTTP 200 counts as reported; any other status falls through to "false" and the
            // error toast.
            if (srReportPost.getStatusCode() == HttpURLConnection.HTTP_OK) {
                return "true";
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // An auth mismatch during a report also sends the user to login and closes this
            // screen.
            if (result.equals("Auth token do not match")) {
                this.cancel(true);

                Utility.startLoginActivity(PostDetailActivity.this);
                PostDetailActivity.this.finish();

            } else if (result.equals("true")) {
                Toast.makeText(PostDetailActivity.this, getString(R.string.post_reported), Toast.LENGTH_SHORT).show();
            } else if (result.equals("no_internet")) {
                Toast.makeText(PostDetailActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PostDetailActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
