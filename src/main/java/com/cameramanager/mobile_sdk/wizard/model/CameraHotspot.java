package com.cameramanager.mobile_sdk.wizard.model;

/**
 * A camera's own Wi-Fi hotspot, found by a scan.
 */
public class CameraHotspot {

    private final String ssid;

    public CameraHotspot(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }
}
