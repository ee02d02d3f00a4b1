/*
 * Shows the comments of one discussion in a RecyclerView and lets the user delete or report a
 * comment from a popup menu on each row. Each menu action starts an AsyncTask that shows a spinner
 * dialog, posts to a comments endpoint with the discussion's feed id as a form parameter, and
 * reduces the reply to a result string: "true", "false", "no_internet" or the auth-mismatch
 * message. onPostExecute turns that string into a toast, a local list update, or a jump to the
 * login screen. Both task types share the adapter's single progressDialog field and the activityId
 * captured in the constructor, and addComment appends to the same list the constructor took from
 * the entity.
 */
package com.galridex.reader.adapters;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Hosting activity, used for dialogs, toasts, strings and Glide, and finished when the server
     * reports an auth token mismatch.
     */
    private CommentDetailActivity mContext;

    /**
     * The list object returned by the entity, not a new one; it may be null, in which case
     * getItemCount returns 0 and addComment creates a fresh list.
     */
    private ArrayList<CommentsEntity> mDataList;
    private GlideRequests mGlideRequests;
    /**
     * Last report task started; a new report cancels it with cancel(true) before replacing it.
     */
    private ReportCommentTask mReportCommentTask;
    /**
     * Last delete task started; it is replaced the same way as the report task.
     */
    private DeleteCommentTask mDeleteCommentTask;
    /**
     * One dialog shared by both task types. onPreExecute builds it lazily, and onPostExecute sets
     * it back to null after dismissing it, so the next task builds a new dialog with its own
     * message.
     */
    private ProgressDialog progressDialog;
    private ApplicationLevel mApp;
    /**
     * Current user's id, compared case-insensitively with each comment's author id to decide
     * whether the delete entry is shown.
     */
    private String userId = "";
    /**
     * Feed id of the discussion, sent as the activityId form parameter on every report and delete
     * request.
     */
    private String activityId = "";

    public CommentsAdapter(CommentDetailActivity mContext, DiscussionEntity entity) {
        this.mContext = mContext;
        mDataList = entity.getComments();
        activityId = entity.getFeedId();
        mApp = ApplicationLevel.getInstance();
        userId = mApp.getUserId_2();
        mGlideRequests = GlideApp.with(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item_view, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {

        final ItemViewHolder viewHolder = (ItemViewHolder) holder;

        final CommentsEntity item = mDataList.get(pos);

            // Made visible on every bind because rows are recycled.
            viewHolder.otherOptionsIcon.setVisibility(View.VISIBLE);
            viewHolder.otherOptionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(mContext, view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.comments_overflow_menu, popup.getMenu());
                    // Only the author of a comment may delete it
                    MenuItem menuItemDelete = popup.getMenu().getItem(0);
                    // Hides the entry by index, so this relies on delete being the first item in
                    // comments_overflow_menu.
                    if(!item.getUserId().equalsIgnoreCase(userId)){
                        menuItemDelete.setVisible(false);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            if (menuItem.getItemId() == R.id.delete_comment) {
                                // pos is the adapter position captured when the row was bound; the
                                // delete task removes that index from mDataList once the server
                                // confirms.
                                deleteCommentInBackground(pos, item.getCommentId());

                            } else if (menuItem.getItemId() == R.id.report_comment) {
                                // Reporting needs a logged-in session; without one, only a toast
                                // asking the user to log in is shown.
                                if (SessionUtility.getInstance(mContext).isLoggedIn()) {
                                    reportCommentInBackground(item.getCommentId());
                                }else{
                                    Toast.makeText(mContext, mContext.getString(R.string.default_login_alert), Toast.LENGTH_SHORT).show();
                                }
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });

        // The avatar is circle-cropped, and the bundled avatar drawable is shown if loading fails.
        mGlideRequests.load(item.getProfileUrl()).apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.mProfileImageView);
        viewHolder.mProfileName.setText(item.getName());
        // Admin authors get a verified badge on the right of the name. The else branch clears the
        // badge so a recycled row does not keep one from a previous admin comment.
        if(item.isAdmin()){
            viewHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_verified_account,0);
        }else {
            viewHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
        // Makes links inside the HTML-rendered comment text respond to taps.
        viewHolder.mCommentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        viewHolder.mCommentTextView.setText(Html.fromHtml(item.getCommentHtml()));
        viewHolder.mTimetampTextView.setText(item.getTime());

        // The attached image is loaded only when a URL is present; otherwise the view is set to
        // GONE so a recycled row collapses instead of showing an old image.
        if (item.getImgUrl() != null) {
            mGlideRequests.load(item.getImgUrl()).transition(DrawableTransitionOptions.withCrossFade()).into(viewHolder.mCommentItemImageView);
            viewHolder.mCommentItemImageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mCommentItemImageView.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        // A null or empty list both yield 0 rows.
        return (mDataList != null && mDataList.size() > 0) ? mDataList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Uses the row position itself as the item id.
        return position;
    }

    /**
     * Looks up the row's views once per inflated layout so that binding only sets their content.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView mProfileImageView;
        private TextView mProfileName;
        private TextView mTimetampTextView;
        private TextView mCommentTextView;
        private ImageView otherOptionsIcon;
        private ImageView mCommentItemImageView;

        public ItemViewHolder(View view) {
            super(view);
            mProfileImageView = (ImageView) view.findViewById(R.id.profile_pic);
            otherOptionsIcon = (ImageView) view.findViewById(R.id.drop_down_icon);
            mCommentItemImageView = (ImageView) view.findViewById(R.id.comment_image);
            mProfileName = (TextView) view.findViewById(R.id.profile_name);
            mTimetampTextView = (TextView) view.findViewById(R.id.timestamp);
            mCommentTextView = (TextView) view.findViewById(R.id.txt_comment);
        }

    }

    /**
     * Appends at the end, creating the list first if the entity had none, then redraws all rows.
     */
    public void addComment(CommentsEntity commentsEntity) {
        if (mDataList == null) {
            mDataList = new ArrayList<>();
        }

        mDataList.add(commentsEntity);

        notifyDataSetChanged();

    }

    /**
     * Any report still in flight is cancelled before the new one starts. The thread-pool executor
     * lets the task run alongside other AsyncTasks instead of queuing on the default serial
     * executor.
     */
    private void reportCommentInBackground(String commentId) {
        if (mReportCommentTask != null) {
            mReportCommentTask.cancel(true);
        }
        mReportCommentTask = new ReportCommentTask();
        mReportCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentId);

    }

    /**
     * Same cancel-then-start pattern as reporting; the position travels in the task's constructor
     * and the comment id as the execute argument.
     */
    private void deleteCommentInBackground(int pos, String commentId) {
        if (mDeleteCommentTask != null) {
            mDeleteCommentTask.cancel(true);
        }
        mDeleteCommentTask = new DeleteCommentTask(pos);
        mDeleteCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentId);

    }

    /**
     * Reports one comment, given its id as the single execute argument, and shows the outcome as a
     * toast.
     */
    public class ReportCommentTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mContext.getString(R.string.reporting_comment));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // With no connection, no request is made and the result is "no_internet".
            if (Utility.isInternetConnected(mContext)) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> formparams = new HashMap<>();
                formparams.put("activityId", activityId);
                try {
                    serviceResponse =
                            ApiClient
                                    .doPostRequest("comments" + "/" + params[0] + "/reportabuse", formparams);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                // The auth-mismatch text is checked before the status code, so it wins even when
                // the status is 200.
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else if (serviceResponse.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }

            }
            return "no_internet";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismisses and drops the shared dialog before acting on the result.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // On an auth mismatch the user is sent to login and the host activity is finished.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mContext);
                mContext.finish();

            } else if (result.equals("true")) {
                Toast.makeText(mContext, mContext.getString(R.string.comment_reported), Toast.LENGTH_SHORT).show();
            } else if (result.equals("no_internet")) {
                Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Deletes one comment on the server and, on success, removes it from the local list.
     */
    public class DeleteCommentTask extends AsyncTask<String, Void, String> {

        /**
         * Index in mDataList of the comment being deleted, as captured when its menu was opened.
         */
        int pos;

        DeleteCommentTask(int pos) {
            this.pos = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mContext.getString(R.string.deleting_comment));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (Utility.isInternetConnected(mContext)) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> formparams = new HashMap<>();
                formparams.put("activityId", activityId);
                try {
                    serviceResponse =
                            ApiClient
                                    .doPostRequest("comments" + "/" + params[0] + "/delete", formparams);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else if (serviceResponse.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }

            }
            return "no_internet";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mContext);
                mContext.finish();

            } else if (result.equals("true")) {
                // Sets static flags on DiscussionFragment so its feeds reload, then removes the
                // row locally.
                DiscussionFragment.mRefreshFeed = true;
                DiscussionFragment.mRefreshMyFeed = true;
                mDataList.remove(pos);
                notifyDataSetChanged();
            } else if (result.equals("no_internet")) {
                Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }

        }
    }

}
