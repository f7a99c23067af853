// Stand-in replacement for the Nautilus app's server: in-memory state (loaded from seed.json) and
// uploaded/generated file contents kept on disk in the data dir.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class Store {
    /** A refusal: becomes {code, message} in the envelope. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
        Fail(String msg) { this(1, msg); }
    }

    final File dataDir, filesDir, avatarDir, chatDir;
    final Map<String, JSONObject> companies = new LinkedHashMap<>();
    final Map<String, JSONObject> persons = new LinkedHashMap<>();   // person id -> person
    final Map<String, JSONObject> members = new LinkedHashMap<>();   // uid -> {id, personId, companyId, enabled, message}
    final Map<Integer, JSONObject> docs = new TreeMap<>();
    final Map<Integer, JSONObject> files = new TreeMap<>();
    final Map<Integer, JSONObject> outLinks = new TreeMap<>();
    final Map<Integer, JSONObject> chats = new TreeMap<>();           // kind "chat" or "share"
    final Map<Integer, JSONObject> decrypts = new TreeMap<>();
    final List<JSONObject> messages = new ArrayList<>();
    final List<JSONObject> docLogs = new ArrayList<>();
    final List<JSONObject> outLinkLogs = new ArrayList<>();
    final List<JSONObject> recharges = new ArrayList<>();
    final Map<String, List<String>> searches = new LinkedHashMap<>();
    final Map<String, JSONObject> smsCodes = new LinkedHashMap<>();
    final Map<String, JSONObject> chatImages = new LinkedHashMap<>();
    final Map<String, Integer> seq = new LinkedHashMap<>();
    JSONObject update = new JSONObject();
    JSONObject wechat = new JSONObject();
    final SecureRandom rnd = new SecureRandom();

    Store(File dataDir, JSONObject seed) throws IOException {
        this.dataDir = dataDir;
        filesDir = mk(new File(dataDir, "files"));
        avatarDir = mk(new File(dataDir, "avatars"));
        chatDir = mk(new File(dataDir, "chat"));
        load(seed);
    }

    private static File mk(File f) throws IOException {
        if (!f.isDirectory() && !f.mkdirs()) throw new IOException("cannot create " + f);
        return f;
    }

    // ---------------------------------------------------------------- seed

    static JSONObject readSeed(File explicit) throws IOException {
        List<File> candidates = new ArrayList<>();
        if (explicit != null) candidates.add(explicit);
        String prop = System.getProperty("nautilus.seed");
        if (prop != null) candidates.add(new File(prop));
        candidates.add(new File("stubs/server/seed.json"));
        try {   // next to the sources when running from target/classes
            File cls = new File(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (File d = cls; d != null; d = d.getParentFile()) candidates.add(new File(d, "stubs/server/seed.json"));
        } catch (Exception ignored) {}
        for (File f : candidates) {
            if (f.isFile()) return JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
        }
        try (InputStream in = Store.class.getResourceAsStream("/server/seed.json")) {
            if (in != null) return JSON.parseObject(new String(Http.readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        }
        throw new IOException("seed.json not found (looked at " + candidates + ")");
    }

    private void load(JSONObject seed) throws IOException {
        for (Object o : arr(seed, "companies")) { JSONObject c = (JSONObject) o; companies.put(c.getString("id"), c); }
        for (Object o : arr(seed, "users")) {
            JSONObject p = (JSONObject) o;
            JSONArray ms = p.getJSONArray("memberships");
            p.remove("memberships");
            if (!p.containsKey("devices")) p.put("devices", new JSONArray());
            if (!p.containsKey("balance")) p.put("balance", 0);
            persons.put(p.getString("id"), p);
            for (Object m : ms) {
                JSONObject mm = (JSONObject) m;
                JSONObject member = new JSONObject(true);
                member.put("id", mm.getString("uid"));
                member.put("personId", p.getString("id"));
                member.put("companyId", mm.getString("companyId") == null ? "0" : mm.getString("companyId"));
                member.put("enabled", !Boolean.FALSE.equals(mm.getBoolean("enabled")));
                member.put("message", mm.getString("message"));
                members.put(member.getString("id"), member);
            }
        }
        for (Object o : arr(seed, "folders")) {
            JSONObject d = (JSONObject) o;
            d.put("createtime", fmt(parse(d.getString("createtime"))));
            if (d.getString("updatetime") == null) d.put("updatetime", d.getString("createtime"));
            docs.put(d.getInteger("id"), d);
        }
        for (Object o : arr(seed, "files")) {
            JSONObject f = (JSONObject) o;
            JSONObject gen = f.getJSONObject("content");
            f.remove("content");
            byte[] bytes = generate(gen, f.getString("fileName"));
            f.put("createTime", fmt(parse(f.getString("createTime"))));
            if (f.getString("updateTime") == null) f.put("updateTime", f.getString("createTime"));
            f.put("optTime", f.getString("updateTime"));
            if (f.getString("key") == null) f.put("key", hex(16));
            if (!f.containsKey("stars")) f.put("stars", new JSONArray());
            storeBlob(f, bytes);
            files.put(f.getInteger("id"), f);
            log(1, f, f.getString("createBy"), parse(f.getString("createTime")));
        }
        for (Object o : arr(seed, "outLinks")) { JSONObject l = (JSONObject) o; outLinks.put(l.getInteger("id"), l); }
        for (Object o : arr(seed, "outLinkLogs")) outLinkLogs.add((JSONObject) o);
        for (Object o : arr(seed, "chats")) {
            JSONObject c = (JSONObject) o;
            JSONArray ms = c.getJSONArray("messages");
            c.remove("messages");
            if (c.getString("kind") == null) c.put("kind", "chat");
            if (c.getString("time") != null) c.put("time", parse(c.getString("time")));
            if (!c.containsKey("lastRead")) c.put("lastRead", new JSONObject());
            chats.put(c.getInteger("id"), c);
            if (ms != null) for (Object m : ms) {
                JSONObject mm = (JSONObject) m;
                JSONObject content = mm.getJSONObject("content");
                addMessage(c, mm.getString("userId"), mm.getString("type"), content, parse(mm.getString("time")));
            }
        }
        for (JSONObject c : chats.values())
            if ("share".equals(c.getString("kind"))) grant(outLinkByGuid(c.getString("guid")), c.getString("toUser"));
        for (Object o : arr(seed, "decrypts")) {
            JSONObject d = (JSONObject) o;
            for (Object fo : d.getJSONArray("files")) {
                JSONObject df = (JSONObject) fo;
                if (df.getString("key") == null) df.put("key", hex(12));
            }
            if (!d.containsKey("status")) d.put("status", 0);
            decrypts.put(d.getInteger("id"), d);
            // a pending request shows up as a docDecrypt message to its approver
            JSONObject chat = chatBetween(d.getString("applicant"), d.getString("approver"), true);
            JSONObject content = new JSONObject(true);
            content.put("text", d.getString("reason"));
            content.put("id", d.getInteger("id"));
            addMessage(chat, d.getString("applicant"), "docDecrypt", content, parse(d.getString("createTime")));
        }
        for (Object o : arr(seed, "recharges")) recharges.add((JSONObject) o);
        JSONObject s = seed.getJSONObject("searches");
        if (s != null) for (String k : s.keySet()) searches.put(k, new ArrayList<>(s.getJSONArray(k).toJavaList(String.class)));
        if (seed.getJSONObject("update") != null) update = seed.getJSONObject("update");
        if (seed.getJSONObject("wechat") != null) wechat = seed.getJSONObject("wechat");
    }

    private static JSONArray arr(JSONObject o, String k) {
        JSONArray a = o.getJSONArray(k);
        return a == null ? new JSONArray() : a;
    }

    /** Next id of a kind; the first call starts after the largest id already present. */
    synchronized int nextId(String kind, java.util.function.IntSupplier currentMax) {
        Integer cur = seq.get(kind);
        if (cur == null) cur = currentMax.getAsInt();
        seq.put(kind, cur + 1);
        return cur + 1;
    }

    int nextId(String kind, Map<Integer, ?> existing) {
        return nextId(kind, () -> existing.keySet().stream().mapToInt(Integer::intValue).max().orElse(0));
    }

    int nextId(String kind, List<JSONObject> existing) {
        return nextId(kind, () -> existing.stream().filter(o -> o.getInteger("id") != null)
                .mapToInt(o -> o.getInteger("id")).max().orElse(0));
    }

    String nextUid() {
        int max = 0;
        for (String k : members.keySet()) try { max = Math.max(max, Integer.parseInt(k)); } catch (NumberFormatException ignored) {}
        return String.valueOf(max + 1);
    }

    // ---------------------------------------------------------------- content

    /** Makes the bytes of a seeded file: {"text":..} | {"png":{w,h,color}} | {"pdf":text} | {"mp4":size}. */
    static byte[] generate(JSONObject gen, String name) throws IOException {
        if (gen == null) gen = new JSONObject();
        if (gen.containsKey("png")) {
            JSONObject p = gen.getJSONObject("png");
            return png(p.getIntValue("w") > 0 ? p.getIntValue("w") : 96, p.getIntValue("h") > 0 ? p.getIntValue("h") : 64,
                    Color.decode(p.getString("color") == null ? "#2e86de" : p.getString("color")));
        }
        if (gen.containsKey("pdf")) return pdf(gen.getString("pdf"));
        if (gen.containsKey("mp4")) {
            int size = Math.max(64, gen.getIntValue("mp4"));
            byte[] b = new byte[size];
            byte[] ftyp = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
            System.arraycopy(ftyp, 0, b, 0, ftyp.length);
            byte[] free = {0, 0, 0, 0, 'f', 'r', 'e', 'e'};
            int freeLen = size - ftyp.length;
            free[0] = (byte) (freeLen >>> 24); free[1] = (byte) (freeLen >>> 16); free[2] = (byte) (freeLen >>> 8); free[3] = (byte) freeLen;
            System.arraycopy(free, 0, b, ftyp.length, free.length);
            return b;
        }
        String text = gen.getString("text");
        return (text == null ? name : text).getBytes(StandardCharsets.UTF_8);
    }

    static byte[] png(int w, int h, Color c) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.brighter());
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.setColor(Color.WHITE);
        g.fillRect(0, h - h / 6, w, h / 6);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    static byte[] pdf(String text) {
        String t = (text == null ? "Document" : text).replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 18 Tf 72 720 Td (" + t + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] off = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            off[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : off) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static boolean isImage(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".gif") || n.endsWith(".bmp") || n.endsWith(".webp");
    }

    static boolean isText(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return n.endsWith(".txt") || n.endsWith(".md") || n.endsWith(".csv") || n.endsWith(".json") || n.endsWith(".xml") || n.endsWith(".log");
    }

    static String mime(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".bmp")) return "image/bmp";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".avi")) return "video/x-msvideo";
        if (isText(n)) return "text/plain;charset=UTF-8";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    /** "data:image/png;base64,..." thumbnail (at most 96 px) for images, "" otherwise. */
    static String icon(String name, byte[] bytes) {
        if (!isImage(name)) return "";
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
            if (src == null) return "";
            double k = Math.min(1.0, 96.0 / Math.max(src.getWidth(), src.getHeight()));
            int w = Math.max(1, (int) Math.round(src.getWidth() * k)), h = Math.max(1, (int) Math.round(src.getHeight() * k));
            BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = t.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(t, "png", bo);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(bo.toByteArray());
        } catch (Exception e) {
            return "";
        }
    }

    void storeBlob(JSONObject f, byte[] bytes) throws IOException {
        String safe = f.getString("fileName").replaceAll("[^A-Za-z0-9._-]", "_");
        File blob = new File(filesDir, f.getInteger("id") + "-" + hex(4) + "-" + safe);
        Files.write(blob.toPath(), bytes);
        f.put("blob", blob.getName());
        f.put("fileSize", (long) bytes.length);
        f.put("icon", icon(f.getString("fileName"), bytes));
    }

    File blob(JSONObject f) { return new File(filesDir, f.getString("blob")); }

    // ---------------------------------------------------------------- time / ids

    static String fmt(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(ms)); }
    static String fmtMin(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(ms)); }

    /** Parses "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" or epoch ms; null/blank -> now. */
    static long parse(String s) {
        if (s == null || s.trim().isEmpty()) return System.currentTimeMillis();
        s = s.trim();
        if (s.matches("\\d{9,}")) return Long.parseLong(s);
        for (String p : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s).getTime();
            } catch (ParseException ignored) {}
        }
        throw new Fail("时间格式错误: " + s);
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String md5Upper(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02X", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The password as the app sends it: MD5(MD5(pw)), uppercase hex. */
    static String appHash(String plain) { return md5Upper(md5Upper(plain)); }

    // ---------------------------------------------------------------- users

    JSONObject member(String uid) { return uid == null ? null : members.get(uid); }
    JSONObject person(String uid) {
        JSONObject m = member(uid);
        return m == null ? null : persons.get(m.getString("personId"));
    }
    String name(String uid) {
        JSONObject p = person(uid);
        return p == null ? "已注销用户" : p.getString("name");
    }
    String photo(String uid) {
        JSONObject p = person(uid);
        return p == null || p.getString("photo") == null ? "" : p.getString("photo");
    }
    List<String> uidsOf(JSONObject person) {
        List<String> l = new ArrayList<>();
        for (JSONObject m : members.values()) if (m.getString("personId").equals(person.getString("id"))) l.add(m.getString("id"));
        return l;
    }
    String uidOfCompany(JSONObject person, String companyId) {
        if (companyId == null) return null;
        for (String u : uidsOf(person)) if (companyId.equals(members.get(u).getString("companyId"))) return u;
        return null;
    }
    JSONObject personBy(String field, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JSONObject p : persons.values()) if (value.equalsIgnoreCase(p.getString(field))) return p;
        return null;
    }

    /** The login flag of one membership, from the member and its company's expiry date. */
    String[] loginFlag(JSONObject m) {
        if (!m.getBooleanValue("enabled")) return new String[]{"false", m.getString("message") == null ? "该企业账号已停用" : m.getString("message")};
        JSONObject c = companies.get(m.getString("companyId"));
        if (c != null && c.getString("expireDate") != null && parse(c.getString("expireDate")) + 86400000L < System.currentTimeMillis())
            return new String[]{"false", "企业“" + c.getString("name") + "”授权已于" + c.getString("expireDate") + "到期"};
        return new String[]{"true", "登录成功"};
    }

    /** UserInfo as the app reads it. */
    JSONObject userInfo(String uid) {
        JSONObject m = member(uid), p = person(uid);
        JSONObject u = new JSONObject(true);
        u.put("id", uid);
        u.put("name", p.getString("name"));
        u.put("loginName", p.getString("loginName"));
        u.put("phone", p.getString("phone") == null ? "" : p.getString("phone"));
        u.put("email", p.getString("email") == null ? "" : p.getString("email"));
        u.put("photo", p.getString("photo") == null ? "" : p.getString("photo"));
        u.put("unionId", p.getString("unionId") == null ? "" : p.getString("unionId"));
        String cid = m.getString("companyId");
        JSONObject c = companies.get(cid);
        u.put("companyId", cid);
        u.put("companyName", c == null ? "" : c.getString("name"));
        String[] flag = loginFlag(m);
        u.put("loginFlag", flag[0]);
        u.put("message", flag[1]);
        return u;
    }

    // ---------------------------------------------------------------- documents

    /** Scope of a user's documents of a type: the company id for "0", the uid for "1". */
    String scope(String uid, String type) {
        if ("1".equals(type)) return uid;
        JSONObject m = member(uid);
        String cid = m == null ? "0" : m.getString("companyId");
        if ("0".equals(cid)) throw new Fail("您尚未加入企业");
        return cid;
    }

    boolean inScope(String uid, JSONObject item) {
        String type = item.getString("type");
        if ("1".equals(type)) return uid.equals(item.getString("scope"));
        JSONObject m = member(uid);
        return m != null && m.getString("companyId").equals(item.getString("scope"));
    }

    /** Not deleted and no deleted ancestor folder. */
    boolean alive(JSONObject item, boolean isFile) {
        if (item.getBooleanValue("deleted")) return false;
        Integer pid = isFile ? item.getInteger("docId") : item.getInteger("pid");
        int guard = 0;
        while (pid != null && pid != 0 && guard++ < 1000) {
            JSONObject d = docs.get(pid);
            if (d == null || d.getBooleanValue("deleted")) return false;
            pid = d.getInteger("pid");
        }
        return true;
    }

    JSONObject folderFor(String uid, String type, int docId) {
        if (docId == 0) return null;
        JSONObject d = docs.get(docId);
        if (d == null || !alive(d, false) || !inScope(uid, d) || !type.equals(d.getString("type"))) throw new Fail("目录不存在");
        return d;
    }

    JSONObject fileFor(String uid, Integer fid) {
        JSONObject f = fid == null ? null : files.get(fid);
        if (f == null || !alive(f, true)) throw new Fail("文件不存在");
        if (!inScope(uid, f)) throw new Fail("无权访问该文件");
        return f;
    }

    /** A user reaches a file through an out-link once they opened it or it was sent to them. */
    void grant(JSONObject l, String uid) {
        if (l == null || uid == null) return;
        JSONArray g = l.getJSONArray("grantees");
        if (g == null) l.put("grantees", g = new JSONArray());
        if (!g.contains(uid)) g.add(uid);
    }

    /** In the user's scope, or shared with the user through a live out-link. */
    boolean canRead(String uid, JSONObject f) {
        if (inScope(uid, f)) return true;
        for (JSONObject l : outLinks.values())
            if (!l.getBooleanValue("deleted") && l.getIntValue("fileId") == f.getIntValue("id")
                    && (uid.equals(l.getString("owner")) || (l.getJSONArray("grantees") != null && l.getJSONArray("grantees").contains(uid))))
                return true;
        return false;
    }

    /** Rights in a folder: {isDelete,isUpload,isOutLink}. Private folders and admins get all. */
    JSONObject rights(String uid, String type, int docId) {
        JSONObject r = new JSONObject(true);
        boolean all = "1".equals(type);
        JSONObject m = member(uid);
        JSONObject c = m == null ? null : companies.get(m.getString("companyId"));
        if (c != null && c.getJSONArray("admins") != null && c.getJSONArray("admins").contains(uid)) all = true;
        JSONObject d = docId == 0 ? null : docs.get(docId);
        if (d != null && uid.equals(d.getString("creator"))) all = true;
        if (all) {
            r.put("isDelete", true); r.put("isUpload", true); r.put("isOutLink", true);
            return r;
        }
        JSONObject found = null;
        int guard = 0;
        while (d != null && found == null && guard++ < 1000) {
            JSONObject rr = d.getJSONObject("rights");
            if (rr != null) found = rr.getJSONObject(uid) != null ? rr.getJSONObject(uid) : rr.getJSONObject("default");
            Integer pid = d.getInteger("pid");
            d = pid == null || pid == 0 ? null : docs.get(pid);
        }
        if (found == null && c != null && c.getJSONObject("rights") != null) {
            JSONObject rr = c.getJSONObject("rights");
            found = rr.getJSONObject(uid) != null ? rr.getJSONObject(uid) : rr.getJSONObject("default");
        }
        if (found == null) found = new JSONObject();
        r.put("isDelete", found.getBooleanValue("isDelete"));
        r.put("isUpload", found.containsKey("isUpload") ? found.getBooleanValue("isUpload") : true);
        r.put("isOutLink", found.containsKey("isOutLink") ? found.getBooleanValue("isOutLink") : true);
        return r;
    }

    JSONObject docItem(JSONObject d) {
        JSONObject doc = new JSONObject(true);
        doc.put("id", d.getInteger("id"));
        doc.put("name", d.getString("name"));
        doc.put("pid", d.getInteger("pid"));
        doc.put("createtime", d.getString("createtime"));
        doc.put("updatetime", d.getString("updatetime"));
        doc.put("creator", Integer.valueOf(d.getString("creator")));
        JSONObject item = new JSONObject(true);
        item.put("type", "doc");
        item.put("doc", doc);
        return item;
    }

    JSONObject fileItem(JSONObject f, String uid) {
        JSONObject file = new JSONObject(true);
        file.put("id", f.getInteger("id"));
        file.put("fileName", f.getString("fileName"));
        file.put("fileSize", f.getLong("fileSize"));
        file.put("docId", f.getInteger("docId"));
        file.put("createTime", f.getString("createTime"));
        file.put("updateTime", f.getString("updateTime"));
        file.put("optTime", f.getString("optTime"));
        file.put("icon", f.getString("icon") == null ? "" : f.getString("icon"));
        file.put("starFlag", f.getJSONArray("stars").contains(uid) ? 1 : 0);
        boolean canLink = uid.equals(f.getString("createBy")) || rights(uid, f.getString("type"), f.getIntValue("docId")).getBooleanValue("isOutLink");
        file.put("outLink", canLink ? 1 : 0);
        file.put("createBy", Integer.valueOf(f.getString("createBy")));
        JSONObject item = new JSONObject(true);
        item.put("type", "file");
        item.put("file", file);
        return item;
    }

    boolean nameTaken(String type, String scope, int docId, String fileName, Integer exceptId) {
        for (JSONObject f : files.values())
            if (alive(f, true) && type.equals(f.getString("type")) && scope.equals(f.getString("scope"))
                    && f.getIntValue("docId") == docId && f.getString("fileName").equalsIgnoreCase(fileName)
                    && !f.getInteger("id").equals(exceptId)) return true;
        return false;
    }

    void log(int type, JSONObject f, String uid, long when) {
        JSONObject l = new JSONObject(true);
        l.put("id", docLogs.size() + 1);
        l.put("type", type);
        l.put("fileId", f.getInteger("id"));
        l.put("fileName", f.getString("fileName"));
        l.put("uid", uid);
        l.put("userName", name(uid));
        l.put("docType", f.getString("type"));
        l.put("scope", f.getString("scope"));
        l.put("time", when);
        l.put("createTime", fmt(when));
        docLogs.add(l);
    }

    // ---------------------------------------------------------------- out-links and chats

    JSONObject outLinkJson(JSONObject l, String base) {
        JSONObject f = files.get(l.getInteger("fileId"));
        JSONObject o = new JSONObject(true);
        o.put("id", l.getInteger("id"));
        o.put("fileId", l.getInteger("fileId"));
        o.put("fileName", f == null ? l.getString("fileName") : f.getString("fileName"));
        o.put("link", base + "doc/outLink/" + l.getString("guid"));
        o.put("startTime", l.getString("startTime"));
        o.put("endTime", l.getString("endTime"));
        o.put("password", l.getString("password"));
        o.put("openTimes", l.getInteger("openTimes"));
        o.put("viewTimes", l.getIntValue("viewTimes"));
        for (String k : new String[]{"ifCopy", "ifPrint", "ifWatermark", "bindWx"}) o.put(k, "T".equals(l.getString(k)) ? "T" : "F");
        o.put("ifDownload", l.getString("ifDownload") == null ? "0" : l.getString("ifDownload"));
        o.put("memo", l.getString("memo"));
        o.put("wxName", l.getString("wxName"));
        o.put("createTime", l.getString("createTime"));
        o.put("icon", f == null || f.getString("icon") == null ? "" : f.getString("icon"));
        return o;
    }

    JSONObject outLinkByGuid(String guid) {
        if (guid == null) return null;
        for (JSONObject l : outLinks.values()) if (guid.equals(l.getString("guid")) && !l.getBooleanValue("deleted")) return l;
        return null;
    }

    void linkLog(JSONObject l, int type, String optName, Long endTime) {
        JSONObject e = new JSONObject(true);
        e.put("outLinkId", l.getInteger("id"));
        e.put("optName", optName);
        e.put("createTime", fmt(System.currentTimeMillis()));
        if (endTime != null) e.put("endTime", fmt(endTime));
        e.put("type", type);
        outLinkLogs.add(e);
    }

    /** Why an out-link can't be opened now, or null when it can (password checked separately). */
    String linkRefusal(JSONObject l) { return linkRefusal(l, true); }

    /** As above; countOpens false skips the open-count limit (for the contents of a page already opened). */
    String linkRefusal(JSONObject l, boolean countOpens) {
        if (l == null) return "外链不存在或已删除";
        long now = System.currentTimeMillis();
        if (l.getString("startTime") != null && !l.getString("startTime").isEmpty() && parse(l.getString("startTime")) > now) return "外链尚未生效";
        if (l.getString("endTime") != null && !l.getString("endTime").isEmpty() && parse(l.getString("endTime")) < now) return "外链已过期";
        Integer open = l.getInteger("openTimes");
        if (countOpens && open != null && l.getIntValue("viewTimes") >= open) return "外链打开次数已用完";
        JSONObject f = files.get(l.getInteger("fileId"));
        if (f == null || !alive(f, true)) return "文件已删除";
        return null;
    }

    JSONObject chatBetween(String a, String b, boolean create) {
        for (JSONObject c : chats.values()) {
            if (!"chat".equals(c.getString("kind"))) continue;
            String u = c.getString("userId"), v = c.getString("anotherId");
            if ((a.equals(u) && b.equals(v)) || (a.equals(v) && b.equals(u))) return c;
        }
        if (!create) return null;
        JSONObject c = new JSONObject(true);
        int id = nextId("chat", chats);
        c.put("id", id);
        c.put("kind", "chat");
        c.put("userId", a);
        c.put("anotherId", b);
        c.put("time", System.currentTimeMillis());
        c.put("lastRead", new JSONObject());
        chats.put(id, c);
        return c;
    }

    JSONObject addMessage(JSONObject chat, String from, String type, JSONObject content, long when) {
        JSONObject m = new JSONObject(true);
        m.put("id", nextId("message", messages));
        m.put("chatId", chat.getInteger("id"));
        m.put("userId", from);
        m.put("time", when);
        m.put("type", type);
        m.put("content", content.toJSONString());
        messages.add(m);
        chat.put("time", Math.max(chat.getLongValue("time"), when));
        chat.getJSONObject("lastRead").put(from, m.getInteger("id"));
        return m;
    }

    String other(JSONObject chat, String uid) {
        return uid.equals(chat.getString("userId")) ? chat.getString("anotherId") : chat.getString("userId");
    }
}
