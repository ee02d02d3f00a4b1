/*
 * Lets a user write and publish a discussion post, with an optional gallery image, @-mentions and
 * hashtags, either to a general feed or tied to a course item. onCreate reads the intent extras
 * and session data, then wires up the name label, the group picker, the image button and the '@'
 * autocomplete. Typing after '@' starts LoadAutoSuggestData, whose results fill the shared items
 * list and the adapter; picking a suggestion appends that user's id to taggedUsers. The send menu
 * item checks the text, collects hashtags into hashTags, converts the text to HTML with links and
 * starts StartDiscussionTask. That task uploads on a pool thread and returns one of four result
 * strings, which onPostExecute turns into a finish, a login redirect or a toast.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.reader.entities.AutoSuggestEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.TrendingFeedFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Course mode (IS_FROM_COURSE) adds course and item ids to the request and, for downloaded
 * courses, syncs the stored course report after posting; otherwise a group list from the intent
 * drives a privacy picker.
 */
public class StartDiscussionActivity extends AppCompatActivity {
    private MultiAutoCompleteTextView postEditText;
    private TextView profileName;
    private String displayName;
    private SessionUtility prefs;
    private Toolbar mToolbar;
    private TextView privacyLevelTxt;
    private LoadAutoSuggestData mLoadAutoSuggestData;
    private StartDiscussionTask mStartDiscussionTask;
    private ProgressDialog progressDialog;
    private ArrayList<GroupEntity> mGroupList;
    /**
     * Popup of selectable groups; it is built only when more than one group is passed in, so
     * otherwise it stays null.
     */
    PopupMenu menu;
    /**
     * Group id chosen in the privacy picker or passed as CIRCLE_ID; StartDiscussionTask sends it as
     * the tagged circle.
     */
    private String circleId = "";
    /**
     * Set when the profile screen is opened from the name label, so onResume knows to re-read the
     * saved first name.
     */
    private boolean isRefresh = false;
    private boolean isFromCourse = false;
    private boolean isCoursePlatform = false;
    private boolean isCourseDownloaded = false;
    /**
     * Overwritten from the session in onCreate; any role other than "student" gets a verified
     * badge beside the name.
     */
    private String userRole = "student";
    private String courseId;
    private String itemId;
    private Button mAddImageButton;
    private ImageView mFeedImageView;
    /**
     * Non-null only after an image was picked; StartDiscussionTask uses it to choose between a
     * plain request and a multipart request.
     */
    private String mimeType;
    private ArrayAdapter mAdapter;
    /**
     * Backing list of mAdapter; LoadAutoSuggestData's results are copied into it through mAdapter
     * on the main thread.
     */
    private List<AutoSuggestEntity> items = new ArrayList<>();
    /**
     * Shared with LoadAutoSuggestData, which stores each suggestion reply here;
     * StartDiscussionTask uses its own local response instead.
     */
    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
    /**
     * Rebuilt by parseHtmlForHashTags on every send; null until the first send that passes
     * validation.
     */
    JSONArray hashTags;
    /**
     * One id is appended per picked suggestion, so picking the same user twice stores the id
     * twice.
     */
    JSONArray taggedUsers = new JSONArray();
    Map<String, String> inputMap = new HashMap<>();

