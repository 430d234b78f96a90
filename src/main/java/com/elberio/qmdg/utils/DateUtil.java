/*
 * Converts second-based timestamps into text by going timestamp to Date to formatted string, with
 * a minute-precision pattern as the default.
 */
package com.elberio.qmdg.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具，时间戳单位为秒
 */
public class DateUtil {

	public static String timestampToString(Integer time) {
		return timestampToString(time, "yyyy-MM-dd HH:mm");
	}

	public static String timestampToString(Integer time, String pattern) {
		return DateToString(TimestampToDate(time), pattern);
	}

	public static Date TimestampToDate(int time) {
		// The 1000L literal widens the product to long, so a value such as 1700000000 seconds does
		// not overflow int.
		return new Date(time * 1000L);
	}

	public static String DateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
