/*
 * A read-only company record except for focus, which has a setter so it can be changed in place.
 * add_time is a boxed Integer and may be null, while the int and double fields read 0 when unset.
 */
package com.elberio.qmdg.bean;

/**
 * 公司
 */
public class Company {
	/**
	 * CompanyAdapter returns cid as the list row id.
	 */
	private int cid;
	private String cname;
	private String address;
	private String intro;
	private String icon;
	private String phone;
	private String authentication;
	private int focus;
	private double lat;
	private double lng;
	private Integer add_time;
	private int count;

	public int getCid() {
		return cid;
	}

	public String getCname() {
		return cname;
	}

	public String getAddress() {
		return address;
	}

	public String getIntro() {
		return intro;
	}

	public String getIcon() {
		return icon;
	}

	public String getPhone() {
		return phone;
	}

	public String getAuthentication() {
		return authentication;
	}

	public int getFocus() {
		return focus;
	}

	public void setFocus(int focus) {
		this.focus = focus;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public Integer getAdd_time() {
		return add_time;
	}

	public int getCount() {
		return count;
	}
}
