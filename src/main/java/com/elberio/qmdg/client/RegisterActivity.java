/*
 * Registers a new client account from a phone number, an SMS code and a password typed twice.
 * onCreate wires the header, views and click listeners, and every tap goes through onClick. The
 * code button checks the phone, starts a countdown and asks the server to send a code. Submit runs
 * validate and then register. Both requests post form parameters through HttpUtil and handle the
 * JSON reply in callbacks, where a "code" of "1001" is the only value treated as success. A
 * successful registration stores the returned user in UserHolder as logged in and replaces this
 * screen with the client home screen.
 */
package com.elberio.qmdg.client;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.custom.ClearEditText;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.MD5Util;
import com.elberio.qmdg.utils.REUtil;
import com.elberio.qmdg.utils.TimeCountUtil;
import com.elberio.qmdg.utils.UIUtils;
import com.elberio.qmdg.utils.WebViewUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = LogUtil.makeLogTag(RegisterActivity.class);
	private Button btn_header_back, btn_header_title, btn_header_publish;
	private ClearEditText et_phone;
	private EditText et_auth_code,et_password, et_confirm_password;
	private Button bt_eye_pass, bt_get_auth_code, bt_submit;
	private TextView tv_tk;
	/**
	 * Kept in a field rather than a local so the asynchronous callbacks in getVerifyCode stop
	 * whichever countdown the latest tap started; each valid tap replaces it with a new instance.
	 */
	private TimeCountUtil timeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// The init steps run in this order because initListener attaches to buttons that initHead
		// and initView look up; calling it first would dereference null fields.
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

		btn_header_title.setText("新用户注册");
		btn_header_publish.setVisibility(View.GONE); // 设置不可见
	}

	@Override
	public void initView() {
		et_phone = (ClearEditText) findViewById(R.id.et_phone);
		et_auth_code = (EditText) findViewById(R.id.et_auth_code);
		bt_get_auth_code = (Button) findViewById(R.id.bt_get_auth_code);
		bt_eye_pass = (Button) findViewById(R.id.bt_eye_pass);
		et_password = (EditText) findViewById(R.id.et_password);
		et_confirm_password = (EditText) findViewById(R.id.et_confirm_password);
		tv_tk = (TextView) findViewById(R.id.tv_tk);
		bt_submit = (Button) findViewById(R.id.bt_submit);
	}

	@Override
	public void initListener() {
		btn_header_back.setOnClickListener(this);
		bt_eye_pass.setOnClickListener(this);
		bt_get_auth_code.setOnClickListener(this);
		tv_tk.setOnClickListener(this);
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
			
		case R.id.tv_tk: // 用户使用条款
			WebViewUtil.jumpToWebView(this,"用户使用条款", "http://wap.service.example/faq/c_notice");
			break;
			
		case R.id.bt_eye_pass: // 显示/隐藏密码
			// The button's selected state is the only record of whether passwords are shown:
			// selected means plain text, so a tap while selected masks both fields again.
			if (bt_eye_pass.isSelected()) {
				bt_eye_pass.setSelected(false);
				et_password.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				et_confirm_password.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				// Changing the input type can move the cursor, so it is put back after the last
				// character in both fields.
				et_password
						.setSelection(et_password.getText().length());
				et_confirm_password.setSelection(et_confirm_password.getText()
						.length());
			} else {
				et_password.setInputType(InputType.TYPE_CLASS_TEXT);
				et_confirm_password.setInputType(InputType.TYPE_CLASS_TEXT);
				et_password
						.setSelection(et_password.getText().length());
				et_confirm_password.setSelection(et_confirm_password.getText()
						.length());
				bt_eye_pass.setSelected(true);
			}

			break;
			
		case R.id.bt_get_auth_code: // 获取验证码
			String phone = et_phone.getText().toString();
			if (TextUtils.isEmpty(phone)) {
				UIUtils.showToast(getApplicationContext(),
						R.string.message_cellphone_empty,
						Toast.LENGTH_SHORT);
				et_phone.requestFocus();
			} else if (!REUtil.isMobileNum(phone)) {
				UIUtils.showToast(getApplicationContext(),
						R.string.message_cellphone_wrong,
						Toast.LENGTH_SHORT);
				et_phone.requestFocus();
			} else {
				// The countdown gets 60000 ms in 1000 ms steps and the button itself, and starts
				// before the request is sent; the request callbacks stop it again when sending
				// fails.
				this.timeCount = new TimeCountUtil(this, 60000, 1000,
						bt_get_auth_code);
				timeCount.start();
				et_auth_code.requestFocus();
				getVerifyCode("3", phone);
			}
			break;
			
		case R.id.bt_submit: // 提交
			String usercellphone = et_phone.getText().toString().trim();
			String userpassword = et_password.getText().toString().trim();
			String secondPass = et_confirm_password.getText().toString().trim();
			String vcode = et_auth_code.getText().toString().trim();
			// Nothing is sent unless validate passes; all four values were trimmed first, so
			// leading or trailing spaces never reach the server.
			if (validate(usercellphone, userpassword, secondPass, vcode)) {
				
				register(usercellphone, userpassword, vcode);
			}
			break;

		default:
			break;
		}
	}
	
	/*
	 * 验证手机号码与密码
	 */
	private boolean validate(String userNumber, String userPassword, String confirmPass, String vcode) {
		// Checks run in a fixed order, and the first failure shows its toast, focuses its field
		// and leaves result false, so at most one message appears per tap. Only the confirmation
		// goes through isMobilePassword; the later equality check then forces the first password
		// to match it exactly. Example: with "abc123" and "abc124", once the confirmation passes
		// the format check, the pair fails on the mismatch.
		boolean result = false;
		if (TextUtils.isEmpty(userNumber)) {
			UIUtils.showToast(getApplicationContext(),
					R.string.message_cellphone_empty, Toast.LENGTH_SHORT);
			et_phone.requestFocus();
		} else if (!REUtil.isMobileNum(userNumber)) {
			UIUtils.showToast(getApplicationContext(),
					R.string.message_cellphone_wrong, Toast.LENGTH_SHORT);
			et_phone.requestFocus();
		} else if (TextUtils.isEmpty(vcode)) {
			UIUtils.showToast(getApplicationContext(),
					R.string.message_vcode_empty, Toast.LENGTH_SHORT);
			et_auth_code.requestFocus();
		} else if (TextUtils.isEmpty(userPassword)) {
			UIUtils.showToast(getApplicationContext(),
					R.string.message_password_empty, Toast.LENGTH_SHORT);
			et_password.requestFocus();
		} else if (!REUtil.isMobilePassword(confirmPass)) {
			UIUtils.showToast(getApplicationContext(),
					R.string.message_password_wrong, Toast.LENGTH_SHORT);
			et_confirm_password.requestFocus();
		} else if (!confirmPass.equals(userPassword)) {
			UIUtils.showToast(getApplicationContext(),
					R.string.message_new_password_inconformity,
					Toast.LENGTH_SHORT);
			et_confirm_password.requestFocus();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 获得验证码
	 */
	private void getVerifyCode(String type, String phone) {
		// Posts the request type and phone. Success only shows a toast, while a failure, a code
		// other than "1001", or a reply missing "code" or "msg" stops the countdown.
		RequestParams params = new RequestParams();
		params.put("type", type); // 3 注册验证码
		params.put("phone", phone);
		HttpUtil.post("https://api.service.example/sms/send", params,
				new JsonHttpResponseHandler() {

					// JsonHttpResponseHandler calls this overload when the failed response body is
					// not JSON and the next one when it is, so both need the same handling.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// 加载失败
						UIUtils.showToast(getApplicationContext(), "网络加载失败",
								Toast.LENGTH_SHORT);
						timeCount.stop();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						UIUtils.showToast(getApplicationContext(), "网络加载失败",
								Toast.LENGTH_SHORT);
						timeCount.stop();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						try {
							LogUtil.e(TAG, response.toString());

							String code = response.getString("code");
							String msg = response.getString("msg");
							if (code.equals("1001")) {
								UIUtils.showToast(RegisterActivity.this, "验证码已发送",
										Toast.LENGTH_SHORT);
							} else {
								UIUtils.showToast(getApplicationContext(), msg,
										Toast.LENGTH_SHORT);
								timeCount.stop();
							}
						} catch (Exception e) {
							e.printStackTrace();
							timeCount.stop();
						}
					}
				});

	}
	
	/*
	 * 注册
	 */
	private void register(final String phone, final String password, String vcode) {

		// The dialog is shown before the request and dismissed in every callback: directly in both
		// failure overloads and in the finally block of onSuccess.
		final ProgressDialog pDialog = ProgressDialog.show(this, null, "注册中...");

		RequestParams params = new RequestParams();
		params.put("phone", phone);
		// The password gets a fixed suffix and is hashed with MD5Util before sending;
		// ResetPasswordActivity applies the same suffix and hash to every password it sends or
		// compares.
		params.put("password", MD5Util.GetMD5Code(password+"qmdg"));
		params.put("verify", vcode);
		HttpUtil.post("https://api.service.example/user/reg", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// 加载失败
						pDialog.dismiss();
						UIUtils.showToast(getApplicationContext(),
								"服务器请求失败，请重新注册!", Toast.LENGTH_SHORT);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						pDialog.dismiss();
						UIUtils.showToast(getApplicationContext(),
								"服务器请求失败，请重新注册!", Toast.LENGTH_SHORT);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						try {
							LogUtil.e(TAG, response.toString());
							
							String code = response.getString("code");
							String msg = response.getString("msg");
	
							if (code.equals("1001")) {
								// The "data" object is parsed into a User with Gson, using the
								// "yyyy-MM-dd HH:mm:ss" pattern for date fields, and stored as the
								// logged-in user before the home screen starts.
								JSONObject data = response.getJSONObject("data");
								Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
								User userTemp = gson.fromJson(data.toString(),
										new TypeToken<User>() {
										}.getType());
								UserHolder.getInstance().setLoginUser(userTemp);
								UserHolder.getInstance().setLoginState(true);
								UIUtils.showToast(getApplicationContext(), "注册成功",
										Toast.LENGTH_SHORT);
								// 跳转到客户端首页
								startActivity(new Intent(RegisterActivity.this, ClientMainActivity.class));
								// finish removes the registration screen from the back stack, so
								// Back from the home screen does not return here.
								finish();
								
							} else {
								UIUtils.showToast(getApplicationContext(), msg,
										Toast.LENGTH_SHORT);
							}
						} catch (Exception e) {
							// A missing "code", "msg" or "data" key, or data Gson cannot map to
							// User, lands here and shows a generic toast instead of leaving the
							// screen.
							e.printStackTrace();
							UIUtils.showToast(getApplicationContext(), "未知错误",	Toast.LENGTH_SHORT);
						} finally {
							pDialog.dismiss();
						}

					}
				});
	}
	
}
