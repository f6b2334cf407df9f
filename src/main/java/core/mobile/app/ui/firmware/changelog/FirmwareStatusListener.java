package core.mobile.app.ui.firmware.changelog;

/**
 * The screen a FirmwareStatusPoller reports to.
 */
public interface FirmwareStatusListener {

    /**
     * The camera is upgrading (or done): the screen has nothing more to offer.
     */
    void finish();
}
