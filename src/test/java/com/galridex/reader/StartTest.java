/*
 * Checks the app's first screens under Robolectric, seeding the backend through AppRun before each
 * launch. One test follows a signed-out first start from the welcome screen to login, launches
 * again, and reads back the organisation saved in the session. The other switches the backend
 * state to maintenance and expects the maintenance screen.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galridex.reader.activity.AppMaintenanceActivity;
import com.galridex.reader.activity.CourseWelcomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.utility.SessionUtility;
import com.ziaias.courses.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSavesOrganisationAndShowsWelcomeOnTheFirstStartOnly() throws Exception {
        AppRun.backend();
        Activity welcome = AppRun.launch();

        // Signed out, the first start shows the welcome screen; its Login leads to the login screen.
        assertEquals(CourseWelcomeScreenActivity.class, welcome.getClass());
        // The welcome screen is expected to show exactly these three texts, in this order.
        assertEquals(List.of("Welcome", "Login", "Register"), AppRun.texts(welcome));
        welcome.findViewById(R.id.login_label).performClick();
        // Login finishes the welcome screen as well as opening login.
        assertTrue(welcome.isFinishing());
        Activity screen = AppRun.reach(welcome, LoginScreenActivity.class);
        assertTrue(AppRun.texts(screen).toString(), AppRun.texts(screen).contains("Password"));
        // A later signed-out start goes to the login screen.
        assertEquals(LoginScreenActivity.class, AppRun.launch().getClass());
        // The organisation values are read back through the login screen's session.
        SessionUtility prefs = SessionUtility.getInstance(screen);
        assertEquals("ziaias", prefs.getOrgAlias());
        assertEquals("5f1a0c0ffee0000000000001", prefs.getOrgId());
        assertEquals("course-platform", prefs.getOrgType());
    }

    @Test
    public void backendInMaintenanceShowsMaintenanceScreen() throws Exception {
        // The maintenance flag is set on the backend state before launch, so the very first screen
        // decides on it.
        AppRun.backend().state().setMaintenance(true);
        Activity screen = AppRun.launch();

        assertEquals(AppMaintenanceActivity.class, screen.getClass());
    }
}
