package com.cameramanager.mobile_sdk.camera_core.data;

/**
 * Where a camera answers on the network: host, port and MAC address, with the label the user gave
 * it.
 */
public class Address {

    private String host;
    private String port;
    private String mac;
    private String label;

    public Address(String host, String port, String mac) {
        this.host = host;
        this.port = port;
        this.mac = mac;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
