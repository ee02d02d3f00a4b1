/*
 * Shows a course's table of contents in a RecyclerView and opens whichever item the learner taps,
 * in the viewer that fits its type. onActivityCreated reads the fragment arguments and takes the
 * parent/child tree from CourseTocDataManager. It flattens that tree into mTocItemsLinearList,
 * which next/previous navigation and first/last detection walk. onItemClick checks sample,
 * controlled-flow and scheduling locks, then dispatches by type. Videos, live classes, PDFs,
 * assessments and certificates first run background tasks that fetch metadata and return a result
 * token, which onPostExecute turns into an Intent or a message. PDF downloads go through
 * DownloadManager, and a completion receiver reopens the PDF using the item remembered in
 * currentItem and currentIndex.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.CourseAssignmentActivity;
import com.galridex.reader.activity.CourseDiscussionItemActivity;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.activity.YouTubePlayerActivity;
import com.galridex.reader.activity.ZoomLiveClassActivity;
import com.galridex.reader.adapters.CourseTocItemAdapter;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.spextractor.ExtractorException;
import com.galridex.reader.spextractor.GalridexStreamExtractor;
import com.galridex.reader.spextractor.model.SPMedia;
import com.galridex.reader.spextractor.model.SPMeta;
import com.galridex.reader.spextractor.model.SPSubtitles;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.CourseTocDataManager;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a CourseTocActivity2, because onAttach casts the context to it. The
 * fragment serves as the adapter's click listener, the activity's course listener and the
 * download-quality sheet's listener.
 */
public class CourseTocFragment extends Fragment implements CourseTocItemAdapter.OnItemClickListener,CourseTocActivity2.CourseListener, DownloadQualityBottomSheet.DownloadQualityListener {

    private Context mContext;
    private ApplicationLevel mApp;
    private CourseTocItemAdapter mAdapter;
	/**
	 * An empty path makes initDecryptManager build the default location under the downloaded-books
	 * base path.
	 */
	private String mCoursePath = "";
	private String mCourseID;
	private String mCourseType;
	/**
	 * Parent/child tree as handed out by CourseTocDataManager; the adapter is built from this same
	 * list, and null means the contents could not be loaded.
	 */
	private List<CourseTocParent> mTocItemsOriginal;
	/**
	 * Each parent is followed directly by its children, so [P1(c1,c2), P2] becomes [P1, c1, c2,
	 * P2].
	 */
	private List<CourseTocItem> mTocItemsLinearList = new ArrayList<>(); //Please note this will include label item too
	private RecyclerView mCourseTocRecyclerView;

	private BroadcastReceiver mDownloadCompleteReciever;
	private DownloadManager mDownloadManager;
	/**
	 * Reference returned by DownloadManager.enqueue in downloadFile; -1 means no PDF download is
	 * pending, and the completion receiver then ignores every broadcast.
	 */
	private long downloadReferenceId = -1;

	/**
	 * True when the whole course is on local storage; video, PDF, web and assessment handling take
	 * their offline branches from it.
	 */
	private boolean isDownloaded;

    private TextView mProgressDialogText;

    private SessionUtility mPrefs;
    /**
     * When set, items that are not enabled refuse to open, and completed assessments open
     * analytics instead of a new attempt.
     */
    private boolean isControlledFlow;
	/**
	 * Each task field holds the latest run so that a new request can cancel the earlier one before
	 * starting.
	 */
	private CheckForAttemptedTestTask mTestLoader;
	private LoadAssessmentInstructionTask mLoadAssessmentInstructionTask;
	private GetCertificateStatusTask mGetCertificateStatusTask;
	private boolean isItemDownloadable;
	private ProgressBar mProgressBar;
	private CardView mProgressBarContainer;
	/**
	 * Ids of the items that may be opened in sample mode, parsed from the SAMPLE_SECTIONS
	 * argument.
	 */
	private ArrayList<String> mSampleSectionIds = new ArrayList<>();
	/**
	 * Created lazily by initDecryptManager; several background paths check for null and create it
	 * before use.
	 */
	private CourseDecryptManager mDecryptManager;
	private CourseTocActivity2 mActivity;
	public boolean isSample = false;
	private boolean allowDiscussions = true;
	Bundle args;
	private boolean showWatermark = true;
	private boolean allowDownload = false;
	private boolean allowWaterMark = false;
	/**
	 * pass and filePath are written by the openPdf task and the download receiver, then read by
	 * startCoursePdfPlayerActivity.
	 */
	private String pass = "";
	private String filePath = "";
	/**
	 * The PDF item and index are remembered while DownloadManager runs, so the completion receiver
	 * knows what to open once the file arrives.
	 */
	private String currentIndex;
	private CourseTocItem currentItem;
	public static boolean mDownloading;



	/**
	 * Receives local download-progress broadcasts and forwards the item id, status and percentage
	 * to the adapter so that row can redraw.
	 */
	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

		    // The adapter is created late in onActivityCreated and not at all when the contents
		    // fail to load, so early broadcasts are dropped.
		    if(mAdapter == null) {
		        return;
            }

			String courseID = intent.getStringExtra("COURSE_ID");
			String itemId = intent.getStringExtra("ITEM_ID");

			// Progress for other courses is ignored; mCourseID is already set because this
			// receiver is registered after it is read.
			if (!mCourseID.equals(courseID)) {
				return;
			}
			int progress = intent.getIntExtra("PROGRESS", 0);

			String downloadStatus = intent.getStringExtra("STATUS");

