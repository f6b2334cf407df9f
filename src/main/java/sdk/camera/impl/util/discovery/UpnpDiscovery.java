/*
 * Each start opens one UDP socket. A daemon thread reads every SSDP answer on it, takes the
 * LOCATION header and fetches that device description on an RxJava io thread, and each description
 * becomes a Device handed to the listener. start, stop and refresh are synchronized on the
 * instance and share the socket field. stop closes the socket, which ends the reader thread, and
 * disposes any pending description fetches.
 */
package sdk.camera.impl.util.discovery;

import android.content.Context;

import com.cameramanager.mobile_sdk.camera_core.data.Address;
import com.cameramanager.mobile_sdk.camera_core.data.Device;
import com.cameramanager.mobile_sdk.camera_core.data.DeviceModelInfo;
import com.norlenex.nubo.application.M2Application;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import app.log.Logger;
import sdk.camera.impl.network.description.DescriptionRequest;
import sdk.camera.impl.network.description.model.DeviceDescription;

/**
 * Finds cameras on the local network by SSDP: an M-SEARCH goes to the SSDP address (the app's
 * setting, normally the multicast group 239.255.255.250:1900) on start and on each refresh, and
 * every answer's description is read and reported as a found device.
 */
public class UpnpDiscovery {

    private static final String TAG = "UpnpDiscovery";

    public interface DeviceListener {
        void onDeviceFound(Device device);

        void onDeviceLost(Device device);
    }

    /**
     * Pending description fetches. clear in stop disposes them but, unlike dispose, leaves the
     * container usable for a later start.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private DeviceListener listener;
    private DatagramSocket socket;

    public UpnpDiscovery(Context context) {
    }

    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            Logger.error(TAG, "start()::Failed", e);
            return;
        }
        // The thread gets this socket rather than reading the field. After a stop and a new start,
        // the old thread keeps its closed socket and exits instead of reading from the new one.
        DatagramSocket receiving = socket;
        Thread receiver = new Thread(() -> receive(receiving), TAG);
        receiver.setDaemon(true);
        receiver.start();
        refresh();
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        disposables.clear();
    }

    public synchronized void refresh() {
        if (socket == null) {
            return;
        }
        String[] target = M2Application.getSsdpAddress().split(":");
        // MX: 2 asks devices to answer within two seconds, and ST: upnp:rootdevice limits answers
        // to root devices.
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target[0] + ":" + target[1] + "\r\n"
                + "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        try {
            socket.send(new DatagramPacket(search, search.length, new InetSocketAddress(target[0], Integer.parseInt(target[1]))));
        } catch (IOException e) {
            Logger.error(TAG, "refresh()::Failed", e);
        }
    }

    private void receive(DatagramSocket socket) {
        // Answers longer than 2048 bytes are cut to that length. One buffer serves every packet
        // because the text is copied out before the next receive.
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                // Blocks until an answer arrives. Closing the socket in stop makes this throw,
                // which ends the thread.
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String location = header(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII), "LOCATION");
            if (location != null) {
                readDescription(location);
            }
        }
    }

    private void readDescription(String location) {
        disposables.add(new DescriptionRequest(location.substring(0, location.lastIndexOf('/') + 1), null, "application/xml")
                .getApi().getDeviceDescription()
                .subscribeOn(Schedulers.io())
                .subscribe(this::onDescription, throwable -> Logger.error(TAG, "readDescription()::Failed", throwable)));
    }

    private void onDescription(DeviceDescription description) {
        DeviceDescription.DeviceDescriptionBody info = description.device;
        Device device = new Device(new Address(info.url, "", info.macAddress),
                new DeviceModelInfo(info.manufacturer, info.modelName), 0);
        // The listener is read once, so the null check and the call use the same listener even if
        // setListener runs meanwhile on another thread.
        DeviceListener current = listener;
        if (current != null) {
            current.onDeviceFound(device);
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
