/*
 * A read-only bank card record with its own id, the bank's name and id, and bank_no as a string.
 */
package com.elberio.qmdg.bean;

/**
 * 银行卡
 */
public class BankCard {
	private int id;
	private String bank_name;
	private String bank_no;
	private int bank_id;

	public int getId() {
		return id;
	}

	public String getBank_name() {
		return bank_name;
	}

	public String getBank_no() {
		return bank_no;
	}

	public int getBank_id() {
		return bank_id;
	}
}
