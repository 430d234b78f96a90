/*
 * Shows the logged-in user's signed-up activities in a pull-to-refresh list that loads more pages
 * as the user scrolls. onActivityCreated finds the views and attaches listeners, then loadData
 * turns on the spinner and calls onRefresh. onRefresh resets page to 0 and onLoad advances it, and
 * both then call getFindJobList. getFindJobList posts the token, type and page to the server,
 * appends the results to one shared list behind the adapter, and takes page and page_count from
 * the reply. Failures roll page back and show the error page, and tapping the empty or error page
 * starts a fresh refresh.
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

/**
 * 已报名列表Fragment
 */
public class SignedFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener, View.OnClickListener{

    private View view;
    private static final String TAG = LogUtil.makeLogTag(SignedFragment.class);
    private ListView lv_signed_job;
    private RefreshLayout swipeLayout;
    private RelatedAdapter relatedAdapter;
    private List<Active> activeListelated;
    /**
     * Zero-based. onRefresh sets it to 0 and onLoad adds 1 before a request, but after a
     * successful reply it is overwritten with the server's "page" value.
     */
    private int page = 0; //分页的页数
    /**
     * Taken from "page_count" in the reply. It stays 0 until the first success, so an early onLoad
     * sees 0 + 1 >= 0 and reports the last page.
     */
    private int pageCount;//总页数
    /**
     * Sent unchanged as the "type" parameter of every request.
     */
    protected int type = 1; //活动类型：1 已报名
    private RelativeLayout empty_page;
    private RelativeLayout error_page;
    private TextView tv_error_title;
    private ImageView iv_error_submit;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because initView looks up every child view from it later.
        view = inflater.inflate(R.layout.fragment_active_child_signed_job,container,false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be found before listeners attach to them, and loadData runs last because it
        // uses swipeLayout.
        initView();
        initListener();
        loadData();
    }

