/*
 * A read-only withdrawal account record. Every field has a getter and none has a setter, so
 * nothing outside the class changes an instance. The int fields read 0 when unset.
 */
package com.elberio.qmdg.bean;

/**
 * 提现账号（银行卡或支付宝）
 */
public class Account {
	private int id;
	private int bankorzfb;
	private int tacitly;
	private String account_name;
	private String account_number;
	private String user_name;
	private int bank_id;

	public int getId() {
		return id;
	}

	public int getBankorzfb() {
		return bankorzfb;
	}

	public int getTacitly() {
		return tacitly;
	}

	public String getAccount_name() {
		return account_name;
	}

	public String getAccount_number() {
		return account_number;
	}

	public String getUser_name() {
		return user_name;
	}

	public int getBank_id() {
		return bank_id;
	}
}
