/*
 * Runs course-item downloads as an Android service on top of a Fetch instance, tagging each
 * request with courseId-itemId and carrying item type, title, recording id, quality and discussion
 * flag as request extras. onStartCommand either reconciles every download Fetch already holds, by
 * its status, or enqueues one new request built from the intent; both kinds of work are posted to
 * one shared HandlerThread. fetchListener turns Fetch callbacks into stored status records via
 * DownloadUtils, local broadcasts and notification updates. A completed file goes to
 * ProcessDownloadTask, which unzips it or records a PDF base path and, for non-liveclass items,
 * fetches the course report and registers the download with the server before the item is marked
 * DOWNLOADED. Failures go through rollBack, and closeFetchInstance closes Fetch and stops the
 * service once neither Fetch nor the stored records show an active download.
 */
package com.galridex.reader.reciever;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexNotificationManager;
import com.galridex.reader.utility.Utility;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Extras;
import com.ziaias.courses.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DownloadService Class handles downloads of course items using the Fetch library.
 * It processes download requests, manages notifications, and handles post-download
 * operations like unzipping and data updates.
 */
public class DownloadService extends Service {

    /**
     * Shared by onStartCommand, initDownload and closeFetchInstance; closeFetchInstance may close
     * it, so initDownload checks isClosed and swaps in a new default instance with fetchListener
     * added again.
     */
    private Fetch fetch;
    /**
     * Re-obtained in senBroadcast if it is still null there.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created on the first onStartCommand and reused by every later start, so resume and init work
     * from separate starts runs one task at a time on its looper; quit in onDestroy.
     */
    private HandlerThread handlerThread;

