/*
 * Lists the user's bookmarks in a RecyclerView, showing each one's selected text and creation
 * date. Tapping a row passes the bookmark to the listener. The delete button starts a background
 * task that posts a delete request for that bookmark's id, with a non-cancelable spinner dialog
 * shown while it runs. On a 200 status the matching entry is taken out of the list and the
 * listener is told; any other result shows an error toast. Starting a new delete cancels the
 * previous task.
 */
package com.galridex.reader.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AnnotationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private ArrayList<BookmarkEntity> mDataList;
    private Context mContext;
    private final OnItemClickListener mListener;
    private RemoveBookMark mRemoveBookMark;
    /**
     * Created lazily by the delete task and reused while it is showing; after dismissal it is set
     * back to null, so the next delete builds a fresh one.
     */
    public ProgressDialog progressDialog;
    boolean isReflowReader = false;

    public AnnotationAdapter(Context context, ArrayList<BookmarkEntity> data, OnItemClickListener listener) {
        mDataList = data;
        mContext = context;
        mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.annotation_item_view, parent, false);
        return new AnnotationAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int pos) {
         final ItemViewHolder itemHolder = (ItemViewHolder) holder;
         final BookmarkEntity item = mDataList.get(pos);

         itemHolder.mAnnotationText.setText(item.getSelectedText());
         itemHolder.mDateTextView.setText(item.getCreatedDate());

        itemHolder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pos is captured at bind time; the entry removed later is matched by id, so a
                // list changed meanwhile does not shift it.
                removeBookMark(item.getId(), pos);
            }
        });
        // Row taps are wired through bind and the delete button above; both listeners are set
        // again on every bind, so a recycled view always acts on the bookmark it currently shows.
        itemHolder.bind(item, mListener);
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public void updateEntries(ArrayList<BookmarkEntity> data) {
        // A null or empty list is ignored and the adapter keeps its previous data, so entries only
        // disappear through the delete task.
        if (data != null && data.size() > 0) {
            mDataList = data;
            notifyDataSetChanged();
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView mItemIconImageView;
        private TextView mAnnotationText;
        private TextView mDateTextView;
        private Button mDeleteButton;

        public ItemViewHolder(View view) {
            super(view);
            this.mItemIconImageView = view.findViewById(R.id.annotation_icon);
            this.mAnnotationText = view.findViewById(R.id.annotation_text);
            this.mDateTextView = view.findViewById(R.id.annotation_date);
            this.mDeleteButton = view.findViewById(R.id.annotation_delete_btn);
        }

        public void bind(final BookmarkEntity item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    public interface OnItemClickListener {
        /**
         * Called after each successful removal, ahead of onBookmarkDeleted and the redraw.
         */
        void checkEmptyDataList();
        void onItemClick(BookmarkEntity item);
        void onBookmarkDeleted(String booKmarkId);
    }

    private void removeBookMark(String id, int pos) {
        // A task that is still running is cancelled, and AsyncTask then calls onCancelled instead
        // of onPostExecute, so its result is never applied to the list.
        if (mRemoveBookMark != null) {
            mRemoveBookMark.cancel(true);
        }
        // The task keeps the position; onPostExecute removes the entry with the matching id from
        // mDataList.
        mRemoveBookMark = new RemoveBookMark(pos);
        mRemoveBookMark.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    private class RemoveBookMark extends AsyncTask<String,Void,String > {

        int position;
        String bookMarkId;

        public RemoveBookMark(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                // Neither a back press nor an outside touch closes the spinner; it stays up until
                // onPostExecute dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Removing bookmark...");
            }
            // A dialog still showing from a cancelled earlier task is reused rather than shown a
            // second time.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            // The response starts with an empty body and the null status code, so if either
            // exception below is caught, the status is not 200 and the task reports failure.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            HashMap<String, String> params = new HashMap<>();

            // Kept in a field because onPostExecute receives only the result string and needs the
            // id to find the entry.
            bookMarkId = strings[0];

            try {
                // For id 42 the path is activities/42/delete, posted with an empty parameter map.
                String path = "activities/" + strings[0] + "/" + "delete";
                response = ApiClient.doPostRequest(path, params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only an exact 200 counts as success; any other code, 204 for example, yields
            // "false".
            return response.getStatusCode() == 200 ? "true" : "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progressDialog.isShowing() && progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (s.equalsIgnoreCase("true")) {
                // Only the first entry with a matching id is removed. If the list no longer holds
                // that id, nothing is removed, but the listener calls and the toast still happen.
                for (int i = 0; i < mDataList.size(); i++) {
                    if (bookMarkId.equals(mDataList.get(i).getId())) {
                        mDataList.remove(i);
                        break;
                    }
                }
                // Runs after the entry has left mDataList.
                mListener.checkEmptyDataList();
                mListener.onBookmarkDeleted(bookMarkId);
                notifyDataSetChanged();
                Toast.makeText(mContext, "Bookmark removed.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
