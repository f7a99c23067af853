// Stand-in replacement for the Nautilus app's server (the real document-security server can't be
// had): request parsing (query, form-urlencoded, multipart) and responses for the replacement.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Http {
    private Http() {}

    /** One incoming request, already routed: {@code name} is the part after the matched marker. */
    static final class Req {
        HttpExchange ex;
        String method;
        String name;          // e.g. "v2/getFiles", "removeFile", "outLink"
        String arg;           // trailing path part, e.g. the id in removeFile/{id}
        String base;          // "http://host:port/prefix/" the request came in on
        String host;          // host name only
        final Map<String, String> params = new LinkedHashMap<>();
        String fileName;      // multipart part "file"
        byte[] fileBytes;

        String p(String k) { return params.get(k); }
        String p(String k, String def) { String v = params.get(k); return v == null ? def : v; }
        String header(String k) { return ex.getRequestHeaders().getFirst(k); }
        Integer i(String k) {
            String v = params.get(k);
            if (v == null || v.trim().isEmpty()) return null;
            try { return Integer.valueOf(v.trim()); } catch (NumberFormatException e) { return null; }
        }
        int i(String k, int def) { Integer v = i(k); return v == null ? def : v; }
    }

    /** A response; either bytes or a (range of a) file. */
    static final class Resp {
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] body = new byte[0];
        File file; long from; long length;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Resp json(Object o) {
            Resp r = new Resp();
            r.body = JSON.toJSONString(o).getBytes(StandardCharsets.UTF_8);
            return r;
        }
        static Resp bytes(int status, String type, byte[] b) {
            Resp r = new Resp(); r.status = status; r.type = type; r.body = b; return r;
        }
        static Resp html(int status, String html) {
            return bytes(status, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
        static Resp notFound(String what) {
            JSONObject o = new JSONObject(true);
            o.put("code", 404);
            o.put("message", "not found: " + what);
            Resp r = json(o); r.status = 404; return r;
        }
        static Resp file(int status, String type, File f, long from, long length) {
            Resp r = new Resp(); r.status = status; r.type = type; r.file = f; r.from = from; r.length = length;
            return r;
        }
    }

    static void parseQuery(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(dec(k), dec(v));
        }
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    /** Reads the body into params (form or multipart; the part named "file" becomes the upload). */
    static void parseBody(Req r) throws IOException {
        byte[] body = readAll(r.ex.getRequestBody());
        if (body.length == 0) return;
        String ct = r.header("Content-Type");
        ct = ct == null ? "" : ct;
        String lct = ct.toLowerCase();
        if (lct.startsWith("multipart/")) {
            String boundary = null;
            for (String part : ct.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("boundary=")) {
                    boundary = part.substring(9).trim();
                    if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
                        boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
            if (boundary != null) parseMultipart(r, body, boundary);
        } else if (lct.contains("json")) {
            try {
                JSONObject o = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                for (String k : o.keySet()) if (o.get(k) != null) r.params.put(k, String.valueOf(o.get(k)));
            } catch (Exception ignored) {}
        } else {
            // form-urlencoded (also accepted when the type is missing)
            parseQuery(new String(body, StandardCharsets.UTF_8), r.params);
        }
    }

    private static void parseMultipart(Req r, byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // end
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            else if (start < body.length && body[start] == '\n') start += 1;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;                      // strip the CRLF before the next delimiter
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int skip = 4;
            if (hdrEnd < 0 || hdrEnd > end) { hdrEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); skip = 2; }
            if (hdrEnd >= 0 && hdrEnd <= end) {
                String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
                int dataStart = hdrEnd + skip;
                byte[] data = new byte[Math.max(0, end - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                String name = null, filename = null;
                for (String line : headers.split("\r?\n")) {
                    if (line.toLowerCase().startsWith("content-disposition:")) {
                        name = attr(line, "name");
                        filename = attr(line, "filename");
                    }
                }
                if (name != null) {
                    if (filename != null) {
                        if ("file".equals(name) || r.fileBytes == null) {
                            r.fileName = filename;
                            r.fileBytes = data;
                        }
                    } else {
                        r.params.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static String attr(String line, String key) {
        // matches key="value" but not e.g. filename when looking for name
        String l = line;
        int i = 0;
        while ((i = l.indexOf(key + "=", i)) >= 0) {
            char before = i == 0 ? ' ' : l.charAt(i - 1);
            if (before == ' ' || before == ';') {
                int s = i + key.length() + 1;
                if (s < l.length() && l.charAt(s) == '"') {
                    int e = l.indexOf('"', s + 1);
                    return e < 0 ? l.substring(s + 1) : l.substring(s + 1, e);
                }
                int e = l.indexOf(';', s);
                return (e < 0 ? l.substring(s) : l.substring(s, e)).trim();
            }
            i += key.length();
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Writes a response; HEAD requests get the headers (with Content-Length) and no body. */
    static void send(HttpExchange ex, Resp r) throws IOException {
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.getResponseHeaders().set("Content-Type", r.type);
        for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        long len = r.file != null ? r.length : r.body.length;
        if (head) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(len));
            ex.sendResponseHeaders(r.status, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(r.status, len == 0 ? -1 : len);
        if (len > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                if (r.file != null) {
                    try (RandomAccessFile raf = new RandomAccessFile(r.file, "r")) {
                        raf.seek(r.from);
                        byte[] buf = new byte[16384];
                        long left = r.length;
                        while (left > 0) {
                            int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                            if (n < 0) break;
                            os.write(buf, 0, n);
                            left -= n;
                        }
                    }
                } else {
                    os.write(r.body);
                }
            }
        }
        ex.close();
    }
}
