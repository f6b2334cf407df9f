package com.norlenex.nubo.data.model;

import android.text.TextUtils;

import java.util.List;

import app.main.core.camera.events.state.WifiConnectionState;

/**
 * A camera's Wi-Fi status (its state and the network it is on, with the networks it knows), or
 * one network the camera sees.
 */
public class WifiStatus {

    public enum SignalStrength {
        High,
        Medium,
        Low,
        Unknown
    }

    private WifiConnectionState state;
    private boolean enabled;
    private String ssid;
    private String networkId;
    private boolean secured;
    private SignalStrength signalStrength;
    /**
     * A scanned network: 1 new to the camera, 2 forgotten, 3 known.
     */
    private int setupState;
    /**
     * The networks the camera knows.
     */
    private List<WifiStatus> configuration;

    public WifiStatus(WifiConnectionState state) {
        this.state = state;
    }

    public WifiConnectionState getState() {
        return state;
    }

    public void setState(WifiConnectionState state) {
        this.state = state;
    }

    public boolean isConnected() {
        return state == WifiConnectionState.Connected;
    }

    public boolean isWifiEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public boolean isSecured() {
        return secured;
    }

    public SignalStrength getSignalStrength() {
        return signalStrength == null ? SignalStrength.Unknown : signalStrength;
    }

    public int getSetupState() {
        return setupState;
    }

    public void setSetupState(int setupState) {
        this.setupState = setupState;
    }

    public List<WifiStatus> getConfiguration() {
        return configuration;
    }

    public boolean isSameNetwork(WifiStatus other) {
        return TextUtils.equals(ssid, other.ssid);
    }

    /**
     * Takes over the details of the network the camera is now on.
     */
    public void update(WifiStatus network) {
        ssid = network.ssid;
        networkId = network.networkId;
        secured = network.secured;
        if (network.signalStrength != null) {
            signalStrength = network.signalStrength;
        }
    }

    @Override
    public String toString() {
        return "WifiStatus{" + state + ", " + ssid + "}";
    }
}
