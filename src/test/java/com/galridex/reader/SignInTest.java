/*
 * Drives the app's sign-in paths under Robolectric by tapping real views and then checking both
 * sides of each exchange: the screens the app starts, the alerts and toasts it shows, the session
 * it keeps in SessionUtility and ApplicationLevel, and the user records in the backend's state.
 * Each test starts the backend through AppRun first and then reaches a screen from the launcher.
 * The user JSON objects read from backend.state() are live records, so a test can change a token
 * on them, or read them again after an action to see what the backend did. The helpers only type
 * and tap; waiting for results is left to AppRun.waitFor, AppRun.nextStarted and nextAlertMessage.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AppMaintenanceActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.NoConnectionActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.material.textfield.TextInputLayout;
import com.ziaias.courses.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import backend.BackendServer;

/**
 * Sign-in, forgot password, logout and the no-connection screen, run from the launcher, and the
 * rules they rest on: the login answers, the field checks, the session time-out re-login and the
 * GO_TO_TAB routing.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInFromLauncherReachesHome() throws Exception {
        // Every test brings the backend up before any screen is launched.
        BackendServer backend = AppRun.backend();
        Activity login = AppRun.login();

        Activity home = signIn(login, "asha@learn.example", "asha-secret-1");

        assertEquals(HomeScreenActivity.class, home.getClass());
        // No GO_TO_TAB came in with this sign-in, so the home screen is opened on the My Courses
        // tab.
        assertEquals("My Courses", home.getIntent().getStringExtra("GO_TO_TAB"));
        SessionUtility prefs = SessionUtility.getInstance(home);
        assertTrue(prefs.isLoggedIn());
        // The stored user is a JSON string, and its fname holds the full name as the backend sent
        // it.
        assertEquals("Asha Verma", new JSONObject(prefs.getUser()).getString("fname"));
        JSONObject user = backend.state().user("asha@learn.example");
        // The token saved in the preferences must be the one the backend now holds for this user.
        assertEquals(user.getString("authToken"), prefs.getPrefValueByKey(SessionUtility.KEY_AUTH_TOCKEN));
    }

    @Test
    public void forgotPasswordSendsResetLink() throws Exception {
        AppRun.backend();
        Activity login = AppRun.login();

        ((EditText) login.findViewById(R.id.emailId)).setText("asha@learn.example");
        login.findViewById(R.id.forgotPassword).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.reset_password_alert), shadowOf(confirm).getMessage().toString());
        // The neutral button confirms the reset; only after it does the app ask the backend.
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // Passing the confirm dialog makes the wait skip it, as well as any progress dialog, so
        // the result alert is what gets read.
        assertEquals("A link to reset your password has been sent to asha@learn.example", nextAlertMessage(confirm));
    }

    @Test
    public void logoutFromHomeMenuEndsSessionAndOpensLogin() throws Exception {
        BackendServer backend = AppRun.backend();
        Activity home = signIn(AppRun.login(), "asha@learn.example", "asha-secret-1");
        // Read before logout and checked after it: the object is the backend's own record, so a
        // removed token shows up on it.
        JSONObject user = backend.state().user("asha@learn.example");

        shadowOf(home).clickMenuItem(R.id.action_logout);

        // Logout goes through the backend, so the login screen is awaited rather than expected at
        // once.
        Intent next = AppRun.nextStarted(10000);
        assertNotNull(next);
        assertEquals(LoginScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertFalse(SessionUtility.getInstance(home).isLoggedIn());
        // Polled instead of asserted once, because the backend drops the token when it handles the
        // logout request.
        assertTrue(AppRun.waitFor(() -> !user.has("authToken"), 10000));
    }

    @Test
    public void offlineStartShowsNoConnectionAndRetryRestartsWhenOnline() throws Exception {
        AppRun.backend();
        // A null active network is what the app takes as offline at start.
        setOnline(false);
        Activity screen = AppRun.launch();
        assertEquals(NoConnectionActivity.class, screen.getClass());

        screen.findViewById(R.id.retry_label_button).performClick();
        // Still offline, so a retry must start nothing within 500 ms.
        assertNull(AppRun.nextStarted(500));

        setOnline(true);
        screen.findViewById(R.id.retry_label_button).performClick();
        Intent next = AppRun.nextStarted(5000);
        // Once online, retry starts over at the splash screen, and since nobody is signed in,
        // following it ends on the login screen.
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LoginScreenActivity.class, AppRun.follow(AppRun.start(next)).getClass());
    }

    @Test
    public void loginAnswersWrongPasswordBlockedUserAndMaintenance() throws Exception {
        BackendServer backend = AppRun.backend();
        Activity login = AppRun.login();

        tapLogin(login, "asha@learn.example", "not-her-password");
        // A wrong password is reported by toast, not by dialog, and leaves the session signed out.
        assertTrue(AppRun.waitFor(() -> login.getString(R.string.wrong_email_or_password_msg)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(SessionUtility.getInstance(login).isLoggedIn());

        tapLogin(login, "ravi@learn.example", "ravi-secret-2");
        // A blocked account shows the server's own message in an alert; null accepts whichever
        // alert appears first.
        assertEquals("Your account is blocked. Please contact support.", nextAlertMessage(null));
        assertFalse(SessionUtility.getInstance(login).isLoggedIn());
        // A wait of 0 checks right away that the blocked answer started no screen.
        assertNull(AppRun.nextStarted(0));

        // With maintenance on, even correct credentials lead to the maintenance screen instead of
        // home.
        backend.state().setMaintenance(true);
        tapLogin(login, "asha@learn.example", "asha-secret-1");
        Intent next = AppRun.nextStarted(10000);
        assertEquals(AppMaintenanceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emptyEmailAndEmptyPasswordGetTheirMessages() throws Exception {
        AppRun.backend();
        Activity login = AppRun.login();
        TextInputLayout email = login.findViewById(R.id.input_layout_email);
        TextInputLayout password = login.findViewById(R.id.input_layout_password);

        tapLogin(login, "", "");
        // Both fields are empty, but only the e-mail error is checked: the e-mail is checked
        // before the password.
        assertEquals(login.getString(R.string.valid_email_id_alert), String.valueOf(email.getError()));

        tapLogin(login, "asha@learn.example", "");
        // Fixing the e-mail clears its error while the password error is set.
        assertNull(email.getError());
        assertEquals(login.getString(R.string.please_enter_password), String.valueOf(password.getError()));
        assertNull(AppRun.nextStarted(1000));
        // A ProgressDialog is an AlertDialog too, so a null here also shows that no request was
        // started.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void forgotPasswordNeedsAnEmailOfAKnownUser() throws Exception {
        AppRun.backend();
        Activity login = AppRun.login();

        // With no e-mail typed, the app shows an alert instead of the reset confirmation.
        login.findViewById(R.id.forgotPassword).performClick();
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.valid_email_id_alert), shadowOf(invalid).getMessage().toString());

        ((EditText) login.findViewById(R.id.emailId)).setText("nobody@learn.example");
        login.findViewById(R.id.forgotPassword).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The address is well-formed, so the unknown user is only found out after confirming, from
        // the backend's answer.
        assertEquals(login.getString(R.string.no_user_exist_msg), nextAlertMessage(confirm));
    }

    @Test
    public void sessionTimeOutLogsInAgainWithStoredCredentialsAndRetries() throws Exception {
        BackendServer backend = AppRun.backend();
        signIn(AppRun.login(), "asha@learn.example", "asha-secret-1");
        JSONObject user = backend.state().user("asha@learn.example");
        String oldToken = user.getString("authToken");
        // Replacing the backend's token makes the one the app holds stale, as a session time-out
        // would.
        user.put("authToken", "dropped-by-backend");

        // The call returns its response directly; to end with 200 it has to log in again and
        // repeat the request.
        ServiceResponse response = ApiClient.doGetRequest("user/getById", new HashMap<>());

        assertEquals(200, response.getStatusCode());
        assertEquals(user.getString("userId"), new JSONObject(response.getResponse()).getString("userId"));
        String newToken = user.getString("authToken");
        // The re-login gave a fresh token, neither the old one nor the one put on the record.
        assertFalse(newToken.equals(oldToken) || newToken.equals("dropped-by-backend"));
        assertEquals(newToken, ApplicationLevel.getInstance().getSessionId());
        // The new token replaces the old one both in memory and in the stored preferences.
        assertEquals(newToken, SessionUtility.getInstance(RuntimeEnvironment.getApplication())
                .getPrefValueByKey(SessionUtility.KEY_AUTH_TOCKEN));
    }

    @Test
    public void sessionTimeOutRetryGivesTheErrorAnswerOfTheRetriedRequest() throws Exception {
        BackendServer backend = AppRun.backend();
        signIn(AppRun.login(), "asha@learn.example", "asha-secret-1");
        backend.state().user("asha@learn.example").put("authToken", "dropped-by-backend");
        HashMap<String, String> params = new HashMap<>();
        params.put("email", "nobody@learn.example");

        // After the forced re-login the request is repeated; an unknown e-mail makes that repeat
        // fail.
        ServiceResponse response = ApiClient.doGetRequest("user/get", params);

        // The caller gets the repeated request's 404 and message, not the answer of the login in
        // between.
        assertEquals(404, response.getStatusCode());
        assertEquals("No such user", new JSONObject(response.getResponse()).getString("message"));
    }

    @Test
    public void reLoginAnsweredByMaintenanceShowsMaintenanceScreenAndALaterReLoginWorks() throws Exception {
        BackendServer backend = AppRun.backend();
        signIn(AppRun.login(), "asha@learn.example", "asha-secret-1");
        // No session, as a failed re-login leaves it: the next request that needs one logs in first.
        ApplicationLevel.getInstance().setSessionId("");
        backend.state().setMaintenance(true);

        // With the third argument true and maintenance on, the call gives null and the app moves
        // to the maintenance screen.
        assertNull(ApiClient.doGetRequest("user/getById", new HashMap<>(), true));
        Intent next = AppRun.nextStarted(10000);
        assertEquals(AppMaintenanceActivity.class.getName(), next.getComponent().getClassName());

        backend.state().setMaintenance(false);
        // Maintenance is over, so the same call logs in, gets 200 and holds the backend's current
        // token.
        ServiceResponse response = ApiClient.doGetRequest("user/getById", new HashMap<>(), true);
        assertEquals(200, response.getStatusCode());
        assertEquals(backend.state().user("asha@learn.example").getString("authToken"),
                ApplicationLevel.getInstance().getSessionId());
    }

    @Test
    public void goToTabIsForwardedBySplashAndLoginToHome() throws Exception {
        AppRun.backend();
        Application app = RuntimeEnvironment.getApplication();
        // The first start shows the welcome screen; later signed-out starts go to the login screen.
        AppRun.login();

        // Signed out, the splash screen sends this start to the login screen, which must pass the
        // tab on.
        AppRun.start(new Intent(app, SplashScreenActivity.class).putExtra("GO_TO_TAB", "Store"));
        Intent toLogin = AppRun.nextStarted(10000);
        assertEquals(LoginScreenActivity.class.getName(), toLogin.getComponent().getClassName());
        tapLogin(AppRun.start(toLogin), "asha@learn.example", "asha-secret-1");
        Intent toHome = AppRun.nextStarted(10000);
        assertEquals(HomeScreenActivity.class.getName(), toHome.getComponent().getClassName());
        // The tab asked for at splash reaches home through the login screen.
        assertEquals("Store", toHome.getStringExtra("GO_TO_TAB"));

        // Now signed in, splash goes straight to home and forwards the new tab.
        AppRun.start(new Intent(app, SplashScreenActivity.class).putExtra("GO_TO_TAB", "Discussions"));
        toHome = AppRun.nextStarted(10000);
        assertEquals(HomeScreenActivity.class.getName(), toHome.getComponent().getClassName());
        assertEquals("Discussions", toHome.getStringExtra("GO_TO_TAB"));
    }

    /** Types the e-mail and password on the login screen, taps Login and follows the app. */
    private static Activity signIn(Activity login, String email, String password) {
        tapLogin(login, email, password);
        // Follows the started screens from login and returns the one the app ends on.
        return AppRun.follow(login);
    }

    private static void tapLogin(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailId)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Only taps; callers wait for whatever the tap leads to.
        login.findViewById(R.id.loginButton).performClick();
    }

    /** The message of the next alert (not a progress dialog) shown after the one given. */
    private static String nextAlertMessage(AlertDialog previous) {
        assertTrue(AppRun.waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // A new alert must differ from the one given, be no progress dialog and be showing, so
            // that a dialog that has already been dismissed does not count.
            return latest != null && latest != previous && !(latest instanceof ProgressDialog) && latest.isShowing();
        }, 10000));
        // The latest alert is read again, after the wait found one that fits.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network stands for online; null leaves no active network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
