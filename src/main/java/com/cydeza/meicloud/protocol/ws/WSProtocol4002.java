/*
 * Public-field record of a user and friendship entry pushed over the websocket. It holds no logic,
 * so values are assigned directly by whoever builds it, together with the inherited header fields.
 */
package com.cydeza.meicloud.protocol.ws;

public class WSProtocol4002 extends BaseWSProtocol {
	public long id;                //唯一标识
	public String account_number;      //账户名
	public String email;         //邮箱
	public String mobile;        //手机号
	public String username;            //昵称
	public String faceurl;             //头像url
	public int status;                 //状态
	public long meiid;                 //用户id
	public long friend_meiid;          //好友的meiid
	public long create_time;           //创建时间戳
	public int verify_type;            //验证类型
}