    @Override
    public void onResume() {
        super.onResume();
        // Runs only after the profile screen was opened from the placeholder name, so the label
        // shows a name that was set there.
        if (isRefresh) {
            String displayNameNew = null;
            // An empty saved first name falls back to the placeholder text, which the comparison
            // below treats as no name.
            if (prefs.getUserInfoByStringKey("fname").isEmpty()) {
                displayNameNew = displayName;
            } else {
                displayNameNew = prefs.getUserInfoByStringKey("fname");
            }
            // Still the placeholder: keep the underlined link to the profile screen so the user
            // can set a name before posting.
            if (displayNameNew.equalsIgnoreCase(displayName)) {
                SpannableString spanString = new SpannableString(displayName);
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                profileName.setText(spanString);
                profileName.setTextColor(getResources().getColor(R.color.galridex_blue_light));
                profileName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isRefresh = true;
                        Intent profileIntent = new Intent(StartDiscussionActivity.this, ProfileActivity.class);
                        profileIntent.putExtra("IS_ZOOM", true);
                        startActivity(profileIntent);
                    }
                });
            } else {
                // A real name replaces the link and is no longer clickable; the send check
                // compares this text with the placeholder.
                profileName.setText(displayNameNew);
                profileName.setClickable(false);
                profileName.setTextColor(getResources().getColor(R.color.text_color_normal));
                if (!userRole.equalsIgnoreCase("student")) {
                    profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_discussion);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ImageView profileImage = (ImageView) findViewById(R.id.profile_pic);
        profileName = (TextView) findViewById(R.id.profile_name);
        privacyLevelTxt = (TextView) findViewById(R.id.privacy_level_txt);
        postEditText = (MultiAutoCompleteTextView) findViewById(R.id.add_post_edit_text);
        mAddImageButton = (Button) findViewById(R.id.add_image_button);
        mFeedImageView = (ImageView) findViewById(R.id.feed_image);
        mAdapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, items);
        // The adapter is backed by items, so LoadAutoSuggestData's results reach the dropdown
        // through it.
        postEditText.setAdapter(mAdapter);

        // The placeholder string also marks a user with no saved name; onResume and the send check
        // both compare against it.
        displayName = getString(R.string.enter_your_name);
        prefs = SessionUtility.getInstance(this);

        Intent intent = getIntent();

        // Course mode: the circle, course and item ids come from the caller, and the privacy label
        // is hidden because the group picker is not used.
        if (intent.hasExtra("IS_FROM_COURSE")) {
            isFromCourse = intent.getBooleanExtra("IS_FROM_COURSE", false);
            isCourseDownloaded = intent.getBooleanExtra("IS_COURSE_DOWNLOADED", false);
            circleId = intent.getStringExtra("CIRCLE_ID");
            courseId = intent.getStringExtra("COURSE_ID");
            itemId = intent.getStringExtra("ITEM_ID");
            privacyLevelTxt.setVisibility(View.GONE);
        }

        if (getSupportActionBar() != null) {
            if (isFromCourse) {
                getSupportActionBar().setTitle(R.string.enter_chat_hint);
            } else {
                getSupportActionBar().setTitle(getString(R.string.start_a_discussion));
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        String profilePicUrl = intent.getStringExtra("profile_url");

        // IS_COURSE hides the picker and skips reading groups_data, so mGroupList stays null and
        // no popup is built; it also selects the versioned suggestion endpoint.
        if (intent.hasExtra("IS_COURSE")) {
            isCoursePlatform = intent.getBooleanExtra("IS_COURSE", false);
            privacyLevelTxt.setVisibility(View.GONE);
        } else {
            // Read only when IS_COURSE is absent; the result is still null if the caller passed no
            // groups.
            mGroupList = (ArrayList<GroupEntity>) intent.getSerializableExtra("groups_data");
        }

        String displayNameNew = null;
        if (prefs.getUserInfoByStringKey("fname").isEmpty()) {
            displayNameNew = displayName;
        } else {
            displayNameNew = prefs.getUserInfoByStringKey("fname");
        }
        userRole = prefs.getUserInfoByStringKey("role");

        // Same name rule as onResume: while the placeholder is shown, tapping the name opens the
        // profile screen and sets isRefresh.
        if (displayNameNew.equalsIgnoreCase(displayName)) {
            SpannableString spanString = new SpannableString(displayName);
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            profileName.setText(spanString);
            profileName.setTextColor(getResources().getColor(R.color.galridex_blue_light));
            profileName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isRefresh = true;
                    Intent profileIntent = new Intent(StartDiscussionActivity.this, ProfileActivity.class);
                    profileIntent.putExtra("IS_ZOOM", true);
                    startActivity(profileIntent);
                }
            });
        } else {
            profileName.setText(displayNameNew);
            profileName.setClickable(false);
            if (!userRole.equalsIgnoreCase("student"))
                profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
        }

        // Loads the avatar from the profile_url extra, cropped to a circle; a failed or missing
        // URL shows the default avatar.
        GlideApp.with(this)
                .load(profilePicUrl)
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(profileImage);


        mAddImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGallery();
            }
        });

        // With groups [A, B, C] and C active, the label starts on B from index 1 and the loop then
        // overwrites it with C; if several groups are active, the last one wins.
        if (!isCoursePlatform) {
            // The first group is skipped; selectable groups start at index 1
            if (mGroupList != null && mGroupList.size() > 1) {
                privacyLevelTxt.setText(mGroupList.get(1).getGroupName());
                circleId = mGroupList.get(1).getGroupId();
                menu = new PopupMenu(this, privacyLevelTxt);
                for (byte i = 1; i < mGroupList.size(); i++) {
                    GroupEntity groupEntity = mGroupList.get(i);
                    // The item id is the list index, so the click listener below can map an item
                    // straight back to mGroupList.
                    menu.getMenu().add(1, i, i + 1, groupEntity.getGroupName());
                    if (groupEntity.isActive()) {
                        privacyLevelTxt.setText(groupEntity.getGroupName());
                        circleId = groupEntity.getGroupId();
                    }
                }
                privacyLevelTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        menu.show();
                    }
                });

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        privacyLevelTxt.setText(item.getTitle());
                        // Returning false leaves the event unconsumed; the selection is already
                        // stored in the label and in circleId.
                        circleId = mGroupList.get(item.getItemId()).getGroupId();
                        return false;
                    }
                });
            }
        }

        postEditText.setOnItemClickListener((parent, view, position, id) -> {
            // Stores the picked user's id for the tagged-users field of the request; the visible
            // text is handled by the tokenizer.
            AutoSuggestEntity suggestEntity = (AutoSuggestEntity) mAdapter.getItem(position);
            taggedUsers.put(suggestEntity.getId());
        });

        postEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Scans back from the end of the text, not from the cursor, so only the word after
                // the last '@' is looked up; for "hi @jo" the start is 4, the end is 6 and "jo" is
                // searched.
                int termStartIndex = findTokenStart(s.toString(), s.length(), '@');
                int termEndIndex = findTokenEnd(s.toString(), termStartIndex);
                CharSequence charSequence = s.subSequence(termStartIndex, termEndIndex);
                // With no '@', start equals the length and the term is empty; a single letter such
                // as "j" is also ignored, so a lookup needs at least two characters.
                if (!TextUtils.isEmpty(charSequence) && charSequence.length() > 1 && termEndIndex == s.length()) {
                    items.clear();
                    loadAutoSuggestData(charSequence.toString());
                }
            }
        });
        // Tokenizer used by the widget when a suggestion is inserted: the token runs from just
        // after the nearest '@' before the cursor to the next space.
        postEditText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            public int findTokenStart(CharSequence text, int cursor) {
                int i = cursor;
                while (i > 0 && text.charAt(i - 1) != '@') {
                    i--;
                }
                // When no '@' comes before the cursor, the cursor itself is returned, which gives
                // an empty token.
                if (i < 1 || text.charAt(i - 1) != '@') return cursor;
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
            // Appends a space after the inserted suggestion; plain text is made bold across the
            // name and the space, while spanned text keeps its own spans.
            public CharSequence terminateToken(CharSequence text) {
                int i = text.length();
                while (i > 0 && text.charAt(i - 1) == ' ') {
                    i--;
                }
                if (i > 0 && text.charAt(i - 1) == ' ') {
                    return text;
                } else {
                    if (text instanceof Spanned) {
                        SpannableString sp = new SpannableString(text + " ");
                        // Copies the original spans onto the new string so styling survives the
                        // added space.
                        TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                        return sp;
                    } else {
                        SpannableString spannableString = new SpannableString(text + " ");
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return spannableString;
                    }
                }
            }
        });
    }

    public int findTokenStart(CharSequence text, int cursor, char sym) {
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != sym) {
            i--;
        }
        if (i < 1 || text.charAt(i - 1) != sym) return cursor;
        return i;
    }

    /**
     * Returns the index of the first space at or after cursor, or the text length if none follows;
     * callers use the result as an exclusive end.
     */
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.start_discussion_menu, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        hideSoftKeyboard();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.send_post:
                // The minimum comes from the organisation settings and defaults to 1 when the key
                // is absent.
                int minLength = prefs.getOrgResponseJson().optInt("minCharLimitDiscussion", 1);
                SpannableString s = new SpannableString(postEditText.getText());
                if (s.length() > 0) {
                    // The placeholder name means the user has not set a name, so posting is
                    // refused until they do.
                    if (!profileName.getText().toString().equalsIgnoreCase(displayName)) {
                        // Spaces are removed before counting: with a minimum of 5, "a b c" counts
                        // as 3 and is rejected.
                        if ((s.toString().replace(" ", "").length() >= minLength)) {
                            // Hashtags are read from the plain text before it becomes HTML, and
                            // are stored in hashTags for the task to send.
                            parseHtmlForHashTags(s.toString());
                            // Html.toHtml keeps styling spans such as the bold mentions; URLs in
                            // the result are then wrapped in anchors.
                            startDiscussionTask(transformURLIntoLinks(Html.toHtml(s)));
                        } else {
                            Toast.makeText(this, getString(R.string.post_min_length_msg, minLength), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.discussion_display_name_alert), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.please_write_something), Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancels the running upload so its callbacks do not act on the destroyed screen.
        if (mStartDiscussionTask != null) {
            mStartDiscussionTask.cancel(true);
        }
        if (mLoadAutoSuggestData != null) {
            mLoadAutoSuggestData.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    public void startDiscussionTask(String post) {
        // Only one upload runs at a time; a second send cancels the earlier task first.
        if (mStartDiscussionTask != null) {
            mStartDiscussionTask.cancel(true);
        }
        mStartDiscussionTask = new StartDiscussionTask();
        mStartDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, post);
    }

    private void pickFromGallery() {
        Intent galeryIntent = new Intent(Intent.ACTION_PICK);
        galeryIntent.setType("image/*");
        // Request code 1 is the code that onActivityResult checks.
        startActivityForResult(galeryIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // The returned Uri is the chosen image; a null Uri leaves mimeType unchanged, so no
            // image is attached.
            Uri selectedImage = data.getData();
            if (selectedImage != null) {
                // Recording the type marks that an image is attached; caches are skipped so the
                // view shows the picked file's current content.
                mimeType = getContentResolver().getType(selectedImage);
                GlideApp.with(this)
                        .asBitmap()
                        .load(selectedImage)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(mFeedImageView);
                mFeedImageView.setVisibility(View.VISIBLE);

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class StartDiscussionTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is reused if it still exists and cannot be dismissed by the user, which
            // blocks a second send during an upload.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(StartDiscussionActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.sharing));

            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Possible results are "true", "false", "Auth token do not match" and "no_internet";
            // onPostExecute handles each one.
            if (Utility.isInternetConnected(StartDiscussionActivity.this)) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> input = new HashMap<>();
                JSONObject activityDataObj = new JSONObject();

                try {
                    activityDataObj.put("activity-type", "discussion");
                    activityDataObj.put("privacy-level", "circle-level");

                    String packageName = getString(R.string.packageName);
                    // Tagged circles carry circleId for a group picked in the picker and for course
                    // posts in one package build; every other post sends an empty string.
                    if (menu != null || isFromCourse && packageName.contains("suraasa")) {
                        activityDataObj.put("tagged-circles", new JSONArray().put(circleId));
                    } else {
                        activityDataObj.put("tagged-circles", "");
                    }

                    if (hashTags != null && hashTags.length() > 0) {
                        // Posting any hashtag flags the trending feed for reload.
                        TrendingFeedFragment.sRefreshFlag = true;
                        activityDataObj.put("hash-tags", hashTags);
                    }

                    if (taggedUsers != null && taggedUsers.length() > 0) {
                        activityDataObj.put("tagged-users", taggedUsers);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                input.put("postHtml", params[0]);
                input.put("activityData", activityDataObj.toString());

                if (isFromCourse) {
                    input.put("courseId", courseId);
                    input.put("courseItemId", itemId);
                }

                byte[] imageBytes = null;
                ByteArrayOutputStream byteArrayOutputStream = null;
                // The image is taken from the view rather than the file and re-encoded as JPEG at
                // quality 80; the cast relies on the view holding the bitmap Glide set.
                if (mimeType != null) {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    Drawable drawable = mFeedImageView.getDrawable();
                    if (!(drawable instanceof BitmapDrawable)) {
                        return "false";
                    }
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                    imageBytes = byteArrayOutputStream.toByteArray();
                }

                try {
                    if (mimeType != null && imageBytes != null) {
                        // The file name is built from the current time in milliseconds, so each
                        // upload gets a distinct name; name and type tell of the JPEG bytes sent.
                        response = ApiClient.doPostRequestWithMultiPart("v1/activities", input, imageBytes, String.format("post_%d.jpg", (new Date()).getTime()), "image/jpeg");
                    } else {
                        response = ApiClient.doPostRequest("v1/activities", input);
                    }
                    if (response.getStatusCode() == 200) {
                        // For a downloaded course, the locally stored report is pushed to the
                        // server, then fetched back and saved, so local and server progress match
                        // after the post. A failure there is logged and the post still counts as
                        // sent.
                        if (isFromCourse && isCourseDownloaded) {
                            try {
                            JSONObject courseReportObj = prefs.getCourseReportJsonObjByCourseId(courseId);
                            JSONObject dataObj = new JSONObject();
                            dataObj.put("totalTime", courseReportObj.getLong("totalTime"));
                            dataObj.put("progress", courseReportObj.getInt("progress"));
                            dataObj.put("completed", courseReportObj.getBoolean("completed"));
                            dataObj.put("courseItems", courseReportObj.getJSONArray("courseItems"));

                            Map<String, String> reportInput = new HashMap<>();
                            reportInput.put("data", dataObj.toString());
                            ApiClient.doPostRequest("courses/" + courseId + "/report/update", reportInput);

                            Map<String, String> reportQuery = new HashMap<>();
                            ServiceResponse reportResponse = ApiClient.doGetRequest("courses/" + courseId + "/report/get", reportQuery);
                            if (reportResponse.getStatusCode() == 200) {
                                JSONObject courseDataObject = new JSONObject();
                                courseDataObject.put("course_id", courseId);
                                JSONObject jsonObject = new JSONObject(reportResponse.getResponse());
                                courseDataObject.put("report", jsonObject);
                                prefs.saveCourseReportJsonArray(courseId, courseDataObject);
                            }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        return "true";
                    } else {
                        // This exact server message means the session has expired; onPostExecute
                        // handles it as a logout.
                        if (response.getResponse().equals("Auth token do not match")) {
                            return "Auth token do not match";
                        } else {
                            return "false";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
            }
            return "no_internet";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismissed and cleared so the next send builds a fresh dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Hides the keyboard for every result, including the failure toasts.
            hideSoftKeyboard();
            // Expired session: send the user to login and close this screen.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(StartDiscussionActivity.this);
                finish();
            } else if (result.equals("true")) {
                // Static flags tell the feed screens and the course table of contents to reload
                // when they resume.
                DiscussionFragment.mRefreshFeed = true;
                DiscussionFragment.mRefreshMyFeed = true;

                if (isFromCourse) {
                    CourseTocActivity2.sRefreshItemAfterDiscussion = true;
                    if (isCourseDownloaded) {
                        // Marks the course item as done in the stored data of a downloaded course.
                        prefs.enableCourseItem(courseId, itemId);
                    }
                }
                finish();
            } else if (result.equals("no_internet")) {
                Toast.makeText(StartDiscussionActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(StartDiscussionActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void parseHtmlForHashTags(String htmlStr) {
        Pattern urlRegEx;
        String hashTagStr;
        // Matches '#' not preceded by a word character, followed by two or more lowercase letters
        // or digits, and not followed by the listed symbols or by punctuation and then a word
        // character; "#ab1 hi" yields "ab1", while "#a" and "#Ab" yield nothing.
        urlRegEx = Pattern.compile("\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)");

        Matcher m = urlRegEx.matcher(htmlStr);
        // A new array is created on each call, so tags from an earlier send attempt are dropped.
        hashTags = new JSONArray();
        while (m.find()) {
            hashTagStr = m.group().trim();
            hashTagStr = hashTagStr.replace("#", "");
            hashTags.put(hashTagStr);
        }
    }

    /**
     * Wraps every match of the URL pattern in an anchor tag; text with no match is returned
     * unchanged.
     */
    public String transformURLIntoLinks(String htmlStr) {
        Pattern urlRegEx;
        String httpUrlStr = "(https?|ftp)://(www\\d?|[a-zA-Z0-9]+)?.[a-zA-Z0-9-]+" +
                "(\\:|.)([a-zA-Z0-9.]+|(\\d+)?)([/?:][^\\s<]*)?";
        urlRegEx = Pattern.compile(httpUrlStr);
        Matcher m = urlRegEx.matcher(htmlStr);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String foundUrl = m.group(0);
            // The link points to the URL itself
            String replacementString = "<a href='" + foundUrl + "'>" + foundUrl + "</a>";
            // appendReplacement copies the text between matches, then the anchor, into sb;
            // appendTail adds whatever follows the last match.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacementString));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window's decor view token, so it works whichever view has focus.
        inputManager.hideSoftInputFromWindow(StartDiscussionActivity.this.getWindow().
                getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void loadAutoSuggestData(String params) {
        // Each new term cancels the previous lookup, so a slower earlier reply does not overwrite
        // the list.
        if (mLoadAutoSuggestData != null) {
            mLoadAutoSuggestData.cancel(true);
        }
        mLoadAutoSuggestData = new LoadAutoSuggestData();
        mLoadAutoSuggestData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    private class LoadAutoSuggestData extends AsyncTask<String, Void, Boolean> {
        private final List<AutoSuggestEntity> loadedItems = new ArrayList<>();


        @Override
        protected Boolean doInBackground(String... params) {
            // A new map is built for each lookup; the term is sent in lowercase under
            // the key "name".
            Map<String, String> inputMap = new HashMap<>();
            inputMap.put("name", params[0].toLowerCase());
            // Course platforms use the versioned suggestion endpoint.
            String path = isCoursePlatform ? "activities/users/suggestions/v1" : "activities/users/suggestions";
            try {
                response = ApiClient.doGetRequest(path, inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // Only a 200 reply parses "data", where each entry needs "fname" and "_id" and any
            // missing key ends with false; a non-200 status still returns true, so onPostExecute
            // empties the adapter, since no results were loaded.
            if (response.getStatusCode() == 200) {
                try {
                    JSONArray jsonArray = new JSONObject(response.getResponse()).getJSONArray("data");
                    loadedItems.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        AutoSuggestEntity suggestEntity = new AutoSuggestEntity();
                        suggestEntity.setFname(jsonArray.getJSONObject(i).getString("fname"));
                        suggestEntity.setId(jsonArray.getJSONObject(i).getString("_id").trim());
                        loadedItems.add(suggestEntity);
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            } else
                return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A false result leaves the dropdown untouched; true replaces the adapter contents and
            // opens the dropdown.
            if (result && mAdapter != null) {
                mAdapter.clear();
                mAdapter.addAll(loadedItems);
                mAdapter.notifyDataSetChanged();
                postEditText.showDropDown();
            }
        }
    }
}
