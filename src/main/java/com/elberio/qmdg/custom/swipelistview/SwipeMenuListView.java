/*
 * Wraps every adapter row in a MenuRow whose menu, built from SwipeMenuCreator, sits just past the
 * row's right edge. onInterceptTouchEvent records each down and the row under it; a down outside
 * an open menu closes that menu and swallows the gesture. Moves past the touch slop choose between
 * a vertical list scroll and a horizontal swipe. A swipe shifts the row by the drag distance,
 * clamped to the menu width, and on release opens fully if past half, otherwise closes. mOpenRow
 * tracks the one open row.
 */
package com.elberio.qmdg.custom.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * 行可左滑出菜单的ListView：每行右侧藏有SwipeMenuCreator建的菜单，左滑过半即展开，点击菜单项回调行号与项下标
 */
public class SwipeMenuListView extends ListView {

    /**
     * Per-gesture state, reset to NONE on each down: NONE until the slop is crossed, then X for a
     * row swipe or Y for list scrolling.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_X = 1;
    private static final int TOUCH_Y = 2;
    private static final int TOUCH_SWALLOW = 3; // 本次触摸只用于收起已展开的菜单

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * When false, no swipe may start; see setIsIntecepte.
     */
    private boolean mIsIntercept = true;
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * Row offset when the swipe began, so dragging an open row continues from its open position.
     */
    private int mStartOffset;
    private int mTouchState = TOUCH_NONE;
    /**
     * Row under the down point, or null when the down hit no MenuRow.
     */
    private MenuRow mTouchRow;
    /**
     * The single row opened by open(); close() clears it only when called on that row.
     */
    private MenuRow mOpenRow;

