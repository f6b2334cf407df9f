/*
 * Turns accelerometer readings into shake events. A reading counts when its total acceleration is
 * at least SHAKE_THRESHOLD_G. At most one "Shake" string is emitted per debounce interval through
 * a PublishSubject.
 */
package app.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class ShakeDetector implements SensorEventListener {

    private static final float SHAKE_THRESHOLD_G = 3.0f;
    private static final int SHAKE_DEBOUNCE_MS = 500;
    private static final int SHAKE_WINDOW_MS = 3000;

    private long lastShakeTime;
    /**
     * A PublishSubject gives subscribers only the shakes that happen after they subscribe.
     */
    private Subject<String> subject = PublishSubject.create();

    public Subject<String> getSubject() {
        return subject;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float gX = x / SensorManager.GRAVITY_EARTH;
        float gY = y / SensorManager.GRAVITY_EARTH;
        float gZ = z / SensorManager.GRAVITY_EARTH;
        // Magnitude in units of g. For example, a reading of (30, 0, 0) m/s² gives about 3.06 g,
        // which passes. A phone at rest reads about 1 g, which is dropped.
        float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

        if (gForce < SHAKE_THRESHOLD_G) {
            return;
        }

        // Emit at most one shake per debounce interval
        long now = System.currentTimeMillis();
        // For example, with the last shake at 1000 ms, a reading at 1400 is dropped because 1500 >
        // 1400. A reading at 1500 is emitted and becomes the new lastShakeTime.
        if (lastShakeTime + SHAKE_DEBOUNCE_MS > now) {
            return;
        }

        lastShakeTime = now;
        subject.onNext("Shake");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
