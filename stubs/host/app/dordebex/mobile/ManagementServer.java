// Stand-in for the management server behind Management.BASE: a small working HTTPS server on
// 127.0.0.1 (certificate: stubs/server.p12) that keeps what it is sent and answers from it.
// Settings given at its start: the admin key, the speed figures, the releases folder.
package app.dordebex.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

final class ManagementServer {
    static final Pattern RELEASE = Pattern.compile("Free-Internet-([0-9]+)\\.([0-9]+)\\.([0-9]+)-arm64\\.apk");
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    final List<JSONObject> errors = new CopyOnWriteArrayList<>();
    final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    /** Paths that answer 503, as when that part of the server is down. */
    final Set<String> failing = ConcurrentHashMap.newKeySet();
    volatile String name = "Secure Connection";
    volatile String admin = System.getProperty("stub.admin", "");
    volatile String downlink = System.getProperty("stub.downlink"), uplink = System.getProperty("stub.uplink");
    volatile File releases = new File(System.getProperty("stub.releases", "target/releases"));
    private final HttpsServer http;

    ManagementServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    String base() {
        return "https://127.0.0.1:" + http.getAddress().getPort();
    }

    void reset() {
        tokens.clear(); devices.clear(); errors.clear(); reports.clear(); failing.clear();
        name = "Secure Connection";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        boolean known = tokens.containsValue(bearer);
        try {
            if (failing.contains(path)) send(exchange, 503, "unavailable");
            else if (path.equals("/enroll") && !body.isBlank()) {
                String token = tokens.computeIfAbsent(body.trim(), s -> UUID.randomUUID().toString());
                int port = http.getAddress().getPort();
                send(exchange, 200, "vless://" + token + "@127.0.0.1:" + port + "?type=tcp&security=tls"
                        + "&relay=127.0.0.1:" + (port + 1) + "&relay2=127.0.0.1:" + (port + 2) + "#" + name);
            } else if (path.equals("/v2/health")) send(exchange, 200, "ok");
            else if (path.equals("/errors")) {
                JSONObject entry = new JSONObject(body.isBlank() ? "{}" : body);
                boolean complete = true;
                for (String field : new String[]{"id", "platform", "version", "stage", "kind", "os", "occurred"})
                    complete &= entry.has(field);
                if (complete) errors.add(entry);
                send(exchange, complete ? 200 : 400, complete ? "{}" : "missing fields");
            } else if (path.equals("/v2/admin")) {
                if (admin.isEmpty() || !admin.equals(bearer)) send(exchange, 401, "unauthorized");
                else send(exchange, 200, adminView().toString());
            } else if (path.startsWith("/releases/")) {
                File file = new File(releases, path.substring(10));
                if (!RELEASE.matcher(file.getName()).matches() || !file.isFile()) send(exchange, 404, "not found");
                else send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else if (path.equals("/v2/update")) {
                JSONObject release = newestRelease();
                if (release == null) send(exchange, 404, "no release");
                else send(exchange, 200, release.toString());
            } else if (!known) send(exchange, 401, "unauthorized");
            else if (path.equals("/v2/me")) {
                send(exchange, 200, new JSONObject().put("id", publicId(bearer)).putOpt("speed", speed()).toString());
            } else if (path.equals("/v2/heartbeat")) {
                JSONObject status = new JSONObject(body);
                JSONObject kept = new JSONObject().put("id", publicId(bearer))
                        .put("state", status.getString("state")).put("version", status.getString("version"))
                        .put("count", status.getInt("count")).put("error", status.optString("error"))
                        .put("seen", System.currentTimeMillis() / 1000.0);
                if (status.optJSONArray("apps") != null) kept.put("apps", status.getJSONArray("apps"));
                devices.put(bearer, kept);
                send(exchange, 200, new JSONObject().put("id", publicId(bearer)).toString());
            } else if (path.equals("/v2/support")) {
                reports.add(new JSONObject(body).put("from", publicId(bearer)));
                send(exchange, 200, "{}");
            } else if (path.equals("/v2/mtproxy")) {
                send(exchange, 200, new JSONObject().put("link", "tg://proxy?server=127.0.0.1&port=443&secret="
                        + sha256(("mtproxy:" + bearer).getBytes(StandardCharsets.UTF_8)).substring(0, 32)).toString());
            } else send(exchange, 404, "not found");
        } catch (Exception error) {
            send(exchange, 400, String.valueOf(error));
        }
    }

    private JSONObject adminView() throws Exception {
        JSONArray list = new JSONArray();
        int online = 0;
        for (JSONObject device : devices.values()) {
            boolean up = "connected".equals(device.getString("state"))
                    && System.currentTimeMillis() / 1000.0 - device.getDouble("seen") < 90;
            if (up) online++;
            list.put(new JSONObject(device.toString()).put("online", up).putOpt("speed", speed()));
        }
        return new JSONObject().put("online", online).put("devices", list)
                .put("mailConfigured", false).put("reports", new JSONArray(reports));
    }

    /** The speed figures given at start, in bit/s, or null without them. */
    private JSONObject speed() throws Exception {
        if (downlink == null || uplink == null) return null;
        return new JSONObject().put("downlink", Double.parseDouble(downlink)).put("uplink", Double.parseDouble(uplink));
    }

    /** The newest release file in the folder, with its version code, path, SHA-256 and size. */
    private JSONObject newestRelease() throws Exception {
        File newest = null;
        long code = -1;
        File[] files = releases.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher m = RELEASE.matcher(file.getName());
            if (!m.matches()) continue;
            long c = Long.parseLong(m.group(1)) * 10000 + Long.parseLong(m.group(2)) * 100 + Long.parseLong(m.group(3));
            if (c > code) { code = c; newest = file; }
        }
        if (newest == null) return null;
        byte[] content = Files.readAllBytes(newest.toPath());
        return new JSONObject().put("versionCode", code).put("version", newest.getName().split("-")[2]).put("path", "/releases/" + newest.getName())
                .put("sha256", sha256(content)).put("size", content.length);
    }

    static String publicId(String token) throws Exception {
        return "d-" + sha256(token.getBytes(StandardCharsets.UTF_8)).substring(0, 8);
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
