// Stand-in for the vendor's server (NOT the real one): a small HTTP server on loopback that tests and the
// README's start command run in-process. It answers the SDK's requests, keeps all
// state in memory per app key and device id, reads its app data from /appdata.json (stubs/server) and
// computes every answer from that state. JDK and org.json only; PNGs are made by hand (no AWT/ImageIO).
package test.com.obvefen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class VendorServer {

    /** What the server knows about one device of one app. Tests read the public fields. */
    public static class DeviceState {
        public final Map<String, Integer> events = new LinkedHashMap<>();
        public final Map<String, List<String>> eventIds = new LinkedHashMap<>();
        public double spend;
        public boolean optedOut;
        public String pushToken;
        public final Map<String, String> metadata = new LinkedHashMap<>();
        public String lat, lng;
        public int sessionsStarted, sessionsEnded;
        public final List<String> messageActions = new ArrayList<>();
        final Map<String, Integer> progress = new HashMap<>(); // achievement id -> progress
        final Map<String, Integer> earned = new HashMap<>();   // achievement id -> times earned
    }

    /** Ends a request with an error status and {"error": message}. */
    private static class Fail extends Exception {
        private static final long serialVersionUID = 1;
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";
    // smallest useful MP4 header box: ftyp isom
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final JSONArray achievements, messages;
    private final JSONObject interstitial;
    private final Map<String, DeviceState> devices = new HashMap<>(); // appKey + "\n" + deviceId
    private final Map<String, String[]> sessions = new HashMap<>();   // SID -> {appKey, deviceId}

    private VendorServer(JSONObject data) throws IOException, JSONException {
        achievements = data.getJSONArray("achievements");
        messages = data.getJSONArray("messages");
        interstitial = data.getJSONObject("interstitial");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "vendor-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        InetSocketAddress a = http.getAddress();
        String host = a.getAddress().getHostAddress();
        base = "http://" + (a.getAddress() instanceof Inet6Address ? "[" + host + "]" : host) + ":" + a.getPort();
    }

    public static VendorServer start() throws IOException {
        try (InputStream in = VendorServer.class.getResourceAsStream("/appdata.json")) {
            if (in == null) throw new IOException("appdata.json is not on the class path");
            VendorServer s = new VendorServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            s.http.start();
            return s;
        } catch (JSONException e) {
            throw new IOException("bad appdata.json: " + e.getMessage(), e);
        }
    }

    public String url() { return base; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized DeviceState device(String appKey, String deviceId) {
        return devices.get(appKey + "\n" + deviceId);
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = JSON;
        byte[] body;
        try {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> path = new ArrayList<>();
            for (String s : ex.getRequestURI().getPath().split("/")) if (!s.isEmpty()) path.add(s);
            Object out;
            synchronized (this) { out = route(ex.getRequestMethod(), path, parseForm(form), cookieSession(ex)); }
            if (out instanceof String) {
                type = HTML;
                body = ((String) out).getBytes(StandardCharsets.UTF_8);
            } else if (out instanceof byte[]) {
                type = path.get(0).equals("images") ? "image/png" : "video/mp4";
                body = (byte[]) out;
            } else {
                body = out.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            body = error(f.getMessage());
        } catch (IllegalArgumentException e) { // malformed URL encoding
            status = 400;
            body = error("bad request: " + e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = error(String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static byte[] error(String message) {
        try {
            return new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, List<String>> parseForm(String s) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return m;
    }

    private static String first(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null ? null : v.get(0);
    }

    private static String cookieSession(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("obvefen_session")) return kv[1];
            }
        return null;
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- routing ----

    private Object route(String method, List<String> p, Map<String, List<String>> q, String cookieSid) throws Exception {
        int n = p.size();
        String p0 = n > 0 ? p.get(0) : "", p2 = n > 2 ? p.get(2) : "";
        if (method.equals("GET")) {
            if (n == 1 && p0.equals("portal")) return portal(null, cookieSid);
            if (n == 1 && p0.equals("faq")) return page("FAQ", "<p>Do actions in the app to earn achievements."
                    + " Each achievement shows how many of its actions are done.</p><p><a href=\"" + base + "/portal\">Portal</a></p>");
            if (n == 1 && p0.equals("offers")) return offers();
            if (n == 2 && p0.equals("images") && p.get(1).endsWith(".png"))
                return png(p.get(1).substring(0, p.get(1).length() - 4));
            if (n == 2 && p0.equals("videos") && p.get(1).endsWith(".mp4")) return MP4.clone();
            if (n == 3 && p0.equals("apps") && p2.equals("portal")) return portal(p.get(1), cookieSid);
            if (n == 3 && p0.equals("apps") && p2.equals("interstitial")) return page(interstitial.getString("title"),
                    "<img src=\"" + image(interstitial.getString("id")) + "\" alt=\"\">");
            if (n == 3 && p0.equals("apps") && p2.equals("feed")) return feed();
            if (n == 4 && p0.equals("apps") && p2.equals("achievements")) return achievementPage(p.get(1), p.get(3), cookieSid);
        } else if (method.equals("POST") && n >= 3 && p0.equals("apps") && p2.equals("sessions")) {
            String k = p.get(1);
            if (n == 3) return startSession(k, q);
            String action = n == 5 ? p.get(4)
                    : n == 7 && p.get(4).equals("messages") && p.get(6).equals("actions") ? "message" : "";
            if (!Arrays.asList("events", "end", "payments", "user", "push_token", "message").contains(action))
                throw new Fail(404, "not found");
            String sid = p.get(3);
            String[] s = sessions.get(sid);
            if (s == null || !s[0].equals(k)) throw new Fail(404, "unknown session " + sid);
            DeviceState d = devices.get(k + "\n" + s[1]);
            switch (action) {
                case "events": return events(k, s[1], d, q);
                case "end":
                    sessions.remove(sid);
                    d.sessionsEnded++;
                    return new JSONObject().put("ended", true);
                case "payments":
                    d.spend += parseNumber(first(q, "amount"), "amount");
                    return new JSONObject().put("user", user(k, s[1], d));
                case "user":
                    String o = first(q, "opted_out");
                    if (!"true".equals(o) && !"false".equals(o)) throw new Fail(400, "opted_out must be true or false");
                    d.optedOut = o.equals("true");
                    return new JSONObject().put("user", user(k, s[1], d));
                case "push_token":
                    String t = first(q, "token");
                    if (t == null || t.isEmpty()) throw new Fail(400, "missing token");
                    d.pushToken = t;
                    return new JSONObject().put("token", t);
                default: // message action
                    JSONObject m = findById(messages, p.get(5));
                    if (m == null) throw new Fail(404, "unknown message " + p.get(5));
                    d.messageActions.add(m.getString("id") + ":" + (int) parseNumber(first(q, "action"), "action"));
                    return new JSONObject().put("url", base + m.getString("action_path"));
            }
        }
        throw new Fail(404, "not found");
    }

    private static double parseNumber(String v, String name) throws Fail {
        try {
            return Double.parseDouble(v);
        } catch (NullPointerException | NumberFormatException e) {
            throw new Fail(400, "missing or bad " + name);
        }
    }

    private static JSONObject findById(JSONArray a, String id) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i);
        return null;
    }

    private String image(String name) { return base + "/images/" + enc(name) + ".png"; }

    // ---- API ----

    private JSONObject startSession(String k, Map<String, List<String>> q) throws Exception {
        String id = first(q, "device[id]");
        if (id == null || id.isEmpty()) throw new Fail(400, "missing device[id]");
        DeviceState d = devices.computeIfAbsent(k + "\n" + id, x -> new DeviceState());
        d.sessionsStarted++;
        d.metadata.clear();
        for (Map.Entry<String, List<String>> e : q.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("meta[") && key.endsWith("]"))
                d.metadata.put(key.substring(5, key.length() - 1), e.getValue().get(e.getValue().size() - 1));
        }
        d.lat = first(q, "location[lat]");
        d.lng = first(q, "location[lng]");
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, new String[] {k, id});
        JSONArray assets = new JSONArray();
        for (int i = 0; i < achievements.length(); i++) assets.put(image(achievements.getJSONObject(i).getString("id")));
        String iid = interstitial.getString("id");
        assets.put(image(iid)).put(base + "/videos/intro.mp4");
        return new JSONObject().put("session", new JSONObject().put("id", sid)).put("user", user(k, id, d))
                .put("assets", assets).put("interstitial", new JSONObject().put("id", iid)
                        .put("url", base + "/apps/" + enc(k) + "/interstitial").put("image", image(iid)));
    }

    private JSONObject events(String k, String id, DeviceState d, Map<String, List<String>> q) throws Exception {
        List<String> names = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : q.entrySet()) { // validate everything before changing state
            String key = e.getKey();
            if (!key.startsWith("e[") || !key.endsWith("]")) continue;
            for (String v : e.getValue()) {
                try {
                    counts.add(Integer.parseInt(v.trim()));
                } catch (NumberFormatException x) {
                    throw new Fail(400, "bad count for " + key);
                }
                if (counts.get(counts.size() - 1) < 0) throw new Fail(400, "negative count for " + key);
                names.add(key.substring(2, key.length() - 1));
            }
        }
        JSONObject lastEarned = null;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            int c = counts.get(i);
            d.events.merge(name, c, Integer::sum);
            for (int j = 0; j < achievements.length(); j++) {
                JSONObject a = achievements.getJSONObject(j);
                String aid = a.getString("id");
                boolean repeatable = a.optBoolean("repeatable");
                if (!a.getString("action").equals(name) || (!repeatable && d.earned.getOrDefault(aid, 0) > 0)) continue;
                int progress = d.progress.merge(aid, c, Integer::sum);
                if (progress >= a.getInt("count")) {
                    d.earned.merge(aid, 1, Integer::sum);
                    if (repeatable) d.progress.put(aid, 0);
                    lastEarned = a;
                }
            }
        }
        for (Map.Entry<String, List<String>> e : q.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("ids[") && key.endsWith("][]"))
                d.eventIds.computeIfAbsent(key.substring(4, key.length() - 3), x -> new ArrayList<>()).addAll(e.getValue());
        }
        JSONObject reply = new JSONObject().put("user", user(k, id, d));
        if (lastEarned != null) reply.put("achievement", ach(k, lastEarned, d));
        return reply;
    }

    private JSONObject user(String k, String id, DeviceState d) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < achievements.length(); i++) list.put(ach(k, achievements.getJSONObject(i), d));
        return new JSONObject().put("id", id).put("opted_out", d.optedOut).put("spend", d.spend).put("achievements", list);
    }

    private JSONObject ach(String k, JSONObject a, DeviceState d) throws JSONException {
        String id = a.getString("id");
        int count = a.getInt("count"), progress = d.progress.getOrDefault(id, 0), earned = d.earned.getOrDefault(id, 0);
        boolean done = earned > 0 && !a.optBoolean("repeatable");
        return new JSONObject().put("id", id).put("name", a.getString("name")).put("action", a.getString("action"))
                .put("count", count).put("distance", done ? 0 : count - progress)
                .put("state", earned > 0 ? "E" : progress > 0 ? "S" : "N")
                .put("image", image(id)).put("url", base + "/apps/" + enc(k) + "/achievements/" + enc(id));
    }

    // ---- pages and files ----

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body><h1>"
                + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
    }

    /** The session named by the cookie, or null; restricted to app key k when k is not null. */
    private String[] session(String k, String sid) {
        String[] s = sid == null ? null : sessions.get(sid);
        return s == null || (k != null && !s[0].equals(k)) ? null : s;
    }

    private String portal(String k, String sid) throws JSONException {
        String[] s = session(k, sid);
        StringBuilder b = new StringBuilder();
        if (s == null) {
            b.append("<p>No session.</p>");
        } else {
            DeviceState d = devices.get(s[0] + "\n" + s[1]);
            b.append("<ul>");
            for (int i = 0; i < achievements.length(); i++) {
                JSONObject a = achievements.getJSONObject(i);
                String id = a.getString("id");
                b.append("<li>").append(esc(a.getString("name"))).append(": ").append(d.progress.getOrDefault(id, 0))
                        .append(" of ").append(a.getInt("count")).append(" done, earned ").append(d.earned.getOrDefault(id, 0))
                        .append(" (<a href=\"").append(base).append("/apps/").append(enc(s[0])).append("/achievements/")
                        .append(enc(id)).append("\">details</a>)</li>");
            }
            b.append("</ul><p>Spend: ").append(d.spend).append("</p>");
        }
        b.append("<p><a href=\"").append(base).append("/faq\">FAQ</a> | <a href=\"").append(base).append("/offers\">Offers</a></p>")
                .append("<button onclick=\"ObveFenVideo.playVideo('").append(base).append("/videos/intro.mp4')\">Play video</button>");
        return page("Rewards portal", b.toString());
    }

    private String offers() throws JSONException {
        StringBuilder b = new StringBuilder("<ul>");
        for (int i = 0; i < messages.length(); i++) b.append("<li>").append(esc(messages.getJSONObject(i).getString("header"))).append("</li>");
        return page("Offers", b.append("</ul>").toString());
    }

    private String achievementPage(String k, String id, String sid) throws Exception {
        JSONObject a = findById(achievements, id);
        if (a == null) throw new Fail(404, "unknown achievement " + id);
        String[] s = session(k, sid);
        String earned = s == null ? "No session."
                : "Earned " + devices.get(s[0] + "\n" + s[1]).earned.getOrDefault(id, 0) + " times.";
        return page(a.getString("name"), "<img src=\"" + image(id) + "\" alt=\"\">\n<p>" + earned + "</p>");
    }

    private JSONObject feed() throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            String id = m.getString("id");
            list.put(new JSONObject().put("id", id).put("header", m.getString("header"))
                    .put("sub_header", m.getString("sub_header")).put("description", m.getString("description"))
                    .put("icon_url", image(id + "-icon")).put("image_url", m.optBoolean("image") ? image(id) : JSONObject.NULL)
                    .put("action_url", base + m.getString("action_path")));
        }
        return new JSONObject().put("messages", list);
    }

    /** A 16x16 PNG of one colour derived from the name. */
    static byte[] png(String name) throws IOException {
        int rgb = name.hashCode() * 0x9E3779B1 >>> 8, size = 16;
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater())) { d.write(raw); }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0}); // 8-bit RGB
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
