/*
 * Collects a zfb account typed twice, checks that the two entries match, and posts it with the
 * logged-in user's token and nick. onCreate wires the header and the two fields, and the back
 * button asks for confirmation before leaving. addZfb shows a progress dialog until the server
 * answers. A response code of "1001" ends the screen with RESULT_OK; codes starting with "2" go to
 * error(), and any other code shows the server's msg.
 */
package com.elberio.qmdg.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 客户端添加支付宝信息
 */
public class AddZfbActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(AddZfbActivity.class);
    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;
    private Button btn_submit;

    private EditText et_zfb;
    private EditText et_zfb_repeat;
    /**
     * Shows the same nick that addZfb later sends as zfb_name.
     */
    private TextView tv_real_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_zfb);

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
        btn_header_title.setText("编辑支付宝信息");
        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        et_zfb = (EditText) findViewById(R.id.et_zfb);
        et_zfb_repeat = (EditText) findViewById(R.id.et_zfb_repeat);
        tv_real_name = (TextView) findViewById(R.id.tv_real_name);
        btn_submit = (Button) findViewById(R.id.btn_submit);
    }

    @Override
    public void initListener() {
        // Only the back and submit buttons get listeners; the two fields are read when submit is
        // clicked.
        btn_header_back.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        tv_real_name.setText(UserHolder.getInstance().getLoginUser().getNick());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_back:
                // 提示
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Confirmation guards against losing the typed account; "继续编辑" has no listener and
                // just closes the dialog.
                builder.setMessage("您还没有保存当前的支付宝信息!");
                builder.setTitle("提示");
                builder.setPositiveButton("确定退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
                builder.setNegativeButton("继续编辑", null);
                builder.create().show();
                break;

            case R.id.btn_submit:
                String zfb = et_zfb.getText().toString();
                String zfbRepeat = et_zfb_repeat.getText().toString();
                // Checks run in order first field, repeat field, match, and each failure focuses
                // the field to fix.
                if (TextUtils.isEmpty(zfb)) {
                    UIUtils.showToast(getApplicationContext(), "请填写支付宝账号", Toast.LENGTH_SHORT);
                    et_zfb.requestFocus();
                    return;
                }
                if (TextUtils.isEmpty(zfbRepeat)) {
                    UIUtils.showToast(getApplicationContext(), "请确认支付宝账号", Toast.LENGTH_SHORT);
                    et_zfb_repeat.requestFocus();
                    return;
                }
                // Exact string comparison, so a trailing space or a change of case counts: "ab"
                // and "ab " are rejected.
                if (!zfb.equals(zfbRepeat)) {
                    UIUtils.showToast(getApplicationContext(), "两次填写的支付宝账号不一致", Toast.LENGTH_SHORT);
                    et_zfb_repeat.requestFocus();
                    return;
                }
                addZfb(zfb);
                break;

            default:
                break;
        }
    }

    private void addZfb(String zfbStr) {

        // Modal dialog blocks further taps until one of the callbacks dismisses it.
        final ProgressDialog pDialog = ProgressDialog.show(this, null, "添加中...");

        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("zfb_account", zfbStr);
        // The name sent is the stored nick, not anything the user typed on this screen.
        params.put("zfb_name", UserHolder.getInstance().getLoginUser().getNick());
        HttpUtil.post("https://api.service.example/user/zfb", params, new JsonHttpResponseHandler() {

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
                    // "1001" succeeds; e.g. "2001" calls error(), and "1005" would toast the msg
                    // text.
                    if (code.equals("1001")) {
                        setResult(RESULT_OK);
                        // Setting the result first lets the caller see RESULT_OK once this screen
                        // finishes.
                        finish();
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    // A missing "code" or "msg" key lands here and is only printed; finally still
                    // closes the dialog.
                    e.printStackTrace();
                } finally {
                    pDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
