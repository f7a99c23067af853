// Stand-in replacement for the Nautilus app's server (the real document-security server can't be
// had). A small working server on 127.0.0.1 only: HTTP (JDK com.sun.net.httpserver) for every
// call the app makes, plus the TCP push socket that api/getSocketInfo names. State starts from
// stubs/server/seed.json (seed passwords are all "123456", stored as the app sends them:
// MD5(MD5(pw)) in uppercase hex); uploads and generated contents live in the data dir.
//
// Any path prefix works (http://127.0.0.1:PORT/files.example/api/login reaches "login"): a request
// is routed by what follows the last "/api/", "/download/", "/breakpointDownloadForApp/", "/doc/",
// "/my/" or "/userLogo/"; repeated slashes are collapsed.
//
// Run: mvn -q exec:java -Dexec.mainClass=server.Server [-Dexec.args="8080 /tmp/nautilus-data"]
package server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import server.Http.Req;
import server.Http.Resp;
import server.Store.Fail;

public final class Server {
    private static final String[] MARKERS = {"/api/", "/download/", "/breakpointDownloadForApp/", "/doc/", "/my/", "/userLogo/"};

    private final HttpServer http;
    private final ExecutorService pool;
    private final Push push;
    private final Store store;
    private final Api api;
    private final Pages pages;

    private Server(int port, int socketPort, File dataDir, File seed) throws IOException {
        store = new Store(dataDir, Store.readSeed(seed));
        push = new Push(socketPort);
        api = new Api(store, push);
        pages = new Pages(store, api);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "nautilus-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with a free socket port; dataDir holds the files. */
    public static Server start(int port, File dataDir) throws IOException {
        return start(port, 0, dataDir, null);
    }

    /** As {@link #start(int, File)}, with a chosen socket port (0 = free) and seed file (null = stubs/server/seed.json). */
    public static Server start(int port, int socketPort, File dataDir, File seed) throws IOException {
        return new Server(port, socketPort, dataDir, seed);
    }

    public int port() { return http.getAddress().getPort(); }
    public int socketPort() { return push.port(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    /** Whether a push-socket connection is logged in as the uid. */
    public boolean socketOnline(String uid) { return push.online(uid); }

    /** How many "beat"s the push socket has received from the uid's connections. */
    public int socketBeats(String uid) { return push.beats(uid); }

    /** The last SMS the server "sent" to a phone number (codes, reset passwords), or null. */
    public String lastSms(String phone) {
        synchronized (store) { return api.smsOutbox.get(phone); }
    }

    /** The push device id last reported for a user (api/updateDeviceId), or null. */
    public String pushDeviceId(String uid) {
        synchronized (store) {
            JSONObject p = store.person(uid);
            return p == null ? null : p.getString("pushDeviceId");
        }
    }

    /** Sets the versionCode that my/update_target.html offers (the seed's update.versionCode). */
    public void setUpdateVersionCode(int versionCode) {
        synchronized (store) { store.update.put("versionCode", versionCode); }
    }

    public void stop() {
        http.stop(0);
        push.stop();
        pool.shutdownNow();
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) {
        Resp resp;
        try {
            resp = route(ex);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                Resp r = Resp.json(Api.env(500, "服务器错误: " + t, null, false));
                r.status = 500;
                Http.send(ex, r);
            } catch (IOException ignored) {
                ex.close();
            }
            return;
        }
        try {
            Http.send(ex, resp);
        } catch (IOException clientGone) {   // e.g. a download the client stopped reading
            ex.close();
        }
    }

    private Resp route(HttpExchange ex) throws Exception {
        java.net.URI uri = ex.getRequestURI();
        String raw = uri.getRawPath() == null ? "" : uri.getRawPath();
        // "//doc/outLink/x" parses as authority "doc": put it back into the path
        if (uri.getScheme() == null && uri.getRawAuthority() != null) raw = "//" + uri.getRawAuthority() + raw;
        String path = java.net.URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
        if (path.isEmpty()) path = "/";
        path = path.replaceAll("/{2,}", "/");
        String marker = null;
        int at = -1;
        for (String m : MARKERS) {
            int i = path.lastIndexOf(m);
            if (i > at) { at = i; marker = m; }
        }
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        if (hostHeader == null || hostHeader.isEmpty()) hostHeader = "127.0.0.1:" + port();
        r.host = hostHeader.startsWith("[") ? hostHeader.substring(0, hostHeader.indexOf(']') + 1)
                : (hostHeader.contains(":") ? hostHeader.substring(0, hostHeader.indexOf(':')) : hostHeader);
        String prefix = at < 0 ? "" : path.substring(0, at);
        if ("/userLogo/".equals(marker) && prefix.endsWith("/api")) prefix = prefix.substring(0, prefix.length() - 4);
        r.base = "http://" + hostHeader + prefix + "/";
        Http.parseQuery(ex.getRequestURI().getRawQuery(), r.params);
        if (!"GET".equalsIgnoreCase(r.method) && !"HEAD".equalsIgnoreCase(r.method)) Http.parseBody(r);
        if (marker == null) return Resp.notFound(path);
        String rest = path.substring(at + marker.length());
        synchronized (store) {
            switch (marker) {
                case "/api/": return api(r, rest);
                case "/download/": return pages.download(r, rest);
                case "/breakpointDownloadForApp/": return pages.breakpoint(r, rest);
                case "/doc/": return pages.doc(r, rest);
                case "/my/": return pages.my(r, rest);
                default: return pages.userLogo(r, rest);
            }
        }
    }

    private Resp api(Req r, String rest) throws Exception {
        rest = rest.replaceAll("^/+|/+$", "");
        Api.Handler h = api.routes.get(rest);
        r.name = rest;
        if (h == null && rest.contains("/")) {                 // removeFile/{id}, recoveryFile/{id}
            int slash = rest.lastIndexOf('/');
            h = api.routes.get(rest.substring(0, slash));
            r.name = rest.substring(0, slash);
            r.arg = rest.substring(slash + 1);
        }
        if (h == null) return Resp.notFound("api/" + rest);
        Object out;
        try {
            out = h.handle(r);
        } catch (Fail f) {
            out = Api.env(f.code, f.getMessage(), null, false);
        }
        return out instanceof Resp ? (Resp) out : Resp.json(out);
    }

    // ------------------------------------------------------------------ command line

    /** Usage: Server [port (default 8080)] [dataDir (default: a new temp dir)] [socketPort (default: free)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("nautilus-server").toFile();
        int socketPort = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        Server s = start(port, socketPort, dir, null);
        JSONObject info = new JSONObject(true);
        info.put("baseUrl", s.baseUrl());
        info.put("socketPort", s.socketPort());
        info.put("dataDir", dir.getAbsolutePath());
        System.out.println("Nautilus stand-in server: " + s.baseUrl() + "  (socket " + s.socketPort() + ", data " + dir.getAbsolutePath() + ")");
        System.out.println(info.toJSONString());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
