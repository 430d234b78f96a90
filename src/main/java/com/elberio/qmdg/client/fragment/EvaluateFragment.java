/*
 * Lists the logged-in user's own activities of type 4 with the same paging as AllActiveFragment,
 * and adds empty and error overlays plus tap-through to a detail screen. Without a logged-in user
 * no request is sent, and the empty overlay is shown. Success with rows hides both overlays; code
 * 1002 clears the list and shows the empty overlay; other codes, network failures and exceptions
 * show the error overlay. Tapping either overlay calls onRefresh. Fetches start from
 * onActivityCreated, from onResume while the list is still empty, and from
 * ActiveFragment.loadData.
 */
package com.elberio.qmdg.client.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.elberio.qmdg.base.BaseFragment;
import com.elberio.qmdg.bean.Active;
import com.elberio.qmdg.client.ActiveDetailActivity;
import com.elberio.qmdg.custom.RefreshLayout;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvaluateFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener, View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(EvaluateFragment.class);
    private View view;
    private RefreshLayout swipeLayout;
    private ListView lv_evaluate_job;
    /**
     * Index of the page last requested, 0 for the first; rolled back on failure and replaced by
     * the server's page value on success.
     */
    private int page = 0;
    /**
     * Total pages from the last successful reply; 0 until then, so onLoad before any success takes
     * the last-page branch.
     */
    private int pageCount;
    private RelatedAdapter relatedAdapter;
    /**
     * Null until the first successful reply; the adapter holds this same list, so clearing or
     * appending it changes what the ListView shows.
     */
    private List<Active> activeListelated;
    /**
     * Shown when the user is logged out, when a reply has no rows, or on code 1002; tapping it
     * refreshes.
     */
    private RelativeLayout empty_page;
    /**
     * Shown through onErrorPage on network failures, unexpected codes and exceptions; tapping it
     * refreshes.
     */
    private RelativeLayout error_page;
    private ImageView iv_error_submit;
    private TextView tv_error_title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_active_child_evaluate_job, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initListener();
        // onResume follows, and it refreshes again if the list is still null or empty at that
        // point.
        loadData();
    }

    @Override
    public void initView() {
        swipeLayout = (RefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.color_bule2,
                R.color.color_bule,
                R.color.color_bule2,
                R.color.color_bule3);
        lv_evaluate_job = (ListView) view.findViewById(R.id.lv_evaluate_job);
        empty_page = (RelativeLayout) view.findViewById(R.id.empty_page);
        error_page = (RelativeLayout) view.findViewById(R.id.error_page);
        tv_error_title = (TextView) view.findViewById(R.id.tv_error_title);
        iv_error_submit = (ImageView) view.findViewById(R.id.iv_error_submit);
    }

    @Override
    public void loadData() {
        // 自动刷新
        swipeLayout.post(new Thread(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        }));
        onRefresh();
    }

    @Override
    public void initListener() {
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadListener(this);
        lv_evaluate_job.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ActiveDetailActivity.class);
                // The row id supplied by the adapter is narrowed to int and passed as the activeId
                // extra.
                intent.putExtra("activeId", (int) id);
                startActivity(intent);
            }
        });
        empty_page.setOnClickListener(this);
        error_page.setOnClickListener(this);
    }

    private void getFindJobList() {
        // Logged out: no request is sent; the indicators stop, the empty overlay shows and the
        // error overlay hides.
        if (!UserHolder.getInstance().isLogined()) {
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setLoading(false);
                    swipeLayout.setRefreshing(false);
                    empty_page.setVisibility(View.VISIBLE);
                    onErrorPage(false);
                }
            });
        }else{
            LogUtil.e(TAG, "当前的页数" + page);
            RequestParams params = new RequestParams();
            // Reached only after the login check, so the logged-in user is present when the token
            // is read.
            params.put("token", UserHolder.getInstance().getLoginUser().getToken());
            params.put("type", 4);
            params.put("page", page);
            HttpUtil.post("https://api.jobapp.example/active/myactive", params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                                      Throwable throwable) {
                    // Undoes onLoad's increment so the next load asks for the same page; page 0
                    // stays 0.
                    if (page > 0) page--;
                    swipeLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            // A detached fragment has no activity, so all UI updates are skipped.
                            if (getActivity() == null) return;
                            UIUtils.showToast(getActivity().getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                            swipeLayout.setLoading(false);
                            swipeLayout.setRefreshing(false);
                            // The error overlay replaces the empty one so that only one is
                            // visible.
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(true);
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
                        // Code 1001 is success; 1002 is handled as no data; any other code is an
                        // error.
                        if (code.equals("1001")) {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray activeListJo = data.getJSONArray("list");
                            JSONObject pageJo = data.getJSONObject("page");
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                            List<Active> activeList = gson.fromJson(activeListJo.toString(), new TypeToken<List<Active>>() {
                            }.getType());
                            // 这里要做一个非空的判断
                            if (activeListelated == null) {
                                activeListelated = new ArrayList<Active>();
                            }
                            // Page 0 is a refresh and replaces the old rows; later pages append.
                            if (page == 0) {
                                activeListelated.clear();
                            }
                            // The overlay reflects only this reply. If Gson yields null, the empty
                            // overlay is set here, but addAll then throws and the catch switches
                            // to the error overlay.
                            if (activeList == null || activeList.size() == 0) {
                                empty_page.setVisibility(View.VISIBLE);
                                onErrorPage(false);
                            }else{
                                empty_page.setVisibility(View.GONE);
                                onErrorPage(false);
                            }
                            activeListelated.addAll(activeList);
                            // The server's page and page_count replace the local counters used by
                            // onLoad.
                            page = pageJo.getInt("page");
                            pageCount = pageJo.getInt("page_count");
                            // The adapter is built on the first success around the shared list;
                            // later replies only notify it.
                            if (relatedAdapter == null) {
                                relatedAdapter = new RelatedAdapter(getActivity(), activeListelated);
                                lv_evaluate_job.setAdapter(relatedAdapter);
                            } else {
                                relatedAdapter.notifyDataSetChanged();
                            }
                        } else if(code.equals("1002")){
                            // Code 1002 empties the list whatever page was requested and leaves
                            // page unchanged.
                            if (activeListelated != null) activeListelated.clear();
                            if (relatedAdapter != null) relatedAdapter.notifyDataSetChanged();
                            empty_page.setVisibility(View.VISIBLE);
                            onErrorPage(false);
                        } else {
                            // Rolls back the page like a network failure and shows the server's
                            // msg as a toast.
                            if (page > 0) page--;
                            UIUtils.showToast(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(true);
                        }
                    } catch (Exception e) {
                        // Parse errors and missing keys are swallowed here, but the user sees the
                        // error overlay.
                        e.printStackTrace();
                        empty_page.setVisibility(View.GONE);
                        onErrorPage(true);
                    } finally {
                        // Stops both indicators after every onSuccess outcome, including
                        // exceptions.
                        swipeLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                swipeLayout.setLoading(false);
                                swipeLayout.setRefreshing(false);
                            }
                        });
                    }
                }

            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on resume only while nothing is loaded, so a list left empty (for example
        // while logged out) is fetched again without a manual pull.
        if (activeListelated == null || activeListelated.size() == 0) {
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        page = 0;
        getFindJobList();
    }

    @Override
    public void onLoad() {
        // With pageCount 2, page 1 gives 2 >= 2, so only the last-page toast shows; page 0
        // advances to 1 and fetches.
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

    /**
     * true shows the overlay with its title and image; false hides only the container, which also
     * hides its children.
     */
    private void onErrorPage(Boolean isError){
        if(isError){
            error_page.setVisibility(View.VISIBLE);
            tv_error_title.setVisibility(View.VISIBLE);
            iv_error_submit.setVisibility(View.VISIBLE);
        }else{
            error_page.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Both overlays retry the same way, starting from page 0.
        switch (v.getId()){
            case R.id.error_page:
                onRefresh();
                break;
            case R.id.empty_page:
                onRefresh();
                break;
            default:
                break;
        }
    }
}
