/*
 * Stand-in for the maker's portal server, which can't be had here. It serves the /api/mobile/
 * calls of the app (enroll, status, policy, report, usage, request, profile, pause, authorize,
 * unenroll), the CA certificate at /ca.cer (stubs/local/portal-ca.cer, a self-signed CA made once
 * with keytool) and a plain parent portal page at every other path. It keeps its state in memory
 * and answers from that state and what the app sent: the bearer token it issued at enroll, the
 * parent password, the parent's offline codes (its own HMAC-SHA256 codes, of the form the app
 * checks, for the parent secret it issued), the rules the parent edits on the portal page, and what
 * the device reported, which the parent page shows. The tunnel config it hands out names the
 * WireGuard peer's public key (its own X25519 one unless WG_PUBLIC_KEY is given).
 * Run: java -cp <classes> local.PortalStub PORT [PARENT_PASSWORD [WG_ENDPOINT [WG_PUBLIC_KEY]]]
 * (127.0.0.1 only; port 0 picks a free one). It prints its URL, an enroll link and a line for each
 * request: method, path, status, client id.
 */
package local;

import app.tunnel.TimeFormat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortalStub {
    /** One enrolled device: what it sent, the rules the parent set for it, its code state. */
    public static final class Device {
        public final String token;
        public final String id;
        public final String user;
        public final String publicKey;
        public String name;
        public String kind = "";
        public String model = "";
        public boolean allowUninstall = true;
        public String clientId = "";
        public String tunnel = "";
        public Boolean admin;
        /** The parent's rules: the policy keys, plus level, cert, blocked_today and lan_endpoint. */
        public JSONObject settings = new JSONObject();
        public int version = 1;
        public final JSONArray events = new JSONArray();
        public final JSONObject usage = new JSONObject();
        public long lastUsedStep = -1L;
        public long recoveryNext;
        public int fails;
        public long lockedUntil;

        Device(String token, String id, String user, String publicKey) {
            this.token = token;
            this.id = id;
            this.user = user;
            this.publicKey = publicKey;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    public HttpServer http;
    public String baseUrl;
    public volatile String parentPassword = String.valueOf(100000 + RANDOM.nextInt(900000));
    public final String parentSecret = random(18);
    public String wgEndpoint = InetAddress.getLoopbackAddress().getHostAddress() + ":51820";
    public String serverPublicKey = x25519PublicKey();
    /** Unused enroll codes, each with the label of the user it enrolls for. */
    public final Map<String, String> codes = new LinkedHashMap<>();
    public final Set<String> usedCodes = new HashSet<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final List<JSONObject> requests = new ArrayList<>();
    private final Map<String, String> users = new HashMap<>();
    private int enrolled;
    private String session;
    private byte[] caDer;

    public static void main(String[] args) throws IOException {
        PortalStub stub = new PortalStub();
        if (args.length > 1) {
            stub.parentPassword = args[1];
        }
        if (args.length > 2) {
            stub.wgEndpoint = args[2];
        }
        if (args.length > 3) {
            stub.serverPublicKey = args[3];
        }
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("portal stub: " + stub.baseUrl + " (parent password " + stub.parentPassword + ")");
        System.out.println("enroll link: " + stub.mintLink("child"));
    }

    /** Starts the server on loopback; port 0 picks a free one. */
    public PortalStub start(int port) throws IOException {
        try (InputStream in = PortalStub.class.getResourceAsStream("portal-ca.cer")) {
            caDer = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs/local/portal-ca.cer"));
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::handle);
        http.start();
        baseUrl = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** A new one-time enroll code for the user with this label, as the app's enroll link. */
    public synchronized String mintLink(String user) {
        String code = random(9);
        codes.put(code, user);
        return "filterapp://enroll?portal=" + baseUrl + "&code=" + code;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                if (path.equals("/ca.cer")) {
                    send(ex, 200, "application/x-x509-ca-cert", caDer);
                } else if (path.startsWith("/api/mobile/")) {
                    api(ex, path.substring("/api/mobile/".length()), body);
                } else {
                    page(ex, path, form(body));
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void api(HttpExchange ex, String call, String body) throws IOException, JSONException {
        String clientId = ex.getRequestHeaders().getFirst("X-Matzpen-App");
        boolean get = call.equals("status") || call.equals("policy");
        if (clientId == null || clientId.isEmpty()) {
            json(ex, 400, error("no client id"));
            return;
        }
        if (get != ex.getRequestMethod().equals("GET")) {
            json(ex, 405, error("method"));
            return;
        }
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        if (call.equals("enroll")) {
            enroll(ex, in);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Device d = auth != null && auth.startsWith("Bearer ") ? devices.get(auth.substring(7)) : null;
        if (d == null) {
            json(ex, 401, error("token"));
            return;
        }
        d.clientId = clientId;
        long now = System.currentTimeMillis();
        JSONObject out = new JSONObject().put("ok", true);
        int status = 200;
        switch (call) {
            case "status":
                JSONObject s = d.settings;
                out = new JSONObject().put("level", s.optString("level", "")).put("cert", s.optBoolean("cert"))
                        .put("blocked_today", s.optInt("blocked_today")).put("device_name", d.name).put("label", d.user)
                        .put("kind", d.kind).put("model_name", d.model).put("allow_uninstall", d.allowUninstall)
                        .put("parent_counter", timeStep(now))
                        .put("parent_code_used", d.lastUsedStep >= 0 ? (Object) d.lastUsedStep : JSONObject.NULL)
                        .put("parent_recovery_v", d.recoveryNext).put("pause_until", s.optLong("free_until", 0L))
                        .put("lan_endpoint", s.optString("lan_endpoint", "")).put("no_gateway", s.optString("no_gateway", "basic"));
                if ("secret=1".equals(ex.getRequestURI().getQuery())) {
                    out.put("parent_secret", parentSecret);
                }
                break;
            case "policy":
                out = new JSONObject(d.settings.toString()).put("version", d.version).put("server_ts", now / 1000L);
                break;
            case "report":
                if (in.has("tunnel")) {
                    d.tunnel = in.getString("tunnel");
                }
                if (in.has("admin")) {
                    d.admin = in.getBoolean("admin");
                }
                JSONArray events = in.optJSONArray("events");
                for (int i = 0; events != null && i < events.length(); i++) {
                    d.events.put(events.get(i));
                }
                break;
            case "usage":
                d.usage.put(in.getString("day"), in);
                out.put("version", d.version);
                break;
            case "request":
                JSONObject request = new JSONObject(in.toString()).put("id", requests.size() + 1).put("device", d.id)
                        .put("state", "pending");
                requests.add(request);
                out.put("id", request.getInt("id"));
                break;
            case "profile":
                d.name = in.optString("device_name", d.name);
                d.kind = in.optString("kind", d.kind);
                d.model = in.optString("model", d.model);
                d.allowUninstall = in.optBoolean("allow_uninstall", true);
                break;
            case "pause":
                if (in.optInt("minutes", 0) <= 0) {
                    // No minutes ends a pause; that needs no parent.
                    d.settings.remove("free_until");
                    d.version++;
                    out.put("until", 0L);
                } else if ((status = check(d, in, "off", out)) == 200) {
                    long until = now / 1000L + in.getInt("minutes") * 60L;
                    d.settings.put("free_until", until);
                    d.version++;
                    out.put("until", until);
                }
                break;
            case "authorize":
                if ((status = check(d, in, "off", out)) == 200) {
                    d.settings.put("pc_enabled", false).put("level", "off");
                    d.version++;
                }
                break;
            case "unenroll":
                if ((status = check(d, in, "remove", out)) == 200) {
                    devices.remove(d.token);
                }
                break;
            default:
                status = 404;
        }
        json(ex, status, status == 200 ? out : error(call));
    }

    private void enroll(HttpExchange ex, JSONObject in) throws IOException, JSONException {
        String code = in.optString("code", "");
        byte[] key;
        try {
            key = Base64.getDecoder().decode(in.optString("public_key", ""));
        } catch (IllegalArgumentException e) {
            key = new byte[0];
        }
        if (usedCodes.contains(code)) {
            json(ex, 410, error("code used"));
            return;
        }
        if (!codes.containsKey(code)) {
            json(ex, 403, error("code"));
            return;
        }
        if (key.length != 32) {
            json(ex, 400, error("public_key"));
            return;
        }
        String user = codes.remove(code);
        usedCodes.add(code);
        users.putIfAbsent(user, "u" + (users.size() + 1));
        enrolled++;
        Device d = new Device(random(24), "d" + enrolled, user, in.getString("public_key"));
        d.name = in.optString("device_name", "");
        d.kind = in.optString("kind", "");
        d.model = in.optString("model", "");
        d.allowUninstall = in.optBoolean("allow_uninstall", true);
        d.settings.put("pc_enabled", true).put("level", "standard").put("cert", false).put("no_gateway", "basic")
                .put("apps", new JSONArray()).put("allow_list", new JSONArray());
        devices.put(d.token, d);
        String config = "[Interface]\nAddress = 10.77.0." + (enrolled + 1) + "/32\nDNS = 10.77.0.1\n\n[Peer]\nPublicKey = "
                + serverPublicKey + "\nAllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = " + wgEndpoint + "\nPersistentKeepalive = 25\n";
        json(ex, 200, new JSONObject().put("token", d.token).put("device_id", d.id).put("user_id", users.get(user))
                .put("device_name", d.name).put("parent_secret", parentSecret).put("wg_config", config));
    }

    /**
     * 200 when the body's password, or its code for action, is right. A six-digit code is the
     * parent's code of the step before, at or after now (or of the step in "until", as a code
     * accepted offline is sent later), never of a step already used; the step goes into out. An
     * eight-digit code is one of the next four recovery codes. A wrong one gets 401 (password) or
     * 403 (code); five misses refuse everything with 429 for 15 minutes.
     */
    private int check(Device d, JSONObject in, String action, JSONObject out) throws JSONException {
        long now = System.currentTimeMillis();
        if (now < d.lockedUntil) {
            return 429;
        }
        String password = in.optString("password", null);
        String code = in.has("code") ? in.getString("code").replaceAll("[^0-9]", "") : null;
        boolean ok = false;
        if (password != null) {
            ok = password.equals(parentPassword);
        } else if (code != null && code.length() == 8) {
            for (long i = d.recoveryNext; i <= d.recoveryNext + 3L && !ok; i++) {
                if (recoveryCode(i, d.id).equals(code)) {
                    ok = true;
                    d.recoveryNext = i + 1L;
                }
            }
        } else if (code != null) {
            long step = timeStep(now);
            long[] steps = {step - 1L, step, step + 1L, in.optLong("until", -1L)};
            for (long s : steps) {
                if (!ok && s > d.lastUsedStep && parentCode(s, d.id, action).equals(code)) {
                    ok = true;
                    d.lastUsedStep = s;
                    out.put("step", s);
                }
            }
        }
        if (ok) {
            d.fails = 0;
            return 200;
        }
        if (++d.fails >= 5) {
            d.fails = 0;
            d.lockedUntil = now + 900_000L;
        }
        return password != null || code == null ? 401 : 403;
    }

    /** The parent's eight-digit recovery code number index for a device (OtpVerifier's form). */
    public String recoveryCode(long index, String deviceId) {
        return String.format("%08d", hmac31(index == 0L ? deviceId + "|recovery" : deviceId + "|recovery|" + index) % 100000000L);
    }

    /** The parent's six-digit code for action ("off" or "remove") in a 10-minute step (OtpVerifier's form). */
    private String parentCode(long step, String deviceId, String action) {
        return String.format("%06d", hmac31(deviceId + "|" + step + "|" + action) % 1000000L);
    }

    /** The 10-minute step of a time in milliseconds. */
    private static long timeStep(long ms) {
        return Math.floorDiv(ms, 600_000L);
    }

    /** 31 bits from the first four bytes of HMAC-SHA256(parent secret, message). */
    private long hmac31(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(parentSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] h = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            return ((h[0] & 127L) << 24) | ((h[1] & 255L) << 16) | ((h[2] & 255L) << 8) | (h[3] & 255L);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh X25519 public key, base64, that no peer stand-in answers to. */
    private static String x25519PublicKey() {
        try {
            return Base64.getEncoder().encodeToString(WireGuardPeerStub.newPublicKey());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The portal page: the login form, or after the parent's login the devices, codes and requests. */
    private void page(HttpExchange ex, String path, Map<String, String> form) throws IOException, JSONException {
        boolean post = ex.getRequestMethod().equals("POST");
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        boolean parent = session != null && cookie != null && cookie.contains("parent=" + session);
        int status = 200;
        String note = "";
        if (post && path.equals("/login")) {
            parent = parentPassword.equals(form.get("password"));
            if (parent) {
                session = random(18);
                ex.getResponseHeaders().add("Set-Cookie", "parent=" + session + "; Path=/");
            } else {
                status = 401;
                note = "Wrong password.";
            }
        } else if (post && !parent) {
            status = 401;
            note = "Log in first.";
        } else if (post && path.equals("/mint")) {
            note = "Enroll link: " + mintLink(form.getOrDefault("user", "child"));
        } else if (post && path.equals("/approve")) {
            note = approve(Integer.parseInt(form.get("id")));
        } else if (post && path.equals("/rules")) {
            Device d = byId(form.get("device"));
            status = 400;
            note = "No such device.";
            try {
                if (d != null) {
                    d.settings = new JSONObject(form.getOrDefault("rules", ""));
                    d.version++;
                    status = 200;
                    note = "Rules of " + d.name + " saved (version " + d.version + ").";
                }
            } catch (JSONException e) {
                note = "Not a JSON object: " + e.getMessage();
            }
        }
        StringBuilder html = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>Parent portal</title>"
                + "</head><body><h1>Parent portal</h1><p><a href=\"/ca.cer\">CA certificate</a> | "
                + "<a href=\"filterapp://app/cert\">Install certificate</a> | <a href=\"filterapp://app/lock\">Protect from removal</a> | "
                + "<a href=\"filterapp://app/settings\">App settings</a> | <a href=\"filterapp://app/uninstall\">Uninstall</a></p>");
        html.append("<p id=\"note\">").append(esc(note)).append("</p>");
        if (!parent) {
            html.append("<form method=\"post\" action=\"/login\"><input type=\"password\" name=\"password\">"
                    + "<button>Log in</button></form>");
        } else {
            long step = timeStep(System.currentTimeMillis());
            for (Device d : devices.values()) {
                html.append("<h2>").append(esc(d.name)).append("</h2><p>").append(esc(d.user + ", " + d.kind + ", " + d.model))
                        .append("<br>tunnel ").append(esc(d.tunnel)).append(", admin ").append(d.admin)
                        .append(", uninstall ").append(d.allowUninstall ? "allowed" : "protected")
                        .append("<br>codes: off ").append(parentCode(step, d.id, "off"))
                        .append(", remove ").append(parentCode(step, d.id, "remove"))
                        .append(", recovery ").append(recoveryCode(d.recoveryNext, d.id))
                        .append("</p>").append(reported(d)).append("<form method=\"post\" action=\"/rules\"><input type=\"hidden\" name=\"device\" value=\"")
                        .append(esc(d.id)).append("\"><textarea name=\"rules\" rows=\"6\" cols=\"70\">").append(esc(d.settings.toString(2)))
                        .append("</textarea><button>Save rules</button></form>");
            }
            html.append("<h2>Requests</h2>");
            for (JSONObject r : requests) {
                html.append("<p>").append(esc(r.toString()));
                if (r.getString("state").equals("pending")) {
                    html.append("<form method=\"post\" action=\"/approve\"><input type=\"hidden\" name=\"id\" value=\"")
                            .append(r.getInt("id")).append("\"><button>Approve</button></form>");
                }
                html.append("</p>");
            }
            html.append("<form method=\"post\" action=\"/mint\"><input name=\"user\" value=\"child\"><button>New enroll link</button></form>");
        }
        send(ex, status, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The usage reports (day, screen time, each app's minutes) and the events (name, time) a device sent. */
    private static String reported(Device d) throws JSONException {
        StringBuilder out = new StringBuilder("<ul>");
        for (Iterator<String> days = d.usage.keys(); days.hasNext(); ) {
            JSONObject r = d.usage.getJSONObject(days.next());
            out.append("<li>usage ").append(esc(r.getString("day"))).append(": screen ")
                    .append(r.has("screen_secs") ? r.getInt("screen_secs") / 60 + " min" : "unknown");
            JSONArray apps = r.optJSONArray("apps");
            for (int i = 0; apps != null && i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                out.append(i == 0 ? "; " : ", ").append(esc(app.optString("label", app.optString("package"))))
                        .append(' ').append(app.optLong("seconds") / 60L).append(" min");
            }
        }
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < d.events.length(); i++) {
            JSONObject event = d.events.getJSONObject(i);
            out.append("<li>event ").append(esc(event.optString("event"))).append(" at ").append(time.format(new Date(event.optLong("ts"))));
        }
        return out.append("</ul>").toString();
    }

    /**
     * Grants a pending request: "time" adds its minutes to today's extra minutes, "app" approves
     * the app (allowed, no own limit). Either way the device's policy version moves on.
     */
    public synchronized String approve(int id) throws JSONException {
        JSONObject r = requests.get(id - 1);
        Device d = byId(r.getString("device"));
        if (d == null || !r.getString("state").equals("pending")) {
            return "Request " + id + " is not pending.";
        }
        JSONObject s = d.settings;
        if (r.getString("kind").equals("time")) {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            day.setTimeZone(TimeFormat.TIME_ZONE);
            String today = day.format(new Date());
            int extra = today.equals(s.optString("extra_day")) ? s.optInt("extra_minutes") : 0;
            s.put("extra_day", today).put("extra_minutes", extra + r.optInt("minutes", 0));
        } else {
            JSONArray apps = new JSONArray();
            JSONArray old = s.optJSONArray("apps");
            for (int i = 0; old != null && i < old.length(); i++) {
                if (!old.getJSONObject(i).optString("package").equals(r.getString("target"))) {
                    apps.put(old.get(i));
                }
            }
            s.put("apps", apps.put(new JSONObject().put("package", r.getString("target")).put("label", r.optString("label"))
                    .put("rule", "allow").put("approved", true)));
        }
        r.put("state", "approved");
        d.version++;
        return "Request " + id + " approved.";
    }

    /** The enrolled device with this id, or null. */
    private Device byId(String id) {
        for (Device d : devices.values()) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    private static JSONObject error(String what) throws JSONException {
        return new JSONObject().put("ok", false).put("error", what);
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status + " client "
                + ex.getRequestHeaders().getFirst("X-Matzpen-App"));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
