// Stand-in for the websocket push server (task/WsConnectThread): accepts a known user by its meiid/pwd
// upgrade headers and pushes the 4001 chat, 4002 friend request and 4003 group change the cloud stand-in records.
package com.cydeza.stub;

import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PushServer extends WebSocketServer {
    CloudServer cloud;
    private final Map<Long, Set<WebSocket>> online = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    PushServer(int port) {
        super(new InetSocketAddress(StandIns.HOST, port));
        setReuseAddr(true);
    }

    void startAndWait() throws Exception {
        start();
        if (!started.await(5, TimeUnit.SECONDS)) throw new IllegalStateException("websocket stand-in did not start");
        if (failure != null) throw failure;
    }

    void shutdown() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether that user has an open socket. */
    public boolean isOnline(long meiid) {
        return online.getOrDefault(meiid, Set.of()).stream().anyMatch(WebSocket::isOpen);
    }

    /** Sends the push to every open socket of that user; returns how many got it. */
    int push(long meiid, JsonObject message) {
        int sent = 0;
        for (WebSocket ws : online.getOrDefault(meiid, Set.of())) {
            if (ws.isOpen()) {
                ws.send(StandIns.GSON.toJson(message));
                sent++;
            }
        }
        StandIns.log("push", meiid + " <- " + message + " (" + sent + " open)");
        return sent;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake hs) {
        long meiid;
        try {
            meiid = Long.parseLong(hs.getFieldValue("meiid").trim());
        } catch (NumberFormatException e) {
            meiid = 0;
        }
        if (cloud == null || !cloud.checkPassword(meiid, hs.getFieldValue("pwd"))) {
            conn.close(1008, "unknown user");
            return;
        }
        conn.setAttachment(meiid);
        online.computeIfAbsent(meiid, k -> ConcurrentHashMap.newKeySet()).add(conn);
        StandIns.log("push", "open " + meiid + " device " + hs.getFieldValue("device_id"));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Long meiid = conn.getAttachment();
        if (meiid != null) online.getOrDefault(meiid, Set.of()).remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        StandIns.log("push", "error " + ex);
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
