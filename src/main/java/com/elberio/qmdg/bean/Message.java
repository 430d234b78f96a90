/*
 * A message record. MessageAdapter shows the unread dot when status is 0, and setStatus changes
 * that in place. ctime is boxed and may be null.
 */
package com.elberio.qmdg.bean;

/**
 * 消息
 */
public class Message {
	private int id;
	private String title;
	private String content;
	private int status;
	private Integer ctime;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Integer getCtime() {
		return ctime;
	}
}
