/*
 * Drives camera removal end to end in Robolectric against a test server that is started once per
 * class and reset before each test. The path runs from a camera's settings screen and its remove
 * dialog, through a password screen when the account needs one, to a final dialog that clears the
 * camera. The tests chain the helpers confirmRemoval, submit, error, confirmReset and started in
 * that order. After a removal the tests check the server's camera record, the app's camera
 * repository and event manager, and which screen starts next.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.norlenex.nubo.application.M2Application;
import com.norlenex.nubo.feature.home.view.HomeActivity;
import com.norlenex.nubo.feature.nocameralinked.NoCameraLinkedActivity;
import com.norlenex.nubo.feature.setup.zone.ZoneWizardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.camera.remove.CameraRemover;
import shared.mobile.app.ui.zone.wizard.ZoneCamerasPresenter;
import app.login.DemoLoginTask;

@RunWith(RobolectricTestRunner.class)
public class RemoveCameraTest {

    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    @Before
    public void seed() {
        // Reset before each test so that a camera removed by one test is present again for the
        // next.
        AppRun.server.reset();
    }

    @After
    public void leave() {
        CameraSettingsTest.leaveScreens();
    }

    /**
     * From the camera's settings: the remove row, then the remove dialog's confirm button.
     */
    static Activity confirmRemoval(long cameraId, long zoneId) {
        // The returned activity is this settings screen, so callers can wait for it to finish when
        // no password step follows.
        Activity settings = CameraSettingsTest.settings(cameraId, zoneId);
        settings.findViewById(R.id.remove_camera_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // Idles after the confirm tap so that the screen it leads to (password screen, error text
        // or finish) is ready for the caller to read.
        AppRun.idle();
        return settings;
    }

    /**
     * Does not wait after the tap, so callers wait for the error or dialog themselves.
     */
    static void submit(Activity password, String typed) {
        ((EditText) password.findViewById(R.id.password_input)).setText(typed);
        password.findViewById(R.id.purple_button).performClick();
    }

    static String error(Activity password) {
        CharSequence error = ((TextInputLayout) password.findViewById(R.id.password_input_layout)).getError();
        // Null when the layout shows no error; otherwise the error as a String, so it compares
        // with assertEquals and equals.
        return error == null ? null : error.toString();
    }

    /**
     * The removal dialog shows when the stand-in has removed the camera; its button clears the
     * camera from the app.
     */
    static void confirmReset(Activity password) {
        // The condition requires that the dialog has no cancel button, so a dialog that offers
        // cancel is not taken for the removal dialog.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button) == null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        AppRun.idle();
        // The password screen finishes once the camera is cleared.
        assertTrue(password.isFinishing());
    }

    static Intent started() {
        // A one-element array lets the lambda keep the intent it found, because a lambda cannot
        // assign a local variable.
        Intent[] next = {null};
        // getNextStartedActivity removes the intent it returns from the queue, so each call to
        // started() yields the launch after the one before.
        AppRun.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void removeWithTheAccountPassword() {
        CameraSettingsTest.signIn();
        // Loads events for both cameras first, so event 9012 is present before the removal and its
        // disappearance can be checked afterwards.
        M2Application.getEventManager().fetchForCameras(Arrays.asList(1001L, 1002L));
        AppRun.waitFor(() -> M2Application.getEventManager().getEvent(9012) != null);
        confirmRemoval(1002, 10);
        Activity password = AppRun.next();
        // The error for an empty password is already set when the click returns, so no wait is
        // needed; the wrong password needs a server answer, hence waitFor.
        submit(password, "");
        assertEquals("Invalid email or password.", error(password));
        submit(password, "wrong");
        AppRun.waitFor(() -> "The password is wrong.".equals(error(password)));
        // The wrong password left the camera on the server.
        assertNotNull(CameraSettingsTest.camera(1002));

        submit(password, "secret1");
        confirmReset(password);
        assertNull(CameraSettingsTest.camera(1002));
        // The repository and the event manager are cleared asynchronously, so the test waits for
        // both before counting what is left in zone 10.
        AppRun.waitFor(() -> M2Application.getCameraRepository().getCamera(1002) == null
                && M2Application.getEventManager().getEvent(9012) == null);
        assertEquals(1, M2Application.getCameraRepository().getZoneCameras(10).size());
    }

    @Test
    public void aPasswordlessAccountRemovesOnConfirmAndTheAppDropsTheCamera() {
        AppRun.launch();
        // The demo account has no password step, so the settings screen finishing is the sign that
        // removal is done.
        AppRun.next().findViewById(R.id.shake_to_demo_view).performClick();
        ZoneHomeTest.openZone(AppRun.next(), "Demo Home");
        Activity settings = confirmRemoval(2001, 20);
        AppRun.waitFor(settings::isFinishing);
        assertNull(CameraSettingsTest.camera(2001));
        assertEquals(ZoneWizardActivity.class.getName(), started().getComponent().getClassName());
        assertNull(M2Application.getCameraRepository().getCamera(2001));
    }

    @Test
    public void removingTheZonesLastCameraOpensTheZoneWizard() {
        CameraSettingsTest.signIn();
        // Opens home for zone 11, named Office; removing camera 1003 from it leaves the zone with
        // no cameras.
        AppRun.launch(HomeActivity.createIntent(RuntimeEnvironment.getApplication(), 2, 11, "Office"));
        confirmRemoval(1003, 11);
        Activity password = AppRun.next();
        submit(password, "secret1");
        confirmReset(password);
        Intent wizard = started();
        assertEquals(ZoneWizardActivity.class.getName(), wizard.getComponent().getClassName());
        // The defaults of 0 are returned only when an extra is absent, so these asserts also prove
        // that both extras were set.
        assertEquals(6, wizard.getIntExtra("MODE", 0));
        assertEquals(11, wizard.getLongExtra("ZONE_ID", 0));

        // Adding a new camera there loads the camera types again, though they were loaded before.
        Activity zoneWizard = AppRun.launch(wizard);
        Screens.waitForStep(zoneWizard, ZoneCamerasPresenter.class);
        AppRun.waitFor(() -> !M2Application.getCameraInfoRepository().getSupportedTypes().isEmpty());
        // The count is taken after the first load, so the click must add at least one more
        // request.
        int loads = AppRun.server.requestCount("/rest/v2.2/devices/types");
        Screens.click(zoneWizard, "Add a new camera");
        AppRun.waitFor(() -> AppRun.server.requestCount("/rest/v2.2/devices/types") > loads);
    }

    @Test
    public void clearingACameraNoLongerInTheAppWithNoneLeftOpensNoCameraLinked() {
        // Nothing is signed in here, so camera 1001 is not in the app and none remain; clearing it
        // still starts the no-camera screen.
        new CameraRemover(RuntimeEnvironment.getApplication()).removeCamera(M2Application.getManagers(), 1001);
        assertEquals(NoCameraLinkedActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void aNetworkErrorShowsItsMessageAndRemovesNothingAndA404CountsAsRemoved() {
        CameraSettingsTest.signIn(new DemoLoginTask());
        // With the server unreachable the confirm fails with the no-connection message, and the
        // settings screen stays open.
        AppRun.server.setReachable(false);
        Activity offline = confirmRemoval(2001, 20);
        TextView message = offline.findViewById(R.id.error_text);
        AppRun.waitFor(() -> message.isShown() && message.getText().toString().equals("No internet connection."));
        AppRun.server.setReachable(true);
        // Both the server record and the app's copy survive the failed attempt.
        assertNotNull(CameraSettingsTest.camera(2001));
        assertNotNull(M2Application.getCameraRepository().getCamera(2001));

        // Deletes camera 2001 on the server through the API client, so the next confirm finds it
        // already gone, and the settings screen still finishes.
        M2Application.getApiClient().getCameraService().deleteCamera(2001, null).blockingAwait();
        Activity settings = confirmRemoval(2001, 20);
        AppRun.waitFor(settings::isFinishing);
    }
}
