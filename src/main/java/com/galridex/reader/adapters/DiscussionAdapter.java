/*
 * Shows a discussion feed in a RecyclerView: adapter position 0 is a header holding a row of
 * filter chips and a "post a question" entry, and every later position shows the mDataList entry
 * at position minus one. Binding the last post may ask the owning DiscussionFragment for another
 * page. The header's nested GroupsAdapter draws the shared mGroupList, which is either a fixed set
 * of chips or a list fetched in the background. Tapping a chip clears the feed and has the
 * fragment reload it with a key that depends on the mode. The overflow menu starts report or
 * delete AsyncTasks that share one progress dialog and answer with toasts, or send the user to
 * login on a token mismatch.
 */
package com.galridex.reader.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscussionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type constants; getItemViewType returns TYPE_HEADER only for position 0 and TYPE_ITEM
     * for every other position.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private ApplicationLevel mApp;

    /**
     * Posts in display order; a post at index i is bound at adapter position i + 1 because the
     * header takes position 0.
     */
    private ArrayList<DiscussionEntity> mDataList = new ArrayList<>();
    /**
     * Shared by the outer adapter and the chip row: GroupsAdapter reads and fills it, the header
     * click passes it to StartDiscussionActivity, and getUserGroups and refreshAllGroupData expose
     * and reset it. After any chip click, exactly one entry is active.
     */
    private ArrayList<GroupEntity> mGroupList = new ArrayList<>();

    /**
     * Only the latest task of each kind is kept; starting a new one cancels the one before it.
     */
    private DeleteDiscussionTask mDeleteDiscussionTask;
    private ReportDiscussionTask mReportDiscussionTask;

    /**
     * One dialog serves both tasks; onPreExecute creates it only when it is null, and
     * onPostExecute dismisses it and sets it back to null.
     */
    private ProgressDialog progressDialog;
    DiscussionFragment mItemParent;
    /**
     * Static, so all adapter instances share it; while it is true, binding the last post requests
     * no further page. This class only ever sets it to true.
     */
    public static boolean isLoading;

    /**
     * Compared without case against "All" throughout; that comparison decides chip content, menu
     * visibility, header visibility and which refresh flag a delete sets.
     */
    private String mType;
    private String mCourseID;
    private String mItemId;
    private String userId = "";

    private boolean isFromCourse;
    private boolean isCoursePlatform = false;
    private boolean isCourseDownloaded = false;

    /**
     * A single ConstraintSet is reused for every row; it is cloned from each row's layout before
     * it is edited, so values from an earlier row do not carry over.
     */
    private ConstraintSet set = new ConstraintSet();

    /**
     * Stays null when the fragment has neither a context nor an activity at construction, which is
     * why every image load checks it first.
     */
    private GlideRequests mGlideRequests;
    /**
     * Read only when building the StartDiscussionActivity intent in course mode.
     */
    private String discussionCircleId;

    /**
     * When true, the header's post entry shows a toast instead of opening the composer, and the
     * flag is passed on to the detail screens.
     */
    private boolean isSample = false;

    /**
     * Stores the mode and course settings. The user id is read once here, so the menu's ownership
     * checks use this snapshot. Glide is bound to the fragment's context if it has one, and to its
     * activity otherwise.
     */
    public DiscussionAdapter(DiscussionFragment parent, String type, boolean fromCourse, String discussionCircleId, String courseId, String itemId, boolean isDownload,boolean isSample) {
        this.discussionCircleId = discussionCircleId;
        mType = type;
        mCourseID = courseId;
        mItemId = itemId;
        mItemParent = parent;
        isFromCourse = fromCourse;
        isCourseDownloaded = isDownload;
        this.isSample = isSample;
        mApp = ApplicationLevel.getInstance();
        userId = mApp.getUserId_2();

        if (mItemParent.getContext() != null) {
            mGlideRequests = GlideApp.with(mItemParent.getContext());
        } else if (mItemParent.getActivity() != null) {
            mGlideRequests = GlideApp.with(mItemParent.getActivity());
        }

        // The session's course-platform flag changes the header's chip visibility, the rule for
        // who may post, and the extras sent to StartDiscussionActivity.
        if (SessionUtility.getInstance(mItemParent.getActivity()).isCoursePlatform()) {
            isCoursePlatform = true;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        if (viewType == TYPE_HEADER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.discussion_feed_item_header, parent, false);
            return new HeaderViewHolder(itemView);
        } else if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.discussion_feed_item, parent, false);
            return new ItemViewHolder(itemView);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            // Removes the header offset; for example, adapter position 3 reads mDataList index 2.
            final int itemPosition = position - 1;

            // Only the last post triggers paging; with 12 posts that is index 11, which sits at
            // adapter position 12.
            if (closeToEnd(itemPosition) && !isLoading) {
                loadMoreData();
            }

            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // The item and itemPosition are captured in final variables, so the listeners below
            // act on the post as it was at bind time.
            final DiscussionEntity item = mDataList.get(itemPosition);
            itemHolder.otherOptionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(mItemParent.getActivity(), view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.discussion_overflow_menu, popup.getMenu());

                    // The first menu entry is only offered for the user's own posts in the "All" feed
                    MenuItem firstMenuItem = popup.getMenu().getItem(0);
                    // In any other feed type the first menu entry stays visible for every post; in
                    // "All" it is hidden when the post's owner id differs from the stored user id.
                    if (mType.equalsIgnoreCase("All")) {
                        if (!item.getOwnerId().equalsIgnoreCase(userId)) {
                            firstMenuItem.setVisible(false);
                        }
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            if (menuItem.getItemId() == R.id.delete_post) {
                                // The index taken at bind time is handed to the delete task, which
                                // removes that index from mDataList after the server confirms.
                                deletePostInBackground(itemPosition, item.getFeedId());
                            } else if (menuItem.getItemId() == R.id.report_post) {
                                // Reporting needs a logged-in session; otherwise the user only
                                // sees a login alert toast.
                                if (SessionUtility.getInstance(mItemParent.getActivity()).isLoggedIn())
                                    reportPostInBackground(item.getFeedId());
                                else
                                    Toast.makeText(mItemParent.getActivity(), mItemParent.getString(R.string.default_login_alert), Toast.LENGTH_SHORT).show();
                            }
                            // Returning false reports the click as not consumed, after the
                            // selected action has already been started.
                            return false;
                        }
                    });

                    popup.show();
                }
            });

            // Every visibility below is set in both branches, because row views are recycled and
            // would otherwise keep state from an earlier post.
            if (item.isPinned()) {
                itemHolder.pinIcon.setVisibility(View.VISIBLE);
            } else {
                itemHolder.pinIcon.setVisibility(View.GONE);
            }

            if (!item.getCourseItemTitle().isEmpty()) {
                itemHolder.mCourseTitleTag.setText(item.getCourseItemTitle());
                itemHolder.dot.setVisibility(View.VISIBLE);
                itemHolder.mCourseTitleTag.setVisibility(View.VISIBLE);
            } else {
                itemHolder.dot.setVisibility(View.GONE);
                itemHolder.mCourseTitleTag.setVisibility(View.GONE);
            }

            if (mGlideRequests != null) {
                mGlideRequests
                        .load(item.getProfileImageUrl())
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.avatar)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(itemHolder.mProfileImageView);
            }

            // The image view's ratio comes from the post's stored size; for example, width 1200
            // and height 800 give "1200:800", so the view keeps a 3:2 shape before the image has
            // loaded.
            if (item.getImgUrl() != null) {
                set.clone(itemHolder.mLayout);
                set.setDimensionRatio(itemHolder.mFeedItemImageView.getId(), String.format("%d:%d", item.getImgWidth(), item.getImgHeight()));
                set.applyTo(itemHolder.mLayout);

                if (mGlideRequests != null) {
                    // SIZE_ORIGINAL makes Glide decode at full size, so the view's displayed size
                    // comes from the ratio constraint set just above.
                    mGlideRequests
                            .load(item.getImgUrl())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .override(Target.SIZE_ORIGINAL)
                            .into(itemHolder.mFeedItemImageView);
                }
                itemHolder.mFeedItemImageView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.mFeedItemImageView.setVisibility(View.GONE);
            }

            itemHolder.mProfileName.setText(item.getName());

            // A verified badge is drawn to the right of the name for admins and cleared otherwise,
            // since the view may be recycled.
            if (item.isAdmin()) {
                itemHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
            } else {
                itemHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // The movement method makes links inside the HTML body clickable.
            itemHolder.mQuestionTextView.setMovementMethod(LinkMovementMethod.getInstance());
            itemHolder.mQuestionTextView.setText(Html.fromHtml(item.getPostHtml()));
            itemHolder.mTimeStamp.setText(item.getCreatedDate());

            // Zero or missing comments use INVISIBLE rather than GONE, so the row keeps its
            // height; for 3 comments the label string is formatted with 3.
            if (item.getComments() != null && item.getComments().size() > 0) {
                itemHolder.mCommentCount.setText(mItemParent.getString(R.string.view_comment, item.getComments().size()));
                itemHolder.mCommentCount.setVisibility(View.VISIBLE);
            } else {
                itemHolder.mCommentCount.setVisibility(View.INVISIBLE);
            }

            // The comment count label and the answer button both open the same comment detail
            // screen for this post.
            itemHolder.mCommentCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startCommentsActivity(item);
                }
            });

            itemHolder.mAnswerTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startCommentsActivity(item);
                }
            });

            // Tapping the image opens the post detail screen; the course extras are added only in
            // course mode.
            itemHolder.mFeedItemImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mItemParent.getActivity(), PostDetailActivity.class);
                    intent.putExtra("comments_data", item);
                    if (isFromCourse) {
                        intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                        intent.putExtra("COURSE_ID", mCourseID);
                        intent.putExtra("ITEM_ID", mItemId);
                        intent.putExtra("IS_SAMPLE",isSample);
                    }
                    mItemParent.getActivity().startActivity(intent);
                }
            });

        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            // The chips are hidden only when all three hold: not in course mode, on the course
            // platform, and the type is "All". In every other case they are shown and filled
            // through setData.
            if (isFromCourse || !isCoursePlatform || !mType.equalsIgnoreCase("All")) {
                headerViewHolder.tagsAdapter.setData();
                headerViewHolder.tagsViewList.setVisibility(View.VISIBLE);
            } else {
                headerViewHolder.tagsViewList.setVisibility(View.GONE);
            }

            // The hint text changes only in course mode; otherwise it keeps the layout's text.
            if (isFromCourse) {
                headerViewHolder.mHintTextView.setText(R.string.enter_chat_hint);
            }
            // The header avatar uses the current user's id, read again from ApplicationLevel, not
            // the id stored in the constructor.
            if (mGlideRequests != null) {
                mGlideRequests
                        .load("https://learn.example/readerapi/profile/" + mApp.getUserId_2() + "/thumb")
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.avatar)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(headerViewHolder.mProfileImageView);
            }
            headerViewHolder.mPostQuestionConatiner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Posting is allowed in course mode, on the course platform, or when there is
                    // more than one chip. A fetched list always starts with the added "All" entry,
                    // so it passes only when the server returned at least one circle.
                    if (isFromCourse || isCoursePlatform || (mGroupList != null && mGroupList.size() > 1)) {
                        if (isSample) {
                            Toast.makeText(mItemParent.getActivity(), "Please enroll in the course to ask your doubts and add comments.", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(mItemParent.getActivity(), StartDiscussionActivity.class);
                            intent.putExtra("profile_url", "https://learn.example/readerapi/profile/" + mApp.getUserId_2() + "/thumb");
                            if (isFromCourse) {
                                intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                                intent.putExtra("IS_FROM_COURSE", true);
                                intent.putExtra("CIRCLE_ID", discussionCircleId);
                                intent.putExtra("COURSE_ID", mCourseID);
                                intent.putExtra("ITEM_ID", mItemId);
                            }
                            // On the course platform only a flag is sent; otherwise the whole chip
                            // list, including the synthetic "All" entry, goes to the composer.
                            if (isCoursePlatform) {
                                intent.putExtra("IS_COURSE", true);
                            } else {
                                intent.putExtra("groups_data", mGroupList);
                            }

                            mItemParent.getActivity().startActivity(intent);
                        }

                    } else {
                        Toast.makeText(mItemParent.getActivity(), mItemParent.getString(R.string.user_not_part_of_any_group_alert), Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Outside the "All" feed the post entry and both dividers are hidden, leaving only the
            // chip row and avatar.
            if (!mType.equalsIgnoreCase("All")) {
                headerViewHolder.mPostQuestionConatiner.setVisibility(View.GONE);
                headerViewHolder.devider1.setVisibility(View.GONE);
                headerViewHolder.devider2.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Opens the comment detail screen with the whole post as an extra, plus the course extras when
     * in course mode.
     */
    private void startCommentsActivity(DiscussionEntity item) {
        Intent intent = new Intent(mItemParent.getActivity(), CommentDetailActivity.class);
        intent.putExtra("comments_data", item);

        if (isFromCourse) {
            intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
            intent.putExtra("COURSE_ID", mCourseID);
            intent.putExtra("ITEM_ID", mItemId);
            intent.putExtra("IS_SAMPLE",isSample);
        }

        mItemParent.getActivity().startActivity(intent);
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // The extra slot is for the header, so an empty feed still shows one row.
        return mDataList.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it follows the slot and not the post.
        return position;
    }

    /**
     * Empties the feed but keeps the header and the chip list.
     */
    public void clearAdapterData() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends rather than replaces; each loaded page is added after the posts already shown.
     */
    public void updateEntries(ArrayList<DiscussionEntity> entries) {
        mDataList.addAll(entries);
        notifyDataSetChanged();
    }

    private boolean closeToEnd(int position) {
        boolean result = false;
        // True only for the last index. For an empty list the target is -1, and no post is ever
        // bound in that case.
        if ((mDataList.size() - 1) == position) {
            result = true;
        }
        return result;
    }

    /**
     * Twelve appears to be the page size. With fewer than 12 posts nothing more is requested.
     * Otherwise, if the count is below the fragment's skip plus 12, the end-of-feed view is shown;
     * for example, skip 12 with 20 posts gives 20 < 24, so the end view appears, while skip 12
     * with 24 posts starts another load.
     */
    private void loadMoreData() {
        if (mDataList.size() < 12) {
            return;
        }

        if (mDataList.size() < mItemParent.getSkip() + 12) {
            mItemParent.showFeedEndView();
            return;
        }

        // Set before the fragment call, so binds that happen during the load do not send a second
        // request.
        isLoading = true;
        mItemParent.loadFeedTask(mItemParent.mFeedType);
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Holds one post row's views, looked up once when the row is inflated.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mLayout;
        private ImageView mFeedItemImageView;
        private ImageView mProfileImageView;
        private TextView mProfileName;
        private TextView mTimeStamp;
        private TextView mQuestionTextView;
        private TextView mAnswerTextView;
        private TextView mCommentCount;
        private TextView mCourseTitleTag;
        private View dot;
        private ImageView otherOptionsIcon;
        private ImageView pinIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.linearLayout);
            mProfileImageView = (ImageView) itemView.findViewById(R.id.profile_pic);
            mFeedItemImageView = itemView.findViewById(R.id.feed_image);
            otherOptionsIcon = itemView.findViewById(R.id.drop_down_icon);
            pinIcon = itemView.findViewById(R.id.pin_icon);
            mProfileName = (TextView) itemView.findViewById(R.id.profile_name);
            mCourseTitleTag = (TextView) itemView.findViewById(R.id.course_item_tag);
            mTimeStamp = (TextView) itemView.findViewById(R.id.timestamp);
            mQuestionTextView = (TextView) itemView.findViewById(R.id.txt_question);
            mAnswerTextView = (TextView) itemView.findViewById(R.id.btn_answer);
            mCommentCount = (TextView) itemView.findViewById(R.id.txt_comments_count);
            dot = itemView.findViewById(R.id.dot);
        }
    }

    /**
     * Each header holder builds its own horizontal chip list with a new GroupsAdapter. Nested
     * scrolling is turned off so the inner list does not take over the feed's scrolling.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private ImageView mProfileImageView;
        private TextView mHintTextView;
        private RecyclerView tagsViewList;
        private GroupsAdapter tagsAdapter;
        private LinearLayout mPostQuestionConatiner;
        private View devider1, devider2;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            Context context = itemView.getContext();
            tagsViewList = (RecyclerView) itemView.findViewById(R.id.discussion_groups_recycler_view);
            mProfileImageView = (ImageView) itemView.findViewById(R.id.profile_pic);
            mHintTextView = (TextView) itemView.findViewById(R.id.profile_name);
            mPostQuestionConatiner = itemView.findViewById(R.id.post_question_container);
            devider1 = itemView.findViewById(R.id.devider1);
            devider2 = itemView.findViewById(R.id.devider2);
            tagsViewList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            tagsViewList.setNestedScrollingEnabled(false);
            tagsAdapter = new GroupsAdapter();
            tagsViewList.setAdapter(tagsAdapter);
        }
    }

    /**
     * GROUPS ADAPTER
     *
     */
    private class GroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements GroupDelegate {
        private LoadGroupDataTask mLoadGroups;

        @Override
        public void onTaskFinishGettingData(ArrayList<GroupEntity> list) {
            addData(list);
        }

        /**
         * Fills the chips only when mGroupList is empty, so rebinding the header does not add
         * duplicates. Course mode adds four fixed chips with "All" active. The "All" feed type
         * starts a background fetch. Any other type adds three fixed chips with "Started" active.
         * Fixed chips all have empty ids.
         */
        public void setData() {
            if (mGroupList.size() == 0) {
                if (isFromCourse) {
                    GroupEntity all = new GroupEntity();
                    all.setGroupName("All");
                    all.setGroupId("");
                    all.setIsActive(true);
                    mGroupList.add(all);
                    GroupEntity startedGroupEntity = new GroupEntity();
                    startedGroupEntity.setGroupName("Started");
                    startedGroupEntity.setGroupId("");
                    startedGroupEntity.setIsActive(false);
                    mGroupList.add(startedGroupEntity);
                    GroupEntity commentedGroupEntity = new GroupEntity();
                    commentedGroupEntity.setGroupName("Commented");
                    commentedGroupEntity.setGroupId("");
                    commentedGroupEntity.setIsActive(false);
                    mGroupList.add(commentedGroupEntity);
                    GroupEntity groupEntity = new GroupEntity();
                    groupEntity.setGroupName("Tagged");
                    groupEntity.setGroupId("");
                    groupEntity.setIsActive(false);
                    mGroupList.add(groupEntity);

                    notifyDataSetChanged();

                } else if (mType.equalsIgnoreCase("All")) {
                    loadGroupData();
                } else {
                    GroupEntity startedGroupEntity = new GroupEntity();
                    startedGroupEntity.setGroupName("Started");
                    startedGroupEntity.setGroupId("");
                    startedGroupEntity.setIsActive(true);
                    mGroupList.add(startedGroupEntity);
                    GroupEntity commentedGroupEntity = new GroupEntity();
                    commentedGroupEntity.setGroupName("Commented");
                    commentedGroupEntity.setGroupId("");
                    commentedGroupEntity.setIsActive(false);
                    mGroupList.add(commentedGroupEntity);
                    GroupEntity groupEntity = new GroupEntity();
                    groupEntity.setGroupName("Tagged");
                    groupEntity.setGroupId("");
                    groupEntity.setIsActive(false);
                    mGroupList.add(groupEntity);

                    notifyDataSetChanged();
                }
            } else {
                // The list is already filled, for example after a chip click rebinds the header,
                // so this only redraws the chips to show the new active state.
                notifyDataSetChanged();
            }
        }

        /**
         * A null list adds nothing, but the chips are still redrawn.
         */
        public void addData(ArrayList<GroupEntity> list) {
            if (list != null) {
                mGroupList.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.textview_with_rounded_end_gray, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            final GroupEntity groupEntity = mGroupList.get(position);
            groupViewHolder.tag.setText(groupEntity.getGroupName());

            if (!groupEntity.isActive()) {
                groupViewHolder.tag.setBackgroundResource(R.drawable.bg_rounded_end_gray);
            } else {
                groupViewHolder.tag.setBackgroundResource(R.drawable.bg_rounded_left_right);
            }

            groupViewHolder.tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the chip that is already active does nothing.
                    if (!groupEntity.isActive()) {
                        for (GroupEntity entityItem : mGroupList) {
                            entityItem.setIsActive(false);
                        }

                        // Leaves exactly one active chip, then clears the posts and resets the
                        // fragment's skip to 0, so the reload starts from the first page.
                        mGroupList.get(position).setIsActive(true);
                        mDataList.clear();
                        // Redraws the whole outer list, which rebinds the header; setData then
                        // finds the list filled and only refreshes the chip backgrounds.
                        DiscussionAdapter.this.notifyDataSetChanged();
                        mItemParent.setSkip(0);
                        if (isFromCourse) {
                            // The reload key depends on mode. Course mode and non-"All" types send
                            // the chip name, for example "Tagged". In the "All" type the fetched
                            // chips send their server id. Any chip whose trimmed name is "All",
                            // including the padded "  All  " one, sends mType instead.
                            if (groupEntity.getGroupName().trim().equalsIgnoreCase("All")) {
                                mItemParent.loadFeedTask(mType);
                            } else {
                                mItemParent.loadFeedTask(groupEntity.getGroupName());
                            }
                        } else if (mType.equalsIgnoreCase("All")) {
                            if (groupEntity.getGroupName().trim().equalsIgnoreCase("All")) {
                                mItemParent.loadFeedTask(mType);
                            } else {
                                mItemParent.loadFeedTask(groupEntity.getGroupId());
                            }
                        } else {
                            if (groupEntity.getGroupName().trim().equalsIgnoreCase("All")) {
                                mItemParent.loadFeedTask(mType);
                            } else {
                                mItemParent.loadFeedTask(groupEntity.getGroupName());
                            }
                        }

                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mGroupList.size();
        }

        /**
         * Cancels any fetch still running before starting a new one, then registers this adapter
         * as the delegate.
         */
        private void loadGroupData() {
            if (this.mLoadGroups != null) {
                this.mLoadGroups.cancel(true);
            }

            this.mLoadGroups = new LoadGroupDataTask();
            this.mLoadGroups.setDelegate(this);

            // On API 11 and above the fetch runs on the thread pool; on older versions it uses the
            // default execute path.
            if (Build.VERSION.SDK_INT >= 11) {
                this.mLoadGroups.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
            } else {
                this.mLoadGroups.execute(new String[]{""});
            }
        }

        private class GroupViewHolder extends RecyclerView.ViewHolder {
            private final TextView tag;

            public GroupViewHolder(View itemView) {
                super(itemView);
                tag = (TextView) itemView.findViewById(R.id.tag_textview);
            }
        }
    }

    /**
     * Callback through which LoadGroupDataTask hands its result to GroupsAdapter.
     */
    private interface GroupDelegate {
        void onTaskFinishGettingData(ArrayList<GroupEntity> groupEntities);
    }

    /**
     * Fetches the circles that have discussions enabled. On a 200 response it returns an active
     * "All" entry with id "All" followed by one inactive entry per element of "data", using that
     * element's "_id" and "name". A failed call or any other status returns an empty list. A parse
     * error partway through returns the entries built up to that point.
     */
    private class LoadGroupDataTask extends AsyncTask<String, String, ArrayList<GroupEntity>> {
        GroupDelegate delegate;

        private void setDelegate(GroupDelegate callback) {
            delegate = callback;
        }

        @Override
        protected ArrayList<GroupEntity> doInBackground(String... id) {
            // The default response carries Utility.NULL_STATUS_CODE, so when the request throws,
            // the status check below fails and the list stays empty.
            ServiceResponse mResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> params = new HashMap<String, String>();

            try {
                mResponse = ApiClient.doGetRequest("/circles/discussions/enabled/get", params);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            ArrayList<GroupEntity> groupEntities = new ArrayList<>();
            if (mResponse.getStatusCode() == 200) {
                try {
                    JSONArray data = new JSONObject(mResponse.getResponse()).getJSONArray("data");
                    GroupEntity allEntity = new GroupEntity();
                    allEntity.setGroupId("All");
                    allEntity.setGroupName("  All  ");
                    allEntity.setIsActive(true);
                    groupEntities.add(allEntity);
                    for (int i = 0; i < data.length(); i++) {
                        GroupEntity groupEntity = new GroupEntity();
                        JSONObject groupObject = data.getJSONObject(i);
                        groupEntity.setGroupId(groupObject.getString("_id"));
                        groupEntity.setGroupName(groupObject.getString("name"));
                        groupEntity.setIsActive(false);
                        groupEntities.add(groupEntity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return groupEntities;
        }

        @Override
        protected void onPostExecute(ArrayList<GroupEntity> s) {
            // Without a delegate the result is dropped.
            if (delegate != null) {
                delegate.onTaskFinishGettingData(s);
            }
        }
    }

    /**
     * Returns the shared list object itself, so changes made by the caller show up in the chips.
     */
    public ArrayList<GroupEntity> getUserGroups() {
        return mGroupList;
    }

    /**
     * Makes the first chip the only active one; this method changes the flags only and makes no
     * notify call.
     */
    public void refreshAllGroupData() {
        if (mGroupList != null && mGroupList.size() > 0) {
            for (GroupEntity entity : mGroupList) {
                entity.setIsActive(false);
            }
            mGroupList.get(0).setIsActive(true);
        }
    }

    /*----------- REPORT POST TASK -------------*/
    final void reportPostInBackground(String feedId) {
        // Cancels any report still in progress before starting a new one for this feed id on the
        // thread pool.
        if (mReportDiscussionTask != null)
            mReportDiscussionTask.cancel(true);
        mReportDiscussionTask = new ReportDiscussionTask();
        mReportDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
    }

    /**
     * Reports a post. doInBackground returns one of four strings: "true" on a 200 response,
     * "no_internet" when offline, the token-mismatch text when the server body equals it, and
     * "false" for everything else. onPostExecute maps each to a toast or a login redirect.
     */
    public class ReportDiscussionTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The message is set only when the dialog is created, so a dialog that already exists
            // keeps its earlier text.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mItemParent.getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mItemParent.getString(R.string.reporting_post));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... feedIds) {
            Context context = mItemParent.getActivity();
            String feedId = feedIds[0];
            // When offline, the method returns without making any request.
            if (Utility.isInternetConnected(context)) {
                ServiceResponse mResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap<String, String> params = new HashMap<String, String>();

                try {
                    mResponse = ApiClient.doPostRequest("/feeds/" + feedId + "/reportabuse", params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                // The body is checked before the status code, so a token-mismatch body is handled
                // as such whatever the status was.
                if (mResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }

                if (mResponse.getStatusCode() == 200) {
                    return "true";
                }
                return "false";

            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // On a token mismatch the user is sent to login and the hosting activity is finished.
            if (result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mItemParent.getActivity());
                mItemParent.getActivity().finish();
            } else if (result.equals("true")) {
                Toast.makeText(mItemParent.getActivity(), mItemParent.getString(R.string.post_reported), Toast.LENGTH_SHORT).show();
            } else if (result.equals("no_internet")) {
                Toast.makeText(mItemParent.getActivity(), mItemParent.getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mItemParent.getActivity(), mItemParent.getActivity().getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    final void deletePostInBackground(int pos, String feedId) {
        // Cancels any delete still in progress, then starts a new one that remembers the row index
        // to remove.
        if (mDeleteDiscussionTask != null)
            mDeleteDiscussionTask.cancel(true);
        mDeleteDiscussionTask = new DeleteDiscussionTask(pos);
        mDeleteDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
    }

    /**
     * Deletes a post on the server and, on success, removes it locally. It uses the same four
     * result strings and shared dialog as ReportDiscussionTask.
     */
    public class DeleteDiscussionTask extends AsyncTask<String, Void, String> {
        /**
         * The mDataList index to remove, recorded when the menu was used.
         */
        int pos;

        DeleteDiscussionTask(int pos) {
            this.pos = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mItemParent.getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mItemParent.getString(R.string.deleting_post));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();

        }

        @Override
        protected String doInBackground(String... feedIds) {
            Context context = mItemParent.getActivity();
            String feedId = feedIds[0];
            if (Utility.isInternetConnected(context)) {
                ServiceResponse mResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap<String, String> params = new HashMap<String, String>();

                try {
                    // The feed id is placed directly into the delete path; a request exception
                    // counts as failure.
                    mResponse = ApiClient.doPostRequest("/activities/" + feedId + "/delete", params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                if (mResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }
                if (mResponse.getStatusCode() == 200) {
                    return "true";
                }
                return "false";
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mItemParent.getActivity());
                mItemParent.getActivity().finish();
            } else if (result.equals("true")) {
                // Marks one of the fragment's static refresh flags: a delete from the "All" type
                // sets mRefreshMyFeed, and any other type sets mRefreshFeed.
                if (mType.equalsIgnoreCase("All")) {
                    DiscussionFragment.mRefreshMyFeed = true;
                } else {
                    DiscussionFragment.mRefreshFeed = true;
                }

                // Removes by index; for example, pos 2 removes the third post, which was shown at
                // adapter position 3.
                mDataList.remove(pos);
                notifyDataSetChanged();

                // When the last post is gone, the fragment switches to its no-content view.
                if (mDataList.size() == 0) {
                    mItemParent.showNoContentView();
                }
            } else if (result.equals("no_internet")) {
                Toast.makeText(mItemParent.getActivity(), mItemParent.getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mItemParent.getActivity(), mItemParent.getActivity().getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }

        }
    }

}
