/*
 * The second step of merchant registration. It reads phone, password and vcode from the launching
 * Intent and collects company name, contact and address, with intro optional. It then posts all of
 * them to the merchant registration URL. Validation stops at the first empty required field and
 * moves focus to it. Code 1001 shows a WhiteAlert popup anchored to the submit button; any other
 * code toasts the server's msg. backToBusinessLogin returns to the login screen and clears the
 * activities above it.
 */
package com.elberio.qmdg.business;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.custom.WhiteAlert;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.MD5Util;
import com.elberio.qmdg.utils.UIUtils;
import com.elberio.qmdg.utils.UrlUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 商家注册第二步：完善企业信息并提交注册
 */
public class PerfectBusinessInfoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(PerfectBusinessInfoActivity.class);
    private Button btn_header_back, btn_header_title, btn_header_publish;
    private EditText et_company_name, et_contact, et_address, et_intro;
    private Button bt_submit;
    /**
     * These values come from the previous step and are sent with the form; only upass is hashed
     * before sending.
     */
    private String phone, upass, vcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfect_business_info);
        phone = getIntent().getStringExtra("phone");
        upass = getIntent().getStringExtra("upass");
        vcode = getIntent().getStringExtra(BusinessRegisterActivity.VCODE);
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
        btn_header_title.setText("完善企业信息");
        btn_header_publish.setVisibility(View.GONE);
    }

    @Override
    public void initView() {
        et_company_name = (EditText) findViewById(R.id.et_company_name);
        et_contact = (EditText) findViewById(R.id.et_contact);
        et_address = (EditText) findViewById(R.id.et_address);
        et_intro = (EditText) findViewById(R.id.et_intro);
        bt_submit = (Button) findViewById(R.id.bt_submit);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        bt_submit.setOnClickListener(this);
    }

    @Override
    public void loadData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_back:
                onBackPressed();
                break;
            case R.id.bt_submit:
                // Inputs are trimmed, so a field that holds only spaces counts as empty.
                String cname = et_company_name.getText().toString().trim();
                String contact = et_contact.getText().toString().trim();
                String address = et_address.getText().toString().trim();
                // Checks run in screen order and stop at the first failure. For example, with the
                // name filled but the contact blank, only the contact toast shows and focus moves
                // to that field.
                if (TextUtils.isEmpty(cname)) {
                    UIUtils.showToast(getApplicationContext(), "请输入企业名称", Toast.LENGTH_SHORT);
                    et_company_name.requestFocus();
                } else if (TextUtils.isEmpty(contact)) {
                    UIUtils.showToast(getApplicationContext(), "请输入联系人姓名", Toast.LENGTH_SHORT);
                    et_contact.requestFocus();
                } else if (TextUtils.isEmpty(address)) {
                    UIUtils.showToast(getApplicationContext(), "请输入企业地址", Toast.LENGTH_SHORT);
                    et_address.requestFocus();
                } else {
                    // intro is not checked, so an empty introduction is still submitted.
                    register(cname, contact, address, et_intro.getText().toString().trim());
                }
                break;
        }
    }

    private void register(String cname, String contact, String address, String intro) {
        // The three-argument ProgressDialog.show creates a dialog that the user cannot cancel. It
        // stays up until a callback dismisses it, so a second submit cannot start while one is
        // pending.
        final ProgressDialog pDialog = ProgressDialog.show(this, null, "正在提交...");
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        // The password is sent as MD5Util.GetMD5Code of the input with "qmdg" appended; for
        // example, the input abc is passed as abcqmdg. The server side must combine the password
        // the same way for a login to match.
        params.put("upass", MD5Util.GetMD5Code(upass + "qmdg"));
        params.put("vcode", vcode);
        params.put("cname", cname);
        params.put("contact", contact);
        params.put("address", address);
        params.put("intro", intro);
        HttpUtil.post(UrlUtil.adminReg, params, new JsonHttpResponseHandler() {
            // The two onFailure overloads cover plain-text and JSON error bodies. Both dismiss the
            // dialog and show the same toast.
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
                    // getString throws if code or msg is missing. That lands in the catch, which
                    // shows the unknown-error toast.
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // The code is compared as a string, and only "1001" counts as success here.
                    if (code.equals("1001")) {
                        WhiteAlert alert = new WhiteAlert(PerfectBusinessInfoActivity.this);
                        // SUBMIT_REGISTER selects what the popup shows; the zero argument is
                        // passed along unchanged.
                        alert.showNotificationPopWindow(bt_submit, 0, alert.SUBMIT_REGISTER);
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    UIUtils.showToast(getApplicationContext(), "未知错误", Toast.LENGTH_SHORT);
                    e.printStackTrace();
                } finally {
                    // finally dismisses the dialog on every outcome of parsing, including a thrown
                    // exception.
                    pDialog.dismiss();
                }
            }
        });
    }

    /**
     * 注册资料提交后回到商家登录
     */
    public void backToBusinessLogin() {
        Intent intent = new Intent(this, BusinessLoginActivity.class);
        // CLEAR_TOP reuses a BusinessLoginActivity already in the task and closes the activities
        // above it. finish then removes this screen as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
