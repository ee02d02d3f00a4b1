/*
 * Robolectric tests drive the home screen after sign-in, checking which sections appear, which one
 * opens first and what each one lists. Each test starts a backend through AppRun, from seed data
 * that it may edit first, then signs in and acts through the bottom bar, the options menu or
 * launch intents. The app loads its content in the background, so the tests poll the views with
 * AppRun.waitFor rather than asserting at once. The helpers read the bottom bar's titles, the row
 * count of the course list and the WebViews inside the content frame. Static restart flags on
 * HomeScreenActivity and Utility outlive each test, so the @After method resets them once
 * background work has settled.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.utility.Utility;
import com.ziaias.courses.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Every test starts its own backend and signs in again, so the only state tests share is the app's
 * static fields.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The wait allows up to 10 s for the AsyncTask pool to have no active thread and the main
     * looper to be idle. Its result is ignored, so a load that never ends does not fail the
     * teardown.
     */
    @After
    public void clearStaticFlags() {
        // Loads still running finish on this test's screens, not in the next test's set-up.
        AppRun.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle(), 10000);
        // Both flags are static, so values set by restartFlagRebuildsHomeOnResume would otherwise
        // carry into the next test run in the same JVM.
        HomeScreenActivity.mActivitityRestartedFlag = false;
        Utility.mRestartHomeScreen = false;
    }

    @Test
    public void signInOpensLandingSectionWithOwnedCourses() throws Exception {
        // Called with no argument, the backend serves the seed data unchanged.
        AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();

        // The bottom bar is asserted without waiting, so its items exist once sign-in returns; the
        // course rows arrive later and need waitFor.
        assertEquals(Arrays.asList("My Courses", "Store", "Discussions"), bottomBar(home));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).contains("Algebra Foundations"), 10000));
        assertEquals("My Courses", home.getTitle().toString());
        assertTrue(AppRun.texts(home).contains("Spoken English in 30 Days"));
        // Two rows means the list has its adapter and holds both owned courses; courseCount gives
        // -1 while the list or adapter is missing.
        assertEquals(2, courseCount(home));
    }

    @Test
    public void bottomBarAndCallersSwitchToStoreAndDiscussions() throws Exception {
        AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();

        // The Store list holds 4 courses, which include the already owned "Spoken English in 30
        // Days", shown with its price button.
        bottomBarItem(home, "Store").performClick();
        assertTrue(AppRun.waitFor(() -> courseCount(home) == 4, 10000));
        assertEquals("Store", home.getTitle().toString());
        assertTrue(AppRun.texts(home).containsAll(Arrays.asList("Spoken English in 30 Days", "Buy ₹ 499")));

        // Switches section through the activity's own method rather than a bar click, the way
        // other callers do.
        home.selectItemWithInvalidateOptionsMenu("Discussions");
        // Tag chips show the post count in brackets, so "#algebra (2)" means two posts carry that
        // tag.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(home).contains("#algebra (2)"), 10000));
        assertEquals("Discussions", home.getTitle().toString());
        assertTrue(AppRun.texts(home).contains("#python (1)"));
        // "All" holds both posts, "Mine" only the learner's own.
        assertTrue(AppRun.waitFor(() -> count(home, "Any tips for the #algebra quiz") == 2, 10000));
        // count matches by prefix across every list on screen, so 1 means this post appears only
        // under "All".
        assertEquals(1, count(home, "Sharing my notes on #algebra"));
    }

    @Test
    public void emptyCourseListLeadsToTheStore() throws Exception {
        JSONObject data = AppRun.data();
        // Without a "library" key the user owns no courses.
        data.getJSONArray("users").getJSONObject(0).remove("library");
        AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();

        View goToStore = home.findViewById(R.id.no_content_button2);
        // The button becomes visible only after the course load reports an empty result.
        assertTrue(AppRun.waitFor(() -> goToStore.getVisibility() == View.VISIBLE, 10000));
        // The value is 0 rather than -1: the list and its adapter exist but hold no rows.
        assertEquals(0, courseCount(home));
        goToStore.performClick();
        assertTrue(AppRun.waitFor(() -> courseCount(home) == 4, 10000));
        assertEquals("Store", home.getTitle().toString());
    }

    @Test
    public void helpShowsFaqAndContactPagesOfTheOrganisation() throws Exception {
        AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();

        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_help));
        // The help section builds two WebViews; webViews collects them depth-first in child order,
        // so index 0 is the FAQ page and index 1 the contact page.
        assertTrue(AppRun.waitFor(() -> webViews(home).size() == 2, 10000));
        assertEquals("Help & Support", home.getTitle().toString());
        assertTrue(AppRun.texts(home).containsAll(Arrays.asList("FAQs", "Contact Us")));
        String faqUrl = shadowOf(webViews(home).get(0)).getLastLoadedUrl();
        String contactUrl = shadowOf(webViews(home).get(1)).getLastLoadedUrl();
        assertEquals("https://learn.example/faqs?mobile", faqUrl);
        assertEquals("https://learn.example/contactus?mobile", contactUrl);
        // fetch opens a real URL connection to the backend, checking the page each WebView was
        // pointed at and not only its address.
        assertTrue(fetch(faqUrl).contains("Can I study offline?"));
        assertTrue(fetch(contactUrl).contains("support@learn.example"));
    }

    @Test
    public void aboutLoadsTheOrganisationPage() throws Exception {
        AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();

        assertTrue(shadowOf(home).clickMenuItem(R.id.action_about));
        assertTrue(AppRun.waitFor(() -> webViews(home).size() == 1, 10000));
        assertEquals("About", home.getTitle().toString());
        String url = shadowOf(webViews(home).get(0)).getLastLoadedUrl();
        assertEquals("https://learn.example/aboutus?mobile", url);
        assertTrue(fetch(url).contains("About Ziaias Academy"));
    }

    @Test
    public void organisationSettingsGiveTheSections() throws Exception {
        JSONObject data = AppRun.data();
        JSONObject org = data.getJSONObject("organization");
        // Store courses are switched off while eBooks, videos and news are switched on for a
        // publisher store.
        org.put("type", "publisher-store").put("storeCourses", false).put("storeEbooks", true)
                .put("storeVideos", true).put("newsUpdate", true);
        // An empty landing screen leaves the choice of first section to the app, and about-us is
        // switched off.
        org.getJSONObject("androidOptions").put("landingScreen", "").put("aboutUs", false);
        AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();

        // Without store courses, "My Courses" and "Discussions" drop out; the eBook and video
        // flags add their own sections, and news appears as "Blogs".
        assertEquals(Arrays.asList("My eBooks", "My Videos", "Store", "Blogs"), bottomBar(home));
        // With no landing screen set, the first section, "My eBooks", opens.
        assertTrue(AppRun.waitFor(() -> "My eBooks".equals(home.getTitle().toString()), 10000));
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // The menu items stay in the menu; only their visibility follows the organisation's
        // settings.
        assertFalse(menu.findItem(R.id.action_about).isVisible());
        assertTrue(menu.findItem(R.id.action_help).isVisible());
    }

    @Test
    public void goToTabSelectsTheSectionItNames() throws Exception {
        AppRun.backend();
        // Signing in first leaves a session, so the splash screen started next goes on to the home
        // screen rather than to login.
        AppRun.signIn();

        // A discussion notification restarts the app with the tab to open.
        Activity screen = AppRun.reach(AppRun.start(new Intent(RuntimeEnvironment.getApplication(),
                SplashScreenActivity.class).putExtra("GO_TO_TAB", "Discussions")), HomeScreenActivity.class);
        assertTrue(AppRun.waitFor(() -> "Discussions".equals(screen.getTitle().toString()), 10000));

        // A section this organisation does not have falls back to its first section.
        Activity other = AppRun.start(new Intent(screen, HomeScreenActivity.class).putExtra("GO_TO_TAB", "My eBooks"));
        // The default organisation's sections are My Courses, Store and Discussions, so the first
        // of them is "My Courses".
        assertTrue(AppRun.waitFor(() -> "My Courses".equals(other.getTitle().toString()), 10000));
    }

    @Test
    public void restartFlagRebuildsHomeOnResume() throws Exception {
        AppRun.backend();
        AppRun.signIn();
        // setup() runs create, start and resume, with the intent asking for the Store tab.
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class).putExtra("GO_TO_TAB", "Store"))
                .setup();
        HomeScreenActivity before = controller.get();
        // A plain pause and resume, with both flags false, must keep the same activity instance.
        controller.pause().resume();
        // The condition is never true, so this always waits the full 500 ms, giving a wrongly
        // started recreate time to happen before the check.
        AppRun.waitFor(() -> false, 500);
        assertSame(before, controller.get());

        controller.pause();
        // Both flags are set between pause and resume, so the next onResume finds them and
        // rebuilds the activity.
        Utility.mRestartHomeScreen = true;
        HomeScreenActivity.mActivitityRestartedFlag = true;
        controller.resume();
        // Once rebuilt, the controller hands back the new instance; the flags read false and the
        // new screen keeps the intent's Store tab with its 4 courses.
        assertTrue(AppRun.waitFor(() -> controller.get() != before, 5000));
        HomeScreenActivity after = controller.get();
        assertNotSame(before, after);
        assertFalse(HomeScreenActivity.mActivitityRestartedFlag);
        assertFalse(Utility.mRestartHomeScreen);
        assertTrue(AppRun.waitFor(() -> courseCount(after) == 4, 10000));
        assertEquals("Store", after.getTitle().toString());
    }

    /**
     * Every child of the bottom bar is cast to TextView, so a child of another kind throws
     * ClassCastException.
     */
    private static List<String> bottomBar(Activity home) {
        ViewGroup bar = home.findViewById(R.id.bottom_bar);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            titles.add(((TextView) bar.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns the first child whose text equals the title; the error lists the titles present to
     * show what was there instead.
     */
    private static View bottomBarItem(Activity home, String title) {
        ViewGroup bar = home.findViewById(R.id.bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(title)) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("No bottom bar item " + title + " in " + bottomBar(home));
    }

    /** The number of courses in the course list the current section shows. */
    private static int courseCount(Activity home) {
        // The list is searched inside the content frame only. -1 (no list or no adapter yet) stays
        // distinct from 0 (an empty list).
        RecyclerView list = home.findViewById(R.id.home_content_frame).findViewById(R.id.course_items_list);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** How many texts on the screen start with this. */
    private static long count(Activity activity, String start) {
        // Matching by prefix ignores whatever follows the given start, such as counts or dates
        // appended to a post.
        return AppRun.texts(activity).stream().filter(text -> text.startsWith(start)).count();
    }

    private static List<WebView> webViews(Activity activity) {
        List<WebView> found = new ArrayList<>();
        collectWebViews(activity.findViewById(R.id.home_content_frame), found);
        return found;
    }

    /**
     * Recurses through ViewGroups in child order and does not look inside a WebView's own
     * children.
     */
    private static void collectWebViews(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectWebViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The page the replacement serves at this URL (the JVM resolves *.example to it). */
    private static String fetch(String url) throws Exception {
        // Reads the whole response body and decodes it as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
