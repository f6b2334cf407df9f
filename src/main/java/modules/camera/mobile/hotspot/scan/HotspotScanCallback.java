/*
 * Receives the camera hotspots found by one scan; the list may be empty.
 */
package modules.camera.mobile.hotspot.scan;

import com.cameramanager.mobile_sdk.wizard.model.CameraHotspot;

import java.util.List;

public interface HotspotScanCallback {

    void onScanResult(List<CameraHotspot> hotspots);
}
