package com.cameramanager.mobile_sdk.nubo.network.api.camera.model;

import mobile.camera.sdk.nubocam.device.api.data.model.NetworkTarget;

/**
 * An access point (APN) of a mobile carrier; with auto-select the camera picks it by itself.
 */
public class AccessPointName implements NetworkTarget {

    private String name;
    private boolean autoSelect;

    public String getName() {
        return name;
    }

    public boolean isAutoSelect() {
        return autoSelect;
    }

    @Override
    public String toString() {
        return name;
    }
}
