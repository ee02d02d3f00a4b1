/*
 * Shows one discussion post with its comments and lets a signed-in user add a comment, optionally
 * with one image picked from the gallery. onCreate gets the post either as a serialized
 * DiscussionEntity from the intent or by post id through LoadPostTask, then hands it to a
 * CommentsAdapter. Typing '@' and a name fetches user suggestions through LoadAutoSuggestData, and
 * choosing one records that user's id in taggedUsers. On send, hashtags are collected from the
 * plain text, the text becomes HTML with anchors, and PostCommentTask uploads it and appends a
 * local copy to the list. The tasks share the activity's fields, including the one progress dialog
 * and the image view, and starting a task of a given kind cancels the earlier one.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.adapters.CommentsAdapter;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in fields that the UI thread and the AsyncTask inner classes both read and
 * write, so the tasks depend on onCreate having set up the views, prefs and adapters first.
 */
public class CommentDetailActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private MultiAutoCompleteTextView mCommentEditText;
    private String mProfileImageUrl;
    private String mProfileName;
    private String userRole;
    private Button mAddCommentBtn;
    private ImageView mAddImageButton;
    private ImageView mCommentImageView;

    private CommentsAdapter mAdapter;
    /**
     * The post whose comments are shown. It is set from the intent in onCreate or by
     * parseFeedResponse on a background thread, and stays null until one of them succeeds.
     */
    private DiscussionEntity item;
    private SessionUtility mPrefs;
    /**
     * Written in PostCommentTask.doInBackground and read back in onPostExecute to build the local
     * copy of the new comment.
     */
    private String mCommentHtml;
    private ImageView mProfilePic;
    private PostCommentTask mPostCommentTask;
    private LoadPostTask mLoadPostTask;
    private TextView mNoCommentTextView;
    private ApplicationLevel mApp;
    /**
     * Shared by PostCommentTask and LoadPostTask. It is created lazily and set back to null when
     * dismissed, so the next task builds a fresh dialog with its own message.
     */
    private ProgressDialog progressDialog;
    private String mCourseId;
    private String mItemId;
    /**
     * Set only when the intent carries COURSE_ID together with comments_data. It adds courseId to
     * the post and turns on the course refresh steps after a successful post.
     */
    private boolean isFromCourse=false;
    private boolean isCourseDownloaded = false;
    /**
     * A non-null value means an image is attached. PostCommentTask then sends a multipart request,
     * and the field is reset to null once that post succeeds.
     */
    private String mimeType;
    private ArrayAdapter mAutoSuggestAdapter;
    private LoadAutoSuggestData mLoadAutoSuggestData;
    /**
     * Backing list handed to mAutoSuggestAdapter. It is cleared when a new fetch starts and
     * refilled from the fetch's names.
     */
    private List<String> items = new ArrayList<>();
    /**
     * Maps a suggested user's trimmed id to their first name. Each suggestion fetch adds to it
     * with putAll, and onItemClick removes entries from it.
     */
    Map<String, String> taggedUserMap = new HashMap<>();
    /**
     * Ids of the users picked from the suggestion dropdown. Entries are only ever added here, so
     * every user picked since the activity started is sent with each post.
     */
    JSONArray taggedUsers = new JSONArray();
    /**
     * Rebuilt on every send by parseHtmlForHashTagsBeforePost. It is null before the first send,
     * which doInBackground checks for.
     */
    JSONArray hashTags ;
    private boolean isCoursePlatform=false;
    /**
     * Read from IS_SAMPLE. When it is true, the send button shows an enrol message instead of
     * posting.
     */
    private boolean isSample=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_detail);
        // Window.setStatusBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.dark_grey));
        }

        // get UI elements
        mRecyclerView = findViewById(R.id.comment_vertical_list);
        mProfilePic = findViewById(R.id.profile_pic_add_comment);
        mAddCommentBtn = findViewById(R.id.add_comment_btn);
        mCommentEditText = findViewById(R.id.add_comment_edit_text);
        mNoCommentTextView = findViewById(R.id.no_comment_view);
        mAddImageButton = findViewById(R.id.add_image_btn);
        mCommentImageView= findViewById(R.id.comment_image);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this , LinearLayoutManager.VERTICAL ,false));
        final ImageView backBtn = findViewById(R.id.back_button);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mAddImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGallery();
            }
        });

        mApp = ApplicationLevel.getInstance();

        mPrefs = SessionUtility.getInstance(CommentDetailActivity.this);

        // Chooses the suggestion endpoint used later in LoadAutoSuggestData.
        if(mPrefs.isCoursePlatform()){
            isCoursePlatform=true;
        }

        // Role falls back to "student" when it is empty or the user is logged out. Any other role
        // marks the locally added comment as admin.
        if(mPrefs.isLoggedIn()){
            mProfileName =mPrefs.getUserInfoByStringKey("fname");
            userRole=mPrefs.getUserInfoByStringKey("role");
            if(userRole.isEmpty())
                userRole="student";
        }
        else {
            mProfileName="";
            userRole="student";
        }

        //auto suggestion adapter
        mAutoSuggestAdapter = new ArrayAdapter<> (CommentDetailActivity.this, android.R.layout.simple_dropdown_item_1line, items);
        // Suggestions appear in the dropdown of the comment box. The tokenizer set further down
        // decides which part of the text a chosen name replaces.
        mCommentEditText.setAdapter(mAutoSuggestAdapter);

        // Kept in a field because PostCommentTask.onPostExecute uses it as the profile picture of
        // the comment it adds locally.
        mProfileImageUrl = "https://learn.platform.example/readerapi/profile/" + mApp.getUserId_2() + "/thumb";

        String mProfileUrl = "https://learn.platform.example/readerapi/profile/" + mApp.getUserId_2() + "/thumb";

        // Glide loads the avatar with a circle crop and falls back to the bundled avatar drawable
        // if loading fails.
        GlideApp.with(CommentDetailActivity.this)
                .load(mProfileUrl)
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mProfilePic);

        Intent intent = getIntent();

        // There are two entry paths. A caller that already holds the post passes it serialized
        // under comments_data. Otherwise only post_id is passed and the post is fetched.
        if (intent.hasExtra("comments_data")) {
            item = (DiscussionEntity) intent.getSerializableExtra("comments_data");

            // The course extras are read only in this branch, so a post opened by id is never
            // treated as a course discussion.
            if (intent.hasExtra("COURSE_ID")) {
                mCourseId = intent.getStringExtra("COURSE_ID");
                mItemId= intent.getStringExtra("ITEM_ID");
                isCourseDownloaded = intent.getBooleanExtra("IS_COURSE_DOWNLOADED", false);
                isFromCourse=true;
            }
            if(intent.hasExtra("IS_SAMPLE")){
                isSample=intent.getBooleanExtra("IS_SAMPLE",false);
            }

            mAdapter = new CommentsAdapter(this, item);
            mRecyclerView.setAdapter(mAdapter);

            // A post with a null or empty comment list shows the "no comments" view instead of an
            // empty list.
            if (item.getComments() == null || item.getComments().size() == 0) {
                mNoCommentTextView.setVisibility(View.VISIBLE);
            }

        } else {
            // LoadPostTask here is the method further down, which cancels any running fetch and
            // starts a new one.
            String mPostId = intent.getStringExtra("post_id");
            LoadPostTask(mPostId);
        }

        mAddCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sample check comes before the login check, so sample users get the enrol
                // message even when logged in.
                if(isSample){
                    Toast.makeText(CommentDetailActivity.this, "Please enroll in the course to ask your doubts and add comments.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(mPrefs.isLoggedIn()) {
                    // The organisation setting defaults to 1. Spaces are removed before counting,
                    // so with a limit of 3 the text "a b" counts as 2 and is rejected.
                    int minCharacterLimit=mPrefs.getOrgResponseJson().optInt("minCharLimitDiscussion",1);
                    SpannableString spannableString=new SpannableString(mCommentEditText.getText());
                    if(spannableString.length()>0){
                        String text =spannableString.toString();
                        if(text.replace(" ","").length()>=minCharacterLimit) {
                            // Html text formatting
                            parseHtmlForHashTagsBeforePost(spannableString.toString());
                            // Html.toHtml keeps the spans, such as the bold applied to picked
                            // names, and transformURLIntoLinks then wraps each URL in an anchor.
                            postCommentTask(transformURLIntoLinks(Html.toHtml(spannableString)));
                        }
                        else{
                            Toast.makeText(CommentDetailActivity.this, getString(R.string.comments_minimum_character_msg,minCharacterLimit), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                         Toast.makeText(CommentDetailActivity.this, getString(R.string.please_write_something), Toast.LENGTH_SHORT).show();
                     }
                }
                else
                {
                    Toast.makeText(CommentDetailActivity.this, getString(R.string.post_comment_login_alert),Toast.LENGTH_LONG).show ();
                }
            }
        });

        mCommentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables the send button and colours it blue only while the box holds text. An
                // empty box greys it out and disables it.
                if(mCommentEditText.length()>0){
                    mAddCommentBtn.setTextColor(getResources().getColor(R.color.galridex_blue));
                    mAddCommentBtn.setEnabled(true);
                }
                else {
                    mAddCommentBtn.setEnabled(false);
                    mAddCommentBtn.setTextColor( getResources().getColor(R.color.imgColorGray));
                }
            }
        });

        mCommentEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the picked display name in taggedUserMap by case-insensitive name.
                // HashMap order is unspecified, so which entries are removed before the match
                // depends on that order. If no name matches, the loop removes every entry.
                String selectedUser=mAutoSuggestAdapter.getItem(position).toString();

                Iterator<Map.Entry<String, String>> iterator = taggedUserMap.entrySet().iterator();
                while ( iterator.hasNext() ) {
                    Map.Entry<String, String> entry = iterator.next();
                    if (!entry.getValue().toString().equalsIgnoreCase(selectedUser)) {
                        iterator.remove();
                    }
                    else {
                        // The check runs against the array's JSON text, so an id already present
                        // is not added a second time.
                        if(!taggedUsers.toString().contains(entry.getKey().toString()))
                            taggedUsers.put(entry.getKey());
                        break;
                    }
                }
            }
        });

        mCommentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String comment=editable.toString();

                // The cursor passed is the text length, not the caret position, so only a name at
                // the very end is considered. For "hi @jo", the start is 4 and the end is 6, which
                // gives the token "jo".
                int tokenStart = findTokenStart(comment, comment.length(), '@');
                int tokenEnd =findTokenEnd(comment, tokenStart);

                CharSequence charSequence = editable.subSequence(tokenStart, tokenEnd);
                // Suggestions are fetched only when at least two characters follow the '@' and
                // the name ends the text. Each new fetch cancels the one before it in
                // loadAutoSuggestData.
                if (!TextUtils.isEmpty(charSequence) && charSequence.length() > 1 && tokenEnd == comment.length()) {
                    // Old suggestions are cleared before the new fetch so the dropdown does not
                    // show names for an earlier prefix.
                    items.clear();
                    loadAutoSuggestData(charSequence.toString());
                }
            }
        });

        // This tokenizer tells the MultiAutoCompleteTextView which span a chosen suggestion
        // replaces. That span runs from just after the nearest '@' before the cursor up to the
        // next space.
        mCommentEditText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                int i = cursor;

                // Walks left from the cursor until the character before i is '@' or the start of
                // the text is reached.
                while (i > 0 && text.charAt(i - 1) != '@') {
                    i--;
                }
                //Check if token really started with '@'
                if (i < 1 || text.charAt(i - 1) != '@') {
                    return cursor;
                }

                return i;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                int i = cursor;
                int len = text.length();

                // The token ends at the first space at or after the cursor, or at the end of the
                // text.
                while (i < len) {
                    if (text.charAt(i) == ' ') {
                        return i;
                    } else {
                        i++;
                    }
                }

                return len;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                int i = text.length();

                // Trailing spaces are stripped so the check below looks at the last real character
                // of the chosen name.
                while (i > 0 && text.charAt(i - 1) == ' ') {
                    i--;
                }

                if (i > 0 && text.charAt(i - 1) == ' ') {
                    return text;
                } else {
                    // A styled suggestion keeps its spans with one space appended. Plain text is
                    // made bold over the whole name plus the added space, which is how picked
                    // names show up in the box and in the posted HTML.
                    if (text instanceof Spanned) {
                        SpannableString sp = new SpannableString(text + " ");
                        TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                        return sp;
                    } else {
                        SpannableString spannableString=new SpannableString(text + " ");
                        spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return spannableString;
                    }
                }
            }
        });
    }

    public int findTokenStart(CharSequence text, int cursor, char delimiter) {
        int i = cursor;

        while (i > 0 && text.charAt(i - 1) != delimiter) {
            i--;
        }
        //Check if token really started with the delimiter
        if (i < 1 || text.charAt(i - 1) != delimiter) {
            return cursor;
        }

        return i;
    }

    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();

        while (i < len) {
            if (text.charAt(i) == ' ') {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    public String transformURLIntoLinks(String text) {
        // Matches URLs that start with http, https or ftp. The last group stops at whitespace or
        // '<', so a URL is not extended into the HTML tag that follows it.
        String regex = "(https?|ftp)://(www\\d?|[a-zA-Z0-9]+)?.[a-zA-Z0-9-]+(\\:|.)([a-zA-Z0-9.]+|(\\d+)?)([/?:][^\\s<]*)?";

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String matchedString = m.group(0);
            // quoteReplacement stops '$' or '\' inside a URL from being read as group references
            // by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href='"+matchedString+"'>"+matchedString+"</a>"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public void onDestroy() {
        // cancel(true) on an AsyncTask interrupts its thread and skips onPostExecute, so neither
        // task touches the views after destroy. LoadAutoSuggestData is not cancelled here, but its
        // onPostExecute checks isFinishing instead.
        if (mPostCommentTask != null) {
            mPostCommentTask.cancel(true);
        }
        if (mLoadPostTask != null) {
            mLoadPostTask.cancel(true);
        }
        // The shared dialog is dismissed so it is not left attached to a destroyed window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Posts one comment. doInBackground returns "true", "false", "no_internet" or the
     * auth-mismatch text, and onPostExecute branches on that string.
     */
    public class PostCommentTask extends AsyncTask<String, Void, String> {
        private String commentId;
        private String imgUrl;
        /**
         * Filled only for image posts, from the server's JSON reply, and copied into the local
         * comment.
         */
        int imgHeight, imgWidth;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If LoadPostTask's dialog is still showing, it is reused as is and keeps its
            // "loading" message.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(CommentDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.posting_comment));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (Utility.isInternetConnected(CommentDetailActivity.this)) {
                // Placeholder response, replaced by whichever request runs below.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> mParams = new HashMap<>();
                mCommentHtml = params[0];

                JSONObject commentJsonObject=new JSONObject();
                try {
                    // The comment goes as JSON in a single commentData form field. hashTags and
                    // taggedUsers are added only when non-empty.
                    commentJsonObject.put("commentHtml",mCommentHtml);
                    if(hashTags!=null && hashTags.length()>0)
                        commentJsonObject.put("hashTags",hashTags);
                    if(taggedUsers!=null && taggedUsers.length()>0)
                        commentJsonObject.put("taggedUsers",taggedUsers);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mParams.put("commentData", commentJsonObject.toString());
                if (isFromCourse) {
                    mParams.put("courseId", mCourseId);
                }
                byte[] byteArray=null;
                if (mimeType != null) {
                    // This needs the image view to hold a BitmapDrawable. Glide loads the picked
                    // image with asBitmap in onActivityResult. It is re-encoded as JPEG at quality
                    // 80. Until then the post fails and can be sent again.
                    if (!(mCommentImageView.getDrawable() instanceof BitmapDrawable)) {
                        return "false";
                    }
                    Bitmap bitmap = ((BitmapDrawable) mCommentImageView.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byteArray = stream.toByteArray();
                }
                try {
                    // Image posts go to the v2 multipart endpoint, and text-only posts go to the
                    // v1 form endpoint. A non-null mimeType whose bitmap is missing has already
                    // returned "false" above.
                    if (mimeType != null && byteArray!=null) {
                        // The file name carries the current epoch milliseconds, so a post at 12345
                        // ms uploads as post_12345.jpg. The MIME type is always image/jpeg,
                        // because the bitmap was re-encoded as JPEG.
                        response = ApiClient.doPostRequestWithMultiPart("v2/activities/" + item.getFeedId() + "/addComment", mParams, byteArray, String.format("post_%d.jpg", new Date().getTime()), "image/jpeg");
                    } else {
                        response = ApiClient.doPostRequest("activities/" + item.getFeedId() + "/addComment/v1", mParams);
                    }

                    if (response.getStatusCode() == 200) {
                        // An image post replies with JSON holding the comment id and the first
                        // image's name, height and width. A text post's reply body is taken as the
                        // comment id itself.
                        if (mimeType!=null) {
                            JSONObject jsonObject=new JSONObject(response.getResponse());
                            commentId = jsonObject.getString("id");
                            JSONObject jsonObjectImage=jsonObject.getJSONArray("images").getJSONObject(0);
                            imgUrl = "https://learn.platform.example/readerapi/activities/" + item.getFeedId()+"/comments/"+commentId+"/images/"+jsonObjectImage.getString("name");
                            imgHeight=jsonObjectImage.getInt("height");
                            imgWidth=jsonObjectImage.getInt("width");
                        }
                        else
                            commentId = response.getResponse();
                        // For a downloaded course, the locally stored report is pushed and then
                        // fetched back into preferences. A failure there is logged and the
                        // comment still counts as posted.
                        if (isFromCourse && isCourseDownloaded) {
                            try {
                            JSONObject mReportObject = mPrefs.getCourseReportJsonObjByCourseId(mCourseId);
                            Map<String, String> params1 = new HashMap<>();
                            JSONObject jsonObject = new JSONObject();
                            // getLong, getInt, getBoolean and getJSONArray throw if the stored
                            // report lacks a key. The catch below swallows that.
                            jsonObject.put("totalTime", mReportObject.getLong("totalTime"));
                            jsonObject.put("progress", mReportObject.getInt("progress"));
                            jsonObject.put("completed", mReportObject.getBoolean("completed"));
                            jsonObject.put("courseItems", mReportObject.getJSONArray("courseItems"));
                            params1.put("data", jsonObject.toString());

                            // The update's response is not examined. The report is fetched back
                            // either way.
                            ApiClient.doPostRequest("courses/" + mCourseId + "/report/update", params1);

                            ServiceResponse courseReportResponse = ApiClient.doGetRequest("courses/" + mCourseId + "/report/get", new HashMap<String, String>());
                            JSONObject jsonObjectCourseReport = new JSONObject();

                            // Preferences are overwritten only when the report fetch returns 200,
                            // and the stored object has the form {course_id, report}.
                            if (courseReportResponse.getStatusCode() == 200) {
                                jsonObjectCourseReport.put("course_id", mCourseId);
                                JSONObject courseReport = new JSONObject(courseReportResponse.getResponse());
                                jsonObjectCourseReport.put("report", courseReport);
                                mPrefs.saveCourseReportJsonArray(mCourseId, jsonObjectCourseReport);
                            }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return "true";
                    } else {
                        // The auth-mismatch text is checked only on a non-200 status. Any other
                        // failure reads as "false".
                        if (response.getResponse().equals("Auth token do not match")) {
                            return "Auth token do not match";

                        } else
                            return "false";
                    }
                } catch (Exception e) {
                    // This also covers a 200 reply whose image JSON cannot be parsed, so such a
                    // post is reported as failed.
                    e.printStackTrace();
                    return "false";
                }
            } else
                return "no_internet";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed and cleared only if it is showing. The next task then
            // creates a new one.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            // The keyboard is hidden for every outcome, including errors.
            hideSoftKeyboard();
            if (result.equals("Auth token do not match")) {
                cancel(true);
                // An auth mismatch sends the user to the login screen and closes this activity.
                Utility.startLoginActivity(CommentDetailActivity.this);
                CommentDetailActivity.this.finish();

            } else if (result.equals("true")) {
                // The new comment is built locally from known values instead of being re-fetched.
                // Its time label is fixed text, and its user id and avatar are the current user's.
                CommentsEntity commentsEntity = new CommentsEntity();
                commentsEntity.setUserId(mApp.getUserId_2());
                commentsEntity.setCommentId(commentId);
                commentsEntity.setCommentHtml(mCommentHtml);
                commentsEntity.setProfileUrl(mProfileImageUrl);
                commentsEntity.setTime("Few seconds ago");
                commentsEntity.setName(mProfileName);
                if (!userRole.equalsIgnoreCase("student"))
                    commentsEntity.setIsAdmin(true);
                else
                    commentsEntity.setIsAdmin(false);
                if(mimeType!=null){
                    // The preview is cleared only after a successful post. On failure the image
                    // stays attached for another attempt.
                    mCommentImageView.setImageBitmap(null);
                    mCommentImageView.setVisibility(View.GONE);
                    commentsEntity.setImgUrl(imgUrl);
                    commentsEntity.setImgHeight(imgHeight);
                    commentsEntity.setImgWidth(imgWidth);
                    // the attached image has been posted and cleared
                    mimeType = null;
                }
                mNoCommentTextView.setVisibility(View.GONE);
                // The adapter was set either in onCreate or by LoadPostTask, so posting assumes
                // one of those has run.
                mAdapter.addComment(commentsEntity);
                mCommentEditText.setText("");
                // Static flags on the discussion feeds and the course table of contents are
                // raised, telling those screens that a comment was added.
                DiscussionFragment.mRefreshFeed = true;
                DiscussionFragment.mRefreshMyFeed = true;
                if (isFromCourse) {
                    CourseTocActivity2.sRefreshItemAfterDiscussion = true;
                    if(isCourseDownloaded)
                        mPrefs.enableCourseItem(mCourseId, mItemId);
                }
            } else if (result.equals("no_internet")) {
                Toast.makeText(CommentDetailActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CommentDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Fetches one post by id when the intent did not carry it. It uses the same result strings and
     * the same dialog handling as PostCommentTask.
     */
    public class LoadPostTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(CommentDetailActivity.this);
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
            if (Utility.isInternetConnected(CommentDetailActivity.this)) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params1 = new HashMap<>();
                try {
                    // The GET carries no query parameters, and the post id sits in the path. Only
                    // IllegalStateException and IOException are caught here.
                    response = ApiClient.doGetRequest("/userfeed/" + params[0] + "/get", params1);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                // Unlike PostCommentTask, the auth text is checked before the status code.
                if (response.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else {

                    if (response.getStatusCode() == 200) {
                        try {
                            parseFeedResponse(response.getResponse());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse error discards any partly built entity, so the post is never
                            // shown half-filled.
                            item = null;
                        }
                        // If "data" is empty or parsing failed, item is null and the task falls
                        // through to "false".
                        if (item != null)
                            return "true";

                    } else
                        return "false";
                }
            } else
                return "no_internet";
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(CommentDetailActivity.this);
                CommentDetailActivity.this.finish();

            } else if (result.equals("true")) {
                // The adapter is created only here on this path, because no post was available
                // when onCreate ran.
                mAdapter = new CommentsAdapter(CommentDetailActivity.this, item);
                mRecyclerView.setAdapter(mAdapter);
                if (item.getComments() == null || item.getComments().size() == 0) {
                    mNoCommentTextView.setVisibility(View.VISIBLE);
                }
            } else if (result.equals("no_internet")) {
                Toast.makeText(CommentDetailActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CommentDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Any earlier post still running is cancelled first. THREAD_POOL_EXECUTOR runs the task
     * alongside other AsyncTasks instead of queueing it behind them on the default serial
     * executor.
     */
    public void postCommentTask(String message) {
        if (mPostCommentTask != null) {
            mPostCommentTask.cancel(true);
        }
        mPostCommentTask = new PostCommentTask();
        mPostCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
    }

    /**
     * Same cancel-and-restart pattern as postCommentTask, keyed to mLoadPostTask.
     */
    public void LoadPostTask(String postId) {
        if (mLoadPostTask != null) {
            mLoadPostTask.cancel(true);
        }
        mLoadPostTask = new LoadPostTask();
        mLoadPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postId);
    }

    private void parseFeedResponse(String response) throws JSONException {
        // The 'Z' is a literal in this pattern, so the time zone is set to UTC explicitly for the
        // "$date" strings to be read as UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("data");

        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element of "data" replaces item, so the last one wins. An empty array leaves
            // item unchanged.
            item = new DiscussionEntity();

            jsonObject = jsonArray.getJSONObject(i);
            item.setFeedId(jsonObject.getString("_id"));
            boolean isPinned = jsonObject.optBoolean("isPinned", false);
            item.setPinned(isPinned);
            item.setPostHtml(parseHtmlForHashTags(jsonObject.getString("post-html-text")));
            item.setOwnerId(jsonObject.getString("ownerId"));
            item.setProfileImageUrl("https://learn.platform.example/readerapi/profile/" + jsonObject.getString(
                    "ownerId") + "/thumb?userId=" + mApp.getUserId_2());
            // A missing name falls back to "User", and a missing role counts as student, meaning
            // not admin.
            item.setName(jsonObject.getJSONObject("owner-info").optString("fname","User"));
            if (jsonObject.getJSONObject("owner-info").optString("role","student").equalsIgnoreCase("student"))
                item.setIsAdmin(false);
            else
                item.setIsAdmin(true);

            item.setCreatedDate(Utility.getTimeDifferenceFromDate(
                    jsonObject.getJSONObject("createdDate").getString("$date"), sdf));

            // A post without a "comments" key still gets an empty list, so getComments is non-null
            // after parsing.
            ArrayList<CommentsEntity> comments = new ArrayList<>();

            if (jsonObject.has("comments")) {
                JSONArray commentsArray = jsonObject.getJSONArray("comments");
                for (int j = 0; j < commentsArray.length(); j++) {
                    CommentsEntity commentsEntity = new CommentsEntity();
                    // jsonObject is reused for each comment. The outer loop reassigns it from
                    // jsonArray before its next use.
                    jsonObject = commentsArray.getJSONObject(j);
                    // Commenters with no name get an empty string, unlike the post owner's "User".
                    commentsEntity.setName(jsonObject.getJSONObject("comment-owner-info").optString("fname",""));
                    if (jsonObject.getJSONObject("comment-owner-info").optString("role","student").equalsIgnoreCase(
                            "student"))
                        commentsEntity.setIsAdmin(false);
                    else
                        commentsEntity.setIsAdmin(true);
                    commentsEntity.setCommentId(jsonObject.getString("_id"));
                    commentsEntity.setCommentHtml(parseHtmlForHashTags(jsonObject.getString("comment-html-text")));
                    commentsEntity.setTime(Utility.getTimeDifferenceFromDate(
                            jsonObject.getJSONObject("createdDate").getString("$date"), sdf));
                    commentsEntity.setUserId(jsonObject.getString("userId"));
                    // The avatar URL carries the viewer's own id as a query parameter, as the post
                    // owner's does.
                    commentsEntity.setProfileUrl("https://learn.platform.example/readerapi/profile/" + jsonObject.getString(
                            "userId") + "/thumb?userId=" + mApp.getUserId_2());
                    comments.add(commentsEntity);
                }
            }
            item.setComments(comments);

        }
    }

    private void parseHtmlForHashTagsBeforePost(String text)
    {
        // Matches '#' followed by two or more lowercase letters or digits, only when no word
        // character comes right before the '#'. The lookahead rejects a tag followed by listed
        // symbols or by punctuation that leads into a word. So "#java," yields "java", while "#a",
        // "#Java" and "x#java" yield nothing.
        String addTagPattern = "\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)";
        Pattern compiledPattern = Pattern.compile(addTagPattern);

        Matcher matcher = compiledPattern.matcher(text);
        // A new array is made on each send, and repeated tags are kept, so "#ab #ab" gives two
        // entries.
        hashTags=new JSONArray();
        while (matcher.find()) {
            // The stored tag has its '#' removed.
            String tag = matcher.group().trim().replace("#","");
            hashTags.put(tag);
        }
    }

    private String parseHtmlForHashTags(String text) {
        // The entities are turned into plain spaces first, and they stay as spaces in the returned
        // HTML.
        text=text.replace("&nbsp;"," ");
        String addTagPattern = "\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)";
        Pattern compiledPattern = Pattern.compile(addTagPattern);

        Matcher matcher = compiledPattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // With the same pattern as before posting, "<p>see #java</p>" becomes an anchor whose
            // text is "#java" and whose path is "java".
            String tag = matcher.group().replace(" ","");
            // Only the matched occurrence is replaced. The
            // link uses the sphashtag scheme with the tag name minus '#' as its path.
            matcher.appendReplacement(sb, Matcher.quoteReplacement("<a href='"+"sphashtag://com.galridex.reader.activity"+"/"+tag.replace("#","")+"/'>"+tag +"</a>"));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Request code 1 is the value onActivityResult checks for.
     */
    private void pickFromGallery() {
        //Create an Intent with action as ACTION_PICK
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Sets the type as image/* so only images are offered
        intent.setType("image/*");

        // Launching the Intent
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick or any other request code falls through to the superclass unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Uri uri = data.getData();
                if (uri != null) {
                    // getType can return null for a URI the resolver does not know. The preview
                    // still shows, but the post then goes out as text only.
                    mimeType = getContentResolver().getType(uri);
                    // Both Glide caches are skipped, so each pick is decoded fresh from the URI.
                    // asBitmap makes the view hold the BitmapDrawable that PostCommentTask reads.
                    GlideApp.with(CommentDetailActivity.this)
                            .asBitmap()
                            .load(uri)
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(mCommentImageView);
                    mCommentImageView.setVisibility(View.VISIBLE);
                    // Clearing focus moves attention to the preview and closes any open suggestion
                    // dropdown.
                    mCommentEditText.clearFocus();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void hideSoftKeyboard() {
        // The decor view's token works whichever view holds focus.
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Only the latest prefix's fetch may finish. A cancelled AsyncTask skips onPostExecute, so
     * stale results never reach the dropdown.
     */
    private void loadAutoSuggestData(String name) {
        if (mLoadAutoSuggestData != null)
            mLoadAutoSuggestData.cancel(true);
        mLoadAutoSuggestData = new LoadAutoSuggestData();
        mLoadAutoSuggestData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
    }

    /**
     * Fetches user suggestions for a name prefix. Names feed the dropdown, and the id-to-name
     * pairs feed taggedUserMap.
     */
    private class LoadAutoSuggestData extends AsyncTask<String, Void, Boolean> {
        private List<String> mNames;
        private Map<String, String> mUsers;
        @Override
        protected Boolean doInBackground(String... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> mParams = new HashMap<>();

            mParams.clear();
            // The prefix is sent lower-cased, so "Jo" and "jo" query the same names.
            mParams.put("name",params[0].toLowerCase());
            String apiUrl;
            if(isCoursePlatform){
                apiUrl = "activities/users/suggestions/v1";
            }
            else{
                apiUrl = "activities/users/suggestions";
            }
            // Network exceptions are swallowed, and the placeholder status then fails the 200
            // check below.
            try {
                response = ApiClient.doGetRequest(apiUrl, mParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(response.getStatusCode()==200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponse());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    List<String> names = new ArrayList<>();
                    Map<String, String> users = new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        names.add(jsonArray.getJSONObject(i).getString("fname"));
                        // Ids are trimmed before being used as keys. Two users with the same first
                        // name both appear in the names list.
                        users.put(jsonArray.getJSONObject(i).getString("_id").trim(),jsonArray.getJSONObject(i).getString("fname"));
                    }
                    mNames = names;
                    mUsers = users;
                }
                catch (Exception e){
                    // A malformed body returns false, leaving the dropdown as it was.
                    return false;
                }
            }

            // A non-200 reply also returns true with mNames null, so onPostExecute refills the
            // adapter from items, which afterTextChanged already emptied.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The activity may be closing by the time this runs, since this task is not cancelled
            // in onDestroy.
            if (isFinishing())
                return;
            if (result) {
                if (mNames != null) {
                    items.clear();
                    items.addAll(mNames);
                    // Users are added to the map, never replaced wholesale, so ids from earlier
                    // prefixes stay available to onItemClick.
                    taggedUserMap.putAll(mUsers);
                }
                if (mAutoSuggestAdapter != null) {
                    // The adapter is cleared and refilled from items before the dropdown is shown
                    // for the new names.
                    mAutoSuggestAdapter.clear();
                    mAutoSuggestAdapter.addAll(items);
                    mAutoSuggestAdapter.notifyDataSetChanged();
                    mCommentEditText.showDropDown();
                }
            }
        }
    }
}
