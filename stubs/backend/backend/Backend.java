package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's JSON backend, which can't be had here: an HTTPS server on this machine
 * that answers every host the app names (they reach it through the hosts file stubs/backend/hosts
 * given to the JVM, and its self-signed certificate through the trust store the build makes).
 * State lives in memory, seeded from the JSON files in stubs/backend/data; every answer is computed
 * from it. Each area's endpoints are in a class of their own that registers them here.
 */
public final class Backend {

    /** One endpoint: answers a call with the JSON reply. */
    public interface Endpoint {
        JSONObject answer(Call call) throws Exception;
    }

    /** What a request brings: query and form parameters, the JSON body, the signed-in user. */
    public static final class Call {
        public String method;
        public String path;
        public final Map<String, String> params = new HashMap<>();
        public JSONObject body = new JSONObject();
        public byte[] raw;
        public String contentType;
        public JSONObject user;

        /** A query or body parameter, or null. */
        public String param(String name) {
            if (params.containsKey(name)) return params.get(name);
            Object value = body.opt(name);
            return value == null ? null : String.valueOf(value);
        }

        public int intParam(String name, int fallback) {
            String value = param(name);
            if (value == null || value.equals("")) return fallback;
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    /** Seeded and updated state: each data file's top-level keys. */
    public static JSONObject data;
    /** Issued tokens: token to {userid, expiration}. */
    public static final Map<String, JSONObject> tokens = new HashMap<>();
    /** Photo file names the photo hosts serve. */
    public static final Set<String> photos = new HashSet<>();
    /** The content of uploaded photos, by file name, served back as sent. */
    public static final Map<String, byte[]> uploads = new HashMap<>();
    /** Every request, as "METHOD /path?query", for tests that check what the app sent. */
    public static final java.util.List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();

    private static final Map<String, Endpoint> endpoints = new HashMap<>();
    private static final Set<String> open = new HashSet<>();
    private static HttpsServer server;

    private Backend() {
    }

    /** Starts the server once (127.0.0.1:443, or -Dbackend.address and -Dbackend.port) and seeds fresh state. */
    public static synchronized void start() throws Exception {
        reset();
        if (server != null) return;
        int port = Integer.getInteger("backend.port", 443);
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("backend.address", "127.0.0.1"), port), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("backend.keystorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend/keystore.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Stops the server, so the app finds it unreachable; the next start() starts it again. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /** Reloads the seed data and lets every area register its endpoints again. */
    public static synchronized void reset() throws Exception {
        data = new JSONObject();
        tokens.clear();
        photos.clear();
        uploads.clear();
        log.clear();
        endpoints.clear();
        open.clear();
        File[] files = new File(System.getProperty("backend.data", "stubs/backend/data")).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().endsWith(".json")) continue;
                JSONObject seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (java.util.Iterator<String> it = seed.keys(); it.hasNext(); ) {
                    String key = it.next();
                    data.put(key, seed.get(key));
                }
            }
        }
        Accounts.register();
        Leads.register();
        LeadNotes.register();
        Clients.register();
        ClientAccounts.register();
        Listings.register();
        PreListings.register();
    }

    /** Registers an endpoint; open ones need no Authorization header. */
    public static void add(String method, String path, boolean needsAuth, Endpoint endpoint) {
        endpoints.put(method + " " + path, endpoint);
        if (!needsAuth) open.add(method + " " + path);
    }

    /** Issues a token for the user, valid for the given seconds. */
    public static JSONObject issueToken(String userId, long seconds) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        JSONObject entry = new JSONObject().put("userid", userId)
                .put("expiration", System.currentTimeMillis() / 1000 + seconds).put("token", token);
        tokens.put(token, entry);
        return entry;
    }

    /** The seeded user with this id, or null. */
    public static JSONObject user(String userId) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            if (users.optJSONObject(i).optString("userid").equals(userId)) return users.optJSONObject(i);
        }
        return null;
    }

    public static JSONObject ok() throws Exception {
        return new JSONObject().put("success", 1);
    }

    public static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("success", 0).put("error_code", code).put("error_message", message);
    }

    /** One page of a list: page 1 is the first; next_page is 0 on the last page. */
    public static JSONObject page(JSONArray all, int page, int size, String key) throws Exception {
        JSONArray slice = new JSONArray();
        int first = (Math.max(page, 1) - 1) * size;
        for (int i = first; i < all.length() && i < first + size; i++) slice.put(all.get(i));
        return ok().put(key, slice).put("next_page", first + size < all.length() ? Math.max(page, 1) + 1 : 0);
    }

    /** Test helper: runs the main looper's work until the condition holds (network replies), 10 s at most. */
    public static boolean await(Runnable idle, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle.run();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    private static void serve(HttpExchange exchange) {
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            log.add(call.method + " " + call.path + (query == null ? "" : "?" + query));
            parseForm(query, call.params);
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                call.raw = bytes.toByteArray();
            }
            call.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String text = new String(call.raw, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) call.body = new JSONObject(text);
            if (call.path.startsWith("/photo/")) {
                servePhoto(exchange, call.path.substring(call.path.lastIndexOf('/') + 1));
                return;
            }
            String key = call.method + " " + call.path;
            JSONObject reply;
            synchronized (Backend.class) {
                Endpoint endpoint = endpoints.get(key);
                if (endpoint == null) {
                    send(exchange, 404, "application/json", error(404, "NotFound").toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                call.user = signedIn(exchange.getRequestHeaders().getFirst("Authorization"));
                if (call.user == null && !open.contains(key)) {
                    reply = error(6, "InvalidAuthToken");
                } else {
                    reply = endpoint.answer(call);
                }
            }
            send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the client went away
            }
        }
    }

    /** The user of an unexpired token in "Scheme userId-token", else null. */
    private static JSONObject signedIn(String authorization) {
        if (authorization == null || authorization.indexOf(' ') < 0) return null;
        String credentials = authorization.substring(authorization.indexOf(' ') + 1);
        int dash = credentials.lastIndexOf('-');
        if (dash < 0) return null;
        JSONObject entry = tokens.get(credentials.substring(dash + 1));
        if (entry == null || !entry.optString("userid").equals(credentials.substring(0, dash))
                || entry.optLong("expiration") <= System.currentTimeMillis() / 1000) return null;
        return user(entry.optString("userid"));
    }

    private static void parseForm(String query, Map<String, String> into) throws Exception {
        if (query == null) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void servePhoto(HttpExchange exchange, String name) throws Exception {
        if (!photos.contains(name)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (uploads.containsKey(name)) send(exchange, 200, "image/jpeg", uploads.get(name));
        else send(exchange, 200, "image/png", png(name.hashCode()));
    }

    /** A small solid-colour PNG, its colour taken from the photo's name. */
    private static byte[] png(int rgb) throws Exception {
        int size = 64;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, p = 0; y < size; y++) {
            raw[p++] = 0;
            for (int x = 0; x < size; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        int length = deflater.deflate(buffer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(buffer, length));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws Exception {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(name);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
