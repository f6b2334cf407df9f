/*
 * Turns each doorbell-ring push into a high-priority call notification and returns early for every
 * other event name. Two intents for DoorbellRingingActivity are built for the same camera: one for
 * the notification body and the full-screen display, and one for the Accept action that also
 * carries the notification id. Because the notification id comes from the camera id, a new ring
 * from the same camera replaces that camera's previous notification.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norlenex.nubo.R;
import com.norlenex.nubo.feature.doorbell.DoorbellRingingActivity;

import app.events.EventType;

import java.util.Map;

/**
 * Receives the account's pushes, each an event (name, cameraId, cameraName). A doorbell ring
 * shows as a call: its notification opens DoorbellRingingActivity full screen, and its Accept
 * action opens it in the call, which then cancels the notification.
 */
public class PushMessagingService extends FirebaseMessagingService {

    /**
     * On Android O and later, the channel is created with high importance before every notify.
     * Creating a channel again under an existing id does not duplicate it.
     */
    private static final String CHANNEL_ID = "Doorbell";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        final Map<String, String> data = message.getData();
        if (!EventType.DOORBELL_DETECTED.equals(data.get("name"))) {
            return;
        }
        // cameraId has to be present and numeric, or Long.parseLong throws and no notification is
        // shown.
        final long cameraId = Long.parseLong(data.get("cameraId"));
        final String cameraName = data.get("cameraName");
        // The cast keeps only the low 32 bits. For example, 4294967297 becomes 1, so ids that
        // differ by a multiple of 2^32 share one notification slot.
        final int notificationId = (int) cameraId;
        final Intent ring = DoorbellRingingActivity.newIntent(this, cameraId, cameraName, false, true);
        // Only the Accept intent gets NOTIFICATION_ID, so the activity opened in the call knows
        // which notification to cancel.
        final Intent accept = DoorbellRingingActivity.newIntent(this, cameraId, cameraName, true, true)
                .putExtra("NOTIFICATION_ID", notificationId);
        final android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.VideoDoorbell),
                    android.app.NotificationManager.IMPORTANCE_HIGH));
        }
        // Auto-cancel removes the notification when its body is tapped. An Accept tap relies on
        // the activity cancelling it by id.
        nm.notify(notificationId, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_push_notification)
                .setContentTitle(getString(R.string.DoorbellRinging))
                .setContentText(cameraName)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent(ring, 0))
                .setFullScreenIntent(pendingIntent(ring, 0), true)
                .addAction(0, getString(R.string.Accept), pendingIntent(accept, 1))
                .build());
    }

    private PendingIntent pendingIntent(Intent intent, int requestCode) {
        // Request codes 0 and 1 keep the ring and accept PendingIntents apart, because intents
        // that differ only in extras match each other. FLAG_UPDATE_CURRENT writes this ring's
        // extras into a matching PendingIntent. NEW_TASK is needed to start an activity from a
        // service.
        return PendingIntent.getActivity(this, requestCode, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
