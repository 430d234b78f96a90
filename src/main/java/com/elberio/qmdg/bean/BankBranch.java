/*
 * A branch record filled by the four-argument constructor. city_id and bank_id have no getters, so
 * only id and address can be read from outside.
 */
package com.elberio.qmdg.bean;

/**
 * 银行网点
 */
public class BankBranch {
	private int id;
	private int city_id;
	private int bank_id;
	private String address;

	public BankBranch() {
	}

	public BankBranch(int id, int city_id, int bank_id, String address) {
		this.id = id;
		this.city_id = city_id;
		this.bank_id = bank_id;
		this.address = address;
	}

	public int getId() {
		return id;
	}

	public String getAddress() {
		return address;
	}
}