    /**
     * Registers fetchListener on the default Fetch instance before any command arrives, so
     * callbacks for downloads already in that instance reach this service.
     */
    @Override
    public void onCreate() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialize the Fetch instance with default configuration.
        fetch = Fetch.Impl.getDefaultInstance();
        // Add the custom listener to handle download events.
        fetch.addListener(fetchListener);
    }

    /**
     * Each start posts its work to the background handler and returns at once; the RESUME_DOWNLOAD
     * extra selects between reconciling all existing downloads and enqueueing a single new one.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Create a background thread to handle the download initialization.
        if (handlerThread == null) {
            // The looper must be running before a Handler can be bound to it, hence start() right
            // after creation.
            handlerThread = new HandlerThread("ServiceStartArguments");
            handlerThread.start();
        }
        // A new Handler on each call, but all of them post to the same looper, so tasks from
        // separate starts run in arrival order.
        Handler handler = new Handler(handlerThread.getLooper());

        // Check if the service was started to resume downloads.
        if (intent != null && intent.hasExtra("RESUME_DOWNLOAD")) {
            // Fetch delivers the list asynchronously; each download is then handled as its own
            // task posted to the background looper rather than inside the callback.
            fetch.getDownloads(downloads -> {
                for (Download download : downloads) {
                    handler.post(() -> {
                        String tag = download.getTag();
                        // The tag is courseId-itemId as set in initDownload, so parts 0 and 1
                        // recover the ids; for tag 12-34, courseId is 12 and itemId is 34.
                        String courseId = tag.split("-")[0];
                        String itemId = tag.split("-")[1];
                        Map<String, String> extras = download.getExtras().getMap();
                        String itemType = extras.get("ITEM_TYPE");
                        String itemTitle = extras.get("TITLE");

                        // Process completed downloads, roll back failed ones, or resume paused/queued ones.
                        String message = null;
                        // A download that finished while nothing was listening is processed now,
                        // through the same startProcessing path onCompleted uses.
                        if (download.getStatus() == Status.COMPLETED) {
                            startProcessing(download);
                            message = "Processing download...";
                        } else if (download.getStatus() == Status.FAILED ||
                                download.getStatus() == Status.REMOVED ||
                                download.getStatus() == Status.DELETED ||
                                download.getStatus() == Status.CANCELLED) {
                            // Terminal statuses are undone: files and the stored record are
                            // removed, FAILED is broadcast with progress -1, and Fetch may then be
                            // closed.
                            rollBack(itemTitle, courseId, itemId, itemType, download.getId(), "FAILED");
                            message = "Download failed...";
                        } else if (download.getStatus() == Status.PAUSED ||
                                download.getStatus() == Status.QUEUED) {
                            // Paused and queued downloads are resumed; the Fetch callbacks that
                            // follow update the stored status and broadcasts.
                            fetch.resume(download.getId());
                            message = "Resuming download...";
                        }
                        // Runs for every download in the list; for statuses not matched above,
                        // such as DOWNLOADING, message stays null.
                        buildNotification(message, courseId, itemId, itemType, download.getId(), download.getExtras().getMap());
                    });
                }
            });
        } else {
            // If not resuming, start the download initialization process.
            handler.post(() -> initDownload(intent));
        }

        // Return NOT_STICKY to prevent the service from being restarted if it's killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // quitSafely lets tasks already queued on the looper finish before the thread ends.
        if (handlerThread != null) handlerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service only through start intents and hear
        // back through local broadcasts.
        return null;
    }

    /**
     * Initializes and enqueues a new download request.
     * @param intent The intent containing download parameters.
     */
    private void initDownload(Intent intent) {
        // A null intent, as the system may pass on a restart, enqueues nothing.
        if (intent != null) {
            // Every value put in this map becomes a Fetch extra and is read back later by the
            // listener, startProcessing, onFailed and the resume branch, so keys here must match
            // those reads.
            Map<String, String> extraMap = new HashMap<>();
            String courseId = intent.getStringExtra("COURSE_ID");
            String itemId = intent.getStringExtra("ITEM_ID");
            String downloadUrl = intent.getStringExtra("DOWNLOAD_URL");
            String downloadPath = intent.getStringExtra("COURSE_PATH");
            String title = intent.getStringExtra("ITEM_TITLE");
            String itemType = intent.getStringExtra("ITEM_TYPE");

            // Populate extras for the download request.
            if (intent.hasExtra("RECORDING_ID"))
                extraMap.put("RECORDING_ID", intent.getStringExtra("RECORDING_ID"));
            else
                extraMap.put("RECORDING_ID", "");

            // Absent RECORDING_ID and QUALITY become empty strings rather than missing keys;
            // ProcessDownloadTask sends quality to the server only when it is non-empty.
            if (intent.hasExtra("QUALITY"))
                extraMap.put("QUALITY", intent.getStringExtra("QUALITY"));
            else
                extraMap.put("QUALITY", "");

            // Stored as the text true or false because extras hold strings; ProcessDownloadTask
            // turns it back into a boolean by comparing with the text true.
            if (intent.hasExtra("ALLOW_DISCUSSION") && intent.getBooleanExtra("ALLOW_DISCUSSION", false))
                extraMap.put("ALLOW_DISCUSSION", "true");
            else
                extraMap.put("ALLOW_DISCUSSION", "false");

            // ITEM_TYPE later picks the broadcast action, the notification target and the
            // post-download path (liveclass, video, audio, or anything containing pdf).
            extraMap.put("ITEM_TYPE", itemType);
            extraMap.put("TITLE", title);

            // Create and configure the Fetch Request.
            Request request = new Request(downloadUrl, downloadPath);
            // HIGH priority and NetworkType.ALL let the request run on any connection type.
            request.setPriority(Priority.HIGH);
            request.setNetworkType(NetworkType.ALL);
            request.setTag(courseId + "-" + itemId); // Use a tag to identify the download.
            // The extras travel with the download inside Fetch, which is what lets the resume
            // branch rebuild type and title without the original intent.
            request.setExtras(new Extras(extraMap));

            // Re-initialize fetch if it was closed.
            if (fetch.isClosed()) {
                // A listener registered on the closed instance does not carry over, so
                // fetchListener is added to the new one.
                fetch = Fetch.Impl.getDefaultInstance();
                fetch.addListener(fetchListener);
            }

            // Enqueue the download request.
            fetch.enqueue(request, updatedRequest -> {
                // QUEUED is broadcast with progress 0 and the id Fetch assigned, so the UI can
                // link the item to its download id for later updates.
                senBroadcast(courseId, itemId, itemType, "QUEUED", 0, updatedRequest.getId());
                buildNotification("Starting download...", courseId, itemId, itemType, updatedRequest.getId(), updatedRequest.getExtras().getMap());
            }, error -> {
                // On enqueue failure nothing is downloading yet, so only files and the stored
                // record are cleared and ERROR is broadcast with download id -1; no notification
                // is built.
                rollBackDownload(courseId, itemId);
                senBroadcast(courseId, itemId, itemType, "ERROR", 0, -1);
            });
        }
    }

    /**
     * Builds and displays a notification for the download service.
     * @param message The message to display in the notification.
     * @param courseId The ID of the course.
     * @param itemId The ID of the item.
     * @param itemType The type of the item (liveclass, video, pdf).
     * @param downloadId The download ID.
     * @param extraMap A map containing additional download parameters.
     */
    private void buildNotification(String message, String courseId, String itemId, String itemType, int downloadId, Map<String, String> extraMap) {
        // A tap opens the course table of contents for audio, video and any pdf type, and the
        // live-class screen set up as an ended stream with recordings for every other type; the
        // download id is passed as the notification's id.
        Intent intent;
        // Create an intent for the notification's action.
        if (itemType.equals("audio") || itemType.equals("video") || itemType.contains("pdf")) {
            intent = new Intent(this, CourseTocActivity2.class);
            intent.putExtra("IS_DOWNLOADED", false);
            intent.putExtra("IS_ITEM_DOWNLOADABLE", true);
            intent.putExtra("TITLE", extraMap.get("TITLE"));
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("IS_SAMPLE", false);
        } else {
            intent = new Intent(getApplicationContext(), LiveClassActivity.class);
            intent.putExtra("URL", "");
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("ITEM_TITLE", extraMap.get("TITLE"));
            intent.putExtra("TIME_TO_LIVE", 0);
            intent.putExtra("IS_LIVE", false);
            intent.putExtra("SHOW_RECORDING", true);
            intent.putExtra("SHOW_RECORDING2", true);
            // RECORDING_ID from the extras tells the live-class screen which recording to show.
            intent.putExtra("RECORDING_ID", extraMap.get("RECORDING_ID"));
            intent.putExtra("IS_STREAM_ENDED", true);
            intent.putExtra("PRE_LIVE_MESSAGE", "");
            intent.putExtra("POST_LIVE_MESSAGE", "");
            intent.putExtra("START_DATE", "");
            intent.putExtra("ITEM_ID", itemId);
        }
        // Display the notification using the notification manager.
        GalridexNotificationManager.getInstance(this).buildNotification(intent, message, extraMap.get("TITLE"), downloadId);
    }

    /**
     * Sends a local broadcast to inform the UI about the download progress.
     * @param courseId The course ID.
     * @param itemId The item ID.
     * @param itemType The item type.
     * @param status The download status.
     * @param progress The download progress (0-100, or -1 on failure).
     * @param downloadId The download ID.
     */
    private void senBroadcast(String courseId, String itemId, String itemType, String status, int progress, int downloadId) {
        // Without a type the action cannot be chosen, so no broadcast is sent.
        if (itemType == null) return;

        String broadcastAction = "PUBLISH_DOWNLOAD_PROGRESS";
        // Live classes use a separate action, so their screens listen apart from ordinary course
        // items.
        if (itemType.equals("liveclass")) {
            broadcastAction = "PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS";
        }
        Intent intent = new Intent(broadcastAction);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("STATUS", status);
        // progress is Fetch's percentage while downloading, 0 for QUEUED and PROCESSING, 100 for
        // DOWNLOADED and -1 for every rollback.
        intent.putExtra("PROGRESS", progress);
        intent.putExtra("DOWNLOAD_ID", downloadId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Re-obtained when null so the send below still has a manager.
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The listener that handles download state changes (completion, error, progress, etc.).
     */
    FetchListener fetchListener = new FetchListener() {
        // Adding alone changes no record; the first stored status comes from onQueued.
        @Override
        public void onAdded(@NotNull Download download) {

        }

        @Override
        public void onQueued(@NotNull Download download, boolean b) {
            // Records QUEUED in the stored download list and broadcasts it, so persisted state and
            // the UI both follow Fetch.
            String tag = download.getTag();
            String courseId = tag.split("-")[0];
            String itemId = tag.split("-")[1];
            Map<String, String> extras = download.getExtras().getMap();
            String itemType = extras.get("ITEM_TYPE");
            DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this), courseId, itemId, "QUEUED", download.getId());
            senBroadcast(courseId, itemId, itemType, "QUEUED", download.getProgress(), download.getId());
        }

        // Waiting for network leaves the last reported status unchanged.
        @Override
        public void onWaitingNetwork(@NotNull Download download) {
        }

        @Override
        public void onCompleted(@NotNull Download download) {
            // Completion hands off to startProcessing; the item is marked DOWNLOADED only after
            // ProcessDownloadTask returns true.
            startProcessing(download);
        }

        @Override
        public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
            // Any Fetch error is treated as terminal and rolled back under status ERROR; the error
            // and throwable are not inspected.
            onFailed(download, "ERROR");
        }

        @Override
        public void onProgress(@NotNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
            // Progress ticks only broadcast and refresh the notification; the stored record is not
            // rewritten on each tick.
            String title = download.getExtras().getMap().get("TITLE");
            String tag = download.getTag();
            String courseId = tag.split("-")[0];
            String itemId = tag.split("-")[1];
            String itemType = download.getExtras().getMap().get("ITEM_TYPE");
            senBroadcast(courseId, itemId, itemType, "DOWNLOADING", download.getProgress(), download.getId());
            // Size text in the form downloaded/total, each formatted by DownloadUtils.formatSize.
            String sizeProgress = DownloadUtils.formatSize(download.getDownloaded()) + "/" + DownloadUtils.formatSize(download.getTotal());
            // Byte counts are cast to int for the notification's progress bar, which shows
            // downloaded against total.
            GalridexNotificationManager.getInstance(DownloadService.this).updateNotificationProgress(title, sizeProgress, (int) download.getTotal(), (int) download.getDownloaded(), download.getId());
        }

        @Override
        public void onPaused(@NotNull Download download) {
            // Pausing stores PAUSED, broadcasts it and switches the notification to its paused
            // form.
            String tag = download.getTag();
            String courseId = tag.split("-")[0];
            String itemId = tag.split("-")[1];
            String itemType = download.getExtras().getMap().get("ITEM_TYPE");
            DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this), courseId, itemId, "PAUSED", download.getId());
            senBroadcast(courseId, itemId, itemType, "PAUSED", download.getProgress(), download.getId());
            updateNotificationOnPause(download.getId());
        }

        @Override
        public void onResumed(@NotNull Download download) {
            // Resuming stores and broadcasts DOWNLOADING; the notification is left for the next
            // onProgress to refresh.
            String tag = download.getTag();
            String courseId = tag.split("-")[0];
            String itemId = tag.split("-")[1];
            String itemType = download.getExtras().getMap().get("ITEM_TYPE");
            DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this), courseId, itemId, "DOWNLOADING", download.getId());
            senBroadcast(courseId, itemId, itemType, "DOWNLOADING", download.getProgress(), download.getId());

        }

        @Override
        public void onCancelled(@NotNull Download download) {
            // Cancel and delete share onFailed; rollBack clears the notification only for DELETED,
            // so a cancel leaves an error notification.
            onFailed(download, "CANCELLED");
        }

        @Override
        public void onDeleted(@NotNull Download download) {
            onFailed(download, "DELETED");
        }

        @Override
        public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int i) {
        }

        @Override
        public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> downloadBlocks, int i) {
            // Start stores and broadcasts DOWNLOADING, the same as a resume.
            String tag = download.getTag();
            String courseId = tag.split("-")[0];
            String itemId = tag.split("-")[1];
            String itemType = download.getExtras().getMap().get("ITEM_TYPE");
            DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this), courseId, itemId, "DOWNLOADING", download.getId());
            senBroadcast(courseId, itemId, itemType, "DOWNLOADING", download.getProgress(), download.getId());
        }

        // Removal triggers nothing here; closeFetchInstance itself calls fetch.remove after
        // success and after every rollback.
        @Override
        public void onRemoved(@NotNull Download download) {
        }
    };

    /**
     * Starts processing the completed download (e.g., unzipping).
     * @param download The completed download object.
     */
    private void startProcessing(Download download) {
        // The ids and extras are read on the calling thread and copied into the task, which uses
        // only those copies.
        String tag = download.getTag();
        String courseId = tag.split("-")[0];
        String itemId = tag.split("-")[1];
        Map<String, String> extras = download.getExtras().getMap();
        String recordingId = extras.get("RECORDING_ID");
        String itemType = extras.get("ITEM_TYPE");
        String quality = extras.get("QUALITY");
        SessionUtility prefs = SessionUtility.getInstance(this);
        // PROCESSING is stored and broadcast with progress 0 before work starts, so the UI leaves
        // the downloading state while unzip and server calls run.
        DownloadUtils.updateLiveClassDownloadJson(prefs, courseId, itemId, "PROCESSING", download.getId());
        senBroadcast(courseId, itemId, itemType, "PROCESSING", 0, download.getId());
        // The notification switches to its processing state under the same download id.
        updateNotificationOnProcess(extras.get("TITLE"), download.getId());

        // Execute the process task on a background thread.
        ProcessDownloadTask task = new ProcessDownloadTask(prefs,
                courseId,
                itemId,
                extras.get("TITLE"),
                itemType,
                recordingId,
                download.getId(),
                download.getFileUri().getPath(),
                extras.get("ALLOW_DISCUSSION"),
                quality);
        // Runs on AsyncTask's shared thread pool, not on the service's HandlerThread, so
        // processing of several completed downloads can overlap.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles a failed, canceled, or deleted download.
     * @param download The failed download object.
     * @param status The final status of the download.
     */
    private void onFailed(Download download, String status) {
        // Shared end point for Fetch errors, cancels and deletes; each passes its own status
        // string through to the broadcast and the notification choice.
        String tag = download.getTag();
        String courseId = tag.split("-")[0];
        String itemId = tag.split("-")[1];
        Map<String, String> extras = download.getExtras().getMap();
        String itemType = extras.get("ITEM_TYPE");
        String title = extras.get("TITLE");
        DownloadUtils.removeItemFromLiveClassDownloadJson(SessionUtility.getInstance(this), courseId, itemId);
        rollBack(title, courseId, itemId, itemType, download.getId(), status);

    }

    /**
     * Rolls back all changes made for a failed or canceled download.
     * @param title The item title.
     * @param courseId The course ID.
     * @param itemId The item ID.
     * @param itemType The item type.
     * @param downloadId The download ID.
     * @param status The download status.
     */
    private void rollBack(String title, String courseId, String itemId, String itemType, int downloadId, String status) {

        // Order: files and the stored record first, then listeners learn the status with progress
        // -1, then the notification, and last Fetch drops the download and may shut down.
        rollBackDownload(courseId, itemId);
        senBroadcast(courseId, itemId, itemType, status, -1, downloadId);
        // Only a status ending in DELETED clears the notification; ERROR, CANCELLED, FAILED,
        // PROCESSING_ERROR and ERROR412 leave an error notification showing the title.
        if (status.endsWith("DELETED")) {
            updateNotificationOnCancel(downloadId);
        } else {
            updateNotificationOnError(title, downloadId);
        }
        closeFetchInstance(downloadId);
    }

    /**
     * Closes the current Fetch instance if there are no more active downloads.
     * @param downloadId The download ID to remove from the Fetch instance.
     */
    private void closeFetchInstance(int downloadId) {
        // Shutdown needs two checks to agree: Fetch must report no active downloads and
        // DownloadUtils must find none in the stored records; either one keeps the service
        // running.
        SessionUtility prefs = SessionUtility.getInstance(this);
        try {
            if (fetch != null) {
                // The download is removed from Fetch before asking whether any remain active.
                fetch.remove(downloadId);
                // The false argument is Fetch's includeAddedDownloads flag, so downloads only
                // added and never queued are left out of the count.
                fetch.hasActiveDownloads(false, activeDownloadsResponse -> {
                    if (activeDownloadsResponse)
                        return;
                    if (!DownloadUtils.hasActiveDownloads(prefs)) {
                        try {
                            fetch.removeListener(fetchListener);
                            // Once closed, the next initDownload builds a fresh instance because
                            // it checks isClosed.
                            fetch.close();
                            GalridexNotificationManager.getInstance(this).close();
                            // stopSelf ends the service, after which onDestroy quits the
                            // HandlerThread.
                            stopSelf();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }

    }

    /**
     * Removes a downloaded item from the file system and related data structures.
     * @param courseId The course ID.
     * @param itemId The item ID.
     */
    private void rollBackDownload(String courseId, String itemId) {
        // Deletes the item's files and then its stored record; used after an enqueue failure and
        // inside every rollBack.
        SessionUtility prefs = SessionUtility.getInstance(this);
        DownloadUtils.deleteItemOnFileSystem(courseId, itemId, this);
        DownloadUtils.removeItemFromLiveClassDownloadJson(prefs, courseId, itemId);
    }

    /**
     * Handles the post-download processing (unzipping and data updates for server).
     * This is executed on a background thread.
     */
    private class ProcessDownloadTask extends AsyncTask<Void, Void, String> {
        /**
         * Values copied from the download's tag and extras in startProcessing; onPostExecute
         * reuses them to finish or roll back the item.
         */
        SessionUtility prefs;
        String courseId;
        String itemId;
        String itemType;
        String recordingId;
        int downloadId;
        String sourcePath;
        String title;
        String quality;
        /**
         * Only the exact text true gives true.
         */
        boolean allowDiscussion = false;

        private ProcessDownloadTask(SessionUtility prefs, String courseId, String itemId, String title,
                                    String itemType, String recordingId, int downloadId, String sourcePath, String allowDiscussion, String quality) {
            this.prefs = prefs;
            this.courseId = courseId;
            this.itemId = itemId;
            this.itemType = itemType;
            this.recordingId = recordingId;
            this.downloadId = downloadId;
            this.sourcePath = sourcePath;
            this.title = title;
            this.quality = quality;
            this.allowDiscussion = allowDiscussion.equals("true");
        }


        @Override
        protected String doInBackground(Void... voids) {
            // Returns true on success, ERROR412 when the server answers 412 to the registration,
            // and PROCESSING_ERROR for unzip, report, JSON or I/O failures; onPostExecute maps
            // each to finishing or rolling back.
            try {
                // Unzip archives; for PDFs only the base path is recorded
                boolean isPdf;
                // Any path not ending in .pdf is opened as a zip archive.
                if (!sourcePath.endsWith(".pdf")) {
                    isPdf = false;
                    File file = new File(sourcePath);
                    ZipFile zipfile = new ZipFile(file);
                    // Entries are extracted into the directory holding the archive; for
                    // /a/b/c/d/file.zip, dirPath is /a/b/c/d, path is /a/b/c and basePath is /a/b.
                    String dirPath = sourcePath.substring(0, sourcePath.lastIndexOf('/'));
                    File localDirFile = new File(dirPath);
                    String path = dirPath.substring(0, dirPath.lastIndexOf('/'));
                    String basePath = path.substring(0, path.lastIndexOf('/'));
                    // The base path is saved, with an empty second argument, before extraction
                    // starts.
                    prefs.setDownloadedBooksBasePath(basePath, "");
                    for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements(); ) {
                        ZipEntry entry = e.nextElement();
                        try {
                            DownloadUtils.unzipEntry(zipfile, entry, localDirFile);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            zipfile.close();
                            // One failing entry stops the whole extraction; the archive is closed
                            // and the rollback in onPostExecute deletes the item's files.
                            return "PROCESSING_ERROR";
                        }
                    }
                    zipfile.close();
                    // Only after every entry succeeds is the archive deleted, leaving just the
                    // extracted files.
                    file.delete(); // Delete the zip file after extraction
                } else {
                    // PDFs are not extracted; the base path is four levels up from the file, so
                    // /a/b/c/d/e/f.pdf gives /a/b.
                    String basePath = sourcePath.substring(0, sourcePath.lastIndexOf('/'));
                    basePath = basePath.substring(0, basePath.lastIndexOf('/'));
                    basePath = basePath.substring(0, basePath.lastIndexOf('/'));
                    basePath = basePath.substring(0, basePath.lastIndexOf('/'));
                    prefs.setDownloadedBooksBasePath(basePath, "");
                    // isPdf later decides whether itemId joins the downloaded video id list.
                    isPdf = true;
                }

                // Handle download for live class recordings
                if (itemType.equals("liveclass")) {
                    // Live-class recordings finish locally: the recording id is stored and no
                    // server call is made.
                    prefs.addDownloadedVideoIdList(recordingId);
                    return "true";
                } else {
                    // Wait for internet to be available
                    if (!Utility.isInternetConnected(DownloadService.this)) {
                        // Waits at most ten one-second checks, about ten seconds, for
                        // connectivity, then goes on regardless; no connection then shows up as a
                        // failed report request.
                        int count = 0;
                        while (count < 10) {
                            try {
                                // An interrupt only cuts the current wait short; that pass still
                                // counts toward the ten.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            if (Utility.isInternetConnected(DownloadService.this)) {
                                break;
                            }
                            count++;
                        }
                    }

                    // Fetch course report from server
                    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    // The same empty map is sent with the report GET and then filled for the POST
                    // below.
                    Map<String, String> payload = new HashMap<>();
                    try {
                        // IllegalStateException and IOException leave response at its initial
                        // value with NULL_STATUS_CODE, so the 200 check below fails.
                        response = ApiClient.doGetRequest("courses/" + courseId + "/report/get", payload);
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // Any status other than 200 from the report request ends processing as
                    // PROCESSING_ERROR before the server is told of the download.
                    if (response.getStatusCode() == 200) {
                        try {
                            // The report is wrapped together with its course id before saving; a
                            // report body that is not valid JSON aborts with PROCESSING_ERROR.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("course_id", courseId);
                            jsonObject.put("report", new JSONObject(response.getResponse()));
                            prefs.saveCourseReportJsonArray(courseId, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return "PROCESSING_ERROR";
                        }
                        // Registration payload: device id, device model, item id, API version 2,
                        // and quality only when the intent supplied one.
                        payload.put("deviceId", Utility.getDeviceId(DownloadService.this));
                        payload.put("model", ApplicationLevel.getInstance().getDeviceName());
                        payload.put("courseItemId", itemId);
                        payload.put("apiVersion", "2");
                        if (quality != null && !quality.isEmpty())
                            payload.put("quality", quality);
                        // Report the completed download to the server
                        ServiceResponse innerResponse = ApiClient.doPostRequest("/offline/courses/" + courseId + "/downloaded", payload);
                        // A status other than 200 or 412 is treated as a processing failure, so
                        // the item is not marked downloaded without a server registration.
                        if (innerResponse.getStatusCode() == 200) {
                            try {
                                // A 200 body must hold a downloadedCourses array; it is saved as
                                // JSON text and the course is added to the downloaded list,
                                // otherwise processing fails.
                                JSONObject object = new JSONObject(innerResponse.getResponse());
                                String dJson = object.getJSONArray("downloadedCourses").toString();
                                prefs.updateCourseDownLoadList(courseId);
                                prefs.saveCourseDownloadCountJson(dJson);
                                // Non-PDF items, such as extracted video or audio, are added to
                                // the downloaded video id list by item id.
                                if (!isPdf) {
                                    prefs.addDownloadedVideoIdList(itemId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return "PROCESSING_ERROR";
                            }
                        } else if (innerResponse.getStatusCode() == 412) {
                            // 412 gets its own result so the rollback broadcasts ERROR412 instead
                            // of a generic processing error.
                            return "ERROR412";
                        } else {
                            return "PROCESSING_ERROR";
                        }
                    } else {
                        return "PROCESSING_ERROR";
                    }
                    // Reached only after a 200 registration whose body parsed.
                    return "true";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "PROCESSING_ERROR";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread. true stores DOWNLOADED, broadcasts progress 100, shows the
            // success notification and then lets closeFetchInstance drop the download and perhaps
            // stop the service; both error results go through rollBack with the result as status.
            switch (result) {
                case "true":
                    DownloadUtils.updateLiveClassDownloadJson(prefs, courseId, itemId, "DOWNLOADED", downloadId);
                    senBroadcast(courseId, itemId, itemType, "DOWNLOADED", 100, downloadId);
                    updateNotificationOnSuccess(courseId, itemId, itemType, title, downloadId, allowDiscussion);
                    closeFetchInstance(downloadId);
                    break;
                case "PROCESSING_ERROR":
                    rollBack(title, courseId, itemId, itemType, downloadId, "PROCESSING_ERROR");
                    break;
                case "ERROR412":
                    rollBack(title, courseId, itemId, itemType, downloadId, "ERROR412");
                    break;
            }

        }
    }

    /**
     * Only warns the user with a long toast; no download is paused or cancelled.
     */
    @Override
    public void onLowMemory() {
        Toast.makeText(this, getString(R.string.low_memory_message), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, a pending-downloads flag is saved and all notifications
        // are cancelled; the downloads themselves are not touched here.
        SessionUtility.getInstance(this).setIsPendingDownloads(true);
        GalridexNotificationManager.getInstance(this).cancelAllNotifications();
    }

    /**
     * These wrappers forward to the notification manager, keyed by download id so they change the
     * notification built for that download.
     */
    private void updateNotificationOnPause(int downloadId) {
        GalridexNotificationManager.getInstance(this).updateNotificationOnPause(downloadId);
    }

    private void updateNotificationOnError(String title, int downloadId) {
        GalridexNotificationManager.getInstance(this).updateNotificationOnError(title, downloadId);
    }

    /**
     * A delete removes the notification outright instead of showing an error.
     */
    private void updateNotificationOnCancel(int downloadId) {
        GalridexNotificationManager.getInstance(this).clearNotificationById(downloadId);
    }

    /**
     * Updates the notification upon successful download and processing.
     * @param courseId The course ID.
     * @param itemId The item ID.
     * @param itemType The item type.
     * @param title The item title.
     * @param downloadId The download ID.
     * @param allowDiscussion A boolean indicating if discussions are allowed.
     */
    private void updateNotificationOnSuccess(String courseId, String itemId, String itemType, String title, int downloadId, boolean allowDiscussion) {
        // Builds the tap target for the success notification: a PDF viewer intent for any type
        // containing pdf, a player intent for video or audio, and no intent for other types such
        // as liveclass.
        Intent intent = null;
        // The decrypt manager is looked up for this course under basePath/userId/courseId and
        // supplies item JSON, file paths and media index URIs.
        CourseDecryptManager manager =
                CourseDecryptManager.getInstance(courseId, DownloadUtils.getBasePath(this) + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + courseId);
        if (itemType.contains("pdf")) {
            String pass = "";
            boolean allowDownload = false;
            boolean allowWaterMark = false;
            String errMsg = null;
            // Any failure reading or parsing the item JSON is caught, leaving pass empty and both
            // permission flags false.
            try {
                JSONObject jsonObject = new JSONObject(manager.getJsonById(itemId));

                // Check availability status
                if (jsonObject.has("availability") && jsonObject.getString("availability").equalsIgnoreCase("timebased")) {
                    long now = System.currentTimeMillis();
                    // A timebased item outside its window gets a message naming start and end;
                    // with startTime 1000, endTime 2000 and now 2500 the message is set, and the
                    // viewer still opens with it as ERROR_MESSAGE.
                    if (now <= jsonObject.getLong("startTime") || now >= jsonObject.getLong("endTime")) {
                        errMsg = getString(R.string.item_availability_alert, Utility.getDate(jsonObject.getLong("startTime"), "dd/MM/yyyy hh:mm aaa"),
                                Utility.getDate(jsonObject.getLong("endTime"), "dd/MM/yyyy hh:mm aaa"));
                    }
                }

                // The password comes from key p when present, otherwise from the nested resource
                // object's password field.
                pass = jsonObject.has("p") ? jsonObject.getString("p") : jsonObject.getJSONObject("galridex:resource").getString("galridex:password");
                // Missing flags default to false.
                allowDownload = jsonObject.has("allowDownload") ? jsonObject.getBoolean("allowDownload") : false;
                allowWaterMark = jsonObject.has("allowWatermark") ? jsonObject.getBoolean("allowWatermark") : false;
            } catch (Exception e) {
            }
            // The PDF path comes from the manager even when the JSON read above failed.
            String path = manager.getPdfFilePathById(itemId);
            intent = new Intent(this, CoursePdfPlayerActivity.class);
            intent.putExtra("TITLE", title);
            intent.putExtra("ITEM_ID", itemId);
            intent.putExtra("IS_DOWNLOADED", false);
            intent.putExtra("ALLOW_DOWNLOAD", allowDownload);
            intent.putExtra("ALLOW_WATER_MARK", allowWaterMark);
            intent.putExtra("IS_ITEM_DOWNLOADABLE", true);
            intent.putExtra("PASS", pass);
            intent.putExtra("PATH", path);
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("INDEX", "");
            intent.putExtra("IS_SAMPLE", false);
            intent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
            intent.putExtra("FROM_NOTIFICATION", true);
            if (errMsg != null) {
                intent.putExtra("ERROR_MESSAGE", errMsg);
            }
            intent.putExtra("IS_COMPLETED", false);
        } else if (itemType.equals("video") || itemType.equals("audio")) {
            Uri videoUri;
            boolean isAudio = false;
            // Video and audio use different index file lookups; isAudio tells the player which
            // kind it received.
            if (itemType.equals("video")) {
                videoUri = manager.getVideoIndexFilePath(itemId);
            } else {
                isAudio = true;
                videoUri = manager.getAudioIndexFilePath(itemId);
            }
            String errMsg = null;
            try {
                JSONObject object = new JSONObject(manager.getVideoMetaJsonById(itemId));

                // Check availability status
                if (object.has("galridex:availability")) {
                    String availability = object.getString("galridex:availability");
                    if (availability.equalsIgnoreCase("timebased")) {
                        // For media, availability follows the stored isAvailable flag, defaulting
                        // to true, instead of comparing times as the PDF branch does.
                        if (!object.optBoolean("galridex:isAvailable", true)) {
                            errMsg = getString(R.string.item_availability_alert, Utility.getDate(object.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa"),
                                    Utility.getDate(object.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa"));
                        }
                    }

                }
            } catch (Exception e) {
            }
            // The index file URI is the intent's data; ALLOW_WATER_MARK is always true in this
            // branch.
            intent = new Intent(this, VideoPlayerActivity2.class);
            intent.setData(videoUri);
            intent.putExtra("IS_ITEM_DOWNLOADED", true);
            intent.putExtra("IS_ITEM_DOWNLOADABLE", true);
            intent.putExtra("IS_DOWNLOADED", false);
            intent.putExtra("IS_COMPLETED", false);
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("SEEK_TO", 0);
            intent.putExtra("ITEM_TITLE", title);
            intent.putExtra("IS_SAMPLE", false);
            intent.putExtra("IS_AUDIO", isAudio);
            intent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
            intent.putExtra("ITEM_DESCRIPTION", "");
            intent.putExtra("FROM_NOTIFICATION", true);
            intent.putExtra("ALLOW_WATER_MARK", true);
            if (errMsg != null) {
                intent.putExtra("ERROR_MESSAGE", errMsg);
            }
            intent.putExtra("ITEM_ID", itemId).setAction("com.google.android.exoplayer.demo.action.VIEW");
        }
        // Without an intent, the manager's overload that takes no tap target is used.
        if (intent != null)
            GalridexNotificationManager.getInstance(this).updateNotificationOnSuccess(title, downloadId, intent);
        else
            GalridexNotificationManager.getInstance(this).updateNotificationOnSuccess(title, downloadId);
    }

    /**
     * Shown between download completion and the end of ProcessDownloadTask, under the same
     * download id.
     */
    private void updateNotificationOnProcess(String title, int downloadId) {
        GalridexNotificationManager.getInstance(this).updateNotificationOnProcess(title, downloadId);
    }
}
