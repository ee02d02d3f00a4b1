/*
 * Keeps login, organisation, download, reading and course-report state in one private
 * SharedPreferences file, behind a singleton built on the application context. Most values are
 * plain strings, comma-joined id lists or JSON text: a method reads the value, parses and changes
 * it, then writes it back through one shared Editor with a synchronous commit. Only the
 * organisation "response" object is cached in memory. updateValidityJson pushes remaining days
 * into a course report, and updateCourseAnalyticsSessionTime copies them into analytics entries.
 * Logout clears credentials and download lists, posts the sign-out in the background and opens the
 * login screen.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class allows us to manage user session.
 */
public class SessionUtility {

	/**
	 * Backing preferences file opened once in the constructor; every getter in the class reads
	 * straight from it, so values written by commit are seen immediately.
	 */
	SharedPreferences pref;

	/**
	 * Single Editor shared by every method. Puts stay pending until some method calls commit, and
	 * any commit writes all pending puts. If a method throws after its puts, those values go out
	 * with the next commit made anywhere in the class.
	 */
	SharedPreferences.Editor editor;

	/**
	 * Application context taken in getInstance; logoutUser uses it to start the login activity.
	 */
	private Context _context;

	/**
	 * Mode passed to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE.
	 */
	int PRIVATE_MODE = 0;

	// All Shared Preferences Keys

	private static final String IS_LOGIN = "Is_logged_in";

	private static final String IS_FIRST_LOGIN = "Is_first_logged_in";

	private static final String DEVICE_INTIGRITY_FLAG = "device_intigrity_flag";

	private static final String ARCHIVED_COURSE_FLAG = "archived_course_flag";

	private static final String IS_USER_GUIDE_SHOWN_ON_COURSE = "is_user_guide_shown_on_course";

	private static final String IS_USER_GUIDE_SHOWN_ON_READER = "is_user_guide_shown_on_reader";

	private static final String IS_USER_GUIDE_SHOWN_ON_STORE = "is_user_guide_shown_on_store";

	public static final String KEY_USER_ID = "user_id";

	public static final String KEY_EMAIL = "email";

	/**
	 * Holds the alias-prefixed email that updateUserEmail writes, kept apart from KEY_EMAIL, which
	 * logoutUser clears.
	 */
	private static final String KEY_EMAIL_2 = "email_2";

	public static final String KEY_PASSWORD = "password";

	public static final String KEY_UTM_SOURCE = "utm_source";

	private static final String KEY_PHONE = "phone";

	private static final String KEY_ORG_NAME = "organisation_name";

	private static final String KEY_ORG_TYPE = "organisation_type";

	private static final String KEY_ORG_ALIAS = "organisation_alias";

	private static final String KEY_ORG_JSON = "organisation_json";

	public static final String KEY_AUTH_TOCKEN = "session_auth_tocken";

	private static final String KEY_USER_JSON = "user_json";

	public static final String KEY_ORGANISATION_ID = "organisation_id";

	/**
	 * Written by createLoginSession from its pubId argument and read back by
	 * getInstituteLoginPubId.
	 */
	private static final String KEY_INSTITUTE_LOGIN_PUB_ID = "institute_login_pub_id";

	/**
	 * Stores a JSON object that maps each user id to the device id first saved for that user.
	 */
	private static final String KEY_DEVICE_ID = "user_device_id";

	/**
	 * Stores a JSON object that maps a course id to a comma-joined string of archived item ids.
	 */
	private static final String KEY_ARCHIVED_COURSES_ID_LIST = "archived_courses_id_list";

	/**
	 * Stores a JSON array of recent-book entries, each tagged with the user_id that saved it.
	 */
	private static final String KEY_RECENT_BOOKS = "recent_books";

	private static final String KEY_NOTIFICATION_TIME_STAMP = "notification_time_stamp";

	private static final String KEY_NOTIFICATION_COUNT = "notification_count";

	/**
	 * Raw JSON object whose fields are book ids; getLastReadLocationOnLine reads one field by id.
	 */
	private static final String KEY_LAST_READ_LOCATION_ONLINE = "last_read_location_online";

	/**
	 * JSON object of book id to a location string; saveLastReadLoacationOffLineJson merges into it
	 * one book at a time.
	 */
	private static final String KEY_LAST_READ_LOCATION_OFFLINE = "last_read_location_offline";

	private static final String KEY_READER_SETTINGS = "reader_settings";

	/**
	 * JSON array of {bookId, deviceId:[...]} records, replaced as a whole by
	 * saveBookDownloadCountJson and cleared on logout.
	 */
	private static final String KEY_DOWNLOADED_BOOKS_ID_COUNT = "downloaded_books_id_count";

	private static final String KEY_DOWNLOADED_COURSES_ID_COUNT = "downloaded_courses_id_count";

	private static final String KEY_ORG_PAYMENT_GATEWAY = "organisation_payment_gateway";

	/**
	 * Despite its name, this key holds the organisation's "currency" value, which
	 * getCurrencySymbol returns.
	 */
	private static final String KEY_ORG_CURRENCY_SYMBOL = "organisation_currency_code";

	/**
	 * Holds the "currencyCode" value, defaulting to "INR" wherever it is written from the
	 * organisation JSON.
	 */
	private static final String KEY_ORG_CURRENCY_CODE = "organisation_country_code";

	private static final String KEY_IS_MULTI_CURRENCY_SUPPORT = "is_multi_currency_support";

	/**
	 * JSON object keyed by course id, each value holding item_id and pending_download_id for a
	 * download still in progress.
	 */
	private static final String KEY_PENDING_ITEM_DOWNLOAD_JSON = "pending_course_download_json";

	private static final String KEY_PENDING_COURSE_DOWNLOAD_ID = "pending_course_download_id";

	private static final String KEY_FCM_PUSH_TOKEN = "fcm_push_token";

	/**
	 * Comma-joined ids of books on this device; syncDownloadBookListOnReLogin rebuilds it and
	 * logoutUser empties it.
	 */
	private static final String KEY_DOWNLOADED_BOOKS_ID_LIST = "downloaded_books_id_list";

	private static final String KEY_DOWNLOADED_COURSES_ID_LIST = "downloaded_courses_id_list";

	/**
	 * Base path used for the "sdcard" course type; getDownloadedBooksBasePath falls back to the
	 * default path when this is empty.
	 */
	private static final String KEY_SD_CARD_COURSE_BASE_PATH = "sd_card_course_path";

	/**
	 * Comma-joined video ids, edited with string append and replace rather than parsed into a
	 * list.
	 */
	private static final String KEY_DOWNLOADED_VIDEO_ID_LIST = "downloaded_video_id_list";

	private static final String KEY_DOWNLOADED_BOOKS_BASE_PATH = "downloaded_books_base_path";

	private static final String KEY_DEFAULT_DOWNLOAD_QUALITY = "default_download_quality";

	/**
	 * Preferences key for the pending-download JSON read in syncDownloadBookListOnReLogin.
	 */
	private static final String KEY_PENDING_DOWNLOAD_ID = "pending_download_id";

	/**
	 * Same text as KEY_PENDING_DOWNLOAD_ID, but used as a field name inside the per-course
	 * pending-download JSON, not as a preferences key.
	 */
	private static final String PENDING_DOWNLOAD_ID = "pending_download_id";

	private static final String KEY_IS_PENDING_DOWNLOAD = "is_pending_download";

	private static final String KEY_LIVE_CLASS_DOWNLOAD_JSON = "live_class_download_json";

	private static final String KEY_IS_NEW_DOWNLOAD_PATH = "new_download_path";

	private static final String KEY_COUNTRY_CODE = "country_code";
	/**
	 * Set true only when the chosen country code appears in multiCurrencyValues;
	 * isCountryCodeRequired also needs multi-currency support.
	 */
	private static final String KEY_IS_COUNTRY_CODE_REQUIRED = "is_default_country_code";

	/**
	 * JSON field name used by callers; the pending-download code in this class uses ITEM_ID.
	 */
	public static final String COURSE_ID = "course_id";
	/**
	 * Field name for the item id inside each pending-download entry, also checked at the top level
	 * by removePendingItemByCourseId.
	 */
	public static final String ITEM_ID = "item_id";

	private static final String APP_VERSION = "app_version";

	private static final String IS_NEWS_UPDATE = "is_news_update";

	private static final String IS_PUBLISHER_STORE = "is_publisher_store";

	private static final String IS_REFERRAL_MARKETING = "is_referral_marketing";

	private static final String IS_WALLET = "is_wallet";

	private static final String KEY_AFFILIATE_JSON = "affiliate_json";

	/**
	 * Stores epoch milliseconds as a decimal string; saveLastOpenedTime only lets it move forward.
	 */
	private static final String KEY_LAST_OPENED = "last_opened_date";

	/**
	 * Despite the name, startCourseAnalyticsSession stores a JSON object here keyed by course id
	 * and day, and resets any stored array.
	 */
	private static final String KEY_COURSE_ANALYTICS_JSON_ARRAY = "course_analytics_json_array";

	private static final String KEY_LAST_SYNCED = "last_synced_date";

	/**
	 * JSON object mapping course id to an integer of remaining time, changed only through
	 * updateValidityJson and the remove/clear methods.
	 */
	private static final String KEY_COURSE_VALIDITY_JSON = "course_validity_json";

	/**
	 * JSON array of {course_id, report} wrappers, one per course, maintained by
	 * saveCourseReportJsonArray.
	 */
	private static final String KEY_COURSE_REPORT_JSON_ARRAY = "course_report_json_array";

	/**
	 * JSON object mapping an object id to a metadata string.
	 */
	private static final String KEY_DOWNLOAD_META_DATA_LIST = "download_meta_data_list";

	/**
	 * JSON array of reading-session entries; an entry whose time is "0" is still open.
	 */
	private static final String KEY_READ_ANALYTICS_JSON_ARRAY = "read_analytics_json_array";

	/**
	 * Name of the one preferences file that holds every key in this class.
	 */
	private static final String PREF_NAME = "ziaias";

	/**
	 * Lazily created singleton instance.
	 */
	private static SessionUtility sSharedPrefs;

	/**
	 * Cached "response" object of the stored organisation JSON, set by saveOrganization or parsed
	 * on first use by the organisation getters and reused after that.
	 */
	private JSONObject orgResponseJson;

	/**
	 * Returns the shared instance and creates it on the first call; later calls ignore their
	 * context argument.
	 */
	public static SessionUtility getInstance(Context context) {
		if (sSharedPrefs == null) {
			// The application context is stored, not the caller's, so the singleton does not keep
			// an activity alive.
			sSharedPrefs = new SessionUtility(context.getApplicationContext());
		}
		return sSharedPrefs;
	}

	// Constructor
	private SessionUtility(Context context) {
		// Opens the preferences file and creates the shared editor once; every method after this
		// writes through that editor.
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
	}

