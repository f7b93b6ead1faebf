/*
 * Contract for a client connection that sends entities or raw bytes and receives packets along
 * with the sender's ip and port.
 */
package com.cydeza.meicloud.common.clientconnect.impl;

import com.cydeza.communication.entity.PackageHeader;
import com.cydeza.meicloud.protocol.bmodel.IEntity;

public interface IClientConnect {
    //发送指令
    public void sendEntity(IEntity entity);
    public void sendByte(byte[] bytes);
    //接受数据
    public void callBack(PackageHeader packageHeader, byte[] bytes, String ip, int port);
    /**
     * This overload takes an entity with only the sender's ip, and no port.
     */
    public void callBack(IEntity entity, String ip);

    public void isClose();

    public void sendAgain();

    public void clearEntity();
}
