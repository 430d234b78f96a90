/*
 * Shows one long-term merchant task, passed in as a serialized NewTask extra, with its icon,
 * title, wage, up to four tags and a state label. Two radio buttons switch between a task detail
 * fragment and an employee fragment. The task's status and lock flag decide the state label and
 * which actions are allowed, and lock changes go to the server through SubmitLockTask. Chosen
 * employees are held in chooseUids until confirmSelectedMeb hands them to the employee fragment.
 * The share button fetches share text from the server and opens a bottom popup that sends a
 * webpage message to WeChat chat or moments, while a receiver registered in onCreate and
 * unregistered in onDestroy reacts to "news" broadcasts.
 */
package com.elberio.qmdg.business;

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
import android.view.ViewGroup;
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
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseFragmentActivity;
import com.elberio.qmdg.bean.NewTask;
import com.elberio.qmdg.business.fragment.BusinessLongTaskEmployeeFragment;
import com.elberio.qmdg.business.fragment.BusinessTaskDetailFragment;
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
 * 商户长期任务详情（4:招募中/7:服务中/9、10、11:已完成）
 **/
public class BusinessLongTaskDetailActivity extends BaseFragmentActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(BusinessLongTaskDetailActivity.class);
    private Button btn_header_back, btn_header_title, btn_header_publish;
    private RoundedImageView rai_task_item;
    private TextView tv_task_detail_title, tv_task_detail_price_member, tv_lock, tv_selected_lookover, tv_task_state,
            tv1_task_detail_price_member, tv_customer_service;
    private RadioButton rb_employee, rb_task_detail;
    private View v_operate_tips;
    private FrameLayout fl_fragment_container;
    private LinearLayout ll_container, ll_bottom, ll_employ;
    private FragmentManager fragmentManager;
    /**
     * Holds whichever tab fragment showFragment last made visible; the message receiver compares
     * it with employeeFragment to decide whether to reload the list.
     */
    private Fragment currentFragment = null;
    /**
     * Each tab fragment is created on first display and then kept, so switching tabs hides and
     * shows the same instances instead of recreating them.
     */
    private BusinessTaskDetailFragment detailFragment;
    private BusinessLongTaskEmployeeFragment employeeFragment;
    private MessageReceiver mMessageReceiver;

    /**
     * The task on screen; VisibleByStatus and IsLockEmploy rewrite its status and lock fields
     * locally, so later checks read these updated values rather than the original extra.
     */
    private NewTask newTask;
    /**
     * Starts as an empty list so OperateByStatus and getUids work before any employee has been
     * chosen.
     */
    private ArrayList<Integer> chooseUids = new ArrayList<>();
    protected Boolean isSharing = false;

    // IWXAPI 是第三方app和微信通信的openapi接口,微信 AppID
    private IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");

    /**
     * Setup order matters: views are found before loadData fills them, and the lock switch runs
     * after loadData so a locked task ends with the "已锁定" label instead of the status text
     * VisibleByStatus wrote. Lock values other than 0 and 1 leave the label and lock styling
     * untouched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragments are restored (e.g. after a rotation): showFragment adds fresh ones, and
        // restored copies would lie over them.
        super.onCreate(null);
        setContentView(R.layout.activity_business_long_task_detail);
        fragmentManager = getSupportFragmentManager();
        // Throws a NullPointerException if the starting intent carries no extras; a missing
        // "NewTask" entry leaves newTask null and the following calls fail instead.
        newTask = (NewTask) getIntent().getExtras().getSerializable("NewTask");//获取传递过来的数据.这里需要强转，否则会报错
        initHead();
        initView();
        initListener();
        loadData();

        int lock = newTask.getLock();
        switch (lock) {
            case 0:
                IsLockEmploy(false);
                break;
            case 1:
                IsLockEmploy(true);

                break;
        }

        // Registered once per creation; onDestroy unregisters this same instance, so the two calls
        // must stay paired.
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
        ll_employ = (LinearLayout) findViewById(R.id.ll_employ);
        tv_customer_service = (TextView) findViewById(R.id.tv_customer_service);
        tv_lock = (TextView) findViewById(R.id.tv_lock);
        tv_selected_lookover = (TextView) findViewById(R.id.tv_selected_lookover);

        // Opens on the detail tab, which also hides the bottom bar.
        showFragment(0);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        btn_header_publish.setOnClickListener(this);
        rb_employee.setOnClickListener(this);
        rb_task_detail.setOnClickListener(this);
        tv_lock.setOnClickListener(this);
        tv_selected_lookover.setOnClickListener(this);
        tv_customer_service.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        // The task's icon path is placed between a fixed host and an "!avatar" suffix, and the
        // image loader fills the rounded view asynchronously.
        String icon = "http://files.jobs.example" + newTask.getIcon() + "!avatar";
        ImageLoader.getInstance().displayImage(icon, rai_task_item);
        tv_task_detail_title.setText(newTask.getTitle());
        tv1_task_detail_price_member.setText(newTask.getWt_name());
        // 去掉整数金额末尾的 ".0"
        String wage = "¥" + newTask.getWage();
        // For a wage of 120.0 the text "¥120.0" becomes "¥120", while 12.5 stays "¥12.5".
        if (wage.endsWith(".0")) {
            wage = wage.substring(0, wage.length() - 2);
        }
        // The "/" is appended here, and the wt_name text goes into the separate tv1 view above.
        tv_task_detail_price_member.setText(wage + "/");


        // Sets the state label from the status; for a locked task onCreate later replaces it.
        int status = newTask.getStatus();
        VisibleByStatus(status);

        // Only the first four tags become chips; later entries are walked but skipped. The first
        // chip keeps default layout params and each following one gets a 15-pixel left margin, so
        // five tags give four chips with three gaps.
        for (int i = 0; i < newTask.getRet().size(); i++) {
            if (i < 4) {
                TextView textView = new TextView(this);
                textView.setBackgroundResource(R.drawable.mark_task_bg);
                textView.setText("#" + newTask.getRet().get(i));
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getResources().getColor(R.color.tab_text));
                textView.setTextSize(12);

                if (i == 0) {
                    ll_container.addView(textView);
                } else {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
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
        // Reapplies the status label on each return to the screen. Status 4 is applied only while
        // unlocked, but statuses 7, 9, 10 and 11 are written regardless of the lock and replace a
        // "已锁定" label.
        VisibleByStatus(newTask.getStatus());
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in refreshMessageReceiver; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_task_detail:
                // Both buttons are set explicitly so exactly one stays checked whichever is
                // tapped.
                rb_task_detail.setChecked(true);
                rb_employee.setChecked(false);
                showFragment(0);
                break;
            case R.id.rb_employee:
                // Opening the employee tab clears the tip that the message receiver shows when a
                // new message arrives.
                v_operate_tips.setVisibility(View.GONE);
                rb_task_detail.setChecked(false);
                rb_employee.setChecked(true);
                showFragment(1);
                break;
            case R.id.tv_customer_service:
                // Opens the dialer with the service number filled in; ACTION_DIAL needs no call
                // permission because the user still places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                startActivity(intent);
                break;
            case R.id.tv_lock:
                LockEmploy();
                break;
            case R.id.tv_selected_lookover:
                // A locked task accepts no employee submission; it has to be unlocked through
                // tv_lock first.
                if (newTask.getLock() == 1) {
                    UIUtils.showToast(this, "任务已锁定", Toast.LENGTH_SHORT);
                    return;
                }
                OperateByStatus(newTask.getStatus());
                break;
            case R.id.btn_header_back:  //刷新界面
                // Broadcasts "refresh" before leaving so listeners for that action can reload; it
                // is sent only from this header button, not from the system back key.
                Intent msgIntent = new Intent("refresh");
                sendBroadcast(msgIntent);//发送自定义广播
                this.onBackPressed();
                break;
            case R.id.btn_header_publish:
                if (newTask != null) {
                    // isSharing blocks repeated taps while the share request or popup is pending.
                    // It is reset on request failure, on a code other than "1001", on a parse
                    // error, and when the popup is dismissed.
                    if (!isSharing) {
                        isSharing = true;
                        shareJob();
                    }
                } else {
                    UIUtils.showToast(BusinessLongTaskDetailActivity.this.getApplicationContext(), "加载失败，不能分享！",
                            Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    private void showFragment(int index) {
        // Each call builds one transaction that hides every existing tab fragment and then adds or
        // shows the requested one, so at most one is visible after commit. Index values other than
        // 0 and 1 just hide both.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        Bundle bundle = new Bundle();
        // Both fragments get the same task object under the key "newTask"; the bundle is only used
        // when a fragment is first created.
        bundle.putSerializable("newTask", newTask);

        switch (index) {
            case 0:
                ll_bottom.setVisibility(View.GONE);
                if (detailFragment == null) {
                    detailFragment = new BusinessTaskDetailFragment();
                    transaction.add(R.id.fl_fragment_container, detailFragment);
                    // Arguments are set after add but before commit; nothing runs until commit, so
                    // the fragment has them before it is attached.
                    detailFragment.setArguments(bundle);
                } else {
                    transaction.show(detailFragment);
                }
                currentFragment = detailFragment;
                break;
            case 1:
                // The bottom bar is shown only together with the employee tab.
                ll_bottom.setVisibility(View.VISIBLE);
                if (employeeFragment == null) {
                    employeeFragment = new BusinessLongTaskEmployeeFragment();
                    transaction.add(R.id.fl_fragment_container, employeeFragment);
                    employeeFragment.setArguments(bundle);
                } else { // 再次显示时刷新雇员列表
                    employeeFragment.loadData();
                    transaction.show(employeeFragment);
                }
                currentFragment = employeeFragment;
                break;
        }
        transaction.commit();
    }

    private void hideFragments(FragmentTransaction transaction) {
        //隐藏所有的Fragment（判空，防止出现java.lang.NullPointException）
        if (detailFragment != null) {
            transaction.hide(detailFragment);
        }
        if (employeeFragment != null) {
            transaction.hide(employeeFragment);
        }
    }

    //  例:1025,1035,1034,1036
    private String getUids() {
        // Joins the chosen ids with commas and no trailing separator: an empty list gives "",
        // [1025] gives "1025", and [1025, 1035] gives "1025,1035".
        String uids = "";
        for (int i = 0; i < chooseUids.size(); i++) {
            if (i == 0) {
                uids += String.valueOf(chooseUids.get(i));
            } else if (i > 0) {
                uids += ",";
                uids += String.valueOf(chooseUids.get(i));
            }
        }
        return uids;
    }

    /**
     * 本地修改已经选择的雇员的id信息
     **/
    public void setSelectSignMeb(ArrayList<Integer> chooseUids) {
        // Keeps the caller's list reference itself, so later changes the caller makes to that list
        // show up in getUids and OperateByStatus.
        this.chooseUids = chooseUids;
    }

    /**
     * Maps a status to label text, background and colour, and writes the same status back into
     * newTask. Statuses 9, 10 and 11 share the finished look. Any other status changes nothing,
     * and status 4 is skipped while the task is locked, leaving the locked label in place.
     */
    public void VisibleByStatus(int status) {
        switch (status) {
            case 4:
                if (newTask.getLock() == 0) {
                    newTask.setStatus(4);//更新此处的Status：招募中对应4
                    tv_task_state.setBackgroundResource(R.drawable.mark_task_state_sign_bg);
                    tv_task_state.setText("招募中");
                    tv_task_state.setTextColor(getResources().getColor(R.color.account_num));
                }
                break;
            case 7:
                tv_task_state.setBackgroundResource(R.drawable.mark_task_state_working_bg);
                newTask.setStatus(7);//更新此处的Status：服务中对应7
                tv_task_state.setText("进行中");
                tv_task_state.setTextColor(getResources().getColor(R.color.white));
                break;
            case 9:
                newTask.setStatus(9);//更新此处的Status：已完成对应9

                tv_task_state.setBackgroundResource(R.drawable.mark_task_state_finish_bg);
                tv_task_state.setText("已完成");
                tv_task_state.setTextColor(getResources().getColor(R.color.white));
                break;
            case 10:
                newTask.setStatus(10);//更新此处的Status：已完成对应10
                tv_task_state.setBackgroundResource(R.drawable.mark_task_state_finish_bg);
                tv_task_state.setTextColor(getResources().getColor(R.color.white));
                tv_task_state.setText("已完成");
                break;
            case 11:
                newTask.setStatus(11);//更新此处的Status：已完成对应11
                tv_task_state.setBackgroundResource(R.drawable.mark_task_state_finish_bg);
                tv_task_state.setTextColor(getResources().getColor(R.color.white));
                tv_task_state.setText("已完成");
                break;
        }
    }

    /**
     * Only status 4 has a submit action; every other status does nothing.
     */
    private void OperateByStatus(int status) {
        switch (status) {
            case 4:
                if (chooseUids.size() == 0) {
                    UIUtils.showToast(this, "请选择雇员", Toast.LENGTH_SHORT);
                    return;
                }
                // getQuota() is unboxed with intValue(), so a task without a quota throws here.
                // The alert is anchored at the submit view and given the number of chosen
                // employees.
                WhiteAlert whiteAlert = new WhiteAlert(this, newTask.getQuota().intValue());
                // 已选择雇员，弹窗确认提交
                whiteAlert.showNotificationPopWindow(tv_selected_lookover, chooseUids.size(), whiteAlert.SUBMIT_SELECTED_LONG_SIGN);
                break;
        }
    }

    /**
     * 设置任务锁定状态
     */
    public void IsLockEmploy(boolean isLock) {

        // Locking writes "已锁定" directly over the status label. Unlocking restores the label
        // through VisibleByStatus, using the status stored on newTask.
        if (isLock) {
            newTask.setLock(1);
            ll_employ.setBackgroundResource(R.drawable.corners_bg);
            tv_lock.setSelected(true);
            tv_task_state.setBackgroundResource(R.drawable.mark_task_state_lock_bg);
            tv_task_state.setTextColor(getResources().getColor(R.color.white));
            tv_task_state.setText("已锁定");
        } else {
            newTask.setLock(0);
            ll_employ.setBackgroundResource(R.drawable.corners_gray_bg);
            tv_lock.setSelected(false);

            // 再解锁后，取消锁，回到原来的状态
            VisibleByStatus(newTask.getStatus());
        }
    }

    /**
     * 锁定或解锁雇员
     *
     * @param type 1-解锁 2-锁定
     */
    public void SubmitLockTask(int type) {
        // Sends the task id, the logged-in user's token and the action type; a null login user
        // fails here before any request is made.
        RequestParams params = new RequestParams();
        params.put("id", newTask.getId());
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("type", type);  //1-解锁 2-锁定

        HttpUtil.post("https://api.jobs.example/active/lock", params, new JsonHttpResponseHandler
                () {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                UIUtils.showToast(BusinessLongTaskDetailActivity.this.getApplicationContext(), "网络加载失败",
                        Toast.LENGTH_SHORT);
                isSharing = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(BusinessLongTaskDetailActivity.this.getApplicationContext(), "网络加载失败",
                        Toast.LENGTH_SHORT);
                isSharing = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // Only code "1001" is read further. Within it, data.type 1 means the server
                    // applied the change and the UI follows the requested type. Type 2 only shows
                    // the server's message and leaves the local lock state as it was, and other
                    // data.type values do nothing.
                    if (code.equals("1001")) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        int isSuccess = jsonObject.getInt("type");
                        switch (isSuccess) {
                            case 1:// 1 操作成功
                                // type is the method's own parameter, so the UI switches to the
                                // state that was asked for, not to one read from the response.
                                if (type == 1)
                                    IsLockEmploy(false);
                                else if (type == 2)
                                    IsLockEmploy(true);
                                UIUtils.showToast(BusinessLongTaskDetailActivity.this.getApplicationContext(), msg,
                                        Toast.LENGTH_SHORT);
                                break;
                            case 2:
                                UIUtils.showToast(BusinessLongTaskDetailActivity.this.getApplicationContext(), msg,
                                        Toast.LENGTH_SHORT);
                                break;
                        }
                    } else {
                        UIUtils.showToast(BusinessLongTaskDetailActivity.this.getApplicationContext(), msg, Toast
                                .LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    // A missing code, msg, data or type field ends here and is only logged, with
                    // no message shown to the user.
                    e.printStackTrace();
                }
            }
        });
    }


    private void LockEmploy() {
        // Picks the lock or unlock prompt from the current local lock flag, with a count of 0.
        // Lock values other than 0 and 1 show nothing.
        WhiteAlert whiteAlert = new WhiteAlert(this, newTask.getQuota().intValue());
        switch (newTask.getLock()) {
            case 0:
                whiteAlert.showNotificationPopWindow(tv_selected_lookover, 0, whiteAlert.LOCK_EMPLOYEE);
                break;
            case 1:
                whiteAlert.showNotificationPopWindow(tv_selected_lookover, 0, whiteAlert.UNLOCK_EMPLOYEE);
                break;
        }
    }

    //    提交雇员选择顺序，进行签约
    public void confirmSelectedMeb() {
        // Does nothing until the employee tab has been opened once, since the fragment is created
        // only then. Otherwise it passes the comma-joined ids from getUids.
        if (employeeFragment != null) {
            employeeFragment.getSubmitSignsEmployee(getUids());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a full-width popup at the bottom of the screen with two share targets, each reachable
     * by icon or by label, plus a cancel button. Every button closes the popup after acting.
     */
    protected void showSharePopWindow(View popView, String webpageUrl, String title, String description, Bitmap icon)
    {
        // Set here as well, so the popup also counts as sharing in progress until its dismissal
        // resets it.
        isSharing = true;
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = mLayoutInflater.inflate(R.layout.pop_share, null);

        Button btn_canel = (Button) view.findViewById(R.id.btn_canel);
        ImageView iv_wx = (ImageView) view.findViewById(R.id.iv_wx);
        TextView tv_wx = (TextView) view.findViewById(R.id.tv_wx);
        ImageView iv_pyq = (ImageView) view.findViewById(R.id.iv_pyq);
        TextView tv_pyq = (TextView) view.findViewById(R.id.tv_pyq);

        final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .WRAP_CONTENT, true);
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        // Dims the activity window to 0.4 alpha while the popup is up; both the dismiss listener
        // and closePopupWindow set it back to 1.0.
        setShadow();
        // Back or a touch outside dismisses the popup without closePopupWindow, so the dismiss
        // itself restores the window and the flag.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1.0f;
                getWindow().setAttributes(params);
                isSharing = false;
            }
        });
        pop.setAnimationStyle(R.style.pop_anim_style);

        iv_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WXSceneSession sends to a single chat, and the moments pair below uses
                // WXSceneTimeline with the same content.
                share(SendMessageToWX.Req.WXSceneSession, webpageUrl, title, description, icon);
                closePopupWindow(pop);
            }
        });

        tv_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(SendMessageToWX.Req.WXSceneSession, webpageUrl, title, description, icon);
                closePopupWindow(pop);
            }
        });

        iv_pyq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(SendMessageToWX.Req.WXSceneTimeline, webpageUrl, title, description, icon);
                closePopupWindow(pop);
            }
        });

        tv_pyq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(SendMessageToWX.Req.WXSceneTimeline, webpageUrl, title, description, icon);
                closePopupWindow(pop);
            }
        });

        btn_canel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopupWindow(pop);
            }
        });

        pop.showAtLocation(popView, Gravity.BOTTOM, 0, 0);
    }

    protected void setShadow() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.4f;
        getWindow().setAttributes(params);
    }

    protected void closePopupWindow(PopupWindow popupWindow) {
        // Does nothing unless the popup is showing. dismiss() also fires the listener set in
        // showSharePopWindow, which resets alpha and isSharing, so the lines after it repeat that
        // work.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.alpha = 1.0f;
            getWindow().setAttributes(params);
            isSharing = false;
        }
    }

    private void share(int reqScene, String webpageUrl, String title, String description, Bitmap icon) {
        //初始化一个WXWebpageObject对象，填写分享的网页地址
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;

        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        // A null or recycled icon falls back to the launcher icon, so the message always carries a
        // thumbnail.
        if (icon != null && !icon.isRecycled()) {
            msg.thumbData = WebChatUtil.bmpToByteArray(icon, true);
        } else {
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            msg.thumbData = WebChatUtil.bmpToByteArray(thumb, true);
        }

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
        req.message = msg;

        // 调用api接口发送数据到微信
        req.scene = reqScene;
        api.sendReq(req);
    }

    /**
     * Appends the current time in milliseconds to the type. For example, type "webpage" at time
     * 12345 gives "webpage12345" and a null type gives "12345", so two calls in the same
     * millisecond get the same value.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void shareJob() {
        // Requests share text for this task, with client 2 and type 1 sent as fixed values.
        RequestParams reqParams = new RequestParams();
        reqParams.put("id", newTask.getId());//任务id
        reqParams.put("client", 2);
        reqParams.put("type", 1);
        HttpUtil.post("https://api.jobs.example/sms/share", reqParams, new
                JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable
                            throwable) {
                        UIUtils.showToast(BusinessLongTaskDetailActivity.this.getApplicationContext(), "网络加载失败",
                                Toast.LENGTH_SHORT);
                        isSharing = false;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject
                            errorResponse) {
                        UIUtils.showToast(BusinessLongTaskDetailActivity.this.getApplicationContext(), "网络加载失败",
                                Toast.LENGTH_SHORT);
                        isSharing = false;
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            LogUtil.e(TAG, response.toString());
                            String code = response.getString("code");
                            String msg = response.getString("msg");
                            // On code "1001" the data object must hold title, content and url; a
                            // missing field throws into the catch below, which resets isSharing so
                            // the button works again.
                            if (code.equals("1001")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                String title = jsonObject.getString("title");
                                String content = jsonObject.getString("content");
                                String url = jsonObject.getString("url");

                                // Decoded from resources on each share and passed as the popup
                                // icon, so share() gets a non-null bitmap on this path.
                                Bitmap thumb = BitmapFactory.decodeResource(BusinessLongTaskDetailActivity.this
                                        .getResources(), R.mipmap.ic_launcher);

                                // Anchored at the share button; isSharing stays true until the
                                // popup is dismissed.
                                showSharePopWindow(btn_header_publish, url, title, content, thumb);
                            } else {
                                UIUtils.showToast(BusinessLongTaskDetailActivity.this.getApplicationContext(), msg,
                                        Toast.LENGTH_SHORT);
                                isSharing = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            isSharing = false;
                        }
                    }
                });
    }

    /**
     * Action string the message receiver filters on; it is public so that senders can use the same
     * constant.
     */
    public static final String NEW_MESSAGE_RECEIVED_ACTION = "news";

    private void refreshMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // The maximum priority only changes this receiver's place among receivers of an ordered
        // broadcast.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(NEW_MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    /**
     * An inner class so it can reach this activity's views. A receiver registered without a
     * handler runs on the main thread, which the view changes below require.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NEW_MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                // Only a "task" extra equal to "1" counts. The employee list is reloaded here only
                // if that tab is showing, because a hidden tab is reloaded by showFragment when it
                // is opened.
                if ("1".equals(intent.getStringExtra("task"))) {
                    v_operate_tips.setVisibility(View.VISIBLE);
                    if (currentFragment == employeeFragment)
                        employeeFragment.loadData();
                }
            }
        }
    }
}
