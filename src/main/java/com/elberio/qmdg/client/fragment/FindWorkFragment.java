/*
 * Shows a paged list of part-time job postings fetched over HTTP, and lets the user narrow it by
 * category, area, sort order and extra filter checkboxes. The filter choices live in fields (zwlb,
 * area_id, sort, conditions). Each popup menu edits one of them and calls onRefresh, which resets
 * page to 0 and calls getFindJobList. That method posts every filter plus page to the server and
 * merges the returned rows into activeListelated, which RelatedAdapter displays. onLoad moves page
 * forward for the next chunk. onActivityCreated must run initView before initListener and
 * loadData, because both use the views that initView looks up.
 */
package com.elberio.qmdg.client.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.adapter.RelatedAdapter;
import com.elberio.qmdg.base.BaseFragment;
import com.elberio.qmdg.bean.Active;
import com.elberio.qmdg.bean.Area;
import com.elberio.qmdg.client.ActiveDetailActivity;
import com.elberio.qmdg.client.ClientMainActivity;
import com.elberio.qmdg.client.LoginActivity;
import com.elberio.qmdg.client.MessageActivity;
import com.elberio.qmdg.client.SearchActivity;
import com.elberio.qmdg.custom.RefreshLayout;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类 描 述 ： 按类别找工作
 */
public class FindWorkFragment extends BaseFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {
    /**
     * Log tag passed to LogUtil when this fragment logs the page number and raw responses.
     */
    private static final String TAG = LogUtil.makeLogTag(FindWorkFragment.class);

    /**
     * Root layout inflated in onCreateView; initView finds every child through it, and the popups
     * use its context to get an inflater.
     */
    private View view;
    private Button btn_header_saoma, btn_header_search, btn_header_notification;
    private TextView tv_header_title;  //标题栏文字
    private LinearLayout ll_tj;
    private RadioButton rb_jobcategory, rb_area, rb_sort, rb_screen;
    private ListView lv_find_job;
    /**
     * The popup currently on screen. Each show*Pop method replaces it, and every dismiss path
     * closes whichever popup this field holds at that moment.
     */
    private PopupWindow pop;
    /**
     * Category code from 0 to 11, sent as at_id, where 0 means all categories. It is only ever
     * assigned 0 to 11, matching the radio ids in showZwlbPop.
     */
    private Integer zwlb = 0;   //职位类别默认全部
    /**
     * Sort code from 0 to 4, sent as order_id. The value 2 is the nearest-first order, which also
     * adds the user's coordinates to the request.
     */
    private Integer sort = 0;   //排序默认综合排序
    /**
     * Comma-separated filter codes from 1 to 5, for example "1,3". It is sent as r_id only when
     * not empty.
     */
    private String conditions = "";   //筛选条件默认为空
    /**
     * Areas of the current city, set only through setAreaList; showAreaPop refuses to open while
     * it is null or empty.
     */
    private List<Area> areaList;
    /**
     * Rows collected across all loaded pages. The adapter holds this same list, so clearing or
     * appending to it followed by notifyDataSetChanged updates the screen.
     */
    private List<Active> activeListelated;
    private RelatedAdapter relatedAdapter;
    /**
     * Null means no area filter. Otherwise it holds the chosen area id, which also serves as the
     * view id of that area's radio button.
     */
    private Integer area_id;
    private RefreshLayout swipeLayout;
    private View v_new_msg;

    /**
     * Zero-based index of the last requested page. A successful response overwrites it with the
     * server's value, and a failed one steps it back.
     */
    private int page = 0;// 当前页
    /**
     * Total pages reported by the last successful response. It stays 0 until then, so onLoad
     * treats every page as the last one.
     */
    private int pageCount;// 总页数


