/*
 * Holds only public static final String constants and no methods, so the class keeps no state and
 * needs no call order. Values fall loosely under the section comments: lowercase or camelCase
 * words, numeric codes written as text, a few readable messages, quality levels, a charset name,
 * and a long run of uppercase values that equal their constant names. Each initializer is a string
 * literal, so each field is a compile-time constant that the Java compiler copies into any class
 * reading it. Code using a changed value must therefore be recompiled to see the new value.
 */
package com.galridex.reader.utility;

/**
 * No two constants here hold exactly the same string. status and STATUS come closest, differing
 * only in case, and because String equality is case-sensitive they never equal each other.
 */
public class Spc {

	//api constant
	public static final String true_string = "true";
	/**
	 * These two values are lowercase, as Boolean.toString produces them. Boolean.parseBoolean
	 * accepts "true" in any case and treats every other string as false, so converting through
	 * these methods round-trips cleanly.
	 */
	public static final String false_string = "false";

	public static final String INDEX = "INDEX";
	public static final String login = "login";
	/**
	 * The codes are kept as text, so a numeric code must be converted before comparing. For
	 * example, String.valueOf(200) gives "200", which then matches this constant with equals.
	 */
	public static final String status_200 = "200";
	public static final String email = "email";
	public static final String password = "password";
	public static final String app = "app";
	public static final String mobile = "mobile";
	public static final String orgId = "orgId";
	public static final String _id = "_id";
	public static final String conflict = "conflict";
	public static final String androidOptions = "androidOptions";
	public static final String osversion = "osversion";
	public static final String model = "model";
	public static final String userEmail = "userEmail";
	public static final String authToken = "authToken";
	public static final String userId = "userId";
	public static final String phone = "phone";
	public static final String data = "data";
	public static final String message = "message";
	public static final String errorCode = "errorCode";
		
	//server response reading constant
	public static final String status = "status";
	/**
	 * Like status_200, these codes are Strings. Comparing them with == against a string built at
	 * runtime can fail even when the digits match, because only literals and interned strings
	 * share one instance, so equals is the reliable test.
	 */
	public static final String status_123 = "123";
	public static final String status_400 = "400";
	public static final String status_403 = "403";
	public static final String status_404 = "404";
	public static final String status_409 = "409";
	public static final String response = "response";
	public static final String pubId = "pubId";
	public static final String token = "token";
	public static final String deviceId = "deviceId";
	public static final String CHAT_TOKEN = "CHAT_TOKEN";
	
	//String constant
	public static final String empty_string = "";
	public static final String ERROR = "ERROR";
	
	
	//Error message
	public static final String session_time_out = "Session time out";
	public static final String status_500 = "500";
	public static final String no_internet = "no_internet";
	public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
	public static final String auth_tocken_error = "Auth token do not match";
	/**
	 * "UTF-8" is a charset name every Java platform must support, so passing this where a charset
	 * name is expected will not fail as an unknown charset.
	 */
	public static final String UTF8 = "UTF-8";
	public static final String not_availabe = "not_availabe";
	public static final String no_data = "no_data";
	public static final String PROCESSING_ERROR = "PROCESSING_ERROR";
	
	/**
	 * The three levels are lowercase words, while the QUALITY value itself is uppercase. The class
	 * gives them no order, so any ranking of low below medium below high has to come from the code
	 * that reads them.
	 */
	public static final String QUALITY_LOW = "low";
	public static final String QUALITY = "QUALITY";
	public static final String QUALITY_MEDIUM = "medium";
	public static final String QUALITY_HIGH = "high";
	
	//course deatils intent
	public static final String COURSE_ID = "COURSE_ID";
	public static final String CIRCLE_ID = "CIRCLE_ID";
	public static final String ITEM_LIST = "ITEM_LIST";
	public static final String BOOK_TOC = "BOOK_TOC";
	public static final String ITEM = "ITEM";
	public static final String ITEM_TYPE = "ITEM_TYPE";
	public static final String ITEM_TITLE = "ITEM_TITLE";
	public static final String ITEM_DESCRIPTION = "ITEM_DESCRIPTION";
	public static final String ITEM_ID = "ITEM_ID";
	public static final String IS_DOWNLOADED = "IS_DOWNLOADED";
	public static final String IS_AUDIO = "IS_AUDIO";
	public static final String BOOK_WEB_URL = "BOOK_WEB_URL";
	public static final String COURSE_WEB_URL = "COURSE_WEB_URL";
	public static final String PATH = "PATH";
	public static final String URL = "URL";
	public static final String DOWNLOAD_URL = "DOWNLOAD_URL";
	public static final String IS_SAMPLE = "IS_SAMPLE";
	public static final String SAMPLE_SECTIONS = "SAMPLE_SECTIONS";
	public static final String CLOSE_PARENT_FLAG = "CLOSE_PARENT_FLAG";
	public static final String BOOK_DOWNLOAD_FLAG = "BOOK_DOWNLOAD_FLAG";
	public static final String IS_COURSE = "IS_COURSE";
	/**
	 * OUERY_DATA and QUERY_DATA, declared further down, hold different strings. A value stored
	 * under one is never found under the other, so both sides of an exchange must use the same
	 * constant.
	 */
	public static final String OUERY_DATA = "OUERY_DATA";
	public static final String IS_VIDEO = "IS_VIDEO";
	public static final String VIDEO_ID = "VIDEO_ID";
	public static final String IS_LINK = "IS_LINK";
	public static final String COURSE_PATH = "COURSE_PATH";
	public static final String TIME_TO_LIVE = "TIME_TO_LIVE";
	
