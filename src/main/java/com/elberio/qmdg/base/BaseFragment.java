/*
 * Serves as the base for support-library fragments, declaring the init and load hooks that
 * subclasses fill in. error() logs out, shows the expired-login toast and routes the host activity
 * to a screen chosen by user type, using the same mapping as the activity bases.
 */
package com.elberio.qmdg.base;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.elberio.qmdg.IndexActivity;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.business.BusinessLoginActivity;
import com.elberio.qmdg.client.LoginActivity;
import com.elberio.qmdg.utils.UIUtils;

public abstract class BaseFragment extends Fragment {

	// 初始化组件
	public abstract void initView();

	// 初始化组件监听
	public abstract void initListener();

	// 加载数据
	public abstract void loadData();

	// 重写onPause()方法
	public void onPause() {
		super.onPause();

	};

	// 重写onResume()方法
	public void onResume() {
		super.onResume();

	};

	// 用户信息失效
	protected void error() {
		UserHolder.getInstance().loginOut();
		UIUtils.showToast(getActivity(), "登录信息失效，请重新登录",Toast.LENGTH_SHORT);
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		String userType = UserHolder.getInstance().getUserType();
		if (userType == null || "".equals(userType)) {
			intent.setClass(getActivity(), IndexActivity.class);
		} else {
			if (userType.equals("client")) {
				intent.setClass(getActivity(), LoginActivity.class);
			} else if(userType.equals("business")){
				intent.setClass(getActivity(), BusinessLoginActivity.class);
			}
		}
		// Both the start and the finish go through getActivity(), so error() only works while the
		// fragment is attached to an activity.
		getActivity().startActivity(intent);
		getActivity().finish();
	}
  
}
