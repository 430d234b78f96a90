/*
 * A read-only home carousel entry holding title, href and img strings.
 */
package com.elberio.qmdg.bean;

/**
 * 首页轮播图
 */
public class Banner {
	private String title;
	private String href;
	private String img;

	public String getTitle() {
		return title;
	}

	public String getHref() {
		return href;
	}

	public String getImg() {
		return img;
	}
}
