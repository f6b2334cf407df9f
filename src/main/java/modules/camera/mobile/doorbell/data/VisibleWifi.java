/*
 * Value object for one Wi-Fi network in a device's scan, built from one block produced by
 * ResponseParser.split.
 */
package modules.camera.mobile.doorbell.data;

import java.util.Map;

/**
 * A Wi-Fi network a device sees: its name, encryption and signal strength.
 */
public class VisibleWifi {

    private final String ssid;
    private final String encryption;
    private final int signalStrength;

    private VisibleWifi(String ssid, String encryption, int signalStrength) {
        this.ssid = ssid;
        this.encryption = encryption;
        this.signalStrength = signalStrength;
    }

    /**
     * Reads the ssid, encryption and signal keys. A missing ssid or encryption gives null, while a
     * missing or non-numeric signal makes Integer.parseInt throw NumberFormatException.
     */
    public static VisibleWifi parse(String block) {
        Map<String, String> values = ResponseParser.values(block);
        return new VisibleWifi(values.get("ssid"), values.get("encryption"), Integer.parseInt(values.get("signal")));
    }

    public String getSsid() {
        return ssid;
    }

    public String getEncryption() {
        return encryption;
    }

    public int getSignalStrength() {
        return signalStrength;
    }
}
