package com.galridex.reader.spextractor.model;

/**
 * One extracted stream: its URL and the quality labels reported for it (e.g. "medium", "hd720",
 * "AUDIO_QUALITY_LOW").
 */
public class SPMedia {

    private final String url;
    private final String quality;
    private final String audioQuality;

    public SPMedia(String url, String quality, String audioQuality) {
        this.url = url;
        this.quality = quality;
        this.audioQuality = audioQuality;
    }

    public String getUrl() {
        return url;
    }

    public String getQuality() {
        return quality;
    }

    public String getAudioQuality() {
        return audioQuality;
    }
}
