/*
 * Keeps one static SharedPreferences file that init opens, and reads or writes single string and
 * boolean values in it. Every other method dereferences sp, so init must run before any of them.
 */
package com.elberio.qmdg.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置，init后使用
 */
public class PrefUtils {
	private static SharedPreferences sp;

	/**
	 * The file name is fixed, so calling init again only swaps the held handle.
	 */
	public static void init(Context context) {
		sp = context.getSharedPreferences("qmdg", Context.MODE_PRIVATE);
	}

	public static String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	/**
	 * value为null时删除该项
	 */
	public static void putString(String key, String value) {
		// commit writes synchronously before it returns, so a read right after this call sees the
		// new value.
		sp.edit().putString(key, value).commit();
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}
}
