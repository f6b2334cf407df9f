// Stand-in for the cloud service (REST and STOMP) that the app talks to; not the real service.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public class CloudServer {

    private static final String API = "/rest/v2.2/";
    private static final String STOMP_PATH = "/stomp/v2.0";
    private static final String EXCHANGE = "/exchange/cameramanager/accounts.";
    private static final long JOB_STEP_MS = 300;
    /** The phases of a firmware upgrade after Initializing, with their progress; Success follows. */
    private static final Object[][] UPGRADE_STEPS = {{"Uploading", 50}, {"Uploading", 100}, {"Upgrading", 100}, {"Restarting", 100}};
    private static final String ID = "(\\d{1,18})";
    private static final long GUEST = -1;
    private static final int UNAUTHORIZED = 3;
    private static final int INVALID_NAME = 10;
    private static final int ZONE_NOT_EMPTY = 11;
    private static final int WRONG_PASSWORD = 1;
    private static final int EMAIL_TAKEN = 12;
    private static final String[] USER = {"id", "name", "email", "phone", "company", "managed", "passwordless"};
    private static final String END_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String[] CAMERA = {"id", "name", "zoneId", "armMode", "previousArmMode", "armModeSettings",
            "connectionStatus", "recordingStatus", "subStatus", "deviceState", "location", "locationName", "timezone",
            "type", "networkType", "ledOn", "micEnabled", "recordingOption", "cellular", "doorbellCapable", "macAddress",
            "subscription"};
    private static final String[] STATUS = {"id", "connectionStatus", "recordingStatus", "subStatus", "deviceState",
            "networkType", "ledOn"};
    private static final Set<String> PTZ_COMMANDS = Set.of("Left", "Right", "Up", "Down", "In", "Out");
    private static final String[] MODE = {"id", "armMode", "previousArmMode", "armModeSettings", "recordingOption"};
    private static final String[] LOCATION = {"id", "location", "locationName", "timezone"};
    private static final Set<String> ARM_MODES = Set.of("Armed", "Disarmed", "Silent", "Custom", "Private");
    private static final Set<String> SMART_EVENTS = Set.of("personInAreaDetected", "objectInAreaDetected");
    private static final long CHUNK_MS = 60_000;
    private static final long DAY_MS = 24 * 60 * 60_000L;
    private static final long SUMMARY_STEP_MS = 300;
    private static final long SUMMARY_MS_PER_EVENT = 2_000;
    private static final Set<String> VIDEO_SETTINGS = Set.of("rotation", "exposure", "backlight", "nightview",
            "resolution", "framerate", "bandwidth");
    private static final String DETECTION = "/detections/(audio|videoMotion|pir|doorbell|videoAnalytics)";
    private static final Comparator<JsonObject> NEWEST_FIRST = Comparator
            .comparingLong((JsonObject e) -> e.get("timestamp").getAsLong())
            .thenComparingLong(e -> e.get("id").getAsLong())
            .reversed();

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private MockWebServer server = new MockWebServer();
    private Dispatcher dispatcher;
    private int port;
    private JsonObject state;
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    private final Map<String, JsonObject> streams = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private final List<StompSession> stompSessions = new ArrayList<>();
    private final ScheduledExecutorService jobRunner = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "cloud-jobs");
        thread.setDaemon(true);
        return thread;
    });
    private long nextJobId = 1;
    private long nextZoneId;
    private long nextRecordingId;
    private long nextSummaryId = 1;
    private boolean available = true;
    private boolean reachable = true;
    private String baseUrl = "http://127.0.0.1";

    public CloudServer() {
        reset();
        addRoutes();
        server.setDispatcher(dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (CloudServer.this) {
                    return handle(request);
                }
            }
        });
    }

    /**
     * Back to the seed: the accounts' data as the seed file gives it, and no sessions.
     */
    public synchronized void reset() {
        byAccess.clear();
        byRefresh.clear();
        streams.clear();
        requests.clear();
        available = true;
        reachable = true;
        chunkedRecordings = false;
        nextZoneId = 0;
        try (InputStream in = CloudServer.class.getResourceAsStream("/standin/cloud-seed.json")) {
            if (in == null) {
                throw new IllegalStateException("/standin/cloud-seed.json is not on the class path");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                state = gson.fromJson(reader, JsonObject.class);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long now = System.currentTimeMillis();
        for (JsonObject account : objects(state, "accounts")) {
            for (String key : new String[]{"zones", "cameras", "events", "firmware", "recordings", "summaries", "jobs"}) {
                if (!account.has(key)) {
                    account.add(key, new JsonArray());
                }
            }
            for (JsonObject zone : objects(account, "zones")) {
                nextZoneId = Math.max(nextZoneId, zone.get("id").getAsLong());
            }
            for (JsonObject recording : objects(account, "recordings")) {
                recording.addProperty("startTime", now - recording.remove("startMinutesAgo").getAsLong() * 60_000L);
                recording.addProperty("endTime", now - recording.remove("endMinutesAgo").getAsLong() * 60_000L);
                nextRecordingId = Math.max(nextRecordingId, recording.get("id").getAsLong() + 1);
            }
            for (JsonObject event : objects(account, "events")) {
                if (event.has("minutesAgo")) {
                    event.addProperty("timestamp", now - event.remove("minutesAgo").getAsLong() * 60_000L);
                }
            }
        }
        nextZoneId++;
    }

    public String start() {
        try {
            if (port == 0) {
                // A port of its own choosing would be bound without SO_REUSEADDR, and its closed
                // connections would keep a restart off the port for a while.
                try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                    port = free.getLocalPort();
                }
            }
            server.start(InetAddress.getByName("127.0.0.1"), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (this) {
            port = server.getPort();
            baseUrl = "http://127.0.0.1:" + port;
            return baseUrl;
        }
    }

    /**
     * Stops: connections are refused until start() serves the same state on the same port again.
     */
    public void shutdown() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = new MockWebServer();
        server.setDispatcher(dispatcher);
    }

    public synchronized void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * An unreachable server drops every connection, as a phone without network sees it.
     */
    public synchronized void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public synchronized int requestCount(String pathPrefix) {
        int count = 0;
        for (String request : requests) {
            if (request.substring(request.indexOf(' ') + 1).startsWith(pathPrefix)) {
                count++;
            }
        }
        return count;
    }

    public synchronized JsonObject camera(long id) {
        for (JsonObject account : objects(state, "accounts")) {
            JsonObject camera = find(account, "cameras", id);
            if (camera != null) {
                return camera.deepCopy();
            }
        }
        return null;
    }

    /**
     * A camera recorded an event the given minutes ago, as the cloud would learn of it from the
     * camera.
     */
    public synchronized long addEvent(long cameraId, String name, long minutesAgo) {
        long id = 0;
        for (JsonObject account : objects(state, "accounts")) {
            for (JsonObject event : objects(account, "events")) {
                id = Math.max(id, event.get("id").getAsLong());
            }
        }
        for (JsonObject account : objects(state, "accounts")) {
            if (find(account, "cameras", cameraId) != null) {
                JsonObject event = new JsonObject();
                event.addProperty("id", id + 1);
                event.addProperty("cameraId", cameraId);
                event.addProperty("name", name);
                event.addProperty("timestamp", System.currentTimeMillis() - minutesAgo * 60_000L);
                event.addProperty("deleted", false);
                event.addProperty("hasRecording", true);
                account.getAsJsonArray("events").add(event);
                return id + 1;
            }
        }
        return -1;
    }

    public synchronized JsonObject event(long id) {
        for (JsonObject account : objects(state, "accounts")) {
            JsonObject event = find(account, "events", id);
            if (event != null) {
                return event.deepCopy();
            }
        }
        return null;
    }

    /**
     * The open stream session of this camera, or null.
     */
    public synchronized JsonObject stream(long cameraId) {
        for (JsonObject stream : streams.values()) {
            if (stream.get("cameraId").getAsLong() == cameraId) {
                return stream.deepCopy();
            }
        }
        return null;
    }

    /**
     * Changes a camera as the device itself would, e.g. its connectionStatus or deviceState.
     */
    public synchronized void updateCamera(long id, String field, String value) {
        for (JsonObject account : objects(state, "accounts")) {
            JsonObject camera = find(account, "cameras", id);
            if (camera != null) {
                camera.addProperty(field, value);
            }
        }
    }

    public synchronized JsonArray zones(long accountId) {
        JsonObject account = account(accountId);
        return account == null ? null : zonesOf(account);
    }

    /**
     * The camera records from start to end (epoch milliseconds), as a real camera would.
     */
    public synchronized void addRecording(long cameraId, long start, long end) {
        for (JsonObject account : objects(state, "accounts")) {
            if (find(account, "cameras", cameraId) != null) {
                JsonObject recording = new JsonObject();
                recording.addProperty("id", nextRecordingId++);
                recording.addProperty("cameraId", cameraId);
                recording.addProperty("startTime", start);
                recording.addProperty("endTime", end);
                account.getAsJsonArray("recordings").add(recording);
            }
        }
    }

    /**
     * Sets a status field of the camera and tells the account's STOMP sessions.
     */
    public synchronized void updateCameraStatus(long cameraId, String field, String value) {
        for (JsonObject account : objects(state, "accounts")) {
            JsonObject camera = find(account, "cameras", cameraId);
            if (camera != null) {
                camera.addProperty(field, value);
                JsonObject status = pick(camera, STATUS);
                status.add("cameraId", camera.get("id"));
                publish(account, "cameras", status);
            }
        }
    }

    /**
     * The destinations the account's STOMP sessions have subscribed to.
     */
    public synchronized List<String> subscriptions(long accountId) {
        List<String> out = new ArrayList<>();
        for (StompSession session : stompSessions) {
            if (session.account.get("id").getAsLong() == accountId) {
                out.addAll(session.subscriptions.values());
            }
        }
        return out;
    }

    /**
     * Ends every access token (refresh tokens still work) and drops the STOMP connections.
     */
    public synchronized void expireAccessTokens() {
        byAccess.clear();
        for (StompSession session : new ArrayList<>(stompSessions)) {
            session.socket.close(1001, "token expired");
        }
        stompSessions.clear();
    }

    /**
     * Puts the camera on this installed firmware version.
     */
    public synchronized void setInstalledFirmware(long cameraId, String version) {
        for (JsonObject account : objects(state, "accounts")) {
            JsonObject firmware = firmwareOf(account, cameraId);
            if (firmware != null) {
                firmware.addProperty("version", version);
            }
        }
    }

    /**
     * Starts an upgrade of the camera the way another client of the account would (its web page).
     */
    public synchronized JsonObject startFirmwareUpgrade(long cameraId) {
        for (JsonObject account : objects(state, "accounts")) {
            JsonObject firmware = firmwareOf(account, cameraId);
            if (firmware != null) {
                return startUpgrade(account, firmware);
            }
        }
        return null;
    }

    private void addRoutes() {
        route("POST", "oauth/token", false, this::token);
        route("DELETE", "devices/current", false, c -> new MockResponse().setResponseCode(204));
        route("GET", "ping", false, c -> json(200, new JsonPrimitive("pong")));
        route("POST", "users/password/reset", false, c -> accountByEmail(c.form().get("email")) == null
                ? error(404, 0) : new MockResponse().setResponseCode(204));
        route("GET", "recordings/" + ID + "\\.mp4", false, this::recording);
        route("GET", "users/me", true, c -> json(200, pick(c.account, USER)));
        route("PUT", "users/me", true, this::updateUser);
        route("PUT", "users/me/email", true, this::changeEmail);
        route("PUT", "users/me/password", true, this::changePassword);
        route("GET", "users/me/helpdesk", true, this::helpdeskStatus);
        route("PUT", "users/me/helpdesk", true, this::setHelpdesk);
        route("GET", "users/me/rights", true, c -> json(200, c.account.get("rights")));
        route("GET", "accounts/" + ID + "/zones", true, c -> c.id(1) == c.account.get("id").getAsLong()
                ? json(200, zonesOf(c.account)) : error(403, 403));
        route("POST", "zones", true, this::createZone);
        route("PUT", "zones/" + ID, true, this::renameZone);
        route("DELETE", "zones/" + ID, true, this::deleteZone);
        route("PUT", "zones/" + ID + "/cameras", true, this::moveCameras);
        route("GET", "cameras", true, c -> json(200, cameras(c.account, CAMERA)));
        route("GET", "cameras/locations", true, c -> json(200, cameras(c.account, LOCATION)));
        route("GET", "cameras/modes", true, c -> json(200, cameras(c.account, MODE)));
        route("GET", "cameras/" + ID, true, c -> cameraView(c, CAMERA));
        route("GET", "cameras/" + ID + "/status", true, c -> cameraView(c, STATUS));
        route("GET", "cameras/" + ID + "/mode", true, c -> cameraView(c, MODE));
        route("GET", "cameras/" + ID + "/location", true, c -> cameraView(c, LOCATION));
        route("PUT", "cameras/" + ID + "/mode", true, this::setArmMode);
        route("PUT", "cameras/" + ID + "/zone", true, this::moveCamera);
        route("GET", "cameras/" + ID + "/wifi", true, c -> wifiPart(c, CloudServer::wifiStatus));
        route("GET", "cameras/" + ID + "/capabilities/wifi", true, c -> wifiPart(c, wifi -> wifi.has("capabilities") ? wifi.get("capabilities") : new JsonObject()));
        route("GET", "cameras/" + ID + "/wifi/networks", true, c -> wifiPart(c, CloudServer::scan));
        route("PUT", "cameras/" + ID + "/wifi", true, c -> wifiJob(c, "enable", null));
        route("POST", "cameras/" + ID + "/wifi/networks/([\\w-]+)/connect", true, c -> wifiJob(c, "connect", c.match.group(2)));
        route("POST", "cameras/" + ID + "/wifi/networks", true, c -> wifiJob(c, "credentials", null));
        route("DELETE", "cameras/" + ID + "/wifi/networks/([\\w-]+)", true, this::forgetNetwork);
        route("GET", "cameras/" + ID + "/mobile", true, c -> cameraPart(c, "mobile", "{\"state\": \"Unsupported\"}"));
        route("GET", "cameras/" + ID + "/sim", true, c -> cameraPart(c, "sim", null));
        route("GET", "sims/(\\w+)/usage", true, c -> {
            for (JsonObject camera : objects(c.account, "cameras")) {
                JsonObject sim = camera.getAsJsonObject("sim");
                if (sim != null && sim.has("usage") && c.match.group(1).equals(sim.get("iccid").getAsString())) {
                    return json(200, sim.get("usage"));
                }
            }
            return error(404, 404);
        });
        route("GET", "cameras/" + ID + "/capabilities", true, c -> cameraPart(c, "capabilities", "{}"));
        route("GET", "cameras/" + ID + "/capabilities/ptz", true, c -> cameraPart(c, "capabilities", "{}"));
        route("PUT", "cameras/" + ID + "/ptz", true, this::ptz);
        route("GET", "cameras/" + ID + "/microphone", true, c -> {
            JsonObject camera = find(c.account, "cameras", c.id(1));
            JsonObject out = new JsonObject();
            out.addProperty("enabled", camera != null && camera.has("micEnabled") && camera.get("micEnabled").getAsBoolean());
            return camera == null ? error(404, 404) : json(200, out);
        });
        route("PUT", "cameras/" + ID + "/microphone", true, c -> {
            JsonObject camera = find(c.account, "cameras", c.id(1));
            if (camera == null) {
                return error(404, 404);
            }
            camera.addProperty("micEnabled", Boolean.parseBoolean(c.form().get("enabled")));
            return new MockResponse().setResponseCode(204);
        });
        route("POST", "cameras/" + ID + "/stream", true, this::openStream);
        route("DELETE", "stream/([\\w-]+)", true, c -> streams.remove(c.match.group(1)) == null
                ? error(404, 404) : new MockResponse().setResponseCode(204));
        route("POST", "stream/([\\w-]+)/talk", true, c -> talk(c, true));
        route("DELETE", "stream/([\\w-]+)/talk", true, c -> talk(c, false));
        route("POST", "stream/([\\w-]+)/audio", true, c -> {
            JsonObject stream = streams.get(c.match.group(1));
            if (stream == null || !stream.get("talk").getAsBoolean()) {
                return error(409, 409);
            }
            stream.addProperty("audioBytes", stream.get("audioBytes").getAsLong() + c.request.getBodySize());
            return new MockResponse().setResponseCode(204);
        });
        route("GET", "eventTypes", true, c -> json(200, state.get("eventTypes")));
        route("GET", "eventTypes/details", true, c -> {
            JsonObject details = state.getAsJsonObject("eventTypeDetails");
            String language = c.query("language");
            return json(200, details.get(language != null && details.has(language) ? language : "en"));
        });
        route("PUT", "cameras", true, this::renameCamera);
        route("DELETE", "cameras/" + ID, true, this::deleteCamera);
        route("GET", "cameras/" + ID + "/subscription", true, c -> cameraPart(c, camera -> {
            JsonObject rights = new JsonObject();
            rights.addProperty("id", c.id(1));
            rights.add("daysUntilExpired", camera.getAsJsonObject("subscription").get("daysUntilExpired"));
            return rights;
        }));
        route("GET", "cameras/" + ID + "(/capabilities(/video)?|/detections/capabilities)", true,
                c -> cameraPart(c, camera -> camera.get("capabilities")));
        route("GET", "cameras/" + ID + DETECTION, true, c -> cameraPart(c, camera -> {
            JsonObject detections = camera.getAsJsonObject("detections");
            JsonObject out = new JsonObject();
            out.add("enabled", detections.get(c.match.group(2)));
            if (c.match.group(2).equals("videoAnalytics")) {
                out.add("objectDetectionEnabled", detections.get("objectDetectionEnabled"));
            }
            return out;
        }));
        route("PUT", "cameras/" + ID + DETECTION, true, this::setDetection);
        route("GET", "cameras/" + ID + "/info", true, c -> cameraPart(c, camera -> {
            JsonObject info = pick(camera, new String[]{"model"});
            for (JsonObject firmware : objects(c.account, "firmware")) {
                if (firmware.get("cameraId").getAsLong() == c.id(1)) {
                    info.add("firmware", firmware.get("version"));
                }
            }
            return info;
        }));
        route("GET", "cameras/" + ID + "/connection", true, c -> cameraPart(c, camera -> pick(camera, new String[]{"ipAddress"})));
        route("GET", "cameras/" + ID + "/video", true, c -> cameraPart(c, camera -> camera.get("video")));
        route("GET", "cameras/" + ID + "/video/stream", true, c -> cameraPart(c, camera -> {
            JsonObject stream = new JsonObject();
            stream.add("streamValues", pick(camera.getAsJsonObject("video"), new String[]{"resolution", "framerate", "bandwidth"}));
            return stream;
        }));
        route("PUT", "cameras/" + ID + "/video/(\\w+)", true, this::setVideoSetting);
        route("POST", "cameras/" + ID + "/video/defaults", true, c -> cameraPart(c, camera -> {
            for (Map.Entry<String, JsonElement> value : state.getAsJsonObject("videoDefaults").entrySet()) {
                if (camera.getAsJsonObject("video").has(value.getKey())) {
                    camera.getAsJsonObject("video").add(value.getKey(), value.getValue().deepCopy());
                }
            }
            return null;
        }));
        route("GET", "firmware", true, this::firmware);
        route("GET", "cameras/" + ID + "/firmware", true, c -> firmwareOf(c.account, c.id(1)) == null
                ? error(404, 404) : json(200, firmwareJson(c.account, firmwareOf(c.account, c.id(1)))));
        route("POST", "cameras/" + ID + "/firmware/upgrade", true, this::upgrade);
        route("GET", "cameras/" + ID + "/jobs", true, c -> json(200, gson.toJsonTree(jobsOf(c.account, c.id(1), null))));
        route("GET", "cameras/" + ID + "/jobs/([\\w-]+)", true, c -> jobsOf(c.account, c.id(1), c.match.group(2)).size() == 0
                ? error(404, 404) : json(200, jobsOf(c.account, c.id(1), c.match.group(2)).get(0)));
        route("GET", "events", true, this::events);
        route("GET", "devices/types", true, c -> json(200, state.get("deviceTypes")));
        route("GET", "wizard/models", true, c -> json(200, state.get("wizardModels")));
        route("GET", "subscription/slots", true, this::slots);
        route("GET", "subscription/capabilities", true, c -> json(200, c.account.getAsJsonObject("subscription").get("capabilities")));
        route("POST", "cameras", true, c -> addCamera(c, c.json().getAsJsonArray("networkInterfaces").get(0).getAsJsonObject().get("mac")));
        route("POST", "cameras/mac", true, c -> addCamera(c, c.json().get("mac")));
        route("GET", "cameras/" + ID + "/validation", true, this::validation);
        route("GET", "carriers", true, c -> json(200, state.get("carriers")));
        route("POST", "cameras/secret", true, this::cameraSecret);
        route("GET", "accounts/secret", true, c -> json(200, c.account.get("secret")));
        route("GET", "devices/types/" + ID + "/credentials", true, c -> credentials(typeOf(c.id(1))));
        route("GET", "cameras/" + ID + "/credentials", true, c -> credentials(find(c.account, "cameras", c.id(1))));
        route("GET", "cameras/" + ID + "/addition", true, this::addition);
        route("GET", "cameras/" + ID + "/pnp", true, this::pnpDetails);
        route("POST", "devices/([0-9A-Fa-f:-]+)/connect", false, this::connectDevice);
        route("GET", "events/" + ID, true, c -> {
            JsonObject event = find(c.account, "events", c.id(1));
            return event == null ? error(404, 404) : json(200, eventJson(event));
        });
        route("DELETE", "events/" + ID, true, this::deleteEvent);
        route("DELETE", "events", true, this::deleteCameraEvents);
        route("GET", "cameras/" + ID + "/recordings", true, this::recordings);
        route("GET", "cameras/" + ID + "/recordings/chunks", true, this::chunks);
        route("GET", "recordings/" + ID + "/chunks/(\\d{1,9})\\.mp4", false, this::chunk);
        route("POST", "cameras/" + ID + "/summaries", true, this::createSummary);
        route("GET", "summaries/" + ID, true, c -> {
            JsonObject summary = find(c.account, "summaries", c.id(1));
            return summary == null ? error(404, 404) : json(200, summaryJson(summary));
        });
        route("GET", "summaries/" + ID + "\\.mp4", true, this::summaryVideo);
    }

    private MockResponse handle(RecordedRequest request) {
        requests.add(request.getMethod() + " " + request.getPath());
        if (!reachable) {
            return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        }
        if (!available) {
            return error(503, 503);
        }
        if (STOMP_PATH.equals(request.getPath())) {
            return new MockResponse().withWebSocketUpgrade(new StompSession());
        }
        Call c = new Call(request, HttpUrl.parse(baseUrl + request.getPath()));
        String path = c.url.encodedPath();
        if (!path.startsWith(API)) {
            return error(404, 404);
        }
        for (Route route : routes) {
            Matcher match = route.pattern().matcher(path.substring(API.length()));
            if (!route.method().equals(request.getMethod()) || !match.matches()) {
                continue;
            }
            c.match = match;
            if (route.user() && !authenticate(c)) {
                return error(401, UNAUTHORIZED);
            }
            try {
                return route.handler().handle(c);
            } catch (NumberFormatException | JsonParseException | IllegalStateException e) {
                return error(400, 400);
            } catch (RuntimeException e) {
                return error(500, 500);
            }
        }
        return error(404, 404);
    }

    private boolean authenticate(Call c) {
        String header = c.request.getHeader("Authorization");
        String bearer = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
        for (String token : new String[]{bearer, c.query("access_token")}) {
            Session session = token == null ? null : byAccess.get(token);
            if (session != null && account(session.accountId()) != null) {
                c.account = account(session.accountId());
                return true;
            }
        }
        return false;
    }

    private MockResponse token(Call c) {
        Map<String, String> form = c.form();
        switch (String.valueOf(c.query("grant_type"))) {
            case "password": {
                JsonObject account = accountByEmail(form.get("username"));
                if (account == null) {
                    return error(400, 0);
                }
                if (!account.get("password").getAsString().equals(form.get("password"))) {
                    return error(400, 1);
                }
                if (account.has("blocked") && account.get("blocked").getAsBoolean()) {
                    return error(400, 2);
                }
                return issueTokens(account.get("id").getAsLong());
            }
            case "refresh_token": {
                Session old = byRefresh.remove(String.valueOf(form.get("refresh_token")));
                if (old == null) {
                    return error(401, UNAUTHORIZED);
                }
                byAccess.remove(old.access());
                return issueTokens(old.accountId());
            }
            case "client_credentials":
                return issueTokens(GUEST);
            default:
                return error(400, 400);
        }
    }

    private MockResponse issueTokens(long accountId) {
        Session session = new Session(accountId, UUID.randomUUID().toString(), UUID.randomUUID().toString());
        byAccess.put(session.access(), session);
        byRefresh.put(session.refresh(), session);
        JsonObject body = new JsonObject();
        body.addProperty("access_token", session.access());
        body.addProperty("refresh_token", session.refresh());
        return json(200, body);
    }

    private MockResponse updateUser(Call c) {
        Map<String, String> form = c.form();
        for (String key : new String[]{"name", "phone", "company"}) {
            if (form.get(key) == null || form.get(key).trim().isEmpty()) {
                return error(400, INVALID_NAME);
            }
        }
        for (String key : new String[]{"name", "phone", "company"}) {
            c.account.addProperty(key, form.get(key).trim());
        }
        return json(200, pick(c.account, USER));
    }

    private MockResponse changeEmail(Call c) {
        String email = c.form().get("email");
        if (email == null || !email.contains("@")) {
            return error(400, 400);
        }
        JsonObject owner = accountByEmail(email);
        if (owner != null && owner != c.account) {
            return error(409, EMAIL_TAKEN);
        }
        c.account.addProperty("email", email.trim());
        return json(200, pick(c.account, USER));
    }

    private MockResponse changePassword(Call c) {
        Map<String, String> form = c.form();
        if (!c.account.get("password").getAsString().equals(form.get("oldPassword"))) {
            return error(400, WRONG_PASSWORD);
        }
        if (form.get("newPassword") == null || form.get("newPassword").isEmpty()) {
            return error(400, 400);
        }
        c.account.addProperty("password", form.get("newPassword"));
        return new MockResponse().setResponseCode(204);
    }

    /**
     * Support staff may reach the account while access is on and its end time has not passed.
     */
    private MockResponse helpdeskStatus(Call c) {
        JsonObject status = new JsonObject();
        status.addProperty("enabled", helpdeskEnd(c.account) > System.currentTimeMillis());
        status.add("endTime", c.account.has("helpdeskEndTime") ? c.account.get("helpdeskEndTime") : JsonNull.INSTANCE);
        return json(200, status);
    }

    private MockResponse setHelpdesk(Call c) {
        Map<String, String> form = c.form();
        try {
            new SimpleDateFormat(END_TIME, Locale.US).parse(String.valueOf(form.get("endTime")));
        } catch (ParseException e) {
            return error(400, 400);
        }
        c.account.addProperty("helpdeskEnabled", Boolean.parseBoolean(form.get("enabled")));
        c.account.addProperty("helpdeskEndTime", form.get("endTime"));
        return new MockResponse().setResponseCode(204);
    }

    /**
     * When the account's support access ends, in ms; 0 while it is off.
     */
    public synchronized long helpdeskEnd(long accountId) {
        return helpdeskEnd(account(accountId));
    }

    private long helpdeskEnd(JsonObject account) {
        if (!account.has("helpdeskEnabled") || !account.get("helpdeskEnabled").getAsBoolean()) {
            return 0;
        }
        try {
            return new SimpleDateFormat(END_TIME, Locale.US).parse(account.get("helpdeskEndTime").getAsString()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The account's stored field (email, password, name, phone, company).
     */
    public synchronized String accountField(long accountId, String field) {
        JsonElement value = account(accountId).get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private MockResponse createZone(Call c) {
        Map<String, String> form = c.form();
        String name = form.get("name");
        if (name == null || name.trim().isEmpty()) {
            return error(400, INVALID_NAME);
        }
        JsonObject zone = new JsonObject();
        zone.addProperty("id", nextZoneId++);
        zone.addProperty("name", name);
        for (String key : new String[]{"email", "status"}) {
            if (form.containsKey(key)) {
                zone.addProperty(key, form.get(key));
            }
        }
        c.account.getAsJsonArray("zones").add(zone);
        return json(200, zoneJson(c.account, zone));
    }

    private MockResponse renameZone(Call c) {
        JsonObject zone = find(c.account, "zones", c.id(1));
        String name = c.form().get("name");
        if (zone == null) {
            return error(404, 404);
        }
        if (name == null || name.trim().isEmpty()) {
            return error(400, INVALID_NAME);
        }
        zone.addProperty("name", name);
        return json(200, new JsonPrimitive(name));
    }

    private MockResponse deleteZone(Call c) {
        JsonObject zone = find(c.account, "zones", c.id(1));
        if (zone == null) {
            return error(404, 404);
        }
        if (zoneJson(c.account, zone).getAsJsonArray("cameraIds").size() > 0) {
            return error(409, ZONE_NOT_EMPTY);
        }
        c.account.getAsJsonArray("zones").remove(zone);
        return json(200, new JsonPrimitive(true));
    }

    private MockResponse moveCameras(Call c) {
        if (find(c.account, "zones", c.id(1)) == null) {
            return error(404, 404);
        }
        JsonArray ids = gson.fromJson(c.body, JsonArray.class);
        if (ids == null) {
            return error(400, 400);
        }
        for (JsonElement id : ids) {
            JsonObject camera = find(c.account, "cameras", id.getAsLong());
            if (camera != null) {
                camera.addProperty("zoneId", c.id(1));
            }
        }
        return json(200, new JsonPrimitive(true));
    }

    private MockResponse cameraView(Call c, String[] fields) {
        JsonObject camera = find(c.account, "cameras", c.id(1));
        return camera == null ? error(404, 404) : json(200, pick(camera, fields));
    }

    private MockResponse setArmMode(Call c) {
        JsonObject camera = find(c.account, "cameras", c.id(1));
        Map<String, String> form = c.form();
        if (camera == null) {
            return error(404, 404);
        }
        if (!ARM_MODES.contains(form.get("armMode"))) {
            return error(400, 400);
        }
        camera.add("previousArmMode", camera.get("armMode"));
        camera.addProperty("armMode", form.get("armMode"));
        camera.add("armModeSettings", form.containsKey("armModeSettings")
                ? new JsonPrimitive(form.get("armModeSettings")) : JsonNull.INSTANCE);
        return new MockResponse().setResponseCode(204);
    }

    /**
     * What the handler makes of the call's camera; 404 for a camera the account lacks, 204 for
     * nothing.
     */
    private MockResponse cameraPart(Call c, java.util.function.Function<JsonObject, JsonElement> part) {
        JsonObject camera = find(c.account, "cameras", c.id(1));
        if (camera == null) {
            return error(404, 404);
        }
        JsonElement out = part.apply(camera);
        return out == null ? new MockResponse().setResponseCode(204) : json(200, out);
    }

    private MockResponse renameCamera(Call c) {
        JsonObject body = gson.fromJson(c.body, JsonObject.class);
        JsonObject camera = body == null || !body.has("id") ? null : find(c.account, "cameras", body.get("id").getAsLong());
        if (camera == null) {
            return error(404, 404);
        }
        String name = body.has("name") ? body.get("name").getAsString().trim() : "";
        if (name.length() < 2 || name.length() > 32) {
            return error(400, INVALID_NAME);
        }
        camera.addProperty("name", name);
        return new MockResponse().setResponseCode(204);
    }

    /**
     * A sent pin must be the account's password; an account without one, or an unlocked app,
     * sends none.
     */
    private MockResponse deleteCamera(Call c) {
        JsonObject camera = find(c.account, "cameras", c.id(1));
        String pin = c.form().get("pin");
        if (camera == null) {
            return error(404, 404);
        }
        if (pin != null && !pin.equals(c.account.get("password").getAsString())) {
            return error(403, WRONG_PASSWORD);
        }
        c.account.getAsJsonArray("cameras").remove(camera);
        for (String key : new String[]{"firmware", "events"}) {
            JsonArray kept = new JsonArray();
            for (JsonObject item : objects(c.account, key)) {
                if (item.get("cameraId").getAsLong() != c.id(1)) {
                    kept.add(item);
                }
            }
            c.account.add(key, kept);
        }
        return new MockResponse().setResponseCode(204);
    }

    private MockResponse setDetection(Call c) {
        return cameraPart(c, camera -> {
            Map<String, String> form = c.form();
            JsonObject detections = camera.getAsJsonObject("detections");
            detections.addProperty(c.match.group(2), Boolean.parseBoolean(form.get("enabled")));
            if (form.containsKey("objectDetectionEnabled")) {
                detections.addProperty("objectDetectionEnabled", Boolean.parseBoolean(form.get("objectDetectionEnabled")));
            }
            return null;
        });
    }

    /**
     * Recording is the camera's recording option; the other settings are its video settings.
     */
    private MockResponse setVideoSetting(Call c) {
        String setting = c.match.group(2);
        String value = c.form().get("value");
        if (value == null || !(setting.equals("recording") || VIDEO_SETTINGS.contains(setting))) {
            return error(400, 400);
        }
        return cameraPart(c, camera -> {
            if (setting.equals("recording")) {
                camera.addProperty("recordingOption", value);
            } else {
                camera.getAsJsonObject("video").add(setting, value.matches("\\d+") ? new JsonPrimitive(Integer.parseInt(value))
                        : new JsonPrimitive(value));
            }
            return null;
        });
    }

    private MockResponse moveCamera(Call c) {
        JsonObject camera = find(c.account, "cameras", c.id(1));
        if (camera == null) {
            return error(404, 404);
        }
        long zoneId = Long.parseLong(String.valueOf(c.form().get("zoneId")));
        if (find(c.account, "zones", zoneId) == null) {
            return error(404, 404);
        }
        camera.addProperty("zoneId", zoneId);
        return json(200, camera.get("name"));
    }

    private MockResponse slots(Call c) {
        JsonObject slots = new JsonObject();
        slots.add("total", c.account.getAsJsonObject("subscription").get("slots"));
        slots.addProperty("used", c.account.getAsJsonArray("cameras").size());
        return json(200, slots);
    }

    /**
     * A camera of the account for the device with this MAC address, in the zone the body names;
     * 409 when a camera of any account has that MAC already, 403 when no slot is free.
     */
    private MockResponse addCamera(Call c, JsonElement macElement) {
        String mac = macElement.getAsString();
        JsonObject body = c.json();
        long zoneId = body.get("zoneId").getAsLong();
        if (find(c.account, "zones", zoneId) == null) {
            return error(404, 404);
        }
        long nextId = 0;
        for (JsonObject account : objects(state, "accounts")) {
            for (JsonObject camera : objects(account, "cameras")) {
                if (camera.has("mac") && normalizeMac(camera.get("mac").getAsString()).equals(normalizeMac(mac))) {
                    return error(409, 409);
                }
                nextId = Math.max(nextId, camera.get("id").getAsLong());
            }
        }
        if (c.account.getAsJsonArray("cameras").size() >= c.account.getAsJsonObject("subscription").get("slots").getAsInt()) {
            return error(403, 403);
        }
        JsonObject camera = new JsonObject();
        camera.addProperty("id", nextId + 1);
        camera.add("name", body.get("name"));
        camera.addProperty("zoneId", zoneId);
        camera.addProperty("armMode", "Disarmed");
        camera.addProperty("previousArmMode", "Disarmed");
        camera.add("armModeSettings", JsonNull.INSTANCE);
        camera.addProperty("connectionStatus", "online");
        camera.addProperty("recordingStatus", "idle");
        camera.addProperty("subStatus", "normal");
        camera.addProperty("deviceState", "ready");
        camera.addProperty("mac", mac);
        JsonObject device = device(mac);
        if (device != null) {
            camera.add("manufacturer", device.get("manufacturer"));
            camera.add("model", device.get("model"));
        }
        c.account.getAsJsonArray("cameras").add(camera);
        return json(200, pick(camera, new String[]{"id", "mac", "manufacturer", "model"}));
    }

    /**
     * Whether a camera added from the network passed: its device has connected to the cloud.
     */
    private MockResponse validation(Call c) {
        JsonObject camera = find(c.account, "cameras", c.id(1));
        if (camera == null) {
            return error(404, 404);
        }
        JsonObject device = camera.has("mac") ? device(camera.get("mac").getAsString()) : null;
        JsonObject status = new JsonObject();
        boolean online = device != null && device.get("online").getAsBoolean();
        status.addProperty("succeeded", online);
        status.addProperty("errorCode", online ? "" : device == null ? "lookupError" : "unknown");
        status.addProperty("errorMessage", "");
        status.addProperty("online", online);
        status.addProperty("wifiStatus", online ? "connected" : device == null ? "lookupError" : "unknown");
        status.addProperty("serverStatus", online ? "connected" : "errorOnConnect");
        return json(200, status);
    }

    /**
     * A new secret for a camera to register with, kept with the account.
     */
    private MockResponse cameraSecret(Call c) {
        JsonArray secrets = c.account.has("cameraSecrets") ? c.account.getAsJsonArray("cameraSecrets") : new JsonArray();
        String secret = UUID.randomUUID().toString();
        secrets.add(secret);
        c.account.add("cameraSecrets", secrets);
        return json(200, new JsonPrimitive(secret));
    }

    /**
     * The user name and password kept for a device type or a camera; 404 when none are kept.
     */
    private MockResponse credentials(JsonObject holder) {
        return holder == null || !holder.has("credentials") ? error(404, 404) : json(200, holder.get("credentials"));
    }

    private JsonObject typeOf(long typeId) {
        for (JsonObject type : objects(state, "deviceTypes")) {
            if (type.get("typeId").getAsLong() == typeId) {
                return type;
            }
        }
        return null;
    }

    /**
     * How the addition of a camera by MAC address ended: added once its device is online.
     */
    private MockResponse addition(Call c) {
        JsonObject camera = find(c.account, "cameras", c.id(1));
        if (camera == null) {
            return error(404, 404);
        }
        JsonObject device = device(camera.get("mac").getAsString());
        JsonObject status = new JsonObject();
        boolean online = device != null && device.get("online").getAsBoolean();
        status.addProperty("state", online ? "added" : "failed");
        status.addProperty("reason", online ? "none" : device == null ? "deviceIdentificationFailed" : "notConnected");
        return json(200, status);
    }

    private MockResponse pnpDetails(Call c) {
        if (find(c.account, "cameras", c.id(1)) == null) {
            return error(404, 404);
        }
        JsonObject pnp = new JsonObject();
        pnp.addProperty("baseUrl", baseUrl + API);
        pnp.add("region", c.account.getAsJsonObject("subscription").get("region"));
        return json(200, pnp);
    }

    /**
     * A device reports that it has connected to the cloud.
     */
    private MockResponse connectDevice(Call c) {
        JsonObject device = device(c.match.group(1));
        if (device == null) {
            return error(404, 404);
        }
        device.addProperty("online", true);
        return new MockResponse().setResponseCode(204);
    }

    private JsonObject device(String mac) {
        for (JsonObject device : objects(state, "devices")) {
            if (normalizeMac(device.get("mac").getAsString()).equals(normalizeMac(mac))) {
                return device;
            }
        }
        return null;
    }

    private static String normalizeMac(String mac) {
        return mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
    }

    private MockResponse cameraPart(Call c, String key, String otherwise) {
        JsonObject camera = find(c.account, "cameras", c.id(1));
        if (camera == null || !camera.has(key) && otherwise == null) {
            return error(404, 404);
        }
        return json(200, camera.has(key) ? camera.get(key) : gson.fromJson(otherwise, JsonObject.class));
    }

    private MockResponse ptz(Call c) {
        JsonObject camera = find(c.account, "cameras", c.id(1));
        String command = c.form().get("command");
        if (camera == null) {
            return error(404, 404);
        }
        if (!PTZ_COMMANDS.contains(command)) {
            return error(400, 400);
        }
        if (!camera.has("ptzCommands")) {
            camera.add("ptzCommands", new JsonArray());
        }
        camera.getAsJsonArray("ptzCommands").add(command);
        return new MockResponse().setResponseCode(204);
    }

    /**
     * A stream session opens for an online camera that is not private.
     */
    private MockResponse openStream(Call c) {
        JsonObject camera = find(c.account, "cameras", c.id(1));
        if (camera == null) {
            return error(404, 404);
        }
        if (!"online".equals(camera.get("connectionStatus").getAsString()) || "Private".equals(camera.get("armMode").getAsString())) {
            return error(409, 409);
        }
        JsonObject stream = new JsonObject();
        stream.addProperty("id", UUID.randomUUID().toString());
        stream.addProperty("cameraId", c.id(1));
        stream.addProperty("audio", camera.has("audio") ? camera.get("audio").getAsString() : "Unsupported");
        stream.addProperty("talk", false);
        stream.addProperty("audioBytes", 0L);
        streams.put(stream.get("id").getAsString(), stream);
        return json(200, stream);
    }

    private MockResponse talk(Call c, boolean open) {
        JsonObject stream = streams.get(c.match.group(1));
        if (stream == null) {
            return error(404, 404);
        }
        if (open && "Unsupported".equals(stream.get("audio").getAsString())) {
            return error(409, 409);
        }
        stream.addProperty("talk", open);
        return new MockResponse().setResponseCode(204);
    }

    private MockResponse firmware(Call c) {
        JsonArray out = new JsonArray();
        for (JsonObject firmware : objects(c.account, "firmware")) {
            if (find(c.account, "cameras", firmware.get("cameraId").getAsLong()) != null) {
                out.add(firmware);
            }
        }
        return json(200, out);
    }

    private MockResponse upgrade(Call c) {
        JsonObject firmware = firmwareOf(c.account, c.id(1));
        if (firmware == null) {
            return error(404, 404);
        }
        if (!"update-available".equals(firmwareStatus(c.account, firmware))) {
            return error(409, 409);
        }
        return json(200, startUpgrade(c.account, firmware));
    }

    /**
     * The upgrade runs as a job: Initializing now, then a phase every JOB_STEP_MS, each sent over
     * STOMP. A camera that is not online fails it.
     */
    private JsonObject startUpgrade(JsonObject account, JsonObject firmware) {
        JsonObject job = new JsonObject();
        job.addProperty("id", "job-" + nextJobId++);
        job.add("cameraId", firmware.get("cameraId"));
        job.addProperty("type", "firmware");
        job.addProperty("status", "started");
        job.add("scheduledAt", JsonNull.INSTANCE);
        job.addProperty("startedAt", System.currentTimeMillis());
        job.add("state", jobState("Initializing", 0));
        account.getAsJsonArray("jobs").add(job);
        publish(account, "jobs", job);
        jobRunner.schedule(() -> stepUpgrade(account, firmware, job, 0), JOB_STEP_MS, TimeUnit.MILLISECONDS);
        return job.deepCopy();
    }

    private void stepUpgrade(JsonObject account, JsonObject firmware, JsonObject job, int step) {
        synchronized (this) {
            JsonObject camera = find(account, "cameras", firmware.get("cameraId").getAsLong());
            JsonElement connection = camera == null ? null : camera.get("connectionStatus");
            if (connection == null || !connection.isJsonPrimitive() || !"online".equals(connection.getAsString())) {
                job.addProperty("status", "completed");
                job.add("state", jobState("Error", 0));
            } else if (step < UPGRADE_STEPS.length) {
                job.add("state", jobState((String) UPGRADE_STEPS[step][0], (Integer) UPGRADE_STEPS[step][1]));
            } else {
                firmware.add("version", firmware.get("availableVersion"));
                job.addProperty("status", "completed");
                job.add("state", jobState("Success", 100));
            }
            publish(account, "jobs." + job.get("id").getAsString(), job);
            if ("completed".equals(job.get("status").getAsString())) {
                return;
            }
        }
        jobRunner.schedule(() -> stepUpgrade(account, firmware, job, step + 1), JOB_STEP_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * The camera's Wi-Fi status as the camera reports it: without its capabilities and the
     * networks in range, which have routes of their own.
     */
    private static JsonElement wifiStatus(JsonObject wifi) {
        JsonObject out = wifi.deepCopy();
        out.remove("capabilities");
        out.remove("inRange");
        return out;
    }

    /**
     * A part of the camera's Wi-Fi; 404 for a camera without Wi-Fi.
     */
    private MockResponse wifiPart(Call c, java.util.function.Function<JsonObject, JsonElement> part) {
        JsonObject camera = find(c.account, "cameras", c.id(1));
        JsonObject wifi = camera == null ? null : camera.getAsJsonObject("wifi");
        return wifi == null ? error(404, 404) : json(200, part.apply(wifi));
    }

    /**
     * The networks in range, passwords left out; setupState 3 for a network the camera knows, else 1.
     */
    private static JsonElement scan(JsonObject wifi) {
        JsonArray out = new JsonArray();
        if (!wifi.has("enabled") || !wifi.get("enabled").getAsBoolean()) {
            return out;
        }
        for (JsonObject network : objects(wifi, "inRange")) {
            JsonObject seen = network.deepCopy();
            seen.remove("password");
            seen.addProperty("setupState", knownNetwork(wifi, network.get("networkId").getAsString()) != null ? 3 : 1);
            out.add(seen);
        }
        return out;
    }

    private static JsonObject knownNetwork(JsonObject wifi, String networkId) {
        for (JsonObject known : objects(wifi, "configuration")) {
            if (known.get("networkId").getAsString().equals(networkId)) {
                return known;
            }
        }
        return null;
    }

    private static JsonObject inRange(JsonObject wifi, String key, String value) {
        for (JsonObject network : objects(wifi, "inRange")) {
            if (network.get(key).getAsString().equals(value)) {
                return network;
            }
        }
        return null;
    }

    /**
     * A Wi-Fi change runs as a job: started now, completed JOB_STEP_MS later with the change made
     * (or its failure in the status details), each step sent over STOMP.
     */
    private MockResponse wifiJob(Call c, String action, String networkId) {
        JsonObject camera = find(c.account, "cameras", c.id(1));
        if (camera == null || camera.getAsJsonObject("wifi") == null) {
            return error(404, 404);
        }
        JsonObject wifi = camera.getAsJsonObject("wifi");
        Map<String, String> form = c.form();
        JsonObject params = new JsonObject();
        if ("enable".equals(action)) {
            params.addProperty("enabled", Boolean.parseBoolean(form.get("enabled")));
        } else {
            JsonObject network = networkId != null ? inRange(wifi, "networkId", networkId) : inRange(wifi, "ssid", form.get("ssid"));
            if (network == null) {
                return error(404, 404);
            }
            params.add("networkId", network.get("networkId"));
            params.add("ssid", network.get("ssid"));
        }
        JsonObject job = new JsonObject();
        job.addProperty("id", "job-" + nextJobId++);
        job.addProperty("cameraId", c.id(1));
        job.addProperty("type", "wifi");
        job.addProperty("status", "started");
        job.add("scheduledAt", JsonNull.INSTANCE);
        job.addProperty("startedAt", System.currentTimeMillis());
        job.addProperty("action", action);
        job.add("params", params);
        job.add("statusDetails", JsonNull.INSTANCE);
        c.account.getAsJsonArray("jobs").add(job);
        publish(c.account, "jobs", job);
        JsonObject account = c.account;
        String password = form.get("password");
        jobRunner.schedule(() -> completeWifiJob(account, wifi, job, password), JOB_STEP_MS, TimeUnit.MILLISECONDS);
        return json(200, job.deepCopy());
    }

    private void completeWifiJob(JsonObject account, JsonObject wifi, JsonObject job, String password) {
        synchronized (this) {
            JsonObject params = job.getAsJsonObject("params");
            JsonObject details = new JsonObject();
            details.addProperty("success", true);
            String action = job.get("action").getAsString();
            if ("enable".equals(action)) {
                boolean enabled = params.get("enabled").getAsBoolean();
                wifi.addProperty("enabled", enabled);
                wifi.addProperty("state", !enabled ? "Disabled" : wifi.get("ssid").isJsonNull() ? "Disconnected" : "Connected");
            } else {
                JsonObject network = inRange(wifi, "networkId", params.get("networkId").getAsString());
                if ("credentials".equals(action) && !network.get("password").getAsString().equals(password)) {
                    details.addProperty("success", false);
                    details.addProperty("code", "input.error");
                    details.addProperty("message", "Wrong password for " + network.get("ssid").getAsString());
                } else {
                    if (knownNetwork(wifi, network.get("networkId").getAsString()) == null) {
                        JsonObject known = new JsonObject();
                        known.add("networkId", network.get("networkId"));
                        known.add("ssid", network.get("ssid"));
                        known.add("secured", network.get("secured"));
                        wifi.getAsJsonArray("configuration").add(known);
                    }
                    for (String key : new String[]{"networkId", "ssid", "secured", "signalStrength"}) {
                        wifi.add(key, network.get(key));
                    }
                    wifi.addProperty("state", "Connected");
                }
            }
            job.addProperty("status", "completed");
            job.add("statusDetails", details);
            publish(account, "jobs." + job.get("id").getAsString(), job);
        }
    }

    /**
     * Forgets a known network; the camera keeps at least one (409 with a message otherwise).
     */
    private MockResponse forgetNetwork(Call c) {
        JsonObject camera = find(c.account, "cameras", c.id(1));
        JsonObject wifi = camera == null ? null : camera.getAsJsonObject("wifi");
        JsonObject known = wifi == null ? null : knownNetwork(wifi, c.match.group(2));
        if (known == null) {
            return error(404, 404);
        }
        if (wifi.getAsJsonArray("configuration").size() == 1) {
            JsonObject body = new JsonObject();
            body.addProperty("error_code", 409);
            body.addProperty("message", "The camera's last known network can't be forgotten");
            return json(409, body);
        }
        wifi.getAsJsonArray("configuration").remove(known);
        if (known.get("networkId").equals(wifi.get("networkId"))) {
            for (String key : new String[]{"networkId", "ssid", "secured", "signalStrength"}) {
                wifi.add(key, JsonNull.INSTANCE);
            }
            wifi.addProperty("state", "Disconnected");
        }
        return new MockResponse().setResponseCode(204);
    }

    private static JsonObject jobState(String status, int progress) {
        JsonObject state = new JsonObject();
        state.addProperty("status", status);
        state.addProperty("progress", progress);
        return state;
    }

    private static JsonObject firmwareOf(JsonObject account, long cameraId) {
        for (JsonObject firmware : objects(account, "firmware")) {
            if (firmware.get("cameraId").getAsLong() == cameraId && find(account, "cameras", cameraId) != null) {
                return firmware;
            }
        }
        return null;
    }

    private String firmwareStatus(JsonObject account, JsonObject firmware) {
        for (JsonObject job : jobsOf(account, firmware.get("cameraId").getAsLong(), null)) {
            if ("firmware".equals(job.get("type").getAsString()) && "started".equals(job.get("status").getAsString())) {
                return "upgrading";
            }
        }
        return firmware.get("version").equals(firmware.get("availableVersion")) ? "up-to-date" : "update-available";
    }

    private JsonObject firmwareJson(JsonObject account, JsonObject firmware) {
        JsonObject out = firmware.deepCopy();
        out.addProperty("status", firmwareStatus(account, firmware));
        return out;
    }

    private static List<JsonObject> jobsOf(JsonObject account, long cameraId, String jobId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject job : objects(account, "jobs")) {
            if (job.get("cameraId").getAsLong() == cameraId && (jobId == null || jobId.equals(job.get("id").getAsString()))) {
                out.add(job.deepCopy());
            }
        }
        return out;
    }

    private void publish(JsonObject account, String topic, JsonElement body) {
        String destination = EXCHANGE + account.get("id").getAsLong() + "." + topic;
        for (StompSession session : stompSessions) {
            session.send(account, destination, gson.toJson(body));
        }
    }

    private static String frame(String command, Map<String, String> headers, String body) {
        StringBuilder out = new StringBuilder(command).append('\n');
        // Header values go out unescaped, unlike STOMP 1.2, which escapes colon, backslash,
        // carriage return and newline in frames other than CONNECT and CONNECTED.
        headers.forEach((key, value) -> out.append(key).append(':').append(value).append('\n'));
        return out.append('\n').append(body).append('\0').toString();
    }

    /**
     * One STOMP connection: CONNECT with the account's access token (Authorization header), then
     * SUBSCRIBE/UNSUBSCRIBE to the account's destinations by id.
     */
    private final class StompSession extends WebSocketListener {

        private final Map<String, String> subscriptions = new HashMap<>();
        private WebSocket socket;
        private JsonObject account;
        private long nextMessageId = 1;

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (CloudServer.this) {
                // Only LF line ends are split on, though STOMP 1.2 also allows CRLF; with CRLF no
                // blank line is found, so the whole frame is read as headers, each value keeping a
                // trailing carriage return.
                int headerEnd = text.indexOf("\n\n");
                String[] lines = text.substring(0, headerEnd < 0 ? text.length() : headerEnd).split("\n");
                Map<String, String> headers = new HashMap<>();
                for (int i = 1; i < lines.length; i++) {
                    int colon = lines[i].indexOf(':');
                    if (colon > 0) {
                        // Values are taken as sent, without the backslash unescaping that STOMP
                        // 1.2 applies to frames other than CONNECT and CONNECTED.
                        headers.putIfAbsent(lines[i].substring(0, colon), lines[i].substring(colon + 1));
                    }
                }
                switch (lines[0].trim()) {
                    case "CONNECT":
                        String header = String.valueOf(headers.get("Authorization"));
                        Session session = header.startsWith("Bearer ") ? byAccess.get(header.substring(7).trim()) : null;
                        if (session == null || account(session.accountId()) == null) {
                            webSocket.send(frame("ERROR", Map.of("message", "unauthorized"), ""));
                            webSocket.close(1000, "unauthorized");
                            return;
                        }
                        socket = webSocket;
                        account = account(session.accountId());
                        stompSessions.add(this);
                        // Version 1.2 is named whatever accept-version the client sent, where a
                        // STOMP server picks the highest version both sides support or answers
                        // with ERROR.
                        webSocket.send(frame("CONNECTED", Map.of("version", "1.2", "heart-beat", "0,0"), ""));
                        break;
                    case "SUBSCRIBE":
                        String destination = String.valueOf(headers.get("destination"));
                        if (account != null && destination.startsWith(EXCHANGE + account.get("id").getAsLong() + ".")) {
                            subscriptions.put(headers.get("id"), destination);
                        } else {
                            // The connection stays open after this ERROR and the session keeps its
                            // other subscriptions, unlike STOMP 1.2, where a server closes the
                            // connection right after sending any ERROR frame.
                            webSocket.send(frame("ERROR", Map.of("message", "forbidden"), ""));
                        }
                        break;
                    case "UNSUBSCRIBE":
                        subscriptions.remove(headers.get("id"));
                        break;
                    // A receipt header is ignored here, on DISCONNECT as on every frame, whereas a
                    // STOMP 1.2 server answers it with a RECEIPT frame; a client waiting for that
                    // receipt sees the socket close instead.
                    case "DISCONNECT":
                        stompSessions.remove(this);
                        webSocket.close(1000, null);
                        break;
                    // SEND, ACK, NACK, BEGIN, COMMIT and ABORT land here and are dropped, as is a
                    // STOMP frame, which STOMP 1.2 servers accept in place of CONNECT; SEND bodies
                    // never reach subscribers as they would through a STOMP broker, and every
                    // subscription behaves as ack auto whatever its ack header says.
                    default:
                        break;
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            onFailure(webSocket, null, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            synchronized (CloudServer.this) {
                stompSessions.remove(this);
            }
        }

        void send(JsonObject target, String destination, String body) {
            if (account == null || account.get("id").getAsLong() != target.get("id").getAsLong()) {
                return;
            }
            subscriptions.forEach((id, subscribed) -> {
                if (subscribed.equals(destination)) {
                    socket.send(frame("MESSAGE", Map.of("subscription", id, "destination", destination,
                            "message-id", String.valueOf(nextMessageId++), "content-type", "application/json"), body));
                }
            });
        }
    }

    private MockResponse events(Call c) {
        Set<Long> cameraIds = new HashSet<>();
        for (String id : c.url.queryParameterValues("cameraIds")) {
            cameraIds.add(Long.parseLong(id));
        }
        Long since = c.query("since") == null ? null : parseDate(c.query("since"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : objects(c.account, "events")) {
            if ((cameraIds.isEmpty() || cameraIds.contains(event.get("cameraId").getAsLong()))
                    && (since == null || event.get("timestamp").getAsLong() > since)) {
                found.add(event);
            }
        }
        found.sort(NEWEST_FIRST);
        if (c.query("before") != null) {
            JsonObject before = find(c.account, "events", Long.parseLong(c.query("before")));
            if (before == null) {
                return error(404, 404);
            }
            found.removeIf(event -> NEWEST_FIRST.compare(event, before) <= 0);
        }
        int limit = c.query("limit") == null ? 0 : Integer.parseInt(c.query("limit"));
        if (limit <= 0) {
            limit = Integer.MAX_VALUE;
        }
        JsonArray page = new JsonArray();
        for (int i = 0; i < Math.min(limit, found.size()); i++) {
            page.add(eventJson(found.get(i)));
        }
        MockResponse response = json(200, page);
        if (found.size() > limit) {
            HttpUrl next = c.url.newBuilder()
                    .removeAllQueryParameters("before")
                    .addQueryParameter("before", found.get(limit - 1).get("id").getAsString())
                    .build();
            response.addHeader("Link", "<" + next + ">; rel=\"next\"");
        }
        return response;
    }

    /**
     * A deleted event stays listed, flagged deleted, as the seed keeps such events.
     */
    private MockResponse deleteEvent(Call c) {
        JsonObject event = find(c.account, "events", c.id(1));
        if (event == null) {
            return error(404, 404);
        }
        event.addProperty("deleted", true);
        return new MockResponse().setResponseCode(204);
    }

    private MockResponse deleteCameraEvents(Call c) {
        long cameraId = Long.parseLong(String.valueOf(c.query("cameraIds")));
        if (find(c.account, "cameras", cameraId) == null) {
            return error(404, 404);
        }
        for (JsonObject event : objects(c.account, "events")) {
            if (event.get("cameraId").getAsLong() == cameraId) {
                event.addProperty("deleted", true);
            }
        }
        return new MockResponse().setResponseCode(204);
    }

    private MockResponse recording(Call c) {
        for (JsonObject account : objects(state, "accounts")) {
            JsonObject event = find(account, "events", c.id(1));
            if (event != null && event.has("hasRecording") && event.get("hasRecording").getAsBoolean()) {
                byte[] clip = new byte[64 * 1024];
                for (int i = 0; i < clip.length; i++) {
                    clip[i] = (byte) (i * 31 + c.id(1));
                }
                MockResponse response = new MockResponse().setResponseCode(200).setHeader("Content-Type", "video/mp4");
                return chunkedRecordings ? response.setChunkedBody(new Buffer().write(clip), 8 * 1024)
                        : response.setBody(new Buffer().write(clip));
            }
        }
        return error(404, 404);
    }

    /**
     * A camera's recordings that start after "since", oldest first, at most "limit".
     */
    private MockResponse recordings(Call c) {
        if (find(c.account, "cameras", c.id(1)) == null) {
            return error(404, 404);
        }
        long since = c.query("since") == null ? 0 : Long.parseLong(c.query("since"));
        JsonArray page = new JsonArray();
        for (JsonObject recording : recordingsOf(c.account, c.id(1))) {
            if (recording.get("startTime").getAsLong() > since && page.size() < limit(c)) {
                page.add(pick(recording, new String[]{"id", "cameraId", "startTime", "endTime"}));
            }
        }
        return json(200, page);
    }

    /**
     * The camera's footage as files of CHUNK_MS each, from its recordings: those that end after
     * "from", oldest first, at most "limit".
     */
    private MockResponse chunks(Call c) {
        if (find(c.account, "cameras", c.id(1)) == null) {
            return error(404, 404);
        }
        long from = Long.parseLong(c.query("from"));
        JsonArray page = new JsonArray();
        for (JsonObject recording : recordingsOf(c.account, c.id(1))) {
            long end = recording.get("endTime").getAsLong();
            for (int index = 0; recording.get("startTime").getAsLong() + index * CHUNK_MS < end; index++) {
                long start = recording.get("startTime").getAsLong() + index * CHUNK_MS;
                if (Math.min(start + CHUNK_MS, end) > from && page.size() < limit(c)) {
                    JsonObject chunk = new JsonObject();
                    chunk.addProperty("startTime", start);
                    chunk.addProperty("endTime", Math.min(start + CHUNK_MS, end));
                    chunk.addProperty("url", baseUrl + API + "recordings/" + recording.get("id").getAsLong()
                            + "/chunks/" + index + ".mp4");
                    page.add(chunk);
                }
            }
        }
        return json(200, page);
    }

    private MockResponse chunk(Call c) {
        for (JsonObject account : objects(state, "accounts")) {
            JsonObject recording = find(account, "recordings", c.id(1));
            if (recording != null) {
                long start = recording.get("startTime").getAsLong() + c.id(2) * CHUNK_MS;
                long length = Math.min(CHUNK_MS, recording.get("endTime").getAsLong() - start);
                return length <= 0 ? error(404, 404) : video(length);
            }
        }
        return error(404, 404);
    }

    /**
     * A summary of the camera's smart detection events in the 24 hours up to "timestamp".
     */
    private MockResponse createSummary(Call c) {
        if (find(c.account, "cameras", c.id(1)) == null) {
            return error(404, 404);
        }
        long timestamp = Long.parseLong(c.form().get("timestamp"));
        int smartEvents = 0;
        for (JsonObject event : objects(c.account, "events")) {
            long time = event.get("timestamp").getAsLong();
            if (event.get("cameraId").getAsLong() == c.id(1) && SMART_EVENTS.contains(event.get("name").getAsString())
                    && !event.get("deleted").getAsBoolean() && time > timestamp - DAY_MS && time <= timestamp) {
                smartEvents++;
            }
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("id", nextSummaryId++);
        summary.addProperty("cameraId", c.id(1));
        summary.addProperty("smartEvents", smartEvents);
        summary.addProperty("created", System.currentTimeMillis());
        c.account.getAsJsonArray("summaries").add(summary);
        return json(200, summaryJson(summary));
    }

    private MockResponse summaryVideo(Call c) {
        JsonObject summary = find(c.account, "summaries", c.id(1));
        if (summary == null || !"Success".equals(summaryJson(summary).get("status").getAsString())) {
            return error(404, 404);
        }
        return video(summary.get("smartEvents").getAsLong() * SUMMARY_MS_PER_EVENT);
    }

    /**
     * The summary moves on one status every SUMMARY_STEP_MS after it was asked for; without a
     * smart detection event it ends in Error.
     */
    private JsonObject summaryJson(JsonObject summary) {
        String[] steps = summary.get("smartEvents").getAsInt() > 0
                ? new String[]{"Initializing", "Retrieving", "Generating", "Success"}
                : new String[]{"Initializing", "Retrieving", "Error"};
        long step = (System.currentTimeMillis() - summary.get("created").getAsLong()) / SUMMARY_STEP_MS;
        String status = steps[(int) Math.min(step, steps.length - 1)];
        JsonObject out = pick(summary, new String[]{"id", "cameraId"});
        out.addProperty("status", status);
        out.add("url", status.equals("Success")
                ? new JsonPrimitive(baseUrl + API + "summaries/" + summary.get("id").getAsLong() + ".mp4") : JsonNull.INSTANCE);
        return out;
    }

    private List<JsonObject> recordingsOf(JsonObject account, long cameraId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject recording : objects(account, "recordings")) {
            if (recording.get("cameraId").getAsLong() == cameraId) {
                out.add(recording);
            }
        }
        out.sort(Comparator.comparingLong(r -> r.get("startTime").getAsLong()));
        return out;
    }

    private static int limit(Call c) {
        int limit = c.query("limit") == null ? 0 : Integer.parseInt(c.query("limit"));
        return limit <= 0 ? Integer.MAX_VALUE : limit;
    }

    /**
     * A playable MP4 file of the given length: one H.264 track (320x240, one frame a second)
     * whose frames carry no picture, since nothing here decodes them.
     */
    private static MockResponse video(long lengthMs) {
        int frames = (int) Math.max(1, lengthMs / 1000);
        int duration = frames * 1000;
        byte[] frame = {0, 0, 0, 4, 0x65, (byte) 0x88, (byte) 0x84, 0};
        byte[] sps = {0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x0A, 0x0F, (byte) 0xC8};
        byte[] pps = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] avcC = box("avcC", new byte[]{1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1, 0, (byte) sps.length},
                sps, new byte[]{1, 0, (byte) pps.length}, pps);
        byte[] avc1 = box("avc1", new byte[6], shorts(1, 0, 0), new byte[12], shorts(320, 240),
                ints(0x480000, 0x480000, 0), shorts(1), new byte[32], shorts(0x18, 0xFFFF), avcC);
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0x200),
                "isomiso2avc1mp41".getBytes(StandardCharsets.US_ASCII));
        byte[][] moov = new byte[1][];
        for (int offset : new int[]{0, 1}) {
            int chunkOffset = offset == 0 ? 0 : ftyp.length + moov[0].length + 8;
            byte[] stbl = box("stbl", box("stsd", ints(0, 1), avc1), box("stts", ints(0, 1, frames, 1000)),
                    box("stsc", ints(0, 1, 1, frames, 1)), box("stsz", ints(0, frame.length, frames)),
                    box("stco", ints(0, 1, chunkOffset)));
            byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)),
                    box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
            byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, duration), shorts(0x55C4, 0)),
                    box("hdlr", ints(0, 0), "vide".getBytes(StandardCharsets.US_ASCII), new byte[13]), minf);
            byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, duration, 0, 0), shorts(0, 0, 0, 0), matrix,
                    ints(320 << 16, 240 << 16));
            byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, duration, 0x10000), shorts(0x100, 0), new byte[8], matrix,
                    new byte[24], ints(2));
            moov[0] = box("moov", mvhd, box("trak", tkhd, mdia));
        }
        byte[] samples = new byte[frame.length * frames];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(frame, 0, samples, i * frame.length, frame.length);
        }
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "video/mp4")
                .setBody(new Buffer().write(ftyp).write(moov[0]).write(box("mdat", samples)));
    }

    private static byte[] box(String type, byte[]... parts) {
        Buffer out = new Buffer();
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        out.writeInt(size).writeUtf8(type);
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.readByteArray();
    }

    private static byte[] ints(int... values) {
        Buffer out = new Buffer();
        for (int value : values) {
            out.writeInt(value);
        }
        return out.readByteArray();
    }

    private static byte[] shorts(int... values) {
        Buffer out = new Buffer();
        for (int value : values) {
            out.writeShort(value);
        }
        return out.readByteArray();
    }

    private JsonObject eventJson(JsonObject event) {
        JsonObject out = pick(event, new String[]{"id", "cameraId", "name", "timestamp", "deleted"});
        if (out.get("deleted").isJsonNull()) {
            out.addProperty("deleted", false);
        }
        JsonObject recording = null;
        if (event.has("hasRecording") && event.get("hasRecording").getAsBoolean()) {
            recording = new JsonObject();
            recording.addProperty("url", baseUrl + API + "recordings/" + event.get("id").getAsLong() + ".mp4");
        }
        out.add("recording", recording == null ? JsonNull.INSTANCE : recording);
        return out;
    }

    private JsonArray zonesOf(JsonObject account) {
        JsonArray out = new JsonArray();
        for (JsonObject zone : objects(account, "zones")) {
            out.add(zoneJson(account, zone));
        }
        return out;
    }

    private JsonObject zoneJson(JsonObject account, JsonObject zone) {
        JsonObject out = pick(zone, new String[]{"id", "name"});
        JsonArray cameraIds = new JsonArray();
        for (JsonObject camera : objects(account, "cameras")) {
            if (camera.get("zoneId").getAsLong() == zone.get("id").getAsLong()) {
                cameraIds.add(camera.get("id"));
            }
        }
        out.add("cameraIds", cameraIds);
        return out;
    }

    private JsonArray cameras(JsonObject account, String[] fields) {
        JsonArray out = new JsonArray();
        for (JsonObject camera : objects(account, "cameras")) {
            out.add(pick(camera, fields));
        }
        return out;
    }

    private JsonObject account(long id) {
        return find(state, "accounts", id);
    }

    private JsonObject accountByEmail(String email) {
        for (JsonObject account : objects(state, "accounts")) {
            if (email != null && account.get("email").getAsString().equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    private static List<JsonObject> objects(JsonObject parent, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : parent.getAsJsonArray(key)) {
            out.add(element.getAsJsonObject());
        }
        return out;
    }

    private static JsonObject find(JsonObject parent, String key, long id) {
        for (JsonObject item : objects(parent, key)) {
            if (item.get("id").getAsLong() == id) {
                return item;
            }
        }
        return null;
    }

    private static JsonObject pick(JsonObject source, String[] fields) {
        JsonObject out = new JsonObject();
        for (String field : fields) {
            out.add(field, source.has(field) ? source.get(field).deepCopy() : JsonNull.INSTANCE);
        }
        return out;
    }

    private static long parseDate(String value) {
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(value).getTime();
        } catch (ParseException e) {
            return Long.parseLong(value);
        }
    }

    private MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(gson.toJson(body == null ? JsonNull.INSTANCE : body));
    }

    private MockResponse error(int status, int errorCode) {
        JsonObject body = new JsonObject();
        body.addProperty("error_code", errorCode);
        return json(status, body);
    }

    private void route(String method, String pattern, boolean user, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pattern), user, handler));
    }

    private interface Handler {
        MockResponse handle(Call c);
    }

    private record Route(String method, Pattern pattern, boolean user, Handler handler) {
    }

    private record Session(long accountId, String access, String refresh) {
    }

    private static final class Call {
        final RecordedRequest request;
        final HttpUrl url;
        final String body;
        Matcher match;
        JsonObject account;

        Call(RecordedRequest request, HttpUrl url) {
            this.request = request;
            this.url = url;
            this.body = request.getBody().readUtf8();
        }

        JsonObject json() {
            return new Gson().fromJson(body, JsonObject.class);
        }

        long id(int group) {
            return Long.parseLong(match.group(group));
        }

        String query(String name) {
            return url.queryParameter(name);
        }

        Map<String, String> form() {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return form;
        }
    }

    /**
     * Changes one of a camera's video settings as the device itself would.
     */
    public synchronized void updateCameraVideo(long id, String field, String value) {
        for (JsonObject account : objects(state, "accounts")) {
            JsonObject camera = find(account, "cameras", id);
            if (camera != null) {
                camera.getAsJsonObject("video").addProperty(field, value);
            }
        }
    }

    /**
     * Event clips are sent in chunks, with no content length, as a server streaming them does.
     */
    public volatile boolean chunkedRecordings;
}
