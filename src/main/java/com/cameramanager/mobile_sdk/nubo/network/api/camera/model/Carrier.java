/*
 * One carrier and its APNs; setDetails can swap the list, and within this class the selected flag
 * can only be turned on, through markAsSelected, never back off.
 */
package com.cameramanager.mobile_sdk.nubo.network.api.camera.model;

import java.util.List;

/**
 * A mobile carrier and its access points (its details).
 */
public class Carrier {

    private String name;
    private List<AccessPointName> details;
    private boolean selected;

    public String getName() {
        return name;
    }

    public List<AccessPointName> getDetails() {
        return details;
    }

    public void setDetails(List<AccessPointName> details) {
        this.details = details;
    }

    public boolean isSelected() {
        return selected;
    }

    public void markAsSelected() {
        selected = true;
    }
}
