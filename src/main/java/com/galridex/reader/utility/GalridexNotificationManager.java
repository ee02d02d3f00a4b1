/*
 * Keeps one Android notification per download id, each with its own builder and its own
 * low-importance channel, and redraws it for each download state: started, processing, progress,
 * paused, failed and completed. A single shared instance holds a map from the id's string form to
 * its builder. Every update method fetches the builder from that map, creating it and its channel
 * the first time, then sets a fresh custom layout and calls notify with the same id, so each call
 * replaces the shown notification. Because builders are reused, settings one call does not
 * overwrite carry over from earlier calls for the same id. close drops the shared instance, and
 * the next getInstance builds a new one.
 */
package com.galridex.reader.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ziaias.courses.R;

import java.util.HashMap;

/**
 * Manages download notification. Call this when you want to update the
 * notification, and manage the notification lifecycle through this interface.
 */
public class GalridexNotificationManager {

    /**
     * The single shared instance. getInstance creates it on first use and close resets it to null.
     */
    private static GalridexNotificationManager sInstance;

    /**
     * The context from the first getInstance call. It supplies the package name for RemoteViews
     * and is used to create channels and pending intents.
     */
    private Context mContext;
    private NotificationManagerCompat notificationManager;
    /**
     * One builder per notification id, keyed by String.valueOf(id). For example, id 7 is stored
     * under "7".
     */
    private HashMap<String, NotificationCompat.Builder> mBuilders = new HashMap<>();

    private GalridexNotificationManager(Context context) {
        mContext = context;
        notificationManager = NotificationManagerCompat.from(context);
    }

