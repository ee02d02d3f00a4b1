/*
 * Robolectric tests drive the reader app from sign-in through its Discussions, Blogs, live-class
 * chat and course-item discussion screens against a seeded backend, and check both what the
 * screens show and what the backend stores. Each test builds seed JSON from AppRun.data(), changes
 * it with helpers such as addPosts and commented, and hands it to AppRun.backend before signing
 * in, because the screens load from that backend as they open. Screens started by a click are
 * caught with AppRun.nextStarted and brought up with AppRun.start. The helpers at the end find
 * feed fragments, rows, header chips and popup menu items by view id and text, and lay lists out
 * so their rows exist. AppRun.waitFor polls for loads that finish asynchronously, and static
 * refresh flags shared with the app are reset after every test.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.CourseItemDiscussionActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.activity.NewsLinkActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.datamanagers.GalridexNewsDbHelper;
import com.galridex.reader.fragments.BlogContainerFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.TrendingFeedFragment;
import com.galridex.reader.utility.Utility;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.ziaias.courses.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** The discussion feed, posting, comments, reports and deletes, and trending hashtags, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionTest {

    /**
     * User ids the seed data and the assertions share. ASHA is the signed-in user, as the owner
     * check on a newly sent post shows. RAVI owns the second seeded post and every post addPosts
     * is given his id for.
     */
    private static final String ASHA = "5f1a0c0ffee0000000000101";
    private static final String RAVI = "5f1a0c0ffee0000000000102";
    /**
     * Course id that the course-item test puts on seeded posts and passes as COURSE_ID, so the
     * feed for an item matches posts by course and item together.
     */
    private static final String ALGEBRA = "6a1c0c0ffee0000000000202";

    /**
     * These are static fields, so they outlive one test's activities within the same test JVM. A
     * refresh flag left raised, such as mRefreshFeed set by the report test, would make the next
     * test's feed reload at a point that test does not expect.
     */
    @After
    public void clearStaticFlags() {
        DiscussionFragment.mRefreshFeed = false;
        DiscussionFragment.mRefreshMyFeed = false;
        TrendingFeedFragment.sRefreshFlag = false;
        Utility.mRestartHomeScreen = false;
    }

    /**
     * Twenty-eight added posts plus the two seeded ones make 30. The feed loads pages of 12, so it
     * holds 12, then 24, then the last 6 for 30, and after that a further scroll shows the end
     * message instead of asking for more.
     */
    @Test
    public void allFeedPagesByTwelveUntilItsEnd() throws Exception {
        // Each added post is numbered from 1, and post 1 is the newest of the added ones, so "Week
        // 28 notes" is the oldest and sorts last.
        HomeScreenActivity home = discussionsWith(28, "Week %d notes");

        DiscussionFragment all = feed(home, "All");
        assertTrue(AppRun.waitFor(() -> posts(all) == 12, 10000));
        scrollToEnd(all);
        assertTrue(AppRun.waitFor(() -> posts(all) == 24, 10000));
        scrollToEnd(all);
        assertTrue(AppRun.waitFor(() -> posts(all) == 30, 10000));
        scrollToEnd(all);
        // The end-of-feed message is looked up once and then polled, because it turns visible only
        // after the fourth scroll gets back an empty page.
        View end = all.getView().findViewById(R.id.feed_end_message);
        assertTrue(AppRun.waitFor(() -> end.getVisibility() == View.VISIBLE, 10000));
        assertEquals(30, posts(all));
        scrollToEnd(all);
        // Adapter position 0 is the header row, so position 30 is the 30th post, which is the last
        // one. The previous scroll laid this row out, so its view holder exists here.
        TextView last = list(all).findViewHolderForAdapterPosition(30).itemView.findViewById(R.id.txt_question);
        assertTrue(last.getText().toString().startsWith("Week 28 notes"));
    }

    @Test
    public void mineFeedChipsAskForStartedCommentedAndTaggedPosts() throws Exception {
        // The seed now holds Asha's own first post, Ravi's second post with Asha's comment on it,
        // and one new Ravi post at index 2 that tags Asha. That gives the Mine feed one post for
        // each of its three chips.
        JSONObject data = commented(ASHA, "Thanks for sharing");
        addPosts(data, 1, RAVI, "Asha, what do you think of #python %d?");
        data.getJSONArray("discussions").getJSONObject(2).put("tagged-users", new JSONArray().put(ASHA));
        AppRun.backend(data);
        HomeScreenActivity home = discussions();

        // The Mine feed starts on the Started chip, which lists only the posts Asha owns. Among
        // the seeded posts that is the algebra quiz question alone.
        DiscussionFragment mine = feed(home, "Mine");
        assertTrue(AppRun.waitFor(() -> shows(mine, "Any tips for the #algebra quiz in week 2?"), 10000));
        assertEquals(1, posts(mine));
        assertEquals(List.of("Started", "Commented", "Tagged"), chips(mine));

        // With the Commented chip, the feed holds only the post Asha commented on. Its comment
        // count shows the single comment that commented() added.
        chip(mine, "Commented").performClick();
        assertTrue(AppRun.waitFor(() -> shows(mine, "Sharing my notes on #algebra and #python loops."), 10000));
        assertEquals(1, posts(mine));
        assertTrue(shows(mine, "1 Comments"));

        chip(mine, "Tagged").performClick();
        assertTrue(AppRun.waitFor(() -> shows(mine, "Asha, what do you think of #python 1?"), 10000));
        assertEquals(1, posts(mine));
    }

    @Test
    public void groupChipShowsAndPagesThePostsOfThatGroup() throws Exception {
        // Thirteen Ravi posts are added, which gives 15 posts in all. The loop starts at index 1,
        // so it tags the second seeded post and the 13 new ones with the same group, 14 posts. The
        // first seeded post, the algebra quiz question, stays out of that group.
        JSONObject data = otherPlatform(AppRun.data());
        addPosts(data, 13, RAVI, "Python drill %d");
        JSONArray seeded = data.getJSONArray("discussions");
        for (int i = 1; i < seeded.length(); i++) {
            seeded.getJSONObject(i).put("tagged-circles", new JSONArray().put("6a1c0c0ffee8000000000402"));
        }
        AppRun.backend(data);
        HomeScreenActivity home = discussions();

        // The All chip's label is padded with spaces, which is why the list below carries them and
        // why chip() trims labels before it compares them.
        DiscussionFragment all = feed(home, "All");
        assertTrue(AppRun.waitFor(() -> posts(all) == 12, 10000));
        assertTrue(AppRun.waitFor(() -> chips(all).size() == 3, 10000));
        // The disabled group is not offered.
        assertEquals(List.of("  All  ", "Algebra circle", "Python club"), chips(all));

        // The next page comes from the group's feed too, up to its end.
        chip(all, "Python club").performClick();
        // The group's 14 posts fill a first page of 12 and a second page of 2. The third scroll
        // gets back nothing and shows the end text, so the count stays at 14.
        assertTrue(AppRun.waitFor(() -> posts(all) == 12, 10000));
        assertTrue(shows(all, "Sharing my notes on #algebra and #python loops."));
        scrollToEnd(all);
        assertTrue(AppRun.waitFor(() -> posts(all) == 14, 10000));
        scrollToEnd(all);
        assertTrue(AppRun.waitFor(() -> shows(all, "No more posts."), 10000));
        assertEquals(14, posts(all));
        assertFalse(shows(all, "Any tips"));

        // No seeded post is tagged with this group, so its feed comes back empty. The empty view
        // shows and the list holds only its header.
        chip(all, "Algebra circle").performClick();
        assertTrue(AppRun.waitFor(() -> all.getView().findViewById(R.id.no_data_view).getVisibility() == View.VISIBLE, 10000));
        assertEquals(0, posts(all));
        assertTrue(shows(all, "No data found."));

        // Going back to All reloads the unfiltered feed, whose first page is again a full 12 of
        // the 15 posts.
        chip(all, "All").performClick();
        assertTrue(AppRun.waitFor(() -> posts(all) == 12, 10000));
    }

    @Test
    public void startDiscussionPostsToTheChosenGroupWithTagsAndMentions() throws Exception {
        // The state object kept from the backend lets the test read afterwards what the send
        // stored, not only what the screen shows.
        BackendServer backend = AppRun.backend(otherPlatform(AppRun.data()));
        HomeScreenActivity home = discussions();
        DiscussionFragment all = feed(home, "All");
        assertTrue(AppRun.waitFor(() -> chips(all).size() == 3, 10000));

        // The post box lives in the feed's header row, so header() first scrolls to position 0 and
        // lays the list out.
        header(all).findViewById(R.id.post_question_container).performClick();
        StartDiscussionActivity start = (StartDiscussionActivity) AppRun.start(AppRun.nextStarted(10000));
        // The group picker starts on the first group offered, and its popup lists the same enabled
        // groups as the feed chips, without All.
        TextView group = start.findViewById(R.id.privacy_level_txt);
        assertEquals("Algebra circle", group.getText().toString());
        group.performClick();
        assertEquals(List.of("Algebra circle", "Python club"), popupItems());
        clickPopupItem("Python club");
        assertEquals("Python club", group.getText().toString());

        android.widget.MultiAutoCompleteTextView text = start.findViewById(R.id.add_post_edit_text);
        // Names are asked for from the second letter on; the list filters on each letter typed.
        text.setText("Loops in #python with @ra");
        assertTrue(AppRun.waitFor(text::isPopupShowing, 10000));
        text.setText("Loops in #python with @rav");
        ListAdapter suggestions = text.getAdapter();
        assertTrue(AppRun.waitFor(() -> suggestions.getCount() == 1, 10000));
        assertEquals("Ravi Kumar", suggestions.getItem(0).toString());
        // Picking the first suggestion is what records Ravi as a mention. The setText that follows
        // only puts the completed name back into the text, so the tagged-users check depends on
        // this click and not on the typed name.
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        text.setText("Loops in #python with @Ravi Kumar ");

        assertTrue(shadowOf(start).clickMenuItem(R.id.send_post));
        assertTrue(AppRun.waitFor(start::isFinishing, 10000));

        // New posts are appended, so the last stored discussion is the one just sent. It carries
        // Asha as owner, Ravi in tagged-users and the chosen group's id in tagged-circles.
        JSONArray posts = backend.state().discussions();
        JSONObject post = posts.getJSONObject(posts.length() - 1);
        assertEquals(ASHA, post.getString("ownerId"));
        assertTrue(post.getString("post-html-text").contains("Loops in #python with"));
        assertEquals(RAVI, post.getJSONArray("tagged-users").getString(0));
        assertEquals("6a1c0c0ffee8000000000402", post.getJSONArray("tagged-circles").getString(0));

        // The feed and trending tags reload when the home screen shows again.
        all.onResume();
        // After the reload, All holds the two seeded posts plus the new one. The Python club chip
        // then shows only the new post, because no seeded post was tagged with that group in this
        // test.
        assertTrue(AppRun.waitFor(() -> posts(all) == 3, 10000));
        chip(all, "Python club").performClick();
        assertTrue(AppRun.waitFor(() -> posts(all) == 1, 10000));
    }

    @Test
    public void emptyOrShortPostsAreRefusedWithTheCodesMessages() throws Exception {
        JSONObject data = AppRun.data();
        // The minimum post length comes from the organisation record, so the limit in the refusal
        // message below is the 12 set here.
        data.getJSONObject("organization").put("minCharLimitDiscussion", 12);
        BackendServer backend = AppRun.backend(data);
        HomeScreenActivity home = discussions();
        DiscussionFragment all = feed(home, "All");
        assertTrue(AppRun.waitFor(() -> posts(all) == 2, 10000));

        header(all).findViewById(R.id.post_question_container).performClick();
        StartDiscussionActivity start = (StartDiscussionActivity) AppRun.start(AppRun.nextStarted(10000));
        // Sending with nothing typed is refused with a toast before anything reaches the backend.
        shadowOf(start).clickMenuItem(R.id.send_post);
        assertEquals("Please write something.", ShadowToast.getTextOfLatestToast());

        ((TextView) start.findViewById(R.id.add_post_edit_text)).setText("a b c d e f g");
        shadowOf(start).clickMenuItem(R.id.send_post);
        assertEquals("A post needs at least 12 characters.", ShadowToast.getTextOfLatestToast());
        // The condition never holds, so this call just lets 300 ms pass. Any send that had slipped
        // through would have time to finish the activity or reach the backend before the two
        // checks that follow.
        AppRun.waitFor(() -> false, 300);
        assertFalse(start.isFinishing());
        assertEquals(2, backend.state().discussions().length());
    }

    @Test
    public void commentsAreReadWrittenAndOpenedFromANotification() throws Exception {
        // Ravi's comment on the second seeded post makes its count read "1 Comments". The image
        // added to the same post makes its row show a picture.
        JSONObject data = commented(RAVI, "Loops first, then lists.");
        data.getJSONArray("discussions").getJSONObject(1).put("images",
                new JSONArray().put(new JSONObject().put("name", "notes.jpg").put("width", 800).put("height", 600)));
        BackendServer backend = AppRun.backend(data);
        HomeScreenActivity home = discussions();
        DiscussionFragment all = feed(home, "All");
        assertTrue(AppRun.waitFor(() -> shows(all, "1 Comments"), 10000));

        // The post's picture opens the post.
        assertEquals(View.VISIBLE, row(all, "Sharing my notes").findViewById(R.id.feed_image).getVisibility());
        // The picture and the answer button open different screens: PostDetailActivity for the
        // picture and the comment screen for the answer button. Each start is taken from the queue
        // right after its click.
        row(all, "Sharing my notes").findViewById(R.id.feed_image).performClick();
        Activity opened = AppRun.start(AppRun.nextStarted(10000));
        assertTrue(opened instanceof PostDetailActivity);
        assertEquals(View.VISIBLE, opened.findViewById(R.id.feed_image).getVisibility());

        row(all, "Sharing my notes").findViewById(R.id.btn_answer).performClick();
        CommentDetailActivity comments = (CommentDetailActivity) AppRun.start(AppRun.nextStarted(10000));
        assertTrue(AppRun.texts(comments).stream().anyMatch(text -> text.startsWith("Loops first, then lists.")));
        ((TextView) comments.findViewById(R.id.add_comment_edit_text)).setText("Thanks, this helps");
        comments.findViewById(R.id.add_comment_btn).performClick();
        View thread = comments.findViewById(R.id.comment_vertical_list);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(thread).stream().anyMatch(text -> text.startsWith("Thanks, this helps")), 10000));
        // Comments are appended, so after Ravi's seeded comment, Asha's new one is at index 1 with
        // her id as userId.
        JSONArray stored = backend.state().discussions().getJSONObject(1).getJSONArray("comments");
        assertEquals(2, stored.length());
        assertEquals(ASHA, stored.getJSONObject(1).getString("userId"));

        // A push about the post opens it by its id; its comments are one tap away.
        Activity post = AppRun.start(tapPush(home, "https://learn.example/s/discussions#6a1c0c0ffee0000000000302"));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(post).contains("2 Comments"), 10000));
        assertTrue(AppRun.texts(post).stream().anyMatch(text -> text.startsWith("Sharing my notes on #algebra")));
        assertEquals(View.VISIBLE, post.findViewById(R.id.feed_image).getVisibility());
        post.findViewById(R.id.btn_answer).performClick();
        Activity again = AppRun.start(AppRun.nextStarted(10000));
        assertTrue(AppRun.texts(again).stream().anyMatch(text -> text.startsWith("Thanks, this helps")));
    }

    @Test
    public void onlyTheWriterDeletesACommentAndAnyoneReportsIt() throws Exception {
        // Two comments on Ravi's post: Ravi's at index 0 and Asha's, added with a later date, at
        // index 1. The two rows' menus differ on that writer.
        JSONObject data = commented(RAVI, "Loops first, then lists.");
        data.getJSONArray("discussions").getJSONObject(1).getJSONArray("comments")
                .put(comment("6a1c0c0ffee8000000000312", ASHA, "I will try that.", "2026-01-13T11:00:00.000Z"));
        BackendServer backend = AppRun.backend(data);
        HomeScreenActivity home = discussions();
        DiscussionFragment all = feed(home, "All");
        assertTrue(AppRun.waitFor(() -> shows(all, "2 Comments"), 10000));
        row(all, "Sharing my notes").findViewById(R.id.txt_comments_count).performClick();
        CommentDetailActivity comments = (CommentDetailActivity) AppRun.start(AppRun.nextStarted(10000));
        RecyclerView list = comments.findViewById(R.id.comment_vertical_list);

        // Ravi's comment offers only Report to Asha. Reporting it stores her id in that comment's
        // reports list on the backend.
        list.getChildAt(0).findViewById(R.id.drop_down_icon).performClick();
        assertEquals(List.of("Report"), popupItems());
        clickPopupItem("Report");
        assertTrue(AppRun.waitFor(() -> "Comment reported.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        JSONArray stored = backend.state().discussions().getJSONObject(1).getJSONArray("comments");
        assertEquals(ASHA, stored.getJSONObject(0).getJSONArray("reports").getString(0));

        // Asha's own comment offers Delete as well. Deleting it leaves one row in the list and one
        // comment on the backend.
        list.getChildAt(1).findViewById(R.id.drop_down_icon).performClick();
        assertEquals(List.of("Delete", "Report"), popupItems());
        clickPopupItem("Delete");
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 1, 10000));
        assertEquals(1, backend.state().discussions().getJSONObject(1).getJSONArray("comments").length());
    }

    @Test
    public void postsAreDeletedByTheirOwnerAloneAndReportedPostsLeaveTheFeed() throws Exception {
        // Asha's comment on Ravi's post puts that post into her Mine feed under Commented, where
        // the Delete offer on someone else's post can be tried.
        BackendServer backend = AppRun.backend(commented(ASHA, "Nice notes"));
        HomeScreenActivity home = discussions();
        DiscussionFragment all = feed(home, "All");
        assertTrue(AppRun.waitFor(() -> posts(all) == 2, 10000));

        // The Mine feed offers Delete on every post, also on those of others it lists: the backend refuses those.
        DiscussionFragment mine = feed(home, "Mine");
        chip(mine, "Commented").performClick();
        assertTrue(AppRun.waitFor(() -> shows(mine, "Sharing my notes"), 10000));
        row(mine, "Sharing my notes").findViewById(R.id.drop_down_icon).performClick();
        // The backend refuses to delete a post that Asha does not own. The screen answers with the
        // generic failure toast and both posts remain stored.
        clickPopupItem("Delete");
        assertTrue(AppRun.waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(2, backend.state().discussions().length());

        // In the All feed, Ravi's post offers only Report and Asha's own post offers Delete and
        // Report.
        row(all, "Sharing my notes").findViewById(R.id.drop_down_icon).performClick();
        assertEquals(List.of("Report"), popupItems());
        clickPopupItem("Report");
        assertTrue(AppRun.waitFor(() -> "Post reported.".equals(ShadowToast.getTextOfLatestToast()), 10000));

        row(all, "Any tips").findViewById(R.id.drop_down_icon).performClick();
        assertEquals(List.of("Delete", "Report"), popupItems());
        clickPopupItem("Delete");
        assertTrue(AppRun.waitFor(() -> posts(all) == 1, 10000));
        assertEquals(1, backend.state().discussions().length());

        // Reloaded, the feed no longer holds the post its reader reported.
        DiscussionFragment.mRefreshFeed = true;
        all.onResume();
        assertTrue(AppRun.waitFor(() -> shows(all, "No data found."), 10000));
        assertEquals(0, posts(all));
    }

    @Test
    public void trendingTagOpensItsFeedPagedPastTheSecondPage() throws Exception {
        // All 26 added posts carry #algebra. The two seeded posts also mention it, which is where
        // the trending count of 28 comes from, and only the second seeded post mentions #python.
        HomeScreenActivity home = discussionsWith(26, "Practice set %d for #algebra");
        Fragment section = home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame);
        // The trending list is a child fragment of the Discussions section, found by its type
        // among the section's children.
        TrendingFeedFragment trending = (TrendingFeedFragment) section.getChildFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof TrendingFeedFragment).findFirst().get();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(trending.getView()).contains("#algebra (28)"), 10000));
        assertTrue(AppRun.texts(trending.getView()).contains("#python (1)"));

        rowOf(find(trending.getView(), "#algebra (28)")).performClick();
        TrendingFeedsActivity tag = (TrendingFeedsActivity) AppRun.start(AppRun.nextStarted(10000));
        assertEquals("#algebra", tag.getSupportActionBar().getTitle().toString());
        RecyclerView list = tag.findViewById(R.id.discussion_vertical_list);
        // The tag feed pages by 12, as the main feed does: 12, then 24, then the last 4 of 28. The
        // header row subtracted in posts() is not counted here, so these are raw adapter counts.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 12, 10000));
        scrollToEnd(list);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 24, 10000));
        scrollToEnd(list);
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getItemCount() == 28, 10000));

        // A hashtag link in a post opens the same feed.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("sphashtag://com.galridex.reader.activity/python/"));
        // A resolved target with targetActivity set means the manifest routes this scheme through
        // an activity-alias of TrendingFeedsActivity. The activity is then started by class name
        // with the same link data, and the tag is read from the link's path.
        android.content.pm.ResolveInfo target = home.getPackageManager().resolveActivity(link, 0);
        assertNotNull(target);
        assertEquals(TrendingFeedsActivity.class.getName(), target.activityInfo.targetActivity);
        TrendingFeedsActivity python = (TrendingFeedsActivity) AppRun.start(
                link.setClassName(home, TrendingFeedsActivity.class.getName()));
        assertEquals("#python", python.getSupportActionBar().getTitle().toString());
        RecyclerView pythonList = python.findViewById(R.id.discussion_vertical_list);
        assertTrue(AppRun.waitFor(() -> pythonList.getAdapter().getItemCount() == 1, 10000));
    }

    @Test
    public void blogsAreListedByCategoryReadSavedForLaterAndRemoved() throws Exception {
        JSONObject data = AppRun.data();
        // The organisation flag turns on the Blogs section that the test then picks from the home
        // menu.
        data.getJSONObject("organization").put("newsUpdate", true);
        AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();
        home.selectItemWithInvalidateOptionsMenu("Blogs");
        assertTrue(AppRun.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame)
                instanceof BlogContainerFragment, 10000));
        Fragment section = home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame);
        // The blog section's pager creates its first two pages, the blog list and the categories,
        // before the saved page. The saved page appears as a third child only after the pager is
        // moved to it further down.
        assertTrue(AppRun.waitFor(() -> section.getChildFragmentManager().getFragments().size() == 2, 10000));
        View blogs = section.getChildFragmentManager().getFragments().get(0).getView();
        View categories = section.getChildFragmentManager().getFragments().get(1).getView();
        assertEquals(List.of("Why algebra matters", "Five habits of quick learners", "Planning your study week"),
                titles(blogs));
        assertTrue(AppRun.texts(categories).containsAll(List.of("Study skills (2)", "Mathematics (1)")));

        // The categories page shows each category with its number of blogs. Opening Study skills
        // lists just the two blogs in it, in the same order as the full list.
        find(categories, "Study skills (2)").performClick();
        Activity category = AppRun.start(AppRun.nextStarted(10000));
        assertTrue(AppRun.waitFor(() -> titles(category.getWindow().getDecorView())
                .equals(List.of("Five habits of quick learners", "Planning your study week")), 10000));

        rowOf(find(blogs, "Five habits of quick learners")).performClick();
        NewsDetailActivity article = (NewsDetailActivity) AppRun.start(AppRun.nextStarted(10000));
        WebView page = article.findViewById(R.id.webview);
        // The article loads its page address with a mobile query added. Fetching that address from
        // the backend proves the page text is served there.
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("https://learn.example/blog/five-habits-of-quick-learners?mobile=true", url);
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Short daily sessions beat long weekly ones."));
        }
        // Its share carries that address.
        assertTrue(shadowOf(article).clickMenuItem(R.id.news_share));
        // The share menu starts a chooser, and the intent being shared sits inside it as
        // EXTRA_INTENT. Its text is the title and the page address without the mobile query, on
        // two lines.
        Intent shared = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Five habits of quick learners\nhttps://learn.example/blog/five-habits-of-quick-learners",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        // Saving an article records its slug in the offline news table. The saved page of the
        // pager then lists it as the only saved blog.
        assertTrue(shadowOf(article).clickMenuItem(R.id.news_download));
        assertTrue(AppRun.waitFor(() -> "Article saved.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(GalridexNewsDbHelper.getOfflineNewsUrls(article).contains("five-habits-of-quick-learners"));
        ViewPager pager = section.getView().findViewById(R.id.blogs_view_pager);
        pager.setCurrentItem(2);
        assertTrue(AppRun.waitFor(() -> section.getChildFragmentManager().getFragments().size() == 3, 10000));
        View favourites = section.getChildFragmentManager().getFragments().get(2).getView();
        assertTrue(AppRun.waitFor(() -> titles(favourites).equals(List.of("Five habits of quick learners")), 10000));

        // A link in the article opens in the outside-link viewer.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://learn.example/s/store");
        Activity link = AppRun.start(AppRun.nextStarted(10000));
        assertEquals("https://learn.example/s/store", link.getIntent().getDataString());
        assertEquals("www.learn.example", ((NewsLinkActivity) link).getSupportActionBar().getSubtitle().toString());

        // Removing the saved article empties the offline table again, since it was the only saved
        // one.
        assertTrue(shadowOf(article).clickMenuItem(R.id.news_delete));
        assertTrue(AppRun.waitFor(() -> "Article removed.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(GalridexNewsDbHelper.getOfflineNewsUrls(article).isEmpty());
    }

    @Test
    public void liveClassChatSendsAndReceivesUntilBlockedOrSwitchedOff() throws Exception {
        // The default seed is enough here: the chat runs on Firestore, keyed by the live item's
        // ITEM_ID, and the backend only supplies the course and the live item.
        AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();
        // The course contents open a live class with the chat token its backend answer gives.
        LiveClassActivity live = (LiveClassActivity) AppRun.start(
                CourseTest.open(CourseTest.openCourse(home, "Spoken English in 30 Days"), "Speaking circle: week 1"));
        RecyclerView messages = live.findViewById(R.id.chat_message_recycler_view);
        assertTrue(AppRun.waitFor(() -> messages.getAdapter() != null, 10000));
        TextView input = live.findViewById(R.id.chat_input);

        input.setText("Hello class");
        live.findViewById(R.id.chat_send).performClick();
        assertTrue(AppRun.waitFor(() -> messages.getAdapter().getItemCount() == 1, 10000));
        // Messages live under chats/ITEM_ID/messages. A message written there directly as Ravi,
        // with a server timestamp, must reach Asha's open chat list.
        DocumentReference room = FirebaseFirestore.getInstance().collection("chats").document(live.getIntent().getStringExtra("ITEM_ID"));
        java.util.Map<String, Object> reply = new java.util.HashMap<>();
        reply.put("date", FieldValue.serverTimestamp());
        reply.put("txt", "Hi Asha");
        reply.put("uname", "Ravi Kumar");
        reply.put("uid", RAVI);
        room.collection("messages").add(reply);
        assertTrue(AppRun.waitFor(() -> messages.getAdapter().getItemCount() == 2, 10000));
        assertTrue(AppRun.texts(messages).containsAll(List.of("Asha Verma", "Hello class", "Ravi Kumar", "Hi Asha")));

        // A blocked user sends nothing.
        room.collection("users").document(ASHA).set(java.util.Collections.singletonMap("isBlocked", true), SetOptions.merge());
        assertTrue(AppRun.waitFor(() -> !input.isEnabled(), 10000));
        input.setText("Still here?");
        live.findViewById(R.id.chat_send).performClick();
        // The send is tried while blocked, and then 300 ms pass with no condition. The message
        // count must still be 2, so nothing was added.
        AppRun.waitFor(() -> false, 300);
        assertEquals(2, messages.getAdapter().getItemCount());

        // The admin's switch takes the input away.
        assertEquals(View.VISIBLE, live.findViewById(R.id.chat_input_container).getVisibility());
        // The room document's chatEnabled field is written with a merge, so the room's other
        // fields stay. Switching it off hides the whole input container, not just the text box.
        room.set(java.util.Collections.singletonMap("chatEnabled", false), SetOptions.merge());
        assertTrue(AppRun.waitFor(() -> live.findViewById(R.id.chat_input_container).getVisibility() == View.GONE, 10000));
    }

    @Test
    public void courseItemDiscussionHoldsThatItemsPostsAndAsksInIt() throws Exception {
        JSONObject data = AppRun.data();
        // Two Ravi posts are added at indexes 2 and 3. One is given lesson-1 and the other
        // lesson-2 of the same course, so an item's feed must match the item as well as the
        // course.
        addPosts(data, 2, RAVI, "Question %d on the lesson");
        JSONArray seeded = data.getJSONArray("discussions");
        seeded.getJSONObject(2).put("courseId", ALGEBRA).put("courseItemId", "lesson-1");
        seeded.getJSONObject(3).put("courseId", ALGEBRA).put("courseItemId", "lesson-2");
        BackendServer backend = AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();
        // A course page's discussion button (WebviewActivity, CoursePdfPlayerActivity) opens its item's discussion.
        AppCompatActivity lesson = (AppCompatActivity) AppRun.start(new Intent(home, CourseItemDiscussionActivity.class)
                .putExtra("ITEM_ID", "lesson-1").putExtra("ITEM_TITLE", "Lesson one").putExtra("COURSE_ID", ALGEBRA)
                .putExtra("IS_SAMPLE", false));
        // The item screen hosts a DiscussionFragment of its own. Its chips begin with an unpadded
        // All, unlike the home feed's.
        DiscussionFragment feed = (DiscussionFragment) lesson.getSupportFragmentManager().findFragmentById(R.id.discussion_frame);
        assertTrue(AppRun.waitFor(() -> posts(feed) == 1, 10000));
        assertTrue(shows(feed, "Question 1 on the lesson"));
        assertEquals(List.of("All", "Started", "Commented", "Tagged"), chips(feed));

        header(feed).findViewById(R.id.post_question_container).performClick();
        StartDiscussionActivity ask = (StartDiscussionActivity) AppRun.start(AppRun.nextStarted(10000));
        ((TextView) ask.findViewById(R.id.add_post_edit_text)).setText("How do I factor x squared minus one?");
        shadowOf(ask).clickMenuItem(R.id.send_post);
        assertTrue(AppRun.waitFor(ask::isFinishing, 10000));
        // A post asked from an item's feed is stored with that course id and item id, so it joins
        // that item's feed.
        JSONArray posts = backend.state().discussions();
        JSONObject asked = posts.getJSONObject(posts.length() - 1);
        assertEquals(ALGEBRA, asked.getString("courseId"));
        assertEquals("lesson-1", asked.getString("courseItemId"));

        // The reload shows the seeded lesson-1 post and the new one. Started then narrows the feed
        // to the question Asha asked.
        feed.onResume();
        assertTrue(AppRun.waitFor(() -> posts(feed) == 2, 10000));
        chip(feed, "Started").performClick();
        assertTrue(AppRun.waitFor(() -> posts(feed) == 1, 10000));
        assertTrue(shows(feed, "How do I factor"));

        // A learner on a course sample may read but not ask (the lesson's discussion was left: paused).
        feed.onPause();
        AppCompatActivity sample = (AppCompatActivity) AppRun.start(new Intent(home, CourseItemDiscussionActivity.class)
                .putExtra("ITEM_ID", "lesson-1").putExtra("ITEM_TITLE", "Lesson one").putExtra("COURSE_ID", ALGEBRA)
                .putExtra("IS_SAMPLE", true));
        DiscussionFragment sampleFeed = (DiscussionFragment) sample.getSupportFragmentManager().findFragmentById(R.id.discussion_frame);
        // A sample reader sees the same two posts. Tapping the post box only shows the enrol
        // toast, and no screen is started within 300 ms.
        assertTrue(AppRun.waitFor(() -> posts(sampleFeed) == 2, 10000));
        header(sampleFeed).findViewById(R.id.post_question_container).performClick();
        assertEquals("Please enroll in the course to ask your doubts and add comments.", ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.nextStarted(300));
    }

    /** Signs in and opens the Discussions section of the home screen. */
    private static HomeScreenActivity discussions() {
        // The section is chosen by its menu title. The wait returns once the All feed fragment has
        // a view, and a timeout here is not checked, so callers wait again for its posts.
        HomeScreenActivity home = AppRun.signIn();
        home.selectItemWithInvalidateOptionsMenu("Discussions");
        AppRun.waitFor(() -> feed(home, "All") != null, 10000);
        return home;
    }

    /** Opens the Discussions section with this many posts of Ravi's added to the seeded ones. */
    private static HomeScreenActivity discussionsWith(int count, String text) throws Exception {
        // The posts are added to the seed before the backend is given it, so the feed's first load
        // already sees them.
        JSONObject data = AppRun.data();
        addPosts(data, count, RAVI, text);
        AppRun.backend(data);
        return discussions();
    }

    /** An organisation that is no course platform (its feed offers groups) but sells courses, so it has Discussions. */
    private static JSONObject otherPlatform(JSONObject data) throws Exception {
        // Changing only the organisation type makes the feed offer group chips. The rest of the
        // seed, with courses included, is unchanged.
        data.getJSONObject("organization").put("type", "publisher-store");
        return data;
    }

    /** Adds posts numbered from 1, older than the seeded ones, the first newest. */
    private static void addPosts(JSONObject data, int count, String ownerId, String text) throws Exception {
        // The new posts go after the seeded ones. Each is given a padded five-digit number as its
        // id suffix and an empty comments list. Its time counts down from the seeded posts' time:
        // i = 1 gives 23:58 and i = 28 gives 23:31, so a larger number is older. The minute
        // formula only holds up to 59 posts a given hour; i = 60 gives 22:59.
        JSONArray posts = data.getJSONArray("discussions");
        for (int i = 1; i <= count; i++) {
            posts.put(new JSONObject().put("_id", String.format("7b1c0c0ffee00000000%05d", i)).put("ownerId", ownerId)
                    .put("post-html-text", "<p>" + String.format(text, i) + "</p>")
                    .put("createdDate", new JSONObject().put("$date", String.format("2025-12-01T%02d:%02d:00.000Z", 23 - i / 60, 59 - i % 60)))
                    .put("comments", new JSONArray()));
        }
    }

    /** The seeded data with a comment on the second seeded post (Ravi's). */
    private static JSONObject commented(String userId, String text) throws Exception {
        // The comment goes on the second seeded post. With no date given, comment() puts a fixed
        // time on it, earlier than the second comment one test adds.
        JSONObject data = AppRun.data();
        data.getJSONArray("discussions").getJSONObject(1).getJSONArray("comments")
                .put(comment("6a1c0c0ffee8000000000311", userId, text, null));
        return data;
    }

    /**
     * Comments carry their text as HTML paragraphs, and the date as a $date object, as posts do.
     */
    private static JSONObject comment(String id, String userId, String text, String date) throws Exception {
        return new JSONObject().put("_id", id).put("userId", userId).put("comment-html-text", "<p>" + text + "</p>")
                .put("createdDate", new JSONObject().put("$date", date == null ? "2026-01-13T10:00:00.000Z" : date));
    }

    /** The feed fragment of this type in the Discussions section. */
    private static DiscussionFragment feed(HomeScreenActivity home, String type) {
        // Returns null, rather than failing, while the section is missing or not yet added, or
        // while no feed fragment of this type has a view. That lets discussions() poll it with
        // waitFor.
        Fragment section = home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame);
        if (section == null || !section.isAdded()) {
            return null;
        }
        for (Fragment fragment : section.getChildFragmentManager().getFragments()) {
            // Feeds are told apart by the FEED_TYPE string in their arguments, such as All or
            // Mine.
            if (fragment instanceof DiscussionFragment && fragment.getView() != null
                    && type.equals(fragment.getArguments().getString("FEED_TYPE"))) {
                return (DiscussionFragment) fragment;
            }
        }
        return null;
    }

    private static RecyclerView list(DiscussionFragment feed) {
        return feed.getView().findViewById(R.id.discussion_vertical_list);
    }

    /** The number of posts the feed holds (its rows less the header). */
    private static int posts(DiscussionFragment feed) {
        RecyclerView list = list(feed);
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount() - 1;
    }

    /** The titles of the blog rows under a view, in order. */
    private static List<String> titles(View view) {
        View list = view.findViewById(R.id.rss_item_list);
        if (list != null) {
            // The list is laid out tall, at 4000 pixels, so every blog row gets bound before the
            // titles are collected. A list not laid out would have no row views.
            AppRun.layOut(list, 480, 4000);
        }
        List<String> titles = new ArrayList<>();
        collectTitles(view, titles);
        return titles;
    }

    /**
     * Searches depth-first and collects only visible news_title views, in layout order. A matching
     * view's children are not searched.
     */
    private static void collectTitles(View view, List<String> titles) {
        if (view.getId() == R.id.news_title && view.getVisibility() == View.VISIBLE) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTitles(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    /** The feed's row whose post starts with this text. */
    private static View row(DiscussionFragment feed, String start) {
        // Only rows that are currently laid out are checked, so a post scrolled off screen is not
        // found. The error lists every text under the list to show what was there.
        RecyclerView list = list(feed);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView post = list.getChildAt(i).findViewById(R.id.txt_question);
            if (post != null && post.getText().toString().startsWith(start)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No post " + start + " in " + AppRun.texts(list));
    }

    /** The list row that holds a view. */
    private static View rowOf(View view) {
        // Climbs parents until the direct child of a RecyclerView, which is the row whose click
        // opens the item.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The text view under a view that shows exactly this. */
    private static View find(View view, String text) {
        // Exact match, depth-first. The first match in child order wins, and null is returned when
        // nothing under the view shows the text.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hands a discussion push to the push service, taps the notification it shows and returns what it starts. */
    private static Intent tapPush(Activity activity, String link) throws Exception {
        // The push's category and link are what the messaging service reads to build its
        // notification.
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("category", "DISCUSSION");
        data.put("link", link);
        org.robolectric.Robolectric.setupService(com.galridex.reader.services.MyFirebaseMessagingService.class)
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
        android.app.NotificationManager manager = (android.app.NotificationManager)
                activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> shown = shadowOf(manager).getAllNotifications();
        // The newest notification is taken, so pushes from earlier in the same test do not
        // interfere. Firing its content intent queues the start that nextStarted returns.
        shown.get(shown.size() - 1).contentIntent.send();
        return AppRun.nextStarted(10000);
    }

    /** Shows the feed's last row, as scrolling to the end does. */
    private static void scrollToEnd(DiscussionFragment feed) {
        scrollToEnd(list(feed));
    }

    private static void scrollToEnd(RecyclerView list) {
        // Scrolling to the last adapter position and laying the list out binds the last row. The
        // feed uses that to ask for its next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppRun.layOut(list, 480, 800);
    }

    private static View header(DiscussionFragment feed) {
        RecyclerView list = list(feed);
        // Scrolls back to the top first, because the header holder exists only while row 0 is laid
        // out.
        list.scrollToPosition(0);
        AppRun.layOut(list, 480, 800);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static RecyclerView chipList(DiscussionFragment feed) {
        return header(feed).findViewById(R.id.discussion_groups_recycler_view);
    }

    /** The group chips in the feed's header. */
    private static List<String> chips(DiscussionFragment feed) {
        RecyclerView chips = chipList(feed);
        // Laid out 4000 pixels wide, so every chip in the horizontal list gets a child view to
        // read.
        AppRun.layOut(chips, 4000, 100);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            names.add(((TextView) chips.getChildAt(i).findViewById(R.id.tag_textview)).getText().toString());
        }
        return names;
    }

    private static View chip(DiscussionFragment feed, String name) {
        RecyclerView chips = chipList(feed);
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView tag = chips.getChildAt(i).findViewById(R.id.tag_textview);
            // Labels are trimmed before comparing, so the padded All chip matches "All".
            if (tag.getText().toString().trim().equals(name)) {
                return tag;
            }
        }
        throw new AssertionError("No chip " + name + " in " + chips(feed));
    }

    /** The titles of the visible items of the menu popup shown last. */
    private static List<String> popupItems() {
        // The latest popup's list adapter holds MenuItems. Their titles come out in display order,
        // which includes only the items the menu left visible.
        ListAdapter adapter = popupList().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private static void clickPopupItem(String title) {
        ListView list = popupList();
        // The position in the title list is the adapter position that the click is made at.
        int position = popupItems().indexOf(title);
        assertTrue(title + " not in " + popupItems(), position >= 0);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        // The condition holds at once and the time limit is zero, so waitFor returns straight away
        // after the click.
        AppRun.waitFor(() -> true, 0);
    }

    private static ListView popupList() {
        // Robolectric records the latest popup shown anywhere in the application, so this reads
        // whichever menu was opened last.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        return AppRun.first(popup.getContentView(), ListView.class);
    }

    /** Whether a row of the feed shows a text starting with this. */
    private static boolean shows(DiscussionFragment feed, String start) {
        // Reads every text under the fragment's view, so the header and the empty view count as
        // well as the post rows. That is how "No data found." and "No more posts." are checked.
        return AppRun.texts(feed.getView()).stream().anyMatch(text -> text.startsWith(start));
    }

    @Test
    public void blogOpenedFromItsPushIsSavedForLater() throws Exception {
        // Only the id goes in the intent. The article is looked up from the backend by that id
        // before it can be saved.
        AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();
        // A blog push opens the article by its id alone.
        NewsDetailActivity article = (NewsDetailActivity) AppRun.start(new Intent(home, NewsDetailActivity.class)
                .putExtra("blog_id", "five-habits-of-quick-learners"));
        assertTrue(shadowOf(article).clickMenuItem(R.id.news_download));
        assertTrue(AppRun.waitFor(() -> "Article saved.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(GalridexNewsDbHelper.getOfflineNewsUrls(article).contains("five-habits-of-quick-learners"));
    }

    @Test
    public void aLinkInACommentEndsWithItsAddress() throws Exception {
        // With the default seed, the second seeded post has no comments, so the new comment is
        // stored at index 0.
        BackendServer backend = AppRun.backend();
        DiscussionFragment all = feed(discussions(), "All");
        assertTrue(AppRun.waitFor(() -> posts(all) == 2, 10000));
        row(all, "Sharing my notes").findViewById(R.id.btn_answer).performClick();
        CommentDetailActivity comments = (CommentDetailActivity) AppRun.start(AppRun.nextStarted(10000));
        ((TextView) comments.findViewById(R.id.add_comment_edit_text)).setText("See https://learn.example/notes/week2 for more");
        comments.findViewById(R.id.add_comment_btn).performClick();
        View thread = comments.findViewById(R.id.comment_vertical_list);
        assertTrue(AppRun.waitFor(() -> AppRun.texts(thread).stream().anyMatch(text -> text.startsWith("See https")), 10000));
        String html = backend.state().discussions().getJSONObject(1).getJSONArray("comments").getJSONObject(0).getString("comment-html-text");
        // The address in the comment text is stored as a link whose visible text is the address
        // itself, and the words after it stay as plain text after the closing tag.
        assertTrue(html, html.contains(">https://learn.example/notes/week2</a> for more</p>"));
    }
}
