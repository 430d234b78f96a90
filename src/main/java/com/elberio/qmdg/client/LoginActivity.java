/*
 * Presents a phone-and-password sign-in screen: onCreate wires the views to one click handler, and
 * onClick routes each tapped view to navigation, the password visibility toggle or sign-in. For
 * sign-in, validate runs its checks in order and stops at the first failure, so only one toast
 * appears and focus moves to the field at fault. login posts the phone number and a salted MD5
 * hash of the password, and keeps a progress dialog up until a callback arrives. On code 1001 it
 * stores the parsed User in UserHolder, marks the session logged in, resumes push delivery and
 * closes the screen.
 */
package com.elberio.qmdg.client;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.custom.ClearEditText;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.MD5Util;
import com.elberio.qmdg.utils.REUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(LoginActivity.class);

    private ImageView iv_close;
    private ClearEditText et_phone;
    private EditText et_password;
    private TextView tv_forget_pass;
    private TextView tv_register_into;
    private Button bt_eye_pass;
    private Button bt_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // initView must run before initListener, because the listeners are attached to the fields
        // initView assigns; initHead and loadData do nothing on this screen.
        initHead();
        initView();
        initListener();
        loadData();
    }

    @Override
    public void initHead() {
    }

    @Override
    public void initView() {
        iv_close = (ImageView) findViewById(R.id.iv_close);
        et_phone = (ClearEditText) findViewById(R.id.et_phone);
        et_password = (EditText) findViewById(R.id.et_password);
        tv_forget_pass = (TextView) findViewById(R.id.tv_forget_pass);
        tv_register_into = (TextView) findViewById(R.id.tv_register_into);
        bt_eye_pass = (Button) findViewById(R.id.bt_eye_pass);
        bt_login = (Button) findViewById(R.id.bt_login);
    }

    @Override
    public void initListener() {
        iv_close.setOnClickListener(this);
        bt_eye_pass.setOnClickListener(this);
        tv_forget_pass.setOnClickListener(this);
        bt_login.setOnClickListener(this);
        tv_register_into.setOnClickListener(this);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void onClick(View v) {
        // Only the two navigation branches assign intent; the other branches never touch it.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.iv_close:
                onBackPressed();
                break;

            case R.id.bt_eye_pass:
                // The button's selected state tracks visibility, where selected means the password
                // is shown as plain text. Each branch swaps the input type and then puts the caret
                // back after the last character.
                if (bt_eye_pass.isSelected()) {
                    bt_eye_pass.setSelected(false);
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    et_password.setSelection(et_password.getText().length());
                } else {
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT);
                    et_password.setSelection(et_password.getText().length());
                    bt_eye_pass.setSelected(true);
                }
                break;

            case R.id.tv_forget_pass:
                intent = new Intent(this, FindPasswordActivity.class);
                startActivity(intent);
                break;

            case R.id.bt_login:
                String userNumber = et_phone.getText().toString();
                String userPassword = et_password.getText().toString();
                // The request goes out only when validate passes; on failure validate has already
                // shown the reason and moved focus.
                if (validate(userNumber, userPassword)) {
                    login(userNumber, userPassword);
                }
                break;

            case R.id.tv_register_into:
                intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Checks run in a fixed order: empty phone, phone format via REUtil.isMobileNum, empty
     * password, then password format via REUtil.isMobilePassword. The first check that fails shows
     * its string-resource toast and focuses its field, and result stays false unless all four
     * pass. For example, a well-formed phone with an empty password stops at the third check and
     * focuses et_password.
     */
    private boolean validate(String userNumber, String userPassword) {
        boolean result = false;
        if (TextUtils.isEmpty(userNumber)) {
            UIUtils.showToast(getApplicationContext(), R.string.message_cellphone_empty, Toast.LENGTH_SHORT);
            et_phone.requestFocus();
        } else if (!REUtil.isMobileNum(userNumber)) {
            UIUtils.showToast(getApplicationContext(), R.string.message_cellphone_wrong, Toast.LENGTH_SHORT);
            et_phone.requestFocus();
        } else if (TextUtils.isEmpty(userPassword)) {
            UIUtils.showToast(getApplicationContext(), R.string.message_password_empty, Toast.LENGTH_SHORT);
            et_password.requestFocus();
        } else if (!REUtil.isMobilePassword(userPassword)) {
            UIUtils.showToast(getApplicationContext(), R.string.message_password_wrong, Toast.LENGTH_SHORT);
            et_password.requestFocus();
        } else {
            result = true;
        }
        return result;
    }

    private void login(String phone, String password) {
        // ProgressDialog.show displays the dialog at once, and each callback path below dismisses
        // it.
        final ProgressDialog pDialog = ProgressDialog.show(this, null, "正在登录中...");

        RequestParams params = new RequestParams();
        params.put("phone", phone);
        // The typed password is never sent as it stands. The fixed suffix is appended before
        // hashing, so typing abc123 sends the MD5 of abc123qmdg.
        params.put("password", MD5Util.GetMD5Code(password + "qmdg"));
        HttpUtil.post("https://api.service.example/user/login", params, new JsonHttpResponseHandler() {
            // The two onFailure overloads cover error bodies that arrive as plain text or as JSON,
            // and both react the same way with a dismiss and a network-failure toast.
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
                        JSONObject data = response.getJSONObject("data");
                        // Any Date fields in User are parsed using the pattern yyyy-MM-dd
                        // HH:mm:ss.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        User userTemp = gson.fromJson(data.toString(), new TypeToken<User>() {
                        }.getType());
                        // The user is stored and the login flag set before finish(), so the screen
                        // shown next already sees a logged-in state.
                        UserHolder.getInstance().setLoginUser(userTemp);
                        UserHolder.getInstance().setLoginState(true);
                        // Push delivery through JPush is resumed now that a user is logged in.
                        JPushInterface.resumePush(getApplicationContext());
                        finish();
                    } else if (code.equals("1002") || code.equals("1003")) {
                        UIUtils.showToast(getApplicationContext(), "帐号或密码错误，请重新登录", Toast.LENGTH_SHORT);
                    } else if (code.equals("1004")) {
                        UIUtils.showToast(getApplicationContext(), "您的帐号已被封禁", Toast.LENGTH_SHORT);
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    UIUtils.showToast(getApplicationContext(), "未知错误，请重新登录", Toast.LENGTH_SHORT);
                    e.printStackTrace();
                } finally {
                    // This runs on every success path, including after finish() and after the
                    // catch.
                    pDialog.dismiss();
                }
            }
        });
    }

}
