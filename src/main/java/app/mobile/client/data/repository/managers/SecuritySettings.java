package app.mobile.client.data.repository.managers;

/**
 * The app lock's settings: whether the device can lock the app, and whether the user turned it on.
 */
public interface SecuritySettings {

    boolean isSupported();

    boolean isEnabled();
}
