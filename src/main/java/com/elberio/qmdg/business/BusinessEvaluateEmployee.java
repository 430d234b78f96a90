/*
 * Activity that shows and submits the current user's evaluation for one item identified by the
 * intent extra "aid". onCreate finds the views, wires the listeners and then fetches the
 * evaluation state, label list ("label") and person list ("signs") from the server. The fetch, the
 * evaluation submit and the complaint submit all parse the same response shape on code "1001" and
 * hand it to setData. setData switches the screen between an editable state (10) and a read-only
 * state (11), and rebuilds both adapters. Shared fields carry state between these steps:
 * starScore, evaStatus and complain, plus the ids and uids strings that setMarkIds and setUids
 * fill for the submit click.
 */
package com.elberio.qmdg.business;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.adapter.business.EmployeeEvaluateAdapter;
import com.elberio.qmdg.adapter.business.MarkGirdAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Employee;
import com.elberio.qmdg.bean.EvaluateMark;
import com.elberio.qmdg.custom.RatingBarView;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessEvaluateEmployee extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(BusinessEvaluateEmployee.class);
    private RatingBarView custom_ratingbar;
    private GridView gv_mark;
    private EditText et_input_evaluate;
    private RadioButton rb_submit;
    private ListView lv_evaluate_employee;
    private EmployeeEvaluateAdapter employeeEvaluateAdapter;
    private MarkGirdAdapter markGirdAdapter;
    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;
    /**
     * Rating chosen by the user; 0 means nothing is rated yet and blocks submitting. The rating
     * listener writes it, and every successful response overwrites it with the server's "point".
     */
    private int starScore;
    /**
     * Id sent as "aid" with every request; it is 0 when the intent carries no extra.
     */
    private int aid;
    /**
     * Stays 0 until the first successful response arrives. Only 11 makes the back button return
     * RESULT_OK, and setData changes the widgets only for 10 or 11.
     */
    private int evaStatus;

    private TextView tv_evaluate_content;
    /**
     * Server "content" text, shown in tv_evaluate_content once the state is 11.
     */
    private String complain;
    /**
     * Comma-joined ids built by setUids; it starts empty, so a submit with no selection sends "".
     */
    private String uids = "";
    /**
     * Comma-joined label ids built by setMarkIds; it is sent as the "label" parameter and starts
     * empty.
     */
    private String ids = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_evaluate);
        // Read before loadData runs, because the fetch needs aid.
        aid = getIntent().getIntExtra("aid", 0);
        // Order matters: initListener attaches to views that initHead and initView look up, and
        // loadData comes last because setData uses those views.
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
        // This screen has no publish action, so that header button is hidden.
        btn_header_publish.setVisibility(View.GONE);
        btn_header_title.setText("评价");
    }

    @Override
    public void initView() {
        custom_ratingbar = (RatingBarView) findViewById(R.id.custom_ratingbar);
        gv_mark = (GridView) findViewById(R.id.gv_mark);
        et_input_evaluate = (EditText) findViewById(R.id.et_input_evaluate);
        /**
         * 这个只有在评价过之后会显示该评价了的内容。
         */
        tv_evaluate_content = (TextView) findViewById(R.id.tv_evaluate_content);

        rb_submit = (RadioButton) findViewById(R.id.rb_submit);


        lv_evaluate_employee = (ListView) findViewById(R.id.lv_evaluate_employee);

    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        rb_submit.setOnClickListener(this);
        // Keeps starScore in step with the stars, so the submit check sees the latest rating.
        custom_ratingbar.setOnRatingListener(new RatingBarView.OnRatingListener() {
            @Override
            public void onRating(Object bindObject, int RatingScore) {
                starScore = RatingScore;
            }
        });
    }



    @Override
    public void loadData() {
        GetEvaluateEmployee();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_submit:
                //提交评价
                if (starScore != 0) {
                    // Sends the current text and the joined id strings as they stand when the
                    // button is clicked.
                    SubmitEvaluateEmployee(starScore, et_input_evaluate.getText().toString(), ids, uids);
                } else {
                    UIUtils.showToast(this, "请先打分!", Toast.LENGTH_SHORT);
                    rb_submit.setFocusable(true);
                    rb_submit.setChecked(false);
                }

                break;
            case R.id.btn_header_back:
                // Only an item already evaluated (11) reports RESULT_OK to the caller. Otherwise
                // finish() leaves the result unset.
                if (evaStatus == 11) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                }
                finish();

                break;
        }
    }

    private void GetEvaluateEmployee() {
        RequestParams params = new RequestParams();
        // Fetch request: aid plus the logged-in user's token. The reply is handled in onSuccess
        // below.
        params.put("aid", aid);
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        HttpUtil.post("https://api.service.example/active/evaluate", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A missing key or wrong type in the JSON throws inside this try. The exception is
                // only printed and the screen keeps its previous content.
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // Only code "1001" is parsed. Any other code shows the server's msg as a
                    // toast.
                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        //评价状态 10：未评价 11：已评价
                        evaStatus = data.getInt("evastatus");
                        //打分
                        starScore = data.getInt("point");
                        //投诉
                        complain = data.getString("content");
                        // "label" becomes the grid's EvaluateMark list and "signs" becomes the
                        // list's Employee list, each through a Gson TypeToken.
                        JSONArray list2 = data.getJSONArray("label");
                        JSONArray list = data.getJSONArray("signs");
                        // The date format only affects date fields in the beans that Gson fills.
                        GsonBuilder gsonb = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");
                        Gson gson = gsonb.create();
                        ArrayList<EvaluateMark> marks = gson.fromJson(list2.toString(), new TypeToken<List<EvaluateMark>>() {
                        }.getType());
                        ArrayList<Employee> signs = gson.fromJson(list.toString(), new TypeToken<List<Employee>>() {
                        }.getType());
                        //设置数据
                        setData(marks, signs);
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Posts the rating, text, comma-joined label ids and comma-joined uids. A "1001" reply carries
     * the same data as the fetch, so setData redraws the screen, normally in the evaluated state.
     */
    private void SubmitEvaluateEmployee(int point, String content, String label, String uids) {
        RequestParams params = new RequestParams();
        params.put("aid", aid);// activity招聘Id
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("point", point);//打分
        params.put("content", content);//评价内容
        params.put("label", label);//评价标签
        params.put("uids", uids);//印象人Id
        HttpUtil.post("https://api.service.example/active/credit", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                // Unchecks the button so the user can try again after a network failure. The same
                // reset follows every failure path here.
                rb_submit.setChecked(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                rb_submit.setChecked(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        //评价状态 10：未评价 11：已评价
                        evaStatus = data.getInt("evastatus");
                        //打分
                        starScore = data.getInt("point");
                        //投诉
                        complain = data.getString("content");
                        // Same parsing as the fetch, with the two arrays read in the other order.
                        // This makes no difference, since each is parsed from its own key.
                        JSONArray list = data.getJSONArray("signs");
                        JSONArray list2 = data.getJSONArray("label");
                        GsonBuilder gsonb = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");
                        Gson gson = gsonb.create();
                        ArrayList<Employee> signs = gson.fromJson(list.toString(), new TypeToken<List<Employee>>() {
                        }.getType());
                        ArrayList<EvaluateMark> marks = gson.fromJson(list2.toString(), new TypeToken<List<EvaluateMark>>() {
                        }.getType());
                        //设置数据
                        setData(marks, signs);
                    } else {
                        // A server refusal also clears the checked state that the click set.
                        rb_submit.setChecked(false);
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    rb_submit.setChecked(false);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * @param content 投诉内容
     * @param uid     员工的uid
     */
    public void SubmitCompainEmployee(String content, int uid) {
        // Sends a complaint text about one uid for this aid. On success it redraws through setData
        // like the other requests and also shows a success toast.
        RequestParams params = new RequestParams();
        params.put("aid", aid);// activity招聘Id
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("content", content);//投诉内容
        params.put("uid", uid);//投诉的员工Id
        // Failures and refusals uncheck rb_submit even though this request is not started by that
        // button.
        HttpUtil.post("https://api.service.example/feedback/complaint", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                rb_submit.setChecked(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                rb_submit.setChecked(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        // Reads the evaluation state back from the complaint reply, so the screen
                        // reflects any change the server reports.
                        evaStatus = data.getInt("evastatus");
                        //打分
                        starScore = data.getInt("point");
                        //投诉
                        complain = data.getString("content");
                        JSONArray list = data.getJSONArray("signs");
                        JSONArray list2 = data.getJSONArray("label");
                        GsonBuilder gsonb = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss");
                        Gson gson = gsonb.create();
                        ArrayList<Employee> signs = gson.fromJson(list.toString(), new TypeToken<List<Employee>>() {
                        }.getType());
                        ArrayList<EvaluateMark> marks = gson.fromJson(list2.toString(), new TypeToken<List<EvaluateMark>>() {
                        }.getType());
                        //设置数据
                        setData(marks, signs);
                        // Only this request confirms success with a toast; the evaluation submit
                        // relies on the "已评价" label instead.
                        UIUtils.showToast(getApplicationContext(), "提交成功", Toast.LENGTH_SHORT);
                    } else {
                        rb_submit.setChecked(false);
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    rb_submit.setChecked(false);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * isClick decides whether the label grid accepts taps, and isEvaluated is passed to the person
     * list adapter. If evaStatus is neither 10 nor 11, no case runs and they keep their defaults:
     * true and false.
     */
    private void setData(ArrayList<EvaluateMark> marks, ArrayList<Employee> employees) {
        boolean isClick = true;
        boolean isEvaluated = false;
        switch (evaStatus) {
            case 10:
                //评价之前
                et_input_evaluate.setVisibility(View.VISIBLE);
                tv_evaluate_content.setVisibility(View.GONE);
                isClick = true;
                custom_ratingbar.setClickable(true);
                // Shows the server's point, which may be 0 before any rating exists.
                custom_ratingbar.setStar(starScore, false);
                rb_submit.setFocusable(true);
                rb_submit.setChecked(false);
                rb_submit.setText("提交");
                isEvaluated = false;

                break;
            case 11:
                //评价之后
                et_input_evaluate.setVisibility(View.GONE);
                tv_evaluate_content.setVisibility(View.VISIBLE);
                tv_evaluate_content.setText(complain);
                isClick = false;
                // Once evaluated, the button is shown checked and stops taking clicks, so it
                // cannot be submitted twice.
                rb_submit.setFocusable(false);
                rb_submit.setClickable(false);
                rb_submit.setChecked(true);
                rb_submit.setText("已评价");
                custom_ratingbar.setClickable(false);
                custom_ratingbar.setStar(starScore, false);
                isEvaluated = true;
                //发送我的信息改变
                Intent msgIntent = new Intent("userinfo_refresh");
                sendBroadcast(msgIntent);
                break;
        }


        // New adapters are built on every call, so any label or person selection held by the old
        // ones is replaced.
        markGirdAdapter = new MarkGirdAdapter(this, marks, isClick);
        gv_mark.setAdapter(markGirdAdapter);

        employeeEvaluateAdapter = new EmployeeEvaluateAdapter(this, employees, isEvaluated);
        lv_evaluate_employee.setAdapter(employeeEvaluateAdapter);
    }

    //得到选中的用户数据
    public void setUids(ArrayList<Integer> praiseUid) {
        //清空后执行链接语句
        uids = "";
        // Joins with commas and no trailing separator. For example, [3, 7, 9] gives "3" at i=0,
        // then ",7" and ",9", ending as "3,7,9"; an empty list leaves "".
        for (int i = 0; i < praiseUid.size(); i++) {
            if (i == 0) {
                uids = uids + String.valueOf(praiseUid.get(i));
            } else if (i > 0) {
                uids = uids + ",";
                uids = uids + String.valueOf(praiseUid.get(i));
            }
        }
    }

    //得到选择印象的评价Id
    public void setMarkIds(ArrayList<Integer> markIds) {
        //清空后执行链接语句
        ids = "";
        // Same joining as setUids. For example, [2, 5] gives "2,5", which is sent as the "label"
        // parameter on submit.
        for (int i = 0; i < markIds.size(); i++) {
            if (i == 0) {
                ids = ids + String.valueOf(markIds.get(i));
            } else if (i > 0) {
                ids = ids + ",";
                ids = ids + String.valueOf(markIds.get(i));
            }
        }
    }
}
