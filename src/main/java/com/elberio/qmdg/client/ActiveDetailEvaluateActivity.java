/*
 * Shows the rating screen for an activity passed in the "active" intent extra. It fills a star
 * bar, up to four label texts and a content text from that object, and requests the activity's
 * list of ratings by id. loadData starts the request first and then fills the header views from
 * the extra while the reply is pending. The reply is parsed with Gson and appended to a list that
 * a single adapter displays. The publish button sends a user who is not logged in to LoginActivity
 * and a logged-in user to the feedback screen.
 */
package com.elberio.qmdg.client;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.SuggestionFeedbackActivity;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.adapter.ActiveEvaluateAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Active;
import com.elberio.qmdg.bean.Evaluate;
import com.elberio.qmdg.custom.RatingBarView;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActiveDetailEvaluateActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = LogUtil.makeLogTag(ActiveDetailEvaluateActivity.class);
    private Button btn_header_back, btn_header_title, btn_header_publish;

    private RatingBarView rbv_evaluate;
    private LinearLayout ll_evaluates;
    private TextView tv_evaluate_1;
    private TextView tv_evaluate_2;
    private TextView tv_evaluate_3;
    private TextView tv_evaluate_4;
    private TextView tv_content;
    private ListView lv_evaluate;
    /**
     * Ratings returned by the server. The adapter holds this same list, so replies are added to it
     * in place.
     */
    private ArrayList<Evaluate> evaluateList;
    private ActiveEvaluateAdapter activeEvaluateAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_evaluate);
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

        btn_header_title.setText("评价");
        btn_header_publish.setText("我有话说");
    }

    @Override
    public void initView() {
        rbv_evaluate = (RatingBarView) findViewById(R.id.rbv_evaluate);
        ll_evaluates = (LinearLayout) findViewById(R.id.ll_evaluates);
        tv_evaluate_1 = (TextView) findViewById(R.id.tv_evaluate_1);
        tv_evaluate_2 = (TextView) findViewById(R.id.tv_evaluate_2);
        tv_evaluate_3 = (TextView) findViewById(R.id.tv_evaluate_3);
        tv_evaluate_4 = (TextView) findViewById(R.id.tv_evaluate_4);
        tv_content = (TextView) findViewById(R.id.tv_content);
        lv_evaluate = (ListView) findViewById(R.id.lv_evaluate);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        btn_header_publish.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        // Without the "active" extra, nothing is requested or filled, and the views keep their
        // layout defaults.
        if (getIntent().hasExtra("active")) {
            Active active = (Active) getIntent().getSerializableExtra("active");
            // The request is started before the header views are filled; its progress dialog stays
            // up until a callback dismisses it.
            getEvaluateList(active.getId());

            // A null rating hides the label row. A rating with no labels leaves the row's
            // visibility as it already was.
            if (active.getEvaluate() != null) {
                rbv_evaluate.setStar(active.getEvaluate(), true);
                if (active.getEvaluate_label() != null && active.getEvaluate_label().size() > 0) {
                    ll_evaluates.setVisibility(View.VISIBLE);
                    // This local list of label strings hides the field evaluateList, which holds
                    // Evaluate objects.
                    List<String> evaluateList = active.getEvaluate_label();
                    // The list size decides how many of the four label views are shown, filled in
                    // order. For example, with 3 labels, views 1 to 3 show labels 0 to 2 and view
                    // 4 is hidden.
                    if (evaluateList.size() == 1) {
                        tv_evaluate_1.setVisibility(View.VISIBLE);
                        tv_evaluate_2.setVisibility(View.GONE);
                        tv_evaluate_3.setVisibility(View.GONE);
                        tv_evaluate_4.setVisibility(View.GONE);
                        tv_evaluate_1.setText(evaluateList.get(0));
                    } else if (evaluateList.size() == 2) {
                        tv_evaluate_1.setVisibility(View.VISIBLE);
                        tv_evaluate_2.setVisibility(View.VISIBLE);
                        tv_evaluate_3.setVisibility(View.GONE);
                        tv_evaluate_4.setVisibility(View.GONE);
                        tv_evaluate_1.setText(evaluateList.get(0));
                        tv_evaluate_2.setText(evaluateList.get(1));
                    } else if (evaluateList.size() == 3) {
                        tv_evaluate_1.setVisibility(View.VISIBLE);
                        tv_evaluate_2.setVisibility(View.VISIBLE);
                        tv_evaluate_3.setVisibility(View.VISIBLE);
                        tv_evaluate_4.setVisibility(View.GONE);
                        tv_evaluate_1.setText(evaluateList.get(0));
                        tv_evaluate_2.setText(evaluateList.get(1));
                        tv_evaluate_3.setText(evaluateList.get(2));
                    } else if (evaluateList.size() == 4) {
                        tv_evaluate_1.setVisibility(View.VISIBLE);
                        tv_evaluate_2.setVisibility(View.VISIBLE);
                        tv_evaluate_3.setVisibility(View.VISIBLE);
                        tv_evaluate_4.setVisibility(View.VISIBLE);
                        tv_evaluate_1.setText(evaluateList.get(0));
                        tv_evaluate_2.setText(evaluateList.get(1));
                        tv_evaluate_3.setText(evaluateList.get(2));
                        tv_evaluate_4.setText(evaluateList.get(3));
                    }
                }

            } else {
                ll_evaluates.setVisibility(View.GONE);
            }

            // Content that is null or empty hides the text view instead of leaving a blank line.
            if (!TextUtils.isEmpty(active.getContent())) {
                tv_content.setVisibility(View.VISIBLE);
                tv_content.setText(active.getContent());
            } else {
                tv_content.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_back:
                ActiveDetailEvaluateActivity.this.finish();
                break;
            case R.id.btn_header_publish://我有话说
                // Not logged in goes to LoginActivity; otherwise the user is logged in and goes to
                // SuggestionFeedbackActivity.
                if (UserHolder.getInstance().isLogined() == false) {
                    startActivity(new Intent(this,LoginActivity.class));
                }else {
                    if (UserHolder.getInstance().isLogined()){
                        startActivity(new Intent(this, SuggestionFeedbackActivity.class));
                    }
                }
                break;
        }
    }

    private void getEvaluateList(Integer aid) {
        // The dialog is final so every callback can dismiss it, and each outcome does: both
        // failure handlers and the finally block of onSuccess.
        final ProgressDialog pDialog = ProgressDialog.show(ActiveDetailEvaluateActivity.this, null,
                "加载中...");
        RequestParams params = new RequestParams();
        // The token is optional: an anonymous user still gets the rating list, requested by aid
        // alone.
        if (UserHolder.getInstance().isLogined()) {
            params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        }
        params.put("aid", aid);
        HttpUtil.post("https://api.example/active/activerated", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");

                    if (code.equals("1001")) {
                        // Here "data" is itself the JSON array of ratings, with no list or page
                        // wrapper.
                        JSONArray data = response.getJSONArray("data");
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        ArrayList<Evaluate> evaluateListTmp = gson.fromJson(data.toString(), new TypeToken<ArrayList<Evaluate>>() {
                        }.getType());
                        if (evaluateList == null) {
                            evaluateList = new ArrayList<>();
                        }

                        // Results are appended and never cleared. loadData runs only from
                        // onCreate, so one instance makes one request.
                        evaluateList.addAll(evaluateListTmp);
                        // The adapter is created on the first success and only notified after
                        // that, since it shares evaluateList.
                        if (activeEvaluateAdapter == null) {
                            activeEvaluateAdapter = new ActiveEvaluateAdapter(ActiveDetailEvaluateActivity.this, evaluateList);
                            lv_evaluate.setAdapter(activeEvaluateAdapter);
                        } else {
                            activeEvaluateAdapter.notifyDataSetChanged();
                        }
                    } else if (code.startsWith("2")) {
                        // A code starting with "2" is passed to the base class's error(); other
                        // codes other than "1001" show the server's msg.
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parsing failure, such as a missing "code" or "data" key, shows a generic
                    // error toast and leaves the list as it was.
                    UIUtils.showToast(getApplicationContext(), "出错了", Toast.LENGTH_SHORT);
                } finally {
                    pDialog.dismiss();
                }
            }
        });
    }
}
