/*
 * Callback an observer implements to receive one untyped notification object.
 */
package com.cydeza.meicloud.common.clientconnect.msgmgr;

public interface Observer {
	public void update(Object notification);
}
