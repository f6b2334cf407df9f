/*
 * Robolectric tests that sign in through the app's authentication with a demo login task, against
 * a local server started once for the class. They open account settings from the zones dashboard
 * menu and check the screen against the server's stored account fields. The tests cover the
 * settings rows, the email, password and details forms, support access, the fingerprint lock,
 * links to other apps, logout, and a user info load that fails. The helpers at the end read
 * settings rows and drive form rows by the inner ids those rows share.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.zones.activity.ZonesDashboardActivity;
import com.norlenex.nubo.feature.accountsettings.email.ChangeEmailActivity;
import com.norlenex.nubo.feature.accountsettings.support.AllowSupportAccessWithEndTimeActivity;
import com.norlenex.nubo.feature.welcome.WelcomeActivity;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;

import app.login.DemoLoginTask;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /**
     * Server account ids, used to read the fields stored for those accounts.
     */
    private static final long OWNER_ACCOUNT = 100;
    private static final long SETTINGS_ACCOUNT = 600;

    @BeforeClass
    public static void server() {
        // The server starts once for the whole class, so the tests share its state.
        AppRun.startServer();
    }

    @Test
    public void showsEmailAndVersionAndHidesAccountRowsOfManagedAccount() {
        signIn("owner@nubo.example", "secret1");
        Activity settings = openAccountSettings();
        // The email row fills in asynchronously, so the test waits before it reads any other row.
        AppRun.waitFor(() -> "owner@nubo.example".equals(value(settings, R.id.email_item)));
        assertEquals("21.6.4", value(settings, R.id.version_item));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.change_password_item).getVisibility());

        // Clearing user data ends the first session, so the second sign-in starts without it.
        M2Application.clearUserData();
        signIn("managed@nubo.example", "secret1");
        Activity managed = openAccountSettings();
        // A managed account hides the whole account section and its header.
        assertEquals(View.GONE, managed.findViewById(R.id.account_section).getVisibility());
        assertEquals(View.GONE, managed.findViewById(R.id.account_section_header).getVisibility());
    }

    @Test
    public void changesEmailPasswordAndDetailsAndNewPasswordLogsIn() {
        signIn("settings@nubo.example", "secret1");
        Activity settings = openAccountSettings();
        AppRun.waitFor(() -> "settings@nubo.example".equals(value(settings, R.id.email_item)));

        settings.findViewById(R.id.email_item).performClick();
        Activity email = AppRun.next();
        assertTrue(email instanceof ChangeEmailActivity);
        // An invalid address is rejected before anything is saved; the form stays open for the
        // next try.
        TextView emailError = submit(email, R.id.new_email_field, "not-an-email");
        assertEquals(email.getString(R.string.InvalidEmail), emailError.getText().toString());
        submit(email, R.id.new_email_field, "sam@nubo.example");
        // A valid address closes the form once it is saved, and the server then holds the new
        // email.
        AppRun.waitFor(email::isFinishing);
        assertEquals("sam@nubo.example", AppRun.server.accountField(SETTINGS_ACCOUNT, "email"));

        settings.findViewById(R.id.change_password_item).performClick();
        Activity password = AppRun.next();
        type(password, R.id.current_password_field, "wrong-one");
        // The new password's length is checked first, so "short" gets the length message even
        // though the current password is also wrong.
        TextView lengthError = submit(password, R.id.new_password_field, "short");
        assertEquals(password.getString(R.string.PasswordLength), lengthError.getText().toString());
        submit(password, R.id.new_password_field, "secret22");
        TextView currentError = password.findViewById(R.id.current_password_field).findViewById(R.id.form_field_error);
        // The current password mismatch comes back from the server, so its error appears only
        // after a wait.
        AppRun.waitFor(() -> currentError.getVisibility() == View.VISIBLE);
        assertEquals(password.getString(R.string.PasswordDoesntMatch), currentError.getText().toString());
        type(password, R.id.current_password_field, "secret1");
        password.findViewById(R.id.save_button).performClick();
        AppRun.waitFor(password::isFinishing);

        settings.findViewById(R.id.user_details_item).performClick();
        Activity details = AppRun.next();
        // The details form waits for the stored company to load before it is edited.
        AppRun.waitFor(() -> "Settings BV".equals(input(details, R.id.company_field).getText().toString()));
        TextView phoneError = submit(details, R.id.phone_field, "call me");
        assertEquals(details.getString(R.string.InvalidPhone), phoneError.getText().toString());
        submit(details, R.id.phone_field, "+31 20 555 0199");
        AppRun.waitFor(details::isFinishing);
        assertEquals("+31 20 555 0199", AppRun.server.accountField(SETTINGS_ACCOUNT, "phone"));

        // The old password now gives status 6 and the new one some other status. Signing in with
        // the new address also shows that the email change is in force.
        assertEquals(6, signIn("sam@nubo.example", "secret1"));
        assertTrue(signIn("sam@nubo.example", "secret22") != 6);
        assertTrue(M2Application.getAccountManager().isLoggedIn());
    }

    @Test
    public void supportAccessLastsTheChosenDurationAndSwitchingOffEndsIt() {
        signIn("owner@nubo.example", "secret1");
        Activity settings = openAccountSettings();
        // The switch stays disabled until the account state has loaded.
        View helpdesk = CameraSettingsTest.rowSwitch(settings, R.id.helpdesk_switch);
        AppRun.waitFor(helpdesk::isEnabled);

        helpdesk.performClick();
        Activity support = AppRun.next();
        assertTrue(support instanceof AllowSupportAccessWithEndTimeActivity);
        // Taken before the choice is made. The stored end time must fall within a minute (60,000
        // ms) of this time plus four hours (14,400,000 ms).
        long chosen = System.currentTimeMillis();
        support.findViewById(R.id.duration_4_hours).performClick();
        AppRun.waitFor(support::isFinishing);
        long fourHours = 4 * 60 * 60 * 1000L;
        AppRun.waitFor(() -> Math.abs(AppRun.server.helpdeskEnd(OWNER_ACCOUNT) - chosen - fourHours) < 60_000);

        helpdesk.performClick();
        // Switching support access off stores an end time of 0.
        AppRun.waitFor(() -> AppRun.server.helpdeskEnd(OWNER_ACCOUNT) == 0);
    }

    @Test
    public void fingerprintLockTurnsOnAndNeedsAPassedCheckToTurnOff() {
        enrolFingerprint();
        signIn("owner@nubo.example", "secret1");
        Activity settings = openAccountSettings();
        View lock = settings.findViewById(R.id.fingerprint_switch);
        assertEquals(View.VISIBLE, lock.getVisibility());
        View toggle = lock.findViewById(R.id.settings_button_switch);

        // Turning the lock on needs no fingerprint check.
        toggle.performClick();
        assertTrue(M2Application.getFingerprintAuthManager().isEnabled());

        toggle.performClick();
        // A failed check, here a lockout, leaves the switch on and the lock enabled.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        AppRun.idle();
        assertTrue(((android.widget.Checkable) toggle).isChecked());
        assertTrue(M2Application.getFingerprintAuthManager().isEnabled());

        toggle.performClick();
        // Only a passed check turns the lock off.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppRun.idle();
        assertFalse(M2Application.getFingerprintAuthManager().isEnabled());
    }

    @Test
    public void lockedStartOpensTheMainScreenOnlyAfterAPassedCheck() {
        enrolFingerprint();
        signIn("owner@nubo.example", "secret1");
        // Enabled directly, so the next launch starts locked.
        M2Application.getFingerprintAuthManager().setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();

        Activity refused = AppRun.launch();
        AppRun.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        AppRun.idle();
        // A refused check finishes the launched screen and starts no other activity.
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        AppRun.launch();
        AppRun.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // A passed check goes on to the zones dashboard.
        assertTrue(AppRun.next() instanceof ZonesDashboardActivity);
    }

    @Test
    public void appLinksOpenTheOtherAppsStorePage() {
        signIn("owner@nubo.example", "secret1");
        Activity settings = openAccountSettings();
        settings.findViewById(R.id.first_app_item).performClick();
        // Each app row starts a view intent for that app's page in the store; the two rows open
        // different apps.
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, first.getAction());
        assertEquals("market://details?id=com.norlenex.app1", first.getDataString());
        settings.findViewById(R.id.second_app_item).performClick();
        assertEquals("market://details?id=com.norlenex.app10",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void logoutUnregistersClearsTheSessionAndTheNextAccountSeesOnlyItsData() {
        signIn("owner@nubo.example", "secret1");
        Activity settings = openAccountSettings();
        // Count taken before logout; logout must add exactly one request to the current device
        // path.
        int unregistered = AppRun.server.requestCount("/rest/v2.2/devices/current");

        settings.findViewById(R.id.logout_item).performClick();
        // Logout takes effect only after the confirmation dialog's button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.purple_button).performClick();
        assertTrue(AppRun.next() instanceof WelcomeActivity);
        assertEquals(unregistered + 1, AppRun.server.requestCount("/rest/v2.2/devices/current"));
        assertFalse(M2Application.getAccountManager().isLoggedIn());
        // After logout there is no stored access token, no active account and no cached camera.
        assertNull(M2Application.getPreferences().getString("oauth_access_token", null));
        assertNull(M2Application.getAccountStore().getActiveAccount());
        assertTrue(M2Application.getCameraManager().getCameras().isEmpty());

        // The next account sees only its own single camera and zone, with nothing left over from
        // the first account.
        signIn("viewer@nubo.example", "secret1");
        assertEquals("Vera Viewer", M2Application.getSessionManager().getUser().blockingGet().getName());
        assertEquals(1, M2Application.getCameraManager().getCameras().size());
        assertEquals(5001L, (long) M2Application.getCameraManager().getCameras().get(0).getId());
        assertEquals(1, M2Application.getZoneManager().observeZones().blockingFirst().size());
        assertEquals(50L, (long) M2Application.getZoneManager().observeZones().blockingFirst().get(0).getId());
    }

    /**
     * Logs in as the login screen does (DemoLoginTask and the initial data), and returns its result.
     */
    private static int signIn(String email, String password) {
        // An array, so the callback lambda can write to it. The -1 marks "no result yet", because
        // the wait ends at any status of 0 or more.
        int[] result = {-1};
        M2Application.getAuthentication().authenticate(new DemoLoginTask(email, password), status -> result[0] = status);
        AppRun.waitFor(() -> result[0] >= 0);
        return result[0];
    }

    /**
     * From the zones dashboard's menu.
     */
    private static Activity openAccountSettings() {
        // A new dashboard is launched on each call, and the settings screen opens on top of it.
        Activity dashboard = AppRun.launch(ZonesDashboardActivity.createIntent(RuntimeEnvironment.getApplication()));
        shadowOf(dashboard).clickMenuItem(R.id.menu_account_settings);
        return AppRun.next();
    }

    private static void enrolFingerprint() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric is set to report fingerprint hardware with one enrolled print, so the lock
        // row is offered.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager fingerprints = app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    private static String value(Activity activity, int rowId) {
        // Settings rows share their inner ids, so the row id picks the row and the inner id picks
        // its value label.
        return ((TextView) activity.findViewById(rowId).findViewById(R.id.settings_button_value)).getText().toString();
    }

    private static EditText input(Activity activity, int rowId) {
        return activity.findViewById(rowId).findViewById(R.id.form_field_input);
    }

    private static void type(Activity activity, int rowId, String text) {
        input(activity, rowId).setText(text);
    }

    /**
     * Types into the form row, presses Save, and returns the row's error label.
     */
    private static TextView submit(Activity activity, int rowId, String text) {
        type(activity, rowId, text);
        activity.findViewById(R.id.save_button).performClick();
        // Runs queued main-thread work so that the error label is set before it is returned.
        AppRun.idle();
        return activity.findViewById(rowId).findViewById(R.id.form_field_error);
    }

    /**
     * The user info cannot be loaded: the email row stays empty and the app does not crash (an
     * uncaught error on the main thread ends the app on a device).
     */
    @Test
    public void aFailedUserLoadLeavesTheEmailRowEmptyAndTheScreenWorking() {
        signIn("owner@nubo.example", "secret1");
        Activity dashboard = AppRun.launch(ZonesDashboardActivity.createIntent(RuntimeEnvironment.getApplication()));
        int asked = AppRun.server.requestCount("/rest/v2.2/users/me");
        List<Throwable> crashes = new ArrayList<>();
        // The thread's handler is swapped for one that records errors, and the finally block
        // restores it. A crash therefore shows up in the final assertion instead of ending the
        // run.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            AppRun.server.setAvailable(false);
            shadowOf(dashboard).clickMenuItem(R.id.menu_account_settings);
            Activity settings = AppRun.next();
            // Waits until the user info has been requested at least twice more while the server is
            // down.
            AppRun.waitFor(() -> AppRun.server.requestCount("/rest/v2.2/users/me") >= asked + 2);
            AppRun.server.setAvailable(true);

            // Pausing and resuming with the server back up reloads the screen; the wait ends once
            // the support switch is usable.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
            AppRun.waitFor(CameraSettingsTest.rowSwitch(settings, R.id.helpdesk_switch)::isEnabled);
            // Even after the reload, the email row stays empty.
            assertEquals("", value(settings, R.id.email_item));
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        // No error reached the recording handler.
        assertEquals(List.of(), crashes);
    }

    /**
     * Support access turned on elsewhere while the screen was paused shows on return, and is not
     * sent again nor does it open the support access screen.
     */
    @Test
    public void supportAccessTurnedOnElsewhereShowsOnReturnAsItIs() {
        signIn("viewer@nubo.example", "secret1");
        Activity settings = openAccountSettings();
        CompoundButton helpdesk = CameraSettingsTest.rowSwitch(settings, R.id.helpdesk_switch);
        AppRun.waitFor(helpdesk::isEnabled);
        // Paused so that the change made next through the API is seen only when the screen
        // resumes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        M2Application.getApiClient().getUserService()
                .setHelpdeskEnabled(true, DateTime.now().plusHours(4).toString("yyyy-MM-dd'T'HH:mm:ss.SSSZ")).blockingAwait();
        int sent = AppRun.server.requestCount("/rest/v2.2/users/me/helpdesk");
        // Drains the started activities recorded so far, so the later check sees only what the
        // resume starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
        // On resume, the switch takes the server's state once it has loaded.
        AppRun.waitFor(() -> helpdesk.isEnabled() && helpdesk.isChecked());
        AppRun.idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Across the resume, the support access path is requested exactly once more.
        assertEquals(sent + 1, AppRun.server.requestCount("/rest/v2.2/users/me/helpdesk"));
    }
}
