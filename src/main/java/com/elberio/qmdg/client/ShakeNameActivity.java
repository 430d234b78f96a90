/*
 * Screen that lets a logged-in user shake the phone to draw a new flower name from the server and
 * then adopt it. onCreate shows the current name, and initShake gets the sensor and vibrator
 * services; onResume and onPause then register and unregister accelerometer updates. A strong
 * enough reading calls newflowers, whose reply is parsed into the flower field and shown by
 * success. Submit passes that flower's id to changeflowers, which closes the screen once the
 * server accepts it.
 */
package com.elberio.qmdg.client;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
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
import com.elberio.qmdg.bean.Flower;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 摇一摇换花名界面
 */
public class ShakeNameActivity extends BaseActivity implements OnClickListener, SensorEventListener {

	private static final String TAG = LogUtil.makeLogTag(ShakeNameActivity.class);
	private Button btn_header_back;
	private Button btn_header_title;
	private Button btn_header_publish;
	private TextView tv_time;
	private TextView tv_nickname;
	private TextView tv_nick_des;
	private TextView tv_submit;
	private TextView tv_cancel;
	private TextView tv_creating;
	/**
	 * Set in initShake during onCreate, which runs before onResume, so registerListener always has
	 * a manager.
	 */
	private SensorManager sensorManager = null;
	private Vibrator vibrator = null;
	/**
	 * Holds the last flower drawn by a shake; it stays null until a draw succeeds, and
	 * changeflowers refuses to submit without it.
	 */
	private Flower flower;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shake);
		initHead();
		initView();
		initListener();
		initShake();
		loadData();
	}

	/***
	 * 摇晃监听的方法
	 */

	@Override
	protected void onPause() {
		// Unregistering while paused stops shake readings, and the requests they trigger, while
		// the screen is in the background.
		super.onPause();
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 注册加速度传感器监听
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * 初始化摇晃监听
	 */
	private void initShake() {
		sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void initHead() {
		btn_header_back = (Button) findViewById(R.id.btn_header_back);
		btn_header_title = (Button) findViewById(R.id.btn_header_title);
		btn_header_publish = (Button) findViewById(R.id.btn_header_publish);
		btn_header_title.setText("摇一摇 换花名");
		btn_header_publish.setVisibility(View.INVISIBLE);

	}

	@Override
	public void initView() {
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_nick_des = (TextView) findViewById(R.id.tv_nick_des);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		tv_creating = (TextView) findViewById(R.id.tv_creating);

	}

	@Override
	public void initListener() {
		btn_header_back.setOnClickListener(this);
		tv_submit.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);

	}

	@Override
	public void loadData() {
		// Shows the name and description of the logged-in user's current flower name; this reads
		// the login user directly, so it expects someone to be logged in.
		tv_nickname.setText(UserHolder.getInstance().getLoginUser().getFlowers_name());
		tv_nick_des.setText(UserHolder.getInstance().getLoginUser().getFlowers_content());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_back:
			finish();
			break;
		case R.id.tv_submit:
			changeflowers();
			break;
		case R.id.tv_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 以下是 监听手机摇晃的方法 实现 SensorEventListener接口
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		float[] values = event.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER){
			// A shake is any axis reading above 19 in absolute value. For example, values (3, 21,
			// 9) pass on the y axis, while (15, 15, 15) do not, since each axis is tested alone.
			if ((Math.abs(values[0]) > 19 || Math.abs(values[1]) > 19 || Math.abs(values[2]) > 19)) {

				LogUtil.d("sensor x ", "============ values[0] = " + values[0]);
				LogUtil.d("sensor y ", "============ values[1] = " + values[1]);
				LogUtil.d("sensor z ", "============ values[2] = " + values[2]);
				
				// Shows the in-progress label at once; newflowers hides it again when the reply
				// arrives.
				tv_creating.setVisibility(View.VISIBLE);
				newflowers();
				
			}	
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	 private void success() {
		 // Vibrates for 500 ms to confirm the draw, then reveals the result views and the submit
		 // and cancel controls.
		 vibrator.vibrate(500);
			tv_time.setVisibility(View.VISIBLE);
			tv_nickname.setVisibility(View.VISIBLE);
			tv_nick_des.setVisibility(View.VISIBLE);
			tv_submit.setVisibility(View.VISIBLE);
			tv_cancel.setVisibility(View.VISIBLE);
			tv_creating.setVisibility(View.GONE);
			tv_nickname.setText(flower.getName());
			tv_nick_des.setText(flower.getContent());
	 }
	 
	 /**
	  * 获取新的花名
	  */
	private void newflowers() {
		tv_creating.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		// The login token identifies the user to the server.
		params.put("token", UserHolder.getInstance().getLoginUser().getToken());
		HttpUtil.post("https://api.service-host.example/user/newflowers", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				tv_creating.setVisibility(View.GONE);
				UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				tv_creating.setVisibility(View.GONE);
				UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					LogUtil.e(TAG, response.toString());
					String code = response.getString("code");
					String msg = response.getString("msg");
					// Only code 1001 replaces the flower; any other code shows the server's msg
					// and leaves the previous flower in place.
					if (code.equals("1001")) {// 成功
						JSONObject data = response.getJSONObject("data");
						// The date format lets Gson parse date fields in the reply, such as
						// "yyyy-MM-dd HH:mm:ss" strings, into Date values.
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
						flower = gson.fromJson(data.toString(), new TypeToken<Flower>() {
						}.getType());
						success();
						
					} else {
						UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {
					UIUtils.showToast(getApplicationContext(), "未知错误", Toast.LENGTH_SHORT);
					e.printStackTrace();
				}finally {
					// Runs after success, error codes and parse errors alike, so the in-progress
					// label never stays visible after a reply.
					tv_creating.setVisibility(View.GONE);
				}

			}
		});
		
	}
	/**
	 * 选用新的花名
	 */
	private void changeflowers() {
		// Submitting before any successful shake, or with a flower that has no id, only shows a
		// prompt.
		if (flower == null || flower.getId() == null) {
			UIUtils.showToast(this, "请先摇一摇", Toast.LENGTH_SHORT);
			return;
		}
		RequestParams params = new RequestParams();
		params.put("token", UserHolder.getInstance().getLoginUser().getToken());
		// The server receives just the id of the drawn flower, not its name or text.
		params.put("id", flower.getId());
		HttpUtil.post("https://api.service-host.example/user/changeflowers", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					LogUtil.e(TAG, response.toString());
					String code = response.getString("code");
					String msg = response.getString("msg");
					// Code 1001 means the change was accepted, so the screen closes; other codes
					// keep it open with the server's msg.
					if (code.equals("1001")) {// 成功
						finish();
					} else {
						UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {
					UIUtils.showToast(getApplicationContext(), "未知错误", Toast.LENGTH_SHORT);
					e.printStackTrace();
				}

			}
		});
	}

}
