/*
 * Lists the identity-verification states with ids 0–3 and display names. The id is held as an
 * Integer, and getStateById returns NOVERIFY for any id it does not match.
 */
package com.elberio.qmdg.bean;

/**
 * 审核的状态
 *
 */
public enum VerifyState {
	NOVERIFY(0, "未认证"), VERFITING(1, "审核中"), VERIFYREFUSE(2,"认证失败"),VERIFYSUCCESS(3,"已认证");
	private String name;
	private Integer id;
	// 通过id返回相关的状态
	public static VerifyState getStateById(Integer id) {
		return id == NOVERIFY.id ? NOVERIFY
				: id == VERFITING.id ? VERFITING
				: id == VERIFYREFUSE.id ? VERIFYREFUSE
				:id == VERIFYSUCCESS.id ? VERIFYSUCCESS
				: NOVERIFY;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	VerifyState(Integer id,String name){
		this.name = name;
		this.id = id;
	}
}
