/*
 * Shows the logged-in user's points total and level badge, taken from the user object held by
 * UserHolder, and makes no network request. Taps are routed to the points detail screen, the
 * points-rules web page or the points mall. The mall opens only when the user's verify value is 3;
 * otherwise a dialog offers to start real-name verification. onCreate binds the header, then the
 * body views, then the listeners, and fills in values last, because loadData writes to views that
 * initView binds.
 */
package com.elberio.qmdg.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.WebViewUtil;

public class MyIntegralActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(MyIntegralActivity.class);

    private Button btn_header_back, btn_header_title, btn_header_publish;
    private TextView tv_integral, tv_integral_rules;
    private ImageView iv_lv;

    private Button bt_integral_mall;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_integral);
        initHead();
        initView();
        initListener();
        loadData();
    }

    /**
     * 初始化头部
     */
    @Override
    public void initHead() {
        // The shared header's title and right-hand button get new labels here. In onClick, the
        // right-hand button opens the points detail screen.
        btn_header_back = findViewById(R.id.btn_header_back);
        btn_header_title = findViewById(R.id.btn_header_title);
        btn_header_publish = findViewById(R.id.btn_header_publish);
        btn_header_title.setText("我的积分");
        btn_header_publish.setText("积分明细");
    }

    /**
     * 初始化视图
     */
    @Override
    public void initView() {
        tv_integral = findViewById(R.id.tv_integral);
        iv_lv = findViewById(R.id.iv_lv);
        bt_integral_mall = findViewById(R.id.bt_integral_mall);
        tv_integral_rules = findViewById(R.id.tv_integral_rules);
    }

    /**
     * 初始化事件监听
     */
    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        btn_header_publish.setOnClickListener(this);
        bt_integral_mall.setOnClickListener(this);
        tv_integral_rules.setOnClickListener(this);
    }

    /**
     * 加载数据
     */
    @Override
    public void loadData() {
        // The values come from the in-memory login user and are read only when loadData runs,
        // which here is once in onCreate. Levels 1 to 6 map to progress_lv1 to progress_lv6; any
        // other level leaves iv_lv with the image it already had.
        tv_integral.setText(String.valueOf(UserHolder.getInstance().getLoginUser().getIntegral()));
        switch (UserHolder.getInstance().getLoginUser().getLevel()) {
            case 1:
                iv_lv.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.progress_lv1));
                break;
            case 2:
                iv_lv.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.progress_lv2));
                break;
            case 3:
                iv_lv.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.progress_lv3));
                break;
            case 4:
                iv_lv.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.progress_lv4));
                break;
            case 5:
                iv_lv.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.progress_lv5));
                break;
            case 6:
                iv_lv.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.progress_lv6));
                break;
        }
    }

    // 点击事件监听
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_back:
                finish();
                break;
            case R.id.bt_integral_mall:
                // A verify value of 3 is the only one that opens the mall page. Every other value,
                // including 0, shows the prompt asking the user to complete real-name
                // verification.
                if (UserHolder.getInstance().getLoginUser().getVerify() == 3) {
                    WebViewUtil.jumpToWebView(this, getResources().getString(R.string.qmdg_qmsc), "http://wap.sample.example/wechat/integral_mall");

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示");
                    builder.setMessage("您还未进行实名认证，无法进入积分商城，是否立即认证？");
                    builder.setPositiveButton("立即认证", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Accepting the prompt opens the verification screen on top of this
                            // one, so the user comes back here after leaving it.
                            startActivity(new Intent(MyIntegralActivity.this, RealNameRegistActivity.class));
                        }
                    });
                    // The negative button has no listener, so it only closes the dialog and keeps
                    // the user on this screen.
                    builder.setNegativeButton("先逛逛", null);
                    builder.create().show();
                }
                break;
            case R.id.tv_integral_rules:
                WebViewUtil.jumpToWebView(this, "积分兑换规则", "http://wap.sample.example/faq/c_score");
                break;
            case R.id.btn_header_publish:
                Intent intent = new Intent(this, IntegralDetailActivity.class);
                startActivity(intent);
                break;
        }
    }


}
