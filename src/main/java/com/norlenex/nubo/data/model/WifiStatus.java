package com.norlenex.nubo.data.model;

import app.main.core.camera.events.state.WifiConnectionState;

/**
 * A camera's Wi-Fi status: its state and the network it is on.
 */
public class WifiStatus {

    private WifiConnectionState state;
    private String ssid;
    private String networkId;

    public WifiStatus(WifiConnectionState state) {
        this.state = state;
    }

    public WifiConnectionState getState() {
        return state;
    }

    public String getSsid() {
        return ssid;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    @Override
    public String toString() {
        return "WifiStatus{" + state + ", " + ssid + "}";
    }
}
