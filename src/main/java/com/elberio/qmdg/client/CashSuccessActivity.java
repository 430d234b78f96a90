/*
 * Shows the result of a cash withdrawal, taking the account name, account number and amount from
 * three string extras, and offers a single done button that closes the screen.
 */
package com.elberio.qmdg.client;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.utils.LogUtil;

/**
 * 客户端提现成功
 */
public class CashSuccessActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(CashSuccessActivity.class);
    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;
    private Button btn_done;

    private TextView tv_zfb_bank, tv_account, tv_cash_num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_success);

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
        // The header back button is hidden, leaving btn_done as the on-screen way to close this
        // screen.
        btn_header_back.setVisibility(View.INVISIBLE);
        btn_header_title.setText("提现详情");
        // The publish slot is hidden but keeps its space, so the title stays where it is in the
        // header.
        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        tv_zfb_bank = (TextView) findViewById(R.id.tv_zfb_bank);
        tv_account = (TextView) findViewById(R.id.tv_account);
        tv_cash_num = (TextView) findViewById(R.id.tv_cash_num);
        btn_done = (Button) findViewById(R.id.btn_done);
    }

    @Override
    public void initListener() {
        btn_done.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        // Each value is read with getString, so the caller must put all three extras as Strings
        // under these keys.
        Bundle bundle = getIntent().getExtras();
        tv_zfb_bank.setText(bundle.getString("account_name")); // 开户名
        tv_account.setText(bundle.getString("account_number")); // 账号
        tv_cash_num.setText(bundle.getString("cash")); // 总额
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                // Closes without setting a result, so a caller waiting on one would get the
                // default of RESULT_CANCELED.
                finish();
                break;

            default:
                break;
        }
    }
}
