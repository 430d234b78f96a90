/*
 * Bank id and name; the no-argument constructor leaves id at 0 and name null.
 */
package com.elberio.qmdg.bean;

/**
 * 银行
 */
public class Bank {
	private int id;
	private String name;

	public Bank() {
	}

	public Bank(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
