/*
 * Maps the numeric application states of a part-time job to enum constants with display names, so
 * a stored number can become a state and back. The ids are not contiguous (0–3, 7–10, 13), and any
 * id without a match falls back to NOAPPLY.
 */
package com.elberio.qmdg.bean;

/**
 * 兼职的审核状态
 */
public enum ActiveState {
	NOAPPLY(0,"未申请"),APPLY(1, "申请中"), REFUSE(2, "申请失败"),CHOOSE(3, "已选中"),
	WORKING(7,"工作中"),WORKOVER(8,"工作正常结束"), WAITCOMMENT(9, "待评价"),SUCCESS(10,"评价完成,任务结束"),
	HAVEWORK(13, "当天已有工作");
	private String name;
	private int id;
	// 通过id返回相关的状态
	public static ActiveState getStateById(int id) {
		return id == APPLY.id ? APPLY
				: id == REFUSE.id ? REFUSE
				: id == CHOOSE.id ? CHOOSE
				:id == WORKING.id ? WORKING
				:id == WORKOVER.id ? WORKOVER
				:id == WAITCOMMENT.id ? WAITCOMMENT
				:id == SUCCESS.id ? SUCCESS
				:id == HAVEWORK.id ? HAVEWORK
				: NOAPPLY;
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
	ActiveState(int id,String name){
		this.name = name;
		this.id = id;
	}
}
