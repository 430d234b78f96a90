/*
 * Shows one start button; tapping it stores the value from getVersion through UserHolder, opens
 * IndexActivity and finishes this screen so Back does not return to it. onCreate calls the head,
 * view, listener and data steps in that order. initListener relies on initView having found the
 * button first.
 */
package com.elberio.qmdg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elberio.qmdg.base.BaseActivity;

/**
 * 引导页：每个版本首次打开时显示一次，记录版本号后进入身份选择
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

    private Button bt_start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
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
        bt_start = (Button) findViewById(R.id.bt_start);
    }

    @Override
    public void initListener() {
        bt_start.setOnClickListener(this);
    }

    @Override
    public void loadData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_start: // 开始使用
                UserHolder.getInstance().setIsHaveOpen(getVersion());
                startActivity(new Intent(GuideActivity.this, IndexActivity.class));
                // Calling finish after startActivity takes the guide off the back stack.
                finish();
                break;
        }
    }
}
