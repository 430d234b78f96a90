/*
 * Shows the user's points history as a paged list, fetched with the login token from a points
 * endpoint into integralList. onCreate wires the header, views and listeners, then loadData shows
 * the spinner and calls onRefresh. onRefresh resets page to 0 and onLoad advances it, and both
 * then call getIntegralList. Its callbacks replace or append rows, store the server's page and
 * page_count, and switch between the empty and error pages. The adapter is created on the first
 * successful 1001 reply rather than at startup, so the list view has no adapter until then.
 */
package com.elberio.qmdg.client;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.elberio.qmdg.adapter.IntegralDetailAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Integral;
import com.elberio.qmdg.custom.RefreshLayout;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegralDetailActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {

    private static final String TAG = LogUtil.makeLogTag(IntegralDetailActivity.class);

    private ListView lv_integral_detail;
    private RefreshLayout swipeLayout;
    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;
    /**
     * Created with the field, so the null check in onSuccess matters only if the field is
     * reassigned. A refresh clears this instance and a load-more appends to it.
     */
    private List<Integral> integralList = new ArrayList<>();
    /**
     * Stays null until the first 1001 reply, which is why the finally block checks it before
     * notifying.
     */
    private IntegralDetailAdapter integralDetailAdapter;
    /**
     * Zero-based page index shared by onRefresh, onLoad and the response callbacks. A 1001 reply
     * overwrites it with data.page.page.
     */
    private int page = 0;
    /**
     * Stays 0 until a 1001 reply arrives, so any load-more before that is treated as the last
     * page.
     */
    private int pageCount; // 总的页数
    private RelativeLayout empty_page; // 数据空页面
    private RelativeLayout error_page; // 网络加载错误
    private TextView tv_error_title;
    private ImageView iv_error_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_detail);

        initHead();
        initView();
        initListener();
        // initListener registers on the views that initView finds, so initView must run first.
        loadData();

    }

    @Override
    public void initHead() {
        btn_header_back = (Button) findViewById(R.id.btn_header_back);
        btn_header_title = (Button) findViewById(R.id.btn_header_title);
        btn_header_publish = (Button) findViewById(R.id.btn_header_publish);
        btn_header_title.setText("积分明细");
        // INVISIBLE keeps the space of the publish button in the header layout, which GONE would
        // not.
        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        swipeLayout = (RefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.color_bule2, R.color.color_bule, R.color.color_bule2, R.color.color_bule3);
        lv_integral_detail = (ListView) findViewById(R.id.lv_integral_detail);
        empty_page = (RelativeLayout) findViewById(R.id.empty_page);
        error_page = (RelativeLayout) findViewById(R.id.error_page);
        tv_error_title = (TextView) findViewById(R.id.tv_error_title);
        iv_error_submit = (ImageView) findViewById(R.id.iv_error_submit);
    }

    @Override
    public void initListener() {

        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadListener(this);
        btn_header_back.setOnClickListener(this);
        // Taps on empty_page fall to the default branch of onClick and have no effect.
        empty_page.setOnClickListener(this);
        error_page.setOnClickListener(this);
    }


    @Override
    public void loadData() {
        // Queued on the layout's message queue so that the spinner turns on from its thread.
        // onRefresh sends the page-0 request right after.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });
        onRefresh();
    }

    /** 获取积分列表 */
    private void getIntegralList() {
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("page", page);
        LogUtil.e("当前页数", page + "当前页数");
        HttpUtil.post("https://api.service.example/user/point", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (page > 0) page -= 1; // a failed load-more asks for the same page next time
                swipeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                        // Both failure paths clear both indicators, since a refresh or a load-more
                        // may have started the call. They then show the error page, which also
                        // hides the empty page.
                        swipeLayout.setRefreshing(false);
                        swipeLayout.setLoading(false);
                        onErrorPage(true);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (page > 0) page -= 1;
                swipeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                        swipeLayout.setRefreshing(false);
                        swipeLayout.setLoading(false);
                        onErrorPage(true);
                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // 1001 carries the list and page data, 1002 means there is nothing to show,
                    // and any other code is treated as an error with the server's msg.
                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray activeListJo = data.getJSONArray("list");
                        JSONObject pageJo = data.getJSONObject("page");

                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Integral> integralListTmp = gson.fromJson(activeListJo.toString(),
                                new TypeToken<List<Integral>>() {
                                }.getType());
                        if (integralList == null) {
                            integralList = new ArrayList<Integral>();
                        }

                        // Page 0 means a refresh, so old rows are dropped; for a load-more, 10
                        // existing rows plus 5 new ones give 15.
                        if (page == 0) {
                            integralList.clear();
                        }

                        // Only this reply decides the empty page, so an empty later page shows it
                        // over rows already listed.
                        if (integralListTmp == null || integralListTmp.size() == 0) {
                            empty_page.setVisibility(View.VISIBLE);
                            onErrorPage(false);
                        } else {
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(false);
                        }

                        // These are read before addAll, so a missing page key throws before any
                        // rows are appended, and the catch takes over.
                        page = pageJo.getInt("page");
                        pageCount = pageJo.getInt("page_count");

                        integralList.addAll(integralListTmp);

                        // The adapter is bound once and given integralList. Later replies change
                        // that list in place and only call notifyDataSetChanged.
                        if (integralDetailAdapter == null) {
                            integralDetailAdapter = new IntegralDetailAdapter(IntegralDetailActivity.this, integralList);
                            lv_integral_detail.setAdapter(integralDetailAdapter);
                        }
                    } else if (code.equals("1002")) {
                        empty_page.setVisibility(View.VISIBLE);
                        onErrorPage(false);
                    } else {
                        // Steps the page back as a failure does, so the next onLoad asks for the
                        // same page again.
                        if (page > 0) page -= 1;
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        onErrorPage(true);
                    }
                } catch (Exception e) {
                    // Exceptions are only printed. No toast or error page appears here and page is
                    // not stepped back.
                    e.printStackTrace();
                } finally {
                    // Posted so that the adapter refresh and the indicator reset run on the
                    // layout's thread for every outcome, the catch included.
                    swipeLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (integralDetailAdapter != null){
                                integralDetailAdapter.notifyDataSetChanged();
                            }
                            swipeLayout.setRefreshing(false);
                            swipeLayout.setLoading(false);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.error_page:
                onRefresh();
                break;
            case R.id.btn_header_back:
                finish();
                break;
            default:
                return;
        }
    }

    @Override
    public void onLoad() {
        // With pageCount 3, page 1 gives 2 < 3 and requests page 2. Page 2 gives 3 >= 3 and only
        // shows the last-page toast after 250 ms.
        if ((page + 1) >= pageCount) {
            swipeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UIUtils.showToast(getApplicationContext(), "已经是最后一页", Toast.LENGTH_SHORT);
                    swipeLayout.setLoading(false);
                    swipeLayout.setRefreshing(false);
                }
            }, 250);
        } else {
            // page is advanced before the request is sent; a successful 1001 reply overwrites it
            // with the server's page value and a failed one steps it back.
            page += 1;
            getIntegralList();
        }
    }

    @Override
    public void onRefresh() {
        page = 0;
        getIntegralList();
    }

    /**
     * true hides the empty page and shows the error container with its title and retry icon. false
     * hides only the error container.
     */
    private void onErrorPage(Boolean isError) {
        if (isError) {
            empty_page.setVisibility(View.GONE);
            error_page.setVisibility(View.VISIBLE);
            tv_error_title.setVisibility(View.VISIBLE);
            iv_error_submit.setVisibility(View.VISIBLE);
        } else {
            error_page.setVisibility(View.GONE);
        }
    }
}
