/*
 * A mutable zone that holds a name and the ids of its cameras. The no-argument constructor gives
 * it id -1. selected is screen state only, and transient keeps it out of serialization.
 */
package com.norlenex.nubo.data.model.zone;

import java.util.ArrayList;
import java.util.List;

public class Zone {

    private Long id;
    private String name;
    /**
     * Starts as an empty list, but setCameraIds can replace it with any list, including null.
     */
    private List<Long> cameraIds = new ArrayList<>();
    private transient boolean selected;

    public Zone() {
        id = -1L;
    }

    public Zone(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Long> getCameraIds() {
        return cameraIds;
    }

    public void setCameraIds(List<Long> cameraIds) {
        this.cameraIds = cameraIds;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
