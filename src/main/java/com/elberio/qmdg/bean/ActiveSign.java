/*
 * A read-only, Serializable record of one applicant to a part-time job. The int fields read 0 and
 * the strings read null when unset.
 */
package com.elberio.qmdg.bean;

import java.io.Serializable;

/**
 * 兼职的报名者
 */
public class ActiveSign implements Serializable {
	private String avatar;
	private String nick;
	private int level;
	private int status;
	private int integral;

	public String getAvatar() {
		return avatar;
	}

	public String getNick() {
		return nick;
	}

	public int getLevel() {
		return level;
	}

	public int getStatus() {
		return status;
	}

	public int getIntegral() {
		return integral;
	}
}
