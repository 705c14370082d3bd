// Replacement for the monitor server that the monitoring agent (com.lannebex.vdc) reports to. A small
// HTTP server on this machine: login, logout, config XML, event upload (with its status reply),
// metadata ("put/..."), debug lines, profile set/get and content uploads. It keeps everything it
// receives in memory (getters below, or GET /received as text) for a run or a test to read back.
// Start alone (JDK only, no build needed): java stubs/monserver/MonitorServer.java [port]   (default 8090)
package monserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

public final class MonitorServer {

    /** One uploaded event, as the agent sent it. */
    public static final class Event {
        public final String uid;
        public final int id;
        public final String name;
        public final long dt;
        public final long[] d;
        public final long[] r;

        Event(String uid, Element e) {
            this.uid = uid;
            this.id = Integer.parseInt(e.getAttribute("id"));
            this.name = e.getAttribute("name");
            this.dt = Long.parseLong(e.getAttribute("dt"));
            this.d = longs(e.getAttribute("d"));
            this.r = longs(e.getAttribute("r"));
        }

        @Override
        public String toString() {
            return "event " + id + " " + name + " uid=" + uid + " dt=" + dt + " d=" + join(d) + " r=" + join(r);
        }
    }

    /** Any other request it took: what kind, the path, and the form fields or the body. */
    public static final class Received {
        public final String kind;
        public final String path;
        public final Map<String, String> fields;
        public final String body;

        Received(String kind, String path, Map<String, String> fields, String body) {
            this.kind = kind;
            this.path = path;
            this.fields = fields;
            this.body = body;
        }

        @Override
        public String toString() {
            return kind + " " + path + " " + (fields.isEmpty() ? body : fields.toString());
        }
    }

    static {
        // Answers leave at once instead of waiting for the client's delayed ACK (~40 ms a request).
        System.setProperty("sun.net.httpserver.nodelay", "true");
    }

    private final HttpServer server;
    private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private final Map<String, String> profile = Collections.synchronizedMap(new HashMap<String, String>());
    private final AtomicInteger sessions = new AtomicInteger();
    private volatile String configVersion = "1";

