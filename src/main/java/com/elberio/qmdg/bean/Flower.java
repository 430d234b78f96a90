/*
 * A read-only entry with a boxed id, a name and a content string.
 */
package com.elberio.qmdg.bean;

/**
 * 花名
 */
public class Flower {
	private Integer id;
	private String name;
	private String content;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}
}
