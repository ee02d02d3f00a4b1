package com.galridex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import com.galridex.reader.activity.CourseWelcomeScreenActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.datamanagers.GalridexDbHelper;
import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs the app as it joins itself: the backend replacement, the launcher from the manifest, and
 * each activity that the app starts in turn.
 */
public final class AppRun {

    private static BackendServer backend;

    private AppRun() {
    }

    /**
     * The backend replacement, started once per test JVM and seeded anew for each caller. The
     * app's process-wide singletons (preferences, database helper, WorkManager) are dropped too,
     * since each test has a new Application.
     */
    public static synchronized BackendServer backend() throws Exception {
        // Loads that an earlier test left running end first: one that reached a singleton after it
        // was dropped would make its own, half set up, for this test to find.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 10000; pool.getActiveCount() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        clearStatic(SessionUtility.class, "sSharedPrefs");
        clearStatic(GalridexDbHelper.class, "sInstance");
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        if (backend == null) {
            backend = BackendServer.start();
        } else {
            backend.reset();
        }
        return backend;
    }

    /** The backend replacement seeded from this data instead of its data file. */
    public static BackendServer backend(JSONObject data) throws Exception {
        String file = System.getProperty("backend.data");
        Path copy = Files.createTempFile("backend-data", ".json");
        Files.write(copy, data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.data", copy.toString());
        try {
            return backend();
        } finally {
            System.setProperty("backend.data", file);
            Files.delete(copy);
        }
    }

    /** The data the backend replacement is seeded from, to change for one test. */
    public static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data"))),
                StandardCharsets.UTF_8));
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the manifest's launcher and follows the activities it starts until one stays. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return follow(start(launch));
    }

    /** The welcome screen that the launcher shows on a signed-out first start. */
    public static CourseWelcomeScreenActivity welcome() {
        Application app = RuntimeEnvironment.getApplication();
        return reach(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())),
                CourseWelcomeScreenActivity.class);
    }

    /** The login screen of a signed-out first start: the welcome screen, then its Login. */
    public static LoginScreenActivity login() {
        Activity welcome = welcome();
        welcome.findViewById(R.id.login_label).performClick();
        return reach(welcome, LoginScreenActivity.class);
    }

    /** Signs in as the sample learner from the launcher and returns the home screen it reaches. */
    public static HomeScreenActivity signIn() {
        Activity login = login();
        ((EditText) login.findViewById(R.id.emailId)).setText("asha@learn.example");
        ((EditText) login.findViewById(R.id.password)).setText("asha-secret-1");
        login.findViewById(R.id.loginButton).performClick();
        return reach(login, HomeScreenActivity.class);
    }

    /** Shows each activity the app starts from this one until one of the type asked for. */
    public static <T extends Activity> T reach(Activity current, Class<T> type) {
        while (!type.isInstance(current)) {
            Intent next = nextStarted(10000);
            if (next == null) {
                throw new AssertionError("Stayed on " + current.getClass().getSimpleName() + ": " + texts(current));
            }
            current = start(next);
        }
        return type.cast(current);
    }

    /** Builds and shows the activity that the intent names. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app work (background tasks, main looper) and shows each activity it starts next. */
    public static Activity follow(Activity current) {
        while (true) {
            Intent next = nextStarted(10000);
            if (next == null) {
                return current;
            }
            current = start(next);
        }
    }

    /**
     * The next activity intent of the app's own that it starts within the time given, or null.
     * System screens it asks for (permission prompts, choosers) are passed over.
     */
    public static Intent nextStarted(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitFor(() -> {
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                    next[0] = i;
                    return true;
                }
            }
            return false;
        }, millis);
        return next[0];
    }

    /** Holds the serial background executor (AsyncTask.execute) until the gate returned is opened. */
    public static CountDownLatch holdSerialTasks() {
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    /** Runs the main looper until the condition holds or the time is up; tells which. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The texts and hints of the visible text views of a screen, in layout order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Measures and lays out a view at this size, as a screen would, so that a list binds its rows. */
    public static <T extends View> T layOut(T view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    /** The first view of this type at or under a view, in layout order, or null. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts and hints of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                texts.add(text.getText().toString());
            } else if (text.getHint() != null) {
                texts.add(text.getHint().toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
