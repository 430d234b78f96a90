/*
 * Lets a logged-in user change the cash-withdrawal password. A submit click runs validate and,
 * only if it passes, editPassword. validate hashes the typed current password the same way as the
 * value stored on the login user held by UserHolder and compares the two locally. It then checks
 * the new password's length and its confirmation. editPassword posts both hashed passwords with
 * the user's token and closes the screen only when the reply code is 1001, while a progress dialog
 * covers the request.
 */
package com.elberio.qmdg.client;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.MD5Util;
import com.elberio.qmdg.utils.UIUtils;
import com.elberio.qmdg.utils.WebViewUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class EditCashPwdActivity extends BaseActivity implements View.OnClickListener {

	private final static String TAG = LogUtil
			.makeLogTag(EditCashPwdActivity.class);
	private EditText et_current_password;
	private EditText et_password;
	private EditText et_confirm_password;
	private TextView tv_about_cash;
	private Button bt_submit;
	// header
	private Button btn_header_back;
	private Button btn_header_title;
	private Button btn_header_publish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before initHead and initView, because their findViewById
		// lookups need it, and initListener then uses the views those calls found.
		setContentView(R.layout.activity_edit_cash_pwd);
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
		btn_header_title.setText("修改提现密码");
		// The shared header has a publish button that this screen never uses, so it is hidden.
		btn_header_publish.setVisibility(View.GONE);
	}

	@Override
	public void initView() {
		et_current_password = (EditText) findViewById(R.id.et_current_password);
		et_password = (EditText) findViewById(R.id.et_password);
		et_confirm_password = (EditText) findViewById(R.id.et_confirm_password);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		tv_about_cash = (TextView) findViewById(R.id.tv_about_cash);
	}

	@Override
	public void initListener() {
		// header
		btn_header_back.setOnClickListener(this);
		bt_submit.setOnClickListener(this);
		tv_about_cash.setOnClickListener(this);
	}

	/**
	 * There is nothing to fetch up front, because the stored hash is read from UserHolder at the
	 * moment the form is validated.
	 */
	@Override
	public void loadData() {

	}

	@Override
	public void onClick(View v) {
		String oldPass;
		String newPass;
		String newPassAgain;
		switch (v.getId()) {
		case R.id.btn_header_back:
			finish();
			break;
		case R.id.bt_submit:
			oldPass = et_current_password.getText().toString();
			newPass = et_password.getText().toString();
			newPassAgain = et_confirm_password.getText().toString();
			// Nothing goes to the network unless the whole form passes, and validate has already
			// shown a toast and moved focus when it fails.
			if (validate(oldPass, newPass, newPassAgain)) {
				editPassword(oldPass, newPass);
			}
			break;
		case R.id.tv_about_cash:
			WebViewUtil.jumpToWebView(this, "关于提现", "http://wap.service.example/faq/c_finance");
			break;
		default:
			break;
		}

	}

	/**
	 * Checks stop at the first failure: current password present, its hash equal to the stored
	 * one, new password present and exactly 6 characters long, confirmation present and equal to
	 * it. For example, a correct old password with new "12345" fails the length check and moves
	 * focus to et_password. The length check counts characters only and does not check for digits.
	 */
	private boolean validate(String oldPass, String newPass, String newPassAgain) {
		boolean result = false;
		// the stored cash password is the MD5 of the plain password plus a salt
		String currentPass = MD5Util.GetMD5Code(oldPass
				+ "qmdgpay");
		// A null stored value makes currentPass.equals(localPass) return false, so it is reported
		// as a wrong password.
		String localPass = UserHolder.getInstance().getLoginUser()
				.getCash_password();
		if (TextUtils.isEmpty(oldPass)) {
			UIUtils.showToast(getApplicationContext(), "请输入当前密码!", Toast.LENGTH_SHORT);
			et_current_password.requestFocus();
		} else if (!currentPass.equals(localPass)) {
			UIUtils.showToast(getApplicationContext(), "当前密码错误，请重新输入!",
					Toast.LENGTH_SHORT);
			et_current_password.requestFocus();
		} else if (TextUtils.isEmpty(newPass)) {
			UIUtils.showToast(getApplicationContext(), "请输入新密码!",
					Toast.LENGTH_SHORT);
			et_password.requestFocus();
		} else if (newPass.length() != 6) {
			UIUtils.showToast(getApplicationContext(), "提现密码为6位数字",
					Toast.LENGTH_SHORT);
			et_password.requestFocus();
		} else if (TextUtils.isEmpty(newPassAgain)) {
			UIUtils.showToast(getApplicationContext(), "请再次输入新密码!",
					Toast.LENGTH_SHORT);
			et_confirm_password.requestFocus();
		} else if (!newPass.equals(newPassAgain)) {
			UIUtils.showToast(getApplicationContext(), "两次输入的密码不一致!",
					Toast.LENGTH_SHORT);
			et_confirm_password.requestFocus();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Both passwords go out hashed with the same suffix used in validate, so they have the same
	 * form as the stored cash_password.
	 */
	private void editPassword(String old_password, String new_password) {
		final ProgressDialog pDialog = ProgressDialog.show(this, null,
				"修改提现密码中...");

		RequestParams params = new RequestParams();
		params.put("token", UserHolder.getInstance().getLoginUser().getToken());
		params.put("old_password",
				MD5Util.GetMD5Code(old_password + "qmdgpay"));
		params.put("new_password",
				MD5Util.GetMD5Code(new_password + "qmdgpay"));

		HttpUtil.post("https://api.service.example/user/changepw", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							LogUtil.e(TAG, response.toString());
							String code = response.getString("code");
							String msg = response.getString("msg");

							// 1001 is the only success code this screen accepts. Any other code
							// shows the server's msg and leaves the form open for another try.
							if (code.equals("1001")) {
								UIUtils.showToast(getApplicationContext(),
										"修改成功!", Toast.LENGTH_SHORT);
								finish();
							} else {
								UIUtils.showToast(getApplicationContext(), msg,
										Toast.LENGTH_SHORT);
							}
						} catch (Exception e) {
							// A reply missing code or msg ends up here with no toast, and the
							// finally block still dismisses the dialog.
							e.printStackTrace();
						} finally {
							pDialog.dismiss();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						pDialog.dismiss();
						UIUtils.showToast(getApplicationContext(), "网络加载失败",
								Toast.LENGTH_SHORT);
					}

					// This overload handles error bodies that parse as JSON, and the one above
					// handles raw text. Both behave the same.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						pDialog.dismiss();
						UIUtils.showToast(getApplicationContext(), "网络加载失败",
								Toast.LENGTH_SHORT);
					}
				});
	}
}
