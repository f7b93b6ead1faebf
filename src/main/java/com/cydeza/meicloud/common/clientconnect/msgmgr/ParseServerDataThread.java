/*
 * Reassembles protocol packets from raw byte chunks on its own thread. Chunks arrive in a queue
 * through addQueue. run passes each chunk to newDistributionProtocol, which appends it to a shared
 * buffer and reads the header once enough bytes exist. It then waits for more bytes, dispatches a
 * complete ordinary packet as text, or forwards download-function data to the listener chunk by
 * chunk. Bytes past the end of the current packet are returned and fed in again before the queue
 * is read.
 */
package com.cydeza.meicloud.common.clientconnect.msgmgr;

import android.content.Context;

import com.cydeza.communication.entity.PackageHeader;
import com.cydeza.meicloud.callback.PackageResponseListener;
import com.cydeza.meicloud.util.Logger;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 解析服务端数据线程
 */
public class ParseServerDataThread extends Thread {
    private final static String TAG = "ParseServerDataThread";
    /**
     * Chunks from addQueue wait here; run blocks on take only when no leftover bytes from the
     * previous packet are pending.
     */
    private LinkedBlockingQueue<byte[]> mQueue;
    private Context mContext;
    /**
     * Bytes split off the end of the previous call's input that belong to the next packet;
     * consumed before the queue is read again.
     */
    private byte[] mStickyDatas;
    /**
     * Progress of the packet currently being assembled; cleared when that packet completes or on
     * reset.
     */
    private ParseDataInfo mDataInfo;
    /**
     * Holds partial bytes across calls until a whole ordinary packet, or a download chunk, can be
     * handled.
     */
    private ByteArrayOutputStream mOut;
    /**
     * Read by run on each loop and by newDistributionProtocol, which returns null at once when it
     * is false; cleared by closeThread.
     */
    private boolean isRunning = true;
    private PackageResponseListener mAgreementListener;

    public ParseServerDataThread(Context context, PackageResponseListener agreementListener) {
        mOut = new ByteArrayOutputStream();
        mContext = context;
        mAgreementListener = agreementListener;
        mQueue = new LinkedBlockingQueue<byte[]>();
        mDataInfo = new ParseDataInfo();
    }

    @Override
    public void run() {
        isRunning = true;
        mStickyDatas = null;
        while (isRunning) {
            try {
                // 循环往复解析,直至粘包解包完毕
                mStickyDatas = newDistributionProtocol(mStickyDatas == null ? mQueue.take() : mStickyDatas);
            } catch (Exception e) {
                // The loop keeps running after an exception; the assignment above is skipped, so
                // mStickyDatas keeps its prior value.
                Logger.error(TAG, "解析线程发生了异常：", e);
            }
        }
        // Chunks still queued when the loop ends are dropped.
        mQueue.clear();
    }

    /**
     * Returns the bytes beyond the current packet, or null when all input was consumed or more
     * data is needed. The empty array sent by closeThread returns null here without touching the
     * buffer.
     */
    private byte[] newDistributionProtocol(byte[] src) throws Exception {
        if (src == null || src.length == 0 || !isRunning) return null;
        mOut.write(src);
        byte[] all = mOut.toByteArray();
        int leng = all.length;
        // A pkgContentLength of 0 means no header has been parsed yet for the current packet.
        if (mDataInfo.pkgContentLength == 0 && leng < PackageHeader.headerLenth) {
            return null; // 数据有缺损,请继续拼包
        }
        if (mDataInfo.pkgContentLength == 0 && leng >= 40) { // "粘包断连头包处理，获得当前要请求的功能号和内容总长度，进行功能号解析处理"
            PackageHeader header = new PackageHeader(all);
            mDataInfo.pkgContentLength = header.getInclusionLenth();
            // For example, a content length of 100 gives a total of 100 plus headerLenth.
            mDataInfo.pkgTotalLength = mDataInfo.pkgContentLength + PackageHeader.headerLenth;
            mDataInfo.isDownloadProtocol = isDownFun(header.getFunction());
            mDataInfo.function = header.getFunction();
            mDataInfo.packageHeader = header;
            Logger.debug(TAG, "-解析出功能号为:" + mDataInfo.function + "-协议包总长度为:" + mDataInfo.pkgTotalLength);
            // Functions outside 1..9999 trigger the outer reset, which also clears the queue and
            // any leftover bytes.
            if (mDataInfo.function > 9999 || mDataInfo.function < 1) {
                reset();
                return null; // 错误的功能号直接丢弃掉
            }
            if (mDataInfo.pkgContentLength < 0 || (!mDataInfo.isDownloadProtocol
                    && mDataInfo.pkgContentLength > Integer.MAX_VALUE - PackageHeader.headerLenth)) {
                reset();
                return null; // 错误的内容长度直接丢弃掉
            }
        }
        byte[] nextLastDatas = null;// 下次所要解析的数据
        // Example: receLength 0, pkgTotalLength 120, leng 150 gives nextLeng 30; the last 30 bytes
        // become nextLastDatas and only the first 120 stay in mOut.
        if (mDataInfo.pkgTotalLength != 0 && mDataInfo.receLength + leng > mDataInfo.pkgTotalLength) {
            int nextLeng = (int) (mDataInfo.receLength - mDataInfo.pkgTotalLength + leng);
            Logger.debug(TAG, "-产生了粘包，粘包的长度为:" + nextLeng);
            nextLastDatas = new byte[nextLeng];
            System.arraycopy(all, leng - nextLeng, nextLastDatas, 0, nextLeng);
            // 对半开后剩下的主要部分
            mOut.reset();
            mOut.write(all, 0, leng - nextLeng);
            all = mOut.toByteArray();
            leng = all.length;
        }
        // 下载协议的首包至少要有头包加上56字节，否则等待下一次数据
        if (mDataInfo.isDownloadProtocol && (mDataInfo.isFirstDownload && leng < PackageHeader.headerLenth + 56)) {
            return null;
        } else {
            if (mDataInfo.isDownloadProtocol) {
                // Download chunks are forwarded as they come and the buffer is emptied each time.
                // Completion is therefore measured by receLength, which includes the header bytes
                // of the first chunk, rather than by leng.
                mDataInfo.receLength += all.length;
                receiveFileData(all);
                mOut.reset();
            }
            // An ordinary packet is dispatched only when the buffer holds exactly the total
            // length; a shorter buffer waits for more chunks.
            if (!mDataInfo.isDownloadProtocol && leng == mDataInfo.pkgTotalLength) {
                newBasicAgreement(all);
            }
            // Clearing both the state and the buffer here makes the next call start by parsing a
            // fresh header.
            if (leng == mDataInfo.pkgTotalLength || mDataInfo.receLength == mDataInfo.pkgTotalLength) {
                Logger.debug(TAG, "协议接收完成:" + mDataInfo.function);
                mDataInfo.reset();
                mOut.reset();
            }
        }
        return nextLastDatas;
    }

