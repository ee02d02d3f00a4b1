/*
 * Plain stand-in: turning a YouTube video id into stream URLs needs YouTube's servers, which this
 * build cannot reach. Extract() therefore always reports onExtractionGoesWrong, and the caller
 * falls back to its YouTube player.
 */
package com.galridex.reader.spextractor;

import android.os.Handler;
import android.os.Looper;

import com.galridex.reader.spextractor.model.SPMedia;
import com.galridex.reader.spextractor.model.SPMeta;
import com.galridex.reader.spextractor.model.SPSubtitles;

import java.util.List;

/**
 * Looks up the streams of a YouTube video. The work runs on a background thread and the listener
 * is called on the main thread.
 */
public class GalridexStreamExtractor {

    /**
     * Receives the outcome of Extract() on the main thread.
     */
    public interface ExtractorListner {
        void onExtractionGoesWrong(ExtractorException e);

        void onExtractionDone(List<SPMedia> adativeVideoStream, List<SPMedia> adativeAudioStream,
                              List<SPSubtitles> spSubtitlesList, SPMeta meta);
    }

    private final ExtractorListner mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public GalridexStreamExtractor(ExtractorListner listener) {
        mListener = listener;
    }

    /**
     * Requests are made without a signed-in account.
     */
    public GalridexStreamExtractor useDefaultLogin() {
        return this;
    }

    public void Extract(final String videoId) {
        new Thread(() -> {
            final ExtractorException error = new ExtractorException(
                    "Stream extraction for video " + videoId + " is not available in this build");
            mMainHandler.post(() -> mListener.onExtractionGoesWrong(error));
        }).start();
    }
}
