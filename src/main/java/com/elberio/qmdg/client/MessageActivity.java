/*
 * Shows two message categories, system and account, each with its latest text and a new-item
 * badge, all read from UserHolder. Tapping a category opens MessageListActivity with a push_type
 * extra of 3 for system or 2 for account, and the header back button finishes the screen. loadData
 * runs only from onCreate, so the texts and badges reflect UserHolder as it was when the screen
 * was created.
 */
package com.elberio.qmdg.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.utils.LogUtil;

public class MessageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(MessageActivity.class);

    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;

    private RelativeLayout rl_sys_msg;
    private RelativeLayout rl_acc_msg;
    private TextView tv_system;
    private TextView tv_sys_new;
    private TextView tv_account;
    private TextView tv_account_new;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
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

        btn_header_title.setText("消息");
        // The header's third button has no role here. INVISIBLE hides it but still keeps its
        // space, so the title stays in place.
        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        rl_sys_msg = (RelativeLayout) findViewById(R.id.rl_sys_msg);
        rl_acc_msg = (RelativeLayout) findViewById(R.id.rl_acc_msg);
        tv_system = (TextView) findViewById(R.id.tv_system);
        tv_sys_new = (TextView) findViewById(R.id.tv_sys_new);
        tv_account = (TextView) findViewById(R.id.tv_account);
        tv_account_new = (TextView) findViewById(R.id.tv_account_new);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        rl_sys_msg.setOnClickListener(this);
        rl_acc_msg.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        // For each category the text comes first, then the badge. A badge is VISIBLE when its flag
        // is true and GONE otherwise, so a hidden badge takes up no room.
        tv_system.setText(UserHolder.getInstance().getSystemMessage());
        if (UserHolder.getInstance().getHaveSystemMessage()) {
            tv_sys_new.setVisibility(View.VISIBLE);
        } else {
            tv_sys_new.setVisibility(View.GONE);
        }

        tv_account.setText(UserHolder.getInstance().getAccountMessage());
        if (UserHolder.getInstance().getHaveAccountMessage()) {
            tv_account_new.setVisibility(View.VISIBLE);
        } else {
            tv_account_new.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rl_sys_msg:
                intent = new Intent(this, MessageListActivity.class);
                // push_type carries the category to MessageListActivity: 3 for system messages
                // here, 2 for account messages in the next branch.
                intent.putExtra("push_type", 3);
                startActivity(intent);
                break;

            case R.id.rl_acc_msg:
                intent = new Intent(this, MessageListActivity.class);
                intent.putExtra("push_type", 2);
                startActivity(intent);
                break;

            case R.id.btn_header_back:
                // Back calls finish() directly, not onBackPressed as the other two screens do.
                finish();
                break;

            default:
                break;
        }
    }
}
