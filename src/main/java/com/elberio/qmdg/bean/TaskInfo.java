/*
 * A read-only task detail record. box, settlement and info are strings, and status and evaluate
 * are ints that read 0 when unset. work_time and work_over are boxed, so they can be null and need
 * a check before unboxing.
 */
package com.elberio.qmdg.bean;

/**
 * 任务详情
 */
public class TaskInfo {
	private int status;
	private int evaluate;
	private String box;
	private double lat;
	private double lng;
	private String work_address;
	private String icon;
	private String settlement;
	private String info;
	private Integer work_time;
	private Integer work_over;

	public int getStatus() {
		return status;
	}

	public int getEvaluate() {
		return evaluate;
	}

	public String getBox() {
		return box;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getWork_address() {
		return work_address;
	}

	public String getIcon() {
		return icon;
	}

	public String getSettlement() {
		return settlement;
	}

	public String getInfo() {
		return info;
	}

	public Integer getWork_time() {
		return work_time;
	}

	public Integer getWork_over() {
		return work_over;
	}
}
