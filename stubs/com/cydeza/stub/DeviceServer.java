// Stand-in for the device ("yunbang" box): UDP discovery on 5959 and, on TCP 9223, the 40-byte
// com.cydeza.communication PackageHeader + JSON link, also reached by its sn at the P2P relay (StandIns.RELAY_PORT),
// where it plays videos to pgJniConnect sessions too; serves a local folder as its disk ("/disk"), a second
// folder as its second disk ("/disk2", which 3401 can mirror the first onto) and keeps sessions, favourites,
// recent uploads, group spaces ("/group/<id>"), shares, copy tasks and mirror pairs in memory.
package com.cydeza.stub;

import com.cydeza.communication.entity.PackageHeader;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The constructor starts daemon threads for discovery, the device port and the relay; each
 * accepted link then gets its own thread, reading one header per request. Function 3161 carries
 * raw upload bytes, 3209 streams a file back, and any other runs through handle under this
 * object's lock, its answer sent before queued pushes. Apart from 1106 and 9999, requests need a
 * 1106 session key whose user the cloud still binds to this sn. Uploads take 3160, which records
 * target and resume offset, then 3161, which fills a temp file under .uploads and moves it into
 * place.
 */
public class DeviceServer {
    static final String MODEL = "StandInBox", VERSION_NAME = "7.1.21.200", DISK = "/disk", GROUP = "/group/";
    static final int VERSION_CODE = 7121200, DEVICE_TYPE = 3;
    static final int OK = 0, SESSION_EXPIRED = 3003, BAD_PASSWORD = 3001, PARAM_ERROR = -998, NO_FUNCTION = -996,
            UPLOADED = -4004, NAME_EXISTS = -4005, NO_PATH = -4006, NO_FILE = -4007, FOLDER_EXISTS = -4010, NO_DISK = 7001,
            DONE = 4, SPEED_TEST = 30;

    public final String sn;
    public volatile String name;
    /** The disk's name, as 3106 last set it (the served folder's name at first). */
    public volatile String diskName;
    final File root;
    /** The second disk ("/disk2"); mirror pairs (3401/3402) copy one disk onto the other. */
    final File second;
    static final String DISK2 = "/disk2";
    private final List<JsonObject> mirrors = new ArrayList<>();
    private final CloudServer cloud;
    private final ServerSocket tcp, relay;
    private final DatagramSocket udp;
    private final List<Socket> links = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final Map<String, File> ids = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, Long>> favourites = new HashMap<>();
    private final List<JsonObject> recent = new ArrayList<>();
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    private final List<JsonObject> deleted = new ArrayList<>();
    private final List<JsonObject> copyTasks = new ArrayList<>();
    private final List<JsonObject> uploadTasks = new ArrayList<>();
    private final Map<String, List<String>> albums = new HashMap<>();
    private final Map<String, String> uploadFolders = new HashMap<>();
    private final int[] leds = new int[3];
    private boolean mounted = true;
    /** 1 while a screen is on the HDMI port (3101 hdmi_state), which lets the app offer casting (3701). */
    public volatile int hdmiState;
    private final List<Integer> castCommands = Collections.synchronizedList(new ArrayList<>());
    private volatile String castPath;
    private volatile boolean castPaused;
    private long nextId = 1;
    private volatile boolean running = true;
    /** False while the phone is off the box's LAN (on mobile data): no discovery answer, the relay alone reaches it. */
    public volatile boolean onLan = true;

