/*
 * Holds the subversion and function fields shared by every websocket message model.
 */
package com.cydeza.meicloud.protocol.ws;

/**
 * websocket协议的解析基类
 */
public abstract class BaseWSProtocol {
public short subversion;
public int function;
}
