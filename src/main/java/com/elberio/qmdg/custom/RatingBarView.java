/*
 * Five-star rating view drawn by hand. The star size comes from the view's size, measured at 20dp
 * per star unless an exact height is given. setStar limits the value to 0–5 and redraws, with an
 * optional scale animation. When the view is clickable and enabled, lifting a finger picks a star
 * from the touch position, stores it through setStar and reports it to the OnRatingListener.
 */
package com.elberio.qmdg.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * 五星评分：setStar显示星数；可点击时按触点评分并回调OnRatingListener
 */
public class RatingBarView extends View {

    private static final int STAR_MAX = 5;

    private int starCount = 0;
    private float density;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path starPath = new Path();
    private OnRatingListener onRatingListener;

    public interface OnRatingListener {
        void onRating(Object bindObject, int RatingScore);
    }

    public RatingBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setOnRatingListener(OnRatingListener onRatingListener) {
        this.onRatingListener = onRatingListener;
    }

    /**
     * @param animation true时星星以缩放动画出现
     */
    public void setStar(int star, boolean animation) {
        // Out-of-range values are limited: 7 becomes 5 and -1 becomes 0.
        starCount = Math.max(0, Math.min(STAR_MAX, star));
        invalidate();
        if (animation) {
            // Grows from 60% to full size around the view's centre over 300ms.
            ScaleAnimation scale = new ScaleAnimation(0.6f, 1f, 0.6f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(300);
            startAnimation(scale);
        }
    }

    // 星星边长与间距
    private float starSize() {
        // The largest square that fits both the content height and one fifth of the width left
        // after the four gaps. At density 2, with width 200 and height 40 and no padding: gaps are
        // 32, (200 − 32) / 5 = 33.6, so the size is 33.6.
        return Math.min(getHeight() - getPaddingTop() - getPaddingBottom(),
                (getWidth() - getPaddingLeft() - getPaddingRight() - spacing() * (STAR_MAX - 1)) / STAR_MAX);
    }

    private float spacing() {
        return 4 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度给定时星星边长随高度，否则20dp
        int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() : (int) (20 * density);
        // Five stars plus four gaps; at density 2 with a 20dp default, that is 5 × 40 + 4 × 8 =
        // 232px. resolveSize then applies the parent's limits.
        int width = size * STAR_MAX + (int) spacing() * (STAR_MAX - 1) + getPaddingLeft() + getPaddingRight();
        int height = size + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = starSize();
        // Nothing is drawn before layout gives a positive size.
        if (size <= 0) {
            return;
        }
        float r = size / 2;
        for (int i = 0; i < STAR_MAX; i++) {
            float cx = getPaddingLeft() + i * (size + spacing()) + r;
            float cy = getPaddingTop() + r;
            starPath.reset();
            // Ten points 36° apart, starting straight up, alternating between the outer radius and
            // 0.4 of it, to form a five-pointed star.
            for (int p = 0; p < 10; p++) {
                double angle = Math.PI / 5 * p - Math.PI / 2;
                float radius = p % 2 == 0 ? r : r * 0.4f;
                float x = (float) (cx + radius * Math.cos(angle));
                float y = (float) (cy + radius * Math.sin(angle));
                if (p == 0) {
                    starPath.moveTo(x, y);
                } else {
                    starPath.lineTo(x, y);
                }
            }
            starPath.close();
            // Stars with an index below starCount get the fill colour; the rest are light gray.
            paint.setColor(i < starCount ? Color.rgb(0xFF, 0xB4, 0x00) : Color.LTGRAY);
            canvas.drawPath(starPath, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable() || !isEnabled()) {
            // When not clickable or not enabled, the view leaves touches to the default View
            // handling and never rates.
            return super.onTouchEvent(event);
        }
        float size = starSize();
        if (event.getAction() == MotionEvent.ACTION_UP && size > 0) {
            // The star comes from the touch x: with a size of 33.6 and spacing 8, the step is
            // 41.6, so x = 90 gives 2 + 1 = 3. A touch left of the padding truncates to 0 and
            // gives 1, and one past the fifth star is limited to 5 by setStar.
            int star = (int) ((event.getX() - getPaddingLeft()) / (size + spacing())) + 1;
            setStar(star, false);
            if (onRatingListener != null) {
                // 本视图未绑定对象
                onRatingListener.onRating(null, starCount);
            }
        }
        // Returning true claims the gesture from its down event onward, so the ACTION_UP arrives
        // here.
        return true;
    }
}
