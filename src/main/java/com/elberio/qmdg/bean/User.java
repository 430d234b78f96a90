/*
 * The signed-in user's profile, for both client and merchant accounts. BusinessHomePageFragment
 * reads the token from the user that UserHolder returns and sends it with its request. Only
 * account and cash_password have setters, so those two can be updated on the held object while the
 * other fields keep their first values.
 */
package com.elberio.qmdg.bean;

/**
 * 用户（客户端与商户）
 */
public class User {
	private String token;
	private String phone;
	private String password;
	private String upass;
	private String account;
	private String nick;
	private String icon;
	private String cname;
	private String authentication;
	/**
	 * add_time is boxed and may be null, and count is held as a String.
	 */
	private Integer add_time;
	private String count;
	private int verify;
	private String cash_password;
	private int integral;
	private int level;
	private String flowers_name;
	private String flowers_content;

	public String getToken() {
		return token;
	}

	public String getPhone() {
		return phone;
	}

	public String getPassword() {
		return password;
	}

	public String getUpass() {
		return upass;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getNick() {
		return nick;
	}

	public String getIcon() {
		return icon;
	}

	public String getCname() {
		return cname;
	}

	public String getAuthentication() {
		return authentication;
	}

	public Integer getAdd_time() {
		return add_time;
	}

	public String getCount() {
		return count;
	}

	public int getVerify() {
		return verify;
	}

	public String getCash_password() {
		return cash_password;
	}

	public void setCash_password(String cash_password) {
		this.cash_password = cash_password;
	}

	public int getIntegral() {
		return integral;
	}

	public int getLevel() {
		return level;
	}

	public String getFlowers_name() {
		return flowers_name;
	}

	public String getFlowers_content() {
		return flowers_content;
	}
}
