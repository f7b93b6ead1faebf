/*
 * Enumerates message kinds, each carrying an integer value. The sent and received variants share a
 * value (1 for text, 2 for shared files), so the value alone does not tell them apart.
 */
package com.cydeza.meicloud.constant;

import android.text.TextUtils;

/**
 *
 * 消息的类型
 */
public enum MessageType {
	SEND_TEXT_MESSAGE(1), //发送文本消息
	TEXT_MESSAGE(1), //接收文本消息
	NEW_CHANGE(3), //新的变更消息
	NEWEST_MEMBER(11), //新成员加入到圈子
	SEND_SHARE_FILE(2), //发送分享文件
	SHARE_FILE(2), //接收分享的文件
	;
	
	private int value; //消息类型的取值

	MessageType(int value) {
		this.value = value;
	}

	/**
	 * Callers that need the direction must keep the constant itself, not this number.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Matches exact, case-sensitive constant names, and returns null for empty or unknown input.
	 */
	public static MessageType fromName(String name) {
		if (TextUtils.isEmpty(name)) return null;
		if (name.equals(TEXT_MESSAGE.name())) {
			return TEXT_MESSAGE;
		} else if (name.equals(NEWEST_MEMBER.name())) {
			return NEWEST_MEMBER;
		} else if (name.equals(SEND_TEXT_MESSAGE.name())) {
			return SEND_TEXT_MESSAGE;
		} else if (name.equals(SEND_SHARE_FILE.name())) {
			return SEND_SHARE_FILE;
		} else if (name.equals(SHARE_FILE.name())) {
			return SHARE_FILE;
		} else if (name.equals(NEW_CHANGE.name())) {
			return NEW_CHANGE;
		} else {
			return null;
		}
	}
}
