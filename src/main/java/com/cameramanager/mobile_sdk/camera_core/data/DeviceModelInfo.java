package com.cameramanager.mobile_sdk.camera_core.data;

/**
 * Who made a camera and which model it is, with the label it goes by.
 */
public class DeviceModelInfo {

    private final String manufacturer;
    private final String modelName;
    private String label;

    public DeviceModelInfo(String manufacturer, String modelName) {
        this.manufacturer = manufacturer;
        this.modelName = modelName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModelName() {
        return modelName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
