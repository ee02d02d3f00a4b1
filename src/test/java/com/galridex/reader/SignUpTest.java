/*
 * Drives sign-up under Robolectric from the launcher's welcome screen: the form is filled, Sign up
 * asks the backend for an OTP, an OTPBottomSheetDialog fragment shows the answer, and the test
 * reads the OTP from the backend's state by phone number and submits it. A correct OTP creates the
 * account and opens home; other tests check the form's field checks in order, a refused or resent
 * OTP, and an e-mail that is taken. The profile fields come from the organization data, and
 * sign-in sends a user whose record lacks a required one to CompleteMyCourseUserDetailsActivity.
 * awaitSheet waits for a new sheet whose status text is filled, which is the sign that the backend
 * has answered.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galridex.reader.activity.CompleteMyCourseUserDetailsActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.fragments.OTPBottomSheetDialog;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.material.textfield.TextInputLayout;
import com.ziaias.courses.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * The ten digits typed in the form with the +91 prefix that the backend records the OTP under.
     */
    private static final String PHONE = "+919812345678";

    @Test
    public void signUpWithMobileOtpReachesHome() throws Exception {
        BackendServer backend = AppRun.backend();
        UserSignUpActivity signUp = openSignUp();
        fill(signUp, "Meera Nair", "meera@learn.example", "meera-secret-3", "9812345678", "Kochi");
        OTPBottomSheetDialog sheet = tapSignUp(signUp, null);

        // The sheet's status names the full number the OTP went to.
        assertEquals(signUp.getString(R.string.otp_sent_on, PHONE), text(sheet.getView(), R.id.otp_status_textview));
        // No SMS exists here, so the OTP is taken from the backend's state.
        submitOtp(sheet, backend.state().otpFor(PHONE));

        Intent home = AppRun.nextStarted(10000);
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        JSONObject user = backend.state().user("meera@learn.example");
        assertEquals(PHONE, user.getString("phone"));
        // The account is made with the phone marked verified and the city from the form.
        assertTrue(user.getBoolean("phoneVerified"));
        assertEquals("Kochi", user.getString("city"));
        SessionUtility prefs = SessionUtility.getInstance(signUp);
        assertTrue(prefs.isLoggedIn());
        assertEquals(user.getString("userId"), new JSONObject(prefs.getUser()).getString("userId"));
        // The details My Courses asks for were given at sign-up, so the home screen stays.
        assertEquals(HomeScreenActivity.class, AppRun.follow(AppRun.start(home)).getClass());
    }

    @Test
    public void wrongOtpIsRefusedAndResendMakesANewOne() throws Exception {
        BackendServer backend = AppRun.backend();
        UserSignUpActivity signUp = openSignUp();
        fill(signUp, "Meera Nair", "meera@learn.example", "meera-secret-3", "9812345678", "Kochi");
        OTPBottomSheetDialog sheet = tapSignUp(signUp, null);
        String first = backend.state().otpFor(PHONE);

        // Picks a code sure to differ from the real one: 111111 if the OTP happens to be 000000,
        // else 000000.
        submitOtp(sheet, first.equals("000000") ? "111111" : "000000");
        assertEquals(signUp.getString(R.string.invalid_otp), ShadowToast.getTextOfLatestToast());

        sheet.getView().findViewById(R.id.resend_otp_button).performClick();
        // Passing the old sheet makes the wait hold out for the one opened by the resend.
        OTPBottomSheetDialog resent = awaitSheet(signUp, sheet);
        String second = backend.state().otpFor(PHONE);
        assertNotEquals(first, second);
        // After one resend the resend button is hidden.
        assertEquals(View.INVISIBLE, resent.getView().findViewById(R.id.resend_otp_button).getVisibility());
        // Cleared so that the next check cannot pass on the toast from the first wrong code.
        ShadowToast.reset();
        // A resend makes the first OTP invalid.
        submitOtp(resent, first);
        assertEquals(signUp.getString(R.string.invalid_otp), ShadowToast.getTextOfLatestToast());
        // No account exists until a valid OTP is given.
        assertNull(backend.state().user("meera@learn.example"));

        submitOtp(resent, second);
        assertEquals(HomeScreenActivity.class.getName(), AppRun.nextStarted(10000).getComponent().getClassName());
        assertNotNull(backend.state().user("meera@learn.example"));
    }

    @Test
    public void existingEmailIsRefused() throws Exception {
        BackendServer backend = AppRun.backend();
        UserSignUpActivity signUp = openSignUp();
        // Known when the OTP is asked for: no OTP, the server's message.
        fill(signUp, "Asha V", "asha@learn.example", "another-secret", "9812345678", "Pune");
        // Clicked directly instead of through tapSignUp, since no sheet is expected to open.
        signUp.findViewById(R.id.signup_button).performClick();
        assertTrue(AppRun.waitFor(() -> "Account exists with this e-mail".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The refusal came before any OTP was made for the phone.
        assertNull(backend.state().otpFor(PHONE));
        // No sheet, or any other fragment, is left on the screen.
        assertTrue(AppRun.waitFor(() -> signUp.getSupportFragmentManager().getFragments().isEmpty(), 5000));

        // Taken by someone else after the OTP was sent: the sign-up itself is refused.
        ((EditText) signUp.findViewById(R.id.signup_email)).setText("kiran@learn.example");
        OTPBottomSheetDialog sheet = tapSignUp(signUp, null);
        Map<String, String> other = new HashMap<>();
        // A user is created straight through the API while the sheet is open, before the OTP is
        // submitted.
        other.put("user", new JSONObject().put("email", "ziaias-kiran@learn.example").put("password", "kiran-secret").toString());
        assertEquals(200, ApiClient.doPostRequest("users", other).getStatusCode());
        submitOtp(sheet, backend.state().otpFor(PHONE));
        assertTrue(AppRun.waitFor(() -> signUp.getString(R.string.email_id_exists_alert).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(SessionUtility.getInstance(signUp).isLoggedIn());
        // Refused, so the app stays signed out and starts no screen.
        assertNull(AppRun.nextStarted(500));
    }

    @Test
    public void signUpFormChecksItsFields() throws Exception {
        BackendServer backend = AppRun.backend();
        UserSignUpActivity signUp = openSignUp();
        View button = signUp.findViewById(R.id.signup_button);

        // Each click shows only the first failing field, in the order name, e-mail, password,
        // phone, e-mail format, city.
        button.performClick();
        assertEquals(signUp.getString(R.string.valid_name_alert), error(signUp, R.id.input_layout_fname));
        ((EditText) signUp.findViewById(R.id.fname)).setText("Meera Nair");
        button.performClick();
        assertEquals(signUp.getString(R.string.valid_email_id_alert), error(signUp, R.id.input_layout_signup_email));
        ((EditText) signUp.findViewById(R.id.signup_email)).setText("meera@learn.example");
        button.performClick();
        assertEquals(signUp.getString(R.string.please_enter_password), error(signUp, R.id.input_layout_signup_password));
        ((EditText) signUp.findViewById(R.id.signup_password)).setText("meera-secret-3");
        button.performClick();
        // An empty phone number is reported by toast, not as an error on a field.
        assertEquals(signUp.getString(R.string.valid_phone_number_alert), ShadowToast.getTextOfLatestToast());
        ((EditText) signUp.findViewById(R.id.phone_number_edt)).setText("9812345678");
        ((EditText) signUp.findViewById(R.id.signup_email)).setText("meera-at-learn.example");
        button.performClick();
        assertEquals(signUp.getString(R.string.valid_email_id_alert), error(signUp, R.id.input_layout_signup_email));
        ((EditText) signUp.findViewById(R.id.signup_email)).setText("meera@learn.example");
        button.performClick();
        // The city, a profile field, is reported in an alert dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Please enter City.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Always false, so this only lets 300 ms pass for any late request to show up.
        AppRun.waitFor(() -> false, 300);
        assertNull(backend.state().otpFor(PHONE));
        // No OTP was asked for and no sheet opened.
        assertTrue(signUp.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void myCoursesAsksForMissingDetailsAndSavesThem() throws Exception {
        BackendServer backend = AppRun.backend();
        // Removing city from the stored user makes sign-in land on the details screen instead of
        // home.
        backend.state().user("asha@learn.example").remove("city");
        Activity details = signIn("asha@learn.example", "asha-secret-1");
        assertEquals(CompleteMyCourseUserDetailsActivity.class, details.getClass());

        ((EditText) details.findViewById(R.id.inner_container).findViewWithTag("city")).setText("Nagpur");
        details.findViewById(R.id.submit_button).performClick();
        // Saving closes the details screen.
        assertTrue(AppRun.waitFor(details::isFinishing, 10000));
        assertEquals(details.getString(R.string.profile_updated_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("Nagpur", backend.state().user("asha@learn.example").getString("city"));
        // The saved city reaches both the backend record and the user kept in the preferences.
        assertEquals("Nagpur", new JSONObject(SessionUtility.getInstance(details).getUser()).getString("city"));
    }

    @Test
    public void myCoursesDetailsNeedTheirRequiredFields() throws Exception {
        BackendServer backend = AppRun.backend();
        backend.state().user("asha@learn.example").remove("city");
        Activity details = signIn("asha@learn.example", "asha-secret-1");
        assertEquals(CompleteMyCourseUserDetailsActivity.class, details.getClass());

        details.findViewById(R.id.submit_button).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // An empty required field is refused by an alert.
        assertEquals("Please enter City.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppRun.waitFor(() -> false, 300);
        assertFalse(details.isFinishing());
        // The screen stays open and nothing was sent to the backend.
        assertFalse(backend.state().user("asha@learn.example").has("city"));
    }

    @Test
    public void signUpFormShowsTheFieldsAfterAFieldWithoutType() throws Exception {
        JSONObject data = AppRun.data();
        JSONObject org = data.getJSONObject("organization");
        JSONArray fields = org.getJSONArray("userProfileFields");
        // Puts a field that has no type first, then the first two original fields, city among
        // them.
        org.put("userProfileFields", new JSONArray().put(new JSONObject().put("key", "school").put("displayName", "School")
                .put("isPartOfSignup", true)).put(fields.get(0)).put(fields.get(1)));
        // The backend starts from this changed data instead of the default.
        AppRun.backend(data);
        View form = openSignUp().findViewById(R.id.inner_container);

        // A field with no type is still built, and so are the fields after it.
        assertNotNull(form.findViewWithTag("school"));
        assertNotNull(form.findViewWithTag("city"));
    }

    private static Activity signIn(String email, String password) {
        // Reaches the login screen from the launcher, then types, taps and follows to wherever the
        // app ends.
        Activity login = AppRun.login();
        ((EditText) login.findViewById(R.id.emailId)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return AppRun.follow(login);
    }

    /** The sign-up screen a new user reaches by the Register of the launcher's welcome screen. */
    private static UserSignUpActivity openSignUp() {
        // Register on the welcome screen starts sign-up; that started intent is run and its
        // activity returned.
        Activity welcome = AppRun.welcome();
        welcome.findViewById(R.id.register_label).performClick();
        return (UserSignUpActivity) AppRun.start(AppRun.nextStarted(5000));
    }

    private static void fill(Activity signUp, String name, String email, String password, String phone, String city) {
        ((EditText) signUp.findViewById(R.id.fname)).setText(name);
        ((EditText) signUp.findViewById(R.id.signup_email)).setText(email);
        ((EditText) signUp.findViewById(R.id.signup_password)).setText(password);
        ((EditText) signUp.findViewById(R.id.phone_number_edt)).setText(phone);
        ((EditText) signUp.findViewById(R.id.inner_container).findViewWithTag("city")).setText(city);
    }

    /** Taps Sign up and waits for the OTP sheet to tell what the backend answered. */
    private static OTPBottomSheetDialog tapSignUp(UserSignUpActivity signUp, OTPBottomSheetDialog previous) {
        signUp.findViewById(R.id.signup_button).performClick();
        return awaitSheet(signUp, previous);
    }

    private static OTPBottomSheetDialog awaitSheet(UserSignUpActivity signUp, OTPBottomSheetDialog previous) {
        // A one-slot array, because the lambda cannot assign a local variable.
        OTPBottomSheetDialog[] sheet = new OTPBottomSheetDialog[1];
        assertTrue(AppRun.waitFor(() -> {
            for (Object fragment : signUp.getSupportFragmentManager().getFragments()) {
                // Only a new OTP sheet whose view exists and whose status text is filled counts,
                // the text being set once the backend has answered.
                if (fragment instanceof OTPBottomSheetDialog && fragment != previous && ((OTPBottomSheetDialog) fragment).getView() != null
                        && ((TextView) ((OTPBottomSheetDialog) fragment).getView().findViewById(R.id.otp_status_textview)).length() > 0) {
                    sheet[0] = (OTPBottomSheetDialog) fragment;
                    return true;
                }
            }
            return false;
        }, 10000));
        // The assertion above fails the test before a null could be returned.
        return sheet[0];
    }

    private static void submitOtp(OTPBottomSheetDialog sheet, String otp) {
        ((EditText) sheet.getView().findViewById(R.id.otp_edittext)).setText(otp);
        sheet.getView().findViewById(R.id.submit_otp_button).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int layout) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layout)).getError();
        // Null when the field has no error, so callers can compare with assertEquals.
        return error == null ? null : error.toString();
    }
}
