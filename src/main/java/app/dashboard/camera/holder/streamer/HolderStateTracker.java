package app.dashboard.camera.holder.streamer;

/**
 * Makes the holder for a row state: 0 ready, 1 offline, 2 updating firmware, 4 streaming,
 * 5 starting, 6 speaking, 7 private.
 */
public class HolderStateTracker {

    public StreamerHolder get(int state) {
        switch (state) {
            case 1:
                return new CombinedStatusCameraHolder();
            case 2:
                return new UpdatingCameraHolder();
            case 4:
                return new StreamingCameraHolder(false);
            case 5:
                return new StartingCameraHolder();
            case 6:
                return new StreamingCameraHolder(true);
            case 7:
                return new PrivateCameraHolder();
            default:
                return new WifiStreamlessCameraHolder();
        }
    }
}