			mAdapter.refreshUi(itemId, downloadStatus, progress);
		}
	};

	/**
	 * Keeps the context and the typed activity; the cast throws ClassCastException if the host is
	 * any other activity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
		this.mActivity = (CourseTocActivity2) context;
	}

	/**
	 * Lets the adapter store its own state, such as which parents are expanded; onActivityCreated
	 * restores it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mAdapter != null) {
			mAdapter.onSaveInstanceState(outState);
		}
	}

	/**
	 * Inflates the layout and caches its views, keeping the progress card hidden until a task
	 * needs it. The arguments are stored for onActivityCreated, which reads them once the host
	 * activity exists.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View rootView = null;
      
        rootView = inflater.inflate(R.layout.course_toc_fragment2, container, false);
        mCourseTocRecyclerView = rootView.findViewById(R.id.course_item_list);
		mProgressBarContainer = (CardView)rootView.findViewById(R.id.progress_bar_container);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar2);
		mProgressDialogText = (TextView) rootView.findViewById(R.id.progress_label);

		RelativeLayout parentRL = (RelativeLayout) rootView.findViewById(R.id.parent_container);

		mProgressBarContainer.setVisibility(View.GONE);
		mCourseTocRecyclerView.setVisibility(View.VISIBLE);


		mCourseTocRecyclerView.setLayoutManager(new LinearLayoutManager(this.mContext, OrientationHelper.VERTICAL, false));

		args = getArguments();

		// A string resource equal to "true" selects the background drawable; any other value uses
		// the plain colour.
		if(mContext.getString(R.string.is_my_course_bg_image).equals("true")) {
			parentRL.setBackground(getResources().getDrawable(R.drawable.bg_course_toc));
		}else {
			parentRL.setBackgroundColor(getResources().getColor(R.color.bg_my_course));
		}

		return rootView;
    }


    /**
     * Setup has to run in this order. The arguments decide sample or normal mode, the tree is
     * flattened, and the adapter flavour is chosen before it is attached. Default expansion comes
     * before any saved expansion state, receivers are registered, and an item named in OPEN_ITEM
     * is opened last.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
		mApp = ApplicationLevel.getInstance();
		mCourseID = args.getString("COURSE_ID");
		mCourseType = args.getString("COURSE_TYPE");
		isItemDownloadable = args.getBoolean("IS_ITEM_DOWNLOADABLE");
		isSample = args.getBoolean("IS_SAMPLE",false);
		allowDiscussions = args.getBoolean("ALLOW_DISCUSSION",false);
		String openItemId = args.getString("OPEN_ITEM");

		// Sample mode overrides the arguments: there is no controlled flow and the course is
		// treated as not downloaded.
		if(isSample) {
			isControlledFlow = false;
			isDownloaded = false;
			try {
				// SAMPLE_SECTIONS is a JSON array of item ids; if it cannot be parsed the list
				// stays empty, so every non-label item gets the no-preview message.
				JSONArray jsonArray = new JSONArray(args.getString("SAMPLE_SECTIONS"));
				if(jsonArray.length() > 0) {
					for(int i=0; i<jsonArray.length(); i++) {
						mSampleSectionIds.add(jsonArray.getString(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else {
			isControlledFlow = args.getBoolean("IS_CONTROLLED_FLOW",false);
			isDownloaded = args.getBoolean("IS_DOWNLOADED",false);
		}

		mCoursePath = args.getString("COURSE_PATH");

		// A downloaded course needs its decrypt manager before any item is opened, so it is built
		// here rather than lazily.
		if(isDownloaded) {
			initDecryptManager();
		}

		mTocItemsOriginal = CourseTocDataManager.getInstance(mCourseID).getTocItems();
		// Without contents nothing else is set up, so no adapter exists and no item can open.
		if (mTocItemsOriginal == null) {
			Toast.makeText(mContext, getString(R.string.error_message2), Toast.LENGTH_SHORT).show();
			return;
		}
		CourseTocParent parentWiseDiscussion = null;
		int mParentNeedToExpand = -1;
		boolean expandAllFlag = false;
		int mChildNeedToExpand = -1;
		// A new parent records its index, and a new child records both indexes. The scan stops at
		// the first parent with children once anything is recorded. With [A new, no children] and
		// [B with two ordinary children], the loop ends at B with parent 0 and child -1, so the
		// list only scrolls to 0.
		for(int i = 0; i < mTocItemsOriginal.size(); i++) {
			CourseTocParent tocItem = mTocItemsOriginal.get(i);
			if(tocItem.getItem().isNewItem()) {
				mParentNeedToExpand = i;
			}
			if(tocItem.getChildList().size() > 0){
				List<CourseTocItem> childList = tocItem.getChildList();
				for(int j = 0; j < childList.size(); j++) {
					if(childList.get(j).isNewItem()) {
						expandAllFlag = true;
						mParentNeedToExpand = i;
						mChildNeedToExpand = j;
						break;
					}
				}

				if(mParentNeedToExpand >= 0 || expandAllFlag) {
					break;
				}
			}
		}

		// Builds the flat navigation list and notes the first parent that has children, which is
		// expanded by default.
		for (CourseTocParent obj : mTocItemsOriginal) {
			mTocItemsLinearList.add(obj.getItem());
			if(obj.getChildList().size() > 0) {
				if(parentWiseDiscussion == null) {
					parentWiseDiscussion = obj;
				}
				mTocItemsLinearList.addAll(obj.getChildList());
			}
		}

		mPrefs = SessionUtility.getInstance(mContext);
		mActivity.setListener(this);
		// Sample mode hands the adapter the preview ids. Otherwise the boolean turns on per-item
		// download controls, either when the course type allows individual item downloads or when
		// the package name resource contains a fixed substring.
		if(isSample) {
			mAdapter = new CourseTocItemAdapter(mContext,mCourseID,mTocItemsOriginal,this,mSampleSectionIds);
		}else if((isItemDownloadable && Utility.isIndivisualItemDownload(mCourseType))||getResources().getString(R.string.packageName).contains("suraasa")) {
			mAdapter = new CourseTocItemAdapter(mContext,mCourseID,mTocItemsOriginal,this,true);
		}else {
			mAdapter = new CourseTocItemAdapter(mContext,mCourseID,mTocItemsOriginal,this,false);
		}
        mCourseTocRecyclerView.setAdapter(mAdapter);

		// The first parent with children starts expanded.
		if(parentWiseDiscussion != null) {
			mAdapter.expandParent(parentWiseDiscussion);
		}

		// A new child means its parent is expanded and scrolled to; a new parent alone is only
		// scrolled to. The child index serves only as this flag.
		if(mParentNeedToExpand != -1 && mChildNeedToExpand != -1) {
			mAdapter.expandParent(mParentNeedToExpand);
			mCourseTocRecyclerView.scrollToPosition(mParentNeedToExpand);
		}else if (mParentNeedToExpand != -1) {
			mCourseTocRecyclerView.scrollToPosition(mParentNeedToExpand);
		}


        // Saved adapter state is applied after the default expansions, so after a recreation the
        // learner's own expansions win.
        if (savedInstanceState != null) {
            mAdapter.onRestoreInstanceState(savedInstanceState);
        }

		// Progress arrives as local broadcasts, while DownloadManager completion is a system
		// broadcast registered in registerReceiver.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadReceiver,
				new IntentFilter("PUBLISH_DOWNLOAD_PROGRESS"));

		registerReceiver();

		// An item passed in OPEN_ITEM opens as if tapped. "last" is checked before "first", so a
		// one-entry list reports "last".
		if(openItemId != null && openItemId.length() > 0) {
			CourseTocItem item = this.getItemById(openItemId);
			String index = "";
			if(isLastItem(openItemId)) {
				index = "last";
			}else if(isFirstItem(openItemId)) {
				index = "first";
			}

			onItemClick(item, index);
		}

    }

	/**
	 * Unregisters both receivers; unRegisterRecivers swallows the error if the system receiver was
	 * never registered.
	 */
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDownloadReceiver);
		unRegisterRecivers();
		super.onDestroy();

	}

	private void showLockedItemMessage() {
		Toast.makeText(this.mContext, getString(R.string.locked_item_msg), Toast.LENGTH_LONG).show();
	}

	private void showNoPreviewMessage() {
		Toast.makeText(this.mContext, getString(R.string.no_preview_msg), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Scans backward from the end down to index 1 and returns the entry just before the match,
	 * which may be a label. For [L, a, b], the previous of b is a and the previous of a is L. It
	 * returns "" for an empty list, for the first entry, or for an id that is not present.
	 */
	private String getPrevItemId(String itemId) {
		if(this.mTocItemsLinearList.size() < 1) {
			return  "";
		}

		if(this.mTocItemsLinearList.get(0).getId().equals(itemId)) {
			return "";
		}

		int index = this.mTocItemsLinearList.size() - 1;

		while (index > 0) {
			CourseTocItem item = this.mTocItemsLinearList.get(index);
			if(item.getId().equals(itemId)) {
				int _index = index - 1;
				return this.mTocItemsLinearList.get(_index).getId();
			}
			index--;
		}

		return "";
	}

	/**
	 * Linear search of the flat list; returns the first entry with the id, or null.
	 */
	private CourseTocItem getItemById(String itemId) {
		for(CourseTocItem item : this.mTocItemsLinearList) {
			if(item.getId().equals(itemId)) {
				return  item;
			}
		}
		return null;
	}

	/**
	 * Returns the first non-label entry after the target. For [a, L, b] the next of a is b. It
	 * returns "" when the target is missing, last, or followed only by labels.
	 */
	private String getNextItemId(String itemId) {
		if(this.mTocItemsLinearList.size() < 1) {
			return  "";
		}

		boolean foundTarget = false;

		for(CourseTocItem item : this.mTocItemsLinearList) {

			if(foundTarget) {
				if(!item.getType().equals("label")) {
					return item.getId();
				}
				continue;
			}

			if(item.getId().equals(itemId)) {
				foundTarget = true;
			}
		}
		return "";
	}

	/**
	 * Assumes a non-empty list, since get(size - 1) throws on an empty one. It compares only with
	 * the final entry, so a trailing label keeps the last real item from matching.
	 */
	private boolean isLastItem(String itemId) {
		int index = this.mTocItemsLinearList.size() - 1;
		CourseTocItem lastItem = this.mTocItemsLinearList.get(index);

		return lastItem.getId().equals(itemId);
	}

	/**
	 * Assumes a non-empty list and compares the id with entry 0, which may be a label.
	 */
	private boolean isFirstItem(String itemId) {
		CourseTocItem item = this.mTocItemsLinearList.get(0);
		return item.getId().equals(itemId);
	}

	/**
	 * Called by the host activity to step to the next or previous item; any value other than
	 * "next" means previous. The target id comes from the flat list, but the item object is looked
	 * up in the tree before it is handed to onItemClick.
	 */
	@Override
	public void openCourseItem(String itemId, String which, boolean isCompleted) {

		if(this.mTocItemsOriginal == null) {
			return;
		}

		CourseTocItem _item = null;
		String index = "";

		// On "next" with isCompleted, the item found as the next one is marked completed and
		// enabled, so the controlled-flow lock in onItemClick lets it open.
		if(which.equals("next")) {
			String _itemId = getNextItemId(itemId);

			// "last" tells the opened viewer there is nothing after this item. isLastItem("") is
			// false, so the end of the list gives "" here.
			if(isLastItem(_itemId)) {
				index = "last";
			}

			// The inner break leaves only the child loop, so the outer scan goes on over the
			// remaining parents; with unique ids this changes nothing.
			for(CourseTocParent obj : this.mTocItemsOriginal) {
				CourseTocItem item = obj.getItem();
				if(item.getId().equals(_itemId)) {
					_item = item;

					if(isCompleted) {
						item.setCompleted(true);
						item.setEnabled(true);
					}

					break;
				} else if(obj.getChildList().size() > 0) {
					for(CourseTocItem _obj : obj.getChildList()) {
						if(_obj.getId().equals(_itemId)) {
							_item = _obj;

							if(isCompleted) {
								_obj.setCompleted(true);
								_obj.setEnabled(true);
							}

							break;
						}
					}
				}
			}

		}else {

			// There is no previous item before the first entry, so nothing opens.
			if(isFirstItem(itemId)) {
				return;
			}
			String _itemId = getPrevItemId(itemId);
			if(isFirstItem(_itemId)) {
				index = "first";
			}

			for(CourseTocParent obj : this.mTocItemsOriginal) {
				CourseTocItem item = obj.getItem();
				if(item.getId().equals(_itemId)) {
					_item = item;
					break;
				} else if(obj.getChildList().size() > 0) {
					for(CourseTocItem _obj : obj.getChildList()) {
						if(_obj.getId().equals(_itemId)) {
							_item = _obj;
							break;
						}
					}
				}
			}

		}

		// _item stays null when the computed id is "" or not in the tree, and then nothing opens.
		if(_item != null) {
			System.out.println("openCourseItem  22 = ");
			this.onItemClick(_item, index);
		}

	}

        /**
         * Checks run in order: labels are ignored, sample mode allows only preview ids, and
         * controlled flow blocks disabled items. Scheduled content that is still locked shows the
         * activity's message. Only then does the item type pick a viewer, with index ("first",
         * "last" or "") passed on so the viewer can limit its own navigation.
         */
        @Override
        public void onItemClick(CourseTocItem item, String index) {

            //Ignore label item

			if(item.getType().equalsIgnoreCase("label")) {
				return;
			}
			// In sample mode controlled flow is never checked, because onActivityCreated forces it
			// off.
			if(isSample) {
				if(!mSampleSectionIds.contains(item.getId())) {
					System.out.println("openCourseItem  33 = ");
					showNoPreviewMessage();
					return;
				}
			}else {
				//implemented below logic for admin control Flow. In Admin control Student can not skip there Lesson
				if (isControlledFlow && !item.isEnabled()) {
					showLockedItemMessage();
					return;
				}


			}
			// The scheduling lock applies in sample mode as well.
			if(mActivity.isContentScheduling()){
				if(item.isLocked()){
					System.out.println("openCourseItem  33 = ");
					mActivity.showContentSchedulingToast(item);
					return;
				}
			}
            // For downloadable PDFs, taps during a download are ignored. An item not yet on the
            // device is downloaded by the adapter, which is told to open it afterwards. Otherwise
            // the PDF opens straight away.
            if (item.getType().equals("pdf")) {
				if(isItemDownloadable) {
					if (item.getDonloadStatus().equalsIgnoreCase("DOWNLOADING")) {
						return;
					}
					if (!isDownloaded && !item.getDonloadStatus().equalsIgnoreCase("DOWNLOADED")) {
						mAdapter.setOpenPdfAfterDownload();
						mAdapter.handleDownloadItemClick(item);
					} else {
						openPdf(item, index);
					}
				} else {
					openPdf(item, index);
				}
            }else if(item.getType().equals("certificate")){
				getCertificateStatus();

			}else if(item.getType().equals("liveclass")) {
				startLiveVideo(item.getId(), item.getTitle(), false);
			} else if(item.getType().equals("liveclassrecording")) {
				startLiveVideo(item.getId(), item.getTitle(), true);
			} else if (item.getType().equals("video") ||
                    item.getType().equals("audio")
                    ) {

            	startCourseVideo(item.getId(), item.getDonloadStatus(), item.getVideoType(), item.getTitle(), item.getVideoSeekPosition(), item.isCompleted());

            } else if (item.getType().equals("assessment") || item.getType().equals("livetest")) {

				if(isSample) {
					showNoPreviewMessage();
					return;
				}

				//for requirement of admin control Flow
                if (isControlledFlow && item.isCompleted()) {
                    startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), index, item.isCompleted());
                } else {
					if(Utility.isInternetConnected(mContext)) {
						if(item.getType().equals("livetest")) {
							loadAssessmentInstruction(item, index);
						}else {
							checkForAttemptedTest(item, index);
						}
					}else {
						if(!isDownloaded && !mCourseType.equalsIgnoreCase("sdcard")) {
							Toast.makeText(this.mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
						}else {
							loadAssessmentInstruction(item, index);
						}
					}
                }


			}else if(item.getType().equalsIgnoreCase("startdiscussion")
					|| item.getType().equalsIgnoreCase("replydiscussion") ) {

				if(isSample) {
					showNoPreviewMessage();
					return;
				}

				if(Utility.isInternetConnected(mContext)) {
					Intent intent = new Intent(mContext, CourseDiscussionItemActivity.class);
					intent.putExtra("IS_DOWNLOADED", isDownloaded);
					intent.putExtra("COURSE_ID", mCourseID);
					intent.putExtra("ITEM", item);
					intent.putExtra("INDEX", index);
					startActivity(intent);
				} else if(isDownloaded) {
					Toast.makeText(this.mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
					return;
				}

			} else if(item.getType().equalsIgnoreCase("article")
					|| item.getType().equalsIgnoreCase("link")
					|| item.getType().equalsIgnoreCase("activity")
					|| item.getType().equalsIgnoreCase("form")
					|| item.getType().equalsIgnoreCase("scorm")) {
				Intent intent = new Intent(mContext, WebviewActivity.class);
				intent.putExtra("TITLE", item.getTitle());
				intent.putExtra("IS_DOWNLOADED", isDownloaded);

				if(isDownloaded) {
					intent.putExtra("URL", "");
				} else {
					if(item.getType().equalsIgnoreCase("scorm") ) {
						intent.putExtra("URL","https://learn.lms.example/readerapi//courses/"
								+mCourseID+"/scorms/"+item.getId()+"/render/index.html?authToken="
								+mApp.getSessionId()+"&userId="+mApp.getUserId_2()+"&orgId="+mApp.getOrgId()+"&mobile=mobile");
					}else {
						intent.putExtra("URL","https://learn.lms.example/readerapi//courses/"
								+mCourseID+"/articles/"+item.getId()+"/get?authToken="
								+mApp.getSessionId()+"&userId="+mApp.getUserId_2()+"&orgId="+mApp.getOrgId());
					}
				}
				intent.putExtra("ITEM_ID", item.getId());
				intent.putExtra("ITEM_TYPE", item.getType());

				// Activity items also carry their activity data as JSON for the web view.
				if(item.getType().equalsIgnoreCase("activity")) {
					intent.putExtra("ACTIVITY_DATA",item.getActivityDataJson());
				}
				intent.putExtra("COURSE_ID", mCourseID);
				intent.putExtra("COURSE_TYPE", mCourseType);
				intent.putExtra("INDEX", index);
				intent.putExtra("IS_SAMPLE", isSample);
				intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
				intent.putExtra("IS_COMPLETED",item.isCompleted());
				startActivity(intent);
			} else if(item.getType().equals("assignment")) {
				Intent intent = new Intent(mContext, CourseAssignmentActivity.class);
				intent.putExtra("TITLE", item.getTitle());
				intent.putExtra("IS_DOWNLOADED", isDownloaded);
				intent.putExtra("ITEM_ID", item.getId());
				intent.putExtra("ITEM_TYPE", item.getType());
				intent.putExtra("COURSE_ID", mCourseID);
				intent.putExtra("COURSE_TYPE", mCourseType);
				intent.putExtra("INDEX", index);
				intent.putExtra("IS_SAMPLE", isSample);
				startActivity(intent);
			} else {
				Toast.makeText(mContext, getString(R.string.item_not_supported_msg), Toast.LENGTH_SHORT).show();
			}
        }

	/**
	 * Called through the listener interfaces to show the progress card with a message;
	 * hideProgressContainer hides it again.
	 */
	@Override
	public void showProgressContainer(String msg) {
		mProgressDialogText.setText(msg);
		mProgressBarContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgressContainer() {
		mProgressBarContainer.setVisibility(View.GONE);
	}

	/**
	 * Case-insensitive search of the tree for the id. The scan stops after the first parent whose
	 * own item or child matches, and it returns false when the id is absent.
	 */
	@Override
	public boolean isItemPdf(String itemId) {
		boolean isItemPdf = false;
		boolean isItemFound = false;

		for (CourseTocParent obj : mTocItemsOriginal) {
			if(obj.getItem().getId().equalsIgnoreCase(itemId) ) {
				isItemFound = true;
				if(obj.getItem().getType().equalsIgnoreCase("pdf") ) {
					isItemPdf = true;
				}
			}
			if(obj.getChildList().size() > 0) {
				for(CourseTocItem _obj : obj.getChildList()) {
					if(_obj.getId().equalsIgnoreCase(itemId) ) {
						isItemFound = true;
						if(_obj.getType().equalsIgnoreCase("pdf") ) {
							isItemPdf = true;
						}
						break;
					}
				}
			}
			if(isItemFound){
				break;
			}
		}
		return isItemPdf;
	}

	@Override
	public boolean isItemWiseDiscussionEnabled() {
		return allowDiscussions;
	}

	/**
	 * Passes the item and query data to the quality sheet, preselecting the saved default quality
	 * when one exists. The sheet is shown only while a fragment manager is available.
	 */
	@Override
	public void showDownloadQualityBottomSheet(String itemId, String itemTitle, String itemType, String queryMap) {
		DownloadQualityBottomSheet bottomSheet = new DownloadQualityBottomSheet();
		Bundle bundle = new Bundle();

		bundle.putString("ITEM_ID", itemId);
		bundle.putString("ITEM_TITLE", itemTitle);
		bundle.putString("ITEM_TYPE", itemType);
		bundle.putString("QUERY_DATA", queryMap);

		if (!mPrefs.getDefaultDownloadQuality().isEmpty()) {
			bundle.putString("QUALITY", mPrefs.getDefaultDownloadQuality());
		}

		bottomSheet.setArguments(bundle);
		bottomSheet.setListener(this);
		if(this.getFragmentManager()!=null)
		bottomSheet.show(this.getFragmentManager(), "DownloadQualityBottomSheet");
	}

	/**
	 * A quality sheet rebuilt by the fragment manager after recreation has lost its listener,
	 * which is set only in code, so it is attached again here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		DownloadQualityBottomSheet bottomSheet = (DownloadQualityBottomSheet) getFragmentManager().findFragmentByTag("DownloadQualityBottomSheet");
		if (bottomSheet != null) {
			bottomSheet.setListener(this);
		}
	}

	/**
	 * Explains the need first and then asks for storage and phone-state permissions through the
	 * host activity with request code 1, so the result goes to the activity, not this fragment.
	 * Cancel only closes the dialog.
	 */
	@Override
	public void requestPermission() {
		final String[] PERMISSIONS = {
				"android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.READ_PHONE_STATE"
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getString(R.string.permission_alert))
				.setCancelable(false)
				.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						ActivityCompat.requestPermissions(mActivity, PERMISSIONS, 1);
					}
				}).setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}).show();
	}

	// Starts a live class or a live class recording
	private void startLiveVideo(String itemId, String liveClassTitle, boolean isRecording) {

		// The fields below are filled in doInBackground and read in onPostExecute and in the
		// launch helpers, which AsyncTask runs on the main thread after the background work.
		AsyncTask<Void, String, String> loadTask = new AsyncTask<Void, String, String>() {

			String url;
			long timeToLive = 0;
			boolean isLive = false;
			boolean isStreamEnded = false;
			String preLiveMessage;
			String postLiveMessage;
			String startDate;
			boolean isZoomLive = false;
			String zoomMeetingId;
			String zoomPassword;
			boolean isYoutubeLive = false;
			boolean showRecording = false;
			String recordingId;
			String liveClassId;
			boolean showRecordingInNativePlayer = false;
			String chatToken = "";

			@Override
			protected String doInBackground(Void... voids) {

				if (Utility.isInternetConnected(mContext)) {
					HashMap<String, String> params = new HashMap<>();
					// Asks the server to include a chat token, which is read from the top level of
					// the response.
					params.put("chatToken", "true");

					try {
						ServiceResponse response = null;
						// Live classes and recordings use different endpoints; only the live-class
						// path carries the v1 prefix.
						if(!isRecording) {
							response = ApiClient.doGetRequest("v1/courses/" + mCourseID + "/liveclasses/" + itemId + "/get", params, true);
						}else {
							response = ApiClient.doGetRequest("courses/" + mCourseID + "/liveclassrecordings/" + itemId + "/get", params, true);
						}

						String responseData = response.getResponse();


						// The session-mismatch body is checked before the status code, so
						// onPostExecute can send the user to login.
						if (responseData.equals("Auth token do not match")) {
							return "Auth token do not match";
						}

						if (response.getStatusCode() == 200) {

							JSONObject jsonObject = new JSONObject(responseData);
							JSONObject resource = jsonObject.getJSONObject("galridex:resource");

							// A recording is handled as an ended stream with a recording shown in
							// a web page. The page URL is built from the org domain and the
							// live-class id the response returns.
							if(isRecording) {
								recordingId = itemId;
								isStreamEnded = true;
								showRecording = true;
								liveClassId = resource.optString("galridex:liveclassId","");
								preLiveMessage = "";
								postLiveMessage = "";
								String baseUrl = "https://"+mPrefs.getOrgDomainName()+"/readerapi/";
								url = baseUrl+"courses/" + mCourseID + "/liveclasses/" + liveClassId + "/recordings/"+itemId+"/index.html?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
							}else {

								isStreamEnded = resource.optBoolean("galridex:streamEnded", false);
								recordingId = resource.optString("galridex:recordingId", "");

								// The native player is used only when the stream has ended,
								// showRecording is not false, a recording id is present and
								// recordingVersion is exactly 1. The recording id is then passed
								// on as RECORDING_ID.
								if (isStreamEnded && resource.optBoolean("galridex:showRecording", true) && !recordingId.isEmpty()&&resource.has("galridex:recordingVersion")&&resource.getInt("galridex:recordingVersion") == 1) {
									showRecordingInNativePlayer = true;
									liveClassId = resource.optString("galridex:recordingId", "");
								}

								String type = resource.optString("galridex:type", "");

								// A YouTube live class needs only its link; returning here leaves
								// the timing and message fields at their defaults.
								if (type.equalsIgnoreCase("youtubelive")) {
									isYoutubeLive = true;
									url = resource.optString("galridex:link", "");
									return "true";
								}

								// secondsTillLive and chatToken sit at the top level of the
								// response, not inside the resource object.
								timeToLive = jsonObject.optLong("secondsTillLive",0);
								chatToken = jsonObject.optString("chatToken", "");
								preLiveMessage = resource.optString("galridex:preClassMessage", "");
								postLiveMessage = resource.optString("galridex:postClassMessage", "");
								startDate = Utility.getDateFromTimeInMillies(resource.optLong("galridex:startTime", 0), "dd MMMM yyyy HH:mm");
								isLive = resource.optBoolean("galridex:isLive", false);
								// Zoom classes return after reading the join URL, meeting id and
								// password.
								if (type.equalsIgnoreCase("zoom")) {
									isZoomLive = true;
									url = resource.optString("galridex:zoomJoinUrl", "");
									zoomMeetingId = resource.optString("galridex:zoomMeetingId", "");
									zoomPassword = resource.optString("galridex:zoomPassword", "");
									return "true";
								}
								// The top-level url is the default. Under the same conditions as
								// the native-player check, minus the version test, it is replaced
								// by the web recording page. With streamEnded true, a recording id
								// and version 2, SHOW_RECORDING is true and SHOW_RECORDING2 is
								// false.
								url = jsonObject.optString("url", "");

								if (isStreamEnded && resource.optBoolean("galridex:showRecording", true) && !recordingId.isEmpty()) {
									showRecording = true;
									String baseUrl = "https://" + mPrefs.getOrgDomainName() + "/readerapi/";
									url = baseUrl + "courses/" + mCourseID + "/liveclasses/" + itemId + "/recordings/" + recordingId + "/index.html?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
								}
							}

							return "true";
						} else {
							return "false";
						}

					} catch (Exception e) {
						e.printStackTrace();
						return "false";
					}
				} else {
					return "no_internet";
				}
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);

				// The task may finish after the fragment is detached, and then there is no context
				// left to show anything.
				if (!(isAdded() && getActivity() != null)) {
					return;
				}

				if (s.equals("Auth token do not match")) {
					cancel(true);
					Utility.startLoginActivity(mContext);
					getActivity().finish();
					return;
				} else if (s.equals("false")) {
					Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
					return;
				} else if (s.equals("no_internet")) {
					Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
					return;
				} else if (s.equals("true")) {
					// YouTube live takes precedence, then a native recording, then Zoom, then the
					// live-class screen. Native recordings and plain live classes both open
					// LiveClassActivity and differ only in their extras.
					if (isYoutubeLive) {
						watchYoutubeVideo(getActivity(),url);
					} else if(showRecordingInNativePlayer){
						startLiveClassActivity();
					}else if (isZoomLive) {
						startZoomMeeting();
					} else {
						startLiveClassActivity();
					}
				}

			}

			void startZoomMeeting() {
				Intent intent = new Intent(mContext, ZoomLiveClassActivity.class);
				intent.putExtra("URL", url);
				intent.putExtra("COURSE_ID", mCourseID);
				intent.putExtra("COURSE_TYPE", mCourseType);
				intent.putExtra("ITEM_TITLE", liveClassTitle);
				intent.putExtra("TIME_TO_LIVE", timeToLive);
				intent.putExtra("IS_STREAM_ENDED", isStreamEnded);
				intent.putExtra("PRE_LIVE_MESSAGE", preLiveMessage);
				intent.putExtra("POST_LIVE_MESSAGE", postLiveMessage);
				intent.putExtra("START_DATE", startDate);
				intent.putExtra("ZOOM_MEETING_ID", zoomMeetingId);
				intent.putExtra("ZOOM_PASSWORD", zoomPassword);
				intent.putExtra("ITEM_ID",itemId);
				startActivity(intent);
			}

			void startLiveClassActivity() {
				Intent intent = new Intent(mContext, LiveClassActivity.class);
				intent.putExtra("URL", url);
				intent.putExtra("COURSE_ID", mCourseID);
				intent.putExtra("COURSE_TYPE", mCourseType);
				intent.putExtra("ITEM_TITLE", liveClassTitle);
				intent.putExtra("TIME_TO_LIVE", timeToLive);
				intent.putExtra("IS_LIVE", isLive);
				intent.putExtra("SHOW_RECORDING", showRecording); // This is for webview
				intent.putExtra("SHOW_RECORDING2", showRecordingInNativePlayer); // This is for native player
				intent.putExtra("RECORDING_ID", liveClassId);
				intent.putExtra("IS_STREAM_ENDED", isStreamEnded);
				intent.putExtra("PRE_LIVE_MESSAGE", preLiveMessage);
				intent.putExtra("POST_LIVE_MESSAGE", postLiveMessage);
				intent.putExtra("START_DATE", startDate);
				intent.putExtra("ITEM_ID",itemId);
				intent.putExtra("CHAT_TOKEN", chatToken);
				startActivity(intent);
			}
		};
		loadTask.execute();

	}

	/**
	 * Tries the YouTube app's scheme first; when no activity handles it, ActivityNotFoundException
	 * falls back to the web watch page.
	 */
	private void watchYoutubeVideo(Context context, String id){
		String videoId = Utility.youtubeUrlToVideoId(id);

		Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));

		Intent webIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.youtube.com/watch?v=" + videoId));
		try {
			context.startActivity(appIntent);
		} catch (ActivityNotFoundException e) {
			context.startActivity(webIntent);
		}
	}

	/**
	 * The background step either confirms a locally playable upload or asks the server for the
	 * video resource, and its result is a token. That token is a status, a type such as "audio",
	 * "vimeo" or "sproutvideo", or a YouTube link. onPostExecute maps it to the native player, an
	 * iframe web view or the YouTube path.
	 */
	private void startCourseVideo(String mItemId, String downloadStatus, String videoType, String title, long seekTo, boolean completed) {

		AsyncTask<Void, String, String> loadTask = new AsyncTask<Void, String, String>() {

			String startDate;
			String endDate;
			String videoUrl = "";
			String videoDescription = "";
			String sproutVideoJson = "";
			boolean vimeoHlsFlag = false;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... voids) {

				// Uploaded videos play locally when the course or the item is downloaded. Online,
				// the server metadata is cached as <itemId>.json under the user's course folder;
				// offline, the cached metadata comes from the decrypt manager. Only a closed time
				// window stops playback, and any error here still yields "upload".
				if ((isDownloaded || downloadStatus.equalsIgnoreCase("DOWNLOADED")) && videoType != null && videoType.equals("upload")) {
					if (Utility.isInternetConnected(mContext)) {
						try {
							HashMap<String, String> params = new HashMap<>();
							ServiceResponse response = ApiClient.doGetRequest("courses/" + mCourseID + "/videos/" + mItemId + "/get", params, true);
							if (response.getStatusCode() == 200) {
								JSONObject jsonObject = new JSONObject(response.getResponse());
								JSONObject resouceObj = jsonObject.getJSONObject("galridex:resource");
								File decryptedMediadir = new File(DownloadUtils.getBasePath(mContext) + "/"+mApp.getUserId_2()+"/"+mCourseID);
								FileUtils.writeStringToFile(new File(decryptedMediadir, mItemId+".json"), resouceObj.toString());
								if(resouceObj.has("galridex:availability")) {
									// A "timebased" item with isAvailable false is reported with
									// formatted start and end dates; a missing isAvailable counts
									// as available.
									if(resouceObj.getString("galridex:availability").equalsIgnoreCase("timebased")) {
										if (!resouceObj.optBoolean("galridex:isAvailable",true)) {
											startDate = Utility.getDate(resouceObj.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
											endDate = Utility.getDate(resouceObj.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
											return "not_availabe";
										}
									}
								}
							}
						} catch (Exception e) {
						}
					}else {
						if(mDecryptManager == null) {
							initDecryptManager();
						}
						try {
							JSONObject jsonObject = new JSONObject(mDecryptManager.getVideoMetaJsonById(mItemId));
							if(jsonObject.has("galridex:availability")) {
								if(jsonObject.getString("galridex:availability").equalsIgnoreCase("timebased")) {
									if (!jsonObject.optBoolean("galridex:isAvailable",true)) {
										startDate = Utility.getDate(jsonObject.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
										endDate = Utility.getDate(jsonObject.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
										return "not_availabe";
									}
								}
							}
						}catch(Exception e) {
						}
					}

					return "upload";
				}


				if (Utility.isInternetConnected(mContext)) {
					// The placeholder response is replaced on every path that reaches the status
					// check, because request exceptions return early.
					ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
					HashMap<String, String> params = new HashMap<>();
					String type = "";

					try {
						// Sample mode uses the preview endpoint, called without the extra flag the
						// other requests pass.
						if(isSample) {
							response = ApiClient.doGetRequest("preview/courses/" + mCourseID + "/videos/" + mItemId + "/get", params);
						}else {
							response = ApiClient.doGetRequest("courses/" + mCourseID + "/videos/" + mItemId + "/get", params, true);
						}

					} catch (IllegalStateException e) {
						e.printStackTrace();
						return "false";
					} catch (IOException e) {
						e.printStackTrace();
						return "false";
					}

					if (response.getResponse().equals("Auth token do not match")) {
						return "Auth token do not match";
					}

					if (response.getStatusCode() == 200) {
						try {

							JSONObject object = new JSONObject(response.getResponse());
							object = object.getJSONObject("galridex:resource");

							if(object.has("galridex:availability")) {
								if(object.getString("galridex:availability").equalsIgnoreCase("timebased")) {
									if (!object.optBoolean("galridex:isAvailable",true)) {
										startDate = Utility.getDate(object.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
										endDate = Utility.getDate(object.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
										return "not_availabe";
									}
								}
							}

							// The watermark choice is stored on the fragment and read by all later
							// player launches; it defaults to on.
							showWatermark = object.optBoolean("galridex:allowWatermark", true);

							boolean videoUnderProcess = object.optBoolean("galridex:underProcess", false);
							if (videoUnderProcess) {
								return "underProcess";
							}

							boolean videoCompleted = object.optBoolean("galridex:completed", true);
							if (!videoCompleted) {
								return "not_completed";
							}

							videoDescription = object.optString("galridex:description", "");

							// The server type becomes the task result. For an upload with an
							// online link, videoUrl is also set; without one, videoUrl stays empty
							// and the HLS URL is built in onPostExecute.
							type = object.getString("galridex:type");
							if (type.equalsIgnoreCase("upload") && object.has("galridex:uploadVideoOnlineLink")) {
								videoUrl = object.getString("galridex:uploadVideoOnlineLink");
							} else if (type.equalsIgnoreCase("sproutvideo")) {

								// With videoFiles, the decrypt manager decodes them into a JSON
								// map from quality label to URL; without them, the plain link is
								// played in an iframe.
								if(object.has("galridex:videoFiles")){
									CourseDecryptManager courseDecryptManager = new CourseDecryptManager();
									sproutVideoJson = courseDecryptManager.getVimeoTocken(object.getString("galridex:videoFiles"));
								}else {
									videoUrl = object.getString("galridex:sproutvideoLink");
								}

							} else if (type.equals("audio")) {
								// Audio returns before any URL is read, so onPostExecute sees an
								// empty videoUrl.
								return "audio";
							} else if (type.equals("vimeo")) {

								// HLS stream when available, otherwise the Vimeo id for the iframe player
								if(object.has("galridex:hlsUrl")){
									CourseDecryptManager courseDecryptManager = new CourseDecryptManager();
									videoUrl = courseDecryptManager.getVimeoTocken(object.getString("galridex:hlsUrl"));
									vimeoHlsFlag = true;
								} else if (object.has("galridex:vimeoLink")) {
									videoUrl = object.getString("galridex:vimeoLink");
									if (videoUrl.charAt(videoUrl.length() - 1) == '/')
										videoUrl = videoUrl.substring(0, videoUrl.length() - 1);
									int index = videoUrl.lastIndexOf('/') + 1;
									videoUrl = videoUrl.substring(index);

									vimeoHlsFlag = false;
								}


							} else if (type.equals("youtube")) {
								// For YouTube the result is replaced by the link itself, which
								// onPostExecute recognises by its "youtu" substring.
								type = new JSONObject(response.getResponse()).getJSONObject("galridex:resource").getString("galridex:youtubeLink");
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						return "false";
					}
					return type;
				} else {
					return "no_internet";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (!(isAdded() && getActivity() != null)) {
					return;
				}

				// The spinner is hidden only once the fragment is known to be attached.
				mProgressBar.setVisibility(View.GONE);
				if (result.equals("Auth token do not match")) {
					cancel(true);
					Utility.startLoginActivity(mContext);
					getActivity().finish();
					return;
				} else if (result.equals("false")) {
					Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
					return;
				} else if (result.equals("no_internet")) {
					Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
					return;
				} else if (result.equals("underProcess")) {
					Toast.makeText(mContext, getString(R.string.video_in_process_error), Toast.LENGTH_LONG).show();
					return;
				} else if(result.equals("not_completed")) {
					Toast.makeText(mContext, getString(R.string.video_processing_failed_error), Toast.LENGTH_LONG).show();
					return;
				} else if(result.equals("not_availabe")) {
					mProgressBarContainer.setVisibility(View.GONE);
					String msg = getString(R.string.item_availability_alert, startDate, endDate);
					new android.app.AlertDialog.Builder(mContext).
							setMessage(msg)
							.setCancelable(true)
							.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							}).show();
					return;
				}else if (result.equals("audio")) {
					if (!isDownloaded && !downloadStatus.equalsIgnoreCase("DOWNLOADED")) {
						if (videoUrl.isEmpty()) {
							if(isSample) {
								startVideoPlayer(Uri.parse("https://learn.lms.example/readerapi/v1/preview/courses/" + mCourseID + "/videos/" + mItemId + "/index.m3u8"), false, isItemDownloadable,true);
							}else {
								startVideoPlayer(Uri.parse("https://learn.lms.example/readerapi/v1/courses/" + mCourseID + "/videos/" + mItemId + "/index.m3u8?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile"), false, isItemDownloadable,true);
							}
						}
					} else {
						if(mDecryptManager == null) {
							initDecryptManager();
						}
						startVideoPlayer(mDecryptManager.getAudioIndexFilePath(mItemId), downloadStatus.equalsIgnoreCase("DOWNLOADED"), isItemDownloadable,true);
					}

				}else if (result.equals("sproutvideo")){
					if(!sproutVideoJson.isEmpty()){
						try {
							JSONObject object = new JSONObject(sproutVideoJson);
							if(object.has("360p")){
								startVideoPlayer("360p", Uri.parse(object.getString("360p")), false, false,sproutVideoJson);
							}else{
								String key = object.keys().next();
								startVideoPlayer(key, Uri.parse(object.getString(key)), false, false,sproutVideoJson);
							}
						} catch (JSONException e) {
						}
					}else if (!videoUrl.isEmpty()){
						playSproutVideoInIframe(videoUrl);
					}
				} else if(result.equals("vimeo")){
					if(vimeoHlsFlag) {
						startVideoPlayer(Uri.parse(videoUrl), false, false,false);
					}else {
						playVimeoVideoInIframe(videoUrl);
					}
				}


				// Uploads are handled in a separate if. Any other result, including a link
				// returned for type "youtube", goes to the YouTube path when it contains "youtu".
				if (result.equals("upload")) {
					if (!isDownloaded && !downloadStatus.equalsIgnoreCase("DOWNLOADED")) {
						if (videoUrl.isEmpty()) {
							if(isSample) {
								startVideoPlayer(Uri.parse("https://learn.lms.example/readerapi/v1/preview/courses/" + mCourseID + "/videos/" + mItemId + "/index.m3u8"), false, isItemDownloadable,false);
							}else {
								startVideoPlayer(Uri.parse("https://learn.lms.example/readerapi/v1/courses/" + mCourseID + "/videos/" + mItemId + "/index.m3u8?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile"), false, isItemDownloadable,false);
							}
						} else if(videoUrl.contains("youtube") || (videoUrl.contains("youtu"))){
							playYoutubeVideo(videoUrl);
						}
					} else {
						if(mDecryptManager == null) {
							initDecryptManager();
						}
						startVideoPlayer(mDecryptManager.getVideoIndexFilePath(mItemId), downloadStatus.equalsIgnoreCase("DOWNLOADED"), isItemDownloadable,false);
					}
				} else {
					if(result.contains("youtube") || (result.contains("youtu"))){
						playYoutubeVideo(result);
					}
				}
			}

			// Launches the native player with the item and course context; a null URI only shows
			// an error toast.
			void startVideoPlayer(Uri uri, boolean isItemDownloaded, boolean isItemDownloadable,boolean isAudio) {
				if (uri != null) {
					Intent intent = new Intent(mContext, VideoPlayerActivity2.class);
					intent.setData(uri);
					intent.putExtra("IS_ITEM_DOWNLOADED", isItemDownloaded);
					intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
					intent.putExtra("IS_DOWNLOADED", isDownloaded);
					intent.putExtra("IS_COMPLETED",completed);
					intent.putExtra("COURSE_ID", mCourseID);
					intent.putExtra("COURSE_TYPE", mCourseType);
					intent.putExtra("SEEK_TO", seekTo);
					intent.putExtra("ITEM_TITLE", title);
					intent.putExtra("IS_SAMPLE", isSample);
					intent.putExtra("IS_AUDIO", isAudio);
					intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
					intent.putExtra("ITEM_DESCRIPTION",videoDescription);
					intent.putExtra("ALLOW_WATER_MARK", showWatermark );
					intent.putExtra("ITEM_ID",mItemId).
							setAction("com.google.android.exoplayer.demo.action.VIEW");
					startActivity(intent);
				} else {
					Toast.makeText(mActivity, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
				}
			}

			// Multi-quality variant: key is the selected quality label, and videoFiles is the JSON
			// map of every quality so the player can offer the others.
			void startVideoPlayer(String key, Uri uri, boolean isItemDownloaded, boolean isItemDownloadable, String videoFiles) {
				Intent intent = new Intent(mContext, VideoPlayerActivity2.class);
				intent.setData(uri);
				intent.putExtra("IS_ITEM_DOWNLOADED", isItemDownloaded);
				intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
				intent.putExtra("IS_DOWNLOADED", isDownloaded);
				intent.putExtra("IS_COMPLETED",completed);
				intent.putExtra("COURSE_ID", mCourseID);
				intent.putExtra("COURSE_TYPE", mCourseType);
				intent.putExtra("SEEK_TO", seekTo);
				intent.putExtra("ITEM_TITLE", title);
				intent.putExtra("IS_SAMPLE", isSample);
				intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
				intent.putExtra("ITEM_DESCRIPTION",videoDescription);
				intent.putExtra("ALLOW_WATER_MARK", showWatermark );
				intent.putExtra("VIDEO_FILES", videoFiles);
				intent.putExtra("KEY",key);
				intent.putExtra("ITEM_ID",mItemId).
						setAction("com.google.android.exoplayer.demo.action.VIEW");
				startActivity(intent);
			}

			void playVimeoVideoInIframe(String vimeoId) {
				Intent intent = new Intent(mContext, SecondaryWebViewActivity.class);
				intent.putExtra("IS_VIMEO", true);
				intent.putExtra("VIMEO_ID", vimeoId);
				intent.putExtra("COURSE_ID", mCourseID);
				intent.putExtra("COURSE_TYPE", mCourseType);
				intent.putExtra("ITEM_ID", mItemId);
				intent.putExtra("IS_DOWNLOADED", isDownloaded);
				intent.putExtra("IS_COMPLETED",completed);
				startActivity(intent);
			}

			void playSproutVideoInIframe(String url) {
				Intent intent = new Intent(mContext, SecondaryWebViewActivity.class);
				intent.putExtra("IS_SPROUT", true);
				intent.putExtra("URL", url);
				intent.putExtra("COURSE_ID", mCourseID);
				intent.putExtra("COURSE_TYPE", mCourseType);
				intent.putExtra("ITEM_ID", mItemId);
				intent.putExtra("IS_DOWNLOADED", isDownloaded);
				intent.putExtra("IS_COMPLETED",completed);
				startActivity(intent);
			}

			// Fallback player that takes a bare video id instead of a stream URL.
			void startYouTubePlayerActivity(String videoId, boolean isVimeo) {
				Intent intent = new Intent(mContext, YouTubePlayerActivity.class);
				intent.putExtra("COURSE_ID", mCourseID);
				intent.putExtra("COURSE_TYPE", mCourseType);
				intent.putExtra("ITEM_ID", mItemId);
				intent.putExtra("VIDEO_ID", videoId);
				intent.putExtra("IS_VIMEO", isVimeo);
				intent.putExtra("IS_DOWNLOADED", isDownloaded);
				intent.putExtra("IS_COMPLETED",completed);
				intent.putExtra("IS_SAMPLE", isSample);
				intent.putExtra("ITEM_DESCRIPTION",videoDescription);
				intent.putExtra("ALLOW_WATER_MARK", showWatermark );
				intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
				startActivity(intent);
			}

			// Extracts direct streams for a YouTube link. When extraction fails or yields no
			// usable stream, the video id is handed to YouTubePlayerActivity.
			void playYoutubeVideo(String url) {
				mProgressBar.setVisibility(View.VISIBLE);
				GalridexStreamExtractor.ExtractorListner extractorListner = new GalridexStreamExtractor.ExtractorListner() {
					@Override
					public void onExtractionGoesWrong(ExtractorException e) {
						e.printStackTrace();
						mProgressBar.setVisibility(View.GONE);
						if (CourseTocFragment.this.getActivity() == null) {
							return;
						}

						try {
							String id = Utility.youtubeUrlToVideoId(url);
							startYouTubePlayerActivity(id, false);
						} catch (IllegalStateException exception) {
						}

					}

					@Override
					public void onExtractionDone(List<SPMedia> adativeVideoStream, List<SPMedia> adativeAudioStream, List<SPSubtitles> spSubtitlesList, SPMeta meta) {

						mProgressBar.setVisibility(View.GONE);
						// The listener may fire after the fragment is gone, so nothing is launched
						// then.
						if (mContext == null || getActivity() == null) {
							return;
						}

						// Both the video and the audio stream lists must be non-empty, or the
						// embedded player is used.
						if (adativeVideoStream.isEmpty()) {
							String id = Utility.youtubeUrlToVideoId(url);
							startYouTubePlayerActivity(id, false);
							return;
						}

						if (adativeAudioStream.isEmpty()) {
							String id = Utility.youtubeUrlToVideoId(url);
							startYouTubePlayerActivity(id, false);
							return;
						}

						JSONObject downloadInfo = new JSONObject();
						String defaultKey = "";
						Uri defaultUri = null;

						// Builds the quality map from the audio stream list. "medium" with low
						// audio becomes the low label and the default URI, "medium" with medium
						// audio becomes medium, and "hd720" becomes high. A later stream with the
						// same label overwrites an earlier one.
						for (SPMedia itr : adativeAudioStream) {
							try {
								if (itr.getQuality().equals("medium") && itr.getAudioQuality().equals("AUDIO_QUALITY_LOW")) {
									defaultKey = getString(R.string.low);
									defaultUri = Uri.parse(itr.getUrl());
									downloadInfo.put(defaultKey, itr.getUrl());
								} else if (itr.getQuality().equals("medium") && itr.getAudioQuality().equals("AUDIO_QUALITY_MEDIUM")) {
									downloadInfo.put(getString(R.string.medium), itr.getUrl());
								} else if (itr.getQuality().equals("hd720")) {
									downloadInfo.put(getString(R.string.high), itr.getUrl());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Without a low entry there is no default URI, so playback falls back to
						// the embedded YouTube player.
						if (defaultUri != null) {
							startVideoPlayer(defaultKey, defaultUri, false, false, downloadInfo.toString());
						} else {
							String id = Utility.youtubeUrlToVideoId(url);
							startYouTubePlayerActivity(id, false);
						}
					}
				};
				GalridexStreamExtractor extractor = new GalridexStreamExtractor(extractorListner);
				extractor.useDefaultLogin().Extract(Utility.youtubeUrlToVideoId(url));
			}
		};
		loadTask.execute();
	}

	/**
	 * Analytics need the network; offline only a toast appears.
	 */
	private void startCourseAssessmentAnalyticsActivity(String itemId, String title, String index, boolean isCompleted) {

		if (Utility.isInternetConnected(mContext)) {
			if (!(isAdded() && getActivity() != null)) {
				return;
			}


			Intent intent = new Intent(mContext, CourseAssessmentAnalyticsActivity.class);
			intent.putExtra("ASSESSMENT_id", itemId);
			intent.putExtra("ASSESSMENT_TITLE", title);
			intent.putExtra("IS_COURSE_DOWNLOADED", isDownloaded);
			intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
			intent.putExtra("COURSE_ID", mCourseID);
			intent.putExtra("COURSE_TYPE", mCourseType);
			intent.putExtra("INDEX", index);
			intent.putExtra("IS_COMPLETED",isCompleted);
			startActivity(intent);

		} else {
			Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * Content URIs are resolved through the storage access framework. The course folder is the
	 * child named exactly after the course id, or else the first child whose name contains it.
	 * File paths go straight to the manager, with an empty path replaced by <downloaded
	 * base>/<userId>/<courseId>.
	 */
	private void initDecryptManager() {
		if(mCoursePath.startsWith("content")) {
			Uri uri = Uri.parse(mCoursePath);
			DocumentFile documentFile = DocumentFile.fromTreeUri(mContext, uri);
			DocumentFile courseRoot = documentFile.findFile(mCourseID);
			if(courseRoot == null) {
				DocumentFile[] docs = documentFile.listFiles();
				if(docs != null) {
					for(DocumentFile dc : docs) {
						if(dc.getName().contains(mCourseID)) {
							courseRoot = documentFile.findFile(dc.getName());
							break;
						}
					}
				}
			}
			mDecryptManager = CourseDecryptManager.getInstance(mContext, mCourseID, courseRoot);
		}else{
			if(mCoursePath.isEmpty()) {
				mCoursePath = mPrefs.getDownloadedBooksBasePath("") + File.separator+mApp.getUserId_2()+File.separator + mCourseID;
			}
			mDecryptManager = CourseDecryptManager.getInstance(mCourseID, mCoursePath);
		}
	}

	/**
	 * A tap on another test cancels the check still running, so only the latest result can open a
	 * dialog.
	 */
	private void checkForAttemptedTest (CourseTocItem item, String index) {
		if(mTestLoader != null) {
			mTestLoader.cancel(true);
		}

		mTestLoader = new CheckForAttemptedTestTask(item, index);

		mTestLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * totalAttempts stays -1, meaning no limit is known, unless the metadata gives a number.
	 * attemptedCount stays 0 unless isAttempted reports attempts.
	 */
	private class CheckForAttemptedTestTask extends AsyncTask<Void, Void, Boolean> {

		CourseTocItem item;
		String itemIndex;
		String title;
		String instructions;
		int totalAttempts = -1;
		int attemptedCount = 0;
		private CheckForAttemptedTestTask(CourseTocItem item, String index) {
			this.item = item;
			this.itemIndex = index;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {

			ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			HashMap<String, String> params = new HashMap<>();

			// Limits and instructions are fetched only for normal course types; other types go
			// straight to the attempt check.
			if(Utility.isNormalCourse(mCourseType)) {
				try {
					String url = "assessments/" + item.getId() + "/meta";
					response = ApiClient.doGetRequest(url, params, true);
					JSONArray array = new JSONObject(response.getResponse()).getJSONArray("data");
					JSONObject resourceObject = array.getJSONObject(0).getJSONObject("galridex:resource");
					title = resourceObject.getString("galridex:title");
					instructions = resourceObject.optString("galridex:instruction","");

					if(resourceObject.has("galridex:allowedAttempts")) {
						String attempts = resourceObject.getString("galridex:allowedAttempts");
						if(!attempts.isEmpty()) {
							// An empty allowedAttempts string keeps -1, and a non-numeric one is
							// caught by the surrounding catch.
							totalAttempts = Integer.parseInt(attempts);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			String url = "courses/" + mCourseID + "/assessments/" + item.getId() + "/isAttempted";

			try {
				response = ApiClient.doGetRequest(url, params, true);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Only the isAttempted call decides the boolean, so true means the call succeeded, not
			// that the test was attempted.
			if (response.getStatusCode() == 200) {

				try {
					JSONObject json = new JSONObject(response.getResponse());
					if (json.has("attempts")) {
						attemptedCount = json.getInt("attempts");
					}
				} catch (JSONException e) {
				}
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean flag) {
			super.onPostExecute(flag);

			if (isAdded() && getActivity() != null) {

				mProgressBar.setVisibility(View.GONE);
				// Under controlled flow, a successful check opens analytics.
				if (isControlledFlow && flag) {
					startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex, item.isCompleted());
				} else {

					// With a limit, remaining = total - attempted. For total 3: 0 attempts gives 3
					// remaining and a start/cancel dialog; 1 gives 2 and a start/report dialog; 3
					// gives 0 and the limit dialog. In the middle dialog, start sits on the
					// negative button.
					if (Utility.isNormalCourse(mCourseType) && (totalAttempts > 0)) {

						int remainingAttemps = totalAttempts - attemptedCount;

						if (totalAttempts == remainingAttemps) {

							new android.app.AlertDialog.Builder(mContext).
									setTitle(title).
									setMessage(getString(R.string.remaining_attempts_alert, remainingAttemps))
									.setCancelable(true)
									.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).setPositiveButton(getString(R.string.start_test), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(),instructions);
								}
							}).show();

						} else if (remainingAttemps >0){

							new android.app.AlertDialog.Builder(mContext).
									setTitle(title).
									setMessage(getString(R.string.remaining_attempts_alert, remainingAttemps))
									.setCancelable(true)
									.setNegativeButton(getString(R.string.start_test), (dialog, id) -> {
										dialog.dismiss();
										loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(),instructions);
									}).setPositiveButton(getString(R.string.view_report), (dialog, id) -> {
								dialog.dismiss();
								startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex, item.isCompleted());
							}).show();

						} else {
							new android.app.AlertDialog.Builder(mContext).
									setTitle(title).
									setMessage(getString(R.string.test_max_attempt_limit))
									.setCancelable(true)
									.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).setPositiveButton(getString(R.string.view_report), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex, item.isCompleted());
								}
							}).show();

						}
					} else if (attemptedCount > 0) {

						new android.app.AlertDialog.Builder(mContext).
								setTitle(title).
								setMessage("")
								.setCancelable(true)
								.setNegativeButton(getString(R.string.start_test), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(),instructions);
									}
								}).setPositiveButton(getString(R.string.view_report), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex, item.isCompleted());
							}
						}).show();

					} else {
						// With no known limit and no earlier attempt, the test starts at once.
						loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions);
					}

				}

			}

		}
	}

	/**
	 * Same single-task pattern as checkForAttemptedTest: a newer request cancels the older one.
	 */
	private void loadAssessmentInstruction (CourseTocItem item, String index) {
		if(mLoadAssessmentInstructionTask != null) {
			mLoadAssessmentInstructionTask.cancel(true);
		}

		mLoadAssessmentInstructionTask = new LoadAssessmentInstructionTask(item, index);

		mLoadAssessmentInstructionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}


	/**
	 * Fetches the test metadata for its instructions; any failure, the network included, ends in
	 * the error toast.
	 */
	private class LoadAssessmentInstructionTask extends AsyncTask<Void, Void, String> {

		CourseTocItem item;
		String itemIndex;
		String title;
		String instructions;

		private LoadAssessmentInstructionTask(CourseTocItem item, String index) {
			this.item = item;
			this.itemIndex = index;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... voids) {

			ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			HashMap<String, String> params = new HashMap<>();

			try {
				String url = "assessments/" + item.getId() + "/meta";
				response = ApiClient.doGetRequest(url, params, true);
				JSONArray array = new JSONObject(response.getResponse()).getJSONArray("data");
				JSONObject resourceObject = array.getJSONObject(0).getJSONObject("galridex:resource");
				title = resourceObject.getString("galridex:title");
				instructions = resourceObject.optString("galridex:instruction","");

			} catch (Exception e) {
				e.printStackTrace();
				return "false";
			}
			return "true";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (isAdded() && getActivity() != null) {
				mProgressBar.setVisibility(View.GONE);
				if (result.equals("true")) {
					loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions);
				} else {
					Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	/**
	 * Resets the row to no-download, then explains that storage is too low.
	 */
	@Override
	public void showLowMemoryAlert(String itemId) {
		mAdapter.refreshUi(itemId, "NONE", 0);
		Utility.alertdialog(mContext, getString(R.string.low_memory_title), getString(R.string.low_memory_alert));
	}

	@Override
	public void resetUI(String itemId) {
		mAdapter.refreshUi(itemId, "NONE", 0);
	}

	/**
	 * When the learner ticks the option, the quality becomes the default that
	 * showDownloadQualityBottomSheet preselects next time. Storage trouble when the download
	 * starts shows a toast.
	 */
	@Override
	public void startDownload(String itemId, String itemTitle, String url, String quality, boolean isSelected) {

		if (isSelected) {
			mPrefs.setDefaultDownloadQuality(quality);
		}
		try {
			mAdapter.initDownloader(itemId, itemTitle, url, "", quality);
		} catch (IllegalStateException e) {
			Toast.makeText(mContext, mContext.getString(R.string.storage_error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the instruction screen in attempt mode; a host activity that is finishing gets an
	 * error toast instead.
	 */
	private void loadTest(String title, String itemId, String index, boolean isCompleted, String instructions) {
		if (!((Activity) mContext).isFinishing()) {
			Intent intent = new Intent(mContext, AssessmentInstructionActivity.class);
			intent.putExtra("TITLE", title);
			intent.putExtra("ITEM_ID", itemId);
			intent.putExtra("COURSE_ID", mCourseID);
			intent.putExtra("COURSE_TYPE", mCourseType);
			intent.putExtra("IS_DOWNLOADED", isDownloaded);
			intent.putExtra("SOLUTION_MODE", false);
			intent.putExtra("IS_CONTROLLED_FLOW",isControlledFlow);
			intent.putExtra("INDEX", index);
			intent.putExtra("ASSESSMENT_INSTRUCTION",instructions);
			startActivity(intent);

		} else {
			Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Resolves a PDF to a local file path and password, or to a URL that must first be downloaded.
	 * The token returned by doInBackground drives onPostExecute: "download", "true",
	 * "not_availabe", "no_internet", "re-download", or anything else as an error.
	 */
	private void openPdf(CourseTocItem item, String itemIndex) {
		AsyncTask<Void, String, String> loadDataTask = new AsyncTask<Void, String, String>() {

			String url = null;
			String startDate;
			String endDate;
			// Local copies are named <itemId>.pdf, or <itemId>_open_book.pdf when the book
			// download is allowed.
			String postFix = ".pdf";


			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressBarContainer.setVisibility(View.VISIBLE);
			}


			@Override
			protected String doInBackground(Void... voids) {

				if (!isDownloaded && !item.getDonloadStatus().equalsIgnoreCase("DOWNLOADED")) {

					if (Utility.isInternetConnected(mContext)) {
						ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
						HashMap<String, String> params = new HashMap<String, String>();

						try {

							if(isSample) {
								String api = "v1/preview/courses/"+mCourseID+"/pdfs/"
										+ item.getId() + "/get";
								response = ApiClient.doGetRequest(api, params,false);
							}else {
								response = ApiClient.doGetRequest("v1/courses/"+mCourseID+"/pdfs/"
										+ item.getId() + "/get", params,true);
							}


						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// A request exception leaves the placeholder response, which fails the 200
						// check below and yields "false".
						if (response.getResponse().equals("Auth token do not match")) {
							return "Auth token do not match";
						}

						if (response.getStatusCode() == 200) {
							try {
								JSONObject jsonObject = new JSONObject(response.getResponse());
								// The PDF endpoint keeps availability, url and flags at the top
								// level, unlike the video resource object.
								if (jsonObject.has("availability")) {
									if (jsonObject.getString("availability").equalsIgnoreCase("timebased")) {
										if (!jsonObject.optBoolean("isAvailable",true)) {
											startDate = Utility.getDate(jsonObject.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
											endDate = Utility.getDate(jsonObject.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");
											return "not_availabe";
										}
									}
								}
								url = jsonObject.getString("url");

								// In sample mode allowDownload is not updated from the response.
								if(!isSample && jsonObject.has("allowDownload")) {
									allowDownload = jsonObject.getBoolean("allowDownload");
								}

								if(jsonObject.has("allowWatermark")) {
									allowWaterMark = jsonObject.getBoolean("allowWatermark");
								}

								// The password comes encoded in "p" and is decoded by the decrypt
								// manager.
								if(jsonObject.has("p")) {
									if(mDecryptManager == null) {
										initDecryptManager();
									}
									pass = mDecryptManager.getVimeoTocken(jsonObject.getString("p"));
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

							// With a known base path, <base>/<user>/<id>.pdf is tried first. If it
							// is missing and downloading is not allowed, the URL from the response
							// is downloaded. If it is allowed, the open-book copy is tried, and
							// when that is missing too its URL is fetched from the download
							// endpoint.
							if (!mPrefs.getDownloadedBooksBasePath(mCourseType).isEmpty()) {
								File file = new File(mPrefs.getDownloadedBooksBasePath(mCourseType) + "/"+mApp.getUserId_2()+"/" + item.getId() + postFix);
								if (!file.exists()) {
									if (!allowDownload) {
										return "download";
									}
									postFix = "_open_book.pdf";
									file = new File(mPrefs.getDownloadedBooksBasePath(mCourseType)+ "/"+mApp.getUserId_2()+"/" + item.getId() + postFix);
									if (!file.exists()) {
										url = getBookUrl();
										return "download";
									} else {
										filePath = file.getAbsolutePath();
									}

								} else {
									filePath = file.getAbsolutePath();
								}
							} else {
								if (allowDownload) {
									url = getBookUrl();
									if(url.isEmpty()) {
										return "false";
									}
								}
								return "download";

							}
						} else {
							return "false";
						}
					} else {
						return "no_internet";
					}
				} else {

					// set once the server answered, so the offline time window is not checked
					boolean availabilityCheckedOnline = false;

					if(Utility.isInternetConnected(mContext)) {
						ServiceResponse response = null;

						try {
							HashMap<String, String> params = new HashMap<>();

							String api = "v1/courses/"+mCourseID+"/pdfs/"
									+ item.getId() + "/get";
							response = ApiClient.doGetRequest(api, params,true);
							if(response.getStatusCode() == 200) {
								availabilityCheckedOnline = true;
								JSONObject jsonObject = new JSONObject(response.getResponse());
								if(jsonObject.has("availability")) {
									if(jsonObject.getString("availability").equalsIgnoreCase("timebased")) {
										if (!jsonObject.optBoolean("isAvailable",true)) {
											startDate = Utility.getDate(jsonObject.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
											endDate = Utility.getDate(jsonObject.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");
											return "not_availabe";
										}
									}
								}
							}
						}catch (Exception e) {

						}
					}


					if (mDecryptManager == null) {
						initDecryptManager();
					}

					try {
						// Offline, the cached metadata must place the current time strictly
						// between startTime and endTime. With start 1000, end 2000 and now 2500,
						// the PDF is reported unavailable.
						JSONObject jsonObject = new JSONObject(mDecryptManager.getJsonById(item.getId()));
						if(!availabilityCheckedOnline) {
							if (jsonObject.has("availability")) {
								if (jsonObject.getString("availability").equalsIgnoreCase("timebased")) {
									long currentTime = System.currentTimeMillis();
									if (!(currentTime > jsonObject.getLong("startTime") && currentTime < jsonObject.getLong("endTime"))) {
										//check current time is between startTime and endTime
										startDate = Utility.getDate(jsonObject.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
										endDate = Utility.getDate(jsonObject.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");
										return "not_availabe";
									}
								}
							}
						}

						// The password is taken from the top-level "p" or else from the resource
						// object's password field.
						if (jsonObject.has("p")) {
							pass = jsonObject.getString("p");
						} else {
							JSONObject resourceObj = jsonObject.getJSONObject("galridex:resource");
							pass = resourceObj.getString("galridex:password");
						}

						if (jsonObject.has("allowDownload")) {
							allowDownload = jsonObject.getBoolean("allowDownload");
						}

						if (jsonObject.has("allowWatermark")) {
							allowWaterMark = jsonObject.getBoolean("allowWatermark");
						}
						filePath = mDecryptManager.getPdfFilePathById(item.getId());
						File file = new File(filePath);

						if (filePath.startsWith("content") || file.exists()) {
							return "true";
						} else {
							return "re-download";
						}

					} catch (Exception e) {
						e.printStackTrace();
						return "false";
					}
				}
				// Reached from the online branch once a local copy has set filePath.
				return "true";
			}

			// Asks the download endpoint for the book URL and returns "" on any failure.
			private String getBookUrl() {
				ServiceResponse downloadResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
				HashMap<String, String> params = new HashMap<String, String>();

				try {
					downloadResponse = ApiClient.doGetRequest("courses/"+mCourseID+"/pdfs/"
							+ item.getId() + "/download", params);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (downloadResponse.getStatusCode() == 200) {
					try {
						JSONObject Json = new JSONObject(downloadResponse.getResponse());
						return Json.getString("url");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					return "";
				}
				return "";
			}


			@Override
			protected void onPostExecute(String json) {
				if (!(isAdded() && getActivity() != null)) {
					return;
				}

				// The item and index are kept for the completion receiver. From Android Q the
				// app's external files directory needs no storage permission; earlier versions ask
				// for it and hide the progress card.
				if (json.equals("download")) {
					currentItem = item;
					currentIndex = itemIndex;
					final String[] PERMISSIONS = {
							"android.permission.WRITE_EXTERNAL_STORAGE"
					};

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || Utility.hasPermissions(mContext, PERMISSIONS)) {
						try {
							downloadFile(url, item.getTitle(), item.getId(), postFix);
						} catch (IllegalStateException e) {
							e.printStackTrace();
							//may be device does not have any external storage
							Toast.makeText(mContext, mContext.getString(R.string.storage_error), Toast.LENGTH_LONG).show();
						}
					} else {
						mProgressBarContainer.setVisibility(View.GONE);
						requestPermission();
					}
				} else if (json.equals("true")) {
					mProgressBarContainer.setVisibility(View.GONE);
					startCoursePdfPlayerActivity(item, itemIndex);
				} else if (json.equals("not_availabe")) {
					mProgressBarContainer.setVisibility(View.GONE);
					String msg = getString(R.string.item_availability_alert, startDate, endDate);
					new android.app.AlertDialog.Builder(mContext).
							setMessage(msg)
							.setCancelable(true)
							.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							}).show();
				} else if (json.equals("offline")) {
					mProgressBarContainer.setVisibility(View.GONE);
				} else if (json.equals("no_internet")) {
					mProgressBarContainer.setVisibility(View.GONE);
					Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
				} else if (json.equals("re-download")) {
					mProgressBarContainer.setVisibility(View.GONE);
					Toast.makeText(mContext, "Downloaded file is missing. We are downloading it again.", Toast.LENGTH_SHORT).show();
					item.setDonloadStatus("NONE");
					mAdapter.handleDownloadItemClick(item);
				} else {
					mProgressBarContainer.setVisibility(View.GONE);
					Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
				}

			}
		};
		loadDataTask.execute();
	}

	/**
	 * Queues the PDF into the app's external files directory under
	 * .Download/<userId>/<itemId><postFix>, allowing Wi-Fi or mobile data with a visible
	 * notification. The returned id is what the completion receiver matches; an empty URL queues
	 * nothing.
	 */
	private void downloadFile(String url, String title, String itemId, String postFix) throws IllegalStateException {

		if (url.isEmpty()) {
			return;
		}

		Uri downloadUri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(downloadUri);

		request.setDescription("")
				.setTitle(title);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
				| DownloadManager.Request.NETWORK_MOBILE);

		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

		request.setMimeType("application/pdf");

		request.setDestinationInExternalFilesDir(mContext, ".Download/"+mApp.getUserId_2(), itemId + postFix);
		mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		downloadReferenceId = mDownloadManager.enqueue(request);

	}

	/**
	 * Listens for every system download-complete broadcast and acts only on the one whose id
	 * matches downloadReferenceId. The PDF then opens, or a failure toast appears.
	 */
	public void registerReceiver() {
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		mDownloadCompleteReciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

				if(downloadReferenceId == -1) {
					return;
				}

				if (downloadReferenceId == referenceId) {

					DownloadManager.Query q = new DownloadManager.Query();
					q.setFilterById(referenceId);
					Cursor c = mDownloadManager.query(q);
					// A query that matches nothing gives an empty cursor, and the stale request is
					// removed from DownloadManager.
					c.moveToFirst();

					if(c.getCount() == 0) {
						c.close();
						mDownloadManager.remove(downloadReferenceId);
						return;
					}

					int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

					String fileUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					String filePath = null;
					if (fileUri != null) {
						// The path comes from the local URI; before Android N it may come from the
						// local filename column instead.
						filePath = Uri.parse(fileUri).getPath();
					} else {
						//Fallback for versions below Android N
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
							filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
					}

					// The local name `filePath` shadows the field, so the result is written to the
					// field explicitly for startCoursePdfPlayerActivity.
					CourseTocFragment.this.filePath = filePath;

					if (filePath == null) {
						c.close();
						return;
					}

					switch (status) {
						case DownloadManager.STATUS_SUCCESSFUL:
							// The first successful download sets the base path by stripping the
							// file name, plus the user folder when logged in.
							// ".../.Download/7/abc.pdf" becomes ".../.Download". openPdf can then
							// find later files at <base>/<user>/<id>.pdf.
							String path = mPrefs.getDownloadedBooksBasePath(mCourseType);
							if (path.isEmpty()) {
								path = filePath.substring(0, filePath.lastIndexOf('/'));
								if(mPrefs.isLoggedIn()) {
									path = path.substring(0, path.lastIndexOf('/'));
								}
								mPrefs.setDownloadedBooksBasePath(path,mCourseType);
							}
							mProgressBarContainer.setVisibility(View.GONE);
							startCoursePdfPlayerActivity(currentItem, currentIndex);
							break;
						case DownloadManager.STATUS_FAILED:
							mProgressBarContainer.setVisibility(View.GONE);
							Toast.makeText(mContext, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
							break;
					}
					c.close();
				}
			}
		};
		mContext.registerReceiver(mDownloadCompleteReciever, filter);
	}

	/**
	 * Registration may have been skipped when the contents failed to load, so the
	 * IllegalArgumentException is swallowed.
	 */
	public void unRegisterRecivers() {
		try {
			mContext.unregisterReceiver(mDownloadCompleteReciever);
		}catch (Exception e){

		}
	}

	/**
	 * Reads the shared fields that openPdf and the receiver filled in: password, path, and the
	 * download and watermark flags.
	 */
	private void startCoursePdfPlayerActivity(CourseTocItem item, String index) {

		Intent intent = new Intent(mContext, CoursePdfPlayerActivity.class);
		intent.putExtra("TITLE", item.getTitle());
		intent.putExtra("ITEM_ID", item.getId());
		intent.putExtra("IS_DOWNLOADED", isDownloaded);
		intent.putExtra("ALLOW_DOWNLOAD", allowDownload);
		intent.putExtra("ALLOW_WATER_MARK",allowWaterMark);
		intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
		intent.putExtra("PASS", pass);
		intent.putExtra("PATH", filePath);
		intent.putExtra("COURSE_ID", mCourseID);
		intent.putExtra("COURSE_TYPE",mCourseType);
		intent.putExtra("INDEX", index);
		intent.putExtra("IS_SAMPLE", isSample);
		intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
		intent.putExtra("IS_COMPLETED",item.isCompleted());
		startActivity(intent);
	}

	/**
	 * Cancels any earlier status check before starting a new one.
	 */
	private void getCertificateStatus(){

		if(mGetCertificateStatusTask!=null){
			mGetCertificateStatusTask.cancel(true);
		}
		mGetCertificateStatusTask= new GetCertificateStatusTask();
		mGetCertificateStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * The check succeeds only on a 200 status whose "response" field is the string "true".
	 * certificateDetails then decides between opening the certificate and showing the server's
	 * message.
	 */
	private class GetCertificateStatusTask extends AsyncTask<Void , Void, String> {
		boolean flag=false;
		String msg;
		@Override
		protected String doInBackground(Void... voids) {

			ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			HashMap<String, String> params = new HashMap<String, String>();

			try {
				response = ApiClient.doGetRequest("v1/courses/" + mCourseID + "/certificate/details", params,true);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if(response.getStatusCode()==200){
				try {
					JSONObject object=new JSONObject(response.getResponse());
					if(object.getString("response").equals("true")){
						msg = object.optString("message","");
						flag = object.optBoolean("certificateDetails",false);
						return "true";
					}

				} catch (JSONException e) {
				}

			}


			return "false";
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// When the certificate is ready, its URL is opened in a browser with the session
			// credentials as query parameters.
			if(s.equals("true")){
				if(flag){
					Toast.makeText(mContext, "Downloading certificate", Toast.LENGTH_SHORT).show();

					ApplicationLevel app = ApplicationLevel.getInstance();
					String baseUrl = "https://learn.lms.example/readerapi/";
					String url = baseUrl+"courses/"+mCourseID+"/certificate?mobile=mobile"
							+"&authToken=" + app.getSessionId() + "&userId=" + app.getUserId_2() + "&orgId=" + app.getOrgId();
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(url));
					startActivity(browserIntent);
				}else {
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(mContext, mContext.getString(R.string.error_message2), Toast.LENGTH_SHORT).show();
			}

		}
	}
}
