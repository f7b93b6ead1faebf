/*
 * Single shared entry point that forwards device request entities to ProtocolManager's queue.
 * sendEntity casts to EntityImpl, so an IEntity of any other class throws ClassCastException
 * before anything is queued.
 */
package com.cydeza.meicloud.common.clientconnect;

import com.cydeza.meicloud.common.clientconnect.msgmgr.ProtocolManager;
import com.cydeza.meicloud.protocol.bmodel.EntityImpl;
import com.cydeza.meicloud.protocol.bmodel.IEntity;

/**
 * Entry point for device requests: hands each entity to ProtocolManager, which queues it on the
 * connection of the entity's device.
 */
public class ClientConnectFactory {
    private static final ClientConnectFactory instance = new ClientConnectFactory();

    public static ClientConnectFactory getInstance() {
        return instance;
    }

    public void sendEntity(IEntity entity) {
        ProtocolManager.getInstance().addEntity((EntityImpl) entity);
    }
}
