/*
 * Single-line TextView that scrolls its text as a marquee indefinitely, with no focus needed.
 */
package com.elberio.qmdg.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 单行跑马灯文字，无需获得焦点即滚动
 */
public class MarqueeText extends TextView {

    public MarqueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
    }

    @Override
    public boolean isFocused() {
        // TextView runs the marquee only while focused, so always reporting focus keeps the scroll
        // going.
        return true;
    }
}
