/*
 * Holds one header name plus its child entries as one flat, position-indexed list. The header
 * takes position 0 and the children follow it, so getItem and getItemCount agree on positions.
 */
package com.elberio.qmdg.bean;

import java.util.ArrayList;

/**
 * 1级列表的数据
 *
 */
public class Category {
	private String mCategoryName;
	private ArrayList<Active> mCategoryItem = new ArrayList<Active>();

	public Category(String mCategroyName) {
		this.mCategoryName = mCategroyName;
	}

	public String getmCategoryName() {
		return mCategoryName;
	}

	public void addItem(Active item) {
		mCategoryItem.add(item);
	}

	/**
	 * Position 0 is the header string, and position n is child n-1. The return type is Object
	 * because the header is a String while the children are Active.
	 */
	public Object getItem(int pPosition) {
		if (pPosition == 0) {
			return mCategoryName;
		}
		return mCategoryItem.get(pPosition - 1);
	}

	/**
	 * 注意这里要加上类别名称的长度
	 */
	public int getItemCount() {
		// Example: two added items give 3, the valid positions for getItem being 0 to 2.
		return mCategoryItem.size() + 1;
	}

}
