/*
 * Horizontally scrolling tab bar: one LinearLayout holds a tab view per adapter page.
 * setCurrentItem marks the selected tab, restyles the tabs through OnTransitionTextListener and
 * scrolls to centre the selected one. onPageScrolled only stores the page and fraction.
 * dispatchDraw uses these to draw the ScrollBar's view over the tabs, sliding and resizing it
 * between a tab and the next.
 */
package com.elberio.qmdg.custom.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 可横向滚动的标签栏：标签视图由适配器的getViewForTab提供，滑块跟随页面滑动
 */
public class ScrollIndicatorView extends HorizontalScrollView implements Indicator {

    private LinearLayout mTabs;
    private ScrollBar mScrollBar;
    private OnTransitionTextListener mOnTransitionListener;
    private OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Kept across setAdapter, so rebuilding the tabs keeps the selection.
     */
    private int mSelected = 0;
    /**
     * Page and fraction (0 to 1) toward the next tab where the slider is drawn; setCurrentItem
     * resets the fraction to 0.
     */
    private int mScrollPosition = 0;
    private float mScrollOffset = 0;

    public ScrollIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the tab row to the view's width when the tabs are narrower.
        setFillViewport(true);
        mTabs = new LinearLayout(context);
        addView(mTabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setScrollBar(ScrollBar scrollBar) {
        mScrollBar = scrollBar;
        invalidate();
    }

    public void setOnTransitionListener(OnTransitionTextListener onTransitionListener) {
        mOnTransitionListener = onTransitionListener;
        // Restyles the existing tabs at once instead of waiting for the next selection.
        setCurrentItem(mSelected);
    }

    public void setOnItemSelectListener(OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }

    // 按适配器重建标签
    void setAdapter(IndicatorViewPager.IndicatorFragmentPagerAdapter adapter) {
        mTabs.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View tab = adapter.getViewForTab(i, null, mTabs);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read before setCurrentItem overwrites mSelected, so the listener gets the
                    // old position.
                    int preSelect = mSelected;
                    setCurrentItem(position);
                    if (mOnItemSelectedListener != null) {
                        mOnItemSelectedListener.onItemSelected(v, position, preSelect);
                    }
                }
            });
            // Width 0 with weight 1 shares the row's width equally among the tabs.
            mTabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        setCurrentItem(mSelected);
    }

    void setCurrentItem(int item) {
        mSelected = item;
        mScrollPosition = item;
        mScrollOffset = 0;
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            View tab = mTabs.getChildAt(i);
            tab.setSelected(i == item);
            if (mOnTransitionListener != null) {
                mOnTransitionListener.onTransition(tab, i == item);
            }
        }
        // An out-of-range item gives null, so only the scroll is skipped.
        View tab = mTabs.getChildAt(item);
        if (tab != null) {
            // Scrolls so the tab sits in the middle, e.g. view 1080 wide, tab at 900 and 200 wide:
            // 900 - 440 = 460.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        invalidate();
    }

    void onPageScrolled(int position, float positionOffset) {
        mScrollPosition = position;
        mScrollOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = mTabs.getChildAt(mScrollPosition);
        if (mScrollBar == null || tab == null) {
            return;
        }
        // Interpolates between this tab and the next: tab at left 100 width 200, next at 300 width
        // 100, fraction 0.5 gives left 200 and width 150. The last tab has no next, so the slider
        // stays on it.
        View next = mTabs.getChildAt(mScrollPosition + 1);
        float left = tab.getLeft();
        float tabWidth = tab.getWidth();
        if (next != null) {
            left += (next.getLeft() - tab.getLeft()) * mScrollOffset;
            tabWidth += (next.getWidth() - tab.getWidth()) * mScrollOffset;
        }
        int width = mScrollBar.getWidth(mScrollPosition);
        // 0 or less, as from ColorBar, means use the interpolated tab width.
        if (width <= 0) {
            width = (int) tabWidth;
        }
        int height = mScrollBar.getHeight(mScrollPosition);
        float top = getHeight() - height; // ColorBar: at the bottom
        View slideView = mScrollBar.getSlideView();
        // The slide view belongs to no parent, so it is measured and laid out by hand at its exact
        // size before every draw.
        slideView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        slideView.layout(0, 0, width, height);
        canvas.save();
        // Adds the tab row's own offset and centres a narrower slider on the tab; save and restore
        // undo the shift.
        canvas.translate(mTabs.getLeft() + left + (tabWidth - width) / 2, top);
        slideView.draw(canvas);
        canvas.restore();
    }
}