    public interface OnMenuItemClickListener {
        /**
         * @return true时菜单保持展开，false时收起
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    /**
     * false时不能侧滑（编辑模式），已展开的菜单收起
     */
    public void setIsIntecepte(boolean isIntercept) {
        mIsIntercept = isIntercept;
        if (!isIntercept && mOpenRow != null) {
            mOpenRow.close();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every row then goes through MenuAdapter; null is passed on unwrapped.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTouchState = TOUCH_NONE;
                // pointToPosition gives -1 off the rows, so the index goes negative, getChildAt
                // returns null and mTouchRow is null.
                View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
                mTouchRow = child instanceof MenuRow ? (MenuRow) child : null;
                // 有菜单展开时，点在菜单以外只收起菜单
                if (mOpenRow != null && (mTouchRow != mOpenRow || mDownX < mOpenRow.getWidth() - mOpenRow.mOffset)) {
                    mOpenRow.close();
                    mTouchState = TOUCH_SWALLOW;
                    // Intercepting sends the rest of the gesture to onTouchEvent, which swallows
                    // it, so the tap clicks nothing.
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a horizontal swipe starts, the list takes the events, so the row's children
                // stop getting them.
                if (startSwipeIfNeeded(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event of a swallowed gesture is consumed until the next down resets the state.
        if (mTouchState == TOUCH_SWALLOW) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Detects a swipe here when no child took the gesture, then cancels the ListView's
                // own scroll or press.
                if (mTouchState != TOUCH_X && startSwipeIfNeeded(ev)) {
                    cancelListTouch(ev);
                }
                if (mTouchState == TOUCH_X) {
                    // Drag distance since the swipe began plus the start offset; e.g. start 0,
                    // down at 500 and finger at 380 give 120, which is then kept within 0 to the
                    // menu width.
                    int offset = mStartOffset + (int) (mDownX - ev.getX());
                    mTouchRow.setOffset(Math.max(0, Math.min(mTouchRow.mMenuWidth, offset)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == TOUCH_X) {
                    // Snaps at the halfway point: with a 300 px menu, an offset above 150 opens
                    // it.
                    if (mTouchRow.mOffset > mTouchRow.mMenuWidth / 2) {
                        mTouchRow.open();
                    } else {
                        mTouchRow.close();
                    }
                    // The cancel stops ListView from treating the release as an item click.
                    cancelListTouch(ev);
                    mTouchState = TOUCH_NONE;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    // 横向移动超过阈值且可侧滑时进入侧滑
    private boolean startSwipeIfNeeded(MotionEvent ev) {
        // Decided once per gesture; later moves just report whether it was a swipe.
        if (mTouchState != TOUCH_NONE) {
            return mTouchState == TOUCH_X;
        }
        // Vertical is tested first, so a move past the slop on both axes scrolls the list.
        if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
            mTouchState = TOUCH_Y;
        } else if (Math.abs(mDownX - ev.getX()) > mTouchSlop && mIsIntercept && mTouchRow != null
                && mTouchRow.mMenuWidth > 0) {
            // Needs swiping allowed, a row under the finger and a non-empty menu; rows with no
            // menu width stay still.
            mTouchState = TOUCH_X;
            mStartOffset = mTouchRow.mOffset;
            // Restarting the drag from here keeps the row from jumping by the slop distance.
            mDownX = ev.getX();
        }
        return mTouchState == TOUCH_X;
    }

    // 侧滑时ListView自身不再滚动或点击
    private void cancelListTouch(MotionEvent ev) {
        // Copy of the event with its action changed, taken from the pool and so recycled after
        // use; super skips this class's own onTouchEvent.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * 一行：原适配器的视图在左，菜单在其右侧（行外），按偏移量一起左移
     */
    private class MenuRow extends ViewGroup {

        /**
         * The adapter's view for this row; replaced only when the adapter returns a different
         * view.
         */
        private View mContent;
        private LinearLayout mMenuView;
        private SwipeMenu mMenu;
        /**
         * Sum of item widths in pixels; 0 when there is no creator or no items, which blocks
         * swiping.
         */
        private int mMenuWidth;
        /**
         * Updated on each bind so menu clicks report the row's current position.
         */
        private int mPosition;
        /**
         * Current leftward shift in pixels, from 0 when closed to mMenuWidth when open.
         */
        private int mOffset;

        MenuRow(Context context) {
            super(context);
        }

        void bind(int position, View content) {
            mPosition = position;
            if (content != mContent) {
                if (mContent != null) {
                    removeView(mContent);
                }
                mContent = content;
                // Index 0 keeps the content before the menu in child order.
                addView(content, 0);
            }
            // The menu is built once per row and reused across binds.
            if (mMenuView == null && mMenuCreator != null) {
                createMenu();
            }
            // A recycled row always starts closed, and stops being mOpenRow if it was.
            close();
        }

        private void createMenu() {
            mMenu = new SwipeMenu();
            mMenuCreator.create(mMenu);
            mMenuView = new LinearLayout(getContext());
            List<SwipeMenuItem> items = mMenu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = items.get(i);
                ImageView itemView = new ImageView(getContext());
                itemView.setBackground(item.getBackground());
                itemView.setImageDrawable(item.getIcon());
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu closes unless a listener returns true.
                        if (mOnMenuItemClickListener == null
                                || !mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index)) {
                            close();
                        }
                    }
                });
                mMenuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
                mMenuWidth += item.getWidth();
            }
            addView(mMenuView);
        }

        void setOffset(int offset) {
            mOffset = offset;
            // Only the translation changes: content and menu slide left together while the layout
            // stays put, bringing the menu in from the right.
            mContent.setTranslationX(-offset);
            if (mMenuView != null) {
                mMenuView.setTranslationX(-offset);
            }
        }

        void open() {
            setOffset(mMenuWidth);
            // A swipe can only start on the open row or when no row is open, since a down on
            // another row closes the open one first.
            mOpenRow = this;
        }

        void close() {
            setOffset(0);
            if (mOpenRow == this) {
                mOpenRow = null;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // 与ListView量行相同：宽度占满，高度为正值时照布局，否则自适应
            ViewGroup.LayoutParams lp = mContent.getLayoutParams();
            mContent.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                    lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = mContent.getMeasuredHeight();
            if (mMenuView != null) {
                // The menu matches the content height so its items fill the row.
                mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            // The row's width excludes the menu, which lies outside its bounds and shows only
            // through translation.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            mContent.layout(0, 0, width, mContent.getMeasuredHeight());
            if (mMenuView != null) {
                // Placed just beyond the right edge; an offset of mMenuWidth brings it fully into
                // view.
                mMenuView.layout(width, 0, width + mMenuWidth, b - t);
            }
        }
    }

    /**
     * 把原适配器的每行包进MenuRow，其余照原适配器
     */
    private class MenuAdapter implements WrapperListAdapter {

        private ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled MenuRow and hands its inner view to the wrapped adapter as
            // convertView.
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : new MenuRow(getContext());
            row.bind(position, mAdapter.getView(position, row.mContent, parent));
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter so its change notices reach the list.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // Types pass through unchanged, so a recycled MenuRow carries inner content of the
            // same type.
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
