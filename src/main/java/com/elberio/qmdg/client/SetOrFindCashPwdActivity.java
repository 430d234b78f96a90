/*
 * Lets the logged-in user set a withdrawal password, or reset one, using an SMS code. The mode
 * depends on whether the user already has a stored cash password: initHead picks the title from it
 * and getVerifyCode picks the SMS type from it. The code button starts a countdown and requests an
 * SMS. Submit runs validate and, only if that passes, posts the hashed password with the code. On
 * success it stores the same hash on the local user, so the password then counts as set. loadData
 * does nothing; every request starts from a click.
 */
package com.elberio.qmdg.client;

import android.app.ProgressDialog;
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
import com.elberio.qmdg.utils.MD5Util;
import com.elberio.qmdg.utils.TimeCountUtil;
import com.elberio.qmdg.utils.UIUtils;
import com.elberio.qmdg.utils.WebViewUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 设置提现密码
 *
 */
public class SetOrFindCashPwdActivity extends BaseActivity  implements View.OnClickListener{
    private static final String TAG = LogUtil.makeLogTag(SetOrFindCashPwdActivity.class);
    private Button btn_header_back;                     //返回
    private Button btn_header_title;                    //标题
    private Button btn_header_publish;

    private EditText et_password;                       //密码
    private EditText et_confirm_password;               //确认密码
    private EditText et_auth_code;                      //验证码
    private Button bt_get_auth_code;                    //获取验证码按钮
    private Button bt_submit;                           //提交
    private TextView tv_about_cash;                     //关于提现

    /**
     * Replaced with a new instance on each code-button click; the callbacks in getVerifyCode stop
     * whichever instance is current when they run.
     */
    private TimeCountUtil timeCount;                    //定时器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_find_cash_pwd);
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
        // TextUtils.isEmpty is true for both null and "", so either one means set mode; any other
        // value means find mode.
        if (TextUtils.isEmpty(UserHolder.getInstance().getLoginUser().getCash_password())){
            btn_header_title.setText("设置提现密码");
        }else {
            btn_header_title.setText("找回提现密码");
        }

        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        et_password = (EditText) findViewById(R.id.et_password);
        et_confirm_password = (EditText) findViewById(R.id.et_confirm_password);
        et_auth_code = (EditText) findViewById(R.id.et_auth_code);
        bt_get_auth_code = (Button) findViewById(R.id.bt_get_auth_code);
        bt_submit = (Button) findViewById(R.id.bt_submit);
        tv_about_cash = (TextView) findViewById(R.id.tv_about_cash);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        bt_get_auth_code.setOnClickListener(this);
        bt_submit.setOnClickListener(this);
        tv_about_cash.setOnClickListener(this);

    }

    @Override
    public void loadData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_header_back:
                finish();
                break;
            case R.id.bt_get_auth_code:
                //获取验证码
                timeCount = new TimeCountUtil(this, 60000, 1000, bt_get_auth_code);
                timeCount.start();
                et_auth_code.requestFocus();
                getVerifyCode();
                break;
            case R.id.bt_submit:
                String newPass = et_password.getText().toString();
                String newPassAgain = et_confirm_password.getText().toString();
                String vCode = et_auth_code.getText().toString();
                // validate shows its own toast and moves focus itself, so nothing more is done
                // here when it returns false.
                if(validate(newPass,newPassAgain,vCode)){
                    setOrFindCashPwd(newPass,vCode);
                }
                break;
            case R.id.tv_about_cash:
                //(title, url)
                WebViewUtil.jumpToWebView(this, "关于提现", "http://wap.jobapp.example/faq/c_finance");
                break;
            default:
                break;
        }
    }

    /**
     * 验证
     */
    private boolean validate(String newPass,String newPassAgain,String vCode){
        boolean result = false;
        if (TextUtils.isEmpty(newPass)){
            UIUtils.showToast(getApplicationContext(), "请输入新密码!", Toast.LENGTH_SHORT);
            et_password.requestFocus();
            return result;
        }
        // Exactly 6 characters are required; "12345" or "1234567" stops here.
        if (newPass.length() != 6){
            UIUtils.showToast(getApplicationContext(), "提现密码为6位数字", Toast.LENGTH_SHORT);
            et_password.requestFocus();
            return result;
        }
        if (TextUtils.isEmpty(newPassAgain)){
            UIUtils.showToast(getApplicationContext(), "请再次输入新密码!", Toast.LENGTH_SHORT);
            et_confirm_password.requestFocus();
            return result;
        }
        if (!newPass.equals(newPassAgain)){
            UIUtils.showToast(getApplicationContext(), "两次输入的密码不一致!", Toast.LENGTH_SHORT);
            et_confirm_password.requestFocus();
            return result;
        }
        if (TextUtils.isEmpty(vCode)){
            UIUtils.showToast(getApplicationContext(), "请输入接收到的验证码!", Toast.LENGTH_SHORT);
            et_auth_code.requestFocus();
            return result;
        }
        // Exactly 4 characters are required; "123" or "12345" stops here.
        if(vCode.length() != 4){
            UIUtils.showToast(getApplicationContext(), "验证码为您手机接收到的4位数字，请检查后输入", Toast.LENGTH_SHORT);
            et_auth_code.requestFocus();
            return result;
        }
        result = true;
        return result;
    }

    /**
     * 设置或者找回提现密码
     * @param cash_password 密码
     * @param vCode 验证码
     */
    private void setOrFindCashPwd(final String cash_password, String vCode) {
        final ProgressDialog pDialog = ProgressDialog.show(this, null, "设置中...");
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("cash_password", MD5Util.GetMD5Code(cash_password + "qmdgpay"));
        params.put("verify", vCode);
        HttpUtil.post("https://api.jobapp.example/user/createpw", params, new JsonHttpResponseHandler() {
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
                    // Only "1001" counts as success; any other code shows msg and keeps the screen
                    // open so the user can try again.
                    if (code.equals("1001")) {
                        UIUtils.showToast(getApplicationContext(), "设置成功!", Toast.LENGTH_SHORT);
                        //更新本地数据
                        UserHolder.getInstance().getLoginUser().setCash_password(MD5Util.GetMD5Code(cash_password + "qmdgpay"));
                        finish();

                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Placed in finally so the dialog closes even when reading "code" or "msg"
                    // throws.
                    pDialog.dismiss();
                }
            }
        });
    }

    /**
     *    12.设置支付密码
     *    13.找回支付密码
     */
    private void getVerifyCode() {
        RequestParams params = new RequestParams();
        // "12" when no cash password is stored and "13" otherwise, the same test initHead uses to
        // choose the title.
        params.put("type", TextUtils.isEmpty(UserHolder.getInstance().getLoginUser().getCash_password())?"12":"13");
        params.put("phone", UserHolder.getInstance().getLoginUser().getPhone());
        HttpUtil.post("https://api.jobapp.example/sms/send", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                // A transport failure stops the countdown right away instead of leaving it running
                // for a code that was never sent.
                timeCount.stop();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                timeCount.stop();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        UIUtils.showToast(SetOrFindCashPwdActivity.this, "验证码已发送", Toast.LENGTH_SHORT);
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        // A server rejection stops the countdown the same way a network failure
                        // does; only "1001" lets it keep running.
                        timeCount.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A response missing "code" or "msg" also stops the countdown.
                    timeCount.stop();
                }
            }
        });
    }


}
