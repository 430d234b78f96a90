/*
 * A read-only record of an applicant employee; uid and times are boxed and can be null, while the
 * int fields read 0 when unset.
 */
package com.elberio.qmdg.bean;

/**
 * 报名的员工
 */
public class Sign {
	private Integer uid;
	private String nick;
	private String avatar;
	private int level;
	private Integer times;
	private int integral;

	public Integer getUid() {
		return uid;
	}

	public String getNick() {
		return nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public int getLevel() {
		return level;
	}

	public Integer getTimes() {
		return times;
	}

	public int getIntegral() {
		return integral;
	}
}
