/*
 * Robolectric tests of the daily summary screen, opened from a camera's timeline menu or from
 * DailySummaryArgs, against the test server in AppRun. For camera 1001 the summary is fetched
 * once, written to the cache directory, played from there, shared through a content URI and copied
 * to app storage byte for byte. For camera 1002 the screen shows the not-enough-detections error
 * with no share button, and its action button closes the screen.
 */
package com.norlenex.nubo.summary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.norlenex.nubo.AppRun;
import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.summary.DailySummaryActivity;
import com.norlenex.nubo.feature.timeline.TimelineActivity;
import com.norlenex.nubo.timeline.TimelineTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.device.StorageUtils;
import shared.mobile.app.feature.summary.args.DailySummaryArgs;

@RunWith(RobolectricTestRunner.class)
public class DailySummaryTest {

    @BeforeClass
    public static void server() {
        AppRun.startServer();
    }

    @Test
    public void summaryIsMadeThenPlayedSharedAndSaved() throws Exception {
        // Signing in first loads the cameras the timeline and summary screens look up by id.
        TimelineTest.signIn();
        Activity timeline = AppRun.launch(TimelineActivity.newIntent(RuntimeEnvironment.getApplication(), 1001));
        shadowOf(timeline).clickMenuItem(R.id.daily_summary);
        Activity summary = AppRun.next();
        assertTrue(summary instanceof DailySummaryActivity);

        View share = summary.findViewById(R.id.share_button);
        // the ready screen follows the progress bar's short animation
        AppRun.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return share.getVisibility() == View.VISIBLE;
        });
        assertEquals("Your summary is ready", ((TextView) summary.findViewById(R.id.title_view)).getText().toString());
        assertEquals(100, ((ProgressBar) summary.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(1, AppRun.server.requestCount("/rest/v2.2/cameras/1001/summaries"));
        // Takes the first entry in the cache directory as the summary file; its name starts with
        // "Summary Front Door - ".
        File file = new File(summary.getCacheDir(), new File(summary.getCacheDir().list()[0]).getName());
        assertTrue(file.getName().startsWith("Summary Front Door - "));

        summary.findViewById(R.id.play_button).performClick();
        // Playing uses the cached file's path directly.
        assertEquals(file.getPath(), shadowOf((VideoView) summary.findViewById(R.id.video_view)).getVideoPath());

        // Sharing starts a chooser that wraps an ACTION_SEND with a read-grant flag and a content
        // URI under the app's file provider authority; querying that URI must give the cached
        // file's name and size.
        share.performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.norlenex.nubo.fileprovider", uri.getAuthority());
        try (Cursor granted = summary.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(granted.moveToFirst());
            assertEquals(file.getName(), granted.getString(granted.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), granted.getLong(granted.getColumnIndex(OpenableColumns.SIZE)));
        }

        // The action button copies the cached file into app storage, confirmed by the toast and by
        // comparing the two files' bytes.
        summary.findViewById(R.id.action_button).performClick();
        AppRun.waitFor(() -> "Saved to device.".equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(StorageUtils.getAppStorageDir(summary), file.getName());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void cameraWithoutSmartDetectionsGetsNoSummary() {
        TimelineTest.signIn();
        // Camera 1002 is opened directly with the current time, not through a timeline.
        Activity summary = AppRun.launch(new DailySummaryArgs(1002, System.currentTimeMillis())
                .toIntent(RuntimeEnvironment.getApplication()));
        TextView title = summary.findViewById(R.id.title_view);
        AppRun.waitFor(() -> title.getVisibility() == View.VISIBLE);
        assertEquals("Not enough smart detection events", title.getText().toString());
        assertEquals(View.VISIBLE, summary.findViewById(R.id.error_icon).getVisibility());
        assertEquals(View.GONE, summary.findViewById(R.id.share_button).getVisibility());
        // On the error screen the action button closes the screen.
        summary.findViewById(R.id.action_button).performClick();
        assertTrue(summary.isFinishing());
    }
}
