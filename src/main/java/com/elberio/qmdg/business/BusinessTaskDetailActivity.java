/*
 * Shows one task to its employer, read from the "NewTask" intent extra, and switches one container
 * between a task-detail fragment and an employee-list fragment. The task status (4, 7, 9, 10 or
 * 11) sets the status badge and the bottom action button's text and icon in VisibleByStatus, and
 * decides what a tap on that button does in OperateByStatus. Public methods take in selected
 * employee ids and forward hiring and payment submissions to the employee fragment. Sharing posts
 * the task id to a share endpoint and, on code "1001", opens a popup that sends a webpage message
 * through the WeChat SDK. A broadcast receiver for the "news" action is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.elberio.qmdg.business;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.base.BaseFragmentActivity;
import com.elberio.qmdg.bean.NewTask;
import com.elberio.qmdg.business.fragment.BusinessTaskDetailFragment;
import com.elberio.qmdg.business.fragment.BusinessTaskEmployeeFragment;
import com.elberio.qmdg.custom.WhiteAlert;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;
import com.elberio.qmdg.utils.WebChatUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 雇主的任务详情：任务信息、雇员列表、按任务状态的操作以及微信分享
 */
public class BusinessTaskDetailActivity extends BaseFragmentActivity implements OnClickListener {
	private static final String TAG = LogUtil.makeLogTag(BusinessTaskDetailActivity.class);
	private Button btn_header_back, btn_header_title, btn_header_publish;//标题
	private RoundedImageView rai_task_item;//任务头像
	private TextView tv_task_detail_title,tv_task_detail_price_member,tv1_task_detail_price_member;//任务标题
	private TextView tv_task_state;//任务状态
	private RadioButton rb_employee, rb_task_detail;//雇员||任务详情
	private View v_operate_tips; //操作提示
	private FrameLayout fl_fragment_container;//fragment容器
	/**
	 * Holds whichever fragment showFragment last made visible. The receiver compares it with
	 * employeeFragment, and status 7 casts it to the employee fragment.
	 */
	private Fragment currentFragment = null;
	/**
	 * Both fragments are created lazily by showFragment and stay null until first shown, so every
	 * caller checks them before use.
	 */
	private BusinessTaskEmployeeFragment employeeFragment;//雇员
	private BusinessTaskDetailFragment detailFragment;//任务详情
	private LinearLayout ll_container;//标签容器
	private LinearLayout ll_bottom;//底部按钮
	private TextView tv_customer_service;//联系客服
	private TextView level_sort;//等级排序
	private FragmentManager fragmentManager;
	/**
	 * Read once in onCreate. VisibleByStatus and onActivityResult write its status back, so
	 * OperateByStatus acts on the latest value.
	 */
	private NewTask newTask;//对象
	private MessageReceiver mMessageReceiver;//消息广播接收者
	private TextView tv_selected_lookover; //操作触发
	/**
	 * Starts empty, so getUids returns "" and status 4 shows the "choose employees" toast until
	 * setSelectSignMeb replaces this reference with the list it is given.
	 */
	private ArrayList<Integer> chooseUids = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No fragments are restored (e.g. after a rotation): showFragment adds fresh ones, and
		// restored copies would lie over them.
		super.onCreate(null);
		
		setContentView(R.layout.activity_business_task_detail);
		
		fragmentManager = getSupportFragmentManager();
		// The intent must carry a Serializable NewTask under "NewTask". Later code dereferences
		// newTask without null checks, and missing extras make getExtras() return null here.
		newTask = (NewTask) getIntent().getExtras().getSerializable("NewTask");
		
		// Order matters: initView calls showFragment(0), which needs fragmentManager and newTask
		// set above, and loadData fills views that initView looks up.
		initHead();
		initView();	
		initListener();
		loadData();
		
