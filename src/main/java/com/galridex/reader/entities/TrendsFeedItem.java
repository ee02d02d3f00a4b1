/*
 * Pairs a trending label with its count, both as Strings, and is serializable so that it can be
 * passed between screens.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable trending hashtag with its post count.
 */
public class TrendsFeedItem implements Serializable {

    /**
     * Keep this value fixed, or serialized trend items fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String trendCount;
    private String trendLabel;

    public String getTrendCount() {
        return trendCount;
    }

    public void setTrendCount(String trendCount) {
        this.trendCount = trendCount;
    }

    public String getTrendLabel() {
        return trendLabel;
    }

    public void setTrendLabel(String trendLabel) {
        this.trendLabel = trendLabel;
    }
}
