/*
 * Shows the sign-up list for a long-term task so the business can pick workers, and posts the
 * picks back to the server. onActivityCreated reads the task from the arguments, binds the views,
 * sets the click listener and requests the list. Both requests get replies in the same JSON shape,
 * and their handlers update the shared quota, selected count and sign list, the header text, the
 * empty-state panel and the ListView adapter. Tapping tv_look_selected opens EmployedActivity with
 * the task id so the workers already chosen can be viewed.
 */
package com.elberio.qmdg.business.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.elberio.qmdg.adapter.business.LongTaskEmployeeSignAdapter;
import com.elberio.qmdg.base.BaseFragment;
import com.elberio.qmdg.bean.NewTask;
import com.elberio.qmdg.bean.Sign;
import com.elberio.qmdg.business.EmployedActivity;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 长期任务 选定工人
 */
public class BusinessLongTaskEmployeeFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(BusinessLongTaskEmployeeFragment.class);
    private View view;
    private RelativeLayout rl_empty;
    private TextView tv_all, tv_choose, tv3, tv4, tv5, tv_look_selected;
    private ListView lv_employee;
    private LongTaskEmployeeSignAdapter employeeSignAdapter;
    /**
     * Task passed in the fragment arguments under "newTask". It is set in onActivityCreated before
     * any request, because both requests and the click handler read its id.
     */
    private NewTask newTask;
    /**
     * The latest quota and selected_sign values from the server. Each successful reply overwrites
     * them, and they are handed to the adapter when it is built.
     */
    private int quota, selected;
    /**
     * The sign list behind the adapter. It is created on the first successful reply, and after
     * that the same instance is cleared and refilled instead of being replaced.
     */
    private ArrayList<Sign> signEmployees;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root is kept in a field because initView, onClick and both response handlers reach
        // views and the Context through it.
        view = inflater.inflate(R.layout.fragment_logn_task_employee, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must hold a serializable NewTask under "newTask"; a fragment created
        // without arguments fails here with a NullPointerException.
        newTask = (NewTask) getArguments().getSerializable("newTask");

        // The order matters: initListener uses tv_look_selected, which initView binds, and the
        // reply to loadData's request writes to views that initView binds.
        initView();
        initListener();
        loadData();
    }

    @Override
    public void initView() {
        rl_empty = (RelativeLayout) view.findViewById(R.id.rl_empty);
        tv_all = (TextView) view.findViewById(R.id.tv_all);
        tv_choose = (TextView) view.findViewById(R.id.tv_choose);
        tv3 = (TextView) view.findViewById(R.id.tv3);
        tv4 = (TextView) view.findViewById(R.id.tv4);
        tv5 = (TextView) view.findViewById(R.id.tv5);
        lv_employee = (ListView) view.findViewById(R.id.lv_employee);

        tv_look_selected = (TextView) view.findViewById(R.id.tv_look_selected);


    }

    @Override
    public void loadData() {
        getSignEmployeeList();


    }

    @Override
    public void initListener() {
        tv_look_selected.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_look_selected:
                Intent intent = new Intent(view.getContext(), EmployedActivity.class);
                intent.putExtra("id",newTask.getId());
                startActivity(intent);
                break;
        }
    }

    /**
     * 刚进入页面获取签到名单
     */
    private void getSignEmployeeList() {
        // Posts the token, the task id and a fixed type of 1. The callback either fills the
        // counters and the list or shows the empty panel.
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("id", newTask.getId());
        params.put("type", 1);
        HttpUtil.post("https://api.service.example/active/lengthsigns", params, new JsonHttpResponseHandler() {

            // Both failure overloads, one for a text body and one for a JSON body, show the same
            // network-failure toast and change nothing else.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                UIUtils.showToast(view.getContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(view.getContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    // Codes are compared as strings. Exactly "1001" carries data with signs.
                    // Anything starting with "1002" means there are no signs yet. Anything
                    // starting with "2" goes to the base class error(). Any other code only shows
                    // msg as a toast.
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        IsVisibleEmpty(false);
                        JSONObject data = response.getJSONObject("data");
                        quota = data.getInt("quota");
                        selected = data.getInt("selected_sign");
                        // With quota 5 and selected_sign 2, the three views read "共需要5人，已选定", "2"
                        // and "人", which together form one header sentence.
                        tv_all.setText("共需要" + quota+"人" + "，已选定");
                        tv_choose.setText(selected+"");
                        tv3.setText("人");
                        JSONArray list = data.getJSONArray("signs");
                        // Any Date fields in Sign are parsed with this pattern. A date in another
                        // format makes fromJson throw, and the catch below handles it.
                        Gson gson = new GsonBuilder().setDateFormat(
                                "yyyy-MM-dd HH:mm:ss").create();
                        List<Sign> signs = gson.fromJson(list.toString(),
                                new TypeToken<List<Sign>>() {
                                }.getType());
                        if (signEmployees == null) {
                            signEmployees = new ArrayList<>();
                        } else {
                            signEmployees.clear();
                        }
                        signEmployees.addAll(signs);
                        // The adapter is built only on the first successful response. Later
                        // responses drop the picks (the host holds the same list), refill the
                        // same list and call initDate() before notifying.
                        if (employeeSignAdapter == null) {
                            employeeSignAdapter = new LongTaskEmployeeSignAdapter(view.getContext(),
                                    signEmployees,quota,tv_choose,selected);
                            lv_employee.setAdapter(employeeSignAdapter);
                        } else {
                            employeeSignAdapter.getChooseUids().clear();
                            employeeSignAdapter.initDate();
                            employeeSignAdapter.notifyDataSetChanged();
                        }
                    } else if (code.startsWith("1002")) {
                        // This branch still refreshes the counters and the header text from data,
                        // so the counts stay current. The list and the adapter are left as they
                        // were.
                        JSONObject data = response.getJSONObject("data");
                        quota = data.getInt("quota");
                        selected = data.getInt("selected_sign");
                        tv_all.setText("共需要" + quota+"人" + "，已选定");
                        tv_choose.setText(selected+"");
                        tv3.setText("人");
                        IsVisibleEmpty(true);
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(view.getContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * 提交已选定工人
     */
    public void getSubmitSignsEmployee(String uids) {
        // Sends the chosen uids for the task under "aid" rather than "id". uids is sent unchanged,
        // so the caller decides its format. A 1001 reply returns the refreshed list and counts in
        // the same shape as the first load.
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("aid", newTask.getId());
        params.put("uids", uids);
        HttpUtil.post("https://api.service.example/active/lengthselect", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                UIUtils.showToast(view.getContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(view.getContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        IsVisibleEmpty(false);
                        JSONObject data = response.getJSONObject("data");
                        quota = data.getInt("quota");
                        selected = data.getInt("selected_sign");
                        tv_all.setText("共需要" + quota+"人" + "，已选定");
                        tv_choose.setText(selected+"");
                        tv3.setText("人");
                        JSONArray list = data.getJSONArray("signs");
                        Gson gson = new GsonBuilder().setDateFormat(
                                "yyyy-MM-dd HH:mm:ss").create();
                        List<Sign> signs = gson.fromJson(list.toString(),
                                new TypeToken<List<Sign>>() {
                                }.getType());
                        if (signEmployees == null) {
                            signEmployees = new ArrayList<>();
                        } else {
                            signEmployees.clear();
                        }
                        signEmployees.addAll(signs);
                        // The hired picks are dropped (the host holds the same list) and the
                        // adapter is built again with the new quota and selected count.
                        if (employeeSignAdapter != null) {
                            employeeSignAdapter.getChooseUids().clear();
                        }
                        employeeSignAdapter = new LongTaskEmployeeSignAdapter(view.getContext(),
                                signEmployees,quota,tv_choose,selected);
                        lv_employee.setAdapter(employeeSignAdapter);
                    } else if (code.startsWith("1002")) {
                        // In this branch, 1002 shows the empty panel and the server's msg but
                        // leaves quota, selected and the header text unchanged.
                        IsVisibleEmpty(true);
                        UIUtils.showToast(view.getContext(), msg,Toast.LENGTH_SHORT);
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(view.getContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * 显示或隐藏无签到名单的提示
     *
     * @param isVisible
     */
    private void IsVisibleEmpty(boolean isVisible) {
        // GONE, not INVISIBLE, so the panel frees its layout space whenever the list is meant to
        // be shown.
        if (isVisible) {
            rl_empty.setVisibility(View.VISIBLE);
        } else {
            rl_empty.setVisibility(View.GONE);
        }
    }
}
