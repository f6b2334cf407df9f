/*
 * Forwards every CameraService call to a proxy that Retrofit builds once, in the constructor, from
 * the same annotated interface. Endpoints, HTTP methods and form fields therefore all come from
 * the annotations on CameraService, and this class adds no logic. Each method returns the proxy's
 * Single or Completable unchanged, so no request goes out until the caller subscribes. Threading,
 * decoding and error delivery are whatever the given Retrofit instance was configured with.
 */
package app.api.camera;

import com.norlenex.nubo.data.model.WifiStatus;

import app.core.base.data.entity.ConnectionCredentials;
import app.core.base.data.entity.ConnectionDetails;
import app.core.base.data.entity.VideoSettings;
import app.core.shared.data.capabilities.CapabilitySettings;
import app.core.shared.data.model.MicrophoneStatus;
import app.core.shared.data.model.sim.SimDataUsage;
import app.events.Camera;
import app.events.CameraInfo;
import app.events.MobileStatus;
import app.events.job.FirmwareJob;
import core.mobile.app.data.model.MicrophoneState;
import app.main.core.camera.events.sim.SimCard;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

import retrofit2.Retrofit;

public class CameraServiceImpl implements CameraService {

    /**
     * Final and set only in the constructor, so one wrapper stays tied to one Retrofit instance,
     * its base URL and its HTTP client for its whole life.
     */
    private final CameraService api;

    /**
     * The Retrofit must carry a call adapter for Single and Completable, or the proxy fails with
     * an error when a method is first called.
     */
    public CameraServiceImpl(Retrofit retrofit) {
        // By default create checks each method lazily, so a bad annotation surfaces on that
        // method's first call rather than here.
        api = retrofit.create(CameraService.class);
    }

    @Override
    public Single<Camera[]> getCameras() {
        // Returns a cold Single, so each subscription sends its own request and resubscribing
        // fetches again.
        return api.getCameras();
    }

    @Override
    public Single<Camera[]> getLocations() {
        return api.getLocations();
    }

    @Override
    public Single<List<Camera>> getAllCamerasMode() {
        return api.getAllCamerasMode();
    }

    @Override
    public Single<Camera> getCamera(long cameraId) {
        return api.getCamera(cameraId);
    }

    @Override
    public Single<Camera> getCameraStatus(long cameraId) {
        return api.getCameraStatus(cameraId);
    }

    @Override
    public Single<Camera> getCameraMode(long cameraId) {
        return api.getCameraMode(cameraId);
    }

    @Override
    public Single<Camera> getCameraLocation(long cameraId) {
        return api.getCameraLocation(cameraId);
    }

    @Override
    public Completable setArmMode(long cameraId, Camera.ArmMode armMode, String armModeSettings) {
        // A null armModeSettings is left out of the form, since Retrofit skips null field values.
        return api.setArmMode(cameraId, armMode, armModeSettings);
    }

    @Override
    public Single<String> moveCameraToZone(long cameraId, long zoneId) {
        return api.moveCameraToZone(cameraId, zoneId);
    }

    @Override
    public Single<CameraInfo> getCameraInfo(long cameraId) {
        return api.getCameraInfo(cameraId);
    }

    @Override
    public Completable setPtz(long cameraId, String command) {
        return api.setPtz(cameraId, command);
    }

    @Override
    public Single<MicrophoneState> getMicrophone(long cameraId) {
        return api.getMicrophone(cameraId);
    }

    @Override
    public Completable updateCamera(Camera camera) {
        return api.updateCamera(camera);
    }

    @Override
    public Single<Camera> getSubscriptionRights(long cameraId) {
        return api.getSubscriptionRights(cameraId);
    }

    @Override
    public Single<ConnectionDetails> getConnectionDetails(long cameraId) {
        return api.getConnectionDetails(cameraId);
    }

    @Override
    public Single<ConnectionCredentials> getConnectionCredentials(long cameraId) {
        return api.getConnectionCredentials(cameraId);
    }

    @Override
    public Single<MicrophoneStatus> getMicrophoneStatus(long cameraId) {
        return api.getMicrophoneStatus(cameraId);
    }

    @Override
    public Completable setMicrophoneEnabled(long cameraId, boolean enabled) {
        return api.setMicrophoneEnabled(cameraId, enabled);
    }

    @Override
    public Single<SimCard> getSimCard(long cameraId) {
        return api.getSimCard(cameraId);
    }

    @Override
    public Single<MobileStatus> getMobileStatus(long cameraId) {
        return api.getMobileStatus(cameraId);
    }

    @Override
    public Single<WifiStatus> getWifiStatus(long cameraId) {
        return api.getWifiStatus(cameraId);
    }

    @Override
    public Single<VideoSettings> getVideoSettings(long cameraId) {
        return api.getVideoSettings(cameraId);
    }

    @Override
    public Single<CapabilitySettings> getStreamSettings(long cameraId) {
        return api.getStreamSettings(cameraId);
    }

    @Override
    public Completable setVideoSetting(long cameraId, String setting, String value) {
        return api.setVideoSetting(cameraId, setting, value);
    }

    @Override
    public Completable restoreDefaultVideoSettings(long cameraId) {
        return api.restoreDefaultVideoSettings(cameraId);
    }

    @Override
    public Completable deleteCamera(long cameraId, String pin) {
        // A null pin is skipped like any null form field, so the DELETE then carries no pin.
        return api.deleteCamera(cameraId, pin);
    }

    @Override
    public Single<List<WifiStatus>> getWifiNetworks(long cameraId) {
        return api.getWifiNetworks(cameraId);
    }

    @Override
    public Single<FirmwareJob> setWifiEnabled(long cameraId, boolean enabled, String networkId) {
        // A null networkId is dropped from the form, which leaves only the enabled flag.
        return api.setWifiEnabled(cameraId, enabled, networkId);
    }

    @Override
    public Single<FirmwareJob> connectToNetwork(long cameraId, String networkId) {
        return api.connectToNetwork(cameraId, networkId);
    }

    @Override
    public Single<FirmwareJob> connectWithPassword(long cameraId, String ssid, String password) {
        // The password travels in the form body of the POST, not in the URL.
        return api.connectWithPassword(cameraId, ssid, password);
    }

    @Override
    public Completable forgetNetwork(long cameraId, String networkId) {
        return api.forgetNetwork(cameraId, networkId);
    }

    @Override
    public Single<SimDataUsage> getSimDataUsage(String iccid) {
        // Retrofit URL-encodes the ICCID before placing it in the {iccid} path segment.
        return api.getSimDataUsage(iccid);
    }
}
