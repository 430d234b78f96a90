/*
 * A read-only income and expense line; money is an int, and add_time is a boxed Integer that may
 * be null.
 */
package com.elberio.qmdg.bean;

/**
 * 收支明细
 */
public class JournalAccount {
	private String title;
	private int type;
	private Integer add_time;
	private int money;

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public Integer getAdd_time() {
		return add_time;
	}

	public int getMoney() {
		return money;
	}
}