    /**
     * Only function 3209 is handled as a chunked download stream.
     */
    private boolean isDownFun(int fun) {
        return fun == 3209;
    }

    /**
     * Only the first chunk has the header cut off before forwarding. Listener exceptions are
     * logged so parsing can continue.
     */
    private void receiveFileData(byte[] datas) {
        byte[] pre = datas;
        if (mDataInfo.isFirstDownload) {
            mDataInfo.isFirstDownload = false;
            ByteArrayOutputStream realPart = new ByteArrayOutputStream();
            realPart.write(datas, PackageHeader.headerLenth, datas.length - PackageHeader.headerLenth);
            pre = realPart.toByteArray();
        }
        try {
            mAgreementListener.receiveFileData(mDataInfo.packageHeader, pre);
        } catch (Exception e) {
            Logger.error(TAG, "解析线程receiveFileData发生了异常：", e);
        }
    }

    /**
     * Also called from the parse thread on a bad header, so any chunks still queued at that moment
     * are discarded.
     */
    public void reset() {
        Logger.debug(TAG, "reset(),start");
        mDataInfo.reset();
        mOut.reset();
        mQueue.clear();
        mStickyDatas = null;
        Logger.debug(TAG, "reset(),end");
    }

    private void newBasicAgreement(byte[] pkgDatas) {
        try {
            // The content after the header is decoded with the platform default charset, using the
            // length stated in the header.
            String content = new String(pkgDatas, PackageHeader.headerLenth, (int) mDataInfo.packageHeader.getInclusionLenth());
            mAgreementListener.responseBaseAgreement(mDataInfo.packageHeader, content);
        } catch (Exception e) {
            Logger.error(TAG, "解析线程newBasicAgreement发生了异常：", e);
        }
    }

    /**
     * 往队列中添加接收到的字节数组
     */
    public void addQueue(byte[] datas) {
        try {
            // The queue is created without a capacity, so put does not wait for space; an
            // interrupt is only printed.
            mQueue.put(datas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭线程
     */
    public void closeThread() {
        Logger.debug(TAG, "closeThread()");
        // Order matters: the queue is cleared first, then the flag is dropped, and only then does
        // the empty array wake take. newDistributionProtocol returns null for it and the loop
        // exits.
        reset();
        isRunning = false;
        addQueue(new byte[0]); // 用于关闭阻塞状态
    }

    /**
     * 协议解析信息
     */
    private class ParseDataInfo {
        public boolean isDownloadProtocol; // 是否下载协议
        public boolean isFirstDownload = true; // 是否第一次下载，首包需去掉包头
        /**
         * Zero means the header of the current packet has not been read yet.
         */
        public long pkgContentLength;
        public long receLength; // 当前所收到的总连包长度，每收一下，增加一次
        public long pkgTotalLength; // 数据包全部的总长度(头包+内容长度)
        public PackageHeader packageHeader;

        public int function;

        /**
         * function is left unchanged; isFirstDownload returns to true so the next download has its
         * header stripped.
         */
        public void reset() {
            isDownloadProtocol = false;
            isFirstDownload = true;
            pkgContentLength = 0;
            receLength = 0;
            pkgTotalLength = 0;
            packageHeader = null;
        }
    }

}
