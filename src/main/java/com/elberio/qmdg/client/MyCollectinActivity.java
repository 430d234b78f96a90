/*
 * Shows the logged-in user's followed companies and followed tasks in one list, with a two-button
 * tab to switch between them. One flag, isBusinessList, decides which endpoint onRefresh calls,
 * which adapter the list shows and which detail screen a tapped row opens. Each tab has its own
 * list object and adapter, created once in initData and refilled in place by the response
 * handlers. Switching back to a tab that already holds rows reuses them without a request. Each
 * request path ends by stopping the refresh spinner and choosing between the empty page and the
 * error page.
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
import com.elberio.qmdg.adapter.CompanyAdapter;
import com.elberio.qmdg.adapter.RelatedAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Active;
import com.elberio.qmdg.bean.Company;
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
 * 我的收藏：关注的企业列表与关注的任务列表
 */
public class MyCollectinActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = LogUtil.makeLogTag(MyCollectinActivity.class);
    private Button btn_header_back;
    private ListView lv_collection_list;
    private RefreshLayout swipeLayout;
    /**
     * True while the company tab is selected. It starts true, so the first load in onCreate
     * fetches companies. Item clicks, onRefresh and the adapter swap after each response all read
     * it at the moment they run.
     */
    private boolean isBusinessList = true;

    /**
     * Backing list for focusCompanyAadapter. The handlers clear and refill this same instance, so
     * the adapter built on it in initData sees new rows after notifyDataSetChanged.
     */
    private List<Company> focusCompanyList;
    private CompanyAdapter focusCompanyAadapter;
    /**
     * Backing list for relatedAdapter, refilled in place by the task handler in the same way as
     * the company list.
     */
    private List<Active> taskList;
    private RelatedAdapter relatedAdapter;

    private RadioGroup rg_tab;
    private RadioButton rb_business, rb_task;

    /**
     * Overlay pages drawn over the list. Only the handlers and the tab switch change their
     * visibility, through onErrorPage and empty_page.setVisibility.
     */
    private RelativeLayout empty_page, error_page;
    private TextView tv_error_title;
    private ImageView iv_error_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection);
        // Views must be bound and both adapters created before loadData, because the response
        // handlers touch swipeLayout, both overlay pages and the adapters.
        initHead();
        initView();
        initData();
        initListener();
        loadData();
    }

    /**
     * 初始化头部
     */
    @Override
    public void initHead() {
        btn_header_back = findViewById(R.id.btn_header_back);
        rg_tab = findViewById(R.id.rg_tab);
        rb_business = findViewById(R.id.rb_business);
        rb_task = findViewById(R.id.rb_task);
    }

    /**
     * 初始化视图
     */
    @Override
    public void initView() {
        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.color_bule2, R.color.color_bule, R.color.color_bule2,
                R.color.color_bule3);

        lv_collection_list = findViewById(R.id.lv_collection_list);
        empty_page = findViewById(R.id.empty_page);
        error_page = findViewById(R.id.error_page);
        tv_error_title = findViewById(R.id.tv_error_title);
        iv_error_submit = findViewById(R.id.iv_error_submit);
    }

    /**
     * 初始化事件监听
     */
    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        swipeLayout.setOnRefreshListener(this);
        // The adapter's row id is cast to int and passed as the company or task id. Both detail
        // screens use request code 10001, so onActivityResult can reload the list after an
        // unfollow.
        lv_collection_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                if (isBusinessList) {
                    intent = new Intent(MyCollectinActivity.this, CompanyActivity.class);
                    intent.putExtra("cid", (int) id);
                } else {
                    intent = new Intent(MyCollectinActivity.this, ActiveDetailActivity.class);
                    intent.putExtra("activeId", (int) id);
                }
                startActivityForResult(intent, 10001);
            }
        });

        // A tab whose list already has rows is shown from memory, and its adapter is attached only
        // if the other tab's adapter is on the list. An empty or never-loaded tab falls through to
        // loadData, which fetches it from the server.
        rg_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_business:
                        isBusinessList = true;
                        if (focusCompanyList != null && focusCompanyList.size() > 0) {
                            // The adapter type tells which tab's data the list is showing, so a
                            // swap happens only when the other adapter is attached.
                            if (lv_collection_list.getAdapter() instanceof CompanyAdapter) {
                                focusCompanyAadapter.notifyDataSetChanged();
                            } else {
                                lv_collection_list.setAdapter(focusCompanyAadapter);
                            }
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(false);
                            return;
                        }
                        break;
                    case R.id.rb_task:
                        isBusinessList = false;
                        if (taskList != null && taskList.size() > 0) {
                            if (lv_collection_list.getAdapter() instanceof RelatedAdapter) {
                                relatedAdapter.notifyDataSetChanged();
                            } else {
                                lv_collection_list.setAdapter(relatedAdapter);
                            }
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(false);
                            return;
                        }
                        break;
                }
                loadData();
            }
        });
        empty_page.setOnClickListener(this);
        error_page.setOnClickListener(this);
    }

    /**
     * The null checks let this run more than once without replacing anything. Each list is created
     * before its adapter, so the adapter holds the same instance the handlers later fill.
     */
    private void initData() {
        if (focusCompanyList == null) {
            focusCompanyList = new ArrayList<Company>();
        }
        if (focusCompanyAadapter == null) {
            focusCompanyAadapter = new CompanyAdapter(this, focusCompanyList);
        }
        if (taskList == null) {
            taskList = new ArrayList<Active>();
        }
        if (relatedAdapter == null) {
            relatedAdapter = new RelatedAdapter(this, taskList);
        }
    }

    /**
     * 加载数据
     */
    @Override
    public void loadData() {
        // Posting defers setRefreshing until swipeLayout's message queue runs. The request itself
        // starts right away through the direct onRefresh call below.
        swipeLayout.post(new Thread(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        }));
        onRefresh();
    }

    // 点击事件监听
    public void onClick(View v) {
        // Tapping the error page retries the current tab without turning the spinner on first. The
        // back button closes the screen.
        switch (v.getId()) {
            case R.id.error_page:
                onRefresh();
                break;
            case R.id.btn_header_back:
                finish();
                break;
        }
    }

    /**
     * Reached from a pull-to-refresh, from loadData and from an error-page tap. It picks the
     * request by the tab selected at the time of the call.
     */
    @Override
    public void onRefresh() {
        if (isBusinessList) {
            getAttentionBusinessList();
        } else {
            getAttentionTaskList();
        }
    }

    /**
     * Posts the login token to the followed-company endpoint. Code 1001 replaces the list with the
     * parsed data array, 1002 empties it, and any code starting with 2 goes to error(). Any other
     * code shows the server's msg as a toast and shows the error page.
     */
    private void getAttentionBusinessList() {
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());

        HttpUtil.post("https://api.sample.example/company/focuslist", params, new JsonHttpResponseHandler() {

            // The HTTP library reports a failure through either this string-body overload or the
            // JSON-body one below. Both do the same thing, and they run their view changes as a
            // task posted to swipeLayout.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                swipeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                        swipeLayout.setRefreshing(false);
                        empty_page.setVisibility(View.GONE);
                        onErrorPage(true);
                    }
                });

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                swipeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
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
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // org.json's getString also turns a numeric code into text, so a server code
                    // of 1001 or "1001" both match. For example, code 1001 with data [] gives an
                    // empty parsed list and shows the empty page.
                    if (code.equals("1001")) {
                        // *********** 1001,成功 ***********
                        JSONArray data = response.getJSONArray("data");
                        // Date fields must use the pattern yyyy-MM-dd HH:mm:ss. A date in another
                        // format makes Gson throw, and the catch below then shows the error page.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Company> focusCompanyListTemp = gson.fromJson(data.toString(),
                                new TypeToken<List<Company>>() {
                                }.getType());
                        // The page visibility is decided from the parsed result before the shared
                        // list changes. A null result from Gson counts as empty.
                        if (focusCompanyListTemp == null || focusCompanyListTemp.size() == 0) {
                            empty_page.setVisibility(View.VISIBLE);
                            onErrorPage(false);
                        } else {
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(false);
                        }
                        // Clearing and re-adding keeps the list instance that was passed to the
                        // adapter in initData.
                        focusCompanyList.clear();
                        focusCompanyList.addAll(focusCompanyListTemp);
                    } else if (code.equals("1002")) {
                        focusCompanyList.clear();
                        empty_page.setVisibility(View.VISIBLE);
                        onErrorPage(false);
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        empty_page.setVisibility(View.GONE);
                        onErrorPage(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    empty_page.setVisibility(View.GONE);
                    onErrorPage(true);
                } finally {
                    focusCompanyAadapter.notifyDataSetChanged();
                    swipeLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (lv_collection_list.getAdapter() instanceof CompanyAdapter) {
                                focusCompanyAadapter.notifyDataSetChanged();
                            } else if (isBusinessList) {
                                lv_collection_list.setAdapter(focusCompanyAadapter);
                            }
                            swipeLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });

    }

    /**
     * Same flow as the company request, but against the followed-task endpoint, filling taskList
     * for relatedAdapter. There is no branch for codes starting with 2, so those show msg as a
     * toast and then the error page.
     */
    private void getAttentionTaskList() {
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        HttpUtil.post("https://api.sample.example/active/followaction", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                swipeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                        swipeLayout.setRefreshing(false);
                        empty_page.setVisibility(View.GONE);
                        onErrorPage(true);
                    }
                });

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                swipeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                        swipeLayout.setRefreshing(false);
                        empty_page.setVisibility(View.GONE);
                        onErrorPage(true);
                    }
                });

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // 通过JSONObject或其他JSON解析方式解析返回的响应数据
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        // *********** 1001,成功 ***********
                        JSONArray activeListJo = response.getJSONArray("data");
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Active> activeList = gson.fromJson(activeListJo.toString(),
                                new TypeToken<List<Active>>() {
                                }.getType());
                        if (activeList == null || activeList.size() == 0) {
                            empty_page.setVisibility(View.VISIBLE);
                            onErrorPage(false);
                        } else {
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(false);
                        }
                        taskList.clear();
                        taskList.addAll(activeList);
                    } else if (code.equals("1002")) {
                        // *********** 1002,失败/无数据 ***********
                        taskList.clear();
                        empty_page.setVisibility(View.VISIBLE);
                        onErrorPage(false);
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        empty_page.setVisibility(View.GONE);
                        onErrorPage(true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    empty_page.setVisibility(View.GONE);
                    onErrorPage(true);
                } finally {
                    relatedAdapter.notifyDataSetChanged();
                    swipeLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (lv_collection_list.getAdapter() instanceof RelatedAdapter) {
                                relatedAdapter.notifyDataSetChanged();
                            } else if (!isBusinessList) {
                                lv_collection_list.setAdapter(relatedAdapter);
                            }
                            swipeLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Only results from the detail screens started with 10001 and RESULT_OK are handled. An
     * isFocus of false, which is also the default when the extra is missing, means the item was
     * unfollowed, so the current tab reloads with the spinner.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            Boolean isFocus = data.getBooleanExtra("isFocus", false);
            if (!isFocus) {// 取消收藏
                loadData();
            }
        }
    }


    /**
     * Showing the error page also makes its title and retry image visible. Hiding it hides only
     * the container, so the children keep whatever visibility they had.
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
