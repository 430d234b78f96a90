/*
 * Holds one row of a sectioned list, either an ordinary item or a section header, with its text
 * and its position indexes.
 */
package com.elberio.qmdg.bean;

public class Item {
	public static final int ITEM = 0;// item_list 显示item里的内容
	public static final int SECTION = 1;//  activity_top显示section里的内容
	
	public final int type;// item_list的类型：可能是item，也可能是section
	public final int id;// item_list的id（在list中是第几个item_list)
	public final String text;  //item_list显示的内容
	
	/**
	 * These are not final and are not set by the constructor, so they stay 0 until the
	 * list-building code fills them in.
	 */
	public int sectionPosition;//section所在的section数组中的位置
	public int listPosition;//整个item_list在item_list列表中的位置

	public Item(int type, int id, String text) {
		this.id = id;
		this.type = type;
		this.text = text;
	}

	/**
	 * Returns only the text, so anything that turns an Item into a string shows the row's label.
	 */
	@Override
	public String toString() {
		return text;
	}

}
