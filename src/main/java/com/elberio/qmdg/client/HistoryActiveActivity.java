/*
 * Shows a paged list of the user's past Active items, fetched with the login token from a history
 * endpoint and shown through a RelatedAdapter built over activeListRelated. onCreate looks up the
 * views and wires the listeners, binds the adapter to an empty list, then loadData starts a
 * refresh. onRefresh resets page to 0 and onLoad advances it, and both then call
 * getHistoryJobList. Its callbacks replace or append rows, store the server's page and page_count,
 * and switch between the list, empty page and error page. Reply code 1001 carries data, 1002 means
 * there is nothing to show, and any other code is an error.
 */
package com.elberio.qmdg.client;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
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
import com.elberio.qmdg.adapter.RelatedAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Active;
import com.elberio.qmdg.custom.RefreshLayout;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述: 历史任务
 */
public class HistoryActiveActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener, View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(HistoryActiveActivity.class);

    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;
    private ListView lv_history_active;
    private RelatedAdapter relatedAdapter; // 列表适配器
    private List<Active> activeListRelated; // 列表数据
    private RefreshLayout swipe_container;
    /**
     * Zero-based index of the page last requested or loaded. onRefresh sets it to 0 and onLoad
     * adds 1. A failed request subtracts 1 again while it is above 0, and a 1001 reply replaces it
     * with data.page.page.
     */
    private int page = 0;
    /**
     * Filled from data.page.page_count and starts at 0, so an onLoad before any successful reply
     * sees 0 + 1 >= 0 and only reports the last page.
     */
    private int pageCount; // 总的页数
    private RelativeLayout empty_page; // 数据空页面
    private RelativeLayout error_page; // 网络加载错误
    private TextView tv_error_title;
    private ImageView iv_error_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_active);

        // The order matters: initListener and initData use the views that initView looks up, and
        // initData must bind the adapter before loadData's reply adds rows to the list.
        initHead();
        initView();
        initListener();
        initData();
        loadData();
    }

    @Override
    public void initHead() {
        btn_header_back = (Button) findViewById(R.id.btn_header_back);
        btn_header_title = (Button) findViewById(R.id.btn_header_title);
        btn_header_publish = (Button) findViewById(R.id.btn_header_publish);
        btn_header_title.setText("历史任务");
        btn_header_publish.setVisibility(View.GONE);
    }

    @Override
    public void initView() {
        swipe_container = (RefreshLayout) findViewById(R.id.swipe_container);
        swipe_container.setColorSchemeResources(R.color.color_bule2,
                R.color.color_bule, R.color.color_bule2, R.color.color_bule3);
        lv_history_active = (ListView) findViewById(R.id.lv_history_active);

        empty_page = (RelativeLayout) findViewById(R.id.empty_page);
        error_page = (RelativeLayout) findViewById(R.id.error_page);
        tv_error_title = (TextView) findViewById(R.id.tv_error_title);
        iv_error_submit = (ImageView) findViewById(R.id.iv_error_submit);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);

        swipe_container.setOnRefreshListener(this);
        swipe_container.setOnLoadListener(this);

        lv_history_active
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Intent intent = new Intent(HistoryActiveActivity.this,
                                ActiveDetailActivity.class);
                        // The row id that the adapter reports is narrowed to int and passed to
                        // ActiveDetailActivity as activeId.
                        intent.putExtra("activeId", (int) id);
                        startActivity(intent);
                    }
                });

        // Taps on empty_page reach the default branch of onClick and do nothing, so only
        // error_page triggers a reload.
        empty_page.setOnClickListener(this);
        error_page.setOnClickListener(this);
    }

    /**
     * The list is passed to the adapter once. The response handler then changes activeListRelated
     * in place and calls notifyDataSetChanged instead of binding a new adapter.
     */
    public void initData() {
        if (activeListRelated == null) {
            activeListRelated = new ArrayList<>();
        }
        if (relatedAdapter == null) {
            relatedAdapter = new RelatedAdapter(this, activeListRelated);
            lv_history_active.setAdapter(relatedAdapter);
        }
    }

    @Override
    public void loadData() {
        // The spinner is switched on through the view's message queue. The Thread object serves
        // only as a Runnable: its run body executes on the view's thread and no thread is started.
        // onRefresh then sends the first request at page 0.
        swipe_container.post(new Thread(new Runnable() {
            @Override
            public void run() {
                swipe_container.setRefreshing(true);
            }
        }));
        onRefresh();
    }

    private void getHistoryJobList() {
        LogUtil.e(TAG, "当前的页数" + page);
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        // The page sent is whatever onRefresh or onLoad left in the field, and the reply may then
        // overwrite it.
        params.put("page", page);

        HttpUtil.post("https://api.service.example/active/history", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (page > 0) page -= 1; // a failed load-more asks for the same page next time
                swipe_container.post(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                        // Both failure callbacks clear the loading and the refreshing indicator,
                        // since either gesture may have started the request. They then hide the
                        // empty page and show the error page.
                        swipe_container.setLoading(false);
                        swipe_container.setRefreshing(false);
                        empty_page.setVisibility(View.GONE);
                        onErrorPage(true);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (page > 0) page -= 1;
                swipe_container.post(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                        swipe_container.setLoading(false);
                        swipe_container.setRefreshing(false);
                        empty_page.setVisibility(View.GONE);
                        onErrorPage(true);
                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    // getString throws JSONException when code or msg is missing, and the catch
                    // below then shows the error page.
                    String code = response.getString("code");
                    String msg = response.getString("msg");

                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray activeListJo = data.getJSONArray("list");
                        JSONObject pageJo = data.getJSONObject("page");

                        // Date fields in the list items must arrive in this pattern or Gson
                        // throws, which the catch turns into the error page.
                        Gson gson = new GsonBuilder()
                                .setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Active> activeList = gson.fromJson(activeListJo.toString(),
                                new TypeToken<List<Active>>() {}.getType());
                        // A refresh (page 0) replaces the list and a load-more appends to it; for
                        // example, 10 rows on screen plus a 5-row reply for page 1 leave 15.
                        if (page == 0) {
                            activeListRelated.clear();
                        }
                        // Only this reply decides the empty page, so an empty load-more page shows
                        // it even though earlier rows stay in the list.
                        if (activeList == null || activeList.size() == 0) {
                            empty_page.setVisibility(View.VISIBLE);
                            onErrorPage(false);
                        } else {
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(false);
                        }

                        activeListRelated.addAll(activeList);

                        // The server's page value becomes the base for the next onLoad. With page
                        // 1 and page_count 3, the next load asks for page 2, and the one after
                        // that hits the last-page check.
                        page = pageJo.getInt("page");
                        pageCount = pageJo.getInt("page_count");

                    } else if (code.equals("1002")) {
                        empty_page.setVisibility(View.VISIBLE);
                        onErrorPage(false);
                    } else {
                        // Other codes step the page back as a network failure does, and show the
                        // server's msg as a toast.
                        if (page > 0) page -= 1;
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        empty_page.setVisibility(View.GONE);
                        onErrorPage(true);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                    e.printStackTrace();
                    empty_page.setVisibility(View.GONE);
                    onErrorPage(true);
                } finally {
                    // finally runs for every outcome, so the adapter is refreshed and both
                    // indicators are cleared. The second notify and the indicator reset are queued
                    // on the view's thread.
                    relatedAdapter.notifyDataSetChanged();
                    swipe_container.post(new Runnable() {
                        @Override
                        public void run() {
                            relatedAdapter.notifyDataSetChanged();
                            swipe_container.setLoading(false);
                            swipe_container.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        page = 0;
        getHistoryJobList();
    }

    @Override
    public void onLoad() {
        // With pageCount 3, page 0 or 1 goes on to request page 1 or 2. Page 2 gives 3 >= 3, so it
        // only shows the last-page toast after 250 ms and clears both indicators.
        if ((page + 1) >= pageCount) {
            swipe_container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UIUtils.showToast(getApplicationContext(),
                            "已经是最后一页", Toast.LENGTH_SHORT);
                    swipe_container.setLoading(false);
                    swipe_container.setRefreshing(false);
                }
            }, 250);
            return;
        } else {
            // page is advanced before the request is sent; a successful 1001 reply overwrites it
            // with the server's page value and a failed one steps it back.
            page += 1;
        }

        getHistoryJobList();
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

    /**
     * true shows the error container together with its title and retry icon. false hides only the
     * error container and leaves the empty page as the caller set it.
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
}
