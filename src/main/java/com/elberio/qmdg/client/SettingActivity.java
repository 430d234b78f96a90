/*
 * Settings screen that sends row taps to other screens, clears the image cache, logs out or exits
 * the app, and shares the app to WeChat. onCreate binds the header and rows, then makes this
 * activity the single click listener, so onClick picks the action by view id. Sharing runs in
 * three steps: shareApp posts a request, a successful reply opens a bottom popup through
 * showSharePopWindow, and a tap in the popup calls share, which hands a webpage message to the
 * WeChat API. The isSharing flag is carried across these steps to block a second share while one
 * is in flight or on screen; failures, error replies and closing the popup clear it.
 */
package com.elberio.qmdg.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.AboutUsActivity;
import com.elberio.qmdg.IndexActivity;
import com.elberio.qmdg.R;
import com.elberio.qmdg.SuggestionFeedbackActivity;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;
import com.elberio.qmdg.utils.WebChatUtil;
import com.elberio.qmdg.utils.WebViewUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity implements OnClickListener {

	private static final String TAG =LogUtil.makeLogTag( SettingActivity.class);
	private Button btn_header_back;

	private Button btn_header_title;

	private Button btn_header_publish;
	private RelativeLayout rl_edit_password;
	private RelativeLayout rl_my_share;
	private RelativeLayout rl_about_us;
	private RelativeLayout rl_feedback;
	private RelativeLayout rl_tk;
	private RelativeLayout rl_clear_cache;
	private RelativeLayout rl_change_usertype;
	private Button bt_exit;
	/**
	 * True from the moment the share row is tapped until the request fails or the popup closes;
	 * while it is true, further taps on the share row are ignored.
	 */
	protected Boolean isSharing=false;
	/**
	 * WeChat API handle built from this activity when the field is initialised; share sends every
	 * request through it.
	 */
	private IWXAPI api = WXAPIFactory.createWXAPI(this,
			"YOUR_WX_APP_ID");
	/**
	 * Order matters: the views must be found in initHead and initView before initListener attaches
	 * listeners to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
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
		btn_header_title.setText("设置");
		// The publish button is hidden but keeps its space, so the header layout does not shift.
		btn_header_publish.setVisibility(View.INVISIBLE);
	}

	@Override
	public void initView() {
		rl_edit_password= (RelativeLayout)findViewById(R.id.rl_edit_password);
		rl_my_share= (RelativeLayout)findViewById(R.id.rl_my_share);
		rl_about_us= (RelativeLayout)findViewById(R.id.rl_about_us);
		rl_feedback= (RelativeLayout)findViewById(R.id.rl_feedback);
		rl_tk= (RelativeLayout)findViewById(R.id.rl_tk);
		rl_clear_cache= (RelativeLayout)findViewById(R.id.rl_clear_cache);
		rl_change_usertype= (RelativeLayout)findViewById(R.id.rl_change_usertype);
		bt_exit= (Button)findViewById(R.id.bt_exit);
	}

	@Override
	public void initListener() {
		btn_header_back.setOnClickListener(this);
		rl_edit_password.setOnClickListener(this);
		rl_my_share.setOnClickListener(this);
		rl_about_us.setOnClickListener(this);
		rl_feedback.setOnClickListener(this);
		rl_tk.setOnClickListener(this);
		rl_clear_cache.setOnClickListener(this);
		rl_change_usertype.setOnClickListener(this);
		bt_exit.setOnClickListener(this);
	}

	/**
	 * Nothing to load; the hook is kept empty to satisfy the base activity's setup sequence.
	 */
	@Override
	public void loadData() {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_header_back:
			finish();
			break;
		// Changing the password needs an account, so a logged-out user is sent to the login screen
		// instead.
		case R.id.rl_edit_password:
			if (!UserHolder.getInstance().isLogined()) {
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				startActivity(new Intent(this, ResetPasswordActivity.class));
			}
			
			break;
		case R.id.rl_my_share:
			// Setting the flag before the request starts stops a double tap from firing two share
			// requests.
			if (!isSharing) {
				isSharing=true;
				shareApp();
			}
			
			break;
		case R.id.rl_about_us:
			startActivity(new Intent(this, AboutUsActivity.class));
			break;
		case R.id.rl_feedback:
			if (!UserHolder.getInstance().isLogined()) {
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				startActivity(new Intent(this, SuggestionFeedbackActivity.class));
			}
			
			break;
		case R.id.rl_tk:
			WebViewUtil.jumpToWebView(this, "用户使用条款", "http://wap.service-host.example/faq/c_notice");
			break;
		// Clears both the disk and memory caches of the image loader, then reports success without
		// checking the outcome.
		case R.id.rl_clear_cache:
			ImageLoader.getInstance().clearDiskCache();
			ImageLoader.getInstance().clearMemoryCache();    
			UIUtils.showToast(this, "清除成功", Toast.LENGTH_SHORT);
			break;
		// Logs the user out, opens the index screen to pick again, and closes this screen so Back
		// does not return to it.
		case R.id.rl_change_usertype:
			UserHolder.getInstance().loginOut();
			startActivity(new Intent(SettingActivity.this, IndexActivity.class));
			finish();
			break;
		case R.id.bt_exit:
			UserHolder.getInstance().exitApp();
			break;
		default:
			break;
		}
	}
	private void shareApp() {
		RequestParams params =new RequestParams();
		// Fixed client and type values are sent with the share request; the reply supplies the
		// title, text and link to share.
		params.put("client", 1);
		params.put("type", 2);
		HttpUtil.post("https://api.service-host.example/sms/share", params, new JsonHttpResponseHandler(){
			// Both failure overloads show the same toast and release the share flag so the row can
			// be tapped again.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
				isSharing=false;
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
				isSharing=false;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					
					LogUtil.e(TAG, response.toString());
					final String code = response.getString("code");
					final String msg = response.getString("msg");
					// Only code 1001 opens the popup; any other code shows the server's msg and
					// releases the flag. For example, code "1002" with msg "busy" toasts "busy".
					if (code.equals("1001")) {// 成功
						JSONObject data = response.getJSONObject("data");
						String title = data.getString("title");
						String content = data.getString("content");
						String url = data.getString("url");
						// The launcher icon serves as the share thumbnail; the reply carries no
						// image.
						Bitmap bitmap = BitmapFactory.decodeResource(SettingActivity.this.getResources(), R.mipmap.ic_launcher);
						showSharePopWindow(rl_my_share, url,title,content,bitmap);
					
					}else {
						UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
						isSharing=false;
					}
				} catch (Exception e) {
					// A missing code, msg or data field throws a JSONException here; the flag is
					// released so sharing can be retried.
					e.printStackTrace();
					isSharing=false;
				}
				
			}
		});
	}
	/**
	 * 动态生成分享信息窗体
	 */
	protected void showSharePopWindow(View popView, final String webpageUrl,final String title,final String description,final Bitmap icon) {
		// Kept true while the popup is visible; it is cleared on dismiss.
		isSharing=true;
		// Inflated with a null parent because the PopupWindow supplies the container.
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_share, null);
		Button btn_canel = (Button) view.findViewById(R.id.btn_canel);
		ImageView iv_wx = (ImageView) view.findViewById(R.id.iv_wx);
		TextView tv_wx = (TextView) view.findViewById(R.id.tv_wx);
		ImageView iv_pyq = (ImageView) view.findViewById(R.id.iv_pyq);
		TextView tv_pyq = (TextView) view.findViewById(R.id.tv_pyq);
		// Full width, content height, and focusable, so Back and outside touches reach the popup.
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		// Dims the activity window to 0.4 alpha behind the popup; the close and dismiss paths
		// restore it to 1.
		setShadow();
		pop.setAnimationStyle(R.style.pop_anim_style);
		// The icon and the label for each target share the same action, so either can be tapped:
		// the two wx views share to a chat session, the two pyq views share to the timeline.
		iv_wx.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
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

		// Cancel only closes the popup; nothing is sent.
		btn_canel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopupWindow(pop);
			}
		});
		
		// Back or a touch outside closes the popup without closePopupWindow: undo the shadow here too
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				LayoutParams params = getWindow().getAttributes();
				params.alpha = 1f;
				getWindow().setAttributes(params);
				isSharing=false;
			}
		});
		// Anchored at the bottom of the window that holds the share row, with no offset.
		pop.showAtLocation(popView, Gravity.BOTTOM, 0, 0);
	}
	/**
	 * 分享时背景相关属性
	 */
	protected void setShadow() {
		LayoutParams params = this.getWindow().getAttributes();
		params.alpha = 0.4f;
		this.getWindow().setAttributes(params);
	}
	/**
	 * 关闭分享窗体
	 */
	protected void closePopupWindow(PopupWindow popupWindow) {
		// Checks isShowing first, so a popup that has already closed is left alone and the alpha
		// and flag are not reset a second time here.
		if ((popupWindow != null) && popupWindow.isShowing()) {
			popupWindow.dismiss();
			LayoutParams params = this.getWindow().getAttributes();
			params.alpha = 1f;
			this.getWindow().setAttributes(params);
			isSharing=false;
		}
	}
	/***
	 * 分享url
	 * 
	 * @param url
	 *            网页的url地址
	 * @param reqScene
	 *            分享的场景,朋友圈或者微信好友
	 */
	private void share(int reqScene,String url,String title,String description ,Bitmap icon) {
		// Wraps the link in a webpage object; title and description become the card text shown in
		// WeChat.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		//icon如果为null或者是个被回收的图片,那么生成默认的缩略图
		if (icon==null||icon.isRecycled()) {
			// A null or recycled bitmap cannot be compressed, so the launcher icon is decoded
			// fresh as a fallback thumbnail.
			icon= BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
			msg.thumbData=WebChatUtil.bmpToByteArray(icon,true);
		}else {
			msg.thumbData=WebChatUtil.bmpToByteArray(icon,true);
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Each request gets a transaction string of "webpage" plus the current millisecond time,
		// so separate shares get distinct ids.
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// reqScene selects the target: WXSceneSession for a chat, WXSceneTimeline for the
		// timeline.
		req.scene = reqScene;
		api.sendReq(req);
	}
	
	// 用于区分不同的消息
	private String buildTransaction(final String type) {
		// A null type yields only the millisecond timestamp; otherwise the type is prefixed. For
		// example, type "webpage" at time 12345 gives "webpage12345".
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

}
