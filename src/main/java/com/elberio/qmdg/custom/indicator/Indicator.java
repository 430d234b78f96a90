package com.elberio.qmdg.custom.indicator;

import android.view.View;

/**
 * 标签指示器
 */
public interface Indicator {

    interface OnItemSelectedListener {
        /**
         * 点击标签时回调
         *
         * @param selectItemView 被选中的标签视图
         * @param select         被选中的位置
         * @param preSelect      之前选中的位置
         */
        void onItemSelected(View selectItemView, int select, int preSelect);
    }
}
