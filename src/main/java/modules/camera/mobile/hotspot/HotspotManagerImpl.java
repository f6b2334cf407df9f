/*
 * Connects the phone to a camera's Wi-Fi hotspot. startScan filters Wi-Fi scan results by the SSID
 * regex and passes matches to the scan callback. connect files a ConnectivityManager network
 * request for one SSID and relays availability, loss and failure to the connection callback. The
 * NetworkCallback, the connected flag and the last hotspot are shared state. connect and
 * disconnect are synchronized over them, each connect first tears down the previous request, and
 * reconnect reuses the stored hotspot.
 */
package modules.camera.mobile.hotspot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import com.cameramanager.mobile_sdk.wizard.model.CameraHotspot;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import modules.camera.mobile.hotspot.connection.ConnectionCallback;
import modules.camera.mobile.hotspot.scan.HotspotScanCallback;

/**
 * Finds the hotspots whose SSID matches the camera's pattern in a Wi-Fi scan, and joins one
 * through a Wi-Fi network request.
 */
public class HotspotManagerImpl implements HotspotClient {

    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final Pattern ssidPattern;
    private final HotspotScanCallback scanCallback;
    private final ConnectionCallback connectionCallback;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * volatile because the NetworkCallback methods write it on the system's callback thread while
     * isConnectedToHotspot reads it from others.
     */
    private volatile boolean connected;
    /**
     * The hotspot of the last connect; it stays set after disconnect so reconnect can reuse it.
     */
    private CameraHotspot hotspot;

    public HotspotManagerImpl(Context context, String ssidPattern, HotspotScanCallback scanCallback,
                              ConnectionCallback connectionCallback) {
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Compiled once. matches() in startScan requires the whole SSID to fit the pattern, not
        // just part of it.
        this.ssidPattern = Pattern.compile(ssidPattern);
        this.scanCallback = scanCallback;
        this.connectionCallback = connectionCallback;
    }

    @Override
    public void startScan() {
        // startScan only asks the system for a new scan. getScanResults right after returns
        // whatever results the system holds at that moment, which may come from an earlier scan.
        wifiManager.startScan();
        List<CameraHotspot> hotspots = new ArrayList<>();
        for (ScanResult result : wifiManager.getScanResults()) {
            if (ssidPattern.matcher(result.SSID).matches()) {
                hotspots.add(new CameraHotspot(result.SSID));
            }
        }
        scanCallback.onScanResult(hotspots);
    }

    @Override
    public synchronized void connect(CameraHotspot hotspot) {
        // Unregisters any previous request first, so at most one NetworkCallback from this object
        // is registered at a time.
        disconnect();
        this.hotspot = hotspot;
        connectionCallback.onConnectStarted();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The Network is passed on so callers can open sockets on the hotspot, as
                // MobileNetworkConnectorFactoryImpl does with its socket factory.
                connected = true;
                connectionCallback.onConnected(network);
            }

            @Override
            public void onLost(Network network) {
                connected = false;
                connectionCallback.onDisconnected();
            }

            @Override
            public void onUnavailable() {
                // Reports that no matching network could be joined; connected is left as it was.
                connectionCallback.onUnavailable();
            }
        };
        // Removing NET_CAPABILITY_INTERNET lets a hotspot with no internet access satisfy the
        // request. The specifier pins the request to this exact SSID.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(hotspot.getSsid()).build())
                .build();
        connectivityManager.requestNetwork(request, networkCallback);
    }

    @Override
    public synchronized void disconnect() {
        if (networkCallback != null) {
            // Unregistering releases the network request. Nulling the callback makes a later
            // disconnect only clear connected.
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        connected = false;
    }

    @Override
    public void reconnect() {
        // Does nothing before the first connect.
        if (hotspot != null) {
            connect(hotspot);
        }
    }

    @Override
    public void release() {
        disconnect();
    }

    @Override
    public boolean isConnectedToHotspot() {
        return connected;
    }
}
