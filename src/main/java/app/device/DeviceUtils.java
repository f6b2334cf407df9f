package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norlenex.nubo.application.M2Application;

import app.log.Logger;

import io.reactivex.Single;

import java.io.IOException;
import java.util.UUID;

/**
 * Device Utilities class.
 */
public final class DeviceUtils {

    private static final String TAG = "DeviceUtils";

    private static final String DEVICE_UUID_KEY = "DEVICE_UUID";
    private static final String API_KEY_META_NAME = "com.google.android.geo.API_KEY";

    /**
     * Return the Firebase instance token.
     *
     * @return String of instance token
     */
    public static String getInstanceToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Return the device UUID that's stored in the {@link SharedPreferences}.
     * If there is no built-in UUID found, it will generate a new one and save it to the
     * {@link SharedPreferences}.
     *
     * @return String, a UUID for the device.
     */
    public static String getDeviceUuid() {
        final SharedPreferences sharedPreferences = M2Application.getPreferences();
        // An empty default makes a missing key and a stored empty string behave alike; both lead
        // to generating and saving a new UUID.
        String uuid = sharedPreferences.getString(DEVICE_UUID_KEY, "");
        if (TextUtils.isEmpty(uuid)) {
            // No built-in UUID found, generate one.
            uuid = UUID.randomUUID().toString();
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so later calls return this same UUID.
            sharedPreferences.edit().putString(DEVICE_UUID_KEY, uuid).apply();
        }
        return uuid;
    }

    /**
     * Reads the Maps API key from the application's manifest meta-data.
     *
     * @return the API key, or an empty string if the package can't be found.
     */
    public static String getMapsApiKey(Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            final ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // When the package is found but the key is absent, Bundle.getString returns null, not
            // an empty string.
            return ai.metaData.getString(API_KEY_META_NAME);
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.error(TAG, "getMapsApiKey()::Failed", ex);
            return "";
        }
    }

    /**
     * Fetches the instance token asynchronously; errors with the task's exception on failure.
     */
    public static Single<String> getInstanceTokenAsync() {
        return Single.create(emitter -> {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    String token = task.getResult().getToken();
                    // Each disposed check drops a late callback result instead of emitting to a
                    // subscriber that has already gone away.
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(token);
                    }
                } else {
                    if (!emitter.isDisposed()) {
                        emitter.onError(task.getException());
                    }
                }
            });
        });
    }

    public static void resetDeviceId() {
        try {
            // A failure is only logged, so callers get no signal whether the reset happened.
            FirebaseInstanceId.getInstance().deleteInstanceId();
            Logger.info(TAG, "resetDeviceId()::Success");
        } catch (IOException ex) {
            Logger.error(TAG, "resetDeviceId()::Failed", ex);
        }
    }
}
