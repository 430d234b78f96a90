/*
 * Shows a paged list of the logged-in user's history tasks by posting the login token and a page
 * index to the server. onCreate builds the header and views, wires the listeners, binds an adapter
 * to the shared list, then starts a refresh. Pull-to-refresh resets the page to 0 and replaces the
 * list. Pulling up to load asks for the next page and appends it, and the page values the server
 * returns decide when loading stops. Each list response ends by refreshing the adapter and
 * stopping both spinners, and failures switch to the error view, which can be tapped to retry.
 */
package com.elberio.qmdg.business;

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
import com.elberio.qmdg.adapter.business.NewTaskAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.NewTask;
import com.elberio.qmdg.custom.RefreshLayout;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessHistoryActiveActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener, View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(BusinessHistoryActiveActivity.class);
    /**
     * Backing list shared by reference with the adapter, so clearing or appending here shows up
     * after notifyDataSetChanged; the item click also uses it to pick the tapped task.
     */
    private List<NewTask> activeListelated;
    /**
     * Index of the page last requested; 0 means the first page, and each successful list response
     * overwrites it with the page number the server reports.
     */
    private int page = 0;
    /**
     * Total pages reported by the server; it stays 0 until the first list response, so onLoad
     * before then stops at once because 0 + 1 >= 0.
     */
    private int pageCount;
    private NewTaskAdapter newTaskAdapter;
    //标题bar
    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;
    //刷新布局
    private RefreshLayout swipe_container;
    //列表
    private ListView lv_history_active;
    //空页面
    private RelativeLayout empty_page;
    //error页面
    private RelativeLayout error_page;
    private TextView tv_error_title;
    private ImageView iv_error_sumit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_active);
        initHead();
        initView();
        initListener();
        // initData must run before loadData, since the response handler writes into the list and
        // notifies the adapter that initData creates.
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
        swipe_container.setColorSchemeResources(R.color.color_bule2, R.color.color_bule, R.color.color_bule2, R.color.color_bule3);
        lv_history_active = (ListView) findViewById(R.id.lv_history_active);
        empty_page = (RelativeLayout) findViewById(R.id.empty_page);
        error_page = (RelativeLayout) findViewById(R.id.error_page);
        tv_error_title = (TextView) findViewById(R.id.tv_error_title);
        iv_error_sumit = (ImageView) findViewById(R.id.iv_error_submit);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        swipe_container.setOnRefreshListener(this);
        swipe_container.setOnLoadListener(this);
        empty_page.setOnClickListener(this);
        error_page.setOnClickListener(this);
        lv_history_active.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands the tapped task to the detail screen as a serializable extra under the key
                // "NewTask"; position indexes straight into the list because the adapter shows the
                // same list.
                Intent intent = new Intent(view.getContext(), BusinessTaskDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("NewTask", activeListelated.get(position));
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });
    }

    /**
     * Creates the list and adapter only when absent, so a second call keeps the existing rows and
     * binding instead of replacing them.
     */
    public void initData() {
        if (activeListelated == null) {
            activeListelated = new ArrayList<>();
        }
        if (newTaskAdapter == null) {
            newTaskAdapter = new NewTaskAdapter(this, activeListelated);
            lv_history_active.setAdapter(newTaskAdapter);
        }
    }

    @Override
    public void loadData() {
        // Posting defers showing the refresh spinner until the view has been attached. The Thread
        // is only used as a Runnable: its run() executes on the UI thread and the thread itself is
        // never started.
        swipe_container.post(new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                swipe_container.setRefreshing(true);
                            }
                        }
                )

        );
        // Starts the first request directly, with page reset to 0.
        onRefresh();
    }

    private void getHistoryJobList() {
        LogUtil.e(TAG, "当前的页数" + page);
        RequestParams params = new RequestParams();
        // The token is read from the holder's login user, so this screen expects a logged-in user.
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("page", page);
        HttpUtil.post("https://api.jobsite.example/active/historyactive", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failure handling is posted to the refresh view so the spinner and visibility
                // changes run on its UI thread; both spinners stop and the error view replaces the
                // empty view.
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
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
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
                    String code = response.getString("code");
                    String msg = response.getString("msg");

                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray activeListJo = data.getJSONArray("list");
                        JSONObject pageJo = data.getJSONObject("page");
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        ArrayList<NewTask> activeList = gson.fromJson(activeListJo.toString(), new TypeToken<ArrayList<NewTask>>() {
                        }.getType());

                        // A first-page response replaces the current rows; responses for later
                        // pages fall through and are appended.
                        if (page == 0) {
                            activeListelated.clear();
                        }

                        // An empty or null list shows the empty view; in both branches the error
                        // view is hidden.
                        if (activeList == null || activeList.size() == 0) {
                            empty_page.setVisibility(View.VISIBLE);
                            onErrorPage(false);
                        } else {
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(false);
                        }

                        activeListelated.addAll(activeList);
                        // Adopts the server's page values for onLoad to compare against; for
                        // example page 1 of page_count 3 lets one more load request page 2, after
                        // which 2 + 1 >= 3 ends paging.
                        page = pageJo.getInt("page");
                        pageCount = pageJo.getInt("page_count");

                    } else if (code.equals("1002")) {
                        empty_page.setVisibility(View.VISIBLE);
                        onErrorPage(false);
                    } else {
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
                    // Runs for every outcome of onSuccess, so the adapter always reflects the list
                    // and neither spinner is left running.
                    swipe_container.post(new Runnable() {
                        @Override
                        public void run() {
                            newTaskAdapter.notifyDataSetChanged();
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
        // Stops paging once the next index would reach the page count; the last-page toast and
        // spinner reset are posted 250 ms later.
        if (page + 1 >= pageCount) {
            swipe_container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UIUtils.showToast(getApplicationContext(), "已经是最后一页", Toast.LENGTH_SHORT);
                    swipe_container.setLoading(false);
                    swipe_container.setRefreshing(false);
                }
            }, 250);
        } else {
            // Advances before requesting so getHistoryJobList sends the next page index; the
            // response then overwrites page with the server's value.
            page++;
            getHistoryJobList();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the error view retries from the first page.
            case R.id.error_page:
                onRefresh();
                break;
            case R.id.btn_header_back:
                onBackPressed();
                break;
        }
    }

    /**
     * true shows the error container together with its title and image; false hides only the
     * container, leaving the children's visibility as last set.
     */
    private void onErrorPage(Boolean isError) {
        if (isError) {
            error_page.setVisibility(View.VISIBLE);
            tv_error_title.setVisibility(View.VISIBLE);
            iv_error_sumit.setVisibility(View.VISIBLE);
        } else {
            error_page.setVisibility(View.GONE);
        }
    }
}
