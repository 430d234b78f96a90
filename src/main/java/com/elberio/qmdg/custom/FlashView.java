/*
 * Banner carousel: a ViewPager fills the frame and a row of dots sits on top of it at the bottom
 * centre. setImageUris builds one ImageView and one dot for each URI, then installs a new adapter
 * over those ImageViews. Page changes recolour the dots through updateDots, and a tap on an image
 * reports its index to the listener set with setOnPageClickListener. setImageUris must be called
 * before anything shows; it can be called again to replace the whole set.
 */
package com.elberio.qmdg.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 广告轮播：每张图一页，底部圆点指示当前页，点击图片回调其下标（从0起）
 */
public class FlashView extends FrameLayout {

    private ViewPager mViewPager;
    private LinearLayout mDots;
    /**
     * The pager's pages; their index matches both the dot index and the position passed to the
     * listener.
     */
    private List<ImageView> mImageViews = new ArrayList<ImageView>();
    private FlashViewListener mFlashViewListener;
    private float density;

    public interface FlashViewListener {
        void onClick(int position);
    }

    public FlashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        mViewPager = new ViewPager(context);
        // The pager is added first and the dots second, so the dots draw on top of the images.
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mDots = new LinearLayout(context);
        LayoutParams dotsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Places the dots 8dp above the bottom edge, converted to pixels with the screen density.
        dotsParams.bottomMargin = (int) (8 * density);
        addView(mDots, dotsParams);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots(position);
            }
        });
    }

    public void setOnPageClickListener(FlashViewListener flashViewListener) {
        mFlashViewListener = flashViewListener;
    }

    public void setImageUris(LinkedList<String> imageUris) {
        // The old pages and dots are dropped, so calling again replaces the set and does not add
        // to it.
        mImageViews.clear();
        mDots.removeAllViews();
        // Each dot is 8dp square with a 4dp margin on each side; at density 2 that is 16px dots
        // spaced 32px apart.
        int dotSize = (int) (8 * density);
        for (int i = 0; i < imageUris.size(); i++) {
            // The loop index is copied into a final local so each click listener reports its own
            // page.
            final int index = i;
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so it may be set before or after the
                    // images.
                    if (mFlashViewListener != null) {
                        mFlashViewListener.onClick(index);
                    }
                }
            });
            ImageLoader.getInstance().displayImage(imageUris.get(i), imageView);
            mImageViews.add(imageView);

            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
            dotParams.setMargins(dotSize / 2, 0, dotSize / 2, 0);
            mDots.addView(new View(getContext()), dotParams);
        }
        // A new adapter each call makes the pager drop the pages of the previous set.
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mImageViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Adds the ImageView built earlier instead of making a new one; each view is added
                // when its page comes into range and removed in destroyItem.
                container.addView(mImageViews.get(position));
                return mImageViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The pager starts at page 0, so the first dot is marked here directly.
        updateDots(0);
    }

    private void updateDots(int position) {
        for (int i = 0; i < mDots.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            // Each call builds new oval drawables: white for the current page, gray for the
            // others.
            dot.setColor(i == position ? Color.WHITE : Color.GRAY);
            mDots.getChildAt(i).setBackground(dot);
        }
    }
}
