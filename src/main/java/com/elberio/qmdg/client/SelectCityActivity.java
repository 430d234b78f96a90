/*
 * Shows a city picker filled from a server list and returns the chosen city to the calling screen.
 * onCreate binds the views, wires the listeners, then calls loadData. A successful response builds
 * the SelectCityAdapter, and taps read rows through it. A tap on a selectable row puts its id and
 * text into the result Intent under "id" and "city", sets RESULT_OK and closes the screen.
 */
package com.elberio.qmdg.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.elberio.qmdg.R;
import com.elberio.qmdg.adapter.SelectCityAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.City;
import com.elberio.qmdg.bean.Item;
import com.elberio.qmdg.custom.PinnedSectionListView;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/** 选择城市
 */

public class SelectCityActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = LogUtil.makeLogTag(SelectCityActivity.class);

	private Button btn_header_back;
	private Button btn_header_title;
	private Button btn_header_publish;

	private PinnedSectionListView lv_city;
	private TextView tv_alert;

	/**
	 * Created only in onSuccess; the click handler reads rows through it, which can only happen
	 * once it has been set as the list's adapter.
	 */
	private SelectCityAdapter pslAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_city);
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
		btn_header_title.setText("选择城市");
		btn_header_publish.setVisibility(View.INVISIBLE);
	}

	@Override
	public void initView() {
		lv_city = (PinnedSectionListView) findViewById(R.id.lv_city);
		tv_alert = (TextView) findViewById(R.id.tv_alert);

	}

	@Override
	public void initListener() {
		btn_header_back.setOnClickListener(this);
		lv_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Item item = (Item) pslAdapter.getItem(position);
				// A null row or a row whose id is -1 is skipped, so tapping it leaves the screen
				// open with no result set.
				if (item != null && item.id != -1) {
					Intent intent = new Intent();
					intent.putExtra("id", item.id);
					intent.putExtra("city", item.text);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

	}

	@Override
	public void loadData() {
		// The dialog is dismissed on every path: in both onFailure overloads and in the finally of
		// onSuccess, even when parsing throws.
		final ProgressDialog pDialog = ProgressDialog.show(this, null, "加载中...");
		HttpUtil.get("https://api.jobapp.example/bank/city", new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				pDialog.dismiss();
				UIUtils.showToast(SelectCityActivity.this, "获取城市失败", Toast.LENGTH_SHORT);
				LogUtil.e( TAG, "获取城市失败");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				pDialog.dismiss();
				UIUtils.showToast(SelectCityActivity.this, "获取城市失败", Toast.LENGTH_SHORT);
				LogUtil.e( TAG, "获取城市失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					LogUtil.e( "TAG", response.toString());
					String code = response.getString("code");
					String msg = response.getString("msg");
					// Only the code "1001" fills the list; any other code shows the server's msg
					// as a toast and leaves the list empty.
					if (code.equals("1001")) {
						JSONObject data = response.getJSONObject("data");
						JSONObject list = data.getJSONObject("list");
						String alert = data.getString("alert");
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
						// The "list" object is parsed into a LinkedHashMap so its keys keep their
						// JSON order, e.g. keys "A" then "B" reach the adapter in that order; each
						// value holds the City entries under that key.
						LinkedHashMap<String, ArrayList<City>> cityList = gson.fromJson(
								list.toString(), new TypeToken<LinkedHashMap<String, ArrayList<City>>>() {
								}.getType());
						pslAdapter = new SelectCityAdapter(SelectCityActivity.this, R.layout.item_select_city,
								R.id.tv_city, cityList);
						lv_city.setAdapter(pslAdapter);
						tv_alert.setText(alert);
					} else {
						UIUtils.showToast(SelectCityActivity.this, msg, Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					pDialog.dismiss();
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_header_back:
			// Leaves through onBackPressed with no setResult call on this path, unlike a row tap.
			onBackPressed();
			break;

		default:
			break;
		}

	}

}
