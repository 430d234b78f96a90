/*
 * Lists the job filter options with ids 0–4 and display names. getStateById turns a stored id back
 * into an option and uses GZRJ for any unmatched id.
 */
package com.elberio.qmdg.bean;

/**
 * 兼职的筛选条件
 */
public enum FilterState {
	GZRJ(0,"工资日结"),GFDB(1, "官方担保"), YXTC(2, "优享提成"),HBJL(3,"红包奖励"),
	WXJY(4,"无须经验");
	private String name;
	private int id;
	// 通过id返回相关的状态
	public static FilterState getStateById(int id) {
		return id == GZRJ.id ? GZRJ
				: id == GFDB.id ? GFDB
				: id == YXTC.id ? YXTC
				: id == HBJL.id ? HBJL
				: id == WXJY.id ? WXJY
				: GZRJ;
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
	FilterState(int id, String name){
		this.name = name;
		this.id = id;
	}
}
