/*
 * On-demand server replacement: a small working stand-in for the hotel site server that the app
 * talks to over HTTP (the real server is not part of this project). It serves only the endpoints
 * that the project's Retrofit interfaces call (OnDemandRestService, PurchaseRestService,
 * MessagingRestService, TuningRestService, both IPTVChannelRestService copies and LocalApi), with
 * the shapes of the project's data types, and answers SNTP on UDP 123 (SntpResponder below). As the
 * site's streamer it also serves the radio channels' play lists (GET /radio/{name}, which
 * PlaylistController reads).
 *
 * Every answer is computed from one JSON data file (site.json beside this file) and the request;
 * purchases, transactions, viewings, messages, activations and tuning data are kept in memory.
 * Tests start it in-process with OdServer.start(port) and read the recorded state back. Alone, from
 * the project directory (arguments: port, default 80, and data file, default stubs/odserver/site.json):
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar stubs/odserver/OdServer.java 80
 */
package odserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OdServer {

    /** The data file used when none is given (relative to the project directory). */
    public static final String DEFAULT_DATA = "stubs/odserver/site.json";
    public static final int SNTP_PORT = 123;

    /** Keys of the data file that are the server's own and never sent. */
    private static final Set<String> SERVER_KEYS = Set.of("assets", "views", "added", "year");

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final int siteId;
    private HttpServer http;
    private ExecutorService executor;
    private SntpResponder sntp;

    // state kept in memory
    private final List<Map<String, String>> registrations = new ArrayList<>();
    private final List<Map<String, String>> viewings = new ArrayList<>();
    private final List<Map<String, String>> tvViewings = new ArrayList<>();
    private final List<Map<String, String>> compendiumViewings = new ArrayList<>();
    private final Map<String, String> versions = new HashMap<>();
    private final Map<String, String> messagingTokens = new HashMap<>();
    private final Map<String, Set<Integer>> dismissed = new HashMap<>();
    private final Map<String, String> activations = new HashMap<>();
    private final Map<String, List<JsonObject>> purchases = new HashMap<>();
    private final Map<Integer, Transaction> transactions = new LinkedHashMap<>();
    private final Set<String> stoppedViewings = new HashSet<>();
    private final Map<Integer, Integer> plays = new HashMap<>();
    private int nextTransactionId = 1001;
    private final Random random = new Random();

    private static final class Transaction {
        int id;
        String type;
        int itemId;
        String deviceId;
        String duration;
        String status = "pending";
        String gatewayTransactionId;
    }

    private static final class Reply {
        final int code;
        final String body;
        String etag;
        String type = "application/json; charset=utf-8";

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private OdServer(JsonObject data) {
        this.data = data;
        this.siteId = data.get("site").getAsInt();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (JsonElement room : data.getAsJsonArray("rooms")) {
            JsonElement stay = room.getAsJsonObject().get("stay");
            if (stay != null && stay.isJsonObject()) {
                JsonObject s = stay.getAsJsonObject();
                int nights = s.has("nights") ? s.get("nights").getAsInt() : 1;
                s.addProperty("end", today.plusDays(nights).atTime(10, 0).toInstant(ZoneOffset.UTC).toString());
            }
        }
    }

    /** Loads the default data file and listens on the given port of this machine. */
    public static OdServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("odserver.data", DEFAULT_DATA)));
    }

    public static OdServer start(int port, Path dataFile) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        OdServer server = new OdServer(data);
        server.listen(port);
        return server;
    }

    private void listen(int port) throws IOException {
        InetAddress host = InetAddress.getByName("localhost");
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "odserver-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        try {
            sntp = new SntpResponder(new InetSocketAddress(host, SNTP_PORT));
        } catch (SocketException e) {
            // Port 123 is taken (another responder answers) or not allowed: HTTP still works.
            System.err.println("odserver: no SNTP responder on UDP " + SNTP_PORT + ": " + e.getMessage());
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public boolean answersSntp() {
        return sntp != null;
    }

    public void stop() {
        if (sntp != null) {
            sntp.stop();
        }
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path file = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        OdServer server = start(port, file);
        System.out.println("odserver: site " + server.siteId + " from " + file + " on http://localhost:" + server.port()
                + "/" + (server.answersSntp() ? ", SNTP on UDP " + SNTP_PORT : ""));
    }

    // ---------------------------------------------------------------- test-side calls and state

    /** Switches the site's mobile-devices mode (open, pms or activate); the config ETag changes. */
    public synchronized void setMobileDevicesMode(String mode) {
        config().getAsJsonObject("mobileDevices").addProperty("mode", mode);
    }

    /** Turns one of the site's features (config "features") on or off; the config ETag changes. */
    public synchronized void setFeature(String name, boolean on) {
        config().getAsJsonObject("features").addProperty(name, on);
    }

    /** Switches the site's billing model charge mode ("pms" or "in-app"), as updated now; the config ETag changes. */
    public synchronized void setChargeMode(String mode) {
        config().getAsJsonObject("billingModel").addProperty("chargeMode", mode);
        config().getAsJsonObject("billingModel").addProperty("lastUpdated", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
    }

    /** Replaces the site's streamers ("host:port" each); devices read them when they register. */
    public synchronized void setStreamers(String... hostPorts) {
        JsonArray streamers = new JsonArray();
        for (String hostPort : hostPorts) {
            JsonObject s = new JsonObject();
            s.addProperty("host", hostPort.substring(0, hostPort.lastIndexOf(':')));
            s.addProperty("port", Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1)));
            streamers.add(s);
        }
        config().add("streamer", streamers);
    }

    /** The server ends a viewing on its own (e.g. one it heard nothing of for too long). */
    public synchronized void stopViewing(String viewingUuid) {
        stoppedViewings.add(viewingUuid);
    }

    /** The payment gateway approves a pending transaction: the device gets its purchase. */
    public synchronized boolean approveTransaction(int transactionId) {
        Transaction t = transactions.get(transactionId);
        if (t == null || !"pending".equals(t.status)) {
            return false;
        }
        t.status = "approved";
        Instant start = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        JsonObject p = new JsonObject();
        p.addProperty("id", t.itemId);
        p.addProperty("type", t.type);
        p.addProperty("start", start.toString());
        p.addProperty("end", plus(start, t.duration).toString());
        List<JsonObject> list = purchases.computeIfAbsent(t.deviceId, k -> new ArrayList<>());
        list.removeIf(o -> o.get("id").getAsInt() == t.itemId && o.get("type").getAsString().equals(t.type));
        list.add(p);
        return true;
    }

    public synchronized List<Integer> transactionIds() {
        return new ArrayList<>(transactions.keySet());
    }

    public synchronized String transactionStatus(int transactionId) {
        Transaction t = transactions.get(transactionId);
        return t == null ? null : t.status;
    }

    public synchronized String gatewayTransactionId(int transactionId) {
        Transaction t = transactions.get(transactionId);
        return t == null ? null : t.gatewayTransactionId;
    }

    public synchronized List<Map<String, String>> registrations() {
        return new ArrayList<>(registrations);
    }

    public synchronized List<Map<String, String>> viewings() {
        return new ArrayList<>(viewings);
    }

    public synchronized List<Map<String, String>> tvViewings() {
        return new ArrayList<>(tvViewings);
    }

    public synchronized List<Map<String, String>> compendiumViewings() {
        return new ArrayList<>(compendiumViewings);
    }

    public synchronized String messagingToken(String deviceId) {
        return messagingTokens.get(deviceId);
    }

    public synchronized Set<Integer> dismissedMessages(String deviceId) {
        return new HashSet<>(dismissed.getOrDefault(deviceId, Set.of()));
    }

    /** The room name a device was activated into, or null. */
    public synchronized String activation(String deviceId) {
        return activations.get(deviceId);
    }

    public synchronized String versions(String deviceId) {
        return versions.get(deviceId);
    }

    public synchronized String tuning(String type, String manufacturer) {
        JsonElement t = data.getAsJsonObject("tuning").get(type + "/" + manufacturer);
        return t == null ? null : gson.toJson(t);
    }

    /** Adds a message for a room; returns its id. */
    public synchronized int addMessage(int roomId, String title, String body) {
        int id = 1;
        for (JsonElement m : data.getAsJsonArray("messages")) {
            id = Math.max(id, m.getAsJsonObject().get("id").getAsInt() + 1);
        }
        JsonObject m = new JsonObject();
        m.addProperty("room", roomId);
        m.addProperty("id", id);
        m.addProperty("title", title);
        m.addProperty("body", body);
        data.getAsJsonArray("messages").add(m);
        return id;
    }

    /** The room's guest checks out: the stay ends and the phones activated into the room leave it. */
    public synchronized void endStay(int roomId) {
        for (JsonElement r : data.getAsJsonArray("rooms")) {
            JsonObject room = r.getAsJsonObject();
            if (room.get("id").getAsInt() == roomId) {
                room.add("stay", com.google.gson.JsonNull.INSTANCE);
                room.getAsJsonArray("devices").asList().removeIf(d -> data.getAsJsonArray("mobileDevices").contains(d));
            }
        }
    }

    /** Replaces (or adds, when absent) the compendium item with the same id; the ETag changes. */
    public synchronized void putCompendiumItem(JsonObject item) {
        JsonArray items = data.getAsJsonArray("compendium");
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getAsJsonObject().get("id").getAsInt() == item.get("id").getAsInt()) {
                items.set(i, item);
                return;
            }
        }
        items.add(item);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod();
            String rawPath = ex.getRequestURI().getRawPath();
            List<String> segs = new ArrayList<>();
            for (String s : rawPath.split("/")) {
                if (!s.isEmpty()) {
                    segs.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(body) : Map.of();
            synchronized (this) {
                reply = route(method, segs, query, form, body);
            }
        } catch (RuntimeException e) {
            reply = error(500, String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.etag != null) {
            ex.getResponseHeaders().set("ETag", reply.etag);
        }
        ex.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private Reply ok(Object body) {
        return new Reply(200, body instanceof String ? (String) body : gson.toJson(body));
    }

    private Reply withEtag(Reply r) {
        r.etag = "\"" + sha1(r.body).substring(0, 20) + "\"";
        return r;
    }

    private Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(code, gson.toJson(o));
    }

    private static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- routes

    private Reply route(String method, List<String> p, Map<String, String> q, Map<String, String> form, String body) {
        int n = p.size();
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        if (n == 2 && get && "radio".equals(p.get(0))) return playlist(p.get(1));
        if (n < 2 || !"api".equals(p.get(0))) {
            return error(404, "Not found");
        }
        String area = p.get(1);
        if ("site".equals(area) && n >= 4) {
            if (!String.valueOf(siteId).equals(p.get(2))) {
                return error(404, "Unknown site " + p.get(2));
            }
            return routeSite(method, p.subList(3, n), q, form, body);
        }
        if ("device".equals(area) && n >= 3) {
            String device = p.get(2);
            if (n == 3 && get) return registerDevice(device, q);
            if (n == 4 && post && "activate".equals(p.get(3))) return activate(device, q.get("pin"));
            if (n == 4 && get && "requestActivationCode".equals(p.get(3))) return issueCode(device);
            if (n == 4 && post && "versions".equals(p.get(3))) return recordVersions(device, body);
        }
        if ("od".equals(area) && n >= 3) {
            if (n == 4 && get && "asset".equals(p.get(2))) return asset(parseInt(p.get(3)));
            if (n == 3 && post && "viewing".equals(p.get(2))) return viewing(form);
            if (n == 5 && get && "device".equals(p.get(2)) && "provision".equals(p.get(4))) return issueCode(p.get(3));
            if (n >= 6 && "device".equals(p.get(2)) && "messaging".equals(p.get(4))) {
                String device = p.get(3);
                if (n == 6 && post && "register".equals(p.get(5))) return messagingRegister(device, form.get("token"));
                if (n == 6 && get && "fetch".equals(p.get(5))) return messagingFetch(device);
                if (n == 7 && post && "dismiss".equals(p.get(5))) return messagingDismiss(device, p.get(6));
            }
        }
        if (n == 3 && post && "channel".equals(area) && "viewing".equals(p.get(2))) return tvViewing(form);
        if (n == 3 && post && "compendiumItem".equals(area) && "viewing".equals(p.get(2))) return compendiumViewing(form);
        if (n == 4 && get && "tv".equals(area) && "logo".equals(p.get(2))) return logo(p.get(3));
        if (n == 3 && get && "local".equals(area) && "cache".equals(p.get(2))) return cache(q.get("stream"));
        return error(404, "Not found");
    }

    /** Paths below api/site/{id}/. */
    private Reply routeSite(String method, List<String> p, Map<String, String> q, Map<String, String> form, String body) {
        int n = p.size();
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        String first = p.get(0);
        if (n == 1 && get && "config".equals(first)) return withEtag(ok(siteConfig()));
        if (n == 1 && get && "channels".equals(first)) return ok(channels());
        if (n == 1 && get && "compendium".equals(first)) return withEtag(ok(compendium()));
        if (n == 2 && get && "applications".equals(first)) return applications(p.get(1));
        if (n == 2 && get && "iptv".equals(first) && "channels".equals(p.get(1))) return ok(iptvChannels());
        if (n == 3 && get && "od".equals(first) && "series".equals(p.get(1))) return series(parseInt(p.get(2)));
        if ("purchase".equals(first) && n == 3) {
            if (post && "start".equals(p.get(2))) return startTransaction(p.get(1), form);
            if (get && "purchases".equals(p.get(2))) return purchases(p.get(1));
            if (get && "status".equals(p.get(2))) return transactionStatus(parseInt(p.get(1)), q);
            if (post && "cancel".equals(p.get(2))) return cancelTransaction(parseInt(p.get(1)), form.get("deviceId"));
        }
        // category-group paths: {group}/...
        String group = first;
        if (get && n == 2) {
            switch (p.get(1)) {
                case "categories": return categories(group);
                case "newlyAdded": return highlighted(group, "newlyAdded", "added");
                case "newReleases": return highlighted(group, "newRelease", "year");
                case "popular": return popular(group);
                default: break;
            }
        }
        if (get && n == 3 && "categories".equals(p.get(1)) && "promoted".equals(p.get(2))) return promoted(group);
        if (get && n == 3 && "category".equals(p.get(1))) return categoryAssets(group, parseInt(p.get(2)));
        if (get && n == 4 && "search".equals(p.get(1)) && "assets".equals(p.get(2))) return searchAssets(group, p.get(3));
        if (get && n == 4 && "search".equals(p.get(1)) && "people".equals(p.get(2))) return searchPeople(group, p.get(3));
        if (get && n == 4 && "asset".equals(p.get(1)) && "popular".equals(p.get(3))) return popularForAsset(group, parseInt(p.get(2)));
        if (get && n == 6 && "categories".equals(p.get(1)) && "promoted".equals(p.get(2)) && "category".equals(p.get(4))) {
            return promotedAssets(group, parseInt(p.get(3)), parseInt(p.get(5)));
        }
        // tuning data: {type}/{manufacturer}
        if (n == 2 && get) return tuningGet(p.get(0), p.get(1));
        if (n == 2 && post) return tuningSet(p.get(0), p.get(1), body);
        return error(404, "Not found");
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- data lookups

    private JsonObject config() {
        return data.getAsJsonObject("config");
    }

    private JsonObject room(String deviceId) {
        for (JsonElement r : data.getAsJsonArray("rooms")) {
            for (JsonElement d : r.getAsJsonObject().getAsJsonArray("devices")) {
                if (d.getAsString().equals(deviceId)) {
                    return r.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private boolean knownDevice(String deviceId) {
        if (deviceId == null) {
            return false;
        }
        for (JsonElement d : data.getAsJsonArray("mobileDevices")) {
            if (d.getAsString().equals(deviceId)) {
                return true;
            }
        }
        return room(deviceId) != null;
    }

    private static JsonObject stay(JsonObject room) {
        JsonElement s = room == null ? null : room.get("stay");
        return s != null && s.isJsonObject() ? s.getAsJsonObject() : null;
    }

    private JsonObject assetById(int id) {
        for (JsonElement a : data.getAsJsonArray("assets")) {
            if (a.getAsJsonObject().get("id").getAsInt() == id) {
                return a.getAsJsonObject();
            }
        }
        return null;
    }

    /** The group's categories, or null when the site has no such group. */
    private JsonArray groupCategories(String group) {
        JsonElement g = data.getAsJsonObject("groups").get(group);
        return g == null ? null : g.getAsJsonArray();
    }

    /**
     * The assets of a category group in category order; "od" (the fixed group of the older
     * paths) and an empty group mean every asset. Null when the group is unknown.
     */
    private List<JsonObject> groupAssets(String group) {
        List<JsonObject> result = new ArrayList<>();
        if (group.isEmpty() || "od".equals(group)) {
            for (JsonElement a : data.getAsJsonArray("assets")) {
                result.add(a.getAsJsonObject());
            }
            return result;
        }
        JsonArray cats = groupCategories(group);
        if (cats == null) {
            return null;
        }
        Set<Integer> seen = new LinkedHashSet<>();
        for (JsonElement c : cats) {
            for (JsonElement id : c.getAsJsonObject().getAsJsonArray("assets")) {
                seen.add(id.getAsInt());
            }
        }
        for (int id : seen) {
            JsonObject a = assetById(id);
            if (a != null) {
                result.add(a);
            }
        }
        return result;
    }

    private List<JsonObject> assetsOf(JsonObject categoryOrPromoted) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement id : categoryOrPromoted.getAsJsonArray("assets")) {
            JsonObject a = assetById(id.getAsInt());
            if (a != null) {
                result.add(a);
            }
        }
        return result;
    }

    private static JsonObject findById(JsonArray array, int id) {
        if (array != null) {
            for (JsonElement e : array) {
                if (e.getAsJsonObject().get("id").getAsInt() == id) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** A copy without the server's own keys; a summary also leaves out the people. */
    private static JsonObject publicCopy(JsonObject o, boolean summary) {
        JsonObject copy = o.deepCopy();
        for (String k : SERVER_KEYS) {
            copy.remove(k);
        }
        if (summary) {
            copy.remove("people");
        }
        return copy;
    }

    private static JsonArray summaries(List<JsonObject> assets) {
        JsonArray array = new JsonArray();
        for (JsonObject a : assets) {
            array.add(publicCopy(a, true));
        }
        return array;
    }

    private static JsonObject categoryEntry(JsonObject c) {
        JsonObject o = publicCopy(c, false);
        o.addProperty("numAssets", c.getAsJsonArray("assets").size());
        return o;
    }

    private int views(JsonObject asset) {
        int id = asset.get("id").getAsInt();
        int base = asset.has("views") ? asset.get("views").getAsInt() : 0;
        return base + plays.getOrDefault(id, 0);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Instant plus(Instant start, String isoDuration) {
        String d = isoDuration == null || isoDuration.isEmpty() ? "P1D" : isoDuration;
        ZonedDateTime z = start.atZone(ZoneOffset.UTC);
        return (d.contains("T") ? z.plus(Duration.parse(d)) : z.plus(Period.parse(d))).toInstant();
    }

    // ---------------------------------------------------------------- site, device, activation

    private JsonObject siteConfig() {
        JsonObject c = config().deepCopy();
        JsonArray categories = new JsonArray();
        JsonArray cats = groupCategories(data.get("defaultGroup").getAsString());
        for (JsonElement e : cats) {
            categories.add(categoryEntry(e.getAsJsonObject()));
        }
        c.add("categories", categories);
        return c;
    }

    private Reply registerDevice(String device, Map<String, String> query) {
        Map<String, String> record = new LinkedHashMap<>(query);
        record.put("id", device);
        registrations.add(record);
        if (!knownDevice(device)) {
            return error(403, "Unknown device " + device);
        }
        JsonObject room = room(device);
        JsonObject stay = stay(room);
        JsonObject r = new JsonObject();
        r.addProperty("id", device);
        r.addProperty("site", siteId);
        if (room != null) {
            r.addProperty("location", room.get("name").getAsString());
            r.addProperty("locationId", room.get("id").getAsInt());
        }
        if (stay != null) {
            r.addProperty("guestName", string(stay, "guest"));
            r.addProperty("stayId", string(stay, "id"));
        }
        return ok(r);
    }

    private Reply applications(String device) {
        if (!knownDevice(device)) {
            return error(403, "Unknown device " + device);
        }
        JsonObject room = room(device);
        JsonObject r = new JsonObject();
        JsonElement apps = room == null ? null : room.get("applications");
        r.add("applications", apps == null ? new JsonArray() : apps.deepCopy());
        return ok(r);
    }

    private Reply recordVersions(String device, String body) {
        if (!knownDevice(device)) {
            return error(403, "Unknown device " + device);
        }
        try {
            JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(400, "Versions must be a JSON object");
        }
        versions.put(device, body);
        JsonObject r = new JsonObject();
        r.addProperty("status", "ok");
        return ok(r);
    }

    /** A short code for the device to show (provisioning / activation code request). */
    private Reply issueCode(String device) {
        if (!knownDevice(device)) {
            return error(403, "Unknown device " + device);
        }
        String alphabet = "ACDEFGHJKLMNPQRTUVWXY34679";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        JsonObject r = new JsonObject();
        r.addProperty("code", code.toString());
        r.addProperty("expiry", Instant.now().plus(15, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString());
        return ok(r);
    }

    private Reply activate(String device, String pin) {
        if (!knownDevice(device)) {
            return error(403, "Unknown device " + device);
        }
        JsonObject match = null;
        for (JsonElement r : data.getAsJsonArray("rooms")) {
            String code = string(r.getAsJsonObject(), "activationCode");
            if (pin != null && code != null && code.equalsIgnoreCase(pin.trim())) {
                match = r.getAsJsonObject();
            }
        }
        JsonObject stay = stay(match);
        if (match == null || stay == null) {
            return error(404, "Activation code unrecognised");
        }
        if (room(device) != match) {
            match.getAsJsonArray("devices").add(device);
        }
        activations.put(device, match.get("name").getAsString());
        JsonObject r = new JsonObject();
        r.addProperty("activeDuration", string(config().getAsJsonObject("mobileDevices"), "activeDuration"));
        r.addProperty("activeUntil", string(stay, "end"));
        return ok(r);
    }

    // ---------------------------------------------------------------- categories and assets

    private Reply categories(String group) {
        JsonArray cats = groupCategories(group);
        if (cats == null) {
            return error(404, "Unknown category group " + group);
        }
        JsonArray r = new JsonArray();
        for (JsonElement c : cats) {
            r.add(categoryEntry(c.getAsJsonObject()));
        }
        return ok(r);
    }

    private Reply categoryAssets(String group, int categoryId) {
        JsonObject c = findById(groupCategories(group), categoryId);
        if (c == null) {
            return error(404, "No category " + categoryId + " in group " + group);
        }
        return ok(summaries(assetsOf(c)));
    }

    private Reply promoted(String group) {
        if (groupCategories(group) == null) {
            return error(404, "Unknown category group " + group);
        }
        JsonArray r = new JsonArray();
        JsonElement list = data.getAsJsonObject("promoted").get(group);
        if (list != null) {
            for (JsonElement c : list.getAsJsonArray()) {
                r.add(categoryEntry(c.getAsJsonObject()));
            }
        }
        return ok(r);
    }

    /** The promoted category's assets that also belong to the given (promoted or plain) category. */
    private Reply promotedAssets(String group, int promotedId, int categoryId) {
        JsonElement list = data.getAsJsonObject("promoted").get(group);
        JsonArray promotedList = list == null ? null : list.getAsJsonArray();
        JsonObject promoted = findById(promotedList, promotedId);
        JsonObject category = findById(promotedList, categoryId);
        if (category == null) {
            category = findById(groupCategories(group), categoryId);
        }
        if (promoted == null || category == null) {
            return error(404, "No promoted category " + promotedId + "/" + categoryId + " in group " + group);
        }
        Set<Integer> in = new HashSet<>();
        for (JsonElement id : category.getAsJsonArray("assets")) {
            in.add(id.getAsInt());
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject a : assetsOf(promoted)) {
            if (in.contains(a.get("id").getAsInt())) {
                result.add(a);
            }
        }
        return ok(summaries(result));
    }

    private Reply asset(int id) {
        JsonObject a = assetById(id);
        return a == null ? error(404, "No asset " + id) : ok(publicCopy(a, false));
    }

    private Reply series(int seriesId) {
        JsonObject s = findById(data.getAsJsonArray("series"), seriesId);
        if (s == null) {
            return error(404, "No series " + seriesId);
        }
        List<JsonObject> episodes = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("assets")) {
            JsonObject info = e.getAsJsonObject().getAsJsonObject("series");
            if (info != null && info.get("seriesId").getAsInt() == seriesId) {
                episodes.add(e.getAsJsonObject());
            }
        }
        episodes.sort(Comparator.comparingInt((JsonObject a) -> a.getAsJsonObject("series").get("seasonNumber").getAsInt())
                .thenComparingInt(a -> a.getAsJsonObject("series").get("episodeNumber").getAsInt()));
        JsonObject r = publicCopy(s, false);
        r.add("episodes", summaries(episodes));
        return ok(r);
    }

    /** Newly added (by date added) or new releases (by year), newest first, as many as the config says. */
    private Reply highlighted(String group, String configKey, String sortKey) {
        List<JsonObject> assets = groupAssets(group);
        if (assets == null) {
            return error(404, "Unknown category group " + group);
        }
        JsonObject h = config().getAsJsonObject(configKey);
        int count = h != null && h.has("count") ? h.get("count").getAsInt() : 10;
        assets.sort(Comparator.comparing((JsonObject a) -> a.has(sortKey) ? a.get(sortKey).getAsString() : "").reversed());
        return ok(summaries(assets.subList(0, Math.min(count, assets.size()))));
    }

    private JsonObject recommendations(String name, List<JsonObject> assets) {
        assets.sort(Comparator.comparingInt(this::views).reversed());
        JsonObject r = new JsonObject();
        r.addProperty("name", name);
        r.add("assets", summaries(assets.subList(0, Math.min(5, assets.size()))));
        return r;
    }

    /** The group's most viewed assets (the data's counts plus the viewings recorded here). */
    private Reply popular(String group) {
        List<JsonObject> assets = groupAssets(group);
        if (assets == null) {
            return error(404, "Unknown category group " + group);
        }
        JsonArray r = new JsonArray();
        r.add(recommendations("Most popular", assets));
        return ok(r);
    }

    /** Assets of the group that share a category or a person with the asset, most viewed first. */
    private Reply popularForAsset(String group, int assetId) {
        JsonObject asset = assetById(assetId);
        List<JsonObject> assets = groupAssets(group);
        if (asset == null || assets == null) {
            return error(404, "No asset " + assetId + " in group " + group);
        }
        Set<Integer> related = new HashSet<>();
        JsonArray cats = groupCategories(group);
        for (JsonElement c : cats == null ? new JsonArray() : cats) {
            JsonArray ids = c.getAsJsonObject().getAsJsonArray("assets");
            if (ids.contains(asset.get("id"))) {
                for (JsonElement id : ids) {
                    related.add(id.getAsInt());
                }
            }
        }
        Set<String> people = names(asset);
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject a : assets) {
            int id = a.get("id").getAsInt();
            boolean sharesPerson = names(a).stream().anyMatch(people::contains);
            if (id != assetId && (related.contains(id) || sharesPerson)) {
                result.add(a);
            }
        }
        JsonArray r = new JsonArray();
        r.add(recommendations("More like " + asset.get("title").getAsString(), result));
        return ok(r);
    }

    private static Set<String> names(JsonObject asset) {
        Set<String> names = new HashSet<>();
        JsonArray people = asset.getAsJsonArray("people");
        for (JsonElement p : people == null ? new JsonArray() : people) {
            names.add(p.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    /** Assets of the group whose title, or one of whose people, contains the text (any case). */
    private Reply searchAssets(String group, String text) {
        List<JsonObject> assets = groupAssets(group);
        if (assets == null) {
            return error(404, "Unknown category group " + group);
        }
        String t = text.toLowerCase(Locale.ROOT).trim();
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject a : assets) {
            boolean match = a.get("title").getAsString().toLowerCase(Locale.ROOT).contains(t);
            for (String name : names(a)) {
                match |= name.toLowerCase(Locale.ROOT).contains(t);
            }
            if (match && !t.isEmpty()) {
                result.add(a);
            }
        }
        return ok(summaries(result));
    }

    /** People of the group's assets whose name contains the text, each with the assets they are in. */
    private Reply searchPeople(String group, String text) {
        List<JsonObject> assets = groupAssets(group);
        if (assets == null) {
            return error(404, "Unknown category group " + group);
        }
        String t = text.toLowerCase(Locale.ROOT).trim();
        Map<String, JsonArray> roles = new LinkedHashMap<>();
        for (JsonObject a : assets) {
            JsonArray people = a.getAsJsonArray("people");
            for (JsonElement e : people == null || t.isEmpty() ? new JsonArray() : people) {
                JsonObject person = e.getAsJsonObject();
                String name = person.get("name").getAsString();
                if (name.toLowerCase(Locale.ROOT).contains(t)) {
                    JsonObject role = new JsonObject();
                    role.addProperty("asset_id", a.get("id").getAsInt());
                    role.addProperty("role", string(person, "role"));
                    role.addProperty("title", a.get("title").getAsString());
                    roles.computeIfAbsent(name, k -> new JsonArray()).add(role);
                }
            }
        }
        JsonArray r = new JsonArray();
        for (Map.Entry<String, JsonArray> e : roles.entrySet()) {
            JsonObject person = new JsonObject();
            person.addProperty("name", e.getKey());
            person.add("roles", e.getValue());
            r.add(person);
        }
        return ok(r);
    }

    // ---------------------------------------------------------------- channels, compendium, cache

    private JsonObject channelGroupNames(JsonObject channel) {
        JsonObject names = new JsonObject();
        for (JsonElement id : channel.getAsJsonArray("groups")) {
            JsonObject g = findById(data.getAsJsonArray("channelGroups"), id.getAsInt());
            if (g != null) {
                names.addProperty(id.getAsString(), g.get("name").getAsString());
            }
        }
        return names;
    }

    private JsonObject channels() {
        JsonArray channels = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.add("groups", channelGroupNames(e.getAsJsonObject()));
            channels.add(c);
        }
        JsonObject groups = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("channelGroups")) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            groups.add(g.remove("id").getAsString(), g);
        }
        JsonObject r = new JsonObject();
        r.add("channels", channels);
        r.add("groups", groups);
        return r;
    }

    private JsonObject iptvChannels() {
        JsonArray channels = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject src = e.getAsJsonObject();
            JsonObject c = new JsonObject();
            for (String k : new String[]{"id", "name", "number", "audioOnly", "encrypted", "restricted", "playbackUrl", "hasSchedule"}) {
                c.add(k, src.get(k));
            }
            c.add("channelId", src.get("id"));
            c.add("groups", channelGroupNames(src));
            channels.add(c);
        }
        JsonObject groups = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("channelGroups")) {
            JsonObject src = e.getAsJsonObject();
            JsonObject g = new JsonObject();
            g.add("id", src.get("id"));
            g.add("name", src.get("name"));
            g.add("price", src.get("price"));
            groups.add(src.get("id").getAsString(), g);
        }
        JsonObject r = new JsonObject();
        r.add("channels", channels);
        r.add("groups", groups);
        return r;
    }

    private JsonArray compendium() {
        return data.getAsJsonArray("compendium").deepCopy();
    }

    private Reply logo(String channelName) {
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("name").getAsString().equalsIgnoreCase(channelName)) {
                JsonObject r = new JsonObject();
                r.addProperty("name", c.get("name").getAsString());
                r.add("url", c.get("logoUrl"));
                return ok(r);
            }
        }
        return error(404, "No channel " + channelName);
    }

    /** How much of a stream this machine's streamer holds: the data's cache table, by asset. */
    private Reply cache(String stream) {
        if (stream == null) {
            return error(400, "stream is required");
        }
        String path = stream.startsWith("/") ? stream.substring(1) : stream;
        for (JsonElement e : data.getAsJsonArray("assets")) {
            JsonObject a = e.getAsJsonObject();
            if (path.equals(string(a, "movie")) || path.equals(string(a, "trailer"))) {
                JsonElement pct = data.getAsJsonObject("cache").get(path);
                JsonObject r = new JsonObject();
                r.add("assetId", a.get("id"));
                r.addProperty("percentage", pct == null ? 0f : pct.getAsFloat());
                r.add("name", a.get("title"));
                return ok(r);
            }
        }
        return error(404, "Unknown stream " + stream);
    }

    /** A radio channel's play list (.pls or .m3u), from the data's "playlists". */
    private Reply playlist(String name) {
        JsonElement list = data.has("playlists") ? data.getAsJsonObject("playlists").get(name) : null;
        if (list == null) {
            return error(404, "No play list " + name);
        }
        Reply r = new Reply(200, list.getAsString());
        r.type = name.endsWith(".pls") ? "audio/x-scpls" : "audio/x-mpegurl";
        return r;
    }

    // ---------------------------------------------------------------- viewings

    private Reply viewing(Map<String, String> f) {
        String state = f.get("state");
        String uuid = f.get("viewingUuid");
        if (!knownDevice(f.get("deviceId"))) {
            return error(403, "Unknown device " + f.get("deviceId"));
        }
        if (assetById(parseInt(f.get("assetId"))) == null) {
            return error(404, "No asset " + f.get("assetId"));
        }
        if (!"playing".equals(state) && !"stopped".equals(state)) {
            return error(400, "Unknown state " + state);
        }
        if (uuid == null || stoppedViewings.contains(uuid)) {
            // the text the app compares (SendViewingUpdateFailure.VIEWING_STOPPED_MSG)
            Reply r = new Reply(400, "Cannot update a viewing once it has been stopped");
            r.type = "text/plain; charset=utf-8";
            return r;
        }
        boolean first = viewings.stream().noneMatch(v -> uuid.equals(v.get("viewingUuid")));
        viewings.add(new LinkedHashMap<>(f));
        if ("stopped".equals(state)) {
            stoppedViewings.add(uuid);
        } else if (first) {
            plays.merge(parseInt(f.get("assetId")), 1, Integer::sum);
        }
        return new Reply(200, "");
    }

    private Reply tvViewing(Map<String, String> f) {
        String state = f.get("state");
        if (!knownDevice(f.get("deviceId"))) {
            return error(403, "Unknown device " + f.get("deviceId"));
        }
        if (findById(data.getAsJsonArray("channels"), parseInt(f.get("channelId"))) == null) {
            return error(404, "No channel " + f.get("channelId"));
        }
        if (!"viewing".equals(state) && !"stopped".equals(state)) {
            return error(400, "Unknown state " + state);
        }
        tvViewings.add(new LinkedHashMap<>(f));
        return new Reply(200, "");
    }

    private Reply compendiumViewing(Map<String, String> f) {
        String state = f.get("state");
        if (!knownDevice(f.get("deviceId"))) {
            return error(403, "Unknown device " + f.get("deviceId"));
        }
        if (findById(data.getAsJsonArray("compendium"), parseInt(f.get("compendiumItemId"))) == null) {
            return error(404, "No compendium item " + f.get("compendiumItemId"));
        }
        if (!"viewing".equals(state) && !"stopped".equals(state)) {
            return error(400, "Unknown state " + state);
        }
        compendiumViewings.add(new LinkedHashMap<>(f));
        return new Reply(200, "");
    }

    // ---------------------------------------------------------------- messaging

    private List<JsonObject> messagesFor(String device) {
        JsonObject room = room(device);
        Set<Integer> gone = dismissed.getOrDefault(device, Set.of());
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (room != null && m.get("room").getAsInt() == room.get("id").getAsInt() && !gone.contains(m.get("id").getAsInt())) {
                result.add(m);
            }
        }
        return result;
    }

    private Reply messagingRegister(String device, String token) {
        if (!knownDevice(device)) {
            return error(403, "Unknown device " + device);
        }
        if (token == null || token.isEmpty()) {
            return error(400, "token is required");
        }
        messagingTokens.put(device, token);
        JsonObject r = new JsonObject();
        r.addProperty("haveMessages", !messagesFor(device).isEmpty());
        return ok(r);
    }

    private Reply messagingFetch(String device) {
        if (!knownDevice(device)) {
            return error(403, "Unknown device " + device);
        }
        JsonArray r = new JsonArray();
        for (JsonObject m : messagesFor(device)) {
            JsonObject copy = m.deepCopy();
            copy.remove("room");
            r.add(copy);
        }
        return ok(r);
    }

    private Reply messagingDismiss(String device, String messageId) {
        if (!knownDevice(device)) {
            return error(403, "Unknown device " + device);
        }
        int id = parseInt(messageId);
        JsonObject r = new JsonObject();
        if (messagesFor(device).stream().noneMatch(m -> m.get("id").getAsInt() == id)) {
            r.addProperty("ok", false);
            return new Reply(404, gson.toJson(r));
        }
        dismissed.computeIfAbsent(device, k -> new HashSet<>()).add(id);
        r.addProperty("ok", true);
        return ok(r);
    }

    // ---------------------------------------------------------------- tuning

    private Reply tuningGet(String type, String manufacturer) {
        JsonElement t = data.getAsJsonObject("tuning").get(type + "/" + manufacturer);
        return t == null ? error(404, "No tuning data for " + type + "/" + manufacturer) : withEtag(ok(t));
    }

    private Reply tuningSet(String type, String manufacturer, String body) {
        JsonObject r = new JsonObject();
        try {
            data.getAsJsonObject("tuning").add(type + "/" + manufacturer, JsonParser.parseString(body).getAsJsonObject());
            r.addProperty("status", true);
            return ok(r);
        } catch (JsonSyntaxException | IllegalStateException e) {
            r.addProperty("status", false);
            return new Reply(400, gson.toJson(r));
        }
    }

    // ---------------------------------------------------------------- purchases

    private static JsonObject transactionReply(String message, List<String> issues) {
        JsonObject r = new JsonObject();
        r.addProperty("message", message);
        JsonArray a = new JsonArray();
        issues.forEach(a::add);
        r.add("issues", a);
        return r;
    }

    /** The item being bought: {title, price, duration}, or null when the type or id is unknown. */
    private JsonObject purchasable(String type, int id) {
        JsonObject item = null;
        String title = null;
        String priceKey = "price";
        String durationKey = "purchaseDuration";
        switch (type) {
            case "asset":
                item = assetById(id);
                title = item == null ? null : string(item, "title");
                break;
            case "tv_chan_group":
                item = findById(data.getAsJsonArray("channelGroups"), id);
                title = item == null ? null : string(item, "name");
                break;
            case "paywall":
                JsonObject wall = config().getAsJsonObject("launcherPayWall");
                item = wall == null ? null : findById(wall.getAsJsonArray("price"), id);
                title = item == null ? null : string(item, "name");
                priceKey = "amount";
                durationKey = "duration";
                break;
            default:
                break;
        }
        if (item == null) {
            return null;
        }
        JsonObject r = new JsonObject();
        r.addProperty("title", title);
        r.addProperty("price", item.has(priceKey) ? item.get(priceKey).getAsDouble() : 0.0);
        r.addProperty("duration", string(item, durationKey));
        return r;
    }

    private Reply startTransaction(String type, Map<String, String> f) {
        String device = f.get("deviceId");
        if (!knownDevice(device)) {
            return new Reply(403, gson.toJson(transactionReply("Unknown device", List.of("Device " + device + " is not registered"))));
        }
        int itemId = parseInt(f.get("id"));
        JsonObject item = purchasable(type, itemId);
        if (item == null) {
            return new Reply(400, gson.toJson(transactionReply("Unknown item", List.of("No " + type + " " + f.get("id")))));
        }
        if (item.get("price").getAsDouble() <= 0) {
            return new Reply(400, gson.toJson(transactionReply("Nothing to pay", List.of(item.get("title").getAsString() + " is free"))));
        }
        String chargeMode = string(config().getAsJsonObject("billingModel"), "chargeMode");
        JsonObject room = room(device);
        if ("pms".equals(chargeMode) && stay(room) == null) {
            return new Reply(400, gson.toJson(transactionReply("No room to charge", List.of("No current stay for device " + device))));
        }
        Transaction t = new Transaction();
        t.id = nextTransactionId++;
        t.type = type;
        t.itemId = itemId;
        t.deviceId = device;
        String duration = f.get("duration");
        t.duration = duration == null || duration.isEmpty() ? string(item, "duration") : duration;
        transactions.put(t.id, t);
        String line = String.format(Locale.ROOT, "%s %.2f", item.get("title").getAsString(), item.get("price").getAsDouble());
        JsonObject r = transactionReply("Transaction started", List.of());
        r.addProperty("transactionId", t.id);
        r.addProperty("gateway", chargeMode);
        r.addProperty("page", "<p>" + line + (room == null ? "" : " - charged to " + room.get("name").getAsString()) + "</p>");
        JsonArray cart = new JsonArray();
        cart.add(line);
        r.add("cart", cart);
        return ok(r);
    }

    private Reply purchases(String device) {
        if (!knownDevice(device)) {
            return error(403, "Unknown device " + device);
        }
        return ok(purchases.getOrDefault(device, List.of()));
    }

    private Reply transactionStatus(int transactionId, Map<String, String> q) {
        Transaction t = transactions.get(transactionId);
        if (t == null) {
            return error(404, "No transaction " + transactionId);
        }
        if (!t.deviceId.equals(q.get("deviceId"))) {
            return error(403, "Transaction " + transactionId + " belongs to another device");
        }
        if (q.get("gatewayTransactionId") != null) {
            t.gatewayTransactionId = q.get("gatewayTransactionId");
        }
        JsonObject r = new JsonObject();
        r.addProperty("status", t.status);
        r.addProperty("success", "approved".equals(t.status));
        r.addProperty("retry", "pending".equals(t.status));
        JsonArray issues = new JsonArray();
        if ("cancelled".equals(t.status)) {
            issues.add("Transaction was cancelled");
        }
        r.add("issues", issues);
        return ok(r);
    }

    private Reply cancelTransaction(int transactionId, String device) {
        Transaction t = transactions.get(transactionId);
        JsonObject r = new JsonObject();
        JsonArray issues = new JsonArray();
        r.add("issues", issues);
        int code = 200;
        if (t == null || !t.deviceId.equals(device)) {
            issues.add("No transaction " + transactionId + " for this device");
            code = 404;
        } else if (!"pending".equals(t.status)) {
            issues.add("Transaction is " + t.status);
            code = 409;
        } else {
            t.status = "cancelled";
        }
        r.addProperty("success", code == 200);
        return new Reply(code, gson.toJson(r));
    }

    /**
     * A tiny SNTP (RFC 4330) responder on UDP, so that SwiftRegistrationService's time request to
     * the registration host gets an answer from this machine instead of waiting for a timeout.
     */
    static final class SntpResponder implements Runnable {

        /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
        private static final long OFFSET_1900_TO_1970 = 2208988800L;

        private final DatagramSocket socket;

        SntpResponder(InetSocketAddress address) throws SocketException {
            socket = new DatagramSocket(address);
            Thread thread = new Thread(this, "odserver-sntp");
            thread.setDaemon(true);
            thread.start();
        }

        void stop() {
            socket.close();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[48];
            while (!socket.isClosed()) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(request);
                } catch (IOException e) {
                    return; // closed
                }
                if (request.getLength() < 48) {
                    continue;
                }
                long now = System.currentTimeMillis();
                byte[] reply = new byte[48];
                int version = (buffer[0] >> 3) & 0x7;
                // Any datagram of 48 bytes or more gets a server-mode reply, whatever the
                // request's mode. RFC 4330 has a server answer a symmetric-active request (mode 1)
                // with mode 2 (symmetric passive), while here it gets mode 4. The standard also
                // copies the request's version field unchanged, while a request carrying version 0
                // gets version 4 here.
                reply[0] = (byte) ((version == 0 ? 4 : version) << 3 | 4); // LI 0, client's version, mode 4 (server)
                reply[1] = 1;                 // stratum 1
                reply[2] = buffer[2];         // poll interval, echoed
                reply[3] = (byte) -20;        // precision about 1 us
                reply[12] = 'L'; reply[13] = 'O'; reply[14] = 'C'; reply[15] = 'L'; // reference id
                // This writes the moment of the reply as the reference time, while RFC 4330
                // defines that field as the time the server's clock was last set or corrected.
                writeTimestamp(reply, 16, now);                 // reference time
                System.arraycopy(buffer, 40, reply, 24, 8);     // originate = client's transmit time
                writeTimestamp(reply, 32, now);                 // receive time
                writeTimestamp(reply, 40, System.currentTimeMillis()); // transmit time
                try {
                    socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (IOException ignored) {
                    // the client has gone; nothing to do
                }
            }
        }

        private static void writeTimestamp(byte[] b, int offset, long millis) {
            long seconds = millis / 1000 + OFFSET_1900_TO_1970;
            long fraction = (millis % 1000) * 0x100000000L / 1000;
            for (int i = 3; i >= 0; i--) {
                b[offset + i] = (byte) seconds;
                seconds >>= 8;
                b[offset + 4 + i] = (byte) fraction;
                fraction >>= 8;
            }
        }
    }
}
