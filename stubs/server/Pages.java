// Stand-in replacement for the Nautilus app's server: everything outside api/ — file downloads
// (download/{id}, breakpointDownloadForApp/{id} with Range "bytes=S-E" or "bytes:S-E"), avatars
// (userLogo/{id}), the out-link and decrypt-view HTML pages (doc/outLink/{guid}, doc/view/{key})
// and the update check (my/update_target.html).
package server;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import server.Http.Req;
import server.Http.Resp;

final class Pages {
    private final Store s;
    private final Api api;

    Pages(Store s, Api api) { this.s = s; this.api = api; }

    // ------------------------------------------------------------------ files

    /** Serves a file, honouring a Range header written with '=' or ':' (206), else the whole file (200). */
    static Resp serve(Req r, File f, String mime, String downloadName) {
        if (f == null || !f.isFile()) return Resp.notFound("file");
        long len = f.length();
        String range = r.header("Range");
        Resp out;
        if (range != null && range.trim().toLowerCase(Locale.ROOT).startsWith("bytes") && range.trim().length() > 6) {
            String spec = range.trim().substring(6).trim();          // after "bytes=" / "bytes:"
            int comma = spec.indexOf(',');
            if (comma >= 0) spec = spec.substring(0, comma);
            int dash = spec.indexOf('-');
            long start, end;
            try {
                if (dash < 0) throw new NumberFormatException();
                String a = spec.substring(0, dash).trim(), b = spec.substring(dash + 1).trim();
                if (a.isEmpty()) { start = Math.max(0, len - Long.parseLong(b)); end = len - 1; }
                else { start = Long.parseLong(a); end = b.isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(b)); }
            } catch (NumberFormatException e) {
                Resp bad = Resp.bytes(416, "text/plain", "bad range".getBytes(StandardCharsets.UTF_8));
                bad.headers.put("Content-Range", "bytes */" + len);
                return bad;
            }
            if (start >= len || start > end) {
                Resp bad = Resp.bytes(416, "text/plain", new byte[0]);
                bad.headers.put("Content-Range", "bytes */" + len);
                return bad;
            }
            out = Resp.file(206, mime, f, start, end - start + 1);
            out.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
        } else {
            out = Resp.file(200, mime, f, 0, len);
        }
        out.headers.put("Accept-Ranges", "bytes");
        if (downloadName != null) {
            try {
                out.headers.put("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(downloadName, "UTF-8").replace("+", "%20"));
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** download/{fileId} (no uid; images for the pager) and download//{chatImage}. */
    Resp download(Req r, String rest) {
        String key = rest.replaceAll("^/+", "");
        if (key.matches("\\d+")) {
            JSONObject f = s.files.get(Integer.valueOf(key));
            if (f != null && s.alive(f, true)) return serve(r, s.blob(f), Store.mime(f.getString("fileName")), null);
        }
        if (key.matches("[A-Za-z0-9._-]+")) {
            File img = new File(s.chatDir, key);
            if (img.isFile()) return serve(r, img, Store.mime(key), null);
        }
        return Resp.notFound("download/" + key);
    }

    /** breakpointDownloadForApp/{fileId}?uid= — the file, in range parts. */
    Resp breakpoint(Req r, String rest) {
        String key = rest.replaceAll("^/+|/+$", "");
        JSONObject f = key.matches("\\d+") ? s.files.get(Integer.valueOf(key)) : null;
        if (f == null || !s.alive(f, true)) return Resp.notFound("file " + key);
        String uid = r.p("uid");
        if (uid == null || s.member(uid) == null) return json(401, "用户不存在或未登录");
        if (!s.canRead(uid, f)) return json(403, "无权下载该文件");
        return serve(r, s.blob(f), Store.mime(f.getString("fileName")), null);
    }

    private static Resp json(int status, String msg) {
        Resp x = Resp.json(Api.env(status, msg, null, false));
        x.status = status;
        return x;
    }

    /** userLogo/{uid}?photo=… — the uploaded avatar, or a generated one. */
    Resp userLogo(Req r, String rest) {
        String uid = rest.replaceAll("^/+|/+$", "");
        JSONObject p = s.person(uid);
        if (p != null && p.getString("photo") != null && !p.getString("photo").isEmpty()) {
            File f = new File(s.avatarDir, p.getString("photo"));
            if (f.isFile()) return serve(r, f, Store.mime(f.getName()), null);
        }
        try {
            int h = Math.abs((p == null ? uid : p.getString("id")).hashCode());
            Color c = Color.getHSBColor((h % 360) / 360f, 0.45f, 0.85f);
            return Resp.bytes(200, "image/png", Store.png(96, 96, c));
        } catch (Exception e) {
            return Resp.notFound("avatar");
        }
    }

    // ------------------------------------------------------------------ update

    Resp my(Req r, String rest) {
        String name = rest.replaceAll("^/+", "");
        if ("update_target.html".equals(name)) {
            JSONObject o = new JSONObject(true);
            o.put("versionCode", s.update.getIntValue("versionCode"));
            o.put("versionName", s.update.getString("versionName"));
            o.put("updateMessage", s.update.getString("updateMessage"));
            o.put("url", r.base + "my/" + s.update.getString("apk"));
            return Resp.json(o);
        }
        String apk = s.update.getString("apk");
        if (apk != null && apk.equals(name)) {
            File f = new File(s.dataDir, apk);
            if (f.isFile()) return serve(r, f, Store.mime(apk), apk);
        }
        return Resp.notFound("my/" + name);
    }

    // ------------------------------------------------------------------ HTML pages

    /** doc/outLink/{guid}[/raw] and doc/view/{key}[/raw]. */
    Resp doc(Req r, String rest) {
        String[] parts = rest.replaceAll("^/+|/+$", "").split("/");
        boolean raw = parts.length > 2 && "raw".equals(parts[2]);
        if (parts.length >= 2 && "outLink".equals(parts[0])) return outLink(r, parts[1], raw);
        if (parts.length >= 2 && "view".equals(parts[0])) return view(r, parts[1], raw);
        return Resp.notFound("doc/" + rest);
    }

    private Resp outLink(Req r, String guid, boolean raw) {
        JSONObject l = s.outLinkByGuid(guid);
        if (l == null) return Resp.html(404, page("外链不存在", "<p class=err>外链不存在或已被删除</p>"));
        String why = s.linkRefusal(l, !raw);
        if (why != null) return Resp.html(403, page("无法打开", "<p class=err>" + esc(why) + "</p>"));
        String uid = r.p("userId");
        if (uid != null && s.member(uid) == null) uid = null;
        if ("T".equals(l.getString("bindWx")) && uid == null) {
            // bound to the first WeChat user who opens it; "wx" stands in for the WeChat OAuth identity
            String wx = r.p("wx");
            if (blankOrNull(wx)) return Resp.html(403, page("需要授权", "<p class=err>该外链需要微信授权，请在微信或鹦鹉螺 App 中打开</p>"));
            if (blankOrNull(l.getString("wxName"))) l.put("wxName", wx.trim());
            else if (!l.getString("wxName").equals(wx.trim())) return Resp.html(403, page("无法打开", "<p class=err>该外链已绑定其他微信用户</p>"));
        }
        String pw = l.getString("password");
        String given = r.p("password");
        if (pw != null && !pw.isEmpty() && !pw.equals(given)) {
            if (raw) return Resp.html(403, page("需要密码", "<p class=err>需要密码</p>"));
            String msg = given == null ? "该外链已加密，请输入密码" : "密码错误，请重新输入";
            String form = "<p>" + esc(msg) + "</p><form method=get>"
                    + (uid == null ? "" : "<input type=hidden name=userId value=\"" + esc(uid) + "\">")
                    + "<input type=password name=password autofocus> <button type=submit>打开</button></form>";
            return Resp.html(200, page("请输入密码", form));
        }
        JSONObject f = s.files.get(l.getInteger("fileId"));
        if (raw) {
            boolean dl = "1".equals(r.p("download"));
            if (dl && "0".equals(l.getString("ifDownload"))) return Resp.html(403, page("不允许下载", "<p class=err>该外链不允许下载</p>"));
            return serve(r, s.blob(f), Store.mime(f.getString("fileName")), dl ? f.getString("fileName") : null);
        }
        api.opened(l, uid);
        String q = "?" + (given == null ? "" : "password=" + enc(given) + "&") + (uid == null ? "" : "userId=" + enc(uid) + "&")
                + (r.p("wx") == null ? "" : "wx=" + enc(r.p("wx")) + "&");
        String rawUrl = enc(guid) + "/raw" + q;
        StringBuilder b = new StringBuilder();
        b.append("<p class=meta>").append(size(f.getLongValue("fileSize"))).append(" · 分享者 ").append(esc(s.name(l.getString("owner"))))
                .append(" · 已打开 ").append(l.getIntValue("viewTimes")).append(l.getInteger("openTimes") == null ? " 次" : " / " + l.getInteger("openTimes") + " 次");
        if (l.getString("endTime") != null) b.append(" · 有效期至 ").append(esc(l.getString("endTime")));
        b.append("</p>");
        b.append(preview(f, rawUrl));
        if (!"0".equals(l.getString("ifDownload"))) b.append("<p><a class=btn href=\"").append(rawUrl).append("download=1\">下载</a></p>");
        String wm = "T".equals(l.getString("ifWatermark")) ? (uid == null ? "访客" : s.name(uid)) + " " + Store.fmtMin(System.currentTimeMillis()) : null;
        return Resp.html(200, page(f.getString("fileName"), b.toString(), wm, !"T".equals(l.getString("ifCopy")), !"T".equals(l.getString("ifPrint"))));
    }

    private Resp view(Req r, String key, boolean raw) {
        JSONObject hit = null, file = null;
        for (JSONObject d : s.decrypts.values())
            for (Object o : d.getJSONArray("files")) {
                JSONObject df = (JSONObject) o;
                if (key.equals(df.getString("key"))) { hit = d; file = s.files.get(df.getInteger("fileId")); }
            }
        if (hit == null || file == null || !s.alive(file, true)) return Resp.html(404, page("文件不存在", "<p class=err>文件不存在或已删除</p>"));
        if (raw) return serve(r, s.blob(file), Store.mime(file.getString("fileName")), null);
        String status = hit.getIntValue("status") == 0 ? "待审批" : hit.getIntValue("status") == 1 ? "已通过" : "已拒绝";
        String body = "<p class=meta>" + size(file.getLongValue("fileSize")) + " · 申请人 " + esc(s.name(hit.getString("applicant")))
                + " · " + status + "</p><p>申请理由：" + esc(hit.getString("reason")) + "</p>" + preview(file, enc(key) + "/raw");
        return Resp.html(200, page(file.getString("fileName"), body, s.name(hit.getString("approver")), true, true));
    }

    private String preview(JSONObject f, String rawUrl) {
        String name = f.getString("fileName");
        String n = name.toLowerCase(Locale.ROOT);
        if (Store.isImage(name)) return "<p><img src=\"" + rawUrl + "\" alt=\"" + esc(name) + "\"></p>";
        if (n.endsWith(".mp4")) return "<p><video controls src=\"" + rawUrl + "\"></video></p>";
        if (Store.isText(name)) {
            try {
                byte[] b = Files.readAllBytes(s.blob(f).toPath());
                String t = new String(b, 0, Math.min(b.length, 200_000), StandardCharsets.UTF_8);
                return "<pre>" + esc(t) + "</pre>";
            } catch (Exception e) {
                return "<p class=err>无法读取文件</p>";
            }
        }
        return "<p><a class=btn href=\"" + rawUrl + "\">在线查看</a></p>";
    }

    // ------------------------------------------------------------------ helpers

    private static String page(String title, String body) { return page(title, body, null, false, false); }

    private static String page(String title, String body, String watermark, boolean noCopy, boolean noPrint) {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>").append(esc(title)).append("</title><style>"
                + "body{font-family:sans-serif;margin:16px;color:#222}h2{word-break:break-all}.meta{color:#888;font-size:13px}"
                + ".err{color:#c0392b}img,video{max-width:100%}pre{white-space:pre-wrap;background:#f6f6f6;padding:8px}"
                + ".btn{display:inline-block;padding:6px 14px;background:#1ea8ff;color:#fff;text-decoration:none;border-radius:4px}"
                + ".wm{position:fixed;inset:0;pointer-events:none;display:flex;align-items:center;justify-content:center;"
                + "transform:rotate(-30deg);color:rgba(0,0,0,.12);font-size:28px}");
        if (noCopy) h.append("body{-webkit-user-select:none;user-select:none}");
        if (noPrint) h.append("@media print{body{display:none}}");
        h.append("</style></head><body><h2>").append(esc(title)).append("</h2>").append(body);
        if (watermark != null) h.append("<div class=wm>").append(esc(watermark)).append("</div>");
        return h.append("</body></html>").toString();
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static boolean blankOrNull(String s) { return s == null || s.trim().isEmpty(); }

    private static String size(long b) {
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format("%.1f KB", b / 1024.0);
        return String.format("%.1f MB", b / 1024.0 / 1024.0);
    }
}
