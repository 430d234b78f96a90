/*
 * Shows the employees attached to one task inside the task-detail activity, either as the sign-up
 * list to pick from or as the list of hired workers with their work state. onActivityCreated reads
 * the task from the arguments, binds the views, sets the click listener and then calls loadData,
 * which picks a request by task status. Each request posts the login token and task id, parses a
 * JSON reply of code, msg and data with Gson into signEmployees or workers, and shows it in the
 * one shared ListView through one of two adapters. The worker requests write the returned status
 * back into newTask and refresh both this fragment's summary text and the host through
 * VisibleByStatus. getSubmitSignsEmployee, submitPayEmployee, sortLevel and
 * lookoverEmployeeLocation are public and are not called within this class.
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
import com.elberio.qmdg.adapter.business.EmployeeSignAdapter;
import com.elberio.qmdg.adapter.business.EmployeeWorkingAdapter;
import com.elberio.qmdg.base.BaseFragment;
import com.elberio.qmdg.bean.Employee;
import com.elberio.qmdg.bean.NewTask;
import com.elberio.qmdg.bean.Sign;
import com.elberio.qmdg.business.BusinessTaskDetailActivity;
import com.elberio.qmdg.business.EmployMapLocationActivity;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every response handler and IsVisibleEmpty cast getActivity() to BusinessTaskDetailActivity, so
 * this fragment can only be hosted by that activity.
 */
public class BusinessTaskEmployeeFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(BusinessTaskEmployeeFragment.class);
    /**
     * Kept from onCreateView because initView looks up every child in it, and the callbacks use
     * its context for toasts and adapters.
     */
    private View view;

    private EmployeeSignAdapter employeeSignAdapter;
    private EmployeeWorkingAdapter employeeWorkingAdapter;

    /**
     * Number of people the task needs, as sent with the sign list; it is handed to
     * EmployeeSignAdapter together with tv_choose.
     */
    private int quota;
    private NewTask newTask; //任务
    /**
     * The same list object is given to EmployeeSignAdapter, so reloads clear and refill it in
     * place rather than replace it, letting the adapter see the new rows.
     */
    private ArrayList<Sign> signEmployees;
    /**
     * Shared by EmployeeWorkingAdapter, the two summary counters and the map screen intent; it
     * stays null until a worker request succeeds.
     */
    private ArrayList<Employee> workers;
    private RelativeLayout rl_empty;
    private TextView tv_all;
    private TextView tv_choose;
    private TextView tv3;
    private TextView tv4;
    private TextView tv5;
    /**
     * Both adapters use this one list view; whichever adapter is created first by a successful
     * request is attached.
     */
    private ListView lv_employee;
    private TextView tv_clear_selected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_task_employee, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires arguments holding a serializable NewTask under "newTask"; loadData and every
        // request read its status and id, so this must run first.
        newTask = (NewTask) this.getArguments().getSerializable("newTask");
        // initView must come before initListener and loadData, as both use the views it looks up.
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
        tv_clear_selected = (TextView) view.findViewById(R.id.tv_clear_selected);
    }

    @Override
    public void loadData() {
        // Status 4 loads the sign list and shows the clear button; 7, 9, 10 and 11 load the worker
        // list with the button hidden. Any other status sends no request and leaves the layout as
        // inflated.
        switch (newTask.getStatus()) {
            case 4: //显示报名列表
                tv_clear_selected.setVisibility(View.VISIBLE);
                getSignEmployeeList();
                break;
            case 7: //调用工作状态接口
                tv_clear_selected.setVisibility(View.GONE);
                getWorkingEmployee();
                break;
            case 9: //调用工作状态接口
                tv_clear_selected.setVisibility(View.GONE);
                getWorkingEmployee();
                break;
            case 10: //调用工作状态接口
                tv_clear_selected.setVisibility(View.GONE);
                getWorkingEmployee();
                break;
            case 11: //调用工作状态接口
                tv_clear_selected.setVisibility(View.GONE);
                getWorkingEmployee();
                break;
        }
    }

    @Override
    public void initListener() {
        tv_clear_selected.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_clear_selected :
                // The sign adapter exists only after a sign list has loaded, so taps before that
                // do nothing.
                if (employeeSignAdapter != null) {
                    employeeSignAdapter.clearChoosed();
                }
                break;
        }
    }

    /**
     * 按等级从高到低排序
     */
    public void sortLevel() {
        // signEmployees and employeeSignAdapter are created by getSignEmployeeList; before a
        // sign list has loaded (or when it is empty) there is nothing to sort.
        if (signEmployees == null || signEmployees.size() == 0) {
            return;
        }
        // Higher level sorts first: levels 2, 5, 3 become 5, 3, 2. Equal levels compare as 0, and
        // Collections.sort keeps their existing order.
        Collections.sort(signEmployees, new Comparator<Sign>() {
            @Override
            public int compare(Sign lhs, Sign rhs) {
                int flag = 0;
                int levellhs = lhs.getLevel();
                int levelrhs = rhs.getLevel();
                if (levellhs < levelrhs) {
                    flag = 1;
                } else if (levellhs > levelrhs) {
                    flag = -1;
                }
                return flag;
            }
        });
        // The adapter holds this same list, so notifying it redraws the rows in the new order. The
        // adapter is always set once signEmployees is non-empty, because both are filled in the
        // same success branch.
        employeeSignAdapter.notifyDataSetChanged();
    }

    /**
     * 报名的雇员列表
     */
    private void getSignEmployeeList() {
        RequestParams params = new RequestParams();
        // Reads the token of the logged-in user held by UserHolder, so a user must be logged in
        // before any request here.
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("id", newTask.getId()); //活动id
        HttpUtil.post("https://api.service.example/active/signs", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // This overload runs when the failed response body is not JSON; the next one runs
                // when it is. Both show the same toast.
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
                    // A missing code or msg throws a JSONException, which the catch below only
                    // prints, leaving the screen as it was.
                    String code = response.getString("code");
                    String msg = response.getString("msg");

                    // Only the exact code "1001" fills the list; a code starting with "1002" shows
                    // the empty layout, any code starting with "2" goes to error(), and anything
                    // else toasts the server's msg.
                    if (code.equals("1001")) {
                        IsVisibleEmpty(false);

                        JSONObject data = response.getJSONObject("data");
                        quota = data.getInt("quota"); //人数
                        // With quota 5 the header reads "共需要5人，已选定" then "0" then "人"; the count
                        // starts at 0 and the adapter is given tv_choose.
                        tv_all.setText("共需要" + quota + "人，已选定");
                        tv_choose.setText("0");
                        tv3.setText("人");

                        JSONArray list = data.getJSONArray("signs");
                        // Date fields in the JSON are parsed with the pattern yyyy-MM-dd HH:mm:ss.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                        // a List of Sign rather than of maps.
                        List<Sign> signs = gson.fromJson(list.toString(), new TypeToken<List<Sign>>(){}.getType());
                        if (signEmployees == null) {  //避免初始化导致组建为空
                            signEmployees = new ArrayList<>();
                        } else {
                            signEmployees.clear();
                        }
                        signEmployees.addAll(signs);
                        // The adapter is built once; later loads clear its picks (which also
                        // resets the count and redraws).
                        if (employeeSignAdapter == null) {
                            employeeSignAdapter = new EmployeeSignAdapter(view.getContext(), signEmployees, quota, tv_choose);
                            lv_employee.setAdapter(employeeSignAdapter);
                        } else {
                            employeeSignAdapter.clearChoosed();
                        }
                    } else if (code.startsWith("1002")) { //空
                        // Showing the empty layout also tells the host to hide its bottom area.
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
     * 提交选定的雇员, 返回工作状态
     */
    public void getSubmitSignsEmployee(String uids) {
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("aid", newTask.getId()); //活动id
        // The ids are sent as one string; its format is left to the caller.
        params.put("uids", uids); //选定雇员的用户id集合
        HttpUtil.post("https://api.service.example/active/select", params, new JsonHttpResponseHandler() {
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
                        JSONObject data = response.getJSONObject("data");
                        final int status = data.getInt("status");

                        JSONArray list = data.getJSONArray("signs");
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Employee> signs = gson.fromJson(list.toString(), new TypeToken<List<Employee>>(){}.getType());
                        // This branch does not clear workers, so the returned rows are added after
                        // any entries already in the list.
                        if (workers == null) {  //避免初始化导致组建为空
                            workers = new ArrayList<>();
                        }
                        workers.addAll(signs);

                        // The new status is stored before VisibleByStatus, so this fragment and
                        // the host both read it; the summary counters read workers, which is
                        // already filled at this point.
                        newTask.setStatus(status);
                        VisibleByStatus(newTask.getStatus());
                        ((BusinessTaskDetailActivity)getActivity()).VisibleByStatus(newTask.getStatus());
                        if (employeeWorkingAdapter == null) {
                            employeeWorkingAdapter = new EmployeeWorkingAdapter(view.getContext(), workers);
                            lv_employee.setAdapter(employeeWorkingAdapter);
                        } else {
                            employeeWorkingAdapter.notifyDataSetChanged();
                        }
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
     * 工作状态列表
     */
    public void getWorkingEmployee() {
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("aid", newTask.getId());
        // Called from loadData for statuses 7, 9, 10 and 11; each success replaces the whole
        // worker list.
        HttpUtil.post("https://api.service.example/active/work", params, new JsonHttpResponseHandler() {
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
                        JSONObject data = response.getJSONObject("data");
                        JSONArray list = data.getJSONArray("signs");
                        final int status = data.getInt("status");

                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Employee> signs = gson.fromJson(list.toString(), new TypeToken<List<Employee>>(){}.getType());
                        if (workers == null) {  //避免初始化导致组建为空
                            workers = new ArrayList<>();
                        } else {
                            workers.clear();
                        }
                        workers.addAll(signs);
                        // The adapter is created once and later only notified, since it holds the
                        // same workers list.
                        if (employeeWorkingAdapter == null) {
                            employeeWorkingAdapter = new EmployeeWorkingAdapter(view.getContext(), workers);
                            lv_employee.setAdapter(employeeWorkingAdapter);
                        } else {
                            employeeWorkingAdapter.notifyDataSetChanged();
                        }

                        // Runs after the list refresh so the counters in VisibleByStatus see the
                        // new workers.
                        newTask.setStatus(status);
                        VisibleByStatus(newTask.getStatus());
                        ((BusinessTaskDetailActivity)getActivity()).VisibleByStatus(newTask.getStatus());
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
     * 提交支付雇员信息
     */
    public void submitPayEmployee(int type, boolean isAllPay, String uid) {
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("aid", newTask.getId());
        String urlString = "";
        // Paying everyone sends only token and aid; a single payment also sends the uid and the
        // type given by the caller.
        if (isAllPay) {
            urlString = "https://api.service.example/active/paymentall";
        } else {
            params.put("uid", uid);
            params.put("type", type);
            urlString = "https://api.service.example/active/payment";
        }
        HttpUtil.post(urlString, params, new JsonHttpResponseHandler() {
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

                    // Here "1005" is handled exactly like "1001": the reply carries the refreshed
                    // worker list and task status.
                    if (code.equals("1001") || code.equals("1005") ) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray list = data.getJSONArray("signs");
                        final int status = data.getInt("status");

                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Employee> signs = gson.fromJson(list.toString(), new TypeToken<List<Employee>>(){}.getType());
                        if (workers == null) {  //避免初始化导致组建为空
                            workers = new ArrayList<>();
                        } else {
                            workers.clear();
                        }
                        workers.addAll(signs);
                        if (employeeWorkingAdapter == null) {
                            employeeWorkingAdapter = new EmployeeWorkingAdapter(view.getContext(), workers);
                            lv_employee.setAdapter(employeeWorkingAdapter);
                        } else {
                            employeeWorkingAdapter.notifyDataSetChanged();
                        }
                        // After a payment the host's bottom area is shown whatever the new status.
                        newTask.setStatus(status);
                        // VisibleByStatus for status 7, 9, 10 or 11 recounts the summary from the
                        // refreshed workers.
                        VisibleByStatus(newTask.getStatus());
                        ((BusinessTaskDetailActivity)getActivity()).VisibleByStatus(newTask.getStatus());
                        ((BusinessTaskDetailActivity)getActivity()).IsHideBottom(false);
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
     * 空布局 是否显示
     * @param b true 显示 false 隐藏
     */
    private void IsVisibleEmpty(boolean b) {
        ((BusinessTaskDetailActivity)getActivity()).IsHideBottom(b);
        // The host's bottom area is hidden while the empty layout shows.
        if (b) {
            // Hides the clear button while the list is empty, since there is nothing to clear.
            rl_empty.setVisibility(View.VISIBLE);
            tv_clear_selected.setVisibility(View.GONE);
        } else {
            // The only call with false is a loaded sign list, where the clear button belongs.
            tv_clear_selected.setVisibility(View.VISIBLE);
            rl_empty.setVisibility(View.GONE);
        }
    }

    /**
     * Status 4 shows the clear button; 7 shows the on-post summary; 9, 10 and 11 show the finished
     * summary; any other status changes nothing.
     */
    public void VisibleByStatus(int status) {
        switch (status) {
            case 4 :
                tv_clear_selected.setVisibility(View.VISIBLE);
                break;
            case 7:
                tv_clear_selected.setVisibility(View.GONE);
                workingStateTips(); //提示
                break;
            case 9:
                tv_clear_selected.setVisibility(View.GONE);
                workingOverTips();
                break;
            case 10:
                tv_clear_selected.setVisibility(View.GONE);
                workingOverTips();
                break;
            case 11:
                tv_clear_selected.setVisibility(View.GONE);
                workingOverTips();
                break;
        }
    }

    /**
     * 工作状态提示
     */
    private void workingStateTips() {
        // Counts workers with status 7 or more as on post and the rest as not: statuses 5, 7 and 8
        // give "已到岗2人，未上岗1人".
        int workingCount = 0;
        int count = 0;
        for (Employee e : workers) {
            if (e.getStatus() >= 7) {
                workingCount++;
            } else if (e.getStatus() < 7) {
                count++;
            }
        }
        tv_all.setText("已到岗");
        tv_choose.setText(workingCount + "");
        tv3.setText("人，未上岗");
        tv4.setText(count + "");
        tv5.setText("人");
    }

    /**
     * 工作结束统计
     */
    private void workingOverTips() {
        // Buckets each worker by exact status 8, 9, 10 or 11, or below 8 as unfinished; a status
        // above 11 is counted in no bucket.
        int workingOver = 0;
        int count = 0;
        int payOverCount = 0; //已工作结算 9
        int finshCount = 0; //工作完成 10
        int nopay = 0; //不付款 11
        for (Employee e : workers) {
            if (e.getStatus() == 8) {
                workingOver++;
            } else if (e.getStatus() < 8) {
                count++;
            } else if (e.getStatus() == 9) {
                payOverCount++;
            } else if (e.getStatus() == 10) {
                finshCount++;
            } else if (e.getStatus() == 11) {
                nopay++;
            }
        }
        // When every worker has status 9 or 11 the completion message replaces the counts; an
        // empty list also gives 0 equal to 0 and shows it.
        if ((payOverCount + nopay) == workers.size() ) {
            tv_all.setText("任务已完成，为雇员评价可赢取积分！");
            tv_choose.setText("");
            tv3.setText("");
            tv4.setText("");
            tv5.setText("");
        } else {
            tv_all.setText("已完成");
            // Statuses 8, 9 and 6 give "已完成2人，未完成1人"; status 10 counts as finished but does not,
            // alone, bring up the completion message.
            tv_choose.setText((workingOver + payOverCount + finshCount + nopay) + "");
            tv3.setText("人，未完成");
            tv4.setText(count + "");
            tv5.setText("人");
        }

    }

    /**
     * 查看雇员工作的位置
     * @param workAddress 工作地点
     * @param lat 工作地点的纬度
     * @param lng 工作地点的经度
     */
    public void lookoverEmployeeLocation(String workAddress, double lat, double lng) {
        // A worker counts as on post at status 7 or more, the same rule workingStateTips uses.
        int workingCount = 0;
        if (workers != null) {
            for (Employee e : workers) {
                if (e.getStatus() >= 7) {
                    workingCount++;
                }
            }
        }
        // The map opens only when at least one worker is on post; otherwise, including before any
        // worker list has loaded, a toast is shown.
        if (workers != null && workers.size() > 0 && workingCount > 0) {
            Intent intent = new Intent(getActivity(), EmployMapLocationActivity.class);
            Bundle bundle = new Bundle();
            // The whole list is passed, including workers not yet on post; putSerializable needs
            // every Employee in it to be serializable.
            bundle.putSerializable("employees", workers);
            bundle.putString("workAddress", workAddress); //工作地点
            bundle.putDouble("lat", lat); //工作地点的纬度
            // Latitude and longitude are those of the work site passed in, not positions of the
            // workers.
            bundle.putDouble("lng", lng); //工作地点的经度
            intent.putExtras(bundle);
            startActivity(intent);
        }else {
            UIUtils.showToast(view.getContext(), "还没有雇员到位", Toast.LENGTH_SHORT);
        }
    }
}
