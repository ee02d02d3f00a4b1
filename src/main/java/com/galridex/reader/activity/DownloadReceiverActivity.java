/*
 * Handles a view intent for a finished download and opens the matching screen for the downloaded
 * item. Data ending in .pdf, .zip or .spk is used as the file path directly; other data is
 * resolved through Utility.getBookPathFromDownloadManager using its last path segment. The
 * extension is stripped to get an item id, and that id keys download metadata stored in
 * SessionUtility. The metadata decides whether the course table of contents, the PDF player or the
 * video player is started. After one of them starts, the stored metadata for that item is removed
 * and this activity finishes.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadReceiverActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionUtility prefs = SessionUtility.getInstance(this);

        Intent receivedIntent = getIntent();
        String action = receivedIntent.getAction();
        String intentString = receivedIntent.getDataString();
        String filePath = "";

        // Only ACTION_VIEW with non-empty data is handled; any other intent ends onCreate without
        // starting anything.
        if (Intent.ACTION_VIEW.equals(action) && intentString != null && intentString.length() > 0) {

            // Data without a known extension is treated as a download manager reference, and the
            // text after the last '/' is passed on, so data ending in '/downloads/17' passes '17'.
            if (!intentString.endsWith(".pdf") && !intentString.endsWith(".zip") && !intentString.endsWith(".spk")) {

                String encrypted_folder = intentString.substring(intentString.lastIndexOf("/") + 1);

                try {
                    filePath = Utility.getBookPathFromDownloadManager(this, encrypted_folder);
                } catch (NumberFormatException ex) {
                    filePath = "";
                }

            } else {
                filePath = intentString;
            }

            // Paths that do not contain 'readerhub' are rejected with the same toast as an empty
            // path.
            if (filePath.isEmpty() || !filePath.contains("readerhub")) {
                Toast.makeText(this, "Unable to open file.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            if (filePath.startsWith("file://")) {
                filePath = filePath.replace("file://", "");
            }

            String basePath = "";

            // The base path drops the extension: '/x/abc/book.pdf' becomes '/x/abc', and
            // '/x/abc.pdf' also becomes '/x/abc'. The .zip and .spk checks run afterwards and
            // overwrite basePath if those substrings also occur.
            if (filePath.contains("book.pdf")) {
                basePath = filePath.replace("/book.pdf", "");
            } else if (filePath.contains(".pdf")) {
                basePath = filePath.replace(".pdf", "");
            }

            if (filePath.contains(".zip")) {
                basePath = filePath.replace(".zip", "");
            }

            if (filePath.contains(".spk")) {
                basePath = filePath.replace(".spk", "");
            }

            // If none of the three extensions appears, basePath stays empty and nothing further
            // happens.
            if (!basePath.isEmpty()) {
                // The item id is the last segment of the base path, so '/x/abc' gives 'abc'. It
                // must match the key under which the download metadata was saved.
                String item_id = basePath.substring(basePath.lastIndexOf('/') + 1);

                try {

                    // Metadata text that is not a valid JSON object raises JSONException, which is
                    // caught at the bottom with the error toast.
                    JSONObject metadata_json = new JSONObject(prefs.getDownLoadMetaDataByItemId(item_id));

                    String item_type = metadata_json.optString("ITEM_TYPE", "");
                    String course_id = metadata_json.optString("COURSE_ID", "");

                    String pendingItemDownloads = prefs.getPendingItemDownloadJson();
                    // When the course id is a key in the pending downloads JSON, the course table
                    // of contents opens instead of the item itself.
                    if (!pendingItemDownloads.isEmpty()) {
                        JSONObject dOBJ = new JSONObject(pendingItemDownloads);
                        if (dOBJ.has(course_id)) {
                            String packageName = getResources().getString(R.string.packageName);

                            Intent courseTocByIdIntent = new Intent(this, CourseTocActivity2.class);
                            // CLEAR_TASK only takes effect together with NEW_TASK; together they
                            // replace the current task with the table of contents screen.
                            courseTocByIdIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            courseTocByIdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            courseTocByIdIntent.putExtra("IS_DOWNLOADED", metadata_json.optBoolean("IS_DOWNLOADED", false));
                            courseTocByIdIntent.putExtra("IS_ITEM_DOWNLOADABLE", metadata_json.optBoolean("IS_ITEM_DOWNLOADABLE", false));
                            courseTocByIdIntent.putExtra("TITLE", "");
                            courseTocByIdIntent.putExtra("COURSE_ID", course_id);

                            // COURSE_TYPE is fixed for two builds by the packageName string
                            // resource and is otherwise taken from the metadata.
                            if (packageName.contains("clientone")) {
                                courseTocByIdIntent.putExtra("COURSE_TYPE", "gamified");
                            } else if (packageName.contains("clienttwo")) {
                                courseTocByIdIntent.putExtra("COURSE_TYPE", "sdcard");
                            } else {
                                courseTocByIdIntent.putExtra("COURSE_TYPE", metadata_json.optString("COURSE_TYPE", ""));
                            }

                            courseTocByIdIntent.putExtra("IS_SAMPLE", false);
                            startActivity(courseTocByIdIntent);
                            prefs.removeDownloadMetaData(item_id);
                            finish();
                            return;
                        }
                    }

                    // A one-time move of the books base folder from a 'Download' path to
                    // '.Download'. An empty stored path only sets the flag. Otherwise the flag and
                    // new path are saved only if renameTo succeeds, so a failed rename is tried
                    // again on a later call.
                    if (!prefs.isNewDownloadPath()) {
                        String currentDownloadPath = prefs.getDownloadedBooksBasePath("");
                        if(currentDownloadPath.isEmpty()){
                            prefs.setNewDownloadPath();
                        }else if (!currentDownloadPath.contains(".Download")) {
                            File oldDownloadDirectory = new File(currentDownloadPath);
                            // replace changes every 'Download' in the path, so '/s/Download/books'
                            // becomes '/s/.Download/books'.
                            String newPath = currentDownloadPath.replace("Download", ".Download");
                            File newDownLoadDirectory = new File(newPath);
                            if (oldDownloadDirectory.renameTo(newDownLoadDirectory)) {
                                prefs.setNewDownloadPath();
                                prefs.setDownloadedBooksBasePath(newPath, "");
                            }
                        }
                    }

                    String c_path = metadata_json.optString("COURSE_PATH", "");

                    // The stored course path gets the same change, so it points into the renamed
                    // folder.
                    if (!c_path.contains(".Download")) {
                        c_path = c_path.replace("Download", ".Download");
                    }

                    // A course path that starts with '/' plus the user's _id is relative and gets
                    // the downloads base path in front, so '/u1/c9' becomes base + '/u1/c9'.
                    if (c_path.startsWith("/" + prefs.getUserInfoByStringKey("_id"))) {
                        c_path = prefs.getDownloadedBooksBasePath("") + c_path;
                    }

                    // Items of type pdf, in any letter case, go to the PDF player; every other
                    // type is treated as video and opened through its index file.
                    if (item_type.equalsIgnoreCase("pdf")) {
                        Intent coursePdfIntent = new Intent(this, CoursePdfPlayerActivity.class);
                        coursePdfIntent.putExtra("TITLE", metadata_json.optString("ITEM_TITLE", ""));
                        coursePdfIntent.putExtra("ITEM_ID", metadata_json.optString("ITEM_ID", ""));
                        coursePdfIntent.putExtra("IS_DOWNLOADED", metadata_json.optBoolean("IS_DOWNLOADED", false));
                        coursePdfIntent.putExtra("COURSE_PATH", c_path);
                        coursePdfIntent.putExtra("COURSE_ID", course_id);
                        coursePdfIntent.putExtra("COURSE_TYPE", metadata_json.optString("COURSE_TYPE", ""));
                        coursePdfIntent.putExtra("IS_ITEM_DOWNLOADABLE", metadata_json.optBoolean("IS_ITEM_DOWNLOADABLE", false));
                        coursePdfIntent.putExtra("INDEX", "");
                        coursePdfIntent.putExtra("IS_COMPLETED", false);
                        coursePdfIntent.putExtra("FROM_NOTIFICATION", true);
                        coursePdfIntent.putExtra("PATH", metadata_json.optString("PATH", ""));
                        coursePdfIntent.putExtra("PASS", metadata_json.optString("PASS", ""));
                        coursePdfIntent.putExtra("ALLOW_DOWNLOAD", metadata_json.optBoolean("ALLOW_DOWNLOAD", false));
                        coursePdfIntent.putExtra("ALLOW_WATER_MARK", metadata_json.optBoolean("ALLOW_WATER_MARK", false));
                        startActivity(coursePdfIntent);
                        prefs.removeDownloadMetaData(item_id);
                        finish();

                    } else {

                        String itemId = metadata_json.optString("ITEM_ID", "");
                        // The CourseDecryptManager for this course id and path supplies the index
                        // file, which becomes the player intent's data.
                        CourseDecryptManager instance = CourseDecryptManager.getInstance(course_id, c_path);

                        Intent intent = new Intent(this, VideoPlayerActivity2.class);
                        intent.setData(instance.getVideoIndexFilePath(itemId));
                        intent.putExtra("IS_DOWNLOADED", metadata_json.optBoolean("IS_DOWNLOADED", false));
                        intent.putExtra("IS_ITEM_DOWNLOADABLE", metadata_json.optBoolean("IS_ITEM_DOWNLOADABLE", false));
                        intent.putExtra("IS_COMPLETED", true);
                        intent.putExtra("IS_ITEM_DOWNLOADED", true);
                        intent.putExtra("COURSE_ID", course_id);
                        intent.putExtra("COURSE_TYPE", metadata_json.optString("COURSE_TYPE", ""));
                        intent.putExtra("SEEK_TO", 0L);
                        intent.putExtra("IS_SAMPLE", false);
                        intent.putExtra("ITEM_DESCRIPTION", "");
                        intent.putExtra("ALLOW_WATER_MARK", metadata_json.optBoolean("ALLOW_WATER_MARK", true));
                        // putExtra returns the intent itself, which is what allows setAction to be
                        // chained onto it.
                        intent.putExtra("ITEM_ID", itemId).setAction("com.google.android.exoplayer.demo.action.VIEW");

                        startActivity(intent);
                        prefs.removeDownloadMetaData(item_id);
                        finish();
                    }

                } catch (JSONException e) {
                    // Any JSON failure above, including in the pending downloads text, ends with a
                    // toast and finish, and the metadata is not removed.
                    e.printStackTrace();
                    Toast.makeText(this, "Unable to open file.", Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        }
    }

}
