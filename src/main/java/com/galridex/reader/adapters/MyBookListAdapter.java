/*
 * Lists the user's library books in a RecyclerView and handles each row's read, download and
 * remove actions. Binding a row picks a reader for the read button from the book type and the
 * downloaded-book list, and the download button's text ("Download", "Downloading" or "Remove")
 * sets both its label and which branch a click takes. A download is queued with DownloadManager
 * and saved as JSON in the session prefs. The receivers added by registerReceiver, or a later
 * refreshList, pick it up, and a background task then unzips the archive, reports the download to
 * the server and adds the book's JSON to the local library table. Removal runs the same steps in
 * reverse. Download state is shared through LibraryFragment's static flags and this adapter's
 * pending fields, and each registerReceiver call needs a matching unRegisterRecivers.
 */
package com.galridex.reader.adapters;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.LibraryFragment;
import com.galridex.reader.fragments.MyBooksFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "MyBookListAdapter";
    /**
     * The constructor stores the caller's list reference as is, so changes made here are seen by
     * the caller and the other way round; updateEntries may later swap it for another list.
     */
    private ArrayList<BookEntity> libraryBookList;
    private GlideRequests mGlideRequests;
    private MyBooksFragment mFragment;
    private SessionUtility prefs;
    private ApplicationLevel mApp;
    private final OnItemClickListener mListener;
    /**
     * Read from the organisation settings; when false, a fixed-layout book that is neither
     * downloaded nor downloadable here shows the one-device alert instead of opening online.
     */
    private boolean mReadOnlineOnApp = true;
    private String mSupportEmail = "";
    private Context context;
    private DownloadManager mDownloadManager;
    /**
     * Both receivers are created and registered in registerReceiver and released in
     * unRegisterRecivers.
     */
    private BroadcastReceiver mDownloadCompleteReciever;
    private BroadcastReceiver mNotificationClickedReciever;
    /**
     * Shared by both background tasks. It is created lazily in onPreExecute and set back to null
     * when dismissed, so the next task builds a fresh dialog with its own message.
     */
    ProgressDialog progressDialog;
    /**
     * Id of the book whose download this adapter instance queued; the completion receiver passes
     * it to the success and failure handlers.
     */
    private String downloadingBookIdExist;
    /**
     * pendingBookId and pendingDownloadId hold the download as read back from the prefs JSON,
     * which may have been queued by an earlier adapter instance; "" and -1 mean none is known.
     */
    String pendingBookId = "";
    long pendingDownloadId = -1;
    /**
     * JSON of the book being downloaded. It is written into the local library table once the
     * server confirms the download and is cleared after a successful write.
     */
    private String mDownloadingBookJson = "";
    /**
     * Holds the id whose success processing has started, so a second onDownloadSuccess call for
     * the same id is skipped.
     */
    private String updateInProgressBookId = "";
    private String mDownloadFileUrl = "";
    /**
     * -1 until this instance queues a download. The receivers use it to tell this instance's own
     * download apart from ones they only know from prefs.
     */
    private long downloadReferenceId = -1;
    /**
     * Static, so it is shared by every adapter instance. It is set when a next page is requested,
     * and updateEntries reads it to choose between refreshList and a plain notify.
     */
    public static boolean isLoading = false;

    /**
     * Called with the row's book when the whole row is tapped; the read and download buttons have
     * their own handlers.
     */
    public interface OnItemClickListener {
        void onItemClick(BookEntity book);
    }

    /**
     * Reads the organisation settings once, so later changes to them are not seen by this
     * instance.
     */
    public MyBookListAdapter(Context context, ArrayList<BookEntity> books,
                             MyBooksFragment fragment, OnItemClickListener listener) {
        this.libraryBookList = books;
        this.context = context;
        mFragment = fragment;
        mListener = listener;
        prefs = SessionUtility.getInstance(context);
        mReadOnlineOnApp = prefs.getBooleanFromOrgByTag("readOnlineOnApp");
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        // An empty support address from the settings falls back to a fixed address, so alert texts
        // never end with a blank contact.
        if(mSupportEmail.length() == 0)
        {
            mSupportEmail = "support@publisher.example";
        }
        mGlideRequests = GlideApp.with(context);
        mApp = ApplicationLevel.getInstance();
        // The DownloadManager is used to queue downloads, query their status and file path, and
        // remove entries.
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.library_book_list_row_view, parent, false);
        return new BookViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return libraryBookList.size();
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates BookViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BookViewHolder bookViewHolder = (BookViewHolder) holder;
        bookViewHolder.bind(libraryBookList.get(position), position, mListener);
    }

    /**
     * Holds one row's views, found once per inflated row and reused as the RecyclerView recycles
     * rows.
     */
    private class BookViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView thumbnail;
        TextView author;
        Button readBookButton;
        Button downloadButton;


        BookViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.library_book_title);
            thumbnail = (ImageView) itemView.findViewById(R.id.library_book_thumbnail);
            author = (TextView) itemView.findViewById(R.id.library_book_author);
            readBookButton = (Button) itemView.findViewById(R.id.library_button_read);
            downloadButton = (Button) itemView.findViewById(R.id.library_button_download);

        }

        /**
         * Paging only happens on the "All eBooks" tab. When the last row is bound and no load is
         * running, loadMoreData decides whether another page may exist.
         */
        public void bind(BookEntity book, final int position, final OnItemClickListener listener) {
            if(mFragment.mCurrentTab.equalsIgnoreCase("All eBooks")) {
                if (closeToEnd(position)) {
                    if (!isLoading) {
                        loadMoreData();
                    }
                }
            }
             title.setText(book.getTitle());
            // The placeholder is set before the Glide load, so a recycled row doesn't keep showing
            // the previous book's cover while the new one loads. The same drawable is used when
            // loading fails.
            thumbnail.setImageResource(R.drawable.book_background);
            // An author of "{}" is treated as missing, the same as null or empty.
            if (book.getAuthor() != null && !book.getAuthor().equals("{}") && book.getAuthor().length() > 0) {
                author.setText(book.getAuthor());
            } else {
                author.setText("");
            }

            // Both buttons carry the row position in their tag. The read handler reads it back and
            // checks it against the list's current size before using it.
            readBookButton.setTag(position);
            downloadButton.setTag(position);
            // The stored status string becomes the button label, and the download click handler
            // compares this label with "Download" and "Remove" to pick its action.
            downloadButton.setText(book.getDonloadStatus());

            // Downloaded books ("Remove") get a slightly dimmer button; any other status uses
            // nearly full opacity.
            if(book.getDonloadStatus().equals("Remove")){
                downloadButton.setAlpha((float) 0.75);
            }else{
                downloadButton.setAlpha((float) 0.99);
            }

            // Fixed-layout and pdf books can only be read from here once downloaded
            if(book.getBookType().equalsIgnoreCase("fixed")||book.getBookType().equalsIgnoreCase("pdf")) {
                if(book.getDonloadStatus().equals("Remove")){
                    readBookButton.setVisibility(View.VISIBLE);
                }
                else {
                    readBookButton.setVisibility(View.GONE);
                }
            } else {
                readBookButton.setVisibility(View.VISIBLE);
            }


            mGlideRequests.load(book.getThumbnailUrl())
                    .error(R.drawable.book_background)
                    .transition(DrawableTransitionOptions.withCrossFade()).into(thumbnail);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(book);
                }
            });

            readBookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fixed: offline if downloaded; the device-limit alert if it can't be
                    // downloaded here and online reading is off; otherwise online when connected.
                    // Pdf: offline if downloaded, the alert if not downloadable, otherwise nothing
                    // happens. Any other type is a reflow book: offline if downloaded, otherwise
                    // online when connected.
                    int pos = (int) v.getTag();
                    if (pos >= 0 && pos < libraryBookList.size()) {
                        if (libraryBookList.get(pos).getBookType().equalsIgnoreCase("fixed")) {
                            if (isBookdownloaded(libraryBookList.get(pos).getBookIdExist())) {
                                mFragment.openFixedFormatReader(libraryBookList.get(pos),true);
                            } else if (!isBookdownloadable(libraryBookList.get(pos).getBookIdExist()) && !mReadOnlineOnApp) {
                                Utility.alertdialog(context, "", "You can read the book on one device. Please remove the book from another device to read here. If you have any doubt, write to us on: " + mSupportEmail);
                            } else {
                                if (Utility.isInternetConnected(context)) {
                                    mFragment.openFixedFormatReader(libraryBookList.get(pos),false);
                                } else {
                                    Utility.alertdialog(context, "Error", "No internet connection.This book is not yet downloaded. Please connect to internet to read the book.");
                                }
                            }

                        } else  if (libraryBookList.get(pos).getBookType().equalsIgnoreCase("pdf")) {
                            if (isBookdownloaded(libraryBookList.get(pos).getBookIdExist())) {
                                mFragment.openPdfReader(libraryBookList.get(pos));
                            } else if (!isBookdownloadable(libraryBookList.get(pos).getBookIdExist())) {
                                Utility.alertdialog(context, "", "You can read the book on one device. Please remove the book from another device to read here. If you have any doubt, write to us on: " + mSupportEmail);
                            }
                        } else {
                            if (isBookdownloaded(libraryBookList.get(pos).getBookIdExist())) {
                                GalridexLogger.info("Reflowreader", "Read Reflow book offline");
                                mFragment.openBook(libraryBookList.get(pos),true);
                            } else {
                                if (Utility.isInternetConnected(context)) {
                                    GalridexLogger.info("Reflowreader", "Read Reflow book onLine");
                                    mFragment.openBook(libraryBookList.get(pos),false);
                                } else {
                                    Utility.alertdialog(context, "Error", "No internet connection.This book is not yet downloaded. Please connect to internet to read the book.");
                                }
                            }
                        }
                    }
                }
            });
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    // A new download is refused while another runs. The static flag is checked
                    // first, and checkForCurrentDownLoadProgress may also clear a stale pending
                    // download that failed.
                    if(LibraryFragment.mDownloading || checkForCurrentDownLoadProgress()) {
                        Toast.makeText(context, context.getString(R.string.download_in_progress_alert), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // The button label and the entity's status are both set to "Downloading"
                        // before the request is queued, so a rebind of this row keeps showing the
                        // in-progress state.
                        if (downloadButton.getText().equals("Download")) {
                            if (isBookdownloadable(libraryBookList.get(pos).getBookIdExist())) {
                                if (Utility.isInternetConnected(context)) {
                                    downloadButton.setPressed(true);
                                    downloadButton.setText("Downloading");
                                    libraryBookList.get(pos).setDonloadStatus("Downloading");
                                    GalridexLogger.info(TAG, "onDownLoadButtonclicked");
                                    onDownLoadButtonclicked(libraryBookList.get(pos));
                                } else {
                                    Toast.makeText(context, "No internet connection.", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // The limit is read from the organisation settings at click time
                                // and put into the message, so the user sees the number of devices
                                // allowed.
                                String message = " You have exceeded device limit for this book. You can download this book on " + Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerBook")) + " device only. If you have any doubt, write to us on: " + mSupportEmail;
                                Utility.alertdialog(context, "Download failed", message);
                            }
                        }
                        else if (downloadButton.getText().equals("Remove"))
                        {
                            if(Utility.isInternetConnected(context)) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                alertDialog.setTitle("Delete Book")
                                        .setMessage("Do you really want to remove this eBook from this device ?")
                                        .setCancelable(true)
                                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The position comes from the tag read when the
                                                // button was clicked, not when the dialog is
                                                // confirmed.
                                                if (libraryBookList != null && libraryBookList.size() > 0) {
                                                    deleteBookInBackground(libraryBookList.get(pos).getBookIdExist());
                                                }
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                            else
                            {
                                Toast.makeText(context, "No internet connection. You need internet connection to remove book from the device.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                }
            });

        }
    }

    /**
     * True only for the last index. For an empty list size-1 is -1, which no position matches.
     */
    private boolean closeToEnd(int position) {
        if ((libraryBookList.size() - 1) == position) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Pages hold 12 books. A full page means more may exist: if getSkipCount returns 12 and the
     * list holds 24, then 24 >= 24 and the next page is requested. With 20 books the page came
     * back short and nothing is requested.
     */
    private void loadMoreData() {
        int myCount = mFragment.getSkipCount() + 12;
        if (libraryBookList.size() >= myCount) {
            isLoading = true;
            mFragment.loadBookListTask(true);
        }
    }

    /**
     * The list object is emptied rather than replaced, so any caller holding the same reference
     * sees it empty too.
     */
    public void clearData() {
        if (libraryBookList != null) {
            libraryBookList.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * "All eBooks" pages are added to the current list, while other tabs replace the list
     * reference. On "All eBooks", when no page load is running, refreshList also checks the stored
     * pending download before notifying.
     */
    public void updateEntries(ArrayList<BookEntity> books) {
        if (mFragment.mCurrentTab.equalsIgnoreCase("All eBooks")) {
            if (libraryBookList != null) {
                libraryBookList.addAll(books);
            } else {
                libraryBookList = new ArrayList<>();
                libraryBookList.addAll(books);
            }
        } else {
            libraryBookList = books;
        }
        if (mFragment.mCurrentTab.equalsIgnoreCase("All eBooks") && !isLoading) {
            refreshList();
        } else {
            notifyDataSetChanged();
        }
    }
    /**
     * Only the "All eBooks" tab pages; calls on other tabs change nothing.
     */
    public void appendEntries(ArrayList<BookEntity> books) {
        if (mFragment.mCurrentTab.equalsIgnoreCase("All eBooks")) {
            libraryBookList.addAll(books);
            notifyDataSetChanged();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Registered on the context given to the constructor, so they live as long as that
     * registration and must be released with unRegisterRecivers.
     */
    public void registerReceiver()
    {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        mNotificationClickedReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                // The clicked ids are read but not used. Only an instance that queued nothing
                // itself rebuilds its download state from prefs here.
                if(downloadReferenceId == -1)
                {
                    refreshListOnDownloadBroadcast();
                }

            }
        };
        context.registerReceiver(mNotificationClickedReciever,filter);
        IntentFilter downloadCompleteFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mDownloadCompleteReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // This instance didn't queue the download, so the Downloaded tab is flagged for
                // refresh and state is rebuilt from prefs. If the broadcast is for this instance's
                // own download, its DownloadManager row decides the outcome.
                if (downloadReferenceId == -1) {
                    GalridexLogger.info(TAG,"within mDownloadCompleteReciever -1" + mFragment.mCurrentTab);
                    LibraryFragment.sRefreshDownloadFragment = true;
                    refreshListOnDownloadBroadcast();
                } else if (downloadReferenceId == reference) {
                    GalridexLogger.info(TAG,"within mDownloadCompleteReciever" + mFragment.mCurrentTab);
                    LibraryFragment.mDownloading = false;
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(reference);
                    Cursor c = mDownloadManager.query(query);
                    c.moveToFirst();
                    // No row for the id means DownloadManager no longer has this download, so the
                    // row goes back to "Download" and the saved pending record is dropped.
                    if (c.getCount() == 0) {
                        mDownloadManager.remove(downloadReferenceId);
                        updateBookDownloadStatusInListItem(downloadingBookIdExist, "Download");
                        prefs.savePendingDownloadId("");
                        notifyDataSetChanged();
                    } else {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // get the download filename
                        String filename = null;
                        // The local URI is preferred. COLUMN_LOCAL_FILENAME is only read below API
                        // 24, because from that level on it is deprecated and reading it can
                        // throw.
                        String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if(filePath != null) {
                            filename = Uri.parse(filePath).getPath();
                        }
                        else
                        {
                            if (Build.VERSION.SDK_INT < 24) {
                                filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            }
                        }

                        // Without a file path the archive cannot be processed, so the download is
                        // treated as failed.
                        if (filename == null) {
                            onDownloadFailed(downloadingBookIdExist);
                            prefs.savePendingDownloadId("");
                            c.close();
                            return;
                        }
                        // The broadcast is only sent for finished downloads, so only success and
                        // failure are handled. Any other status leaves the row and the saved
                        // record as they are.
                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                GalridexLogger.info(TAG,"within mDownloadCompleteReciever active tab >> STATUS_SUCCESSFUL" + mFragment.mCurrentTab);
                                onDownloadSuccess(downloadingBookIdExist, filename);
                                prefs.savePendingDownloadId("");
                                break;
                            case DownloadManager.STATUS_FAILED:
                                GalridexLogger.info(TAG,"within mDownloadCompleteReciever active tab >> STATUS_FAILED" + mFragment.mCurrentTab);
                                onDownloadFailed(downloadingBookIdExist);
                                prefs.savePendingDownloadId("");
                        }
                    }
                    c.close();
                }
            }
        };
        context.registerReceiver(mDownloadCompleteReciever,downloadCompleteFilter);
    }
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered; the
     * catch absorbs it, so this can be called even without a prior registerReceiver.
     */
    public void unRegisterRecivers()
    {
        try {
            context.unregisterReceiver(mDownloadCompleteReciever);
            context.unregisterReceiver(mNotificationClickedReciever);
        }catch (Exception e){

        }
    }

    /**
     * Reads the JSON written by savePendingDownloadId. download_id is stored as a string, hence
     * the Long.parseLong. With nothing saved, the static downloading flag is cleared and the
     * fields keep their values. On a parse error, any fields set before the error keep their new
     * values.
     */
    private void initDownloadVariables()
    {
        String jsonStr = prefs.getPendingDownloadId();
        if(jsonStr.length() > 0)
        {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonStr);
                pendingDownloadId = Long.parseLong(jsonObject.getString("download_id"));
                pendingBookId = jsonObject.getString("book_id_exist");
                mDownloadingBookJson = jsonObject.getString("book_json");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else  {
            LibraryFragment.mDownloading = false;
        }
    }

    /**
     * downloadReferenceId is left as it is, so the receivers still treat this instance as the one
     * that queued the last download.
     */
    private void resetDownLoadVariables()
    {
        pendingBookId = "";
        pendingDownloadId = -1;
        downloadingBookIdExist = "";
        mDownloadingBookJson = "";
    }

    /**
     * Checks the download saved in prefs against DownloadManager. On success it returns without
     * notifying, because the background task started by onDownloadSuccess notifies when it
     * finishes. getStatus gives -1 when no id is saved and 0 when DownloadManager has no row; both
     * only notify.
     */
    public void refreshList() {
        GalridexLogger.info(TAG,"within refreshList " + mFragment.mCurrentTab);
        initDownloadVariables();
        int status = getStatus(pendingDownloadId);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            GalridexLogger.info(TAG,"within refreshList STATUS_SUCCESSFUL" + mFragment.mCurrentTab);
            LibraryFragment.mDownloading = false;
            String filePath = getSavedFilePath(pendingDownloadId);
            onDownloadSuccess(pendingBookId,filePath);
            prefs.savePendingDownloadId("");
            return;
        }
        else if(status == DownloadManager.STATUS_FAILED)
        {
            GalridexLogger.info(TAG,"within refreshList STATUS_FAILED" + mFragment.mCurrentTab);
            LibraryFragment.mDownloading = false;
            onDownloadFailed(pendingBookId);
            resetDownLoadVariables();
            prefs.savePendingDownloadId("");
        }
        else if(status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING)
        {
            GalridexLogger.info(TAG,"within refreshList STATUS_RUNNING || STATUS_PENDING");
            LibraryFragment.mDownloading = true;
            updateBookDownloadStatusInListItem(pendingBookId,"Downloading");
        }
        notifyDataSetChanged();
    }


    /**
     * Unlike refreshList, a successful download here only marks the row "Remove" and clears the
     * fields; it doesn't unzip, report to the server or write the library JSON. A failure only
     * resets the row and the saved record, without deleting files.
     */
    private void refreshListOnDownloadBroadcast() {
        GalridexLogger.info(TAG,"within refreshListOnDownloadBroadcast");
        initDownloadVariables();
        int status = getStatus(pendingDownloadId);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            GalridexLogger.info(TAG,"within refreshListOnDownloadBroadcast STATUS_SUCCESSFUL" + " & starting onDownloadcompleted(),"
                    + " pendingBookId" + pendingBookId);
            onDownloadcompleted(pendingBookId);
            return;
        }
        else if(status == DownloadManager.STATUS_FAILED)
        {
            GalridexLogger.info(TAG,"within refreshListOnDownloadBroadcast STATUS_FAILED " + mFragment.mCurrentTab);
            updateBookDownloadStatusInListItem(pendingBookId, "Download");
            prefs.savePendingDownloadId("");
        }
        else if(status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING)
        {
            GalridexLogger.info(TAG,"within refreshListOnDownloadBroadcast STATUS_RUNNING || STATUS_PENDING " + mFragment.mCurrentTab);
            LibraryFragment.mDownloading = true;
            updateBookDownloadStatusInListItem(pendingBookId,"Downloading");
        }
        notifyDataSetChanged();
    }

    /**
     * Sets the status of every book in the list from the offline id list. It does not notify, so
     * the caller must refresh the view.
     */
    public void updateListForDownLoadStatus(List<String> mOfflineBooks)
    {
        for (BookEntity book: libraryBookList) {
            if (mOfflineBooks.contains(book.getBookIdExist())) {
                book.setDonloadStatus("Remove");
            } else {
                book.setDonloadStatus("Download");
            }

        }
    }




    /**
     * The static flag wins when set. Otherwise the pending download is loaded from prefs if
     * unknown, and if it failed, or is pending or running with one of the reasons matched by
     * getErrorMessage, its files and record are cleared. The method can clear the flag but never
     * sets it.
     */
    private boolean checkForCurrentDownLoadProgress()
    {
        if(LibraryFragment.mDownloading)
        {
            return LibraryFragment.mDownloading;
        }
        // Prefs are read only when either pending field is empty, so a known pending download
        // isn't reloaded on every click.
        if(pendingDownloadId == -1 || pendingBookId.equals(""))
          initDownloadVariables();
        if(pendingDownloadId > 0 && pendingBookId.length() > 0)
        {
           int status = getStatus(pendingDownloadId);
           if(status == DownloadManager.STATUS_FAILED)
           {
               LibraryFragment.mDownloading = false;
               deleteBookOnFileSystem(pendingBookId);
              prefs.savePendingDownloadId("");
              pendingDownloadId = -1;
              pendingBookId = "";
           }
           else if(status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING)
           {
               String errorMessage = getErrorMessage(pendingDownloadId);
               if (errorMessage.equals("error")) {
                   LibraryFragment.mDownloading = false;
                   deleteBookOnFileSystem(pendingBookId);
                   prefs.savePendingDownloadId("");
                   pendingDownloadId = -1;
                   pendingBookId = "";
               }
           }
        }
        return LibraryFragment.mDownloading;
    }
    /**
     * Returns "error" for the four listed COLUMN_REASON values and "" for any other reason, or
     * when DownloadManager has no row for the id.
     */
    private String getErrorMessage(long downloadId)
    {
        String errorMessage = "";
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);
        Cursor c = mDownloadManager.query(query);
        if(c != null && c.moveToFirst())
        {
            int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
            switch (reason)
            {
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    GalridexLogger.error("DOWNLOAD_ERROR","ERROR_INSUFFICIENT_SPACE");
                    return "error";

                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    GalridexLogger.error("DOWNLOAD_ERROR","ERROR_DEVICE_NOT_FOUND");
                    return "error";

                case DownloadManager.ERROR_CANNOT_RESUME:
                    GalridexLogger.error("DOWNLOAD_ERROR","ERROR_CANNOT_RESUME");
                    return "error";

                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    GalridexLogger.error("DOWNLOAD_ERROR","ERROR_FILE_ALREADY_EXISTS");
                    return "error";
            }
        }
        return errorMessage;
    }


    /**
     * The book may be downloaded while its recorded download count is below the organisation's
     * per-book limit. At or over the limit it is still allowed if prefs list this device for the
     * book. For example, with a limit of 2, a count of 1 allows it, and a count of 2 allows it
     * only for a listed device.
     */
    private boolean isBookdownloadable(String bookId)
    {
        boolean isDownloadable = false;
        final int downloadsPerBook = Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerBook"));
        int downloadCount = prefs.getBookDownloadCountByBookId(bookId);
        if(downloadCount < downloadsPerBook)
        {
            isDownloadable = true;
        }
        else
        {
            if(prefs.isBookDownloadableByDeviceId(bookId,Utility.getDeviceId(context)))
                isDownloadable = true;
        }
        return isDownloadable;
    }

    public boolean isBookdownloaded(String bookId) {
        boolean isDownloaded = false;

        GalridexLogger.info("Reflowreader prefs.getDownloadedBookList()", prefs.getDownloadedBookList());
        // The saved list is split on commas with the spaces around them removed, so "a1, b2"
        // becomes ["a1", "b2"], and ids must match exactly.
        String[]    downloadedBookList = prefs.getDownloadedBookList().split("\\s*,\\s*");
        if(Arrays.asList(downloadedBookList).contains(bookId))
        {
            isDownloaded = true;
        }
        return isDownloaded;
    }



    /**
     * The All eBooks tab is flagged for refresh, and the book JSON is kept before queueing so
     * savePendingDownloadId can save it with the download id.
     */
    public void onDownLoadButtonclicked(BookEntity bookEntity)
    {
        LibraryFragment.sRefreshAllBooksFragment = true;
        if (Utility.isInternetConnected(context)) {
            mDownloadingBookJson = bookEntity.getBookJsonObject();
            GalridexLogger.info(TAG, "onDownLoadStart");
            onDownLoadStart(bookEntity);

        } else {
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show();
        }

    }


    public void onDownloadSuccess(String bookIdExist,String filePath)
    {

        // The completion receiver and refreshList can both report success for the same download. A
        // second call for the id only clears the marker and starts no second task.
        if(updateInProgressBookId.equals(bookIdExist)) {
            updateInProgressBookId = "";
        }
        else
        {
            updateInProgressBookId = bookIdExist;
            // The books base path is two levels above the downloaded file
            String fileDir = filePath.substring(0, filePath.lastIndexOf('/'));
            String basePath = fileDir.substring(0, fileDir.lastIndexOf('/'));
            prefs.setDownloadedBooksBasePath(basePath,"");
            GalridexLogger.info(TAG,"within onDownloadSuccess, init updateBookDowloadStatusInBackground" + mFragment.mCurrentTab);
            updateBookDowloadStatusInBackground(bookIdExist,filePath);
        }


    }

    /**
     * Undoes a download in order: the book's library JSON, then its files, then the row label. The
     * view is then refreshed.
     */
    public void onDownloadFailed(String bookId)
    {
        GalridexLogger.info(TAG, "within onDownloadFailed >> removeBookJsonFromDb" + mFragment.mCurrentTab);
        removeBookJsonFromDb(bookId);
        GalridexLogger.info(TAG, "within onDownloadFailed >> deleteBookOnFileSystem" + mFragment.mCurrentTab);
        deleteBookOnFileSystem(bookId);
        GalridexLogger.info(TAG, "within onDownloadFailed >> updateBookDownloadStatusInListItem" + mFragment.mCurrentTab);
        updateBookDownloadStatusInListItem(bookId, "Download");
        notifyDataSetChanged();
    }

    /**
     * Marks the row as downloaded, flags the Downloaded tab for refresh, and clears the in-memory
     * pending fields.
     */
    public void onDownloadcompleted(String bookIdExist)
    {
        GalridexLogger.info(TAG,"Within onDownloadcompleted " + mFragment.mCurrentTab);
        LibraryFragment.sRefreshDownloadFragment = true;
        updateBookDownloadStatusInListItem(bookIdExist,"Remove");
        resetDownLoadVariables();
        notifyDataSetChanged();
    }

    /**
     * Runs after a successful removal. The Downloaded tab drops the row, while Recent and All
     * eBooks reset it to "Download". Each tab flags the other tabs whose contents changed, and an
     * empty Downloaded tab shows the fragment's no-content view.
     */
    private void onCheckIncompleted(String bookId)
    {
        GalridexLogger.info(TAG,"Within onCheckIncompleted " + mFragment.mCurrentTab);
        if(mFragment.mCurrentTab.equals("Downloaded"))
        {
            LibraryFragment.sRefreshAllBooksFragment = true;
            removeBookFromAdapter(bookId);
        }
        else if(mFragment.mCurrentTab.equals("Recent"))
        {
            LibraryFragment.sRefreshDownloadFragment = true;
            LibraryFragment.sRefreshAllBooksFragment = true;
            updateBookDownloadStatusInListItem(bookId,"Download");
        }
        else if(mFragment.mCurrentTab.equals("All eBooks"))
        {
            LibraryFragment.sRefreshDownloadFragment = true;
            updateBookDownloadStatusInListItem(bookId,"Download");
        }
        resetDownLoadVariables();
        notifyDataSetChanged();
        if(mFragment.mCurrentTab.equals("Downloaded") && libraryBookList.size() == 0)
        {
            mFragment.showNoContentView();
        }
    }

    /**
     * Removes only the first book with the id and doesn't notify; onCheckIncompleted notifies
     * right after.
     */
    private void removeBookFromAdapter(String bookId)
    {
        for(int idx = 0; idx < libraryBookList.size(); idx++)
        {
            BookEntity book = libraryBookList.get(idx);
            if(book.getBookIdExist().equals(bookId))
            {
                libraryBookList.remove(idx);
                break;
            }
        }
    }

    /**
     * Only the first matching book is changed, the value is trimmed, and the caller must notify
     * for the view to update.
     */
    private void updateBookDownloadStatusInListItem(String bookId,String value)
    {
        GalridexLogger.info(TAG,"Within updateBookDownloadStatusInListItem" + value);
        for(BookEntity book : libraryBookList)
        {
            if(book.getBookIdExist().equals(bookId))
            {
                book.setDonloadStatus(value.trim());
                break;
            }
        }

    }

    /**
     * Rebuilds the stored "data" array without entries whose galridex:resource id equals the
     * book's, then writes it back for the current user. An empty stored value writes nothing, and
     * a JSON error leaves the table as it was.
     */
    public void removeBookJsonFromDb(String bookIdExist)
    {
        JSONObject finalJsonObject = new JSONObject();
        JSONArray newJsonBookArr = new JSONArray();
        String libraryBooks = GalridexDbUtility.getLibraryBooksDataFromDb(mApp.getUserId_2(),context).trim();
        if(libraryBooks != null)
        {
            if(libraryBooks.length() > 0)
            {
                try {
                    JSONObject jsonObject = new JSONObject(libraryBooks);
                    JSONArray bookArray = jsonObject.getJSONArray("data");
                    for(int idx = 0; idx < bookArray.length(); idx++)
                    {
                        JSONObject bookObject = bookArray.getJSONObject(idx);
                        JSONObject bookRes = bookObject.getJSONObject("galridex:resource");
                        String id = bookRes.getString("id");
                        if(!id.equals(bookIdExist)) {
                            newJsonBookArr.put(bookObject);}
                    }
                    finalJsonObject.put("data",newJsonBookArr);
                    GalridexDbUtility.insertUpdateLibraryBooksTable(mApp.getUserId_2(),context,finalJsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends the book JSON to the stored "data" array, starting a new array when nothing is
     * stored, and returns what the table write returns. It returns -1 if either JSON fails to
     * parse. Duplicates are not checked here; addBookJsonToOfflineBookList checks before calling.
     */
    public long addBookJsonToDb(String bookJsonStr)
    {
        GalridexLogger.info(TAG,"Within addBookJsonToDb ");
        JSONObject finalJsonObject = new JSONObject();
        JSONArray mainDataJsonArr = new JSONArray();
        long returnVal = -1;
        String libraryBooks = GalridexDbUtility.getLibraryBooksDataFromDb(mApp.getUserId_2(),context).trim();
        try {
            if(libraryBooks != null && libraryBooks.length() > 0)
            {
                JSONObject jsonObject = new JSONObject(libraryBooks);
                mainDataJsonArr = jsonObject.getJSONArray("data");
            }
            mainDataJsonArr.put(new JSONObject(bookJsonStr));
            finalJsonObject.put("data",mainDataJsonArr);
            returnVal = GalridexDbUtility.insertUpdateLibraryBooksTable(mApp.getUserId_2(), context, finalJsonObject.toString());
            return returnVal;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnVal;
    }


    private void addBookJsonToOfflineBookList(String bookId)
    {
        GalridexLogger.info(TAG,"Within addBookJsonToOfflineBookList ");
        // A book counts as present when a stored entry's resource id equals its id.
        if(checkOfflineBookById(bookId))
            return;
        // A download queued by an earlier instance may have left the field empty, so the JSON is
        // taken from the matching book in the current list.
        if(mDownloadingBookJson.equals(""))
        {
            for(BookEntity bookModel : libraryBookList)
            {
                if(bookModel.getBookIdExist().equals(bookId))
                {
                    mDownloadingBookJson = bookModel.getBookJsonObject();
                    break;
                }
            }
        }
        if(mDownloadingBookJson.length() > 0)
        {
            // A negative result from the table write counts as failure.
            long result = addBookJsonToDb(mDownloadingBookJson);
            if( result < 0)
            {
                // Retry the database write once before giving up
                result = addBookJsonToDb(mDownloadingBookJson);
                if(result < 0)
                {
                    // This runs inside a background task, so the toast and the delete task, which
                    // shows a progress dialog, start on the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(context,context.getResources().getString(R.string.error_message),Toast.LENGTH_LONG).show();
                        deleteBookInBackground(bookId);
                    });

                }
                else
                    mDownloadingBookJson = "";
            }
            else
                mDownloadingBookJson = "";
        }

    }
    /**
     * Scans every stored entry for a resource id equal to the book id. An empty store or a JSON
     * error gives false.
     */
    private boolean checkOfflineBookById(String bookId)
    {
        boolean isPresent = false;
        String libraryBooks = GalridexDbUtility.getLibraryBooksDataFromDb(mApp.getUserId_2(), context).trim();
        if(libraryBooks.length() > 0)
        {
            try {
                JSONArray bookArray = new JSONObject(libraryBooks).getJSONArray("data");
                for(int idx = 0; idx < bookArray.length(); idx++)
                {
                    if(bookArray.getJSONObject(idx).getJSONObject("galridex:resource").getString("id").equals(bookId))
                        isPresent = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isPresent;
    }
    /**
     * Only the current list is searched, so a book not in it counts as not pdf and its file still
     * goes through processFiles.
     */
    private boolean isPdfBook(String bookIdExist)
    {
        boolean retVal = false;
        for(BookEntity bookModel : libraryBookList)
        {
            if(bookModel.getBookIdExist().equals(bookIdExist) && bookModel.getBookType().equalsIgnoreCase("pdf"))
            {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    /**
     * Runs the success steps: it unzips the archive unless the book is pdf, reports the download
     * to the server, and stores the book JSON. onPostExecute then marks the book downloaded and
     * saves the returned counts, or undoes the download and shows an error.
     */
    private void updateBookDowloadStatusInBackground(final String bookIdExist,final String filePath)
    {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The dialog field is shared with deleteBookInBackground; an existing dialog is
                // reused and only shown if it isn't already visible.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Processing... ");
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    if(!isPdfBook(bookIdExist))
                    {
                        processFiles(filePath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An archive that cannot be opened is a failed download: it is neither
                    // reported to the server nor marked downloaded.
                    return "";
                }
                // The result string decides onPostExecute. A JSON array string means success.
                // "false" means the retry also failed, and "" means no connection after the first
                // failure or an unreadable response. Both count as failure.
                String downloadJsonStr = "";
                ServiceResponse response = new ServiceResponse("",Utility.NULL_STATUS_CODE);
                Map<String,String> params = new HashMap<>();
                params.put("deviceId", Utility.getDeviceId(context));
                params.put("model",mApp.getDeviceName());
                try {
                    response = ApiClient.doPostRequest("/offline/bookId/" + bookIdExist + "/downloaded",params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    GalridexLogger.info(TAG,"updateBookDowloadStatusInBackground response 200" + mFragment.mCurrentTab);
                    JSONObject data = null;
                    try {
                        data = new JSONObject(response.getResponse());
                        downloadJsonStr = data.getJSONArray("downloadedBooks").toString();
                        // Runs on the background thread, which is why addBookJsonToOfflineBookList
                        // posts its error handling to the main looper.
                        addBookJsonToOfflineBookList(bookIdExist);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // One retry is made, and only while a connection is present.
                    if(Utility.isInternetConnected(context)) {
                        GalridexLogger.info(TAG,"Retry updateBookDowloadStatusInBackground" + mFragment.mCurrentTab);
                        try {
                            response = ApiClient.doPostRequest("/offline/bookId/" + bookIdExist + "/downloaded",params);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if(response.getStatusCode() == 200)
                        {
                            GalridexLogger.info(TAG,"Retry updateBookDowloadStatusInBackground response 200");
                            JSONObject data = null;
                            try {
                                data = new JSONObject(response.getResponse());
                                downloadJsonStr = data.getJSONArray("downloadedBooks").toString();
                                addBookJsonToOfflineBookList(bookIdExist);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            downloadJsonStr = "false";
                        }
                    }
                }
                return downloadJsonStr;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Nothing is done once the fragment is detached, which also leaves the dialog and
                // updateInProgressBookId untouched.
                if(mFragment.isAdded()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (!s.equals("false") && s.length() > 0) {
                        GalridexLogger.info(TAG, "updateBookDowloadStatusInBackground onPostExecute success");
                        // The book is added to the downloaded list and the server's
                        // downloadedBooks array is saved as the new per-book counts, the data
                        // isBookdownloadable reads.
                        prefs.updateBookDownLoadList(bookIdExist);
                        prefs.saveBookDownloadCountJson(s);
                        onDownloadcompleted(bookIdExist);
                    } else {
                        GalridexLogger.info(TAG, "updateBookDowloadStatusInBackground onPostExecute Failure");
                        final String errorMessage = context.getResources().getString(R.string.error_message);
                        onDownloadFailed(bookIdExist);
                        Utility.alertdialog(context, "Download Error", errorMessage);
                    }
                    // Cleared once the result is handled, so a later success for the same id is
                    // processed again.
                    updateInProgressBookId = "";
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Tells the server the book was removed from this device, then deletes its library JSON and
     * files. onPostExecute updates the downloaded list and counts and the row for the current tab,
     * or shows an error toast.
     */
    private void deleteBookInBackground(final String bookIdExist)
    {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                GalridexLogger.info("delete book Task", "Task onPreExecute ");
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Removing book from device... ");
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                // Result rules as in the download task: a JSON array string means success, "false"
                // means the server accepted but local data couldn't be removed or the retry
                // failed, and "" means no connection after the first failure.
                String deletedBookRes = "";
                ServiceResponse response = new ServiceResponse("",Utility.NULL_STATUS_CODE);
                Map<String,String> params = new HashMap<>();
                params.put("deviceId", Utility.getDeviceId(context));

                try {
                    GalridexLogger.info("REMOVE_BOOK_CALL","doInBackground remove call 1");
                    response = ApiClient.doPostRequest("/offline/bookId/" + bookIdExist + "/remove",params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    GalridexLogger.info("REMOVE_BOOK_CALL","doInBackground status 200 ");
                    JSONObject data = null;
                    try {
                        data = new JSONObject(response.getResponse());
                        deletedBookRes = data.getJSONArray("downloadedBooks").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Local data is removed only after the server returns 200, so a failed call
                    // leaves the book on the device.
                    if(removeBookData(bookIdExist)) {
                        GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground status 200 removeBookData(bookId) returned true");
                        return deletedBookRes;
                    }
                    else{
                        GalridexLogger.info("REMOVE_BOOK_CALL","doInBackground status 200 removeBookData(bookId) returned false ");
                        return "false";}

                }
                else
                {
                    // One retry is made when connected; without a connection "" is returned at
                    // once.
                    if(Utility.isInternetConnected(context)) {
                        try {
                            response = ApiClient.doPostRequest("/offline/bookId/" + bookIdExist + "/remove",params);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if(response.getStatusCode() == 200)
                        {
                            JSONObject data = null;
                            try {
                                data = new JSONObject(response.getResponse());
                                deletedBookRes = data.getJSONArray("downloadedBooks").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if(removeBookData(bookIdExist))
                               return deletedBookRes;
                        }
                        return "false";
                    }
                    else
                    {
                        return "";
                    }
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Only the success result updates prefs and the row; both failure values show the
                // same error toast.
                if(!s.equals("false") && s.length() > 0) {
                    prefs.removeBookFromDownloadedBookList(bookIdExist);
                    prefs.saveBookDownloadCountJson(s);
                    onCheckIncompleted(bookIdExist);
                    Toast.makeText(context,"Book removed from the device.",Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context,context.getResources().getString(R.string.error_message),Toast.LENGTH_LONG).show();
                }
            }
            // The library JSON is always removed. Files are tried first, and a book stored in the
            // database is then found through its TOC row: the _toc, _css and chapter rows named in
            // chapterIds are deleted. With neither present, false is returned.
            private boolean removeBookData(String bookId)
            {
                removeBookJsonFromDb(bookId);
                if(deleteBookOnFileSystem(bookId))
                {
                    GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground status 200 within removeBookData(bookId) book found and deleted on file system");
                    return true;
                }
                else
                {
                    // Books stored in the database (older download format) are removed row by row
                    String bookTocJsonStr = GalridexDbUtility.loadBookTocFromDb(bookId, context);
                    JSONArray chapterIdsArray = null;
                    if (bookTocJsonStr.length() > 0) {
                        GalridexLogger.info("REMOVE_BOOK_CALL", "doInBackground status 200 within removeBookData(bookId) old download code deleting file from database");
                        JSONObject bookTocJsonObject = null;
                        try {
                            bookTocJsonObject = new JSONObject(bookTocJsonStr);
                            chapterIdsArray = bookTocJsonObject.getJSONArray("chapterIds");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        }

                        GalridexDbUtility.deleteBookDataRow(bookId + "_toc", context);
                        GalridexDbUtility.deleteBookDataRow(bookId + "_css", context);
                        for (int idx = 0; idx < chapterIdsArray.length(); idx++) {
                            String chapterId;
                            try {
                                chapterId = chapterIdsArray.getString(idx);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return false;
                            }
                            GalridexDbUtility.deleteBookDataRow(chapterId, context);

                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Tries the zipped "<base>/<userId>/<bookId>.spk" first and then the unzipped folder with its
     * files.
     */
    private boolean deleteBookOnFileSystem(String bookIdExist)
    {
        // No saved base path means no download ever finished, so nothing can be found and false is
        // returned.
        boolean isDeleted = false;
        String fileBasePath = prefs.getDownloadedBooksBasePath("");
        if(fileBasePath.length() > 0)
        {
            String filePath;
            filePath = fileBasePath + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + bookIdExist + ".spk";
            File bookZipFile = new File(filePath);
            if(bookZipFile.exists())
            {
                // Returns true once a matching file or folder was found, whatever the delete
                // itself returns.
                bookZipFile.delete();
                return true;
            }
            filePath = fileBasePath + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + bookIdExist;
            File bookFolder = new File(filePath);
            if(bookFolder.exists())
            {
                // The unzipped folder is removed with its contents; deleteQuietly doesn't throw on
                // failure.
                FileUtils.deleteQuietly(bookFolder);
                return true;
            }

        }
        return isDeleted;
    }



    /**
     * The download URL carries the device, organisation, user and session values as query
     * parameters.
     */
    private void  onDownLoadStart(BookEntity bookEntity) {
        downloadingBookIdExist = bookEntity.getBookIdExist();
        mDownloadFileUrl = "https://learn.publisher.example/readerapi/v3/offline/book/"+ downloadingBookIdExist +"/download" +
                "?deviceId=" + Utility.getDeviceId(context) + "&orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2()
                + "&authToken=" + mApp.getSessionId();

        Uri uri = Uri.parse(mDownloadFileUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("")
                .setTitle(bookEntity.getTitle());
        // Mobile and Wi-Fi are both allowed; the notification stays visible after completion, and
        // the download is kept out of the system Downloads UI.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(false);
        String filePath = Environment.DIRECTORY_DOWNLOADS+"/"+mApp.getUserId_2().trim();
        String fileName = downloadingBookIdExist + ".spk";
        File file = new File(filePath+"/"+fileName);
        if(file.exists())
        {
            file.delete();
        }

        // The relative path "Download/<userId>" is placed under the app's external files
        // directory, so the archive lands at <externalFilesDir>/Download/<userId>/<bookId>.spk,
        // the layout onDownloadSuccess and deleteBookOnFileSystem expect.
        request.setDestinationInExternalFilesDir(context,filePath,fileName);

        // The returned id is kept so the completion receiver can match its broadcast. The flag is
        // set right away so other rows refuse a second download.
        downloadReferenceId = mDownloadManager.enqueue(request);
        LibraryFragment.mDownloading = true;
        GalridexLogger.info(TAG,"mDownloadManager Starting download Id>>" + downloadReferenceId);
        Toast.makeText(context,"Starting download...", Toast.LENGTH_SHORT).show();
        GalridexLogger.info(TAG, "savePendingDownloadId>>");
        // Saving the id lets another adapter instance, or refreshList after a restart, find and
        // finish this download.
        savePendingDownloadId(downloadingBookIdExist,downloadReferenceId);
    }

    /**
     * Writes a record such as {"book_id_exist":"b7","download_id":"42","book_json":"{...}"}. The
     * id is stored as a string because initDownloadVariables reads it with getString and
     * Long.parseLong.
     */
    private void savePendingDownloadId(String bookIdExist,long downloadId)
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("book_id_exist",bookIdExist);
            jsonObject.put("download_id",downloadId + "");
            if(mDownloadingBookJson.equals(""))
            {
                for(BookEntity bookModel : libraryBookList)
                {
                    if(bookModel.getBookIdExist().equals(bookIdExist))
                    {
                        mDownloadingBookJson = bookModel.getBookJsonObject();
                        break;
                    }
                }
            }
            jsonObject.put("book_json",mDownloadingBookJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonVal = jsonObject.toString();
        prefs.savePendingDownloadId(jsonVal);
    }

    public String getSavedFilePath(long downloadId)
    {
        if(downloadId == -1) {
            return "";
        }
        String filePath  = "";
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);
        Cursor c = null;


        try {
            c = mDownloadManager.query(query);
            if(c != null && c.moveToFirst())
            {
                String localUriStr = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Uri uri =Uri.parse(localUriStr);

                filePath = uri.getPath();

            }


        } finally {
            if (c != null)
                c.close();
        }
        return filePath;
    }




    /**
     * Returns the DownloadManager status. It returns -1 when no id is given and 0 when there is no
     * row; 0 matches no DownloadManager STATUS_ constant, so callers' status branches all skip it.
     * The "status" column name is COLUMN_STATUS.
     */
    public int getStatus(long downloadId)
    {
        if(downloadId == -1) {
            return -1;
        }
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);
        Cursor c = null;
        int status = 0;


        try {
            c = mDownloadManager.query(query);
            if(c != null && c.moveToFirst())
            {
                status = c.getInt(c.getColumnIndex("status"));
            }


        } finally {
            if (c != null)
                c.close();
        }
        return status;
    }








    /**
     * Center-crops to a square of the shorter side and then clips it to a circle. A 300x200 image
     * becomes 200x200, an opaque oval is drawn, and SRC_IN keeps the image only where the oval
     * covered the canvas.
     */
    public Bitmap getCircularBitmap(Bitmap bitmap){
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, size, size);

        final int color = 0xffff0000;
        Bitmap output = Bitmap.createBitmap(thumbnail.getWidth(), thumbnail.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, thumbnail.getWidth(), thumbnail.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(thumbnail, rect, rect, paint);
        return output;
    }
    /**
     * Draws a white oval filling width by height and lays the label out centered. The text is 18
     * pixels, wraps at width - 8, and is drawn shifted 6 across and 40 down.
     */
    public Bitmap drawBitmap(String label, int width, int height) {
        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint();

        final int color = 0xffffffff;
        final Rect rect = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);
        canvas.drawBitmap(icon, 0, 0, null);


        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(18);
        StaticLayout mTextLayout = new StaticLayout(label, textPaint, icon.getWidth() - 8, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        // Translate the text the required offset
        canvas.translate(6, 40);

        //draw the text using the StaticLayout object
        mTextLayout.draw(canvas);
        return icon;
    }
    private void processFiles(String filePath) throws IOException
    {
        // Only .spk archives are unpacked; any other file, such as a pdf, is left as downloaded.
        if(!filePath.endsWith(".spk")){
            return;
        }
        File bookZipFile = new File(filePath);
        // A ZipFile that can't be opened throws IOException to the caller, which treats the
        // download as failed.
        ZipFile bookZippedfile = new ZipFile(bookZipFile);
        // The archive unpacks into a folder with the same name minus the extension, so /x/b7.spk
        // goes to /x/b7, the folder deleteBookOnFileSystem looks for.
        filePath = filePath.replace(".spk","");
        File bookUnzipFolder = new File(filePath);

        Enumeration<? extends ZipEntry> entries = bookZippedfile.entries();

        while (entries.hasMoreElements()) {

            ZipEntry entry = entries.nextElement();
            try {
                // A failing entry is logged and skipped, so one bad entry doesn't stop the others
                // from being extracted.
                DownloadUtils.unzipEntry(bookZippedfile, entry, bookUnzipFolder);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        bookZippedfile.close();
        // The archive is deleted after extraction, so only the unpacked folder remains on the
        // device.
        bookZipFile.delete();

    }

}
