package app.camera.sdk.cloud.link.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import modules.camera.mobile.doorbell.data.WifiInfo;

/**
 * A camera to add to the account: its name, the device it is, its zone and its network
 * interfaces; validate asks the cloud to check the camera before adding it.
 */
public class AddCameraBody {

    public final String name;
    public final long deviceId;
    public final long zoneId;
    public final boolean validate;
    public final List<NetworkInterface> networkInterfaces;

    public AddCameraBody(String name, long deviceId, long zoneId, boolean validate,
                         List<NetworkInterface> networkInterfaces) {
        this.name = name;
        this.deviceId = deviceId;
        this.zoneId = zoneId;
        this.validate = validate;
        this.networkInterfaces = networkInterfaces;
    }

    public static List<NetworkInterface> fromAddress(String mac) {
        return Collections.singletonList(new NetworkInterface(mac));
    }

    public static List<NetworkInterface> toNetworkInterfaces(List<WifiInfo> interfaces) {
        List<NetworkInterface> result = new ArrayList<>();
        for (WifiInfo info : interfaces) {
            result.add(new NetworkInterface(info.getMac()));
        }
        return result;
    }

    public static class NetworkInterface {
        public final String mac;

        public NetworkInterface(String mac) {
            this.mac = mac;
        }
    }
}
