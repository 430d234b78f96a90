/*
 * Lists the job sort orders with ids 0–4 and display names. getStateById maps a stored id back to
 * an order and uses ZHPX for anything unmatched.
 */
package com.elberio.qmdg.bean;

/**
 * 兼职的排序方式
 */
public enum SortState {
	ZHPX(0,"综合排序"),GZZG(1, "工资最高"), LWZJ(2, "离我最近"),ZMJZ(3,"周末兼职"),
	ZXFB(4,"最新发布");
	private String name;
	private int id;
	// 通过id返回相关的状态
	public static SortState getStateById(int id) {
		return id == ZHPX.id ? ZHPX
				: id == GZZG.id ? GZZG
				: id == LWZJ.id ? LWZJ
				: id == ZMJZ.id ? ZMJZ
				: id == ZXFB.id ? ZXFB
				: ZHPX;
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
	SortState(int id,String name){
		this.name = name;
		this.id = id;
	}
}
