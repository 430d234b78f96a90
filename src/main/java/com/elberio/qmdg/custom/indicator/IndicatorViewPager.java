/*
 * Keeps a ScrollIndicatorView in step with a ViewPager. The constructor subscribes to page
 * changes, so scrolling moves the indicator's slider by page and fraction, and a settled page
 * selects its tab. setAdapter gives one adapter object to both sides: its inner
 * FragmentPagerAdapter goes to the pager and its tab views go to the indicator, which then selects
 * the pager's current page. setCurrentItem moves both at once.
 */
package com.elberio.qmdg.custom.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * 把标签栏与ViewPager联动：点标签翻页，翻页时标签与滑块跟随
 */
public class IndicatorViewPager {

    private ScrollIndicatorView indicatorView;
    private ViewPager viewPager;

    public IndicatorViewPager(ScrollIndicatorView indicator, ViewPager viewPager) {
        this.indicatorView = indicator;
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicatorView.onPageScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                indicatorView.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void setAdapter(IndicatorFragmentPagerAdapter adapter) {
        viewPager.setAdapter(adapter.pagerAdapter);
        indicatorView.setAdapter(adapter);
        // The indicator rebuilt its tabs keeping its previous selection, so this aligns it with
        // the page the pager actually shows.
        indicatorView.setCurrentItem(viewPager.getCurrentItem());
    }

    public void setCurrentItem(int item, boolean anim) {
        viewPager.setCurrentItem(item, anim);
        indicatorView.setCurrentItem(item);
    }

    /**
     * 每页一个Fragment，每页一个标签视图
     */
    public static abstract class IndicatorFragmentPagerAdapter {

        /**
         * Read directly by the enclosing IndicatorViewPager.setAdapter; built once per adapter.
         */
        private FragmentPagerAdapter pagerAdapter;

        public IndicatorFragmentPagerAdapter(FragmentManager fragmentManager) {
            // Forwards page lookups to the abstract methods, so one subclass defines the pages,
            // their count and the tabs.
            pagerAdapter = new FragmentPagerAdapter(fragmentManager) {
                @Override
                public Fragment getItem(int position) {
                    return getFragmentForPage(position);
                }

                @Override
                public int getCount() {
                    return IndicatorFragmentPagerAdapter.this.getCount();
                }

                @Override
                public int getItemPosition(Object object) {
                    return IndicatorFragmentPagerAdapter.this.getItemPosition(object);
                }
            };
        }

        public abstract int getCount();

        public abstract View getViewForTab(int position, View convertView, ViewGroup container);

        public abstract Fragment getFragmentForPage(int position);

        /**
         * POSITION_UNCHANGED keeps existing fragments when the data changes; override and return
         * POSITION_NONE to make the pager rebuild a page.
         */
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_UNCHANGED;
        }
    }
}
