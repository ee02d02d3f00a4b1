package com.galridex.reader.spextractor.model;

/**
 * One subtitle track of an extracted video. The app reads none of its fields, so it has no
 * members.
 */
public class SPSubtitles {
}
