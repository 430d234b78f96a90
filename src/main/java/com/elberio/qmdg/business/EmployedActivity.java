/*
 * Shows the signs for one item id as a list, fetched from the server when the screen opens.
 * onCreate takes the id from the launching Intent, and getSignEmployeeList posts it with the login
 * token and type 2. On success the response's signs are parsed with Gson into signEmployees, which
 * backs a LongTaskSelectedSingsAdapter on lv_employee. The result code decides whether rl_empty is
 * shown or hidden, a server message is toasted, or error() is called.
 */
package com.elberio.qmdg.business;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.adapter.business.LongTaskSelectedSingsAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Sign;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 已录用雇员页面
 */
public class EmployedActivity extends BaseActivity {
    private static final String TAG = LogUtil.makeLogTag(EmployedActivity.class);

    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;

    private ListView lv_employee;
    private ArrayList<Sign> signEmployees;
    private LongTaskSelectedSingsAdapter longTaskSelectedSingsAdapter;
    private RelativeLayout rl_empty;
    /**
     * Item id sent to the server; 0 when the Intent has no id extra.
     */
    private int id=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_long_employed);
        id = getIntent().getIntExtra("id",0);
        initHead();
        initView();
        initListener();
        loadData();
    }

    @Override
    public void initHead() {
        btn_header_back = (Button) findViewById(R.id.btn_header_back);
        btn_header_title = (Button) findViewById(R.id.btn_header_title);
        btn_header_publish = (Button) findViewById(R.id.btn_header_publish);
        btn_header_title.setText("已录用雇员");
        btn_header_publish.setVisibility(View.GONE);
    }

    @Override
    public void initView() {
        rl_empty = (RelativeLayout)findViewById(R.id.rl_empty);

        lv_employee = (ListView) findViewById(R.id.lv_employee);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void loadData() {
        getSignEmployeeList();
    }

    private void getSignEmployeeList() {
        RequestParams params = new RequestParams();
        // The current login user's token is sent with the request.
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("id", id);
        params.put("type", 2);
        HttpUtil.post("https://api.example/active/lengthsigns", params, new JsonHttpResponseHandler() {

            // Both failure overloads show the same toast and leave the list and the empty view as
            // they were.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                UIUtils.showToast(EmployedActivity.this, "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(EmployedActivity.this, "网络加载失败", Toast.LENGTH_SHORT);
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                try {
                    LogUtil.e(TAG, result.toString());
                    // getString throws if code or msg is missing; the catch below then only prints
                    // the trace and nothing on screen changes.
                    String code = result.getString("code");
                    String msg = result.getString("msg");
                    // 1001 must match exactly, while the next two checks are prefixes: for example
                    // 10025 shows the empty view and 2003 goes to error().
                    if (code.equals("1001")) {
                        // The empty view is hidden on success even if the signs array is empty.
                        IsVisibleEmpty(false);
                        JSONArray list = result.getJSONObject("data").getJSONArray("signs");

                        // Dates in the signs must use the yyyy-MM-dd HH:mm:ss form for Gson to
                        // parse them.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        List<Sign> signs = gson.fromJson(list.toString(), new TypeToken<List<Sign>>() {
                        }.getType());
                        // The same list object is cleared and refilled, not replaced, because the
                        // adapter keeps the list it was built with.
                        if (signEmployees == null) {
                            signEmployees = new ArrayList<>();
                        } else {
                            signEmployees.clear();
                        }
                        signEmployees.addAll(signs);
                        // The adapter is attached on the first successful load; later loads only
                        // notify it of the new contents.
                        if (longTaskSelectedSingsAdapter == null) {
                            longTaskSelectedSingsAdapter = new LongTaskSelectedSingsAdapter(EmployedActivity.this, signEmployees);
                            lv_employee.setAdapter(longTaskSelectedSingsAdapter);
                        } else {
                            longTaskSelectedSingsAdapter.notifyDataSetChanged();
                        }

                    } else if (code.startsWith("1002")) {
                        IsVisibleEmpty(true);
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(EmployedActivity.this, msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * true shows rl_empty, false hides it.
     */
    private void IsVisibleEmpty(boolean b) {
        if (b) {
            rl_empty.setVisibility(View.VISIBLE);
        } else {
            rl_empty.setVisibility(View.GONE);
        }
    }

}
