// Stand-in starter: runs the stand-ins for the cloud server, the integral/pay server, the websocket push
// server and the device (none can be had here) on 127.0.0.1; also the JSON helpers they share.
package com.cydeza.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class StandIns {
    public static final String HOST = "127.0.0.1";
    public static final int CLOUD_PORT = 18080, PUSH_PORT = 18081, INTEGRAL_PORT = 18082, DEVICE_PORT = 9223, UDP_PORT = 5959;
    /** The P2P relay, where the device also listens: the P2P link replacements reach it there by its sn. */
    public static final int RELAY_PORT = 18083;
    static final Gson GSON = new Gson();

    public static CloudServer cloud;
    public static IntegralServer integral;
    public static PushServer push;
    public static DeviceServer device;

    private StandIns() {
    }

    public static synchronized void start(File deviceFolder) throws Exception {
        if (cloud != null) return;
        try {
            push = new PushServer(PUSH_PORT);
            push.startAndWait();
            cloud = new CloudServer(CLOUD_PORT, push);
            push.cloud = cloud;
            integral = new IntegralServer(INTEGRAL_PORT, cloud);
            device = new DeviceServer(deviceFolder, secondDisk(deviceFolder), DEVICE_PORT, UDP_PORT, cloud);
            cloud.device = device;
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    /**
     * Reaches the device that sn names at the P2P relay, for a "stream" (the link, as on DEVICE_PORT) or
     * "messages" (length-prefixed messages); null when that device does not answer there.
     */
    public static Socket openRelay(String kind, String sn) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(HOST, RELAY_PORT), 5000);
        new DataOutputStream(s.getOutputStream()).writeUTF(kind + " " + sn);
        if (s.getInputStream().read() == 1) return s;
        s.close();
        return null;
    }

    /** The folder the device serves as its second disk: the one beside its first, named with "-2". */
    public static File secondDisk(File deviceFolder) {
        return new File(deviceFolder.getPath() + "-2");
    }

    public static synchronized void stop() {
        if (device != null) device.stop();
        if (integral != null) integral.stop();
        if (cloud != null) cloud.stop();
        if (push != null) push.shutdown();
        cloud = null;
        integral = null;
        push = null;
        device = null;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "target/stand-in-device");
        start(folder);
        System.out.println("stand-ins up: cloud :" + CLOUD_PORT + ", push :" + PUSH_PORT + ", integral/pay :" + INTEGRAL_PORT
                + ", device " + device.sn + " tcp :" + DEVICE_PORT + " udp :" + UDP_PORT + " relay :" + RELAY_PORT + " serving " + folder.getAbsolutePath() + " and " + secondDisk(folder).getAbsolutePath());
        Thread.currentThread().join();
    }

    static void log(String who, String text) {
        System.out.println("[" + who + "] " + text);
    }

    static JsonObject parse(String json) {
        if (json == null || json.isEmpty()) return new JsonObject();
        JsonElement e = JsonParser.parseString(json);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static long lng(JsonObject o, String k) {
        try {
            return Long.parseLong(str(o, k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int num(JsonObject o, String k) {
        return (int) lng(o, k);
    }

    static double dbl(JsonObject o, String k) {
        try {
            return Double.parseDouble(str(o, k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** Adds key, value pairs (numbers, booleans, JSON elements, else text) to o. */
    static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v == null ? null : v.toString());
        }
        return o;
    }

    static JsonObject reply(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