	/**
	 * Returns true and stores the current time when nothing is stored yet or the clock is later
	 * than the stored value. If the clock reads earlier, the stored time is kept and the result is
	 * false.
	 */
	public boolean saveLastOpenedTime() {
		String currentValue = pref.getString(KEY_LAST_OPENED, "");
		long currentTime = System.currentTimeMillis();
		if (currentValue.isEmpty()) {
			editor.putString(KEY_LAST_OPENED, currentTime + "");
			// Editor.commit() writes its data to persistent storage
			// immediately, Editor.apply() will handle it in the background.
			editor.commit();
			return true;
		} else {
			// The stored string must be a decimal long, as written above; the update is skipped
			// unless time moved forward.
			if (currentTime > Long.parseLong(currentValue)) {
				editor.putString(KEY_LAST_OPENED, currentTime + "");
				// Editor.commit() writes its data to persistent storage
				// immediately, Editor.apply() will handle it in the background.
				editor.commit();
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds or replaces one entry in the metadata JSON object; an empty stored value starts a new
	 * object, and a JSON error leaves the stored value unchanged.
	 */
	public void saveDownloadMetaData(String objectId, String data) {
		String currentValue = pref.getString(KEY_DOWNLOAD_META_DATA_LIST, "");
		JSONObject dataJson = null;
		try {
			if (currentValue.isEmpty()) {
				dataJson = new JSONObject();
			} else {
				dataJson = new JSONObject(currentValue);
			}
			dataJson.put(objectId, data);
			editor.putString(KEY_DOWNLOAD_META_DATA_LIST, dataJson.toString());
			// Editor.commit() writes its data to persistent storage
			// immediately,
			// Editor.apply() will handle it in the background.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the stored object and returns the string for objectId; a missing key or an empty
	 * stored value throws JSONException, which is caught, giving "".
	 */
	public String getDownLoadMetaDataByItemId(String objectId) {
		String currentValue = pref.getString(KEY_DOWNLOAD_META_DATA_LIST, "");
		JSONObject dataJson = null;
		try {
			dataJson = new JSONObject(currentValue);
			String data = dataJson.getString(objectId);
			dataJson.remove(objectId);
			return data;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Drops objectId from the stored metadata object and commits; an empty or unparsable stored
	 * value is caught and nothing is written.
	 */
	public void removeDownloadMetaData(String objectId) {
		String currentValue = pref.getString(KEY_DOWNLOAD_META_DATA_LIST, "");
		JSONObject dataJson = null;
		try {
			dataJson = new JSONObject(currentValue);
			dataJson.remove(objectId);
			editor.putString(KEY_DOWNLOAD_META_DATA_LIST, dataJson.toString());
			// Editor.commit() writes its data to persistent storage
			// immediately,
			// Editor.apply() will handle it in the background.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same forward-only rule as saveLastOpenedTime, applied to the course sync timestamp, with no
	 * result returned.
	 */
	public void saveCourseSyncTime() {
		String currentValue = pref.getString(KEY_LAST_SYNCED, "");
		long currentTime = System.currentTimeMillis();
		if (currentValue.isEmpty()) {
			editor.putString(KEY_LAST_SYNCED, currentTime + "");
			// Editor.commit() writes its data to persistent storage
			// immediately,
			// Editor.apply() will handle it in the background.
			editor.commit();
		} else {
			if (currentTime > Long.parseLong(currentValue)) {
				editor.putString(KEY_LAST_SYNCED, currentTime + "");
				// Editor.commit() writes its data to persistent storage
				// immediately,
				// Editor.apply() will handle it in the background.
				editor.commit();
			}
		}
	}

	/**
	 * Returns epoch milliseconds as text, or "" if no sync time has been saved yet.
	 */
	public String getCourseSyncTime() {
		return pref.getString(KEY_LAST_SYNCED, "");
	}

	/*
	 * Method to fetch recent books as Json Array
	 */

	public String getRecentBooks() throws JSONException {
		// Returns the stored recent-books JSON text, but when a user id is known and the first
		// entry's user_id does not match it, the key is emptied and "" is returned. An empty
		// stored array under a known user also ends up emptied. With no user id the text is
		// returned as is.
		String recentBooks = pref.getString(KEY_RECENT_BOOKS, "");
		if (recentBooks.length() > 0) {
			// .... check if Json is belong to same user
			JSONArray recentBooksJsonArray = new JSONArray(recentBooks);
			String userId = ApplicationLevel.getInstance().getUserId_2();
			if (userId != null && userId.length() > 0) {
				// Only the first entry's owner is checked, since saveRecentBooks tags each entry
				// it writes with the current user.
				if (recentBooksJsonArray.length() > 0 && recentBooksJsonArray.getJSONObject(0).getString("user_id").equals(userId)) {
					return recentBooks;
				}
				// Clearing here means the next saveRecentBooks call starts a new array for the
				// current user.
				editor.putString(KEY_RECENT_BOOKS, "");
				editor.commit();
				return "";
			} else {
				return recentBooks;
			}
		}
		return recentBooks;
	}

	/**
	 * Adds two score fields named from appendStr, for example appendStr "pre" gives preCourseScore
	 * and preCoursePercent. Nothing is saved when the course has no stored report.
	 */
	public void savePrePostCourseScore(String courseId, String appendStr, double totalScore, double coursePercent) {
		try {
			JSONObject courseReportJsonObj = getCourseReportJsonObjByCourseId(courseId);
			if (courseReportJsonObj == null) {
				return;
			}
			courseReportJsonObj.put(appendStr + "CourseScore", totalScore);
			courseReportJsonObj.put(appendStr + "CoursePercent", coursePercent);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("course_id", courseId);
			jsonObject.put("report", courseReportJsonObj);
			saveCourseReportJsonArray(courseId, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the latest validity value into the course report as timeRemaining; called by
	 * updateValidityJson only when the validity value changed.
	 */
	private void updateTimeRemainingInCourseReport(String courseId, int timeRemaining) {
		try {
			JSONObject courseReportJsonObj = getCourseReportJsonObjByCourseId(courseId);
			if (courseReportJsonObj == null) {
				return;
			}
			courseReportJsonObj.put("timeRemaining", timeRemaining);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("course_id", courseId);
			jsonObject.put("report", courseReportJsonObj);
			saveCourseReportJsonArray(courseId, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds timeSpent to the item's and the course's totalTime. courseItems may be missing, a
	 * JSONArray of items with an "id" field, or an object keyed by item id, and each shape is
	 * updated in place. Example: item at 40 and course at 100 with timeSpent 10 become 50 and 110.
	 */
	public void updateCourseProgress(String courseId, String itemId, long timeSpent) {
		try {
			JSONObject courseReportJsonObj = getCourseReportJsonObjByCourseId(courseId);
			if (courseReportJsonObj == null) {
				return;
			}
			// With no courseItems yet, the object-keyed shape is created with this one item.
			if (!courseReportJsonObj.has("courseItems")) {
				JSONObject itemObject = new JSONObject();
				JSONObject activityInfoObject = new JSONObject();
				// A newly seen item starts at 15 and marked completed rather than at timeSpent;
				// only the course-level total below gets timeSpent on this call.
				activityInfoObject.put("totalTime", 15);
				activityInfoObject.put("completed", true);
				activityInfoObject.put("seekTime", 0);
				itemObject.put(itemId, activityInfoObject);
				courseReportJsonObj.put("courseItems", itemObject);
			} else if (courseReportJsonObj.get("courseItems") instanceof JSONArray) {
				boolean isItemPresent = false;
				// Array shape: linear search by "id"; every element must have an id, or getString
				// throws and the catch drops the whole update.
				JSONArray courseItemsArray = courseReportJsonObj.getJSONArray("courseItems");
				for (int i = 0; i < courseItemsArray.length(); i++) {
					if (courseItemsArray.getJSONObject(i).getString("id").equals(itemId)) {
						long totalTime = courseItemsArray.getJSONObject(i).getLong("totalTime") + timeSpent;
						courseItemsArray.getJSONObject(i).put("totalTime", totalTime);
						isItemPresent = true;
						break;
					}
				}
				if (isItemPresent) {
					courseReportJsonObj.put("courseItems", courseItemsArray);
				} else {
					// Item not found in the array, so a new element carrying its own id is
					// appended.
					JSONObject activityInfoObject = new JSONObject();
					activityInfoObject.put("totalTime", 15);
					activityInfoObject.put("completed", true);
					activityInfoObject.put("seekTime", 0);
					activityInfoObject.put("id", itemId);
					courseItemsArray.put(activityInfoObject);
					courseReportJsonObj.put("courseItems", courseItemsArray);
				}
			} else {
				// Object shape: the item id is the key, so no id field is stored inside the item.
				JSONObject courseItemJsonObj = courseReportJsonObj.getJSONObject("courseItems");
				if (courseItemJsonObj.has(itemId)) {
					long totalTime = courseItemJsonObj.getJSONObject(itemId).getLong("totalTime") + timeSpent;
					courseItemJsonObj.getJSONObject(itemId).put("totalTime", totalTime);
				} else {
					JSONObject activityInfoObject = new JSONObject();
					activityInfoObject.put("totalTime", 15);
					activityInfoObject.put("completed", true);
					activityInfoObject.put("seekTime", 0);
					courseItemJsonObj.put(itemId, activityInfoObject);
				}
				courseReportJsonObj.put("courseItems", courseItemJsonObj);
			}
			// adding total time at course level
			long totalTime = courseReportJsonObj.optLong("totalTime", 0) + timeSpent;
			// optLong treats a missing course total as 0, so the first call sets it to timeSpent.
			courseReportJsonObj.put("totalTime", totalTime);

			// The report is wrapped again as {course_id, report} because saveCourseReportJsonArray
			// replaces the whole array element.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("course_id", courseId);
			jsonObject.put("report", courseReportJsonObj);
			saveCourseReportJsonArray(courseId, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the parsed response JSON as activityData on one course item. The report must already
	 * have courseItems, and in the object shape the item key must exist; otherwise a JSONException
	 * is caught and nothing is saved.
	 */
	public void saveCourseActivityData(String courseId, String itemId, String response) {
		try {
			JSONObject courseReportJsonObj = getCourseReportJsonObjByCourseId(courseId);
			if (courseReportJsonObj == null) {
				return;
			}
			// get throws when courseItems is absent, so this method does not create items the way
			// updateCourseProgress does.
			if (courseReportJsonObj.get("courseItems") instanceof JSONArray) {
				JSONArray courseItemsArray = courseReportJsonObj.getJSONArray("courseItems");
				for (int i = 0; i < courseItemsArray.length(); i++) {
					if (courseItemsArray.getJSONObject(i).getString("id").equals(itemId)) {
						courseItemsArray.getJSONObject(i).put("activityData", new JSONObject(response));
						break;
					}
				}
				courseReportJsonObj.put("courseItems", courseItemsArray);
			} else {
				// getJSONObject(itemId) throws for an unknown item, and the catch skips the save.
				JSONObject courseItemJsonObj = courseReportJsonObj.getJSONObject("courseItems");
				courseItemJsonObj.getJSONObject(itemId).put("activityData", new JSONObject(response));
				courseReportJsonObj.put("courseItems", courseItemJsonObj);
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("course_id", courseId);
			jsonObject.put("report", courseReportJsonObj);
			saveCourseReportJsonArray(courseId, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records a video playback position on one course item, using the same two courseItems shapes
	 * and the same rule that the item must already exist.
	 */
	public void updateCourseVideoSeekTime(String courseId, String itemId, long seekTime) {
		try {
			JSONObject courseReportJsonObj = getCourseReportJsonObjByCourseId(courseId);
			if (courseReportJsonObj == null) {
				return;
			}
			if (courseReportJsonObj.get("courseItems") instanceof JSONArray) {
				JSONArray courseItemsArray = courseReportJsonObj.getJSONArray("courseItems");
				for (int i = 0; i < courseItemsArray.length(); i++) {
					if (courseItemsArray.getJSONObject(i).getString("id").equals(itemId)) {
						courseItemsArray.getJSONObject(i).put("seekTime", seekTime);
						break;
					}
				}
				courseReportJsonObj.put("courseItems", courseItemsArray);
			} else {
				JSONObject courseItemJsonObj = courseReportJsonObj.getJSONObject("courseItems");
				courseItemJsonObj.getJSONObject(itemId).put("seekTime", seekTime);
				courseReportJsonObj.put("courseItems", courseItemJsonObj);
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("course_id", courseId);
			jsonObject.put("report", courseReportJsonObj);
			saveCourseReportJsonArray(courseId, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks an item completed, enables the next one in array order, and recomputes progress as
	 * completed items times 100 over the item count, using integer division.
	 */
	public void enableCourseItem(String courseId, String itemId) {
		try {
			JSONObject courseReportJsonObj = getCourseReportJsonObjByCourseId(courseId);
			if (courseReportJsonObj == null) {
				return;
			}
			// Only the array shape has an order, so only this branch enables a next item and
			// updates progress.
			if (courseReportJsonObj.get("courseItems") instanceof JSONArray) {
				JSONArray courseItemsArray = courseReportJsonObj.getJSONArray("courseItems");
				int completedCount = 0;
				for (int i = 0; i < courseItemsArray.length(); i++) {
					if (courseItemsArray.getJSONObject(i).getString("id").equals(itemId)) {
						courseItemsArray.getJSONObject(i).put("completed", true);
						// The last item has no successor, so the bounds check skips enabling and
						// only marks it completed.
						if ((i + 1) < courseItemsArray.length()) {
							courseItemsArray.getJSONObject(i + 1).put("enabled", true);
						}
					}
					// Counting runs over every element after the possible update above, so the
					// item just completed is included; each element needs a completed flag or
					// getBoolean throws and nothing is saved.
					if (courseItemsArray.getJSONObject(i).getBoolean("completed")) {
						completedCount++;
					}
				}
				courseReportJsonObj.put("courseItems", courseItemsArray);
				// Example: 3 of 4 items completed gives 75; 1 of 3 gives 33 because the division
				// drops the remainder.
				courseReportJsonObj.put("progress", (completedCount * 100) / courseItemsArray.length());
			} else {
				JSONObject courseItemJsonObj = courseReportJsonObj.getJSONObject("courseItems");
				courseItemJsonObj.getJSONObject(itemId).put("completed", true);
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("course_id", courseId);
			jsonObject.put("report", courseReportJsonObj);
			saveCourseReportJsonArray(courseId, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends the id to the comma-joined list without checking whether it is already present.
	 */
	public void addDownloadedVideoIdList(String videoId) {
		String currentValue = pref.getString(KEY_DOWNLOADED_VIDEO_ID_LIST, "");
		if (!currentValue.isEmpty()) {
			currentValue = currentValue + "," + videoId;
		} else {
			currentValue = videoId;
		}
		editor.putString(KEY_DOWNLOADED_VIDEO_ID_LIST, currentValue);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Removes an id by text replacement on the comma-joined list. Example: removing "b" from
	 * "a,b,c" strips ",b" and leaves "a,c". Removing "a" finds no ",a", blanks "a" to get ",b,c",
	 * and the leading comma is then dropped.
	 */
	public void removeVideoFromDownloadedVideoIdList(String videoId) {
		String currentValue = pref.getString(KEY_DOWNLOADED_VIDEO_ID_LIST, "");
		if (currentValue.contains("," + videoId)) {
			currentValue = currentValue.replace("," + videoId, "");
		} else {
			// Used when the id has no comma before it, which is the case when it is first in the
			// list.
			currentValue = currentValue.replace(videoId, "");
		}
		// removing first comma if present
		if (currentValue.length() > 0 && currentValue.charAt(0) == ',') {
			currentValue = currentValue.substring(1);
		}
		editor.putString(KEY_DOWNLOADED_VIDEO_ID_LIST, currentValue);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Tests whether the id's text occurs anywhere in the stored comma-joined string.
	 */
	public boolean checkVideoInDownloadedVideoIdList(String videoId) {
		String currentValue = pref.getString(KEY_DOWNLOADED_VIDEO_ID_LIST, "");
		return currentValue.contains(videoId);
	}

	public String getReadAnalyticsJson() {
		return pref.getString(KEY_READ_ANALYTICS_JSON_ARRAY, "");
	}

	public void clearReadAnalyticsData() {
		editor.putString(KEY_READ_ANALYTICS_JSON_ARRAY, "");
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Closes the first open entry for existId, one whose time is still "0", by storing the elapsed
	 * whole seconds since its date. If no entry matches, the array is written back unchanged.
	 */
	public void stopReadAnalyticsSession(String existId, String bookTitle) {
		GalridexLogger.info("stopReadAnalyticsSession", "stopReadAnalyticsSession");
		JSONArray readAnalyticJsonArray;
		try {
			String currentValue = pref.getString(KEY_READ_ANALYTICS_JSON_ARRAY, "");
			if (currentValue.length() > 0) {
				readAnalyticJsonArray = new JSONArray(currentValue);
				for (int i = 0; i < readAnalyticJsonArray.length(); i++) {
					JSONObject jsonObject = readAnalyticJsonArray.getJSONObject(i);
					// Both conditions matter: an already closed entry for the same book is
					// skipped, so a second stop does not overwrite its duration.
					if (jsonObject.getString("existId").equals(existId) && jsonObject.getString("time").equals("0")) {
						long currentTime = System.currentTimeMillis();
						long entryTime = Long.parseLong(jsonObject.getString("date"));
						// Example: a session started 90,500 ms ago gives 90 seconds; the division
						// drops the remainder.
						long timeInSec = (currentTime - entryTime) / 1000;
						// Under one second, or with a clock behind the start, the method returns
						// without committing, so the entry stays open.
						if (timeInSec <= 0) {
							return;
						}
						// time is stored as a string to match the "0" open marker written by
						// startReadAnalyticsSession.
						jsonObject.put("time", timeInSec + "");
						jsonObject.put("bookTitle", bookTitle);
						readAnalyticJsonArray.put(i, jsonObject);
						break;
					}
				}
				editor.putString(KEY_READ_ANALYTICS_JSON_ARRAY, readAnalyticJsonArray.toString());
				// Editor.commit() writes its data to persistent storage
				// immediately,
				// Editor.apply() will handle it in the background.
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends a new open entry (time "0") for the book; entries are never merged, so two starts
	 * without a stop leave two open entries.
	 */
	public void startReadAnalyticsSession(String existId, String bookTitle) {
		GalridexLogger.info("startReadAnalyticsSession", bookTitle + "<< startReadAnalyticsSession >>" + existId);
		JSONArray readAnalyticJsonArray;
		try {
			// preparing json object
			JSONObject readAnalyticsJsonObject = new JSONObject();
			long currentTime = System.currentTimeMillis();
			readAnalyticsJsonObject.put("date", currentTime);
			readAnalyticsJsonObject.put("existId", existId);
			readAnalyticsJsonObject.put("bookTitle", bookTitle);
			readAnalyticsJsonObject.put("time", "0");
			String currentValue = pref.getString(KEY_READ_ANALYTICS_JSON_ARRAY, "");
			if (currentValue.length() > 0) {
				readAnalyticJsonArray = new JSONArray(currentValue);
				readAnalyticJsonArray.put(readAnalyticsJsonObject);
			} else {
				readAnalyticJsonArray = new JSONArray();
				readAnalyticJsonArray.put(readAnalyticsJsonObject);
			}
			editor.putString(KEY_READ_ANALYTICS_JSON_ARRAY, readAnalyticJsonArray.toString());
			// Editor.commit() writes its data to persistent storage
			// immediately,
			// Editor.apply() will handle it in the background.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates at most one analytics entry per course per day, keyed by course id, a dash and the
	 * day in dd-MM-yyyy form. The entry starts with time 0; later calls on the same day return
	 * without writing.
	 */
	public void startCourseAnalyticsSession(String courseId, String courseTitle, boolean isOverSDCard) {
		// Create here analytics session for course
		String currentDate = Utility.getDateFromTimeInMillies(System.currentTimeMillis(), "dd-MM-yyyy");
		String key = courseId + "-" + currentDate;
		JSONObject jsonObject;
		try {
			String currentValue = pref.getString(KEY_COURSE_ANALYTICS_JSON_ARRAY, "");
			// Stored data in array form is discarded and replaced by a new object holding only
			// today's entry.
			if (!currentValue.isEmpty() && currentValue.startsWith("[")) {
				// clear data saved as json array
				jsonObject = new JSONObject();
			} else {
				if (currentValue.isEmpty()) {
					jsonObject = new JSONObject();
				} else {
					jsonObject = new JSONObject(currentValue);
				}
				// An entry for this course today already exists, so its accumulated time is kept.
				if (jsonObject.has(key)) {
					return;
				}
			}
			// preparing json object
			final JSONObject courseAnalyticsJsonObject = new JSONObject();
			long currentTime = System.currentTimeMillis();
			courseAnalyticsJsonObject.put("date", currentTime);
			courseAnalyticsJsonObject.put("courseId", courseId);
			courseAnalyticsJsonObject.put("courseTitle", courseTitle);
			courseAnalyticsJsonObject.put("time", 0);
			courseAnalyticsJsonObject.put("isOffline", isOverSDCard);
			jsonObject.put(key, courseAnalyticsJsonObject);
			editor.putString(KEY_COURSE_ANALYTICS_JSON_ARRAY, jsonObject.toString());
			// Editor.commit() writes its data to persistent storage
			// immediately,
			// Editor.apply() will handle it in the background.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the currentTime argument, used here as a duration, to today's entry for the course. It
	 * also copies the course's remaining validity into the entry as a string when one exists.
	 * Nothing is written if today's entry is missing.
	 */
	public void updateCourseAnalyticsSessionTime(String courseId, long currentTime) {
		// Update time of today's analytics session for course
		String currentDate = Utility.getDateFromTimeInMillies(System.currentTimeMillis(), "dd-MM-yyyy");
		String key = courseId + "-" + currentDate;
		JSONObject jsonObject;
		try {
			String currentValue = pref.getString(KEY_COURSE_ANALYTICS_JSON_ARRAY, "");
			// An empty stored value throws JSONException here, which is caught, so no entry is
			// created by this method.
			jsonObject = new JSONObject(currentValue);
			if (!jsonObject.has(key)) {
				return;
			} else {
				// prepare remaining days object
				JSONObject analObject = jsonObject.getJSONObject(key);
				// Extra guard that the entry under this key belongs to the same course id.
				if (!analObject.getString("courseId").equals(courseId)) {
					return;
				}
				Integer timeRemaining = getTimeRemaining(courseId);
				if (timeRemaining != null) {
					analObject.put("timeRemaining", timeRemaining + "");
				}
				// Example: stored time 120 plus an argument of 30 gives 150.
				currentTime = analObject.getLong("time") + currentTime;
				analObject.put("time", currentTime);
				jsonObject.put(key, analObject);
			}
			editor.putString(KEY_COURSE_ANALYTICS_JSON_ARRAY, jsonObject.toString());
			// Editor.commit() writes its data to persistent storage
			// immediately,
			// Editor.apply() will handle it in the background.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getCourseAnalyticsJson() {
		return pref.getString(KEY_COURSE_ANALYTICS_JSON_ARRAY, "");
	}

	public void clearCourseAnalyticsData() {
		editor.putString(KEY_COURSE_ANALYTICS_JSON_ARRAY, "");
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Empties the whole validity map for every course.
	 */
	public void clearCourseValidityJson() {
		editor.putString(KEY_COURSE_VALIDITY_JSON, "");
		// Editor.commit() writes its data to persistent storage
		// immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Removes one course's validity value; with nothing stored it returns without writing.
	 */
	public void removeCourseFromValidityJson(String courseId) {
		String currentValue = pref.getString(KEY_COURSE_VALIDITY_JSON, "");
		JSONObject jsonObject;
		try {
			if (currentValue.length() > 0) {
				jsonObject = new JSONObject(currentValue);
				if (jsonObject.has(courseId)) {
					jsonObject.remove(courseId);
				}
				editor.putString(KEY_COURSE_VALIDITY_JSON, jsonObject.toString());
				// Editor.commit() writes its data to persistent storage
				// immediately,
				// Editor.apply() will handle it in the background.
				editor.commit();
			} else {
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored validity integer for the course, or null when nothing is stored, the
	 * course is absent, or the JSON cannot be parsed.
	 */
	public Integer getTimeRemaining(String courseId) {
		String currentValue = pref.getString(KEY_COURSE_VALIDITY_JSON, "");
		JSONObject jsonObject;
		try {
			if (currentValue.length() > 0) {
				jsonObject = new JSONObject(currentValue);
				if (jsonObject.has(courseId)) {
					// optInt converts a non-numeric value to 0 rather than throwing.
					return jsonObject.optInt(courseId);
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * returns true if json has been updated. Update will be done only if new
	 * value is not greater than saved one, or on refresh
	 */
	public boolean updateValidityJson(String courseId, int newValue, boolean isRefresh) {
		// Applies the rule from the comment above. Example: saved 30, new 29 updates and returns
		// true; saved 30, new 31 without refresh leaves 30 and returns false. The JSON is
		// committed in both cases.
		String currentValue = pref.getString(KEY_COURSE_VALIDITY_JSON, "");
		JSONObject jsonObject;
		boolean dataHasBeenupdated = false;
		try {
			if (currentValue.length() > 0) {
				jsonObject = new JSONObject(currentValue);
				if (jsonObject.has(courseId)) {
					int savedValue = jsonObject.getInt(courseId);
					// getInt throws if the saved value is not numeric; the catch then returns
					// false without committing.
					if (isRefresh || newValue <= savedValue) {
						jsonObject.put(courseId, newValue);
						dataHasBeenupdated = true;
					}
				} else {
					jsonObject.put(courseId, newValue);
					dataHasBeenupdated = true;
				}
			} else {
				jsonObject = new JSONObject();
				jsonObject.put(courseId, newValue);
				dataHasBeenupdated = true;
			}
			// Committed before the course report is touched, because
			// updateTimeRemainingInCourseReport commits separately.
			editor.putString(KEY_COURSE_VALIDITY_JSON, jsonObject.toString());
			// Editor.commit() writes its data to persistent storage
			// immediately,
			// Editor.apply() will handle it in the background.
			editor.commit();
			if (dataHasBeenupdated) {
				// Also time remaining object in course report Json
				updateTimeRemainingInCourseReport(courseId, newValue);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataHasBeenupdated;
	}

	/**
	 * Upserts the {course_id, report} wrapper: replaces the first element with the same course_id,
	 * or appends when none matches or nothing is stored. A JSON error leaves the stored array
	 * unchanged.
	 */
	public void saveCourseReportJsonArray(String courseId, JSONObject jsonObject) {
		try {
			String currentValue = pref.getString(KEY_COURSE_REPORT_JSON_ARRAY, "");
			JSONArray courseReportJsonArr;
			if (currentValue.length() > 0) {
				boolean isPresent = false;
				courseReportJsonArr = new JSONArray(currentValue);
				// Every stored element must have a course_id string, or getString throws and the
				// save is dropped by the catch.
				for (byte i = 0; i < courseReportJsonArr.length(); i++) {
					if (courseReportJsonArr.getJSONObject(i).getString("course_id").equals(courseId)) {
						courseReportJsonArr.put(i, jsonObject);
						isPresent = true;
						break;
					}
				}
				if (!isPresent) {
					// First report for this course, so it goes to the end of the array.
					courseReportJsonArr.put(jsonObject);
				}
			} else {
				courseReportJsonArr = new JSONArray();
				courseReportJsonArr.put(jsonObject);
			}
			editor.putString(KEY_COURSE_REPORT_JSON_ARRAY, courseReportJsonArr.toString());
			// Editor.commit() writes its data to persistent storage
			// immediately,
			// Editor.apply() will handle it in the background.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the first wrapper whose course_id matches; when nothing matches, nothing is
	 * committed.
	 */
	public void deleteCourseReport(String courseId) {
		String currentValue = pref.getString(KEY_COURSE_REPORT_JSON_ARRAY, "");
		if (currentValue.isEmpty()) {
			return;
		}
		int removeIndex = -1;
		JSONArray courseReportJsonArr;
		try {
			courseReportJsonArr = new JSONArray(currentValue);
			if (courseReportJsonArr.length() > 0) {
				for (byte i = 0; i < courseReportJsonArr.length(); i++) {
					if (courseReportJsonArr.getJSONObject(i).getString("course_id").equals(courseId)) {
						removeIndex = i;
						break;
					}
				}
			}
			if (removeIndex >= 0) {
				courseReportJsonArr.remove(removeIndex);
				editor.putString(KEY_COURSE_REPORT_JSON_ARRAY, courseReportJsonArr.toString());
				// Editor.commit() writes its data to persistent storage
				// immediately,
				// Editor.apply() will handle it in the background.
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the "report" object of the matching wrapper, or null when nothing is stored, no
	 * course matches or parsing fails. The object is freshly parsed, so changes persist only after
	 * saveCourseReportJsonArray.
	 */
	public JSONObject getCourseReportJsonObjByCourseId(String courseId) {
		final String currentValue = pref.getString(KEY_COURSE_REPORT_JSON_ARRAY, "");
		if (currentValue.isEmpty()) {
			return null;
		}
		JSONArray courseReportJsonArr;
		try {
			courseReportJsonArr = new JSONArray(currentValue);
			if (courseReportJsonArr.length() > 0) {
				for (byte i = 0; i < courseReportJsonArr.length(); i++) {
					if (courseReportJsonArr.getJSONObject(i).getString("course_id").equals(courseId)) {
						// getJSONObject throws for a wrapper with no report; the catch then
						// returns null, which callers treat as no report.
						return courseReportJsonArr.getJSONObject(i).getJSONObject("report");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Adds or moves a book to the recent list with the current user id and timestamp. Earlier
	 * entries for the same book id are dropped, then the array goes through
	 * Utility.sortJsonArrayOnCreatedDate. getRecentBooks runs first, so another user's list is
	 * discarded.
	 */
	public void saveRecentBooks(JSONObject bookJson, String bookId, long timeStamp) throws JSONException {
		final String currentValue = getRecentBooks();
		boolean isPresent = false;
		JSONObject currentBookJson = new JSONObject();
		JSONArray recentJsonArray;
		if (currentValue.length() > 0) {
			JSONArray savedJsonArray = new JSONArray(currentValue);
			recentJsonArray = new JSONArray();
			// Copies every entry except those for bookId; isPresent records whether the book was
			// already listed.
			for (byte i = 0; i < savedJsonArray.length(); i++) {
				if (savedJsonArray.getJSONObject(i).getString("book_id").equals(bookId)) {
					isPresent = true;
				} else {
					recentJsonArray.put(savedJsonArray.getJSONObject(i));
				}
			}
			currentBookJson.put("user_id", ApplicationLevel.getInstance().getUserId_2());
			currentBookJson.put("book_id", bookId);
			currentBookJson.put("book_json", bookJson);
			currentBookJson.put("time_stamp", timeStamp);

			// When the book was not listed, the filtered copy equals the saved array, so the saved
			// array is used directly.
			if (!isPresent) {
				recentJsonArray = savedJsonArray;
			}
			recentJsonArray.put(currentBookJson);
			// Only the non-empty branch is sorted; a single new entry needs no sorting.
			recentJsonArray = Utility.sortJsonArrayOnCreatedDate(recentJsonArray);
		} else {
			recentJsonArray = new JSONArray();
			currentBookJson.put("user_id", ApplicationLevel.getInstance().getUserId_2());
			currentBookJson.put("book_id", bookId);
			currentBookJson.put("book_json", bookJson);
			currentBookJson.put("time_stamp", timeStamp);
			recentJsonArray.put(currentBookJson);
		}
		editor.putString(KEY_RECENT_BOOKS, recentJsonArray.toString());
		// Editor.commit() writes its data to persistent storage
		// immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Marks that app has been opened.
	 * */
	public void createAppSession() {
		// The flag only ever becomes true here; isFirstTime reads it back.
		editor.putBoolean(IS_FIRST_LOGIN, true);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Sets the device integrity flag.
	 * */
	public void setDeviceIntigrityFlag() {
		// There is no setter for false, so once set the flag stays true in this file.
		editor.putBoolean(DEVICE_INTIGRITY_FLAG, true);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Returns the device integrity flag.
	 * */
	public boolean getDeviceIntigrityFlag() {
		return pref.getBoolean(DEVICE_INTIGRITY_FLAG, false);
	}

	/**
	 * Marks that app Store User guide has been shown.
	 * */
	public void updateUserGuideFlagForStore(boolean flag) {
		editor.putBoolean(IS_USER_GUIDE_SHOWN_ON_STORE, flag);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Marks that app Reader User guide has been shown.
	 * */
	public void updateUserGuideFlagForReader(boolean flag) {
		editor.putBoolean(IS_USER_GUIDE_SHOWN_ON_READER, flag);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Marks that app Course User guide has been shown.
	 * */
	public void updateUserGuideFlagForCoursePlayer(boolean flag) {
		editor.putBoolean(IS_USER_GUIDE_SHOWN_ON_COURSE, flag);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Merge string values of user data json into saved user json
	 * */
	public void saveUserDataInPrefs(String user) throws JSONException {
		// Merges the new user JSON into the stored one, copying only string-valued fields;
		// numbers, booleans and nested objects in the new JSON are ignored. An empty stored user
		// throws JSONException to the caller.
		JSONObject prevUserJson = new JSONObject(getUser());
		JSONObject currentUserJson = new JSONObject(user);
		Iterator<String> keys = currentUserJson.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Example: {"name":"A","age":5} updates name only; age keeps its stored value or stays
			// absent.
			if (currentUserJson.get(key) instanceof String) {
				prevUserJson.put(key, currentUserJson.get(key));
			}
		}
		saveUserInPrefs(prevUserJson.toString());
	}

	/**
	 * Save user data json in preferences
	 * */
	public void saveUserInPrefs(String user) {
		editor.putString(KEY_USER_JSON, user);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Save email with alias in sharedPreference.
	 * */
	public void saveEmailId2(String emailId) {
		editor.putString(KEY_EMAIL_2, emailId);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	public String getEmailId2() {
		return pref.getString(KEY_EMAIL_2, "");
	}

	/**
	 * Save deviceId in JSON and use it later
	 * */
	public void saveDeviceIdInPrefs(String deviceId) throws JSONException {
		// Stores the device id for the current user once; later calls for the same user do
		// nothing, and with no user id nothing is saved.
		JSONObject deviceIdJson;
		String userId = ApplicationLevel.getInstance().getUserId_2();
		if (userId == null || userId.equals(""))
			return;
		final String currentValue = pref.getString(KEY_DEVICE_ID, "");
		if (currentValue.length() > 0) {
			deviceIdJson = new JSONObject(currentValue);
			// The first saved device id wins; a new value is never written over an existing one.
			if (deviceIdJson.has(userId)) {
				return;
			}
			deviceIdJson.put(userId, deviceId);
		} else {
			deviceIdJson = new JSONObject();
			deviceIdJson.put(userId, deviceId);
		}
		editor.putString(KEY_DEVICE_ID, deviceIdJson.toString());
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Looks up the current user's entry in the per-user map; returns "" when nothing is stored or
	 * the user has no entry.
	 */
	public String getDeviceIdFromPrefs() throws JSONException {
		String userId = ApplicationLevel.getInstance().getUserId_2();
		JSONObject deviceIdJson;
		final String currentValue = pref.getString(KEY_DEVICE_ID, "");
		if (!currentValue.isEmpty()) {
			deviceIdJson = new JSONObject(currentValue);
			if (deviceIdJson.has(userId)) {
				return deviceIdJson.getString(userId);
			}
		}
		return "";
	}

	public String getNotificationTimeStamp() {
		// Defaults to "0", not "", so callers can parse it as a number before any timestamp is
		// saved.
		return pref.getString(KEY_NOTIFICATION_TIME_STAMP, "0");
	}

	public void setNotificationTimeStamp(long timeStamp) {
		editor.putString(KEY_NOTIFICATION_TIME_STAMP, timeStamp + "");
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	public void saveLastReadLoacationOnLineJson(String lastReadLoacationOnLineJson) {
		editor.putString(KEY_LAST_READ_LOCATION_ONLINE, lastReadLoacationOnLineJson);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Merges one book's location string into the offline map, keeping other books' entries; a
	 * stored value that is not JSON throws JSONException to the caller.
	 */
	public void saveLastReadLoacationOffLineJson(String bookId, String lastReadLoacationOffLineJson) throws JSONException {
		JSONObject currentValue;
		final String presentValue = pref.getString(KEY_LAST_READ_LOCATION_OFFLINE, "");
		if (presentValue.length() > 0) {
			currentValue = new JSONObject(presentValue);
		} else {
			currentValue = new JSONObject();
		}
		// put replaces any earlier location for the same book id.
		currentValue.put(bookId, lastReadLoacationOffLineJson);
		editor.putString(KEY_LAST_READ_LOCATION_OFFLINE, currentValue.toString());
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Reads the book's field from the stored JSON object; a missing field or nothing stored gives
	 * "".
	 */
	public String getLastReadLocationOnLine(String bookId) throws JSONException {
		final String presentValue = pref.getString(KEY_LAST_READ_LOCATION_ONLINE, "");
		if (presentValue.length() > 0) {
			// optString returns "" for an absent book, so only malformed stored JSON throws.
			return new JSONObject(presentValue).optString(bookId, "");
		}
		return "";
	}

	public String getLastReadLocationOffLine(String bookId) throws JSONException {
		final String presentValue = pref.getString(KEY_LAST_READ_LOCATION_OFFLINE, "");
		if (presentValue.length() > 0) {
			return new JSONObject(presentValue).optString(bookId, "");
		}
		return "";
	}

	public void saveReaderSettings(String readerSettingsJson) {
		editor.putString(KEY_READER_SETTINGS, readerSettingsJson);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	public String getReaderSettings() {
		return pref.getString(KEY_READER_SETTINGS, "");
	}

	public String getPendingCourseDownloadId() {
		return pref.getString(KEY_PENDING_COURSE_DOWNLOAD_ID, "");
	}

	public void savePendingCourseDownloadId(String downloadId) {
		editor.putString(KEY_PENDING_COURSE_DOWNLOAD_ID, downloadId);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	public String getPendingItemDownloadJson() {
		return pref.getString(KEY_PENDING_ITEM_DOWNLOAD_JSON, "");
	}

	public void savePendingItemDownloadJson(String pendingCourseDownloadJson) {
		editor.putString(KEY_PENDING_ITEM_DOWNLOAD_JSON, pendingCourseDownloadJson);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Clears a pending download. A course key is removed whole; otherwise a top-level item_id
	 * matching itemId is removed together with pending_download_id. Unparsable JSON is ignored
	 * silently.
	 */
	public void removePendingItemByCourseId(final String courseId, final String itemId) {
		final String currentPendingDownloadJson = getPendingItemDownloadJson();
		if (currentPendingDownloadJson.isEmpty()) {
			return;
		}
		try {
			JSONObject pendingJsonObj = new JSONObject(currentPendingDownloadJson);
			// The course branch removes the entry without checking itemId.
			if (pendingJsonObj.has(courseId)) {
				// remove current course download id
				pendingJsonObj.remove(courseId);
			} else {
				// Handles a flat object that holds item_id and pending_download_id at its top
				// level rather than under a course id.
				if (pendingJsonObj.has(ITEM_ID)) {
					String pendingItemId = pendingJsonObj.getString(ITEM_ID);
					if (pendingItemId.equals(itemId)) {
						pendingJsonObj.remove(ITEM_ID);
						pendingJsonObj.remove(PENDING_DOWNLOAD_ID);
					}
				}
			}
			// An object left with no keys is saved as "" so getPendingItemDownloadJson callers can
			// test isEmpty.
			if (!pendingJsonObj.keys().hasNext()) {
				// save empty string instead of empty json object
				savePendingItemDownloadJson("");
			} else {
				savePendingItemDownloadJson(pendingJsonObj.toString());
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * Records or replaces the pending download for a course as {item_id, pending_download_id}, one
	 * per course id.
	 */
	public void savePendingItemDownloadJson(String courseId, String itemId, long pendingDownloadId) {
		JSONObject pendingJson;
		final String currentPendingDownloadJson = getPendingItemDownloadJson();
		try {
			JSONObject downloadInfoObj = new JSONObject();
			downloadInfoObj.put(ITEM_ID, itemId);
			// The download id is stored as a number, while the flat-shape removal above only
			// compares item_id.
			downloadInfoObj.put(PENDING_DOWNLOAD_ID, pendingDownloadId);
			if (currentPendingDownloadJson.isEmpty()) {
				pendingJson = new JSONObject();
			} else {
				pendingJson = new JSONObject(currentPendingDownloadJson);
			}
			// saving in pending download json
			pendingJson.put(courseId, downloadInfoObj);
			savePendingItemDownloadJson(pendingJson.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the pending-download JSON text that syncDownloadBookListOnReLogin reads for
	 * book_id_exist.
	 */
	public void savePendingDownloadId(String pendingDownloadId) {
		editor.putString(KEY_PENDING_DOWNLOAD_ID, pendingDownloadId);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	public String getPendingDownloadId() {
		return pref.getString(KEY_PENDING_DOWNLOAD_ID, "");
	}

	/**
	 * Defaults to false until setIsPendingDownloads writes a value.
	 */
	public boolean isPendingDownloads() {
		return pref.getBoolean(KEY_IS_PENDING_DOWNLOAD, false);
	}

	public void setIsPendingDownloads(boolean isPendingDownloads) {
		editor.putBoolean(KEY_IS_PENDING_DOWNLOAD, isPendingDownloads);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	public String getDefaultDownloadQuality() {
		return pref.getString(KEY_DEFAULT_DOWNLOAD_QUALITY, "");
	}

	public void setDefaultDownloadQuality(String downloadQuality) {
		editor.putString(KEY_DEFAULT_DOWNLOAD_QUALITY, downloadQuality);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	public void saveLiveClassDownloadJson(String liveClassDownloadJson) {
		editor.putString(KEY_LIVE_CLASS_DOWNLOAD_JSON, liveClassDownloadJson);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	public String getLiveClassDownloadJson() {
		return pref.getString(KEY_LIVE_CLASS_DOWNLOAD_JSON, "");
	}

	public void saveFcmPushToken(String fcmPushToken) {
		editor.putString(KEY_FCM_PUSH_TOKEN, fcmPushToken);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	public String getFcmPushToken() {
		return pref.getString(KEY_FCM_PUSH_TOKEN, "");
	}

	public void saveBookDownloadCountJson(String downloadCountJson) {
		editor.putString(KEY_DOWNLOADED_BOOKS_ID_COUNT, downloadCountJson);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Returns how many device ids are recorded for the book, or 0 when the book is absent, nothing
	 * is stored or the JSON cannot be parsed.
	 */
	public int getBookDownloadCountByBookId(String bookId) {
		final String downloadedBooksCountJson = pref.getString(KEY_DOWNLOADED_BOOKS_ID_COUNT, "");
		if (downloadedBooksCountJson.length() > 0) {
			JSONArray downloadedBookJsonArray;
			try {
				downloadedBookJsonArray = new JSONArray(downloadedBooksCountJson);
				for (byte i = 0; i < downloadedBookJsonArray.length(); i++) {
					JSONObject jsonObject = downloadedBookJsonArray.getJSONObject(i);
					if (jsonObject.getString("bookId").equals(bookId)) {
						// The count is the length of the book's deviceId array, passed through a
						// byte cast.
						return (byte) jsonObject.getJSONArray("deviceId").length();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * True only if the book's record lists exactly this device id; stops at the first match.
	 */
	public boolean isBookDownloadableByDeviceId(String bookId, String deviceId) {
		final String downloadedBooksCountJson = pref.getString(KEY_DOWNLOADED_BOOKS_ID_COUNT, "");
		JSONArray downloadedBookJsonArray;
		boolean isDownloadable = false;
		if (downloadedBooksCountJson.length() > 0) {
			try {
				downloadedBookJsonArray = new JSONArray(downloadedBooksCountJson);
				for (int i = 0; i < downloadedBookJsonArray.length(); i++) {
					JSONObject jsonObject = downloadedBookJsonArray.getJSONObject(i);
					if (jsonObject.getString("bookId").equals(bookId)) {
						JSONArray deviceIdArray = jsonObject.getJSONArray("deviceId");
						for (int j = 0; j < deviceIdArray.length(); j++) {
							if (deviceIdArray.getString(j).equals(deviceId)) {
								isDownloadable = true;
								break;
							}
						}
					}
					if (isDownloadable) {
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isDownloadable;
	}

	public void saveCourseDownloadCountJson(String downloadCountJson) {
		editor.putString(KEY_DOWNLOADED_COURSES_ID_COUNT, downloadCountJson);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Course version of getBookDownloadCountByBookId, keyed by courseId.
	 */
	public int getCourseDownloadCountByCourseId(String courseId) {
		final String downloadedCoursesCountJson = pref.getString(KEY_DOWNLOADED_COURSES_ID_COUNT, "");
		if (downloadedCoursesCountJson.length() > 0) {
			JSONArray downloadedCourseJsonArray;
			try {
				downloadedCourseJsonArray = new JSONArray(downloadedCoursesCountJson);
				for (byte i = 0; i < downloadedCourseJsonArray.length(); i++) {
					JSONObject jsonObject = downloadedCourseJsonArray.getJSONObject(i);
					if (jsonObject.getString("courseId").equals(courseId)) {
						return (byte) jsonObject.getJSONArray("deviceId").length();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Course version of isBookDownloadableByDeviceId, keyed by courseId.
	 */
	public boolean isCourseDownloadableByDeviceId(String courseId, String deviceId) {
		final String downloadedCoursesCountJson = pref.getString(KEY_DOWNLOADED_COURSES_ID_COUNT, "");
		JSONArray downloadedCourseJsonArray;
		boolean isDownloadable = false;
		if (downloadedCoursesCountJson.length() > 0) {
			try {
				downloadedCourseJsonArray = new JSONArray(downloadedCoursesCountJson);
				for (int i = 0; i < downloadedCourseJsonArray.length(); i++) {
					JSONObject jsonObject = downloadedCourseJsonArray.getJSONObject(i);
					if (jsonObject.getString("courseId").equals(courseId)) {
						JSONArray deviceIdArray = jsonObject.getJSONArray("deviceId");
						for (int j = 0; j < deviceIdArray.length(); j++) {
							if (deviceIdArray.getString(j).equals(deviceId)) {
								isDownloadable = true;
								break;
							}
						}
					}
					if (isDownloadable) {
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isDownloadable;
	}

	public void setArchiveCourseTooltipFlag() {
		editor.putBoolean(ARCHIVED_COURSE_FLAG, true);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	public boolean getArchiveCourseTooltipFlag() {
		return pref.getBoolean(ARCHIVED_COURSE_FLAG, false);
	}

	/**
	 * Adds an item id to a course's comma-joined archive list, creating the JSON object when
	 * nothing is stored. A stored value that is not JSON throws JSONException to the caller.
	 */
	public void addCourseToArchiveCourseList(String courseId, String itemId) throws JSONException {
		final String currentArchivedCourseIdsList = pref.getString(KEY_ARCHIVED_COURSES_ID_LIST, "");
		JSONObject currentArchivedCourseIdsListJson;
		if (currentArchivedCourseIdsList == null || currentArchivedCourseIdsList.isEmpty()) {
			currentArchivedCourseIdsListJson = new JSONObject();
			currentArchivedCourseIdsListJson.put(courseId, itemId);
			editor.putString(KEY_ARCHIVED_COURSES_ID_LIST, currentArchivedCourseIdsListJson.toString());
			editor.commit();
			return;
		}
		currentArchivedCourseIdsListJson = new JSONObject(currentArchivedCourseIdsList);
		// optString gives "" for a course with no archived items yet.
		String courseItemIdList = currentArchivedCourseIdsListJson.optString(courseId, "");
		// Check for duplicacy
		if (courseItemIdList.contains(itemId)) {
			return;
		}
		// Example: "i1" plus "i2" becomes "i1,i2"; an empty list becomes just "i2".
		if (!courseItemIdList.isEmpty()) {
			courseItemIdList = courseItemIdList + "," + itemId;
		} else {
			courseItemIdList = itemId;
		}
		currentArchivedCourseIdsListJson.put(courseId, courseItemIdList);
		editor.putString(KEY_ARCHIVED_COURSES_ID_LIST, currentArchivedCourseIdsListJson.toString());
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	public void overrideArchiveCourseLisr(String courseId, String idsList) {
	}

	/* Method to get Archived Course Id List from SharedPreference */
	public String getArchivedCoursesIdList(String courseId) {
		// Returns the course's comma-joined archived item ids, or "" when nothing is stored or
		// parsing fails.
		final String currentArchivedCourseIdsList = pref.getString(KEY_ARCHIVED_COURSES_ID_LIST, "");
		if (currentArchivedCourseIdsList.isEmpty()) {
			return "";
		}

		// Reset the list if it is not saved as json
		if (!currentArchivedCourseIdsList.startsWith("{")) {
			// A value that does not start with "{" is emptied, so later calls and
			// addCourseToArchiveCourseList start a new JSON object.
			editor.putString(KEY_ARCHIVED_COURSES_ID_LIST, "");
			editor.commit();
			return "";
		}
		JSONObject currentArchivedCourseIdsListJson;
		try {
			currentArchivedCourseIdsListJson = new JSONObject(currentArchivedCourseIdsList);
			return currentArchivedCourseIdsListJson.optString(courseId, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Removes one item id from a course's archive list by text replacement, in the same way as
	 * removeVideoFromDownloadedVideoIdList. The course key is kept even when its list becomes "".
	 */
	public void removeCourseFromArchivedCoursesList(String courseId, String itemId) {
		final String currentArchivedCourseIdsList = pref.getString(KEY_ARCHIVED_COURSES_ID_LIST, "");
		if (currentArchivedCourseIdsList.isEmpty()) {
			return;
		}
		try {
			JSONObject currentArchivedCourseIdsListJson = new JSONObject(currentArchivedCourseIdsList);
			// getString throws for a course with no archive entry; the catch then skips the write.
			String itemList = currentArchivedCourseIdsListJson.getString(courseId);
			if (itemList.contains("," + itemId)) {
				itemList = itemList.replace("," + itemId, "");
			} else {
				itemList = itemList.replace(itemId, "");
			}
			// removing first comma if present
			if (itemList.length() > 0 && itemList.charAt(0) == ',') {
				// Drops the comma left at the front when the first id was removed.
				itemList = itemList.substring(1);
			}
			currentArchivedCourseIdsListJson.put(courseId, itemList);
			editor.putString(KEY_ARCHIVED_COURSES_ID_LIST, currentArchivedCourseIdsListJson.toString());
			// Editor.commit() writes its data to persistent storage
			// immediately,
			// Editor.apply() will handle it in the background.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends a course id to the comma-joined downloaded-courses list unless its text already
	 * occurs in the list.
	 */
	public void updateCourseDownLoadList(String courseId) {
		String currentDownloadedCourseIdsList = pref.getString(KEY_DOWNLOADED_COURSES_ID_LIST, "");
		if (currentDownloadedCourseIdsList.contains(courseId)) {
			return;
		}
		if (currentDownloadedCourseIdsList.length() > 0) {
			currentDownloadedCourseIdsList = currentDownloadedCourseIdsList + "," + courseId;
		} else {
			currentDownloadedCourseIdsList = courseId;
		}
		editor.putString(KEY_DOWNLOADED_COURSES_ID_LIST, currentDownloadedCourseIdsList);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	public String getDownloadedCoursesIdList() {
		return pref.getString(KEY_DOWNLOADED_COURSES_ID_LIST, "");
	}

	/**
	 * Rebuilds the list without the first exact match of courseId. Example: "a, b,c" without "b"
	 * becomes "a,c".
	 */
	public void removeCourseFromDownloadedCourseList(String courseId) {
		String currentDownloadedCourseIdsList = pref.getString(KEY_DOWNLOADED_COURSES_ID_LIST, "");
		if (currentDownloadedCourseIdsList.length() > 0) {
			if (currentDownloadedCourseIdsList.contains(courseId)) {
				// The split pattern also trims spaces around each comma; LinkedList is used
				// because the list from Arrays.asList cannot shrink.
				List<String> listDownloadIds = new LinkedList<String>(Arrays.asList(currentDownloadedCourseIdsList.split("\\s*,\\s*")));
				try {
					listDownloadIds.remove(courseId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				StringBuilder courseIdStringBuilder = new StringBuilder();
				if (listDownloadIds.size() > 0) {
					for (int i = 0; i < listDownloadIds.size(); i++) {
						if (i == 0) {
							courseIdStringBuilder.append(listDownloadIds.get(i));
						} else {
							courseIdStringBuilder.append(",");
							courseIdStringBuilder.append(listDownloadIds.get(i));
						}
					}
				}
				editor.putString(KEY_DOWNLOADED_COURSES_ID_LIST, courseIdStringBuilder.toString());
				// Editor.commit() writes its data to persistent storage
				// immediately,
				// Editor.apply() will handle it in the background.
				editor.commit();
			}
		}
	}

	/* Save book download base path */
	public void setDownloadedBooksBasePath(String downloadedBooksBasePath, String courseType) {
		// Saves a download base path under the sdcard key when courseType equals "sdcard" ignoring
		// case, and under the default key for any other type.
		String currentDownloadPath = pref.getString(KEY_DOWNLOADED_BOOKS_BASE_PATH, "");
		// A current default path starting with "content" is first copied to the sdcard key when
		// that key is empty, so it is kept before the default path is overwritten.
		if (!currentDownloadPath.isEmpty() && currentDownloadPath.startsWith("content")) {
			String sdCardPath = pref.getString(KEY_SD_CARD_COURSE_BASE_PATH, "");
			if (sdCardPath.isEmpty()) {
				editor.putString(KEY_SD_CARD_COURSE_BASE_PATH, currentDownloadPath);
			}
		}

		if (courseType.equalsIgnoreCase("sdcard")) {
			editor.putString(KEY_SD_CARD_COURSE_BASE_PATH, downloadedBooksBasePath);
		} else {
			editor.putString(KEY_DOWNLOADED_BOOKS_BASE_PATH, downloadedBooksBasePath);
		}
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/* Returns book download base path */
	public String getDownloadedBooksBasePath(String courseType) {
		// Returns the sdcard path for the "sdcard" type; for any other type, or when the sdcard
		// path is empty, returns the default base path.
		String dowloadPath = null;
		if (courseType.equalsIgnoreCase("sdcard")) {
			dowloadPath = pref.getString(KEY_SD_CARD_COURSE_BASE_PATH, "");
		}
		if (dowloadPath == null || dowloadPath.isEmpty()) {
			dowloadPath = pref.getString(KEY_DOWNLOADED_BOOKS_BASE_PATH, "");
		}
		return dowloadPath;
	}

	/**
	 * Reconciles the server's download records with books this user has locally after a re-login,
	 * and rebuilds KEY_DOWNLOADED_BOOKS_ID_LIST. Example: server lists b1,b2 for this device and
	 * local has b1,b3: the list becomes "b1", b2 gets a server removal request, and b3's data is
	 * deleted locally.
	 */
	public void syncDownloadBookListOnReLogin(final Context context, final String userId) {
		final String deviceId = Utility.getDeviceId(context);
		// Local book ids for this user come from the database; this list is consumed as matches
		// are found.
		ArrayList<String> bookIdArrayList = GalridexDbUtility.getDownloadedBookListByUserId(userId, context);
		final String downloadedBooksCountJson = pref.getString(KEY_DOWNLOADED_BOOKS_ID_COUNT, "");

		StringBuilder updateBooksIdListStringBuilder = new StringBuilder();
		boolean isBooksDownloadable = false;

		// To ensure that pending downloaded book must be saved
		if (bookIdArrayList.size() > 0) {
			// The pending-download JSON names a book by book_id_exist; a parse failure leaves
			// bookId "" so nothing is removed.
			String idJSon = getPendingDownloadId();
			if (idJSon.length() > 0) {
				String bookId = "";
				try {
					JSONObject jsonObject = new JSONObject(idJSon);
					bookId = jsonObject.getString("book_id_exist");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Taking the pending book out of the local list means the final loop does not
				// delete its data.
				if (bookId.length() > 0 && bookIdArrayList.contains(bookId)) {
					bookIdArrayList.remove(bookId);
				}
			}
		}

		// Each server record is {bookId, deviceId:[...]}; only records listing this device id, or
		// the fixed value also compared below, are acted on.
		if (downloadedBooksCountJson.length() > 0) {
			JSONArray downloadedBookJsonArray;
			try {
				downloadedBookJsonArray = new JSONArray(downloadedBooksCountJson);
				for (int i = 0; i < downloadedBookJsonArray.length(); i++) {
					JSONObject jsonObject = downloadedBookJsonArray.getJSONObject(i);
					String item_id = jsonObject.getString("bookId");
					JSONArray deviceIdArray = jsonObject.getJSONArray("deviceId");
					for (byte j = 0; j < deviceIdArray.length(); j++) {
						if (deviceIdArray.getString(j).equals(deviceId) || deviceIdArray.getString(j).equals("02:00:00:00:00:00")) {
							// The book exists locally, so it is kept in the rebuilt list and
							// removed from the local list to mark it handled.
							if (bookIdArrayList.contains(item_id)) {
								isBooksDownloadable = true;
								updateBooksIdListStringBuilder.append(",");
								updateBooksIdListStringBuilder.append(item_id);
								bookIdArrayList.remove(item_id);
							} else {
								// The server has a record for this device but the book is not
								// local, so removal is requested in the background; that task
								// later replaces the count JSON.
								deleteItemInBackground(item_id, context, false);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Books still in the list have no matching server record for this device, so their files
		// or database rows are deleted.
		if (bookIdArrayList.size() > 0) {
			// need to delete files
			Iterator<String> iterator = bookIdArrayList.iterator();
			while (iterator.hasNext()) {
				String bookId = iterator.next();
				removeBookData(bookId, context);
			}
		}

		if (isBooksDownloadable) {
			// substring(1) drops the comma that the builder puts before the first id.
			editor.putString(KEY_DOWNLOADED_BOOKS_ID_LIST, updateBooksIdListStringBuilder.substring(1));
		} else {
			editor.putString(KEY_DOWNLOADED_BOOKS_ID_LIST, "");
		}
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/**
	 * Deletes a book's stored data: first tries the file or folder under the base path; otherwise
	 * deletes the TOC, CSS and chapter rows named in the stored TOC. Returns false when no TOC
	 * exists or it cannot be parsed.
	 */
	private boolean removeBookData(String item_id, Context mContext) {
		// check if file exists
		if (deleteBookOnFileSystem(item_id)) {
			return true;
		}
		// else search in DB
		String bookToc = GalridexDbUtility.loadBookTocFromDb(item_id, mContext);

		JSONArray chapterIdsJsonArray = null;
		// The stored TOC must be a JSON object with a chapterIds array, whose ids are used as row
		// keys below.
		if (bookToc.length() > 0) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(bookToc);
				chapterIdsJsonArray = jsonObject.getJSONArray("chapterIds");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}

		// remove toc
		GalridexDbUtility.deleteBookDataRow(item_id + "_toc", mContext);
		// remove css
		GalridexDbUtility.deleteBookDataRow(item_id + "_css", mContext);
		// remove chapter

		for (int i = 0; i < chapterIdsJsonArray.length(); i++) {
			// A chapter id that cannot be read stops the loop with false; rows already deleted
			// stay deleted.
			String chapterId = null;
			try {
				chapterId = chapterIdsJsonArray.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			GalridexDbUtility.deleteBookDataRow(chapterId, mContext);
		}
		return true;
	}

	/* Update Downloaded Book List Value in Shared Preference */
	public void updateBookDownLoadList(String itemId) {
		// Appends a book id unless it matches an existing entry exactly after splitting on commas.
		String currentdownloadedBookIdsList = pref.getString(KEY_DOWNLOADED_BOOKS_ID_LIST, "");
		// An empty stored value splits to a single "" entry, so any non-empty id passes this
		// check.
		if (Arrays.asList(currentdownloadedBookIdsList.split("\\s*,\\s*")).contains(itemId)) {
			return;
		}
		if (currentdownloadedBookIdsList.length() > 0) {
			currentdownloadedBookIdsList = currentdownloadedBookIdsList + "," + itemId;
		} else {
			currentdownloadedBookIdsList = itemId;
		}
		editor.putString(KEY_DOWNLOADED_BOOKS_ID_LIST, currentdownloadedBookIdsList);
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
	}

	/* Method to get Downloaded Book List for a user */
	public String getDownloadedBookList() {
		return pref.getString(KEY_DOWNLOADED_BOOKS_ID_LIST, "");
	}

	/**
	 * Rebuilds the list without the first exact match of itemId, trimming spaces around commas as
	 * it splits; with nothing stored, nothing is written.
	 */
	public void removeBookFromDownloadedBookList(String itemId) {
		String currentdownloadedBookIdsList = pref.getString(KEY_DOWNLOADED_BOOKS_ID_LIST, "");
		if (currentdownloadedBookIdsList.length() > 0) {
			// LinkedList wraps the fixed-size list so remove can shrink it.
			List<String> listDownloadIds = new LinkedList<String>(Arrays.asList(currentdownloadedBookIdsList.split("\\s*,\\s*")));
			try {
				listDownloadIds.remove(itemId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			StringBuilder bookIdStringBuilder = new StringBuilder();
			if (listDownloadIds.size() > 0) {
				for (int i = 0; i < listDownloadIds.size(); i++) {
					if (i == 0) {
						bookIdStringBuilder.append(listDownloadIds.get(i));
					} else {
						bookIdStringBuilder.append(",");
						bookIdStringBuilder.append(listDownloadIds.get(i));
					}
				}
			}
			editor.putString(KEY_DOWNLOADED_BOOKS_ID_LIST, bookIdStringBuilder.toString());
			// Editor.commit() writes its data to persistent storage
			// immediately,
			// Editor.apply() will handle it in the background.
			editor.commit();
		}
	}

	/**
	 * Change saved password
	 * ***/
	public void changePaswword(String newPswd) {
		// Commits only the password key; the copy inside the user JSON is not touched.
		editor.putString(KEY_PASSWORD, newPswd);
		editor.commit();
	}

	/**
	 * Get stored user json
	 * */
	public String getUser() {
		return pref.getString(KEY_USER_JSON, "");
	}

	/**
	 * Get stored utm source
	 * */
	public String getUtmSource() {
		return pref.getString(KEY_UTM_SOURCE, "");
	}

	public void updateProfilePicVersion() {
		try {
			JSONObject userObject = new JSONObject(getUser());
			// optInt treats a missing version as 1, so the first call stores 2 and the next stores
			// 3.
			int version = userObject.optInt("profilePicVersion", 1) + 1;
			userObject.put("profilePicVersion", version);
			editor.putString(KEY_USER_JSON, userObject.toString());
			// Editor.commit() writes its data to persistent storage
			// immediately,
			// Editor.apply() will handle it in the background.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public int getUserCommissionRate() {
		// The user's own affiliateRate wins; the organisation's affiliateSettings rate is used
		// only when the user has none.
		String userRateStr = getUserInfoByStringKey("affiliateRate");
		if (userRateStr == null || userRateStr.isEmpty()) {
			userRateStr = getOrgSecondLevelObjectValueByKey("affiliateSettings", "affiliateRate");
		}
		if (userRateStr == null || userRateStr.isEmpty()) {
			return 0;
		}
		// The rate must be an integer string here, since parseInt is not guarded.
		return Integer.parseInt(userRateStr);
	}

	public String getUserInfoByStringKey(String key) {
		String value = "";
		try {
			// An empty stored user throws JSONException, which is caught, so the method returns
			// "".
			JSONObject userObject = new JSONObject(getUser());
			value = userObject.optString(key, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public boolean getBooleanFromUserJson(String key) {
		boolean returnedValue = false;
		try {
			JSONObject userJson = new JSONObject(getUser());
			// Returns false when the key is absent, not boolean, or no user JSON is stored.
			returnedValue = userJson.optBoolean(key, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnedValue;
	}

	public void updateUserInfoByKey(String key, boolean value) {
		try {
			// Parsing "" throws, so the value is set only when a user JSON is already stored.
			JSONObject userObject = new JSONObject(pref.getString(KEY_USER_JSON, ""));
			userObject.put(key, value);
			// commit in preference file
			editor.putString(KEY_USER_JSON, userObject.toString());
			// Editor.commit() writes its data to persistent storage
			// immediately, Editor.apply() will handle it in the background.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setAffiliateFlagForUser() {
		try {
			final JSONObject userJson = new JSONObject(pref.getString(KEY_USER_JSON, ""));
			userJson.put("isAffiliate", true);
			// commit in preference file
			editor.putString(KEY_USER_JSON, userJson.toString());
			// Editor.commit() writes its data to persistent storage
			// immediately, Editor.apply() will handle it in the background.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void updateUserEmail(String email) {
		String emailWithAlias = getOrgAlias() + "-" + email;
		try {
			final JSONObject userJson = new JSONObject(pref.getString(KEY_USER_JSON, ""));
			userJson.put("email", emailWithAlias);
			// commit in preference file
			editor.putString(KEY_USER_JSON, userJson.toString());
			// Same preference key as KEY_EMAIL, so the login email changes along with the user
			// JSON.
			editor.putString("email", emailWithAlias);
			// saveEmailId2 commits through the shared editor, so the two puts above are written by
			// that commit too.
			saveEmailId2(emailWithAlias);
			// Editor.commit() writes its data to persistent storage
			// immediately, Editor.apply() will handle it in the background.
			editor.commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/***
	 * 
	 * @return returns notification count
	 */
	public int getUserNotificationCount() {
		// Reports 0 while logged out even if a count is still stored.
		if (!isLoggedIn()) {
			return 0;
		}
		return pref.getInt(KEY_NOTIFICATION_COUNT, 0);
	}

	public void reSetUserNotificationCount() {
		editor.putInt(KEY_NOTIFICATION_COUNT, 0);
		editor.commit();
	}

	/**
	 * Increment notification count
	 * **/
	public void incrementNotificationCount() {
		// Read, add one and write; the count starts at 0 when nothing is stored.
		int count = pref.getInt(KEY_NOTIFICATION_COUNT, 0) + 1;
		editor.putInt(KEY_NOTIFICATION_COUNT, count);
		editor.commit();
	}

	/**
	 * Get email after removing alias
	 * */
	public String getUseremailWithoutAlias() {
		String aliasWithEmail = getUserInfoByStringKey("email");
		int indx = getOrgAlias().length();
		if (!aliasWithEmail.isEmpty()) {
			return aliasWithEmail.substring(indx + 1);
		} else {
			return aliasWithEmail;
		}
	}

	public String getCountryCode() {
		return pref.getString(KEY_COUNTRY_CODE, null);
	}

	public void saveCountryCode(String countryCode) {
		// get all PG settings
		if (orgResponseJson == null) {
			try {
				// Fills the organisation cache from the stored JSON when saveOrganization has not
				// run in this process.
				JSONObject orgJson = new JSONObject(pref.getString(KEY_ORG_JSON, ""));
				orgResponseJson = orgJson.getJSONObject("response");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			// A country listed in multiCurrencyValues supplies its own gateway and currency, and
			// marks the country code as required.
			JSONObject mCurrencyObj = orgResponseJson.getJSONObject("multiCurrencyValues");
			if (mCurrencyObj.has(countryCode)) {
				editor.putString(KEY_ORG_PAYMENT_GATEWAY, mCurrencyObj.getJSONObject(countryCode).optString("paymentGateway", ""));
				editor.putString(KEY_ORG_CURRENCY_SYMBOL, mCurrencyObj.getJSONObject(countryCode).optString("currency", ""));
				editor.putString(KEY_ORG_CURRENCY_CODE, mCurrencyObj.getJSONObject(countryCode).optString("currencyCode", "INR"));
				editor.putBoolean(KEY_IS_COUNTRY_CODE_REQUIRED, true);
			} else {
				// For an unlisted country, the organisation's top-level payment settings are used
				// and the required flag is left as it was.
				editor.putString(KEY_ORG_PAYMENT_GATEWAY, orgResponseJson.optString("paymentGateway", ""));
				editor.putString(KEY_ORG_CURRENCY_SYMBOL, orgResponseJson.optString("currency", ""));
				editor.putString(KEY_ORG_CURRENCY_CODE, orgResponseJson.optString("currencyCode", "INR"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The country code is saved even if the currency lookup above failed.
		editor.putString(KEY_COUNTRY_CODE, countryCode);
		editor.commit();
	}

	public boolean isCountryCodeRequired() {
		// Both conditions must hold, so turning multi-currency off in saveOrganization also turns
		// this off.
		return (isMulticurrencySupported()) && pref.getBoolean(KEY_IS_COUNTRY_CODE_REQUIRED, false);
	}

	public boolean isNewDownloadPath() {
		return pref.getBoolean(KEY_IS_NEW_DOWNLOAD_PATH, false);
	}

	public void setNewDownloadPath() {
		editor.putBoolean(KEY_IS_NEW_DOWNLOAD_PATH, true);
		editor.commit();
	}

	public String getAffiliateJson() {
		return pref.getString(KEY_AFFILIATE_JSON, "");
	}

	public void setAffiliateCode(String code, long time) {
		// Stores {affCode, timeStamp} as one JSON text, replacing any earlier code.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("affCode", code);
			jsonObject.put("timeStamp", time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putString(KEY_AFFILIATE_JSON, jsonObject.toString());
		editor.commit();
	}

	public void resetAffiliateJson() {
		editor.putString(KEY_AFFILIATE_JSON, "");
		editor.commit();
	}

	public boolean saveOrganization(String response, int appVersion) throws JSONException {
		boolean isPaymentGatewayRequired = false;
		// Parses the full organisation response and caches its "response" object. It derives the
		// feature flags, stores id, name, type and alias, and sets payment settings by
		// multi-currency support. Returns true when multi-currency is on but no country code is
		// saved yet.
		JSONObject jsonObject = new JSONObject(response);
		this.orgResponseJson = jsonObject.getJSONObject("response");
		editor.putString(KEY_ORG_JSON, response);
		editor.putInt(APP_VERSION, appVersion);
		// getString throws when "type" is missing; the exception reaches the caller before
		// anything is committed.
		if (orgResponseJson.getString("type").equals("publisher-store")) {
			editor.putBoolean(IS_PUBLISHER_STORE, true);
		} else {
			editor.putBoolean(IS_PUBLISHER_STORE, false);
		}
		if (orgResponseJson.optBoolean("newsUpdate", false)) {
			editor.putBoolean(IS_NEWS_UPDATE, true);
		} else {
			editor.putBoolean(IS_NEWS_UPDATE, false);
		}
		// Referral marketing counts as on only when the wallet is also on.
		if (orgResponseJson.optBoolean("learnerWallet", false) && orgResponseJson.optBoolean("referralMarketing", false)) {
			editor.putBoolean(IS_REFERRAL_MARKETING, true);
		} else {
			editor.putBoolean(IS_REFERRAL_MARKETING, false);
		}
		if (orgResponseJson.optBoolean("learnerWallet", false)) {
			editor.putBoolean(IS_WALLET, true);
		} else {
			editor.putBoolean(IS_WALLET, false);
		}
		// These four fields are required; any missing one throws JSONException to the caller.
		editor.putString(KEY_ORGANISATION_ID, orgResponseJson.getString("_id"));
		editor.putString(KEY_ORG_NAME, orgResponseJson.getString("name"));
		editor.putString(KEY_ORG_TYPE, orgResponseJson.getString("type"));
		editor.putString(KEY_ORG_ALIAS, orgResponseJson.getString("alias"));

		// save country code or payment gateway value only if
		// multicurrencySupport enabled
		if (orgResponseJson.optBoolean("multipleCurrencySupportEnabled", false) && orgResponseJson.optBoolean("multiCurrencySupport", false)
				&& orgResponseJson.has("multiCurrencyValues")) {
			// Multi-currency needs both flags and a multiCurrencyValues object; otherwise the
			// single-currency branch below runs.
			editor.putBoolean(KEY_IS_MULTI_CURRENCY_SUPPORT, true);
			// A country code saved earlier is applied right away so the payment settings follow
			// the new organisation data.
			String countryCode = getCountryCode();
			if (countryCode != null) {
				// get all PG settings
				try {
					JSONObject mCurrencyObj = orgResponseJson.getJSONObject("multiCurrencyValues");
					// When the saved country is not listed, no payment settings are written here
					// and the earlier values remain.
					if (mCurrencyObj.has(countryCode)) {
						editor.putString(KEY_ORG_PAYMENT_GATEWAY, mCurrencyObj.getJSONObject(countryCode).optString("paymentGateway", ""));
						editor.putString(KEY_ORG_CURRENCY_SYMBOL, mCurrencyObj.getJSONObject(countryCode).optString("currency", ""));
						editor.putString(KEY_ORG_CURRENCY_CODE, mCurrencyObj.getJSONObject(countryCode).optString("currencyCode", "INR"));
						editor.putBoolean(KEY_IS_COUNTRY_CODE_REQUIRED, true);
					}
				} catch (JSONException e) {
				}
			} else {
				// No country chosen yet; returning true tells the caller a country must be picked,
				// after which saveCountryCode fills the settings.
				isPaymentGatewayRequired = true;
			}
		} else {
			editor.putBoolean(KEY_IS_MULTI_CURRENCY_SUPPORT, false);
			// Single-currency organisations take the top-level gateway and currency, with "INR" as
			// the default code.
			editor.putString(KEY_ORG_PAYMENT_GATEWAY, orgResponseJson.optString("paymentGateway", ""));
			editor.putString(KEY_ORG_CURRENCY_SYMBOL, orgResponseJson.optString("currency", ""));
			editor.putString(KEY_ORG_CURRENCY_CODE, orgResponseJson.optString("currencyCode", "INR"));
		}

		// All puts from this method are written in this one commit.
		editor.commit();
		return isPaymentGatewayRequired;
	}

	public String getPaymentGateway() {
		return pref.getString(KEY_ORG_PAYMENT_GATEWAY, "");
	}

	public String getCurrencySymbol() {
		return pref.getString(KEY_ORG_CURRENCY_SYMBOL, "");
	}

	public String getCurrencyCode() {
		return pref.getString(KEY_ORG_CURRENCY_CODE, "");
	}

	public boolean isMulticurrencySupported() {
		return pref.getBoolean(KEY_IS_MULTI_CURRENCY_SUPPORT, false);
	}

	public boolean hasCourseSupport() {
		// True for a course-platform organisation, or when either storeCourses or library-courses
		// is true in the organisation JSON.
		return isCoursePlatform() || getBooleanFromOrgByTag("storeCourses") || getBooleanFromOrgByTag("library-courses");
	}

	public boolean hasStoreCourses() {
		return isCoursePlatform() || getBooleanFromOrgByTag("storeCourses");
	}

	public boolean isCoursePlatform() {
		return getOrgType().equalsIgnoreCase("course-platform");
	}

	/**
	 * Get organisation alias
	 * */
	public String getOrgAlias() {
		return pref.getString(KEY_ORG_ALIAS, "");
	}

	public String getOrgType() {
		return pref.getString(KEY_ORG_TYPE, "");
	}

	public String getOrgId() {
		return pref.getString(KEY_ORGANISATION_ID, "");
	}

	/**
	 * Get flag from organization json
	 * */
	public boolean getBooleanFromOrgByTag(String tag) {
		boolean status = false;
		try {
			// Lazy load of the cached organisation object; with no stored organisation, parsing
			// fails and the catch returns false.
			if (orgResponseJson == null) {
				JSONObject jsonObject = new JSONObject(getOrganization());
				orgResponseJson = jsonObject.getJSONObject("response");
			}

			status = orgResponseJson.optBoolean(tag, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Get flag from organization json
	 * */
	public boolean getBooleanFromOrgByTag(String tag, boolean defaultValue) {
		// Same lookup as the one-argument version, but missing tags and parse failures give the
		// caller's default.
		boolean status = defaultValue;
		try {
			if (orgResponseJson == null) {
				JSONObject jsonObject = new JSONObject(getOrganization());
				orgResponseJson = jsonObject.getJSONObject("response");
			}

			status = orgResponseJson.optBoolean(tag, defaultValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Get GST rate from organization json
	 * */
	public int getOrgGstRate() {
		int gstRate = 0;
		try {
			JSONObject orgObject = getOrgResponseJson();
			String countryCode = getCountryCode();
			// With a required country code, the GST rate is read from countryPG for that country;
			// a missing entry throws and the rate stays 0.
			if (isCountryCodeRequired() && countryCode != null) {
				orgObject = orgObject.getJSONObject("countryPG").getJSONObject(countryCode);
			}
			// Falls back to 0 when gstRate is absent.
			gstRate = orgObject.optInt("gstRate", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gstRate;
	}

	/**
	 * Get value from organization json
	 * */
	public String getOrganizationInfoByString(String key) {
		String value = "";
		try {
			if (orgResponseJson == null) {
				JSONObject jsonObject = new JSONObject(getOrganization());
				orgResponseJson = jsonObject.getJSONObject("response");
			}

			value = orgResponseJson.optString(key, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public String getOrgCreditsAlias() {
		String creditAlias = "credits";
		try {
			if (orgResponseJson == null) {
				JSONObject jsonObject = new JSONObject(getOrganization());
				orgResponseJson = jsonObject.getJSONObject("response");
			}

			// Returns "credits" when the organisation defines no creditsAlias or cannot be loaded.
			creditAlias = orgResponseJson.optString("creditsAlias", "credits");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return creditAlias;
	}

	public boolean allowLearnerAsAffiliate() {
		try {
			if (orgResponseJson == null) {
				JSONObject jsonObject = new JSONObject(getOrganization());
				orgResponseJson = jsonObject.getJSONObject("response");
			}

			// Returns false unless affiliateSettings exists and has allowLearnerAsAffiliate set
			// true.
			if (orgResponseJson.has("affiliateSettings")) {
				JSONObject object = orgResponseJson.getJSONObject("affiliateSettings");
				return object.optBoolean("allowLearnerAsAffiliate", false);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getOrgSecondLevelObjectValueByKey(String key1, String key2) {
		String value = "";
		try {
			if (orgResponseJson == null) {
				JSONObject jsonObject = new JSONObject(getOrganization());
				orgResponseJson = jsonObject.getJSONObject("response");
			}
			// Reads key2 inside the key1 object; a missing key1 or key2 gives "".
			if (orgResponseJson.has(key1)) {
				JSONObject jsonObject = orgResponseJson.getJSONObject(key1);
				value = jsonObject.optString(key2, "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public String getOrgDomainName() {
		String domainName = "";
		try {
			if (orgResponseJson == null) {
				JSONObject jsonObject = new JSONObject(getOrganization());
				orgResponseJson = jsonObject.getJSONObject("response");
			}
			if (orgResponseJson.has("domainName")) {
				JSONArray objectArray = orgResponseJson.getJSONArray("domainName");
				// Only the first entry of the domainName array is returned.
				domainName = objectArray.getString(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return domainName;
	}

	public boolean isAllowedOnRootedDevice() {
		// Defaults to true when androidOptions is absent, but to false when androidOptions exists
		// without allowRootedDevices.
		boolean retValue = true;
		try {
			if (orgResponseJson == null) {
				JSONObject jsonObject = new JSONObject(getOrganization());
				orgResponseJson = jsonObject.getJSONObject("response");
			}
			if (orgResponseJson.has("androidOptions")) {
				JSONObject jsonObject = orgResponseJson.getJSONObject("androidOptions");
				retValue = jsonObject.optBoolean("allowRootedDevices", false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retValue;
	}
	
	public boolean hasAboutUs() {
		// Defaults to true both when androidOptions is absent and when it lacks aboutUs.
		boolean retVal = true;
		try {
			if (orgResponseJson == null) {
				JSONObject jsonObject = new JSONObject(getOrganization());
				orgResponseJson = jsonObject.getJSONObject("response");
			}
			if (orgResponseJson.has("androidOptions")) {
				JSONObject jsonObject = orgResponseJson.getJSONObject("androidOptions");
				retVal = jsonObject.optBoolean("aboutUs", true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	public String getOrganization() {
		return pref.getString(KEY_ORG_JSON, "");
	}

	public JSONObject getOrgResponseJson() {
		// On a parse failure an empty object is returned and the cache stays null, so the next
		// call tries again.
		if (orgResponseJson == null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(getOrganization());
				orgResponseJson = jsonObject.getJSONObject("response");
			} catch (JSONException e) {
				e.printStackTrace();
				return new JSONObject();
			}
		}
		return orgResponseJson;
	}

	/**
	 * Get Release version from preference
	 * */
	public int getAppVersion() {
		// Defaults to 1 until saveOrganization stores a version.
		return pref.getInt(APP_VERSION, 1);
	}

	public boolean isReferralMarketing() {
		return pref.getBoolean(IS_REFERRAL_MARKETING, false);
	}

	public boolean isWallet() {
		return pref.getBoolean(IS_WALLET, false);
	}

	public boolean isNewsUpdate() {
		return pref.getBoolean(IS_NEWS_UPDATE, false);
	}

	public boolean isPublisherStore() {
		return pref.getBoolean(IS_PUBLISHER_STORE, false);
	}

	public boolean isFirstTime() {
		return pref.getBoolean(IS_FIRST_LOGIN, false);
	}

	public boolean isUserGuideShownOnStore() {
		return pref.getBoolean(IS_USER_GUIDE_SHOWN_ON_STORE, false);
	}

	public boolean isUserGuideShownOnReader() {
		return pref.getBoolean(IS_USER_GUIDE_SHOWN_ON_READER, false);
	}

	public boolean isUserGuideShownOnCoursePlayer() {
		return pref.getBoolean(IS_USER_GUIDE_SHOWN_ON_COURSE, false);
	}

	/**
	 * Raw access to any string key in the same file.
	 */
	public String getPrefValueByKey(String key) {
		return pref.getString(key, "");
	}

	/**
	 * Writes and commits any string key, including the public KEY_ constants.
	 */
	public void setPrefValueByKey(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public String getInstituteLoginPubId() {
		return pref.getString(KEY_INSTITUTE_LOGIN_PUB_ID, "");
	}

	/**
	 * Create login session
	 * */
	public void createLoginSession(String email, String password, String phone, String pubId, String userId, String sessionId) {
		// Storing login value as TRUE
		editor.putBoolean(IS_LOGIN, true);
		// Storing user details in pref
		editor.putString(KEY_PASSWORD, password);
		// All six session values and the login flag are committed together by the commit below.
		editor.putString(KEY_EMAIL, email);
		editor.putString(KEY_PHONE, phone);
		editor.putString(KEY_USER_ID, userId);
		editor.putString(KEY_INSTITUTE_LOGIN_PUB_ID, pubId);
		editor.putString(KEY_AUTH_TOCKEN, sessionId);
		editor.commit();
	}

	/***
	 * Get stored session data
	 * ****/
	public HashMap<String, String> getUserDetails() {
		// The map is keyed by the preference key constants, so callers read values with KEY_EMAIL,
		// KEY_AUTH_TOCKEN and so on; missing values come back as "".
		HashMap<String, String> user = new HashMap<String, String>();

		user.put(KEY_PASSWORD, pref.getString(KEY_PASSWORD, ""));

		// user email id
		user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, ""));

		// user auth_tocken
		user.put(KEY_AUTH_TOCKEN, pref.getString(KEY_AUTH_TOCKEN, ""));
		// user phone number
		user.put(KEY_PHONE, pref.getString(KEY_PHONE, ""));

		// user id
		user.put(KEY_USER_ID, pref.getString(KEY_USER_ID, ""));

		user.put(KEY_ORGANISATION_ID, pref.getString(KEY_ORGANISATION_ID, ""));

		// return user
		return user;
	}

	public void clearOldDownloadData(Context context) {
		// Clears the stored live-class download JSON before deleting the files.
		editor.putString(KEY_LIVE_CLASS_DOWNLOAD_JSON, "");
		editor.commit();
		try {
			// Deletes the whole directory returned by DownloadUtils.getBasePath; any failure is
			// caught and printed.
			FileUtils.deleteDirectory(new File(DownloadUtils.getBasePath(context)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * Clear session details and navigate to login screen
	 * */
	public void logoutUser(String downloadSyncMessge) {

		// downloadSyncMessge must not be null, since its length is read when building the intent
		// below.
		ApplicationLevel application = ApplicationLevel.getInstance();
		// The logout post carries the session, so userSignOutTask clears its ids once it is sent.
		if (application.getUserId_2() != null && application.getUserId_2().length() > 0 && application.getSessionId().length() > 0) {
			// The id is read before the background task starts, because that task clears the ids
			// when it finishes.
			String userIdToLogout = application.getUserId_2();
			userSignOutTask userSignOutTask = new userSignOutTask();
			userSignOutTask.execute(new String[] { userIdToLogout });
		} else {
			// No server call is made in this branch, so the ids are cleared at once.
			application.setUserId("");
			application.setSessionId("");
		}
		// clearing session in Shared Preference
		editor.putString(KEY_PASSWORD, null);
		// Putting null removes these keys; organisation settings, analytics, reader data and
		// recent books are left in the file.
		editor.putString(KEY_EMAIL, null);
		editor.putString(KEY_AUTH_TOCKEN, null);
		editor.putString(KEY_USER_ID, null);
		// isLoggedIn reads this flag, so getUserNotificationCount returns 0 from now on.
		editor.putBoolean(IS_LOGIN, false);
		editor.putString(KEY_PHONE, null);
		// The user JSON is emptied rather than removed, so later JSON parses of it throw and fall
		// back to defaults.
		editor.putString(KEY_USER_JSON, "");
		editor.putString(KEY_DOWNLOADED_BOOKS_ID_COUNT, "");
		editor.putString(KEY_DOWNLOADED_COURSES_ID_COUNT, "");
		editor.putString(KEY_DOWNLOADED_BOOKS_ID_LIST, "");
		editor.putString(KEY_DOWNLOADED_COURSES_ID_LIST, "");
		// Editor.commit() writes its data to persistent storage immediately,
		// Editor.apply() will handle it in the background.
		editor.commit();
		// User now should be navigated to login activity

		Intent i = new Intent(_context, LoginScreenActivity.class);
		// CLEAR_TOP removes activities above an existing login screen in the back stack.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// NEW_TASK is needed because _context is the application context, not an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Passed as the string "false", not a boolean extra.
		i.putExtra("IS_CART_READY", "false");
		// The error extra is only attached for a non-empty message.
		if (downloadSyncMessge.length() > 0) {
			i.putExtra("ERROR_MESSAGE", downloadSyncMessge);
		}
		// Staring Login Activity
		_context.startActivity(i);
	}

	/**
	 * Get Login State
	 * */
	public boolean isLoggedIn() {
		// Defaults to false until createLoginSession stores true.
		return pref.getBoolean(IS_LOGIN, false);
	}

	/***
	 * This method is called to remove downloaded book
	 * */
	private boolean deleteBookOnFileSystem(String item_id) {
		// An empty type selects the default base path, not the sdcard one.
		String mBookBasePath = getDownloadedBooksBasePath("");
		if (mBookBasePath.length() > 0) {
			// Books are stored per user under the base path; a single .spk file is tried before a
			// folder of the same id.
			String bookFilePath = mBookBasePath + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + item_id + ".spk";
			File bookFile = new File(bookFilePath);
			if (bookFile.exists()) {
				bookFile.delete();
				return true;
			} else {
				// search for folder
				String bookFolderPath = mBookBasePath + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + item_id;
				// Folder form of the book, deleted with its contents; a failure is printed and the
				// method returns false.
				File bookFolder = new File(bookFolderPath);
				if (bookFolder.exists()) {
					try {
						FileUtils.deleteDirectory(bookFolder);
						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	private void deleteItemInBackground(final String itemId, final Context context, final boolean isCourse) {
		// Network work runs in doInBackground, and saving the returned list runs in onPostExecute.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {

				// resp keeps this value built from Utility.NULL_STATUS_CODE when the request
				// throws, and the status check below decides whether anything is saved.
				ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
				Map<String, String> nameValuePair = new HashMap<String, String>();
				nameValuePair.put("deviceId", Utility.getDeviceId(context));
				String downloadedItemsJsonArray = "";
				String url = "";
				// Course removal also sends the student user id; book removal sends only the
				// device id.
				if (isCourse) {
					url = "/offline/courses/" + itemId + "/remove";
					nameValuePair.put("studentUserId", ApplicationLevel.getInstance().getUserId_2());
				} else {
					url = "/offline/bookId/" + itemId + "/remove";
				}
				try {
					resp = ApiClient.doPostRequest(url, nameValuePair);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Only a 200 response is parsed; any other status, or a parse error, leaves "" so
				// nothing is saved.
				if (resp.getStatusCode() == 200) {
					try {
						// The response field holding the updated list is chosen to match the item
						// type.
						if (isCourse) {
							downloadedItemsJsonArray = new JSONObject(resp.getResponse()).getJSONArray("downloadedCourses").toString();
						} else {
							downloadedItemsJsonArray = new JSONObject(resp.getResponse()).getJSONArray("downloadedBooks").toString();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return downloadedItemsJsonArray;
			}

			@Override
			protected void onPostExecute(String downloadedItemsJsonArray) {
				super.onPostExecute(downloadedItemsJsonArray);
				// Saving Updated list
				if (downloadedItemsJsonArray.length() > 0) {
					if (isCourse) {
						// The server's updated list replaces the whole stored count JSON for that
						// item type.
						SessionUtility.this.saveCourseDownloadCountJson(downloadedItemsJsonArray);
					} else {
						SessionUtility.this.saveBookDownloadCountJson(downloadedItemsJsonArray);
					}
				}
			}
		}.execute(null, null, null);
	}

	/***
	 * ASYNC TASK interact with API
	 * */

	private class userSignOutTask extends AsyncTask<String, Void, Void> {
		/**
		 * Posts the logout for the user id in args[0], then posts the push token with platform
		 * ANDROID, reusing the same parameter map.
		 */
		@Override
		protected Void doInBackground(String... args) {
			Map<String, String> nameValuePair = new HashMap<String, String>();
			try {
				try {
					// The logout post is sent with an empty parameter map.
					ApiClient.doPostRequest("/users/" + args[0] + "/logout", nameValuePair);
				} finally {
					// finally clears the ids even when the logout post throws; in that case the
					// exception skips the token post.
					ApplicationLevel.getInstance().setUserId("");
					ApplicationLevel.getInstance().setSessionId("");
				}
				// The token is read from preferences at this point; logoutUser does not clear it.
				nameValuePair.put("token", getFcmPushToken());
				nameValuePair.put("platform", "ANDROID");
				ApiClient.doPostRequest("fcm/token", nameValuePair);

			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

}
