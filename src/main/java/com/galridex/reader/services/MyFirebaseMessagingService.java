/*
 * Handles Firebase Cloud Messaging pushes that carry a data payload: it copies the known keys into
 * fields, maps the "category" value and its link to the activity a tap should open, stores the
 * whole payload as JSON in the local notification table and posts a system notification.
 * sendNotification reads the fields that onMessageReceived has just set, so it runs only at the
 * end of that method. A refreshed token is posted to the server from a background task and kept in
 * preferences only after a 200 reply. Messages without data are ignored here.
 */
package com.galridex.reader.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";


    /**
     * These fields are kept between messages on the same service instance, so a key missing from a
     * later message keeps the value from an earlier one; subLink and mCourseId are reset for each
     * message, and customIcon and customImage are cleared after each notification.
     */
    private String title = "";
    private String message = "";
    private String type = "";
    private String link = "";
    private String customImage = "";
    private String customIcon = "";
    private String subLink = "";
    private String  courseType = "";
    private String  mCourseId = "";

    /**
     * Set in onMessageReceived and onNewToken before use; the token task reads it, so onNewToken
     * assigns it before starting that task.
     */
    private SessionUtility mPrefs;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A push without data entries builds, stores and shows nothing here.
        if (remoteMessage.getData().size() > 0) {
            mPrefs = SessionUtility.getInstance(this);
            Map<String, String> data = remoteMessage.getData();
            subLink = "";
            mCourseId = "";
            // Gathers every data pair, including keys the switch below ignores, as the record
            // stored in the notification table.
            JSONObject jsonObject = new JSONObject();

            for (Map.Entry<String, String> entry : data.entrySet()) {

                try {
                    jsonObject.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                System.out.println(entry.getKey() + " entry " + entry.getValue());
                // Keys not listed here are kept only in the JSON record.
                switch (entry.getKey()) {
                    case "title":
                        title = entry.getValue();
                        break;
                    case "message":
                        message = entry.getValue();
                        break;
                    case "category":
                        type = entry.getValue();
                        break;
                    case "link":
                        link = entry.getValue();
                        break;
                    case "courseType":
                        courseType = entry.getValue();
                        break;
                    case "customImage":
                        customImage = entry.getValue();
                        break;
                    case "customIcon":
                        customIcon = entry.getValue();
                        break;
                    case "subLink":
                        subLink = entry.getValue();
                        break;
                    case "courseId":
                        mCourseId = entry.getValue();
                        break;
                }

            }
            Intent intent = null;
            // Matching is exact and case-sensitive; an unknown category opens the splash screen,
            // and cases that leave intent null fall back to it after the switch.
            switch (type) {
                case "COURSE":
                    intent = new Intent(this, StoreCourseDetailActivity.class);
                    // subLink wins; otherwise the last path segment of link is used, so ".../c1"
                    // gives "c1", and a link with no "/" is passed whole because lastIndexOf
                    // returns -1.
                    if (subLink != null && subLink.length() > 0)
                        intent.putExtra("COURSE_WEB_URL", subLink);
                    else
                        intent.putExtra("COURSE_WEB_URL", link.substring(link.lastIndexOf("/") + 1));
                    // Any value but "normal", in any letter case, marks a package course,
                    // including an empty courseType.
                    if(!courseType.equalsIgnoreCase("normal"))
                        intent.putExtra( "IS_PACKAGE_COURSE", true);
                    break;
                case "COURSE_PLAYER":
                    // A logged-out user or a null link leaves intent null, which opens the splash
                    // screen.
                    if (link != null && mPrefs.isLoggedIn()) {
                        intent = new Intent(this, CourseTocActivity2.class);
                        // Link forms are tested from most to least specific, since "#high=" and
                        // "#discussions" links also contain "/take#". Example: ".../c1/take" minus
                        // "/take" is ".../c1", giving course id "c1".
                        if (link.endsWith("/take")) {
                            String courseLink = link.replace("/take", "");
                            mCourseId = courseLink.substring(courseLink.lastIndexOf("/") + 1);
                        }else if(link.contains("/take#high=")) {

                            // An empty item after "#high=" yields only the course id, with no
                            // ITEMS_ADDED extra.
                            if (link.endsWith("/take#high=")){
                                String courseLink = link.replace("/take#high=", "");
                                mCourseId = courseLink.substring(courseLink.lastIndexOf("/") + 1);
                            }else {
                                // For ".../c1/take#high=i9" the item is "i9"; the part before the
                                // suffix is ".../c1", so the course id is "c1".
                                String itemId = link.split("=")[1];
                                String courseLink = link.substring(0, link.indexOf("/take#high="));
                                mCourseId = courseLink.substring(courseLink.lastIndexOf("/") + 1);
                                intent.putExtra("ITEMS_ADDED", itemId);
                            }

                        }else if(link.endsWith("/take#discussions")) {
                            String courseLink = link.replace("/take#discussions", "");
                            mCourseId = courseLink.substring(courseLink.lastIndexOf("/") + 1);
                            // Here ".../c1/take#discussions" gives course "c1" and opens its
                            // discussions.
                            intent.putExtra("OPEN_DISCUSSION", true);
                        } else if (link.contains("/take#")) {
                            // For ".../c1/take#lesson5" the item is "lesson5" and the course is
                            // "c1"; split takes only the text between the first and second "#".
                            String itemId = link.split("#")[1];
                            String courseLink = link.substring(0, link.indexOf("/take#"));
                            mCourseId = courseLink.substring(courseLink.lastIndexOf("/") + 1);
                            intent.putExtra("OPEN_ITEM", itemId);
                        }
                        // With no matching link form, mCourseId keeps its value from the courseId
                        // field of this message, if any.
                        intent.putExtra("IS_DOWNLOADED", false);
                        intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                        intent.putExtra("TITLE", "");
                        intent.putExtra("COURSE_ID", mCourseId);
                        // COURSE_TYPE follows the packageName string resource: the first matching
                        // substring wins, and anything else is "normal".
                        String packageName = getResources().getString(R.string.packageName);
                        if (packageName.contains("suraasa")) {
                            intent.putExtra("COURSE_TYPE", "gamified");
                        } else if (packageName.contains("idams")) {
                            intent.putExtra("COURSE_TYPE", "sdcard");
                        }else {
                            intent.putExtra("COURSE_TYPE", "normal");
                        }
                        intent.putExtra("IS_SAMPLE", false);
                    }
                    break;
                case "CATEGORY":
                    intent = new Intent(this, StoreCategoryActivity.class);
                    // The category screen is opened at level one with link as its title and an
                    // empty breadcrumb list.
                    intent.putExtra("ITEM_TYPE", "courses");
                    intent.putExtra("ITEM_LEVEL", "1");
                    intent.putExtra("ITEM_TITLE", link);
                    intent.putExtra("QUERY_DATA", "");
                    ArrayList<String> breadCrumList = new ArrayList<>();
                    intent.putStringArrayListExtra("BREAD_CRUM", breadCrumList);
                    break;
                case "DISCUSSION":
                    // Only the two discussion link forms set an intent; a null or other link falls
                    // back to the splash screen.
                    if (link==null) break;
                    if (link.endsWith("/s/discussions")) {
                        intent = new Intent(this, SplashScreenActivity.class);
                        intent.putExtra("GO_TO_TAB", "Discussions");
                    } else if (link.contains("/s/discussions#")){
                        String discussionId = link.split("#")[1];
                        intent = new Intent(this, PostDetailActivity.class);
                        intent.putExtra("post_id", discussionId);
                        intent.putExtra("item_type","");
                        intent.putExtra("comment_id", "");
                    }
                    break;
                // LINK and CUSTOM both open link in the web view under the push title.
                case "LINK":
                case "CUSTOM":
                    intent = new Intent(this, WebviewActivity.class);
                    intent.putExtra("TITLE", title);
                    intent.putExtra("URL", link);
                    break;
                case "HOMEPAGE":
                    intent = new Intent(this, SplashScreenActivity.class);
                    break;
                case "BLOG_PAGE":
                    intent = new Intent(this, NewsDetailActivity.class);
                    // Same id rule as COURSE: subLink if set, else the last path segment of link.
                    if (subLink != null && subLink.length() > 0)
                        intent.putExtra("blog_id", subLink);
                    else
                        intent.putExtra("blog_id", link.substring(link.lastIndexOf("/") + 1));
                    break;
                case "COURSE_DISCUSSION":
                    // Only the "/take#discussions" form is accepted, and it replaces any courseId
                    // sent in the payload with the id taken from link.
                    if (link!=null && link.endsWith("/take#discussions")) {
                        intent = new Intent(this, CourseTocActivity2.class);
                        String courseLink = link.replace("/take#discussions", "");
                        mCourseId = courseLink.substring(courseLink.lastIndexOf("/") + 1);
                        intent.putExtra("OPEN_DISCUSSION", true);
                        intent.putExtra("IS_DOWNLOADED", false);
                        intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                        intent.putExtra("TITLE", "");
                        intent.putExtra("COURSE_ID", mCourseId);
                        String packageName = getResources().getString(R.string.packageName);
                        if (packageName.contains("suraasa")) {
                            intent.putExtra("COURSE_TYPE", "gamified");
                        } else if (packageName.contains("idams")) {
                            intent.putExtra("COURSE_TYPE", "sdcard");
                        }else {
                            intent.putExtra("COURSE_TYPE", "normal");
                        }
                        intent.putExtra("IS_SAMPLE", false);
                    }
                    break;
                case "WALLET":
                    // Logged out leaves intent null, so the splash screen opens.
                    if (mPrefs.isLoggedIn()) {
                        intent = new Intent(this, WalletTransactionsActivity.class);
                    }
                    break;
                default:
                    intent = new Intent(this, SplashScreenActivity.class);
                    break;
            }
            if (intent == null)
                intent = new Intent(this, SplashScreenActivity.class);
            long notificationId = 0;
           // The stored record gets the receipt time and, when one is known, the course id,
           // whether it came from the payload or was derived from link.
           if (jsonObject.length() > 0){
               try {
                   jsonObject.put("timeInMillis", System.currentTimeMillis());
                   if (!mCourseId.isEmpty()){
                       jsonObject.put("courseId", mCourseId);
                   }
               } catch (JSONException e) {
                   e.printStackTrace();
               }
               // The row id becomes the notification id and request code; 0 is kept if the record
               // was empty.
               notificationId = GalridexDbUtility.saveDataInNotificationTable(this, jsonObject.toString()); // save  notification in local db
               if (notificationId > 0) {
                   //notification saved successfully in local db
                   mPrefs.incrementNotificationCount();     // increment notification count
               }
           }
            sendNotification(intent, notificationId);
        }
    }

    @Override
    public void onNewToken(String token) {
        GalridexLogger.debug(TAG, "Refreshed token: " + token);
        mPrefs = SessionUtility.getInstance(this);
        // The POST must run off the main thread; the thread-pool executor lets it run alongside
        // other AsyncTasks rather than queueing behind them on the default serial executor.
        new SaveFcmPushToken().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param intent Intent opened when the notification is tapped.
     * @param notificationId ID of the notification.
     */
    private void sendNotification(Intent intent, long notificationId) {
        // If the target activity is already in the task, the activities above it are closed and it
        // is brought forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the notification id as request code keeps pending intents of different stored
        // notifications apart; FLAG_ONE_SHOT lets each fire once and FLAG_IMMUTABLE sets the
        // mutability that Android 12 and later require.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) notificationId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // On Android 8 and later the channel, not setSound, decides the sound; the builder setting
        // applies to older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        try {

            Bitmap iconBitmap = null;
            // Glide's get() blocks until the image loads, which is allowed because
            // onMessageReceived runs off the main thread. Null, empty or the text "null" means no
            // custom icon.
            if (customIcon != null && !customIcon.equalsIgnoreCase("null") && customIcon.length() > 0) {
               iconBitmap = Glide.with(this)
                        .asBitmap()
                        .load(customIcon)
                        .submit()
                        .get();
            }else {
               iconBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_launcher);
            }
            builder.setLargeIcon(iconBitmap);

            Bitmap bitmap = null;
            // The big picture is customImage if given, else the course cover for COURSE or
            // COURSE_PLAYER pushes with a course id. A COURSE push without a courseId key has no
            // id here, since that case does not derive one from link, so it shows no cover.
            if (customImage!=null && !customImage.equalsIgnoreCase("null") && customImage.length() > 0) {
                bitmap =  Glide.with(this)
                        .asBitmap()
                        .load(customImage)
                        .submit()
                        .get();
            }else if((type.equalsIgnoreCase("COURSE") || type.equalsIgnoreCase("COURSE_PLAYER")) && !mCourseId.isEmpty()){
                bitmap = Glide.with(this)
                        .asBitmap()
                        .load("https://reader.example/readerapi/courses/"+mCourseId+"/cover")
                        .submit()
                        .get();
            }
            if (bitmap != null) {
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
            }

        } catch (ExecutionException | InterruptedException e) {
            // A failed load skips the rest of the block, so an icon failure also drops the big
            // picture; the notification is still posted without them.
            e.printStackTrace();
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created on every push; re-creating an existing channel id keeps the one channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The int cast keeps the low 32 bits of the row id.
        notificationManager.notify((int) notificationId /* ID of notification */, builder.build());
        customIcon = "";
        customImage = "";
    }
    /**
     * Sends the token with platform ANDROID; a thrown request or non-200 reply leaves the saved
     * token unchanged and nothing retries it here.
     */
    private class SaveFcmPushToken extends AsyncTask<String,Void,Void>{

        String token;

        @Override
        protected Void doInBackground(String... param) {

            this.token = param[0];

            // Placeholder status so a thrown request fails the HTTP_OK check below.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> postDataParam = new HashMap<>();
            postDataParam.put("token", token);
            postDataParam.put("platform","ANDROID");

            try {
                response = ApiClient.doPostRequest("fcm/token", postDataParam);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == HttpsURLConnection.HTTP_OK){
                mPrefs.saveFcmPushToken(token);
            }
            return null;
        }
    }

}
