package com.cameramanager.mobile_sdk.nubo.network.api.camera.model;

/**
 * A camera's mobile (cellular) connection: on or off, its state, its MAC address and the carrier
 * it finds.
 */
public class Mobile {

    private boolean enabled;
    private String state;
    private String mac;
    private Carrier carrier;

    public Mobile(boolean enabled) {
        this.enabled = enabled;
    }

    public String getState() {
        return state;
    }

    public String getMac() {
        return mac;
    }

    public Carrier getCarrier() {
        return carrier;
    }
}
