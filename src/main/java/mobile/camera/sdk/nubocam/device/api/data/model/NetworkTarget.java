package mobile.camera.sdk.nubocam.device.api.data.model;

/**
 * A network a camera can be put on: a Wi-Fi network or a carrier's access point.
 */
public interface NetworkTarget {
}
