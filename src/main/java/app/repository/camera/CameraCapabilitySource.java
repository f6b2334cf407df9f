package app.repository.camera;

import app.events.Camera;
import app.events.capabilities.GeneralCapabilities;
import app.events.capabilities.PtzCapabilities;

import io.reactivex.Single;

public interface CameraCapabilitySource {

    Single<GeneralCapabilities> getGeneralCapabilities(Camera camera);

    Single<PtzCapabilities> getPtzCapabilities(Camera camera);
}
