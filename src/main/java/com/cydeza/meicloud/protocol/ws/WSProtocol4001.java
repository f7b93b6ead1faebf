/*
 * Public-field holder for a friend chat message received over the websocket. It has no logic of
 * its own, so every value, including the inherited subversion and function, is assigned directly
 * by whoever builds it.
 */
package com.cydeza.meicloud.protocol.ws;

/**
 * 好友聊天信息json封装
 */
public class WSProtocol4001 extends BaseWSProtocol {
	public String id;                    //唯一标识
	public long meiid;                       //用户ID
	public long send_meiid;                  //发送者ID
	public long msg_time;                    //消息时间
	public int msg_type;                     //消息类型
	public int targer_type;                  //目标类型
	public String targer_id;                 //目标值
	public String msg_content;               //消息内容
}
