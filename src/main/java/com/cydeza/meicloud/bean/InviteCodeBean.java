/*
 * Plain holder pairing an invitation code with a yunbangsn value.
 */
package com.cydeza.meicloud.bean;

public class InviteCodeBean {

	public String invitation_code;
	
	public String yunbangsn;
}
