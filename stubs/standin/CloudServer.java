// Stand-in for the cloud service (REST) that the app talks to; not the real service.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class CloudServer {

    private static final String API = "/rest/v2.2/";
    private static final String ID = "(\\d{1,18})";
    private static final long GUEST = -1;
    private static final int UNAUTHORIZED = 3;
    private static final int INVALID_NAME = 10;
    private static final int ZONE_NOT_EMPTY = 11;
    private static final String[] CAMERA = {"id", "name", "zoneId", "armMode", "previousArmMode", "armModeSettings",
            "connectionStatus", "recordingStatus", "subStatus", "deviceState", "location", "locationName", "timezone",
            "type", "networkType", "ledOn", "micEnabled"};
    private static final String[] STATUS = {"id", "connectionStatus", "recordingStatus", "subStatus", "deviceState",
            "networkType", "ledOn"};
    private static final Set<String> PTZ_COMMANDS = Set.of("Left", "Right", "Up", "Down", "In", "Out");
    private static final String[] MODE = {"id", "armMode", "previousArmMode", "armModeSettings"};
    private static final String[] LOCATION = {"id", "location", "locationName", "timezone"};
    private static final Set<String> ARM_MODES = Set.of("Armed", "Disarmed", "Silent", "Custom", "Private");
    private static final Comparator<JsonObject> NEWEST_FIRST = Comparator
            .comparingLong((JsonObject e) -> e.get("timestamp").getAsLong())
            .thenComparingLong(e -> e.get("id").getAsLong())
            .reversed();

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final MockWebServer server = new MockWebServer();
    private JsonObject state;
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    private final Map<String, JsonObject> streams = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private long nextZoneId;
    private boolean available = true;
    private String baseUrl = "http://127.0.0.1";

    public CloudServer() {
        reset();
        addRoutes();
        server.setDispatcher(new Dispatcher() {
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
            for (String key : new String[]{"zones", "cameras", "events", "firmware"}) {
                if (!account.has(key)) {
                    account.add(key, new JsonArray());
                }
            }
            for (JsonObject zone : objects(account, "zones")) {
                nextZoneId = Math.max(nextZoneId, zone.get("id").getAsLong());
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
            server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (this) {
            baseUrl = "http://127.0.0.1:" + server.getPort();
            return baseUrl;
        }
    }

    public void shutdown() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void setAvailable(boolean available) {
        this.available = available;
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

    private void addRoutes() {
        route("POST", "oauth/token", false, this::token);
        route("DELETE", "devices/current", false, c -> new MockResponse().setResponseCode(204));
        route("GET", "ping", false, c -> json(200, new JsonPrimitive("pong")));
        route("POST", "users/password/reset", false, c -> accountByEmail(c.form().get("email")) == null
                ? error(404, 0) : new MockResponse().setResponseCode(204));
        route("GET", "recordings/" + ID + "\\.mp4", false, this::recording);
        route("GET", "users/me", true, c -> {
            JsonObject me = new JsonObject();
            me.addProperty("id", c.account.get("id").getAsInt());
            me.add("name", c.account.get("name"));
            me.add("email", c.account.get("email"));
            return json(200, me);
        });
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
        route("GET", "cameras/" + ID + "/wifi", true, c -> cameraPart(c, "wifi", null));
        route("GET", "cameras/" + ID + "/mobile", true, c -> cameraPart(c, "mobile", "{\"state\": \"Unsupported\"}"));
        route("GET", "cameras/" + ID + "/sim", true, c -> cameraPart(c, "sim", null));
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
        route("GET", "firmware", true, this::firmware);
        route("GET", "events", true, this::events);
        route("GET", "events/" + ID, true, c -> {
            JsonObject event = find(c.account, "events", c.id(1));
            return event == null ? error(404, 404) : json(200, eventJson(event));
        });
    }

    private MockResponse handle(RecordedRequest request) {
        requests.add(request.getMethod() + " " + request.getPath());
        if (!available) {
            return error(503, 503);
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

    private MockResponse recording(Call c) {
        for (JsonObject account : objects(state, "accounts")) {
            JsonObject event = find(account, "events", c.id(1));
            if (event != null && event.has("hasRecording") && event.get("hasRecording").getAsBoolean()) {
                byte[] clip = new byte[64 * 1024];
                for (int i = 0; i < clip.length; i++) {
                    clip[i] = (byte) (i * 31 + c.id(1));
                }
                return new MockResponse().setResponseCode(200).setHeader("Content-Type", "video/mp4")
                        .setBody(new Buffer().write(clip));
            }
        }
        return error(404, 404);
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
}
