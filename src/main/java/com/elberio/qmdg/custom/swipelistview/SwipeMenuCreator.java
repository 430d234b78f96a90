/*
 * Callback whose create method receives a SwipeMenu to fill in.
 */
package com.elberio.qmdg.custom.swipelistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
