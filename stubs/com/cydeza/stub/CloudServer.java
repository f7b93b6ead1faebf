// Stand-in for the cloud server (R.array.defaultserveraddress / R.string.upgradeaddress): form POST of
// mainversion, commoninfo and json; mainversion 2.2 carries the {key, value} RSA+AES envelope both ways.
// Accounts, devices, friends, groups, chat, notices and orders are kept in memory.
package com.cydeza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CloudServer {
    static final int OK = 0, NO_ACCOUNT = 3001, EXISTS = 3002, BAD_PASSWORD = 998, BAD_CODE = -1004, NO_CODE = -1005,
            SESSION_INVALID = -3006, PARAM_ERROR = -998, NO_FUNCTION = -996, NO_DEVICE = -8001, DEVICE_OFFLINE = -2010,
            DEVICE_ACTIVATED = -2011;
    private static final long CODE_LIFE = 10 * 60 * 1000L;
    private static final Map<String, String> LAST_CODES = new HashMap<>();

    static class Account {
        long meiid;
        String userid, password, username, account_number, email = "", mobile = "", faceurl = "", homecover_url = "", sessionkey;
        int accounttype, sex;
        boolean canAlter = true;
        final Map<Long, Friend> friends = new LinkedHashMap<>();
    }

    static class Friend {
        long id, update_time;
        String remark = "";
        int is_available = 1;
    }

    static class Code {
        String value;
        long time;
    }

    static class Dev {
        String sn, name;
        long master;
        final List<Long> members = new ArrayList<>();
        int score_flag;
    }

    static class Group {
        String id, name, device_sn, faceurl = "";
        int type, available = 1;
        long master, create_time, update_time;
        final Map<Long, Long> members = new LinkedHashMap<>();
    }

    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, Dev> devices = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final List<JsonObject> messages = new ArrayList<>();
    final List<JsonObject> notices = new ArrayList<>();
    final List<JsonObject> feedback = new ArrayList<>();
    final Map<String, JsonObject> orders = new LinkedHashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    private long nextMeiid = 10001, nextId = 1;
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final PushServer push;
    private final PrivateKey privateKey;
    DeviceServer device;

    CloudServer(int port, PushServer push) throws Exception {
        this.push = push;
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(StubKeys.PRIVATE_KEY)));
        http = HttpServer.create(new InetSocketAddress(StandIns.HOST, port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    void stop() {
        http.stop(0);
    }

    /** The last verification code 108 issued for a user id (no SMS can be sent; tests read it here). */
    public static synchronized String lastCode(String userid) {
        return LAST_CODES.get(userid);
    }

    /** The feedback 105 recorded so far, as the app sent it (without its session key). */
    public synchronized List<JsonObject> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The chat messages 619/620 recorded so far. */
    public synchronized List<JsonObject> messages() {
        return new ArrayList<>(messages);
    }

    /** Runs a function as that account would from its own phone (the other side in the tests). */
    public synchronized JsonObject callAs(long meiid, int function, Object... kv) {
        Account a = accounts.get(meiid);
        if (a.sessionkey == null) a.sessionkey = UUID.randomUUID().toString();
        JsonObject req = StandIns.put(new JsonObject(), kv);
        StandIns.put(req, "function", function, "meiid", meiid, "sessionkey", a.sessionkey);
        return handle(function, req);
    }

    /** Adds a notice that 202 lists afterwards. */
    public synchronized void addNotice(String title, String content) {
        JsonObject n = StandIns.put(new JsonObject(), "notice_id", nextId++, "title", title, "notice_content", content,
                "stop_timestamp", String.valueOf(System.currentTimeMillis() + 30L * 86400000L), "notice_type", 0);
        notices.add(n);
    }

    /** Sets up an account as 101 would, for the start command's and the tests' own set-up. */
    public synchronized long addAccount(String userid, String password, String username) {
        Account a = new Account();
        a.meiid = nextMeiid++;
        a.userid = userid;
        a.accounttype = userid.contains("@") ? 0 : 1;
        a.password = password;
        a.username = username;
        a.account_number = String.valueOf(a.meiid);
        if (a.accounttype == 0) a.email = userid; else a.mobile = userid;
        accounts.put(a.meiid, a);
        return a.meiid;
    }

    /** Makes an account the master of a device, as 134 would. */
    public synchronized void bind(String sn, long meiid) {
        devices.get(sn).master = meiid;
    }

    synchronized boolean checkPassword(long meiid, String password) {
        Account a = accounts.get(meiid);
        return a != null && a.password != null && a.password.equals(password);
    }

    synchronized boolean checkSession(long meiid, String sessionkey) {
        Account a = accounts.get(meiid);
        return a != null && a.sessionkey != null && a.sessionkey.equals(sessionkey);
    }

    synchronized void registerDevice(String sn, String name) {
        devices.computeIfAbsent(sn, k -> new Dev()).sn = sn;
        devices.get(sn).name = name;
    }

    synchronized boolean isBound(String sn, long meiid) {
        Dev d = devices.get(sn);
        return d != null && (d.master == meiid || d.members.contains(meiid));
    }

    synchronized boolean unbind(String sn, long meiid) {
        Dev d = devices.get(sn);
        if (d == null || !(d.master == meiid || d.members.contains(meiid))) return false;
        if (d.master == meiid) {
            d.master = 0;
            d.members.clear();
        } else {
            d.members.remove(meiid);
        }
        return true;
    }

    synchronized boolean setMember(String sn, long master, long member, boolean add) {
        Dev d = devices.get(sn);
        if (d == null || d.master != master || !accounts.containsKey(member)) return false;
        d.members.remove(member);
        if (add) d.members.add(member);
        return true;
    }

    public synchronized String userName(long meiid) {
        Account a = accounts.get(meiid);
        return a == null ? "" : a.username;
    }

    /** Records a group the device created (1117); members get a 4003 push. */
    synchronized JsonObject createGroup(long master, String name, int type, String sn, List<Long> members) {
        Group g = new Group();
        g.id = UUID.randomUUID().toString().replace("-", "");
        g.name = name;
        g.type = type;
        g.device_sn = sn;
        g.master = master;
        g.create_time = g.update_time = System.currentTimeMillis();
        g.members.put(master, g.create_time);
        groups.put(g.id, g);
        List<Long> added = new ArrayList<>();
        for (long m : members) {
            if (accounts.containsKey(m) && !g.members.containsKey(m)) {
                g.members.put(m, g.create_time);
                added.add(m);
            }
        }
        if (!added.isEmpty()) pushGroupChange(g, master, added);
        return groupJson(g, master);
    }

    synchronized JsonObject groupInfo(String gid, long meiid) {
        Group g = groups.get(gid);
        return g == null || !g.members.containsKey(meiid) ? null : groupJson(g, meiid);
    }

    synchronized boolean isGroupMember(String gid, long meiid) {
        Group g = groups.get(gid);
        return g != null && g.members.containsKey(meiid);
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/img/")) {
                synchronized (this) {
                    out = images.get(path.substring(5));
                }
                if (out == null) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                type = "image/" + (path.endsWith(".png") ? "png" : "jpeg");
            } else {
                Map<String, String> form = StandIns.form(new String(StandIns.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                boolean e2 = "2.2".equals(form.get("mainversion"));
                String json = form.getOrDefault("json", "");
                if (e2) json = open(json);
                JsonObject req = StandIns.parse(json);
                JsonObject rep;
                synchronized (this) {
                    rep = handle(StandIns.num(req, "function"), req);
                }
                StandIns.log("cloud", StandIns.num(req, "function") + " -> " + rep.get("code"));
                String text = StandIns.GSON.toJson(rep);
                out = (e2 ? seal(text) : text).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            StandIns.log("cloud", "bad request: " + e);
            out = StandIns.GSON.toJson(StandIns.reply(PARAM_ERROR, String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Opens the app's envelope: the AES key under the stand-in's public key, the JSON under AES. */
    private String open(String envelope) throws Exception {
        JsonObject env = StandIns.parse(envelope);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] key = rsa.doFinal(Base64.getDecoder().decode(StandIns.str(env, "key")));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(aes.doFinal(Base64.getDecoder().decode(StandIns.str(env, "value"))), StandardCharsets.UTF_8);
    }

    /** Seals a reply the way the app opens it: a fresh AES key wrapped with the private key. */
    private String seal(String json) throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(128);
        SecretKey key = kg.generateKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, privateKey);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, key);
        JsonObject env = StandIns.put(new JsonObject(), "key", Base64.getEncoder().encodeToString(rsa.doFinal(key.getEncoded())),
                "value", Base64.getEncoder().encodeToString(aes.doFinal(json.getBytes(StandardCharsets.UTF_8))));
        return StandIns.GSON.toJson(env);
    }

    private Account byUserid(String userid) {
        for (Account a : accounts.values()) if (a.userid.equals(userid)) return a;
        return null;
    }

    private Account bySession(JsonObject req) {
        String key = StandIns.str(req, "sessionkey");
        long meiid = StandIns.lng(req, "meiid");
        for (Account a : accounts.values()) {
            if (a.sessionkey != null && a.sessionkey.equals(key) && (meiid == 0 || a.meiid == meiid)) return a;
        }
        return null;
    }

    /** 0 when the code matches the last one issued for the user id and is still fresh. */
    private int checkCode(String userid, String vcode) {
        Code c = codes.get(userid);
        if (c == null || System.currentTimeMillis() - c.time > CODE_LIFE) return NO_CODE;
        return c.value.equals(vcode) ? OK : BAD_CODE;
    }

    private String saveImage(String base64, String ext, String name) {
        if (base64 == null || base64.isEmpty()) return null;
        String file = name + "." + (ext == null || ext.isEmpty() ? "png" : ext.replace(".", ""));
        images.put(file, Base64.getMimeDecoder().decode(base64));
        return "http://" + StandIns.HOST + ":" + StandIns.CLOUD_PORT + "/img/" + file;
    }

    private JsonObject user(Account a) {
        JsonObject u = StandIns.put(new JsonObject(), "meiid", a.meiid, "accounttype", a.accounttype, "userid", a.userid,
                "account_number", a.account_number, "username", a.username, "email", a.email, "mobile", a.mobile,
                "faceurl", a.faceurl);
        return u;
    }

    private JsonObject groupJson(Group g, long meiid) {
        JsonObject o = StandIns.put(new JsonObject(), "group_id", g.id, "group_name", g.name, "faceurl", g.faceurl, "device_sn", g.device_sn,
                "master_meiid", g.master, "group_type", g.type, "role_number", g.master == meiid ? 1 : 0,
                "is_available", g.available, "create_time", g.create_time, "update_time", g.update_time);
        return o;
    }

    private JsonArray bindList(Account a) {
        JsonArray list = new JsonArray();
        for (Dev d : devices.values()) {
            if (d.master != a.meiid && !d.members.contains(a.meiid)) continue;
            JsonObject y = StandIns.put(new JsonObject(), "meiid", a.meiid, "master_meiid", d.master, "mainsn", d.sn, "yunbangname", d.name,
                    "yunbangstatus", device != null && device.sn.equals(d.sn) ? 1 : 0, "inner_ip", StandIns.HOST,
                    "outer_ip", StandIns.HOST, "model", DeviceServer.MODEL,
                    "meios_versionname", DeviceServer.VERSION_NAME, "version_code", DeviceServer.VERSION_CODE,
                    "last_time", System.currentTimeMillis());
            list.add(y);
        }
        return list;
    }

    private void pushGroupChange(Group g, long operator, List<Long> added) {
        JsonArray list = new JsonArray();
        for (long m : added) {
            list.add(StandIns.put(new JsonObject(), "by_meiid", m, "by_username", userName(m)));
        }
        for (long m : g.members.keySet()) {
            if (m == operator) continue;
            JsonObject p = StandIns.put(new JsonObject(), "function", 4003, "subversion", 1, "id", String.valueOf(nextId++), "meiid", m,
                    "opeate_meiid", operator, "opeate_username", userName(operator),
                    "msg_time", System.currentTimeMillis(), "group_id", g.id, "list", list);
            push.push(m, p);
        }
    }

    private JsonObject chat(Account a, JsonObject req, int targetType, String targetId, List<Long> to) {
        long now = System.currentTimeMillis();
        JsonObject m = StandIns.put(new JsonObject(), "id", String.valueOf(nextId++), "send_meiid", a.meiid, "msg_time", now,
                "msg_type", StandIns.num(req, "msg_type"), "targer_type", targetType,
                "msg_content", StandIns.str(req, "msg_content"));
        messages.add(m);
        for (long r : to) {
            JsonObject p = m.deepCopy();
            StandIns.put(p, "function", 4001, "subversion", 1, "meiid", r,
                    "targer_id", targetType == 0 ? String.valueOf(a.meiid) : targetId);
            push.push(r, p);
        }
        JsonObject rep = StandIns.reply(OK, "ok");
        StandIns.put(rep, "uuid", UUID.randomUUID().toString(), "id", StandIns.str(m, "id"), "date_added", now,
                "send_time", now);
        return rep;
    }

    private JsonObject handle(int function, JsonObject req) {
        long now = System.currentTimeMillis();
        String userid = StandIns.str(req, "userid");
        switch (function) {
            case 117: {
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.addProperty("isexists", byUserid(userid) == null ? 0 : 1);
                return rep;
            }
            case 108: {
                Code c = new Code();
                c.value = String.format("%06d", random.nextInt(1000000));
                c.time = now;
                codes.put(userid, c);
                synchronized (CloudServer.class) {
                    LAST_CODES.put(userid, c.value);
                }
                StandIns.log("cloud", "verification code for " + userid + ": " + c.value);
                return StandIns.reply(OK, "sent");
            }
            case 113: {
                int code = checkCode(userid, StandIns.str(req, "vcode"));
                return StandIns.reply(code, code == OK ? "ok" : "wrong or expired code");
            }
            case 101: {
                if (userid.isEmpty() || StandIns.str(req, "password").isEmpty()) return StandIns.reply(PARAM_ERROR, "missing field");
                if (byUserid(userid) != null) return StandIns.reply(EXISTS, "account exists");
                int type = StandIns.num(req, "accounttype");
                if (type < 2) {
                    int code = checkCode(userid, StandIns.str(req, "vcode"));
                    if (code != OK) return StandIns.reply(code, "wrong or expired code");
                    codes.remove(userid);
                }
                Account a = new Account();
                a.meiid = nextMeiid++;
                a.userid = userid;
                a.accounttype = type;
                a.password = StandIns.str(req, "password");
                a.username = StandIns.str(req, "username").isEmpty() ? userid : StandIns.str(req, "username");
                a.account_number = String.valueOf(a.meiid);
                if (type == 0) a.email = userid;
                if (type == 1) a.mobile = userid;
                a.sessionkey = UUID.randomUUID().toString().replace("-", "");
                accounts.put(a.meiid, a);
                JsonObject rep = StandIns.reply(OK, "registered");
                StandIns.put(rep, "meiid", a.meiid, "sessionkey", a.sessionkey);
                return rep;
            }
            case 103: {
                Account a = byUserid(userid);
                if (a == null) return StandIns.reply(NO_ACCOUNT, "no such account");
                if (!a.password.equals(StandIns.str(req, "password"))) return StandIns.reply(BAD_PASSWORD, "wrong password");
                if (a.sessionkey == null) a.sessionkey = UUID.randomUUID().toString().replace("-", "");
                JsonObject rep = user(a);
                StandIns.put(rep, "code", OK, "message", "ok", "sessionkey", a.sessionkey,
                        "homecover_url", a.homecover_url, "authip", StandIns.HOST, "bindlist", bindList(a));
                return rep;
            }
            case 109: {
                Account a = byUserid(userid);
                if (a == null || !a.password.equals(StandIns.str(req, "password"))) return StandIns.reply(NO_ACCOUNT, "wrong password");
                a.password = StandIns.str(req, "newpassword");
                return StandIns.reply(OK, "changed");
            }
            case 110: {
                Account a = byUserid(userid);
                if (a == null) return StandIns.reply(NO_ACCOUNT, "no such account");
                int code = checkCode(userid, StandIns.str(req, "vcode"));
                if (code != OK) return StandIns.reply(code, "wrong or expired code");
                codes.remove(userid);
                a.password = StandIns.str(req, "password");
                a.sessionkey = null;
                return StandIns.reply(OK, "reset");
            }
            case 111: {
                Account a = byUserid(userid);
                if (a == null || !a.password.equals(StandIns.str(req, "password"))) return StandIns.reply(NO_ACCOUNT, "wrong password");
                String newId = StandIns.str(req, "newuserid");
                if (byUserid(newId) != null) return StandIns.reply(EXISTS, "account exists");
                int code = checkCode(newId, StandIns.str(req, "vcode"));
                if (code != OK) return StandIns.reply(code, "wrong or expired code");
                codes.remove(newId);
                a.userid = newId;
                a.accounttype = StandIns.num(req, "newaccounttype");
                if (a.accounttype == 0) a.email = newId;
                if (a.accounttype == 1) a.mobile = newId;
                return StandIns.reply(OK, "changed");
            }
            case 118: {
                JsonObject rep = StandIns.reply(OK, "no update");
                StandIns.put(rep, "innerversion", StandIns.num(req, "innerversion"), "forceflag", 0, "url", "",
                        "filesize", 0);
                return rep;
            }
            case 134: {
                Account a = byUserid(userid);
                if (a == null || !a.password.equals(StandIns.str(req, "password"))) return StandIns.reply(NO_ACCOUNT, "wrong password");
                Dev d = devices.get(StandIns.str(req, "mainsn"));
                if (d == null) return StandIns.reply(NO_DEVICE, "no such device");
                if (device == null || !device.sn.equals(d.sn)) return StandIns.reply(DEVICE_OFFLINE, "device offline");
                if (d.master != 0 && d.master != a.meiid) {
                    JsonObject rep = StandIns.reply(DEVICE_ACTIVATED, "device already activated");
                    rep.addProperty("master_userid", accounts.get(d.master).userid);
                    return rep;
                }
                d.master = a.meiid;
                d.members.remove(a.meiid);
                JsonObject rep = StandIns.reply(OK, "bound");
                StandIns.put(rep, "meiid", a.meiid, "is_master", 1);
                return rep;
            }
            case 601: {
                long master = StandIns.lng(req, "master_meiid"), invited = StandIns.lng(req, "meiid_invited");
                if (!checkPassword(master, StandIns.str(req, "master_password"))) return StandIns.reply(NO_ACCOUNT, "wrong password");
                Dev d = devices.get(StandIns.str(req, "deviceid"));
                if (d == null) return StandIns.reply(NO_DEVICE, "no such device");
                if (d.master != master || !accounts.containsKey(invited)) return StandIns.reply(PARAM_ERROR, "not allowed");
                if (!d.members.contains(invited)) d.members.add(invited);
                JsonObject rep = StandIns.reply(OK, "invited");
                String extra = StandIns.str(req, "subjoin_info");
                rep.addProperty("invitation_msg", userName(master) + " -> " + userName(invited) + " @ " + d.name
                        + (extra.isEmpty() ? "" : ": " + extra));
                return rep;
            }
            default:
                break;
        }
        Account a = bySession(req);
        if (a == null) return StandIns.reply(SESSION_INVALID, "session invalid");
        switch (function) {
            case 105: {
                JsonObject f = req.deepCopy();
                f.remove("sessionkey");
                f.addProperty("time", now);
                feedback.add(f);
                StandIns.log("cloud", "feedback from " + a.meiid + ": " + StandIns.str(req, "title") + " / " + StandIns.str(req, "content"));
                return StandIns.reply(OK, "thanks");
            }
            case 115: {
                if (!StandIns.str(req, "username").isEmpty()) a.username = StandIns.str(req, "username");
                if (req.has("sex")) a.sex = StandIns.num(req, "sex");
                String url = saveImage(StandIns.str(req, "faceimg"), StandIns.str(req, "extenname"), "face" + a.meiid + "_" + nextId++);
                if (url != null) a.faceurl = url;
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.addProperty("faceurl", a.faceurl);
                return rep;
            }
            case 116: {
                String url = saveImage(StandIns.str(req, "faceimg"), StandIns.str(req, "extendname"), "face" + a.meiid + "_" + nextId++);
                if (url == null) return StandIns.reply(PARAM_ERROR, "no image");
                a.faceurl = url;
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.addProperty("faceurl", url);
                return rep;
            }
            case 126: {
                String url = saveImage(StandIns.str(req, "homecoverimg"), StandIns.str(req, "extendname"), "cover" + a.meiid + "_" + nextId++);
                if (url == null) return StandIns.reply(PARAM_ERROR, "no image");
                a.homecover_url = url;
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.addProperty("homecover_url", url);
                return rep;
            }
            case 131: {
                String value = StandIns.str(req, "searchvalue");
                JsonArray list = new JsonArray();
                for (Account u : accounts.values()) {
                    if (u.userid.equals(value) || u.account_number.equals(value) || String.valueOf(u.meiid).equals(value)) list.add(user(u));
                }
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.add("userlist", list);
                return rep;
            }
            case 137:
            case 138: {
                Dev d = devices.get(StandIns.str(req, "yunbangsn"));
                if (d == null) return StandIns.reply(NO_DEVICE, "no such device");
                if (d.master != a.meiid && !d.members.contains(a.meiid)) return StandIns.reply(PARAM_ERROR, "not bound");
                if (function == 137) {
                    if (d.master != a.meiid) return StandIns.reply(PARAM_ERROR, "only the master can switch");
                    d.score_flag = StandIns.num(req, "score_flag");
                }
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.addProperty("score_flag", d.score_flag);
                if (function == 138) rep.addProperty("can_score_switch", d.master == a.meiid ? 1 : 0);
                return rep;
            }
            case 202: {
                JsonArray list = new JsonArray();
                for (JsonObject n : notices) if (Long.parseLong(StandIns.str(n, "stop_timestamp")) > now) list.add(n);
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.add("notice_list", list);
                return rep;
            }
            case 500: {
                JsonObject o = new JsonObject();
                String id = "SO" + now + (nextId++);
                StandIns.put(o, "order_id", id, "meiid", a.meiid, "total_amount", StandIns.str(req, "total_amount"),
                        "pay_plateform", StandIns.str(req, "pay_plateform"),
                        "pay_manner", StandIns.str(req, "pay_manner"), "is_pay", "0");
                orders.put(id, o);
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.addProperty("order_id", id);
                return rep;
            }
            case 501: {
                JsonObject o = orders.get(StandIns.str(req, "order_id"));
                if (o == null || StandIns.lng(o, "meiid") != a.meiid) return StandIns.reply(PARAM_ERROR, "no such order");
                JsonObject rep = StandIns.reply(OK, "ok");
                StandIns.put(rep, "order_id", StandIns.str(o, "order_id"), "is_pay", StandIns.str(o, "is_pay"));
                return rep;
            }
            case 610: {
                Account f = accounts.get(StandIns.lng(req, "friend_meiid"));
                if (f == null || f == a) return StandIns.reply(PARAM_ERROR, "no such user");
                boolean known = a.friends.containsKey(f.meiid) && a.friends.get(f.meiid).is_available == 1;
                for (Account[] pair : new Account[][]{{a, f}, {f, a}}) {
                    Friend fr = pair[0].friends.computeIfAbsent(pair[1].meiid, k -> new Friend());
                    if (fr.id == 0) fr.id = nextId++;
                    fr.is_available = 1;
                    fr.update_time = now;
                }
                if (!known) {
                    JsonObject p = user(a);
                    StandIns.put(p, "function", 4002, "subversion", 1, "id", a.friends.get(f.meiid).id,
                            "meiid", f.meiid, "friend_meiid", a.meiid, "status", 1, "create_time", now,
                            "verify_type", 0);
                    push.push(f.meiid, p);
                }
                return StandIns.reply(OK, "ok");
            }
            case 611: {
                Account f = accounts.get(StandIns.lng(req, "friend_meiid"));
                if (f == null || !a.friends.containsKey(f.meiid)) return StandIns.reply(PARAM_ERROR, "not a friend");
                for (Account[] pair : new Account[][]{{a, f}, {f, a}}) {
                    Friend fr = pair[0].friends.get(pair[1].meiid);
                    if (fr != null) {
                        fr.is_available = 0;
                        fr.update_time = now;
                    }
                }
                return StandIns.reply(OK, "ok");
            }
            case 612: {
                long since = StandIns.lng(req, "time");
                int max = StandIns.num(req, "querynumber") > 0 ? StandIns.num(req, "querynumber") : Integer.MAX_VALUE;
                JsonArray list = new JsonArray();
                for (Map.Entry<Long, Friend> e : a.friends.entrySet()) {
                    Friend fr = e.getValue();
                    if (fr.update_time <= since || list.size() >= max) continue;
                    Account u = accounts.get(e.getKey());
                    JsonObject b = StandIns.put(new JsonObject(), "id", fr.id, "friend_meiid", u.meiid, "username", u.username,
                            "faceurl", u.faceurl, "mobile", u.mobile, "email", u.email,
                            "account_number", u.account_number, "update_time", fr.update_time,
                            "is_available", fr.is_available, "remark", fr.remark);
                    list.add(b);
                }
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.add("friend_list", list);
                return rep;
            }
            case 622: {
                Friend fr = a.friends.get(StandIns.lng(req, "friend_meiid"));
                if (fr == null || fr.is_available == 0) return StandIns.reply(PARAM_ERROR, "not a friend");
                fr.remark = StandIns.str(req, "remark");
                fr.update_time = now;
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.addProperty("remark", fr.remark);
                return rep;
            }
            case 621: {
                JsonArray list = new JsonArray();
                for (JsonElement e : StandIns.arr(req, "userlist")) {
                    Account u = byUserid(StandIns.str(e.getAsJsonObject(), "userid"));
                    if (u == null) continue;
                    JsonObject b = user(u);
                    Friend fr = a.friends.get(u.meiid);
                    b.addProperty("is_friend", fr != null && fr.is_available == 1 ? 1 : 0);
                    list.add(b);
                }
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.add("userlist", list);
                return rep;
            }
            case 626: {
                JsonArray list = new JsonArray();
                for (JsonElement e : StandIns.arr(req, "meiid_list")) {
                    Account u = accounts.get(StandIns.lng(e.getAsJsonObject(), "meiid"));
                    if (u == null) continue;
                    JsonObject b = user(u);
                    Friend fr = a.friends.get(u.meiid);
                    b.addProperty("is_friend", fr != null && fr.is_available == 1 ? 1 : 0);
                    if (fr != null) b.addProperty("remark", fr.remark);
                    list.add(b);
                }
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.add("userlist", list);
                return rep;
            }
            case 627: {
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.addProperty("enable", a.canAlter ? 1 : 0);
                return rep;
            }
            case 628:
            case 631: {
                if (!a.password.equals(StandIns.str(req, "password"))) return StandIns.reply(NO_ACCOUNT, "wrong password");
                String number = StandIns.str(req, "new_account_number");
                if (number.isEmpty()) return StandIns.reply(PARAM_ERROR, "missing field");
                if (!a.canAlter) return StandIns.reply(PARAM_ERROR, "account number already changed");
                for (Account u : accounts.values()) {
                    if (u != a && u.account_number.equals(number)) return StandIns.reply(EXISTS, "account number taken");
                }
                a.account_number = number;
                a.canAlter = false;
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.addProperty("new_account_number", number);
                return rep;
            }
            case 618: {
                long since = StandIns.lng(req, "time");
                int type = StandIns.num(req, "group_type");
                long max = StandIns.lng(req, "querynumber") > 0 ? StandIns.lng(req, "querynumber") : Long.MAX_VALUE;
                JsonArray list = new JsonArray();
                for (Group g : groups.values()) {
                    if (g.members.containsKey(a.meiid) && g.type == type && g.update_time > since && list.size() < max) list.add(groupJson(g, a.meiid));
                }
                JsonObject rep = StandIns.reply(OK, "ok");
                rep.add("group_list", list);
                return rep;
            }
            case 615:
            case 616:
            case 617:
            case 624:
            case 625:
                return handleGroup(function, a, req, now);
            case 619: {
                Account f = accounts.get(StandIns.lng(req, "friend_meiid"));
                Friend fr = f == null ? null : a.friends.get(f.meiid);
                if (fr == null || fr.is_available == 0) return StandIns.reply(PARAM_ERROR, "not a friend");
                return chat(a, req, 0, String.valueOf(f.meiid), List.of(f.meiid));
            }
            case 620: {
                Group g = groups.get(StandIns.str(req, "group_id"));
                if (g == null || !g.members.containsKey(a.meiid)) return StandIns.reply(PARAM_ERROR, "not a member");
                List<Long> to = new ArrayList<>(g.members.keySet());
                to.remove(a.meiid);
                return chat(a, req, 1, g.id, to);
            }
            default:
                return StandIns.reply(NO_FUNCTION, "function " + function + " not supported");
        }
    }

    private JsonObject handleGroup(int function, Account a, JsonObject req, long now) {
        Group g = groups.get(StandIns.str(req, "group_id"));
        if (g == null || !g.members.containsKey(a.meiid)) return StandIns.reply(PARAM_ERROR, "not a member");
        JsonObject rep = StandIns.reply(OK, "ok");
        rep.addProperty("group_id", g.id);
        switch (function) {
            case 615:
                if (g.master != a.meiid) return StandIns.reply(PARAM_ERROR, "only the master can rename");
                g.name = StandIns.str(req, "group_name");
                g.update_time = now;
                rep.addProperty("group_name", g.name);
                return rep;
            case 616:
            case 617: {
                JsonArray done = new JsonArray();
                List<Long> added = new ArrayList<>();
                for (JsonElement e : StandIns.arr(req, "meiid_list")) {
                    Account m = accounts.get(StandIns.lng(e.getAsJsonObject(), "member_meiid"));
                    if (m == null) continue;
                    if (function == 616 && !g.members.containsKey(m.meiid)) {
                        g.members.put(m.meiid, now);
                        added.add(m.meiid);
                    } else if (function == 617 && m.meiid != g.master && (g.master == a.meiid || m == a) && g.members.remove(m.meiid) != null) {
                        done.add(user(m));
                    } else {
                        continue;
                    }
                    if (function == 616) done.add(user(m));
                }
                if (done.size() > 0) g.update_time = now;
                if (!added.isEmpty()) pushGroupChange(g, a.meiid, added);
                rep.add("req_member_list", done);
                return rep;
            }
            case 624: {
                JsonArray list = new JsonArray();
                for (Map.Entry<Long, Long> e : g.members.entrySet()) {
                    JsonObject m = user(accounts.get(e.getKey()));
                    StandIns.put(m, "role_number", e.getKey() == g.master ? 1 : 0, "date_added", e.getValue());
                    list.add(m);
                }
                rep.add("userlist", list);
                return rep;
            }
            default: {
                JsonObject o = groupJson(g, a.meiid);
                StandIns.put(o, "code", OK, "message", "ok");
                return o;
            }
        }
    }
}
