// Stand-in for CommunicationThreadManager of the maker's unpublished link library com.cydeza.communication:
// mode 1 is a plain TCP socket to ip:port; mode 2 (P2P) leaves the address aside and reaches the device by its
// sn through the P2P relay stand-in (StandIns.RELAY_PORT), reporting it offline when it does not answer there.
package com.cydeza.communication.manager;

import android.content.Context;

import com.cydeza.communication.entity.SendData;
import com.cydeza.communication.mbk_interface.SingleCommunicationCallBack;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.stub.StandIns;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.netty.channel.ChannelHandlerContext;

public class CommunicationThreadManager {
    public boolean isConnected;
    private final SingleCommunicationCallBack callBack;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    private volatile boolean closed;

    public CommunicationThreadManager(Context context, String sn, String tag, final String ip, final int port,
                                      int mode, SingleCommunicationCallBack callBack) {
        this.callBack = callBack;
        final String peer = mode == 1 ? null : sn;
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(ip, port, peer);
            }
        }, tag).start();
    }

    private void read(String ip, int port, String peer) {
        try {
            Socket s = peer == null ? new Socket() : StandIns.openRelay("stream", peer);
            if (s == null) {
                if (!closed) callBack.deviceOffline();
                return;
            }
            socket = s;
            if (peer == null) s.connect(new InetSocketAddress(ip, port), 5000);
            if (closed) {
                s.close();
                return;
            }
            isConnected = true;
            callBack.connected(null);
            InputStream in = s.getInputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                callBack.channelRead(null, Arrays.copyOf(buf, n));
            }
            isConnected = false;
            if (!closed) callBack.close();
        } catch (Exception e) {
            if (closed) return;
            boolean wasConnected = isConnected;
            isConnected = false;
            if (wasConnected) callBack.close();
            else callBack.connectFailure(e);
        }
    }

    public void setNettyHandle(ChannelHandlerContext ctx) {
    }

    public void sendDataToServer(final SendData data) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write(data.bytes);
                    out.flush();
                    callBack.channelWriteSuccess();
                    if (data.fileStream && data.uploadEntity != null) streamFile(out, data.uploadEntity);
                } catch (Exception e) {
                    if (!closed) callBack.sendDataError(data.function);
                }
            }
        });
    }

    private void streamFile(OutputStream out, Entity3160 entity) throws Exception {
        RandomAccessFile file = new RandomAccessFile(entity.getLocalPath(), "r");
        try {
            long pos = entity.getOffset();
            file.seek(pos);
            entity.startUploadTime = System.currentTimeMillis();
            byte[] buf = new byte[64 * 1024];
            int n;
            while (!closed && pos < entity.getFilesize()
                    && (n = file.read(buf, 0, (int) Math.min(buf.length, entity.getFilesize() - pos))) > 0) {
                out.write(buf, 0, n);
                pos += n;
                entity.uploadsize = pos;
                callBack.channelWriteSuccess();
            }
            out.flush();
        } finally {
            file.close();
        }
    }

    public void closeTheadManager() {
        closed = true;
        isConnected = false;
        writer.shutdownNow();
        try {
            if (socket != null) socket.close();
        } catch (Exception e) {
        }
    }
}
