/*
 * Drives the profile, change-password and e-mail verification screens end to end under
 * Robolectric: each test seeds a BackendServer through AppRun, signs in through the login screen,
 * and follows the activities the app starts. The private helpers chain together. signIn ends on
 * the home screen, openProfile and openChangePassword click into the next screen, and next checks
 * and starts the next started intent. Assertions read both the backend's stored user JSON and the
 * app's SessionUtility copy, so a profile change has to reach both sides. Pictures is the
 * one-image gallery that the avatar test picks from.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.galridex.reader.activity.ChangePasswordActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.ProfileActivity;
import com.galridex.reader.activity.VerifyEmailActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.fragments.ProfileFragment;
import com.galridex.reader.fragments.ProfileZoomFragment;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.material.textfield.TextInputLayout;
import com.ziaias.courses.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import backend.BackendServer;

/** Profile view and edit, change password and e-mail verification, run from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Credentials of the seeded user that every sign-in in this class uses; signing in succeeds
     * only because the seed data holds this user with this password.
     */
    private static final String EMAIL = "asha@learn.example";
    private static final String PASSWORD = "asha-secret-1";

    @Test
    public void profileFromHomeMenuShowsUserAndWallet() throws Exception {
        BackendServer backend = AppRun.backend();
        // Two transactions of +150 and -50 give the balance the profile must show: 150 - 50 = 100,
        // hence "100 credits" below.
        backend.state().user(EMAIL).put("walletTransactions", new JSONArray()
                .put(new JSONObject().put("amount", 150)).put(new JSONObject().put("amount", -50)));
        Activity profile = openProfile(signIn(EMAIL, PASSWORD));

        // The balance arrives asynchronously, so poll for it for up to 10 seconds before checking
        // the name, e-mail and phone texts.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(profile).contains("100 credits"), 10000));
        assertTrue(AppRun.texts(profile).containsAll(Arrays.asList("Asha Verma", EMAIL, "9876543210")));

        // The wallet row must open the transactions screen; next fails if the app starts any other
        // activity.
        profile.findViewById(R.id.my_wallet_view).performClick();
        next(WalletTransactionsActivity.class);
    }

    @Test
    public void editProfileSavesFormIntoStoredUser() throws Exception {
        // Uses an organisation whose profile form asks for a phone and a required city, and whose
        // first seeded user has no city.
        BackendServer backend = backendWithProfileFields();
        Activity profile = openProfile(signIn(EMAIL, PASSWORD));
        // Clicking the picture swaps the content frame to the edit form; idling the main looper
        // lets that fragment transaction commit before its views are looked up.
        profile.findViewById(R.id.my_profile_pic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((FragmentActivity) profile).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof ProfileZoomFragment);
        // The e-mail field of the edit form is prefilled from the signed-in user.
        assertEquals(EMAIL, ((EditText) profile.findViewById(R.id.edit_profile_email)).getText().toString());

        ((EditText) profile.findViewById(R.id.first_name)).setText("Asha V");
        ((EditText) profile.findViewById(R.id.edit_profile_phone)).setText("9123456789");
        ((EditText) profile.findViewById(R.id.inner_container).findViewWithTag("city")).setText("Pune");
        ((Spinner) profile.findViewById(R.id.state_spinner)).setSelection(12);
        // The chosen state name is read back from the spinner rather than written out, so the
        // check does not depend on the order of the state list.
        String state = ((Spinner) profile.findViewById(R.id.state_spinner)).getSelectedItem().toString();
        profile.findViewById(R.id.save_button).performClick();

        String updated = profile.getString(R.string.profile_updated_msg);
        // The success toast marks the end of the save round trip; the backend and session are
        // checked only after it.
        assertTrue(AppRun.waitFor(() -> updated.equals(ShadowToast.getTextOfLatestToast()), 10000));
        JSONObject user = backend.state().user(EMAIL);
        assertEquals("Asha V", user.getString("fname"));
        // The ten digits typed are stored with the +91 prefix, so "9123456789" becomes
        // "+919123456789".
        assertEquals("+919123456789", user.getString("phone"));
        assertEquals("Pune", user.getString("city"));
        assertEquals(state, user.getString("gstState"));
        // Fields the form does not show, the password and the verification flag, must survive the
        // save unchanged.
        assertEquals(PASSWORD, user.getString("password"));
        assertTrue(user.getBoolean("emailVerified"));
        // The session keeps its own JSON copy of the user, and that copy must carry the edited
        // values too.
        JSONObject stored = new JSONObject(SessionUtility.getInstance(profile).getUser());
        assertEquals("Asha V", stored.getString("fname"));
        assertEquals("Pune", stored.getString("city"));

        // Back pops the edit form; idling for a second lets the profile fragment come back and
        // show the saved name.
        profile.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((FragmentActivity) profile).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof ProfileFragment);
        // The list of texts is the failure message, so a failing run shows what the screen did
        // show.
        assertTrue(AppRun.texts(profile).toString(), AppRun.texts(profile).contains("Asha V"));
    }

    @Test
    public void editProfileAsksForPhoneAndRequiredFields() throws Exception {
        BackendServer backend = backendWithProfileFields();
        Activity profile = openProfile(signIn(EMAIL, PASSWORD));
        profile.findViewById(R.id.my_profile_pic).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) profile.findViewById(R.id.edit_profile_phone)).setText("");
        // An empty phone is refused first, in an alert dialog, before any other field is checked.
        profile.findViewById(R.id.save_button).performClick();
        assertEquals(profile.getString(R.string.valid_phone_number_alert), alertMessage());

        ((EditText) profile.findViewById(R.id.edit_profile_phone)).setText("9123456789");
        profile.findViewById(R.id.save_button).performClick();
        // With a phone given, the next failing rule is the required city, whose message is built
        // from the field's display name "City".
        assertEquals("Please enter City.", alertMessage());

        // The condition never holds, so this waits out the 500 ms, giving any request a refused
        // save might have sent time to reach the backend before the stored phone is checked.
        AppRun.waitFor(() -> false, 500);
        // The stored phone is still the seeded one, so neither refused save was sent.
        assertEquals("9876543210", backend.state().user(EMAIL).getString("phone"));
    }

    @Test
    public void avatarUploadIsServedAsProfilePicture() throws Exception {
        BackendServer backend = AppRun.backend();
        Activity profile = openProfile(signIn(EMAIL, PASSWORD));
        ImageView picture = profile.findViewById(R.id.my_profile_pic);
        // Before any upload the picture shows the bundled avatar drawable.
        assertTrue(AppRun.waitFor(() -> picture.getDrawable() != null
                && shadowOf(picture.getDrawable()).getCreatedFromResId() == R.drawable.avatar, 10000));

        // Granting both permissions up front lets the picker start without stopping at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        picture.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The icon in the edit form starts the picker for a result; its intent is captured so the
        // result can be delivered back to that request.
        profile.findViewById(R.id.icon_image_view).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        // Registers Pictures under the authority used in the returned URI, so the app's query of
        // that URI reaches it.
        Robolectric.setupContentProvider(Pictures.class, "com.galridex.test.pictures");
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.galridex.test.pictures/1")));

        SessionUtility prefs = SessionUtility.getInstance(profile);
        // The upload counts as done when the session's profilePicVersion reads "2"; the backend
        // must hold the same version and the home screen's static refresh flag must be set.
        assertTrue(AppRun.waitFor(() -> prefs.getUserInfoByStringKey("profilePicVersion").equals("2"), 10000));
        assertEquals(2, backend.state().user(EMAIL).getInt("profilePicVersion"));
        assertTrue(HomeScreenActivity.mRefreshProfilePic);

        profile.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ImageView shown = profile.findViewById(R.id.my_profile_pic);
        // Back on the profile, the picture is loaded from somewhere other than the avatar
        // resource, i.e. the uploaded image.
        assertTrue(AppRun.waitFor(() -> shown.getDrawable() != null
                && shadowOf(shown.getDrawable()).getCreatedFromResId() != R.drawable.avatar, 10000));
    }

    @Test
    public void changedPasswordSignsIn() throws Exception {
        BackendServer backend = AppRun.backend();
        Activity home = signIn(EMAIL, PASSWORD);
        Activity change = openChangePassword(openProfile(home));

        // Current, new and confirmation are all valid, so the change is sent to the backend.
        enterPasswords(change, PASSWORD, "new-secret-2", "new-secret-2");
        String changed = change.getString(R.string.password_changed_msg);
        assertTrue(AppRun.waitFor(() -> changed.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The screen closes itself after a successful change.
        assertTrue(change.isFinishing());
        assertEquals("new-secret-2", backend.state().user(EMAIL).getString("password"));

        // Logging out from the still-open home screen leads to the login screen, where only the
        // new password is tried.
        shadowOf(home).clickMenuItem(R.id.action_logout);
        signIn(next(LoginScreenActivity.class), EMAIL, "new-secret-2");
    }

    @Test
    public void changePasswordRefusesWrongCurrentMismatchAndShortPasswords() throws Exception {
        BackendServer backend = AppRun.backend();
        Activity change = openChangePassword(openProfile(signIn(EMAIL, PASSWORD)));
        // The three fields are held so each refused attempt can be checked by the error set on one
        // of them.
        EditText current = change.findViewById(R.id.current_password);
        EditText confirm = change.findViewById(R.id.confirm_password);
        EditText fresh = change.findViewById(R.id.new_password);

        // A wrong current password is marked on the current-password field.
        enterPasswords(change, "not-my-password", "new-secret-2", "new-secret-2");
        assertEquals(change.getString(R.string.current_password_mismatch_msg), String.valueOf(current.getError()));

        enterPasswords(change, PASSWORD, "new-secret-2", "new-secret-3");
        // New and confirmation that differ are marked on the confirmation field.
        assertEquals(change.getString(R.string.password_mismatch_msg), String.valueOf(confirm.getError()));

        enterPasswords(change, PASSWORD, PASSWORD, PASSWORD);
        // Reusing the current password as the new one is marked on the new-password field.
        assertEquals(change.getString(R.string.same_password_msg), String.valueOf(fresh.getError()));

        enterPasswords(change, PASSWORD, "abc", "abc");
        // Unlike the three cases above, this refusal comes as a toast whose text is not a string
        // resource; the screen must stay open and the stored password unchanged.
        assertTrue(AppRun.waitFor(() -> "The new password is too short".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(change.isFinishing());
        assertEquals(PASSWORD, backend.state().user(EMAIL).getString("password"));
    }

    @Test
    public void emailVerifiedWithCodeFromBackend() throws Exception {
        // With the organisation's compulsory-verification flag on and the user marked unverified,
        // the app starts the verification screen right after the home screen.
        BackendServer backend = backendWith("userEmailVerifyCompulsory");
        JSONObject user = backend.state().user(EMAIL);
        user.put("emailVerified", false);
        signIn(EMAIL, PASSWORD);
        Activity verify = next(VerifyEmailActivity.class);
        // The address field is prefilled with the signed-in user's e-mail.
        assertEquals(EMAIL, ((EditText) verify.findViewById(R.id.email_id)).getText().toString());

        // Sending a code makes the backend issue one for this user id, which is read back and
        // typed in below.
        verify.findViewById(R.id.send_code_button).performClick();
        String sent = verify.getString(R.string.code_sent);
        assertTrue(AppRun.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10000));
        ((EditText) verify.findViewById(R.id.verification_code)).setText(backend.state().emailCodeFor(user.getString("userId")));
        verify.findViewById(R.id.verify_code_button).performClick();

        String verified = verify.getString(R.string.email_verified_successfully);
        assertTrue(AppRun.waitFor(() -> verified.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(verify.isFinishing());
        assertTrue(user.getBoolean("emailVerified"));
        // The session's copy of the user is marked verified as well as the backend's.
        assertTrue(SessionUtility.getInstance(verify).getBooleanFromUserJson("emailVerified"));
    }

    @Test
    public void emailVerificationRefusesBadAddressAddressInUseAndWrongCode() throws Exception {
        BackendServer backend = backendWith("userEmailVerifyCompulsory");
        JSONObject user = backend.state().user(EMAIL);
        user.put("emailVerified", false);
        signIn(EMAIL, PASSWORD);
        Activity verify = next(VerifyEmailActivity.class);
        EditText email = verify.findViewById(R.id.email_id);
        // Back does not close the screen while verification is compulsory.
        verify.onBackPressed();
        assertFalse(verify.isFinishing());

        // An address with no domain fails the check made before any request, shown as an error on
        // the text input layout.
        email.setText("asha@");
        verify.findViewById(R.id.send_code_button).performClick();
        assertEquals(verify.getString(R.string.valid_email_id_alert),
                String.valueOf(((TextInputLayout) verify.findViewById(R.id.input_layout_email)).getError()));

        // An address that another seeded user already has is refused with a toast.
        email.setText("ravi@learn.example");
        verify.findViewById(R.id.send_code_button).performClick();
        String inUse = verify.getString(R.string.email_already_exists_alert);
        assertTrue(AppRun.waitFor(() -> inUse.equals(ShadowToast.getTextOfLatestToast()), 10000));

        email.setText(EMAIL);
        verify.findViewById(R.id.send_code_button).performClick();
        String sent = verify.getString(R.string.code_sent);
        assertTrue(AppRun.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10000));
        String code = backend.state().emailCodeFor(user.getString("userId"));
        ((EditText) verify.findViewById(R.id.verification_code)).setText(code.equals("00000") ? "11111" : "00000");
        verify.findViewById(R.id.verify_code_button).performClick();
        String error = verify.getString(R.string.error_message);
        assertTrue(AppRun.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(verify.isFinishing());
        // After a wrong code the screen stays open and the user stays unverified.
        assertFalse(user.getBoolean("emailVerified"));
    }

    @Test
    public void editProfileSavesNoValueForAnOptionalListLeftUnchosen() throws Exception {
        JSONObject data = AppRun.data();
        // The only profile field is an optional list with one value, and the test never chooses
        // from it.
        data.getJSONObject("organization").put("userProfileFields", new JSONArray().put(new JSONObject()
                .put("key", "batch").put("displayName", "Batch").put("type", "list").put("listValues", new JSONArray().put("Morning"))));
        BackendServer backend = AppRun.backend(data);
        Activity profile = openProfile(signIn(EMAIL, PASSWORD));
        profile.findViewById(R.id.my_profile_pic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) profile.findViewById(R.id.state_spinner)).setSelection(12);
        profile.findViewById(R.id.save_button).performClick();

        String updated = profile.getString(R.string.profile_updated_msg);
        assertTrue(AppRun.waitFor(() -> updated.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // An unchosen optional list must not add its key to the stored user at all.
        assertFalse(backend.state().user(EMAIL).has("batch"));
    }

    @Test
    public void turnedProfileScreenShowsOneProfile() throws Exception {
        AppRun.backend();
        Activity profile = openProfile(signIn(EMAIL, PASSWORD));
        // Building a second activity from the same intent and recreating it acts like turning the
        // device; the restored activity must hold one ProfileFragment, not a restored one plus a
        // newly added one.
        ProfileActivity turned = Robolectric.buildActivity(ProfileActivity.class, profile.getIntent()).setup().recreate().get();

        assertEquals(1, turned.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ProfileFragment).count());
    }

    /** Signs in through the login screen that the launcher reaches; returns the home screen. */
    private static Activity signIn(String email, String password) {
        // Takes the login screen that AppRun reaches from the launcher.
        return signIn(AppRun.login(), email, password);
    }

    /**
     * Fills and submits a given login screen; used directly after logout, where the login screen
     * was started by the app.
     */
    private static Activity signIn(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailId)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return next(HomeScreenActivity.class);
    }

    /** Shows the next screen the app starts, which must be of this type. */
    private static Activity next(Class<? extends Activity> type) {
        // Waits up to 10 seconds for the app to start its next activity, failing if none starts.
        Intent intent = AppRun.nextStarted(10000);
        assertNotNull(intent);
        // Compares by class name because the intent's component is all that identifies the screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return AppRun.start(intent);
    }

    private static Activity openProfile(Activity home) {
        // The profile opens from the home screen's options menu.
        shadowOf(home).clickMenuItem(R.id.action_profile);
        return next(ProfileActivity.class);
    }

    private static Activity openChangePassword(Activity profile) {
        // The change-password row of the profile opens its own screen.
        profile.findViewById(R.id.profile_change_password_view).performClick();
        return next(ChangePasswordActivity.class);
    }

    /**
     * Overwrites all three fields on each call, so every attempt is complete and none inherits
     * text from the previous one.
     */
    private static void enterPasswords(Activity change, String current, String fresh, String confirm) {
        ((EditText) change.findViewById(R.id.current_password)).setText(current);
        ((EditText) change.findViewById(R.id.new_password)).setText(fresh);
        ((EditText) change.findViewById(R.id.confirm_password)).setText(confirm);
        change.findViewById(R.id.change_password_button).performClick();
    }

    private static String alertMessage() {
        // Fails instead of returning null when no alert dialog has been shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return shadowOf(dialog).getMessage().toString();
    }

    /** The backend with the organisation asking for a phone number and a required city in the profile. */
    private static BackendServer backendWithProfileFields() throws Exception {
        // The seed data is edited as JSON before the backend is built from it.
        JSONObject data = AppRun.data();
        data.getJSONObject("organization").put("userProfileFields", new JSONArray()
                .put(new JSONObject().put("key", "phone").put("displayName", "Phone").put("type", "number"))
                .put(new JSONObject().put("key", "city").put("displayName", "City").put("type", "text")
                        .put("isRequired", true)));
        // With the city removed from the first seeded user, a save without typing a city is
        // refused.
        data.getJSONArray("users").getJSONObject(0).remove("city");
        return AppRun.backend(data);
    }

    private static BackendServer backendWith(String orgFlag) throws Exception {
        // Flags given by name alone are set to true.
        return backendWith(orgFlag, true);
    }

    /** The backend seeded from its data file with one more organisation setting (for this test only). */
    private static BackendServer backendWith(String orgKey, Object value) throws Exception {
        // Each call starts from fresh seed data, so one test's setting does not leak into another.
        JSONObject data = AppRun.data();
        data.getJSONObject("organization").put(orgKey, value);
        return AppRun.backend(data);
    }

    /** The gallery the picker returns from: one JPEG picture with its file path. */
    public static class Pictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Reports a successful start so Robolectric can register the provider.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            try {
                File file = new File(getContext().getCacheDir(), "picture.jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
                cursor.addRow(new Object[]{file.getAbsolutePath()});
                return cursor;
            } catch (java.io.IOException e) {
                // An unwritable cache file is rethrown unchecked, since query cannot declare
                // IOException.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports a JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writing is not supported: no URI is returned for an insert.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // No rows are ever deleted.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // No rows are ever updated.
            return 0;
        }
    }
}