		// Registered after the views exist, because onReceive changes v_operate_tips and may
		// reload the employee fragment.
		refreshMessageReceiver();
	}
	
	@Override
	public void initHead() {
		btn_header_back = (Button) findViewById(R.id.btn_header_back);
		btn_header_title = (Button) findViewById(R.id.btn_header_title);
		btn_header_publish = (Button) findViewById(R.id.btn_header_publish);
		
		btn_header_title.setText("任务");
	}
	
	@Override
	public void initView() {
		rai_task_item = (RoundedImageView) findViewById(R.id.rai_task_item);
		tv_task_detail_title = (TextView) findViewById(R.id.tv_task_detail_title);
		tv_task_detail_price_member = (TextView) findViewById(R.id.tv_task_detail_price_member);
		tv1_task_detail_price_member = (TextView) findViewById(R.id.tv1_task_detail_price_member);
		tv_task_state = (TextView) findViewById(R.id.tv_task_state);
		rb_employee = (RadioButton) findViewById(R.id.rb_employee);
		rb_task_detail = (RadioButton) findViewById(R.id.rb_task_detail);
		v_operate_tips = findViewById(R.id.v_operate_tips);
		fl_fragment_container = (FrameLayout) findViewById(R.id.fl_fragment_container);
		ll_container = (LinearLayout) findViewById(R.id.ll_container);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
		tv_customer_service = (TextView) findViewById(R.id.tv_customer_service);
		level_sort = (TextView) findViewById(R.id.level_sort);
		tv_selected_lookover = (TextView) findViewById(R.id.tv_selected_lookover);
		
		// Starts on the detail tab, which also hides the bottom action bar.
		showFragment(0);//默认展示
	}

	@Override
	public void initListener() {
		btn_header_back.setOnClickListener(this);
		btn_header_publish.setOnClickListener(this);
		rb_employee.setOnClickListener(this);
		rb_task_detail.setOnClickListener(this);
		level_sort.setOnClickListener(this);
		tv_selected_lookover.setOnClickListener(this);
		tv_customer_service.setOnClickListener(this);
	}

	@Override
	public void loadData() {
		//设置头像
		String icon ="http://files.example"+ newTask.getIcon()+"!avatar" ;
		ImageLoader.getInstance().displayImage(icon, rai_task_item);
		//设置标题
		tv_task_detail_title.setText(newTask.getTitle());
		//设置钱的文字
		tv1_task_detail_price_member.setText(newTask.getWt_name());
		//设置钱
		tv_task_detail_price_member.setText(("¥"+newTask.getWage()).replaceAll("\\.0$", "") +"/");
		
		int status = newTask.getStatus();
		
		// Also stores the status back into newTask and sets the badge and action button.
		VisibleByStatus(status);
		
		
		//加载标签
		for (int i = 0; i < newTask.getRet().size(); i++) {
			if(i<4)
			{
				TextView textView = new TextView(this);
				textView.setBackgroundResource(R.drawable.mark_task_bg);
				textView.setText("#" + newTask.getRet().get(i));
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(getResources().getColor(R.color.tab_text));
				textView.setTextSize(12);
				
				// The first label sits flush left. Every later one gets a 15-pixel left margin to
				// separate it from the previous label.
				if (i == 0) {
					ll_container.addView(textView);
				} else {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.setMargins(15, 0, 0, 0);
					textView.setLayoutParams(lp);
					ll_container.addView(textView);
				}
			}
			
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the badge and button whenever the screen returns, so they match newTask's
		// current status.
		VisibleByStatus(newTask.getStatus());
	}
	
	@Override
	protected void onDestroy() {
		//注销消息广播
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rb_task_detail://点击任务详情
			// Both buttons are set explicitly, so only the tapped tab appears checked.
			rb_task_detail.setChecked(true);
			rb_employee.setChecked(false);
			showFragment(0);
			
			break;
		case R.id.rb_employee://点击雇员

			// Opening the employee tab hides the tip that the receiver shows when a "news"
			// broadcast arrives with task "1".
			v_operate_tips.setVisibility(View.GONE);
			rb_task_detail.setChecked(false);
			rb_employee.setChecked(true);
			showFragment(1);
			
			break;
		case R.id.tv_customer_service://联系客服
			// ACTION_DIAL only opens the dialer with the number filled in. The user still places
			// the call.
			Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:4000000000"));
			startActivity(intent);
			break;
		case R.id.tv_selected_lookover://录用所选/查看雇员位置/支付薪酬/评价

			// The bottom bar is made visible only by the employee tab (or IsHideBottom(false)), so
			// this normally runs while the employee list is showing.
			OperateByStatus(newTask.getStatus());
			
			
			break;
		case R.id.level_sort://等级排序
			
			// Sorting is skipped when the employee tab has never been opened.
			if (employeeFragment != null) {
				employeeFragment.sortLevel();
			}
			
			break;
			
		case R.id.btn_header_back://点击返回键
			//更新任务
			Intent msgIntent = new Intent("refresh");
			sendBroadcast(msgIntent);
			onBackPressed();
			break;
		case R.id.btn_header_publish://点击分享按钮
			if(newTask!=null){
				// isSharing blocks a second request while one is running or its popup is open. It
				// is cleared on request failure, on a non-"1001" code, on a parse exception, and
				// when the popup is dismissed.
				if(!isSharing){//如果没有点击分享
					isSharing=true;
					shareJob();
				}
			}else{
				UIUtils.showToast(getApplicationContext(), "加载失败，不能分享！", Toast.LENGTH_SHORT);
			}
		
			break;
		default:
			break;
		}
	}

	
	
	/**
	 * 展示Fragment
	 * @param index
	 */
	private void showFragment(int index){
		
		// One transaction hides every existing fragment, then adds or shows the chosen one, and is
		// committed once at the end.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		// 隐藏所有fragment
		hideFragments(fragmentTransaction);
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("newTask", newTask);
		
		switch (index) {
		case 0://点击任务详情
			
			ll_bottom.setVisibility(View.GONE);//隐藏底部操作布局
			
			if (detailFragment == null) {
				detailFragment = new BusinessTaskDetailFragment();
				// The arguments are attached after add() but before commit(), which runs
				// asynchronously, so the fragment already has its bundle when it is created.
				fragmentTransaction.add(R.id.fl_fragment_container, detailFragment);
				detailFragment.setArguments(bundle);
			}else {
				fragmentTransaction.show(detailFragment);
			}
			
			currentFragment = detailFragment;
			
			break;
		case 1://点击雇员
			
			
			ll_bottom.setVisibility(View.VISIBLE);//显示底部操作布局
			
			if (employeeFragment == null) {
				employeeFragment = new BusinessTaskEmployeeFragment();
				fragmentTransaction.add(R.id.fl_fragment_container, employeeFragment);
				employeeFragment.setArguments(bundle);//传递给雇员Fragment 对象
				
			}else {
				// On later visits the existing fragment reloads its list and is shown again. On
				// the first visit it is only added with the task bundle.
				employeeFragment.loadData();
				fragmentTransaction.show(employeeFragment);
			}
			
			
			currentFragment = employeeFragment;	
			
			break;
		default:
			break;
		}
		
		fragmentTransaction.commit();
		
	}
	
	/**
	 * 隐藏所有Fragment
	 * @param fragmentTransaction
	 */
	private void hideFragments(FragmentTransaction fragmentTransaction) {
		
		// Null checks are needed because a fragment that was never shown has not been created.
		if(detailFragment != null) {
			fragmentTransaction.hide(detailFragment);
		}
		
		if(employeeFragment != null) {
			fragmentTransaction.hide(employeeFragment);
		}
		
	}
	
	/**
	 * 选中雇员ID拼接
	 * @return
	 */
	private String getUids(){
		// Joins the ids with commas and no spaces: [12, 7, 30] gives "12,7,30", one id gives "12",
		// and an empty list gives "".
		String uids = "";
		for (int i = 0; i < chooseUids.size(); i++) {
			if(i ==0){
				uids = uids + String.valueOf(chooseUids.get(i));
			}else if(i>0){
				uids =uids+ ",";
				uids =uids+ String.valueOf(chooseUids.get(i));
			}
		}
		return uids;
	}
	
	// 接收Fragment传递过来的值
	public void setSelectSignMeb(ArrayList<Integer> chooseUids){
		this.chooseUids = chooseUids;
	}
	
	/**
	 * 显示、隐藏底部操作栏
	 * @param hide true时隐藏
	 */
	public void IsHideBottom(boolean hide){
		if(hide){
			ll_bottom.setVisibility(View.GONE);
			
		}else{
			ll_bottom.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 设置 操作触发 文字 、 显示隐藏
	 * @param status
	 */
	public void VisibleByStatus(int status){
		// Each case writes the same value into newTask, so calling this with a new status also
		// updates the task. An unknown status leaves every view unchanged.
		switch (status) {
		case 4:
			newTask.setStatus(4);
			// Only the recruiting state shows the level-sort button. The other states use
			// INVISIBLE, which keeps its space in the layout.
			level_sort.setVisibility(View.VISIBLE);
			tv_selected_lookover.setText("录用所选");
			// Sets a 30-pixel gap between the left icon and the button text.
			tv_selected_lookover.setCompoundDrawablePadding(30);
			tv_selected_lookover.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_sign_selected), null, null, null);
			
			tv_task_state.setBackgroundResource(R.drawable.mark_task_state_sign_bg);//设置标签
			tv_task_state.setText("招募中");
			
			break;
		case 7:
			newTask.setStatus(7);
			level_sort.setVisibility(View.INVISIBLE);
			tv_selected_lookover.setText("查看雇员位置");
			tv_selected_lookover.setCompoundDrawablePadding(30);
			tv_selected_lookover.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_lookover_loacation), null, null, null);
			
			tv_task_state.setBackgroundResource(R.drawable.mark_task_state_working_bg);//设置标签
			tv_task_state.setText("进行中");
			tv_task_state.setTextColor(getResources().getColor(R.color.white));
			
			break;
		case 9:
			newTask.setStatus(9);
			level_sort.setVisibility(View.INVISIBLE);
			tv_selected_lookover.setText("支付薪酬");
			tv_selected_lookover.setCompoundDrawablePadding(30);
			tv_selected_lookover.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.icon_pay), null, null, null);
			
			tv_task_state.setBackgroundResource(R.drawable.mark_task_state_finish_bg);//设置标签
			tv_task_state.setText("已完成");
			tv_task_state.setTextColor(getResources().getColor(R.color.white));
			
			break;
		case 10:
			newTask.setStatus(10);
			level_sort.setVisibility(View.INVISIBLE);
			tv_selected_lookover.setText("评价");
			tv_selected_lookover.setCompoundDrawablePadding(30);
			// Statuses 10 and 11 remove the icon completely, so the button shows text only.
			tv_selected_lookover.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			
			tv_task_state.setBackgroundResource(R.drawable.mark_task_state_finish_bg);//设置标签
			tv_task_state.setTextColor(getResources().getColor(R.color.white));
			tv_task_state.setText("已完成");
			
			break;
		case 11:
			newTask.setStatus(11);
			level_sort.setVisibility(View.INVISIBLE);
			tv_selected_lookover.setText("已评价");
			tv_selected_lookover.setCompoundDrawablePadding(30);
			tv_selected_lookover.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			
			tv_task_state.setBackgroundResource(R.drawable.mark_task_state_finish_bg);//设置标签
			tv_task_state.setTextColor(getResources().getColor(R.color.white));
			tv_task_state.setText("已完成");
			
			break;

		default:
			break;
		}
	}
	
	
	/** 
	 * 录用所选/查看雇员位置/支付薪酬/评价
	 */
	private void OperateByStatus(int status){
		
		switch (status) {
		//status=4招募ing（点击录用所选）
		case 4:

			// Hiring needs at least one selected id. Otherwise the alert gets the task's quota and
			// the number of selected employees.
			if (chooseUids.size() == 0) {
				UIUtils.showToast(BusinessTaskDetailActivity.this, "请选择雇员", Toast.LENGTH_SHORT);
			}else {
				// The last argument picks the alert variant: SUBMIT_SELECTED_SIGN here, SUBMIT_PAY
				// for paying, NO_PAY in NoPayAlert. The count is always taken from chooseUids.
				WhiteAlert whiteAlert = new WhiteAlert(this, newTask.getQuota().intValue());
				whiteAlert.showNotificationPopWindow(tv_selected_lookover, chooseUids.size(),whiteAlert.SUBMIT_SELECTED_SIGN);
				
			}
			break ;
			
		//	status=7 进行中：（点击查看雇员位置）
		case 7:
			
			// Passes the task's work address and coordinates to the employee fragment's location
			// view.
			if (employeeFragment != null) {
				((BusinessTaskEmployeeFragment) currentFragment).lookoverEmployeeLocation(newTask.getWork_address(),newTask.getLat(),newTask.getLng());
			}
			break ;
	
		//		status=9 已结束：（支付薪酬）
		case 9:
			// The payment alert gets the same quota and the current selection count. No selection
			// is required first.
			WhiteAlert whiteAlert = new WhiteAlert(this, newTask.getQuota().intValue());
			whiteAlert.showNotificationPopWindow(tv_selected_lookover, chooseUids.size(),whiteAlert.SUBMIT_PAY);
			break;
		//		status=10 支付完成：（评价）
		case 10:
			
			// The task id goes to the evaluation screen under "aid". Its result returns through
			// onActivityResult with REQUESTCODE.
			Intent intent = new Intent(this,BusinessEvaluateEmployee.class);
			intent.putExtra("aid", newTask.getId());
			startActivityForResult(intent, REQUESTCODE);
			
			break;
		case 11:
			UIUtils.showToast(BusinessTaskDetailActivity.this, "已经评价过了", Toast.LENGTH_SHORT);
			break;
		default:
			break;
		}
		
	}
	

	/**
	 * 没有支付的弹框
	 */
	public void NoPayAlert(String uids){
		// Unlike the other alerts, this one is also given the uids string it was called with.
		WhiteAlert whiteAlert = new WhiteAlert(this, newTask.getQuota().intValue(),uids);
		whiteAlert.showNotificationPopWindow(tv_selected_lookover, chooseUids.size(),whiteAlert.NO_PAY);
	}
	
	/**
	 * 支付薪酬
	 */
	public void Pay(int type, boolean isAll, String uid) {
		// Does nothing if the employee tab was never opened.
		if (employeeFragment != null) {
			employeeFragment.submitPayEmployee(type,isAll,uid);
		}
		
	}
	
	/**
	 * 提交所选雇员
	 */
	public void confirmSelectedMeb() {
		// Sends the comma-joined selection from getUids, for example "12,7", to the employee
		// fragment for submission.
		if (employeeFragment != null) {
			employeeFragment.getSubmitSignsEmployee(getUids());
		}
		
	}
	
	
	/**
	 * 接受子Activity的回调
	 */
	private final int REQUESTCODE = 600;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful evaluation moves the task to status 11 ("已评价"), returns to the detail tab
		// and reloads it. detailFragment is never null here, because initView already ran
		// showFragment(0).
		if (requestCode == REQUESTCODE && resultCode == RESULT_OK) {
			newTask.setStatus(11);
			VisibleByStatus(newTask.getStatus());
			
			rb_task_detail.setChecked(true);
			rb_employee.setChecked(false);
			showFragment(0);
			
			detailFragment.loadData();
			
		}
		
	}
	
	
	
	// -----------------分享开始-----------------------------------
	
	
	protected Boolean isSharing=false;//判断是否处于正在分享中，防止重复点击按钮
	
	/**
	 * 弹出分享的界面
	 * 
	 * @param popView
	 *            依附view
	 * @param webpageUrl
	 *            分享地址
	 * @param title
	 *            分享标题
	 * @param description
	 *            分享内容
	 * @param icon
	 *            图片
	 */
	protected void showSharePopWindow(View popView, final String webpageUrl,
			final String title, final String description, final Bitmap icon) {

		// Set again here, so a direct call also blocks new share requests while the popup is open.
		isSharing=true;
		@SuppressWarnings("static-access")
		View view = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pop_share, null);
		
		Button btn_canel = (Button) view.findViewById(R.id.btn_canel);
		ImageView iv_wx = (ImageView) view.findViewById(R.id.iv_wx);
		TextView tv_wx = (TextView) view.findViewById(R.id.tv_wx);
		ImageView iv_pyq = (ImageView) view.findViewById(R.id.iv_pyq);
		TextView tv_pyq = (TextView) view.findViewById(R.id.tv_pyq);
		
		// A focusable popup receives the back key, and together with outside touches that lets the
		// user dismiss it.
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,	LayoutParams.WRAP_CONTENT, true);
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		
		
		// 设置背景阴影
		setShadow();
		// Back or a tap outside dismisses the popup without closePopupWindow, so the dismiss
		// itself restores the window and the flag.
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1.0f;
				getWindow().setAttributes(params);
				isSharing=false;
			}
		});

		// 弹出动画
		pop.setAnimationStyle(R.style.pop_anim_style);
		
		iv_wx.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The icon and its label both share to a chat session. Each target closes the
                // popup right after sending.
                share(SendMessageToWX.Req.WXSceneSession,webpageUrl,title,description,icon);
                closePopupWindow(pop);
                
            }
        });
		
		tv_wx.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                share(SendMessageToWX.Req.WXSceneSession,webpageUrl,title,description,icon);
                closePopupWindow(pop);
                
            }
        });
		
		iv_pyq.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // These two views share to the timeline instead of a chat session.
                share(SendMessageToWX.Req.WXSceneTimeline,webpageUrl,title,description,icon);
                closePopupWindow(pop);
            }
        });
		
		tv_pyq.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                share(SendMessageToWX.Req.WXSceneTimeline,webpageUrl,title,description,icon);
                closePopupWindow(pop);
            }
        });
		
		btn_canel.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {				
				closePopupWindow(pop);
			}
		});
		// 在屏幕的底部显示
		pop.showAtLocation(popView, Gravity.BOTTOM, 0, 0);
	}
	
	protected void setShadow() {

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Dims the activity to 40% opacity behind the popup. The dismiss listener and
		// closePopupWindow restore it to 1.0.
		params.alpha = 0.40f;
		getWindow().setAttributes(params);

	}

	protected void closePopupWindow(PopupWindow popupWindow) {
		if (popupWindow != null && popupWindow.isShowing()) {
			// dismiss() also fires the dismiss listener, so alpha and isSharing are reset there as
			// well, with the same values.
			popupWindow.dismiss();
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 1.0f;
			getWindow().setAttributes(params);
			isSharing=false;
		}
	}
	
	/**
     * @param reqScene WXSceneSession是分享到好友会话  WXSceneTimeline是分享到朋友圈
     * @param webpageUrl 分享的地址网址
     * @param title 分享标题
     * @param description 描述
     * @param icon 图标
     */
    private void share(int reqScene,String webpageUrl,String title,String description,Bitmap icon){
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        
        // Falls back to the launcher icon when no usable bitmap is given. shareJob always passes a
        // freshly decoded launcher bitmap.
        if(icon!=null&&!icon.isRecycled()){
            msg.thumbData = WebChatUtil.bmpToByteArray(icon, true);
        }
        else{
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            msg.thumbData = WebChatUtil.bmpToByteArray(bmp, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "webpage" followed by the current time in milliseconds. A null
        // type gives the milliseconds alone.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = reqScene;
        // Uses the api created by the instance initializer below.
        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    //微信api
    private IWXAPI api;
    //appid可以到 微信开放平台申请
    private final String appid = "YOUR_WECHAT_APP_ID";
    
    {
        //初始化微信
        api = WXAPIFactory.createWXAPI(this, appid);
    }
    
    /**
     * 开始处理分享
     */
    private void shareJob() {
        RequestParams params = new RequestParams();
        // The request carries the task id plus fixed client and type values.
        params.put("id", newTask.getId()); //任务id
        params.put("client", 2);
        params.put("type", 1);
        
        HttpUtil.post("https://api.example/sms/share", params, new JsonHttpResponseHandler(){
            
        	/**
        	 *  网络请求失败
        	 */
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    String responseString, Throwable throwable) {
                
                // Both failure callbacks reset isSharing, so the share button works again after a
                // network error.
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                isSharing=false;
            }
            
            /**
        	 *  网络请求失败
        	 */
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, JSONObject errorResponse) {

            	UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                isSharing=false;
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    JSONObject response) {
                
                try {
                    LogUtil.e(TAG, response.toString());
                    // A missing "code", "msg" or data field throws a JSONException. The catch
                    // below then resets isSharing without showing a popup.
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // Only code "1001" opens the share popup. Any other code shows the server's
                    // msg text.
                    if(code.equals("1001")){
                        JSONObject data = response.getJSONObject("data");
                        String title =  data.getString("title");
                        String content = data.getString("content");
                        String url = data.getString("url");
                        
                        //直接写死分享的图片
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                        // The popup is anchored to the share button's window but placed at the
                        // bottom of the screen.
                        showSharePopWindow(btn_header_publish, url, title, content, bmp);
                       
                    }else{
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        isSharing=false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isSharing=false;
                }
            }
 
        });
    }
	// -----------------分享结束-----------------------------------
    
    
    //---------消息广播接收者--------
    public static final String NEW_MESSAGE_RECEIVED_ACTION = "news";
    /**
     * 重新设置消息发送广播
     */
    private void refreshMessageReceiver() {
    
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        
        // Priority affects only ordered broadcasts. For normal ones it has no effect.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(NEW_MESSAGE_RECEIVED_ACTION);
        // Matched by the unregisterReceiver call in onDestroy.
        registerReceiver(mMessageReceiver, filter);
    }

    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            // task为"1"时显示操作提示，当前为雇员页时刷新雇员列表
            if (NEW_MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
            	
            	// Comparing from the literal means a missing "task" extra is simply ignored.
            	if ("1".equals(intent.getStringExtra("task"))) {
            		v_operate_tips.setVisibility(View.VISIBLE);
            		// If the detail tab is showing, the employee list is not reloaded now.
            		// showFragment(1) reloads it the next time that tab is opened.
            		if (currentFragment == employeeFragment) {//当前点击状态 为 雇员
            			employeeFragment.loadData();
					}
				}
            	
            }
        }
    }  
    
}
