/*
 * Polls the server, as WorkManager background work, for notifications the signed-in user has not
 * yet fetched. Each one is saved in the local notification table, raises the unread count and is
 * posted as a system notification whose tap opens the screen NotificationAdapter.intentFor picks
 * for it. The request sends the saved millisecond mark, or on first use the account's last-seen
 * time, and afterwards the mark moves to the newest item's timeInMillis. The result is failure
 * when logged out or on a token mismatch, retry when the context is missing, the request fails or
 * the body will not parse, and success otherwise.
 */
package com.galridex.reader.reciever;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.galridex.reader.activity.NotificationActivity;
import com.galridex.reader.adapters.NotificationAdapter;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.NotificationEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalridexNotificationService extends Worker {

    private Context             mContext;
    /**
     * Static and replaced at the start of each parsed batch, so it holds only the current run's
     * icons, keyed by the item index narrowed to a byte.
     */
    private static HashMap<Byte, Bitmap> mBitmaps;
    private ArrayList<NotificationEntity> mDataList    = new ArrayList<>();
    private SimpleDateFormat    format;
    private SessionUtility prefs;


    public GalridexNotificationService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Retry rather than fail, so the work is run again later.
        if (mContext == null)
            return Result.retry();
        prefs = SessionUtility.getInstance(mContext);
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(("UTC")));
        if (prefs.isLoggedIn()){
            // Placeholder status so that a request that throws below fails the HTTP_OK check and
            // the work is retried.
            ServiceResponse response = new ServiceResponse("",Utility.NULL_STATUS_CODE);
            Map<String, String> mQueryParam = new HashMap<>();
            // Only the first page of at most ten items is requested per run.
            mQueryParam.put("limit","10");
            mQueryParam.put("skip", "0");
            String notificationTimeStamp = prefs.getNotificationTimeStamp(); // get from shared pref
            if (notificationTimeStamp.equals("0")) { // no saved time stamp yet
                String notificationLastSeenTime = prefs.getUserInfoByStringKey("lastSeenNotificationsTime"); //get the last seen time stamp
                // With neither a saved mark nor a last-seen time, no millis filter is sent.
                if (!notificationLastSeenTime.isEmpty())
                    mQueryParam.put("millis", notificationLastSeenTime);   // and put it in request
            }else { // otherwise use the saved time stamp as query param
               mQueryParam.put("millis", notificationTimeStamp);
            }
            try {
                response = ApiClient.doGetRequest("/users/notifications/get", mQueryParam);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == HttpsURLConnection.HTTP_OK){
                // The server can answer 200 with this plain-text body; the result is failure
                // rather than retry, since a retry would send the same token.
                if (response.getResponse().trim().equals("Auth token do not match")) {
                   return Result.failure();
                }
                // Each new notification is kept for the inbox, counted and shown with the tap target
                // of its category; the next poll asks only for ones newer than the newest seen here.
                try {
                    // A body that is not an object with a "data" array throws here and the run is
                    // retried.
                    JSONArray notifications = new JSONObject(response.getResponse()).getJSONArray("data");
                    long newest = 0;
                    mBitmaps = new HashMap<>();
                    String channelId = mContext.getString(R.string.default_notification_channel_id);
                    NotificationManagerCompat manager = NotificationManagerCompat.from(mContext);
                    // The channel must exist before notify on Android 8 and later; creating it
                    // again with the same id on later runs does not add a second channel.
                    manager.createNotificationChannel(new NotificationChannelCompat.Builder(channelId,
                            NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Channel human readable title").build());
                    for (int i = 0; i < notifications.length(); i++) {
                        JSONObject object;
                        NotificationEntity entity;
                        try {
                            object = notifications.getJSONObject(i);
                            // An item without timeInMillis is stamped with the current time, both
                            // in the stored JSON and for the newest mark, so such an item moves
                            // the mark to now.
                            object.put("timeInMillis", object.optLong("timeInMillis", System.currentTimeMillis()));
                            entity = NotificationActivity.readNotification(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed item is skipped: not stored, counted or shown.
                            continue;
                        }
                        newest = Math.max(newest, object.getLong("timeInMillis"));
                        mDataList.add(entity);
                        long notificationId = GalridexDbUtility.saveDataInNotificationTable(mContext, object.toString());
                        // Only a positive row id counts as saved and raises the unread count.
                        if (notificationId > 0) {
                            prefs.incrementNotificationCount();
                        }
                        // largeIcon blocks on Glide's get(), which is allowed here because doWork
                        // runs off the main thread.
                        mBitmaps.put((byte) i, largeIcon(object.optString("customIcon", "")));
                        // The row id is both the notification id and the PendingIntent request
                        // code, so each saved item keeps its own tap target; items whose save
                        // failed share one non-positive id and replace each other on screen, and
                        // FLAG_ONE_SHOT lets a tap target fire once.
                        manager.notify((int) notificationId, new NotificationCompat.Builder(mContext, channelId)
                                .setSmallIcon(R.drawable.ic_notify)
                                .setLargeIcon(mBitmaps.get((byte) i))
                                .setContentTitle(entity.getTitle())
                                .setContentText(entity.getMessage())
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(mContext, (int) notificationId,
                                        NotificationAdapter.intentFor(mContext, entity), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE))
                                .build());
                    }
                    // An empty batch leaves the mark unchanged.
                    if (newest > 0) {
                        prefs.setNotificationTimeStamp(newest);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return Result.retry();
                }
                return Result.success();
            }
            // Any other status, including the placeholder left by a thrown request, is retried.
            return Result.retry();
        }
        // Reached when logged out.
        return Result.failure();
    }

    /** The notification's own icon when it names one, else the app's, as a push shows it. */
    private Bitmap largeIcon(String customIcon) {
        // Null, empty or the literal text "null" count as no icon; a load that throws also falls
        // through to the app launcher icon.
        if (customIcon != null && !customIcon.equalsIgnoreCase("null") && customIcon.length() > 0) {
            try {
                return Glide.with(mContext).asBitmap().load(customIcon).submit().get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
    }

}
