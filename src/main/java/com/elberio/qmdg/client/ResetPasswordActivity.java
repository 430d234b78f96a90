/*
 * Changes or recovers a password, with the mode fixed by the starting intent. When the intent
 * carries both "phone" and "verifyCode" extras, the screen recovers a forgotten password;
 * otherwise it changes the logged-in user's password. onClick sends a submit tap through validate
 * and then to findPassword or editPass. Each request posts MD5Util-hashed passwords to an endpoint
 * picked from UserHolder's user type, "client" or "business", and the login screen opened
 * afterwards follows the same type. A successful change logs the user out before opening the login
 * screen; a successful recovery only opens it.
 */
package com.elberio.qmdg.client;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.business.BusinessLoginActivity;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.MD5Util;
import com.elberio.qmdg.utils.REUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 重设密码/找回密码
 */
public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = LogUtil.makeLogTag(ResetPasswordActivity.class);
	private Button btn_header_back, btn_header_title, btn_header_publish;
	private LinearLayout ll_oldpwd;
	private EditText et_current_password,et_password, et_confirm_password;
	private Button bt_submit;
	private Boolean isEditPwd = true; // 默认为修改密码
	/**
	 * Filled only in recovery mode, from the intent extras, and passed unchanged to findPassword.
	 */
	private String phone;
	private String verifyCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pass);
		initHead();
		// initHead decides the mode from the intent extras, so it must run before initView, which
		// reads isEditPwd to show or hide the current-password row.
		initView();
		initListener();
		loadData();
	}

	@Override
	public void initHead() {
		btn_header_back = (Button) findViewById(R.id.btn_header_back);
		btn_header_title = (Button) findViewById(R.id.btn_header_title);
		btn_header_publish = (Button) findViewById(R.id.btn_header_publish);
		if(getIntent().hasExtra("phone")&&getIntent().hasExtra("verifyCode")){
			isEditPwd = false; // 找回密码
			phone = getIntent().getStringExtra("phone");
			verifyCode = getIntent().getStringExtra("verifyCode");
			btn_header_title.setText("找回密码");
		}else{
			btn_header_title.setText("重设密码");
		}
		btn_header_publish.setVisibility(View.GONE); // 设置不可见
	}

	@Override
	public void initView() {
		ll_oldpwd = (LinearLayout) findViewById(R.id.ll_oldpwd);
		if(isEditPwd){
			ll_oldpwd.setVisibility(View.VISIBLE);
		}else{
			ll_oldpwd.setVisibility(View.GONE);
		}
		et_current_password = (EditText) findViewById(R.id.et_current_password);
		et_password = (EditText) findViewById(R.id.et_password);
		et_confirm_password = (EditText) findViewById(R.id.et_confirm_password);
		bt_submit = (Button) findViewById(R.id.bt_submit);
	}

	@Override
	public void initListener() {
		btn_header_back.setOnClickListener(this);
		bt_submit.setOnClickListener(this);
	}

	@Override
	public void loadData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_back: // 返回
			finish();
			break;
			
		case R.id.bt_submit: // 提交
			// The three fields are read untrimmed, so spaces count as part of the checked and sent
			// passwords. In change mode the token comes from the logged-in user held by
			// UserHolder.
			String oldPass = et_current_password.getText().toString();
			String newPass = et_password.getText().toString();
			String newPassAgain = et_confirm_password.getText().toString();

			if(validate(oldPass, newPass,newPassAgain)){
				if(isEditPwd){
					editPass(oldPass,newPass,UserHolder.getInstance().getLoginUser().getToken());
				}else {
					findPassword(phone, newPass, verifyCode);
					
				}
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Returns true only when every check passes; each failing check shows a toast and focuses the
	 * field to fix. In change mode the current password is checked first and returns at once on
	 * failure. It gets the same suffix-and-MD5 treatment used for sending and is compared with the
	 * stored hash, read from getPassword for a client and getUpass for a business user.
	 */
	private boolean validate(String oldPass, String newPass,String newPassAgain){
		boolean result = false;
		
		if(isEditPwd){ // 修改密码需验证当前密码是否正确
			String currentPassd = MD5Util.GetMD5Code(oldPass+"qmdg");
			
			String localPassd = "";
			if(UserHolder.getInstance().getUserType().equals("client")){
				localPassd = UserHolder.getInstance().getLoginUser().getPassword();
			}else if(UserHolder.getInstance().getUserType().equals("business")){
				localPassd = UserHolder.getInstance().getLoginUser().getUpass();
			}
			if (TextUtils.isEmpty(oldPass)) {
				UIUtils.showToast(getApplicationContext(), "请输入当前密码!", Toast.LENGTH_SHORT);
				et_current_password.requestFocus();
				return false;
			}else if(!currentPassd.equals(localPassd)){
				UIUtils.showToast(getApplicationContext(), "当前密码错误，请重新输入!", Toast.LENGTH_SHORT);
				et_current_password.requestFocus();
				return false;
			}
		}
		// The new-password checks run in the order empty, confirmation empty, mismatch, then
		// format, so a mismatched pair is reported before REUtil.isMobilePassword is consulted.
		if(TextUtils.isEmpty(newPass)){
			UIUtils.showToast(getApplicationContext(), "请输入新密码!", Toast.LENGTH_SHORT);
			et_password.requestFocus();
		}else if(TextUtils.isEmpty(newPassAgain)){
			UIUtils.showToast(getApplicationContext(), "请再次输入新密码!", Toast.LENGTH_SHORT);
			et_confirm_password.requestFocus();
		}else if(!newPass.equals(newPassAgain)){
			UIUtils.showToast(getApplicationContext(), "两次输入的密码不一致!", Toast.LENGTH_SHORT);
			et_confirm_password.requestFocus();
		}else if (!REUtil.isMobilePassword(newPass)) {
			UIUtils.showToast(getApplicationContext(),
					R.string.message_password_wrong, Toast.LENGTH_SHORT);
			et_password.requestFocus();
		}else {
			result = true;
		}
		return result;
	}

	private void findPassword(final String phone, String password, String vcode) {

		final ProgressDialog pDialog = ProgressDialog.show(this, null, "找回密码中...");

		RequestParams params = new RequestParams();
		params.put("phone", phone);
		params.put("password", MD5Util.GetMD5Code(password+"qmdg"));
		params.put("verify", vcode);
		// The endpoint follows the user type. Recovery sends the phone, the hashed new password
		// and the code from the intent, with no token.
		String uri = "";
		if(UserHolder.getInstance().getUserType().equals("client")){ // 客户端
			uri = "https://api.service.example/user/retrieve";
		}else if(UserHolder.getInstance().getUserType().equals("business")){
			uri = "https://api.service.example/admin/retrieve";
		}
		HttpUtil.post(uri, params,
				new JsonHttpResponseHandler() {

					// Both onFailure overloads dismiss the dialog and show the same toast,
					// covering error bodies that are and are not JSON.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// 加载失败
						pDialog.dismiss();
						UIUtils.showToast(getApplicationContext(),
								"网络加载失败", Toast.LENGTH_SHORT);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						pDialog.dismiss();
						UIUtils.showToast(getApplicationContext(),
								"网络加载失败", Toast.LENGTH_SHORT);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						try {
							LogUtil.e(TAG, response.toString());
							
							String code = response.getString("code");
							String msg = response.getString("msg");
	
							if (code.equals("1001")) {
								UIUtils.showToast(getApplicationContext(), "找回成功!",
										Toast.LENGTH_SHORT);
								if(UserHolder.getInstance().getUserType().equals(
										"client")){ // 客户端
									Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
									// With FLAG_ACTIVITY_CLEAR_TOP, if a login screen is already
									// in the task, it is brought forward and the activities above
									// it, this one included, are finished.
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}else if(UserHolder.getInstance().getUserType().equals(
										"business")){
									Intent intent = new Intent(ResetPasswordActivity.this, BusinessLoginActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							} else {
								UIUtils.showToast(getApplicationContext(), msg,	Toast.LENGTH_SHORT);
							}
						} catch (Exception e) {
							// A malformed reply is only logged; the finally block still dismisses
							// the dialog.
							e.printStackTrace();
						} finally {
							pDialog.dismiss();
						}

					}
				});
	}
	
	/*
	 * 编辑密码
	 */
	private void editPass(final String oldPassword, String newPassword, String token) {

		final ProgressDialog pDialog = ProgressDialog.show(this, null, "正在修改密码...");

		RequestParams params = new RequestParams();
		// Both passwords get the same suffix and hash as in validate, and the token was taken from
		// the logged-in user by onClick.
		params.put("password", MD5Util.GetMD5Code(oldPassword+"qmdg"));
		params.put("npassword", MD5Util.GetMD5Code(newPassword+"qmdg"));
		params.put("token", token);
		String uri = "";
		if(UserHolder.getInstance().getUserType().equals("client")){ // 客户端
			uri = "https://api.service.example/user/reset";
		}else if(UserHolder.getInstance().getUserType().equals("business")){
			uri = "https://api.service.example/admin/reset";
		}
		HttpUtil.post(uri, params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// 加载失败
						pDialog.dismiss();
						UIUtils.showToast(getApplicationContext(),
								"网络加载失败", Toast.LENGTH_SHORT);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						pDialog.dismiss();
						// This overload, used when the error body is JSON, shows a different
						// message from the non-JSON one above.
						UIUtils.showToast(getApplicationContext(),
								"服务器请求失败，请重新修改密码!", Toast.LENGTH_SHORT);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						try {
							LogUtil.e(TAG, response.toString());
							
							String code = response.getString("code");
							String msg = response.getString("msg");
	
							if (code.equals("1001")) {
								UIUtils.showToast(getApplicationContext(), "修改成功!",
										Toast.LENGTH_SHORT);
								
								// The login state and user are cleared before the login screen
								// opens, so the user has to sign in again with the new password;
								// the user type is still read afterwards to pick which login
								// screen.
								UserHolder.getInstance().setLoginState(false);
								UserHolder.getInstance().setLoginUser(null);
								// 跳转到登录页面
								if(UserHolder.getInstance().getUserType().equals(
										"client")){ // 客户端
									startActivity(new Intent(ResetPasswordActivity.this, LoginActivity.class));
								}else if(UserHolder.getInstance().getUserType().equals(
										"business")){
									startActivity(new Intent(ResetPasswordActivity.this, BusinessLoginActivity.class));
								}
								finish();
							} else if (code.equals("1002")) { // 修改失败
								UIUtils.showToast(getApplicationContext(), "修改失败",
										Toast.LENGTH_SHORT);
							} else if(!code.startsWith("2")) { // 其他错误
								UIUtils.showToast(getApplicationContext(), msg,	Toast.LENGTH_SHORT);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							pDialog.dismiss();
						}

					}
				});
	}
	
}
