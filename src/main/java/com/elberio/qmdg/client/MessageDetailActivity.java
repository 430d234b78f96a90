/*
 * Shows one message's title, time and content, read from the starting Intent's extras under the
 * keys "title", "time" and "content". onCreate runs initHead, initView, initListener and loadData
 * in that order, so the header buttons and TextViews are found before the listener is attached or
 * any text is set. The back button in the header closes the screen.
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
 * 消息详情：显示 MessageListActivity 传来的 title、time、content
 */
public class MessageDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LogUtil.makeLogTag(MessageDetailActivity.class);
    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;

    private TextView tv_title, tv_time, tv_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        initHead();
        initView();
        initListener();
        // Runs last because it writes into the TextViews that initView looks up.
        loadData();
    }

    @Override
    public void initHead() {
        btn_header_back = (Button) findViewById(R.id.btn_header_back);
        btn_header_title = (Button) findViewById(R.id.btn_header_title);
        btn_header_publish = (Button) findViewById(R.id.btn_header_publish);
        btn_header_title.setText("消息详情");
        // INVISIBLE rather than GONE keeps the button's space, so the header layout does not
        // shift.
        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_content = (TextView) findViewById(R.id.tv_content);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        // A missing key gives a null string, and TextView shows null as empty text.
        Bundle bundle = getIntent().getExtras();
        tv_title.setText(bundle.getString("title"));
        tv_time.setText(bundle.getString("time"));
        tv_content.setText(bundle.getString("content"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_back:
                // Closes only this screen and returns to whatever started it.
                finish();
                break;

            default:
                break;
        }
    }
}
