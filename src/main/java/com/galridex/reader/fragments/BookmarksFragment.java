/*
 * Shows the bookmarks saved for one book in a vertical list and returns the one the user picks to
 * the hosting activity. When the view is first created with an empty list, a background task
 * fetches one page of up to 100 bookmarks for the book id in the "BOOK_ID_EXIST" argument. The
 * task parses them into a separate list off the main thread, and onPostExecute copies that list
 * into the one the adapter holds. The task reports its outcome as a string code ("true",
 * "no_data", "no_internet", "Auth token do not match" or "false"). That code decides whether the
 * list is refreshed, a toast is shown, or the user is sent to login. The adapter calls back into
 * this fragment for clicks, empty-list checks and deletions.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.AnnotationsActivity2;
import com.galridex.reader.adapters.AnnotationAdapter;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksFragment extends Fragment implements AnnotationAdapter.OnItemClickListener{

    /**
     * Set in onAttach and used as the context for the layout manager, adapter, toasts and network
     * check, so it must be set before onCreateView runs.
     */
    private Context mContext;
    /**
     * The list handed to the adapter in onCreateView; it is changed only on the main thread, and
     * whether it is empty in onActivityCreated decides whether a fetch starts.
     */
    private ArrayList<BookmarkEntity> mBookMarksList = new ArrayList<BookmarkEntity>();


    private RecyclerView mRecyclerView;
    private AnnotationAdapter mAdapter;
    private TextView mNoDataTextView;
    private ProgressBar mProgressBar;
    /**
     * Book id taken from the "BOOK_ID_EXIST" argument and appended to the bookmarks request path;
     * it stays null when no arguments were given.
     */
    private String mBookIdExist;
    private LoadAnnotationsTask mLoadAnnotationsTask;
    /**
     * Written by parseBookmarksData on the background thread, replaced by a new list on each
     * successful parse, and read in onPostExecute on the main thread.
     */
    private ArrayList<BookmarkEntity> mLoadedBookmarks = new ArrayList<BookmarkEntity>();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.annotations_fragment, container, false);
        mNoDataTextView = (TextView) root.findViewById(R.id.no_data_message);
        mRecyclerView   = (RecyclerView) root.findViewById(R.id.annotations_recycler_view);
        mProgressBar = (ProgressBar) root.findViewById(R.id.annotation_progress_bar);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // The adapter is built over mBookMarksList itself, so changes to that list are what it
        // shows once updateEntries is called.
        mAdapter = new AnnotationAdapter(mContext, mBookMarksList, this);
        mRecyclerView.setAdapter(mAdapter);

        return root;

    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments are read before loadBookmarks so that the request path carries the book id.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mBookIdExist = bundle.getString("BOOK_ID_EXIST");
        }

        // When the view is recreated while bookmarks are still in memory, the fetch is skipped and
        // only the progress bar is hidden.
        if (mBookMarksList.size()==0) {
            loadBookmarks();
        }
        else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling with AsyncTask means onPostExecute is not called, so a late response does not
        // touch views that are being destroyed.
        if (mLoadAnnotationsTask!=null) {
            mLoadAnnotationsTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(BookmarkEntity bookmark) {
        // Returns the bookmark's section id, plus its segments JSON text when it is non-empty, as
        // extras on the activity result, then closes the activity.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("GO_TO_PAGE", bookmark.getSectionId());
        if (bookmark.getSegments()!=null && !bookmark.getSegments().isEmpty()) {
            returnIntent.putExtra("SEGMENTS", bookmark.getSegments());
        }
        getActivity().setResult(Activity.RESULT_FIRST_USER, returnIntent);
        getActivity().finish();
    }

    @Override
    public void checkEmptyDataList() {
        setNoDataMessageVisibility();
    }

    @Override
    public void onBookmarkDeleted(String bookmarkId) {
        ((AnnotationsActivity2)getActivity()).onBookmarkDeleted(bookmarkId);
    }

    /**
     * Needs the view from onCreateView, since mNoDataTextView is only set there.
     */
    public void setNoDataMessageVisibility() {
        if (mBookMarksList == null || mBookMarksList.size() <= 0) {
            mNoDataTextView.setVisibility(View.VISIBLE);
        }
        else {
            mNoDataTextView.setVisibility(View.GONE);
        }
    }


    private void loadBookmarks() {
        // Cancelling an earlier task first keeps two responses from both writing mLoadedBookmarks.
        if (mLoadAnnotationsTask !=null) {
            mLoadAnnotationsTask.cancel(true);
        }

        mLoadAnnotationsTask = new LoadAnnotationsTask();
        mLoadAnnotationsTask .execute();
    }

    /**
     * Builds the rows in a separate list and hands it over only once the whole response is
     * parsed, so the adapter's list is not touched here. A missing "_id", "documentId",
     * "selected-text" or "createdDate" throws and stops parsing part way, discarding those rows.
     */
    private void parseBookmarksData(String response) throws JSONException {

        // For example, a "data" array with two entries yields two BookmarkEntity rows; an entry's
        // "segments" array, if present, is kept as its raw JSON text.
        JSONObject jsonObj = new JSONObject(response);
        JSONArray jsonArray  = jsonObj.getJSONArray("data");
        ArrayList<BookmarkEntity> loaded = new ArrayList<BookmarkEntity>();
        // Server dates are parsed as ISO timestamps with a literal Z in UTC; Locale.US keeps
        // parsing independent of the device locale.
        SimpleDateFormat utcDateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject entryObject = jsonArray.getJSONObject(i);
            BookmarkEntity entry = new BookmarkEntity();
            entry.setId(entryObject.getString("_id"));
            entry.setSectionId(entryObject.getString("documentId"));
            if (entryObject.has("segments")) {
                entry.setSegments(entryObject.getJSONArray("segments").toString());
            }
            entry.setSelectedText(entryObject.getString("selected-text"));

            JSONObject dateObj = entryObject.getJSONObject("createdDate");
            String createdDateString = dateObj.getString("$date");

            // The stored created date is the relative-time text from Utility, not the raw
            // timestamp.
            String timeDifference = Utility.getTimeDifferenceFromDate(createdDateString, utcDateFormat);
            entry.setCreatedDate(timeDifference);
            loaded.add(entry);
        }
        // Assigned only after the loop finishes, so a parse that throws leaves the previous list
        // in place.
        mLoadedBookmarks = loaded;
    }


    private class LoadAnnotationsTask extends AsyncTask<Void, Void, String> {
        /**
         * Holds the outcome code; onPostExecute reads this field instead of its parameter, and
         * both hold the same value because doInBackground returns it.
         */
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (Utility.isInternetConnected(mContext)) {
                // This default remains when the request throws; its empty body fails the auth
                // check, so the status-code check below decides the result.
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map <String, String> postValues = new HashMap<String, String>();
                // Requests a single page starting at offset 0 with a limit of 100; no further
                // pages are requested.
                postValues.put("limit", "100");
                postValues.put("skip", "0");
                try {
                    serviceResponse = ApiClient.doGetRequest("activities/bookmarks/"+mBookIdExist, postValues);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    result = "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "false";
                }

                // The auth-mismatch body is checked before the status code and returns at once, so
                // onPostExecute sends the user to login without parsing.
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                    return result;
                }
                else if (serviceResponse.getStatusCode() == 200){
                    try {
                        parseBookmarksData(serviceResponse.getResponse());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = "false";
                        return result;
                    }
                    // An empty list is reported as "no_data".
                    if (mLoadedBookmarks.size() > 0) {
                        result = "true";
                    }
                    else {
                        result = "no_data";
                    }
                }
                else {
                    result = "false";
                }
            }
            else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // On auth mismatch the login screen is started and the hosting activity is closed.
            if (this.result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mContext);
                getActivity().finish();
            }
            else if (this.result.equals("true")) {
            	// The rows parsed on the background thread are copied into the adapter's list here
            	// on the main thread.
            	mBookMarksList.clear();
            	mBookMarksList.addAll(mLoadedBookmarks);
            	mAdapter.updateEntries(mBookMarksList);
                setNoDataMessageVisibility();
            }
            else if (this.result.equals("no_data")) {
                // An empty response still clears the shown list, so rows from an earlier load do
                // not remain.
                mBookMarksList.clear();
                mAdapter.updateEntries(mBookMarksList);
                setNoDataMessageVisibility();
            }
            else if (this.result.equals("no_internet")) {
                Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
