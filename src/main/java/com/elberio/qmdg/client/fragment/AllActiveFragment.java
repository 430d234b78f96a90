/*
 * Shows a paged list of activities inside a pull-to-refresh layout that also reports
 * scroll-to-bottom load requests. onRefresh resets page to 0 and fetches. onLoad advances page and
 * fetches, unless the last page is already loaded. The response handler replaces the list on page
 * 0 and appends otherwise, then takes page and pageCount from the server reply. The success
 * handler stops both indicators in its finally block; failures roll page back so a retry asks for
 * the same page, and stop the indicators only while the fragment is attached.
 */
package com.elberio.qmdg.client.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.adapter.RelatedAdapter;
import com.elberio.qmdg.base.BaseFragment;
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

public class AllActiveFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener {

    private static final String TAG = LogUtil.makeLogTag(AllActiveFragment.class);
    private View view;
    private RefreshLayout swipeLayout;
    private ListView lv_all_job;
    /**
     * Index of the page last requested, 0 for the first; after each success it is overwritten by
     * the page value the server sends back.
     */
    private int page = 0;
    /**
     * Total pages from the last successful reply; it stays 0 until then, so an early onLoad takes
     * the last-page branch because 0 + 1 >= 0.
     */
    private int pageCount;
    private RelatedAdapter relatedAdapter;
    /**
     * Created on the first success and handed to the adapter by reference, so clear, addAll and
     * notifyDataSetChanged are enough to update the ListView.
     */
    private List<Active> activeListelated;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_active_child_all_job, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The widgets must be found before listeners are set on them and before loadData uses
        // swipeLayout.
        initView();
        initListener();
        loadData();
    }

    @Override
    public void initView() {
        swipeLayout = (RefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.color_bule2,
                R.color.color_bule,
                R.color.color_bule2,
                R.color.color_bule3);
        lv_all_job = (ListView) view.findViewById(R.id.lv_all_job);
    }

    @Override
    public void loadData() {
        // 刷新
        swipeLayout.post(new Thread(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        }));
        // The fetch starts at once and does not wait for the posted spinner call.
        onRefresh();
    }

    @Override
    public void initListener() {
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadListener(this);
    }

    private void getFindJobList() {
        LogUtil.e(TAG, "当前的页数" + page);
        RequestParams params = new RequestParams();
        params.put("type", 1);
        params.put("page", page);
        HttpUtil.get("https://api.jobapp.example/active/index", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                // Undoes the increment from onLoad, so after a failed load of page 2 page is back
                // at 1 and the next onLoad asks for 2 again; a failed refresh leaves it at 0.
                if (page > 0) page--;
                swipeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Once the fragment is detached getActivity returns null, so the toast and
                        // the indicator reset are skipped.
                        if (getActivity() == null) return;
                        UIUtils.showToast(getActivity().getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                        swipeLayout.setLoading(false);
                        swipeLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                if (page > 0) page--;
                swipeLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        UIUtils.showToast(getActivity().getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                        swipeLayout.setLoading(false);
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
                    // Only code 1001 is treated as success; any other code falls to the else
                    // branch with the server msg.
                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray activeListJo = data.getJSONArray("list");
                        JSONObject pageJo = data.getJSONObject("page");
                        // Dates in the list items are parsed in this pattern.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Active> activeList = gson.fromJson(activeListJo.toString(), new TypeToken<List<Active>>() {
                        }.getType());
                        // 这里要做一个非空的判断
                        if (activeListelated == null) {
                            activeListelated = new ArrayList<Active>();
                        }
                        // Page 0 means a refresh, so old rows are dropped; later pages append, so
                        // 10 rows from page 0 plus 10 from page 1 give 20.
                        if (page == 0) {
                            activeListelated.clear();
                        }
                        activeListelated.addAll(activeList);
                        // The server's values replace the local counters that onLoad checks next.
                        page = pageJo.getInt("page");
                        pageCount = pageJo.getInt("page_count");
                        // The adapter is built once, around the shared list; later replies only
                        // notify it.
                        if (relatedAdapter == null) {
                            relatedAdapter = new RelatedAdapter(getActivity(), activeListelated);
                            lv_all_job.setAdapter(relatedAdapter);
                        } else {
                            relatedAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // A non-success code rolls back the page just like a network failure.
                        if (page > 0) page--;
                        UIUtils.showToast(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Posted so the indicators stop on every onSuccess outcome: success, error
                    // code or exception.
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
     * 接口监听实现
     */
    @Override
    public void onRefresh() {
        page = 0;
        getFindJobList();
    }

    @Override
    public void onLoad() {
        // With pageCount 3, page 2 gives 3 >= 3 and only shows the last-page toast after 250 ms;
        // page 1 advances to 2 and fetches.
        if ((page + 1) >= pageCount) {
            swipeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UIUtils.showToast(getActivity().getApplicationContext(), "已经是最后一页", Toast.LENGTH_SHORT);
                    swipeLayout.setLoading(false);
                    swipeLayout.setRefreshing(false);
                }
            }, 250);
        } else {
            page++;
            getFindJobList();
        }
    }
}
