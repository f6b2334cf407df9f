package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;

import com.norlenex.nubo.application.M2Application;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.camera.events.FirmwareEvent;
import app.camera.events.FirmwareUpdateStatus;
import app.camera.manager.api.FirmwareUpgradeManager;
import app.camera.model.status.CameraStatus;
import app.login.DemoLoginTask;
import app.main.core.client.stomp.connection.StompConnection;
import app.stomp.StompClientImpl;
import io.reactivex.plugins.RxJavaPlugins;
import service.camera.update.CameraUpdateTask;

/**
 * The live connection to the cloud stand-in, and a server job followed to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveUpdatesTest {

    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    /**
     * Logs in as the owner through the app's authentication, and waits for its cameras, their
     * firmware, the live connection with its two subscriptions, and the login's two status fetches
     * of each camera: the second is asked and applied by a CameraUpdateTask.
     */
    static void logIn() {
        int statusFetches = AppRun.server.requestCount("/rest/v2.2/cameras/1001/status");
        int[] result = {-1};
        M2Application.getAuthentication().authenticate(new DemoLoginTask("owner@nubo.example", "secret1"), status -> result[0] = status);
        AppRun.waitFor(() -> result[0] == 0
                && AppRun.server.subscriptions(100).size() == 2
                && M2Application.getCameraManager().getCamera(1001) != null
                && M2Application.getCameraSettings().getFirmwareVersion(1001) != null);
        waitForStatusFetches(statusFetches + 2);
    }

    /**
     * Waits until Front Door's status has been asked this many times in all and no CameraUpdateTask
     * is still applying an answer, so that no earlier answer overwrites a change made next.
     */
    static void waitForStatusFetches(int count) {
        AppRun.waitFor(() -> AppRun.server.requestCount("/rest/v2.2/cameras/1001/status") >= count
                && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                        .noneMatch(frame -> frame.getClassName().equals(CameraUpdateTask.class.getName())));
    }

    /**
     * What a logout does to the live connection, waiting for the socket to close; and the
     * managers' end, as the process would.
     */
    static void logOut() {
        M2Application.getFirmwareUpgradeManager().release();
        M2Application.getFirmwareDialogManager().release();
        StompClientImpl.INSTANCE.disconnect();
        AppRun.waitFor(() -> StompClientImpl.INSTANCE.getState() == StompConnection.ConnectionState.DISCONNECTED
                && AppRun.server.subscriptions(100).isEmpty());
        StompClientImpl.INSTANCE.reset();
    }

    @After
    public void tearDown() {
        logOut();
        AppRun.server.updateCameraStatus(1001, "recordingStatus", "recording");
        AppRun.server.setInstalledFirmware(1001, "1.2.0");
        AppRun.server.setInstalledFirmware(1003, "1.3.0");
        AppRun.server.setAvailable(true);
        RxJavaPlugins.reset();
    }

    @Test
    public void cameraStatusChangeReachesTheApp() {
        logIn();
        AppRun.server.updateCameraStatus(1001, "recordingStatus", "idle");
        AppRun.waitFor(() -> "idle".equals(M2Application.getCameraManager().getCamera(1001).getRecordingStatus()));
    }

    @Test
    public void refusedTokenIsRefreshedAndTheConnectionComesBack() {
        logIn();
        String refresh = "/rest/v2.2/oauth/token?grant_type=refresh_token";
        int refreshes = AppRun.server.requestCount(refresh);
        AppRun.server.expireAccessTokens();
        AppRun.waitFor(() -> AppRun.server.requestCount(refresh) > refreshes);
        AppRun.waitFor(() -> StompClientImpl.INSTANCE.getState() == StompConnection.ConnectionState.CONNECTED);
    }

    /**
     * Logs in, follows camera 1001's updates and jobs, then starts its upgrade on the cloud.
     */
    private static List<FirmwareEvent> upgradeFollowedFromItsStart() {
        logIn();
        FirmwareUpgradeManager manager = M2Application.getFirmwareUpgradeManager();
        List<FirmwareEvent> events = new CopyOnWriteArrayList<>();
        manager.observeUpdates(1001).subscribe(events::add);
        manager.observeJobs(1001);
        AppRun.waitFor(() -> AppRun.server.requestCount("/rest/v2.2/cameras/1001/jobs") > 0);

        AppRun.server.startFirmwareUpgrade(1001);
        return events;
    }

    @Test
    public void upgradeStartedElsewhereIsFollowedToItsEnd() {
        List<FirmwareEvent> events = upgradeFollowedFromItsStart();
        AppRun.waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).isFinished());

        assertEquals(FirmwareUpdateStatus.Success, events.get(events.size() - 1).getStatus());
        assertEquals(CameraStatus.Connected, M2Application.getCameraManager().getCamera(1001).getStatus());
        assertEquals("1.3.0", M2Application.getCameraSettings().getFirmwareVersion(1001));
    }

    @Test
    public void twoUpgradesAtOnceAreEachFollowedToTheirEnd() {
        AppRun.server.setInstalledFirmware(1003, "1.2.0");
        logIn();
        FirmwareUpgradeManager manager = M2Application.getFirmwareUpgradeManager();
        List<FirmwareEvent> events = new CopyOnWriteArrayList<>();
        for (long camera : new long[]{1001, 1003}) {
            manager.observeUpdates(camera).filter(FirmwareEvent::isFinished).subscribe(events::add);
            manager.observeJobs(camera);
            AppRun.waitFor(() -> AppRun.server.requestCount("/rest/v2.2/cameras/" + camera + "/jobs") > 0);
        }

        AppRun.server.startFirmwareUpgrade(1001);
        AppRun.server.startFirmwareUpgrade(1003);
        AppRun.waitFor(() -> events.size() == 2);
        assertEquals(FirmwareUpdateStatus.Success, events.get(0).getStatus());
        assertEquals(FirmwareUpdateStatus.Success, events.get(1).getStatus());
    }

    /**
     * After stop(), observing the camera's jobs again follows the upgrade that runs on.
     */
    @Test
    public void jobsObservedAgainAfterStopAreFollowedToTheirEnd() {
        List<FirmwareEvent> events = upgradeFollowedFromItsStart();
        FirmwareUpgradeManager manager = M2Application.getFirmwareUpgradeManager();
        AppRun.waitFor(() -> !events.isEmpty());
        manager.stop();
        manager.observeJobs(1001);
        AppRun.waitFor(() -> events.get(events.size() - 1).isFinished());
        assertEquals(FirmwareUpdateStatus.Success, events.get(events.size() - 1).getStatus());
    }

    @Test
    public void failedJobsFetchGoesToTheLogNotToTheGlobalHandler() {
        logIn();
        List<Throwable> undelivered = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(undelivered::add);
        AppRun.server.setAvailable(false);
        M2Application.getFirmwareUpgradeManager().observeJobs(1001);
        AppRun.waitFor(() -> !undelivered.isEmpty() || ShadowLog.getLogsForTag("JobSubscriptionManager").stream()
                .anyMatch(log -> log.msg.startsWith("observeJobs()::Failed")));
        assertEquals(Collections.emptyList(), undelivered);
    }
}
