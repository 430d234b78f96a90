/*
 * A Serializable, read-only record of one employee on a task. The boxed fields (uid, the start and
 * end time and address status values, and star_time and end_time) can each be null, so callers
 * must check them before unboxing. The int fields read 0 when unset.
 */
package com.elberio.qmdg.bean;

import java.io.Serializable;

/**
 * 任务的员工
 */
public class Employee implements Serializable {
	private Integer uid;
	private String nick;
	private String avatar;
	private String praise;
	private int level;
	private int status;
	private int timestatus;
	private int statu;
	private Integer star_time_status;
	private Integer end_time_status;
	private Integer star_address_status;
	private Integer end_address_status;
	private Integer star_time;
	private Integer end_time;
	private int integral;
	/**
	 * Holds a nested Address, so this location's lat and lng are strings.
	 */
	private Address location;

	public Integer getUid() {
		return uid;
	}

	public String getNick() {
		return nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getPraise() {
		return praise;
	}

	public int getLevel() {
		return level;
	}

	public int getStatus() {
		return status;
	}

	public int getTimestatus() {
		return timestatus;
	}

	public int getStatu() {
		return statu;
	}

	public Integer getStar_time_status() {
		return star_time_status;
	}

	public Integer getEnd_time_status() {
		return end_time_status;
	}

	public Integer getStar_address_status() {
		return star_address_status;
	}

	public Integer getEnd_address_status() {
		return end_address_status;
	}

	public Integer getStar_time() {
		return star_time;
	}

	public Integer getEnd_time() {
		return end_time;
	}

	public int getIntegral() {
		return integral;
	}

	public Address getLocation() {
		return location;
	}
}
