package com.norlenex.nubo.feature.setup.cloud_camera.supported_models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of supported camera models as the models step shows it: a title and the model names.
 */
public class DisplayCameraModel implements Serializable {

    private final String title;
    private final ArrayList<String> names;

    public DisplayCameraModel(String title, List<String> names) {
        this.title = title;
        this.names = new ArrayList<>(names);
    }

    public String getTitle() {
        return title;
    }

    public List<String> getNames() {
        return names;
    }
}
