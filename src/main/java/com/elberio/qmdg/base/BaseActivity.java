/*
 * Serves as the base for plain activities. Each instance adds itself to the UserHolder registry in
 * onCreate and removes itself in onDestroy. It also keeps UserHolder's open flag true only while
 * an activity is in the foreground. Subclasses must supply the four init and load hooks. error()
 * handles an expired login by logging out, stopping push, showing a toast and moving to the
 * matching login screen.
 */
package com.elberio.qmdg.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.elberio.qmdg.IndexActivity;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.business.BusinessLoginActivity;
import com.elberio.qmdg.client.LoginActivity;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

public abstract class BaseActivity extends Activity {
	private static final String TAG = LogUtil.makeLogTag(BaseActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserHolder.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UserHolder.getInstance().removeActivity(this);
	}

	// 初始化组件
	public abstract void initView();

	// 初始化头视图
	public abstract void initHead();

	// 初始化组件监听
	public abstract void initListener();

	// 加载数据
	public abstract void loadData();

	// 获取版本名称
	protected String getVersion() {
		// If the package lookup fails, the stack trace is printed and an empty string is returned.
		String versionName = "";
		PackageManager pm = getPackageManager();
		try {
			PackageInfo packinfo = pm.getPackageInfo(getPackageName(), 0);
			versionName = packinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	// 用户信息失效
	protected void error() {
		// loginOut runs before the user type is read, so the chosen screen depends on what
		// loginOut leaves in place. A null or empty type goes to IndexActivity, "client" to
		// LoginActivity and "business" to BusinessLoginActivity.
		UserHolder.getInstance().loginOut();
		JPushInterface.stopPush(getApplicationContext());
		UIUtils.showToast(getApplicationContext(), "登录信息失效，请重新登录",
				Toast.LENGTH_SHORT);
		Intent intent = new Intent();
		// If the target already exists in the task, the activities above it are closed instead of
		// a new copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		String userType = UserHolder.getInstance().getUserType();
		if (userType == null || "".equals(userType)) {
			intent.setClass(BaseActivity.this, IndexActivity.class);
		} else {
			if (userType.equals("client")) {
				intent.setClass(BaseActivity.this, LoginActivity.class);
			} else if (userType.equals("business")) {
				intent.setClass(BaseActivity.this, BusinessLoginActivity.class);
			}
		}
		startActivity(intent);
		// Finishing this screen means the back button cannot return to a page that needs the
		// expired login.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		UserHolder.getInstance().setIsOpen(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UserHolder.getInstance().setIsOpen(true);
	}

}
