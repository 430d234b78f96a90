/*
 * Starts WebViewActivity from the given activity, passing the page title and address in the title
 * and url extras.
 */
package com.elberio.qmdg.utils;

import android.app.Activity;
import android.content.Intent;

import com.elberio.qmdg.client.WebViewActivity;

/**
 * 打开网页
 */
public class WebViewUtil {

	public static void jumpToWebView(Activity activity, String title, String url) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		activity.startActivity(intent);
	}
}
