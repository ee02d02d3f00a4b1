/*
 * Stand-in for Fetch2's configuration: how many downloads run at once and how failures are
 * retried.
 */
package com.tonyodev.fetch2;

import android.content.Context;

public class FetchConfiguration {
    final Context appContext;
    final int downloadConcurrentLimit;
    final boolean retryOnNetworkGain;
    final int autoRetryMaxAttempts;

    private FetchConfiguration(Builder builder) {
        appContext = builder.mAppContext;
        downloadConcurrentLimit = builder.mDownloadConcurrentLimit;
        retryOnNetworkGain = builder.mRetryOnNetworkGain;
        autoRetryMaxAttempts = builder.mAutoRetryMaxAttempts;
    }

    public static class Builder {
        private final Context mAppContext;
        private int mDownloadConcurrentLimit = 1;
        private boolean mRetryOnNetworkGain = false;
        private int mAutoRetryMaxAttempts = 0;

        public Builder(Context context) {
            mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            if (limit < 1) {
                throw new IllegalArgumentException("Concurrent limit cannot be less than 1");
            }
            mDownloadConcurrentLimit = limit;
            return this;
        }

        /** A download that lost its network waits and starts again once a network is back. */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            mRetryOnNetworkGain = enabled;
            return this;
        }

        /** How many times a download broken by a network error is tried again before it fails. */
        public Builder setAutoRetryMaxAttempts(int attempts) {
            if (attempts < 0) {
                throw new IllegalArgumentException("Auto retry attempts cannot be less than 0");
            }
            mAutoRetryMaxAttempts = attempts;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