	public static final String IS_ITEM_DOWNLOADABLE = "IS_ITEM_DOWNLOADABLE";
	public static final String IS_ITEM_DOWNLOADED = "IS_ITEM_DOWNLOADED";
	
	public static final String DOWNLOAD_ID = "DOWNLOAD_ID";
	
	public static final String HTML_DATA = "HTML_DATA";

	public static final String CHANNEL = "CHANNEL";
	
	public static final String OPEN_COURSE_ITEM = "OPEN_COURSE_ITEM";
	public static final String OPEN_COURSE_ITEM_OLD = "OPEN_COURSE_ITEM_OLD";
	public static final String FEED_TYPE = "FEED_TYPE";
	
	/**
	 * Mixing public final static with public static final changes nothing, since Java accepts
	 * modifiers in any order.
	 */
	public final static String PROGRESS = "PROGRESS";
	public final static String QUERY_DATA = "QUERY_DATA";
	/**
	 * The states from NONE through DOWNLOADED are plain strings, not an enum. The compiler
	 * therefore cannot restrict a variable to this set, and a misspelled literal elsewhere
	 * compiles but never equals any of them.
	 */
	public final static String NONE = "NONE";
	public final static String PROCESSING = "PROCESSING";
	public final static String QUEUED = "QUEUED";
	public final static String DOWNLOADING = "DOWNLOADING";
	public final static String CANCELLED = "CANCELLED";
	public final static String FAILED = "FAILED";
	public final static String COMPLETED = "COMPLETED";
	public final static String PAUSED = "PAUSED";
	public final static String REMOVED = "REMOVED";
	public final static String DELETED = "DELETED";
	public final static String ADDED = "ADDED";
	public final static String DOWNLOADED = "DOWNLOADED";
	
	public final static String DISCUSSION_TYPE = "DISCUSSION_TYPE";
	public final static String KEY = "KEY";

	public final static String BOOK_TYPE = "BOOK_TYPE";
	public final static String BOOK_TITLE = "BOOK_TITLE";
	public final static String BOOK_ENTITY_FLAG = "BOOK_ENTITY_FLAG";
	public final static String BOOK_ID_EXIST = "BOOK_ID_EXIST";
	
	public final static String IS_FROM_COURSE = "IS_FROM_COURSE";
	
	public final static String ALLOW_WATER_MARK = "ALLOW_WATER_MARK";
	public final static String ALLOW_DOWNLOAD = "ALLOW_DOWNLOAD";
	
	public final static String ENABLE_NEXT_ITEM = "ENABLE_NEXT_ITEM";
	public final static String BOOK_DESCRIPTION = "BOOK_DESCRIPTION";
	
	public final static String ASSESSMENT_TITLE = "ASSESSMENT_TITLE";
	/**
	 * The lowercase id appears in both the name and the value, so this matches only
	 * "ASSESSMENT_id" and not "ASSESSMENT_ID".
	 */
	public final static String ASSESSMENT_id = "ASSESSMENT_id";
	public final static String ASSESSMENT_INSTRUCTION = "ASSESSMENT_INSTRUCTION";
	public final static String ERROR412 = "ERROR412";
	public final static String CURRENT_ITEM_ID = "CURRENT_ITEM_ID";
	public final static String IS_COMPLETED = "IS_COMPLETED";
	
	public final static String TOTAL_TIME_SPENT = "TOTAL_TIME_SPENT";
	public final static String TOC_ITEMS = "TOC_ITEMS";
	public static final String COURSE_TOC_ITEMS = "COURSE_TOC_ITEMS";
	public static final String IS_EXPIRING = "IS_EXPIRING";
	
	public final static String OPEN_ITEM = "OPEN_ITEM";
	public final static String SHOW_RECORDING = "SHOW_RECORDING";

	public static final String ITEMS_ADDED = "ITEMS_ADDED";
	public static final String IS_FROM_BLOG = "IS_FROM_BLOG";
	public static final String OPEN_DISCUSSION = "OPEN_DISCUSSION";
	public static final String PASS = "PASS";
	
