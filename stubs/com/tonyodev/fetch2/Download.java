/*
 * Stand-in for Fetch2's download record. Fetch keeps one mutable record per download and hands
 * listeners and callbacks copies taken at the moment of the event.
 */
package com.tonyodev.fetch2;

import android.net.Uri;

import com.tonyodev.fetch2core.Extras;

import java.io.File;

public class Download {
    final int id;
    final String url;
    final String file;
    final String tag;
    final Extras extras;
    final Priority priority;
    final NetworkType networkType;
    Status status = Status.QUEUED;
    long downloaded;
    /** Size in bytes, or -1 while unknown. */
    long total = -1;

    Download(Request request) {
        id = request.getId();
        url = request.url;
        file = request.file;
        tag = request.tag;
        extras = request.extras;
        priority = request.priority;
        networkType = request.networkType;
    }

    private Download(Download other) {
        id = other.id;
        url = other.url;
        file = other.file;
        tag = other.tag;
        extras = other.extras;
        priority = other.priority;
        networkType = other.networkType;
        status = other.status;
        downloaded = other.downloaded;
        total = other.total;
    }

    Download copy() {
        return new Download(this);
    }

    public int getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public Extras getExtras() {
        return extras;
    }

    public Status getStatus() {
        return status;
    }

    /** Percent done, or -1 while the size is unknown. */
    public int getProgress() {
        if (total <= 0) {
            return status == Status.COMPLETED ? 100 : -1;
        }
        return (int) (downloaded * 100 / total);
    }

    public long getDownloaded() {
        return downloaded;
    }

    public long getTotal() {
        return total;
    }

    public Uri getFileUri() {
        return Uri.fromFile(new File(file));
    }
}
