/*
 * Turns the cloud's device-type list into a yes/no check for one device, using a CloudApi built
 * with the given base URL and access token.
 */
package sdk.camera.impl.util.support;

import com.cameramanager.mobile_sdk.camera_core.data.Device;

import app.events.SupportedDeviceType;

import cloud.prinono.CloudLinkImpl;

import io.reactivex.Single;

import modules.camera.mobile.cloud.link.api.CloudApi;

/**
 * Asks the cloud whether a camera's model is one of the types it supports and lists.
 */
public class SupportChecker {

    private final CloudApi api;

    public SupportChecker(String baseUrl, String accessToken) {
        api = new CloudLinkImpl(baseUrl, accessToken, "application/json", CloudLinkImpl.TIMEOUT_SECONDS).api();
    }

    public Single<Boolean> isSupported(Device device) {
        // Each subscription fetches the list anew. A device counts as supported only if a listed
        // type's model equals its model name exactly, case included, so an empty list, or matches
        // only among unlisted types, gives false.
        return api.getDeviceTypes().map(types -> {
            for (SupportedDeviceType type : types) {
                if (type.isListed() && type.getTypeInfo().getModel().equals(device.getModelInfo().getModelName())) {
                    return true;
                }
            }
            return false;
        });
    }
}
