package com.galridex.reader.spextractor.model;

/**
 * Details of an extracted video. The app reads none of them, so it has no members.
 */
public class SPMeta {
}
