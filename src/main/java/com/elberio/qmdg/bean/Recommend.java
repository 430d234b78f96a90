/*
 * A recommendation entry that Gson builds from the homepage data array by matching field names:
 * one imgurl and one label.
 */
package com.elberio.qmdg.bean;

/**
 * 推荐
 */
public class Recommend {
	private String imgurl;
	private String label;

	public String getImgurl() {
		return imgurl;
	}

	public String getLabel() {
		return label;
	}
}
