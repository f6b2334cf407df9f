package sdk.camera.impl.network.description;

import io.reactivex.Single;

import retrofit2.http.GET;

import sdk.camera.impl.network.description.model.DeviceDescription;

/**
 * The description a camera serves on its UPnP port, and the one Alibi cameras serve instead.
 */
public interface DescriptionApi {

    @GET("description.xml")
    Single<DeviceDescription> getDeviceDescription();

    @GET("alibi/description.xml")
    Single<DeviceDescription> getAlibiDeviceDescription();
}
