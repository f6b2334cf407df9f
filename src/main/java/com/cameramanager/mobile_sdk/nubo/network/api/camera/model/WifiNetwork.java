/*
 * A scanned network whose name, encryption and signal strength are fixed at creation, while the
 * password is set afterwards, so the same object can be handed to a connect call as its target.
 */
package com.cameramanager.mobile_sdk.nubo.network.api.camera.model;

import mobile.camera.sdk.nubocam.device.api.data.model.NetworkTarget;

/**
 * A Wi-Fi network a device sees, and the password to join it with.
 */
public class WifiNetwork implements NetworkTarget {

    private final String ssid;
    private final String encryption;
    private final int signalStrength;
    /**
     * Null until setPassword is called.
     */
    private String password;

    public WifiNetwork(String ssid, String encryption, int signalStrength) {
        this.ssid = ssid;
        this.encryption = encryption;
        this.signalStrength = signalStrength;
    }

    public String getSsid() {
        return ssid;
    }

    public String getEncryption() {
        return encryption;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // Returning only the SSID keeps the password out of any text built from toString.
        return ssid;
    }
}
