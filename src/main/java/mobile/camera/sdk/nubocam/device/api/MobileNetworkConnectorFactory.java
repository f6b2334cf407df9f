package mobile.camera.sdk.nubocam.device.api;

import android.content.Context;
import android.net.Network;

import modules.camera.mobile.rx.operators.retry.RetryPolicy;
import sdk.camera.impl.nubo.api.camera.rest.service.CameraServiceApi;

/**
 * Makes the client of a camera's own API over the network of its hotspot.
 */
public interface MobileNetworkConnectorFactory {

    CameraServiceApi create(Context context, Network network, RetryPolicy retryPolicy);
}