    DeviceServer(File folder, File secondFolder, int tcpPort, int udpPort, CloudServer cloud) throws IOException {
        root = folder.getAbsoluteFile();
        second = secondFolder.getAbsoluteFile();
        second.mkdirs();
        new File(root, ".groups").mkdirs();
        new File(root, ".uploads").mkdirs();
        sn = serialOf(root);
        name = "StandIn-" + sn.substring(12);
        diskName = root.getName();
        this.cloud = cloud;
        if (cloud != null) cloud.registerDevice(sn, name);
        InetAddress host = InetAddress.getByName(StandIns.HOST);
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(host, tcpPort));
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(host, udpPort));
        relay = new ServerSocket();
        relay.setReuseAddress(true);
        relay.bind(new InetSocketAddress(host, StandIns.RELAY_PORT));
        daemon(() -> acceptLoop(tcp, this::serveLink), "device-tcp");
        daemon(() -> acceptLoop(relay, this::serveRelay), "device-relay");
        daemon(this::discoveryLoop, "device-udp");
    }

    /** The state (0 off, 1 on) of LED 1 (red) or 2 (white), as 3105 last set it. */
    public int led(int number) {
        return leds[number];
    }

    void stop() {
        running = false;
        try {
            tcp.close();
            relay.close();
        } catch (IOException e) {
        }
        udp.close();
        synchronized (links) {
            for (Socket s : links) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** A 16-character serial derived from the served folder, so one folder keeps one serial. */
    private static String serialOf(File folder) {
        return "MEI" + md5(folder.getPath()).substring(0, 13).toUpperCase(Locale.ROOT);
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest d = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : d.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- discovery

    private void discoveryLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (!onLan) continue;
                JsonObject req = StandIns.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                JsonObject rep = StandIns.put(new JsonObject(), "yunbangsn", sn, "yunbangname", name, "yunbangport", StandIns.DEVICE_PORT,
                        "model", MODEL, "meios_version", VERSION_NAME);
                int port = StandIns.num(req, "port") > 0 ? StandIns.num(req, "port") : p.getPort();
                byte[] out = StandIns.GSON.toJson(rep).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, p.getAddress(), port));
            } catch (Exception e) {
                if (running) StandIns.log("device", "udp: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- link

    private final class Link {
        final Socket socket;
        final OutputStream out;
        long meiid;

        Link(Socket s) throws IOException {
            socket = s;
            out = s.getOutputStream();
        }

        synchronized void send(int function, long timestamp, byte[] body) throws IOException {
            out.write(new PackageHeader(body.length, 0, 1, 0, 10000, 0, (short) function, (short) 0, 0, timestamp).getPackageHeader());
            out.write(body);
            out.flush();
        }

        void send(int function, long timestamp, JsonObject json) throws IOException {
            send(function, timestamp, StandIns.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void acceptLoop(ServerSocket server, Consumer<Socket> serve) {
        while (running) {
            try {
                Socket s = server.accept();
                links.add(s);
                daemon(() -> serve.accept(s), "device-link");
            } catch (IOException e) {
                if (running) StandIns.log("device", "accept: " + e);
            }
        }
    }

    private void serveLink(Socket s) {
        try (Socket sock = s) {
            Link link = new Link(sock);
            DataInputStream in = new DataInputStream(sock.getInputStream());
            byte[] head = new byte[PackageHeader.headerLenth];
            while (running) {
                in.readFully(head);
                PackageHeader h = new PackageHeader(head);
                long len = h.getInclusionLenth();
                if (h.getFunction() == 3161) {
                    receiveUpload(link, h, in, len);
                    continue;
                }
                byte[] body = new byte[(int) len];
                in.readFully(body);
                JsonObject req = StandIns.parse(new String(body, StandardCharsets.UTF_8));
                StandIns.log("device", "<- " + h.getFunction());
                if (h.getFunction() == 3209) {
                    download(link, h.timestamp, req);
                    continue;
                }
                List<Object[]> pushes = new ArrayList<>();
                JsonObject rep;
                synchronized (this) {
                    rep = handle(h.getFunction(), req, link, pushes);
                }
                // The app's 3160 decoder reads the offset of every answer, an error's too.
                if (h.getFunction() == 3160 && !rep.has("offset")) StandIns.put(rep, "req_fileid", StandIns.str(req, "fileid"), "offset", 0);
                link.send(h.getFunction(), h.timestamp, rep);
                for (Object[] p : pushes) link.send((Integer) p[0], 0, (JsonObject) p[1]);
            }
        } catch (IOException e) {
            // link closed
        } catch (RuntimeException e) {
            StandIns.log("device", "link error: " + e);
        } finally {
            links.remove(s);
        }
    }

    // ---------------------------------------------------------------- P2P relay

    /**
     * The relay: a caller names the device it wants by "stream SN" (the link, as on 9223) or "messages SN"
     * (a pgJniConnect session of length-prefixed messages); the device answers one byte 1 when SN is its own.
     */
    private void serveRelay(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            String[] hello = in.readUTF().split(" ");
            if (hello.length != 2 || !hello[1].equals(sn)) return;
            sock.getOutputStream().write(1);
            StandIns.log("device", "relay: " + hello[0]);
            if (hello[0].equals("stream")) serveLink(sock);
            else serveSession(in, new DataOutputStream(sock.getOutputStream()));
        } catch (IOException e) {
            // relay link closed
        } finally {
            links.remove(s);
        }
    }

    /** Answers 1116 (play a video) with code, width and height, then sends the file as frames, an empty one last. */
    private void serveSession(DataInputStream in, DataOutputStream out) throws IOException {
        while (running) {
            byte[] msg = new byte[in.readInt()];
            in.readFully(msg);
            if (msg.length == 8 && ByteBuffer.wrap(msg).getLong() == Long.MAX_VALUE) return;
            if (msg.length < PackageHeader.headerLenth || new PackageHeader(msg).getFunction() != 1116) continue;
            JsonObject req = StandIns.parse(new String(msg, PackageHeader.headerLenth, msg.length - PackageHeader.headerLenth, StandardCharsets.UTF_8));
            StandIns.log("device", "<- 1116 (relay)");
            Long meiid = sessions.get(StandIns.str(req, "sessionkey"));
            File f = fileOf(StandIns.str(req, "file_path"));
            int code = meiid == null ? SESSION_EXPIRED : f == null || !f.isFile() ? NO_FILE : OK;
            int[] size = code == OK ? videoSize(f) : new int[2];
            ByteBuffer rep = ByteBuffer.allocate(PackageHeader.headerLenth + 12)
                    .put(new PackageHeader(12, 0, 1, 0, 10000, 0, (short) 1116, (short) 0, 0).getPackageHeader());
            message(out, rep.putInt(code).putInt(size[0]).putInt(size[1]).array());
            if (code != OK) continue;
            try (InputStream file = new FileInputStream(f)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = file.read(buf, 4, buf.length - 4)) > 0) {
                    ByteBuffer.wrap(buf).putInt(n);
                    message(out, Arrays.copyOf(buf, n + 4));
                }
            }
            message(out, new byte[4]);
        }
    }

    private static void message(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /** Width and height from the first MP4 track header ("tkhd", 16.16 fixed point at its end) that has them; else 0, 0. */
    private static int[] videoSize(File f) {
        try {
            byte[] b = f.length() < (64L << 20) ? Files.readAllBytes(f.toPath()) : new byte[0];
            for (int i = 4; i + 4 <= b.length; i++) {
                if (b[i] != 't' || b[i + 1] != 'k' || b[i + 2] != 'h' || b[i + 3] != 'd') continue;
                long end = i - 4 + (ByteBuffer.wrap(b, i - 4, 4).getInt() & 0xffffffffL);
                if (end > b.length || end < i + 12) continue;
                ByteBuffer t = ByteBuffer.wrap(b, (int) end - 8, 8);
                int w = t.getInt() >>> 16, h = t.getInt() >>> 16;
                if (w > 0 && h > 0) return new int[]{w, h};
            }
        } catch (IOException e) {
            // no size
        }
        return new int[2];
    }

    // ---------------------------------------------------------------- paths and file info

    /** The local file behind a device path, or null if it lies outside the served folder. */
    File fileOf(String path) {
        if (path == null) return null;
        String rest;
        File base;
        if (path.equals(DISK) || path.startsWith(DISK + "/")) {
            base = root;
            rest = path.substring(DISK.length());
        } else if (path.startsWith(GROUP)) {
            base = new File(root, ".groups");
            rest = path.substring(GROUP.length() - 1);
        } else {
            return null;
        }
        for (String part : rest.split("/")) if (part.equals("..")) return null;
        return rest.isEmpty() || rest.equals("/") ? base : new File(base, rest.substring(1));
    }

    String pathOf(File f) {
        String p = f.getAbsolutePath(), groups = new File(root, ".groups").getAbsolutePath();
        if (p.startsWith(groups + File.separator)) return GROUP + p.substring(groups.length() + 1).replace(File.separatorChar, '/');
        return p.equals(root.getPath()) ? DISK : DISK + p.substring(root.getPath().length()).replace(File.separatorChar, '/');
    }

    private String displayOf(String path) {
        if (path.startsWith(GROUP)) return path.substring(GROUP.length());
        return diskName + path.substring(DISK.length());
    }

    private String groupPath(String gid, String folder) {
        String base = GROUP + gid;
        return folder == null || folder.isEmpty() || folder.equals("0") || folder.equals("/") ? base
                : folder.startsWith(base) || folder.startsWith(DISK) ? folder : base + (folder.startsWith("/") ? folder : "/" + folder);
    }

    private static int mediaType(File f) {
        if (f.isDirectory()) return 0;
        String n = f.getName().toLowerCase(Locale.ROOT);
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        if (Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic").contains(ext)) return 1;
        if (Arrays.asList("mp3", "wav", "aac", "flac", "m4a", "ogg").contains(ext)) return 2;
        if (Arrays.asList("mp4", "mov", "avi", "mkv", "3gp", "wmv", "flv").contains(ext)) return 3;
        if (Arrays.asList("rar", "zip").contains(ext)) return 6;
        if (Arrays.asList("doc", "docx").contains(ext)) return 7;
        if (Arrays.asList("xls", "xlsx").contains(ext)) return 8;
        if (Arrays.asList("ppt", "pptx").contains(ext)) return 9;
        if (ext.equals("pdf")) return 10;
        if (ext.equals("txt")) return 11;
        return -999;
    }

    private static boolean visible(File f) {
        return !f.getName().startsWith(".");
    }

    JsonObject info(File f) {
        String path = pathOf(f), id = md5(path);
        ids.put(id, f);
        long t = f.lastModified();
        LocalDate d = LocalDate.ofInstant(java.time.Instant.ofEpochMilli(t), ZoneId.systemDefault());
        JsonObject o = StandIns.put(new JsonObject(), "fileid", id, "filepath", path, "thumbpath", f.isFile() ? path : "", "localpath", "",
                "deviceid", sn, "filename", f.getName(), "filesize", f.isFile() ? f.length() : 0,
                "mediatype", mediaType(f), "is_file", f.isFile() ? 1 : 0, "width", 0, "height", 0, "longitude", 0.0,
                "latitude", 0.0, "year", d.getYear(), "month", d.getMonthValue(), "day", d.getDayOfMonth(),
                "orientation", 0, "datetaken", t, "duration", 0,
                "md5", f.isFile() && f.length() < (64L << 20) ? md5(f) : "", "dateadded", t, "datemodified", t,
                "file_modified", t, "sync_status", 0);
        return o;
    }

    /** The file behind a file id (md5 of its device path), looked up again when the index misses. */
    File byId(String id) {
        File f = ids.get(id);
        if (f != null && f.exists()) return f;
        ids.remove(id);
        List<File> all = new ArrayList<>();
        walk(root, all, true);
        for (File x : all) if (md5(pathOf(x)).equals(id)) {
            ids.put(id, x);
            return x;
        }
        return null;
    }

    private static void walk(File dir, List<File> out, boolean hidden) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (!hidden && !visible(f)) continue;
            if (f.getName().equals(".uploads")) continue;
            out.add(f);
            if (f.isDirectory()) walk(f, out, hidden);
        }
    }

    private List<File> sorted(List<File> files, int orderKind) {
        Comparator<File> byName = Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT));
        Comparator<File> c = orderKind == 3 ? Comparator.comparingLong(File::lastModified).reversed()
                : orderKind == 2 ? byName.reversed() : byName;
        files.sort(Comparator.comparing((File f) -> f.isFile()).thenComparing(c));
        return files;
    }

    /** Pages the files and leaves out those the caller already holds unchanged; lists vanished ids in dellist. */
    private JsonObject listing(JsonObject rep, List<File> files, JsonObject req, String cacheKey) {
        Map<String, Long> cached = new HashMap<>();
        for (JsonElement e : StandIns.arr(req, "filelist")) {
            JsonObject c = e.getAsJsonObject();
            cached.put(StandIns.str(c, "fileid"), StandIns.lng(c, cacheKey));
        }
        int offset = Math.max(0, StandIns.num(req, "offset")), max = StandIns.num(req, "querynums") > 0 ? StandIns.num(req, "querynums") : Integer.MAX_VALUE;
        JsonArray list = new JsonArray();
        List<String> present = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            JsonObject o = info(files.get(i));
            present.add(StandIns.str(o, "fileid"));
            if (i < offset || i >= offset + (long) max) continue;
            Long have = cached.get(StandIns.str(o, "fileid"));
            if (have == null || have != StandIns.lng(o, "datemodified")) list.add(o);
        }
        JsonArray del = new JsonArray();
        for (String id : cached.keySet()) {
            if (!present.contains(id)) {
                JsonObject d = new JsonObject();
                d.addProperty("fileid", id);
                del.add(d);
            }
        }
        StandIns.put(rep, "filelist", list, "dellist", del);
        return rep;
    }

    private static boolean matches(File f, int queryType) {
        int m = mediaType(f);
        return queryType == 0 || queryType == 5 ? m == 1 || m == 3 : m == queryType;
    }

    // ---------------------------------------------------------------- requests

    private JsonObject handle(int fn, JsonObject req, Link link, List<Object[]> pushes) throws IOException {
        if (fn == 9999) return StandIns.reply(OK, "ack");
        if (fn == 1106) return login(req, link);
        Long meiid = sessions.get(StandIns.str(req, "sessionkey"));
        if (meiid == null || cloud != null && !cloud.isBound(sn, meiid)) return StandIns.reply(SESSION_EXPIRED, "session expired");
        link.meiid = meiid;
        if (!mounted && fn >= 3000 && fn < 3900 && fn != 3101 && fn != 3102) return StandIns.reply(NO_DISK, "no disk");
        JsonObject rep = StandIns.reply(OK, "ok");
        switch (fn) {
            case 1101: {
                if (!cloud.checkPassword(meiid, StandIns.str(req, "password"))) return StandIns.reply(BAD_PASSWORD, "wrong password");
                cloud.unbind(sn, meiid);
                sessions.values().removeIf(m -> m.equals(meiid));
                return rep;
            }
            case 1114: {
                if (!cloud.checkPassword(meiid, StandIns.str(req, "password"))) return StandIns.reply(BAD_PASSWORD, "wrong password");
                int cmd = StandIns.num(req, "operate_cmd");
                if ((cmd != 1 && cmd != 2) || !cloud.setMember(sn, meiid, StandIns.lng(req, "member_meiid"), cmd == 1)) {
                    return StandIns.reply(PARAM_ERROR, "not allowed");
                }
                return rep;
            }
            case 3105: {
                int number = StandIns.num(req, "led_number");
                if (StandIns.num(req, "cmd_type") == 1 && number >= 1 && number <= 2) leds[number] = StandIns.num(req, "led_status");
                JsonArray list = new JsonArray();
                for (int i = 1; i <= 2; i++) list.add(StandIns.put(new JsonObject(), "led_number", i, "led_status", leds[i]));
                rep.add("ledlist", list);
                return rep;
            }
            case 1115: {
                if (!cloud.checkPassword(meiid, StandIns.str(req, "password"))) return StandIns.reply(BAD_PASSWORD, "wrong password");
                if (StandIns.str(req, "device_name").isEmpty()) return StandIns.reply(PARAM_ERROR, "empty name");
                name = StandIns.str(req, "device_name");
                cloud.registerDevice(sn, name);
                return rep;
            }
            case 1117: {
                if (!cloud.checkPassword(meiid, StandIns.str(req, "password"))) return StandIns.reply(BAD_PASSWORD, "wrong password");
                List<Long> members = new ArrayList<>();
                for (JsonElement e : StandIns.arr(req, "member_list")) members.add(StandIns.lng(e.getAsJsonObject(), "member_meiid"));
                JsonObject g = cloud.createGroup(meiid, StandIns.str(req, "group_name"), StandIns.num(req, "group_type"), sn, members);
                fileOf(GROUP + StandIns.str(g, "group_id")).mkdirs();
                StandIns.put(g, "code", OK, "message", "ok");
                return g;
            }
            case 1118: {
                JsonObject g = cloud.groupInfo(StandIns.str(req, "group_id"), meiid);
                if (g == null) return StandIns.reply(PARAM_ERROR, "not a member");
                StandIns.put(g, "code", OK, "message", "ok");
                return g;
            }
            case 3701: {
                int cmd = StandIns.num(req, "operate_cmd");
                castCommands.add(cmd);
                if (cmd == 1) {
                    File f = fileOf(StandIns.str(req, "filepath"));
                    if (hdmiState != 1 || f == null || !f.isFile()) return StandIns.reply(PARAM_ERROR, "nothing to cast");
                    castPath = StandIns.str(req, "filepath");
                    castPaused = false;
                } else if (cmd == 4 || cmd == 5) {
                    castPaused = cmd == 4;
                }
                StandIns.put(rep, "back_operate_cmd", cmd, "video_state", castPath == null ? 0 : castPaused ? 3 : 2,
                        "video_current_position", 0, "video_duration", 0, "video_play_path", castPath == null ? "" : castPath);
                if (cmd == 0) castPath = null;
                return rep;
            }
            case 3101: {
                StandIns.put(rep, "mainsn", sn, "device_name", name, "device_time", System.currentTimeMillis(),
                        "model", MODEL, "version_name", VERSION_NAME, "version_code", VERSION_CODE,
                        "lan_ip", StandIns.HOST, "hdmi_state", hdmiState);
                JsonArray disks = new JsonArray();
                if (mounted) disks.add(disk(root, DISK, root.getUsableSpace()));
                List<File> onSecond = new ArrayList<>();
                walk(second, onSecond, true);
                disks.add(disk(second, DISK2, second.getTotalSpace() - bytesIn(onSecond)));
                rep.add("disklist", disks);
                return rep;
            }
            case 3102: {
                String path = StandIns.str(req, "storage_path");
                if (!req.has("select_all") || !req.get("select_all").getAsBoolean()) {
                    if (!DISK.equals(path)) return StandIns.reply(NO_PATH, "no such disk");
                }
                mounted = req.has("is_mount") && req.get("is_mount").getAsBoolean();
                return rep;
            }
            case 3401:
                return mirror(rep, req);
            case 3402:
                return mirrorList(rep);
            case 3106: {
                String n = StandIns.str(req, "disk_name");
                if (!DISK.equals(StandIns.str(req, "path"))) return StandIns.reply(NO_PATH, "no such disk");
                if (n.isEmpty() || n.contains("/")) return StandIns.reply(PARAM_ERROR, "bad name");
                diskName = n;
                return rep;
            }
            case 3103: {
                int cmd = StandIns.num(req, "operate_cmd");
                if (cmd == 3 && !cloud.checkPassword(meiid, StandIns.str(req, "password"))) return StandIns.reply(BAD_PASSWORD, "wrong password");
                if (cmd == 3) {
                    synchronized (cloud) {
                        CloudServer.Dev d = cloud.devices.get(sn);
                        if (d.master != meiid) return StandIns.reply(PARAM_ERROR, "only the master can reset");
                        d.master = 0;
                        d.members.clear();
                    }
                    favourites.clear();
                    recent.clear();
                    shares.clear();
                    copyTasks.clear();
                    uploadTasks.clear();
                    albums.clear();
                    uploadFolders.clear();
                } else if (cmd != 1) {
                    return StandIns.reply(PARAM_ERROR, "unknown command");
                }
                sessions.clear();
                return rep;
            }
            case 3001:
            case 3802: {
                String folder = StandIns.str(req, "folder_path");
                if (folder.isEmpty() || folder.equals("0")) {
                    StandIns.put(rep, "folder_path", "0", "display_path", "", "parent_folder_path", "0",
                            "parent_display_path", "");
                    JsonArray list = new JsonArray();
                    if (mounted) {
                        JsonObject d = info(root);
                        StandIns.put(d, "mediatype", 21, "filename", diskName);
                        list.add(d);
                    }
                    StandIns.put(rep, "filelist", list, "dellist", new JsonArray());
                    return rep;
                }
                File dir = fileOf(folder);
                if (dir == null || !dir.isDirectory()) return StandIns.reply(NO_PATH, "no such folder");
                String parent = dir.equals(root) ? "0" : pathOf(dir.getParentFile());
                StandIns.put(rep, "folder_path", pathOf(dir), "display_path", displayOf(pathOf(dir)),
                        "parent_folder_path", parent,
                        "parent_display_path", parent.equals("0") ? "" : displayOf(parent));
                List<File> files = new ArrayList<>();
                for (File f : dir.listFiles()) if (visible(f)) files.add(f);
                return listing(rep, sorted(files, StandIns.num(req, "order_kind")), req, "datemodified");
            }
            case 3628: {
                List<File> all = new ArrayList<>(), media = new ArrayList<>();
                walk(root, all, false);
                for (File f : all) if (f.isFile() && matches(f, StandIns.num(req, "querytype"))) media.add(f);
                return listing(rep, sorted(media, 3), req, "datemodified");
            }
            case 3611: {
                String key = StandIns.str(req, "keywords").toLowerCase(Locale.ROOT);
                int type = StandIns.num(req, "querytype");
                List<File> all = new ArrayList<>(), found = new ArrayList<>();
                walk(root, all, false);
                for (File f : all) {
                    if (!key.isEmpty() && f.getName().toLowerCase(Locale.ROOT).contains(key) && (type == 0 || mediaType(f) == type)) found.add(f);
                }
                rep.addProperty("keywords", StandIns.str(req, "keywords"));
                JsonObject r = listing(rep, sorted(found, 1), req, "datemodified");
                r.remove("dellist");
                return r;
            }
            case 3629:
                return recentList(rep, req, meiid);
            case 3301: {
                Map<String, Long> fav = favourites.computeIfAbsent(meiid, k -> new LinkedHashMap<>());
                for (JsonElement e : StandIns.arr(req, "filelist")) {
                    String id = StandIns.str(e.getAsJsonObject(), "fileid");
                    if (StandIns.num(req, "operate_kind") == 1) {
                        if (byId(id) == null) return StandIns.reply(NO_FILE, "no such file");
                        fav.put(id, System.currentTimeMillis());
                    } else {
                        fav.remove(id);
                    }
                }
                return rep;
            }
            case 3302:
                return favouriteList(rep, req, meiid);
            case 3231: {
                File f = fileOf(StandIns.str(req, "file_path"));
                if (f == null || !f.exists()) return StandIns.reply(NO_FILE, "no such file");
                List<File> all = new ArrayList<>();
                walk(f, all, false);
                long size = f.isFile() ? f.length() : 0;
                for (File x : all) if (x.isFile()) size += x.length();
                File[] kids = f.isDirectory() ? f.listFiles(DeviceServer::visible) : new File[0];
                int files = 0;
                for (File k : kids) if (k.isFile()) files++;
                StandIns.put(rep, "file_path", pathOf(f), "display_path", displayOf(pathOf(f)), "file_number", files,
                        "folder_number", kids.length - files, "space_size", size, "upload_time", f.lastModified(),
                        "datetaken", f.lastModified(), "file_modified", f.lastModified(), "model", "",
                        "focal_length", "", "aperture", "", "width", 0, "height", 0, "duration", 0, "longitude", 0.0,
                        "latitude", 0.0);
                return rep;
            }
            case 3601: {
                File parent = fileOf(StandIns.str(req, "folder_path"));
                String n = StandIns.str(req, "folder_name");
                if (parent == null || !parent.isDirectory()) return StandIns.reply(NO_PATH, "no such folder");
                if (n.isEmpty() || n.contains("/") || n.startsWith(".")) return StandIns.reply(PARAM_ERROR, "bad name");
                File dir = new File(parent, n);
                if (dir.exists()) return StandIns.reply(FOLDER_EXISTS, "folder exists");
                if (!dir.mkdir()) return StandIns.reply(PARAM_ERROR, "cannot create");
                rep.add("fileinfo", info(dir));
                return rep;
            }
            case 3602: {
                File f = fileOf(StandIns.str(req, "filepath"));
                String n = StandIns.str(req, "newname");
                if (f == null || !f.exists() || f.equals(root)) return StandIns.reply(NO_FILE, "no such file");
                if (n.isEmpty() || n.contains("/") || n.startsWith(".")) return StandIns.reply(PARAM_ERROR, "bad name");
                File to = new File(f.getParentFile(), n);
                if (to.exists()) return StandIns.reply(NAME_EXISTS, "name exists");
                if (!f.renameTo(to)) return StandIns.reply(PARAM_ERROR, "cannot rename");
                return rep;
            }
            case 3603: {
                int kind = StandIns.num(req, "action_kind");
                File target = fileOf(StandIns.str(req, "target_folder_path"));
                if (kind != 3 && (target == null || !target.isDirectory())) return StandIns.reply(NO_PATH, "no such folder");
                JsonArray fail = new JsonArray();
                for (JsonElement e : StandIns.arr(req, "filelist")) {
                    String path = StandIns.str(e.getAsJsonObject(), "filepath");
                    File f = fileOf(path);
                    boolean ok = f != null && f.exists() && !f.equals(root) && !f.equals(new File(root, ".groups"));
                    if (ok) ok = kind == 3 ? delete(f) : kind == 1 ? move(f, target) : copy(f, target);
                    if (!ok) {
                        JsonObject x = new JsonObject();
                        x.addProperty("filepath", path);
                        fail.add(x);
                    }
                }
                rep.add("faillist", fail);
                return rep;
            }
            case 3160:
                return prepareUpload(rep, req, meiid);
            case 3205: {
                List<String> ids = new ArrayList<>();
                for (JsonElement e : StandIns.arr(req, "imagelist")) ids.add(StandIns.str(e.getAsJsonObject(), "imageid"));
                for (String id : ids) if (byId(id) == null) return StandIns.reply(NO_FILE, "no such file");
                if (StandIns.str(req, "albumid").isEmpty()) return StandIns.reply(PARAM_ERROR, "no album");
                List<String> album = albums.computeIfAbsent(StandIns.str(req, "albumid"), k -> new ArrayList<>());
                for (String id : ids) if (!album.contains(id)) album.add(id);
                return rep;
            }
            case 3232: {
                String key = meiid + "/" + StandIns.str(req, "system_model"), path = StandIns.str(req, "file_path");
                File dir = fileOf(path.isEmpty() ? uploadFolders.get(key) : path);
                if (dir == null || !dir.isDirectory()) return path.isEmpty() ? rep : StandIns.reply(NO_PATH, "no such folder");
                uploadFolders.put(key, pathOf(dir));
                return StandIns.put(rep, "folder_path", pathOf(dir), "display_path", displayOf(pathOf(dir)));
            }
            default:
                if (fn >= 3901 && fn <= 3925) return group(fn, rep, req, meiid, pushes);
                return StandIns.reply(NO_FUNCTION, "function " + fn + " not supported");
        }
    }

    private JsonObject login(JsonObject req, Link link) {
        long meiid = StandIns.lng(req, "meiid");
        if (cloud == null || !cloud.checkPassword(meiid, StandIns.str(req, "password"))) return StandIns.reply(BAD_PASSWORD, "wrong password");
        if (!cloud.isBound(sn, meiid)) return StandIns.reply(PARAM_ERROR, "user not bound to this device");
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, meiid);
        link.meiid = meiid;
        JsonObject rep = StandIns.reply(OK, "ok");
        StandIns.put(rep, "sessionkey", key, "meiid", meiid, "mainsn_name", name, "mainsn_type", MODEL,
                "meios_version", VERSION_NAME, "meios_inversion", VERSION_CODE);
        return rep;
    }

    /**
     * A disk as 3101 lists it; a disk that a pair mirrors onto is a mirror disk. The first disk has its file
     * system's free space; the second stands for a disk of its own, of that size, holding only its folder's files.
     */
    private JsonObject disk(File folder, String path, long free) {
        int mirror = 0;
        for (JsonObject m : mirrors) if (path.equals(StandIns.str(m, "second_disk_path"))) mirror = 1;
        JsonObject d = StandIns.put(new JsonObject(), "disk_name", nameOf(folder), "disk_path", path, "is_mirror_disk", mirror,
                "total_space", folder.getTotalSpace(), "free_space", free);
        JsonObject part = StandIns.put(new JsonObject(), "total_space", folder.getTotalSpace(), "free_space", free);
        JsonArray parts = new JsonArray();
        parts.add(part);
        d.add("partitionlist", parts);
        return d;
    }

    private static long bytesIn(List<File> files) {
        long n = 0;
        for (File f : files) n += f.isFile() ? f.length() : 0;
        return n;
    }

    /** A disk's name: the first as 3106 last set it, the second its folder's. */
    private String nameOf(File disk) {
        return disk.equals(root) ? diskName : disk.getName();
    }

    /** The folder behind a whole-disk path, or null if no such disk is there. */
    private File diskOf(String path) {
        return DISK.equals(path) && mounted ? root : DISK2.equals(path) ? second : null;
    }

    /** 3401: action_kind 1 pairs two disks and starts copying the first onto the second; 0 ends the pair. */
    private JsonObject mirror(JsonObject rep, JsonObject req) {
        String firstPath = StandIns.str(req, "first_disk_path"), secondPath = StandIns.str(req, "second_disk_path");
        int kind = StandIns.num(req, "action_kind");
        JsonObject pair = null;
        List<String> paired = new ArrayList<>();
        for (JsonObject m : mirrors) {
            String p1 = StandIns.str(m, "first_disk_path"), p2 = StandIns.str(m, "second_disk_path");
            if (firstPath.equals(p1) && secondPath.equals(p2)) pair = m;
            paired.addAll(List.of(p1, p2));
        }
        if (kind == 0) {
            if (pair == null) return StandIns.reply(NO_DISK, "no such pair");
            mirrors.remove(pair);
            return rep;
        }
        if (kind != 1) return StandIns.reply(PARAM_ERROR, "unknown action");
        File a = diskOf(firstPath), b = diskOf(secondPath);
        if (a == null || b == null || a.equals(b) || paired.contains(firstPath) || paired.contains(secondPath)) {
            return StandIns.reply(NO_DISK, "no such disk");
        }
        List<File> files = new ArrayList<>();
        walk(a, files, false);
        JsonObject m = StandIns.put(new JsonObject(), "mirror_id", "M" + nextId++, "mirror_name", StandIns.str(req, "mirror_name"),
                "first_disk_path", firstPath, "first_disk_name", nameOf(a), "second_disk_path", secondPath, "second_disk_name", nameOf(b),
                "sync_completed_size", 0L, "sync_underway_size", bytesIn(files), "sync_status", 0);
        mirrors.add(m);
        daemon(() -> sync(m, a, b, files), "device-mirror");
        return rep;
    }

    /** Copies the files of one disk onto the other, counting the bytes done for 3402, until done or the pair ends. */
    private void sync(JsonObject m, File from, File to, List<File> files) {
        for (File f : files) {
            synchronized (this) {
                if (!mirrors.contains(m)) return;
            }
            File target = new File(to, from.toPath().relativize(f.toPath()).toString());
            try {
                if (f.isDirectory()) target.mkdirs();
                else Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                StandIns.log("device", "mirror: " + e);
                synchronized (this) {
                    m.addProperty("sync_status", 2);
                }
                return;
            }
            synchronized (this) {
                long n = f.isFile() ? f.length() : 0;
                m.addProperty("sync_completed_size", StandIns.lng(m, "sync_completed_size") + n);
                m.addProperty("sync_underway_size", Math.max(0, StandIns.lng(m, "sync_underway_size") - n));
            }
        }
        synchronized (this) {
            m.addProperty("sync_status", 1);
        }
    }

    /** 3402: the pairs, each with whether its disks are there and how far the copy is. */
    private JsonObject mirrorList(JsonObject rep) {
        JsonArray list = new JsonArray();
        for (JsonObject m : mirrors) {
            JsonObject o = m.deepCopy();
            File a = diskOf(StandIns.str(m, "first_disk_path")), b = diskOf(StandIns.str(m, "second_disk_path"));
            StandIns.put(o, "first_disk_exists", a != null && a.isDirectory() ? 1 : 0, "second_disk_exists", b != null && b.isDirectory() ? 1 : 0);
            list.add(o);
        }
        rep.add("mirror_list", list);
        return rep;
    }

    private JsonObject recentList(JsonObject rep, JsonObject req, long meiid) {
        Map<Long, Long> cached = new HashMap<>();
        for (JsonElement e : StandIns.arr(req, "filelist")) cached.put(StandIns.lng(e.getAsJsonObject(), "lately_id"), StandIns.lng(e.getAsJsonObject(), "datemodified"));
        recent.removeIf(r -> byId(StandIns.str(r, "fileid")) == null);
        List<JsonObject> mine = new ArrayList<>();
        for (int i = recent.size() - 1; i >= 0; i--) if (StandIns.lng(recent.get(i), "meiid") == meiid) mine.add(recent.get(i));
        int offset = Math.max(0, StandIns.num(req, "offset")), max = StandIns.num(req, "querynums") > 0 ? StandIns.num(req, "querynums") : Integer.MAX_VALUE;
        JsonArray list = new JsonArray();
        List<Long> present = new ArrayList<>();
        for (int i = 0; i < mine.size(); i++) {
            JsonObject r = mine.get(i);
            present.add(StandIns.lng(r, "lately_id"));
            if (i < offset || i >= offset + (long) max) continue;
            JsonObject o = info(byId(StandIns.str(r, "fileid")));
            for (String k : new String[]{"lately_id", "action_kind", "device_type", "lately_dateadded", "lately_datemodified"}) o.add(k, r.get(k));
            Long have = cached.get(StandIns.lng(r, "lately_id"));
            if (have == null || have != StandIns.lng(o, "datemodified")) list.add(o);
        }
        JsonArray del = new JsonArray();
        for (long id : cached.keySet()) {
            if (!present.contains(id)) {
                JsonObject d = new JsonObject();
                d.addProperty("lately_id", id);
                del.add(d);
            }
        }
        StandIns.put(rep, "filelist", list, "dellist", del);
        return rep;
    }

    private JsonObject favouriteList(JsonObject rep, JsonObject req, long meiid) {
        Map<String, Long> fav = favourites.computeIfAbsent(meiid, k -> new LinkedHashMap<>());
        fav.keySet().removeIf(id -> byId(id) == null);
        Map<String, Long> cached = new HashMap<>();
        for (JsonElement e : StandIns.arr(req, "filelist")) cached.put(StandIns.str(e.getAsJsonObject(), "fileid"), StandIns.lng(e.getAsJsonObject(), "favorite_modified"));
        List<String> order = new ArrayList<>(fav.keySet());
        Collections.reverse(order);
        int offset = Math.max(0, StandIns.num(req, "offset")), max = StandIns.num(req, "querynums") > 0 ? StandIns.num(req, "querynums") : Integer.MAX_VALUE;
        JsonArray list = new JsonArray();
        for (int i = offset; i < order.size() && i < offset + (long) max; i++) {
            String id = order.get(i);
            if (cached.containsKey(id) && cached.get(id).equals(fav.get(id))) continue;
            JsonObject o = info(byId(id));
            StandIns.put(o, "date_favorite", fav.get(id), "favorite_modified", fav.get(id));
            list.add(o);
        }
        JsonArray del = new JsonArray();
        for (String id : cached.keySet()) {
            if (!fav.containsKey(id)) {
                JsonObject d = new JsonObject();
                d.addProperty("fileid", id);
                del.add(d);
            }
        }
        StandIns.put(rep, "filelist", list, "dellist", del);
        return rep;
    }

    private static boolean delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        return f.delete();
    }

    private static File freeName(File dir, String name) {
        File to = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; to.exists(); i++) to = new File(dir, stem + "(" + i + ")" + ext);
        return to;
    }

    private static boolean move(File f, File dir) {
        if (dir.getAbsolutePath().startsWith(f.getAbsolutePath() + File.separator) || dir.equals(f)) return false;
        return f.renameTo(freeName(dir, f.getName()));
    }

    private static boolean copy(File f, File dir) {
        if (dir.getAbsolutePath().startsWith(f.getAbsolutePath() + File.separator) || dir.equals(f)) return false;
        try {
            File to = freeName(dir, f.getName());
            if (f.isFile()) {
                Files.copy(f.toPath(), to.toPath());
                return true;
            }
            if (!to.mkdir()) return false;
            boolean ok = true;
            for (File k : f.listFiles()) ok &= copy(k, to);
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- upload and download

    private JsonObject prepareUpload(JsonObject rep, JsonObject req, long meiid) {
        if (StandIns.num(req, "upload_kind") == SPEED_TEST) {
            String id = StandIns.str(req, "fileid");
            uploads.put(id, StandIns.put(new JsonObject(), "size", StandIns.lng(req, "filesize"), "speed_test", 1));
            return StandIns.put(rep, "req_fileid", id, "offset", 0);
        }
        String gid = StandIns.str(req, "group_id");
        if (!gid.isEmpty() && !cloud.isGroupMember(gid, meiid)) return StandIns.reply(PARAM_ERROR, "not a member of the group");
        String folder = StandIns.str(req, "folder_path");
        // Automatic backups (album, WeChat) name no folder: the box files them in one of its own.
        if (gid.isEmpty() && folder.isEmpty()) folder = DISK + "/Backup";
        File dir = fileOf(gid.isEmpty() ? folder : groupPath(gid, folder));
        String n = StandIns.str(req, "filename"), id = StandIns.str(req, "fileid");
        long size = StandIns.lng(req, "filesize");
        if (dir == null || n.isEmpty() || n.contains("/") || id.isEmpty()) return StandIns.reply(PARAM_ERROR, "bad request");
        if (!dir.isDirectory() && !dir.mkdirs()) return StandIns.reply(NO_PATH, "no such folder");
        File target = new File(dir, n);
        if (target.isFile()) {
            if (target.length() == size && md5(target).equalsIgnoreCase(StandIns.str(req, "md5"))) {
                JsonObject r = StandIns.reply(UPLOADED, "already uploaded");
                StandIns.put(r, "offset", size, "req_fileid", id, "display_path", displayOf(pathOf(dir)));
                return withFileInfo(r, target, size);
            }
            int strategy = StandIns.num(req, "conflict_strategy");
            if (strategy == 2) target = freeName(dir, n);
            else if (strategy != 1) return StandIns.reply(NAME_EXISTS, "name exists");
        }
        File temp = new File(root, ".uploads/" + md5(id));
        long offset = temp.isFile() && temp.length() <= size ? temp.length() : 0;
        JsonObject u = StandIns.put(new JsonObject(), "target", target.getPath(), "temp", temp.getPath(), "size", size, "meiid", meiid,
                "group_id", gid, "share_id", StandIns.str(req, "share_id"));
        uploads.put(id, u);
        StandIns.put(rep, "req_fileid", id, "offset", offset, "display_path", displayOf(pathOf(dir)));
        return withFileInfo(rep, target, size);
    }

    /** A 3160 answer with its filepath carries the file's info as the app's decoder reads it: the file stored, or being stored there. */
    private JsonObject withFileInfo(JsonObject rep, File target, long size) {
        for (Map.Entry<String, JsonElement> e : info(target).entrySet()) rep.add(e.getKey(), e.getValue());
        return StandIns.put(rep, "is_file", 1, "filesize", size);
    }

    private void receiveUpload(Link link, PackageHeader h, DataInputStream in, long len) throws IOException {
        byte[] pre = new byte[48];
        in.readFully(pre);
        ByteBuffer b = ByteBuffer.wrap(pre);
        long filesize = b.getLong();
        byte[] idBytes = new byte[32];
        b.get(idBytes);
        long offset = b.getLong();
        String id = new String(idBytes, StandardCharsets.UTF_8).trim();
        JsonObject u;
        synchronized (this) {
            u = uploads.get(id);
        }
        long remaining = len - 48;
        if (u == null || link.meiid == 0) {
            in.skipNBytes(remaining);
            link.send(3161, h.timestamp, StandIns.reply(u == null ? PARAM_ERROR : SESSION_EXPIRED, "no upload prepared"));
            return;
        }
        if (StandIns.num(u, "speed_test") == 1) {
            in.skipNBytes(remaining);
            synchronized (this) {
                uploads.remove(id);
            }
            link.send(3161, h.timestamp, StandIns.put(StandIns.reply(OK, "ok"), "req_fileid", id));
            return;
        }
        File temp = new File(StandIns.str(u, "temp"));
        try (RandomAccessFile raf = new RandomAccessFile(temp, "rw")) {
            raf.setLength(Math.min(raf.length(), offset));
            raf.seek(offset);
            byte[] buf = new byte[65536];
            while (remaining > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
                if (n < 0) throw new IOException("link closed during upload");
                raf.write(buf, 0, n);
                remaining -= n;
            }
        }
        JsonObject rep;
        synchronized (this) {
            if (temp.length() != filesize) {
                rep = StandIns.reply(PARAM_ERROR, "size mismatch");
            } else {
                File target = new File(StandIns.str(u, "target"));
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                uploads.remove(id);
                if (!StandIns.str(u, "share_id").isEmpty()) {
                    addToShare(StandIns.str(u, "group_id"), StandIns.str(u, "share_id"), link.meiid, List.of(target));
                }
                long now = System.currentTimeMillis();
                JsonObject r = StandIns.put(new JsonObject(), "lately_id", nextId++, "meiid", link.meiid, "fileid", md5(pathOf(target)),
                        "action_kind", 1, "device_type", DEVICE_TYPE, "lately_dateadded", now,
                        "lately_datemodified", now);
                recent.add(r);
                rep = info(target);
                StandIns.put(rep, "code", OK, "message", "ok", "req_fileid", id,
                        "display_path", displayOf(pathOf(target.getParentFile())));
                for (String k : new String[]{"lately_id", "action_kind", "device_type", "lately_dateadded", "lately_datemodified"}) rep.add(k, r.get(k));
            }
        }
        link.send(3161, h.timestamp, rep);
    }

    private void download(Link link, long timestamp, JsonObject req) throws IOException {
        File f;
        long meiid;
        synchronized (this) {
            Long m = sessions.get(StandIns.str(req, "sessionkey"));
            meiid = m == null ? 0 : m;
            f = fileOf(StandIns.str(req, "filepath"));
            if (f == null || !f.isFile()) f = byId(StandIns.str(req, "imageid"));
        }
        link.send(9999, timestamp, StandIns.reply(OK, "ack"));
        int code = meiid == 0 ? SESSION_EXPIRED : f == null || !f.isFile() ? NO_FILE : OK;
        long size = code == OK ? f.length() : 0, offset = code == OK ? Math.min(Math.max(0, StandIns.lng(req, "offset")), size) : 0;
        byte[] id = Arrays.copyOf(StandIns.str(req, "imageid").getBytes(StandardCharsets.UTF_8), 32);
        ByteBuffer pre = ByteBuffer.allocate(56).putInt(code).put(id).putLong(size).putLong(offset).putInt(code == OK ? mediaType(f) : 0);
        synchronized (link) {
            link.out.write(new PackageHeader(56 + size - offset, 0, 1, 1, 10000, 0, (short) 3209, (short) 0, 0, timestamp).getPackageHeader());
            link.out.write(pre.array());
            if (code == OK) {
                try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                    raf.seek(offset);
                    byte[] buf = new byte[65536];
                    long left = size - offset;
                    int n;
                    while (left > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                        link.out.write(buf, 0, n);
                        left -= n;
                    }
                }
            }
            link.out.flush();
        }
    }

    // ---------------------------------------------------------------- group spaces, shares, copy tasks

    /** The cast commands (3701 operate_cmd) the app sent, in order. */
    public List<Integer> castCommands() {
        return new ArrayList<>(castCommands);
    }

    /** Set-up hook: a share space of this device, as 1117 makes it; returns its folder. */
    public File addGroup(long master, String groupName) {
        JsonObject g = cloud.createGroup(master, groupName, 1, sn, new ArrayList<>());
        File dir = fileOf(GROUP + StandIns.str(g, "group_id"));
        dir.mkdirs();
        return dir;
    }

    /** Set-up hook: a served file in the user's recent list, as a finished upload records it. */
    public synchronized void addRecent(long meiid, File f) {
        long now = System.currentTimeMillis();
        recent.add(StandIns.put(new JsonObject(), "lately_id", nextId++, "meiid", meiid, "fileid", md5(pathOf(f.getAbsoluteFile())),
                "action_kind", 1, "device_type", DEVICE_TYPE, "lately_dateadded", now, "lately_datemodified", now));
    }

    private JsonObject shareJson(JsonObject s) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"share_id", "meiid", "icon_path", "date_added", "date_modified"}) o.add(k, s.get(k));
        o.addProperty("file_count", StandIns.arr(s, "files").size());
        return o;
    }

    private JsonObject shareFile(JsonObject s, File f) {
        JsonObject o = info(f);
        StandIns.put(o, "share_id", s.get("share_id"), "meiid", s.get("meiid"));
        return o;
    }

    private JsonObject addToShare(String gid, String shareId, long meiid, List<File> files) {
        long now = System.currentTimeMillis();
        JsonObject s = shares.get(shareId);
        if (s == null) {
            s = StandIns.put(new JsonObject(), "share_id", shareId.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : shareId,
                    "group_id", gid, "meiid", meiid, "date_added", now, "files", new JsonArray());
            shares.put(StandIns.str(s, "share_id"), s);
        }
        s.addProperty("date_modified", now);
        JsonArray added = new JsonArray();
        for (File f : files) {
            String id = md5(pathOf(f));
            boolean have = false;
            for (JsonElement e : StandIns.arr(s, "files")) have |= e.getAsString().equals(id);
            if (!have) s.getAsJsonArray("files").add(id);
            added.add(shareFile(s, f));
        }
        s.addProperty("icon_path", added.size() > 0 ? StandIns.str(added.get(0).getAsJsonObject(), "thumbpath") : StandIns.str(s, "icon_path"));
        JsonObject rep = shareJson(s);
        rep.add("filelist", added);
        return rep;
    }

    private List<File> shareFiles(JsonObject s) {
        List<File> out = new ArrayList<>();
        for (JsonElement e : StandIns.arr(s, "files")) {
            File f = byId(e.getAsString());
            if (f != null) out.add(f);
        }
        return out;
    }

    private JsonObject task(List<JsonObject> tasks, String reqId, long meiid) {
        for (JsonObject t : tasks) {
            if (StandIns.lng(t, "meiid") == meiid && (reqId.equals(StandIns.str(t, "req_id")) || reqId.equals(StandIns.str(t, "client_req_id")))) return t;
        }
        return null;
    }

    private JsonObject taskList(JsonObject rep, JsonObject req, List<JsonObject> tasks, long meiid, String key) {
        int done = StandIns.num(req, "is_completed"), offset = Math.max(0, StandIns.num(req, "offset"));
        int max = StandIns.num(req, "querynums") > 0 ? StandIns.num(req, "querynums") : Integer.MAX_VALUE;
        JsonArray list = new JsonArray();
        int i = 0;
        for (JsonObject t : tasks) {
            if (StandIns.lng(t, "meiid") != meiid || (StandIns.num(t, "status") == DONE) != (done == 1)) continue;
            if (i++ >= offset && list.size() < max) list.add(t.deepCopy());
        }
        JsonArray del = new JsonArray();
        for (JsonElement e : StandIns.arr(req, "reqlist")) {
            String id = e.isJsonObject() ? StandIns.str(e.getAsJsonObject(), "req_id") : e.getAsString();
            if (task(tasks, id, meiid) == null) {
                JsonObject d = new JsonObject();
                d.addProperty("req_id", id);
                del.add(d);
            }
        }
        rep.add(key, list);
        rep.add("dellist", del);
        return rep;
    }

    private JsonObject group(int fn, JsonObject rep, JsonObject req, long meiid, List<Object[]> pushes) {
        String gid = StandIns.str(req, "group_id");
        boolean needsGroup = fn != 3916 && fn < 3918;
        if (needsGroup && !cloud.isGroupMember(gid, meiid)) return StandIns.reply(PARAM_ERROR, "not a member of the group");
        long now = System.currentTimeMillis(), since = StandIns.lng(req, "time");
        int max = StandIns.num(req, "querynums") > 0 ? StandIns.num(req, "querynums") : Integer.MAX_VALUE;
        File space = fileOf(GROUP + gid);
        if (needsGroup) space.mkdirs();
        switch (fn) {
            case 3901: {
                JsonArray list = new JsonArray();
                for (JsonObject s : shares.values()) {
                    if (gid.equals(StandIns.str(s, "group_id")) && StandIns.lng(s, "date_modified") > since && list.size() < max) list.add(shareJson(s));
                }
                rep.add("sharelist", list);
                return rep;
            }
            case 3903:
            case 3905: {
                JsonArray list = new JsonArray();
                for (JsonObject s : shares.values()) {
                    if (!gid.equals(StandIns.str(s, "group_id")) || fn == 3903 && !StandIns.str(s, "share_id").equals(StandIns.str(req, "share_id"))) continue;
                    for (File f : shareFiles(s)) {
                        if (fn == 3905 && StandIns.num(req, "querytype") != 0 && mediaType(f) != StandIns.num(req, "querytype")) continue;
                        if (Math.max(f.lastModified(), StandIns.lng(s, "date_modified")) > since && list.size() < max) list.add(shareFile(s, f));
                    }
                }
                rep.add("filelist", list);
                return rep;
            }
            case 3907:
            case 3909: {
                List<File> files = new ArrayList<>();
                for (JsonElement e : StandIns.arr(req, "file_list")) {
                    JsonObject x = e.getAsJsonObject();
                    File f = byId(StandIns.str(x, fn == 3907 ? "fileid" : "file_id"));
                    if (f == null && fn == 3909) f = fileOf(StandIns.str(x, "filepath"));
                    if (f == null || !f.exists()) return StandIns.reply(NO_FILE, "no such file");
                    files.add(f);
                }
                JsonObject r = addToShare(gid, fn == 3907 ? StandIns.str(req, "share_id") : "", meiid, files);
                StandIns.put(r, "code", OK, "message", "ok");
                if (fn == 3909) r.remove("filelist");
                return r;
            }
            case 3908: {
                JsonObject s = shares.get(StandIns.str(req, "share_id"));
                if (s == null || !gid.equals(StandIns.str(s, "group_id"))) return StandIns.reply(NO_FILE, "no such share");
                JsonObject r = shareJson(s);
                StandIns.put(r, "code", OK, "message", "ok");
                return r;
            }
            case 3910: {
                File dir = fileOf(groupPath(gid, StandIns.str(req, "folder_path")));
                if (dir == null || !dir.isDirectory()) return StandIns.reply(NO_PATH, "no such folder");
                JsonArray list = new JsonArray();
                for (File f : sorted(new ArrayList<>(Arrays.asList(dir.listFiles(DeviceServer::visible))), 1)) {
                    if (f.lastModified() > StandIns.lng(req, "compare_time") && list.size() < max) {
                        JsonObject o = info(f);
                        o.addProperty("meiid", meiid);
                        list.add(o);
                    }
                }
                rep.add("filelist", list);
                return rep;
            }
            case 3911: {
                JsonArray list = new JsonArray();
                for (JsonObject d : deleted) {
                    if (gid.equals(StandIns.str(d, "group_id")) && StandIns.lng(d, "delete_time") > StandIns.lng(req, "compare_time") && list.size() < max) {
                        JsonObject o = d.deepCopy();
                        o.remove("group_id");
                        list.add(o);
                    }
                }
                rep.add("dellist", list);
                return rep;
            }
            case 3912:
            case 3913:
            case 3917: {
                File dir = fileOf(groupPath(gid, StandIns.str(req, "folder_path")));
                File target = fn == 3917 ? fileOf(StandIns.str(req, "target_folder_path")) : null;
                if (dir == null || !dir.isDirectory() || fn == 3917 && (target == null || !target.isDirectory())) return StandIns.reply(NO_PATH, "no such folder");
                JsonArray fail = new JsonArray();
                int total = 0, done = 0;
                long bytes = 0;
                for (JsonElement e : StandIns.arr(req, "filelist")) {
                    String id = StandIns.str(e.getAsJsonObject(), "fileid");
                    File f = byId(id);
                    total++;
                    boolean ok = f != null;
                    if (ok && fn == 3912) ok = copy(f, dir);
                    if (ok && fn != 3912) ok = f.getAbsolutePath().startsWith(space.getAbsolutePath() + File.separator);
                    if (ok && fn == 3913) {
                        String folder = pathOf(f.getParentFile());
                        ok = delete(f);
                        JsonObject d = StandIns.put(new JsonObject(), "group_id", gid, "fileid", id, "folder_path", folder, "delete_time", now);
                        if (ok) deleted.add(d);
                    }
                    if (ok && fn == 3917) {
                        bytes += f.isFile() ? f.length() : 0;
                        ok = copy(f, target);
                    }
                    if (ok) {
                        done++;
                    } else {
                        fail.add(StandIns.put(new JsonObject(), "fileid", id, "code", NO_FILE));
                    }
                }
                if (fn == 3913) return done == total ? rep : StandIns.reply(NO_FILE, "some files not found");
                String reqId = StandIns.str(req, "req_id");
                StandIns.put(rep, "req_id", reqId, "total_count", total, "completed_count", done);
                if (fn == 3917) {
                    StandIns.put(rep, "end", 1, "faillist", fail);
                    JsonObject t = StandIns.put(new JsonObject(), "meiid", meiid, "req_id", "S" + nextId++, "client_req_id", reqId,
                            "device_sn", sn, "fileid", "", "size", bytes, "filename", target.getName(), "is_file", 0,
                            "status", DONE, "path", pathOf(dir), "parent_path", pathOf(dir),
                            "save_path", pathOf(target), "mediatype", 20, "group_id", gid, "query_type", 0,
                            "error_code", fail.size() == 0 ? 0 : NO_FILE, "orientation", 0, "duration", 0,
                            "local_file_path", pathOf(target), "local_display_file_path", displayOf(pathOf(target)),
                            "date_added", now, "date_modified", now);
                    copyTasks.add(t);
                    pushes.add(new Object[]{3918, progress(t, "downloaded_size", "download_code")});
                }
                pushes.add(new Object[]{fn, rep.deepCopy()});
                return rep;
            }
            case 3914: {
                File dir = fileOf(groupPath(gid, StandIns.str(req, "folder_path")));
                String n = StandIns.str(req, "folder_name");
                if (dir == null || !dir.isDirectory()) return StandIns.reply(NO_PATH, "no such folder");
                if (n.isEmpty() || n.contains("/") || n.startsWith(".")) return StandIns.reply(PARAM_ERROR, "bad name");
                File f = new File(dir, n);
                if (f.exists()) return StandIns.reply(FOLDER_EXISTS, "folder exists");
                f.mkdir();
                rep.addProperty("fileid", md5(pathOf(f)));
                return rep;
            }
            case 3915: {
                File f = byId(StandIns.str(req, "fileid"));
                String n = StandIns.str(req, "new_filename");
                if (f == null || !f.getAbsolutePath().startsWith(space.getAbsolutePath() + File.separator)) return StandIns.reply(NO_FILE, "no such file");
                if (n.isEmpty() || n.contains("/") || n.startsWith(".")) return StandIns.reply(PARAM_ERROR, "bad name");
                File to = new File(f.getParentFile(), n);
                if (to.exists()) return StandIns.reply(NAME_EXISTS, "name exists");
                f.renameTo(to);
                return rep;
            }
            case 3916: {
                long total = 0;
                for (JsonObject t : copyTasks) if (StandIns.lng(t, "meiid") == meiid) total += StandIns.lng(t, "size");
                StandIns.put(rep, "total_size", total, "downloaded_size", total);
                return rep;
            }
            case 3918:
            case 3923: {
                JsonObject t = task(fn == 3918 ? copyTasks : uploadTasks, StandIns.str(req, "req_id"), meiid);
                if (t == null) return StandIns.reply(NO_FILE, "no such task");
                return fn == 3918 ? progress(t, "downloaded_size", "download_code") : progress(t, "uploaded_size", "upload_code");
            }
            case 3919:
            case 3921:
            case 3924: {
                List<JsonObject> tasks = fn == 3924 ? uploadTasks : copyTasks;
                String id = StandIns.str(req, fn == 3921 ? "server_req_id" : "req_id");
                if (fn == 3919 && !StandIns.str(req, "server_req_id").isEmpty()) id = StandIns.str(req, "server_req_id");
                JsonObject t = task(tasks, id, meiid);
                if (t == null) return StandIns.reply(NO_FILE, "no such task");
                tasks.remove(t);
                return rep;
            }
            case 3920:
                return taskList(rep, req, copyTasks, meiid, "downloadlist");
            case 3925:
                return taskList(rep, req, uploadTasks, meiid, "uploadlist");
            case 3922: {
                File dir = fileOf(groupPath(gid, StandIns.str(req, "upload_path")));
                if (!cloud.isGroupMember(gid, meiid)) return StandIns.reply(PARAM_ERROR, "not a member of the group");
                if (dir == null || !dir.isDirectory()) return StandIns.reply(NO_PATH, "no such folder");
                String reqId = StandIns.str(req, "req_id");
                for (JsonElement e : StandIns.arr(req, "filelist")) {
                    JsonObject x = e.getAsJsonObject();
                    File f = fileOf(StandIns.str(x, "local_path"));
                    if (f == null || !f.exists()) f = byId(StandIns.str(x, "fileid"));
                    boolean ok = f != null && copy(f, dir);
                    JsonObject t = StandIns.put(new JsonObject(), "meiid", meiid, "account_number", StandIns.str(req, "account_number"),
                            "password", "", "req_id", "S" + nextId++, "client_req_id", reqId, "device_sn", sn,
                            "upload_kind", StandIns.num(req, "upload_kind"), "fileid", StandIns.str(x, "fileid"),
                            "size", ok && f.isFile() ? f.length() : StandIns.lng(x, "size"),
                            "filename", StandIns.str(x, "filename"), "is_file", StandIns.num(x, "is_file"),
                            "status", DONE, "local_path", StandIns.str(x, "local_path"), "upload_path", pathOf(dir),
                            "target_name", StandIns.str(req, "target_name"),
                            "display_upload_path", StandIns.str(req, "display_upload_path"),
                            "mediatype", StandIns.num(x, "mediatype"), "group_id", gid,
                            "error_code", ok ? 0 : NO_FILE, "duration", StandIns.num(x, "duration"),
                            "orientation", StandIns.num(x, "orientation"), "date_added", now, "date_modified", now);
                    uploadTasks.add(t);
                    pushes.add(new Object[]{3923, progress(t, "uploaded_size", "upload_code")});
                }
                return rep;
            }
            default:
                return StandIns.reply(NO_FUNCTION, "function " + fn + " not supported");
        }
    }

    /** Progress of a finished copy task (copies run at once, so done equals total). */
    private static JsonObject progress(JsonObject t, String doneKey, String codeKey) {
        JsonObject p = StandIns.reply(OK, "ok");
        StandIns.put(p, "req_id", t.get("client_req_id"), "server_req_id", t.get("req_id"),
                "protocol_req_id", t.get("client_req_id"), "total_size", t.get("size"));
        p.add(doneKey, t.get("size"));
        StandIns.put(p, "speed", 0, "end", 1);
        p.add(codeKey, t.get("error_code"));
        return p;
    }
}
