// Stand-in for a plug-and-play IP camera on the local network (its SSDP answers, UPnP description and plug-and-play API); not a real camera.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * Answers SSDP searches on a UDP port of 127.0.0.1 with the address of its description, serves
 * the description over HTTP, and takes the cloud's plug-and-play settings: once prepared and given
 * them, it connects to that cloud (POST devices/MAC/connect).
 */
public class LanCamera {

    private final String mac;
    private final String manufacturer;
    private final String model;
    private final MockWebServer http = new MockWebServer();
    private DatagramSocket ssdp;
    private boolean powered = true;
    private boolean prepared;
    private String cloud;
    private String presentationUrl;
    private boolean cloudReachable = true;

    public LanCamera(String mac, String manufacturer, String model) {
        this.mac = mac;
        this.manufacturer = manufacturer;
        this.model = model;
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
    }

    public void start() {
        try {
            http.start(InetAddress.getByName("127.0.0.1"), 0);
            ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread answering = new Thread(this::answerSearches, "LanCamera-ssdp");
        answering.setDaemon(true);
        answering.start();
    }

    public int port() {
        return http.getPort();
    }

    public String ssdpAddress() {
        return "127.0.0.1:" + ssdp.getLocalPort();
    }

    /**
     * Back to a camera out of its box.
     */
    public synchronized void reset() {
        powered = true;
        prepared = false;
        cloud = null;
        presentationUrl = null;
        cloudReachable = true;
    }

    /**
     * A camera switched off answers nothing: connections drop and searches go unanswered.
     */
    public synchronized void setPowered(boolean powered) {
        this.powered = powered;
    }

    /**
     * The cloud the camera was told to connect to, or null.
     */
    public synchronized String cloud() {
        return cloud;
    }

    /**
     * The address its description gives, such as one with a trailing slash or a relative "/";
     * null gives http://127.0.0.1 and its port.
     */
    public synchronized void setPresentationUrl(String url) {
        presentationUrl = url;
    }

    /**
     * A camera whose network does not reach the cloud refuses the plug-and-play settings (502).
     */
    public synchronized void setCloudReachable(boolean reachable) {
        cloudReachable = reachable;
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                if (isPowered() && new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH")) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: upnp:rootdevice\r\n"
                            + "USN: uuid:" + mac + "::upnp:rootdevice\r\nLOCATION: http://127.0.0.1:" + port()
                            + "/description.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private synchronized boolean isPowered() {
        return powered;
    }

    private synchronized MockResponse handle(RecordedRequest request) {
        if (!powered) {
            return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
        }
        String route = request.getMethod() + " " + request.getPath();
        switch (route) {
            case "GET /description.xml":
                return new MockResponse().setHeader("Content-Type", "application/xml").setBody(
                        "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                                + "<friendlyName>" + model + "</friendlyName><manufacturer>" + manufacturer + "</manufacturer>"
                                + "<modelName>" + model + "</modelName><macAddress>" + mac + "</macAddress>"
                                + "<presentationURL>" + (presentationUrl != null ? presentationUrl : "http://127.0.0.1:" + port()) + "</presentationURL></device></root>");
            case "POST /pnp/prepare":
                prepared = true;
                return new MockResponse().setResponseCode(204);
            case "PUT /pnp":
                return prepared ? configure(new Gson().fromJson(request.getBody().readUtf8(), JsonObject.class))
                        : new MockResponse().setResponseCode(409);
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private MockResponse configure(JsonObject settings) {
        if (!cloudReachable) {
            return new MockResponse().setResponseCode(502);
        }
        cloud = settings.get("baseUrl").getAsString();
        Request connect = new Request.Builder().url(cloud + "devices/" + mac + "/connect")
                .post(RequestBody.create(MediaType.get("application/json"), "{}")).build();
        try (Response response = new OkHttpClient().newCall(connect).execute()) {
            return new MockResponse().setResponseCode(response.isSuccessful() ? 204 : 502);
        } catch (IOException e) {
            return new MockResponse().setResponseCode(502);
        }
    }
}
