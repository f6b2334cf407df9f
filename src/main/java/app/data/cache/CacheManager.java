package app.data.cache;

import app.camera.manager.CameraContract.CameraManager;
import app.data.manager.contract.EventManager;
import app.mobile.core.data.manager.contract.ZoneManager;

/**
 * Drops the account's data that the app holds in memory, so the next account starts empty.
 */
public class CacheManager {

    private final CameraManager cameraManager;
    private final ZoneManager zoneManager;
    private final EventManager eventManager;

    public CacheManager(CameraManager cameraManager, ZoneManager zoneManager, EventManager eventManager) {
        this.cameraManager = cameraManager;
        this.zoneManager = zoneManager;
        this.eventManager = eventManager;
    }

    public void clear() {
        cameraManager.clear();
        eventManager.clear();
        zoneManager.refresh();
    }
}
