package core.mobile.app.ui.firmware.changelog;

/**
 * Follows the firmware of one camera for a screen, and starts its upgrade.
 */
public interface FirmwareStatusPoller {

    void requestUpgrade();

    void start();

    void stop();
}
