/*
 * Hosts four tab fragments in a pager driven by a RadioGroup, configures a location client, and
 * loads area lists for the current city. A location result stores the city and coordinates in
 * UserHolder. The city chosen in ChoiceCityActivity outranks the located one, and the winning city
 * id is passed to getAreaPop, which feeds areas to the find-work fragment, and to the home
 * fragment, whose list is then refreshed. A broadcast receiver for push messages either flags the
 * activity tab or passes a new-message flag to three fragments. On resume, a logged-in user's
 * profile is refreshed from the server by token.
 */
package com.elberio.qmdg.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseFragmentActivity;
import com.elberio.qmdg.bean.Area;
import com.elberio.qmdg.bean.City;
import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.client.fragment.ActiveFragment;
import com.elberio.qmdg.client.fragment.FindWorkFragment;
import com.elberio.qmdg.client.fragment.HomePageFragment;
import com.elberio.qmdg.client.fragment.MyFragment;
import com.elberio.qmdg.custom.NoScrollViewPager;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 客户端主界面
 *
 */
public class ClientMainActivity extends BaseFragmentActivity implements
		BDLocationListener {
	private static final String TAG = LogUtil.makeLogTag(ClientMainActivity.class);

	/**
	 * Tab切换控件
	 */
	private RadioGroup rg_tab;
	/**
	 * 主页Fragement
	 */
	private HomePageFragment homePageFragment;
	/**
	 * 找活Fragement
	 */
	private FindWorkFragment findWorkFragment;
	/**
	 * 活动Fragement
	 */
	private ActiveFragment activeFragment;
	/**
	 * 个人中心Fragement
	 */
	private MyFragment myFragment;

	/**
	 * Action the receiver filters on; a broadcast with this action is expected to carry a "task"
	 * string extra.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.elberio.qmdg.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	/**
	 * Static flag, true between onResume and onPause, that can be read without a reference to the
	 * activity.
	 */
	public static boolean isForeground = false;

	private MessageReceiver mMessageReceiver;

	private View v_new_msg;

	private NoScrollViewPager fragment_container;

	/**
	 * Insertion order here defines pager indices 0 to 3, which both onPageSelected and the tab
	 * listener map to radio buttons.
	 */
	private ArrayList<Fragment> fragList = new ArrayList<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client_main);

		initHead();
		// initView must run before initViewPager and initListener, because they use
		// fragment_container, fragList and rg_tab; initLocation creates mLocClient, which loadData
		// and onDestroy use.
		initView();
		initViewPager();
		initListener();

		initLocation();

		registerMessageReceiver();
	}

	/**
	 * 这里处理fragment的一些页面跳转
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The shake-name result is forwarded only on RESULT_OK. The city result is handled for any
		// result code, because the pick lives in UserHolder. The chosen city outranks the located
		// one, and nothing happens if both are null.
		if(requestCode == MyFragment.REQUEST_SHAKE_NAME && resultCode== RESULT_OK){
			myFragment.onActivityResult(requestCode, resultCode, data);
		}else if(requestCode == ChoiceCityActivity.REQUEST_CHOICE_CITY){
			if (UserHolder.getInstance().getChoiceCity() != null){
				homePageFragment.setCity(UserHolder.getInstance().getChoiceCity());
				homePageFragment.getRelatedActiveList();
				getAreaPop(UserHolder.getInstance().getChoiceCity().getId());
			}else if (UserHolder.getInstance().getCity() != null) {
				homePageFragment.setCity(UserHolder.getInstance().getCity());
				homePageFragment.getRelatedActiveList();
				getAreaPop(UserHolder.getInstance().getCity().getId());
			}
		}
	}

	/**
	 * 初始化ViewPager
	 */
	private void initViewPager() {
		MyFragmentPagerAdapter fAdapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager());
		// A limit of 3 with four pages keeps every fragment instantiated, so direct calls such as
		// setAreaList or activeFragment.loadData reach live fragments.
		fragment_container.setOffscreenPageLimit(3);
		fragment_container.setAdapter(fAdapter);
		fragment_container.setNoScroll(true);
		fragment_container.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
			}

			// Keeps the radio group in step with the page; check() fires the checked-change
			// listener only when the selection actually changes.
			public void onPageSelected(int position) {
				switch (position) {
					case 0:
						rg_tab.check(R.id.rb_homepage);
						break;
					case 1:
						rg_tab.check(R.id.rb_findJob);
						break;
					case 2:
						rg_tab.check(R.id.rb_mission);
						break;
					case 3:
						rg_tab.check(R.id.rb_my);
						break;
				}
			}

			public void onPageScrollStateChanged(int state) {
			}
		});
		fragment_container.setCurrentItem(0);
	}

	@Override
	public void initHead() {
	}

	@Override
	public void initView() {
		fragment_container = (NoScrollViewPager) findViewById(R.id.fragment_container);
		rg_tab = (RadioGroup) findViewById(R.id.rg_tab);
		homePageFragment = new HomePageFragment();
		findWorkFragment = new FindWorkFragment();
		activeFragment = new ActiveFragment();
		myFragment = new MyFragment();
		fragList.add(homePageFragment);
		fragList.add(findWorkFragment);
		fragList.add(activeFragment);
		fragList.add(myFragment);

		v_new_msg = findViewById(R.id.v_new_msg);
	}

	@Override
	public void initListener() {
		rg_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.rb_homepage:
						fragment_container.setCurrentItem(0);
						break;
					case R.id.rb_findJob:
						fragment_container.setCurrentItem(1);
						break;
					case R.id.rb_mission:
						fragment_container.setCurrentItem(2);
						// Opening the activity tab hides the new-message dot and reloads that
						// fragment, mirroring what the receiver does for a "task" message.
						v_new_msg.setVisibility(View.GONE);
						activeFragment.loadData();
						break;
					case R.id.rb_my:
						fragment_container.setCurrentItem(3);
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	public void loadData() {
		// Starts the location client, and the fix arrives in onReceiveLocation.
		mLocClient.start();
	}

	class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			// Returns the instances built in initView; FragmentPagerAdapter calls getItem only
			// when no fragment is attached for that position yet.
			return fragList.get(arg0);
		}

		@Override
		public int getCount() {
			return fragList.size();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// Back sends the whole task to the background instead of finishing, so this activity
			// and its fragments stay alive.
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 定位SDK客户端
	 */
	LocationClient mLocClient;

	/**
	 * 初始化定位服务
	 */
	private void initLocation() {
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(this); //注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);//打开gps
		option.setCoorType("bd09ll");//设置坐标类型
		// 600000 ms is a 10-minute interval, but each callback stops the client, so one start
		// yields one fix.
		option.setScanSpan(600000);
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {

		// With no usable fix, areas are loaded for fixed city id 131; the home fragment's city is
		// not set and its list is not refreshed on this path.
		if (location == null || location.getLocType() == BDLocation.TypeCriteriaException)
		{
			UIUtils.showToast(this, "无法获取有效定位依据，定位失败，请检查运营商网络或者wifi网络是否正常开启，尝试重新请求定位", Toast.LENGTH_SHORT);
			mLocClient.stop();
			getAreaPop(131);//没获取到城市信息的情况下，使用默认城市id
			return;
		}else{
			// A city is stored only when both the city code and the name are non-empty; the code
			// string is parsed as the City id.
			if (!TextUtils.isEmpty(location.getCityCode()) && !TextUtils.isEmpty(location.getCity())) {
				City citytemp = new City(Integer.parseInt(location.getCityCode()), location.getCity());
				UserHolder.getInstance().setCity(citytemp);
				UserHolder.getInstance().setLatitude(location.getLatitude());
				UserHolder.getInstance().setLongitude(location.getLongitude());
			}
			// Precedence is chosen city, then located city, then id 131, and the last case loads
			// areas only.
			if (UserHolder.getInstance().getChoiceCity() != null){
				homePageFragment.setCity(UserHolder.getInstance().getChoiceCity());
				getAreaPop(UserHolder.getInstance().getChoiceCity().getId());
			}else if (UserHolder.getInstance().getCity() != null) {
				homePageFragment.setCity(UserHolder.getInstance().getCity());
				getAreaPop(UserHolder.getInstance().getCity().getId());
			}else {
				getAreaPop(131);//没获取到城市的情况下，使用默认城市id
			}
			// Runs in all three branches, after setCity whenever a city was known.
			homePageFragment.getRelatedActiveList();
			mLocClient.stop();
		}
	}

	@Override
	protected void onDestroy() {
		mLocClient.stop();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		isForeground = true;
		super.onResume();
		JPushInterface.onResume(this);

		// Only a logged-in user is refreshed, because refreshUser reads that user's token.
		if(UserHolder.getInstance().isLogined()){
			refreshUser();
		}
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
		JPushInterface.onPause(this);
	}

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// High priority puts this receiver early in the order for ordered broadcasts of this
		// action.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				// A "task" value of "1" shows the dot and reloads the activity list; any other
				// value passes true to sendMessage for three fragments.
				if (intent.getStringExtra("task").equals("1")){
					v_new_msg.setVisibility(View.VISIBLE);
					activeFragment.loadData();
				}else {
					sendMessage(true);
				}
			}
		}
	}

	/**
	 * 刷新用户信息
	 */
	protected void refreshUser(){

		RequestParams params = new RequestParams();
		params.put("token", UserHolder.getInstance().getLoginUser().getToken());

		HttpUtil.post("https://api.jobapp.example/user/refresh", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				LogUtil.e(TAG, "刷新用户信息，服务器请求失败");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				LogUtil.e(TAG, "刷新用户信息，服务器请求失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					LogUtil.e(TAG, response.toString());
					String code = response.getString("code");
					String msg = response.getString("msg");
					// On "1001" the stored login user is replaced and MyFragment reloads; codes
					// starting with "2" go to error(), and any other code is only logged.
					if(code.equals("1001")){
						JSONObject data = response.getJSONObject("data");
						final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
						User userTemp = gson.fromJson(data.toString(), new TypeToken<User>(){}.getType());
						UserHolder.getInstance().setLoginUser(userTemp);
						if (myFragment != null){
							myFragment.loadData();
						}
					}else if (code.startsWith("2")) {
						error();
					} else {
						LogUtil.e(TAG, "刷新用户信息" + msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.e(TAG, "刷新用户信息" + e.getMessage());
				}
			}
		});
	}


	/**
	 * 获取对应城市的区域列表
	 */
	private void getAreaPop(Integer cityId){
		RequestParams params = new RequestParams();
		// The city id is sent as the form parameter city_id.
		params.put("city_id", cityId);
		HttpUtil.post("https://api.jobapp.example/active/area", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				LogUtil.e(TAG, "获取区域列表失败");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				LogUtil.e(TAG, "获取区域列表失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					LogUtil.e(TAG, response.toString());
					String code = response.getString("code");
					String msg = response.getString("msg");
					if (code.equals("1001")) {
						JSONArray data = response.getJSONArray("data");

						final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
						List<Area> areaList = gson.fromJson(data.toString(), new TypeToken<List<Area>>(){}.getType());
						// A null or empty list leaves the find-work fragment's previous areas in
						// place.
						if (areaList != null && areaList.size() >0){
							findWorkFragment.setAreaList(areaList);
						}
					} else {
						LogUtil.e(TAG, "获取区域列表失败" + msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 发送的信息
	 *
	 * @param haveMsg
	 */
	public void sendMessage(Boolean haveMsg){
		// Only these three fragments get the flag; MyFragment is not included.
		homePageFragment.sendMessage(haveMsg);
		findWorkFragment.sendMessage(haveMsg);
		activeFragment.sendMessage(haveMsg);
	}

	/**
	 * 切换到找职位列表
	 */
	public void changeToFindJob(){
		// Checking the radio button moves the pager to page 1 through the checked-change listener,
		// and then the fragment runs its nearby search.
		rg_tab.check(R.id.rb_findJob);
		findWorkFragment.findNearJob();
	}
}
