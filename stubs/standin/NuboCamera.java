// Stand-in for a Nubo cellular camera (BrabeVo) on its own Wi-Fi hotspot (its setup API at the hotspot address); not a real camera.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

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
 * Serves the camera's setup calls: its firmware and device, registration with a cloud, its mobile
 * connection (the carrier its SIM finds) and SIM card, and the Wi-Fi networks around it (each with
 * the password it takes). Once registered and put on an access point or a Wi-Fi network whose
 * password is right, it connects to that cloud (POST devices/MAC/connect).
 */
public class NuboCamera {

    private final Gson gson = new Gson();
    private final String mac;
    private final String firmware;
    private final String carrier;
    private final Map<String, String> networks = new LinkedHashMap<>();
    private final MockWebServer http = new MockWebServer();
    private String registrationUrl;
    private String simState;
    private String apn;
    private String joined;

    public NuboCamera(String mac, String firmware, String carrier) {
        this.mac = mac;
        this.firmware = firmware;
        this.carrier = carrier;
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
    }

    public NuboCamera network(String ssid, String password) {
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
        registrationUrl = null;
        simState = "Unconfirmed";
        apn = null;
        joined = null;
    }

    /**
     * The access point its SIM uses, and the Wi-Fi network it has joined.
     */
    public synchronized String apn() {
        return apn;
    }

    public synchronized String joined() {
        return joined;
    }

    private synchronized MockResponse handle(RecordedRequest request) {
        String body = request.getBody().readUtf8();
        String path = request.getPath().substring(1);
        switch (request.getMethod() + " " + path) {
            case "GET firmware":
                return json("{\"version\": \"" + firmware + "\"}");
            case "GET device":
                return json("{\"model\": \"BrabeVo\", \"serial\": \"" + mac.replace("-", "") + "\"}");
            case "POST register":
                registrationUrl = gson.fromJson(body, JsonObject.class).get("url").getAsString();
                return new MockResponse().setResponseCode(204);
            case "POST mobile/activate":
            case "PUT mobile":
            case "POST wifi/scan":
                return new MockResponse().setResponseCode(204);
            case "GET mobile":
                return json("{\"enabled\": true, \"state\": \"registered\", \"mac\": \"" + mac
                        + "\", \"carrier\": {\"name\": \"" + carrier + "\"}}");
            case "GET sim":
                return json(sim());
            case "GET mobile/status":
                return json("{\"state\": \"" + (apn == null ? "Offline" : "Online") + "\", \"operatorName\": \"" + carrier + "\"}");
            case "GET wifi/networks":
                JsonArray list = new JsonArray();
                for (String ssid : networks.keySet()) {
                    list.add(gson.fromJson("{\"ssid\": \"" + ssid + "\", \"encryption\": \"wpa2\", \"signalStrength\": 70}", JsonObject.class));
                }
                return json(list.toString());
            case "POST wifi/validate":
                return json("{\"valid\": " + passwordRight(body) + ", \"reason\": \"wrong password\"}");
            case "POST wifi":
                if (!passwordRight(body)) {
                    return new MockResponse().setResponseCode(400);
                }
                joined = gson.fromJson(body, JsonObject.class).get("ssid").getAsString();
                return connect(new MockResponse().setResponseCode(204));
            default:
                if (request.getMethod().equals("PUT") && path.equals("sim/sim-" + mac)) {
                    JsonObject selection = gson.fromJson(body, JsonObject.class);
                    apn = selection.getAsJsonObject("apn").get("name").getAsString();
                    simState = selection.get("state").getAsString();
                    return connect(json(sim()));
                }
                return new MockResponse().setResponseCode(404);
        }
    }

    private String sim() {
        return "{\"id\": \"sim-" + mac + "\", \"state\": \"" + simState + "\"}";
    }

    private boolean passwordRight(String body) {
        JsonObject network = gson.fromJson(body, JsonObject.class);
        String ssid = network.get("ssid").getAsString();
        return networks.containsKey(ssid) && network.has("password") && networks.get(ssid).equals(network.get("password").getAsString());
    }

    /**
     * Connects to the cloud it registered with; the answer fails when it cannot.
     */
    private MockResponse connect(MockResponse answer) {
        if (registrationUrl == null) {
            return new MockResponse().setResponseCode(409);
        }
        Request connect = new Request.Builder().url(registrationUrl + "devices/" + mac + "/connect")
                .post(RequestBody.create(MediaType.get("application/json"), "{}")).build();
        try (Response response = new OkHttpClient().newCall(connect).execute()) {
            return response.isSuccessful() ? answer : new MockResponse().setResponseCode(502);
        } catch (IOException e) {
            return new MockResponse().setResponseCode(502);
        }
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
