/*
 * Checks phone numbers and passwords with whole-string regular expressions, and matches fails
 * unless the entire input fits.
 */
package com.elberio.qmdg.utils;

/**
 * 格式校验
 */
public class REUtil {

	/**
	 * 手机号：1开头的11位数字
	 */
	public static boolean isMobileNum(String phone) {
		return phone.matches("1\\d{10}");
	}

	/**
	 * 密码：6-16位字母或数字
	 */
	public static boolean isMobilePassword(String password) {
		return password.matches("[A-Za-z0-9]{6,16}");
	}
}
