// Stand-in for SingleCommunicationCallBack of the maker's unpublished link library com.cydeza.communication.
package com.cydeza.communication.mbk_interface;

import io.netty.channel.ChannelHandlerContext;

public abstract class SingleCommunicationCallBack {
    public String mUUID;

    public abstract void connected(ChannelHandlerContext ctx);

    public abstract void channelRead(ChannelHandlerContext ctx, byte[] data);

    public abstract void channelWriteSuccess();

    public abstract void connectFailure(Exception e);

    public void sendDataError(int code) {
    }

    public void deviceOffline() {
    }

    public void close() {
    }
}
