/*
 * Shows the logged-in merchant's account balance and links to recharge, the recharge rules and the
 * spending details. onCreate binds the header and body views, then sets their click handlers, then
 * fills the balance. All clicks go to one onClick switch keyed on the view id.
 */
package com.elberio.qmdg.business;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.client.PaymentDetailActivity;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.WebViewUtil;

/**
 * 商家账户
 *
 */
public class BusinessAccountActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = LogUtil.makeLogTag(BusinessAccountActivity.class);
	private Button btn_header_back, btn_header_title;
	private Button btn_header_publish;
    private TextView tv_account_num;
    private Button bt_recharge;
    private TextView tv_recharge_rules;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_account);
		initHead();
		initView();
		initListener();
		loadData();
	}

	@Override
	public void initHead() {
		btn_header_back = (Button)findViewById(R.id.btn_header_back);
		btn_header_title = (Button)findViewById(R.id.btn_header_title);
		btn_header_publish = (Button)findViewById(R.id.btn_header_publish);
		btn_header_title.setText("我的账户");
		btn_header_publish.setText("消费明细");
	}

	@Override
	public void initView() {
        tv_account_num = (TextView)findViewById(R.id.tv_account_num);
        bt_recharge = (Button)findViewById(R.id.bt_recharge);
        tv_recharge_rules = (TextView)findViewById(R.id.tv_recharge_rules);
	}

	@Override
	public void initListener() {
		btn_header_back.setOnClickListener(this);
		btn_header_publish.setOnClickListener(this);
        bt_recharge.setOnClickListener(this);
        tv_recharge_rules.setOnClickListener(this);
	}

	@Override
	public void loadData() {
		tv_account_num.setText("¥"+ UserHolder.getInstance().getLoginUser().getAccount().replace(".00",""));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.bt_recharge:
                // ACTION_DIAL opens the dialer with the number filled in, and the user still has
                // to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                startActivity(intent);
                break;
            case R.id.tv_recharge_rules:
                // Passes a page title and address to the shared web-view helper, which opens the
                // recharge rules page.
                WebViewUtil.jumpToWebView(this, "充值规则", "http://wap.parttime.example/faq/b_finance");
                break;
			case R.id.btn_header_back:
				// The header back button acts like the system back key.
				onBackPressed();
				break;
			case R.id.btn_header_publish:
				//消费明细
                startActivity(new Intent(this,PaymentDetailActivity.class));
				break;
			default:
				break;
		}
	}
}
