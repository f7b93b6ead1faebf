// Stand-in for the integral server (protocol/model/IntegralProtocol10x, JSON POST) and the pay server
// (PayProtocol201, form POST). Balances, device lists and withdraw applications come from its own score
// records; billing is not available here, so pay always answers unpaid.
package com.cydeza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

public class IntegralServer {
    static final int OK = 200, LOGIN_EXPIRED = 500, UNPAID = 402, TRANSFERRING = 1;
    /** The fee: a cash sum (pay_type 0) or, when taken from the amount (pay_type 1), a fraction of it. */
    static final double CASH_FEE = 1, FEE_RATE = 0.01, MIN_EXTRACT = 10;
    static final int LOCKED_DAYS = 7, PAY_TYPE_FROM_AMOUNT = 1;

    private final HttpServer http;
    private final CloudServer cloud;
    private final List<JsonObject> scores = new ArrayList<>();
    private final List<JsonObject> applies = new ArrayList<>();
    private long nextId = 1;
    /** The pay_type 107 reports: 1 the fee is taken from the amount, 0 it is paid first (ConfirmPayActivity). */
    public volatile int payType = PAY_TYPE_FROM_AMOUNT;

    IntegralServer(int port, CloudServer cloud) throws IOException {
        this.cloud = cloud;
        http = HttpServer.create(new InetSocketAddress(StandIns.HOST, port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    void stop() {
        http.stop(0);
    }

    /** Records integral a device earned for a user (what the device's scoring would report). */
    public synchronized void addScore(long meiid, String sn, double amount, long time) {
        scores.add(StandIns.put(new JsonObject(), "meiid", meiid, "sn", sn, "amount", amount, "create_time", time));
    }

    /** The withdraw applications 104 accepted so far. */
    public synchronized List<JsonObject> applies() {
        return new ArrayList<>(applies);
    }

    private void serve(HttpExchange ex) throws IOException {
        String body = new String(StandIns.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        JsonObject rep;
        try {
            synchronized (this) {
                rep = path.equals("/payment/pay/apply") ? pay() : handle(path, StandIns.parse(body));
            }
        } catch (Exception e) {
            rep = StandIns.put(new JsonObject(), "code", 400, "msg", String.valueOf(e));
        }
        StandIns.log("integral", path + " -> " + rep.get("code"));
        byte[] out = StandIns.GSON.toJson(rep).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject pay() {
        JsonObject rep = StandIns.put(new JsonObject(), "code", UNPAID, "msg", "billing is not available: order stays unpaid", "result", "");
        return rep;
    }

    private static JsonObject ok() {
        JsonObject rep = StandIns.put(new JsonObject(), "code", OK, "msg", "ok");
        return rep;
    }

    private double sum(long meiid, String sn, long from, long to) {
        double s = 0;
        for (JsonObject r : scores) {
            long t = StandIns.lng(r, "create_time");
            if (StandIns.lng(r, "meiid") == meiid && (sn == null || sn.equals(StandIns.str(r, "sn"))) && t >= from && t < to) {
                s += StandIns.dbl(r, "amount");
            }
        }
        return s;
    }

    private double withdrawn(long meiid) {
        double s = 0;
        for (JsonObject a : applies) if (StandIns.lng(a, "mei_id") == meiid) s += StandIns.dbl(a, "amount");
        return s;
    }

    private long startOfDay(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private JsonObject handle(String path, JsonObject req) {
        long meiid = StandIns.lng(req, "meiid");
        if (!cloud.checkSession(meiid, StandIns.str(req, "token"))) {
            JsonObject rep = StandIns.put(new JsonObject(), "code", LOGIN_EXPIRED, "msg", "login expired");
            return rep;
        }
        long now = System.currentTimeMillis();
        double earned = sum(meiid, null, 0, Long.MAX_VALUE), locked = sum(meiid, null, now - LOCKED_DAYS * 86400000L, Long.MAX_VALUE);
        // valid_score: what is left of all earned, the locked (recent) part included; a withdrawal
        // may take only what is above the locked part (amount + locked <= valid), as the app reads it.
        double valid = Math.max(0, earned - withdrawn(meiid));
        JsonObject rep = ok();
        switch (path) {
            case "/userScore/inqury":
                double out = withdrawn(meiid);
                StandIns.put(rep, "total_score", earned - out, "accumulate_score", out,
                        "valid_score", valid, "yesterday_score", sum(meiid, null, startOfDay(1), startOfDay(0)),
                        "locked_score", locked);
                return rep;
            case "/allStick/inquryAllStick": {
                JsonArray list = new JsonArray();
                double yesterday = 0;
                synchronized (cloud) {
                    for (CloudServer.Dev d : cloud.devices.values()) {
                        if (d.master != meiid && !d.members.contains(meiid)) continue;
                        JsonObject o = StandIns.put(new JsonObject(), "sn", d.sn, "status", d.score_flag, "name", d.name);
                        double y = sum(meiid, d.sn, startOfDay(1), startOfDay(0));
                        yesterday += y;
                        StandIns.put(o, "yesterday_score", y, "total_score", sum(meiid, d.sn, 0, Long.MAX_VALUE));
                        list.add(o);
                    }
                }
                StandIns.put(rep, "total_score", yesterday, "list", list);
                return rep;
            }
            case "/aStick/inqury": {
                String sn = StandIns.str(req, "sn");
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject r : scores) if (StandIns.lng(r, "meiid") == meiid && sn.equals(StandIns.str(r, "sn"))) mine.add(r);
                mine.sort((a, b) -> Long.compare(StandIns.lng(b, "create_time"), StandIns.lng(a, "create_time")));
                return page(rep, req, mine, r -> {
                    JsonObject o = StandIns.put(new JsonObject(), "amount", StandIns.dbl(r, "amount"),
                            "total", sum(meiid, sn, 0, StandIns.lng(r, "create_time") + 1),
                            "create_time", StandIns.lng(r, "create_time"));
                    return o;
                });
            }
            case "/Currency/Withdraw": {
                double amount = StandIns.dbl(req, "amount");
                String order = StandIns.str(req, "order_id");
                int result = 1;
                if (!order.isEmpty()) {
                    synchronized (cloud) {
                        JsonObject o = cloud.orders.get(order);
                        if (o == null || !"1".equals(StandIns.str(o, "is_pay"))) result = 0;
                    }
                }
                if (amount < MIN_EXTRACT || amount + locked > valid || StandIns.str(req, "address").isEmpty()) result = 0;
                if (result == 1) {
                    double fee = payType == PAY_TYPE_FROM_AMOUNT ? amount * FEE_RATE : 0;
                    JsonObject a = StandIns.put(new JsonObject(), "id", nextId, "apply_id", "AP" + now + nextId++, "mei_id", meiid,
                            "address", StandIns.str(req, "address"), "amount", amount, "fee", fee, "status", TRANSFERRING,
                            "ctime", now, "utime", now);
                    applies.add(a);
                }
                rep.addProperty("result", result);
                if (result == 0) rep.addProperty("msg", "withdraw refused (balance, minimum or unpaid fee)");
                return rep;
            }
            case "/Currency/InquryUserApplyStatus": {
                List<JsonObject> mine = new ArrayList<>();
                for (int i = applies.size() - 1; i >= 0; i--) if (StandIns.lng(applies.get(i), "mei_id") == meiid) mine.add(applies.get(i));
                return page(rep, req, mine, JsonObject::deepCopy);
            }
            case "/Config/findConfig":
                StandIns.put(rep, "can_extract", valid - locked >= MIN_EXTRACT ? 1 : 0, "extract_fee", payType == PAY_TYPE_FROM_AMOUNT ? FEE_RATE : CASH_FEE,
                        "max_extract", MIN_EXTRACT, "locked_days", LOCKED_DAYS,
                        "locked_days_newopening", LOCKED_DAYS, "cycle_week", 0, "pay_type", payType,
                        "forbidden_msg", valid - locked >= MIN_EXTRACT ? "" : "unlocked integral below " + MIN_EXTRACT);
                return rep;
            default:
                JsonObject bad = StandIns.put(new JsonObject(), "code", 404, "msg", "no such path " + path);
                return bad;
        }
    }

    private static JsonObject page(JsonObject rep, JsonObject req, List<JsonObject> all, java.util.function.Function<JsonObject, JsonObject> map) {
        int pos = Math.max(0, StandIns.num(req, "pos")), size = StandIns.num(req, "size") > 0 ? StandIns.num(req, "size") : 20;
        JsonArray list = new JsonArray();
        for (int i = pos; i < all.size() && i < pos + size; i++) list.add(map.apply(all.get(i)));
        StandIns.put(rep, "pos", pos, "size", list.size(), "list", list);
        return rep;
    }
}
