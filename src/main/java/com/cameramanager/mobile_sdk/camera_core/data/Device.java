package com.cameramanager.mobile_sdk.camera_core.data;

/**
 * A camera the SDK found or added: its address, its model and its camera id in the account (0
 * while not added, -1 when only its MAC address is known).
 */
public class Device {

    private final Address address;
    private final DeviceModelInfo modelInfo;
    private final int id;

    public Device(Address address, DeviceModelInfo modelInfo, int id) {
        this.address = address;
        this.modelInfo = modelInfo;
        this.id = id;
    }

    public Address getAddress() {
        return address;
    }

    public DeviceModelInfo getModelInfo() {
        return modelInfo;
    }

    public int getId() {
        return id;
    }
}
