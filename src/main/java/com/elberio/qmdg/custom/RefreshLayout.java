/*
 * Adds load-more to SwipeRefreshLayout's pull-to-refresh. At layout it takes the first ListView
 * child and listens to its scrolling, while every touch passing through records the raw Y of the
 * down and the latest move. When an upward drag of at least the touch slop meets a list showing
 * its last row, it enters the loading state, adds a footer and calls OnLoadListener.onLoad(). This
 * check runs on release and on each scroll callback. The caller must then call setLoading(false)
 * to remove the footer and allow the next load.
 */
package com.elberio.qmdg.custom;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多：内部的ListView滚到底部并继续上拉时回调OnLoadListener.onLoad()
 */
public class RefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    private ListView mListView;
    private TextView mFooter; // 加载中的底部视图
    private OnLoadListener mOnLoadListener;
    private BackOnScrollListener mBackOnScrollListener;
    /**
     * True from the start of a load until the caller calls setLoading(false); while true,
     * canLoad() refuses, so onLoad() fires once per load.
     */
    private boolean isLoading = false;
    private int mTouchSlop;
    /**
     * Raw screen Y of the last ACTION_DOWN and of the latest move; mYDown - mLastY is positive
     * when the finger moved up.
     */
    private int mYDown;
    private int mLastY;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFooter = new TextView(context);
        mFooter.setText("正在加载...");
        mFooter.setGravity(Gravity.CENTER);
        // 12 dp in pixels, e.g. density 2.0 gives 24 px above and below the text.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        mFooter.setPadding(0, padding, 0, padding);
    }

    public interface OnLoadListener {
        void onLoad();
    }

    public interface BackOnScrollListener {
        void onScroll(int scrollY);
    }

    public void setOnLoadListener(OnLoadListener loadListener) {
        mOnLoadListener = loadListener;
    }

    public void setBackOnScrollListener(BackOnScrollListener backOnScrollListener) {
        mBackOnScrollListener = backOnScrollListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Children are in place only once laid out; after the first match, findListView returns at
        // once.
        findListView();
    }

    // 第一个ListView子视图
    private void findListView() {
        if (mListView != null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ListView) {
                mListView = (ListView) child;
                mListView.setOnScrollListener(this);
                return;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mYDown = (int) event.getRawY();
                mLastY = mYDown;
                break;
            case MotionEvent.ACTION_MOVE:
                mLastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Checked on release as well as in onScroll, so a drag that ends with the list at
                // its last row still triggers a load.
                if (canLoad()) {
                    loadData();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    // 已到底部、是上拉手势、且不在加载或刷新中
    private boolean canLoad() {
        // Example: a down at Y 800 and a last move at 740 give 60, which passes a slop of, say,
        // 24; a downward drag gives a negative value and fails.
        return mListView != null && mOnLoadListener != null && !isLoading && !isRefreshing()
                && mYDown - mLastY >= mTouchSlop && mListView.getCount() > 0
                && mListView.getLastVisiblePosition() == mListView.getCount() - 1;
    }

    private void loadData() {
        setLoading(true);
        mOnLoadListener.onLoad();
    }

    public void setLoading(boolean loading) {
        findListView();
        isLoading = loading;
        // 一次上拉只加载一次
        mYDown = 0;
        mLastY = 0;
        if (mListView == null) {
            return;
        }
        if (loading) {
            // Tests for any footer, so while the list holds another footer, mFooter is not added;
            // the false argument makes the footer unselectable.
            if (mListView.getFooterViewsCount() == 0) {
                mListView.addFooterView(mFooter, null, false);
            }
        } else {
            mListView.removeFooterView(mFooter);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mBackOnScrollListener != null) {
            View first = view.getChildAt(0);
            // Estimated scroll offset in pixels: rows above times the first child's height, plus
            // how far that child is scrolled out; e.g. row 3, height 100, top -40 gives 340. Exact
            // only when all rows share one height.
            mBackOnScrollListener.onScroll(first == null ? 0 : firstVisibleItem * first.getHeight() - first.getTop());
        }
        if (canLoad()) {
            loadData();
        }
    }
}
