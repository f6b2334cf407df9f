/*
 * Declares the firmware update interface for the UI: prompt for a set of upgradable cameras, build
 * a dialog for one camera, and show progress, success or failure. It also has start, stop and
 * release hooks.
 */
package app.camera.manager.api;

import android.app.Dialog;
import android.content.Context;

import app.camera.events.FirmwareEvent;
import app.events.Camera;

import java.util.Set;

/**
 * The firmware update dialogs: the prompts and the outcome of an upgrade.
 */
public interface CameraController {

    interface FirmwareUpdateListener {

        /**
         * Reports, for one camera, whether its upgrade was started.
         */
        void onCameraHandled(long cameraId, boolean upgradeStarted);
    }

    boolean isSkipped(long cameraId);

    void promptForUpdates(Context context, Set<Camera> upgradableCameras, boolean showSkipAll, FirmwareUpdateListener listener);

    void onFirmwareEvent(Context context, FirmwareEvent event, String name);

    Dialog createDialog(Context context, Camera camera, boolean showSkipAll);

    void release();

    void showSuccessMessage(Context context, String name);

    void start();

    void stop();

    void showFailure(Context context, String name);
}
