/*
 * Shows a header with a title and back button plus the app version text. onCreate runs the
 * BaseActivity hooks in order: header lookup, version view lookup, back listener, then the version
 * text, so each step finds the views the earlier ones looked up.
 */
package com.elberio.qmdg;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.utils.LogUtil;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = LogUtil.makeLogTag(AboutUsActivity.class);

    // 头部导航
    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;
    // 版本号
    private TextView text_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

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

        btn_header_title.setText(R.string.about_qmdg);
        // INVISIBLE rather than GONE keeps the unused button's space in the header layout.
        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        text_version = (TextView) findViewById(R.id.text_version);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        // The base class supplies the version; a result of "1.2" would display as "V 1.2".
        String version = "V "+getVersion();
        text_version.setText(version);
    }

    @Override
    public void onClick(View view) {
        // Only the back button is given this listener, so the default case is not reached from
        // this screen.
        switch (view.getId()) {
            case R.id.btn_header_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