    /**
     * The empty page is shown when a successful response carries no rows; the error page is shown
     * after a network or server failure.
     */
    private RelativeLayout empty_page;
    private RelativeLayout error_page;
    private TextView tv_error_title;
    private ImageView iv_error_submit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_findwork, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: initListener and loadData use the views that initView finds, and
        // would fail on null fields if run first.
        initView();
        initListener();
        loadData();
    }

    @Override
    public void initView() {
        btn_header_saoma = (Button) view.findViewById(R.id.btn_header_saoma);
        tv_header_title = (TextView) view.findViewById(R.id.tv_header_title);
        btn_header_search = (Button) view.findViewById(R.id.btn_header_search);
        btn_header_notification = (Button) view.findViewById(R.id.btn_header_notification);
        tv_header_title.setText("找兼职");
        // The scan button is hidden here, so initListener gives it no click handler.
        btn_header_saoma.setVisibility(View.GONE);
        v_new_msg = view.findViewById(R.id.v_new_msg);

        ll_tj = (LinearLayout) view.findViewById(R.id.title_bar);
        rb_jobcategory = (RadioButton) view.findViewById(R.id.rb_jobcategory);
        rb_area = (RadioButton) view.findViewById(R.id.rb_area);
        rb_sort = (RadioButton) view.findViewById(R.id.rb_sort);
        rb_screen = (RadioButton) view.findViewById(R.id.rb_screen);
        swipeLayout = (RefreshLayout) view.findViewById(R.id.swipe_container);
        // Colours the spinner of the pull-down refresh.
        swipeLayout.setColorSchemeResources(R.color.color_bule2,
                R.color.color_bule, R.color.color_bule2,
                R.color.color_bule3);

        lv_find_job = (ListView) view.findViewById(R.id.lv_find_job);

        empty_page = (RelativeLayout) view.findViewById(R.id.empty_page);
        error_page = (RelativeLayout) view.findViewById(R.id.error_page);
        tv_error_title = (TextView) view.findViewById(R.id.tv_error_title);
        iv_error_submit = (ImageView) view.findViewById(R.id.iv_error_submit);

    }

    @Override
    public void loadData() {
        // The spinner is turned on through the view's message queue, so it takes effect once the
        // layout is ready. The Thread object is only used as a Runnable: post runs its run() on
        // the UI thread and no new thread is started.
        swipeLayout.post(new Thread(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        }));
        // The request starts right away instead of waiting for the posted spinner call.
        onRefresh();   //加载数据，类似与下拉刷新
    }

    @Override
    public void initListener() {
        btn_header_search.setOnClickListener(this);
        btn_header_notification.setOnClickListener(this);
        rb_jobcategory.setOnClickListener(this);
        rb_area.setOnClickListener(this);
        rb_sort.setOnClickListener(this);
        rb_screen.setOnClickListener(this);
        swipeLayout.setOnRefreshListener(this);
        // Pull-down triggers onRefresh; reaching the bottom of the list triggers onLoad.
        swipeLayout.setOnLoadListener(this);

        lv_find_job.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ActiveDetailActivity.class);
                // Passes the row id that the adapter reports for the tapped position, narrowed to
                // int, as the detail screen's activeId.
                intent.putExtra("activeId", (int)id);
                startActivity(intent);
            }
        });

        empty_page.setOnClickListener(this);
        // A tap on the error page retries through onClick, which calls onRefresh.
        error_page.setOnClickListener(this);
    }

    /**
     * Showing the error page also makes its title and retry icon visible. Hiding only hides the
     * container, which hides its children with it.
     */
    private void onErrorPage(Boolean isError) {
        if (isError) {
            error_page.setVisibility(View.VISIBLE);
            tv_error_title.setVisibility(View.VISIBLE);
            iv_error_submit.setVisibility(View.VISIBLE);
        } else {
            error_page.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.error_page:
                onRefresh();
                break;
            case R.id.rb_jobcategory:
                showZwlbPop();
                break;
            case R.id.rb_area:
                showAreaPop();
                break;
            case R.id.rb_sort:
                showSortPop();
                break;
            case R.id.rb_screen:
                showFilterPop();
                break;
            case R.id.btn_header_search:   //搜索
                startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.btn_header_notification:
                // Guests are sent to login. Logged-in users open the message screen, and the host
                // activity, cast to ClientMainActivity, is told through sendMessage(false) that
                // there is no unread message.
                if (!UserHolder.getInstance().isLogined()) {   //未登录则跳转到登录界面
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), MessageActivity.class));
                    ((ClientMainActivity)getActivity()).sendMessage(false);
                }
                break;
        }
    }

    /* 显示职位列表筛选菜单 */
    private void showZwlbPop() {
        // A new popup view is built on every open, so no state carries over between opens except
        // the fields that preselect a choice.
        View view = ((LayoutInflater) this.view.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_pop_select_zw, null);
        RadioGroup rg_zwlb = (RadioGroup) view.findViewById(R.id.rg_zwlb);
        // The popup height is fixed at 382dp, converted to pixels. The final true makes the popup
        // focusable.
        pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.dip2px(382), true);
        // The background drawable together with outside touch lets a tap outside the popup dismiss
        // it.
        pop.setBackgroundDrawable(new PaintDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        // Unchecks the category tab whenever the popup closes, by choice, outside tap or back key,
        // so the tab returns to its idle look.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {   //当pop消失的时候改变背景色
            @Override
            public void onDismiss() {
                rb_jobcategory.setChecked(false);
            }
        });
        // The current code is checked before the change listener is attached, so this preselection
        // does not trigger a reload.
        if(zwlb==0){
            rg_zwlb.check(R.id.rb_all);   //设置默认选项
        }else if(zwlb==1){
            rg_zwlb.check(R.id.rb_dtfw);
        }else if(zwlb==2){
            rg_zwlb.check(R.id.rb_cxdg);
        }else if(zwlb==3){
            rg_zwlb.check(R.id.rb_mtly);
        }else if(zwlb==4){
            rg_zwlb.check(R.id.rb_wabj);
        }else if(zwlb==5){
            rg_zwlb.check(R.id.rb_kfhw);
        }else if(zwlb==6){
            rg_zwlb.check(R.id.rb_shlr);
        }else if(zwlb==7){
            rg_zwlb.check(R.id.rb_mgjj);
        }else if(zwlb==8){
            rg_zwlb.check(R.id.rb_kdps);
        }else if(zwlb==9){
            rg_zwlb.check(R.id.rb_sysc);
        }else if(zwlb==10){
            rg_zwlb.check(R.id.rb_jzbj);
        }else if(zwlb==11){
            rg_zwlb.check(R.id.rb_bayy);
        }
        // Tapping an already checked radio button fires no checked-change event. This click
        // listener on the preselected button closes the popup instead, leaving the list as it is.
        RadioButton rb = (RadioButton) view.findViewById(rg_zwlb.getCheckedRadioButtonId());
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
            }
        });
        // Choosing a different category stores its code, copies its label onto the tab, reloads
        // from page 0 and closes the popup.
        rg_zwlb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_all:
                        zwlb = 0;
                        rb_jobcategory.setText("全部职位");
                        break;
                    case R.id.rb_dtfw:
                        zwlb = 1;
                        rb_jobcategory.setText("地推服务");
                        break;
                    case R.id.rb_cxdg:
                        zwlb = 2;
                        rb_jobcategory.setText("促销导购");
                        break;
                    case R.id.rb_mtly:
                        zwlb = 3;
                        rb_jobcategory.setText("模特礼仪");
                        break;
                    case R.id.rb_wabj:
                        zwlb = 4;
                        rb_jobcategory.setText("文案编辑");
                        break;
                    case R.id.rb_kfhw:
                        zwlb = 5;
                        rb_jobcategory.setText("客服话务");
                        break;
                    case R.id.rb_shlr:
                        zwlb = 6;
                        rb_jobcategory.setText("审核录入");
                        break;
                    case R.id.rb_mgjj:
                        zwlb = 7;
                        rb_jobcategory.setText("美工剪辑");
                        break;
                    case R.id.rb_kdps:
                        zwlb = 8;
                        rb_jobcategory.setText("快递配送");
                        break;
                    case R.id.rb_sysc:
                        zwlb = 9;
                        rb_jobcategory.setText("侍应送餐");
                        break;
                    case R.id.rb_jzbj:
                        zwlb = 10;
                        rb_jobcategory.setText("家政保洁");
                        break;
                    case R.id.rb_bayy:
                        zwlb = 11;
                        rb_jobcategory.setText("保安押运");
                        break;
                }
                // onRefresh runs before the popup closes, so the request is already under way when
                // the dismiss listener unchecks the tab.
                onRefresh();
                if (pop != null && pop.isShowing()) {
                   pop.dismiss();
                }
            }
        });
        // Drops the popup just below the filter bar.
        pop.showAsDropDown(ll_tj);
    }

    /* 显示区域列表筛选菜单 */
    private void showAreaPop() {
        // Areas arrive only through setAreaList. Before that, or for a city with no areas, only a
        // toast is shown.
        if (areaList != null && areaList.size() != 0) {   //当区域列表不为空
            LayoutInflater inflater = ((LayoutInflater) this.view.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View view = inflater.inflate(R.layout.view_pop_select_area, null);
            final RadioGroup rg_area = (RadioGroup) view.findViewById(R.id.rg_area);
            // For each area, a divider is added first and then a radio button, so the group
            // alternates divider, button, divider, button.
            for (Area area : areaList) {
                View scanLine = inflater.inflate(R.layout.view_scan_line, null);
                rg_area.addView(scanLine, ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.dip2px(1));
                RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.view_area_radiobutton, null);
                rg_area.addView(radioButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The area id becomes the button's view id, so checkedId in the listener is the
                // area id itself. For example, an area with id 57 gives button id 57, and
                // area_id=57 is then sent.
                radioButton.setId(area.getArea_id());
                radioButton.setText(area.getArea_name());
                // Only the currently chosen area is checked and given a close-on-tap listener,
                // because tapping it again fires no checked-change event. This check happens
                // before the group listener is attached, so it does not reload.
                if(area_id!=null&&area_id==area.getArea_id()){
                    radioButton.setChecked(true);
                    radioButton.setOnClickListener(new View.OnClickListener() {   //即使点击的是同一选项，也让其消失
                        @Override
                        public void onClick(View v) {
                            if (pop != null && pop.isShowing()) {
                                pop.dismiss();
                            }
                        }
                    });
                }
            }
            rg_area.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    area_id = checkedId;  //区域id
                    // Copies the chosen area's name onto the area tab by looking the button up
                    // through its id.
                    rb_area.setText(((RadioButton)rg_area.findViewById(checkedId)).getText());
                    onRefresh();
                    if (pop != null && pop.isShowing()) {
                        pop.dismiss();
                    }
                }
            });
            // The popup is built only after the group is filled, with the same fixed 382dp height
            // as the category popup.
            pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.dip2px(382), true);
            pop.setBackgroundDrawable(new PaintDrawable());
            pop.setOutsideTouchable(true);
            pop.setFocusable(true);
            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {   //当pop消失的时候改变背景色
                @Override
                public void onDismiss() {
                    rb_area.setChecked(false);
                }
            });
            pop.showAsDropDown(ll_tj);
        } else {
            UIUtils.showToast(getActivity(), "区域列表获取失败", Toast.LENGTH_SHORT);
        }
    }

    /* 显示排序菜单 */
    private void showSortPop() {
        // Same pattern as the category popup, but the height wraps the five sort options.
        View view = ((LayoutInflater) this.view.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_pop_select_sort, null);
        RadioGroup rg_sort = (RadioGroup) view.findViewById(R.id.rg_sort);
        pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new PaintDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {   //当pop消失的时候改变背景色
            @Override
            public void onDismiss() {
                rb_sort.setChecked(false);
            }
        });
        // Preselects the current order before attaching the listener, so the preselection does not
        // reload.
        if(sort==0){
            rg_sort.check(R.id.rb_zhpx);
        }else if(sort==1){
            rg_sort.check(R.id.rb_gzzg);
        }else if(sort==2){
            rg_sort.check(R.id.rb_lwzj);
        }else if(sort==3){
            rg_sort.check(R.id.rb_zmjz);
        }else if(sort==4){
            rg_sort.check(R.id.rb_zxfb);
        }
        // Tapping the already chosen order fires no change event, so this listener only closes the
        // popup.
        RadioButton rb = (RadioButton) view.findViewById(rg_sort.getCheckedRadioButtonId());
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
            }
        });

        // A new order stores its code, relabels the sort tab, reloads from page 0 and closes the
        // popup. The nearest-first choice (2) makes getFindJobList add coordinates.
        rg_sort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_zhpx:
                        sort = 0;
                        rb_sort.setText("综合排序");
                        break;
                    case R.id.rb_gzzg:
                        sort = 1;
                        rb_sort.setText("工资最高");
                        break;
                    case R.id.rb_lwzj:
                        sort = 2;
                        rb_sort.setText("离我最近");
                        break;
                    case R.id.rb_zmjz:
                        sort = 3;
                        rb_sort.setText("周末兼职");
                        break;
                    case R.id.rb_zxfb:
                        sort = 4;
                        rb_sort.setText("最新发布");
                        break;
                }
                onRefresh();
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
            }
        });
        pop.showAsDropDown(ll_tj);

    }

    /**
     * Unlike the other popups, the checkboxes here allow several choices, and nothing is stored
     * until confirm is tapped.
     */
    private void showFilterPop() {
        View view = ((LayoutInflater) this.view.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_pop_select_filter, null);
        final CheckBox cb_gzrj = (CheckBox) view.findViewById(R.id.cb_gzrj);
        final CheckBox cb_gfdb = (CheckBox) view.findViewById(R.id.cb_gfdb);
        final CheckBox cb_yxtc = (CheckBox) view.findViewById(R.id.cb_yxtc);
        final CheckBox cb_hbjl = (CheckBox) view.findViewById(R.id.cb_hbjl);
        final CheckBox cb_wxjy = (CheckBox) view.findViewById(R.id.cb_wxjy);
        TextView tv_reset = (TextView) view.findViewById(R.id.tv_reset);
        TextView tv_confirm = (TextView) view.findViewById(R.id.tv_confirm);
        // Restores the boxes from the stored string. For example, "2,5" checks cb_gfdb and
        // cb_wxjy; unknown codes are ignored.
        if(!TextUtils.isEmpty(conditions)){
            String[] cons = conditions.split(",");
            for(String check :cons){
                switch(check){
                    case "1":
                        cb_gzrj.setChecked(true);
                        break;
                    case "2":
                        cb_gfdb.setChecked(true);
                        break;
                    case "3":
                        cb_yxtc.setChecked(true);
                        break;
                    case "4":
                        cb_hbjl.setChecked(true);
                        break;
                    case "5":
                        cb_wxjy.setChecked(true);
                        break;
                }
            }
        }
        pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new PaintDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {   //当pop消失的时候改变背景色
            @Override
            public void onDismiss() {
                rb_screen.setChecked(false);
            }
        });

        // Reset only clears the boxes. The stored conditions and the list stay unchanged unless
        // confirm is tapped afterwards.
        tv_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb_gzrj.setChecked(false);
                cb_gfdb.setChecked(false);
                cb_yxtc.setChecked(false);
                cb_hbjl.setChecked(false);
                cb_wxjy.setChecked(false);
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes are collected in the fixed order 1 to 5, so the same set of boxes always
                // gives the same string. Boxes 3 and 1 give "1,3" whichever was ticked first,
                // which makes the equality check below meaningful.
                List<Integer> conList = new ArrayList<>();
                if (cb_gzrj.isChecked()) {
                    conList.add(1);
                }
                if (cb_gfdb.isChecked()) {
                    conList.add(2);
                }
                if (cb_yxtc.isChecked()) {
                    conList.add(3);
                }
                if (cb_hbjl.isChecked()) {
                    conList.add(4);
                }
                if (cb_wxjy.isChecked()) {
                    conList.add(5);
                }
                if (!conList.isEmpty()) {
                    String conditionsTemp = StringUtils.join(conList.toArray(), ",");
                    // With boxes checked, the list reloads only when the joined string differs
                    // from the stored one.
                    if(!conditionsTemp.equals(conditions)){
                        conditions = conditionsTemp;
                        onRefresh();
                    }
                }else{
                    // With no box checked, the filter is cleared and the list reloaded, even if
                    // conditions was already empty.
                    conditions = "";
                    onRefresh();
                }
                // Confirm always closes the popup, whether or not a reload was needed.
                pop.dismiss();
            }
        });
        pop.showAsDropDown(ll_tj);
    }

    /**
     * 网络获取外快兼职：找兼职分页加载
     */
    private void getFindJobList() {
        LogUtil.e(TAG, "当前的页数" + page);
        RequestParams params = new RequestParams();
        if(area_id!=null){
            params.put("area_id", area_id);// 区域id
        }
        // City precedence: the city the user picked, then the user's own city, then the fixed id
        // 131.
        if(UserHolder.getInstance().getChoiceCity()!=null){   //优先使用选择的城市
            params.put("city_id",UserHolder.getInstance().getChoiceCity().getId());
        }else if(UserHolder.getInstance().getCity()!=null){
            params.put("city_id",UserHolder.getInstance().getCity().getId());
        }else{
            params.put("city_id", 131);
        }
        params.put("at_id", zwlb);// 职位类别
        params.put("order_id", sort);// 排序
        // Coordinates are added only for nearest-first order, and only when neither is 0.0, which
        // the code treats as no known location.
        if(sort==2&&UserHolder.getInstance().getLongitude()!=0.0&&UserHolder.getInstance().getLatitude()!=0.0){
            params.put("lng", String.valueOf(UserHolder.getInstance().getLongitude()));// 横坐标
            params.put("lat", String.valueOf(UserHolder.getInstance().getLatitude()));// 纵坐标
        }
        if(!TextUtils.isEmpty(conditions)){
            params.put("r_id",conditions);   //筛选条件
        }
        params.put("page",page);
        HttpUtil.post("https://api.jobapp.example/active/findjob", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // The page is stepped back so that the next onLoad asks for the same page again.
                // For example, if onLoad moved page from 2 to 3 and the request fails, page
                // returns to 2 and the next scroll retries 3.
                if (page > 0) page--;
                swipeLayout.post(new Runnable() {
                     @Override
                    public void run() {
                         // Skips the UI updates if the fragment has been detached by the time the
                         // posted task runs.
                         if (getActivity() == null) return;
                         UIUtils.showToast(getActivity().getApplicationContext(),"网络加载失败", Toast.LENGTH_SHORT);
                         swipeLayout.setLoading(false);
                         swipeLayout.setRefreshing(false);
                         empty_page.setVisibility(View.GONE);
                         onErrorPage(true);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                // Same handling as the text failure callback, for responses that carry a JSON
                // error body.
                if (page > 0) page--;
                swipeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        UIUtils.showToast(getActivity().getApplicationContext(),"网络加载失败", Toast.LENGTH_SHORT);
                        swipeLayout.setLoading(false);
                        swipeLayout.setRefreshing(false);
                        empty_page.setVisibility(View.GONE);
                        onErrorPage(true);
                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    // Both code and msg must be present. A missing key throws, which the catch
                    // block below turns into the error page.
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // "1001" carries data.list and data.page. "1002" is treated as an empty
                    // result. Any other code is shown as a server message on the error page.
                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray activeListJo = data.getJSONArray("list");
                        JSONObject pageJo = data.getJSONObject("page");
                        // The date pattern lets Gson turn the server's date strings into Date
                        // fields of Active.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Active> activeList = gson.fromJson(activeListJo.toString(), new TypeToken<List<Active>>() {
                        }.getType());

                        if (activeListelated == null) {
                            activeListelated = new ArrayList<Active>();
                        }
                        // A response to page 0 belongs to a refresh, so earlier rows are dropped
                        // before the new ones are appended.
                        if (page == 0) {
                            activeListelated.clear();// 清除之前的数据
                        }
                        // The empty page is decided by this response alone, so an empty later page
                        // also shows it over the rows already loaded.
                        if(activeList==null||activeList.size()==0){
                            empty_page.setVisibility(View.VISIBLE);
                            onErrorPage(false);
                        }else{
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(false);
                        }
                        activeListelated.addAll(activeList);
                        // The server's page and page count replace the local values, and onLoad
                        // relies on them.
                        page = pageJo.getInt("page");// 当前页数，页数从0加起
                        pageCount = pageJo.getInt("page_count");// 总页数
                        // The adapter is created once, around the shared list. Later responses
                        // only mutate that list and notify the adapter.
                        if (relatedAdapter == null) {
                            relatedAdapter = new RelatedAdapter(getActivity(), activeListelated);
                            lv_find_job.setAdapter(relatedAdapter);
                        } else {
                            relatedAdapter.notifyDataSetChanged();
                        }
                    } else if (code.equals("1002")) {
                        // For "1002" the old rows are cleared, and the adapter is refreshed in the
                        // finally block.
                        if (activeListelated != null) activeListelated.clear();
                        empty_page.setVisibility(View.VISIBLE);
                        onErrorPage(false);
                    } else {
                        // Like a network failure, the page is stepped back so that a later load
                        // retries it.
                        if (page > 0) page--;
                        UIUtils.showToast(getActivity().getApplicationContext(),msg, Toast.LENGTH_SHORT);
                        empty_page.setVisibility(View.GONE);
                        onErrorPage(true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    empty_page.setVisibility(View.GONE);
                    onErrorPage(true);
                } finally {
                    // Runs for every outcome, including exceptions, so the refresh and load
                    // indicators never stay spinning after a response.
                    swipeLayout.post(new Runnable() {
                         @Override
                        public void run() {
                             if (relatedAdapter != null) {
                                 relatedAdapter.notifyDataSetChanged();
                             }
                             swipeLayout.setLoading(false);
                             swipeLayout.setRefreshing(false);
                        }
                    });

                }
            }
        });
    }

    /**
     * Shared entry point for pull-down refresh, every filter change, retry from the error page and
     * loadData. It always restarts from page 0.
     */
    @Override
    public void onRefresh() {
        page = 0;
        getFindJobList();
    }

    @Override
    public void onLoad() {
            // With pageCount 3, page 2 gives 3 >= 3 and only the last-page toast appears, while
            // page 1 requests page 2. Before any successful response pageCount is 0, so this
            // branch is always taken.
            if (page + 1 >= pageCount) {   //如果当前页大于最后一页则不再加载
                // The 250ms delay posts the toast and the indicator reset after the current load
                // callback returns.
                swipeLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showToast(getActivity().getApplicationContext(),"已经是最后一页", Toast.LENGTH_SHORT);
                        swipeLayout.setLoading(false);
                        swipeLayout.setRefreshing(false);
                    }
                }, 250);
            } else {
                page = page + 1;// 页数有0开始
                getFindJobList();
            }
    }


    /**
     * A new area list (a new city) clears the chosen area and its label and reloads the city's jobs.
     */
    public void setAreaList(List<Area> areaList) {
        // The old area id belongs to the previous list, so it must be cleared before onRefresh, or
        // the new city's request would still carry it. This needs initView to have run, since it
        // uses rb_area.
        area_id = null;
        rb_area.setText("区域");
        this.areaList = areaList;
        onRefresh();
    }

    /**
     * Shows or hides the unread-message dot in the header.
     */
    public void sendMessage(Boolean haveMsg){
        if(haveMsg){
            v_new_msg.setVisibility(View.VISIBLE);
        }else{
            v_new_msg.setVisibility(View.GONE);
        }
    }

    /**
     * Switches to nearest-first order and reloads through loadData, so the spinner shows. It does
     * nothing when that order is already active, and the tab is relabelled here because no popup
     * is involved.
     */
    public void findNearJob() {
        if(sort != 2) {
            sort = 2;
            rb_sort.setText("离我最近");
            loadData();
        }
    }
}
