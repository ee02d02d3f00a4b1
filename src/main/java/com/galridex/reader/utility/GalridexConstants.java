/*
 * Constants shared across the reader code: two reader API base URLs, the string values used for
 * course types, course validity types and download status, a store label for free items, and a
 * regular expression that finds hashtags in text.
 */
package com.galridex.reader.utility;

public class GalridexConstants {

    public static final String GALRIDEX_URL_ROOT = "https://203.0.113.10/readerapi/";

    /**
     * Second reader API base URL, on a different host from GALRIDEX_URL_ROOT.
     */
    public static final String GALRIDEX_CONTEXT_URL_ROOT = "https://learn.platform.example/readerapi/";

    public static final String COURSE_TYPE_NORMAL = "normal";
    public static final String COURSE_TYPE_SDCARD = "sdcard";
    public static final String COURSE_TYPE_GAMIFIED = "gamified";
    public static final String COURSE_VALIDITY_TYPE_DATE = "date";
    public static final String COURSE_VALIDITY_TYPE_VIEWING_HOURS = "viewingHours";
    public static final String COURSE_VALIDITY_TYPE_DAYS = "days";
    /**
     * The two combined validity types join two single validity values with a comma and no space,
     * so "date,viewingHours" means both the date and the viewing-hours limits apply.
     */
    public static final String COURSE_VALIDITY_TYPE_DUAL = "date,viewingHours";
    public static final String COURSE_VALIDITY_TYPE_DUAL2 = "days,viewingHours";
    public static final String COURSE_TYPE_PACKAGE = "package";
    public static final String STORE_FREE_LABEL = "Free";


    public static final String STATUS_DOWNLOADING = "downloading";
    public static final String STATUS_DOWNLOADED = "downloaded";
    public static final String STATUS_DOWNLOAD = "download";

    /**
     * Matches a '#' with no word character before it, then captures two or more lowercase letters
     * or digits; the lookahead rejects a tag followed by listed punctuation or by ".", "," or "?"
     * and then more word text. So in "see #ab." it captures "ab", while "x#ab", "#ab-c", "#ab.c"
     * and "#AB" give no match.
     */
    public static final String HASHTAG_REGEX = "\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)";


}
