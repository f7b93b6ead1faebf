/*
 * Checks account strings with regular expressions. getAccountType tries email first, then phone
 * number, then the "1WX_ID" and "1QQ_ID" prefixes, and returns -1 when nothing matches.
 */
package com.cydeza.meicloud.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateUtil {
	/**
	 * Judging whether it is an email address
	 *
	 * @param email
	 */
	public static boolean isEmail(String email) {
		String str = "^\\w+((-\\w+)|(\\.\\w+))*\\@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$";
		return matches(str, email);
	}

	/**
	 * 判断是否为手机号
	 *
	 * @param telNumber
	 */
	public static boolean isPhone(String telNumber) {
		// Eleven characters: a leading 1, one character from the class and nine digits, e.g.
		// "13812345678".
		String telRegex = "^[1][3,4,5,7,8][0-9]{9}$";
		return matches(telRegex, telNumber);
	}

	/**
	 * -1 error,0 email,1 mobileNo,2 wechat,3 qq
	 *
	 * @param account
	 * @return type
	 */
	public static int getAccountType(String account) {
		// Null or empty accounts are rejected before any regex runs.
		if (TextUtils.isEmpty(account)) {
			return -1;
		}

		if (isEmail(account)) {
			return 0;
		} else if (isPhone(account)) {
			return 1;
		} else {
			// Uppercasing first makes the prefix test case-insensitive, so "1wx_id…" also returns
			// 2.
			String key = account.toUpperCase();
			if (key.startsWith("1WX_ID")) {
				return 2;
			} else if (key.startsWith("1QQ_ID")) {
				return 3;
			} else {
				return -1;
			}
		}
	}

	/**
	 * 校验用户名
	 *
	 * @param username
	 */
	public static boolean isValidUsername(String username) {
		// Six to thirty-two ASCII letters, digits or underscores; anything else fails.
		String str = "^[a-zA-Z0-9_]{6,32}$";
		return matches(str, username);
	}

	private static boolean matches(String pattern, String input) {
		Pattern p = Pattern.compile(pattern);
		// matches() requires the whole input to match; a null input throws.
		Matcher m = p.matcher(input);
		return m.matches();
	}

	/**
	 * 校验昵称,数字，字母，汉字，下划线，1到20位
	 */
	public static boolean isValidNickname(String nickname) {
		// Covers the common CJK block 4E00–9FA5 plus ASCII letters, digits and underscore. No
		// anchors are needed because matches() tests the whole string.
		String regex = "[\\u4e00-\\u9fa5A-Za-z0-9_]{1,20}";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(nickname);
		return matcher.matches();
	}
}
