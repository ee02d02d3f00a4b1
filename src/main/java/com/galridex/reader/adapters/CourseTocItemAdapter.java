/*
 * Binds a two-level course table of contents to an expandable list, where parent rows wrap
 * top-level items and child rows show the items nested under them. Each row shows a title, badges,
 * a progress ring and a download or lock button. Title taps go to the host's OnItemClickListener
 * with a "first", "last" or empty position tag. Download-button taps go through
 * handleDownloadItemClick, which starts a download (PDFs via downloadPdfJsonTask, other types via
 * CheckVideoProcessingStatus, both ending in initDownloader and DownloadService), offers deletion,
 * or offers cancellation. Status changes come back through refreshUi, which rewrites the item
 * models and notifies the list, so it and the dialogs must run on the main thread.
 */
package com.galridex.reader.adapters;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.tonyodev.fetch2.Fetch;
import com.ziaias.courses.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over CourseTocParent groups and their CourseTocItem children; the parent list handed to
 * super is the same list kept in mItems, so status changes made to those items show up on the next
 * bind.
 */
public class CourseTocItemAdapter extends ExpandableRecyclerAdapter<CourseTocParent, CourseTocItem, CourseTocItemAdapter
        .CourseTocParentViewHolder, CourseTocItemAdapter.CourseTocChildViewHolder> {

    private LayoutInflater mInflater;
    /**
     * Shared with the base adapter; read for first and last lookups and searched by id when a
     * status changes, so its order decides which item counts as "first" or "last".
     */
    private List<CourseTocParent> mItems;
    private Context mContext;
    /**
     * Host callbacks for opening items, asking for storage permission, the quality picker and the
     * progress overlay; it is dereferenced without a null check everywhere except the auto-open
     * branch of refreshUi.
     */
    private final OnItemClickListener listener;
    private ApplicationLevel mApp;
    private String mCourseId;
    /**
     * Holds the URL most recently built or received by initDownloader; it is passed to
     * DownloadService as DOWNLOAD_URL.
     */
    private String mDownloadFileUrl;
    /**
     * Ids of items a sample viewer may open; only the sample constructor sets it, and
     * isSampleItemId is only reached when isSample is true.
     */
    private ArrayList<String> mSampleSectionIds;
    private boolean isSample = false;
    public static final String COURSE_TOC_JSON = "coursetoc.json";
    /**
     * When false, updateDownloadIcon hides every row's download container, although the lock
     * branch of bind can show it again afterward.
     */
    private boolean isItemsDownloadable = false;
    private SessionUtility prefs;
    /**
     * Shown in the not-downloadable alert so the user has someone to contact about the device
     * limit.
     */
    private String mSupportEmail = "";
    /**
     * Shared by every row, so a tap on one row's button suppresses taps on any other throttled
     * control for one second; parent title taps skip this check.
     */
    private long mLastClickTime = 0;
    /**
     * One-shot request to open a PDF as soon as its download finishes; refreshUi clears it on
     * DOWNLOADED for a PDF, and the concurrent-limit branch of handleDownloadItemClick clears it
     * when a download is refused.
     */
    private boolean openPdfAfterDownloadFlag = false;

    public interface OnItemClickListener {
        /**
         * position is "first" for the first top-level item, "last" for the final item in list
         * order, and empty otherwise.
         */
        void onItemClick(CourseTocItem item, String position);
        /**
         * Consulted only when a download completes with the auto-open flag set, to decide whether
         * the finished item should be opened.
         */
        boolean isItemPdf(String item);
        void requestPermission();
        /**
         * Called when the server lists more than one download variant; arr is the variants object
         * serialized as a JSON string.
         */
        void showDownloadQualityBottomSheet(String itemId, String itemTitle, String itemType, String arr);
        void showProgressContainer(String msg);
        void hideProgressContainer();
        boolean isItemWiseDiscussionEnabled();
    }

    /**
     * Arms auto-open for the next completed PDF download; nothing resets it except that completion
     * or a refused download.
     */
    public void setOpenPdfAfterDownload() {
        this.openPdfAfterDownloadFlag = true;
    }

    /**
     * Sample-mode constructor: items not in sampleSectionIds are drawn locked, and download
     * buttons are always hidden because isItemsDownloadable stays false.
     */
    public CourseTocItemAdapter(Context context, String courseId, List<CourseTocParent> items, OnItemClickListener listener,
                                ArrayList<String> sampleSectionIds) {
        super(items);
        mInflater = LayoutInflater.from(context);
        mItems = items;
        mContext = context;
        this.listener = listener;
        mSampleSectionIds = sampleSectionIds;
        this.isSample = true;
        this.isItemsDownloadable = false;
        this.mCourseId = courseId;
        prefs = SessionUtility.getInstance(context);
        mApp = ApplicationLevel.getInstance();
        // Falls back to a built-in contact address when the organization has no BCC support
        // address configured.
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        if(mSupportEmail.isEmpty()) {
            mSupportEmail = "care@mail.example";
        }
    }

    /**
     * Full-access constructor: nothing is locked by sample rules, and download buttons show only
     * when isItemsDownloadable is true.
     */
    public CourseTocItemAdapter(Context context, String courseId, List<CourseTocParent> items, OnItemClickListener listener,
                                boolean isItemsDownloadable) {
        super(items);
        mInflater = LayoutInflater.from(context);
        mItems = items;
        mContext = context;
        this.listener = listener;
        this.isSample = false;
        this.isItemsDownloadable = isItemsDownloadable;
        this.mCourseId = courseId;
        prefs = SessionUtility.getInstance(context);
        mApp = ApplicationLevel.getInstance();
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        if(mSupportEmail.isEmpty()) {
            mSupportEmail = "care@mail.example";
        }
    }

    @NonNull
    @Override
    public CourseTocParentViewHolder onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.course_toc_item_parent, parentViewGroup, false);
        return new CourseTocParentViewHolder(view);
    }

    @NonNull
    @Override
    public CourseTocChildViewHolder onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.course_toc_item_child, childViewGroup, false);
        return new CourseTocChildViewHolder(view);
    }

    /**
     * Hands the position to bind, though bind only reads the parent model and the holder's own
     * expansion state.
     */
    @Override
    public void onBindParentViewHolder(@NonNull CourseTocParentViewHolder parentViewHolder, int parentPosition, @NonNull CourseTocParent parent) {
        parentViewHolder.bind(parent, parentPosition);
    }

    @Override
    public void onBindChildViewHolder(@NonNull CourseTocChildViewHolder childViewHolder, int parentPosition, int childPosition, @NonNull CourseTocItem child) {
        childViewHolder.bind(child);
    }

    /**
     * Holds the views of a top-level row; expansion is driven by the arrow and by taps on label
     * titles, never by the row itself.
     */
    public class CourseTocParentViewHolder extends ParentViewHolder {

        private TextView itemTitleView;
        private TextView itemSubTitleView;
        private TextView liveTitleView;
        private TextView newTitleView;
        private ImageView itemIconView;
        private AppCompatImageView mExpandIcon;
        private View mAlternateView;
        private LinearLayout mExpandButton;
        private FrameLayout downloadIconParent;
        private CircularProgressBar mCircularProgressBar;
        private CircularProgressBar mItemCircularProgressBar;
        private ImageView downloadIcon;
        private LinearLayout titleContainer;

        private CourseTocParentViewHolder(View itemView) {
            super(itemView);
            itemTitleView = itemView.findViewById(R.id.course_toc_title);
            itemSubTitleView = itemView.findViewById(R.id.course_toc_sub_title);
            liveTitleView = itemView.findViewById(R.id.live_now_icon);
            newTitleView = itemView.findViewById(R.id.new_icon);
            itemIconView = itemView.findViewById(R.id.course_toc_icon);
            mAlternateView = itemView.findViewById(R.id.alternate_view);
            mExpandIcon = itemView.findViewById(R.id.image_view);
            mExpandButton = itemView.findViewById(R.id.expand_field);
            downloadIconParent = itemView.findViewById(R.id.download_icon_container);
            mCircularProgressBar = itemView.findViewById(R.id.circular_progress_bar);
            mItemCircularProgressBar = itemView.findViewById(R.id.item_circular_progress_bar);
            downloadIcon = itemView.findViewById(R.id.download_course_imageview);
            titleContainer = itemView.findViewById(R.id.title_container);

            // Rotates the arrow before toggling so it reflects the new state; the invalidate on
            // the enclosing layout gets the attached animation drawn.
            mExpandIcon.setOnClickListener(v -> {
                if (isExpanded()) {
                    animateCollapse(mExpandIcon);
                    mExpandButton.invalidate();
                    collapseView();
                } else {
                    animateExpand(mExpandIcon);
                    mExpandButton.invalidate();
                    expandView();
                }
            });
        }

        /**
         * Every badge and icon is set on each bind because holders are recycled, so a branch that
         * shows a view must have a branch that hides it.
         */
        public void bind(CourseTocParent parent, int pos) {
            CourseTocItem item = parent.getItem();

            // Parent rows hide the spacer that child rows show, which is what visually indents
            // children.
            mAlternateView.setVisibility(View.GONE);
            itemTitleView.setText(item.getTitle());
            if (item.getTestStatus() != null && item.getTestStatus().equalsIgnoreCase("live")) {
                liveTitleView.setText(mContext.getString(R.string.live_now));
                liveTitleView.setVisibility(View.VISIBLE);
            } else {
                liveTitleView.setVisibility(View.GONE);
            }

            if (item.isNewItem()) {
                newTitleView.setVisibility(View.VISIBLE);
            } else {
                newTitleView.setVisibility(View.GONE);
            }

            if (item.getSubTitle() != null && !item.getSubTitle().isEmpty()) {
                itemSubTitleView.setText(item.getSubTitle());
                itemSubTitleView.setVisibility(View.VISIBLE);
            } else {
                itemSubTitleView.setVisibility(View.GONE);
            }

            // Rows without children get no arrow; for rows with children, an expanded row gets a
            // 10 ms rotation so a recycled arrow points the expanded way at once, and a collapsed
            // row clears any leftover rotation.
            if (parent.getChildList().size() == 0) {
                mExpandIcon.setVisibility(View.GONE);
            } else {
                if (isExpanded()) {
                    animateExpandFast(mExpandIcon);
                } else {
                    mExpandIcon.clearAnimation();
                }
                mExpandIcon.setVisibility(View.VISIBLE);
            }


            itemIconView.setImageResource(item.getResourceId());

            // The container is first shown or hidden from the model, then updateDownloadIcon may
            // hide it again for unknown statuses or when downloads are disabled.
            downloadIconParent.setVisibility(item.isShowDownloadIcon() ? View.VISIBLE : View.GONE);
            updateDownloadIcon(item.getDonloadStatus(), item.getDownloadProgress(), downloadIcon,
                    mCircularProgressBar, downloadIconParent);

            // The item progress ring is shown only for a positive value; 0 hides it rather than
            // drawing an empty ring.
            if (item.getItemProgress() > 0) {
                mItemCircularProgressBar.setProgress(item.getItemProgress());
                mItemCircularProgressBar.setVisibility(View.VISIBLE);
            } else {
                mItemCircularProgressBar.setVisibility(View.GONE);
            }

            // The lock overrides whatever updateDownloadIcon drew and forces the container
            // visible. In sample mode, a non-sample item is locked whatever isLocked says, while a
            // sample item falls through to the isLocked check; labels are never locked. For
            // example, with sample ids ["a"], item "b" shows a lock even when isLocked is false.
            if (isSample && !isSampleItemId(item.getId()) && !item.getType().equals("label")) {
                downloadIcon.setImageResource(R.drawable.ic_lock);
                downloadIconParent.setVisibility(View.VISIBLE);
                mCircularProgressBar.setVisibility(View.GONE);
            } else {
                if (item.isLocked() && !item.getType().equals("label")) {
                    downloadIcon.setImageResource(R.drawable.ic_lock);
                    downloadIconParent.setVisibility(View.VISIBLE);
                    mCircularProgressBar.setVisibility(View.GONE);
                }
            }

            // Certificate icons keep their own colors; other parent icons are multiplied with the
            // theme tint.
            if (item.getType().equals("certificate")) {
                itemIconView.setColorFilter(null);
            } else {
                itemIconView.setColorFilter(ContextCompat.getColor(mContext, R.color.night_mode_color), PorterDuff.Mode.MULTIPLY);
            }

            // Label rows act as section headers and toggle expansion, doing nothing when they have
            // no children; every other type is handed to the host to open.
            titleContainer.setOnClickListener(view -> {
                if (item.getType().equalsIgnoreCase("label")) {
                    if (parent.getChildList().size() == 0) return;
                    if (isExpanded()) {
                        animateCollapse(mExpandIcon);
                        mExpandButton.invalidate();
                        collapseView();
                    } else {
                        animateExpand(mExpandIcon);
                        mExpandButton.invalidate();
                        expandView();
                    }
                } else {
                    // "first" matches the first parent's own item id ignoring case, while "last"
                    // goes through checkIfLastItemInTheList, which compares ids exactly.
                    if (mItems.get(0).getItem().getId().equalsIgnoreCase(item.getId())) {
                        listener.onItemClick(item, "first");
                    } else if (checkIfLastItemInTheList(mItems.get(mItems.size() - 1), item.getId())) {
                        listener.onItemClick(item, "last");
                    } else {
                        listener.onItemClick(item, "");
                    }
                }
            });
            downloadIcon.setOnClickListener(view -> {
                // To prevent the user from spamming the download button...
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // A row drawn with the lock above shows no download button, so its tap starts none.
                if (!item.getType().equals("label") && ((isSample && !isSampleItemId(item.getId())) || item.isLocked())) {
                    return;
                }
                handleDownloadItemClick(item);
            });
        }

        /**
         * Turning this off stops a tap anywhere on the row from expanding it, leaving the arrow
         * and label titles as the only toggles.
         */
        @Override
        public boolean shouldItemViewClickToggleExpansion() {
            return false;
        }
    }

    /**
     * Holds the views of a nested row; it uses the same view ids as the parent layout but never
     * shows an arrow.
     */
    public class CourseTocChildViewHolder extends ChildViewHolder {

        private TextView itemTitleView;
        private TextView itemSubTitleView;
        private TextView liveTitleView;
        private TextView newTitleView;
        private ImageView itemIconView;
        private AppCompatImageView mExpandIcon;
        private View mAlternateView;
        private FrameLayout downloadIconParent;
        private ImageView downloadIcon;
        private CircularProgressBar mCircularProgressBar;
        private CircularProgressBar mItemCircularProgressBar;
        private LinearLayout titleContainer;

        private CourseTocChildViewHolder(View itemView) {
            super(itemView);
            itemTitleView = itemView.findViewById(R.id.course_toc_title);
            itemSubTitleView = itemView.findViewById(R.id.course_toc_sub_title);
            liveTitleView = itemView.findViewById(R.id.live_now_icon);
            newTitleView = itemView.findViewById(R.id.new_icon);
            itemIconView = itemView.findViewById(R.id.course_toc_icon);
            mExpandIcon = itemView.findViewById(R.id.image_view);
            mAlternateView = itemView.findViewById(R.id.alternate_view);
            downloadIconParent = itemView.findViewById(R.id.download_icon_container);
            downloadIcon = itemView.findViewById(R.id.download_course_imageview);
            mCircularProgressBar = itemView.findViewById(R.id.circular_progress_bar);
            mItemCircularProgressBar = itemView.findViewById(R.id.item_circular_progress_bar);
            titleContainer = itemView.findViewById(R.id.title_container);
        }

        public void bind(CourseTocItem item) {

            // Children cannot expand, so the arrow is always hidden and the indent spacer is
            // shown.
            mExpandIcon.setVisibility(View.GONE);
            mAlternateView.setVisibility(View.VISIBLE);
            itemTitleView.setText(item.getTitle());
            if (item.getTestStatus() != null && item.getTestStatus().equalsIgnoreCase("live")) {
                liveTitleView.setText(mContext.getString(R.string.live_now));
                liveTitleView.setVisibility(View.VISIBLE);
            } else {
                liveTitleView.setVisibility(View.GONE);
            }

            if (item.getSubTitle() != null && !item.getSubTitle().isEmpty()) {
                itemSubTitleView.setText(item.getSubTitle());
                itemSubTitleView.setVisibility(View.VISIBLE);
            } else {
                itemSubTitleView.setVisibility(View.GONE);
            }
            if (item.isNewItem()) {
                newTitleView.setVisibility(View.VISIBLE);
            } else {
                newTitleView.setVisibility(View.GONE);
            }

            itemIconView.setImageResource(item.getResourceId());

            downloadIconParent.setVisibility(item.isShowDownloadIcon() ? View.VISIBLE : View.GONE);
            updateDownloadIcon(item.getDonloadStatus(), item.getDownloadProgress(), downloadIcon,
                    mCircularProgressBar, downloadIconParent);

            if (item.getItemProgress() > 0) {
                mItemCircularProgressBar.setProgress(item.getItemProgress());
                mItemCircularProgressBar.setVisibility(View.VISIBLE);
            } else {
                mItemCircularProgressBar.setVisibility(View.GONE);
            }

            // Unlike parent rows, child icons are always tinted, including certificates.
            itemIconView.setColorFilter(ContextCompat.getColor(mContext, R.color.night_mode_color), PorterDuff.Mode.MULTIPLY);

            // Same lock rule as parent rows: sample mode locks non-sample items, otherwise
            // isLocked decides, and labels are exempt.
            if (isSample && !isSampleItemId(item.getId()) && !item.getType().equals("label")) {
                downloadIcon.setImageResource(R.drawable.ic_lock);
                downloadIconParent.setVisibility(View.VISIBLE);
                mCircularProgressBar.setVisibility(View.GONE);
            } else {
                if (item.isLocked() && !item.getType().equals("label")) {
                    downloadIcon.setImageResource(R.drawable.ic_lock);
                    downloadIconParent.setVisibility(View.VISIBLE);
                    mCircularProgressBar.setVisibility(View.GONE);
                }
            }

            titleContainer.setOnClickListener(view -> {
                // Ignore repeated taps within a second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Same tagging as the parent row, so a child that is the last child of the final
                // parent is reported as "last".
                if (mItems.get(0).getItem().getId().equalsIgnoreCase(item.getId())) {
                    listener.onItemClick(item, "first");
                } else if (checkIfLastItemInTheList(mItems.get(mItems.size() - 1), item.getId())) {
                    listener.onItemClick(item, "last");
                } else {
                    listener.onItemClick(item, "");
                }
            });

            downloadIcon.setOnClickListener(view -> {
                // To prevent the user from spamming the download button...
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // A row drawn with the lock above shows no download button, so its tap starts none.
                if (!item.getType().equals("label") && ((isSample && !isSampleItemId(item.getId())) || item.isLocked())) {
                    return;
                }
                handleDownloadItemClick(item);
            });

        }
    }

    /**
     * Maps a download status onto the button icon and ring: NONE draws the download arrow with an
     * empty ring, DOWNLOADING a stop icon with a ring at progress out of 100, DOWNLOADED a filled
     * completed badge with no ring, QUEUED and PROCESSING a stop icon with a spinning ring. Any
     * other status, such as PAUSED, hides the container. The status must be non-null, since it is
     * dereferenced.
     */
    private void updateDownloadIcon(String status, int progress, ImageView downloadIcon,
                                    CircularProgressBar bar, FrameLayout container) {

        if (status.equalsIgnoreCase("NONE")) {
            downloadIcon.setBackgroundResource(R.drawable.empty_image);
            downloadIcon.setImageResource(R.drawable.stat_sys_download_anim0);
            downloadIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.night_mode_color), PorterDuff.Mode.MULTIPLY);
            bar.setVisibility(View.VISIBLE);
            bar.setProgress(0);
            bar.setIndeterminateMode(false);
        } else if (status.equalsIgnoreCase("DOWNLOADING")) {
            downloadIcon.setBackgroundResource(R.drawable.empty_image);
            downloadIcon.setImageResource(R.drawable.ic_stop_white);
            downloadIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.night_mode_color), PorterDuff.Mode.MULTIPLY);
            bar.setVisibility(View.VISIBLE);
            bar.setProgress(progress);
            bar.setProgressMax(100);
            bar.setIndeterminateMode(false);
        } else if (status.equalsIgnoreCase("DOWNLOADED")) {
            downloadIcon.setBackgroundResource(R.drawable.bg_circular_primary);
            downloadIcon.setImageResource(R.drawable.ic_stat_download_complete);
            downloadIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.white), PorterDuff.Mode.MULTIPLY);
            bar.setVisibility(View.GONE);
            bar.setProgress(0);
            bar.setIndeterminateMode(false);
        } else if (status.equalsIgnoreCase("QUEUED") || status.equalsIgnoreCase("PROCESSING")) {
            downloadIcon.setBackgroundResource(R.drawable.empty_image);
            downloadIcon.setImageResource(R.drawable.ic_stop_white);
            downloadIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.night_mode_color), PorterDuff.Mode.MULTIPLY);
            bar.setVisibility(View.VISIBLE);
            bar.setIndeterminateMode(true);
        } else {
            container.setVisibility(View.GONE);
        }

        // Applied last so that disabled downloads hide the button whatever the status; the lock
        // branch in bind runs afterward and can still show the container for locked rows.
        if (!isItemsDownloadable) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the exact, case-sensitive status: NONE tries to start a download, DOWNLOADED
     * offers deletion, and DOWNLOADING, QUEUED, PROCESSING or PAUSED offer cancellation; any other
     * status does nothing.
     */
    public void handleDownloadItemClick(CourseTocItem item) {
        if (item.getDonloadStatus().equals("NONE")) {
            // Gates run in order: the per-course device allowance, then the concurrent-download
            // limit, then connectivity, then storage permission, and the first one that fails
            // stops the attempt.
            if (!isCourseDownloadable(mCourseId)) {
                showCourseNotDownloadableAlert();
                return;
            } else if (DownloadUtils.checkConcurrentDownloadLimit(prefs)) {
                // A refused download must not leave auto-open armed, or a later unrelated PDF
                // download would open on completion.
                if (this.openPdfAfterDownloadFlag) {
                    this.openPdfAfterDownloadFlag = false;
                }
                Toast.makeText(mContext, mContext.getString(R.string.download_in_progress_alert), Toast.LENGTH_SHORT).show();
                return;
            }

            if (Utility.isInternetConnected(mContext)) {
                // When the permission is missing, the host is asked to request it and nothing else
                // happens, so the user has to tap again after granting.
                String[] per = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                if(Utility.hasPermissions(mContext, per)) {
                    // PDFs are marked DOWNLOADING here before their metadata is fetched; other
                    // types are marked in CheckVideoProcessingStatus.onPreExecute, so the button
                    // changes at once either way.
                    if (item.getType().equalsIgnoreCase("pdf")) {
                        refreshUi(item.getId(), "DOWNLOADING", 0);
                        new downloadPdfJsonTask(item.getId(), item.getTitle()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new CheckVideoProcessingStatus(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    listener.requestPermission();
                }
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            }

        } else if (item.getDonloadStatus().equals("DOWNLOADED")) {
            // Deletion requires a connection because removing the last item of a course tells the
            // server to free the course's device slot.
            if (Utility.isInternetConnected(mContext))
                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.delete_item_label))
                        .setMessage(mContext.getString(R.string.delete_course_item_alert))
                        .setCancelable(true)
                        .setNeutralButton(mContext.getString(R.string.ok), (dialog, which) -> {
                            // Item files are removed first, then the course folder is checked: if
                            // it has no subdirectories left, the whole course is removed from the
                            // server and disk; otherwise only the item's local bookkeeping is
                            // cleared.
                            DownloadUtils.deleteItemOnFileSystem(mCourseId, item.getId(), mContext);
                            if(isEmptyCourseFolder()) {
                                deleteCourseInBackground(item.getId());
                            } else {
                                onItemDeleted(item.getId());
                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.cancel), (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .show();
            else {
                Toast.makeText(mContext, mContext.getString(R.string.delete_course_network_alert), Toast.LENGTH_LONG).show();
            }

        } else if (item.getDonloadStatus().equals("DOWNLOADING") || item.getDonloadStatus().equals("QUEUED")
                || item.getDonloadStatus().equals("PROCESSING") || item.getDonloadStatus().equals("PAUSED")) {

            // Cancellation asks the Fetch download manager to delete the stored download for this
            // item; it is also offered for PAUSED items.
            new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string.cancel_download_title))
                    .setMessage(mContext.getString(R.string.cancel_download_alert))
                    .setCancelable(true)
                    .setNeutralButton(mContext.getString(R.string.yes), (dialog, which) -> {
                        try {
                            Fetch fetch = Fetch.Impl.getDefaultInstance();
                            // -1 means no download id is stored for the item, in which case the
                            // dialog closes with the row unchanged; any exception from Fetch is
                            // printed and swallowed.
                            int downloadId = DownloadUtils.getCourseItemDownloadId(prefs, mCourseId, item.getId());
                            if(downloadId != -1) {
                                fetch.delete(downloadId);
                                onItemDeleted(item.getId());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    })
                    .setNegativeButton(mContext.getString(R.string.no), (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        }
    }

    /**
     * Marks the row DOWNLOADING, works out the source URL and target path, and starts
     * DownloadService with them. An empty apiUrl means the URL is built from the course, type and
     * id; a non-empty one is used as given.
     */
    public void initDownloader(String id, String title, String type, String apiUrl, String downloadQuality) {
        refreshUi(id, "DOWNLOADING", 0);

        if (apiUrl.isEmpty()) {
            // Video and audio use the v1 endpoint, with a quality parameter only when one was
            // chosen; other types use the plain download endpoint. The type is pluralized by
            // appending "s", so "video" becomes "videos" in the path.
            if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
                // Video and audio ids are recorded as downloaded before the transfer starts;
                // onItemDeleted removes them again on delete or cancel.
                prefs.addDownloadedVideoIdList(id);
                if(!downloadQuality.isEmpty()) {
                    // The query string carries the device id, organization, user and session
                    // token, so each URL is tied to the current session and device.
                    this.mDownloadFileUrl = "https://learn.example/readerapi/courses" + File.separator + mCourseId + File.separator + type + "s" +
                            File.separator + id + "/download/v1?deviceId=" + Utility.getDeviceId(mContext) +
                            "&quality=" + downloadQuality + "&orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2() +
                            "&authToken=" + mApp.getSessionId() + "&mobile=mobile&apiVersion=2";
                } else {
                    this.mDownloadFileUrl = "https://learn.example/readerapi/courses" + File.separator + mCourseId + File.separator + type + "s" +
                            File.separator + id + "/download/v1?deviceId=" + Utility.getDeviceId(mContext) +
                            "&orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2() +
                            "&authToken=" + mApp.getSessionId() + "&mobile=mobile&apiVersion=2";
                }
            } else {
                this.mDownloadFileUrl = "https://learn.example/readerapi/courses" + File.separator + mCourseId + File.separator + type + "s" +
                        File.separator + id + "/download?deviceId=" + Utility.getDeviceId(mContext) +
                        "&orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2() +
                        "&authToken=" + mApp.getSessionId() + "&mobile=mobile&apiVersion=2";
            }
        } else {
            this.mDownloadFileUrl = apiUrl;
        }

        // Writes NONE with -1 for this item into the live-class download JSON before the service
        // starts.
        DownloadUtils.updateLiveClassDownloadJson(prefs, mCourseId, id, "NONE", -1);

        // Built URLs download an archive saved as <base>/<user>/<course>/<id>.zip; a supplied URL
        // is saved under <base>/<user>/<course>/<id>/<type>. For PDFs the type is the file name
        // chosen by downloadPdfJsonTask, giving for example .../<id>/book.pdf.
        String path = "";
        if (apiUrl.isEmpty()) {
            path = DownloadUtils.getBasePath(mContext) + "/" + mApp.getUserId_2() + "/" + mCourseId + "/" + id + ".zip";
        } else {
            path = DownloadUtils.getBasePath(mContext) + "/" + mApp.getUserId_2() + "/" + mCourseId + "/" + id + "/" + type;
        }

        // The service does the transfer; this method only hands it the course, item, path, URL,
        // title, type, quality and the host's discussion setting.
        Intent courseDownloadIntent = new Intent(mContext, DownloadService.class);
        courseDownloadIntent.putExtra("COURSE_ID", mCourseId);
        courseDownloadIntent.putExtra("ITEM_ID", id);
        courseDownloadIntent.putExtra("COURSE_PATH", path);
        courseDownloadIntent.putExtra("DOWNLOAD_URL", mDownloadFileUrl);
        courseDownloadIntent.putExtra("COURSE_TYPE", "normal");
        courseDownloadIntent.putExtra("ITEM_TITLE", title);
        courseDownloadIntent.putExtra("ITEM_TYPE", type);
        courseDownloadIntent.putExtra("QUALITY", downloadQuality);
        courseDownloadIntent.putExtra("ALLOW_DISCUSSION", listener.isItemWiseDiscussionEnabled());
        mContext.startService(courseDownloadIntent);
    }

    /**
     * Translates a status reported for an item into the stored status: only QUEUED and DOWNLOADING
     * keep the given percent. Cancel, error, failure, removal and deletion states all go back to
     * NONE with progress reset, followed by a message. Unrecognized statuses are ignored.
     */
    public void refreshUi(String itemId, String status, int percent) {
        switch (status) {
            case "NONE":
                updateItemDownloadStatusInListItem(itemId, "NONE", -1);
                break;
            case "QUEUED":
                updateItemDownloadStatusInListItem(itemId, "QUEUED", percent);
                break;
            case "DOWNLOADING":
                updateItemDownloadStatusInListItem(itemId, "DOWNLOADING", percent);
                break;
            case "CANCELLED":
                updateItemDownloadStatusInListItem(itemId, "NONE", -1);
                // CANCELLED and DELETED show a fixed English message instead of a string resource.
                Toast.makeText(mContext, "Download Cancelled", Toast.LENGTH_SHORT).show();
                break;
            case "PROCESSING_ERROR":
                updateItemDownloadStatusInListItem(itemId, "NONE", -1);
                shoToast();
                break;
            // The server refused to register one more device for the course: the download was rolled back.
            case "ERROR412":
                updateItemDownloadStatusInListItem(itemId, "NONE", -1);
                showCourseNotDownloadableAlert();
                break;
            case "FAILED":
                updateItemDownloadStatusInListItem(itemId, "NONE", -1);
                shoToast();
                break;
            case "REMOVED":
                updateItemDownloadStatusInListItem(itemId, "NONE", -1);
                shoToast();
                break;
            case "DELETED":
                updateItemDownloadStatusInListItem(itemId, "NONE", -1);
                Toast.makeText(mContext, "Download Cancelled", Toast.LENGTH_SHORT).show();
                break;
            case "ERROR":
                updateItemDownloadStatusInListItem(itemId, "NONE", -1);
                shoToast();
                break;
            case "PROCESSING":
                // PROCESSING resets progress to 0 because -1 is passed.
                updateItemDownloadStatusInListItem(itemId, "PROCESSING", -1);
                break;
            case "DOWNLOADED":
                updateItemDownloadStatusInListItem(itemId, "DOWNLOADED", -1);
                // Auto-open happens only when the flag is armed and the host says the item is a
                // PDF; for any other item the flag stays armed for a later completion.
                if(openPdfAfterDownloadFlag) {
                    if(this.listener == null) return;
                    if(listener.isItemPdf(itemId)) {
                        openPdfAfterDownloadFlag = false;
                        // Repeats the first, last or empty position tagging of a title tap,
                        // looking the item up by id so that a child item is found as well.
                        if(mItems.get(0).getItem().getId().equalsIgnoreCase(itemId)) {
                            listener.onItemClick(mItems.get(0).getItem(), "first");
                        } else if(checkIfLastItemInTheList(mItems.get(mItems.size() - 1), itemId)) {
                            CourseTocItem item = getItemById(itemId);
                            if(item != null) {
                                listener.onItemClick(item, "last");
                            }
                        } else {
                            CourseTocItem item = getItemById(itemId);
                            if(item != null) {
                                listener.onItemClick(item, "");
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Finds the first item whose id matches, ignoring case, scanning each parent before its
     * children, and stores the status. Percent above 0 is stored, -1 resets progress to 0, and 0
     * or other negatives keep the old progress; for example, a call with 0 during DOWNLOADING
     * leaves the ring where it was.
     */
    private void updateItemDownloadStatusInListItem(String id, String status, int percent) {
        int parentIndex = -1, childIndex = -1;

        boolean found = false;

        for(int i = 0; i < mItems.size(); i++) {
            CourseTocParent parent = mItems.get(i);
            CourseTocItem item = parent.getItem();
            if(item.getId().equalsIgnoreCase(id)) {
                parentIndex = i;
                item.setDonloadStatus(status);
                if(percent > 0) {
                    item.setDownloadProgress(percent);
                } else if(percent == -1) {
                    item.setDownloadProgress(0);
                }
                found = true;
                break;
            } else {
                if(parent.getChildList().size() > 0) {
                    List<CourseTocItem> childList = parent.getChildList();

                    for(int x = 0; x < childList.size(); x++) {
                        CourseTocItem cItem = childList.get(x);
                        if (cItem.getId().equalsIgnoreCase(id)) {
                            parentIndex = i;
                            childIndex = x;
                            cItem.setDonloadStatus(status);
                            if (percent > 0) {
                                cItem.setDownloadProgress(percent);
                            } else if (percent == -1) {
                                cItem.setDownloadProgress(0);
                            }
                            found = true;
                            break;
                        }
                    }
                }
            }

            // Stops the outer loop once a child matched; the parent match breaks out directly.
            if(found) {
                break;
            }
        }

        // A child match refreshes just that child, while a parent match rebinds all parent rows
        // and keeps their expansion; no match changes nothing.
        if(parentIndex >= 0 && childIndex >= 0) {
            notifyChildChanged(parentIndex, childIndex);
        } else if(parentIndex >= 0) {
            notifyParentDataSetChanged(true);
        }
    }

    /**
     * Generic error message used by every failure status.
     */
    private void shoToast() {
        Toast.makeText(mContext, mContext.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
    }

    /**
     * The organization's per-course device limit must be an integer string, since parseInt throws
     * otherwise. Below the limit the course is downloadable; at or above it, the stored per-device
     * check decides. For example, with a limit of 3, a count of 2 allows it, and a count of 3
     * defers to the device check.
     */
    private boolean isCourseDownloadable(String courseId) {
        int maxDownloadable = Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerCourse"));
        if(prefs.getCourseDownloadCountByCourseId(courseId) < maxDownloadable) {
            return true;

        } else {
            return prefs.isCourseDownloadableByDeviceId(courseId, Utility.getDeviceId(mContext));
        }
    }

    private void showCourseNotDownloadableAlert() {
        // The message is formatted with the limit and the support address.
        Utility.alertdialog(mContext, mContext.getString(R.string.download_error),
                mContext.getString(R.string.course_not_downloadable_alert,prefs.getOrganizationInfoByString("downloadsPerCourse"), mSupportEmail));
    }

    /**
     * Returns the result of the on-disk deletion unchanged.
     */
    private boolean removeCourseData(String courseId) {
        boolean isCourseDeleted = deleteCourseOnFileSystem(courseId);
        if (isCourseDeleted) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the course path existed and was removed; folders are removed recursively,
     * and for a plain file the result of delete is ignored. Returns false when the path is missing
     * or the recursive delete threw.
     */
    private boolean deleteCourseOnFileSystem(String courseId) {
        String filePath = DownloadUtils.getBasePath(mContext) + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + courseId;
        File file = new File(filePath);
        if (file.exists()) {
            if (file.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                file.delete();
            }
            return true;
        }
        return false;
    }

    /**
     * A course folder counts as empty when it holds no subdirectories, so leftover plain files
     * such as <id>.json or .zip archives do not keep it alive. It also counts as empty when the
     * folder is missing or is not a directory, and it is never empty when mCourseId is null or
     * blank.
     */
    private boolean isEmptyCourseFolder() {
        boolean isEmpty = false;
        if(mCourseId != null && !mCourseId.isEmpty()) {
            String filePath = DownloadUtils.getBasePath(mContext) + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + mCourseId;
            File file = new File(filePath);
            isEmpty = true;
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File child : files) {
                    if (child.isDirectory()) {
                        isEmpty = false;
                        break;
                    }
                }
            }
        }

        return isEmpty;
    }

    /**
     * Runs on the default serial executor, unlike the download tasks that use the thread pool. The
     * progress overlay is shown before the request and hidden afterward.
     */
    private void deleteCourseInBackground(String itemId) {
        new AsyncTask<Void, Void, String>() {
            // Filled from the server's downloadedCourses array on success, so the local download
            // counts can be replaced with the server's.
            String UserDownloadedCourseJsonArray = "";
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.showProgressContainer(mContext.getString(R.string.removing_item_please_wait));
            }

            @Override
            protected String doInBackground(Void... voids) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params = new HashMap<>();
                params.put("deviceId", Utility.getDeviceId(mContext));
                params.put("studentUserId", mApp.getUserId_2());

                try {
                    // A failed request leaves the placeholder response with the null status code,
                    // which falls through to "false".
                    serviceResponse = ApiClient.doPostRequest("/offline/courses/" + mCourseId + "/remove", params);
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The local folder is deleted only after the server confirms with 200; if the body
                // does not parse, the folder is still deleted but the saved counts are left as
                // they were.
                if (serviceResponse.getStatusCode() == 200) {
                    try {
                        JSONObject data = new JSONObject(serviceResponse.getResponse());
                        UserDownloadedCourseJsonArray = data.getJSONArray("downloadedCourses").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (removeCourseData(mCourseId)) {
                        return "true";
                    }
                }
                return "false";
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                listener.hideProgressContainer();
                if (s.equals("true")) {
                    if(!UserDownloadedCourseJsonArray.isEmpty()) {
                        prefs.saveCourseDownloadCountJson(UserDownloadedCourseJsonArray);
                    }
                }

                // Runs whatever the outcome, so the course leaves the downloaded list and the row
                // resets even when the server call failed.
                prefs.removeCourseFromDownloadedCourseList(mCourseId);
                onItemDeleted(itemId);
            }
        }.execute(null, null, null);
    }

    private void onItemDeleted(String itemId) {
        // A null or empty id does nothing; otherwise the live-class record and downloaded-video
        // entry are dropped, the row goes back to NONE and a success message is shown.
        if(itemId == null || itemId.isEmpty()) return;
        DownloadUtils.removeItemFromLiveClassDownloadJson(prefs, mCourseId, itemId);
        prefs.removeVideoFromDownloadedVideoIdList(itemId);
        refreshUi(itemId, "NONE", -1);
        Toast.makeText(mContext, mContext.getString(R.string.delete_success_message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches a PDF's download descriptor as a zip and then resolves the real file URL from it.
     * The URL comes either from the descriptor or, when allowDownload is true, from a further API
     * call; a null result resets the row and shows an error.
     */
    private class downloadPdfJsonTask extends AsyncTask<Void, Void, String> {
        String itemId;
        String itemTitle;
        /**
         * The file name doubles as the type passed to initDownloader, so it decides the final file
         * path; it becomes open_book.pdf when the descriptor allows download.
         */
        String fileName = "book.pdf";
        private downloadPdfJsonTask(String itemId, String itemTitle) {
            this.itemId = itemId;
            this.itemTitle = itemTitle;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String url = null;


            try {
                // The device id is URL-encoded as UTF-8 here; an UnsupportedEncodingException is
                // printed and leaves the URL null.
                String jsonUrl = "https://learn.example/readerapi/courses" + "/" + mCourseId + "/pdfs/" + itemId +
                        "/download/zip?deviceId=" + URLEncoder.encode(Utility.getDeviceId(mContext), "UTF-8") + "&orgId=" + mApp.getOrgId() +
                        "&userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId() +
                        "&mobile=" + "mobile";

                String path = DownloadUtils.getBasePath(mContext) + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + mCourseId + "/" + itemId + ".zip";

                // The descriptor zip is stored at <base>/<user>/<course>/<id>.zip; a null return
                // means no descriptor JSON was obtained.
                String pdfJson = DownloadUtils.downloadZipFile(mContext, jsonUrl, path, mCourseId, itemId);
                if(pdfJson == null) {
                    return null;
                }
                JSONObject jsonObject = new JSONObject(pdfJson);

                boolean allowDownload = jsonObject.optBoolean("allowDownload", false);
                if(allowDownload) {
                    fileName = "open_book.pdf";
                    ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    HashMap<String, String> params = new HashMap<>();

                    try {
                        // An exception or a non-200 reply leaves url null, which sends
                        // onPostExecute to the error branch.
                        serviceResponse = ApiClient.doGetRequest("courses/" +
                                mCourseId + "/pdfs/" + itemId + "/download", params);
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (serviceResponse.getStatusCode() == 200) {
                            JSONObject data = new JSONObject(serviceResponse.getResponse());
                            url = data.getString("url");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Throws when the descriptor has no url field, and that JSONException is
                    // swallowed below, leaving url null.
                    url = jsonObject.getString("url");
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {

            }

            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);

            if(url != null) {
                // Passes the resolved URL as apiUrl, so initDownloader uses it directly and saves
                // under the item's folder.
                initDownloader(itemId, itemTitle, fileName, url, "");
            } else {
                // Resetting with percent 0 keeps the stored progress, unlike the -1 resets
                // elsewhere.
                refreshUi(itemId, "NONE", 0);
                shoToast();
            }
        }
    }

    /**
     * Compares exactly with the last child of the given parent, or with the parent's own item when
     * it has no children; callers pass the final parent, so this finds the last row in list order.
     */
    private boolean checkIfLastItemInTheList(CourseTocParent parent, String id) {
        if(parent.getChildList().size() > 0) {
            List<CourseTocItem> childList = parent.getChildList();
            CourseTocItem lastChild = childList.get(childList.size() - 1);
            return lastChild.getId().equals(id);
        } else {
            return parent.getItem().getId().equals(id);
        }
    }

    /**
     * Exact-match search over parents and then each parent's children; returns null for an empty
     * list or an unknown id.
     */
    private CourseTocItem getItemById(String itemId) {
        CourseTocItem result = null;
        if(mItems.size() == 0) return result;
        boolean found = false;
        for(CourseTocParent parent : mItems) {
            if(parent.getItem().getId().equals(itemId)) {
                result = parent.getItem();
                break;
            } else {
                if(parent.getChildList().size() > 0) {
                    List<CourseTocItem> childList = parent.getChildList();
                    for(CourseTocItem cItem : childList) {
                        if(cItem.getId().equals(itemId)) {
                            result = cItem;
                            found = true;
                            break;
                        }
                    }
                }
            }

            if(found) {
                break;
            }
        }

        return result;
    }

    /**
     * Asks the server whether a non-PDF item is ready to download and which quality variants it
     * has before starting anything. The request always targets the videos path, whatever the item
     * type. Results come back as string codes that onPostExecute turns into a reset, a message,
     * the quality picker or a direct download.
     */
    private class CheckVideoProcessingStatus extends AsyncTask<String, Void, String> {
        boolean hasDownloadVariants = false;
        CourseTocItem item;
        String downloadQualityJson;

        private CheckVideoProcessingStatus(CourseTocItem item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks the row DOWNLOADING before the network call so the button changes immediately.
            refreshUi(item.getId(), "DOWNLOADING", 0);
        }

        @Override
        protected String doInBackground(String... params) {
            if (Utility.isInternetConnected(mContext)) {
                // Starts from a placeholder response, so when the request throws the checks below
                // see an empty body and a non-200 code, and the task returns "false".
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap<String, String> postParams = new HashMap<>();

                try {
                    response = ApiClient.doGetRequest("courses/" + mCourseId + "/videos/" + this.item.getId() + "/get",
                            postParams, true);
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // A body equal to this exact text is passed on as its own code, though
                // onPostExecute treats it the same as "false".
                if(response.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }

                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject responseObj = new JSONObject(response.getResponse());
                        JSONObject resource = responseObj.getJSONObject("galridex:resource");
                        String path = DownloadUtils.getBasePath(mContext) + "/" + mApp.getUserId_2() + "/" + mCourseId;
                        // The resource JSON is written to <id>.json in the course folder before
                        // its flags are read; a failed write is printed and does not stop the
                        // check.
                        File file = new File(path, this.item.getId() + ".json");
                        try {
                            FileUtils.writeStringToFile(file, resource.toString());
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        // A resource still being processed reports underProcess; a missing
                        // completed flag counts as complete, so only an explicit false reports
                        // not_completed.
                        if (resource.optBoolean("galridex:underProcess", false)) {
                            return "underProcess";
                        } else if (!resource.optBoolean("galridex:completed", true)) {
                            return "not_completed";
                        } else {
                            if(resource.has("galridex:downloadVariants")) {
                                JSONObject downloadVariants = resource.getJSONObject("galridex:downloadVariants");
                                // The picker is offered only when there are two or more variants;
                                // with one variant or none, the download starts with no quality
                                // parameter.
                                if(downloadVariants.length() > 1) {
                                    hasDownloadVariants = true;
                                    downloadQualityJson = downloadVariants.toString();
                                }

                            }
                            return "true";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "false";
                    }
                }

            } else {
                return "no_internet";
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Every result other than "true" resets the row to NONE and shows a message matching
            // the cause.
            switch (result) {
                case "Auth token do not match": {
                    cancel(true);
                    refreshUi(item.getId(), "NONE", 0);
                    Toast.makeText(mContext, mContext.getResources().getString
                            (R.string.error_message), Toast.LENGTH_SHORT).show();
                    break;
                }

                case "false": {
                    refreshUi(item.getId(), "NONE", 0);
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    break;
                }

                case "no_internet": {
                    refreshUi(item.getId(), "NONE", 0);
                    Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    break;
                }

                case "underProcess": {
                    refreshUi(item.getId(), "NONE", 0);
                    Toast.makeText(mContext,
                            mContext.getString(R.string.video_in_process_error), Toast.LENGTH_LONG).show();
                    break;
                }

                case "not_completed": {
                    refreshUi(item.getId(), "NONE", 0);
                    Toast.makeText(mContext, mContext.getString(R.string.video_processing_failed_error), Toast.LENGTH_LONG).show();
                    break;
                }

                case "true": {
                    // With variants, the choice goes to the host's bottom sheet and this task
                    // starts nothing; without them, the download starts at once with a built URL.
                    if(hasDownloadVariants) {
                        listener.showDownloadQualityBottomSheet(item.getId(), item.getTitle(), item.getType(), downloadQualityJson);
                    } else {
                        try {
                            initDownloader(item.getId(), item.getTitle(), item.getType(), "", "");
                        } catch (IllegalStateException e) {
                            Toast.makeText(mContext, mContext.getString(R.string.storage_error), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Rotates the arrow from 360 to 180 degrees about its center over 300 ms; fillAfter keeps it
     * at 180 once the animation ends. It is attached with setAnimation, so it plays when the view
     * is next drawn.
     */
    private void animateExpand(ImageView imageView) {
        RotateAnimation rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        imageView.setAnimation(rotate);
    }

    /**
     * The reverse turn, 180 back to 360, over 300 ms, leaving the arrow in its resting
     * orientation.
     */
    private void animateCollapse(ImageView imageView) {
        RotateAnimation rotate = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        imageView.setAnimation(rotate);
    }

    /**
     * Same end state as animateExpand but in 10 ms, so a rebound expanded row shows the flipped
     * arrow without visible motion.
     */
    private void animateExpandFast(ImageView imageView) {
        RotateAnimation rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(10);
        rotate.setFillAfter(true);
        imageView.setAnimation(rotate);
    }

    /**
     * Exact, case-sensitive membership in the sample id list; unlike the first and last checks, no
     * case folding is done.
     */
    private boolean isSampleItemId(String id) {
        if (mSampleSectionIds.contains(id)) {
            return true;
        }

        return false;
    }
}
