/*
 * Handles the first step of password recovery: the phone number, the SMS code request, and the
 * hand-off to ResetPasswordActivity. A get-code click checks the number, starts timeCount on the
 * button and calls getVerifyCode, which stores the vcode from the send response in verifyCode. A
 * next click runs validate, which requires the typed code to equal that stored code. CheckVerify
 * then posts the pair and, on code 1001, opens ResetPasswordActivity with the phone and code as
 * extras. The phone and verifyCode fields are the state these steps share, so a send must succeed
 * before next can pass.
 */
package com.elberio.qmdg.client;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.custom.ClearEditText;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.REUtil;
import com.elberio.qmdg.utils.TimeCountUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class FindPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = LogUtil
			.makeLogTag(FindPasswordActivity.class);
	private ClearEditText et_phone;
	private EditText et_auth_code;
	private Button bt_get_auth_code;
	private Button bt_next;
	/**
	 * It starts empty, and validate rejects an empty typed code before comparing, so next cannot
	 * pass until a successful send has filled this.
	 */
	private String verifyCode = "";
	/**
	 * A new instance is created on each accepted get-code click, and the request handlers stop the
	 * most recent one on failure.
	 */
	private TimeCountUtil timeCount;
	// header
	private Button btn_header_back;
	private Button btn_header_title;
	private Button btn_header_publish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pass);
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
		btn_header_title.setText("找回密码");
		btn_header_publish.setVisibility(View.GONE);
	}

	@Override
	public void initView() {
		et_phone = (ClearEditText) findViewById(R.id.et_phone);
		et_auth_code = (EditText) findViewById(R.id.et_auth_code);
		bt_get_auth_code = (Button) findViewById(R.id.bt_get_auth_code);
		bt_next = (Button) findViewById(R.id.bt_next);
	}

	@Override
	public void initListener() {
		// header
		btn_header_back.setOnClickListener(this);
		bt_get_auth_code.setOnClickListener(this);
		bt_next.setOnClickListener(this);
	}

	@Override
	public void loadData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_back:
			onBackPressed();
			break;
		case R.id.bt_get_auth_code:
			// Stored untrimmed here. The next click overwrites the field with the trimmed text.
			phone = et_phone.getText().toString();
			if (TextUtils.isEmpty(phone)) {
				UIUtils.showToast(getApplicationContext(),
						R.string.message_cellphone_empty, Toast.LENGTH_SHORT);
				et_phone.requestFocus();
				return;
			} else if (!REUtil.isMobileNum(phone)) {
				UIUtils.showToast(getApplicationContext(),
						R.string.message_cellphone_wrong, Toast.LENGTH_SHORT);
				et_phone.requestFocus();
				return;
			}
			// Built with a 60000 ms total, a 1000 ms step and bound to bt_get_auth_code. It is
			// started before the request, and each failure path of getVerifyCode calls stop on it.
			timeCount = new TimeCountUtil(this, 60000L,
					1000L, bt_get_auth_code);
			timeCount.start();
			et_auth_code.requestFocus();
			getVerifyCode("4", phone);
			break;
		case R.id.bt_next:
			// Trimmed, so the phone field, validate and CheckVerify all see the same value.
			phone = et_phone.getText().toString().trim();
			String code = et_auth_code.getText().toString().trim();
			if (validate(phone, code)) {
				CheckVerify(phone, code);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * The number is checked first, then the code. For example, a valid number with typed code
	 * "1234" while verifyCode holds "5678" fails the last check and moves focus to et_auth_code.
	 */
	private boolean validate(String userNumber, String vcode) {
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
		} else if (!vcode.equals(verifyCode)) {
			UIUtils.showToast(getApplicationContext(),
					R.string.message_vcode_error, Toast.LENGTH_SHORT);
			et_auth_code.requestFocus();
		} else {
			result = true;
		}
		return result;
	}

	private void getVerifyCode(String type, String phone) {
		RequestParams params = new RequestParams();
		params.put("type", type);
		params.put("phone", phone);
		HttpUtil.post("https://api.service.example/sms/send", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							// the response carries the verification code, so only the result code is logged
							LogUtil.e(TAG, response.optString("code"));
							String code = response.getString("code");
							String msg = response.getString("msg");
							if (code.equals("1001")) {
								JSONObject data = response.getJSONObject("data");
								// This is the only place verifyCode is set. A later resend
								// overwrites it, so only the most recent code passes validate.
								verifyCode = data.getString("vcode");
								UIUtils.showToast(FindPasswordActivity.this,
										"验证码已发送", Toast.LENGTH_SHORT);
							} else {
								UIUtils.showToast(getApplicationContext(), msg,
										Toast.LENGTH_SHORT);
								// A non-1001 reply, a parse exception and both network failures
								// all stop timeCount, so the user can request another code.
								timeCount.stop();
							}
						} catch (Exception e) {
							e.printStackTrace();
							timeCount.stop();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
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
				});
	}

	/**
	 * Written by onClick and read in CheckVerify's success handler to build the intent.
	 */
	private String phone = "";

	/**
	 * Reached only after the code has matched the one from the send response, so the server check
	 * confirms the phone-and-code pair.
	 */
	private void CheckVerify(String tel, String code) {
		RequestParams params = new RequestParams();
		params.put("tel", tel);
		params.put("code", code);
		HttpUtil.post("https://api.service.example/user/checkverify", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							LogUtil.e(TAG, response.toString());
							String code = response.getString("code");
							String msg = response.getString("msg");
							if (code.equals("1001")) {
								Intent intent = new Intent(
										FindPasswordActivity.this,
										ResetPasswordActivity.class);
								// This reads the phone field rather than tel, but both hold the
								// same trimmed text because onClick assigned the field just before
								// calling here.
								intent.putExtra("phone", phone);
								intent.putExtra("verifyCode", verifyCode);
								FindPasswordActivity.this.startActivity(intent);
							} else {
								UIUtils.showToast(getApplicationContext(), msg,
										Toast.LENGTH_SHORT);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						UIUtils.showToast(getApplicationContext(), "网络加载失败",
								Toast.LENGTH_SHORT);
						// timeCount is not null here, because validate can pass only after
						// getVerifyCode succeeded, and that request is only sent after a click has
						// created timeCount.
						timeCount.stop();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						UIUtils.showToast(getApplicationContext(), "网络加载失败",
								Toast.LENGTH_SHORT);
						timeCount.stop();
					}
				});
	}
}
