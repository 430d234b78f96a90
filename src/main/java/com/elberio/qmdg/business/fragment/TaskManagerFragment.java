/*
 * Shows a merchant's task list in one of two tabs, type 1 or type 2 as the type field's comment
 * names them, fetched from the server and shown in a pull-to-refresh list. onViewCreated binds the
 * views and listeners, loads the first page and registers a broadcast receiver, which
 * onDestroyView unregisters. Every reload goes loadData, then onRefresh, then getJobList, which
 * posts the current type with the login token. The reply is parsed into the shared task list that
 * the adapter displays. Tapping a row opens one of two detail screens by the task's length flag,
 * and a "refresh" broadcast reloads the list.
 */
package com.elberio.qmdg.business.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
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
import com.elberio.qmdg.base.BaseFragment;
import com.elberio.qmdg.bean.NewTask;
import com.elberio.qmdg.business.BusinessLongTaskDetailActivity;
import com.elberio.qmdg.business.BusinessTaskDetailActivity;
import com.elberio.qmdg.custom.RefreshLayout;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;
import com.zbar.lib.CaptureActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskManagerFragment extends BaseFragment implements RefreshLayout.OnLoadListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private final static String TAG = LogUtil.makeLogTag(TaskManagerFragment.class);
    private View view;
    private Button btn_header_notification;
    private Button btn_header_search;
    private Button btn_header_saoma;
    private TextView tv_header_title;
    private RadioButton rb_sign_verify;
    private RadioButton rb_task_operate;
    private ListView lv_task_manager;
    private View v_sign_tips;
    private View v_operate_tips;
    private NewTaskAdapter newTaskAdapter;
    private RefreshLayout swipe_container;
    private RelativeLayout rl_empty;
    /**
     * Tasks of the current tab. The adapter is built once on this same list object, so it is only
     * cleared and refilled in place; assigning a new list would leave the adapter showing the old
     * one.
     */
    private List<NewTask> activeListelated;
    /**
     * Page index: onRefresh resets it to 0, and at 0 a successful reply replaces the list instead
     * of appending to it.
     */
    private int page = 0;
    private int pageCount;
    /**
     * Tab selector sent to the server and compared in onSuccess to discard replies for a tab that
     * is no longer current.
     */
    private int type = 1;//1--签到核验，2--任务运营

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_business_task_manager, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initListener();
        // loadData needs the views from initView, and refreshMessageReceiver needs the inflated
        // view's context, so this order is required.
        loadData();
        refreshMessageReceiver();
    }

    @Override
    public void initView() {
        btn_header_saoma = (Button) view.findViewById(R.id.btn_header_saoma);
        tv_header_title = (TextView) view.findViewById(R.id.tv_header_title);
        btn_header_search = (Button) view.findViewById(R.id.btn_header_search);
        btn_header_notification = (Button) view.findViewById(R.id.btn_header_notification);

        tv_header_title.setText("任务管理");
        btn_header_search.setVisibility(View.GONE);
        btn_header_notification.setVisibility(View.GONE);

        rl_empty = (RelativeLayout) view.findViewById(R.id.rl_data_empty);//数据缺省页
        rb_sign_verify = (RadioButton) view.findViewById(R.id.rb_sign_verify);
        rb_task_operate = (RadioButton) view.findViewById(R.id.rb_task_operate);
        v_sign_tips = view.findViewById(R.id.v_sign_tips);
        v_operate_tips = view.findViewById(R.id.v_operate_tips);

        swipe_container = (RefreshLayout) view.findViewById(R.id.swipe_container);
        swipe_container.setColorSchemeResources(R.color.color_bule2, R.color.color_bule, R.color.color_bule2, R.color.color_bule3);
        lv_task_manager = (ListView) view.findViewById(R.id.lv_task_manager);
    }

    @Override
    public void loadData() {
        // The Thread is never started; it is only a Runnable, so post runs its run() on the UI
        // thread, and that in turn runs the inner Runnable that turns on the spinner.
        swipe_container.post(new Thread(new Runnable() {
            @Override
            public void run() {
                swipe_container.setRefreshing(true);
            }
        }));

        // The request starts now, before the posted spinner update has run.
        onRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, so on first display the list is requested both
        // here and from onViewCreated.
        loadData();
    }

    @Override
    public void initListener() {
        btn_header_saoma.setOnClickListener(this);
        swipe_container.setOnRefreshListener(this);
        rb_sign_verify.setOnClickListener(this);
        rb_task_operate.setOnClickListener(this);
        lv_task_manager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the shared list directly, which works because the
                // adapter is built on that same list.
                NewTask newTask = activeListelated.get(position);
                int type = newTask.getLength();//兼职和全职的判断条件标志位
                // A length of 0 opens BusinessTaskDetailActivity and 1 opens
                // BusinessLongTaskDetailActivity; any other value matches no case, so the tap does
                // nothing.
                switch (type) {
                    case 0: //兼职
                        Intent intent = new Intent(view.getContext(), BusinessTaskDetailActivity.class);
                        Bundle bundle = new Bundle();
                        // The detail screen receives the whole task, serialized under the key
                        // "NewTask".
                        bundle.putSerializable("NewTask", newTask);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    case 1://全职
                        Intent intent1 = new Intent(view.getContext(), BusinessLongTaskDetailActivity.class);
                        Bundle bundle1 = new Bundle();
                        bundle1.putSerializable("NewTask", newTask);
                        intent1.putExtras(bundle1);
                        startActivity(intent1);
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both tab buttons are managed by hand: each click checks one, unchecks the other,
        // switches type and reloads, then hides both tip views.
        switch (v.getId()) {
            case R.id.rb_sign_verify:
                rb_task_operate.setChecked(false);
                rb_sign_verify.setChecked(true);
                type = 1;
                loadData();
                v_sign_tips.setVisibility(View.GONE);
                v_operate_tips.setVisibility(View.GONE);
                break;
            case R.id.rb_task_operate:
                rb_task_operate.setChecked(true);
                rb_sign_verify.setChecked(false);
                type = 2;
                loadData();
                v_sign_tips.setVisibility(View.GONE);
                v_operate_tips.setVisibility(View.GONE);
                break;
            case R.id.btn_header_saoma://扫码
                Intent intent = new Intent(view.getContext(), CaptureActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * The type parameter hides the field of the same name. The callback keeps this value, which is
     * the tab the request was made for.
     */
    private void getJobList(int type) {
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("type", type);//[not null]（1--签到核验，2--任务运营）
        // A failure callback, whichever overload fires, stops both spinners on the UI thread and
        // shows the empty view.
        HttpUtil.post("https://api.example/active/merchant", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                swipe_container.post(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showToast(view.getContext().getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                        swipe_container.setLoading(false);
                        swipe_container.setRefreshing(false);
                    }
                });
                IsVisibleEmpty(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                swipe_container.post(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.showToast(view.getContext().getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                        swipe_container.setLoading(false);
                        swipe_container.setRefreshing(false);
                    }
                });
                IsVisibleEmpty(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    // A reply for the tab left before it arrived is dropped.
                    if (type != TaskManagerFragment.this.type) {
                        return;
                    }

                    // A missing "code" or "msg" key throws, and the catch block below then shows
                    // the empty view.
                    String code = response.getString("code");
                    String msg = response.getString("msg");

                    // Only "1001" is a success carrying data. A code starting with "2" goes to the
                    // base class's error(), a code starting with "1002" shows the empty view, and
                    // any other code shows the server's msg as a toast.
                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray activeListJo = data.getJSONArray("list");
                        JSONObject pageJo = data.getJSONObject("page");
                        // NewTask date fields come as text in the form year-month-day
                        // hour:minute:second, so Gson is given that pattern.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<NewTask> activeList = gson.fromJson(activeListJo.toString(), new TypeToken<List<NewTask>>() {
                        }.getType());

                        if (activeListelated == null) {
                            activeListelated = new ArrayList<>();
                        }

                        if (page == 0) {
                            activeListelated.clear();
                        }

                        activeListelated.addAll(activeList);//加载更多
                        // Stores the server's page count from data.page.page_count.
                        pageCount = pageJo.getInt("page_count");

                        // The adapter is built on the first success; later replies only notify it,
                        // because it already holds the refilled list.
                        if (newTaskAdapter == null) {
                            newTaskAdapter = new NewTaskAdapter(getActivity(), activeListelated);
                            lv_task_manager.setAdapter(newTaskAdapter);
                        } else {
                            newTaskAdapter.notifyDataSetChanged();
                        }

                        // The empty view is hidden even when the list that came back has no items.
                        IsVisibleEmpty(false);
                    } else if (code.startsWith("2")) {
                        error();
                    } else if (code.startsWith("1002")) {
                        IsVisibleEmpty(true);
                    } else {
                        UIUtils.showToast(view.getContext(), msg, Toast.LENGTH_SHORT);
                    }

                } catch (Exception e) {
                    // Any parsing error, such as a missing data, list or page key, shows the empty
                    // view.
                    IsVisibleEmpty(true);
                    e.printStackTrace();
                } finally {
                    // Spinners are stopped on every path through onSuccess, including the early
                    // return for a stale tab.
                    swipe_container.post(new Runnable() {
                        @Override
                        public void run() {
                            swipe_container.setLoading(false);
                            swipe_container.setRefreshing(false);
                        }
                    });
                }

            }
        });
    }


    /**
     * true shows the empty-data layout and false hides it; the list view's own visibility is not
     * changed.
     */
    private void IsVisibleEmpty(boolean b) {
        if (b == true) {
            rl_empty.setVisibility(View.VISIBLE);
        } else {
            rl_empty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        // A swipe gesture and loadData both come here, so each refresh restarts at page 0 for the
        // current tab.
        page = 0;
        getJobList(type);
    }

    @Override
    public void onLoad() {
        // Load-more only resets the footer's loading state and requests nothing further.
        swipe_container.setLoading(false);
    }

    private MessageReceiver mMessageReceiver;
    /**
     * Action strings matched by MessageReceiver: "news" is ignored and "refresh" reloads the list.
     */
    public static final String NEW_MESSAGE_RECEIVED_ACTION = "news";//新消息通知
    public static final String REFRESH_DATA_ACTION = "refresh";//刷新数据

    /**
     * 注销注册（与 onViewCreated 中的注册成对）
     */
    @Override
    public void onDestroyView() {
        // The receiver is registered through this same view's context in refreshMessageReceiver,
        // so unregistering here balances that call.
        view.getContext().unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    public void refreshMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // The priority only affects the order of ordered broadcasts; this filter listens for both
        // action strings.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(NEW_MESSAGE_RECEIVED_ACTION);
        filter.addAction(REFRESH_DATA_ACTION);
        view.getContext().registerReceiver(mMessageReceiver, filter);
    }

    /**
     * An inner class, so it can call the fragment's loadData. It lives as long as the registration
     * made in onViewCreated.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only REFRESH_DATA_ACTION leads to a reload; "news" and any other action are ignored.
            if (!NEW_MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                if (REFRESH_DATA_ACTION.equals(intent.getAction())) {
                    loadData();
                }
            }
        }
    }

}
