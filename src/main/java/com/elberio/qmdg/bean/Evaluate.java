/*
 * A read-only review record: the reviewer's uid, nick, avatar, level and integral, plus the rated
 * value and the content text.
 */
package com.elberio.qmdg.bean;

/**
 * 兼职的评价
 */
public class Evaluate {
	private int uid;
	private int rated;
	private int level;
	private String content;
	private String avatar;
	private String nick;
	private int integral;

	public int getUid() {
		return uid;
	}

	public int getRated() {
		return rated;
	}

	public int getLevel() {
		return level;
	}

	public String getContent() {
		return content;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getNick() {
		return nick;
	}

	public int getIntegral() {
		return integral;
	}
}
