/*
 * Shows the account screen: each time it resumes, it posts the login user's token to the refresh
 * endpoint, replaces the held login user with the server's copy and shows that user's balance. All
 * clicks go through onClick. Rows open other screens, the cash-password row either opens password
 * setup or a bottom popup, and the cash button is gated on the user's verify value. The popup dims
 * the activity window through setShadow, and the full alpha comes back both through
 * closePopupWindow and the popup's dismiss listener. The login user in UserHolder is shared state:
 * click handlers read it and refreshUser replaces it.
 */
package com.elberio.qmdg.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * @category 我的账户页面
 */
public class MyAccountActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(MyAccountActivity.class);
    private Button btn_header_back, btn_header_title, btn_header_publish;
    private TextView tv_account_num;
    private RelativeLayout rl_szmx, rl_wdxjq, rl_zhgl, rl_mmgl;
    private Button bt_cash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        initHead();
        initView();
        initListener();

    }

    @Override
    public void initHead() {
        // The publish button is made INVISIBLE, not GONE, so it still takes up its space in the
        // header layout.
        btn_header_back = (Button) findViewById(R.id.btn_header_back);
        btn_header_title = (Button) findViewById(R.id.btn_header_title);
        btn_header_publish = (Button) findViewById(R.id.btn_header_publish);

        btn_header_title.setText("我的账户");
        btn_header_publish.setVisibility(View.INVISIBLE);

    }

    @Override
    public void initView() {
        tv_account_num = (TextView) findViewById(R.id.tv_account_num);

        bt_cash = (Button) findViewById(R.id.bt_cash);
        rl_szmx = (RelativeLayout) findViewById(R.id.rl_szmx);
        rl_wdxjq = (RelativeLayout) findViewById(R.id.rl_wdxjq);
        rl_zhgl = (RelativeLayout) findViewById(R.id.rl_zhgl);
        rl_mmgl = (RelativeLayout) findViewById(R.id.rl_mmgl);

    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        rl_szmx.setOnClickListener(this);
        rl_wdxjq.setOnClickListener(this);
        rl_zhgl.setOnClickListener(this);
        rl_mmgl.setOnClickListener(this);
        bt_cash.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        // Refreshing on every resume means that after the user withdraws, verifies or sets a
        // password in another screen and comes back, the balance and the fields checked in onClick
        // are reloaded from the server.
        super.onResume();
        loadData();
    }

    @Override
    public void loadData() {
        // 更新用户信息
        refreshUser();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_szmx:
                // 收支明细
                startActivity(new Intent(this, PaymentDetailActivity.class));
                break;
            case R.id.rl_zhgl:
                // 提现账户管理
                startActivity(new Intent(this, TxzhglActivity.class));
                break;
            case R.id.rl_mmgl:
                // 弹出popwin
                String cash_password = UserHolder.getInstance().getLoginUser().getCash_password();
                if(TextUtils.isEmpty(cash_password)){
                    startActivity(new Intent(this, SetOrFindCashPwdActivity.class));
                    return;
                }
                showCashPwdPopWindow(rl_mmgl);
                break;
            case R.id.bt_cash:
                // 提现
                // 判断用户是否已经认证
                Integer verify = UserHolder.getInstance().getLoginUser().getVerify();
                // Only a verify value of 3 lets the user reach the withdraw screen; any other
                // value shows the prompt, and the return keeps the withdraw screen from opening
                // underneath it.
                if (verify != 3) {
                    // 弹出对话框
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示");
                    builder.setMessage("您还未进行实名认证，无法提现，是否立即认证？");
                    builder.setPositiveButton("立即认证", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(MyAccountActivity.this, RealNameRegistActivity.class));
                        }
                    });
                    // Passing a null listener makes this button only close the dialog.
                    builder.setNegativeButton("先逛逛", null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    return;
                }
                // 提现
                startActivity(new Intent(this, WithdrawCashActivity.class));
                break;
            case R.id.btn_header_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    /**
     * 刷新用户信息
     */
    protected void refreshUser() {
        // The progress dialog is dismissed on every outcome: in each of the two onFailure
        // overloads and in the finally block of onSuccess, so a parse error cannot leave it on
        // screen.
        final ProgressDialog pDialog = ProgressDialog.show(this, null, "加载中...");
        RequestParams params = new RequestParams();
        String token = UserHolder.getInstance().getLoginUser().getToken();
        params.put("token", token);
        HttpUtil.post("https://api.service.example/user/refresh", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LogUtil.e(TAG, "刷新用户信息，服务器请求失败");
                pDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LogUtil.e(TAG, "刷新用户信息，服务器请求失败");
                pDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    // getString throws if a key is missing; the catch below logs it and the
                    // finally still dismisses the dialog.
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // "1001" means success, codes starting with "2" go to error(), and any other
                    // code only logs the server's msg.
                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        // The pattern tells Gson how to parse date strings in the returned user
                        // object, e.g. "2020-01-31 08:05:00".
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        User userTemp = gson.fromJson(data.toString(), new TypeToken<User>() {
                        }.getType());
                        // 刷新登陆用户信息
                        UserHolder.getInstance().setLoginUser(userTemp);
                        // The balance is read back from UserHolder after the replacement. Removing
                        // ".00" trims whole amounts: "100.00" shows as "¥100", while "12.50" stays
                        // "¥12.50".
                        tv_account_num.setText("¥" + UserHolder.getInstance().getLoginUser().getAccount().replace(".00",""));
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        LogUtil.e(TAG, "刷新用户信息"+msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "刷新用户信息"+e.getMessage());
                } finally{
                    pDialog.dismiss();
                }
            }
        });
    }

    /**
     * 显示popwin
     */
    protected void showCashPwdPopWindow(View popView) {
        // 显示设置或修改密码
        View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_set_find_edit_cash_pwd, null);
        // The anchor view passed in only supplies the window to attach to; the popup's position
        // comes from Gravity.BOTTOM in showAtLocation.
        Button btn_canel = (Button) view.findViewById(R.id.btn_cancel);
        Button btn_edit_cash_pwd = (Button) view.findViewById(R.id.btn_edit_cash_pwd);
        Button btn_find_cash_pwd = (Button) view.findViewById(R.id.btn_find_cash_pwd);
        // Full width and content height; with focus and outside touch enabled, the back key or a
        // touch outside the popup can dismiss it.
        final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);

        // 设置阴影
        setShadow();
        // 设置进入与退出动画
        pop.setAnimationStyle(R.style.pop_anim_style);
        // Each action button opens its screen first and then closes the popup through
        // closePopupWindow, which also brings the window back to full opacity.
        btn_find_cash_pwd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyAccountActivity.this, SetOrFindCashPwdActivity.class));
                closePopupWindow(pop);
            }
        });
        btn_edit_cash_pwd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyAccountActivity.this, EditCashPwdActivity.class));
                closePopupWindow(pop);
            }
        });
        btn_canel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopupWindow(pop);
            }
        });
        // Back or a touch outside closes the popup without closePopupWindow: undo the shadow here too
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // When closePopupWindow dismisses the popup, this listener runs as well and sets
                // alpha to 1 a second time, which changes nothing further.
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
            }
        });
        // 显示在底部位置
        pop.showAtLocation(popView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 设置阴影效果
     */
    protected void setShadow() {
        // Alpha applies to the whole activity window, so the screen behind the popup is drawn at
        // 40 percent opacity while the popup, which is a separate window, stays fully visible.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.4f;
        getWindow().setAttributes(params);
    }

    /**
     * 关闭popwin
     */
    protected void closePopupWindow(PopupWindow popupWindow) {
        // A null popup or one that is already closed is left alone, and the window alpha is not
        // touched in that case.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.alpha = 1f;
            getWindow().setAttributes(params);
        }
    }
}
