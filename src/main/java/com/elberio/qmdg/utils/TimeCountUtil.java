/*
 * Runs a countdown on a button. Each tick disables the button and shows the seconds left, and both
 * the natural finish and stop restore its original label and enable it.
 */
package com.elberio.qmdg.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

/**
 * 获取验证码的倒计时，倒计时期间按钮不可点
 */
public class TimeCountUtil extends CountDownTimer {
	private Button button;
	private CharSequence text;// 按钮原来的文字

	public TimeCountUtil(Context context, long millisInFuture, long countDownInterval, Button button) {
		super(millisInFuture, countDownInterval);
		this.button = button;
		// The label is captured here, so the button must show its normal text when the timer is
		// built.
		this.text = button.getText();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		button.setEnabled(false);
		button.setText(millisUntilFinished / 1000 + "秒后重新获取");
	}

	@Override
	public void onFinish() {
		button.setText(text);
		button.setEnabled(true);
	}

	/**
	 * 停止倒计时，恢复按钮
	 */
	public void stop() {
		cancel();
		// cancel stops the timer without calling onFinish, so it is called directly to restore the
		// button.
		onFinish();
	}
}
