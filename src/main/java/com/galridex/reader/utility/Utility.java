/*
 * Static helpers the rest of the app calls directly. Most methods keep no state; the mutable
 * statics are mRestartHomeScreen, offLineMode and sEmailVerificationOffered. The parsers turn one
 * server JSON object into one entity. Each field is read through optValue and its typed wrappers,
 * and all prices go through setPrices, so every product, course and package gets the same
 * defaults, number formatting and tax handling. The offline helpers rewrite the My Courses JSON
 * cached in the database and send course progress to the server on a background thread. Callers do
 * not need to call anything first, except that the helpers reading the session assume
 * SessionUtility's org JSON is present.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.BuildConfig;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.VerifyEmailActivity;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.PackageEntity;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app: device and network checks, dialogs, date and size
 * formatting, course-type checks, the parsers that turn server JSON into entities, and the offline
 * course bookkeeping.
 *
 * Server JSON read by the parsers. Store, library and package items are read field by field with
 * {@link #optField}: the "galridex:NAME" key at the top level, then inside "galridex:resource",
 * then the plain "NAME" key at the top level. The fields read are:
 * <ul>
 * <li>products: _id, title, authors (string, array or {galridex:author}), publisher,
 * subject-category, description, language, format (eBooks), type (videos), url, duration,
 * totalQuestions, sizeInMb or size (bytes), webUrlId, thumbnailUrl, price, mrp, discount (per
 * cent), sample / sampleSectionIds; per-country prices under multiCurrencyValues.{country};
 * resource "id" is the content id (BookIdExist).</li>
 * <li>courses: the above plus courseType, instructor, items (TOC), sampleSections, allowReview,
 * productVariants, singleClickCheckout, courses (package members), rating, totalRatings,
 * userCount, discussionCount; library courses also courseAvailability, offlineUsageMobile,
 * validityType, showValidity, availableForMarket, isExpired, validTill, timeRemaining (seconds),
 * and the livetests / liveclasses objects.</li>
 * <li>store rows (org categories and androidOptions.storeFilters): {title, url} where url is
 * /store/content/{type}[/{filter1}[/{filter2}...]][?sortBy=..&amp;sortDir=..&amp;title=..].</li>
 * </ul>
 */
public class Utility {

    /**
     * Log tag for the errors this class writes through GalridexLogger, which logs errors in every
     * build.
     */
    private static final String TAG = "Utility";

    /**
     * Status code of a ServiceResponse that never reached the server. It matches no HTTP status the
     * callers test for (200, 400, 403, 404, 409, 503).
     */
    public static final int NULL_STATUS_CODE = -1;

    /**
     * Set when a login or sign-up was started from inside the app (cart, free item, discussion);
     * the login screens then ask the home screen to rebuild for the signed-in user.
     */
    public static boolean mRestartHomeScreen = false;

    public static boolean offLineMode = false;

    /**
     * Set once the optional (non-compulsory) e-mail verification screen was offered in this
     * process, so it is not pushed again every time a library tab is shown.
     */
    private static boolean sEmailVerificationOffered = false;

    /**
     * Fallback used by getDeviceId when the platform gives no ANDROID_ID. Every such device sends
     * this same constant.
     */
    private static final String UNKNOWN_DEVICE_ID = "02:00:00:00:00:00";
    /**
     * The 'T' and 'Z' are quoted literals, not a time zone, so every formatter built from this
     * pattern must be set to UTC, as parseIsoDate and getDiscussionEntity do. A string without the
     * three-digit milliseconds part does not parse with it.
     */
    private static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    //********** Device, network and app ********//

    public static boolean isInternetConnected(Context context) {
        // With no context, the answer is "not connected", so callers skip network work instead of
        // failing.
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, which is also treated as offline.
        if (connectivityManager == null) {
            return false;
        }
        // Only the active default network is checked. A network that is still connecting counts as
        // not connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // With no context or no permission array nothing is checked and true is returned. An empty
        // array also gives true, because the loop never runs.
        if (context == null || permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            // A single permission that is not granted makes the whole check false; the rest are
            // not looked at.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Device id sent with login, downloads and offline registrations. It is the ANDROID_ID; when
     * the platform gives none, the generic id the server already knows is used.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        if (context != null) {
            // ANDROID_ID is read from the secure settings through the content resolver and can be
            // null or empty on some devices.
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UNKNOWN_DEVICE_ID;
        }
        return deviceId;
    }

    public static String getDeviceName() {
        // Build fields are null-guarded so the string calls below cannot throw.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // The manufacturer is not repeated when the model already starts with it, compared
        // case-insensitively. For example, manufacturer "Maker" with model "maker X1" gives "maker
        // X1", while model "X1" gives "Maker X1".
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return (manufacturer + " " + model).trim();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion(Context context) {
        String versionName = null;
        if (context != null) {
            try {
                // Flag 0 asks for the basic package info only, which is enough for versionName.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // A failed lookup is only logged; the code falls through to the build's own
                // version name below.
                GalridexLogger.error(TAG, "package info: " + e.getMessage());
            }
        }
        // Reached both when the lookup failed and when the package reports no name, so a non-null
        // string is always returned.
        if (versionName == null || versionName.isEmpty()) {
            versionName = BuildConfig.VERSION_NAME;
        }
        return versionName;
    }

    public static boolean isLocalyticsEnabled(Context context) {
        // The answer is the org setting with this tag, read through SessionUtility.
        return SessionUtility.getInstance(context).getBooleanFromOrgByTag("localytics");
    }

    //********** Dialogs and navigation ********//

    public static void alertdialog(Context context, String title, String message) {
        if (context == null) {
            return;
        }
        // A dialog shown on an activity that is finishing has no valid window to attach to, so it
        // is not shown at all.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The OK button only dismisses the dialog; the dialog can also be cancelled
                    // with back, because it is cancelable.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Called when the server answers "Auth token do not match": the session is dropped and the
     * login screen opened.
     */
    public static void startLoginActivity(Context context) {
        if (context == null) {
            return;
        }
        SessionUtility.getInstance(context).logoutUser("");
    }

    /**
     * Restarts the app from the launcher screen in a fresh task.
     */
    public static void doRestart(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, SplashScreenActivity.class);
        // CLEAR_TASK, used with NEW_TASK, empties the task before the splash screen starts, so
        // back does not return to the old screens. NEW_TASK is also what lets a context that is
        // not an activity start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // The calling activity is finished as well. For other contexts only the new task is
        // started.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public static boolean isLastActivityInStack(Activity activity) {
        // isTaskRoot is true when this activity is the first one in its task, so no earlier screen
        // is left to go back to.
        return activity != null && activity.isTaskRoot();
    }

    /**
     * Opens VerifyEmailActivity for a signed-in user whose e-mail is not verified, when the
     * organisation asks for verification. A compulsory verification is shown every time; an
     * optional one once per app process.
     */
    public static void showEmailVerificationPopUp(Context context) {
        if (context == null) {
            return;
        }
        SessionUtility prefs = SessionUtility.getInstance(context);
        // A signed-out user, or one whose user JSON has emailVerified true, never sees the screen.
        if (!prefs.isLoggedIn() || prefs.getBooleanFromUserJson("emailVerified")) {
            return;
        }
        boolean compulsory = prefs.getBooleanFromOrgByTag("userEmailVerifyCompulsory");
        // Compulsory verification skips both the setting and the once-per-process flag. Otherwise
        // the screen needs userEmailVerify on and must not have been offered yet in this process.
        if (!compulsory && (!prefs.getBooleanFromOrgByTag("userEmailVerify") || sEmailVerificationOffered)) {
            return;
        }
        // The flag is set before the activity starts, so any later call in this process skips an
        // optional verification, even if the user leaves the screen at once.
        sEmailVerificationOffered = true;
        Intent intent = new Intent(context, VerifyEmailActivity.class);
        // Starting an activity from a context that is not an activity requires NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Home tab opened after login on course stores: the organisation's androidOptions.landingScreen
     * ("blog" means the store, whose blog page StoreFragmentV2 opens), else My Courses, else the
     * default library tab.
     */
    public static String getDefaultLandingTab(Context context) {
        SessionUtility prefs = SessionUtility.getInstance(context);
        // getOrgResponseJson is not null-checked here; only androidOptions and landingScreen may
        // be missing.
        JSONObject androidOptions = prefs.getOrgResponseJson().optJSONObject("androidOptions");
        String landingScreen = androidOptions == null ? "" : androidOptions.optString("landingScreen", "").trim();
        // The value is compared trimmed and case-insensitively, so " Blog " also opens the store
        // tab.
        if (landingScreen.equalsIgnoreCase("blog") || landingScreen.equalsIgnoreCase("store")) {
            return "Store";
        }
        if (!landingScreen.isEmpty()) {
            // Any other non-empty landing screen is returned exactly as configured.
            return landingScreen;
        }
        if (prefs.hasCourseSupport()) {
            return "My Courses";
        }
        return getDefaultLibraryTab(context);
    }

    /**
     * First library tab the organisation sells into: courses, then eBooks, videos, assessments.
     */
    public static String getDefaultLibraryTab(Context context) {
        SessionUtility prefs = SessionUtility.getInstance(context);
        // The first match wins, in this order: courses, then eBooks or packages, then videos, then
        // assessments.
        if (prefs.isCoursePlatform() || prefs.getBooleanFromOrgByTag("library-courses")
                || prefs.getBooleanFromOrgByTag("storeCourses")) {
            return "My Courses";
        }
        if (prefs.getBooleanFromOrgByTag("storeEbooks") || prefs.getBooleanFromOrgByTag("storePackages")) {
            return "My eBooks";
        }
        if (prefs.getBooleanFromOrgByTag("storeVideos")) {
            return "My Videos";
        }
        if (prefs.getBooleanFromOrgByTag("storeAssessments")) {
            return "My Assessments";
        }
        // With no store flags set, the eBooks tab is used.
        return "My eBooks";
    }

    //********** Intents and files ********//

    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any mime type may be picked. CATEGORY_OPENABLE limits the choice to items that can be
        // opened as a stream through the content resolver.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    public static void createEmailIntent(Context context, String toEmail, String subject, String body, String chooserTitle) {
        // ACTION_SENDTO with a bare mailto: Uri offers only apps that handle mailto links. The
        // recipient, subject and body go in the extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            context.startActivity(Intent.createChooser(intent, chooserTitle));
        } catch (ActivityNotFoundException e) {
            // When no mail app exists, the recipient address is shown in a long toast instead.
            Toast.makeText(context, toEmail, Toast.LENGTH_LONG).show();
        }
    }

    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        // Copies the whole input in 2048-byte chunks. Neither stream is closed, so the caller
        // still owns both.
        final int bufferSize = 2048;
        byte[] buffer = new byte[bufferSize];
        int count;
        // A read of 0 bytes keeps looping; only -1 (end of stream) stops the copy.
        while ((count = is.read(buffer, 0, bufferSize)) != -1) {
            os.write(buffer, 0, count);
        }
        // Flushed once at the end, so a buffered output holds all bytes when the method returns.
        os.flush();
    }

