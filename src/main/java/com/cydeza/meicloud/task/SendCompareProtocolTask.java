/*
 * Loads an entity's data from the database, then sends it through the shared ClientConnectFactory
 * connection.
 */
package com.cydeza.meicloud.task;

import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.protocol.bmodel.EntityImpl;

/**
 * 根据协议先读取数据，然后发送
 */
public class SendCompareProtocolTask implements Runnable {
    
	private String tag = "SendCompareProtocolTask";
	private EntityImpl entity;
	
	public SendCompareProtocolTask(EntityImpl entity){
		this.entity = entity;
	}
	
	@Override
	public void run() {
		// Must run before sendEntity so that the entity sent carries the loaded data.
		entity.getDatabaseData();
		ClientConnectFactory.getInstance().sendEntity(entity);
	}

}
