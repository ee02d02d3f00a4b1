package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galridex.reader.activity.AppMaintenanceActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.utility.SessionUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSavesOrganisationAndReachesLogin() throws Exception {
        AppRun.backend();
        Activity screen = AppRun.launch();

        assertEquals(LoginScreenActivity.class, screen.getClass());
        assertTrue(AppRun.texts(screen).toString(), AppRun.texts(screen).contains("Password"));
        SessionUtility prefs = SessionUtility.getInstance(screen);
        assertEquals("ziaias", prefs.getOrgAlias());
        assertEquals("5f1a0c0ffee0000000000001", prefs.getOrgId());
        assertEquals("course-platform", prefs.getOrgType());
    }

    @Test
    public void backendInMaintenanceShowsMaintenanceScreen() throws Exception {
        AppRun.backend().state().setMaintenance(true);
        Activity screen = AppRun.launch();

        assertEquals(AppMaintenanceActivity.class, screen.getClass());
    }
}
