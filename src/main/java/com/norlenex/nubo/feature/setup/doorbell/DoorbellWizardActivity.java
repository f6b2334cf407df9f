package com.norlenex.nubo.feature.setup.doorbell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class DoorbellWizardActivity extends Activity {

    public static Intent newIntent(Context context, long zoneId, long cameraId) {
        return new Intent(context, DoorbellWizardActivity.class);
    }
}
