/*
 * Runs one background thread that keeps a WebSocket session alive for the signed-in user. It waits
 * until the session manager is ready, loads the user id and password once, and opens a socket that
 * sends them as handshake headers. It then checks every few seconds: an open socket is closed and
 * reopened after two minutes, after a gap of more than 25 seconds between checks, or on a forced
 * reconnect, and a socket that has not opened within 20 seconds is dropped. Incoming text is
 * passed to the message thread's queue, and pause and wakeUp share one lock so a caller can cut a
 * wait short.
 */
package com.cydeza.meicloud.task;

import android.content.Context;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.constant.DeviceUtils;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class WsConnectThread extends Thread {

    /**
     * Passed to setFrameQueueSize in connect, so it limits the frame queue rather than counting
     * connection attempts.
     */
    private int maxRetries = 5;
    /**
     * Connect timeout in milliseconds, passed to createSocket.
     */
    private int connectTimeout = 5000;
    /**
     * Monitor shared by pause and wakeUp; the loop waits on it, and notify ends that wait early.
     */
    private Object lock = new Object();
    private boolean running;
    private Context context = MeiApp.appContext;
    private WebSocket socket;
    private String address = context.getString(R.string.ws_address);
    public static WsConnectThread instance;
    private String password;
    private long meiId;
    //连接成功的时间
    private long connectedTime;
    //上次心跳检测的时间
    private long lastHeartbeat;
    /**
     * Set at the start of connect; run uses it to drop a socket that has not opened within 20
     * seconds.
     */
    private long connectStartTime;

    //强制重连
    private boolean forceReconnect;

    /**
     * The constructor starts the thread, so the first getInstance call also starts the loop.
     */
    private WsConnectThread() {

        start();
    }

    /**
     * Double-checked creation under the class lock; run sets instance back to null when its loop
     * ends, so a later call builds and starts a new thread.
     */
    public static WsConnectThread getInstance() {

        if (instance == null) {

            synchronized (WsConnectThread.class) {

                if (instance == null) {

                    instance = new WsConnectThread();
                }
            }
        }


        return instance;
    }

    @Override
    public void run() {

        super.run();
        //线程状态设置为：运行中
        running = true;
        // Seeded here so the first heartbeat check measures from the time the thread started.
        lastHeartbeat = System.currentTimeMillis();

        while (running) {

            try {

                SessionManager sessionManager = SessionManager.getInstance();

                if (sessionManager.ready) {

                    //只在建立连接时获取用户信息
                    if (meiId == 0) {

                        // A meiId of zero means no credentials are loaded; disconnect resets it,
                        // so each new connection reads them again.
                        meiId = sessionManager.getUid();
                        password = sessionManager.getPassword();

                    }

                    //当前连接是否存活
                    if (socket != null && socket.isOpen()) {

                        //持续连接时间
                        long duration = Math.abs(System.currentTimeMillis() - connectedTime);
                        //心跳间隔时间
                        long heartbeatInterval = Math.abs(System.currentTimeMillis() - lastHeartbeat);

                        Logger.debug("WSConnectThread", "线程停顿10秒,当前状态为：" + socket.isOpen() + "-连接持续时间：" + duration + "---心跳间隔时间：" + heartbeatInterval);

                        // Passes are normally about 10 seconds apart, so heartbeatInterval stays
                        // far below 25000; a longer gap, or a connection older than 120000 ms,
                        // closes the socket so the next pass reconnects.
                        if (duration > 120000 || heartbeatInterval > 25000 || forceReconnect) {

                            if (forceReconnect) {
                                forceReconnect = false;
                            }

                            Logger.error("WSConnectThread", "连接持有时间超时，关闭webSocket连接，然后再下一次循环当中重连");
                            disconnect();
                            pause(3000);

                        } else {

                            pause(10000);
                        }

                        // Reset after the pause so the next pass measures only the time spent in
                        // this one.
                        lastHeartbeat = System.currentTimeMillis();

                    } else {

                        Logger.debug("WSConnectThread", "当前未连接,webSocket为" + socket);

                        if (socket == null) {

                            // While getUid still returns 0, connect is skipped and the loop
                            // retries after 5 seconds.
                            if (meiId != 0) {

                                connect();
                            }

                        } else {

                            // The socket exists but is not open, so its connect is pending or
                            // failed; with 5-second pauses, a connect started at 0 s is dropped at
                            // the first check after 20 s, about 25 s.
                            if (System.currentTimeMillis() - connectStartTime > 20000) {

                                Logger.debug("WSConnectThread", "连接超时，断开websocket");
                                disconnect();
                            }
                        }

                        pause(5000);
                    }

                } else {

                    pause(5000);
                }

            } catch (Exception e) {

                Logger.error("WSConnectThread", "发生了异常：", e);
                //如果发生异常，10秒后再执行循环，并给当前链接调用断开，防止ws连接状态错误
                pause(10000);
                // Clears the socket and credentials so the next pass starts from scratch.
                disconnect();
            }
        }

        //停止循环执行的话，把实例设置为null
        running = false;
        instance = null;
    }

    /**
     * Also clears the credentials, so run reloads them from the session manager before its next
     * connect.
     */
    public void disconnect() {

        if (socket != null) {

            socket.disconnect();
            socket = null;
        }

        //清除用户信息

        meiId = 0;
        password = null;
    }

    /**
     * Waits up to wt milliseconds, or less if wakeUp notifies the lock; an interrupt is printed
     * and ends the wait.
     */
    public void pause(long wt) {

        //暂停指定时间，可被wakeUp提前唤醒
        synchronized (lock) {

            try {

                lock.wait(wt);

            } catch (InterruptedException e) {

                e.printStackTrace();
            }
        }
    }

    public void wakeUp() {

        synchronized (lock) {

            lock.notify();
        }
    }

    public void connect() throws IOException, WebSocketException {

        connectStartTime = System.currentTimeMillis();
        // The socket is stored before connecting so run can time out a connect that never opens,
        // and the listener can match its callbacks against it.
        socket = new WebSocketFactory().createSocket(address, connectTimeout).setFrameQueueSize(maxRetries).setMissingCloseFrameAllowed(false).addListener(new ConnectListener());

        //头部信息
        String tag = String.format("meiid:%s  pwd:***   device_id:%s", meiId, DeviceUtils.getDeviceId());
        // Headers are added before connect because they travel in the opening handshake.
        socket.addHeader("meiid", String.valueOf(meiId));
        socket.addHeader("pwd", password);
        socket.addHeader("device_id", DeviceUtils.getDeviceId());

        //连接
        socket.connect();
        Logger.debug("WSConnectThread", "第一次连接" + tag);
    }

    /**
     * Wakes the loop, so on its next pass an open socket is closed and the flag is cleared.
     */
    public void setForceReconnect(boolean forceReconnect) {

        this.forceReconnect = forceReconnect;
        wakeUp();
    }

    private class ConnectListener extends WebSocketAdapter {

        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {

            super.onTextMessage(websocket, text);
            //收到文本消息后交给消息线程处理
            WsMessageThread.getInstance().enqueue(text);
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {

            super.onConnected(websocket, headers);
            Logger.debug("WSConnectThread", "连接成功，跟现有对象是否相等：" + (socket == websocket));
            // Starts the two-minute connection limit that run enforces.
            connectedTime = System.currentTimeMillis();
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {

            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            Logger.debug("WSConnectThread", "断开连接");
            // When the current socket closes, credentials are cleared as well, so the loop reloads
            // them before reconnecting.
            if (websocket == socket) {
                disconnect();
            }

        }
    }


}
