/*
 * Robolectric tests that drive the app's push handling, notification inbox and background
 * notification poll against a local backend, and check what the user would see and where each tap
 * leads. Each test first sets up the backend through AppRun and usually signs in. The helpers then
 * feed data messages to the push service, pick posted notifications out of the shade, fire their
 * content intents, or run the poll worker directly. A tap is judged by the Intent it starts, read
 * through its component class and string extras.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.NotificationActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.reciever.GalridexNotificationService;
import com.galridex.reader.services.MyFirebaseMessagingService;
import com.galridex.reader.utility.SessionUtility;
import com.google.firebase.messaging.RemoteMessage;
import com.ziaias.courses.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import backend.BackendServer;

/** Push messages, the notification inbox and the background notification poll. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * A COURSE push must be posted with its title, raise the stored unread count from 0 to 1, and
     * on tap open the course detail. The slug "java-basics" is the last path segment of the link.
     * With courseType "normal" the intent must carry no IS_PACKAGE_COURSE extra.
     */
    @Test
    public void pushMessageIsSavedShownAndItsTapOpensTheCourse() throws Exception {
        AppRun.backend();
        Activity home = AppRun.signIn();

        Notification shown = push(home, "category", "COURSE", "title", "Java Basics is live",
                "message", "Start today", "link", "https://learn.example/s/store/courses/java-basics", "courseType", "normal");

        assertEquals("Java Basics is live", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, SessionUtility.getInstance(home).getUserNotificationCount());
        Intent opened = tap(shown);
        assertEquals(StoreCourseDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("java-basics", opened.getStringExtra("COURSE_WEB_URL"));
        assertFalse(opened.hasExtra("IS_PACKAGE_COURSE"));
    }

    /**
     * The taps run in reverse order of posting, so each notification's pending intent must still
     * carry its own extras. If the second push replaced the first one's extras, tapping the Java
     * notification would return "python-for-beginners".
     */
    @Test
    public void eachOfTwoPushesOpensItsOwnCourse() throws Exception {
        AppRun.backend();
        Activity home = AppRun.signIn();
        Notification java = push(home, "category", "COURSE", "title", "Java Basics is live",
                "link", "https://learn.example/s/store/courses/java-basics", "courseType", "normal");
        Notification python = push(home, "category", "COURSE", "title", "Python is live",
                "link", "https://learn.example/s/store/courses/python-for-beginners", "courseType", "normal");

        assertEquals("python-for-beginners", tap(python).getStringExtra("COURSE_WEB_URL"));
        assertEquals("java-basics", tap(java).getStringExtra("COURSE_WEB_URL"));
    }

    /**
     * One service instance handles both messages, so anything kept from the first (its subLink
     * "java-basics") must not carry over. The second message has no subLink, and its slug has to
     * come from its own link.
     */
    @Test
    public void coursePushWithoutSubLinkOpensItsOwnCourseAfterOneWithSubLink() throws Exception {
        AppRun.backend();
        Activity home = AppRun.signIn();
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);

        // The running push service gets one message after the other.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(Map.of("category", "COURSE", "title", "Java Basics is live",
                "link", "https://learn.example/s/store/courses/java-basics", "subLink", "java-basics", "courseType", "normal")));
        service.onMessageReceived(new RemoteMessage(Map.of("category", "COURSE", "title", "Python is live",
                "link", "https://learn.example/s/store/courses/python-for-beginners", "courseType", "normal")));

        assertEquals("python-for-beginners", tap(shown(manager, "Python is live")).getStringExtra("COURSE_WEB_URL"));
    }

    /**
     * Three routes are checked. A DISCUSSION link with a fragment opens the post, and "#p42" gives
     * post_id "p42". A DISCUSSION link without a fragment opens the splash screen on the
     * "Discussions" tab. An unrecognised category opens the splash screen with no tab extra.
     */
    @Test
    public void pushTapRoutesByCategory() throws Exception {
        AppRun.backend();
        Activity home = AppRun.signIn();

        Intent post = tap(push(home, "category", "DISCUSSION", "link", "https://learn.example/s/discussions#p42"));
        assertEquals(PostDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("p42", post.getStringExtra("post_id"));

        Intent feed = tap(push(home, "category", "DISCUSSION", "link", "https://learn.example/s/discussions"));
        assertEquals(SplashScreenActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("Discussions", feed.getStringExtra("GO_TO_TAB"));

        Intent unknown = tap(push(home, "category", "PROMOTION", "link", "https://learn.example/offers"));
        assertEquals(SplashScreenActivity.class.getName(), unknown.getComponent().getClassName());
        assertFalse(unknown.hasExtra("GO_TO_TAB"));
    }

    /**
     * Registering the token is asynchronous, so the test polls the stored token for up to 10000
     * ms. The user record is read before the call and checked afterwards, so the test relies on
     * the backend updating that same object.
     */
    @Test
    public void newPushTokenIsRegisteredWithTheBackend() throws Exception {
        BackendServer backend = AppRun.backend();
        Activity home = AppRun.signIn();
        JSONObject user = backend.state().user("asha@learn.example");

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-7");

        assertTrue(AppRun.waitFor(() -> "token-7".equals(SessionUtility.getInstance(home).getFcmPushToken()), 10000));
        assertEquals("token-7", user.getString("fcmToken"));
    }

    @Test
    public void homeMenuOpensInboxWithSavedNotification() throws Exception {
        AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();
        push(home, "category", "COURSE", "title", "Java Basics is live", "message", "Start today",
                "link", "https://learn.example/s/store/courses/java-basics");

        // The menu click only records the started intent; AppRun.start then creates the inbox
        // activity from it.
        shadowOf(home).clickMenuItem(R.id.action_notifications);
        Activity inbox = AppRun.start(AppRun.nextStarted(10000));

        assertEquals(NotificationActivity.class, inbox.getClass());
        // Opening the inbox resets the unread count that the push raised to 1.
        assertEquals(0, SessionUtility.getInstance(home).getUserNotificationCount());
        assertTrue(AppRun.waitFor(() -> AppRun.texts(inbox).contains("Java Basics is live"), 10000));
        assertTrue(AppRun.texts(inbox).contains("Start today"));
        RecyclerView list = inbox.findViewById(R.id.course_items_list);
        // Row 0 is the only saved notification, and tapping it must route the same way as tapping
        // the system notification.
        list.getChildAt(0).performClick();
        Intent opened = AppRun.nextStarted(10000);
        assertEquals(StoreCourseDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("java-basics", opened.getStringExtra("COURSE_WEB_URL"));
    }

    /**
     * No push is sent first, so the inbox list is empty and must show the empty-state text.
     */
    @Test
    public void emptyInboxSaysNoDataFound() throws Exception {
        AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();

        shadowOf(home).clickMenuItem(R.id.action_notifications);
        Activity inbox = AppRun.start(AppRun.nextStarted(10000));

        assertTrue(AppRun.waitFor(() -> AppRun.texts(inbox).contains("No data found."), 10000));
    }

    /**
     * Signing in must enqueue exactly one unique work entry named "GalridexNotificationService",
     * tagged with the worker's class name. Running that worker once must succeed for a signed-in
     * user.
     */
    @Test
    public void signedInHomeSchedulesNotificationPollThatSucceeds() throws Exception {
        AppRun.backend();
        HomeScreenActivity home = AppRun.signIn();

        List<WorkInfo> work = WorkManager.getInstance(home).getWorkInfosForUniqueWork("GalridexNotificationService").get();

        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(GalridexNotificationService.class.getName()));
        assertEquals(ListenableWorker.Result.success(), poll(home));
    }

    @Test
    public void scheduledPollShowsNewNotificationsInTheShadeAndTheInboxOnce() throws Exception {
        BackendServer backend = AppRun.backend();
        // Both notifications are queued on the backend before sign-in, so only the poll can
        // deliver them.
        backend.state().sendNotification(new JSONObject().put("title", "Live class at six").put("message", "Join from the course.")
                .put("category", "COURSE").put("link", "https://learn.example/s/store/courses/java-basics").put("courseType", "normal"));
        backend.state().sendNotification(new JSONObject().put("title", "New reply to your post")
                .put("category", "DISCUSSION").put("link", "https://learn.example/s/discussions#p42"));
        HomeScreenActivity home = AppRun.signIn();
        SessionUtility prefs = SessionUtility.getInstance(home);
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);

        // The poll the home screen schedules runs at once; the notifications seen before the
        // user's last-seen time do not come.
        assertTrue(AppRun.waitFor(() -> !prefs.getNotificationTimeStamp().equals("0"), 20000));
        assertEquals(ListenableWorker.Result.success(), poll(home));
        // After both the scheduled run and the direct run, the shade holds exactly two
        // notifications and the count is 2. The two runs together post each backend notification
        // once.
        assertEquals(2, shadowOf(manager).size());
        assertEquals(2, prefs.getUserNotificationCount());
        Intent post = tap(shown(manager, "New reply to your post"));
        assertEquals(PostDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("p42", post.getStringExtra("post_id"));
        Intent course = tap(shown(manager, "Live class at six"));
        assertEquals(StoreCourseDetailActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("java-basics", course.getStringExtra("COURSE_WEB_URL"));

        shadowOf(home).clickMenuItem(R.id.action_notifications);
        Activity inbox = AppRun.start(AppRun.nextStarted(10000));
        assertTrue(AppRun.waitFor(() -> AppRun.texts(inbox).contains("Live class at six"), 10000));
        // The message text appears once, so the inbox does not list the same notification twice,
        // even though two polls ran.
        assertEquals(1, Collections.frequency(AppRun.texts(inbox), "Join from the course."));
    }

    /**
     * The poll must return failure rather than retry in two cases. First, with no session on the
     * login screen. Second, after sign-in, when the backend's auth token no longer matches the one
     * the app holds.
     */
    @Test
    public void notificationPollFailsWhenLoggedOutOrTokenReplaced() throws Exception {
        BackendServer backend = AppRun.backend();
        Activity login = AppRun.login();
        assertEquals(ListenableWorker.Result.failure(), poll(login));

        Activity home = signIn(login);
        // Replacing the token on the backend record makes the app's stored token stale without
        // signing it out locally.
        backend.state().user("asha@learn.example").put("authToken", "signed-in-elsewhere");
        assertEquals(ListenableWorker.Result.failure(), poll(home));
    }

    /**
     * For the link "/courses/java-basics/take#high=java", COURSE_ID must be the path segment
     * "java-basics" and ITEMS_ADDED the fragment value "java". The chapter value is also a prefix
     * of the course id, so this checks that the id is not cut down to "java".
     */
    @Test
    public void chapterLinkWhoseChapterIsPartOfTheCourseIdOpensThatCourse() throws Exception {
        BackendServer backend = AppRun.backend();
        backend.state().sendNotification(new JSONObject().put("title", "New chapter").put("category", "COURSE_PLAYER")
                .put("link", "https://learn.example/s/courses/java-basics/take#high=java"));
        HomeScreenActivity home = AppRun.signIn();
        SessionUtility prefs = SessionUtility.getInstance(home);
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);

        assertTrue(AppRun.waitFor(() -> !prefs.getNotificationTimeStamp().equals("0"), 20000));
        assertEquals(ListenableWorker.Result.success(), poll(home));
        Intent opened = tap(shown(manager, "New chapter"));
        assertEquals("java-basics", opened.getStringExtra("COURSE_ID"));
        assertEquals("java", opened.getStringExtra("ITEMS_ADDED"));
    }

    /** Signs in as the sample learner on the login screen the launcher reached. */
    private static HomeScreenActivity signIn(Activity login) {
        ((EditText) login.findViewById(R.id.emailId)).setText("asha@learn.example");
        ((EditText) login.findViewById(R.id.password)).setText("asha-secret-1");
        login.findViewById(R.id.loginButton).performClick();
        // AppRun.follow returns the activity that the login click started, which must be the home
        // screen.
        Activity home = AppRun.follow(login);
        assertEquals(HomeScreenActivity.class, home.getClass());
        return (HomeScreenActivity) home;
    }

    /** Hands a data message to the push service and returns the system notification it shows. */
    private static Notification push(Context context, String... keysAndValues) {
        // The varargs are read as key, value pairs; an odd count would throw on keysAndValues[i +
        // 1].
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shade size is taken before the message, so the test fails unless exactly one new
        // notification is posted. The last entry is returned as the one just shown.
        int before = shadowOf(manager).size();
        // Each call sets up a fresh service instance, unlike the test that reuses one.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(before + 1, all.size());
        return all.get(all.size() - 1);
    }

    /** The notification in the shade with this title. */
    private static Notification shown(NotificationManager manager, String title) {
        // The first notification with a matching title wins, so duplicate titles return the
        // earlier one.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        // A missing title fails the test instead of returning null.
        throw new AssertionError("Not in the shade: " + title);
    }

    /** Taps a notification: its content intent is sent, and the activity it starts is returned. */
    private static Intent tap(Notification notification) throws Exception {
        PendingIntent content = notification.contentIntent;
        assertNotNull(content);
        // From Android 12 on (the app targets 34) a pending intent must say whether it is mutable.
        assertTrue(shadowOf(content).isImmutable());
        // Sending fires the intent as the system would. nextStarted then waits up to 10000 ms for
        // the activity start it records.
        content.send();
        Intent started = AppRun.nextStarted(10000);
        assertNotNull(started);
        return started;
    }

    /** Runs the notification poll once, as WorkManager would. */
    private static ListenableWorker.Result poll(Context context) {
        // The parameters give empty input data and tags and a run attempt count of zero.
        // Runnable::run is the background executor, so anything posted to it runs at once on the
        // calling thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        // doWork is called directly and synchronously with the application context, so its Result
        // can be compared without WorkManager scheduling the run.
        return new GalridexNotificationService(context.getApplicationContext(), params).doWork();
    }
}
