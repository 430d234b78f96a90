/*
 * A read-only pair of an area id and its name.
 */
package com.elberio.qmdg.bean;

/**
 * 区域
 */
public class Area {
	private int area_id;
	private String area_name;

	public int getArea_id() {
		return area_id;
	}

	public String getArea_name() {
		return area_name;
	}
}
