/*
 * Carries a camera id and a timestamp to the daily summary screen: toIntent writes both as long
 * extras on an Intent aimed at that activity, and fromIntent reads them back from the Intent it
 * received.
 */
package shared.mobile.app.feature.summary.args;

import android.content.Context;
import android.content.Intent;

import com.norlenex.nubo.feature.summary.DailySummaryActivity;

/**
 * What DailySummaryActivity is started with: the camera, and the end of the 24 hours to sum up.
 */
public class DailySummaryArgs {

    private static final String CAMERA_ID = "CAMERA_ID";
    private static final String TIMESTAMP = "TIMESTAMP";

    private final long cameraId;
    private final long timestamp;

    public DailySummaryArgs(long cameraId, long timestamp) {
        this.cameraId = cameraId;
        this.timestamp = timestamp;
    }

    public static DailySummaryArgs fromIntent(Intent intent) {
        // Missing extras come back as -1 for the camera and 0 for the timestamp.
        return new DailySummaryArgs(intent.getLongExtra(CAMERA_ID, -1), intent.getLongExtra(TIMESTAMP, 0));
    }

    public Intent toIntent(Context context) {
        return new Intent(context, DailySummaryActivity.class)
                .putExtra(CAMERA_ID, cameraId)
                .putExtra(TIMESTAMP, timestamp);
    }

    public long getCameraId() {
        return cameraId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
