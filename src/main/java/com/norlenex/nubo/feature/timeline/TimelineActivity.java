package com.norlenex.nubo.feature.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class TimelineActivity extends Activity {

    public static Intent newIntent(Context context, long cameraId) {
        return new Intent(context, TimelineActivity.class);
    }
}
