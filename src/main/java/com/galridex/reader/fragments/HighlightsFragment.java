/*
 * Lists a book's highlights and notes fetched from the server, and lets the user delete one or
 * jump to where it sits. onActivityCreated reads the book id from the arguments and, while the
 * in-memory list is empty, starts LoadAnnotationsTask. That task sends a GET, parses the JSON on a
 * worker thread into mLoadedList and, back on the main thread, swaps that list into
 * mAnnotationsList for the adapter. A row's delete button runs RemoveAnnotationTask, which posts a
 * delete request and, on success, drops the entry with that id and tells the host activity.
 * Tapping a row returns its section id and segments to the caller as the activity result.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.AnnotationsActivity2;
import com.galridex.reader.entities.AnnotationEntity;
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

public class HighlightsFragment extends Fragment {

    private TextView mNoDataTextView;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;

    /**
     * The list the adapter reads. It starts empty, so the first onActivityCreated triggers a load,
     * and it is replaced or edited only in the tasks' onPostExecute on the main thread.
     */
    private ArrayList<AnnotationEntity> mAnnotationsList = new ArrayList<>();
    private HighlightsAdapter mAdapter;
    /**
     * Result of the latest parse, written on the worker thread. Null means there is nothing new to
     * show, so onPostExecute keeps the current list.
     */
    private ArrayList<AnnotationEntity> mLoadedList;

    /**
     * Book id from the BOOK_ID_EXIST argument, appended to the request path; it stays null when
     * there are no arguments.
     */
    private String mBookIdExist;
    private Context mContext;
    private RemoveAnnotationTask mRemoveAnnotationTask;
    private LoadAnnotationsTask mLoadAnnotationsTask;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.annotations_fragment, container, false);
        mNoDataTextView = (TextView) contentView.findViewById(R.id.no_data_message);
        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.annotations_recycler_view);
        mProgressBar = (ProgressBar) contentView.findViewById(R.id.annotation_progress_bar);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new HighlightsAdapter();
        mRecyclerView.setAdapter(mAdapter);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            mBookIdExist = bundle.getString("BOOK_ID_EXIST");
        }
        // The list is a field and outlives the view, so when the fragment instance survives a view
        // rebuild the entries are still there and only the spinner is hidden instead of fetching
        // again.
        if (mAnnotationsList.size() == 0) {
            loadAnnotations();
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // With true, AsyncTask interrupts the worker thread and then calls onCancelled instead of
        // onPostExecute, so a load that finishes after the view is gone does not touch its
        // widgets.
        if (mLoadAnnotationsTask != null) {
            mLoadAnnotationsTask.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * Hands the tapped annotation back to the calling activity with RESULT_FIRST_USER. GO_TO_PAGE
     * carries the section id, and SEGMENTS carries the segments JSON text, added only when it is
     * non-empty. The activity is then finished.
     */
    public void onItemClick(AnnotationEntity annotationEntity) {
        Intent intent = new Intent();
        intent.putExtra("GO_TO_PAGE", annotationEntity.getSectionId());
        if (annotationEntity.getSegments() != null && !annotationEntity.getSegments().isEmpty()) {
            intent.putExtra("SEGMENTS", annotationEntity.getSegments());
        }
        getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
        getActivity().finish();
    }

    /**
     * Shows the empty-state message for a null or empty list and hides it otherwise.
     */
    public void setNoDataMessageVisibility() {
        if (mAnnotationsList != null && mAnnotationsList.size() > 0) {
            mNoDataTextView.setVisibility(View.GONE);
        } else {
            mNoDataTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any load still running is cancelled first, so its onPostExecute is skipped and only the
     * newest task applies its result.
     */
    private void loadAnnotations() {
        if (mLoadAnnotationsTask != null) {
            mLoadAnnotationsTask.cancel(true);
        }
        mLoadAnnotationsTask = new LoadAnnotationsTask();
        mLoadAnnotationsTask.execute();
    }

    /**
     * Expects an object whose data array holds one entry per annotation with _id, documentId,
     * segments, selected-text and createdDate.$date; post-text is optional and marks a note. A
     * missing required key throws JSONException. An empty data array leaves mLoadedList as it was
     * (null, set by doInBackground).
     */
    private void parseAnnotationData(String dataObject) throws JSONException {
        JSONObject jsonObject = new JSONObject(dataObject);
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        if (jsonArray != null && jsonArray.length() > 0) {
            ArrayList<AnnotationEntity> loadedList = new ArrayList<>();
            // Published before the loop, so if an entry throws, mLoadedList holds the entries
            // parsed so far; doInBackground resets it to null in that case.
            mLoadedList = loadedList;
            // The pattern quotes T and Z as literal text, so the UTC zone comes only from
            // setTimeZone on the next line, not from the string.
            SimpleDateFormat simpleDateFormatF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            simpleDateFormatF.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (int i = 0; i < jsonArray.length(); i++) {
                AnnotationEntity annotationEntity = new AnnotationEntity();
                JSONObject object = jsonArray.getJSONObject(i);
                annotationEntity.setColor("fee087");

                JSONObject dateObj = object.getJSONObject("createdDate");
                annotationEntity.setCreatedDate(Utility.getTimeDifferenceFromDate(dateObj.getString("$date"), simpleDateFormatF));
                annotationEntity.setId(object.getString("_id"));
                annotationEntity.setSectionId(object.getString("documentId"));
                // Segments are stored as their JSON text, which onItemClick passes on unchanged.
                annotationEntity.setSegments(object.getJSONArray("segments").toString());
                annotationEntity.setSelectedText(object.getString("selected-text"));
                if (object.has("post-text")) {
                    annotationEntity.setIsNote(true);
                    annotationEntity.setPostText(object.getString("post-text"));
                } else {
                    annotationEntity.setIsNote(false);
                }
                loadedList.add(annotationEntity);
            }

        }
    }

    /**
     * Outcomes are the strings true, no_data, no_internet, false and the session-mismatch text.
     * doInBackground both stores the outcome in the result field and returns it, and onPostExecute
     * reads the field.
     */
    private class LoadAnnotationsTask extends AsyncTask<Void, Void, String> {
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Cleared first so that onPostExecute swaps in only a list parsed by this run.
            mLoadedList = null;
            if (Utility.isInternetConnected(mContext)) {
                // Default with an empty body and the null status code, kept when the request
                // throws, so the checks below fall through to false.
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> requestData = new HashMap<>();
                // Asks for the first 200 annotations (skip 0); entries past that are not
                // requested.
                requestData.put("limit", "200");
                requestData.put("skip", "0");
                try {
                    serviceResponse = ApiClient.doGetRequest("activities/books/" + mBookIdExist, requestData);
                } catch (IllegalStateException exception) {
                    exception.printStackTrace();
                    result = "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "false";
                }
                // A body equal to this exact text is treated as a session mismatch whatever the
                // status code, and it is checked before the status.
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                } else if (serviceResponse.getStatusCode() == 200) {
                    try {
                        // Parsing runs on the background thread into a separate list, which
                        // replaces the list the adapter reads only later, on the main thread.
                        parseAnnotationData(serviceResponse.getResponse());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mLoadedList = null;
                        result = "false";
                        return result;
                    }
                    // When the data array is empty, mLoadedList stays null and the check falls
                    // back to the current list. Example: the old list has 3 entries and the server
                    // returns none, so 3 > 0 gives true and the old 3 stay shown.
                    if ((mLoadedList != null ? mLoadedList : mAnnotationsList).size() > 0) {
                        result = "true";
                    } else {
                        result = "no_data";
                    }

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
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // The only place the adapter's list reference is replaced, and it runs on the main
            // thread.
            if (mLoadedList != null) {
                mAnnotationsList = mLoadedList;
                mAdapter.notifyDataSetChanged();
            }
            // On a session mismatch the user is sent to the login screen and this activity is
            // finished, and none of the messages below is shown.
            if (this.result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mContext);
                getActivity().finish();
            } else {
                if (this.result.equals("true")) {
                    mAdapter.notifyDataSetChanged();
                    setNoDataMessageVisibility();
                } else if (this.result.equals("no_data")) {
                    setNoDataMessageVisibility();
                } else if (this.result.equals("no_internet")) {
                    Toast.makeText(mContext, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Uses the thread pool instead of execute's default serial executor, so a delete is not queued
     * behind a running load.
     */
    private void removeAnnotation(final String annotationId, int position) {
        mRemoveAnnotationTask = new RemoveAnnotationTask(position);
        mRemoveAnnotationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, annotationId);
    }

    private class RemoveAnnotationTask extends AsyncTask<String, Void, String> {
        /**
         * The position is captured when the row was bound; the entry removed is matched by id.
         */
        int position;

        public RemoveAnnotationTask(int pos) {
            position = pos;
        }

        /**
         * Set in doInBackground and read in onPostExecute to find the entry to drop.
         */
        String annotationId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> requestData = new HashMap<>();
            annotationId = params[0];
            try {
                serviceResponse = ApiClient.doPostRequest("activities/" + params[0] + "/delete", requestData);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any exception leaves the default response, whose status is not 200, so the outcome
            // is false.
            return (serviceResponse.getStatusCode() == 200) ? "true" : "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // Removes the first entry whose id matches, scanning from the start. If the list was
            // reloaded in between and the id is gone, nothing is removed, but the activity is
            // still told and the toast still shows.
            if (result.equalsIgnoreCase("true")) {
                for (int i = 0; i < mAnnotationsList.size(); i++) {
                    if (mAnnotationsList.get(i).getId().equals(annotationId)) {
                        mAnnotationsList.remove(i);
                        break;
                    }
                }
                setNoDataMessageVisibility();
                mAdapter.notifyDataSetChanged();
                // The host is cast to AnnotationsActivity2, so this fragment must be hosted by
                // that activity for a delete to complete.
                if (getActivity() != null) {
                    ((AnnotationsActivity2) getActivity()).onAnnotationDeleted(annotationId);
                }
                Toast.makeText(mContext, "Annotation removed.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads mAnnotationsList directly on every bind and count, so each change to that list must be
     * followed by notifyDataSetChanged.
     */
    private class HighlightsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.annotation_item_view, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.bind(mAnnotationsList.get(position), position);
        }

        @Override
        public int getItemCount() {
            return mAnnotationsList.size();
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView mAnnotationText;
        private TextView mDateTextView;
        private ImageView mItemIconImageView;
        private Button mDeleteButton;

        public ItemViewHolder(View view) {
            super(view);
            mItemIconImageView = (ImageView) view.findViewById(R.id.annotation_icon);
            mAnnotationText = (TextView) view.findViewById(R.id.annotation_text);
            mDateTextView = (TextView) view.findViewById(R.id.annotation_date);
            mDeleteButton = (Button) view.findViewById(R.id.annotation_delete_btn);
        }

        /**
         * Notes show their post-text with the note icon, and highlights show the selected text.
         * The listeners capture this row's item; the item's id, not pos, decides which entry is
         * deleted.
         */
        public void bind(final AnnotationEntity item, final int pos) {
            if (item.isNote()) {
                mItemIconImageView.setImageResource(R.drawable.ic_note_blue);
                mAnnotationText.setText(item.getPostText());
            } else {
                mItemIconImageView.setImageResource(R.drawable.ic_highlight_active);
                mAnnotationText.setText(item.getSelectedText());
            }
            mDateTextView.setText(item.getCreatedDate());
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeAnnotation(item.getId(), pos);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(item);
                }
            });
        }
    }

}
