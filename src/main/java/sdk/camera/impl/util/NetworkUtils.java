package sdk.camera.impl.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi state and MAC address spelling.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * The MAC's twelve hex digits in upper case, without separators.
     */
    public static String normalizeMac(String mac) {
        return mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
    }

    /**
     * The MAC in pairs joined by the separator, e.g. "00:1A:2B:3C:4D:5E".
     */
    public static String formatMac(String mac, String separator) {
        String digits = normalizeMac(mac == null ? "" : mac);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            if (out.length() > 0) {
                out.append(separator);
            }
            out.append(digits, i, i + 2);
        }
        return out.toString();
    }
}
