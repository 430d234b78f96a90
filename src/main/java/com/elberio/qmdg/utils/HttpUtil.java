/*
 * Sends GET and POST requests through one shared AsyncHttpClient and hands each reply to the
 * caller's JSON handler.
 */
package com.elberio.qmdg.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 网络请求，所有请求共用一个客户端
 */
public class HttpUtil {
	/**
	 * This client is created once when the class loads, so any setting made on it applies to every
	 * request sent through these methods.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, JsonHttpResponseHandler handler) {
		client.get(url, handler);
	}

	public static void get(String url, RequestParams params, JsonHttpResponseHandler handler) {
		client.get(url, params, handler);
	}

	public static void post(String url, RequestParams params, JsonHttpResponseHandler handler) {
		client.post(url, params, handler);
	}
}
