/*
 * Full-screen web page: the header title and the address both come from the starting Intent's
 * extras, "title" and "url". The same init order as the other screens is used, so the WebView is
 * set up before loadData loads the address into it. Back closes the screen.
 */
package com.elberio.qmdg.client;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.elberio.qmdg.R;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.utils.LogUtil;

/**
 * 网页界面，标题与地址由 extras "title"、"url" 传入
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = LogUtil.makeLogTag(WebViewActivity.class);
	private Button btn_header_back, btn_header_title, btn_header_publish;
	private WebView wv_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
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
		// A missing "title" extra leaves the header empty.
		btn_header_title.setText(getIntent().getStringExtra("title"));
		btn_header_publish.setVisibility(View.INVISIBLE);
	}

	@Override
	public void initView() {
		wv_content = (WebView) findViewById(R.id.wv_content);
		// JavaScript is enabled so that scripts on the loaded pages run.
		wv_content.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links the user follows load inside this WebView rather than
		// opening an external browser.
		wv_content.setWebViewClient(new WebViewClient());
	}

	@Override
	public void initListener() {
		btn_header_back.setOnClickListener(this);
	}

	@Override
	public void loadData() {
		String url = getIntent().getStringExtra("url");
		LogUtil.d(TAG, "打开网页 " + url);
		// Loads the address exactly as passed, with no check on it.
		wv_content.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_back:
			finish();
			break;
		}
	}
}
