/*
 * Tracks course item downloads in one JSON string kept through SessionUtility. The string maps
 * "courseId-courseItemId" keys to a download_id and a status, and an empty string means there are
 * no entries. The status, count, update and remove methods each parse that string and write it
 * back whole. Files sit under getBasePath, then the user id, then the course id. downloadZipFile
 * fetches a zip over HTTPS, unpacks it through unzipEntry, saves the base path back to the session
 * and passes the folder to CourseDecryptManager. The remaining helpers report free external
 * storage and write or read a device id file.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUtils {
    /**
     * Name of the folder at the external storage root that holds the single "ID" file, written by
     * writeDeviceIdFile and read by readInstallationFile.
     */
    private static final String INSTALLATION = ".INSTALLATION";

    /**
     * Moves entries from an older per-course coursetoc.json into the session JSON. Each key whose
     * value is "downloaded" becomes a DOWNLOADED entry with download id -1. Any exception is
     * printed and ends the migration.
     */
    public static void migrateOldDownload(Context context, String courseId) {
        String path = getBasePath(context) + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + courseId;
        File root = new File(path);
        if (root.exists()) {
            File existingCourseToc = new File(root,"coursetoc.json");
            if (existingCourseToc.exists()) {
                try {
                    byte[] coursetocBytes;
                    try (FileInputStream tocStream = new FileInputStream(existingCourseToc)) {
                        coursetocBytes = IOUtils.toByteArray(tocStream);
                    }
                    JSONObject coursetoc = new JSONObject(new String(coursetocBytes,"UTF-8"));
                    Iterator<String> keys = coursetoc.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (coursetoc.getString(key).equals("downloaded")) {
                            updateLiveClassDownloadJson(SessionUtility.getInstance(context), courseId, key, "DOWNLOADED", -1);
                        }
                    }
                    // The file is deleted only after every key has been converted. A failure part
                    // way leaves both the file and the entries already written in place.
                    existingCourseToc.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the stored status string, or "NONE" when the store is empty, the key is absent or
     * the JSON cannot be parsed.
     */
    public static String getCourseItemDownloadStatus(SessionUtility sessionUtility, String courseId, String courseItemId) {
        String existingItems = sessionUtility.getLiveClassDownloadJson();
        if (existingItems.isEmpty()) {
            return "NONE";
        }
        try {
            JSONObject courseJson = new JSONObject(existingItems);
            final String key = courseId+"-"+courseItemId;
            if (courseJson.has(key)) {
                final JSONObject courseItem = courseJson.getJSONObject(key);
                return courseItem.getString("status");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "NONE";
    }

    // The limit is reached once three items are pending (downloading, processing, queued or paused).
    public static boolean checkConcurrentDownloadLimit(SessionUtility sessionUtility) {

        String existingItems = sessionUtility.getLiveClassDownloadJson();
        if (existingItems.isEmpty()) {
            return false;
        }

        try {
            JSONObject courseJson = new JSONObject(existingItems);
            Iterator<String> keys = courseJson.keys();
            int counter = 0;
            while(keys.hasNext()) {
                String key = keys.next();
                final JSONObject courseItem = courseJson.getJSONObject(key);
                String status = courseItem.getString("status");
                // DOWNLOADED and any other status are not counted. Example: for entries QUEUED,
                // DOWNLOADED, PAUSED, DOWNLOADING, the count reaches 3 on the fourth entry and the
                // method returns true.
                if (status.equals("DOWNLOADING") || status.equals("PROCESSING") || status.equals("QUEUED") || status.equals("PAUSED")) {
                    counter++;
                    if (counter >= 3) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Narrower than checkConcurrentDownloadLimit: only DOWNLOADING or PROCESSING count, and one
     * such entry is enough. A store holding only QUEUED or PAUSED entries returns false.
     */
    public static boolean hasActiveDownloads(SessionUtility sessionUtility) {
        String existingItems = sessionUtility.getLiveClassDownloadJson();
        if (existingItems.isEmpty()) {
            return false;
        }

        try {
            JSONObject courseJson = new JSONObject(existingItems);
            Iterator<String> keys = courseJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                final JSONObject courseItem = courseJson.getJSONObject(key);
                String status = courseItem.getString("status");
                if (status.equals("DOWNLOADING") || status.equals("PROCESSING")) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the stored download_id, or -1 when nothing is stored or parsing fails. Migrated
     * entries also hold -1, so this value alone does not show whether an entry exists.
     */
    public static int getCourseItemDownloadId(SessionUtility sessionUtility, String courseId, String courseItemId) {
        String existingItems = sessionUtility.getLiveClassDownloadJson();
        if (existingItems.isEmpty()) {
            return -1;
        }
        try {
            JSONObject courseJson = new JSONObject(existingItems);
            final String key = courseId+"-"+courseItemId;
            if (courseJson.has(key)) {
                final JSONObject courseItem = courseJson.getJSONObject(key);
                return courseItem.getInt("download_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Adds or replaces one entry. It parses the whole store and sets download_id and status on the
     * existing or new object under "courseId-courseItemId", then saves the whole object. Any other
     * fields already on an existing entry are kept.
     */
    public static void updateLiveClassDownloadJson(SessionUtility sharedPreferences,String courseId, String courseItemId,String status,int downloadId) {
        String existingItems = sharedPreferences.getLiveClassDownloadJson();
        try {
            JSONObject courseJson;
            if (existingItems.isEmpty()) {
                courseJson = new JSONObject();
            } else {
                courseJson = new JSONObject(existingItems);
            }
            JSONObject courseItem;
            final String key = courseId+"-"+courseItemId;
            if (courseJson.has(key)) {
                courseItem = courseJson.getJSONObject(key);
            } else {
                courseItem = new JSONObject();
            }
            courseItem.put("download_id",downloadId);
            courseItem.put("status",status);
            courseJson.put(key,courseItem);
            sharedPreferences.saveLiveClassDownloadJson(courseJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the item's entry if present. An empty store is left untouched.
     */
    public static void removeItemFromLiveClassDownloadJson(SessionUtility sharedPreferences, String courseId, String courseItemId) {
        String existingItems = sharedPreferences.getLiveClassDownloadJson();
        if (existingItems.isEmpty()) {
            return;
        }
        try {
            JSONObject courseJson = new JSONObject(existingItems);
            final String key = courseId+"-"+courseItemId;
            if (courseJson.has(key)) {
                courseJson.remove(key);
            }
            // When the last entry goes, this saves an empty string rather than "{}", which matches
            // the isEmpty checks the readers treat as no entries.
            if (!courseJson.keys().hasNext()) {
                sharedPreferences.saveLiveClassDownloadJson("");
            } else {
                sharedPreferences.saveLiveClassDownloadJson(courseJson.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Deletes the item's files under base/userId/courseId. A subfolder named exactly courseItemId
     * is removed recursively. Any other entry whose name starts with courseItemId and a dot, such
     * as "42.zip" for item 42, is deleted. The session JSON is not changed here.
     */
    public static void deleteItemOnFileSystem(final String courseId, final String courseItemId, Context context) {
        // An empty course id would make root the user folder itself.
        if (courseId == null || courseId.isEmpty()) {
            return;
        }
        // With an empty item id the prefix test would be just ".", matching every dot-named file
        // in the course folder.
        if (courseItemId == null || courseItemId.isEmpty()) {
            return;
        }
        ApplicationLevel sApplication = ApplicationLevel.getInstance();
        String path = getBasePath(context) + "/" + sApplication.getUserId_2() + "/" + courseId;
        final File root = new File(path);
        if (root.isDirectory()) {
            for (File child : root.listFiles()) {
                if (child.isDirectory() && child.getName().equals(courseItemId)) {
                    try {
                        FileUtils.deleteDirectory(child);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (child.getName().startsWith(courseItemId + ".")) {
                        child.delete();
                    }
                }
            }
        }
    }

    /**
     * A base path saved in the session, which downloadZipFile records, takes precedence over the
     * computed default.
     */
    public static String getBasePath(Context context) {
        String userProvidedPath = SessionUtility.getInstance(context).
                getDownloadedBooksBasePath("");
        if (userProvidedPath != null && !userProvidedPath.isEmpty()) {
            return userProvidedPath;
        } else {
            return getRootDirPath(context);
        }
    }

    /**
     * Default base: the first app-specific external files folder when external storage is mounted,
     * else internal files storage. Then comes Environment.DIRECTORY_DOWNLOADS or ".Download",
     * chosen by the session's isNewDownloadPath flag.
     */
    private static String getRootDirPath(Context context) {
        String dir = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File file = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null)[0];
            dir = file.getAbsolutePath();
        } else {
            dir = context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
        String downloadedBookPath = "";
        if (!SessionUtility.getInstance(context).isNewDownloadPath()) {
            downloadedBookPath = Environment.DIRECTORY_DOWNLOADS;
        } else {
            downloadedBookPath = ".Download";
        }
        dir = dir + File.separator + downloadedBookPath;
        return dir;
    }

    /**
     * Downloads bookUrl to filepath, extracts it into filepath's parent folder, deletes the zip
     * and returns the JSON CourseDecryptManager gives for jsonId under encryptKey. Every exception
     * is caught and printed, so any failure returns null. The zip is deleted only when extraction
     * completes. filepath must use "/" separators, since each folder is found with lastIndexOf.
     */
    public static String downloadZipFile(Context context, String bookUrl, String filepath, String encryptKey, String jsonId) {
        HttpsURLConnection con = null;
        InputStream is = null;
        ZipFile zipFile = null;
        String json = null;

        try {
            URL url = new URL(bookUrl);
            con = (HttpsURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.connect();
            is = con.getInputStream();

            // drain the inputstream
            File file = new File(filepath);

            // The parent must exist before copyInputStreamToFile opens the output file. A path
            // with no "/" gives lastIndexOf -1, and substring then throws.
            String parent = filepath.substring(0, filepath.lastIndexOf("/"));
            File parentFile = new File(parent);
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            copyInputStreamToFile(is, file);
        
            zipFile = new ZipFile(file);
            String destFolder = filepath.substring(0,filepath.lastIndexOf('/'));
            File destFolderFile = new File(destFolder);
            /*
             * Setting the downloaded books base path in the session.
             * */
            String prefsPath = destFolder.substring(0,destFolder.lastIndexOf('/'));
            // Strips two more segments to get the base, matching getBasePath's
            // base/userId/courseId layout. Example: "/x/Download/u7/c3/book.zip" gives destFolder
            // "/x/Download/u7/c3" and base "/x/Download".
            String prefsFinalPath = prefsPath.substring(0, prefsPath.lastIndexOf('/'));
            SessionUtility.getInstance(context).setDownloadedBooksBasePath(prefsFinalPath, "");

            // extract zip elements
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // Entries are unpacked in archive order. unzipEntry throws on the first entry that
            // resolves outside destFolder, which ends the method with null and leaves the zip on
            // disk.
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                unzipEntry(zipFile, entry, destFolderFile);
            }
            file.delete();
            // Given the same folder the archive was unpacked into.
            CourseDecryptManager decryptManager = CourseDecryptManager.getInstance(encryptKey, filepath.substring(0,filepath.lastIndexOf('/')));
            json = decryptManager.getJsonById(jsonId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike. A close failure is printed and does not stop the
            // later cleanup steps.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (con != null) {
                con.disconnect();
            }
        }
        return json;
    }


    /**
     * Copies in 1024-byte chunks until read returns -1. The output is closed here, but the input
     * is left for the caller to close.
     */
    private static void copyInputStreamToFile(InputStream inputStream, File file) throws IOException {
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            int read;
            byte[] bytes = new byte[1024];
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        }
    }

    /**
     * Writes one entry beneath dest after comparing canonical paths. A folder entry may resolve to
     * dest itself or below it, but a file entry must resolve strictly below it. Example: entry
     * "../x" resolves beside dest, fails the prefix test and throws SecurityException.
     */
    public static void unzipEntry(ZipFile zipfile, ZipEntry entry, File dest) throws IOException, SecurityException {

        String canonicalDest = dest.getCanonicalPath();
        if (entry.isDirectory()) {
            File f_dir = new File(dest, entry.getName());
            String dirPath = f_dir.getCanonicalPath();
            // Adding the separator stops a sibling such as "/data/book2" from passing the prefix
            // test for "/data/book".
            if (!dirPath.equals(canonicalDest) && !dirPath.startsWith(canonicalDest + File.separator)) {
                throw new SecurityException("security exception while unzipping");
            }
            createDir(f_dir);
        }
        else {
            File f = new File(dest, entry.getName());
            if (!f.getCanonicalPath().startsWith(canonicalDest + File.separator)) {
                throw new SecurityException("security exception while unzipping");
            }
            // Parent folders are created here because an archive may list a file before its folder
            // entry, or without one.
            if (!f.getParentFile().exists()) {
                createDir(f.getParentFile());
            }
            try (InputStream is = zipfile.getInputStream(entry);
                 BufferedInputStream bis = new BufferedInputStream(is);
                 BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
                Utility.CopyStream(bis, bos);
            }
        }
    }

    /**
     * Does nothing if the folder exists. A failed mkdirs becomes an unchecked exception, which
     * downloadZipFile's catch also handles.
     */
    private static void createDir(File dir) {
        if (dir.exists())
           return;
        if (!dir.mkdirs()) {
           throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Free bytes on the external storage root, computed as available blocks times block size in
     * long arithmetic. Returns 0 when external storage is not mounted.
     */
    public static long getAvailableBytes() {
        long availableBytes = 0;
        StatFs stat = null;
        if(externalMemoryAvailable()){
            File path = Environment.getExternalStorageDirectory();
            stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            availableBytes = (availableBlocks * blockSize);
        }
        return availableBytes;
    }

    /**
     * Same calculation as getAvailableBytes, passed through formatSize. Returns an empty string
     * when external storage is not mounted.
     */
    public static String getAvailableExternalMemorySize(){
        String memoryStatus = "";
        StatFs stat = null;
        if(externalMemoryAvailable()){
            File path = Environment.getExternalStorageDirectory();
            stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            memoryStatus = formatSize(availableBlocks * blockSize);
        }
        return memoryStatus;
    }

    public static boolean externalMemoryAvailable(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Divides by 1024 up to three times, truncating each time. Examples: 1000 gets no suffix and
     * becomes "1,000". 5368709120 becomes 5242880 KB, then 5120 MB, then "5 GB". 1500000 becomes
     * 1464 KB, then "1 MB".
     */
    public static String formatSize(long size) {
        String suffix = null;
        if(size >= 1024) {
            suffix = " KB";
            size /= 1024;
            if(size >= 1024){
                suffix = " MB";
                size /= 1024;
                if(size >= 1024) {
                    suffix = " GB";
                    size /= 1024;
                }
            }
        }
        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
        // Commas go in from the right, three digits apart. Example: "1234567" gets commas at
        // offsets 4 and then 1, giving "1,234,567".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }
        if(suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Writes deviceId into .INSTALLATION/ID only when that folder does not yet exist and mkdir
     * succeeds, so an existing id is never overwritten. Bytes use the default charset, as
     * readInstallationFile does when decoding.
     */
    public static void writeDeviceIdFile(String deviceId) throws IOException {
        if(externalMemoryAvailable()){
            final File installation = new File(Environment.getExternalStorageDirectory(), INSTALLATION);
            if(!installation.exists()){
                if(installation.mkdir()){
                    File idFile = new File(installation, "ID");
                    FileOutputStream fileOuputStream = new FileOutputStream(idFile);
                    fileOuputStream.write(deviceId.getBytes());
                    fileOuputStream.close();
                }
            }
        }
    }

    /**
     * Returns the whole ID file decoded with the default charset, or "" when the file does not
     * exist. The file length is cast to int to size the buffer.
     */
    public static String readInstallationFile() throws IOException {
        File idFile = new File(Environment.getExternalStorageDirectory(), INSTALLATION + "/" + "ID");
        if(idFile.exists()){
            RandomAccessFile f = new RandomAccessFile(idFile, "r");
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            return new String(bytes);
        }
        else{
            return "";
        }
    }
}