    @Override
    public void initView() {
        swipeLayout=(RefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.color_bule2,R.color.color_bule,R.color.color_bule2,R.color.color_bule3);
        lv_signed_job =(ListView)view.findViewById(R.id.lv_signed_job);
        empty_page = (RelativeLayout) view.findViewById(R.id.empty_page);
        error_page = (RelativeLayout) view.findViewById(R.id.error_page);
        tv_error_title = (TextView) view.findViewById(R.id.tv_error_title);
        iv_error_submit = (ImageView) view.findViewById(R.id.iv_error_submit);
    }
    @Override
    public void loadData() {
        // The runnable is queued on the layout's UI thread, so the spinner turns on after the view
        // is attached. The Thread object only serves as the runnable and is never started.
        swipeLayout.post(new Thread(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        }));
        // Called at once, without waiting for the queued spinner call.
        onRefresh();
    }

    @Override
    public void initListener() {
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadListener(this);
        lv_signed_job.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ActiveDetailActivity.class);
                // The list row id is narrowed to int and passed as "activeId" to the detail
                // screen.
                intent.putExtra("activeId",(int)id);
                startActivity(intent);
            }
        });
        empty_page.setOnClickListener(this);
        error_page.setOnClickListener(this);
    }

    private void getFindJobList() {
        // With no logged-in user no request is sent. Both spinners stop, the empty page shows and
        // the error page hides.
        if(!UserHolder.getInstance().isLogined()){
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setLoading(false);
                    swipeLayout.setRefreshing(false);
                    empty_page.setVisibility(View.VISIBLE);
                    onErrorPage(false);
                }
            });
        }else {
            LogUtil.e(TAG,"当前的页数" + page);
            RequestParams params = new RequestParams();
            params.put("token", UserHolder.getInstance().getLoginUser().getToken());
            params.put("type", type); //获取报名后的活动类型
            params.put("page", page);
            HttpUtil.post("https://api.service.example/active/myactive", params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Undoes the increment made by onLoad. The guard keeps a failed refresh at
                    // page 0.
                    if (page > 0) page--;
                    swipeLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may be detached by the time the callback runs, and
                            // getActivity would then be null.
                            if (getActivity() == null) return;
                            UIUtils.showToast(getActivity().getApplicationContext(),"网络加载失败",Toast.LENGTH_SHORT);
                            swipeLayout.setLoading(false);
                            swipeLayout.setRefreshing(false);
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(true);
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (page > 0) page--;
                    swipeLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) return;
                            UIUtils.showToast(getActivity().getApplicationContext(),"网络加载失败",Toast.LENGTH_SHORT);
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
                        // "1001" carries data, "1002" means no records and empties the list, and
                        // any other code shows the server's msg and rolls back page.
                        if (code.equals("1001")) {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray activeListJo = data.getJSONArray("list");
                            JSONObject pageJo = data.getJSONObject("page");

                            Gson gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                    .create();

                            // 更新活动列表
                            List activeList = gson.fromJson(activeListJo.toString(),new TypeToken<List<Active>>(){}.getType());

                            if(activeListelated==null)
                                activeListelated = new ArrayList<Active>();
                            // Only page 0 clears the list, so a refresh replaces it while
                            // load-more appends to it. For example, 10 items from page 0 plus 10
                            // from page 1 give 20 rows.
                            if(page == 0)
                                activeListelated.clear();
                            // Empty-page visibility is decided from this reply's items alone.
                            if(activeList == null || activeList.size() == 0){
                                empty_page.setVisibility(View.VISIBLE);
                                onErrorPage(false);
                            }else {
                                empty_page.setVisibility(View.GONE);
                                onErrorPage(false);
                            }
                            activeListelated.addAll(activeList);
                            // 更新分页信息
                            page = pageJo.getInt("page");
                            pageCount = pageJo.getInt("page_count");

                            //如果adapter为空就设置适配器
                            if(relatedAdapter == null){
                                relatedAdapter = new RelatedAdapter(getActivity(), activeListelated);
                                lv_signed_job.setAdapter(relatedAdapter);
                            }else {
                                relatedAdapter.notifyDataSetChanged();
                            }
                        }else if(code.equals("1002")){
                            if(activeListelated != null) activeListelated.clear();
                            if(relatedAdapter != null) relatedAdapter.notifyDataSetChanged();
                            empty_page.setVisibility(View.VISIBLE);
                            onErrorPage(false);
                        }else {
                            // Rolls back an onLoad increment so the same page is requested again
                            // on the next load.
                            if (page > 0) page--;
                            UIUtils.showToast(getActivity().getApplicationContext(),msg,Toast.LENGTH_SHORT);
                            empty_page.setVisibility(View.GONE);
                            onErrorPage(true);
                        }
                    } catch (Exception e) {
                        // A missing key or a parse error lands here and shows the error page.
                        e.printStackTrace();
                        empty_page.setVisibility(View.GONE);
                        onErrorPage(true);
                    } finally {
                        // Stops both spinners whichever branch ran.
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
        // Refetches only when no items are held, so a loaded list keeps its page across a resume.
        if(activeListelated == null || activeListelated.size() == 0){
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // Reset before the request so a successful reply clears the old items.
        page = 0;
        getFindJobList();
    }

    @Override
    public void onLoad() {
        // Stops at the last page. The 250 ms delay lets the load indicator appear before it is
        // turned off and the toast shows.
        if(page + 1 >= pageCount){
            swipeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UIUtils.showToast(getActivity().getApplicationContext(),"已经是最后一页",Toast.LENGTH_SHORT);
                    swipeLayout.setLoading(false);
                    swipeLayout.setRefreshing(false);
                }
            }, 250L);
        }else {
            // The counter is advanced before the request so the next page number is sent. A failed
            // request rolls it back.
            page = page + 1;
            getFindJobList();
        }
    }
    /*网络错误时的处理*/
    private void onErrorPage(Boolean isError ){
        // true shows the error page with its title and retry image. false hides only the error
        // page and leaves the child views as they were.
        if(isError){
            error_page.setVisibility(View.VISIBLE);
            tv_error_title.setVisibility(View.VISIBLE);
            iv_error_submit.setVisibility(View.VISIBLE);
        }else {
            error_page.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View v) {
        // Both pages retry with a full refresh from page 0.
        switch (v.getId()){
            case R.id.error_page:
                onRefresh();
                break;
            case R.id.empty_page:
                onRefresh();
                break;
        }
    }
}
