/*
 * Shows one task's details to the business side, starting from a task object passed in the
 * fragment arguments under "newTask". Once the activity exists, the fragment binds its views,
 * wires two click handlers, and posts the task id with the login token to the task service. A
 * reply with code "1001" is parsed with Gson into a TaskInfo and a list of EvaluateMark, and
 * setData then fills the labels and the rating block. setData also builds the Address that the
 * location icon passes to the map screen, so until a reply with a fixed place arrives, tapping the
 * icon only shows a toast.
 */
package com.elberio.qmdg.business.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.elberio.qmdg.adapter.business.MarkGirdAdapter;
import com.elberio.qmdg.base.BaseFragment;
import com.elberio.qmdg.bean.Address;
import com.elberio.qmdg.bean.EvaluateMark;
import com.elberio.qmdg.bean.NewTask;
import com.elberio.qmdg.bean.TaskInfo;
import com.elberio.qmdg.business.BusinessEvaluateEmployee;
import com.elberio.qmdg.business.LookOverLocationActivity;
import com.elberio.qmdg.custom.RatingBarView;
import com.elberio.qmdg.utils.DateUtil;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessTaskDetailFragment extends BaseFragment{
	
	private static final String TAG = LogUtil.makeLogTag(BusinessTaskDetailFragment.class) ;
	/**
	 * Root inflated in onCreateView; initView, the click handlers and every toast look things up
	 * through it, so they rely on onCreateView having run first.
	 */
	private View view ;
	
	private TextView tv_date_time ;        //工作日期时间   多天
	private TextView tv_work_time ;        //工作时间
	private TextView tv_work_adress ;      //工作地点
	private TextView tv_set_payment ;      //结算方式
	private TextView tv_task_desribe ;     //任务描述
	
	private ImageView iv_location ;        //定位
	
	/**
	 * Read from the arguments; its id keys both the request and the evaluate screen, and its
	 * length helps decide whether the rating block is shown.
	 */
	private NewTask newTask ;
	/**
	 * Copied from TaskInfo only for tasks with a fixed location; otherwise they stay 0.0.
	 */
	private double lat ;
	private double lng ;
	/**
	 * Stays null until setData handles a task whose box is not "1"; the location click checks
	 * this.
	 */
	private Address address ;
	
	private RelativeLayout rl_evaluate ;
	private RatingBarView rbv_score ;
	private GridView gv_mark ;
	private Button btn_look_evaluate ;
	private MarkGirdAdapter markGirdAdapter ;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_task_detail, container, false) ;
		return view ;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters: newTask must be read before loadData uses its id, and initView must
		// run before initListener, which attaches handlers to the views it found.
		newTask = (NewTask) getArguments().getSerializable("newTask") ;
		initView() ;
		initListener() ;
		loadData() ;
	}

	@Override
	public void initView() {
		rl_evaluate = (RelativeLayout) view.findViewById(R.id.rl_evaluate) ;
		// Hidden up front so the block stays out of sight unless the reply qualifies it for
		// display.
		rl_evaluate.setVisibility(View.GONE) ;
		rbv_score = (RatingBarView) view.findViewById(R.id.rbv_score) ;
		gv_mark = (GridView) view.findViewById(R.id.gv_mark) ;
		btn_look_evaluate = (Button) view.findViewById(R.id.btn_look_evaluate) ;
		
		tv_date_time = (TextView) view.findViewById(R.id.tv_date_time) ;
		tv_work_time = (TextView) view.findViewById(R.id.tv_work_time) ;
		tv_work_adress = (TextView) view.findViewById(R.id.tv_work_adress) ;
		iv_location = (ImageView) view.findViewById(R.id.iv_location) ;
		tv_set_payment = (TextView) view.findViewById(R.id.tv_set_payment) ;
		tv_task_desribe = (TextView) view.findViewById(R.id.tv_task_desribe) ;
	}

	@Override
	public void loadData() {
		getTaskInfo() ;
	}

	@Override
	public void initListener() {
		btn_look_evaluate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity() ,BusinessEvaluateEmployee.class) ;
				// Needs only newTask, so this works even before the network reply has arrived.
				intent.putExtra("aid", newTask.getId()) ;
				startActivity(intent) ;
			}
		}) ;
		
		iv_location.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Null before any reply, after a failed one, or when the task has no fixed place.
				if(address != null) {
					Intent intent = new Intent(getActivity() ,LookOverLocationActivity.class) ;
					Bundle bundle = new Bundle() ;
					bundle.putSerializable("address", address) ;
					intent.putExtras(bundle) ;
					startActivity(intent) ;
				}else {
					UIUtils.showToast(view.getContext(), "获取位置失败", Toast.LENGTH_SHORT) ;
				}
			}
		}) ;
	}
	
	private void getTaskInfo() {
		RequestParams params = new RequestParams() ;
		// Assumes a logged-in user, because the token is read from the user holder.
		params.put("token", UserHolder.getInstance().getLoginUser().getToken()) ;
		params.put("id", newTask.getId()) ;
		HttpUtil.post("https://api.taskservice.example/active/show", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String response, Throwable throwable) {
				UIUtils.showToast(view.getContext(), "网络加载失败", Toast.LENGTH_SHORT) ;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				UIUtils.showToast(view.getContext(), "网络加载失败", Toast.LENGTH_SHORT) ;
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					LogUtil.e(TAG, response.toString()) ;
					// getString throws if "code" or "msg" is missing; the catch below swallows
					// that, so the screen keeps its empty fields.
					String code = response.getString("code") ;
					String msg = response.getString("msg") ;
					// "1001" fills the screen; any code starting with "2" goes to error(); any
					// other code shows the server's msg as a toast.
					if(code.equals("1001")) {
						JSONObject dataObj = response.getJSONObject("data") ;
						JSONArray marks = dataObj.getJSONArray("label") ;
						// The date pattern applies to date fields Gson parses in TaskInfo; the
						// "label" array is parsed on its own into the mark list.
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create() ;
						TaskInfo taskInfo = gson.fromJson(dataObj.toString(), new TypeToken<TaskInfo>() {}.getType()) ;
						ArrayList<EvaluateMark> markdata = gson.fromJson(marks.toString(), new TypeToken<List<EvaluateMark>>() {}.getType()) ;
						setData(taskInfo,markdata) ;
					}else if (code.startsWith("2")) {
						error() ;
					}else {
						UIUtils.showToast(view.getContext(), msg, Toast.LENGTH_SHORT) ;
					}
				} catch (Exception e) {
					// Any parse or UI exception is only printed, and nothing is shown to the user.
					e.printStackTrace() ;
				}
			}
		}) ;
	}

	private void setData(TaskInfo taskInfo ,ArrayList<EvaluateMark> markdata) {
		// The block is filled only when status is 11 and the task length is 0. The bar is made
		// unclickable and given the score from the reply, and the grid gets the parsed marks.
		if(taskInfo.getStatus() == 11 && newTask.getLength() == 0) {//对临时工的评价
			rl_evaluate.setVisibility(View.VISIBLE) ;
			rbv_score.setClickable(false) ;
			rbv_score.setStar(taskInfo.getEvaluate(), false) ;
			markGirdAdapter = new MarkGirdAdapter(view.getContext(), markdata, false) ;
			gv_mark.setAdapter(markGirdAdapter) ;
		}else {
			rl_evaluate.setVisibility(View.GONE) ;
		}
		//时间
		String date1 = DateUtil.timestampToString(taskInfo.getWork_time(), "yyyy年MM月dd日") ;//开始日期
		String date2 = DateUtil.timestampToString(taskInfo.getWork_over(), "yyyy年MM月dd日") ;//结束日期
		String workdate = date1+"-"+date2 ;
		
		String time1 = DateUtil.timestampToString(taskInfo.getWork_time(), "HH:mm") ;
		String time2 = DateUtil.timestampToString(taskInfo.getWork_over(), "HH:mm") ;
		// The same two timestamps feed both rows: a start at 09:00 and an end at 17:30 give
		// "09:00-17:30" here, while the row above joins their calendar days with a hyphen.
		String worktime = time1+"-"+time2 ;
		
		tv_date_time.setText(workdate) ;
		tv_work_time.setText(worktime) ;
		if(taskInfo.getBox().equals("1")) {
			//不限地点
			tv_work_adress.setText("不限") ;
			iv_location.setVisibility(View.GONE) ;
		}else {
			// A fresh Address is built on each reply; lat and lng are stored as strings, and the
			// task icon is stored as its uri.
			address = new Address() ;
			lat = taskInfo.getLat() ;
			lng = taskInfo.getLng() ;
			address.setAddress(taskInfo.getWork_address());
			address.setLat(String.valueOf(lat)) ;
			address.setLng(String.valueOf(lng)) ;
			address.setUri(taskInfo.getIcon()) ;
			iv_location.setVisibility(View.VISIBLE) ;
			tv_work_adress.setText(taskInfo.getWork_address()) ;
		}
		// Settlement and description come straight from the reply, with no formatting.
		tv_set_payment.setText(taskInfo.getSettlement()) ;
		tv_task_desribe.setText(taskInfo.getInfo()) ;
	}
}
