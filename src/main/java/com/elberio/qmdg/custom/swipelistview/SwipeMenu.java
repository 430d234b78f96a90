/*
 * Ordered list of menu items for one row, filled through addMenuItem and read when the row's menu
 * views are built.
 */
package com.elberio.qmdg.custom.swipelistview;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的侧滑菜单，由SwipeMenuCreator填入菜单项
 */
public class SwipeMenu {

    private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    /**
     * Returns the live list itself, not a copy.
     */
    List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
