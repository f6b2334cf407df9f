package app.notification;

import app.device.DeviceUtils;

import io.reactivex.Completable;

/**
 * The device's push registration.
 */
public class NotificationManager {

    /**
     * Drops the push token, so this device gets no more of the account's notifications.
     */
    public Completable unsubscribe() {
        return Completable.fromAction(DeviceUtils::resetDeviceId);
    }
}
