// Stand-in for a video doorbell on its own Wi-Fi hotspot (its CGI API at the hotspot address); not a real doorbell.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Serves the doorbell's CGI calls to whoever signs in with its user name and password: its
 * network interface, the Wi-Fi networks around it (each with the password it takes), the network it
 * has joined. Given the right password for a network, it joins it and connects to its cloud
 * (POST devices/MAC/connect); a wrong password is refused and it joins nothing.
 */
public class Doorbell {

    private final String mac;
    private final String authorization;
    private final String cloud;
    private final Map<String, String> networks = new LinkedHashMap<>();
    private final MockWebServer http = new MockWebServer();
    private String joined;

    public Doorbell(String mac, String username, String password, String cloud) {
        this.mac = mac;
        this.authorization = Credentials.basic(username, password);
        this.cloud = cloud;
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
    }

    /**
     * A Wi-Fi network the doorbell sees, and the password it takes.
     */
    public Doorbell network(String ssid, String password) {
        networks.put(ssid, password);
        return this;
    }

    public String start() {
        try {
            http.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "http://127.0.0.1:" + http.getPort();
    }

    public synchronized void reset() {
        joined = null;
    }

    public synchronized String joined() {
        return joined;
    }

    /**
     * A doorbell set up before: it is on this network already.
     */
    public synchronized void setJoined(String ssid) {
        joined = ssid;
    }

    private synchronized MockResponse handle(RecordedRequest request) {
        if (!authorization.equals(request.getHeader("Authorization"))) {
            return new MockResponse().setResponseCode(401);
        }
        switch (request.getMethod() + " " + request.getPath()) {
            case "GET /cgi-bin/netinterfaces.cgi":
                return new MockResponse().setBody("netInterface[0].mac=" + mac + "\nnetInterface[0].type=wlan\n");
            case "GET /cgi-bin/wlandevices.cgi":
                StringBuilder body = new StringBuilder();
                int index = 0;
                for (String ssid : networks.keySet()) {
                    body.append("wlanDevice[").append(index).append("].ssid=").append(ssid).append('\n')
                            .append("wlanDevice[").append(index).append("].encryption=wpa2\n")
                            .append("wlanDevice[").append(index).append("].signal=").append(80 - 10 * index).append('\n');
                    index++;
                }
                return new MockResponse().setBody(body.toString());
            case "GET /cgi-bin/info.cgi":
                return joined == null ? new MockResponse().setResponseCode(409) : new MockResponse().setBody(joined);
            case "POST /cgi-bin/addnetwork.cgi":
                return addNetwork(form(request.getBody().readUtf8()));
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private MockResponse addNetwork(Map<String, String> form) {
        String ssid = form.get("ssid");
        if (!networks.containsKey(ssid) || !networks.get(ssid).equals(form.get("password"))) {
            return new MockResponse().setResponseCode(400);
        }
        joined = ssid;
        Request connect = new Request.Builder().url(cloud + "devices/" + mac + "/connect")
                .post(RequestBody.create(MediaType.get("application/json"), "{}")).build();
        try (Response response = new OkHttpClient().newCall(connect).execute()) {
            return new MockResponse().setResponseCode(response.isSuccessful() ? 204 : 502);
        } catch (IOException e) {
            return new MockResponse().setResponseCode(502);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
