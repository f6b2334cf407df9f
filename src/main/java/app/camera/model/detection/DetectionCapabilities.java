package app.camera.model.detection;

/**
 * placeholder: which detections a camera supports, until the capabilities cache is brought in.
 */
public class DetectionCapabilities {

    private boolean videoMotion;
    private boolean sound;
    private boolean infrared;
    private boolean objectDetection;
    private boolean objectClassification;
    private boolean personDetection;
    private boolean personClassification;

    public boolean hasVideoMotion() {
        return videoMotion;
    }

    public boolean hasSound() {
        return sound;
    }

    public boolean hasInfrared() {
        return infrared;
    }

    public boolean hasObjectDetection() {
        return objectDetection;
    }

    public boolean hasObjectClassification() {
        return objectClassification;
    }

    public boolean hasPersonDetection() {
        return personDetection;
    }

    public boolean hasPersonClassification() {
        return personClassification;
    }
}
