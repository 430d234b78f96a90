/*
 * A read-only label entry; id is boxed and may be null, while labstatus reads 0 when unset.
 */
package com.elberio.qmdg.bean;

/**
 * 评价标签
 */
public class EvaluateMark {
	private Integer id;
	private String label_name;
	private int labstatus;

	public Integer getId() {
		return id;
	}

	public String getLabel_name() {
		return label_name;
	}

	public int getLabstatus() {
		return labstatus;
	}
}
