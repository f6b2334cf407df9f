package sdk.camera.impl.network.description;

/**
 * Reads a device's UPnP description.
 */
public interface DescriptionClient {

    DescriptionApi getApi();
}
