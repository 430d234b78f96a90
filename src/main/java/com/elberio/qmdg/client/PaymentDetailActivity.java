/*
 * Shows a paged list of account journal entries for the logged-in user, with pull-to-refresh and
 * pull-up load-more. The endpoint and header title are chosen by the user type, either "client" or
 * "business". onRefresh resets the page counter to 0, and onLoad advances it. Both then call
 * getPaymentDetiailList, which posts the token and page number, parses the JSON reply with Gson
 * into journalList, and switches between the list, the empty page and the error page. The page and
 * pageCount fields are shared between the request callbacks and the refresh/load handlers, and
 * they carry the paging state from one request to the next.
 */
package com.elberio.qmdg.client;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.adapter.PaymnetDetailAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.JournalAccount;
import com.elberio.qmdg.custom.RefreshLayout;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentDetailActivity extends BaseActivity implements
		View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener,
		RefreshLayout.OnLoadListener{
	private static final String TAG = LogUtil.makeLogTag(PaymentDetailActivity.class);
	private Button btn_header_back;
	private Button btn_header_title;
	private Button btn_header_publish;
	private RefreshLayout swipeLayout;
	private ListView lv_payment_detail;
	private RelativeLayout empty_page;
	private RelativeLayout error_page;
	private ImageView iv_error_submit;
	private TextView tv_error_title;

	/**
	 * Backing list handed to the adapter on the first successful load; later refreshes clear it
	 * and append to this same instance, so the adapter sees the changes once notifyDataSetChanged
	 * runs.
	 */
	private List<JournalAccount> journalList = new ArrayList<JournalAccount>();
	private PaymnetDetailAdapter paymnetDetailAdapter;
	/**
	 * Page requested next; 0 means a full refresh, and the successful response overwrites it with
	 * the server-reported page.
	 */
	private int page=0;
	/**
	 * Total pages reported by the server; it stays 0 until a successful load, so onLoad treats
	 * page+1 >= 0 as the last page before then.
	 */
	private int pageCount;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_detail);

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
        if(UserHolder.getInstance().getUserType().equals("client")) {
            btn_header_title.setText("收支明细");
        }else if(UserHolder.getInstance().getUserType().equals("business")){
            btn_header_title.setText("消费明细");
        }
		btn_header_publish.setVisibility(View.INVISIBLE);
	}

	@Override
	public void initView() {
		swipeLayout = (RefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setColorSchemeResources(R.color.color_bule2, R.color.color_bule, R.color.color_bule2, R.color.color_bule3);
		lv_payment_detail = (ListView) findViewById(R.id.lv_payment_detail);
		empty_page = (RelativeLayout) findViewById(R.id.empty_page);
		error_page = (RelativeLayout) findViewById(R.id.error_page);
		tv_error_title = (TextView) findViewById(R.id.tv_error_title);
		iv_error_submit = (ImageView) findViewById(R.id.iv_error_submit);
	}

	@Override
	public void initListener() {
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setOnLoadListener(this);
		btn_header_back.setOnClickListener(this);
		empty_page.setOnClickListener(this);
		error_page.setOnClickListener(this);
	}

	@Override
	public void loadData() {
		// Setting the refresh indicator through post defers it until the layout has been queued,
		// while onRefresh starts the request right away.
		swipeLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(true);
			}
		});
		onRefresh();
	}

	/**
	 * 获取数据列表
	 */
	private void getPaymentDetiailList(){
		RequestParams params = new RequestParams();
		params.put("token", UserHolder.getInstance().getLoginUser().getToken());
		// The server chooses which slice of entries to return from this page number.
		params.put("page", page);
		LogUtil.e("当前页数",page+"当前页数");
		String uri = "";

		if(UserHolder.getInstance().getUserType().equals("client")){
			uri = "https://api.service.example/user/finance";
		}else if(UserHolder.getInstance().getUserType().equals("business")){
			uri = "https://api.service.example/admin/finance";
		}


		HttpUtil.post(uri, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Example: pageCount is 3 and a load-more moves page from 1 to 2; if that request
				// fails, page drops back to 1, so the next onLoad asks for page 2 again.
				if (page > 0) page -= 1; // a failed load-more asks for the same page next time
				swipeLayout.post(new Runnable() {
					@Override
					public void run() {
						UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
						swipeLayout.setRefreshing(false);
						swipeLayout.setLoading(false);
						empty_page.setVisibility(View.GONE);
						onErrorPage(true);
					}
				});
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (page > 0) page -= 1;
				swipeLayout.post(new Runnable() {
					@Override
					public void run() {
						UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
						swipeLayout.setRefreshing(false);
						swipeLayout.setLoading(false);
						empty_page.setVisibility(View.GONE);
						onErrorPage(true);
					}
				});

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
				try {
					LogUtil.e(TAG, response.toString());
					String code = response.getString("code");
					String msg = response.getString("msg");
					// Code "1001" carries data.list (the entries) and data.page (paging info);
					// "1002" shows the empty page and leaves the list and page unchanged; any
					// other code shows the server's msg and rolls the page back.
					if (code.equals("1001")) {
						JSONObject data = response.getJSONObject("data");
						JSONArray activeListJo = data.getJSONArray("list");
						JSONObject pageJo = data.getJSONObject("page");

						//使用Gson将JSONObject自动转换为实体
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
						List<JournalAccount> journalListTmp = gson.fromJson(activeListJo.toString(), new TypeToken<List<JournalAccount>>() {
						}.getType());

						if (journalList == null) {
							journalList = new ArrayList<JournalAccount>();
						}
						// Clearing only when page is 0 makes a refresh replace the list and a
						// load-more append to it.
						if (page == 0) {
							//判断是不是刷新数据，如果是刷新数据，先清空集合里面的数据//重新请求数据
							journalList.clear();
						}
						if (journalListTmp == null || journalListTmp.size() == 0) {
							empty_page.setVisibility(View.VISIBLE);
							onErrorPage(false);
						} else {
							empty_page.setVisibility(View.GONE);
							onErrorPage(false);
						}

						// Both values must be present in data.page; a missing key throws into the
						// catch block after the list has been cleared but before any new entries
						// are added.
						page = pageJo.getInt("page");
						pageCount = pageJo.getInt("page_count");
						journalList.addAll(journalListTmp);

						//没有设置过Aapter的话，说明是首次加载，设置ListView的Adapter
						if (paymnetDetailAdapter == null) {
							paymnetDetailAdapter = new PaymnetDetailAdapter(PaymentDetailActivity.this, journalList);
							lv_payment_detail.setAdapter(paymnetDetailAdapter);
						}

					} else if (code.equals("1002")) {
						empty_page.setVisibility(View.VISIBLE);
						onErrorPage(false);
					} else {
						if (page > 0) page -= 1;
						//其他情况下弹出错误信息
						UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
						onErrorPage(true);
					}

				} catch (Exception e) {
					e.printStackTrace();
					onErrorPage(true);
				} finally {
					// This runs on every outcome of a successful HTTP reply, so the refresh and
					// load-more indicators are always turned off and the list is redrawn.
					swipeLayout.post(new Runnable() {
						@Override
						public void run() {
							//设置adapter数据改变
							if(paymnetDetailAdapter != null) {
								paymnetDetailAdapter.notifyDataSetChanged();
							}
							swipeLayout.setRefreshing(false);
							swipeLayout.setLoading(false);
						}
					});
				}
			}

		});

	}

	@Override
	public void onClick(View v) {
		// Only the error page and the back button are handled; clicks on the empty page do
		// nothing.
		switch (v.getId()) {
			case R.id.error_page:
				onRefresh();   //进行刷新数据操作
				break;
			case R.id.btn_header_back:
				finish();
				break;
		}
	}

	@Override
	public void onLoad() {
		//判断是否已经加载全部数据
		if((page+1)>=pageCount){
			// The short delay lets the load-more footer appear before it is hidden again.
			swipeLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					UIUtils.showToast(getApplicationContext(), "已经是最后一页", Toast.LENGTH_SHORT);
					swipeLayout.setLoading(false);     //每次进行完操作后，是否设置为false,false位隐藏拖上加载的view
					swipeLayout.setRefreshing(false);  //每次进行完操作后，是true或者false,false为隐藏刷新头
				}
			}, 250);
		}else{
			page = page + 1;
			getPaymentDetiailList();
		}
	}

	@Override
	public void onRefresh() {
		// Resetting to 0 makes the success handler clear the list before adding the new entries.
		page = 0;
		getPaymentDetiailList();
	}
	/**
	 *显示出错页面
	 *@param isError
	 */
	private void onErrorPage(Boolean isError) {
		// The error page hides the empty page; clearing the error leaves the empty page's
		// visibility to the caller.
		if (isError) {
			empty_page.setVisibility(View.GONE);
			error_page.setVisibility(View.VISIBLE);
			tv_error_title.setVisibility(View.VISIBLE);
			iv_error_submit.setVisibility(View.VISIBLE);
		} else {
			error_page.setVisibility(View.GONE);
		}
	}
}
