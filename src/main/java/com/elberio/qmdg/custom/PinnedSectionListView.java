/*
 * ListView that draws the nearest section header above the visible rows, pinned to the top. On
 * each scroll, updatePinnedView finds the header for the first visible row, builds and measures
 * its view when the section changes, and works out how far the next header pushes it up.
 * dispatchDraw then paints it over the rows, and dispatchTouchEvent stops a tap on it from
 * reaching the row underneath. The adapter must implement PinnedSectionListAdapter; with any other
 * adapter, nothing is pinned.
 */
package com.elberio.qmdg.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组标题悬停在顶部的ListView，下一组标题到来时把它推上去
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View mPinnedView;
    /**
     * Adapter position of the header that mPinnedView was built for; -1 until one is built, so the
     * first pass always builds.
     */
    private int mPinnedPosition = -1;
    /**
     * Zero or negative offset applied to the pinned header while the next header pushes it up.
     */
    private int mTranslateY;
    private float mDownY;
    private boolean mDownOnPinned;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updatePinnedView(firstVisibleItem, visibleItemCount);
            }
        });
    }

    private void updatePinnedView(int first, int visibleCount) {
        ListAdapter adapter = getAdapter();
        // Width 0 means the list has not been laid out yet, so the header cannot be measured.
        if (!(adapter instanceof PinnedSectionListAdapter) || visibleCount == 0 || getWidth() == 0) {
            mPinnedView = null;
            return;
        }
        PinnedSectionListAdapter pinnedAdapter = (PinnedSectionListAdapter) adapter;
        int section = first;
        // Walks back from the first visible row to its section header: with headers at positions 0
        // and 5 and first = 3, section becomes 0.
        while (section >= 0 && !pinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(section))) {
            section--;
        }
        if (section < 0) {
            mPinnedView = null;
            return;
        }
        if (section != mPinnedPosition || mPinnedView == null) {
            // The previous pinned view is passed as the convertView so the adapter can reuse it.
            mPinnedView = adapter.getView(section, mPinnedView, this);
            ViewGroup.LayoutParams lp = mPinnedView.getLayoutParams();
            // Uses an exact height when the header's layout params give one, otherwise lets it
            // size itself.
            int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mPinnedView.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(),
                    MeasureSpec.EXACTLY), heightSpec);
            mPinnedView.layout(0, 0, mPinnedView.getMeasuredWidth(), mPinnedView.getMeasuredHeight());
            mPinnedPosition = section;
        }
        // 下一组标题顶到悬停标题时，悬停标题随之上移
        mTranslateY = 0;
        // Only the first header below the top row is checked. With a header height of 40 and the
        // next header's top 25px below the padding, mTranslateY becomes -15.
        for (int i = first + 1; i < first + visibleCount && i < adapter.getCount(); i++) {
            if (pinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(i))) {
                View next = getChildAt(i - first);
                if (next != null && next.getTop() - getPaddingTop() < mPinnedView.getHeight()) {
                    mTranslateY = next.getTop() - getPaddingTop() - mPinnedView.getHeight();
                }
                break;
            }
        }
        // Redraws so the moved or changed header shows straight away.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the header covers the rows beneath it.
        super.dispatchDraw(canvas);
        if (mPinnedView != null) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + mTranslateY);
            mPinnedView.draw(canvas);
            canvas.restore();
        }
    }

    // 点在悬停标题上的轻触不应点中其下方被遮住的条目；滑动照常
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            // The hit area follows the header's pushed-up position.
            mDownOnPinned = mPinnedView != null && ev.getY() < getPaddingTop() + mTranslateY + mPinnedView.getHeight();
        } else if (mDownOnPinned && ev.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getY() - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            // Once a move goes past the touch slop, it is treated as a scroll and passed through
            // normally.
            mDownOnPinned = false;
        } else if (mDownOnPinned && ev.getAction() == MotionEvent.ACTION_UP) {
            mDownOnPinned = false;
            // On lift, the list gets a cancel in place of the up event, so the row under the
            // header is never clicked.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
