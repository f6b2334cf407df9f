package app.mobile.core.scanner;

import com.norlenex.nubo.data.model.WifiStatus;

import java.util.ArrayList;
import java.util.List;

import app.api.camera.CameraService;
import app.log.Logger;

import io.reactivex.functions.BiConsumer;

/**
 * One scan of the networks in range of a camera, run on a background thread. It hands the
 * networks found and whether the scan is over to its listener, unless stopped first.
 */
public class WifiScanner implements Runnable {

    private static final String TAG = "WifiScanner";

    private final CameraService cameraService;
    private final long cameraId;
    private final BiConsumer<List<WifiStatus>, Boolean> listener;
    private volatile boolean stopped;

    public WifiScanner(CameraService cameraService, long cameraId, BiConsumer<List<WifiStatus>, Boolean> listener) {
        this.cameraService = cameraService;
        this.cameraId = cameraId;
        this.listener = listener;
    }

    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        List<WifiStatus> networks;
        try {
            networks = new ArrayList<>(cameraService.getWifiNetworks(cameraId).blockingGet());
        } catch (RuntimeException e) {
            Logger.error(TAG, "run()::Failed: " + e.getMessage());
            networks = new ArrayList<>();
        }
        if (!stopped) {
            try {
                listener.accept(networks, true);
            } catch (Exception e) {
                Logger.exception(TAG, "run()::Listener failed", e);
            }
        }
    }
}
