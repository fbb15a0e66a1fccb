/*
 * Stand-in for the game's server, which is not rebuilt here. It listens on loopback
 * (127.0.0.1) at the port of the userlogin_url string and answers what the client parses:
 *   GET  /dist/api/appinfo      update info; with an asset folder, its md5 list and assetUrl
 *                               (this server's /assets/, unless another was set)
 *   GET  /assets/<path>         a file of the asset folder (404 when missing or outside it)
 *   POST /dist/api/playerauth   code 0 with annc/server info and a fresh loginKey when the
 *                               body has non-empty "accountId" and "token"; else an error code
 * Anything else is 404. It records the paths it was asked for and the last playerauth body.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
    private final int port;
    private final File assetDir;
    private volatile String assetsVersion = "1";
    private volatile String updateUrl = "";
    private volatile String assetUrl;
    private volatile String anncVersion = "1";
    private volatile String serverVersion = "1";
    private final List<String> served = Collections.synchronizedList(new ArrayList<>());
    private volatile JSONObject lastAuth;
    private HttpServer server;
    private ExecutorService pool;

    public GameServer(int port, File assetDir) {
        this.port = port;
        this.assetDir = assetDir;
    }

    public GameServer setAssetsVersion(String v) { assetsVersion = v; return this; }
    public GameServer setUpdateUrl(String url) { updateUrl = url; return this; }
    public GameServer setAssetUrl(String url) { assetUrl = url; return this; }
    public GameServer setAnncVersion(String v) { anncVersion = v; return this; }
    public GameServer setServerVersion(String v) { serverVersion = v; return this; }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    /** The port of a URL such as "http://127.0.0.1:18765/dist/api" (80/443 when it has none). */
    public static int portOf(String url) {
        URI uri = URI.create(url);
        if (uri.getPort() != -1) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /** Paths (without query) of all requests received, in order. */
    public List<String> served() {
        synchronized (served) { return new ArrayList<>(served); }
    }

    public JSONObject lastAuth() { return lastAuth; }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            served.add(path);
            if (method.equals("GET") && path.equals("/dist/api/appinfo")) {
                sendJson(ex, appInfo());
            } else if (method.equals("GET") && path.startsWith("/assets/") && assetDir != null) {
                sendAsset(ex, path.substring("/assets/".length()));
            } else if (method.equals("POST") && path.equals("/dist/api/playerauth")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                sendJson(ex, playerAuth(new String(body, StandardCharsets.UTF_8)));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            ex.close();
        }
    }

    private JSONObject appInfo() throws Exception {
        JSONObject data = new JSONObject().put("updateUrl", updateUrl);
        if (assetDir == null) {
            data.put("assetUrl", "");
        } else {
            data.put("assetUrl", assetUrl != null ? assetUrl : "http://127.0.0.1:" + server.getAddress().getPort() + "/assets/");
            JSONArray list = new JSONArray();
            Path root = assetDir.toPath();
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(f -> Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS))
                        .sorted().toList();
            }
            for (Path f : files) {
                byte[] bytes = Files.readAllBytes(f);
                list.put(new JSONObject()
                        .put("filename", root.relativize(f).toString().replace('\\', '/'))
                        .put("md5", md5(bytes))
                        .put("size", String.valueOf(bytes.length)));
            }
            data.put("resources", new JSONObject()
                    .put("assets_version", assetsVersion).put("md5list", list));
        }
        return new JSONObject().put("code", 0).put("data", data);
    }

    private JSONObject playerAuth(String body) throws Exception {
        JSONObject req;
        try {
            req = new JSONObject(body);
        } catch (Exception e) {
            return new JSONObject().put("code", 1).put("message", "body is not a JSON object");
        }
        lastAuth = req;
        boolean hasId = nonEmpty(req.opt("accountId"));
        boolean hasToken = nonEmpty(req.opt("token"));
        if (!hasId || !hasToken) {
            String missing = hasId ? "token" : hasToken ? "accountId" : "accountId and token";
            return new JSONObject().put("code", 1).put("message", "missing " + missing);
        }
        JSONObject entry = new JSONObject().put("id", 1).put("name", "Local server")
                .put("host", "127.0.0.1").put("port", server.getAddress().getPort());
        JSONObject data = new JSONObject()
                .put("anncInfo", new JSONObject().put("version", anncVersion))
                .put("serverInfo", new JSONObject().put("version", serverVersion)
                        .put("servers", new JSONArray().put(entry)))
                .put("lastserver", new JSONObject().put("id", 1).put("name", "Local server"))
                .put("player", new JSONObject().put("loginKey", UUID.randomUUID().toString()));
        return new JSONObject().put("code", 0).put("data", data);
    }

    private void sendAsset(HttpExchange ex, String rel) throws IOException {
        Path file = null;
        try {
            // Real paths, so neither ".." nor a symbolic link leads out of the folder.
            Path root = assetDir.toPath().toRealPath();
            Path f = root.resolve(rel).normalize();
            if (Files.isRegularFile(f) && f.toRealPath().startsWith(root)) file = f;
        } catch (IOException | InvalidPathException e) {
            // not readable: 404
        }
        if (file == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(ex, Files.readAllBytes(file));
    }

    private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static boolean nonEmpty(Object value) {
        return value instanceof String s && !s.isEmpty();
    }

    private static String md5(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }
}
