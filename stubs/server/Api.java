// Stand-in replacement for the Nautilus app's server: the {base}api/<name> endpoints, one lambda
// per name, answering from the Store in the {code, message, data} envelope that the app parses.
// Responses whose callers parse data as a list (ApiListResponse) or a map (ApiResponse) carry exactly
// that shape; "message only" answers carry no data at all.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.imageio.ImageIO;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import server.Http.Req;
import server.Store.Fail;

final class Api {
    interface Handler { Object handle(Req r) throws Exception; }

    final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Store s;
    private final Push push;
    /** Last SMS text per phone number (the server's stand-in for an SMS gateway; also printed). */
    final Map<String, String> smsOutbox = new LinkedHashMap<>();

    Api(Store store, Push push) {
        this.s = store;
        this.push = push;
        account();
        documents();
        outLinks();
        chats();
    }

    // ------------------------------------------------------------------ envelope helpers

    static JSONObject ok() { return env(0, "success", null, false); }
    static JSONObject ok(Object data) { return env(0, "success", data, true); }
    static JSONObject env(int code, String msg, Object data, boolean withData) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("message", msg);
        if (withData) o.put("data", data);
        return o;
    }

    private void on(String name, Handler h) { routes.put(name, h); }

    private String me(Req r) {
        String uid = r.p("uid");
        JSONObject m = uid == null ? null : s.member(uid);
        if (m == null) throw new Fail("用户不存在或未登录");
        String[] flag = s.loginFlag(m);
        if (!"true".equals(flag[0])) throw new Fail(flag[1]);
        return uid;
    }

    private static String req(Req r, String k, String msg) {
        String v = r.p(k);
        if (v == null || v.trim().isEmpty()) throw new Fail(msg);
        return v.trim();
    }

    private static boolean truthy(String v, boolean def) {
        if (v == null || v.isEmpty()) return def;
        return "1".equals(v) || "true".equalsIgnoreCase(v) || "T".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v);
    }

    private static List<Object> page(List<?> all, Req r) {
        int pn = Math.max(1, r.i("pageNumber", 1)), ps = r.i("pageSize", 10);
        if (ps <= 0) ps = 10;
        List<Object> out = new ArrayList<>();
        for (int i = (pn - 1) * ps; i < all.size() && i < pn * ps; i++) out.add(all.get(i));
        return out;
    }

    void sms(String phone, String text) {
        smsOutbox.put(phone, text);
        System.out.println("[sms] to " + phone + ": " + text);
    }

    private static final String PHONE = "^1\\d{10}$";

    // ------------------------------------------------------------------ account

    private JSONObject loginAnswer(JSONObject person, String companyId, String device, String deviceName, String hardId) {
        JSONArray list = new JSONArray();
        for (String uid : s.uidsOf(person)) {
            if (companyId != null && !companyId.isEmpty() && !companyId.equals(s.member(uid).getString("companyId"))) continue;
            list.add(s.userInfo(uid));
        }
        if (list.isEmpty()) throw new Fail("该账号不属于所选企业");
        boolean any = false;
        for (Object o : list) any |= "true".equals(((JSONObject) o).getString("loginFlag"));
        if (!any) throw new Fail(((JSONObject) list.get(0)).getString("message"));
        // record the device
        JSONArray devs = person.getJSONArray("devices");
        String key = hardId == null || hardId.isEmpty() ? deviceName : hardId;
        JSONObject dev = null;
        for (Object o : devs) {
            JSONObject d = (JSONObject) o;
            String k = d.getString("hardId") == null || d.getString("hardId").isEmpty() ? d.getString("deviceName") : d.getString("hardId");
            if (k != null && k.equals(key)) dev = d;
        }
        if (dev == null) {
            dev = new JSONObject(true);
            dev.put("id", s.nextId("device", () -> s.persons.values().stream().flatMap(p -> p.getJSONArray("devices").stream())
                    .mapToInt(d -> ((JSONObject) d).getIntValue("id")).max().orElse(0)));
            devs.add(dev);
        }
        dev.put("device", device == null ? "android" : device);
        if (deviceName != null && !deviceName.isEmpty()) dev.put("deviceName", deviceName);
        else if (dev.getString("deviceName") == null) dev.put("deviceName", dev.getString("device"));
        dev.put("hardId", hardId);
        dev.put("loginTime", Store.fmt(System.currentTimeMillis()));
        return ok(list);
    }

    private void checkSms(String phone, String type, String code) {
        JSONObject e = s.smsCodes.get(type + ":" + phone);
        if (e == null || e.getLongValue("expires") < System.currentTimeMillis() || !e.getString("code").equals(code == null ? "" : code.trim()))
            throw new Fail("验证码错误或已过期");
        s.smsCodes.remove(type + ":" + phone);
    }

    private void account() {
        on("login", r -> {
            String account = req(r, "account", "请输入账号");
            String pw = req(r, "password", "请输入密码");
            JSONObject p = s.personBy("loginName", account);
            if (p == null) p = s.personBy("phone", account);
            if (p == null) p = s.personBy("email", account);
            if (p == null || !pw.equalsIgnoreCase(p.getString("password"))) throw new Fail("账号或密码错误");
            return loginAnswer(p, r.p("companyId"), r.p("device"), r.p("deviceName"), r.p("hardId"));
        });
        on("wxLogin", r -> {
            String code = req(r, "code", "微信授权失败");
            JSONObject p = s.personBy("unionId", code);   // the code stands for the WeChat identity
            if (p == null) throw new Fail("该微信尚未绑定账号，请先用账号密码登录后绑定微信");
            return loginAnswer(p, null, "android", "微信登录", r.p("hardId"));
        });
        on("wxBind", r -> {
            String uid = me(r);
            String code = req(r, "code", "微信授权失败");
            JSONObject other = s.personBy("unionId", code), p = s.person(uid);
            if (other != null && other != p) throw new Fail("该微信已绑定其他账号");
            p.put("unionId", code);
            return ok(s.userInfo(uid));
        });
        on("getSmsCode", r -> {
            String phone = req(r, "phoneNo", "请输入手机号码");
            if (!phone.matches(PHONE)) throw new Fail("手机号码格式不正确");
            String type = r.p("type", "bindPhoneNo");
            JSONObject owner = s.personBy("phone", phone);
            if ("getPassword".equals(type)) {
                if (owner == null) throw new Fail("该手机号未注册");
            } else if ("bindPhoneNo".equals(type)) {
                String uid = me(r);
                if (owner != null && owner != s.person(uid)) throw new Fail("该手机号已被其他账号绑定");
            } else if ("register".equals(type)) {
                if (owner != null) throw new Fail("该手机号已注册");
            } else throw new Fail("未知的验证码类型");
            String code = String.format("%06d", s.rnd.nextInt(1000000));
            JSONObject e = new JSONObject();
            e.put("code", code);
            e.put("expires", System.currentTimeMillis() + 5 * 60_000L);
            s.smsCodes.put(type + ":" + phone, e);
            sms(phone, "您的验证码是 " + code + "，5分钟内有效。");
            return ok();
        });
        on("getPassword", r -> {
            String phone = req(r, "phoneNo", "请输入手机号码");
            JSONObject p = s.personBy("phone", phone);
            if (p == null) throw new Fail("该手机号未注册");
            checkSms(phone, "getPassword", r.p("code"));
            String pw = String.format("%06d", s.rnd.nextInt(1000000));
            p.put("password", Store.appHash(pw));
            sms(phone, "您的密码已重置，新密码为 " + pw);
            return ok();
        });
        on("bindPhoneNo", r -> {
            String uid = me(r);
            String phone = req(r, "phoneNo", "请输入手机号码");
            if (!phone.matches(PHONE)) throw new Fail("手机号码格式不正确");
            JSONObject owner = s.personBy("phone", phone), p = s.person(uid);
            if (owner != null && owner != p) throw new Fail("该手机号已被其他账号绑定");
            checkSms(phone, "bindPhoneNo", r.p("code"));
            p.put("phone", phone);
            return ok(s.userInfo(uid));
        });
        on("modifyPasswd", r -> {
            JSONObject p = s.person(me(r));
            String orig = r.p("OriginalPassword", ""), neu = req(r, "NewPassword", "请输入新密码");
            if (!orig.equalsIgnoreCase(p.getString("password"))) throw new Fail("原密码错误");
            p.put("password", neu.toUpperCase(Locale.ROOT));
            return ok();
        });
        on("updateUserInfo", r -> {
            JSONObject p = s.person(me(r));
            if (r.p("name") == null && r.p("email") == null) throw new Fail("没有要修改的内容");
            if (r.p("name") != null) {
                String n = r.p("name").trim();
                if (n.isEmpty()) throw new Fail("昵称不能为空");
                if (n.length() > 16) throw new Fail("昵称最多16个字");
                p.put("name", n);
            }
            if (r.p("email") != null) {
                String e = r.p("email").trim();
                if (!e.isEmpty() && !e.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) throw new Fail("邮箱格式不正确");
                JSONObject other = s.personBy("email", e);
                if (!e.isEmpty() && other != null && other != p) throw new Fail("该邮箱已被使用");
                p.put("email", e);
            }
            return ok();
        });
        on("deleteUser", r -> {
            JSONObject p = s.person(me(r));
            for (String uid : s.uidsOf(p)) s.members.remove(uid);
            s.persons.remove(p.getString("id"));
            return ok();
        });
        on("modifyAvatar", r -> {
            JSONObject p = s.person(me(r));
            if (r.fileBytes == null || r.fileBytes.length == 0) throw new Fail("请选择图片");
            boolean image = Store.isImage(r.fileName);
            try { image |= ImageIO.read(new ByteArrayInputStream(r.fileBytes)) != null; } catch (Exception ignored) {}
            if (!image) throw new Fail("图片格式不正确");
            String ext = r.fileName != null && r.fileName.contains(".") ? r.fileName.substring(r.fileName.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".png";
            if (!ext.matches("\\.[a-z0-9]{1,5}")) ext = ".png";
            String photo = p.getString("id") + "-" + s.hex(6) + ext;
            Files.write(new File(s.avatarDir, photo).toPath(), r.fileBytes);
            p.put("photo", photo);
            return ok(photo);
        });
        on("updateDeviceId", r -> {
            s.person(me(r)).put("pushDeviceId", r.p("deviceId"));
            return ok();
        });
        on("getUserDevices", r -> {
            List<JSONObject> l = s.person(me(r)).getJSONArray("devices").toJavaList(JSONObject.class);
            l.sort(Comparator.comparing((JSONObject d) -> d.getString("loginTime") == null ? "" : d.getString("loginTime")).reversed());
            return ok(l);
        });
        on("deleteUserDevice", r -> {
            JSONArray devs = s.person(me(r)).getJSONArray("devices");
            String id = req(r, "id", "设备不存在");
            if (!devs.removeIf(d -> id.equals(((JSONObject) d).getString("id")))) throw new Fail("设备不存在");
            return ok();
        });
        on("getSocketInfo", r -> {
            me(r);
            JSONObject d = new JSONObject(true);
            d.put("hostname", r.host);
            d.put("port", push.port());
            return ok(d);
        });
        on("favoriteContacts", r -> {
            String uid = me(r);
            Set<String> ids = new LinkedHashSet<>();
            List<JSONObject> cs = new ArrayList<>(s.chats.values());
            cs.sort(Comparator.comparingLong((JSONObject c) -> c.getLongValue("time")).reversed());
            for (JSONObject c : cs)
                if ("chat".equals(c.getString("kind")) && (uid.equals(c.getString("userId")) || uid.equals(c.getString("anotherId"))))
                    ids.add(s.other(c, uid));
            String cid = s.member(uid).getString("companyId");
            if (!"0".equals(cid)) for (JSONObject m : s.members.values()) if (cid.equals(m.getString("companyId"))) ids.add(m.getString("id"));
            ids.remove(uid);
            JSONArray out = new JSONArray();
            for (String id : ids) {
                if (s.member(id) == null) continue;
                JSONObject u = s.userInfo(id);
                JSONObject c = new JSONObject(true);
                for (String k : new String[]{"id", "name", "photo", "phone", "companyId", "companyName"}) c.put(k, u.get(k));
                out.add(c);
            }
            return ok(out);
        });
        on("checkPhone", r -> {
            me(r);
            String phone = req(r, "phoneNo", "请输入手机号码").replaceAll("[\\s-]", "");
            if (phone.startsWith("+86")) phone = phone.substring(3);
            JSONObject p = s.personBy("phone", phone);
            if (p == null) throw new Fail("该手机号未注册");
            List<String> uids = s.uidsOf(p);
            String pick = uids.get(0);
            for (String u : uids) if (u.equals(s.uidOfCompany(p, r.p("companyId")))) pick = u;
            JSONObject d = new JSONObject();
            d.put("userId", Integer.valueOf(pick));
            return ok(d);
        });
        on("register", r -> {
            String inviter = r.p("uid") == null ? null : me(r);   // no uid: RegisterActivity's own sign-up
            String phone = req(r, "phoneNo", "请输入手机号码").replaceAll("[\\s-]", "");
            if (phone.startsWith("+86")) phone = phone.substring(3);
            if (!phone.matches(PHONE)) throw new Fail("手机号码格式不正确");
            if (s.personBy("phone", phone) != null) throw new Fail("该手机号已注册");
            String name = r.p("name", "").trim().isEmpty() ? phone : r.p("name").trim();
            String pw = String.format("%06d", s.rnd.nextInt(1000000));
            JSONObject p = new JSONObject(true);
            int pid = s.persons.keySet().stream().mapToInt(k -> { try { return Integer.parseInt(k); } catch (NumberFormatException e) { return 0; } }).max().orElse(0) + 1;
            p.put("id", String.valueOf(pid));
            p.put("loginName", phone);
            p.put("name", name);
            p.put("phone", phone);
            p.put("email", "");
            p.put("password", Store.appHash(pw));
            p.put("photo", "");
            p.put("unionId", "");
            p.put("balance", 0);
            p.put("devices", new JSONArray());
            s.persons.put(p.getString("id"), p);
            String uid = s.nextUid();
            JSONObject m = new JSONObject(true);
            m.put("id", uid);
            m.put("personId", p.getString("id"));
            m.put("companyId", "0");
            m.put("enabled", true);
            s.members.put(uid, m);
            sms(phone, (inviter == null ? "欢迎注册鹦鹉螺" : s.name(inviter) + "邀请您使用鹦鹉螺查看文件") + "，登录账号 " + phone + "，初始密码 " + pw);
            JSONObject d = new JSONObject();
            d.put("userId", Integer.valueOf(uid));
            return ok(d);
        });
        on("getUserWatermark", r -> {
            JSONObject p = s.person(me(r));
            JSONObject w = p.getJSONObject("watermark");
            JSONObject d = new JSONObject(true);
            d.put("showDateTime", truthy(w == null ? null : w.getString("showDateTime"), true) ? "T" : "F");   // the app's "T"/"F"
            d.put("showUserName", truthy(w == null ? null : w.getString("showUserName"), true) ? "T" : "F");
            d.put("content", w == null || w.getString("content") == null ? "" : w.getString("content"));
            return ok(d);
        });
        on("saveUserWatermark", r -> {
            JSONObject p = s.person(me(r));
            JSONObject w = new JSONObject(true);
            w.put("showDateTime", r.p("showDateTime", "1"));
            w.put("showUserName", r.p("showUserName", "1"));
            w.put("content", r.p("content", ""));
            p.put("watermark", w);
            return ok();
        });
        on("getAccountBalance", r -> {
            JSONObject d = new JSONObject();
            d.put("balance", s.person(me(r)).getBigDecimal("balance"));
            return ok(d);
        });
        on("userRecharge", r -> {
            me(r);
            Integer amount = r.i("amount");
            if (amount == null || amount <= 0) throw new Fail("充值金额不正确");
            String appId = s.wechat.getString("appId"), partnerId = s.wechat.getString("partnerId"), key = s.wechat.getString("apiKey");
            JSONObject o = new JSONObject(true);
            // This stub makes the prepayId itself from the current time plus random hex and never
            // calls WeChat Pay, whereas a real WeChat Pay prepay id is issued by WeChat's
            // unified-order API. A payment the app starts with this id therefore matches no real
            // WeChat order, and nothing in this handler changes the person's balance.
            o.put("prepayId", "wx" + new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + s.hex(8));
            o.put("nonceStr", s.hex(16));
            o.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            o.put("package", "Sign=WXPay");
            o.put("paySign", Store.md5Upper("appid=" + appId + "&noncestr=" + o.getString("nonceStr") + "&package=Sign=WXPay&partnerid="
                    + partnerId + "&prepayid=" + o.getString("prepayId") + "&timestamp=" + o.getString("timestamp") + "&key=" + key));
            return ok(o);
        });
        on("rechargeRecord", r -> {
            String pid = s.person(me(r)).getString("id");
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject rec : s.recharges) if (pid.equals(rec.getString("personId"))) {
                JSONObject o = new JSONObject(true);
                for (String k : new String[]{"memo", "amount", "unused", "validTime", "createTime"}) o.put(k, rec.get(k));
                l.add(o);
            }
            l.sort(Comparator.comparing((JSONObject o) -> o.getString("createTime")).reversed());
            return ok(page(l, r));
        });
    }

    // ------------------------------------------------------------------ documents

    private void documents() {
        on("v2/getFiles", r -> {
            String uid = me(r), type = r.p("type", "0");
            int docId = r.i("docId", 0);
            String scope = s.scope(uid, type);
            s.folderFor(uid, type, docId);
            List<JSONObject> ds = new ArrayList<>(), fs = new ArrayList<>();
            for (JSONObject d : s.docs.values())
                if (!d.getBooleanValue("deleted") && type.equals(d.getString("type")) && scope.equals(d.getString("scope")) && d.getIntValue("pid") == docId) ds.add(d);
            for (JSONObject f : s.files.values())
                if (!f.getBooleanValue("deleted") && type.equals(f.getString("type")) && scope.equals(f.getString("scope")) && f.getIntValue("docId") == docId) fs.add(f);
            ds.sort(Comparator.comparing(d -> d.getString("name")));
            fs.sort(Comparator.comparing((JSONObject f) -> f.getString("updateTime")).reversed());
            JSONArray out = new JSONArray();
            for (JSONObject d : ds) out.add(s.docItem(d));
            for (JSONObject f : fs) out.add(s.fileItem(f, uid));
            return ok(out);
        });
        on("getDocAuth", r -> {
            String uid = me(r);
            int id = r.i("id", 0);
            String type = "0";
            if (id != 0) {
                JSONObject d = s.docs.get(id);
                if (d == null || !s.alive(d, false) || !s.inScope(uid, d)) throw new Fail("目录不存在或无权访问");
                type = d.getString("type");
            } else s.scope(uid, "0");
            return ok(s.rights(uid, type, id));
        });
        on("addDoc", r -> {
            String uid = me(r), type = r.p("type", "0");
            String name = req(r, "name", "目录名称不能为空");
            if (name.contains("/") || name.contains("\\")) throw new Fail("目录名称不能包含 / 或 \\");
            int pid = r.i("pid", 0);
            String scope = s.scope(uid, type);
            s.folderFor(uid, type, pid);
            if (!s.rights(uid, type, pid).getBooleanValue("isUpload")) throw new Fail("没有在该目录新建目录的权限");
            for (JSONObject d : s.docs.values())
                if (!d.getBooleanValue("deleted") && type.equals(d.getString("type")) && scope.equals(d.getString("scope"))
                        && d.getIntValue("pid") == pid && d.getString("name").equalsIgnoreCase(name)) throw new Fail("目录已存在");
            JSONObject d = new JSONObject(true);
            int id = s.nextId("doc", s.docs);
            String now = Store.fmt(System.currentTimeMillis());
            d.put("id", id);
            d.put("name", name);
            d.put("pid", pid);
            d.put("type", type);
            d.put("scope", scope);
            d.put("creator", uid);
            d.put("createtime", now);
            d.put("updatetime", now);
            s.docs.put(id, d);
            return ok();
        });
        on("uploadFile", r -> {
            String uid = me(r), type = r.p("type", "0");
            int docId = r.i("docId", 0);
            if (r.fileBytes == null) throw new Fail("请选择要上传的文件");
            String scope = s.scope(uid, type);
            JSONObject folder = s.folderFor(uid, type, docId);
            if (!s.rights(uid, type, docId).getBooleanValue("isUpload")) throw new Fail("没有上传权限");
            String name = r.fileName == null || r.fileName.trim().isEmpty() ? "未命名" : r.fileName.replace('\\', '/');
            name = name.substring(name.lastIndexOf('/') + 1);
            name = freeName(type, scope, docId, name);
            JSONObject f = newFile(uid, type, scope, docId, name, r.fileBytes);
            s.log(1, f, uid, System.currentTimeMillis());
            if (folder != null) folder.put("updatetime", f.getString("createTime"));
            return ok();
        });
        on("deleteFile", r -> {
            String uid = me(r);
            JSONObject f = s.fileFor(uid, r.i("fid"));
            if (!uid.equals(f.getString("createBy")) && !s.rights(uid, f.getString("type"), f.getIntValue("docId")).getBooleanValue("isDelete"))
                throw new Fail("没有删除权限");
            trash(f, uid);
            s.log(3, f, uid, System.currentTimeMillis());
            return ok();
        });
        on("renameFile", r -> {
            String uid = me(r);
            JSONObject f = s.fileFor(uid, r.i("fileId"));
            String name = req(r, "fileName", "文件名不能为空");
            if (name.contains("/") || name.contains("\\")) throw new Fail("文件名不能包含 / 或 \\");
            if (!uid.equals(f.getString("createBy")) && !s.rights(uid, f.getString("type"), f.getIntValue("docId")).getBooleanValue("isDelete"))
                throw new Fail("没有重命名权限");
            if (s.nameTaken(f.getString("type"), f.getString("scope"), f.getIntValue("docId"), name, f.getInteger("id"))) throw new Fail("文件名已存在");
            f.put("fileName", name);
            f.put("updateTime", Store.fmt(System.currentTimeMillis()));
            f.put("optTime", f.getString("updateTime"));
            return ok();
        });
        on("docTree", r -> {
            String uid = me(r), type = r.p("type", "0");
            String scope = s.scope(uid, type);
            JSONObject root = new JSONObject(true);
            root.put("id", 0);
            JSONObject c = s.companies.get(s.member(uid).getString("companyId"));
            root.put("name", "0".equals(type) ? (c == null ? "企业文档" : c.getString("name")) : "我的文档");
            root.put("children", tree(type, scope, 0));
            return ok(root);
        });
        on("moveOrCopyFile", r -> {
            String uid = me(r);
            JSONObject f = s.fileFor(uid, r.i("fileId"));
            String type = f.getString("type");
            Integer dest = r.i("id");
            if (dest == null || dest < 0) throw new Fail("请选择一个目录");
            s.folderFor(uid, type, dest);
            if (!s.rights(uid, type, dest).getBooleanValue("isUpload")) throw new Fail("没有目标目录的上传权限");
            int busi = r.i("busiType", -1);
            if (busi == 0) {            // move
                if (!uid.equals(f.getString("createBy")) && !s.rights(uid, type, f.getIntValue("docId")).getBooleanValue("isDelete"))
                    throw new Fail("没有移动该文件的权限");
                if (f.getIntValue("docId") == dest) throw new Fail("文件已在该目录中");
                if (s.nameTaken(type, f.getString("scope"), dest, f.getString("fileName"), f.getInteger("id"))) throw new Fail("目标目录已存在同名文件");
                f.put("docId", dest);
                f.put("optTime", Store.fmt(System.currentTimeMillis()));
            } else if (busi == 1) {     // copy
                byte[] bytes = Files.readAllBytes(s.blob(f).toPath());
                JSONObject copy = newFile(uid, type, f.getString("scope"), dest, freeName(type, f.getString("scope"), dest, f.getString("fileName")), bytes);
                copy.put("password", f.getString("password"));
                s.log(1, copy, uid, System.currentTimeMillis());
            } else throw new Fail("未知的操作类型");
            return ok();
        });
        on("dicRemame", r -> {
            String uid = me(r);
            JSONObject d = folderOf(uid, r.i("docId"));
            String name = req(r, "name", "目录名称不能为空");
            if (!uid.equals(d.getString("creator")) && !s.rights(uid, d.getString("type"), d.getIntValue("id")).getBooleanValue("isDelete"))
                throw new Fail("没有重命名权限");
            for (JSONObject o : s.docs.values())
                if (o != d && !o.getBooleanValue("deleted") && o.getString("type").equals(d.getString("type")) && o.getString("scope").equals(d.getString("scope"))
                        && o.getIntValue("pid") == d.getIntValue("pid") && o.getString("name").equalsIgnoreCase(name)) throw new Fail("目录已存在");
            d.put("name", name);
            d.put("updatetime", Store.fmt(System.currentTimeMillis()));
            return ok();
        });
        on("dicDelete", r -> {
            String uid = me(r);
            JSONObject d = folderOf(uid, r.i("docId"));
            if (!uid.equals(d.getString("creator")) && !s.rights(uid, d.getString("type"), d.getIntValue("id")).getBooleanValue("isDelete"))
                throw new Fail("没有删除权限");
            trash(d, uid);
            return ok();
        });
        on("addStar", r -> {
            String uid = me(r);
            JSONArray st = s.fileFor(uid, r.i("fid")).getJSONArray("stars");
            if (!st.contains(uid)) st.add(uid);
            return ok();
        });
        on("removeStar", r -> {
            String uid = me(r);
            s.fileFor(uid, r.i("fid")).getJSONArray("stars").remove(uid);
            return ok();
        });
        on("searchFiles", r -> {
            String uid = me(r);
            String kw = req(r, "keyword", "请输入搜索内容");
            String docType = r.p("docType");
            List<String> hist = s.searches.computeIfAbsent(uid, k -> new ArrayList<>());
            hist.remove(kw);
            hist.add(0, kw);
            while (hist.size() > 10) hist.remove(hist.size() - 1);
            String k = kw.toLowerCase(Locale.ROOT);
            JSONArray out = new JSONArray();
            for (JSONObject d : s.docs.values())
                if ((docType == null || docType.equals(d.getString("type"))) && s.inScope(uid, d) && s.alive(d, false)
                        && d.getString("name").toLowerCase(Locale.ROOT).contains(k)) out.add(s.docItem(d));
            for (JSONObject f : s.files.values())
                if ((docType == null || docType.equals(f.getString("type"))) && s.inScope(uid, f) && s.alive(f, true)
                        && f.getString("fileName").toLowerCase(Locale.ROOT).contains(k)) out.add(s.fileItem(f, uid));
            return ok(out);
        });
        on("getSearchRecord", r -> ok(new ArrayList<>(s.searches.getOrDefault(me(r), new ArrayList<>()))));
        on("getFileAuth", r -> {
            String uid = me(r);
            JSONObject f = s.fileFor(uid, r.i("fid"));
            String pw = f.getString("password");
            if (pw != null && !pw.isEmpty()) {
                String given = r.p("password", "");
                if (given.isEmpty()) throw new Fail(2, "该文件已设置密码，请输入密码");
                if (!pw.equals(given)) throw new Fail(2, "密码错误，请重新输入");
            }
            return ok();
        });
        on("getFileKey", r -> {
            String uid = me(r);
            JSONObject f = readable(uid, r.i("fileId"));
            s.log(2, f, uid, System.currentTimeMillis());
            return ok(f.getString("key"));
        });
        on("getFileWaterMark", r -> {
            String uid = me(r);
            JSONObject f = readable(uid, r.i("fileId"));
            JSONObject p = s.person(uid);
            JSONObject uw = p.getJSONObject("watermark") == null ? new JSONObject() : p.getJSONObject("watermark");
            JSONObject c = "0".equals(f.getString("type")) ? s.companies.get(f.getString("scope")) : null;
            JSONObject cw = c == null || c.getJSONObject("watermark") == null ? new JSONObject() : c.getJSONObject("watermark");
            List<String> lines = new ArrayList<>();
            String text = uw.getString("content") != null && !uw.getString("content").isEmpty() ? uw.getString("content") : cw.getString("content");
            if (text != null && !text.isEmpty()) lines.add(text);
            if (truthy(uw.getString("showUserName"), true)) {
                String phone = p.getString("phone");
                lines.add(p.getString("name") + (phone != null && phone.length() >= 4 ? " " + phone.substring(phone.length() - 4) : ""));
            }
            if (truthy(uw.getString("showDateTime"), true)) lines.add(Store.fmtMin(System.currentTimeMillis()));
            JSONObject d = new JSONObject(true);
            d.put("content", String.join("<br/>", lines));
            d.put("rotation", cw.getString("rotation") == null ? "-30" : cw.getString("rotation"));
            d.put("color", cw.getString("color") == null ? "#999999" : cw.getString("color"));
            d.put("alpha", cw.getString("alpha") == null ? "30" : cw.getString("alpha"));
            return ok(d);
        });
        on("docLog", r -> {
            String uid = me(r);
            int type = r.i("type", 1);
            String cid = s.member(uid).getString("companyId");
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject e : s.docLogs) {
                if (e.getIntValue("type") != type) continue;
                boolean mine = "1".equals(e.getString("docType")) ? uid.equals(e.getString("scope")) : cid.equals(e.getString("scope"));
                if (!mine) continue;
                JSONObject o = new JSONObject(true);
                for (String k : new String[]{"id", "fileId", "fileName", "createTime", "userName", "type"}) o.put(k, e.get(k));
                l.add(o);
            }
            l.sort(Comparator.comparing((JSONObject o) -> o.getString("createTime")).thenComparing(o -> o.getIntValue("id")).reversed());
            return ok(page(l, r));
        });
        on("getRecycleBinFile", r -> {
            String uid = me(r);
            return ok(recycle(uid, r.p("docType", "0"), r.p("isMe", "1")));
        });
        on("recoveryFile", r -> {
            String uid = me(r);
            JSONObject it = trashed(uid, r.arg, r.p("type"));
            restore(it);
            return ok();
        });
        on("removeFile", r -> {
            String uid = me(r);
            JSONObject it = trashed(uid, r.arg, r.p("type"));
            purge(it);
            return ok();
        });
        on("recoveryAllFile", r -> {
            String uid = me(r);
            for (Object o : recycle(uid, r.p("docType", "0"), r.p("isMe", "1"))) {
                JSONObject it = (JSONObject) o;
                restore(("doc".equals(it.getString("type")) ? s.docs : s.files).get(Integer.valueOf(it.getString("id"))));
            }
            return ok();
        });
        on("removeAllFile", r -> {
            String uid = me(r);
            for (Object o : recycle(uid, r.p("docType", "0"), r.p("isMe", "1"))) {
                JSONObject it = (JSONObject) o;
                JSONObject x = ("doc".equals(it.getString("type")) ? s.docs : s.files).get(Integer.valueOf(it.getString("id")));
                if (x != null) purge(x);
            }
            return ok();
        });
    }

    private JSONObject folderOf(String uid, Integer id) {
        JSONObject d = id == null ? null : s.docs.get(id);
        if (d == null || !s.alive(d, false) || !s.inScope(uid, d)) throw new Fail("目录不存在");
        return d;
    }

    /** Readable by the user: in their scope, or shared through a live out-link. */
    private JSONObject readable(String uid, Integer fid) {
        JSONObject f = fid == null ? null : s.files.get(fid);
        if (f == null || !s.alive(f, true)) throw new Fail("文件不存在");
        if (!s.canRead(uid, f)) throw new Fail("无权访问该文件");
        return f;
    }

    private String freeName(String type, String scope, int docId, String name) {
        if (!s.nameTaken(type, scope, docId, name, null)) return name;
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String n = stem + "(" + i + ")" + ext;
            if (!s.nameTaken(type, scope, docId, n, null)) return n;
        }
    }

    private JSONObject newFile(String uid, String type, String scope, int docId, String name, byte[] bytes) throws Exception {
        JSONObject f = new JSONObject(true);
        int id = s.nextId("file", s.files);
        String now = Store.fmt(System.currentTimeMillis());
        f.put("id", id);
        f.put("fileName", name);
        f.put("docId", docId);
        f.put("type", type);
        f.put("scope", scope);
        f.put("createBy", uid);
        f.put("createTime", now);
        f.put("updateTime", now);
        f.put("optTime", now);
        f.put("key", s.hex(16));
        f.put("stars", new JSONArray());
        s.storeBlob(f, bytes);
        s.files.put(id, f);
        return f;
    }

    private JSONArray tree(String type, String scope, int pid) {
        JSONArray out = new JSONArray();
        for (JSONObject d : s.docs.values()) {
            if (d.getBooleanValue("deleted") || !type.equals(d.getString("type")) || !scope.equals(d.getString("scope")) || d.getIntValue("pid") != pid) continue;
            JSONObject n = new JSONObject(true);
            n.put("id", d.getInteger("id"));
            n.put("name", d.getString("name"));
            n.put("children", tree(type, scope, d.getIntValue("id")));
            out.add(n);
        }
        return out;
    }

    private void trash(JSONObject it, String uid) {
        it.put("deleted", true);
        it.put("deletedBy", uid);
        it.put("deletedAt", System.currentTimeMillis());
    }

    private JSONArray recycle(String uid, String docType, String isMe) {
        String scope = s.scope(uid, docType);
        List<JSONObject> items = new ArrayList<>();
        for (Map<Integer, JSONObject> m : List.of(s.docs, s.files))
            for (JSONObject it : m.values())
                if (it.getBooleanValue("deleted") && docType.equals(it.getString("type")) && scope.equals(it.getString("scope"))
                        && (!"1".equals(isMe) || uid.equals(it.getString("deletedBy")))) items.add(it);
        items.sort(Comparator.comparingLong((JSONObject it) -> it.getLongValue("deletedAt")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject it : items) {
            boolean doc = it.containsKey("pid");
            JSONObject o = new JSONObject(true);
            o.put("id", String.valueOf(it.getInteger("id")));
            o.put("type", doc ? "doc" : "file");
            o.put("name", doc ? it.getString("name") : it.getString("fileName"));
            o.put("optName", s.name(it.getString("deletedBy")) + " 删除于 " + Store.fmt(it.getLongValue("deletedAt")));
            o.put("fileSize", it.getLong("fileSize"));
            out.add(o);
        }
        return out;
    }

    private JSONObject trashed(String uid, String id, String type) {
        Integer i;
        try { i = Integer.valueOf(id == null ? "" : id.trim()); } catch (NumberFormatException e) { throw new Fail("记录不存在"); }
        JSONObject it = null;
        if (!"doc".equals(type)) it = s.files.get(i);
        if ((it == null || !it.getBooleanValue("deleted")) && !"file".equals(type)) it = s.docs.get(i);
        if (it == null || !it.getBooleanValue("deleted") || !s.inScope(uid, it)) throw new Fail("回收站中没有该记录");
        return it;
    }

    private void restore(JSONObject it) {
        if (it == null || !it.getBooleanValue("deleted")) return;
        boolean doc = it.containsKey("pid");
        String parentKey = doc ? "pid" : "docId";
        JSONObject parent = s.docs.get(it.getIntValue(parentKey));
        if (it.getIntValue(parentKey) != 0 && (parent == null || !s.alive(parent, false))) it.put(parentKey, 0);
        it.put("deleted", false);
        it.remove("deletedBy");
        it.remove("deletedAt");
        if (!doc && s.nameTaken(it.getString("type"), it.getString("scope"), it.getIntValue("docId"), it.getString("fileName"), it.getInteger("id"))) {
            it.put("deleted", true);
            String n = freeName(it.getString("type"), it.getString("scope"), it.getIntValue("docId"), it.getString("fileName"));
            it.put("deleted", false);
            it.put("fileName", n);
        }
    }

    private void purge(JSONObject it) {
        if (it.containsKey("pid")) {
            int id = it.getIntValue("id");
            for (JSONObject d : new ArrayList<>(s.docs.values())) if (d.getIntValue("pid") == id && s.docs.containsKey(d.getInteger("id"))) purge(d);
            for (JSONObject f : new ArrayList<>(s.files.values())) if (f.getIntValue("docId") == id && f.getString("type").equals(it.getString("type"))
                    && f.getString("scope").equals(it.getString("scope"))) purge(f);
            s.docs.remove(id);
        } else {
            s.files.remove(it.getInteger("id"));
            s.blob(it).delete();
            for (JSONObject l : s.outLinks.values()) if (l.getIntValue("fileId") == it.getIntValue("id")) l.put("deleted", true);
        }
    }

    // ------------------------------------------------------------------ out-links

    private JSONObject ownLink(String uid, Integer id) {
        JSONObject l = id == null ? null : s.outLinks.get(id);
        if (l == null || l.getBooleanValue("deleted") || !uid.equals(l.getString("owner"))) throw new Fail("外链不存在");
        return l;
    }

    private JSONObject createLink(String uid, Integer fid) {
        JSONObject f = s.fileFor(uid, fid);
        if (!uid.equals(f.getString("createBy")) && !s.rights(uid, f.getString("type"), f.getIntValue("docId")).getBooleanValue("isOutLink"))
            throw new Fail("该文件您无外链权限！");
        JSONObject l = new JSONObject(true);
        int id = s.nextId("outLink", s.outLinks);
        long now = System.currentTimeMillis();
        l.put("id", id);
        l.put("guid", s.hex(8));
        l.put("fileId", f.getInteger("id"));
        l.put("owner", uid);
        l.put("startTime", Store.fmtMin(now));
        l.put("viewTimes", 0);
        l.put("ifCopy", "F");
        l.put("ifPrint", "F");
        l.put("ifWatermark", "T");
        l.put("ifDownload", "0");
        l.put("bindWx", "F");
        l.put("createTime", Store.fmtMin(now));
        s.outLinks.put(id, l);
        s.linkLog(l, 1, s.name(uid), null);
        return l;
    }

    private static String guidOf(String url) {
        if (url == null) return null;
        String u = url.trim();
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u.substring(u.lastIndexOf('/') + 1);
    }

    private JSONObject linkMessage(JSONObject f, String fileName, String url) {
        JSONObject c = new JSONObject(true);
        c.put("fileName", fileName == null || fileName.isEmpty() ? f.getString("fileName") : fileName);
        c.put("fileId", f.getInteger("id"));
        c.put("fileSize", f.getLong("fileSize"));
        c.put("icon", f.getString("icon") == null ? "" : f.getString("icon"));
        c.put("url", url);
        return c;
    }

    private void outLinks() {
        on("getOutLinks", r -> {
            String uid = me(r);
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject o : s.outLinks.values()) if (!o.getBooleanValue("deleted") && uid.equals(o.getString("owner"))) l.add(s.outLinkJson(o, r.base));
            l.sort(Comparator.comparingInt((JSONObject o) -> o.getIntValue("id")).reversed());
            return ok(page(l, r));
        });
        on("addOutLink", r -> {
            String uid = me(r);
            return ok(s.outLinkJson(createLink(uid, r.i("fid")), r.base));
        });
        on("editLink", r -> ok(s.outLinkJson(ownLink(me(r), r.i("id")), r.base)));
        on("saveOutLink", r -> {
            String uid = me(r);
            JSONObject l = r.i("id") != null ? ownLink(uid, r.i("id")) : null;
            String start = blank(r.p("startTime")) ? null : Store.fmtMin(Store.parse(r.p("startTime")));
            String end = blank(r.p("endTime")) ? null : Store.fmtMin(Store.parse(r.p("endTime")));
            if (start != null && end != null && Store.parse(end) < Store.parse(start)) throw new Fail("结束时间不能早于开始时间");
            Integer open = null;
            if (!blank(r.p("openTimes"))) {
                open = r.i("openTimes");
                if (open == null || open < 0) throw new Fail("打开次数必须是非负整数");
            }
            boolean created = l == null;
            if (created) l = createLink(uid, r.i("fileId"));
            l.put("startTime", start);
            l.put("endTime", end);
            l.put("openTimes", open);
            l.put("password", blank(r.p("password")) ? null : r.p("password"));
            l.put("memo", blank(r.p("memo")) ? null : r.p("memo"));
            for (String k : new String[]{"ifCopy", "ifPrint", "ifWatermark", "bindWx"})
                if (r.p(k) != null) l.put(k, "T".equalsIgnoreCase(r.p(k)) ? "T" : "F");
            if (r.p("ifDownload") != null && r.p("ifDownload").matches("[012]")) l.put("ifDownload", r.p("ifDownload"));
            if (!created) s.linkLog(l, 2, s.name(uid), null);
            return ok(s.outLinkJson(l, r.base));
        });
        on("deleteOutLink", r -> {
            String uid = me(r);
            JSONObject l = ownLink(uid, r.i("id"));
            l.put("deleted", true);
            s.linkLog(l, 3, s.name(uid), null);
            return ok();
        });
        on("queryOutLinkByAuthId", r -> {
            String uid = me(r);
            Integer id = r.i("id");
            JSONObject l = id == null ? null : s.outLinks.get(id);
            if (l == null || !uid.equals(l.getString("owner"))) throw new Fail("外链不存在");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject e : s.outLinkLogs) if (e.getIntValue("outLinkId") == id) {
                JSONObject o = new JSONObject(true);
                for (String k : new String[]{"optName", "createTime", "endTime", "type"}) o.put(k, e.get(k));
                out.add(o);
            }
            java.util.Collections.reverse(out);
            return ok(out);
        });
        on("getOutLinkAuth", r -> {
            String uid = me(r);
            JSONObject l = s.outLinkByGuid(r.p("guid"));
            String why = s.linkRefusal(l);
            if (why != null) throw new Fail(why);
            String pw = l.getString("password");
            if (pw != null && !pw.isEmpty()) {
                String given = r.p("password", "");
                if (given.isEmpty()) throw new Fail(2, "该外链已加密，请输入密码");
                if (!pw.equals(given)) throw new Fail(2, "外链密码错误");
            }
            opened(l, uid);
            return ok();
        });
        on("sendOutLink", r -> {
            String uid = me(r);
            String to = req(r, "userId", "请选择联系人");
            if (s.member(to) == null) throw new Fail("联系人不存在");
            if (to.equals(uid)) throw new Fail("不能发送给自己");
            JSONObject l = s.outLinkByGuid(guidOf(r.p("outLink")));
            if (l == null) throw new Fail("外链不存在");
            JSONObject f = s.files.get(l.getInteger("fileId"));
            if (f == null || !s.canRead(uid, f)) throw new Fail("文件不存在或无权分享");
            JSONObject chat = s.chatBetween(uid, to, true);
            JSONObject content = linkMessage(f, r.p("fileName"), r.p("outLink"));
            s.addMessage(chat, uid, "outLink", content, System.currentTimeMillis());
            s.grant(l, to);
            push.send(to, Push.OUTLINK, frame("outLink", chat.getInteger("id"), uid, content.getString("fileName")));
            return ok();
        });
    }

    private static boolean blank(String v) { return v == null || v.trim().isEmpty() || "null".equals(v.trim()); }

    /** An out-link was opened by a user (or a visitor when uid is null): count, log, mark shares read. */
    void opened(JSONObject l, String uid) {
        l.put("viewTimes", l.getIntValue("viewTimes") + 1);
        if (uid != null && s.member(uid) != null) s.grant(l, uid);
        s.linkLog(l, 4, uid == null || s.member(uid) == null ? "访客" : s.name(uid), null);
        if (uid != null) for (JSONObject c : s.chats.values())
            if ("share".equals(c.getString("kind")) && uid.equals(c.getString("toUser")) && l.getString("guid").equals(c.getString("guid"))) c.put("read", true);
    }

    private static JSONObject frame(String event, Integer chatId, String from, String text) {
        JSONObject o = new JSONObject(true);
        o.put("event", event);
        if (chatId != null) o.put("chatId", chatId);
        o.put("from", from);
        o.put("text", text == null || text.trim().isEmpty() ? event : text);
        o.put("time", System.currentTimeMillis());
        return o;
    }

    // ------------------------------------------------------------------ chats and decrypt requests

    private JSONObject myChat(String uid, Integer chatId) {
        JSONObject c = chatId == null ? null : s.chats.get(chatId);
        if (c == null || !"chat".equals(c.getString("kind")) || !(uid.equals(c.getString("userId")) || uid.equals(c.getString("anotherId"))))
            throw new Fail("会话不存在");
        return c;
    }

    private String preview(JSONObject m) {
        if (m == null) return "";
        JSONObject c = JSONObject.parseObject(m.getString("content"));
        JSONObject o = new JSONObject(true);
        o.put("type", m.getString("type"));
        if (c.getString("text") != null) o.put("text", c.getString("text"));
        if (c.getString("fileName") != null) o.put("fileName", c.getString("fileName"));
        return o.toJSONString();
    }

    private JSONObject chatRecord(JSONObject c, String uid, String base) {
        JSONObject o = new JSONObject(true);
        o.put("id", c.getInteger("id"));
        if ("share".equals(c.getString("kind"))) {
            String from = c.getString("fromUser");
            JSONObject l = s.outLinkByGuid(c.getString("guid"));
            JSONObject f = l == null ? null : s.files.get(l.getInteger("fileId"));
            o.put("userId", 0);
            o.put("userName", s.name(from) + " 分享的文件");
            o.put("userPortrait", base + "api/userLogo/" + from + "?photo=" + s.photo(from));
            o.put("anotherId", Integer.valueOf(uid));
            o.put("anotherName", s.name(uid));
            o.put("anotherPortrait", s.photo(uid));
            o.put("unread", c.getBooleanValue("read") ? 0 : 1);
            JSONObject lc = new JSONObject(true);
            lc.put("fileId", f == null ? c.getInteger("fileId") : f.getInteger("id"));
            lc.put("fileName", f == null ? c.getString("fileName") : f.getString("fileName"));
            lc.put("serverUrl", base);
            lc.put("guid", c.getString("guid"));
            o.put("lastContent", lc.toJSONString());
            o.put("time", c.getLongValue("time"));
            return o;
        }
        String a = c.getString("userId"), b = c.getString("anotherId");
        o.put("userId", Integer.valueOf(a));
        o.put("userName", s.name(a));
        o.put("userPortrait", s.photo(a));
        o.put("anotherId", Integer.valueOf(b));
        o.put("anotherName", s.name(b));
        o.put("anotherPortrait", s.photo(b));
        int lastRead = c.getJSONObject("lastRead").getIntValue(uid);
        int unread = 0;
        JSONObject last = null;
        for (JSONObject m : s.messages) {
            if (m.getIntValue("chatId") != c.getIntValue("id")) continue;
            last = m;
            if (m.getIntValue("id") > lastRead && !uid.equals(m.getString("userId"))) unread++;
        }
        o.put("unread", unread);
        o.put("lastContent", preview(last));
        o.put("time", last == null ? c.getLongValue("time") : last.getLongValue("time"));
        return o;
    }

    private JSONObject decryptDetail(JSONObject d) {
        JSONObject o = new JSONObject(true);
        o.put("id", d.getInteger("id"));
        o.put("createTime", Store.fmt(Store.parse(d.getString("createTime"))));
        o.put("applicant", Integer.valueOf(d.getString("applicant")));
        o.put("applicantName", s.name(d.getString("applicant")));
        o.put("reason", d.getString("reason"));
        o.put("status", d.getIntValue("status"));
        o.put("approver", Integer.valueOf(d.getString("approver")));
        o.put("approverName", s.name(d.getString("approver")));
        o.put("reencryptiontime", d.getString("reencryptiontime") == null ? "" : d.getString("reencryptiontime"));
        o.put("result", d.getString("result") == null ? "" : d.getString("result"));
        return o;
    }

    private JSONObject myDecrypt(String uid, Integer id) {
        JSONObject d = id == null ? null : s.decrypts.get(id);
        if (d == null) throw new Fail("解密申请不存在");
        if (!uid.equals(d.getString("applicant")) && !uid.equals(d.getString("approver"))) throw new Fail("无权查看该解密申请");
        return d;
    }

    private void chats() {
        on("v2/getSysChats", r -> {
            String uid = me(r);
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject c : s.chats.values()) {
                boolean mine = "share".equals(c.getString("kind")) ? uid.equals(c.getString("toUser"))
                        : uid.equals(c.getString("userId")) || uid.equals(c.getString("anotherId"));
                if (mine) out.add(chatRecord(c, uid, r.base));
            }
            out.sort(Comparator.comparingLong((JSONObject o) -> o.getLongValue("time")).reversed());
            return ok(out);
        });
        on("getChatMessage", r -> {
            String uid = me(r);
            JSONObject c = myChat(uid, r.i("chatId"));
            JSONArray out = new JSONArray();
            int max = 0;
            for (JSONObject m : s.messages) {
                if (m.getIntValue("chatId") != c.getIntValue("id")) continue;
                JSONObject o = new JSONObject(true);
                o.put("id", m.getInteger("id"));
                o.put("chatId", m.getInteger("chatId"));
                o.put("userId", Integer.valueOf(m.getString("userId")));
                o.put("userName", s.name(m.getString("userId")));
                o.put("userPortrait", s.photo(m.getString("userId")));
                o.put("time", Store.fmt(m.getLongValue("time")));
                o.put("type", m.getString("type"));
                o.put("content", m.getString("content"));
                out.add(o);
                max = Math.max(max, m.getIntValue("id"));
            }
            c.getJSONObject("lastRead").put(uid, Math.max(max, c.getJSONObject("lastRead").getIntValue(uid)));
            return ok(out);
        });
        on("sendTextMessage", r -> {
            String uid = me(r);
            JSONObject c = myChat(uid, r.i("chatId"));
            String text = r.p("text", "");
            if (text.trim().isEmpty()) throw new Fail("消息内容不能为空");
            JSONObject content = new JSONObject(true);
            content.put("text", text);
            s.addMessage(c, uid, "text", content, System.currentTimeMillis());
            push.send(s.other(c, uid), Push.CHAT, frame("text", c.getInteger("id"), uid, text));
            return ok();
        });
        on("sendImgMessage", r -> {
            String uid = me(r);
            JSONObject c = myChat(uid, r.i("chatId"));
            if (r.fileBytes == null || r.fileBytes.length == 0) throw new Fail("请选择图片");
            String ext = r.fileName != null && r.fileName.contains(".") ? r.fileName.substring(r.fileName.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".png";
            if (!ext.matches("\\.[a-z0-9]{1,5}")) ext = ".png";
            String name = "chat" + c.getInteger("id") + "-" + s.hex(6) + ext;
            Files.write(new File(s.chatDir, name).toPath(), r.fileBytes);
            JSONObject content = new JSONObject(true);
            content.put("image", name);
            s.addMessage(c, uid, "image", content, System.currentTimeMillis());
            push.send(s.other(c, uid), Push.CHAT, frame("image", c.getInteger("id"), uid, "[图片]"));
            return ok();
        });
        on("sendOutLinkMessage", r -> {
            String uid = me(r);
            JSONObject c = myChat(uid, r.i("chatId"));
            String url = req(r, "outLink", "外链不存在");
            JSONObject l = s.outLinkByGuid(guidOf(url));
            if (l == null) throw new Fail("外链不存在");
            JSONObject f = s.files.get(l.getInteger("fileId"));
            if (f == null || !s.canRead(uid, f)) throw new Fail("文件不存在或无权分享");
            JSONObject content = linkMessage(f, r.p("fileName"), url);
            s.addMessage(c, uid, "outLink", content, System.currentTimeMillis());
            s.grant(l, s.other(c, uid));
            push.send(s.other(c, uid), Push.OUTLINK, frame("outLink", c.getInteger("id"), uid, content.getString("fileName")));
            return ok();
        });
        on("getDocDecryptDetail", r -> ok(decryptDetail(myDecrypt(me(r), r.i("id")))));
        on("getDecryptFilesInfo", r -> {
            JSONObject d = myDecrypt(me(r), r.i("id"));
            JSONArray out = new JSONArray();
            for (Object o : d.getJSONArray("files")) {
                JSONObject df = (JSONObject) o;
                JSONObject f = s.files.get(df.getInteger("fileId"));
                JSONObject e = new JSONObject(true);
                e.put("fileId", df.getInteger("fileId"));
                e.put("fileName", f == null ? df.getString("fileName") : f.getString("fileName"));
                e.put("key", df.getString("key"));
                out.add(e);
            }
            return ok(out);
        });
        on("decryptAppr", r -> {
            String uid = me(r);
            JSONObject d = myDecrypt(uid, r.i("id"));
            if (!uid.equals(d.getString("approver"))) throw new Fail("您不是该申请的审批人");
            if (d.getIntValue("status") != 0) throw new Fail("该申请已处理");
            int status = r.i("status", -1);
            if (status != 1 && status != 2) throw new Fail("审批状态不正确");
            String result = r.p("result", "").trim();
            if (status == 2 && result.isEmpty()) throw new Fail("请填写拒绝理由");
            d.put("status", status);
            d.put("result", result);
            d.put("reencryptiontime", r.p("reencryptiontime", "0"));
            d.put("approveTime", Store.fmt(System.currentTimeMillis()));
            JSONObject chat = s.chatBetween(d.getString("applicant"), uid, true);
            JSONObject content = new JSONObject(true);
            content.put("text", status == 1 ? "您的解密申请（" + d.getString("reason") + "）已通过" : "您的解密申请（" + d.getString("reason") + "）被拒绝：" + result);
            s.addMessage(chat, uid, "text", content, System.currentTimeMillis());
            push.send(d.getString("applicant"), Push.DECRYPT, frame("decryptResult", chat.getInteger("id"), uid, content.getString("text")));
            return ok();
        });
        // Not called by the app (requests come from the desktop client): files the uid's decrypt
        // request with an approver; it reaches the approver as a docDecrypt message.
        on("applyDecrypt", r -> {
            String uid = me(r);
            String approver = req(r, "approver", "请选择审批人");
            if (s.member(approver) == null) throw new Fail("审批人不存在");
            String reason = req(r, "reason", "请填写申请理由");
            JSONArray fs = new JSONArray();
            for (String fid : req(r, "fileIds", "请选择文件").split(",")) {
                JSONObject f = s.fileFor(uid, Integer.valueOf(fid.trim()));
                JSONObject df = new JSONObject(true);
                df.put("fileId", f.getInteger("id"));
                df.put("key", s.hex(12));
                fs.add(df);
            }
            JSONObject d = new JSONObject(true);
            int id = s.nextId("decrypt", s.decrypts);
            d.put("id", id);
            d.put("applicant", uid);
            d.put("approver", approver);
            d.put("reason", reason);
            d.put("createTime", Store.fmt(System.currentTimeMillis()));
            d.put("status", 0);
            d.put("files", fs);
            s.decrypts.put(id, d);
            JSONObject chat = s.chatBetween(uid, approver, true);
            JSONObject content = new JSONObject(true);
            content.put("text", reason);
            content.put("id", id);
            s.addMessage(chat, uid, "docDecrypt", content, System.currentTimeMillis());
            push.send(approver, Push.DECRYPT, frame("docDecrypt", chat.getInteger("id"), uid, reason));
            JSONObject out = new JSONObject();
            out.put("id", id);
            return ok(out);
        });
    }
}
