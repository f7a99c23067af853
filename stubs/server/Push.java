// Stand-in replacement for the Nautilus app's server: the TCP push socket named by api/getSocketInfo.
// Client -> server: raw bytes with no framing (the login JSON {"userId","device","action":"login",
// "hardId"} and 4-byte "beat"s, possibly concatenated). Server -> client: one frame per event,
// a 4-byte big-endian int type followed by non-blank UTF-8 text, written in a single write.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class Push {
    /** Frame types sent to the app (the app only logs the number). */
    static final int CHAT = 1, OUTLINK = 2, DECRYPT = 3;

    private final ServerSocket server;
    private final Map<String, List<Socket>> byUser = new ConcurrentHashMap<>();
    private final List<Socket> all = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicInteger> beats = new ConcurrentHashMap<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> daemon(r, "push-send"));
    private volatile boolean running = true;

    Push(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon(this::acceptLoop, "push-accept").start();
    }

    int port() { return server.getLocalPort(); }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                all.add(s);
                daemon(() -> readLoop(s), "push-conn").start();
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    /** Parses JSON objects out of the raw stream; the "beat"s are counted, anything else is skipped. */
    private void readLoop(Socket s) {
        String uid = null;
        try (InputStream in = s.getInputStream()) {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                pending.write(buf, 0, n);
                byte[] data = pending.toByteArray();
                int consumed = 0;
                int i = 0;
                while (i < data.length) {
                    if (data[i] != '{') {
                        if (isBeat(data, i)) {                 // count the client's heartbeats
                            beats.computeIfAbsent(uid == null ? "" : uid, k -> new AtomicInteger()).incrementAndGet();
                            i += 4;
                        } else i++;
                        consumed = i;
                        continue;
                    }
                    int end = matchBrace(data, i);
                    if (end < 0) break;                       // incomplete object: wait for more
                    String text = new String(data, i, end - i + 1, StandardCharsets.UTF_8);
                    i = end + 1;
                    consumed = i;
                    try {
                        JSONObject o = JSON.parseObject(text);
                        if ("login".equals(o.getString("action")) && o.getString("userId") != null) {
                            if (uid != null) remove(uid, s);
                            uid = o.getString("userId");
                            byUser.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(s);
                            System.out.println("[push] login uid=" + uid + " device=" + o.getString("device")
                                    + " hardId=" + o.getString("hardId"));
                        }
                    } catch (Exception ignored) {
                        // not JSON after all: skipped
                    }
                }
                pending.reset();
                pending.write(data, consumed, data.length - consumed);
                if (pending.size() > 1 << 20) pending.reset();
            }
        } catch (IOException ignored) {
            // connection gone
        } finally {
            if (uid != null) remove(uid, s);
            all.remove(s);
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    private static boolean isBeat(byte[] d, int i) {
        return i + 4 <= d.length && d[i] == 'b' && d[i + 1] == 'e' && d[i + 2] == 'a' && d[i + 3] == 't';
    }

    private static int matchBrace(byte[] d, int start) {
        int depth = 0;
        boolean str = false, esc = false;
        for (int i = start; i < d.length; i++) {
            byte b = d[i];
            if (str) {
                if (esc) esc = false;
                else if (b == '\\') esc = true;
                else if (b == '"') str = false;
            } else if (b == '"') str = true;
            else if (b == '{') depth++;
            else if (b == '}' && --depth == 0) return i;
        }
        return -1;
    }

    private void remove(String uid, Socket s) {
        List<Socket> l = byUser.get(uid);
        if (l != null) l.remove(s);
    }

    boolean online(String uid) {
        List<Socket> l = byUser.get(uid);
        return l != null && !l.isEmpty();
    }

    int beats(String uid) {
        AtomicInteger n = beats.get(uid);
        return n == null ? 0 : n.get();
    }

    /** Queues one frame to every connection of the user (no-op when offline). */
    void send(String uid, int type, JSONObject payload) {
        if (uid == null) return;
        String text = payload.toJSONString();
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] frame = ByteBuffer.allocate(4 + body.length).putInt(type).put(body).array();
        sender.submit(() -> {
            List<Socket> l = byUser.get(uid);
            if (l == null) return;
            for (Socket s : l) {
                try {
                    synchronized (s) {
                        OutputStream os = s.getOutputStream();
                        os.write(frame);   // one write: type and text together
                        os.flush();
                    }
                    System.out.println("[push] -> uid=" + uid + " type=" + type + " " + text);
                } catch (IOException e) {
                    remove(uid, s);
                }
            }
        });
    }

    void stop() {
        running = false;
        try { server.close(); } catch (IOException ignored) {}
        for (Socket s : all) try { s.close(); } catch (IOException ignored) {}
        sender.shutdownNow();
    }
}