	public static final String ITEM_LEVEL = "ITEM_LEVEL";
	public static final String FROM_COURSE_TAB = "FROM_COURSE_TAB";
	public static final String VIMEO_ID = "VIMEO_ID";
	public static final String YOUTUBE_ID = "YOUTUBE_ID";
	public static final String IS_VIMEO = "IS_VIMEO";
	public static final String FROM_NOTIFICATION = "FROM_NOTIFICATION";
	public static final String VALIDITY_TYPE = "VALIDITY_TYPE";
	public static final String IS_COURSE_DOWNLOADED = "IS_COURSE_DOWNLOADED";
	public static final String IS_CERTIFICATE = "IS_CERTIFICATE";
	public static final String FROM_TAB = "FROM_TAB";
	public static final String BREAD_CRUM = "BREAD_CRUM";
	public static final String IS_OFFLINE = "IS_OFFLINE";
	public static final String IS_BUTTON_CLICKED = "IS_BUTTON_CLICKED";
	public static final String GO_TO_TAB = "GO_TO_TAB";
	
	public static final String PRE_COURSE_PERCENTAGE = "PRE_COURSE_PERCENTAGE";
	public static final String POST_COURSE_PERCENTAGE = "POST_COURSE_PERCENTAGE";
	public static final String IS_COUPON_SUCCESS = "IS_COUPON_SUCCESS";
	public static final String IS_WALLET = "IS_WALLET";
	public static final String GO_TO_PAGE = "GO_TO_PAGE";
	public static final String PUBLISH_DOWNLOAD_PROGRESS = "PUBLISH_DOWNLOAD_PROGRESS";
	/**
	 * Here the name and the value differ: IS_SOLUTION_MODE holds "SOLUTION_MODE". Code that writes
	 * the literal "IS_SOLUTION_MODE" instead of using the constant will not match it.
	 */
	public static final String IS_SOLUTION_MODE = "SOLUTION_MODE";
	public static final String IS_LIVE_TEST = "IS_LIVE_TEST";
	public static final String IS_CONTROLLED_FLOW = "IS_CONTROLLED_FLOW";
	public static final String IS_LIVE = "IS_LIVE";
	public static final String IS_SPROUT = "IS_SPROUT";
	public static final String IS_CERTIFICATE_ISSUED = "IS_CERTIFICATE_ISSUED";
	public static final String IS_STREAM_ENDED = "IS_STREAM_ENDED";
	public static final String IS_DISCUSSION = "IS_DISCUSSION";
	
	public static final String PRE_LIVE_MESSAGE = "PRE_LIVE_MESSAGE";
	public static final String POST_LIVE_MESSAGE = "POST_LIVE_MESSAGE";
	public static final String FNAME = "FNAME";

	public static final String TITLE = "TITLE";
	
	public static final String IS_LIVE_CHAT = "IS_LIVE_CHAT";
	public static final String STATUS = "STATUS";
	public static final String COURSE_PROGRESS = "COURSE_PROGRESS";
	public static final String IS_CART_READY = "IS_CART_READY";
	
	public static final String PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS = "PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS";
	public static final String VIDEO_FILES = "VIDEO_FILES";
	public static final String COURSE_TYPE = "COURSE_TYPE";
	public static final String COURSE_CREDITS = "COURSE_CREDITS";

	public static final String ITEM_VRT_LIST = "ITEM_VRT_LIST";
	
	public static final String ORG_CREDIT_LABEL ="ORG_CREDIT_LABEL";
	
	public static final String ACTION = "ACTION";
	public static final String ACTIVITY_DATA = "ACTIVITY_DATA";
	
	public static final String HAS_SUBJECTIVE_QUESTIONS = "HAS_SUBJECTIVE_QUESTIONS";
	
	public final static String ALLOW_DISCUSSION = "ALLOW_DISCUSSION";
	
	public static final String RECORDING_ID = "RECORDING_ID";
	/**
	 * The name and value differ here too. "SHOW_RECORDING2" is distinct from SHOW_RECORDING's
	 * value, so equals keeps them apart, but a startsWith("SHOW_RECORDING") test would match both.
	 */
	public static final String SHOW_RECORDING_IN_NATIVE_PLAYER = "SHOW_RECORDING2";
	//DRIP
	public static final String START_DATE = "START_DATE";
	public static final String SEEK_TO = "SEEK_TO";

	public static final String SHOW_PRODUCT_VARIANT_MESSAGE = "SHOW_PRODUCT_VARIANT_MESSAGE";
	//Audio Recording zoom
	public static final String ZOOM_MEETING_ID = "ZOOM_MEETING_ID";
	public static final String ZOOM_PASSWORD = "ZOOM_PASSWORD";

}
