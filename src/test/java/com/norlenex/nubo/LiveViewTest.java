/*
 * Robolectric tests of live video on a 360 by 800 dp screen: the full-screen dialog, one-at-a-time
 * row previews, press-to-talk, snapshots, pan, tilt and zoom, and doorbell calls from the call
 * screen or from a push. The server is started once per class and reset before each test. The
 * helpers open the Home zone, find the LivePlayDialog that is showing, and give texture views a
 * surface so players can start. Stream state is read from AppRun.server.stream, which is null
 * while no stream is open for a camera.
 */
package com.norlenex.nubo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlenex.nubo.feature.doorbell.DoorbellRingingActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.device.StorageUtils;
import app.liveplayer.dialog.LivePlayDialog;
import app.notification.PushMessagingService;
import dashboard.DashboardFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class LiveViewTest {

    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    @Before
    public void seed() {
        AppRun.server.reset();
    }

    /**
     * The host's part: Robolectric draws no texture layers, so a texture view gets its surface
     * here, as the display would give it.
     */
    static void giveSurface(TextureView view) {
        // The surface handed over reports a size of 640 by 360 to the view's listener.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // A view with no listener yet only keeps the texture, and nothing is notified.
        if (view.getSurfaceTextureListener() != null) {
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
        }
    }

    static boolean shown(View parent, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both give false. An id missing under the
        // parent throws.
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the zone Home and the camera full screen from its row, then lets it play.
     */
    static LivePlayDialog openLive(String camera) {
        return openLive(ZoneHomeTest.openZone("Home"), camera);
    }

    static LivePlayDialog openLive(Activity home, String camera) {
        // A row is ready to play once its text starts with the camera name followed by " | live".
        AppRun.waitFor(() -> ZoneHomeTest.rowText(home, camera).startsWith(camera + " | live"));
        ZoneHomeTest.row(home, camera).findViewById(R.id.full_screen_view).performClick();
        AppRun.waitFor(() -> liveDialog() != null);
        LivePlayDialog live = liveDialog();
        giveSurface(live.findViewById(R.id.video_view));
        return live;
    }

    static LivePlayDialog liveDialog() {
        // ShadowDialog also lists dialogs already dismissed, so only a LivePlayDialog that is
        // still showing is returned, or null if there is none.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LivePlayDialog && dialog.isShowing()) {
                return (LivePlayDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Front Door's row once it shows live, with its surface.
     */
    static View frontDoorRow(Activity home) {
        AppRun.waitFor(() -> ZoneHomeTest.rowText(home, "Front Door").startsWith("Front Door | live"));
        View front = ZoneHomeTest.row(home, "Front Door");
        // A row's video view needs a surface before its preview can play.
        giveSurface(front.findViewById(R.id.video_view));
        return front;
    }

    static TextView status(Dialog live) {
        return live.findViewById(R.id.status_message);
    }

    @Test
    public void fullScreenPlaysStopsReplaysAndShowsAnUnavailableStream() {
        LivePlayDialog live = openLive("Front Door");
        AppRun.waitFor(() -> shown(live.getWindow().getDecorView(), R.id.stop_button));
        assertEquals("Front Door", ((TextView) live.findViewById(R.id.camera_name)).getText().toString());
        assertEquals(R.drawable.live_recording, shadowOf(((android.widget.ImageView) live.findViewById(R.id.live_icon)).getDrawable()).getCreatedFromResId());
        // An open stream on the server shows that the dialog started playing.
        assertTrue(AppRun.server.stream(1001) != null);

        live.findViewById(R.id.stop_button).performClick();
        // Stopping closes the server's stream, and the play button comes back.
        AppRun.waitFor(() -> shown(live.getWindow().getDecorView(), R.id.play_button) && AppRun.server.stream(1001) == null);
        live.findViewById(R.id.play_button).performClick();
        AppRun.waitFor(() -> shown(live.getWindow().getDecorView(), R.id.stop_button) && AppRun.server.stream(1001) != null);

        live.findViewById(R.id.stop_button).performClick();
        // With the camera offline, the next play cannot get video.
        AppRun.server.updateCamera(1001, "connectionStatus", "offline");
        int opened = AppRun.server.requestCount("/rest/v2.2/cameras/1001/stream");
        live.findViewById(R.id.play_button).performClick();
        AppRun.waitFor(() -> status(live).getVisibility() == View.VISIBLE
                && status(live).getText().toString().equals("The video is not available right now"));
        // The one press makes two stream requests before the unavailable message is shown.
        assertEquals(opened + 2, AppRun.server.requestCount("/rest/v2.2/cameras/1001/stream"));
    }

    @Test
    public void inlinePreviewPlaysOneCameraAtATime() {
        // Garden is offline in the seeded data, so it is brought online to get a live row.
        AppRun.server.updateCamera(1002, "connectionStatus", "online");
        Activity home = ZoneHomeTest.openZone("Home");
        AppRun.waitFor(() -> ZoneHomeTest.rowText(home, "Garden").startsWith("Garden | live"));
        View front = ZoneHomeTest.row(home, "Front Door");
        View garden = ZoneHomeTest.row(home, "Garden");
        giveSurface(front.findViewById(R.id.video_view));
        giveSurface(garden.findViewById(R.id.video_view));

        front.findViewById(R.id.record_button).performClick();
        AppRun.waitFor(() -> shown(front, R.id.snapshot_button) && AppRun.server.stream(1001) != null);
        garden.findViewById(R.id.record_button).performClick();
        // Starting Garden's preview stops Front Door's: its record button returns and its stream
        // closes.
        AppRun.waitFor(() -> shown(garden, R.id.snapshot_button) && shown(front, R.id.record_button)
                && AppRun.server.stream(1001) == null && AppRun.server.stream(1002) != null);

        RecyclerView list = ZoneHomeTest.tab(home, DashboardFragment.class).findViewById(R.id.camera_list);
        // Detaching Garden's holder through the adapter, as when the row scrolls away, must stop
        // its stream too.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(garden);
        ((RecyclerView.Adapter) list.getAdapter()).onViewDetachedFromWindow(holder);
        AppRun.waitFor(() -> shown(garden, R.id.record_button) && AppRun.server.stream(1002) == null);
    }

    /**
     * A preview that failed its retry has stopped its player already: the full screen still opens.
     */
    @Test
    public void fullScreenOpensAfterAPreviewThatFailed() {
        Activity home = ZoneHomeTest.openZone("Home");
        View front = frontDoorRow(home);
        // the login's and the zone's status fetches are done, so the app still sees the camera online
        LiveUpdatesTest.waitForStatusFetches(4);
        // Taken offline only now, so the row still offers record but the stream will fail.
        AppRun.server.updateCamera(1001, "connectionStatus", "offline");
        front.findViewById(R.id.record_button).performClick();
        AppRun.waitFor(() -> ((TextView) front.findViewById(R.id.status_text)).getText().toString()
                .equals("The video is not available right now") && AppRun.server.requestCount("/rest/v2.2/cameras/1001/stream") == 2);
        // Back online, so the full screen can play even though the preview's player has stopped.
        AppRun.server.updateCamera(1001, "connectionStatus", "online");
        LivePlayDialog live = openLive(home, "Front Door");
        AppRun.waitFor(() -> shown(live.getWindow().getDecorView(), R.id.stop_button));
    }

    @Test
    public void pressToTalkOpensTheTalkChannelWithTheMicrophonePermission() {
        Activity home = ZoneHomeTest.openZone("Home");
        View front = frontDoorRow(home);
        front.findViewById(R.id.record_button).performClick();
        AppRun.waitFor(() -> shown(front, R.id.mute_button));
        // Without the record-audio permission, the talk control only shows the toast checked
        // below.
        front.findViewById(R.id.mute_button).performClick();
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Allow Nubo to record audio in the settings of your phone, so you can talk through Nubo.",
                ShadowToast.getTextOfLatestToast());

        // Once the permission is granted, talking is tried again from the full screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        front.findViewById(R.id.play_button).performClick();
        LivePlayDialog live = openLive(home, "Front Door");
        AppRun.waitFor(() -> shown(live.getWindow().getDecorView(), R.id.stop_button));
        live.findViewById(R.id.talk_button).performClick();
        // Talking counts as working once the server's stream has the talk flag set and has
        // received audio bytes.
        AppRun.waitFor(() -> AppRun.server.stream(1001).get("talk").getAsBoolean()
                && AppRun.server.stream(1001).get("audioBytes").getAsLong() > 0);
        assertEquals("End", ((TextView) live.findViewById(R.id.talk_button)).getText().toString());
        // A second press on the button, now labelled End, clears the talk flag.
        live.findViewById(R.id.talk_button).performClick();
        AppRun.waitFor(() -> !AppRun.server.stream(1001).get("talk").getAsBoolean());
    }

    @Test
    public void snapshotSavesTheFrameOrTellsWhyNot() throws Exception {
        LivePlayDialog live = openLive("Front Door");
        AppRun.waitFor(() -> shown(live.getWindow().getDecorView(), R.id.stop_button));
        File folder = new File(StorageUtils.getAppStorageDir(RuntimeEnvironment.getApplication()));
        live.findViewById(R.id.capture_button).performClick();
        AppRun.waitFor(() -> status(live).getText().toString().equals("Snapshot saved"));
        // Saved names start with the camera name with its space turned into an underscore, and end
        // in .png.
        File[] saved = folder.listFiles((dir, name) -> name.startsWith("Front_Door_") && name.endsWith(".png"));
        assertEquals(1, saved.length);

        // The saved files and the folder are removed and a plain file is put in the folder's
        // place, so the next snapshot cannot be written.
        for (File file : saved) {
            file.delete();
        }
        folder.delete();
        assertTrue(folder.createNewFile());
        live.findViewById(R.id.capture_button).performClick();
        AppRun.waitFor(() -> status(live).getText().toString().equals("Unable to save snapshot"));
    }

    @Test
    public void ptzControlsSendCommandsOnlyWhereAllowed() {
        Activity home = ZoneHomeTest.openZone("Home");
        LivePlayDialog live = openLive(home, "Front Door");
        AppRun.waitFor(() -> shown(live.getWindow().getDecorView(), R.id.pan_tilt_controls)
                && shown(live.getWindow().getDecorView(), R.id.zoom_controls));
        live.findViewById(R.id.left_button).performClick();
        live.findViewById(R.id.zoom_in_button).performClick();
        // Exactly two commands, Left and In, must reach the server's record of Front Door.
        AppRun.waitFor(() -> AppRun.server.camera(1001).has("ptzCommands")
                && AppRun.server.camera(1001).getAsJsonArray("ptzCommands").size() == 2
                && AppRun.server.camera(1001).get("ptzCommands").toString().contains("\"Left\"")
                && AppRun.server.camera(1001).get("ptzCommands").toString().contains("\"In\""));
        live.dismiss();

        // Garden is brought online to show that a camera whose controls are not offered gets
        // neither control set.
        AppRun.server.updateCameraStatus(1002, "connectionStatus", "online");
        LivePlayDialog garden = openLive(home, "Garden");
        AppRun.waitFor(() -> shown(garden.getWindow().getDecorView(), R.id.stop_button));
        assertEquals(View.GONE, garden.findViewById(R.id.pan_tilt_controls).getVisibility());
        assertEquals(View.GONE, garden.findViewById(R.id.zoom_controls).getVisibility());
    }

    @Test
    public void doorbellCallPlaysAcceptsWithTwoWayAudioAndTurnsTheMicrophoneOn() {
        SignInTest.loginToDashboard();
        // The camera's microphone starts off, so the call screen asks before it can talk.
        AppRun.server.updateCamera(1001, "micEnabled", "false");
        ActivityController<DoorbellRingingActivity> controller = Robolectric.buildActivity(DoorbellRingingActivity.class,
                DoorbellRingingActivity.newIntent(RuntimeEnvironment.getApplication(), 1001, "Front Door", false, false)).setup();
        DoorbellRingingActivity call = controller.get();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> AppRun.server.camera(1001).get("micEnabled").getAsBoolean());

        giveSurface(call.findViewById(R.id.video_view));
        AppRun.waitFor(() -> shown(call.findViewById(android.R.id.content), R.id.playback_controls));
        assertEquals("Front Door", ((TextView) call.findViewById(R.id.camera_name)).getText().toString());
        // assertNull with a message string makes a failure name its reason: talk must not start
        // before the call is accepted.
        assertNull(AppRun.server.stream(1001).get("talk").getAsBoolean() ? "talking before accept" : null);

        call.findViewById(R.id.accept_button).performClick();
        Configuration landscape = new Configuration(call.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation comes right after accepting, so two-way audio has to start in spite of the
        // configuration change.
        controller.configurationChange(landscape);
        AppRun.waitFor(() -> AppRun.server.stream(1001).get("talk").getAsBoolean());
        // Mute ends the talk on the server's stream.
        call.findViewById(R.id.mute_button).performClick();
        AppRun.waitFor(() -> !AppRun.server.stream(1001).get("talk").getAsBoolean());
    }

    /**
     * Play services hands the push to the app's receiver, which starts its messaging service; a
     * doorbell ring posts the call notification, whose full-screen intent opens the call screen.
     */
    @Test
    public void doorbellPushStartsTheCallScreen() throws Exception {
        SignInTest.loginToDashboard();
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast carries the action Play services uses for a received push, addressed to
        // the app's own package, with the doorbell ring's extras.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("from", "nubo").putExtra("name", "doorbellDetected")
                .putExtra("cameraId", "1001").putExtra("cameraName", "Front Door"), null);
        Intent[] started = new Intent[1];
        // The app's receiver starts the messaging service. The test waits for that start and then
        // runs the service by hand.
        AppRun.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        Robolectric.buildService(PushMessagingService.class, started[0]).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The call notification is posted under the camera id, 1001.
        AppRun.waitFor(() -> shadowOf(notifications).getNotification(1001) != null);
        shadowOf(notifications).getNotification(1001).fullScreenIntent.send();
        DoorbellRingingActivity call = (DoorbellRingingActivity) AppRun.next();
        // The call screen opened by the full-screen intent carries the camera name from the push.
        assertEquals("Front Door", call.getIntent().getStringExtra("CAMERA_NAME"));
    }
}
