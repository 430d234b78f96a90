/*
 * Shows short messages from text or a string resource, and converts dp to pixels with the system
 * display density.
 */
package com.elberio.qmdg.utils;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * 界面工具
 */
public class UIUtils {

	public static void showToast(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}

	public static void showToast(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}

	/**
	 * dp转px，按屏幕密度
	 */
	public static int dip2px(int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10 dp at density 1.75
		// gives 17.5 + 0.5, which is 18.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
