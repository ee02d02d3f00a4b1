/*
 * Stand-in for Fetch2: a small working download manager. Each download is fetched over HTTP(S)
 * with HttpURLConnection on a background thread into the file its request names, at most
 * FetchConfiguration's concurrent limit at a time, higher priority first. A download broken by a
 * network error is resumed with a Range request up to the configured number of retries; with
 * retry on network gain it waits for a connection instead of failing. Listeners and callbacks run
 * on the main Looper. The downloads list is kept in memory only, and the default instance's list
 * outlives a closed instance, so the next default instance sees the same downloads.
 */
package com.tonyodev.fetch2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Fetch {
    private static final String TAG = "Fetch";
    private static final int TIMEOUT_MS = 20000;
    private static final long PROGRESS_INTERVAL_MS = 1000;
    private static final long RETRY_DELAY_MS = 1000;
    private static final int BUFFER_SIZE = 8192;

    /** Holder of the app-wide default instance. */
    public static final class Impl {
        private static FetchConfiguration sDefaultConfiguration;
        private static Fetch sDefaultInstance;
        private static final List<Download> sDefaultDownloads = new ArrayList<>();

        private Impl() {
        }

        public static synchronized void setDefaultInstanceConfiguration(FetchConfiguration configuration) {
            sDefaultConfiguration = configuration;
        }

        /** The default instance, made anew from the default configuration after a close. */
        public static synchronized Fetch getDefaultInstance() {
            if (sDefaultConfiguration == null) {
                throw new IllegalStateException("Global Fetch Configuration not set");
            }
            if (sDefaultInstance == null || sDefaultInstance.isClosed()) {
                sDefaultInstance = new Fetch(sDefaultConfiguration, sDefaultDownloads);
            }
            return sDefaultInstance;
        }
    }

    private interface Event {
        void send(FetchListener listener);
    }

    private final FetchConfiguration mConfiguration;
    /** All downloads of this instance; also the lock for every state change. */
    private final List<Download> mDownloads;
    private final Map<Integer, Worker> mWorkers = new HashMap<>();
    private final Set<Integer> mWaitingNetwork = new HashSet<>();
    private final List<FetchListener> mListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver mNetworkReceiver;
    private volatile boolean mClosed;

    private Fetch(FetchConfiguration configuration, List<Download> downloads) {
        mConfiguration = configuration;
        mDownloads = downloads;
    }

    public Fetch addListener(FetchListener listener) {
        checkOpen();
        mListeners.add(listener);
        return this;
    }

    public Fetch removeListener(FetchListener listener) {
        checkOpen();
        mListeners.remove(listener);
        return this;
    }

    public boolean isClosed() {
        return mClosed;
    }

    /**
     * Stops all transfers and drops the listeners. A download stopped part-way is left PAUSED and
     * queued ones stay QUEUED, for a later instance to resume.
     */
    public void close() {
        synchronized (mDownloads) {
            if (mClosed) {
                return;
            }
            mClosed = true;
            for (Worker worker : mWorkers.values()) {
                worker.stop();
            }
            mWorkers.clear();
            mWaitingNetwork.clear();
            for (Download download : mDownloads) {
                if (download.status == Status.DOWNLOADING) {
                    download.status = Status.PAUSED;
                }
            }
            if (mNetworkReceiver != null) {
                try {
                    mConfiguration.appContext.unregisterReceiver(mNetworkReceiver);
                } catch (IllegalArgumentException ignored) {
                }
                mNetworkReceiver = null;
            }
        }
        mListeners.clear();
        mExecutor.shutdownNow();
    }

    /**
     * Adds the request as a QUEUED download and reports it through onAdded, onQueued and func. It
     * fails through func2 while another queued, running or paused download has the same id or
     * file; a finished download with the same id is replaced.
     */
    public Fetch enqueue(final Request request, final Func<Request> func, final Func<Error> func2) {
        checkOpen();
        final Download copy;
        synchronized (mDownloads) {
            Download existing = null;
            for (Download download : mDownloads) {
                boolean sameFile = download.file != null && download.file.equals(request.file);
                if (download.id == request.getId() || sameFile) {
                    if (isActive(download)) {
                        if (func2 != null) {
                            mMainHandler.post(() -> func2.call(Error.REQUEST_WITH_FILE_PATH_ALREADY_EXIST));
                        }
                        return this;
                    }
                    if (download.id == request.getId()) {
                        existing = download;
                    }
                }
            }
            if (existing != null) {
                mDownloads.remove(existing);
            }
            Download download = new Download(request);
            mDownloads.add(download);
            copy = download.copy();
        }
        post(listener -> listener.onAdded(copy));
        post(listener -> listener.onQueued(copy, false));
        if (func != null) {
            mMainHandler.post(() -> func.call(request));
        }
        startNext();
        return this;
    }

    /** A copy of the downloads list. */
    public Fetch getDownloads(final Func<List<Download>> func) {
        checkOpen();
        final List<Download> copies = new ArrayList<>();
        synchronized (mDownloads) {
            for (Download download : mDownloads) {
                copies.add(download.copy());
            }
        }
        mMainHandler.post(() -> func.call(copies));
        return this;
    }

    /** A PAUSED download is queued again; queued downloads are started as slots allow. */
    public Fetch resume(int id) {
        checkOpen();
        Download copy = null;
        synchronized (mDownloads) {
            Download download = find(id);
            if (download != null && download.status == Status.PAUSED) {
                download.status = Status.QUEUED;
                copy = download.copy();
            }
        }
        if (copy != null) {
            final Download resumed = copy;
            post(listener -> listener.onResumed(resumed));
        }
        startNext();
        return this;
    }

    /** Stops the download and drops it from the list; the file is kept. */
    public Fetch remove(int id) {
        checkOpen();
        drop(id, Status.REMOVED);
        return this;
    }

    /** Stops the download, drops it from the list and deletes its file. */
    public Fetch delete(int id) {
        checkOpen();
        drop(id, Status.DELETED);
        return this;
    }

    /** True while any download is queued or running. No download is ever merely "added" here. */
    public Fetch hasActiveDownloads(boolean includeAddedDownloads, final Func<Boolean> func) {
        // includeAddedDownloads is never read here; in Fetch2 it makes downloads in the ADDED
        // state count as active too.
        checkOpen();
        boolean active = false;
        synchronized (mDownloads) {
            for (Download download : mDownloads) {
                if (download.status == Status.QUEUED || download.status == Status.DOWNLOADING) {
                    active = true;
                    break;
                }
            }
        }
        final boolean result = active;
        mMainHandler.post(() -> func.call(result));
        return this;
    }

    private void checkOpen() {
        if (mClosed) {
            throw new IllegalStateException("This Fetch instance has been closed");
        }
    }

    private static boolean isActive(Download download) {
        return download.status == Status.QUEUED || download.status == Status.DOWNLOADING
                || download.status == Status.PAUSED;
    }

    private Download find(int id) {
        for (Download download : mDownloads) {
            if (download.id == id) {
                return download;
            }
        }
        return null;
    }

    private void drop(int id, final Status status) {
        final Download copy;
        synchronized (mDownloads) {
            Download download = find(id);
            if (download == null) {
                return;
            }
            mDownloads.remove(download);
            mWaitingNetwork.remove(id);
            Worker worker = mWorkers.remove(id);
            if (worker != null) {
                worker.stop();
            }
            download.status = status;
            copy = download.copy();
        }
        if (status == Status.DELETED) {
            if (copy.file != null && !new File(copy.file).delete()) {
                Log.d(TAG, "No file to delete at " + copy.file);
            }
            post(listener -> listener.onDeleted(copy));
        } else {
            post(listener -> listener.onRemoved(copy));
        }
        startNext();
    }

    private void post(final Event event) {
        mMainHandler.post(() -> {
            for (FetchListener listener : mListeners) {
                event.send(listener);
            }
        });
    }

    /** Starts queued downloads, highest priority first, while slots are free. */
    private void startNext() {
        synchronized (mDownloads) {
            if (mClosed) {
                return;
            }
            while (mWorkers.size() < mConfiguration.downloadConcurrentLimit) {
                Download next = null;
                for (Download download : mDownloads) {
                    if (download.status == Status.QUEUED && !mWorkers.containsKey(download.id)
                            && !mWaitingNetwork.contains(download.id)
                            && (next == null || download.priority.ordinal() > next.priority.ordinal())) {
                        next = download;
                    }
                }
                if (next == null) {
                    break;
                }
                Worker worker = new Worker(next);
                mWorkers.put(next.id, worker);
                mExecutor.execute(worker);
            }
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) mConfiguration.appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return true;
        }
        try {
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the state is unknown; the transfer itself will tell.
            return true;
        }
    }

    /** Called with the lock held. */
    private void listenForNetwork() {
        if (mNetworkReceiver != null) {
            return;
        }
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isNetworkAvailable()) {
                    synchronized (mDownloads) {
                        mWaitingNetwork.clear();
                    }
                    startNext();
                }
            }
        };
        mConfiguration.appContext.registerReceiver(mNetworkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Transfers one download; it gives up silently once stopped by remove, delete or close. */
    private class Worker implements Runnable {
        private final Download mDownload;
        private final DownloadBlock mBlock = new DownloadBlock() {
        };
        private volatile boolean mStopped;
        private volatile HttpURLConnection mConnection;
        private boolean mStarted;

        Worker(Download download) {
            mDownload = download;
        }

        void stop() {
            mStopped = true;
            HttpURLConnection connection = mConnection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                int attempts = 0;
                while (!mStopped) {
                    if (!isNetworkAvailable()) {
                        waitForNetworkOrFail(null);
                        return;
                    }
                    try {
                        Error error = transfer();
                        if (error != null) {
                            fail(error, null);
                        }
                        return;
                    } catch (MalformedURLException | FileNotFoundException e) {
                        fail(Error.UNKNOWN_IO_ERROR, e);
                        return;
                    } catch (IOException e) {
                        if (mStopped) {
                            return;
                        }
                        if (attempts < mConfiguration.autoRetryMaxAttempts) {
                            attempts++;
                            Log.d(TAG, "Retry " + attempts + " of download " + mDownload.id + ": " + e);
                            Thread.sleep(RETRY_DELAY_MS);
                            continue;
                        }
                        if (!isNetworkAvailable()) {
                            waitForNetworkOrFail(e);
                        } else {
                            fail(e instanceof SocketTimeoutException ? Error.CONNECTION_TIMED_OUT : Error.UNKNOWN_IO_ERROR, e);
                        }
                        return;
                    } catch (RuntimeException e) {
                        fail(Error.UNKNOWN, e);
                        return;
                    }
                }
            } catch (InterruptedException ignored) {
                // Stopped while waiting to retry.
            } finally {
                synchronized (mDownloads) {
                    if (mWorkers.get(mDownload.id) == this) {
                        mWorkers.remove(mDownload.id);
                    }
                }
                startNext();
            }
        }

        /**
         * Downloads into the file, continuing from the bytes already there when the download was
         * interrupted before. Returns null when done or stopped, or the error for an HTTP status
         * that is not 2xx.
         */
        private Error transfer() throws IOException {
            File file = new File(mDownload.file);
            long start;
            synchronized (mDownloads) {
                start = mDownload.downloaded;
            }
            if (start > 0 && file.length() != start) {
                start = 0;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(mDownload.url).openConnection();
            mConnection = connection;
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setInstanceFollowRedirects(true);
                if (start > 0) {
                    connection.setRequestProperty("Range", "bytes=" + start + "-");
                }
                if (mStopped) {
                    return null;
                }
                int code = connection.getResponseCode();
                boolean append;
                long total;
                long length = connection.getContentLengthLong();
                if (code == HttpURLConnection.HTTP_PARTIAL && start > 0) {
                    append = true;
                    total = length >= 0 ? start + length : -1;
                } else if (code >= 200 && code < 300) {
                    append = false;
                    start = 0;
                    total = length;
                } else {
                    Log.d(TAG, "Download " + mDownload.id + " got HTTP " + code);
                    return Error.REQUEST_NOT_SUCCESSFUL;
                }
                File parent = file.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new FileNotFoundException("Cannot create " + parent);
                }

                final Download startedCopy;
                synchronized (mDownloads) {
                    if (mStopped) {
                        return null;
                    }
                    mDownload.downloaded = start;
                    mDownload.total = total;
                    mDownload.status = Status.DOWNLOADING;
                    startedCopy = mStarted ? null : mDownload.copy();
                }
                if (startedCopy != null) {
                    mStarted = true;
                    // Every download is reported as exactly one block with a count of 1, while
                    // Fetch2's parallel downloader can split a file into several blocks.
                    final List<DownloadBlock> blocks = Collections.singletonList(mBlock);
                    post(listener -> listener.onStarted(startedCopy, blocks, 1));
                }

                long downloaded = start;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long lastReport = System.nanoTime();
                    long bytesSinceReport = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (mStopped) {
                            return null;
                        }
                        out.write(buffer, 0, read);
                        downloaded += read;
                        bytesSinceReport += read;
                        synchronized (mDownloads) {
                            mDownload.downloaded = downloaded;
                        }
                        long elapsedMs = (System.nanoTime() - lastReport) / 1000000;
                        if (elapsedMs >= PROGRESS_INTERVAL_MS) {
                            reportProgress(bytesSinceReport * 1000 / elapsedMs);
                            lastReport = System.nanoTime();
                            bytesSinceReport = 0;
                        }
                    }
                }
                if (total >= 0 && downloaded < total) {
                    throw new IOException("Connection closed after " + downloaded + " of " + total + " bytes");
                }

                final Download completedCopy;
                synchronized (mDownloads) {
                    if (mStopped) {
                        return null;
                    }
                    mDownload.total = downloaded;
                    mDownload.status = Status.COMPLETED;
                    completedCopy = mDownload.copy();
                }
                post(listener -> listener.onCompleted(completedCopy));
                return null;
            } finally {
                mConnection = null;
                connection.disconnect();
            }
        }

        private void reportProgress(final long bytesPerSecond) {
            final Download copy;
            synchronized (mDownloads) {
                if (mStopped) {
                    return;
                }
                copy = mDownload.copy();
            }
            final long eta = copy.total > 0 && bytesPerSecond > 0
                    ? (copy.total - copy.downloaded) * 1000 / bytesPerSecond : -1;
            post(listener -> {
                listener.onDownloadBlockUpdated(copy, mBlock, 1);
                listener.onProgress(copy, eta, bytesPerSecond);
            });
        }

        /** With retry on network gain the download goes back to the queue until a network is back. */
        private void waitForNetworkOrFail(Throwable cause) {
            if (!mConfiguration.retryOnNetworkGain) {
                fail(Error.NO_NETWORK_CONNECTION, cause);
                return;
            }
            final Download copy;
            synchronized (mDownloads) {
                if (mStopped) {
                    return;
                }
                mDownload.status = Status.QUEUED;
                mWaitingNetwork.add(mDownload.id);
                listenForNetwork();
                copy = mDownload.copy();
            }
            post(listener -> listener.onWaitingNetwork(copy));
        }

        private void fail(final Error error, final Throwable throwable) {
            final Download copy;
            synchronized (mDownloads) {
                if (mStopped) {
                    return;
                }
                mDownload.status = Status.FAILED;
                copy = mDownload.copy();
            }
            Log.d(TAG, "Download " + mDownload.id + " failed: " + error, throwable);
            post(listener -> listener.onError(copy, error, throwable));
        }
    }
}
