/*
 * Robolectric tests that sign a learner in, open My Courses, archived courses and a course's
 * contents, and check what each tap leads to: toasts, dialogs, the intent of the next screen and
 * the data the backend holds afterwards. Each test builds its backend through AppRun, sometimes
 * after editing the JSON data first, and changes the per-user JSON from backend.state() between
 * steps so the server answers differently. The static helpers work in layers: reveal expands every
 * section and scrolls to a row, while tap, download, downloadIcon and open act on that row.
 * openCourse, row, count, menuChoice and returnTo drive the lists and the screen lifecycle. report
 * reads a course's progress back from the server as raw JSON text, which the tests match by
 * substring.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.model.Parent;

import com.galridex.reader.activity.ArchiveCoursesActivity;
import com.galridex.reader.activity.CourseAssignmentActivity;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseGuideActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.DownloadReceiverActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.activity.YouTubePlayerActivity;
import com.galridex.reader.activity.ZoomLiveClassActivity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.exoplayer2.Player;
import com.google.android.material.tabs.TabLayout;
import com.ziaias.courses.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** My Courses, archived courses and a course's contents, reached from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class CourseTest {

    /**
     * Course ids as the backend data holds them; tests use them in intent extras, expected stream
     * URLs, edits to the server state and report lookups.
     */
    static final String SPOKEN = "6a1c0c0ffee0000000000201";
    static final String ALGEBRA = "6a1c0c0ffee0000000000202";

    /** Players leave these set for the screens under them; each test starts without them. */
    @Before
    public void clearStaticFlags() {
        // These fields are static, so they outlive one test's activities within the same JVM;
        // without this reset, a value left by an earlier test would change whether the next test's
        // screens reload their lists.
        CourseTocActivity2.sRefreshItemFlag = false;
        MyCoursesFragment.sRefreshCourseListFlag = false;
    }

    /**
     * Archiving moves a course out of the home list and into the archive screen, and the server's
     * archivedCourses array follows each step.
     */
    @Test
    public void archivedCourseLeavesMyCoursesAndComesBackWhenUnarchived() throws Exception {
        BackendServer backend = AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();
        RecyclerView list = home.findViewById(R.id.course_items_list);
        // count gives -1 until an adapter is set, so this waits for the loaded list itself rather
        // than an empty placeholder.
        assertTrue(AppRun.waitFor(() -> count(list) == 2, 10000));

        // The archive icon opens a popup menu; menuChoice picks its entry by the text shown.
        menuChoice(row(list, "Algebra Foundations").findViewById(R.id.archive_course_icon), "Archive");
        assertTrue(AppRun.waitFor(() -> count(list) == 1, 10000));
        assertEquals("Course archived.", ShadowToast.getTextOfLatestToast());
        // The hint after archiving is a PopupWindow whose content view is a single TextView, read
        // through the application shadow.
        assertEquals("Archived courses can be found here.", ((TextView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView()).getText().toString());
        // The server keeps archived courses as a JSON array of ids, compared here as its string
        // form.
        assertEquals("[\"" + ALGEBRA + "\"]", backend.state().user("asha@learn.example").get("archivedCourses").toString());

        // clickMenuItem returns true only when the activity handled the options item.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_archived_courses));
        // AppRun.reach hands back the archive screen that home started, so its list can be driven
        // directly.
        ArchiveCoursesActivity archive = AppRun.reach(home, ArchiveCoursesActivity.class);
        RecyclerView archived = archive.findViewById(R.id.course_items_list);
        assertTrue(AppRun.waitFor(() -> count(archived) == 1, 10000));
        menuChoice(row(archived, "Algebra Foundations").findViewById(R.id.archive_course_icon), "Unarchive");
        assertTrue(AppRun.waitFor(() -> count(archived) == 0, 10000));
        assertEquals("Course moved back to My Courses.", ShadowToast.getTextOfLatestToast());
        // Unarchiving empties the array rather than removing the key.
        assertEquals("[]", backend.state().user("asha@learn.example").get("archivedCourses").toString());

        // Back on the home screen the list is loaded again.
        returnTo(home);
        // The resume from returnTo is what makes the list show both courses again.
        assertTrue(AppRun.waitFor(() -> count(list) == 2, 10000));
    }

    /**
     * Each route out of a My Courses row is checked: a course offered on the web only, an expired
     * course no longer sold, and a package whose courses open or offer the store.
     */
    @Test
    public void myCoursesRouteByPackageAvailabilityAndExpiryAndShowTheEmptyState() throws Exception {
        // The learner owns Spoken English only through a package of two courses, the other of whose validity is over; Algebra
        // is offered on the web only, and Python's validity is over while it is no longer sold.
        String pack = "6a1c0c0ffee0000000000209";
        // The package holds SPOKEN and this course; neither is in the learner's library on its
        // own.
        String java = "6a1c0c0ffee0000000000204";
        String python = "6a1c0c0ffee0000000000203";
        // The data is edited before AppRun.backend(data) at the next step builds the server from
        // it, so every edit must come first.
        JSONObject data = AppRun.data();
        JSONArray catalogue = data.getJSONArray("catalogue");
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject item = catalogue.getJSONObject(i);
            if (item.getString("_id").equals(java)) {
                // This validTill is one the test expects the app to read as already passed; the
                // course stays on sale, which is what later brings up the store dialog.
                item.put("validTill", "2026-01-01T00:00:00.000Z");
            } else if (item.getString("_id").equals(python)) {
                // Passed validity plus availableForMarket false makes the row show only an expiry
                // toast and start no screen, unlike the Java course inside the package.
                item.put("validTill", "2026-01-01T00:00:00.000Z").put("availableForMarket", false);
            } else if (item.getString("_id").equals(ALGEBRA)) {
                // Availability "web" is what makes the app refuse to open the course on this
                // device.
                item.getJSONObject("galridex:resource").put("galridex:courseAvailability", "web");
            }
        }
        // A catalogue entry of courseType package, whose galridex:courses names the two courses it
        // gives access to.
        catalogue.put(new JSONObject().put("_id", pack).put("type", "courses").put("webUrlId", "course-pack")
                .put("galridex:resource", new JSONObject().put("galridex:title", "Course Pack").put("galridex:courseType", "package"))
                .put("galridex:courses", new JSONArray().put(SPOKEN).put(java)));
        // Three library entries give the three rows waited for below; SPOKEN is reachable only
        // through the package.
        data.getJSONArray("users").getJSONObject(0).put("library", new JSONArray().put(ALGEBRA).put(python).put(pack));
        BackendServer backend = AppRun.backend(data);
        HomeScreenActivity home = AppRun.signIn();
        RecyclerView list = home.findViewById(R.id.course_items_list);
        assertTrue(AppRun.waitFor(() -> count(list) == 3, 10000));

        row(list, "Algebra Foundations").performClick();
        assertEquals("This course is not available on this device.", ShadowToast.getTextOfLatestToast());
        row(list, "Python for Beginners").performClick();
        assertEquals("This course has expired.", ShadowToast.getTextOfLatestToast());
        // Neither refused row started a screen within 300 ms.
        assertNull(AppRun.nextStarted(300));

        // The package lists its own courses; the expired one offers the store, the other opens.
        row(list, "Course Pack").performClick();
        MyPackageCoursesActivity courses = AppRun.reach(home, MyPackageCoursesActivity.class);
        RecyclerView packed = courses.findViewById(R.id.course_items_list);
        assertTrue(AppRun.waitFor(() -> count(packed) == 2, 10000));
        assertEquals("Course Pack", courses.getSupportActionBar().getTitle().toString());
        // The row's texts are the failure message, so a failed check shows what the row held.
        assertTrue(AppRun.texts(row(packed, "Data Structures in Java")).toString(), AppRun.texts(row(packed, "Data Structures in Java")).contains("Expired"));
        row(packed, "Data Structures in Java").performClick();
        // A condition that is never true, with its result ignored, serves as a fixed pause of
        // about 100 ms for the dialog to appear.
        AppRun.waitFor(() -> false, 100);
        // All shown dialogs are searched by message, because other dialogs from earlier steps can
        // still be in the list.
        android.app.AlertDialog expired = (android.app.AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof android.app.AlertDialog && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage())
                        .equals("The validity of this course has expired. Visit the store to buy it again.")).findFirst().orElse(null);
        assertNotNull(expired);
        // The positive button leads to the store's detail screen for the expired course.
        expired.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = AppRun.nextStarted(5000);
        assertEquals(StoreCourseDetailActivity.class.getName(), store.getComponent().getClassName());
        // The store is given the course's web URL id, not its database id.
        assertEquals("data-structures-in-java", store.getStringExtra("COURSE_WEB_URL"));
        row(packed, "Spoken English in 30 Days").performClick();
        CourseTocActivity2 course = AppRun.reach(courses, CourseTocActivity2.class);
        // A course reached through a package opens under its own id.
        assertEquals(SPOKEN, course.getIntent().getStringExtra("COURSE_ID"));
        assertTrue(AppRun.texts(course).toString(), AppRun.waitFor(() -> AppRun.texts(course).contains("Week 1: Getting started"), 10000));

        // With no course left the list gives way to the way to the store.
        backend.state().user("asha@learn.example").put("library", new JSONArray());
        // The flag is set so that the home screen's resume reloads the list and finds it empty.
        MyCoursesFragment.sRefreshCourseListFlag = true;
        returnTo(home);
        assertTrue(AppRun.waitFor(() -> home.findViewById(R.id.no_data_text2).getVisibility() == View.VISIBLE, 10000));
        assertEquals("Apply an access code or visit the store to get a course.", ((TextView) home.findViewById(R.id.no_data_text2)).getText().toString());
        // The empty-state button switches the home screen to its Store page, seen in the title.
        home.findViewById(R.id.no_content_button2).performClick();
        assertTrue(AppRun.waitFor(() -> "Store".equals(home.getTitle().toString()), 5000));
    }

    /**
     * The first section opens unfolded with item counts, sizes and durations; an item of the
     * scheduled second section shows a lock, refuses to open and downloads nothing.
     */
    @Test
    public void courseContentsShowSectionsProgressAndScheduledLocks() throws Exception {
        BackendServer backend = AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();
        CourseTocActivity2 course = openCourse(home, "Algebra Foundations");
        RecyclerView items = course.findViewById(R.id.course_item_list);

        // The first section is open; the second (seven days after enrolment, two days ago) is locked.
        List<String> texts = AppRun.texts(course);
        // Section summaries and per-item details such as pages and minutes come from the course
        // contents in the backend data.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Unit 1: Expressions", "1 video | 1 pdf | 1 live class | 1 item",
                "Expressions workbook", "12 pages", "Like terms", "8 min")));
        // Tapping the first section's header brings the second header into view; its items stay
        // hidden until its own header is tapped.
        row(items, "Unit 1: Expressions").findViewById(R.id.title_container).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(course).containsAll(Arrays.asList("Unit 2: Equations", "1 video | 1 test")), 5000));
        assertFalse(AppRun.texts(course).contains("Solving linear equations"));
        row(items, "Unit 2: Equations").findViewById(R.id.title_container).performClick();
        View locked = row(items, "Solving linear equations");
        // getCreatedFromResId gives the resource id the drawable was loaded from, so the lock icon
        // is compared by id rather than by image.
        assertEquals(R.drawable.ic_lock, shadowOf(((ImageView) locked.findViewById(R.id.download_course_imageview)).getDrawable())
                .getCreatedFromResId());
        locked.findViewById(R.id.title_container).performClick();
        // Only the prefix is checked because the date that follows depends on the current clock.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("This item will be available on "));
        assertNull(AppRun.nextStarted(300));
        // The lock stands in the item's download slot: a tap on it downloads nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Moving the clock past one second keeps the next tap from being taken as a repeat of the
        // earlier one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The dialog list is reset and the toast count saved, so the checks below see only what
        // the lock tap caused.
        ShadowDialog.reset();
        int toasts = ShadowToast.shownToastCount();
        locked.findViewById(R.id.download_course_imageview).performClick();
        AppRun.waitFor(() -> false, 3000);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(ShadowDialog.getLatestDialog());
        // No download service was started for the locked item.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The validity ends while the list is shown: the course answers 424 and closes.
        backend.state().user("asha@learn.example").put("courseValidity", new JSONObject().put(ALGEBRA, "2026-01-01T00:00:00.000Z"));
        // The home screen's list is still in place, so the course is opened again straight from
        // it.
        row(home.findViewById(R.id.course_items_list), "Algebra Foundations").performClick();
        CourseTocActivity2 again = AppRun.reach(home, CourseTocActivity2.class);
        // The course screen closes itself once the server refuses its contents.
        assertTrue(AppRun.waitFor(again::isFinishing, 10000));
        assertEquals("This course has expired.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Every item type of Spoken English is tapped, and the intent built for it is checked for the
     * player class and its extras.
     */
    @Test
    public void eachItemTypeOpensItsPlayer() throws Exception {
        AppRun.backend();
        CourseTocActivity2 course = openCourse(AppRun.signIn(), "Spoken English in 30 Days");

        Intent video = open(course, "Introductions");
        assertEquals(VideoPlayerActivity2.class.getName(), video.getComponent().getClassName());
        // Only the prefix is compared because the URL ends with the learner's auth token.
        assertTrue(video.getDataString(), video.getDataString().startsWith("https://learn.lms.example/readerapi/v1/courses/"
                + SPOKEN + "/videos/6a1c0c0ffee0000000201101/index.m3u8?authToken="));
        // Defaults here and below are the opposite of the expected value, so an extra the app did
        // not set fails the check.
        assertTrue(video.getBooleanExtra("IS_COMPLETED", false));
        assertFalse(video.getBooleanExtra("IS_AUDIO", true));
        assertEquals("Say who you are in three sentences.", video.getStringExtra("ITEM_DESCRIPTION"));

        Intent article = open(course, "Ten everyday greetings");
        assertEquals(WebviewActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("article", article.getStringExtra("ITEM_TYPE"));

        Intent audio = open(course, "Pronunciation drill");
        assertEquals(VideoPlayerActivity2.class.getName(), audio.getComponent().getClassName());
        assertTrue(audio.getBooleanExtra("IS_AUDIO", false));

        // YouTube streams cannot be extracted here, so the YouTube player takes over.
        Intent youtube = open(course, "Ordering at a cafe");
        assertEquals(YouTubePlayerActivity.class.getName(), youtube.getComponent().getClassName());
        assertEquals("q0ffee0000A", youtube.getStringExtra("VIDEO_ID"));
        // Opened for a video outside a course, with only the plain video extras, the player embeds that video.
        Activity standalone = AppRun.start(new Intent(course, YouTubePlayerActivity.class)
                .putExtra(YouTubePlayerActivity.VIDEO_ID, "q0ffee0000A").putExtra(YouTubePlayerActivity.VIDEO_TYPE, "youtube"));
        // The shadow WebView keeps the HTML passed to loadDataWithBaseURL, and the embed URL is
        // looked for inside it.
        String embed = shadowOf((WebView) standalone.findViewById(R.id.secondary_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(embed, embed.contains("https://www.youtube.com/embed/q0ffee0000A?"));
        // Finished here so this extra screen does not stay behind the checks that follow.
        standalone.finish();

        Intent upcoming = open(course, "Speaking circle");
        assertEquals(LiveClassActivity.class.getName(), upcoming.getComponent().getClassName());
        // A class still ahead gets a positive time until it goes live.
        assertTrue(upcoming.getLongExtra("TIME_TO_LIVE", 0) > 0);
        assertFalse(upcoming.getBooleanExtra("IS_STREAM_ENDED", true));

        // A class that has ended opens its recording, whose URL ends with the auth token.
        Intent ended = open(course, "Speaking circle: week 1");
        assertTrue(ended.getBooleanExtra("SHOW_RECORDING", false));
        assertTrue(ended.getStringExtra("URL"), ended.getStringExtra("URL").startsWith("https://learn.example/readerapi/courses/"
                + SPOKEN + "/liveclasses/6a1c0c0ffee0000000201113/recordings/6a1c0c0ffee0000000201913/index.html?authToken="));

        assertEquals(CourseAssignmentActivity.class.getName(), open(course, "Record a self-introduction").getComponent().getClassName());
        // A link item opens the web view with type "link".
        assertEquals("link", open(course, "Listening practice").getStringExtra("ITEM_TYPE"));

        // The certificate waits for every item to be completed.
        tap(course, "Download certificate");
        assertTrue(AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Complete every item"), 5000));
        assertEquals("Complete every item of the course to get the certificate (11% done)", ShadowToast.getTextOfLatestToast());

        // The course's report: time spent and the share of items completed.
        TabLayout tabs = course.findViewById(R.id.tabs);
        assertEquals("Report", tabs.getTabAt(tabs.getTabCount() - 1).getText().toString());
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        // The report shows time spent in hh:mm:ss with the same completion line as the certificate
        // toast.
        assertTrue(AppRun.texts(course).toString(), AppRun.waitFor(() -> AppRun.texts(course).containsAll(Arrays.asList("00:14:00",
                "Complete every item of the course to get the certificate (11% done)")), 5000));
    }

    /**
     * A course PDF and a video play side by side, and after fifteen real seconds each has sent its
     * time to the server.
     */
    @Test
    public void playersReportFifteenSecondsOfTimeAtATime() throws Exception {
        BackendServer backend = AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();

        // A course PDF is fetched by the system's download manager (done here by the test), then shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CourseTocActivity2 algebra = openCourse(home, "Algebra Foundations");
        tap(algebra, "Expressions workbook");
        // The Robolectric download manager only records requests, so the test fetches the file and
        // reports completion itself.
        DownloadManager downloads = (DownloadManager) algebra.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(AppRun.waitFor(() -> shadowOf(downloads).getRequestCount() == 1, 10000));
        // The request id is not known, so ids are tried from 0 upward; the wait above guarantees
        // one request, so the loop ends.
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null) {
            id++;
        }
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
        // The file is fetched from the URI the app requested and written to the destination it
        // chose.
        try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
            File file = new File(shadowRequest.getDestination().getPath());
            // The destination's folder may not exist yet, so it is created first.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), in.readAllBytes());
            // ISO-8859-1 maps each byte to one character, so the PDF header compares as text
            // whatever bytes follow.
            assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF-1.4"));
        }
        // The status is set before the broadcast, because the app's completion handling looks the
        // request up by the id in the broadcast.
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        algebra.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Intent pdf = AppRun.nextStarted(5000);
        assertEquals(CoursePdfPlayerActivity.class.getName(), pdf.getComponent().getClassName());
        // The PDF player is started so that it counts time during the wait below.
        AppRun.start(pdf);

        algebra.finish();
        CourseTocActivity2 spoken = openCourse(home, "Spoken English in 30 Days");
        VideoPlayerActivity2 video = (VideoPlayerActivity2) AppRun.start(open(spoken, "Introductions"));

        // The quality button is found as the visible ImageButton drawn from the platform's
        // preferences icon.
        find(video.getWindow().getDecorView(), v -> v instanceof ImageButton && drawn(v, android.R.drawable.ic_menu_preferences))
                .performClick();
        AppRun.waitFor(() -> false, 100);
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).containsAll(Arrays.asList("Low", "Auto", "Medium", "High")));

        // Both players are shown; after fifteen seconds each has told the time spent.
        Thread.sleep(15000);
        // The trailing comma keeps a value such as 150 from matching 15.
        assertTrue(AppRun.waitFor(() -> report(backend, ALGEBRA).contains("\"totalTime\":15,"), 5000));
        assertTrue(AppRun.waitFor(() -> report(backend, SPOKEN).contains("\"totalTime\":735,"), 5000));
        // The player shows a text holding the learner's phone number and email on two lines.
        assertTrue(AppRun.texts(video).toString(), AppRun.texts(video).stream().anyMatch(t -> t.startsWith("9876543210\nasha@learn.example")));
    }

    /**
     * A change of playback speed shows on the player; the end of playback marks the item
     * completed, and next opens the item that follows.
     */
    @Test
    public void playerChangesSpeedMarksTheEndAndGoesOnToTheNextItem() throws Exception {
        BackendServer backend = AppRun.backend();
        CourseTocActivity2 course = openCourse(AppRun.signIn(), "Spoken English in 30 Days");
        VideoPlayerActivity2 player = (VideoPlayerActivity2) AppRun.start(open(course, "Pronunciation drill"));
        // The player shows the item's description section.
        assertTrue(AppRun.texts(player).toString(), AppRun.texts(player).contains("Description"));

        find(player.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("1x"))
                .performClick();
        AppRun.waitFor(() -> false, 100);
        // speed3 is the option that shows as 1.5x.
        ShadowDialog.getLatestDialog().findViewById(R.id.speed3).performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.texts(player).contains("1.5x"), 5000));


        // The player reaches the end: the item is done, and "next" opens the following item of the contents.
        assertFalse(report(backend, SPOKEN).contains("\"completed\":true,\"totalTime\":0,\"seekTime\":0,\"id\":\"6a1c0c0ffee0000000201104\""));
        // The player's listener is called directly with the ended state instead of playing the
        // stream through.
        player.onPlayerStateChanged(true, Player.STATE_ENDED);
        assertTrue(AppRun.waitFor(() -> report(backend, SPOKEN).contains("\"completed\":true,\"totalTime\":0,\"seekTime\":0,\"id\":\"6a1c0c0ffee0000000201104\""), 5000));
        find(player.getWindow().getDecorView(), v -> v instanceof ImageButton && drawn(v, android.R.drawable.ic_media_next)).performClick();
        // Next closes the current player before starting the following item's screen.
        assertTrue(player.isFinishing());
        Intent next = AppRun.nextStarted(10000);
        // The following item is a YouTube video, so its own player opens.
        assertEquals(YouTubePlayerActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * A download is undone when the server refuses another device for the course, and completes
     * and registers the device once a slot is free; deleting the only download gives the slot
     * back.
     */
    @Test
    public void itemDownloadRollsBackWhenTheServerRefusesTheDeviceAndCompletesWithAFreeSlot() throws Exception {
        BackendServer backend = AppRun.backend();
        JSONObject asha = backend.state().user("asha@learn.example");
        // Two devices are already registered, which the dialog below gives as the course's limit.
        asha.put("courseDevices", new JSONObject().put(SPOKEN, new JSONArray().put("tablet-1").put("tablet-2")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CourseTocActivity2 course = openCourse(AppRun.signIn(), "Spoken English in 30 Days");

        // Both download slots of the course are taken: the file arrives, the registration is refused (412) and undone.
        download(course, "Pronunciation drill");
        // The service the app started is run by the test, since nothing else runs it here.
        runDownloadService();
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && AppRun.texts(ShadowDialog.getLatestDialog().getWindow()
                .getDecorView()).toString().contains("This course can be downloaded on 2 devices only."), 15000));
        // The icon returns to its not-downloaded state after the refusal.
        assertEquals(R.drawable.stat_sys_download_anim0, downloadIcon(course, "Pronunciation drill"));
        assertEquals("[\"tablet-1\",\"tablet-2\"]", asha.getJSONObject("courseDevices").get(SPOKEN).toString());
        // The saved download record for live classes is left empty.
        assertEquals("", SessionUtility.getInstance(course).getLiveClassDownloadJson());
        // Dismissed so the next getLatestDialog sees the quality sheet, not this message.
        ShadowDialog.getLatestDialog().dismiss();

        // With a slot free the video is downloaded in the quality chosen and the device is registered.
        asha.getJSONObject("courseDevices").put(SPOKEN, new JSONArray().put("tablet-1"));
        download(course, "Introductions");
        // A one-second pause lets the quality sheet open.
        AppRun.waitFor(() -> false, 1000);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Each quality is listed with its size.
        assertTrue(AppRun.texts(sheet).toString(), AppRun.texts(sheet).containsAll(Arrays.asList("Low", "17 MB", "High", "61 MB")));
        sheet.findViewById(R.id.radio_high).performClick();
        sheet.findViewById(R.id.download_video).performClick();
        runDownloadService();
        assertTrue(AppRun.waitFor(() -> downloadIcon(course, "Introductions") == R.drawable.ic_stat_download_complete, 15000));
        // The second device is now registered on the server.
        assertEquals(2, asha.getJSONObject("courseDevices").getJSONArray(SPOKEN).length());
        // The downloaded video plays from the learner's own folder.
        Intent played = open(course, "Introductions");
        // A downloaded video plays from a local path ending in user id, course id and item id.
        assertTrue(played.getDataString(), played.getDataString().endsWith("/5f1a0c0ffee0000000000101/" + SPOKEN + "/6a1c0c0ffee0000000201101/index.m3u8"));

        // Deleting the only downloaded item leaves the course folder empty: the device's slot is given back.
        download(course, "Introductions");
        AppRun.waitFor(() -> false, 100);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(AppRun.waitFor(() -> downloadIcon(course, "Introductions") == R.drawable.stat_sys_download_anim0, 10000));
        // With the course folder empty, the server's device list for the course shrinks back to
        // one.
        assertTrue(AppRun.waitFor(() -> asha.optJSONObject("courseDevices").optJSONArray(SPOKEN).length() == 1, 10000));
    }

    /**
     * An uploaded assignment file is stored under its own name and completes the item; it then
     * shows in the assignment's history.
     */
    @Test
    public void assignmentUploadKeepsTheFileByItsNameAndCompletesTheItem() throws Exception {
        BackendServer backend = AppRun.backend();
        CourseTocActivity2 course = openCourse(AppRun.signIn(), "Spoken English in 30 Days");
        Activity assignment = AppRun.start(open(course, "Record a self-introduction"));
        // The upload button shows only once the assignment has loaded.
        assertTrue(AppRun.waitFor(() -> assignment.findViewById(R.id.upload_button).isShown(), 10000));
        // The upload button starts a file picker for a result; the test answers it below.
        assignment.findViewById(R.id.upload_button).performClick();
        File recording = new File(assignment.getFilesDir(), "intro.m4a");
        // 2048 zero bytes: the size is the report's fileSize below.
        Files.write(recording.toPath(), new byte[2048]);
        // The picker's result carries a content URI from the app's FileProvider authority for the
        // file just written.
        shadowOf(assignment).receiveResult(shadowOf(assignment).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(assignment, "com.ziaias.courses.provider", recording)));

        // The empty metadata part is taken as none: the upload is kept under the file's own name and completes the item.
        assertTrue(AppRun.waitFor(() -> report(backend, SPOKEN).contains("\"completed\":true,\"totalTime\":0,\"seekTime\":0,\"uploads\""), 10000));
        // Slashes appear as \/ because that is how the report's JSON text writes them.
        assertTrue(report(backend, SPOKEN), report(backend, SPOKEN).contains("\"fileName\":\"intro.m4a\",\"filePath\":\"assignments\\/6a1c0c0ffee0000000201114\\/0\\/intro.m4a\",\"fileSize\":2048"));
        // The history list is laid out at a fixed size so its rows are bound and their texts can
        // be read.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(AppRun.layOut(assignment.findViewById(R.id.assignment_history_recycler_view), 480, 800))
                .stream().anyMatch(t -> t.startsWith("intro.m4a (")), 10000));
    }

    /** The data with the Algebra course's Zoom class (Doubt clearing) starting at this time. */
    static JSONObject zoomClassAt(long start) throws Exception {
        // The ISO format uses UTC with a literal Z, so the timezone must be set to UTC or the text
        // would claim UTC for local time.
        JSONObject data = AppRun.data();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The Zoom class is the third item of the first section of the Algebra contents.
        data.getJSONObject("courseContents").getJSONObject(ALGEBRA).getJSONArray("galridex:items").getJSONObject(0)
                .getJSONArray("items").getJSONObject(2).getJSONObject("details").put("galridex:startTime", iso.format(new Date(start)));
        return data;
    }

    @Test
    public void zoomClassThatIsLiveOffersItsMeetingToJoin() throws Exception {
        // A start ten minutes back (600000 ms) puts the class in its live window.
        AppRun.backend(zoomClassAt(System.currentTimeMillis() - 600000));
        CourseTocActivity2 course = openCourse(AppRun.signIn(), "Algebra Foundations");
        assertTrue(AppRun.texts(course).contains("Live Now"));

        Intent zoom = open(course, "Doubt clearing");
        assertEquals(ZoomLiveClassActivity.class.getName(), zoom.getComponent().getClassName());
        Activity live = AppRun.start(zoom);
        assertTrue(AppRun.texts(live).toString(), AppRun.waitFor(() -> AppRun.texts(live).contains("Live Now"), 5000));
        // The meeting number is shown on the live screen.
        assertTrue(AppRun.texts(live).toString(), AppRun.texts(live).stream().anyMatch(t -> t.contains("81234567890")));
        live.findViewById(R.id.join_button).performClick();
        // The join button starts an activity outside the app, read straight from the application
        // shadow.
        Intent join = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        assertEquals("https://zoom.example/j/81234567890", join.getDataString());
    }

    @Test
    public void zoomStatusThatArrivesAfterTheScreenWasTurnedReachesOnlyTheNewScreen() throws Exception {
        // A start two days ahead makes the screen plan another status request a minute later.
        BackendServer backend = AppRun.backend(zoomClassAt(System.currentTimeMillis() + 2 * 86400000L));
        Intent zoom = open(openCourse(AppRun.signIn(), "Algebra Foundations"), "Doubt clearing");
        // The screen is built with a controller so it can be recreated later.
        ActivityController<ZoomLiveClassActivity> screen = Robolectric.buildActivity(ZoomLiveClassActivity.class, zoom).setup();

        // The class is two days away, so the status is asked again a minute later; that request waits behind this
        // gate while the screen is turned, and is refused, since the course has run out meanwhile.
        CountDownLatch gate = AppRun.holdSerialTasks();
        // Moving the clock 61 seconds makes the minute-later request due, and it queues behind the
        // gate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        CountDownLatch answered = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this latch falls only after the held request
        // has run.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        // The course's validity is moved into the past, so the held request is refused.
        backend.state().user("asha@learn.example").put("courseValidity", new JSONObject().put(ALGEBRA, "2020-01-01T00:00:00.000Z"));
        screen.recreate();
        // Toasts are reset after the recreate, so the count below holds only what the refusal
        // caused.
        ShadowToast.reset();
        gate.countDown();
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // Idling the main looper delivers the request's result to whichever screen still listens.
        shadowOf(Looper.getMainLooper()).idle();
        // The destroyed screen does not act on the answer: it shows no refusal and plans no further request.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * The install referrer receiver keeps the first utm_source, and the file-opening screen
     * refuses a file outside the app's folder.
     */
    @Test
    public void installReferrerKeepsItsSourceAndFilesFromOutsideTheAppsFolderAreRefused() throws Exception {
        AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();
        // The store's broadcast goes to the receiver the manifest names for it.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(home.getPackageName())
                .putExtra("referrer", "utm_source%3Dnewsletter%26utm_medium%3Demail%26utm_source%3Dother");
        // Exactly one receiver in the manifest answers this action for the app's package.
        List<ResolveInfo> receivers = home.getPackageManager().queryBroadcastReceivers(referrer, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
                .onReceive(home, referrer);
        assertEquals("newsletter", SessionUtility.getInstance(home).getPrefValueByKey("utm_source"));

        // A file URI under shared storage, outside the app's own folder.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/notes.pdf"));
        view.setClassName(home, DownloadReceiverActivity.class.getName());
        Activity receiver = AppRun.start(view);
        // The screen closes at once with a toast and starts nothing.
        assertTrue(receiver.isFinishing());
        assertEquals("Unable to open file.", ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.nextStarted(200));
    }

    /** Taps the download icon of an item of the contents. */
    static void download(CourseTocActivity2 course, String title) {
        reveal(course, title).findViewById(R.id.download_course_imageview).performClick();
    }

    /**
     * The resource id the download icon's drawable was made from, compared by the tests to known
     * icons.
     */
    static int downloadIcon(CourseTocActivity2 course, String title) {
        return shadowOf(((ImageView) reveal(course, title).findViewById(R.id.download_course_imageview)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the download service the app started, as the system does. */
    static void runDownloadService() {
        Intent service = null;
        // Polls up to 100 times with 50 ms pauses, about five seconds, for the service intent.
        for (int i = 0; i < 100 && service == null; i++) {
            AppRun.waitFor(() -> false, 50);
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(service);
        // startCommand(0, 1) passes no flags and start id 1, as a first start from the system
        // would.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
    }

    static boolean drawn(View view, int drawable) {
        // The cast needs an ImageButton, so callers test the type first; a button with no drawable
        // counts as no match.
        return ((ImageButton) view).getDrawable() != null && shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId() == drawable;
    }

    /** The first view of a tree that matches. */
    static View find(View view, java.util.function.Predicate<View> match) {
        // The search is depth-first and returns the first match in tree order; a view that is not
        // VISIBLE is not matched, but its children are still searched.
        if (view.getVisibility() == View.VISIBLE && match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when no view in the tree matches.
        return null;
    }

    /** The learner's report of a course as the replacement keeps it. */
    static String report(BackendServer backend, String courseId) {
        // A GET of the course report with the learner's id and current auth token from the server
        // state.
        try (InputStream in = new URL("https://learn.example/readerapi/courses/" + courseId + "/report/get?userId="
                + "5f1a0c0ffee0000000000101&authToken=" + backend.state().user("asha@learn.example").getString("authToken")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Failures become an AssertionError, so the method can be used in lambdas that allow
            // no checked exception.
            throw new AssertionError(e);
        }
    }

    /** Taps the item with this title in the course's contents. */
    static void tap(CourseTocActivity2 course, String title) {
        reveal(course, title).findViewById(R.id.title_container).performClick();
    }

    /** The row of an item of the contents, with every section open, scrolled to it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View reveal(CourseTocActivity2 course, String title) {
        // The raw adapter type gives access to expandParent for every section of the contents.
        RecyclerView items = course.findViewById(R.id.course_item_list);
        ExpandableRecyclerAdapter adapter = (ExpandableRecyclerAdapter) items.getAdapter();
        for (Object section : adapter.getParentList()) {
            adapter.expandParent((Parent) section);
        }
        // count is read again on each pass, so positions added by expanding sections are included.
        for (int i = 0; i < count(items); i++) {
            // Scrolling to each position in turn gets the row attached, so its texts can be
            // searched.
            items.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < items.getChildCount(); c++) {
                if (AppRun.texts(items.getChildAt(c)).contains(title)) {
                    // Taps within a second of the last one are taken as repeats.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
                    return items.getChildAt(c);
                }
            }
        }
        // Thrown when no position holds the title.
        throw new AssertionError("No item " + title);
    }

    /** Taps the item and gives the screen the app opens for it. */
    static Intent open(CourseTocActivity2 course, String title) {
        tap(course, title);
        // The message names the latest toast, so a failure shows why nothing opened.
        Intent next = AppRun.nextStarted(10000);
        assertNotNull("Nothing opened for " + title + ": " + ShadowToast.getTextOfLatestToast(), next);
        return next;
    }

    /** Opens a course from My Courses and waits for its contents. */
    static CourseTocActivity2 openCourse(HomeScreenActivity home, String title) {
        RecyclerView list = home.findViewById(R.id.course_items_list);
        // At least one row must be loaded before the title is looked for.
        assertTrue(AppRun.waitFor(() -> count(list) >= 1, 10000));
        row(list, title).performClick();
        CourseTocActivity2 course = AppRun.reach(home, CourseTocActivity2.class);
        // The first course opened shows the course guide over its contents: passed over here.
        Intent guide = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (guide != null && new ComponentName(course, CourseGuideActivity.class).equals(guide.getComponent())) {
            // A wait of 0 takes the guide's intent off the queue, so later calls see the player
            // intents.
            AppRun.nextStarted(0);
        }
        // The contents are ready once the item list exists and holds at least one row.
        assertTrue(AppRun.texts(course).toString(), AppRun.waitFor(() -> {
            RecyclerView items = course.findViewById(R.id.course_item_list);
            return items != null && count(items) > 0;
        }, 10000));
        return course;
    }

    /** The screen is shown again after another one on top of it was closed (pause, then resume). */
    static void returnTo(Activity activity) {
        // The hidden lifecycle methods are called by reflection, so pause and resume run without
        // another screen on top.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "resume"));
    }

    static int count(RecyclerView list) {
        // -1 with no adapter tells a list not yet set up from an empty one.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The row of a list whose texts hold this one. */
    static View row(RecyclerView list, String text) {
        // A short pause lets a list that is still binding show its rows.
        AppRun.waitFor(() -> false, 50);
        // Only attached children are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (AppRun.texts(child).contains(text)) {
                return child;
            }
        }
        throw new AssertionError("No row " + text);
    }

    /** Taps the view and then the entry of the popup menu it opens. */
    static void menuChoice(View anchor, String entry) {
        anchor.performClick();
        AppRun.waitFor(() -> false, 50);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ListView entries = AppRun.first(popup.getContentView(), ListView.class);
        assertNotNull(entries);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entries.getAdapter().getItem(i).toString().equals(entry)) {
                // Position and id are both i; no view is passed.
                entries.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No menu entry " + entry);
    }

    /**
     * The PDF opens with the old storage permission not granted, and after a pause and resume the
     * reader keeps the screen on.
     */
    @Test
    public void coursePdfOpensWithoutTheOldStoragePermissionAndKeepsTheScreenOnAfterAPause() throws Exception {
        AppRun.backend();
        CourseTocActivity2 algebra = openCourse(AppRun.signIn(), "Algebra Foundations");
        tap(algebra, "Expressions workbook");
        DownloadManager downloads = (DownloadManager) algebra.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(AppRun.waitFor(() -> shadowOf(downloads).getRequestCount() == 1, 10000));
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null) {
            id++;
        }
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(shadowOf(downloads).getRequest(id))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        algebra.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Activity reader = AppRun.start(AppRun.nextStarted(5000));
        // Pausing and resuming the reader is the case where the keep-screen-on flag must still be
        // set.
        returnTo(reader);
        assertTrue((reader.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

}
