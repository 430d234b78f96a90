/*
 * A Serializable record of a task published by a merchant. Only status and lock have setters, so
 * callers can change those two in place; the other fields are read-only.
 */
package com.elberio.qmdg.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 商户发布的任务
 */
public class NewTask implements Serializable {
	private int id;
	private String title;
	private String keyword;
	private String wt_name;
	private String work_address;
	private String icon;
	private int length;
	/**
	 * at_id, quota, work_time and work_over are boxed and may be null. length, lat, lng and wage
	 * read 0 when unset.
	 */
	private Integer at_id;
	private int status;
	private int lock;
	private Integer quota;
	private double lat;
	private double lng;
	private Integer work_time;
	private Integer work_over;
	/**
	 * getRet returns this same list instance, not a copy.
	 */
	private List<String> ret;
	private double wage;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getKeyword() {
		return keyword;
	}

	public String getWt_name() {
		return wt_name;
	}

	public String getWork_address() {
		return work_address;
	}

	public String getIcon() {
		return icon;
	}

	public int getLength() {
		return length;
	}

	public Integer getAt_id() {
		return at_id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getLock() {
		return lock;
	}

	public void setLock(int lock) {
		this.lock = lock;
	}

	public Integer getQuota() {
		return quota;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public Integer getWork_time() {
		return work_time;
	}

	public Integer getWork_over() {
		return work_over;
	}

	public List<String> getRet() {
		return ret;
	}

	public double getWage() {
		return wage;
	}
}
