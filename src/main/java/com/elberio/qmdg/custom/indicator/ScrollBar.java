/*
 * Contract for an indicator bar that follows page scrolling and supplies its view, its placement
 * and its size for each page.
 */
package com.elberio.qmdg.custom.indicator;

import android.view.View;

public interface ScrollBar {

    public enum Gravity {
        TOP,
        TOP_FLOAT,
        BOTTOM,
        BOTTOM_FLOAT,
        CENTENT,
        CENTENT_BACKGROUND
    }

    void onPageScrolled(int position, float offset, int offsetPx);

    View getSlideView();

    Gravity getGravity();

    int getHeight(int position);

    public int getWidth(int position);
}