    /**
     * Mime type by file extension, ignoring any query or fragment. Types the platform table may
     * lack (web assets, fonts, HLS) are answered from a short list.
     */
    public static String getMimeType(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        // Query and fragment are cut off first, so "a/img.PNG?v=2#top" ends as "a/img.PNG" and
        // gives extension "png".
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder or host, not the file.
        // "x.org/readerapi/page" therefore has no extension and gives null.
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        String extension = path.substring(dot + 1).toLowerCase(Locale.US);
        // The platform's table is asked first. The switch below is used only when it returns null
        // for the extension.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            return mimeType;
        }
        // The extension is already lower-cased, so "CSS" and "css" both reach "text/css". An
        // extension missing from both tables gives null.
        switch (extension) {
            case "html":
            case "htm":
                return "text/html";
            case "xhtml":
                return "application/xhtml+xml";
            case "css":
                return "text/css";
            case "js":
                return "application/javascript";
            case "json":
                return "application/json";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "svg":
                return "image/svg+xml";
            case "webp":
                return "image/webp";
            case "pdf":
                return "application/pdf";
            case "mp4":
                return "video/mp4";
            case "mp3":
                return "audio/mpeg";
            case "m3u8":
                return "application/vnd.apple.mpegurl";
            case "woff":
                return "font/woff";
            case "woff2":
                return "font/woff2";
            case "ttf":
                return "font/ttf";
            case "otf":
                return "font/otf";
            default:
                return null;
        }
    }

    /**
     * Where a downloaded book of the signed-in user lies: the download is unzipped into a folder
     * named after the book.
     */
    public static String getDownloadedBookPath(Context context, String bookId) {
        // SessionUtility's stored base path is used when set; an empty one falls back to
        // DownloadUtils' default base path.
        String basePath = SessionUtility.getInstance(context).getDownloadedBooksBasePath("");
        if (basePath.isEmpty()) {
            basePath = DownloadUtils.getBasePath(context);
        }
        // This is the same base/user/bookId layout that BookDecryptManager expects for the
        // unzipped book folder.
        return basePath + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + bookId;
    }

    /**
     * Local file of a finished DownloadManager download. The argument is the download id (the last
     * segment of a content://downloads/... link); a non-numeric one throws NumberFormatException.
     * Returns "" when the download is unknown or has no local file yet.
     */
    public static String getBookPathFromDownloadManager(Context context, String downloadId) {
        // The id is parsed before anything is checked, so surrounding spaces are allowed but any
        // other text throws.
        long id = Long.parseLong(downloadId.trim());
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            return "";
        }
        String path = "";
        // The query asks for only this download id, so at most one row is expected and only the
        // first is read.
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            return path;
        }
        try {
            if (cursor.moveToFirst()) {
                // getColumnIndex returns -1 for an unknown column, which the index check guards.
                // The value is the local URI string as DownloadManager reports it.
                int index = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                if (index >= 0 && cursor.getString(index) != null) {
                    path = cursor.getString(index);
                }
            }
        } finally {
            // The cursor is closed in finally, even if reading the column throws.
            cursor.close();
        }
        return path;
    }

    //********** Images and layout ********//

    /**
     * Converts a size in dp to pixels for this screen.
     */
    public static int dipToPixels(Context context, int dp) {
        // applyDimension gives a float that the cast truncates. At a density factor of 2.625, 10
        // dp is 26.25 and becomes 26 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // These fields are only set after a bounds-only decode, as in decodeSampledBitmap.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // A zero or negative requested size turns off scaling and decodes at full size.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // The factor doubles while both halved sides stay at least the requested size. For
        // 4000x3000 requested as 1000x1000, the halves are 2000 and 1500; factor 2 still fits
        // (1000 and 750 fails only on width), so the loop stops at 2.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * A picked image read through the content resolver and scaled down toward the size given, for
     * pickers that give no readable file path (Android 10 and later); null if it cannot be read.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the image size into options and returns no bitmap.
        options.inJustDecodeBounds = true;
        // The stream is opened a second time for the real decode, because the bounds pass has
        // already consumed this one.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
        // If the bounds pass could not read a size, outWidth and outHeight are -1, no halving
        // happens, and the factor stays 1.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /** The display name of a picked file, or else the last segment of its Uri. */
    public static String getDisplayName(Context context, Uri uri) {
        // try-with-resources accepts the null cursor that query may return, and the cursor is
        // closed whichever way the block ends.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        // Fallback when the provider has no display name. For example, the last segment of a
        // content Uri may be a numeric id rather than a file name.
        String name = uri.getLastPathSegment();
        return name != null ? name : "";
    }

    //********** Lists and JSON ********//

    /**
     * Spinner entries for a list field: the field's display name first (as the "nothing chosen"
     * entry), then its values.
     */
    public static List<String> getSpinnerData(String displayName, JSONArray listValues) throws JSONException {
        List<String> list = new ArrayList<>();
        // Index 0 is always the display name, which is why geIndexOfItemInList can answer 0 for
        // "not found".
        list.add(displayName);
        if (listValues != null) {
            for (int i = 0; i < listValues.length(); i++) {
                // getString turns non-string entries into their text form instead of skipping
                // them.
                list.add(listValues.getString(i));
            }
        }
        return list;
    }

    /**
     * Position of value in list, or 0 (the display-name entry) when it is not there.
     */
    public static int geIndexOfItemInList(String value, List<String> list) {
        if (value == null || list == null) {
            return 0;
        }
        // A value not in the list falls back to the display-name entry at 0, not to -1.
        int index = list.indexOf(value);
        return index < 0 ? 0 : index;
    }

    /**
     * The values of an object keyed by session (e.g. course analytics "courseId-date") as an array.
     */
    public static JSONArray toJSONArray(JSONObject jsonObject) {
        JSONArray jsonArray = new JSONArray();
        if (jsonObject == null) {
            return jsonArray;
        }
        // Keys are dropped and only the values are kept, in the order keys() returns them.
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            jsonArray.put(jsonObject.opt(keys.next()));
        }
        return jsonArray;
    }

    /**
     * Merges an array of objects (e.g. [{questionId:[options]}, ...]) into one object.
     */
    public static JSONObject toJSONObject(JSONArray jsonArray) throws JSONException {
        JSONObject merged = new JSONObject();
        if (jsonArray == null) {
            return merged;
        }
        // Entries that are not objects are skipped.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // When two entries have the same key, the later entry's value replaces the earlier
                // one.
                merged.put(key, item.get(key));
            }
        }
        return merged;
    }

    /**
     * Recent-books entries, most recently opened ("time_stamp") first.
     */
    public static JSONArray sortJsonArrayOnCreatedDate(JSONArray jsonArray) {
        List<JSONObject> items = new ArrayList<>();
        // Entries that are not objects are dropped from the result.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            if (item != null) {
                items.add(item);
            }
        }
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject first, JSONObject second) {
                // A missing or non-numeric time_stamp counts as 0, so such entries sort last.
                long firstTime = first.optLong("time_stamp", 0);
                long secondTime = second.optLong("time_stamp", 0);
                // Compares the values instead of subtracting them, so large millisecond values
                // cannot overflow an int result. Equal stamps compare as 0, and Collections.sort
                // is stable, so they keep their input order.
                return firstTime == secondTime ? 0 : (firstTime > secondTime ? -1 : 1);
            }
        });
        JSONArray sorted = new JSONArray();
        for (JSONObject item : items) {
            sorted.put(item);
        }
        return sorted;
    }

    //********** Dates, times and sizes ********//

    public static String getDate(long milliSeconds, String dateFormat) {
        // Formats in the device's locale and default time zone, so digits and month names follow
        // the user's language.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Like getDate, but with fixed (US) digits and names, because some results are used as keys
     * (e.g. the course analytics "dd-MM-yyyy" day).
     */
    public static String getDateFromTimeInMillies(long milliSeconds, String dateFormat) {
        // Only the locale is fixed here; the time zone is still the device default, so the same
        // instant can give a different day on another zone.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
        return formatter.format(new Date(milliSeconds));
    }

    /**
     * "5 minutes ago" style text for a date string in the given format. A string that does not
     * parse is returned unchanged.
     */
    public static String getTimeDifferenceFromDate(String dateString, SimpleDateFormat dateFormat) {
        if (dateString == null) {
            return "";
        }
        try {
            // The caller's formatter decides the time zone used to read the string.
            Date date = dateFormat.parse(dateString);
            long now = System.currentTimeMillis();
            // A future date is clamped to now, so clock skew shows "just now" instead of "in 5
            // minutes".
            long time = Math.min(date.getTime(), now);
            // Anything less than a minute old skips the platform text and says "just now".
            if (now - time < DateUtils.MINUTE_IN_MILLIS) {
                return "just now";
            }
            // With minute resolution the platform gives text such as "5 minutes ago" or, for older
            // dates, a date string.
            return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            return dateString;
        }
    }

    /**
     * Server ISO date ("2020-01-02T03:04:05.678Z", UTC) as a display date ("02 Jan 2020").
     */
    public static String stringToGalridexDate(String isoDate) {
        if (isoDate == null) {
            return "";
        }
        // Accepts the string with or without milliseconds; an unparsable string is returned
        // unchanged.
        Date date = parseIsoDate(isoDate);
        if (date == null) {
            return isoDate;
        }
        // The date is formatted in the device's locale and time zone, so the day shown can differ
        // from the UTC day in the string.
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date);
    }

    /**
     * Seconds as "1 hr 5 min", "5 min 30 sec" or "30 sec".
     */
    public static String getHumanReadableTime(int seconds) {
        // For example, 3930 seconds gives 1 h, 5 min, 30 s, shown as "1 hr 5 min": seconds are
        // dropped once there are hours, and 0 minutes would give "1 hr". 0 gives "0 sec".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        StringBuilder builder = new StringBuilder();
        if (hours > 0) {
            builder.append(hours).append(" hr");
            if (minutes > 0) {
                builder.append(" ").append(minutes).append(" min");
            }
        } else if (minutes > 0) {
            builder.append(minutes).append(" min");
            if (secs > 0) {
                builder.append(" ").append(secs).append(" sec");
            }
        } else {
            builder.append(secs).append(" sec");
        }
        return builder.toString();
    }

    /**
     * Seconds as "HH:mm:ss".
     */
    public static String getDurationString(int seconds) {
        // Negative input shows as "00:00:00".
        if (seconds < 0) {
            seconds = 0;
        }
        // Hours are not capped. 3725 gives "01:02:05" and 360000 gives "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    public static String getHumanReadableByteCount(long bytes) {
        // Below 1024 the exact count is shown, e.g. "512 B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        // The exponent is the power of 1024 that fits. 1536 bytes gives log ratio 1.06, so
        // exponent 1, "KB", and 1536 / 1024 = 1.5 gives "1.5 KB".
        int exponent = (int) (Math.log(bytes) / Math.log(1024));
        // Capped at 4 so charAt stays inside "KMGT". Sizes of 1024^5 bytes and more are still
        // shown in TB.
        exponent = Math.min(exponent, 4);
        String unit = "KMGT".charAt(exponent - 1) + "B";
        return String.format(Locale.US, "%.1f %s", bytes / Math.pow(1024, exponent), unit);
    }

    /**
     * Sub-title of a course section, e.g. "3 videos | 1 pdf | 2 tests", leaving out zero counts.
     */
    public static String getSubTitle(int videosCount, int pdfCount, int otherCount, int assessmentCount, int liveClassCount) {
        // The order is fixed and differs from the parameter order: videos, pdfs, tests, live
        // classes, other items. For example (3, 1, 5, 2, 0) gives "3 videos | 1 pdf | 2 tests | 5
        // items". All zeros give "".
        List<String> parts = new ArrayList<>();
        if (videosCount > 0) {
            parts.add(videosCount + (videosCount == 1 ? " video" : " videos"));
        }
        if (pdfCount > 0) {
            parts.add(pdfCount + (pdfCount == 1 ? " pdf" : " pdfs"));
        }
        if (assessmentCount > 0) {
            parts.add(assessmentCount + (assessmentCount == 1 ? " test" : " tests"));
        }
        if (liveClassCount > 0) {
            parts.add(liveClassCount + (liveClassCount == 1 ? " live class" : " live classes"));
        }
        if (otherCount > 0) {
            parts.add(otherCount + (otherCount == 1 ? " item" : " items"));
        }
        return TextUtils.join(" | ", parts);
    }

    //********** Money and orders ********//

    public static String getCurrencySymbol(String currencyCode) {
        if (currencyCode == null || currencyCode.isEmpty()) {
            return "";
        }
        String code = currencyCode.trim().toUpperCase(Locale.US);
        // The code is trimmed and upper-cased, so " inr" gives the rupee sign.
        switch (code) {
            // These four get a fixed symbol whatever the device locale, where Currency could
            // answer with a code or a prefixed form.
            case "INR":
                return "\u20B9";
            case "USD":
                return "$";
            case "EUR":
                return "\u20AC";
            case "GBP":
                return "\u00A3";
            default:
                try {
                    // Other valid codes use the locale's symbol, which can be the code itself.
                    return Currency.getInstance(code).getSymbol(Locale.getDefault());
                } catch (IllegalArgumentException e) {
                    // An unknown code returns the caller's original, untrimmed string.
                    return currencyCode;
                }
        }
    }

    /**
     * A new order id for the payment gateways: letters and digits only, unique per checkout.
     */
    public static String createOrderID() {
        // nextInt(9000) + 1000 is always a four-digit number from 1000 to 9999. Appended after
        // "ORD" and the current milliseconds, it keeps the id letters and digits only.
        int suffix = new Random().nextInt(9000) + 1000;
        return "ORD" + System.currentTimeMillis() + suffix;
    }

    //********** Course types ********//

    public static boolean isSdCardBasedCourse(String courseType) {
        // equalsIgnoreCase is false for null, so a missing type is none of these three kinds.
        return GalridexConstants.COURSE_TYPE_SDCARD.equalsIgnoreCase(courseType);
    }

    public static boolean isGamifiedCourse(String courseType) {
        return GalridexConstants.COURSE_TYPE_GAMIFIED.equalsIgnoreCase(courseType);
    }

    public static boolean isNormalCourse(String courseType) {
        return GalridexConstants.COURSE_TYPE_NORMAL.equalsIgnoreCase(courseType);
    }

    /**
     * Courses whose items are downloaded one by one; sd-card and gamified courses are downloaded
     * (or imported) as a whole.
     */
    public static boolean isIndivisualItemDownload(String courseType) {
        // A null or unknown type is neither sd-card nor gamified, so it counts as downloaded item
        // by item.
        return !isSdCardBasedCourse(courseType) && !isGamifiedCourse(courseType);
    }

    public static String youtubeUrlToVideoId(String url) {
        if (url == null) {
            return "";
        }
        String value = url.trim();
        Pattern pattern = Pattern.compile("(?:youtube(?:-nocookie)?\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/|live/)|youtu\\.be/)([A-Za-z0-9_-]{11})");
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // A bare 11-character id is accepted as it stands; anything else gives "".
        if (value.matches("[A-Za-z0-9_-]{11}")) {
            return value;
        }
        return "";
    }

    //********** Offline course state ********//

    /**
     * Records the viewing time left for a viewing-hours course in the cached My Courses list.
     * Returns true when the time is used up: the course is then marked expired in that list and
     * the caller must end access.
     */
    public static boolean updateOfflineCourseList(Context context, String courseId, Integer timeRemaining) {
        // With no time reported, nothing is stored and the course is not treated as expired.
        if (timeRemaining == null) {
            return false;
        }
        // The result depends only on timeRemaining. A missing context, user, cache or course
        // changes what is saved, but not the answer.
        boolean expired = timeRemaining <= 0;
        ApplicationLevel app = ApplicationLevel.getInstance();
        String userId = app == null ? null : app.getUserId_2();
        if (context != null && userId != null && !userId.isEmpty()) {
            try {
                String cached = GalridexDbUtility.getMyCoursesJsonFromDb(userId, context);
                if (cached != null && !cached.isEmpty()) {
                    JSONObject response = new JSONObject(cached);
                    // The cached response must be {data: {data: [courses]}}. Any other shape
                    // throws JSONException, which is logged and leaves the cache unchanged.
                    JSONArray courses = response.getJSONObject("data").getJSONArray("data");
                    for (int i = 0; i < courses.length(); i++) {
                        JSONObject course = courses.getJSONObject(i);
                        if (course.optString("_id").equals(courseId)) {
                            // Negative times are stored as 0. isExpired is only ever set to true
                            // here, never cleared.
                            course.put("timeRemaining", Math.max(timeRemaining, 0));
                            if (expired) {
                                course.put("isExpired", true);
                            }
                            // The whole response is written back only when a course matched; with
                            // no match the database is not touched.
                            GalridexDbUtility.insertUpdateMyCoursesTable(userId, context, response.toString());
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                GalridexLogger.error(TAG, "offline course list: " + e.getMessage());
            }
        }
        return expired;
    }

    /**
     * Sends the progress kept for a downloaded course to the server and stores the server's report
     * back, in the background. Needs a connection; failures are left for the next sync.
     */
    public static void syncOfflineCourseProgress(final JSONObject courseReport, final String courseId, Context context) {
        // Returns at once without a report, a course id or a connection; nothing is queued for
        // later.
        if (courseReport == null || courseId == null || !isInternetConnected(context)) {
            return;
        }
        // SessionUtility is fetched on the calling thread and captured, so the background code
        // never touches the context.
        final SessionUtility prefs = SessionUtility.getInstance(context);
        // THREAD_POOL_EXECUTOR runs the task in parallel rather than behind other AsyncTasks on
        // the serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Missing report fields are sent as 0, false or an empty array, so the update
                    // body always has these four keys.
                    JSONObject data = new JSONObject();
                    data.put("totalTime", courseReport.optLong("totalTime", 0));
                    data.put("progress", courseReport.optInt("progress", 0));
                    data.put("completed", courseReport.optBoolean("completed", false));
                    Object courseItems = courseReport.opt("courseItems");
                    data.put("courseItems", courseItems == null ? new JSONArray() : courseItems);
                    // timeRemaining is sent only when the report has it, so courses without
                    // viewing-hours time do not get a 0 sent.
                    if (courseReport.has("timeRemaining")) {
                        data.put("timeRemaining", courseReport.optInt("timeRemaining"));
                    }
                    Map<String, String> params = new HashMap<>();
                    params.put("data", data.toString());
                    // The update is posted as one form field "data" holding the JSON text. Any
                    // status other than 200 ends the task without fetching the report.
                    ServiceResponse response = ApiClient.doPostRequest("courses/" + courseId + "/report/update", params);
                    if (response == null || response.getStatusCode() != 200) {
                        return null;
                    }
                    // The report is fetched again only after a successful update, so the stored
                    // copy shows the server's result, not the local one.
                    ServiceResponse reportResponse = ApiClient.doGetRequest("courses/" + courseId + "/report/get", new HashMap<String, String>());
                    if (reportResponse != null && reportResponse.getStatusCode() == 200) {
                        JSONObject saved = new JSONObject();
                        saved.put("course_id", courseId);
                        saved.put("report", new JSONObject(reportResponse.getResponse()));
                        // Stored as {course_id, report}. A GET that is not 200 leaves the earlier
                        // stored report in place.
                        prefs.saveCourseReportJsonArray(courseId, saved);
                    }
                } catch (IOException | JSONException | IllegalStateException e) {
                    GalridexLogger.error(TAG, "course progress sync: " + e.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //********** Parsers ********//

    /**
     * A store product (eBooks, videos, assessments, packages) or a library video.
     */
    public static BookEntity parseProductResponse(JSONObject json, String type, String country) throws JSONException {
        BookEntity entity = new BookEntity();
        JSONObject resource = json.optJSONObject("galridex:resource");
        // _id wins; without it the id field is looked up through optValue's usual order.
        String id = json.optString("_id", optField(json, "id"));
        // The content id used for downloads and eBook covers is the resource's id when given, else
        // the product id.
        String contentId = resource != null && resource.has("id") ? resource.optString("id") : id;

        entity.setBookJsonObject(json.toString());
        entity.setProductType(type == null ? "" : type);
        entity.setBookId(id);
        entity.setBookIdExist(contentId);
        entity.setTitle(optField(json, "title"));
        entity.setAuthor(getAuthors(json));
        entity.setPublisher(optField(json, "publisher"));
        entity.setSubject(optField(json, "subject-category", optField(json, "subject")));
        entity.setDescription(optField(json, "description"));
        entity.setDisplayLanguage(optField(json, "language"));
        entity.setWebUrlId(optField(json, "webUrlId", id));
        entity.setCourseType(optField(json, "courseType"));
        // eBook covers are addressed by content id, all other types by product id.
        entity.setThumbnailUrl(getThumbnailUrl(json, coverFolder(type), "eBooks".equalsIgnoreCase(type) ? contentId : id));
        entity.setSample(isSampleAvailable(json));

        if ("eBooks".equalsIgnoreCase(type)) {
            // eBooks without a format count as "reflow". Only eBooks get a size, and getSize can
            // leave it null.
            entity.setBookType(optField(json, "format", "reflow"));
            entity.setSizeInMb(getSize(json));
        } else if ("videos".equalsIgnoreCase(type)) {
            // The video type comes from "type", else from "videoType".
            entity.setBookType(optField(json, "type", optField(json, "videoType")));
            entity.setVideoUrl(optField(json, "url"));
            entity.setVideoDuration(optField(json, "duration", "0"));
        } else if ("assessments".equalsIgnoreCase(type)) {
            entity.setTotalQuestionCount(optField(json, "totalQuestions", "0"));
        }

        // gstRate 0, so store products keep their listed price as the price and get no
        // price-without-tax.
        setPrices(entity, json, country, 0);
        return entity;
    }

    /**
     * A store course or course package; gstRate (per cent) is added to the listed price, which is
     * then kept as the price without tax.
     */
    public static BookEntity parseCourseResponse(SessionUtility prefs, JSONObject json, String country, int gstRate) throws JSONException {
        BookEntity entity = new BookEntity();
        JSONObject resource = json.optJSONObject("galridex:resource");
        String id = json.optString("_id", optField(json, "id"));
        // A course without courseType is treated as a normal course.
        String courseType = optField(json, "courseType", GalridexConstants.COURSE_TYPE_NORMAL);

        entity.setBookJsonObject(json.toString());
        entity.setBookId(id);
        entity.setBookIdExist(resource != null && resource.has("id") ? resource.optString("id") : id);
        entity.setCourseType(courseType);
        // Only the package course type makes a "package" item; every other course type is
        // "courses".
        entity.setProductType(GalridexConstants.COURSE_TYPE_PACKAGE.equalsIgnoreCase(courseType) ? "package" : "courses");
        entity.setTitle(optField(json, "title"));
        entity.setPublisher(optField(json, "instructor", optField(json, "publisher")));
        entity.setAuthor(getAuthors(json));
        entity.setSubject(optField(json, "subject-category", optField(json, "subject")));
        entity.setDescription(optField(json, "description"));
        entity.setWebUrlId(optField(json, "webUrlId", id));
        entity.setThumbnailUrl(getThumbnailUrl(json, "courses", id));
        // The count is the length of the "courses" array, so a normal course shows "0".
        entity.setCourseCountInPackage(String.valueOf(optArrayLength(json, "courses")));
        entity.setSample(isSampleAvailable(json));
        entity.setSampleSectionJsonArray(optArrayString(json, "sampleSections"));
        entity.setCourseTocItemsJsonArray(optArrayString(json, "items"));
        entity.setAllowReview(optBoolean(json, "allowReview", true));
        entity.setProductVariant(optArrayLength(json, "productVariants") > 0 || optBoolean(json, "productVariant", false));
        // singleClickCheckout falls back to the org flag, and to false when prefs is null.
        entity.setSingleClickCheckout(optBoolean(json, "singleClickCheckout", prefs != null && prefs.getBooleanFromOrgByTag("singleClickCheckout")));
        // The rating is always shown with one decimal: "4" becomes "4.0" and a missing or
        // malformed one "0.0".
        entity.setRating(formatRating(optField(json, "rating", "0")));
        entity.setTotalRatings(optInt(json, "totalRatings"));
        entity.setUserCount(optInt(json, "userCount"));
        entity.setDiscussionCount(optInt(json, "discussionCount"));

        // gstRate is applied here: with gstRate 18 and price 100, price becomes "118" and price
        // without tax "100".
        setPrices(entity, json, country, gstRate);
        return entity;
    }

    /**
     * A course of the signed-in user (v1/users/circleData/get). Viewing-hours courses also refresh
     * the stored viewing time left.
     */
    public static BookEntity getMyCourse(SessionUtility prefs, JSONObject json, List<String> downloadedCoursesIdList) throws JSONException {
        BookEntity entity = new BookEntity();
        // getString throws when _id is missing, so every My Courses entry must have one.
        String id = json.getString("_id");
        String courseType = optField(json, "courseType", GalridexConstants.COURSE_TYPE_NORMAL);
        String validityType = optField(json, "validityType");

        entity.setBookJsonObject(json.toString());
        entity.setBookId(id);
        entity.setBookIdExist(id);
        entity.setCourseType(courseType);
        entity.setProductType(GalridexConstants.COURSE_TYPE_PACKAGE.equalsIgnoreCase(courseType) ? "package" : "courses");
        entity.setTitle(optField(json, "title"));
        entity.setPublisher(optField(json, "instructor", optField(json, "publisher")));
        entity.setWebUrlId(optField(json, "webUrlId"));
        entity.setThumbnailUrl(getThumbnailUrl(json, "courses", id));
        entity.setValidityType(validityType);
        entity.setAllowOffLine(optBoolean(json, "offlineUsageMobile", false));
        entity.setAvailableOnAndroid(isAvailableOnAndroid(optField(json, "courseAvailability")));
        entity.setAvailableForMarket(optBoolean(json, "availableForMarket", true));
        entity.setShowValidity(optBoolean(json, "showValidity", true));
        entity.setUserCount(optInt(json, "userCount"));
        entity.setDiscussionCount(optInt(json, "discussionCount"));
        JSONObject liveTests = json.optJSONObject("livetests");
        JSONObject liveClasses = json.optJSONObject("liveclasses");
        entity.setLiveTestCount(liveTests == null ? 0 : liveTests.length());
        entity.setLiveClassCount(liveClasses == null ? 0 : liveClasses.length());
        // The label is chosen only by whether the id is in the downloaded list: "Remove" when
        // present, else "Download".
        if (downloadedCoursesIdList != null && downloadedCoursesIdList.contains(id)) {
            entity.setDonloadStatus("Remove");
        } else {
            entity.setDonloadStatus("Download");
        }

        // The course counts as expired if any one of these holds: the server flag, a validTill
        // already past, or no viewing time left.
        boolean expired = optBoolean(json, "isExpired", false);
        String validityLabel = "";
        Date validTill = getDateField(json, "validTill");
        if (validTill != null) {
            // validTill is compared with the device clock, so a past date marks the course expired
            // even when isExpired is false.
            if (validTill.getTime() < System.currentTimeMillis()) {
                expired = true;
            }
            validityLabel = "Valid till " + new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(validTill);
        }
        // Only viewing-hours courses that report timeRemaining get the hours label and refresh the
        // stored validity.
        if (json.has("timeRemaining") && validityType.contains(GalridexConstants.COURSE_VALIDITY_TYPE_VIEWING_HOURS)) {
            int timeRemaining = Math.max(json.optInt("timeRemaining", 0), 0);
            if (prefs != null) {
                // The stored viewing time is refreshed before the expiry check. A course with no
                // time left therefore stores 0.
                prefs.updateValidityJson(id, timeRemaining, true);
            }
            if (timeRemaining <= 0) {
                expired = true;
            }
            String hoursLabel = getHumanReadableTime(timeRemaining) + " left";
            // With both kinds of validity the parts are joined with " | "; with hours only, the
            // label is e.g. "1 hr 5 min left". The label is stored in the subject field.
            validityLabel = validityLabel.isEmpty() ? hoursLabel : validityLabel + " | " + hoursLabel;
        }
        entity.setExpired(expired);
        entity.setSubject(validityLabel);
        return entity;
    }

    public static BookEntity packageEntityToBookEntity(PackageEntity packageEntity) {
        BookEntity entity = new BookEntity();
        entity.setBookId(packageEntity.getPackageId());
        entity.setBookIdExist(packageEntity.getPackageId());
        // Converted packages use the type "packages", not the "package" value the course parsers
        // give to course packages.
        entity.setProductType("packages");
        entity.setCourseType("");
        entity.setTitle(packageEntity.getPackageTitle());
        entity.setPublisher(packageEntity.getPublisher());
        entity.setPrice(packageEntity.getPrice());
        entity.setMrp(packageEntity.getMrp());
        entity.setDiscount(packageEntity.getDiscount());
        entity.setDescription(packageEntity.getDescription());
        entity.setThumbnailUrl(packageEntity.getThumbnailUrl());
        entity.setWebUrlId(packageEntity.getWebUrlId());
        entity.setBookJsonObject(packageEntity.getPackageObject());
        return entity;
    }

    /**
     * A store row from an organisation category entry {title, url}. Its skip starts one page
     * before 0, so the first page request (which adds a page) asks for skip 0.
     */
    public static StoreHomeEntity parseStoreUrl(JSONObject storeJson, String type) {
        String url = storeJson.optString("url", "");
        StoreHomeEntity entity = parseStorePath(url, type);
        // The title comes from "title", else "name". When both are empty, the title derived from
        // the path is kept.
        String title = storeJson.optString("title", storeJson.optString("name", ""));
        if (!title.isEmpty()) {
            entity.setTitle(title);
        }
        return entity;
    }

    /**
     * A store row from a full web-store link, https://{orgDomain}/store/content/{type}/...
     */
    public static StoreHomeEntity parseStoreUrl(String url, String orgDomain) {
        String path = url == null ? "" : url.trim();
        if (orgDomain != null && !orgDomain.isEmpty()) {
            int index = path.indexOf(orgDomain);
            if (index >= 0) {
                path = path.substring(index + orgDomain.length());
            }
        }
        return parseStorePath(path, null);
    }

    public static ReviewsEntity parseCourseReviews(JSONObject json, SimpleDateFormat dateFormat, boolean isMyReview) throws JSONException {
        ReviewsEntity entity = new ReviewsEntity();
        entity.setId(json.optString("_id", json.optString("id", "")));
        JSONObject owner = json.optJSONObject("owner-info");
        // The name field wins over the owner's first name; an empty result is shown as "User".
        String name = json.optString("name", owner == null ? "" : owner.optString("fname", ""));
        entity.setOwnerName(name.isEmpty() ? "User" : name);
        entity.setReviewTextm(json.optString("review", json.optString("text", "")));
        entity.setRating((float) json.optDouble("rating", 0));
        String created = "";
        // createdDate can be an object with "$date" or a plain string; both reach the same
        // relative-time text.
        if (json.optJSONObject("createdDate") != null) {
            created = json.getJSONObject("createdDate").optString("$date", "");
        } else {
            created = json.optString("createdDate", "");
        }
        entity.setCreatedDate(created.isEmpty() ? "" : getTimeDifferenceFromDate(created, dateFormat));
        String userId = json.optString("userId", "");
        // Without a userId no profile image URL is built.
        entity.setProfileImageUrl(userId.isEmpty() ? "" : getProfileThumbUrl(userId));
        entity.setFeatured(json.optBoolean("featured", json.optBoolean("isFeatured", false)));
        entity.setMyReview(isMyReview);
        entity.setVerifiedPurchase(json.optBoolean("verifiedPurchase", json.optBoolean("isVerifiedPurchase", false)));
        return entity;
    }

    /** The first of a post's "images" as the post's image (its URL and size); none leaves the post without one. */
    public static void setPostImage(DiscussionEntity item, JSONObject feedObj) throws JSONException {
        JSONArray images = feedObj.optJSONArray("images");
        if (images != null && images.length() > 0) {
            JSONObject image = images.getJSONObject(0);
            item.setImgUrl(getApiRoot() + "activities/" + item.getFeedId() + "/images/" + image.optString("name"));
            // A missing width or height becomes 1 rather than 0.
            item.setImgWidth(image.optInt("width", 1));
            item.setImgHeight(image.optInt("height", 1));
        }
    }

    /**
     * A discussion feed entry (the same JSON PostDetailActivity reads) plus its first image and
     * the title of the course item it belongs to.
     */
    public static DiscussionEntity getDiscussionEntity(JSONObject feedObj) throws JSONException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(ISO_DATE_FORMAT, Locale.US);
        // One UTC formatter is shared by the post and all its comments, built per call because
        // SimpleDateFormat keeps mutable state. Dates without milliseconds do not parse and are
        // shown as given.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        DiscussionEntity item = new DiscussionEntity();
        String feedId = feedObj.getString("_id");
        item.setFeedId(feedId);
        item.setPinned(feedObj.optBoolean("isPinned", false));
        item.setPostHtml(linkHashTags(feedObj.optString("post-html-text", "")));
        String ownerId = feedObj.optString("ownerId", "");
        item.setOwnerId(ownerId);
        item.setProfileImageUrl(getProfileThumbUrl(ownerId));
        JSONObject ownerInfo = feedObj.optJSONObject("owner-info");
        item.setName(ownerInfo == null ? "User" : ownerInfo.optString("fname", "User"));
        // Any role other than student counts as admin. A missing role counts as student, so such
        // posts are not admin posts.
        item.setIsAdmin(ownerInfo != null && !ownerInfo.optString("role", "student").equalsIgnoreCase("student"));
        JSONObject created = feedObj.optJSONObject("createdDate");
        // A post without a createdDate object gets an empty time, not "just now".
        item.setCreatedDate(created == null ? "" : getTimeDifferenceFromDate(created.optString("$date", ""), dateFormat));
        item.setCourseItemTitle(feedObj.optString("courseItemTitle", ""));
        setPostImage(item, feedObj);

        ArrayList<CommentsEntity> comments = new ArrayList<>();
        JSONArray commentsArray = feedObj.optJSONArray("comments");
        if (commentsArray != null) {
            for (int j = 0; j < commentsArray.length(); j++) {
                // getJSONObject throws when a comment is not an object, which fails the whole
                // post.
                JSONObject commentObj = commentsArray.getJSONObject(j);
                CommentsEntity comment = new CommentsEntity();
                JSONObject commentOwner = commentObj.optJSONObject("comment-owner-info");
                comment.setName(commentOwner == null ? "" : commentOwner.optString("fname", ""));
                comment.setIsAdmin(commentOwner != null && !commentOwner.optString("role", "student").equalsIgnoreCase("student"));
                comment.setCommentId(commentObj.optString("_id", ""));
                comment.setCommentHtml(linkHashTags(commentObj.optString("comment-html-text", "")));
                JSONObject commentDate = commentObj.optJSONObject("createdDate");
                comment.setTime(commentDate == null ? "" : getTimeDifferenceFromDate(commentDate.optString("$date", ""), dateFormat));
                String commentUserId = commentObj.optString("userId", "");
                comment.setUserId(commentUserId);
                comment.setProfileUrl(getProfileThumbUrl(commentUserId));
                comments.add(comment);
            }
        }
        item.setComments(comments);
        return item;
    }

    /**
     * Store offer banners [{imageUrl, url}] from the organisation (androidOptions.storeOffers,
     * else storeOffers).
     */
    public static JSONArray getStoreOffersImages(SessionUtility prefs) {
        JSONObject org = prefs.getOrgResponseJson();
        JSONObject androidOptions = org.optJSONObject("androidOptions");
        // The list in androidOptions wins; the top-level storeOffers is read only when
        // androidOptions has none.
        JSONArray offers = androidOptions == null ? null : androidOptions.optJSONArray("storeOffers");
        if (offers == null) {
            offers = org.optJSONArray("storeOffers");
        }
        return offers == null ? new JSONArray() : offers;
    }

    //********** Parser helpers ********//

    private static String getApiRoot() {
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Boolean.TRUE.equals treats a null flag as false, so the IP root is used only when the
        // flag is set to true.
        if (app != null && Boolean.TRUE.equals(app.isIpBaseUrl())) {
            return BuildConfig.IP_ROOT;
        }
        return BuildConfig.URL_ROOT;
    }

    private static String getProfileThumbUrl(String userId) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        // The signed-in user's id is sent as a query parameter, or an empty value when nobody is
        // signed in.
        String currentUserId = app == null || app.getUserId_2() == null ? "" : app.getUserId_2();
        return getApiRoot() + "profile/" + userId + "/thumb?userId=" + currentUserId;
    }

    private static Object optValue(JSONObject json, String name) {
        String key = "galridex:" + name;
        // has() is true even when the value is JSON null, so a null-valued key stops the search at
        // that level. optField then gives the fallback instead of checking the later keys.
        if (json.has(key)) {
            return json.opt(key);
        }
        JSONObject resource = json.optJSONObject("galridex:resource");
        if (resource != null && resource.has(key)) {
            return resource.opt(key);
        }
        if (json.has(name)) {
            return json.opt(name);
        }
        return null;
    }

    private static String optField(JSONObject json, String name) {
        return optField(json, name, "");
    }

    private static String optField(JSONObject json, String name, String fallback) {
        Object value = optValue(json, name);
        // Missing and JSON null values both give the fallback.
        if (value == null || value == JSONObject.NULL) {
            return fallback;
        }
        // Decimal numbers go through formatAmount, so 499.0 reads as "499" and 0.0 as "0".
        // Integers use their normal text.
        if (value instanceof Double || value instanceof Float) {
            return formatAmount(((Number) value).doubleValue());
        }
        // An empty string also gives the fallback, so "" never hides a default.
        String text = value.toString();
        return text.isEmpty() ? fallback : text;
    }

    private static boolean optBoolean(JSONObject json, String name, boolean fallback) {
        Object value = optValue(json, name);
        // Only real booleans and the strings "true" or "false" in any case count. Numbers such as
        // 1 give the fallback.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = (String) value;
            if (text.equalsIgnoreCase("true")) {
                return true;
            }
            if (text.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return fallback;
    }

    private static int optInt(JSONObject json, String name) {
        Object value = optValue(json, name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            // Numeric strings are parsed as double and truncated, so "4.7" gives 4. Non-numeric
            // text gives 0.
            try {
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    private static int optArrayLength(JSONObject json, String name) {
        Object value = optValue(json, name);
        return value instanceof JSONArray ? ((JSONArray) value).length() : 0;
    }

    private static String optArrayString(JSONObject json, String name) {
        Object value = optValue(json, name);
        // Missing or non-array values become "[]", so callers can always parse the result as a
        // JSON array.
        return value instanceof JSONArray ? value.toString() : "[]";
    }

    private static double parseAmount(String value, double fallback) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Whole amounts without decimals ("0", "499"), others with two ("499.50"), because the callers
     * test a free item with equals("0").
     */
    private static String formatAmount(double amount) {
        // Exactly whole amounts print without decimals: 499.0 gives "499", while 499.5 gives
        // "499.50".
        if (amount == Math.rint(amount)) {
            return String.valueOf((long) amount);
        }
        return String.format(Locale.US, "%.2f", amount);
    }

    private static String formatRating(String rating) {
        double value = parseAmount(rating, 0);
        // Rounded to one decimal with a '.' separator whatever the device locale.
        return String.format(Locale.US, "%.1f", value);
    }

    private static void setPrices(BookEntity entity, JSONObject json, String country, int gstRate) {
        JSONObject priceSource = json;
        // A country's entry in multiCurrencyValues replaces the whole price source: price, mrp and
        // discount are all read from it. An unknown country keeps the base fields.
        if (country != null && !country.isEmpty()) {
            Object currencyValues = optValue(json, "multiCurrencyValues");
            if (currencyValues instanceof JSONObject && ((JSONObject) currencyValues).optJSONObject(country) != null) {
                priceSource = ((JSONObject) currencyValues).optJSONObject(country);
            }
        }
        double price = parseAmount(optField(priceSource, "price"), 0);
        // Without an mrp the price is used, and an mrp below the price is raised to it. The
        // derived discount therefore never comes out negative.
        double mrp = parseAmount(optField(priceSource, "mrp"), price);
        if (mrp < price) {
            mrp = price;
        }
        double discount;
        String discountValue = optField(priceSource, "discount");
        // An explicit discount from the server wins over the computed one.
        if (!discountValue.isEmpty()) {
            discount = parseAmount(discountValue, 0);
        } else {
            // The discount is a percentage of mrp. With mrp 500 and price 400 it is 100 * 100 /
            // 500 = 20. With mrp 0 it is 0, which avoids dividing by zero.
            discount = mrp > 0 ? (mrp - price) * 100 / mrp : 0;
        }
        entity.setMrp(formatAmount(mrp));
        // Rounded to two decimals first. mrp 499 with price 399 gives 20.04008, stored as "20.04".
        entity.setDiscount(formatAmount(Math.round(discount * 100) / 100.0));
        if (gstRate > 0 && price > 0) {
            entity.setPriceWithoutTax(formatAmount(price));
            // The tax is applied in hundredths and rounded. Price 99.99 at 18 per cent gives
            // round(99.99 * 118) = 11799, so "117.99". Free items skip tax, so their price stays
            // "0".
            entity.setPrice(formatAmount(Math.round(price * (100 + gstRate)) / 100.0));
        } else {
            entity.setPrice(formatAmount(price));
        }
    }

    private static String getAuthors(JSONObject json) {
        Object authors = optValue(json, "authors");
        // An authors object holds the real value under galridex:author.
        if (authors instanceof JSONObject) {
            authors = ((JSONObject) authors).opt("galridex:author");
        }
        // Only when that value is missing (Java null) is the single "author" field tried.
        if (authors == null) {
            authors = optValue(json, "author");
        }
        if (authors instanceof JSONArray) {
            JSONArray array = (JSONArray) authors;
            List<String> names = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Empty and missing array entries are skipped, so ["A", "", "B"] gives "A, B".
                String name = array.optString(i, "");
                if (!name.isEmpty()) {
                    names.add(name);
                }
            }
            return TextUtils.join(", ", names);
        }
        // A plain string is returned as it is; JSON null gives "".
        return authors == null || authors == JSONObject.NULL ? "" : authors.toString();
    }

    private static String coverFolder(String type) {
        if (type == null) {
            return "books";
        }
        // Matched in lower case. "eBooks" and any unknown type use the books folder.
        switch (type.toLowerCase(Locale.US)) {
            case "assessments":
                return "assessments";
            case "packages":
                return "packages";
            case "videos":
                return "videos";
            case "courses":
                return "courses";
            default:
                return "books";
        }
    }

    private static String getThumbnailUrl(JSONObject json, String folder, String id) {
        String thumbnail = optField(json, "thumbnailUrl", optField(json, "thumbnail"));
        // Absolute http or https links are used as given.
        if (thumbnail.startsWith("http")) {
            return thumbnail;
        }
        // A root-relative path has its leading slash removed and is appended to the API root.
        if (thumbnail.startsWith("/")) {
            return getApiRoot() + thumbnail.substring(1);
        }
        // Without a thumbnail, the cover URL is built from the folder and id, e.g. root +
        // "books/{id}/cover".
        return getApiRoot() + folder + "/" + id + "/cover";
    }

    private static String getSize(JSONObject json) {
        String sizeInMb = optField(json, "sizeInMb");
        // sizeInMb is shown as given with " MB" added; only when it is missing is the byte size
        // formatted.
        if (!sizeInMb.isEmpty()) {
            return sizeInMb + " MB";
        }
        Object size = optValue(json, "size");
        if (size instanceof Number) {
            return getHumanReadableByteCount(((Number) size).longValue());
        }
        // Null, not "", when neither field is present.
        return null;
    }

    private static boolean isSampleAvailable(JSONObject json) {
        // A sample exists when the flag is set or either list of sample sections is non-empty.
        return optBoolean(json, "sample", false) || optArrayLength(json, "sampleSectionIds") > 0
                || optArrayLength(json, "sampleSections") > 0;
    }

    /**
     * Same rule as the course contents screen: empty means everywhere, else the list must name
     * all, android or mobile.
     */
    private static boolean isAvailableOnAndroid(String availability) {
        if (availability == null || availability.isEmpty()) {
            return true;
        }
        String value = availability.toLowerCase(Locale.US);
        // A substring test in lower case, so "Web, Android" and "ALL" both count.
        return value.contains("all") || value.contains("android") || value.contains("mobile");
    }

    private static Date parseIsoDate(String value) {
        SimpleDateFormat isoFormat = new SimpleDateFormat(ISO_DATE_FORMAT, Locale.US);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return isoFormat.parse(value);
        } catch (ParseException e) {
            // Tried second, for UTC strings without milliseconds.
            SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            shortFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return shortFormat.parse(value);
            } catch (ParseException e1) {
                return null;
            }
        }
    }

    /**
     * A date given as {"$date": iso}, an ISO string or epoch milliseconds.
     */
    private static Date getDateField(JSONObject json, String name) {
        Object value = optValue(json, name);
        // A {"$date": ...} wrapper is unwrapped first; its inner value may again be a number or a
        // string.
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("$date");
        }
        // Numbers are epoch milliseconds. Strings go through the two ISO patterns; anything else
        // gives null.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            return parseIsoDate((String) value);
        }
        return null;
    }

    private static String linkHashTags(String html) {
        // Non-breaking-space entities become plain spaces before matching.
        String text = html.replace("&nbsp;", " ");
        Matcher matcher = Pattern.compile(GalridexConstants.HASHTAG_REGEX).matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String hashTag = matcher.group();
            String link = "<a href='sphashtag://com.galridex.reader.activity/" + hashTag.substring(1) + "/'>" + hashTag + "</a>";
            // quoteReplacement stops '$' or '\' in the tag from being read as group references by
            // appendReplacement.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(link));
        }
        // Text after the last match is copied unchanged.
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Row settings from a /store/content/{type}/{filter1}/{filter2}...?sortBy=&amp;sortDir=&amp;title=
     * path: each filter segment becomes galridex:resource.galridex:filterN in the query data and
     * the level is the number of filters (at least 1).
     */
    private static StoreHomeEntity parseStorePath(String url, String type) {
        StoreHomeEntity entity = new StoreHomeEntity();
        Uri uri = Uri.parse(url == null ? "" : url);
        // Path segments come without the query.
        // "/store/content/eBooks/Science/Physics?sortBy=title" gives [store, content, eBooks,
        // Science, Physics].
        List<String> segments = new ArrayList<>(uri.getPathSegments());
        int contentIndex = segments.indexOf("content");
        List<String> filters = new ArrayList<>();
        String pathType = null;
        // The segment after "content" is the item type and all later segments are filters. Without
        // "content", or with nothing after it, there are no filters.
        if (contentIndex >= 0 && contentIndex + 1 < segments.size()) {
            pathType = segments.get(contentIndex + 1);
            filters.addAll(segments.subList(contentIndex + 2, segments.size()));
        }
        // A type passed by the caller overrides the path's type. With neither, the row is an
        // eBooks row.
        String itemType = type != null && !type.isEmpty() ? type : (pathType == null ? "eBooks" : pathType);

        JSONObject queryData = new JSONObject();
        try {
            for (int i = 0; i < filters.size(); i++) {
                // Filters are numbered from 1 in path order. Science and Physics become
                // galridex:resource.galridex:filter1 and galridex:filter2.
                queryData.put("galridex:resource.galridex:filter" + (i + 1), filters.get(i));
            }
        } catch (JSONException e) {
            GalridexLogger.error(TAG, "store url: " + e.getMessage());
        }

        String title = null;
        String sortBy = null;
        String sortDir = null;
        // getQueryParameter throws on opaque URIs such as "mailto:x", so the query is read only
        // from hierarchical ones.
        if (uri.isHierarchical()) {
            title = uri.getQueryParameter("title");
            sortBy = uri.getQueryParameter("sortBy");
            sortDir = uri.getQueryParameter("sortDir");
        }
        if (title == null || title.isEmpty()) {
            // Without a title parameter, the last filter names the row, e.g. "Physics"; with no
            // filters, the item type does.
            title = filters.isEmpty() ? itemType : filters.get(filters.size() - 1);
        }

        entity.setTitle(title);
        entity.setType(itemType);
        entity.setQueryData(queryData.toString());
        // A row with no filters still gets level 1.
        entity.setLevel(Math.max(filters.size(), 1));
        // Without sort parameters, rows sort by createdDate with direction "-1".
        entity.setSortBy(sortBy == null || sortBy.isEmpty() ? "createdDate" : sortBy);
        entity.setSortDir(sortDir == null || sortDir.isEmpty() ? "-1" : sortDir);
        entity.setFilterLabel("");
        entity.setItemList(new ArrayList<BookEntity>());
        // The skip starts twelve items before 0, one page before the first request.
        entity.setSkip(-12);
        entity.setIsLoading(false);
        return entity;
    }
}
