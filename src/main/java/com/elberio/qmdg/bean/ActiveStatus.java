/*
 * Maps the progress of a part-time posting between numeric ids (4, 7, 9, 10, 11) and states with
 * display names. Both lookups treat an unknown id as PUSH, so bad input shows as "recruiting"
 * instead of failing.
 */
package com.elberio.qmdg.bean;

/**
 * 兼职活动的进度状态
 */

public enum ActiveStatus {
	PUSH(4,"招募中"),WORKING(7,"进行中"), WAITPAY(9, "待支付"),WAITCOMMENT(10,"待评论"),FINISH(11, "已完成");

	private String name;
	private int id;


	/**
	 * Returns only the display text for an id. Example: 11 gives "已完成", and 0 gives PUSH's name
	 * "招募中".
	 */
	public static String getNameById(int id) {
		return id == PUSH.id ? PUSH.name
				: id == WORKING.id ? WORKING.name
				: id == WAITPAY.id ? WAITPAY.name
				: id == WAITCOMMENT.id ? WAITCOMMENT.name
				: id == FINISH.id ? FINISH.name
				: PUSH.name;
	}

	/**
	 * Same chain as getNameById but returns the constant. Unknown ids such as 0 or 8 give PUSH.
	 */
	public static ActiveStatus getStatusById(int id) {
		return id == PUSH.id ? PUSH
				: id == WORKING.id ? WORKING
				: id == WAITPAY.id ? WAITPAY
				: id == WAITCOMMENT.id ? WAITCOMMENT
				: id == FINISH.id ? FINISH
				: PUSH;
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

	ActiveStatus(int id,String name){
		this.name = name;
		this.id = id;
	}
}
