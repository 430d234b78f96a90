/*
 * Supplies ScrollIndicatorView with a slider: one View filled with the given color, drawn at the
 * given pixel height along the bottom. Its width of 0 tells the indicator to use the tab's own
 * width, interpolated while paging.
 */
package com.elberio.qmdg.custom.indicator;

import android.content.Context;
import android.view.View;

/**
 * 纯色滑块，位于标签底部，与标签同宽
 */
public class ColorBar implements ScrollBar {

    private View view;
    private int height;

    public ColorBar(Context context, int color, int height) {
        this.view = new View(context);
        this.view.setBackgroundColor(color);
        this.height = height;
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPx) {
    }

    @Override
    public View getSlideView() {
        return view;
    }

    @Override
    public Gravity getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public int getHeight(int position) {
        return height;
    }

    /**
     * 0：与所在标签同宽
     */
    @Override
    public int getWidth(int position) {
        return 0;
    }
}