    /**
     * Creates the instance only when none exists, so the context passed on later calls is ignored
     * until close resets the instance.
     */
    public static GalridexNotificationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GalridexNotificationManager(context);
        }
        return sInstance;
    }

    /**
     * Nulls the shared instance, the manager and the builder map. This object is usable only until
     * close, and callers must fetch a new instance with getInstance afterward.
     */
    public void close() {
        sInstance = null;
        notificationManager = null;
        if (mBuilders != null) {
            mBuilders.clear();
            mBuilders = null;
        }
    }

    /**
     * Returns the cached builder for this id, or creates its channel and a builder bound to that
     * channel and caches it. For id 7, the first call creates channel "galridex_notification7",
     * and later calls return the same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder(int notificationId) {
        NotificationCompat.Builder builder;
        String notificationIdString = String.valueOf(notificationId);
        if (mBuilders.containsKey(notificationIdString)) {
            builder = mBuilders.get(notificationIdString);
        } else {
            String channelId = createNotificationChannel(notificationId);
            builder = new NotificationCompat.Builder(mContext, channelId);
            mBuilders.put(notificationIdString, builder);
        }

        return builder;
    }

    /**
     * After removal, the next call for this id builds a new builder, so no settings carry over
     * from the old one.
     */
    public void removeBuilder(int notificationId) {
        String key = String.valueOf(notificationId);
        mBuilders.remove(key);
    }

    /**
     * Shows the starting state: an indeterminate, ongoing progress notification that opens the
     * given intent when tapped. The content intent stays on the cached builder for later progress
     * updates, because those updates do not replace it.
     */
    public void buildNotification(Intent intent, String message, String title, int notificationId) {
        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);

        if (builder != null) {
            RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_view);
            contentView.setTextViewText(R.id.title, title);
            contentView.setTextViewText(R.id.text, message);
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView(contentView);

            builder
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setAutoCancel(false)
                    .setProgress(0, 0, true)
                    .setOngoing(true);

            // These flags make the tap start a fresh task. FLAG_CANCEL_CURRENT with the notification
            // id as request code replaces only this notification's earlier pending intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pIntent = PendingIntent.getActivity(mContext, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pIntent);
            notificationManager.notify(notificationId, builder.build());
        }

    }

    /**
     * Only cancels the shown notification; the cached builder stays. For an id with no builder
     * yet, the lookup first creates a builder and a channel.
     */
    public void clearNotificationById(int notificationId) {
        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Switches to a determinate bar. For example, max 100 and progress 40 shows the bar 40% full.
     * The title slot shows message and the text slot shows bytes. Unlike the other updates it
     * returns early when there is no context, and it marks the notification not ongoing, so the
     * user can dismiss it while it runs.
     */
    public void updateNotificationProgress(String message, String bytes, int max, int progress, int notificationId) {
        if (mContext == null) {
            return;
        }

        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_view);
            contentView.setTextViewText(R.id.title, message);
            contentView.setTextViewText(R.id.text, bytes);
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView(contentView);

            builder
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setAutoCancel(false)
                    .setProgress(max, progress, false)
                    .setOngoing(false);
            notificationManager.notify(notificationId, builder.build());
        }

    }


    /**
     * Sets only the text slot. Because each call makes a new RemoteViews, the title shows whatever
     * the layout defines rather than an earlier title. The notification then cancels itself when
     * tapped.
     */
    public void updateNotificationOnPause(int notificationId) {

        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_view);
            contentView.setTextViewText(R.id.text, "Download Paused.");
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView(contentView);

            builder.setSmallIcon(R.drawable.stat_sys_download_anim0).setCategory(NotificationCompat.CATEGORY_ERROR).setAutoCancel(true).setProgress(0, 0, false).setOngoing(false);
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * The failure state uses the system error icon and auto-cancel, and clears the bar with zero
     * max and progress.
     */
    public void updateNotificationOnError(String message, int notificationId) {

        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_view);
            contentView.setTextViewText(R.id.title, message);
            contentView.setTextViewText(R.id.text, "Download Failed");
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView(contentView);

            builder.setSmallIcon(android.R.drawable.stat_notify_error).setCategory(NotificationCompat.CATEGORY_ERROR).setAutoCancel(true).setProgress(0, 0, false).setOngoing(false);
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Sets no category, so the category left on the cached builder by an earlier call for this id
     * stays in effect, as does any content intent set before.
     */
    public void updateNotificationOnSuccess(String message, int notificationId) {

        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_view);
            contentView.setTextViewText(R.id.title, message);
            contentView.setTextViewText(R.id.text, "Download complete");
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

            builder.setCustomContentView(contentView);
            builder.setSmallIcon(R.drawable.ic_stat_download_complete).setAutoCancel(true).setProgress(0, 0, false).setOngoing(false);
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Same as the other success overload, but it also replaces the tap action with the given
     * intent. It uses the same flags and request code, so any earlier pending intent for this id
     * is cancelled.
     */
    public void updateNotificationOnSuccess(String message, int notificationId, Intent intent) {

        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_view);
            contentView.setTextViewText(R.id.title, message);
            contentView.setTextViewText(R.id.text, "Download complete");
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

            builder.setCustomContentView(contentView);
            builder.setSmallIcon(R.drawable.ic_stat_download_complete).setAutoCancel(true).setProgress(0, 0, false).setOngoing(false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pIntent = PendingIntent.getActivity(mContext, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pIntent);
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Goes back to the indeterminate, ongoing look of buildNotification but keeps the existing
     * content intent, so it fits the step after the bytes are received and before completion.
     */
    public void updateNotificationOnProcess(String message, int notificationId) {

        NotificationCompat.Builder builder = getNotificationBuilder(notificationId);
        if (builder != null) {
            RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.custom_notification_view);
            contentView.setTextViewText(R.id.title, message);
            contentView.setTextViewText(R.id.text, "Processing download");
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

            builder.setCustomContentView(contentView);
            builder
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setAutoCancel(false)
                    .setProgress(0, 0, true)
                    .setOngoing(true);
            notificationManager.notify(notificationId, builder.build());

        }
    }


    /**
     * Creating an Notification channel. This channel is useful for updating the notification progress
     */
    private String createNotificationChannel(int notificationId) {
        // The channel id is made unique per notification by appending the id. For example, id 12
        // gives "galridex_notification12", so each download gets its own channel.
        String CHANNEL_ID = "galridex_notification" + notificationId;
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Foreground Service Channel";
            // Low importance shows the notification without sound, which suits frequent progress
            // refreshes.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }


    /**
     * Checks for null because close clears the manager.
     */
    public void cancelAllNotifications() {
        if (notificationManager != null)
            notificationManager.cancelAll();
    }
}
