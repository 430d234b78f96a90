/*
 * Lists the job categories with ids 0–11 and display names, where QBZW (0) means all categories.
 * getStateById maps a stored category id back to a constant.
 */
package com.elberio.qmdg.bean;

/**
 * 职位类别
 */
public enum ZwlbState {
	QBZW(0,"全部职位"),DTFW(1, "地推服务"), CXDG(2, "促销导购"),MTLY(3,"模特礼仪"),
	WABJ(4,"文案编辑"),KFHW(5,"客服话务"),SHLR(6,"审核录入"),MGJJ(7,"美工剪辑"),
	KDPS(8,"快递配送"),SYSC(9,"侍应送餐"),JZBJ(10,"家政保洁"),BAYY(11,"保安押运");
	private String name;
	private int id;
	// 通过id返回相关的状态
	public static ZwlbState getStateById(int id) {
		return id == DTFW.id ? DTFW
				: id == CXDG.id ? CXDG
				: id == MTLY.id ? MTLY
				: id == WABJ.id ? WABJ
				: id == KFHW.id ? KFHW
				: id == SHLR.id ? SHLR
				: id == MGJJ.id ? MGJJ
				: id == KDPS.id ? KDPS
				: id == SYSC.id ? SYSC
				: id == JZBJ.id ? JZBJ
				: id == BAYY.id ? BAYY
				: QBZW;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	ZwlbState(int id,String name){
		this.name = name;
		this.id = id;
	}
}
