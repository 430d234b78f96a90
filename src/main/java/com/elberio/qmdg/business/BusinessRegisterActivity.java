/*
 * Runs the first step of merchant registration: the user enters a phone number, requests an SMS
 * code, types the code and a password twice, and Next passes phone, password and code to
 * PerfectBusinessInfoActivity. The code the server returns is stored in verifyCode and validate
 * compares the typed code against it, so Next cannot succeed until a code request has returned
 * successfully. Each request starts a new 60-second countdown on the request button, which the
 * failure paths stop and the code field's focus listener cancels.
 */
package com.elberio.qmdg.business;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.custom.ClearEditText;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.REUtil;
import com.elberio.qmdg.utils.TimeCountUtil;
import com.elberio.qmdg.utils.UIUtils;
import com.elberio.qmdg.utils.WebViewUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class BusinessRegisterActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = LogUtil
            .makeLogTag(BusinessRegisterActivity.class);
    private Button btn_header_back, btn_header_title, btn_header_publish;// 头部
    private ClearEditText et_phone; // 输入的手机号码
    private Button bt_next;// 下一步
    private EditText et_auth_code;// 效验码
    private Button bt_get_auth_code;// 获取效验码
    private EditText et_password, et_confirm_password;// 新密码、确认新密码
    private Button bt_eye_pass;// 查看密码
    private TextView tv_register_xieyi;// 用户注册协议
    private TextView tv_tk;
    /**
     * Starts empty and is set only by a successful code request; validate rejects an empty typed
     * code before comparing, so the empty start value never matches.
     */
    private String verifyCode = "";
    /**
     * Used both as the key of the code in the server's data object and as the extra name for the
     * code passed to the next screen.
     */
    public static final String VCODE = "vcode";
    private TimeCountUtil timeCount;
    private String phone = "";
    private String password = "";
    private String secondPass = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_register);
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
        btn_header_title.setText("新用户注册");
        btn_header_publish.setVisibility(View.GONE);
    }

    @Override
    public void initView() {
        et_phone = (ClearEditText) findViewById(R.id.et_phone);
        et_auth_code = (EditText) findViewById(R.id.et_auth_code);
        bt_get_auth_code = (Button) findViewById(R.id.bt_get_auth_code);
        bt_eye_pass = (Button) findViewById(R.id.bt_eye_pass);
        et_password = (EditText) findViewById(R.id.et_password);
        et_confirm_password = (EditText) findViewById(R.id.et_confirm_password);
        tv_register_xieyi = (TextView) findViewById(R.id.tv_register_xieyi);
        bt_next = (Button) findViewById(R.id.bt_next);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        bt_eye_pass.setOnClickListener(this);
        bt_get_auth_code.setOnClickListener(this);
        bt_next.setOnClickListener(this);
        tv_register_xieyi.setOnClickListener(this);

        et_auth_code
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Once the field loses focus with at least 4 characters typed, the
                        // countdown is cancelled and the button label restored; timeCount stays
                        // null until the first request, hence the null check.
                        if (!hasFocus
                                && et_auth_code.getText().length() >= 4) {
                            if (timeCount != null) {
                                timeCount.cancel();
                                bt_get_auth_code.setText("获取验证码");
                            }
                        }
                    }
                });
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
            case R.id.bt_get_auth_code:// 获取验证码
                phone = et_phone.getText().toString();
                // Only emptiness and length are checked here, so a 10-digit entry is rejected; the
                // full format check runs in validate on Next.
                if (phone.equals("") || phone.length() != 11) {
                    UIUtils.showToast(this, "手机号不合法",
                            Toast.LENGTH_SHORT);
                } else {
                    // 60000 ms with 1000 ms ticks gives a 60-step countdown on the request button;
                    // it starts before the request is sent, and each press replaces the previous
                    // counter object.
                    timeCount = new TimeCountUtil(this,
                            60000L, 1000,
                            bt_get_auth_code);
                    timeCount.start();
                    get_verifyCode("3", phone);
                }

                break;
            case R.id.bt_eye_pass:// 查看密码
                // The button's selected state records whether the passwords are shown: selected
                // means visible, so a press while selected masks both fields again.
                if (bt_eye_pass.isSelected()) {
                    bt_eye_pass.setSelected(false);

                    et_password.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    et_confirm_password.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // Places the cursor at the end of each field's text after the input type
                    // change.
                    et_password.setSelection(et_password.getText().length());
                    et_confirm_password.setSelection(et_confirm_password
                            .getText().length());

                } else {
                    // The plain text class without the password variation shows the characters.
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT);
                    et_confirm_password.setInputType(InputType.TYPE_CLASS_TEXT);
                    et_password.setSelection(et_password.getText().length());
                    et_confirm_password.setSelection(et_confirm_password
                            .getText().length());
                    bt_eye_pass.setSelected(true);
                }

                break;
            case R.id.tv_register_xieyi:// 用户注册协议
                WebViewUtil.jumpToWebView(this, "商户使用协议", "http://wap.jobapp.example/faq/b_notice");
                break;
            case R.id.bt_next:
                Intent intent = new Intent(this,
                        PerfectBusinessInfoActivity.class);
                // 获取手机号码
                String usercellphone = et_phone.getText().toString().trim();
                // 获取用户密码user_password
                String userpassword = et_password.getText().toString().trim();
                // Values are trimmed before validation, so leading or trailing spaces in a
                // password are dropped before it is passed on.
                String secondPass = et_confirm_password.getText().toString()
                        .trim();
                // 获取效验码
                String vcode = et_auth_code.getText().toString().trim();

                if (validate(usercellphone, userpassword, secondPass, vcode)) {
                    // The password travels in the upass extra, next to phone and the code under
                    // VCODE.
                    intent.putExtra("phone", usercellphone);
                    intent.putExtra("upass", userpassword);
                    intent.putExtra(BusinessRegisterActivity.VCODE, vcode);
                    startActivity(intent);
                }

                break;

            default:
                break;
        }
    }

    /**
     * 校验输入的手机号、验证码和密码
     */
    private boolean validate(String userNumber, String userPassword,
                             String confirmPass, String vcode) {
        // Checks run in a fixed order and stop at the first failure, which shows its toast,
        // focuses that field and returns false; for example a valid phone with typed code 1234
        // while verifyCode holds 5678 fails at the code comparison, before any password check.
        boolean result = false;
        if (TextUtils.isEmpty(userNumber)) {
            UIUtils.showToast(getApplicationContext(),
                    R.string.message_cellphone_empty, Toast.LENGTH_SHORT);
            et_phone.requestFocus();
        } else if (!REUtil.isMobileNum(userNumber)) {
            UIUtils.showToast(getApplicationContext(),
                    R.string.message_cellphone_wrong, Toast.LENGTH_SHORT);
            et_phone.requestFocus();
        } else if (TextUtils.isEmpty(vcode)) {
            UIUtils.showToast(getApplicationContext(),
                    R.string.message_vcode_empty, Toast.LENGTH_SHORT);
            et_auth_code.requestFocus();
        } else if (!vcode.equals(verifyCode)) {
            UIUtils.showToast(getApplicationContext(),
                    R.string.message_vcode_error, Toast.LENGTH_SHORT);
            et_auth_code.requestFocus();
        } else if (TextUtils.isEmpty(userPassword)) {
            UIUtils.showToast(getApplicationContext(),
                    R.string.message_password_empty, Toast.LENGTH_SHORT);
            et_password.requestFocus();
        } else if (!REUtil.isMobilePassword(confirmPass)) {
            // The format rule is tested on the confirmation text; since the next check requires it
            // to equal the password, passing both means the password meets the format too.
            UIUtils.showToast(getApplicationContext(),
                    R.string.message_password_wrong, Toast.LENGTH_SHORT);
            et_confirm_password.requestFocus();
        } else if (!confirmPass.equals(userPassword)) {
            UIUtils.showToast(getApplicationContext(),
                    R.string.message_new_password_inconformity,
                    Toast.LENGTH_SHORT);
            et_confirm_password.requestFocus();
        } else {
            result = true;
        }
        return result;
    }



    /*
     * 获取验证码
     * @param type
     *            3 用户注册
     * @param phone
     */
    private void get_verifyCode(String type, String phone) {
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("phone", phone);
        // Posts the type and phone; on code "1001" the code from data is stored for validate and
        // the countdown keeps running, while any other code shows the server's message and stops
        // it.
        HttpUtil.post("https://api.jobapp.example/sms/adminsend", params,
                new JsonHttpResponseHandler() {

                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        UIUtils.showToast(getApplicationContext(), "网络加载失败",
                                Toast.LENGTH_SHORT);
                        // Both failure overloads show a network toast and stop the countdown
                        // started in onClick.
                        timeCount.stop();
                    }

                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        UIUtils.showToast(getApplicationContext(), "网络加载失败",
                                Toast.LENGTH_SHORT);
                        timeCount.stop();
                    }

                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        try {
                            LogUtil.e(TAG, response.toString());
                            String code = response.getString("code");
                            String msg = response.getString("msg");
                            if (code.equals("1001")) {
                                UIUtils.showToast(
                                        BusinessRegisterActivity.this,
                                        "验证码已发送", Toast.LENGTH_SHORT);
                                // 获取验证码
                                JSONObject data = response
                                        .getJSONObject("data");
                                // Overwrites any earlier code, so validate accepts only the code
                                // from the latest successful request.
                                verifyCode = data.getString(VCODE);
                            } else {
                                UIUtils.showToast(getApplicationContext(), msg,
                                        Toast.LENGTH_SHORT);
                                timeCount.stop();
                            }
                        } catch (Exception e) {
                            // A missing code, msg or data key ends here; verifyCode keeps its
                            // previous value and the countdown is stopped.
                            e.printStackTrace();
                            timeCount.stop();
                        }
                    }
                });
    }
}
