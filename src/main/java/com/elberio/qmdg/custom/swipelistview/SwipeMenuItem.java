/*
 * Holds one menu entry's background, icon and pixel width until SwipeMenuListView builds an
 * ImageView from it. The width stays 0 unless set, and a zero-width item adds nothing to the row's
 * menu width.
 */
package com.elberio.qmdg.custom.swipelistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * 侧滑菜单中的一项：背景、图标、宽度（像素）
 */
public class SwipeMenuItem {

    private Context mContext;
    private Drawable background;
    private Drawable icon;
    private int width;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /**
     * The drawable is resolved at once from the resource id, using the context given to the
     * constructor.
     */
    public void setIcon(int resId) {
        this.icon = ContextCompat.getDrawable(mContext, resId);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    Drawable getBackground() {
        return background;
    }

    Drawable getIcon() {
        return icon;
    }

    int getWidth() {
        return width;
    }
}
