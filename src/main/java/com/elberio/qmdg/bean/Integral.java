/*
 * A read-only points line: a title, an int point value and a boxed time that may be null.
 */
package com.elberio.qmdg.bean;

/**
 * 积分明细
 */
public class Integral {
	private String title;
	private int point;
	private Integer time;

	public String getTitle() {
		return title;
	}

	public int getPoint() {
		return point;
	}

	public Integer getTime() {
		return time;
	}
}
