/*
 * Lets the user pick a city from a list fetched from the server, with the located city offered as
 * a shortcut. Either pick is written to UserHolder as the chosen city, and then the screen
 * finishes, so the caller reads the choice from that shared holder rather than from a result
 * intent. onCreate runs the init steps in a fixed order, and the listeners rely on views that were
 * looked up earlier.
 */
package com.elberio.qmdg.client;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.adapter.CityAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.City;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择城市界面
 *
 */
public class ChoiceCityActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = LogUtil.makeLogTag(ChoiceCityActivity.class);

	/**
	 *返回
	 */
	private Button btn_header_back;
	/**
	 *名称
	 */
	private Button btn_header_title;
	/**
	 *发布、保存、分享
	 */
	private Button btn_header_publish;

	/**
	 * 当前位置
	 */
	private TextView tv_default;

	/**
	 * 当前位置城市
	 */
	private TextView tv_default_city;

	/**
	 * 热门城市
	 */
	private TextView tv_hot_city;

	/**
	 * 实际城市列表
	 */
	private ListView lv_city;

	/**
	 * 城市数据源
	 */
	private List<City> citys;

	private CityAdapter cityAdapter;
	/**
	 * Request code used when starting this screen; ClientMainActivity.onActivityResult matches on
	 * it to re-apply the city and reload city-dependent content.
	 */
	public static final int REQUEST_CHOICE_CITY = 1008;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice_city);
		// Views must be found before initListener attaches listeners to them, and loadData runs
		// last so tv_default_city exists before it is filled.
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
		// INVISIBLE rather than GONE keeps the header's layout space, so the title stays in place.
		btn_header_publish.setVisibility(View.INVISIBLE);
	}

	@Override
	public void initView() {

		tv_default = (TextView) findViewById(R.id.tv_default);
		tv_default_city = (TextView) findViewById(R.id.tv_default_city);
		tv_hot_city = (TextView) findViewById(R.id.tv_hot_city);
		lv_city = (ListView) findViewById(R.id.lv_city);

	}

	@Override
	public void initListener() {

		btn_header_back.setOnClickListener(this);
		tv_default.setOnClickListener(this);
		tv_default_city.setOnClickListener(this);

		lv_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// cityAdapter is only created after a successful load, and until then the list has
				// no adapter and no rows to tap.
				City city = cityAdapter.getItem(position);
				UserHolder.getInstance().setChoiceCity(city);
				finish();
			}
		});
	}

	@Override
	public void loadData() {
		// The located city is null until a location fix has stored one, and in that case the label
		// keeps its layout text.
		if (UserHolder.getInstance().getCity() != null){
			tv_default_city.setText(UserHolder.getInstance().getCity().getName());
		}

		getCityList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_header_back:
				finish();
				break;

			case R.id.tv_default_city:
				// Copies the located city into the chosen slot; this may be null, and then the
				// main screen falls back to the located city, or does nothing if that is null too.
				UserHolder.getInstance().setChoiceCity(UserHolder.getInstance().getCity());
				finish();
				break;

			default:

				break;
		}
	}

	/**
	 * 加载城市列表
	 */
	private void getCityList(){

		// Modal dialog that every callback path below dismisses: both failure overloads, and the
		// finally block on success.
		final ProgressDialog pDialog = ProgressDialog.show(this, null, "加载中...");

		HttpUtil.get("https://api.jobapp.example/active/city", new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				pDialog.dismiss();
				UIUtils.showToast(getApplicationContext(), "获取失败", Toast.LENGTH_SHORT);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				pDialog.dismiss();
				UIUtils.showToast(getApplicationContext(), "获取失败", Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					LogUtil.e(TAG, response.toString());
					String code = response.getString("code");
					String msg = response.getString("msg");
					// Only code "1001" counts as success here; any other code shows the server's
					// msg as a toast.
					if (code.equals("1001")) {
						JSONArray data = response.getJSONArray("data");
						final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
						ArrayList<City> cityList = gson.fromJson(data.toString(), new TypeToken<ArrayList<City>>(){}.getType());

						// The same list object that was handed to CityAdapter is refilled in
						// place, and later loads call notifyDataSetChanged instead of building a
						// new adapter.
						if (citys == null) {
							citys = new ArrayList<City>();
						} else {
							citys.clear();
						}
						citys.addAll(cityList);

						if (cityAdapter == null) {
							cityAdapter = new CityAdapter(ChoiceCityActivity.this, citys);
							lv_city.setAdapter(cityAdapter);
						}else {
							cityAdapter.notifyDataSetChanged();
						}
					} else {
						UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
					}

				} catch (Exception e) {
					// Any JSON or Gson error, such as a missing "code", "msg" or "data" key, ends
					// here with a generic failure toast, and the dialog is still dismissed in
					// finally.
					e.printStackTrace();
					UIUtils.showToast(getApplicationContext(), "获取失败", Toast.LENGTH_SHORT);
				}finally {
					pDialog.dismiss();
				}
			}
		});

	}
}
