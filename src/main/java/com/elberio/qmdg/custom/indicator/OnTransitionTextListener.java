/*
 * Holds optional text sizes and colors for selected and unselected tabs, set through chainable
 * setters. ScrollIndicatorView calls onTransition on each tab whenever the selection changes, and
 * only TextView tabs are restyled.
 */
package com.elberio.qmdg.custom.indicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * 按选中与否设置标签文字的大小和颜色
 */
public class OnTransitionTextListener {

    /**
     * -1 means no size set; onTransition then leaves the text size alone.
     */
    private float selectSize = -1;
    private float unSelectSize = -1;
    private ColorStateList selectColor;
    private ColorStateList unSelectColor;

    public OnTransitionTextListener setSizeId(Context context, int selectSizeId, int unSelectSizeId) {
        // getDimension already returns pixels, hence COMPLEX_UNIT_PX below; e.g. 16sp at a scale
        // of 2 becomes 32 px.
        selectSize = context.getResources().getDimension(selectSizeId);
        unSelectSize = context.getResources().getDimension(unSelectSizeId);
        return this;
    }

    public OnTransitionTextListener setColorId(Context context, int selectColorId, int unSelectColorId) {
        selectColor = ContextCompat.getColorStateList(context, selectColorId);
        unSelectColor = ContextCompat.getColorStateList(context, unSelectColorId);
        return this;
    }

    void onTransition(View tabView, boolean selected) {
        if (!(tabView instanceof TextView)) {
            return;
        }
        TextView textView = (TextView) tabView;
        // Only the selected value is tested because each setter always fills both values together.
        if (selectSize >= 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, selected ? selectSize : unSelectSize);
        }
        if (selectColor != null) {
            textView.setTextColor(selected ? selectColor : unSelectColor);
        }
    }
}
