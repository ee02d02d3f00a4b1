/*
 * Drives the video library end to end under Robolectric. It seeds the app data so the organisation
 * sells videos and the first user owns two catalogue items, one with an HLS stream URL and one
 * with a YouTube embed URL, then builds the backend from that data and signs in. From My Videos it
 * checks the category list, that the YouTube item opens the web view, and that the category item
 * opens the player with the user's auth token appended. After the player has run for a while, it
 * reads the video session back from the backend and expects 15 seconds recorded. The section
 * helper finds a bottom-bar entry by its visible text.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LibraryEndLevelVideoListActivity;
import com.galridex.reader.activity.LibraryVideoCategoryActivity;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.network.ApiClient;
import com.google.android.material.tabs.TabLayout;
import com.ziaias.courses.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/** The video library: from the home screen's My Videos through its categories to a player. */
@RunWith(RobolectricTestRunner.class)
public class CourseVideoTest {

    /**
     * These ids both locate the catalogue items to edit and are the values expected later in
     * intents and in the session request.
     */
    static final String FRACTIONS = "6a1c0c0ffee0000000000721";
    static final String JAVA = "6a1c0c0ffee0000000000722";

    @Test
    public void videoLibraryDrillsDownByCategoryAndPlays() throws Exception {
        // The organisation sells videos, and the learner owns the two of the catalogue.
        JSONObject data = AppRun.data();
        data.getJSONObject("organization").put("storeVideos", true);
        JSONArray catalogue = data.getJSONArray("catalogue");
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject item = catalogue.getJSONObject(i);
            if (item.getString("_id").equals(FRACTIONS)) {
                // The player intent later must start with this exact URL followed by the authToken
                // query.
                item.getJSONObject("galridex:resource").put("galridex:url", "https://learn.example/readerapi/videos/" + FRACTIONS + "/index.m3u8");
            } else if (item.getString("_id").equals(JAVA)) {
                // This URL is expected verbatim in the web view intent's url_extra.
                item.getJSONObject("galridex:resource").put("galridex:url", "https://www.youtube.com/embed/q0ffee0000B");
            }
        }
        JSONObject asha = data.getJSONArray("users").getJSONObject(0);
        // JSONArray.put returns the array, so the chain appends both ids.
        asha.getJSONArray("library").put(FRACTIONS).put(JAVA);
        // Every edit to data comes before this call, which builds the backend from it.
        BackendServer backend = AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();

        // My Videos opens the library at its top level: its categories, and all the videos under Home.
        section(home, "My Videos").performClick();
        LibraryVideoCategoryActivity top = AppRun.reach(home, LibraryVideoCategoryActivity.class);
        ViewPager pager = top.findViewById(R.id.store_category_viewpager);
        // The pager gets its adapter only once the library has loaded, so this waits up to 10
        // seconds.
        assertTrue(AppRun.waitFor(() -> pager.getAdapter() != null, 10000));
        assertEquals("My Videos", top.getSupportActionBar().getTitle().toString());
        RecyclerView categories = top.findViewById(R.id.store_categories_list);
        // The activity's texts are the failure message. Each count is 1 because each owned video
        // falls under one category.
        assertTrue(AppRun.texts(top).toString(), AppRun.waitFor(() -> AppRun.texts(categories).containsAll(Arrays.asList("Mathematics (1)", "Computing (1)")), 5000));

        // A YouTube video from the Home tab plays in the web view.
        TabLayout tabs = top.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(pager).contains("Java Collections Tour"), 5000));
        // The pager's child at index 1 is taken to be the page of the tab just selected.
        CourseTest.row(AppRun.first(pager.getChildAt(1), RecyclerView.class), "Java Collections Tour").performClick();
        Intent web = AppRun.nextStarted(5000);
        assertEquals(SecondaryWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.youtube.com/embed/q0ffee0000B", web.getStringExtra("url_extra"));

        // A category with no sub-categories gives the list of its videos; a video there plays in the player.
        tabs.getTabAt(0).select();
        CourseTest.row(categories, "Mathematics (1)").performClick();
        // The top-level category opens another category screen, which, with no sub-categories,
        // goes straight on to the list, so both are reached in turn.
        LibraryVideoCategoryActivity maths = AppRun.reach(top, LibraryVideoCategoryActivity.class);
        LibraryEndLevelVideoListActivity list = AppRun.reach(maths, LibraryEndLevelVideoListActivity.class);
        assertEquals("Mathematics", list.getSupportActionBar().getTitle().toString());
        RecyclerView videos = list.findViewById(R.id.videos_gridview);
        assertEquals(1, CourseTest.count(videos));
        CourseTest.row(videos, "Fractions Explained").performClick();
        Intent play = AppRun.nextStarted(5000);
        assertEquals(VideoPlayerActivity2.class.getName(), play.getComponent().getClassName());
        // A prefix check allows more query parameters after the token.
        assertTrue(play.getDataString(), play.getDataString().startsWith("https://learn.example/readerapi/videos/" + FRACTIONS
                + "/index.m3u8?authToken=" + backend.state().user("asha@learn.example").getString("authToken")));
        assertEquals(FRACTIONS, play.getStringExtra("ITEM_ID"));
        AppRun.start(play);

        // Fifteen seconds on, the player has added them to the learner's session of the video, found by the video's id.
        Thread.sleep(15000);
        Map<String, String> video = new HashMap<>();
        video.put("videoId", FRACTIONS);
        // Posting a time of 0 reads the session back without adding to it, so the response should
        // carry the player's 15 seconds.
        video.put("time", "0");
        assertTrue(AppRun.waitFor(() -> {
            try {
                return ApiClient.doPostRequest("users/videoSession/time/update", new HashMap<>(video)).getResponse().contains("\"time\":15");
            } catch (IOException e) {
                // A network failure ends the wait with a test failure rather than another attempt.
                throw new AssertionError(e);
            }
        }, 5000));
    }

    /** The entry of the home screen's bottom bar with this title. */
    static View section(HomeScreenActivity home, String title) {
        View bar = home.findViewById(R.id.bottom_bar);
        // The bar and each of its entries are cast directly, so a child that is not a TextView
        // throws a ClassCastException.
        for (int i = 0; i < ((android.view.ViewGroup) bar).getChildCount(); i++) {
            View child = ((android.view.ViewGroup) bar).getChildAt(i);
            if (((TextView) child).getText().toString().equals(title)) {
                return child;
            }
        }
        // When no entry matches, the failure names the missing title.
        throw new AssertionError("No section " + title);
    }
}
