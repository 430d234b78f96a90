/*
 * Runs a paged keyword search over activities and lists the results. A search from the keyboard, a
 * pull-down refresh or a tap on the error page restarts at page 0. Scrolling to the end of the
 * list asks for the next page, until the page count the server reported is reached. getSearchList
 * posts the keyword and the current page; its handler either replaces or extends activeSearchList,
 * which RelatedAdapter displays, then records the server's page and page_count. The page field is
 * shared state: onLoad raises it before a request, failure paths lower it and a handled response
 * overwrites it.
 */
package com.elberio.qmdg.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.elberio.qmdg.adapter.RelatedAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Active;
import com.elberio.qmdg.custom.RefreshLayout;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {
    private static final String TAG = LogUtil.makeLogTag(SearchActivity.class);
    private Button btn_header_back;
    private Button btn_header_title, btn_header_publish;//头
    private EditText et_search;
    private TextView tv_hot_word_1, tv_hot_word_2, tv_hot_word_3;
    private ListView lv_search_result;
    private RefreshLayout swipe_container;
    private RelatedAdapter relatedAdapter;
    /**
     * page is the zero-based page last requested or confirmed. pageCount stays 0 until the first
     * handled response, so an early onLoad sees 0 + 1 >= 0 and only shows the last-page toast.
     */
    private int page = 0, pageCount;
    /**
     * The same list instance is given to RelatedAdapter in initData, so results are changed in
     * place with clear and addAll and then announced with notifyDataSetChanged. Assigning a new
     * list here would detach it from the adapter.
     */
    private List<Active> activeSearchList;
    private RelativeLayout empty_page, error_page;
    private TextView tv_error_title;
    private ImageView iv_error_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The order matters: initListener and initData use views found in initView, and initData
        // attaches the adapter to lv_search_result.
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
        btn_header_title.setText("搜索");
        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        et_search = (EditText) findViewById(R.id.et_search);
        tv_hot_word_1 = (TextView) findViewById(R.id.tv_hot_word_1);
        tv_hot_word_2 = (TextView) findViewById(R.id.tv_hot_word_2);
        tv_hot_word_3 = (TextView) findViewById(R.id.tv_hot_word_3);
        swipe_container = (RefreshLayout) findViewById(R.id.swipe_container);
        swipe_container.setColorSchemeResources(R.color.color_bule2, R.color.color_bule, R.color.color_bule2, R.color.color_bule3);
        lv_search_result = (ListView) findViewById(R.id.lv_search_result);
        empty_page = (RelativeLayout)findViewById(R.id.empty_page);
        error_page = (RelativeLayout)findViewById(R.id.error_page);
        tv_error_title = (TextView)findViewById(R.id.tv_error_title);
        iv_error_submit = (ImageView)findViewById(R.id.iv_error_submit);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search, always from page 0 through
                // onRefresh. The return of true consumes every editor action, not just this one.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onRefresh();
                    //隐藏软键盘
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden after the request has been started, using the token
                    // of the window that holds the focused view.
                    inputMethodManager.hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return true;
            }
        });
        swipe_container.setOnRefreshListener(this);
        swipe_container.setOnLoadListener(this);
        lv_search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchActivity.this, ActiveDetailActivity.class);
                // The row id supplied by the adapter is narrowed to int and sent as the activeId
                // extra to the detail screen.
                intent.putExtra("activeId", (int) id);

                startActivity(intent);
            }
        });

        empty_page.setOnClickListener(this);
        error_page.setOnClickListener(this);
    }

    /**
     * The null checks make this idempotent: a second call keeps the existing list and adapter
     * instead of replacing the list the adapter shows.
     */
    private void initData() {
        if (activeSearchList == null) {
            activeSearchList = new ArrayList<Active>();
        }
        if (relatedAdapter == null) {
            relatedAdapter = new RelatedAdapter(this, activeSearchList);
            lv_search_result.setAdapter(relatedAdapter);
        }
    }

    @Override
    public void loadData() {


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the error overlay retries the whole search from page 0.
            case R.id.error_page:
                onRefresh();

                break;
            case R.id.btn_header_back:
                finish();
                break;
        }
    }

    @Override
    public void onLoad() {
        // Compares the next zero-based page with the count. For example, server page 2 with
        // page_count 3 gives 3 >= 3, so the user gets the last-page toast. Server page 1 of 3
        // gives 2 < 3, so page 2 is requested.
        if (page + 1 >= pageCount) {
            // The toast and the stopping of the loading indicator run on the view's queue after
            // 250 ms, not inline.
            swipe_container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UIUtils.showToast(SearchActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
                    swipe_container.setLoading(false);
                    swipe_container.setRefreshing(false);
                }
            }, 250);
        } else {
            // Incremented before the request. On success it is overwritten with the page the
            // server reports; a failed request steps it back.
            page = page + 1;
            getSearchList();
        }

    }

    @Override
    public void onRefresh() {
        // A page of 0 tells the success handler to clear the old results before adding new ones.
        page = 0;
        getSearchList();
    }

    private void getSearchList() {

        // The keyword is read again on every call, so a load-more uses the text now in the box,
        // not the term of the first search.
        String search = et_search.getText().toString();
        // With an empty keyword nothing is sent, and both indicators are stopped so a pull or load
        // gesture does not keep spinning.
        if (TextUtils.isEmpty(search)) {
            UIUtils.showToast(this, "请先输入关键字", Toast.LENGTH_SHORT);
            swipe_container.setLoading(false);
            swipe_container.setRefreshing(false);
            return;
        }
        LogUtil.e(TAG, "当前的页数" + page + "关键字" + search);
        RequestParams params = new RequestParams();
        params.put("search", search);
        params.put("page", page);
        HttpUtil.post("https://api.jobs-app.example/active/search", params, new JsonHttpResponseHandler() {
            // This overload handles a body that is not JSON; the next one gets a parsed JSON error
            // object. Both roll back page, hide the empty overlay and show the error overlay.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (page > 0) page -= 1; // a failed load-more asks for the same page next time
                // The toast and view changes are queued on swipe_container's message queue.
                swipe_container.post(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showToast(SearchActivity.this, "网络加载失败", Toast.LENGTH_SHORT);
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
                        UIUtils.showToast(SearchActivity.this, "网络加载失败", Toast.LENGTH_SHORT);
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
                    // getString throws if code or msg is absent. The catch below then shows the
                    // error overlay instead of any result.
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // For code 1001, data.list is parsed by Gson into Active objects, with dates
                    // in the yyyy-MM-dd HH:mm:ss pattern, and data.page holds the paging numbers.
                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray activeListJo = data.getJSONArray("list");
                        JSONObject pageJo = data.getJSONObject("page");
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Active> activeList = gson.fromJson(activeListJo.toString(), new TypeToken<List<Active>>() {
                        }.getType());
                        // Page 0 replaces the shown results; any later page is appended to them.
                        if (page == 0) {
                            activeSearchList.clear();
                        }
                        // An empty result list shows empty_page even for this code; the error
                        // overlay is hidden in both branches.
                        if (activeList == null || activeList.size() == 0) {
                            empty_page.setVisibility(View.VISIBLE);
                            onErrorPage(false);
                        } else {
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(false);
                        }
                        activeSearchList.addAll(activeList);
                        // The server's numbers replace the local ones, so onLoad next compares
                        // against them. For example, page 1 with page_count 4 makes the next
                        // onLoad request page 2.
                        page = pageJo.getInt("page");
                        pageCount = pageJo.getInt("page_count");
                    } else if (code.equals("1002")) {
                        // For code 1002 the list is cleared only on a first-page search; on a
                        // load-more the pages already shown stay, under the empty overlay and a
                        // toast.
                        if (page == 0) {
                            activeSearchList.clear();
                        }
                        UIUtils.showToast(SearchActivity.this, "未查询到匹配的任务", Toast.LENGTH_SHORT);
                        empty_page.setVisibility(View.VISIBLE);
                        onErrorPage(false);
                    }else {
                        // Any other code is handled like a network failure: page steps back and
                        // the server's msg is shown along with the error overlay.
                        if (page > 0) page -= 1;
                        UIUtils.showToast(SearchActivity.this, msg, Toast.LENGTH_SHORT);
                        empty_page.setVisibility(View.GONE);
                        onErrorPage(true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    empty_page.setVisibility(View.GONE);
                    onErrorPage(true);
                } finally {
                    // The finally block runs after every branch, including a thrown parse error.
                    // The adapter is refreshed and both indicators are stopped whatever the
                    // outcome.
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
    /**
     * Showing the overlay also makes its title and retry image visible. Hiding it hides only the
     * container, which takes its children out of view with it.
     */
    private void onErrorPage(Boolean isError) {
        if (isError) {
            error_page.setVisibility(View.VISIBLE);
            tv_error_title.setVisibility(View.VISIBLE);
            iv_error_submit.setVisibility(View.VISIBLE);
        }else {
            error_page.setVisibility(View.GONE);
        }
    }
}
