package com.cameramanager.mobile_sdk.nubo.network.api.camera.model;

/**
 * The SIM card in a camera, as the camera tells it: its id and its state ("PinRequired",
 * "Unconfirmed", "Confirmed", "Auto" ...).
 */
public class SimCard {

    private String id;
    private String state;

    public String getSimId() {
        return id;
    }

    public String getState() {
        return state;
    }
}
