package com.norlenex.nubo.feature.camerasettings;

import android.content.Context;
import android.content.Intent;

import com.norlenex.nubo.feature.common.basetrackedactivites.BaseTrackedActionBarActivity;

public class CameraSettingsActivity extends BaseTrackedActionBarActivity {

	public static Intent createIntent(Context context, long cameraId, long zoneId) {
		Intent intent = new Intent(context, CameraSettingsActivity.class);
		intent.putExtra("CAMERA_ID", cameraId);
		intent.putExtra("ZONE_ID", zoneId);
		return intent;
	}
}
