/*
 * Real-name verification form: the user enters a name and ID number, and the submit button posts
 * them with the login token. onClick checks the fields and calls certification only when both are
 * non-empty. The JSON reply decides the outcome: on success the returned user replaces the one in
 * UserHolder and the screen closes; otherwise a toast or the inherited error() handles it. A
 * progress dialog covers the whole request and is dismissed on both failure callbacks and on every
 * path through onSuccess.
 */
package com.elberio.qmdg.client;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;
import com.elberio.qmdg.utils.UrlUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 实名认证：提交姓名和身份证号，提交后进入审核（verify = 1）
 */
public class RealNameRegistActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(RealNameRegistActivity.class);
    private Button btn_header_back, btn_header_title, btn_header_publish;
    private EditText et_name;
    private EditText et_id_card;
    private Button btn_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_name_regist);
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
        btn_header_title.setText("实名认证");
        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        et_name = (EditText) findViewById(R.id.et_name);
        et_id_card = (EditText) findViewById(R.id.et_id_card);
        btn_submit = (Button) findViewById(R.id.btn_submit);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
    }

    /**
     * Nothing is fetched on entry, so the form always starts empty.
     */
    @Override
    public void loadData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_back:
                finish();
                break;
            case R.id.btn_submit:
                // Both inputs are trimmed, so input made only of spaces counts as empty.
                String name = et_name.getText().toString().trim();
                String idCard = et_id_card.getText().toString().trim();
                // The name is checked first, so only one toast shows even when both fields are
                // blank.
                if (TextUtils.isEmpty(name)) {
                    UIUtils.showToast(getApplicationContext(), "请输入真实姓名", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(idCard)) {
                    UIUtils.showToast(getApplicationContext(), "请输入身份证号码", Toast.LENGTH_SHORT);
                } else {
                    certification(name, idCard);
                }
                break;
        }
    }

    private void certification(String name, String idCard) {
        // Shown before the request starts and closed in every response callback, so the user
        // cannot submit twice while the request is running.
        final ProgressDialog pDialog = ProgressDialog.show(this, null, "提交中...");
        RequestParams params = new RequestParams();
        // The token comes from the current login user held in UserHolder.
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("name", name);
        params.put("id_card", idCard);
        HttpUtil.post(UrlUtil.userCertification, params, new JsonHttpResponseHandler() {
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
                    // Logs the raw reply at error level.
                    LogUtil.e(TAG, response.toString());
                    // getString throws if "code" or "msg" is missing, which falls through to the
                    // catch and shows the unknown-error toast.
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // Code "1001" is the only value treated as success.
                    if (code.equals("1001")) {
                        // 返回的用户信息中 verify 已为 1（审核中）
                        JSONObject data = response.getJSONObject("data");
                        // The date pattern must match the date strings in "data", or Gson fails
                        // while parsing and the catch block runs.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        User userTemp = gson.fromJson(data.toString(), new TypeToken<User>() {
                        }.getType());
                        // Replaces the shared login user, so screens that read UserHolder later,
                        // such as MyFragment in onResume, show the new data.
                        UserHolder.getInstance().setLoginUser(userTemp);
                        UIUtils.showToast(getApplicationContext(), "提交成功，请等待审核", Toast.LENGTH_SHORT);
                        finish();
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        // Other codes show the server's "msg" text unchanged.
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UIUtils.showToast(getApplicationContext(), "未知错误", Toast.LENGTH_SHORT);
                } finally {
                    // Runs after finish() as well, so the dialog is closed before the activity
                    // goes away.
                    pDialog.dismiss();
                }
            }
        });
    }
}
