/*
 * Shows the signed-in user's courses in a grid and sends each tap to the matching course, package
 * or store screen. LoadMyCourseListTask fetches the list from the server when online, first
 * posting any stored offline analytics, or reads a JSON copy from the local database when offline.
 * Its parseResponse drops archived ids and fills mItemsList, the one list this fragment shares
 * with the adapter. onPostExecute then shows either the grid, with an offline-days check, or the
 * empty-state views. AddCourseToArchiveTask archives one course on the server and removes it from
 * that list, and onActivityResult passes a picked folder to the adapter for the import begun in
 * onStartCourseImport.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CompleteMyCourseUserDetailsActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.adapters.MyCourseListAdapter;
import com.galridex.reader.customviews.ViewTooltip;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter's listener: the adapter calls onItemClick, onStartCourseImport and
 * archiveCourse, while the fragment owns the list that the adapter draws.
 */
public class MyCoursesFragment extends Fragment implements MyCourseListAdapter.OnItemClickListener {
    private RecyclerView mItemsRecyclerView;
    /**
     * Read and cleared in onResume. When it is true, the list is reloaded once, even if it already
     * holds items.
     */
    public static boolean sRefreshCourseListFlag;
    /**
     * The same instance is given to the adapter in onActivityCreated. It is later cleared and
     * refilled in place by parseResponse on a background thread, then pushed to the adapter again
     * through upDateEntries.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    public String mType = "courses";
    private Context mContext;
    /**
     * Static and reassigned on every attach. The store and discussions buttons cast it to
     * HomeScreenActivity, so hosting this fragment in any other activity makes those taps throw
     * ClassCastException.
     */
    public static Activity mActivity;
    private SessionUtility mPrefs;
    private LoadMyCourseListTask mLoadMyCourseListTask;
    private MyCourseListAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView mNoContentMessage, mNoContentMessage2, mNoContentMessage3;
    private Button mNoContentButton, mNoContentButton2, mNoContentButton3;
    private ImageView mNoContentIcon;
    private LinearLayout mSepratorLayout, mSepratorLayout2;
    private AddCourseToArchiveTask mArchiveCourseTask;
    /**
     * Checked with String.contains in parseResponse, so a course is hidden whenever its id appears
     * anywhere in this string. A null or empty value means nothing is filtered.
     */
    private String archiveCourseIdsList;
    private View mToolTipView;
    /**
     * Holds the same value as Activity.RESULT_OK, so onActivityResult can compare result codes
     * against it.
     */
    public static final int RESULT_OK = -1;
    /**
     * Filled from a comma-separated preference in which spaces around the commas are dropped. For
     * example, "a1, b2 ,c3" becomes [a1, b2, c3]. Arrays.asList gives a fixed-size list, so it is
     * only read, never added to.
     */
    private List<String> downloadedCoursesIdList = new ArrayList<>();
    /**
     * Set before the coupon screen opens. The next onResume reloads the list only if it is still
     * empty.
     */
    private boolean reLoadPage = false;
    private RelativeLayout mParentContainer;
    public static boolean mDownloading;
    /**
     * Holds the id across the document picker, because the picked folder only comes back later in
     * onActivityResult.
     */
    private String importedCourseId = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * Two separate reload triggers. If both fire on the same resume, the second call to
     * loadCourseListTask cancels the task started by the first.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (reLoadPage) {
            reLoadPage = false;
            if (mItemsList.size() == 0) {
                loadCourseListTask();
            }
        }
        if (sRefreshCourseListFlag) {
            sRefreshCourseListFlag = false;
            loadCourseListTask();
        }
    }

    /**
     * Binds the views and sets the grid's column count from an integer resource. The background is
     * an image only when the is_my_course_bg_image string is exactly "true"; otherwise a solid
     * color is used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.my_courses_fragment, container, false);
        mParentContainer = (RelativeLayout) fragmentView.findViewById(R.id.parent_container);
        mItemsRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) fragmentView.findViewById(R.id.course_progress_bar);
        mNoContentMessage = (TextView) fragmentView.findViewById(R.id.no_data_text);
        mNoContentButton = (Button) fragmentView.findViewById(R.id.no_content_button);
        mNoContentMessage2 = (TextView) fragmentView.findViewById(R.id.no_data_text2);
        mNoContentButton2 = (Button) fragmentView.findViewById(R.id.no_content_button2);
        mSepratorLayout = (LinearLayout) fragmentView.findViewById(R.id.seprator);
        mNoContentIcon = (ImageView) fragmentView.findViewById(R.id.empty_list_icon);
        mNoContentMessage3 = (TextView) fragmentView.findViewById(R.id.no_data_text3);
        mNoContentButton3 = (Button) fragmentView.findViewById(R.id.no_content_button3);
        mSepratorLayout2 = (LinearLayout) fragmentView.findViewById(R.id.seprator2);
        mToolTipView = fragmentView.findViewById(R.id.tooltip_view);
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
        mNoContentButton.setVisibility(View.GONE);
        if (mContext.getString(R.string.is_my_course_bg_image).equals("true")) {
            mParentContainer.setBackground(getResources().getDrawable(R.drawable.bg_course_toc));
        } else {
            mParentContainer.setBackgroundColor(getResources().getColor(R.color.bg_my_course));
        }
        mPrefs = SessionUtility.getInstance(mContext);
        mNoContentButton.setOnClickListener(view -> {
            // The button's current label picks its role. A label equal to TRY AGAIN, ignoring
            // case, retries the load, and a tap while offline does nothing. Any other label opens
            // the coupon screen.
            if (mNoContentButton.getText().toString().equalsIgnoreCase("TRY AGAIN")) {
                if (Utility.isInternetConnected(mContext)) {
                    loadCourseListTask();
                }
            } else {
                // Lets onResume reload the list after the coupon screen closes, if no courses were
                // loaded before.
                reLoadPage = true;
                startActivity(new Intent(mActivity, RedeemCouponActivity.class));
            }

        });
        mNoContentButton2.setOnClickListener(view -> {
            // If the organization gives a default course URL, that course's store page opens. If
            // the value is empty, the host switches to its Store item instead.
            String defaultCourseUrl = mPrefs.getOrganizationInfoByString("defaultCourseURL");
            if (!defaultCourseUrl.isEmpty()) {
                Intent i = new Intent(getActivity(), StoreCourseDetailActivity.class);
                i.putExtra("COURSE_WEB_URL", defaultCourseUrl);
                startActivity(i);
            } else {
                ((HomeScreenActivity) mActivity).selectItemWithInvalidateOptionsMenu("Store");
            }

        });
        mNoContentButton3.setOnClickListener(view -> ((HomeScreenActivity) mActivity).selectItemWithInvalidateOptionsMenu("Discussions"));
        return fragmentView;
    }

    /**
     * On the first start the list is still empty, so the adapter, which is only built in
     * onActivityCreated, is not touched. On later starts the current rows are pushed to it again.
     */
    @Override
    public void onStart() {
        if (mItemsList != null && mItemsList.size() > 0) {
            mAdapter.upDateEntries(mItemsList);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets up the state that the first load needs: downloaded ids, archived ids and the adapter.
     * Then it starts the load only if the list is empty, so a recreated view keeps the rows it
     * already has.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        if (!Utility.hasPermissions(getActivity(), permissions)) {
            // Asks for storage and phone-state permission with request code 1. The list load below
            // goes ahead whether or not permission is granted.
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        }
        if (getActivity() != null) {
            getActivity().setTitle(getResources().getString(R.string.MY_COURSE_TAB));
        }
        if (!(mPrefs.getDownloadedCoursesIdList().isEmpty())) {
            downloadedCoursesIdList = Arrays.asList(mPrefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));
        }
        String userId = ApplicationLevel.getInstance().getUserId_2();
        // Archived ids are stored per user, so the current user id picks the set to read.
        if (!(mPrefs.getArchivedCoursesIdList(userId).isEmpty())) {
            archiveCourseIdsList = mPrefs.getArchivedCoursesIdList(userId);
        }
        mAdapter = new MyCourseListAdapter(this, mContext, mItemsList);
        mItemsRecyclerView.setAdapter(mAdapter);
        if (mItemsList.size() == 0) {
            loadCourseListTask();
        }
        Utility.showEmailVerificationPopUp(mContext);
        // After the email check, this opens the profile-details screen if the user's details are
        // incomplete.
        CompleteMyCourseUserDetailsActivity.startIfDetailsMissing(mActivity);

        // Logs a Firebase Analytics LEVEL_START event whose item name marks this screen.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "My Course Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    /**
     * Only one list load runs at a time: any earlier task is cancelled with interruption, and
     * AsyncTask then skips onPostExecute for it. The "" argument is ignored by doInBackground.
     */
    private void loadCourseListTask() {
        // The archived ids are read again, so archives and unarchives since the last load count.
        archiveCourseIdsList = mPrefs.getArchivedCoursesIdList(ApplicationLevel.getInstance().getUserId_2());
        if (mLoadMyCourseListTask != null)
            mLoadMyCourseListTask.cancel(true);
        mLoadMyCourseListTask = new LoadMyCourseListTask();
        mLoadMyCourseListTask.execute("");
    }

    /**
     * Redraws the grid, then, only when online, uploads the saved progress report of each
     * downloaded course that has one.
     */
    private void updateData() {
        mAdapter.upDateEntries(mItemsList);
        if (downloadedCoursesIdList.size() > 0 && Utility.isInternetConnected(mContext)) {
            for (String courseId : downloadedCoursesIdList) {
                JSONObject courseReportJsonObj = mPrefs.getCourseReportJsonObjByCourseId(courseId);
                if (courseReportJsonObj != null)
                    Utility.syncOfflineCourseProgress(courseReportJsonObj, courseId, mContext);
            }
        }
    }

    /**
     * Checks run in a fixed order, and each one that matches returns: packages open their own
     * screen, courses not available on Android show a toast, and expired courses show a store
     * dialog or a toast. Only after that is the course type used to pick how the course opens. A
     * type matching none of the branches does nothing.
     */
    @Override
    public void onItemClick(BookEntity item) {
        if (item.getCourseType().equalsIgnoreCase("package")) {
            Intent intent = new Intent(mContext, MyPackageCoursesActivity.class);
            intent.putExtra("PACKAGE_ID", item.getBookId());
            intent.putExtra("PACKAGE_TITLE", item.getTitle());
            mContext.startActivity(intent);
            return;
        }
        if (!(item.isAvailableOnAndroid())) {
            Toast.makeText(mContext, getString(R.string.course_not_available_on_device_alert), Toast.LENGTH_SHORT).show();
            return;
        }
        String noInternetMsg = getString(R.string.no_internet_connection);
        if (item.isExpired()) {
            // A course that can still be bought gets a dialog whose positive button opens its
            // store page by web URL id. An empty id gives an error toast instead.
            if (item.isAvailableForMarket()) {
                DialogInterface.OnClickListener buyCourseClickListener = (dialog, which) -> {
                    dialog.dismiss();
                    if (!item.getWebUrlId().isEmpty()) {
                        Intent i = new Intent(getActivity(), StoreCourseDetailActivity.class);
                        i.putExtra("COURSE_WEB_URL", item.getWebUrlId());
                        startActivity(i);
                    } else {
                        showToast(getResources().getString(R.string.error_message));
                    }
                };
                new AlertDialog.Builder(mContext).setTitle(item.getTitle()).setMessage(getString(R.string.course_validity_expired_msg)).setCancelable(true).setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss()).setPositiveButton(getString(R.string.go_to_store), buyCourseClickListener).show();
            } else {
                Toast.makeText(mContext, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        String packageName = getResources().getString(R.string.packageName);
        // A normal course always opens when online. Offline, it opens only if its table of
        // contents is on disk. For example, base path /b, user u1 and book c9 check
        // /b/u1/c9/course_toc.json. Otherwise a no-internet toast is shown.
        if (item.getCourseType().equalsIgnoreCase("normal")) {
            if (Utility.isInternetConnected(getActivity())) {
                startCourseActivity(item,false);
            } else {
                String basePath = mPrefs.getDownloadedBooksBasePath("normal");
                if (basePath.length() > 0) {
                    String path = basePath + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + item.getBookId() + File.separator + "course_toc.json";
                    File file = new File(path);
                    if (file.exists()) {
                        startCourseActivity(item,false);
                    } else {
                        showToast(noInternetMsg);
                    }
                } else {
                    showToast(noInternetMsg);
                }
            }
        } else if (item.getCourseType().equalsIgnoreCase("gamified")||packageName.contains("suraasa")) {
            String basePath = mPrefs.getDownloadedBooksBasePath("gamified");
            if (basePath.length() > 0) {
                String path = basePath + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + item.getBookId() + File.separator + "course_toc.json";
                File file = new File(path);
                if (file.exists()) {
                    startCourseActivity(item,false);
                } else {
                    if (mAdapter.isCourseDownloaded(item.getBookId())) {
                        startCourseActivity(item,true);
                    } else {
                        startCourseActivity(item,false);
                    }
                }
            } else {
                if (mAdapter.isCourseDownloaded(item.getBookId())) {
                    startCourseActivity(item,true);
                } else {
                    startCourseActivity(item,false);
                }
            }
        } else if (item.getCourseType().equalsIgnoreCase("sdcard") || packageName.contains("idams")) {
            if (mAdapter.isCourseDownloaded(item.getBookId())) {
                startCourseActivity(item,true);
            } else if (mAdapter.isCourseDownloadable(item.getBookId())) {
                if (Utility.isInternetConnected(mContext)) {
                    mAdapter.handleSdCardTypeCoursesOnClickEvent(item);
                } else {
                    mAdapter.showCourseActivationAlertMessage();
                }
            } else {
                mAdapter.showCourseNotDownloadableAlert();
            }
        }
    }

    /**
     * Opens the system folder picker with request code 42. The picker needs API 21 or later; on
     * older devices only a toast is shown.
     */
    @Override
    public void onStartCourseImport(BookEntity item) {
        importedCourseId = item.getBookId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 42);
        } else {
            Toast.makeText(getActivity(), getString(R.string.device_not_supported), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A second archive request runs beside the first; each one finishes and removes its own course.
     */
    @Override
    public void archiveCourse(String courseId, int pos) {
        // Runs on the thread pool rather than the default serial executor, so the archive call
        // does not wait behind a list load. The field keeps only the latest task.
        mArchiveCourseTask = new AddCourseToArchiveTask(pos, courseId);
        mArchiveCourseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void unArchiveCourse(String courseId, int pos) {

    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The tooltip points at mToolTipView below it, hides itself after 3000 ms, and also hides when
     * tapped.
     */
    private void showArchiveToolTip() {
        ViewTooltip.on(mActivity, mToolTipView).autoHide(true, 3000).color(getResources().getColor(R.color.textColorPrimary)).corner(30).clickToHide(true).position(ViewTooltip.Position.BOTTOM).text(getResources().getString(R.string.unarchive_course_tooltip_msg)).show();
    }

    /**
     * Returns one of these strings: "true", "no_data", "false" or "Auth token do not match".
     * learnerCount and parseFailed belong to each task and are read in onPostExecute.
     */
    public class LoadMyCourseListTask extends AsyncTask<String, String, String> {
        String result = "";
        int learnerCount = 0;
        boolean parseFailed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoContentMessage.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Online, the server list is used and the database copy is left alone. Offline, only
            // the database copy is read.
            if (Utility.isInternetConnected(mContext)) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> postParams = new HashMap<>();
                String analyticsJSONString = mPrefs.getCourseAnalyticsJson();
                // Syncing runs only when the stored analytics are a non-empty JSON object, not
                // text starting with "[". The object is turned into an array and posted as "data".
                // The local copy is cleared only on status 200, and any exception is ignored so
                // that the list load still runs.
                if (!analyticsJSONString.isEmpty() && !analyticsJSONString.startsWith("[")) {
                    try {
                        JSONObject analyticsJSON = new JSONObject(analyticsJSONString);
                        JSONArray jArray = Utility.toJSONArray(analyticsJSON);
                        postParams.put("data", jArray.toString());
                        serviceResponse = ApiClient.doPostRequest("courses/offline/sync", postParams);
                        if (serviceResponse != null && serviceResponse.getStatusCode() == 200)
                            mPrefs.clearCourseAnalyticsData();
                    } catch (Exception e) {
                    }
                }

                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("type", "courses");
                JSONObject query = new JSONObject();
                queryParams.put("queryData", query.toString());
                queryParams.put("categoryLevel", "1");
                queryParams.put("isVerticalFilters", "false");
                // Asks for up to 500 courses from offset 0 in one request, with no paging after
                // that.
                queryParams.put("limit", "500");
                queryParams.put("skip", "0");
                queryParams.put("apiVersion", "5");
                try {
                    serviceResponse = ApiClient.doGetRequest("v1/users/circleData/get", queryParams, true);
                } catch (IllegalStateException e) {
                    result = "false";
                    e.printStackTrace();
                } catch (IOException e) {
                    result = "false";
                    e.printStackTrace();
                }
                // The server reports an expired session with this exact response text, and it is
                // checked before the status code.
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                } else if (serviceResponse.getStatusCode() == 200) {
                    // parseResponse fills mItemsList. If parsing fails, the result is "false". If
                    // there are courses, the raw response is saved to the database so it can be
                    // used offline. If the list is empty, the organization's active-learner count
                    // is fetched for the empty-state message.
                    parseResponse(serviceResponse.getResponse());
                    ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
                    if (parseFailed) {
                        result = "false";
                    } else if (mItemsList.size() > 0) {
                        GalridexDbUtility.insertUpdateMyCoursesTable(applicationLevel.getUserId_2(), mActivity, serviceResponse.getResponse());
                        result = "true";
                    } else {
                        queryParams.clear();
                        try {
                            ServiceResponse activeCountResponse = ApiClient.doGetRequest("organizations/" + applicationLevel.getOrgId() + "/activeUsers/count", queryParams, true);
                            if (activeCountResponse.getStatusCode() == 200) {
                                // Reads an integer "count". For example, {"count": 42} gives
                                // learnerCount 42. Any failure is logged and leaves the count at
                                // 0, but the result stays "no_data".
                                JSONObject activeCountJSON = new JSONObject(activeCountResponse.getResponse());
                                learnerCount = activeCountJSON.getInt("count");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        result = "no_data";
                    }
                } else {
                    result = "false";
                }
            } else {
                // Offline, the cached JSON decides the result: "true" only when parsing gives at
                // least one course. An empty cache, a parse failure or an all-archived list all
                // give "no_data".
                result = GalridexDbUtility.getMyCoursesJsonFromDb(ApplicationLevel.getInstance().getUserId_2(), mActivity).trim();
                if (result.isEmpty()) {
                    result = "no_data";
                } else {
                    parseResponse(result);
                }
                if (mItemsList.size() > 0) {
                    result = "true";
                } else {
                    result = "no_data";
                }
            }
            return result;
        }

        /**
         * The progress bar is hidden before the isAdded check, so a detached fragment does nothing
         * more.
         */
        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            if (!isAdded()) {
                return;
            }
            // An expired session opens the login screen and closes the host activity.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mContext);
                getActivity().finish();
            } else if (result.equals("true")) {
                updateData();
                mItemsRecyclerView.setVisibility(View.VISIBLE);
                mNoContentIcon.setVisibility(View.GONE);
                mNoContentMessage.setVisibility(View.GONE);
                mNoContentButton.setVisibility(View.GONE);
                mNoContentButton2.setText(getString(R.string.go_to_store));
                mNoContentMessage2.setText(getResources().getString(R.string.no_course_message2));
                mNoContentButton2.setVisibility(View.GONE);
                mNoContentMessage2.setVisibility(View.GONE);
                mSepratorLayout.setVisibility(View.GONE);
                mNoContentButton3.setVisibility(View.GONE);
                mNoContentMessage3.setVisibility(View.GONE);
                mSepratorLayout2.setVisibility(View.GONE);
                if (mContext.getString(R.string.is_my_course_bg_image).equals("true")) {
                    mParentContainer.setBackground(getResources().getDrawable(R.drawable.bg_course_toc));
                } else {
                    mParentContainer.setBackgroundColor(getResources().getColor(R.color.bg_my_course));
                }
                // The sync time is saved only on online loads, so cache loads made offline let the
                // days count grow.
                if (Utility.isInternetConnected(mContext)) {
                    mPrefs.saveCourseSyncTime();
                }
                //check for days without online if yes show dialog
                String syncTimeStr = mPrefs.getCourseSyncTime();
                if(syncTimeStr.isEmpty()) return;
                long syncTime = Long.parseLong(syncTimeStr);
                long diffInMillieSeconds = System.currentTimeMillis() - syncTime;
                // Converts to whole days, dropping the remainder, so 47 hours counts as 1 day.
                long diff = TimeUnit.MILLISECONDS.toDays(diffInMillieSeconds);
                String daysWithoutOnline = mPrefs.getOrganizationInfoByString("daysWithoutOnline");
                int days_without_online = 0;
                if (!daysWithoutOnline.isEmpty()) {
                    days_without_online = Integer.parseInt(daysWithoutOnline);
                }
                // A missing or zero organization limit turns off both dialogs.
                if(days_without_online == 0) return;
                // Example with a limit of 30: 31 or more days shows the forced dialog, 26 to 30
                // days shows the flexible one (diff above 30 minus 5), and 25 or fewer shows
                // nothing. With a limit of 3, the threshold becomes -2, so any day count from 1 to
                // 3 shows the flexible dialog.
                if(diff > days_without_online){
                    showForcedDialog(getString(R.string.days_without_login_forced_msg));
                } else {
                    days_without_online = days_without_online-5;
                    if(diff > 0 && diff > days_without_online){
                        showFlexibleDialog(getString(R.string.days_without_login_flexible_msg));
                    }
                }
            } else if (result.equals("no_data")) {
                // The background is removed so the empty-state views sit on a plain screen, and
                // the learner count fetched earlier fills in the discussion message.
                mParentContainer.setBackground(null);
                showNoDataViews(learnerCount);
            } else if (result.equals("no_internet")) {
                mParentContainer.setBackground(null);
                mItemsRecyclerView.setVisibility(View.GONE);
                mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                mNoContentMessage.setText(getString(R.string.no_internet_connection2));
                mNoContentButton.setText(getString(R.string.try_again));
                mNoContentIcon.setVisibility(View.VISIBLE);
                mNoContentMessage.setVisibility(View.VISIBLE);
                mNoContentButton.setVisibility(View.VISIBLE);
                mNoContentButton2.setVisibility(View.GONE);
                mNoContentMessage2.setVisibility(View.GONE);
                mSepratorLayout.setVisibility(View.GONE);
                mNoContentButton3.setVisibility(View.GONE);
                mNoContentMessage3.setVisibility(View.GONE);
                mSepratorLayout2.setVisibility(View.GONE);
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Expects the courses at data.data. The list is cleared only after that array is found, so
         * a response with the wrong shape leaves the old rows in place. An error inside the loop
         * leaves a partial list and sets parseFailed.
         */
        private void parseResponse(String result) {
            try {
                JSONObject responseJson = new JSONObject(result);
                JSONObject dataJson = responseJson.getJSONObject("data");
                JSONArray mCoursesListArray = dataJson.getJSONArray("data");
                mItemsList.clear();
                if (archiveCourseIdsList == null || archiveCourseIdsList.isEmpty()) {
                    for (int i = 0; i < mCoursesListArray.length(); i++) {
                        mItemsList.add(Utility.getMyCourse(mPrefs, mCoursesListArray.getJSONObject(i), downloadedCoursesIdList));
                    }
                } else {
                    for (int i = 0; i < mCoursesListArray.length(); i++) {
                        // Matches each course's "_id" against the archived-id string, and only
                        // courses not found there are turned into entries.
                        if (!archiveCourseIdsList.contains(mCoursesListArray.getJSONObject(i).getString("_id")))
                            mItemsList.add(Utility.getMyCourse(mPrefs, mCoursesListArray.getJSONObject(i), downloadedCoursesIdList));
                    }
                }
            } catch (JSONException e) {
                parseFailed = true;
                e.printStackTrace();
            }
        }
    }

    /**
     * Archives a single course. The course id, not pos, finds the row to remove once the server
     * call succeeds.
     */
    public class AddCourseToArchiveTask extends AsyncTask<Void, Void, String> {
        int pos;
        String courseId;

        public AddCourseToArchiveTask(int pos, String courseId) {
            this.pos = pos;
            this.courseId = courseId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Starts as "false", which is also returned when the request throws. Offline, the
            // result is "no_internet" and no request is made.
            String result = "false";
            if (Utility.isInternetConnected(mContext)) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> postParams = new HashMap<>();
                try {
                    // Posts an empty body to the course's archive endpoint.
                    serviceResponse = ApiClient.doPostRequest("courses/" + courseId + "/archive", postParams);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return result;
                } catch (IOException e) {
                    e.printStackTrace();
                    return result;
                }
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                } else if (serviceResponse.getStatusCode() == 200) {
                    result = "true";
                } else {
                    result = "false";
                }
            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            if (!isAdded()) {
                return;
            }
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mContext);
                getActivity().finish();
            } else if (result.equals("true")) {
                try {
                    // Saves the id in this user's archive list, so the next loadCourseListTask,
                    // which reads that list again, keeps the course hidden. A JSON error here is
                    // only logged, and the row is still removed.
                    mPrefs.addCourseToArchiveCourseList(ApplicationLevel.getInstance().getUserId_2(), courseId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Removes the row by course id, since an earlier archive or a reload may have
                // shifted the positions.
                for (int i = 0; i < mItemsList.size(); i++) {
                    if (mItemsList.get(i).getBookId().equals(courseId)) {
                        mItemsList.remove(i);
                        break;
                    }
                }
                mAdapter.upDateEntries(mItemsList);
                // When the last course is archived, the empty state is shown with a learner count
                // of 0.
                if (mItemsList.size() == 0)
                    showNoDataViews(0);
                showToast(getString(R.string.archive_course_success_msg));
                // The unarchive tooltip is shown only the first time; the flag is set after every
                // successful archive.
                if (!mPrefs.getArchiveCourseTooltipFlag())
                    showArchiveToolTip();
                mPrefs.setArchiveCourseTooltipFlag();
            } else if (result.equals("no_internet")) {
                showToast(getString(R.string.no_internet_connection));
            } else if (result.equals("false")) {
                showToast(getString(R.string.error_message));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Works only when the picker returned a result and the adapter exists. The picked tree and
        // the id saved by onStartCourseImport are passed to the adapter.
        if (resultCode == RESULT_OK && mAdapter != null) {
            Uri treeUri = resultData.getData();
            // Persist access permissions.
            mContext.grantUriPermission(mContext.getPackageName(), treeUri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            // Keeps read and write access to the picked folder after the app restarts, so the
            // imported course can be read later.
            mContext.getContentResolver().takePersistableUriPermission(treeUri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            mAdapter.processImportedCourse(treeUri, importedCourseId);
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Get a file path from a Uri. For content Uris this reads the _data
     * column; for file Uris it returns the Uri's path.
     *
     * @param context The context.
     * @param uri     The Uri to query.
     */
    public static String getPath(final Context context, final Uri uri) {
        // For a content Uri, the first row's DATA column is returned. A failed query, an empty
        // cursor or any exception gives null, and the cursor is always closed.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {
                    MediaStore.Files.FileColumns.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(uri, projection, null, null, null);
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Builds the course screen's extras from the entry. If the app's package name contains one of
     * two set substrings, that fixes COURSE_TYPE to gamified or sdcard; otherwise the entry's own
     * type is used. IS_SAMPLE is always false from here.
     */
    private void startCourseActivity(BookEntity item,boolean isDownloaded) {
        String packageName = getResources().getString(R.string.packageName);
        Intent courseTocIntent = new Intent(getActivity(), CourseTocActivity2.class);
        courseTocIntent.putExtra("IS_DOWNLOADED", isDownloaded);
        courseTocIntent.putExtra("IS_ITEM_DOWNLOADABLE", item.isAllowOffLine());
        courseTocIntent.putExtra("TITLE", item.getTitle());
        courseTocIntent.putExtra("COURSE_ID", item.getBookId());
        if(packageName.contains("suraasa"))
            courseTocIntent.putExtra("COURSE_TYPE", "gamified");
        else if(packageName.contains("idams"))
            courseTocIntent.putExtra("COURSE_TYPE", "sdcard");
        else
            courseTocIntent.putExtra("COURSE_TYPE",item.getCourseType());
        courseTocIntent.putExtra("IS_SAMPLE",false);
        courseTocIntent.putExtra("VALIDITY_TYPE", item.getValidityType());
        startActivity(courseTocIntent);
    }

    /**
     * Hides the grid and shows the no-data icon. The store group appears when the app is a course
     * platform or the organization allows store courses. Within that case, a package-name
     * substring also turns on the access-code group and the discussion group with its learner
     * count. Outside the store case, only the store group and the first divider are hidden.
     */
    private void showNoDataViews(int learnerCount) {
        mItemsRecyclerView.setVisibility(View.GONE);
        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
        mNoContentIcon.setVisibility(View.VISIBLE);
        if (mPrefs.isCoursePlatform() || mPrefs.getBooleanFromOrgByTag("storeCourses")) {
            mNoContentButton2.setText(getString(R.string.go_to_store));
            mNoContentMessage2.setText(getResources().getString(R.string.no_course_message2));
            mNoContentButton2.setVisibility(View.VISIBLE);
            mNoContentMessage2.setVisibility(View.VISIBLE);
            if(getResources().getString(R.string.packageName).contains("suraasa")) {
                mNoContentMessage.setText(getResources().getString(R.string.no_course_message));
                // The first button's click handler picks its action from this label, so it no
                // longer acts as a retry.
                mNoContentButton.setText(getString(R.string.apply_access_code));
                mNoContentMessage.setVisibility(View.VISIBLE);
                mNoContentButton.setVisibility(View.VISIBLE);
                mSepratorLayout.setVisibility(View.VISIBLE);
                mNoContentMessage3.setText(getString(R.string.discuss_with_learners_msg,learnerCount));
                mNoContentButton3.setVisibility(View.VISIBLE);
                mNoContentMessage3.setVisibility(View.VISIBLE);
                mSepratorLayout2.setVisibility(View.VISIBLE);
            } else {
                mNoContentMessage.setVisibility(View.GONE);
                mNoContentButton.setVisibility(View.GONE);
                mSepratorLayout.setVisibility(View.GONE);
                mNoContentButton3.setVisibility(View.GONE);
                mNoContentMessage3.setVisibility(View.GONE);
                mSepratorLayout2.setVisibility(View.GONE);
            }
        } else {
            mNoContentButton2.setVisibility(View.GONE);
            mNoContentMessage2.setVisibility(View.GONE);
            mSepratorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog cannot be dismissed. OK closes the host activity and opens the device home
     * screen, so the user cannot go on until the sync is renewed.
     */
    private void showForcedDialog(String msg) {
        new AlertDialog.Builder(mContext).setTitle(getString(R.string.time_error_label)).setMessage(msg).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getActivity().finish();
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }).show();
    }

    /**
     * The warning can be dismissed, and OK only closes it, so the user stays on the list.
     */
    private void showFlexibleDialog(String msg) {
        new AlertDialog.Builder(mContext).setTitle(getString(R.string.time_error_label)).setMessage(msg).setCancelable(true).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
