// Stand-in for Peergine's P2P link com.peergine.connect.android.pgJniConnect: Open(address) reaches the peer that
// the address (a device sn) names through the P2P relay stand-in on this machine (StandIns.RELAY_PORT) and reports
// the session ready (event 1), or unavailable (event 2) when nothing answers; each sendBytes travels as one
// length-prefixed message, and each message that arrives raises event 4 for read().
package com.peergine.connect.android;

import android.os.Message;

import com.cydeza.stub.StandIns;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

public class pgJniConnect {
    private static final int EVENT_SESSION_READY = 1, EVENT_SESSION_UNAVAILABLE = 2, EVENT_DATA = 4;
    private static final int SEND_OFFLINE = -2;

    public interface OnEventListener {
        void event(int event, int iChannel, int iSessIDNow, Message pMsg);
    }

    public class OutRead {
        public byte[] byBuf;
    }

    private OnEventListener listener;
    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private int sessions;

    public void SetEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    public int Initialize(int mode) {
        return 1;
    }

    public synchronized int Open(String address) {
        Cleanup();
        final int session = ++sessions;
        try {
            final Socket s = StandIns.openRelay("messages", address);
            if (s == null) throw new IOException(address + " does not answer");
            DataOutputStream o = new DataOutputStream(s.getOutputStream());
            socket = s;
            out = o;
            event(EVENT_SESSION_READY, session);
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    receive(s, session);
                }
            }, "pgJniConnect-" + session);
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            event(EVENT_SESSION_UNAVAILABLE, session);
        }
        return session;
    }

    private void receive(Socket s, int session) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                received.add(data);
                event(EVENT_DATA, session);
            }
        } catch (IOException e) {
            if (socket == s) event(EVENT_SESSION_UNAVAILABLE, session);
        }
    }

    private void event(int event, int session) {
        if (listener != null) listener.event(event, session, session, null);
    }

    public int read(OutRead out, int session) {
        byte[] data = received.poll();
        if (data == null) return 0;
        out.byBuf = data;
        return data.length;
    }

    public int sendBytes(byte[] data) {
        DataOutputStream o = out;
        if (o == null) return SEND_OFFLINE;
        try {
            synchronized (o) {
                o.writeInt(data.length);
                o.write(data);
                o.flush();
            }
            return data.length;
        } catch (IOException e) {
            return SEND_OFFLINE;
        }
    }

    public void Cleanup() {
        Socket s = socket;
        socket = null;
        out = null;
        received.clear();
        try {
            if (s != null) s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
