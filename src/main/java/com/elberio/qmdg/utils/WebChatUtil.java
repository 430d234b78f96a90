/*
 * Encodes a Bitmap as PNG bytes for sharing and can recycle the bitmap afterwards.
 */
package com.elberio.qmdg.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享
 */
public class WebChatUtil {

	/**
	 * 图片转为字节数组（PNG），needRecycle时回收图片
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// Recycling comes after compress, because the bitmap's pixels cannot be used once they
			// are recycled.
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
