package com.norlenex.nubo.feature.setup.doorbell;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Placeholder for the doorbell setup screen (issue 13).
 */
public class DoorbellWizardActivity extends AppCompatActivity {

    public static Intent createIntent(Context context, long zoneId) {
        return new Intent(context, DoorbellWizardActivity.class).putExtra("ZONE_ID", zoneId);
    }

    public static Intent newIntent(Context context, long zoneId, long cameraId) {
        return createIntent(context, zoneId).putExtra("CAMERA_ID", cameraId);
    }
}
