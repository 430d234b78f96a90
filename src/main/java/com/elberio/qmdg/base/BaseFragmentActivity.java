/*
 * Serves as the base for FragmentActivity screens. In onCreate and onDestroy it adds and removes
 * itself in the UserHolder registry, and it keeps the open flag true only between onResume and
 * onPause. error() is public so that hosted fragments or other callers can trigger it. It logs
 * out, shows a toast, routes by user type and finishes this activity, but unlike the plain
 * activity base it does not stop push.
 */
package com.elberio.qmdg.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.elberio.qmdg.IndexActivity;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.business.BusinessLoginActivity;
import com.elberio.qmdg.client.LoginActivity;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

public abstract class BaseFragmentActivity extends FragmentActivity {
	private static final String TAG = LogUtil.makeLogTag(BaseFragmentActivity.class);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration here is paired with removal in onDestroy, so the registry holds only
		// activities that have been created and not yet destroyed.
		UserHolder.getInstance().addActivity(this);
	}

	protected void onDestroy() {
		super.onDestroy();
		UserHolder.getInstance().removeActivity(this);
	};

	// 初始化组件
	public abstract void initView();

	// 初始化头视图
	public abstract void initHead();

	// 初始化组件监听
	public abstract void initListener();

	// 加载数据
	public abstract void loadData();

	// 用户信息失效
	public void error() {
		UserHolder.getInstance().loginOut();
		UIUtils.showToast(getApplicationContext(), "登录信息失效，请重新登录", Toast.LENGTH_SHORT);
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The type is read after loginOut. Null or empty leads to IndexActivity, "client" to
		// LoginActivity and "business" to BusinessLoginActivity.
		String userType = UserHolder.getInstance().getUserType();
		if (userType == null || "".equals(userType)) {
			intent.setClass(BaseFragmentActivity.this, IndexActivity.class);
		} else {
			if (userType.equals("client")) {
				intent.setClass(BaseFragmentActivity.this, LoginActivity.class);
			} else if(userType.equals("business")){
				intent.setClass(BaseFragmentActivity.this, BusinessLoginActivity.class);
			}
			
		}
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause and set on resume, so the flag is true only while a screen built on
		// this base is in the foreground.
		UserHolder.getInstance().setIsOpen(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UserHolder.getInstance().setIsOpen(true);
	}

}
