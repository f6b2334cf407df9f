package app.events;

/**
 * The plan a camera is on.
 */
public class CameraSubscription {

    public enum Plan {
        Basic,
        Plus,
        Premium,
        StreamForFree
    }

    private Plan plan;

    public Plan getPlan() {
        return plan;
    }
}
