/*
 * Shows the task screen: a header with a notification button and four tabbed pages (signed up, in
 * progress, awaiting payment, awaiting evaluation) that swap inside a pager driven by a scrolling
 * tab indicator. onCreateView inflates the layout into view. onActivityCreated then runs initView,
 * initViewPager and initListener in that order, because each later step uses widgets found by
 * initView. The four child fragments are created once in initViewPager and kept both in their own
 * fields and in fragmentList, which the adapter reads by position. loadData forwards to each
 * child, and sendMessage toggles the new-message marker.
 */
package com.elberio.qmdg.client.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseFragment;
import com.elberio.qmdg.client.ClientMainActivity;
import com.elberio.qmdg.client.LoginActivity;
import com.elberio.qmdg.client.MessageActivity;
import com.elberio.qmdg.custom.NoScrollViewPager;
import com.elberio.qmdg.custom.indicator.ColorBar;
import com.elberio.qmdg.custom.indicator.Indicator;
import com.elberio.qmdg.custom.indicator.IndicatorViewPager;
import com.elberio.qmdg.custom.indicator.OnTransitionTextListener;
import com.elberio.qmdg.custom.indicator.ScrollIndicatorView;
import com.elberio.qmdg.utils.LogUtil;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;

public class ActiveFragment extends BaseFragment implements View.OnClickListener{

    /**
     * 当前的标签
     */
    private static final String TAG = LogUtil.makeLogTag(ActiveFragment.class);
    /**
     * Root view from onCreateView; every findViewById lookup goes through it, so it must be set
     * before initView runs.
     */
    private View view;

    private TextView tv_header_title;

    private NoScrollViewPager fragment_container;

    private ScrollIndicatorView indicator;

    private IndicatorViewPager indicatorViewPager;
    private LayoutInflater inflate;

    /*消息中心*/
    private Button btn_header_notification;

    /**
     * New-message marker, shown or hidden only by sendMessage.
     */
    private View v_new_msg;
    private Button btn_header_saoma;
    private Button btn_header_search;
    private SignedFragment signedFragment;
    private WorkFragment workFragment;
    private PayFragment payFragment;
    private EvaluateFragment evaluateFragment;


    /**
     * Pages in tab order, so index i pairs with names[i]; getCount comes from names, so this list
     * must hold at least names.length entries.
     */
    private ArrayList<Fragment> fragmentList = new ArrayList<>();

    /**
     * Tab titles; their count fixes the number of tabs and pages.
     */
    private String[] names = new String[]{"已报名", "进行中", "待支付", "待评价"};
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_active, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Widgets must exist before the pager and the listeners are wired to them.
        initView();

        initViewPager();

        // 初始化所有的事件
        initListener();
    }
    @Override
    public void initView () {

        btn_header_saoma = (Button) view.findViewById(R.id.btn_header_saoma);
        tv_header_title = (TextView) view.findViewById(R.id.tv_header_title);
        btn_header_search = (Button) view.findViewById(R.id.btn_header_search);
        btn_header_notification = (Button) view.findViewById(R.id.btn_header_notification);
        tv_header_title.setText("任务");
        v_new_msg = view.findViewById(R.id.v_new_msg);
        // The scan and search buttons are hidden here, so the scan case in onClick is only reached
        // if something makes the button visible again.
        btn_header_saoma.setVisibility(View.GONE);
        btn_header_search.setVisibility(View.GONE);
        fragment_container = (NoScrollViewPager) view.findViewById(R.id.fragment_container);
        indicator = (ScrollIndicatorView) view.findViewById(R.id.moretab_indicator);
        indicator.setScrollBar(new ColorBar(view.getContext(), Color.DKGRAY, 8));
        // Selected and unselected tabs share one color resource, so switching tabs changes only
        // the text size between the two dimens.
        int selectColorId = R.color.tab_text;
        int unSelectColorId = R.color.tab_text;
        int selectSizeId = R.dimen.tab_top_Sfontsize;
        int uselectSizeId = R.dimen.tab_top_Ufontsize;
        indicator.setOnTransitionListener(new OnTransitionTextListener().setSizeId(view.getContext(), selectSizeId, uselectSizeId).setColorId(view.getContext(),selectColorId, unSelectColorId));
    }
    @Override
    public void loadData () {
        // Requires initViewPager to have run first; before that the child fields are null.
        signedFragment.loadData();
        workFragment.loadData();
        payFragment.loadData();
        evaluateFragment.loadData();
    }
    @Override
    public void initListener () {
        btn_header_saoma.setOnClickListener(this);
        btn_header_notification.setOnClickListener(this);
    }
    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.btn_header_saoma: // 二维码
                Intent intent = new Intent(view.getContext(), CaptureActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_header_notification:
                // A logged-out user goes to login instead, and the break skips opening messages
                // and clearing the marker.
                if(!UserHolder.getInstance().isLogined()){
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    break;
                }
                // After opening messages, the host is told to clear its unread state; the cast
                // requires the host activity to be ClientMainActivity.
                startActivity(new Intent(getActivity(), MessageActivity.class));
                ((ClientMainActivity)getActivity()).sendMessage(false);
                break;
            default:
                break;
        }
    }

    public void initViewPager(){
        signedFragment = new SignedFragment();
        workFragment = new WorkFragment();
        payFragment = new PayFragment();
        evaluateFragment = new EvaluateFragment();
        fragmentList.add(signedFragment);
        fragmentList.add(workFragment);
        fragmentList.add(payFragment);
        fragmentList.add(evaluateFragment);
        // The offscreen limit counts pages on each side of the current one, so 4 keeps all four
        // pages alive, since the farthest page is only 3 away.
        fragment_container.setOffscreenPageLimit(4);
        fragment_container.setNoScroll(false);
        fragment_container.setCurrentItem(0);
        indicatorViewPager = new IndicatorViewPager(indicator, fragment_container);
        // Cached for MyAdapter.getViewForTab and assigned before setAdapter, so it is ready when
        // tab views are built.
        inflate = LayoutInflater.from(view.getContext());
        // The child fragment manager is used because the pages are nested inside this fragment.
        indicatorViewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        indicator.setOnItemSelectListener(new Indicator.OnItemSelectedListener() {
            @Override
            public void onItemSelected (View selectItemView, int select, int preSelect) {
                // A tab tap moves the pager to that page with smooth scrolling.
                indicatorViewPager.setCurrentItem(select, true);
            }
        });
    }

    /**
     * The argument is unboxed, so passing null would throw.
     */
    public void sendMessage(Boolean haveMsg){
        if(haveMsg){
            v_new_msg.setVisibility(View.VISIBLE);
        }else{
            v_new_msg.setVisibility(View.GONE);
        }
    }

    /**
     * Supplies one tab view and one fragment per entry of names.
     */
    private class MyAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {

        public MyAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount () {
            return names.length;
        }

        @Override
        public View getViewForTab (int position, View convertView, ViewGroup container) {
            // Reuses a recycled tab view when one is given and inflates a new one only otherwise.
            if (convertView == null) {
                convertView = inflate.inflate(R.layout.tab_top, container, false);
            }
            // Relies on the root of tab_top being a TextView.
            TextView textView = (TextView) convertView;
            // The modulo keeps the index inside names; for positions 0 to 3 it returns the
            // position unchanged.
            textView.setText(names[position % names.length]);
            textView.setPadding(20, 0, 20, 0);
            return convertView;
        }

        @Override
        public Fragment getFragmentForPage (int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as stale on notifyDataSetChanged, so the pager
            // rebuilds its pages instead of keeping the old ones.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
