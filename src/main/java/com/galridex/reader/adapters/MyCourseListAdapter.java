/*
 * Shows a list of BookEntity courses in a RecyclerView and handles the actions offered on each
 * row. Each row gets a title, publisher, validity, counts, a thumbnail, labels and an overflow
 * icon. The icon's popup either sends archive or unarchive requests to the OnItemClickListener or
 * starts removing a course stored on the device. Importing a course from a chosen folder and
 * removing a stored course both run in AsyncTasks. Each task calls the server through ApiClient,
 * saves the result through SessionUtility, then sets the matching item's download status to
 * "downloading", "remove" or "download" and refreshes the list. Both tasks share the
 * progressDialog field, which is created in onPreExecute and set back to null in onPostExecute.
 */
package com.galridex.reader.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCourseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    public static final String TAG = "MyCourseListAdapter";
    private Context mContext;
    /**
     * Replaced as a whole by upDateEntries; import and removal change the status of its items
     * directly instead of building new entities.
     */
    private ArrayList<BookEntity> courseList;
    private final OnItemClickListener listener;
    /**
     * Starts empty and is filled by both constructors from the organization's "supportEmailBCC"
     * value, with a fixed fallback; it is used only in showCourseNotDownloadableAlert.
     */
    private String mSupportEmail = "";

    private GlideRequests mGlideRequests;
    private ApplicationLevel mApp;
    private SessionUtility prefs;
    /**
     * Shared by the import and removal tasks: each creates it only when it is null and sets it to
     * null after dismissing, so the next task builds a dialog with its own style and message.
     */
    ProgressDialog progressDialog;
    /**
     * Only the four-argument constructor sets these two flags, and it makes exactly one of them
     * true. The three-argument constructor leaves both false, which selects the normal list mode
     * in bind.
     */
    private boolean isPackageCourses = false;
    private boolean isArchiveCourses = false;
    /**
     * Read from the organization setting "archiveCourseSupport" (default true) only by the
     * three-argument constructor; the four-argument one keeps the default true.
     */
    private boolean showArchiveCourseFlag = true;

    /**
     * Callbacks to the hosting screen. Archive and unarchive are passed on with the course id and
     * the row position read from the archive icon's tag; the adapter does not change its list for
     * them. onStartCourseImport begins folder selection, and processImportedCourse is the public
     * method that receives the chosen folder URI.
     */
    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
        void archiveCourse(String courseId, int position);
        void unArchiveCourse(String courseId, int position);
        void onStartCourseImport(BookEntity course);
    }

    /**
     * Normal mode: neither archive nor package flags are set, and the archive-support setting
     * decides whether the archive icon may be hidden in bind.
     */
    public MyCourseListAdapter(OnItemClickListener listener, Context context, ArrayList<BookEntity> courseList) {
        this.courseList = courseList;
        this.listener = listener;
        mContext = context;

        prefs = SessionUtility.getInstance(context);

        mGlideRequests = GlideApp.with(mContext);

        mApp = ApplicationLevel.getInstance();

        showArchiveCourseFlag = prefs.getBooleanFromOrgByTag("archiveCourseSupport", true);

        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");

        // An empty organization value is treated as "not configured", so the alert text always has
        // an address to show.
        if (mSupportEmail.length() == 0)
            mSupportEmail = "support@provider.example";
    }

    /**
     * Mode constructor: true means the archived list (the popup only unarchives); false means the
     * package list (the archive icon is made invisible).
     */
    public MyCourseListAdapter(OnItemClickListener listener, Context context, ArrayList<BookEntity> courseList, boolean archiveCourses) {
        this.courseList = courseList;
        this.listener = listener;
        mContext = context;

        if (archiveCourses)
            isArchiveCourses = true;
        else
            isPackageCourses = true;

        prefs = SessionUtility.getInstance(context);

        mGlideRequests = GlideApp.with(mContext);

        mApp = ApplicationLevel.getInstance();

        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");

        if (mSupportEmail.length() == 0)
            mSupportEmail = "support@provider.example";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        // Every row uses the same layout and view type, so viewType is not consulted.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_course_item, parent, false);

        return new VideoViewHolder(view);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast below holds because onCreateViewHolder only ever creates VideoViewHolder.
        BookEntity item = courseList.get(position);

        ((VideoViewHolder) holder).bind(item, position, listener);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of an exception.
        if (courseList != null)
            return courseList.size();
        else
            return 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so the same course gets a different id when rows shift.
        return position;
    }

    /**
     * ViewHolder class
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView instructor;
        TextView validity;
        ImageView thumbnail;
        ImageView sdCardCourseDownloadStatus;
        ImageView mArchiveIcon;
        private TextView mUserCount;
        private TextView mDiscussionCount;
        private TextView mLiveStatus;
        private TextView mCourseLabelTextView;
        private TextView mPackageLabelTextView;
        private TextView mExpiredLabelTextView;
        private LinearLayout mCountsContainer;

        public VideoViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.course_item_title);
            instructor = v.findViewById(R.id.course_item_author);
            validity = v.findViewById(R.id.course_item_subject);
            sdCardCourseDownloadStatus = v.findViewById(R.id.sd_card_course_status);
            mArchiveIcon = v.findViewById(R.id.archive_course_icon);
            mUserCount = v.findViewById(R.id.user_count);
            mDiscussionCount = v.findViewById(R.id.discussion_count);
            mLiveStatus = v.findViewById(R.id.live_status);
            mCourseLabelTextView = v.findViewById(R.id.course_label);
            mPackageLabelTextView = v.findViewById(R.id.package_label);
            mExpiredLabelTextView = v.findViewById(R.id.expired_label);
            mCountsContainer = v.findViewById(R.id.user_count_container);
            thumbnail = v.findViewById(R.id.course_item_thumnail);
        }

        /**
         * Fills one recycled row. Each visibility is set in both branches of its condition, so
         * state from the course previously shown in this holder does not carry over. It also
         * installs the row and archive-icon click handlers for this item.
         */
        public void bind(final BookEntity item, final int position, final OnItemClickListener listener) {
            title.setText(item.getTitle());
            // An empty publisher hides the author line so no blank gap is left.
            if(item.getPublisher().isEmpty())
                instructor.setVisibility(View.GONE);
            else {
                instructor.setText(item.getPublisher());
                instructor.setVisibility(View.VISIBLE);
            }

            validity.setText(item.getSubject());
            // Validity is shown only when the subject text is non-empty and the item itself allows
            // it; the text is set first either way.
            if(item.getSubject().isEmpty() || !item.isShowValidity())
                validity.setVisibility(View.GONE);
            else
                validity.setVisibility(View.VISIBLE);

            // The tag holds the adapter position that the archive icon's click handler reads back
            // later; package rows get no tag, and their icon is hidden instead.
            if (isPackageCourses)
                mArchiveIcon.setVisibility(View.INVISIBLE);
            else
                mArchiveIcon.setTag(position);

            // Expired courses show the expired label and use the normal text colour for the title
            // instead of the primary colour.
            if (item.isExpired()) {
                mExpiredLabelTextView.setVisibility(View.VISIBLE);
                title.setTextColor(mContext.getResources().getColor(R.color.text_color_normal));
            }
            else {
                mExpiredLabelTextView.setVisibility(View.GONE);
                title.setTextColor(mContext.getResources().getColor(R.color.textColorPrimary));
            }

            // The live badge appears when there is at least one live test or one live class.
            if (item.getLiveTestCount() > 0 || item.getLiveClassCount() > 0)
                mLiveStatus.setVisibility(View.VISIBLE);
            else
                mLiveStatus.setVisibility(View.GONE);

            // Discussion count is shown only together with the user count; a user count of 0 hides
            // both.
            if (item.getUserCount() > 0) {
                mUserCount.setText("" + item.getUserCount());
                mDiscussionCount.setText("" + item.getDiscussionCount());
                mCountsContainer.setVisibility(View.VISIBLE);
            }
            else
                mCountsContainer.setVisibility(View.GONE);

            // If the thumbnail URL fails to load, the default cover drawable is shown; successful
            // loads cross-fade in.
            mGlideRequests.load(item.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(thumbnail);

            // "package" is compared case-insensitively, so "Package" also shows the package label.
            if (item.getCourseType().equalsIgnoreCase("package")) {
                mPackageLabelTextView.setVisibility(View.VISIBLE);
                mCourseLabelTextView.setVisibility(View.GONE);
            }
            else {
                mPackageLabelTextView.setVisibility(View.GONE);
                mCourseLabelTextView.setVisibility(View.VISIBLE);
            }

            // Three cases pick the download icon and label: the archive list, course types
            // downloaded item by item (or a build whose packageName string contains a particular
            // marker), and otherwise device-stored courses whose download status picks the icon.
            if (isArchiveCourses) {
                sdCardCourseDownloadStatus.setVisibility(View.GONE);
                mCourseLabelTextView.setText(mContext.getResources().getString(R.string.course_label));

                if (!showArchiveCourseFlag)
                    mArchiveIcon.setVisibility(View.INVISIBLE);
            }
            else if (Utility.isIndivisualItemDownload(item.getCourseType()) ||
                    mContext.getResources().getString(R.string.packageName).contains("suraasa")) {
                // No whole-course download icon applies here, so the plain course label is used.
                sdCardCourseDownloadStatus.setVisibility(View.GONE);
                mCourseLabelTextView.setText(mContext.getResources().getString(R.string.course_label));

                if (!showArchiveCourseFlag)
                    mArchiveIcon.setVisibility(View.INVISIBLE);
            }
            else {
                // Status "download" or "downloading" shows the import icon; "remove" shows the
                // remove icon. Both use the SD-card course label.
                if (item.getDonloadStatus().equalsIgnoreCase("download")
                        || item.getDonloadStatus().equalsIgnoreCase("downloading")) {
                    sdCardCourseDownloadStatus.setBackgroundResource(R.drawable.ic_import_course);
                    mCourseLabelTextView.setText(mContext.getResources().getString(R.string.sd_card_course_label));
                    sdCardCourseDownloadStatus.setVisibility(View.VISIBLE);

                    if (!showArchiveCourseFlag)
                        mArchiveIcon.setVisibility(View.INVISIBLE);
                }
                else if (item.getDonloadStatus().equalsIgnoreCase("remove")) {
                    sdCardCourseDownloadStatus.setBackgroundResource(R.drawable.ic_remove_course);
                    mCourseLabelTextView.setText(mContext.getResources().getString(R.string.sd_card_course_label));
                    sdCardCourseDownloadStatus.setVisibility(View.VISIBLE);

                    // Forced visible even when archive support is off, because the popup for a
                    // "remove" course still offers removal from the device.
                    mArchiveIcon.setVisibility(View.VISIBLE);
                }
            }

            itemView.setOnClickListener(view -> listener.onItemClick(item));

            mArchiveIcon.setOnClickListener(v -> {
                // The icon is off only while the menu is built; it is turned back on right after
                // popup.show().
                mArchiveIcon.setEnabled(false);

                // Position comes from the tag set during bind rather than the bind parameter
                // captured in this lambda.
                final int position1 = (int) v.getTag();

                PopupMenu popup = new PopupMenu(mContext, v);
                MenuInflater inflater = popup.getMenuInflater();

                // The archive list inflates the unarchive menu and hides the device-removal item.
                // Other lists inflate the archive menu.
                if (isArchiveCourses) {
                    inflater.inflate(R.menu.overflow_menu_unarchive, popup.getMenu());
                    popup.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                }
                else {
                    inflater.inflate(R.menu.overflow_menu_archive, popup.getMenu());

                    // Item-by-item courses and the marked build never offer whole-course removal
                    // from the device.
                    if (Utility.isIndivisualItemDownload(item.getCourseType()) ||
                            mContext.getResources().getString(R.string.packageName).contains("suraasa"))
                        popup.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                    else {
                        // Removal is offered only for status "remove", the same status that shows
                        // the remove icon; with archive support off, the archive item is then
                        // hidden so only removal remains.
                        if (item.getDonloadStatus().equalsIgnoreCase("remove")) {
                            popup.getMenu().findItem(R.id.menu_remove_course).setVisible(true);

                            if (!showArchiveCourseFlag)
                                popup.getMenu().findItem(R.id.menu_remove_item).setVisible(false);
                        }
                        else
                            popup.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                    }
                }

                popup.show();
                mArchiveIcon.setEnabled(true);

                // In the archive list any menu choice unarchives. Otherwise menu_remove_item
                // archives and any other item starts device removal. Returning false reports the
                // click as not consumed.
                popup.setOnMenuItemClickListener(menuItem -> {

                    if (isArchiveCourses)
                        listener.unArchiveCourse(item.getBookId(), position1);
                    else {
                        if(menuItem.getItemId() == R.id.menu_remove_item)
                            listener.archiveCourse(item.getBookId(), position1);
                        else
                            removeSdCardCourse(item);
                    }

                    return false;
                });
            });
        }
    }

    /**
     * Removal reports to the server, so it is refused with a toast when there is no connection. On
     * OK, the course type is passed as the source that deleteCourseInBackground checks against
     * "sdcard".
     */
    private void removeSdCardCourse(BookEntity item) {
        if (Utility.isInternetConnected(mContext)) {
            new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string.delete_course_label))
                    .setMessage(mContext.getString(R.string.delete_course_alert))
                    .setCancelable(true)
                    .setNeutralButton(mContext.getString(R.string.ok), (dialog, which)
                            -> deleteCourseInBackground(item.getBookId(), item.getCourseType()))
                    .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
        }
        else
            Toast.makeText(mContext, mContext.getString(R.string.delete_course_network_alert), Toast.LENGTH_LONG).show();
    }

    /**
     * Source "sdcard" returns true without touching any files. Otherwise the folder is
     * base/userId/courseId; for example base "/b", user "u7", course "42" gives "/b/u7/42". The
     * result is false when no base path is stored or the folder does not exist.
     */
    private boolean deleteCourseOnFileSystem(String courseId, String sourceFrom) {
        if (sourceFrom.equalsIgnoreCase("sdcard")) {
            return true;
        }

        String sdCardRoot = prefs.getDownloadedBooksBasePath("");

        if (sdCardRoot.length() > 0) {

            String rootPath = sdCardRoot + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + courseId;

            File f = new File(rootPath);

            // The entry and everything beneath it are deleted; success reflects the final delete.
            if (f.exists()) {
                return FileUtils.deleteQuietly(f);
            }
        }

        return false;
    }

    public void showCourseNotDownloadableAlert() {
        // The alert text fills in the per-course download limit from the organization info and the
        // support address.
        String msg = mContext.getString(R.string.course_not_downloadable_alert, prefs.getOrganizationInfoByString("downloadsPerCourse"), mSupportEmail);
        Utility.alertdialog(mContext, mContext.getString(R.string.download_error), msg);
    }

    public void showCourseActivationAlertMessage() {
        new AlertDialog.Builder(mContext).setMessage(mContext.getString(R.string.show_course_activation_alert_message))
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.ok), (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * Replaces the list reference itself; later status updates change items in this new list.
     */
    public void upDateEntries(ArrayList<BookEntity> list) {
        courseList = list;
        notifyDataSetChanged();
    }

    /**
     * Allowed while this device's recorded download count is below the organization limit. For
     * example, limit "3" and count 2 gives true; count 3 falls through to the per-device check. A
     * limit that is not numeric makes parseInt throw NumberFormatException.
     */
    public boolean isCourseDownloadable(String courseId) {
        int downloadsCount = Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerCourse"));
        int deviceCount = prefs.getCourseDownloadCountByCourseId(courseId);

        if (deviceCount < downloadsCount)
            return true;

        String deviceId = Utility.getDeviceId(mContext);

        return prefs.isCourseDownloadableByDeviceId(courseId, deviceId);
    }

    public boolean isCourseDownloaded(String courseId) {
        String courseIds = prefs.getDownloadedCoursesIdList();
        // Splits on commas with any surrounding whitespace, so "12, 34 ,56" becomes "12", "34" and
        // "56". contains then needs an exact match, so "3" does not match "34".
        String[] courseIdArray = courseIds.split("\\s*,\\s*");

        List<String> list = Arrays.asList(courseIdArray);

        return list.contains(courseId);
    }

    /**
     * Asks before importing; only the import button goes on to browseCourseFolder, and cancel just
     * closes the dialog.
     */
    public void handleSdCardTypeCoursesOnClickEvent(BookEntity course) {
        new AlertDialog.Builder(mContext).setMessage(mContext.getString(R.string.import_sdcard_course_msg))
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.import_course), (dialog, which) -> {
                    dialog.dismiss();

                    browseCourseFolder(course);
                })
                .setNegativeButton(mContext.getString(R.string.cancel), (dialog, which) -> dialog.dismiss()).show();
    }

    private void browseCourseFolder(BookEntity course) {
        listener.onStartCourseImport(course);
    }

    /**
     * Resets the shared downloading flag and clears the pending download id so another download
     * can start, then sets the row back to "download" so the import icon returns. With source
     * "sdcard", the file-system delete returns at once.
     */
    private void onImportFailed(String courseId, String sourceFrom) {
        deleteCourseOnFileSystem(courseId, sourceFrom);
        MyCoursesFragment.mDownloading = false;
        prefs.savePendingCourseDownloadId("");

        updateCourseDownloadStatusInListItem(courseId,"download");
        notifyDataSetChanged();
    }

    /**
     * After a successful device removal, the row goes back to "download" so it offers import
     * again.
     */
    private void onCheckIncompleted(String courseId) {

        updateCourseDownloadStatusInListItem(courseId,"download");
        notifyDataSetChanged();
    }

    /**
     * Only the first item with a matching id is updated; the status is trimmed before it is
     * stored.
     */
    private void updateCourseDownloadStatusInListItem(String courseId, String status) {

        for (BookEntity item : courseList) {
            if (item.getBookId().equals(courseId)) {
                item.setDonloadStatus(status.trim());
                break;
            }
        }
    }

    /**
     * Marks the row "downloading" and refreshes before the task starts. It also records the chosen
     * folder URI as the downloaded-books base path with source "sdcard".
     */
    public void processImportedCourse(android.net.Uri sourcePath, String courseId) {

        updateCourseDownloadStatusInListItem(courseId, "downloading");
        notifyDataSetChanged();

        prefs.setDownloadedBooksBasePath(sourcePath.toString(), "sdcard");

        importCourseInBackground(courseId, sourcePath);
    }

    private void importCourseInBackground(final String courseId, final android.net.Uri sourcePath) {
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Horizontal style with max 100, although doInBackground never publishes progress.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100);
                    progressDialog.setProgress(0);
                    progressDialog.setMessage(mContext.getString(R.string.processing));
                }

                if (!progressDialog.isShowing())
                    progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                // The URI must be a tree URI from folder selection, since DocumentFile.fromTreeUri
                // is used to list its children.
                DocumentFile selectedFolder = androidx.documentfile.provider.DocumentFile.fromTreeUri(mContext, sourcePath);

                boolean courseExitsInFolder = false;

                DocumentFile[] childDocuments = selectedFolder.listFiles();

                if (childDocuments != null) {
                    for (DocumentFile childDocument : childDocuments) {
                        // Substring match on child names: for course id "42", both "42" and
                        // "course_142" count as present.
                        if (childDocument.getName().contains(courseId)) {
                            courseExitsInFolder = true;
                            break;
                        }
                    }
                }

                // The server is contacted only when the folder holds a matching entry; otherwise
                // the "no_data" marker reaches onPostExecute.
                if (courseExitsInFolder)
                    return getCourseReportAndUpdateDownloadStatus(courseId);
                else
                    return "no_data";
            }

            @Override
            protected void onPostExecute(String downloadedCourses) {
                super.onPostExecute(downloadedCourses);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Three outcomes: "no_data" is a path error; "false" or "" is a server error, and
                // both run onImportFailed; any other value is the downloaded-courses JSON array
                // text.
                if (downloadedCourses.equals("no_data")) {
                    onImportFailed(courseId, "sdcard");
                    Utility.alertdialog(mContext, mContext.getString(R.string.import_course_error), mContext.getString(R.string.import_path_error));
                }
                else if (downloadedCourses.equals("false") || downloadedCourses.length() <= 0) {
                    onImportFailed(courseId, "sdcard");
                    String msg = mContext.getResources().getString(R.string.error_message);
                    Utility.alertdialog(mContext, mContext.getString(R.string.import_course_error), msg);
                }
                else {
                    // On success the course joins the downloaded list, the server's counts are
                    // stored, and the row moves to "remove".
                    prefs.updateCourseDownLoadList(courseId);
                    prefs.saveCourseDownloadCountJson(downloadedCourses);

                    onDownloadcompleted(courseId);

                    Utility.alertdialog(mContext, mContext.getString(R.string.import_successful), mContext.getString(R.string.course_import_success_msg));
                }
            }
        }.execute(null, null, null);
    }

    private void onDownloadcompleted(String courseId) {
        MyCoursesFragment.mDownloading = false; // importing and downloading status completed

        updateCourseDownloadStatusInListItem(courseId,"remove");
        notifyDataSetChanged();
    }

    /**
     * Runs on the background thread. It first GETs the course report and stores it wrapped as
     * {course_id, report}. Then it POSTs deviceId and model to mark the course downloaded and
     * returns the "downloadedCourses" array as text. It returns "false" if the report call or the
     * retry fails, "" if the first POST fails with no connection, and "" if a 200 body lacks that
     * array.
     */
    private String getCourseReportAndUpdateDownloadStatus(String courseId) {
        String downloadedCourses = "";
        // A starting response with NULL_STATUS_CODE means an exception from ApiClient leaves a
        // non-200 code, so the failure branch is taken instead of a null dereference.
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        Map<String, String> params = new HashMap<>();

        try {
            response = ApiClient.doGetRequest("courses/" + courseId + "/report/get", params);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (response.getStatusCode() == 200) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("course_id", courseId);
                jsonObj.put("report", new JSONObject(response.getResponse()));

                // A report body that is not JSON is only logged; the POST below still runs.
                prefs.saveCourseReportJsonArray(courseId, jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String deviceId = Utility.getDeviceId(mContext);
            // The same map used for the GET, empty until now, carries the device fields for the
            // POST.
            params.put("deviceId", deviceId);
            params.put("model", mApp.getDeviceName());

            try {
                response = ApiClient.doPostRequest("/offline/courses/" + courseId + "/downloaded", params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    JSONObject json = new JSONObject(response.getResponse());
                    JSONArray jsonArray = json.getJSONArray("downloadedCourses");

                    downloadedCourses = jsonArray.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return downloadedCourses;
            }
            else {
                // One retry, only when a connection is reported; without one the empty string is
                // returned, which onPostExecute also treats as failure.
                if (Utility.isInternetConnected(mContext)) {

                    try {
                        response = ApiClient.doPostRequest("/offline/courses/" + courseId + "/downloaded", params);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (response.getStatusCode() == 200) {
                        try {
                            JSONObject json = new JSONObject(response.getResponse());
                            JSONArray jsonArray = json.getJSONArray("downloadedCourses");

                            downloadedCourses = jsonArray.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return downloadedCourses;
                    }
                    else
                        return "false";
                }

                return "";
            }
        }
        else
            return "false";
    }

    // Network operations when delete course from SD card
    private void deleteCourseInBackground(final String courseId, final String sourceFrom) {
        // Tells the server the course left this device, then removes local data unless the source
        // is "sdcard". The returned downloadedCourses JSON updates the stored counts. "false" or
        // "" signals failure to onPostExecute.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mContext.getString(R.string.removing_course_from_device));
                }

                if (!progressDialog.isShowing())
                    progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                String downloadedCourses = "";
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> map = new HashMap<>();

                map.put("deviceId", Utility.getDeviceId(mContext));
                // The server request includes the device id and the user id from ApplicationLevel.
                map.put("studentUserId", mApp.getUserId_2());

                try {
                    response = ApiClient.doPostRequest("/offline/courses/" + courseId + "/remove", map);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == 200) {

                    try {
                        JSONObject json = new JSONObject(response.getResponse());
                        JSONArray jsonArray = json.getJSONArray("downloadedCourses");

                        downloadedCourses = jsonArray.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The server confirmed removal, so the local data decides the result: a failed
                    // delete turns the response into "false".
                    if (removeCourseData(courseId, sourceFrom))
                        return downloadedCourses;

                    return "false";
                }
                else {
                    // One retry when a connection is reported. A non-200 retry, or a failed local
                    // delete after it, gives "false"; no connection gives "".
                    if (Utility.isInternetConnected(mContext)) {

                        try {
                            response = ApiClient.doPostRequest("/offline/courses/" + courseId + "/remove", map);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (response.getStatusCode() == 200) {

                            try {
                                JSONObject json = new JSONObject(response.getResponse());
                                JSONArray jsonArray = json.getJSONArray("downloadedCourses");
                                downloadedCourses = jsonArray.toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (removeCourseData(courseId, sourceFrom))
                                return downloadedCourses;
                        }

                        return "false";
                    }

                    return "";
                }
            }

            // For source "sdcard" nothing is deleted and true is returned; any other source needs
            // the course folder to exist and be deleted.
            private boolean removeCourseData(String courseId, String sourceFrom) {

                if (sourceFrom.equalsIgnoreCase("sdcard"))
                    return true;

                if (deleteCourseOnFileSystem(courseId, sourceFrom))
                    return true;

                return false;
            }

            @Override
            protected void onPostExecute(String downloadedCourses) {
                super.onPostExecute(downloadedCourses);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Both "false" and "" are failures, so a successful response whose array could not
                // be read also shows the error toast.
                if (downloadedCourses.equals("false") || downloadedCourses.length() <= 0)
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                else {
                    // On success the course leaves the downloaded list, the new counts are stored,
                    // and the row goes back to "download".
                    prefs.removeCourseFromDownloadedCourseList(courseId);
                    prefs.saveCourseDownloadCountJson(downloadedCourses);

                    onCheckIncompleted(courseId);
                    Toast.makeText(mContext, mContext.getString(R.string.course_removed_from_device), Toast.LENGTH_LONG).show();
                }
            }
        }.execute(null, null, null);
    }
}
