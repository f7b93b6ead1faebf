/*
 * Carries one request/response exchange over a peer-to-peer session, then streams later data to a
 * DataCallback. The pgJniConnect listener runs on the library's callback thread: for received-data
 * events it reads a chunk and queues it. ReceiveThread drains that queue into buffer until a
 * 40-byte PackageHeader plus the body length it announces is present. sendRequest frames an
 * Entity1116 behind such a header, sends it, and waits on dataLock up to 40 seconds for
 * ReceiveThread to publish the body in pendingData. The outcome is posted to the request's Handler
 * as message 1025 or 1026. After a decoded response with code 0, every later chunk goes straight
 * to dataCallback.
 */
package com.cydeza.meicloud.imgload;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.cydeza.communication.entity.PackageHeader;
import com.cydeza.meicloud.callback.DataCallback;
import com.cydeza.meicloud.protocol.bmodel.Entity1116;
import com.cydeza.meicloud.util.ByteUtils;
import com.cydeza.meicloud.util.Logger;
import com.peergine.connect.android.pgJniConnect;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class P2pConnection {

    private boolean isOnline; // 对端是否在线
    private Handler handler;
    private String address; // 连接的地址
    private boolean connected;
    private Entity1116 request;
    private DataCallback dataCallback;
    private String threadName = "";

    private ByteArrayOutputStream buffer;
    private boolean running = true;
    private LinkedBlockingQueue<byte[]> dataQueue = new LinkedBlockingQueue<>();
    private Context context;
    private pgJniConnect p2pClient = null;
    /**
     * Set first from the return value of Open, then replaced by the channel reported with event 1.
     */
    private int sessionId;
    /**
     * Nonzero after Initialize; closeConnection acts only while it is positive, so cleanup runs at
     * most once.
     */
    private int handle = 0;
    /**
     * Zero means no header has been parsed for the packet being assembled.
     */
    private long bodyLength;
    private byte[] pendingData; //表示人后的协议包体的数据已经接收完毕可以解析了。
    private Object connectLock = new Object();
    /**
     * Holds the event number that released connect's wait (1, 2 or 5), which connect returns to
     * its caller.
     */
    private int connectResult;
    private Object dataLock = new Object();
    private Object loginLock = new Object();
    /**
     * Only ever set to true, so once a response with code 0 arrives, all later data bypasses
     * packet parsing for the life of this object.
     */
    private boolean forwarding; //是否转发图片数据
    private PackageHeader responseHeader;

    /**
     * p2p回调方法，该方法为异步方法
     */
    private pgJniConnect.OnEventListener eventListener = new pgJniConnect.OnEventListener() {
        @Override
        public void event(int event, int iChannel, int iSessIDNow, Message pMsg) {

            //event：Event type,iChannel:Channel,iSessIDNow:Seesion ID, pMsg:Reserved, returned null.
            Binder.getCallingPid();
            Logger.debug("VideoPlayP2PServer", "p2p返回event:"+ event);
            // Events 1, 2 and 5 all go through onSessionReady, so connect returns after any of
            // them. Only event 1 records the session id, marks the peer online and releases a
            // sendBytes waiting on connectLock.
            switch (event) {
                case 1:
                    //会话就绪，可以进行读写操作
                    //iChannel: Session ID
                    sessionId = iChannel;
                    Logger.debug("VideoPlayP2PServer", "会话连接成功");
                    onSessionReady(event);
                    isOnline = true;
                    synchronized (connectLock) {
                        connectLock.notify();
                    }
                    break;
                case 2:
                    //会话不可用
                    onSessionReady(event);
                    isOnline = false;
                    break;
                case 3:
                case 6:
                    break;
                case 4:
                    //收到数据包
                    //iChannel: Session ID
                    readFromP2p(Binder.getCallingPid(), iChannel);
                    break;
                case 5:
                    //会话不可用
                    onSessionReady(event);
                    isOnline = false;
                    break;
                case 16:
                    Log.d("VideoPlayP2PServer", "Login event iSessIDNow = " + iChannel);
                    break;
                case 17:
                    Log.d("VideoPlayP2PServer", "Logout event iSessIDNow = " + iChannel);
                    break;
                case 18:
                    Log.d("VideoPlayP2PServer", "Server reply event");
                    break;
                case 19:
                    Log.d("VideoPlayP2PServer", "Server notify event");
                    break;
                default:
                    break;
            }
        }

        // Sets connected even for the unavailable events; callers tell the cases apart through
        // connectResult.
        private void onSessionReady(int sessionEvent) {
            connected = true;
            connectResult = sessionEvent;
            synchronized (loginLock) {
                loginLock.notify();
            }
        }
    };

    /**
     * The listener is set and the receive thread is started before Initialize, so no event can
     * arrive without a handler. The thread blocks on the empty queue until data comes.
     */
    public P2pConnection(Context context, Handler handler, String name, String address, DataCallback dataCallback) {
        this.context = context;
        this.handler = handler;
        buffer = new ByteArrayOutputStream();
        p2pClient = new pgJniConnect();
        //若没有P2P监听进程则会落下从P2P读取数据的回调方法
        p2pClient.SetEventListener(eventListener);
        ReceiveThread receiveThread = new ReceiveThread();
        receiveThread.setName(name);
        receiveThread.start();
        threadName = name;
        this.address = address;
        this.dataCallback = dataCallback;
        initialize();
    }

    public void initialize() {
        if (p2pClient != null) {
            //\brief  初始化连接实例，该操作后才可以使用其他接口
            handle = p2pClient.Initialize(0);
        }
    }

    /**
     * p2p模拟jni给程序的回调  --- 可以把它看做使服务器发送过来的数据包一样。
     * 	这里接收的是协议包。接收完一个完整的包体后 在进行处理。
     * @param PID
     * @param ID
     */
    public void readFromP2p(int PID, int ID) {
        try {
            // Reads one chunk for the given session; only positive reads are queued, and
            // exceptions are swallowed so the library's callback thread keeps running.
            pgJniConnect.OutRead outRead = p2pClient.new OutRead();

            int rw = p2pClient.read(outRead, ID);
            if (rw > 0) {
                byte[] byBuf = outRead.byBuf;
                // The queue is unbounded, so offer does not block and the callback returns quickly
                // while parsing happens on ReceiveThread.
                dataQueue.offer(byBuf);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * p2p回调接收线程
     * 在sendBytes的线程中等待，每次接收包数据均进行判断
     */
    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();

            while (running) {
                try {
                    //会阻塞
                    byte[] bytes = dataQueue.take();
                    Logger.debug("VideoPlayP2PServer", Thread.currentThread().getName() +"---P2P接收到新数据大小为"+bytes.length);
                    // In forwarding mode, raw chunks skip header parsing and go straight to the
                    // callback.
                    if (forwarding && dataCallback != null) {
                        // 当前正在转发处于给通道数据阶段。直接把数据发给通道。
                        dataCallback.onData(bytes);
                        continue;
                    }
                    buffer.write(bytes);
                    // The whole accumulation is copied on every chunk, because a header or body
                    // may span several reads.
                    bytes = buffer.toByteArray();
                    int length = bytes.length;
                    //1.判断是否已经收到包头
                    if (bodyLength == 0 && length >= 40) {
                        responseHeader = new PackageHeader(bytes);
                        //2.解析包头中，获取协议的包长度
                        bodyLength = responseHeader.getInclusionLenth();
                        Logger.debug("VideoPlayP2PServer", Thread.currentThread().getName() +"---解析出功能号为"+ responseHeader.getFunction() + "---包体总大小:" + bodyLength);
                    }
                    //3.判断当前是否已经收到一个完整的数据包
                    long bodySize = length - 40; // 当前已经收到的包体大小
                    // Fewer than 40 bytes gives a negative bodySize and also waits. Example: the
                    // header announces 100 body bytes and 90 bytes are buffered, so bodySize is 50
                    // and the loop waits; after 60 more bytes, length is 150, the body is bytes 40
                    // to 139, and 10 leftover bytes are written back.
                    if (bodySize < bodyLength) {
                        //未接收完不做处理
                        Logger.debug("VideoPlayP2PServer",  Thread.currentThread().getName() +"----共已接收"+(length)+"---包体总大小:" + bodyLength + "---等待下一次接收");
                        continue;
                    }
                    //当前已经接收到完整的包
                    //4.获取完整的包体数据 交给对应协议去进行解析。
                    byte[] responseData = new byte[(int)bodyLength];
                    System.arraycopy(bytes , 40 ,responseData,0,responseData.length);
                    pendingData = responseData;
                    //5.去除当前包体数据，把多余的数据重新存放到 ByteOutputStream中去、等待下次解析。
                    buffer.reset();
                    buffer.write(bytes , (int)(40 + bodyLength), (int)(bodySize - bodyLength));
                    bodyLength = 0;
                    // Wakes sendRequest, which decodes pendingData on its own thread.
                    notifyDataReceived();

                    Logger.warn("VideoPlayP2PServer", Thread.currentThread().getName() +"已经接收完成一个完整的包，粘包数据为:" + buffer.toByteArray().length);
                    // This thread decodes the same body into the shared request to read its code.
                    // Code 0 switches to forwarding and flushes any leftover bytes, since they
                    // come after the response.
                    request.onDecode(responseData);
                    if (request.code == 0) {
                        // 通知转发数据
                        forwarding = true;
                        if (buffer.size() > 0 && dataCallback != null) {
                            dataCallback.onData(buffer.toByteArray());
                            buffer.reset();
                        }
                    }
                } catch (Exception e) {
                    Logger.error("VideoPlayP2PServer", Thread.currentThread().getName() + "p2p解析数据发生异常", e);
                    // A failed chunk discards queued data, buffered bytes and the parsed length,
                    // and then the loop continues with the next chunk.
                    clearBuffers();
                }
            }
        }
    }

    /**
     * 发送请求，返回请求是否成功
     * @param request
     * @return
     */
    public synchronized boolean sendRequest(Entity1116 request) {
        // The method is synchronized, so requests go one at a time; stale data is dropped before
        // the new request becomes the one that ReceiveThread decodes into.
        clearBuffers();
        this.request = request;
        PackageHeader header = new PackageHeader();
        // The frame is the header, carrying the request's subfunction and the body length,
        // followed by the encoded body bytes.
        header.setFunction(request.getSubfunction());
        byte[] body =  request.onEncode().getBytes();
        header.setInclusionLenth(body.length);
        byte[]head = header.getHeader();
        byte[] data = new byte[body.length + head.length];
        System.arraycopy(head, 0, data, 0, head.length); //把包头拷贝给data
        System.arraycopy(body,0, data, head.length, body.length);
        int result = sendBytes(data);
        // A failed send returns false without posting anything to the request's Handler.
        if (result <= 0) {
            Logger.error("VideoPlayP2PServer", "发送协议失败");
            return false;
        }
        //接收服务器返回的数据
        synchronized (dataLock) {
            try {
                // Waits up to 40 seconds for notifyDataReceived; an interrupt ends the wait early
                // and falls through to the pendingData check.
                dataLock.wait(40000);
            } catch (InterruptedException e) {
                Logger.error("VideoPlayP2PServer", "接收图片数据超时");
            }
        }
        Handler handler = request.getHandler();
        if (pendingData != null) {
            Logger.debug("VideoPlayP2PServer", "发送协议成功");
            // 把已经读取到数据解析
            request.onDecode(pendingData);
            //将情况通知给被服务方。
            Message.obtain(handler, 1025, request).sendToTarget();
            // Cleared after use, so the next request cannot see this response.
            pendingData = null;
            return true;
        } else {
            Message.obtain(handler, 1026, request).sendToTarget();
            return false;
        }
    }

    /**
     * 关闭连接
     */
    private void closeConnection() {
        //在线程中调用
        if (p2pClient != null && handle > 0) {
            running = false;
            Log.d("VideoPlayP2PServer", "closeP2p");
            //\brief  清理连接实例，清理后其他操作都不成功
            p2pClient.Cleanup();
            p2pClient = null;
            handle = 0;
            dataQueue.offer(new byte[0]);//退出阻塞
        }
    }

    public void disconnect() {
        // Nulled first so no more forwarded data reaches the callback. The send, the one-second
        // pause and the cleanup then run off the caller's thread.
        dataCallback = null;
        new Thread(){
            @Override
            public void run() {
                try {
                    // 由于这个方法会阻塞线程。需要在线程中调用
                    connected = true;
                    p2pClient.sendBytes(ByteUtils.longToBytes(Long.MAX_VALUE));
                    SystemClock.sleep(1000);
                    closeConnection();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 连接服务器
     * @return
     */
    public int connect() {
        Logger.debug("VideoPlayP2PServer", "connect()");
        synchronized (loginLock) {
            openAddress(address);
            // Each wait is 50 ms longer than the last (100, 150, 200 ms...), and the loop ends
            // only when connected becomes true.
            int time = 50;
            while(!connected){
                time += 50;
                try {
                    loginLock.wait(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return connectResult;
    }

    public int openAddress(String address) {
        this.sessionId = p2pClient.Open(address);
        return sessionId;
    }

    /**
     * 发送数据
     *
     * @param bytes 数据，发送不会添加长度
     * @return 数据发送的最终结果。 发送协议包的时候可能会出现服务器断开的情况。 当服务器重连后，继续发送数据
     * 即可。
     */
    public int sendBytes(byte[] bytes) {
        // When the peer is offline: reset header and buffer state, reopen the address, and wait up
        // to 15 seconds for event 1. The send is attempted even if that wait times out.
        if (!isOnline) {
            responseHeader = null;
            clearBuffers();
            openAddress(address);
            synchronized (connectLock) {
                try {
                    connectLock.wait(15000);
                } catch (InterruptedException e) {
                   Logger.error("VideoPlayP2PServer", "发送数据超时，未能连接到云棒");
                }
            }
        }
        //发送不会添加长度
        int send = p2pClient.sendBytes(bytes);
        // A result of -2 marks the peer offline so the next call reopens the session; a positive
        // result marks it online.
        if (send == -2) {
            isOnline = false;
        } else if (send > 0) {
            isOnline = true;
        }
        return send;
    }

    /**
     * Resets queue, buffer and parsed length together, so parsing restarts at a header boundary.
     */
    private void clearBuffers() {
        dataQueue.clear();
        buffer.reset();
        bodyLength = 0;
    }

    private void notifyDataReceived() {
        // notify wakes at most one waiter, and sendRequest is the only one that waits on dataLock.
        synchronized (dataLock) {
            dataLock.notify();
        }
    }
}
