package sdk.player;

/**
 * Makes the token that names the camera a stream session is opened for.
 */
public final class SessionTokenFactory {

    public enum SessionStatus {
        Opening,
        Open,
        Failed,
        Closed
    }

    public static final class SessionToken {

        private final long cameraId;

        private SessionToken(long cameraId) {
            this.cameraId = cameraId;
        }

        public long getCameraId() {
            return cameraId;
        }
    }

    private SessionTokenFactory() {
    }

    public static SessionToken create(long cameraId) {
        return new SessionToken(cameraId);
    }
}
