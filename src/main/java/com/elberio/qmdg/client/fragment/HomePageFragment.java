/*
 * Home screen fragment: a top bar with location, search and message buttons, plus a
 * pull-to-refresh list of related activities whose header view holds a banner carousel, four
 * shortcut entries and a refresh-time bar. onActivityCreated looks up views, wires listeners,
 * creates the data holders, then loadData shows the spinner and calls onRefresh. onRefresh reloads
 * the host activity, fetches banners only while none are held, and always fetches the activity
 * list. bannerListTemp is shared by the banner response and the carousel click listener, and
 * activeListRelated is the list the adapter displays. On scroll, the refresh-time bar moves
 * between the list header and the top bar.
 */
package com.elberio.qmdg.client.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.elberio.qmdg.bean.Banner;
import com.elberio.qmdg.bean.City;
import com.elberio.qmdg.client.ActiveDetailActivity;
import com.elberio.qmdg.client.ChoiceCityActivity;
import com.elberio.qmdg.client.ClientMainActivity;
import com.elberio.qmdg.client.LoginActivity;
import com.elberio.qmdg.client.MessageActivity;
import com.elberio.qmdg.client.SearchActivity;
import com.elberio.qmdg.custom.FlashView;
import com.elberio.qmdg.custom.RefreshLayout;
import com.elberio.qmdg.utils.DateUtil;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;
import com.elberio.qmdg.utils.WebViewUtil;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomePageFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        RefreshLayout.BackOnScrollListener, View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(HomePageFragment.class);

    /**
     * view is the fragment root from onCreateView; header is inflated on its own and added to the
     * list, so header children must be looked up in header, not in view.
     */
    private View view, header;

    /* Head */
    private TextView tv_location;
    private Button btn_header_search;
    private Button btn_header_message;
    private View v_new_msg;

    /* Body */
    private RefreshLayout swipeLayout;
    private FlashView fv_homepage;
    /**
     * Each of these four header entries is routed through onClick by its view id.
     */
    private TextView tv_fjrw;
    private TextView tv_sjlr;
    private TextView tv_yzqs;
    private TextView tv_qmsc;
    /**
     * Shows the month and day of the last successful activity-list load.
     */
    private TextView tv_refresh_time;
    private ListView lv_related;

    /**
     * ll_top shows the refresh-time bar only while it is scrolled up under the top bar; ll_center
     * is that bar's home inside the list header.
     */
    private LinearLayout ll_top;
    private LinearLayout ll_about_active;

    private LinearLayout ll_center;
    private LinearLayout ll_refresh_time;


    /* Data */
    private LinkedList<Banner> bannerListTemp;
    /**
     * The same instance is handed to RelatedAdapter, so responses clear and refill it in place
     * rather than replacing it.
     */
    private List<Active> activeListRelated;

    private RelatedAdapter relatedAdapter;

    /**
     * 返回主体部分
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_homepage, container, false);
        return view;
    }

    /**
     * 设置主体部分
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: views must be found before listeners are set, initData needs
        // lv_related, and loadData relies on the adapter and listeners already being in place.
        super.onActivityCreated(savedInstanceState);
        initHead();
        initView();
        initListener();
        initData();
        loadData();
    }

    private void initHead() {
        tv_location = (TextView) view.findViewById(R.id.tv_location);
        btn_header_search = (Button) view.findViewById(R.id.btn_header_search);
        btn_header_message = (Button) view.findViewById(R.id.btn_header_message);
    }

    @Override
    public void initView() {

        header = getActivity().getLayoutInflater().inflate(R.layout.view_fragment_homepage_header, null);

        v_new_msg = view.findViewById(R.id.v_new_msg);

        // 下拉刷新
        swipeLayout = (RefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.color_bule2, R.color.color_bule, R.color.color_bule2,
                R.color.color_bule3);

        // Header
        fv_homepage = (FlashView) header.findViewById(R.id.fv_homepage);
        tv_fjrw = (TextView) header.findViewById(R.id.tv_fjrw);
        tv_sjlr = (TextView) header.findViewById(R.id.tv_sjlr);
        tv_yzqs = (TextView) header.findViewById(R.id.tv_yzqs);
        tv_qmsc = (TextView) header.findViewById(R.id.tv_qmsc);
        tv_refresh_time = (TextView) header.findViewById(R.id.tv_refresh_time);

        // Body
        lv_related = (ListView) view.findViewById(R.id.lv_related);
        // The header is passed as not selectable, and it is added here, before initData sets the
        // adapter.
        lv_related.addHeaderView(header, null, false);

        ll_top = (LinearLayout) view.findViewById(R.id.ll_top);
        ll_about_active = (LinearLayout) view.findViewById(R.id.ll_about_active);

        ll_center = (LinearLayout) header.findViewById(R.id.ll_center);
        ll_refresh_time = (LinearLayout) header.findViewById(R.id.ll_refresh_time);
    }

    private void initData() {
        // Holders and adapter are created only while still null, so a repeated call keeps the
        // existing data and adapter.
        if (bannerListTemp == null) bannerListTemp = new LinkedList<Banner>();

        if (activeListRelated == null) activeListRelated = new ArrayList<Active>();
        if (relatedAdapter == null) {
            relatedAdapter = new RelatedAdapter(getActivity(), activeListRelated);
            lv_related.setAdapter(relatedAdapter);
        }
    }

    @Override
    public void loadData() {

        // post runs the runnable on the UI thread once the layout can handle it; the Thread object
        // is only used as a Runnable and is never started.
        swipeLayout.post(new Thread(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        }));

        // Requests start at once instead of waiting for the posted spinner update.
        onRefresh();
    }

    /**
     * 设置监听器
     */
    @Override
    public void initListener() {
        // 顶部栏
        tv_location.setOnClickListener(this);
        btn_header_search.setOnClickListener(this);
        btn_header_message.setOnClickListener(this);

        // 广告栏目
        fv_homepage.setOnPageClickListener(new FlashView.FlashViewListener() {
            @Override
            public void onClick(int position) {
                // position indexes bannerListTemp, which holds banners in the same order as the
                // image URLs built in getBannerData.
                Banner banner = bannerListTemp.get(position);
                WebViewUtil.jumpToWebView(getActivity(), banner.getTitle(), banner.getHref());
            }
        });

        tv_fjrw.setOnClickListener(this);
        tv_sjlr.setOnClickListener(this);
        tv_yzqs.setOnClickListener(this);
        tv_qmsc.setOnClickListener(this);

        // 下拉刷新
        swipeLayout.setOnRefreshListener(this);
        // 主体
        swipeLayout.setBackOnScrollListener(this);
        lv_related.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ActiveDetailActivity.class);
                // The row id reaches the detail screen as the int extra activeId.
                intent.putExtra("activeId", (int) id);
                startActivity(intent);
            }
        });
    }

    public void getBannerData() {
        HttpUtil.get("https://api.service-host.example/banner/get", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A top-level JSON array gets only the default handling; banners are read from the
                // JSONObject overload below.
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LogUtil.e(TAG, "获取banner图失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LogUtil.e(TAG, "获取banner图失败");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    LogUtil.e(TAG, response.toString());
                    // getString and getJSONArray throw when a key is missing, which the catch
                    // below swallows, leaving banners unchanged.
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        JSONArray data = response.getJSONArray("data");

                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        LinkedList<Banner> bannerList = gson.fromJson(data.toString(),
                                new TypeToken<LinkedList<Banner>>() {
                                }.getType());

                        // Clearing first keeps repeated loads from duplicating banners; if parsing
                        // gives null the list stays empty, so the next onRefresh fetches banners
                        // again.
                        bannerListTemp.clear();// 清空广告数据

                        if (bannerList != null) {
                            bannerListTemp.addAll(bannerList);

                            LinkedList<String> imageUrls = new LinkedList<String>();
                            for (Banner banner : bannerList) {
                                // Each banner's img path is appended to the file host prefix, one
                                // URL per banner, in list order.
                                imageUrls.add("http://files.service-host.example" + banner.getImg());
                            }
                            fv_homepage.setImageUris(imageUrls);
                        }

                    } else {
                        LogUtil.e(TAG, msg);
                        UIUtils.showToast(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    public void getRelatedActiveList() {
        RequestParams params = new RequestParams();
        params.put("type", 1);

        // City fallback: the user-chosen city, else the stored city, else the fixed id 131.
        if (UserHolder.getInstance().getChoiceCity() != null) params.put("city_id", UserHolder.getInstance().getChoiceCity().getId());
        else if (UserHolder.getInstance().getCity() != null) params.put("city_id", UserHolder.getInstance().getCity().getId());
        else params.put("city_id", 131);

        HttpUtil.post("https://api.service-host.example/active/activelist", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failure callbacks post to the UI thread and return early once the fragment is
                // detached, so the toast never uses a null activity.
                swipeLayout.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null) return;
                        UIUtils.showToast(getActivity().getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                        swipeLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                swipeLayout.post(new Runnable() {
                    public void run() {
                        if (getActivity() == null) return;
                        UIUtils.showToast(getActivity().getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                        swipeLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");

                    if (code.equals("1001")) {
                        JSONArray activeListJo = response.getJSONArray("data");

                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Active> activeList = gson.fromJson(activeListJo.toString(), new TypeToken<List<Active>>() {
                        }.getType());

                        // The date is set before the list is refilled, so it also updates when the
                        // list turns out empty.
                        tv_refresh_time.setText(DateUtil.DateToString(new Date(), "MM月dd日"));

                        activeListRelated.clear();
                        // A null activeList makes addAll throw after the clear, which the catch
                        // below handles, leaving an empty list on screen.
                        activeListRelated.addAll(activeList);

                    } else {
                        UIUtils.showToast(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block always refreshes the adapter and stops the spinner, even
                    // on a non-1001 code or a parse error.
                    swipeLayout.post(new Runnable() {
                        public void run() {
                            relatedAdapter.notifyDataSetChanged();
                            swipeLayout.setRefreshing(false);
                        }
                    });
                }
            }

        });

    }

    @Override
    public void onRefresh() {
        ((ClientMainActivity) getActivity()).loadData();

        // Once banners are held, pull-to-refresh reloads only the host activity and the list.
        if (bannerListTemp == null || bannerListTemp.size() == 0) {
            getBannerData();
        }
        getRelatedActiveList();
    }

    @Override
    public void onScroll(int scrollY) {

        int[] location = new int[2];
        // location receives the bar's screen x and y; only y is compared.
        ll_center.getLocationOnScreen(location);
        // 刷新时间栏滚到顶部栏下方时移入顶部栏
        if (location[1] <= UIUtils.dip2px(44)+UserHolder.getInstance().getStatusBarHeight()) {
            // The parent checks make each move happen once per crossing; a view must be removed
            // from its current parent before addView accepts it.
            if (ll_refresh_time.getParent() != ll_top) {
                ll_center.removeView(ll_refresh_time);
                ll_top.addView(ll_refresh_time);
                ll_top.setVisibility(View.VISIBLE);
            }
        } else { // 否则放回列表头部
            if (ll_refresh_time.getParent() != ll_center) {
                ll_top.setVisibility(View.GONE);
                ll_top.removeView(ll_refresh_time);
                ll_center.addView(ll_refresh_time);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_location:
                Intent intent = new Intent(getActivity(), ChoiceCityActivity.class);
                // Started from the activity, so the chosen-city result is delivered to the
                // activity, not this fragment.
                getActivity().startActivityForResult(intent, ChoiceCityActivity.REQUEST_CHOICE_CITY);
                break;
            case R.id.btn_header_search:
                startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.btn_header_message:
                // Logged-out users are sent to login; logged-in users open messages and the host
                // clears the new-message indicator.
                if (!UserHolder.getInstance().isLogined()) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), MessageActivity.class));
                    ((ClientMainActivity) getActivity()).sendMessage(false);
                }
                break;
            case R.id.tv_fjrw:
                ((ClientMainActivity) getActivity()).changeToFindJob();
                break;
            case R.id.tv_sjlr:
                String url1 = "https://wap.service-host.example/wechat/task_spec";
                if (UserHolder.getInstance().isLogined()) {
                    // When logged in, the token is reversed and appended as the token query
                    // parameter; logged-out users get the bare URL.
                    StringBuffer sb = new StringBuffer(UserHolder.getInstance().getLoginUser().getToken());
                    sb = sb.reverse();
                    url1 += "?token=" + sb;
                }
                WebViewUtil.jumpToWebView(getActivity(), "赏金猎人", url1);
                break;
            case R.id.tv_yzqs:
                String url2 = "https://wap.service-host.example/wechat/team_recruit";
                if (UserHolder.getInstance().isLogined()) {
                    StringBuffer sb = new StringBuffer(UserHolder.getInstance().getLoginUser().getToken());
                    sb = sb.reverse();
                    url2 += "?token=" + sb;
                }
                WebViewUtil.jumpToWebView(getActivity(), "圆桌骑士", url2);
                break;
            case R.id.tv_qmsc:
                String url3 = "https://wap.service-host.example/wechat/integral_mall";
                if (UserHolder.getInstance().isLogined()) {
                    StringBuffer sb = new StringBuffer(UserHolder.getInstance().getLoginUser().getToken());
                    sb = sb.reverse();
                    url3 += "?token=" + sb;
                }
                // The page title comes from a string resource instead of a literal, unlike the two
                // entries above.
                WebViewUtil.jumpToWebView(getActivity(), getActivity().getResources().getString(R.string.qmdg_qmsc), url3);
                break;
            default:
                break;
        }
    }

    // 存储的城市更新
    public void setCity(City city) {
        // A null city or an empty name leaves the current label unchanged; the name is shown with
        // a trailing space.
        if (city != null && !TextUtils.isEmpty(city.getName())) {
            tv_location.setText(city.getName().concat(" "));
        }
    }

    /**
     * haveMsg is unboxed, so a null argument throws a NullPointerException.
     */
    public void sendMessage(Boolean haveMsg) {
        if (haveMsg) v_new_msg.setVisibility(View.VISIBLE);
        else v_new_msg.setVisibility(View.GONE);
    }




}
