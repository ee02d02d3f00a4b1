/*
 * Shows the user's notifications in a RecyclerView and turns each one into the screen it should
 * open. Each row gets a thumbnail, title, message and date, and tapping it starts the Intent built
 * by intentFor. When the last row is bound, the adapter asks the host for the next page through
 * NotificationListenerListener. Before it asks, it sets the static isLoading flag, which every
 * instance shares. intentFor is also static, and it picks a target activity from the
 * notification's category and its link strings. Any case that yields no Intent falls back to the
 * splash screen.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.entities.NotificationEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stored as passed, not copied, so rows appended to this list by the host appear once the
     * adapter is notified.
     */
    private ArrayList<NotificationEntity> mDataList;
    private Context mContext;
    /**
     * One Glide request manager, built from the constructor context and reused for every row's
     * thumbnail.
     */
    private GlideRequests mGlideRequests;
    private final NotificationListenerListener listener;

    /**
     * Static, so it is shared by every NotificationAdapter instance. While it is true, binding the
     * last row starts no further page request. This class only ever sets it to true.
     */
    public static boolean isLoading = false;

    public NotificationAdapter(Context mContext, NotificationListenerListener listener,
                               ArrayList<NotificationEntity> mDataList) {
        this.mContext = mContext;
        this.listener = listener;
        this.mDataList = mDataList;
        // GlideApp.with ties image requests to the lifecycle of the given context.
        this.mGlideRequests = GlideApp.with(mContext);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Paging is checked before the row is filled. With 12 items, only binding position 11 can
        // trigger it.
        if (closeToEnd(position) && !isLoading) {
            loadMoreData();
        }

        final  ItemViewHolder itemHolder = (ItemViewHolder) holder;
        final NotificationEntity notification = mDataList.get(position);
        String mPath = notification.getCustomImage();

        // A failed thumbnail load shows the launcher icon instead.
        mGlideRequests.load(mPath)
                .error(R.drawable.ic_launcher)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into((itemHolder).mThumbnail);

        itemHolder.mNotificationTitle.setText(notification.getTitle());
        itemHolder.mNotifacationMessage.setText(notification.getMessage());
        itemHolder.mNotificationDate.setText(notification.getDate());

        // The listener is set again on every bind because holders are recycled. Each time it
        // captures this position's entity.
        itemHolder.itemView.setOnClickListener(view -> {
            onNotificationClicked(notification);
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    private boolean closeToEnd(int position) {
        // True only for the exact final index. An empty list never matches, because size - 1 is
        // -1.
        return mDataList.size() - 1 == position;
    }

    private void loadMoreData() {
        // Stops when the list is shorter than the host's skip count plus 12. For example, with
        // skip 24, a list of 30 is below 36 and nothing is requested, while a list of 36 goes on
        // to request more.
        if (mDataList.size() < listener.getSkipCount() + 12) {
            return;
        }
        isLoading = true;
        // The true argument marks this as a load-more call rather than a first load.
        listener.loadMoreData(true);
    }

    private void onNotificationClicked(NotificationEntity entity) {
        // intentFor never returns null, so this always starts some activity.
        mContext.startActivity(intentFor(mContext, entity));
    }

    /** The screen a notification of this category opens; the background poll's notifications open it too. */
    public static Intent intentFor(Context mContext, NotificationEntity entity) {

        // Link and sub-link may be null; only some branches check this, and COURSE and BLOG_PAGE
        // read a non-null link whenever the sub-link is empty.
        String link = entity.getLink();
        String subLink = entity.getSubLink();

        Intent intent = null;

        // The session is consulted only by the WALLET and COURSE_PLAYER branches, which open
        // nothing for a logged-out user.
        SessionUtility mSession = SessionUtility.getInstance(mContext);

        // An unknown category reaches default with intent still null, so the splash fallback below
        // applies.
        switch (entity.getCategory()) {
            case "WALLET":
                if (mSession.isLoggedIn()) {
                    intent = new Intent(mContext, WalletTransactionsActivity.class);
                }
                break;
            case "COURSE_PLAYER":
                if (link != null) {
                    if (mSession.isLoggedIn()) {
                        intent = new Intent(mContext, CourseTocActivity2.class);
                        String mCourseId = "";
                        // The course id is the last path segment once the "/take" suffix is
                        // removed. For example, "a/b/c1/take" becomes "a/b/c1", which gives "c1".
                        if (link.endsWith("/take")) {
                            String mTempCourseId = link.replace("/take", "");
                            mCourseId = mTempCourseId.substring(mTempCourseId.lastIndexOf('/') + 1);
                        } else if (link.contains("/take#high=")) {
                            if (link.endsWith("/take#high=")) {
                                String mTempCourseId = link.replace("/take#high=", "");
                                mCourseId = mTempCourseId.substring(mTempCourseId.lastIndexOf('/') + 1);
                            } else {
                                // split("=") puts the text between the first and second "=" in
                                // str[1]. For example, "a/c1/take#high=5" gives chapter data "5"
                                // and course id "c1".
                                String[] str = link.split("=");

                                String mChapterData = str[1];
                                String mTempCourseId = link.substring(0, link.indexOf("/take#high="));
                                mCourseId = mTempCourseId.substring(mTempCourseId.lastIndexOf('/') + 1);

                                intent.putExtra("ITEMS_ADDED", mChapterData);
                            }
                        } else if (link.endsWith("/take#discussions")) {
                            String mTempCourseId = link.replace("/take#discussions", "");
                            mCourseId = mTempCourseId.substring(mTempCourseId.lastIndexOf('/') + 1);

                            intent.putExtra("OPEN_DISCUSSION", true);

                        } else if (link.contains("/take#")) {
                            // str[1] is the text after the first "#". For example, "a/c1/take#it9"
                            // opens item "it9" in course "c1".
                            String[] str = link.split("#");
                            String mItemId = str[1];
                            String mTempCourseId = link.substring(0, link.indexOf("/take#"));
                            mCourseId = mTempCourseId.substring(mTempCourseId.lastIndexOf('/') + 1);

                            intent.putExtra("OPEN_ITEM", mItemId);

                        }

                        // A link that matches none of the patterns above still opens the course
                        // screen, with an empty COURSE_ID.
                        intent.putExtra("IS_DOWNLOADED", false);
                        intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                        intent.putExtra("TITLE", "");
                        intent.putExtra("COURSE_ID", mCourseId);
                        // COURSE_TYPE is chosen from substrings of the packageName string
                        // resource. It is "gamified" for one substring, "sdcard" for another, and
                        // "normal" otherwise.
                        String packageName = mContext.getResources().getString(R.string.packageName);
                        if(packageName.contains("suraasa")){
                            intent.putExtra("COURSE_TYPE","gamified");
                        } else{
                            if(packageName.contains("idams")){
                                intent.putExtra("COURSE_TYPE","sdcard");
                            }else {
                                intent.putExtra("COURSE_TYPE","normal");
                            }
                        }
                        intent.putExtra("IS_SAMPLE",false);
                    }
                }
                break;
            case "COURSE_DISCUSSION":
                if (link != null) {
                    // Only links ending in "/take#discussions" open the course. Any other link
                    // leaves intent null and falls back to the splash screen.
                    if (link.endsWith("/take#discussions")) {
                        intent = new Intent(mContext, CourseTocActivity2.class);
                        String mTempCourseId = link.replace("/take#discussions", "");
                        String mCourseId = mTempCourseId.substring(mTempCourseId.lastIndexOf('/') + 1);
                        intent.putExtra("OPEN_DISCUSSION", true);
                        intent.putExtra("IS_DOWNLOADED", false);
                        intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                        intent.putExtra("TITLE", "");
                        intent.putExtra("COURSE_ID", mCourseId);
                        String packageName = mContext.getResources().getString(R.string.packageName);
                        if(packageName.contains("suraasa")){
                            intent.putExtra("COURSE_TYPE","gamified");
                        } else{
                            if(packageName.contains("idams")){
                                intent.putExtra("COURSE_TYPE","sdcard");
                            }else {
                                intent.putExtra("COURSE_TYPE","normal");
                            }
                        }
                        intent.putExtra("IS_SAMPLE",false);
                    }
                }
                break;
            case "DISCUSSION":
                if (link != null) {
                    // A bare discussions link opens the main screen on its Discussions tab. A link
                    // with a "#" fragment opens that post, with the text after the first "#" as
                    // post_id.
                    if (link.endsWith("/s/discussions")) {
                        intent = new Intent(mContext, SplashScreenActivity.class);
                        intent.putExtra("GO_TO_TAB", "Discussions");

                    } else if (link.contains("/s/discussions#")) {
                        String[] str = link.split("#");
                        String mPostId = str[1];
                        intent = new Intent(mContext, PostDetailActivity.class);
                        intent.putExtra("post_id", mPostId);
                        intent.putExtra("item_type", "");
                        intent.putExtra("comment_id", "");
                    }
                }
                break;
            case "COURSE":
                // Nothing is opened when there is neither a non-empty sub-link nor a link. A
                // non-empty sub-link wins; otherwise the last path segment of the link is used, so
                // "a/b/key" gives "key".
                if ((subLink == null || subLink.length() == 0) && link == null) break;
                intent = new Intent(mContext, StoreCourseDetailActivity.class);
                if (subLink != null && subLink.length() > 0){
                    intent.putExtra("COURSE_WEB_URL", subLink);
                } else {
                    final String courseKey = link.substring(link.lastIndexOf('/') + 1);
                    intent.putExtra("COURSE_WEB_URL", courseKey);
                }
                // Any course type other than "normal" (compared case-insensitively) marks the
                // course as a package.
                if(!entity.getCourseType().equalsIgnoreCase("normal")){
                    intent.putExtra("IS_PACKAGE_COURSE",true);
                }
                break;
            case "BLOG_PAGE":
                // The choice follows the same rule as COURSE, but the key goes into blog_id.
                if ((subLink == null || subLink.length() == 0) && link == null) break;
                intent = new Intent(mContext, NewsDetailActivity.class);
                if (subLink != null && subLink.length() > 0) {
                    intent.putExtra("blog_id", subLink);
                } else {
                    final String blogKey = link.substring(link.lastIndexOf('/') + 1);
                    intent.putExtra("blog_id", blogKey);
                }
                break;
            case "CATEGORY":
                // Opens a first-level course category titled after the notification, with an empty
                // query and an empty breadcrumb list.
                intent = new Intent(mContext, StoreCategoryActivity.class);
                intent.putExtra("ITEM_TYPE", "courses");
                intent.putExtra("ITEM_LEVEL", "1");
                intent.putExtra("ITEM_TITLE", entity.getTitle());
                intent.putExtra("QUERY_DATA", "");
                ArrayList mList = new ArrayList<String>();
                intent.putStringArrayListExtra("BREAD_CRUM", mList);
                break;
            case "LINK":
                // LINK and CUSTOM build the same web view Intent, passing the link unchanged as
                // URL.
                intent = new Intent(mContext, WebviewActivity.class);
                intent.putExtra("TITLE", entity.getTitle());
                intent.putExtra("URL", link);
                break;
            case "HOMEPAGE":
                intent = new Intent(mContext, SplashScreenActivity.class);
                break;
            case "CUSTOM":
                intent = new Intent(mContext, WebviewActivity.class);
                intent.putExtra("TITLE", entity.getTitle());
                intent.putExtra("URL", link);
                break;
            default:
                break;
        }

        // Every branch that set nothing, including the WALLET and COURSE_PLAYER branches for a
        // logged-out user, ends here on the splash screen.
        if (intent == null) {
            intent = new Intent(mContext, SplashScreenActivity.class);
        }
        return intent;
    }

    /**
     * Implemented by the host to fetch further pages. getSkipCount reports how many entries the
     * host has already skipped, which loadMoreData uses in its size test.
     */
    public interface NotificationListenerListener {
        void loadMoreData(boolean isLoadMoreCall);

        int getSkipCount();
    }

    /**
     * Caches the four views of one notification row so that binding does not look them up again.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView mThumbnail;
        private TextView mNotificationTitle;
        private TextView mNotificationDate;
        private TextView mNotifacationMessage;

        private ItemViewHolder(View view) {
            super(view);

            mThumbnail = (ImageView) view.findViewById(R.id.profile_pic);
            mNotificationTitle = (TextView) view.findViewById(R.id.notification_text_view);
            mNotificationDate = (TextView) view.findViewById(R.id.notification_time);
            mNotifacationMessage = (TextView) view.findViewById(R.id.notification_sub_title);
        }
    }
}
