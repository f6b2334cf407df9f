/*
 * Works per camera: upgrade starts an upgrade, observeJobs and cancelJobs control the tracking of
 * its job, and observeUpdates streams its FirmwareEvents.
 */
package app.camera.manager.api;

import app.camera.events.FirmwareEvent;
import app.events.Camera;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

/**
 * Starts firmware upgrades, follows their server jobs and publishes their progress.
 */
public interface FirmwareUpgradeManager {

    /**
     * A Flowable, so a consumer can apply backpressure to a fast progress stream.
     */
    Flowable<FirmwareEvent> observeUpdates(long cameraId);

    Single<List<Camera>> getUpgradableCamerasInZone(boolean allowSkipped, long zoneId);

    void release();

    void stop();

    Single<List<Camera>> getUpgradableCameras(boolean allowSkipped);

    void observeJobs(long cameraId);

    void start();

    void upgrade(long cameraId);

    void cancelJobs(long cameraId);
}