    /** Listens on localhost; port 0 takes any free port. */
    public MonitorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public MonitorServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address to give the agent as MIRIMON_URL (and MDS_SERVER). */
    public String getUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    /** The configuration version the next config download reports. */
    public void setConfigVersion(String version) {
        configVersion = version;
    }

    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The requests of one kind: login, logout, config, debug, metadata, profile-set, profile-get, content. */
    public List<Received> getReceived(String kind) {
        List<Received> list = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (r.kind.equals(kind)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    public String getProfileValue(String user, String app, String key) {
        return profile.get(user + "|" + app + "|" + key);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = read(ex.getRequestBody());
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equals(ex.getRequestMethod());
            boolean formBody = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded");
            Map<String, String> fields = post && formBody ? form(body) : query;

            if (post && path.equals("/login")) {
                received.add(new Received("login", path, fields, ""));
                boolean ok = fields.get("uid") != null && !fields.get("uid").isEmpty();
                reply(ex, 200, "<mirimon><result>" + (ok ? "Success" : "Failure") + "</result><id>" + sessions.incrementAndGet()
                        + "</id>" + (ok ? "<config>config</config>" : "") + "</mirimon>");
            } else if (post && path.equals("/logout")) {
                received.add(new Received("logout", path, fields, ""));
                reply(ex, 200, "<mirimon><result>Success</result></mirimon>");
            } else if (path.equals("/config")) {
                received.add(new Received("config", path, fields, ""));
                reply(ex, 200, config());
            } else if (post && path.equals("/events")) {
                received.add(new Received("events", path, Collections.<String, String>emptyMap(), body));
                try {
                    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
                    NodeList list = root.getElementsByTagName("event");
                    for (int i = 0; i < list.getLength(); i++) {
                        events.add(new Event(root.getAttribute("uid"), (Element) list.item(i)));
                    }
                    reply(ex, 200, "<mirimon status=\"success\" version=\"1\" status_code=\"200\"/>");
                } catch (Exception e) {
                    reply(ex, 400, "<mirimon status=\"failure\" version=\"1\" status_code=\"400\"/>");
                }
            } else if (post && path.startsWith("/debug")) {
                received.add(new Received("debug", path, fields, ""));
                reply(ex, 200, "<mirimon><result>Success</result></mirimon>");
            } else if (post && path.startsWith("/put/")) {
                received.add(new Received("metadata", path, Collections.<String, String>emptyMap(), body));
                reply(ex, 200, "<mirimon><result>Success</result></mirimon>");
            } else if (post && path.equals("/profile/set")) {
                received.add(new Received("profile-set", path, fields, ""));
                String key = fields.get("user") + "|" + fields.get("app") + "|" + fields.get("key");
                if (!("write_once".equals(fields.get("set_type")) && profile.containsKey(key))) {
                    profile.put(key, fields.get("value"));
                }
                reply(ex, 200, "<mirimon><result>Success</result></mirimon>");
            } else if (path.equals("/profile/get")) {
                received.add(new Received("profile-get", path, fields, ""));
                String value = profile.get(fields.get("user") + "|" + fields.get("app") + "|" + fields.get("key"));
                reply(ex, 200, value == null ? "<mirimon><result>Failure</result></mirimon>"
                        : "<mirimon><result>Success</result><value>" + escape(value) + "</value></mirimon>");
            } else if (post && path.equals("/content")) {
                received.add(new Received("content", path, fields, ""));
                reply(ex, 200, "<mirimon><result>Success</result></mirimon>");
            } else if (path.equals("/received")) {
                StringBuilder sb = new StringBuilder();
                synchronized (received) {
                    for (Received r : received) {
                        sb.append(r).append('\n');
                    }
                }
                for (Event e : getEvents()) {
                    sb.append(e).append('\n');
                }
                reply(ex, 200, sb.toString());
            } else {
                reply(ex, 404, "<mirimon><result>Failure</result></mirimon>");
            }
        } finally {
            ex.close();
        }
    }

    /**
     * The agent's configuration: this server for monitoring, debug lines and profiles; every
     * report group on at INFO severity; the heartbeat every ten minutes.
     */
    private String config() {
        String base = getUrl();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<configuration version=\"").append(configVersion).append("\" settings=\"").append(configVersion).append("\">\n");
        sb.append("<monitor active=\"yes\" url=\"").append(base).append("\"/>\n");
        sb.append("<heartbeat active=\"yes\" interval=\"600000\" severity=\"INFO\"/>\n");
        for (String group : new String[]{"session", "data", "qos", "app", "none", "cpu", "memory", "network"}) {
            sb.append('<').append(group).append(" active=\"yes\" severity=\"INFO\"/>\n");
        }
        sb.append("<location active=\"no\"/>\n");
        sb.append("<metadata active=\"yes\"/>\n");
        sb.append("<debug active=\"yes\" url=\"").append(base).append("debug\"/>\n");
        sb.append("<set-get active=\"yes\" url=\"").append(base).append("\"/>\n");
        sb.append("<comms>10000</comms>\n");
        sb.append("</configuration>\n");
        return sb.toString();
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("<") ? "application/xml;charset=UTF-8" : "text/plain;charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException e) {
                map.put(key, value);
            }
        }
        return map;
    }

    private static long[] longs(String text) {
        String[] parts = text.split(":");
        long[] values = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Long.parseLong(parts[i]);
        }
        return values;
    }

    private static String join(long[] values) {
        StringBuilder sb = new StringBuilder();
        for (long v : values) {
            sb.append(sb.length() == 0 ? "" : ":").append(v);
        }
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        MonitorServer server = new MonitorServer(port).start();
        System.out.println("Monitor server on " + server.getUrl() + " (GET " + server.getUrl() + "received lists what it got)");
    }
}
