/*
 * Stand-in for Fetch2's request: a URL to download into a file. The id is derived from both, so
 * the same URL and file always give the same id.
 */
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Extras;

import java.util.HashMap;

public class Request {
    final String url;
    final String file;
    private final int mId;
    Priority priority = Priority.NORMAL;
    NetworkType networkType = NetworkType.ALL;
    String tag;
    Extras extras = new Extras(new HashMap<>());

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
        mId = (url + "|" + file).hashCode();
    }

    public int getId() {
        return mId;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Extras getExtras() {
        return extras;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }
}
