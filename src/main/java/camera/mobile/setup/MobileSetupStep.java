package camera.mobile.setup;

import io.reactivex.Single;
import sdk.camera.impl.nubo.api.camera.rest.service.CameraServiceApi;
import sdk.camera.impl.nubo.setup.mobile.state.CameraSetupState;
import sdk.camera.impl.nubo.setup.progress.SetupProgressListener;

/**
 * Pairs with a Nubo camera over its hotspot, reporting progress as it goes.
 */
public interface MobileSetupStep {

    Single<CameraSetupState> startSetup(CameraServiceApi cameraService, SetupProgressListener progressListener);
}
