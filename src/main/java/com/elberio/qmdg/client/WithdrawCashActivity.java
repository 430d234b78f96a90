/*
 * Lets the logged-in user withdraw part of their balance to a chosen bank or zfb account. onCreate
 * calls initHead, initView, initListener and loadData in that order. loadData shows the balance
 * and calls getCardList, which posts the token and passes one account (or null) to selectAccount;
 * that account is kept in defaultAccount. The submit button checks the limits and then shows a
 * confirmation dialog. Next comes the password prompt in inputCashPwd, and then withDrawCash,
 * which on success updates the balance locally, calls refreshUser, opens CashSuccessActivity and
 * finishes.
 */
package com.elberio.qmdg.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Account;
import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.custom.ClearEditText;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.MD5Util;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawCashActivity extends BaseActivity implements View.OnClickListener {

    // 日志标签
    private static final String TAG = LogUtil.makeLogTag(WithdrawCashActivity.class);
    /**
     * Request code used to start TxzhglActivity. onActivityResult matches it together with
     * RESULT_OK to reload the account list.
     */
    private static final  Integer WCREQUESTCODE =1058;
    //顶部
    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;

    // 余额
    private TextView tv_money;
    // 提现金额
    private EditText et_withdraw_cash;
    //添加银行卡
    private RelativeLayout rl_add_yhk;
    // 银行卡图标
    private ImageView iv_bank_icon;
    //开户行
    private TextView tv_khh;
    //银行卡账号
    private TextView tv_yhkzh;
    //空视图
    private TextView tv_none;
    //申请提现
    private Button btn_submit;


    //默认账户
    private Account defaultAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the init methods run, because each of them looks up its
        // views with findViewById. initListener also needs the buttons that initHead and initView
        // have already found.
        setContentView(R.layout.activity_withdraw_cash);

        // 初始化顶部
        initHead();
        // 初始化视图
        initView();
        // 初始化监听器
        initListener();
        // 加载数据
        loadData();

    }

    /**
     * 初始化顶部
     */
    @Override
    public void initHead() {
        //顶部按钮
        btn_header_back = (Button) findViewById(R.id.btn_header_back);
        btn_header_title = (Button) findViewById(R.id.btn_header_title);
        btn_header_publish = (Button) findViewById(R.id.btn_header_publish);

        // INVISIBLE hides the publish button but keeps its layout space, unlike GONE.
        btn_header_title.setText("提现");
        btn_header_publish.setVisibility(View.INVISIBLE);


    }

    /**
     * 初始化视图
     */
    @Override
    public void initView() {
        tv_money = (TextView) findViewById(R.id.tv_money);
        et_withdraw_cash = (EditText) findViewById(R.id.et_withdraw_cash);
        rl_add_yhk = (RelativeLayout) findViewById(R.id.rl_add_yhk);
        iv_bank_icon = (ImageView) findViewById(R.id.iv_bank_icon);
        tv_khh = (TextView) findViewById(R.id.tv_khh);
        tv_yhkzh = (TextView) findViewById(R.id.tv_yhkzh);
        tv_none = (TextView)findViewById(R.id.tv_none);
        btn_submit = (Button)findViewById(R.id.btn_submit);

    }


    /**
     * 初始化监听器
     */
    @Override
    public void initListener() {
        // All three views share this activity as listener, so their clicks are sorted by view id
        // in onClick.
        btn_header_back.setOnClickListener(this);
        rl_add_yhk.setOnClickListener(this);

        btn_submit.setOnClickListener(this);

    }


    /**
     * 加载数据
     */
    @Override
    public void loadData() {
        // The balance is shown as the raw string held by UserHolder. getCardList is asynchronous,
        // so defaultAccount stays null until its response arrives. A submit tap before then gets
        // the "no account" toast.
        tv_money.setText(UserHolder.getInstance().getLoginUser().getAccount());
        getCardList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_back:
                onBackPressed();
                break;
            case R.id.rl_add_yhk:
                Intent intent =new Intent(this, TxzhglActivity.class);
                // The "select" flag is passed to the account screen. Only a RESULT_OK return
                // reloads the list; any other result leaves the current selection as it is.
                intent.putExtra("select",true);
                startActivityForResult(intent,WCREQUESTCODE);
                break;
            case R.id.btn_submit:

                //判断是否设置了提现密码
                if(TextUtils.isEmpty(UserHolder.getInstance().getLoginUser().getCash_password())){
                    // With no cash password stored, the user is offered the screen that sets one.
                    // The return stops the rest of the submit checks.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("您还未设置提现密码，是否现在设置");
                    builder.setTitle("请核对信息");
                    builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(WithdrawCashActivity.this,SetOrFindCashPwdActivity.class));
                        }
                    });

                    builder.setNegativeButton("再等等", null);
                    builder.create().show();
                    return;
                }


                // The checks run in this order: account selected, non-zero balance, amount
                // entered, balance of at least 50, amount between 50 and 2000, and amount not
                // above the balance. Each failed check only shows a toast and sends nothing.
                String cash = et_withdraw_cash.getText().toString();
                //判断是否选择了提现账户
                if(defaultAccount ==null){
                    UIUtils.showToast(getApplicationContext(), "您还没有可提现的账号，请添加", Toast.LENGTH_SHORT);

                }else{
                    try{
                        // Only the exact text "0.00" matches the zero-balance branch. A balance of
                        // "0" is parsed to 0.0 and then fails the under-50 check, which shows the
                        // low-balance toast instead.
                        String account= UserHolder.getInstance().getLoginUser().getAccount();
                        //判断当前账户余额
                        if(account.equals("0.00")){
                            UIUtils.showToast(getApplicationContext(), "您当前的余额为0，请到任务列表中领取并完成任务", Toast.LENGTH_SHORT);
                        }else {
                            //判断是否为空
                            if(TextUtils.isEmpty(cash)){
                                et_withdraw_cash.requestFocus();
                                UIUtils.showToast(getApplicationContext(),"请填写提现金额" , Toast.LENGTH_SHORT);
                                return;
                            }
                            // parseDouble throws on text that is not a number, for the balance or
                            // for the entered amount. The catch below turns that into the generic
                            // error toast.
                            Double accountMoney = Double.parseDouble(account);
                            if(accountMoney<50.00){
                                UIUtils.showToast(getApplicationContext(), "您当前的余额过低，最低提现额度为50元，如有疑问请联系客服4000000000", Toast.LENGTH_SHORT);
                            }else{
                                Double cashMoney = Double.parseDouble(cash);

                                //判断是否能提现
                                if(cashMoney<50.00){
                                    // An amount below the minimum is replaced with 50 in the
                                    // field, so the user must tap again. For example, 30 becomes
                                    // "50" and no request is sent.
                                    et_withdraw_cash.setText("50");
                                    et_withdraw_cash.requestFocus();
                                    UIUtils.showToast(getApplicationContext(), "最低提现额度为50元", Toast.LENGTH_SHORT);
                                }else if(cashMoney>2000.00){
                                    et_withdraw_cash.requestFocus();
                                    // An amount above the daily cap is replaced with 2000 in the
                                    // field; for example, 2500 becomes "2000".
                                    et_withdraw_cash.setText("2000");
                                    UIUtils.showToast(getApplicationContext(), "您提取的额度超过当天最大额度2000元" , Toast.LENGTH_SHORT);
                                }else{
                                    if(cashMoney>accountMoney){
                                        // The field is filled with the balance as a Double string.
                                        // For example, a balance of 120.5 and an input of 150 give
                                        // "120.5", while a balance of 120 gives "120.0".
                                        et_withdraw_cash.setText(""+accountMoney);
                                        et_withdraw_cash.requestFocus();
                                        UIUtils.showToast(getApplicationContext(), "您提取的额度超过账户余额", Toast.LENGTH_SHORT);
                                    }

                                    else{
                                        // Final copies let the anonymous dialog listener capture
                                        // the checked amounts.
                                        final Double finalCashMoney = cashMoney;
                                        final Double finalAccountMoney = accountMoney;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                        builder.setMessage(defaultAccount.getAccount_name() + " " + defaultAccount.getUser_name()+ " " + cashMoney+"元\n"+defaultAccount.getAccount_number());
                                        builder.setTitle("请核对信息");
                                        builder.setPositiveButton("提现", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming only opens the password prompt; the
                                                // withdrawal request is sent only after the password
                                                // matches.
                                                inputCashPwd(finalCashMoney,finalAccountMoney);

                                            }
                                        });

                                        builder.setNegativeButton("填错了", null);
                                        builder.create().show();
                                    }
                                }
                            }

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        UIUtils.showToast(getApplicationContext(), "出错了!", Toast.LENGTH_SHORT);
                    }

                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This reloads the whole list, so the selection is chosen again from the server data
        // rather than from the returned Intent.
        if(requestCode==WCREQUESTCODE&&resultCode==RESULT_OK){
            getCardList();
        }
    }

    /**
     * 获取用户银行卡列表
     */
    private void getCardList() {
        // Every path below, whether network failure, unexpected code, parse exception or success,
        // ends in exactly one selectAccount call. That keeps defaultAccount and the card views in
        // step.
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        HttpUtil.post("https://api.app.example/user/bankandzfb", params, new JsonHttpResponseHandler() {
            //请求失败
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                selectAccount(null);
            }

            //请求失败
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                selectAccount(null);
            }

            //请求成功
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        // The data array is turned back into a string so Gson can map it to a list
                        // of Account. The date format applies to any date fields in Account.
                        JSONArray data = response.getJSONArray("data");
                        //使用Gson解析
                        GsonBuilder gb = new GsonBuilder();
                        gb.setDateFormat("yyyy-MM-dd HH:mm:ss");
                        Gson mGson = gb.create();
                        List<Account> accountListListTmp = mGson.fromJson(data.toString(), new TypeToken<List<Account>>() {
                        }.getType());
                        // 判断是否有缺省的账户，有的话，设置为选中项
                        Boolean haveTacitly = false;
                        // The first account with tacitly equal to 1 is selected, and the loop
                        // stops there.
                        for (Account account : accountListListTmp) {
                            if (account.getTacitly() == 1) {
                                haveTacitly = true;
                                selectAccount(account);
                                break;
                            }
                        }
                        if (!haveTacitly){
                            // 没有缺省的账户，判断时候有账户，有的话设置第一项为选中项
                            if (accountListListTmp.size() > 0) {
                                // With no account marked tacitly, the first one in server order is
                                // used. The return skips the selectAccount(null) below, which is
                                // reached only when the list is empty.
                                selectAccount(accountListListTmp.get(0));
                                return;
                            }
                            selectAccount(null);
                        }
                    } else if(code.equals("1002")){
                        // Code 1002 is treated as having no accounts and shows the empty view
                        // without a toast.
                        selectAccount(null);
                    } else {

                        // Any other code clears the selection and shows the server's msg text.
                        selectAccount(null);
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    selectAccount(null);
                }
            }
        });
    }

    /**
     * The entered password, with a fixed suffix appended, is hashed by MD5Util and compared with
     * the cash_password held in UserHolder. A match calls withDrawCash with the checked amounts. A
     * mismatch only shows a toast, and the dialog closes, so the user must start again from
     * submit.
     */
    private void inputCashPwd(final  Double cashMoney,final  Double accountMoney) {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_cash_pwd, null);
        final ClearEditText et_cash_pwd = (ClearEditText) view.findViewById(R.id.et_cash_pwd);
        AlertDialog dialog02 = new AlertDialog.Builder(this).setTitle("系统提示")
                .setMessage("您将要提现¥" + cashMoney + "元\n请输入您的提现密码。")
                .setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String cashPwd = et_cash_pwd.getText().toString();
                        String md5CashPwd = MD5Util.GetMD5Code(cashPwd + "qmdgpay");
                        if (md5CashPwd.equals(UserHolder.getInstance().getLoginUser().getCash_password())) {
                            withDrawCash(cashMoney,accountMoney);
                        } else {
                            UIUtils.showToast(WithdrawCashActivity.this, "提现密码错误", Toast.LENGTH_SHORT);
                        }
                    }
                })
                .setNegativeButton("取消", null).create();
        dialog02.show();

    }

    /**
     * 申请提现
     * @param cash 提现金额
     * @param accountMoney 账户余额
     */
    private void withDrawCash(final Double cash,final Double accountMoney) {


        // The progress dialog is dismissed in both failure callbacks and in the finally block of
        // onSuccess, so every response closes it.
        final ProgressDialog pDialog = ProgressDialog.show(this, null, "提现申请中...");

        RequestParams params = new RequestParams();
        params.put("token",  UserHolder.getInstance().getLoginUser().getToken());
        // The amount is sent as an int, so the fraction is dropped; for example, 150.75 is sent as
        // 150.
        params.put("money", cash.intValue());
        // The bank id and the bank-or-zfb flag come from defaultAccount at the moment this runs,
        // which is the account selectAccount last stored.
        params.put("bid",  defaultAccount.getBank_id());
        params.put("bankorzfb", defaultAccount.getBankorzfb());
        HttpUtil.post("https://api.app.example/user/cash", params,  new JsonHttpResponseHandler() {
            // 请求失败
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            // 请求失败
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }


            // 请求成功
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {

                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {


                        // The remaining balance is computed locally and the trailing ".0" is
                        // stripped for display. For example, 120.0 - 50.0 gives "70.0", which is
                        // shown as "70", while 120.5 - 50.0 stays "70.5".
                        Double surplusMoney = accountMoney-cash;
                        String surplusMoneyStr = String.valueOf(surplusMoney).replace(".00","").replaceAll("\\.0$","");
                        tv_money.setText(surplusMoneyStr);
                        et_withdraw_cash.setText("");
                        // The holder gets the unstripped value, for example "70.0", until
                        // refreshUser replaces the whole user with server data.
                        UserHolder.getInstance().getLoginUser().setAccount(String.valueOf(surplusMoney));
                        // refreshUser is asynchronous and the activity finishes right after, so
                        // its response only affects UserHolder.
                        refreshUser();

                       Intent  intent = new Intent(WithdrawCashActivity.this, CashSuccessActivity.class);
                        intent.putExtra("account_name",defaultAccount.getAccount_name() );
                        intent.putExtra("account_number",defaultAccount.getAccount_number());
                        intent.putExtra("cash",String.valueOf(cash)+"元");
                        startActivity(intent);
                        finish();

                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    UIUtils.showToast(getApplicationContext(), "未知错误!", Toast.LENGTH_SHORT);
                    e.printStackTrace();
                } finally {
                    // This also runs after finish() on success, so the dialog is dismissed
                    // whichever branch was taken.
                    pDialog.dismiss();
                }
            }
        });

    }

    /**
     * 刷新用户信息
     */
    protected void refreshUser() {


        // Posts the token and, on code 1001, replaces the logged-in user in UserHolder with the
        // returned User. Failures and other codes are only logged, and the local balance set by
        // withDrawCash stays in place.
        RequestParams params = new RequestParams();
        params.put("token",  UserHolder.getInstance().getLoginUser().getToken());
        HttpUtil.post("https://api.app.example/user/refresh",  params,new JsonHttpResponseHandler() {
            //请求失败
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
               LogUtil.e(TAG,"刷新用户信息，服务器请求失败");
            }

            //请求失败
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LogUtil.e(TAG,"刷新用户信息，服务器请求失败");
            }

            //请求成功
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {

                        JSONObject  data = response.getJSONObject("data");
                        //使用Gson解析
                        GsonBuilder gb = new GsonBuilder();
                        gb.setDateFormat("yyyy-MM-dd HH:mm:ss");
                        final Gson mGson = gb.create();
                        User userTemp = mGson.fromJson(data.toString(), new TypeToken<User>() {
                        }.getType());
                        // The stored user is replaced as a whole, so later reads of the balance,
                        // the token and the cash password all use the server's values.
                        UserHolder.getInstance().setLoginUser(userTemp);

                    }  else  if (code.startsWith("2")) {
                        error();
                    } else {
                        LogUtil.e(TAG,"刷新用户信息"+msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG,"刷新用户信息"+ e.getMessage());
                }

            }
        });

    }

    /**
     * 选中卡
     * @param account 选中的账户，为空时显示空视图
     */
    private void selectAccount(Account account) {
        // The field is set before the views are updated, so the submit checks always use the
        // account shown on screen. A null here makes submit show the "no account" toast.
        defaultAccount= account;
        //判断账户是否为空
        if(account!=null){
            tv_none.setVisibility(View.GONE);
            iv_bank_icon.setVisibility(View.VISIBLE);
            tv_khh.setVisibility(View.VISIBLE);
            tv_yhkzh.setVisibility(View.VISIBLE);
            //银行卡图标
            if(account.getBankorzfb()==1){
                iv_bank_icon.setImageDrawable(ContextCompat.getDrawable(this,R.mipmap.zfb));
            }else{
                ImageLoader.getInstance().displayImage("http://files.app.example/file/bank_"+account.getBank_id()+"_icon.png!avatar", iv_bank_icon);
            }
            tv_khh.setText(account.getAccount_name());
            tv_yhkzh.setText(account.getAccount_number());
        }else{
            // With no account, the bank details are hidden with GONE and the empty text is shown
            // in their place.
            tv_none.setVisibility(View.VISIBLE);
            iv_bank_icon.setVisibility(View.GONE);
            tv_khh.setVisibility(View.GONE);
            tv_yhkzh.setVisibility(View.GONE);
        }
    }
}
