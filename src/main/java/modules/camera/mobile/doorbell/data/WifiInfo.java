package modules.camera.mobile.doorbell.data;

/**
 * A network interface of a device: its MAC address.
 */
public class WifiInfo {

    private final String mac;

    private WifiInfo(String mac) {
        this.mac = mac;
    }

    public static WifiInfo parse(String block) {
        return new WifiInfo(ResponseParser.values(block).get("mac"));
    }

    public String getMac() {
        return mac;
    }
}
