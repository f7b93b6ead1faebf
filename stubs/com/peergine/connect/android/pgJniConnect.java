// Stand-in for Peergine's P2P link com.peergine.connect.android.pgJniConnect: initialises, but every peer is
// reported unavailable (event 2) and sending answers offline (-2).
package com.peergine.connect.android;

import android.os.Message;

public class pgJniConnect {
    private static final int EVENT_SESSION_UNAVAILABLE = 2;
    private static final int SEND_OFFLINE = -2;

    public interface OnEventListener {
        void event(int event, int iChannel, int iSessIDNow, Message pMsg);
    }

    public class OutRead {
        public byte[] byBuf;
    }

    private OnEventListener listener;

    public void SetEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    public int Initialize(int mode) {
        return 1;
    }

    public int Open(String address) {
        if (listener != null) {
            listener.event(EVENT_SESSION_UNAVAILABLE, 0, 0, null);
        }
        return 0;
    }

    public int read(OutRead out, int session) {
        return 0;
    }

    public int sendBytes(byte[] data) {
        return SEND_OFFLINE;
    }

    public void Cleanup() {
    }
}
