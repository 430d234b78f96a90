/*
 * A Serializable record of one part-time job, so the whole object can be written out with Java
 * serialization. Only state and follow have setters, which lets a screen change them in place;
 * every other field is read-only.
 */
package com.elberio.qmdg.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 兼职
 */
public class Active implements Serializable {
	/**
	 * Boxed fields such as id, length, evaluate and at_id can be null when unset, while int fields
	 * such as cid read 0. Unboxing a null one into an int throws NullPointerException.
	 */
	private Integer id;
	private int cid;
	private int gid;
	private int sign;
	private int quota;
	private String title;
	private String keyword;
	private String wt_name;
	private String work_address;
	private String icon;
	private String phone;
	private String info;
	private String content;
	private Integer length;
	private double wage;
	/**
	 * The getters return these same list instances, not copies, so changes made by a caller show
	 * up in this object.
	 */
	private List<String> ret;
	private List<String> evaluate_label;
	private Integer evaluate;
	private Integer work_time;
	private Integer work_over;
	private Integer box;
	/**
	 * lat, lng and scope are doubles and read 0.0 when unset.
	 */
	private double lat;
	private double lng;
	private double scope;
	private int status;
	private int state;
	private int lock;
	private int servertime;
	private int sign_end;
	private int follow;
	private Integer adrstatus;
	private Integer at_id;

	public Integer getId() {
		return id;
	}

	public int getCid() {
		return cid;
	}

	public int getGid() {
		return gid;
	}

	public int getSign() {
		return sign;
	}

	public int getQuota() {
		return quota;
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

	public String getPhone() {
		return phone;
	}

	public String getInfo() {
		return info;
	}

	public String getContent() {
		return content;
	}

	public Integer getLength() {
		return length;
	}

	public double getWage() {
		return wage;
	}

	public List<String> getRet() {
		return ret;
	}

	public List<String> getEvaluate_label() {
		return evaluate_label;
	}

	public Integer getEvaluate() {
		return evaluate;
	}

	public Integer getWork_time() {
		return work_time;
	}

	public Integer getWork_over() {
		return work_over;
	}

	public Integer getBox() {
		return box;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public double getScope() {
		return scope;
	}

	public int getStatus() {
		return status;
	}

	public int getState() {
		return state;
	}

	/**
	 * Changing state here affects only this in-memory object.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public int getLock() {
		return lock;
	}

	public int getServertime() {
		return servertime;
	}

	public int getSign_end() {
		return sign_end;
	}

	public int getFollow() {
		return follow;
	}

	public void setFollow(int follow) {
		this.follow = follow;
	}

	public Integer getAdrstatus() {
		return adrstatus;
	}

	public Integer getAt_id() {
		return at_id;
	}
}
