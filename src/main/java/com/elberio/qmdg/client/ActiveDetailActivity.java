/*
 * Shows the details of one job posting and lets the user act on it: sign up, cancel, start and
 * finish work with a location check, follow or unfollow, and share it to WeChat. Each resume calls
 * loadData, which parses the server reply into the active and signs fields, and setValue then
 * draws every view and, through setState, picks the bottom button's label for the current state.
 * onClick dispatches on that same state. Each action request updates active in place and redraws,
 * or reloads the page. The Baidu location client stores its fixes in the shared UserHolder, and
 * isOnRightWay measures that position against the work site. Most handlers read active, so they
 * depend on a load having succeeded first.
 */
package com.elberio.qmdg.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Active;
import com.elberio.qmdg.bean.ActiveSign;
import com.elberio.qmdg.bean.ActiveState;
import com.elberio.qmdg.bean.ActiveStatus;
import com.elberio.qmdg.custom.MarqueeText;
import com.elberio.qmdg.custom.RatingBarView;
import com.elberio.qmdg.utils.DateUtil;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every header and body control, and as the Baidu location
 * listener, so taps and location fixes both arrive in methods of this class.
 */
public class ActiveDetailActivity extends BaseActivity implements View.OnClickListener, BDLocationListener {

    /**
     * Log tag for every LogUtil.e call below, including the full server responses logged on each
     * success.
     */
    private final static String TAG = LogUtil.makeLogTag(ActiveDetailActivity.class);
    /**
     * Created when the field is initialised, with this activity as context; share() sends every
     * WeChat request through this instance.
     */
    private IWXAPI api = WXAPIFactory.createWXAPI(this, "WX_APP_ID");
    private Button btn_header_back;//返回按钮
    private Button btn_header_title;//标题
    private Button btn_header_publish;//分享按钮
    private RoundedImageView iv_mission_company_logo;//头像
    private RoundedImageView riv_long_active;//长期任务角标
    private TextView tv_location_error;//位置异常
    private MarqueeText tv_title;//标题
    private TextView tv_active_state;//状态
    private TextView tv_wage;//工资
    private TextView tv_unit;//工资单位
    private TextView tv_ret_1;//福利1
    private TextView tv_ret_2;//福利2
    private TextView tv_ret_3;//福利3
    private TextView tv_quota_sign;//招聘情况
    private TextView tv_view_all;//查看全部报名用户
    private TextView tv_work_date;//工作日期
    private TextView tv_work_time;//工作时间
    private TextView tv_work_address;//工作地点
    private TextView tv_info;//工作内容
    private LinearLayout ll_apply;//查看所有报名用户布局
    private LinearLayout ll_apply_users;//报名用户头像布局
    private LinearLayout ll_evaluate;//评价布局
    private RatingBarView rbv_evaluate;//评价星星
    private TextView tv_evaluate_detail;//查看评价详情
    private LinearLayout ll_evaluates;//评价标签布局
    private TextView tv_evaluate_1;//评价标签1
    private TextView tv_evaluate_2;//评价标签2
    private TextView tv_evaluate_3;//评价标签3
    private TextView tv_evaluate_4;//评价标签4
    private LinearLayout ll_bottom;//底部布局
    private ImageView iv_call;//电话按钮
    private CheckBox cb_focus;//关注按钮
    private Button btn_submit;//提交按钮
    private RelativeLayout error_page;
    private TextView tv_error_title;
    private ImageView iv_error_submit;
    /**
     * Null until the first successful loadData and replaced on each reload; the action callbacks
     * change its state and follow values in place and then redraw from it.
     */
    private Active active;//详情
    /**
     * Null when the reply has no signs array or reports zero sign-ups; handed as a whole to the
     * all-applicants screen.
     */
    private ArrayList<ActiveSign> signs;//报名用户
    /**
     * Set only by a tap on the location banner; while it is true further taps do not restart the
     * client, and onReceiveLocation resets it after showing the result of that manual request.
     */
    private Boolean sendLocation = false;//是否手动请求更新位置
    /**
     * Blocks a second share while one is in progress; set before the share request, cleared on
     * request failure and when the popup closes.
     */
    protected Boolean isSharing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be found by initHead and initView before initListener attaches the listeners;
        // the location client is only built here and is not started.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_detail);
        initHead();
        initView();
        initListener();
        initLocation();
    }

    /**
     * Runs after onCreate and on every return to this screen, so the page reloads after login,
     * verification or the company page and shows the current server state.
     */
    protected void onResume() {
        super.onResume();
        loadData();
    }

    public void initHead() {
        btn_header_back = (Button) findViewById(R.id.btn_header_back);
        btn_header_title = (Button) findViewById(R.id.btn_header_title);
        btn_header_publish = (Button) findViewById(R.id.btn_header_publish);
        // Header title, fixed to "任务详情" for this screen.
        btn_header_title.setText("任务详情");
    }

    public void initView() {
        iv_mission_company_logo = (RoundedImageView) findViewById(R.id.iv_mission_company_logo);
        riv_long_active = (RoundedImageView) findViewById(R.id.riv_long_active);
        tv_location_error = (TextView) findViewById(R.id.tv_location_error);
        tv_title = (MarqueeText) findViewById(R.id.tv_title);
        tv_active_state = (TextView) findViewById(R.id.tv_active_state);
        tv_wage = (TextView) findViewById(R.id.tv_wage);
        tv_unit = (TextView) findViewById(R.id.tv_unit);
        tv_ret_1 = (TextView) findViewById(R.id.tv_ret_1);
        tv_ret_2 = (TextView) findViewById(R.id.tv_ret_2);
        tv_ret_3 = (TextView) findViewById(R.id.tv_ret_3);
        tv_quota_sign = (TextView) findViewById(R.id.tv_quota_sign);
        tv_view_all = (TextView) findViewById(R.id.tv_view_all);
        tv_work_date = (TextView) findViewById(R.id.tv_work_date);
        tv_work_time = (TextView) findViewById(R.id.tv_work_time);
        tv_work_address = (TextView) findViewById(R.id.tv_work_address);
        tv_info = (TextView) findViewById(R.id.tv_info);
        ll_apply = (LinearLayout) findViewById(R.id.ll_apply);
        ll_apply_users = (LinearLayout) findViewById(R.id.ll_apply_users);
        ll_evaluate = (LinearLayout) findViewById(R.id.ll_evaluate);
        rbv_evaluate = (RatingBarView) findViewById(R.id.rbv_evaluate);
        tv_evaluate_detail = (TextView) findViewById(R.id.tv_evaluate_detail);
        ll_evaluates = (LinearLayout) findViewById(R.id.ll_evaluates);
        tv_evaluate_1 = (TextView) findViewById(R.id.tv_evaluate_1);
        tv_evaluate_2 = (TextView) findViewById(R.id.tv_evaluate_2);
        tv_evaluate_3 = (TextView) findViewById(R.id.tv_evaluate_3);
        tv_evaluate_4 = (TextView) findViewById(R.id.tv_evaluate_4);
        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        iv_call = (ImageView) findViewById(R.id.iv_call);
        cb_focus = (CheckBox) findViewById(R.id.cb_focus);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        error_page = (RelativeLayout) findViewById(R.id.error_page);
        tv_error_title = (TextView) findViewById(R.id.tv_error_title);
        iv_error_submit = (ImageView) findViewById(R.id.iv_error_submit);
    }

    public void initListener() {
        btn_header_back.setOnClickListener(this);
        btn_header_publish.setOnClickListener(this);
        tv_location_error.setOnClickListener(this);
        iv_mission_company_logo.setOnClickListener(this);
        tv_view_all.setOnClickListener(this);
        tv_evaluate_detail.setOnClickListener(this);
        tv_work_address.setOnClickListener(this);
        iv_call.setOnClickListener(this);
        cb_focus.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
        error_page.setOnClickListener(this);
    }

    /**
     * 定位客户端
     */
    LocationClient mLocClient;

    /**
     * Builds and configures the client without starting it; the location banner tap and both work
     * requests call start(), and onReceiveLocation stops it after each result, so each start
     * normally yields one fix.
     */
    private void initLocation() {
        mLocClient = new LocationClient(this);     //声明LocationClient类
        mLocClient.registerLocationListener(this);    //注册监听函数
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // bd09ll is Baidu's latitude/longitude system; the work-site coordinates compared in
        // isOnRightWay are used as the same kind of values.
        option.setCoorType("bd09ll");         //设置坐标类型
        // Scan interval in milliseconds: 600000 ms is ten minutes between periodic fixes, but the
        // client is stopped after the first result anyway.
        option.setScanSpan(600000);
        // Address lookup is needed because getAddrStr is stored in UserHolder and sent with the
        // work and location requests.
        option.setIsNeedAddress(true);
        mLocClient.setLocOption(option);
    }

    /**
     * Fetches the active by the id passed in the intent, and redraws the page or shows the
     * tap-to-retry error page.
     */
    public void loadData() {
        // Modal dialog; it is dismissed in both failure callbacks and in the finally block of
        // onSuccess, so every path closes it.
        final ProgressDialog pDialog = ProgressDialog.show(this, null,
                "加载中...");
        RequestParams params = new RequestParams();
        // The token is added only for a logged-in user, so guests can still load the page.
        if (UserHolder.getInstance().isLogined()) {
            params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        }
        // The launching intent must carry extras; if the activeId key is missing, getInt yields 0.
        params.put("id", getIntent().getExtras().getInt("activeId"));
        HttpUtil.post("https://api.jobapp.example/active/activedetail", params, new JsonHttpResponseHandler() {
            // loopj calls this overload when the failed response body is not JSON; the other
            // overload below gets a parsed JSON error body. Both end on the error page, whose tap
            // retries.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                onErrorPage(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                onErrorPage(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    // Reply contract used by every request here: code "1001" is success, codes
                    // starting with "2" go to error(), and any other code shows msg. getString
                    // throws if either key is missing, which lands in the catch block.
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        JSONObject activeDetail = response.getJSONObject("data");
                        // optJSONArray returns null instead of throwing when "signs" is absent or
                        // is not an array.
                        JSONArray activeSigns = activeDetail.optJSONArray("signs");
                        // The date pattern must match how the server writes the date fields of
                        // Active, or parsing throws and the error page is shown.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        // The anonymous TypeToken subclass keeps the full generic type for Gson at
                        // runtime.
                        active = gson.fromJson(activeDetail.toString(), new TypeToken<Active>() {
                        }.getType());
                        // Cleared first so that a list from an earlier load is not shown when the
                        // new reply has no sign-ups.
                        signs = null;
                        // The array is parsed only when the sign count is positive, so an empty
                        // array or a zero count leaves signs null and hides the applicant row.
                        if (activeSigns != null && active.getSign() > 0) {
                            signs = gson.fromJson(activeSigns.toString(), new TypeToken<List<ActiveSign>>() {
                            }.getType());
                        }
                        // Draws before the error page is hidden, so the content is already filled
                        // when it becomes visible.
                        setValue(active);
                        onErrorPage(false);
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        onErrorPage(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onErrorPage(true);
                } finally {
                    pDialog.dismiss();
                }
            }
        });
    }

    /**
     * Every branch except the back button, location banner, retry and share reads active, so these
     * taps assume a load has succeeded.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_location_error:
                // Only one manual location request at a time; onReceiveLocation clears the flag.
                if (!sendLocation) {
                    sendLocation = true;
                    mLocClient.start();
                }
                break;
            case R.id.iv_mission_company_logo:
                // When this screen was opened from the company page, tapping the logo goes back to
                // it instead of stacking another company screen.
                if (getIntent().hasExtra("fromCompany")) {
                    finish();
                } else {
                    Intent intent = new Intent(this, CompanyActivity.class);
                    intent.putExtra("cid", active.getCid());
                    startActivity(intent);
                }
                break;
            case R.id.tv_view_all: //查看所有的报名用户 
                Intent intentMore = new Intent(this, AllApplyUserActivity.class);
                Bundle bundleMore = new Bundle();
                // signs may be null here; the ArrayList is put into the bundle as a Serializable.
                bundleMore.putSerializable("signs", signs);
                intentMore.putExtras(bundleMore);
                startActivity(intentMore);
                break;
            case R.id.tv_evaluate_detail://查看评价详情
                Intent intent = new Intent(this, ActiveDetailEvaluateActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("active", active);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.tv_work_address:
                // The map opens only when box is null or 0; box 1 means the location is
                // unrestricted (setValue shows "不限"), so there is nothing to route to.
                if (active.getBox() == null || active.getBox() == 0) {
                    Intent mapIntent = new Intent();
                    // The x extras carry latitude and the y extras longitude. The user's
                    // coordinates are the last fix stored in UserHolder, 0 if none has arrived
                    // yet.
                    mapIntent.putExtra("myLatLngx", UserHolder.getInstance().getLatitude());//我的坐标
                    mapIntent.putExtra("myLatLngy", UserHolder.getInstance().getLongitude());
                    mapIntent.putExtra("strartName", "我的位置");
                    mapIntent.putExtra("companyLatLngx", active.getLat());//工作地点坐标
                    mapIntent.putExtra("companyLatLngy", active.getLng());//工作地点坐标
                    mapIntent.putExtra("endName", active.getWork_address());
                    mapIntent.putExtra("icon", active.getIcon());
                    mapIntent.putExtra("title", "工作地点");
                    mapIntent.setClass(this, MapAddress.class);
                    startActivity(mapIntent);
                }
                break;
            case R.id.iv_call:// 拨打电话
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call, so no call permission is needed; an empty phone falls back to the fixed
                // number.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri
                        .parse("tel:"
                                + (TextUtils.isEmpty(active.getPhone()) ? "4000000000" : active
                                .getPhone()))));
                break;
            case R.id.cb_focus:
                // A guest is sent to login; when they return, onResume reloads and the checkbox is
                // redrawn from the server value.
                if (!UserHolder.getInstance().isLogined()) {//未登录
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    if (UserHolder.getInstance().isLogined()) {
                        // Follow 1 means already followed, so the tap sends a cancel. The checkbox
                        // has already toggled itself; each callback sets it back to match
                        // active.getFollow() once the server answers.
                        if (active.getFollow() == 1) {
                            followCancelActive(active.getId());
                        } else {
                            followActive(active.getId());
                        }
                    }
                }
                break;
            case R.id.btn_submit:
                if (!UserHolder.getInstance().isLogined()) {//未登录
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    // Status describes the posting as a whole, state is this user's progress in
                    // it; a null state is treated as not signed up.
                    ActiveStatus activeStatus = ActiveStatus.getStatusById(active.getStatus());
                    ActiveState activeState = ActiveState.getStateById(active.getState());
                    if (activeState == null || activeState == ActiveState.NOAPPLY) {//未报名
                        // Same three checks as the "现在报名" branch of setState, so a tap on a grayed
                        // button does nothing. Example: lock 0, servertime 100 not past sign_end
                        // 200, status PUSH, so clickApplyActive runs.
                        if (active.getLock() != 1 && active.getServertime() <= active.getSign_end()
                                && activeStatus.getId() == ActiveStatus.PUSH.getId()) {//现在可以报名
                            clickApplyActive();
                        }
                    } else if (activeState == ActiveState.APPLY) {//确认要取消报名
                        // Cancelling needs confirmation; the positive button "取消报名" sends the
                        // request and "再想想" just closes the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("提示");
                        builder.setMessage("是否取消报名？");
                        builder.setPositiveButton("取消报名", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                applyCancelActive();
                            }
                        });
                        builder.setNegativeButton("再想想", null);
                        builder.create().show();
                    } else if (activeState == ActiveState.CHOOSE) {//生效，申请开工
                        // Only short tasks (length 0) can request a start here; a long task in
                        // this state shows a gray "进行中" button and the tap is ignored.
                        if (active.getLength() == 0) {//短期任务申请开工
                            clickApplyWork();
                        }
                    } else if (activeState == ActiveState.WORKING) {// 申请结束
                        clickApplyWorkOver();
                    }
                }
                break;
            case R.id.error_page:
                // The error page covers the content, so a tap anywhere on it retries the load.
                loadData();
                break;
            case R.id.btn_header_back: // 返回
                finish();
                break;
            case R.id.btn_header_publish: // 分享
                // Sharing needs the loaded id, so before a successful load only a toast is shown.
                if (active != null) {
                    if (!isSharing) {
                        isSharing = true;
                        shareJob();
                    }
                } else {
                    UIUtils.showToast(getApplicationContext(), "加载失败，不能分享！", Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    /**
     * Draws every field from the given active. It runs after each load and after each local state
     * change, so every branch sets visibility both ways to clear what an earlier draw left behind.
     */
    private void setValue(Active active) {
        // adrstatus 0 or null is normal; 1 means the position was abnormal at start, 2 at finish,
        // 3 at both. Only 1 and 2 invite a tap to update the position.
        if (active.getAdrstatus() == null || active.getAdrstatus() == 0) {//正常
            tv_location_error.setVisibility(View.GONE);
        } else {//异常
            tv_location_error.setVisibility(View.VISIBLE);
            if (active.getAdrstatus() == 1) {
                tv_location_error.setText("您申请开始时位置异常,点此更新位置");
            } else if (active.getAdrstatus() == 2) {
                tv_location_error.setText("您申请结束时位置异常,点此更新位置");
            } else if (active.getAdrstatus() == 3) {
                tv_location_error.setText("您申请开工和结束时位置异常");
            }
        }
        tv_title.setText(active.getTitle());
        // The icon is a server path joined to the file host, with "!avatar" appended; the same
        // form is used for applicant avatars.
        ImageLoader.getInstance().displayImage("http://files.jobapp.example" + active.getIcon() + "!avatar", iv_mission_company_logo);
        // Length 0 is a short task and 1 a long task; only long tasks show the corner badge.
        if (active.getLength() == 0) {//短期任务
            riv_long_active.setVisibility(View.GONE);
        } else if (active.getLength() == 1) {//长期任务
            riv_long_active.setVisibility(View.VISIBLE);
        }
        // Removes only a trailing ".0": a wage of 120.0 becomes "120", while 120.5 keeps its
        // decimals.
        tv_wage.setText((active.getWage() + "").replaceAll("\\.0$", ""));
        tv_unit.setText(active.getWt_name());
        // Up to three benefit tags are shown in order; a null list, an empty list or more than
        // three hide all of them. For example, four tags show none.
        if (active.getRet() == null) {
            tv_ret_1.setVisibility(View.GONE);
            tv_ret_2.setVisibility(View.GONE);
            tv_ret_3.setVisibility(View.GONE);
        } else {
            List<String> retList = active.getRet();
            if (retList.size() == 1) {
                tv_ret_1.setVisibility(View.VISIBLE);
                tv_ret_1.setText(retList.get(0));
                tv_ret_2.setVisibility(View.GONE);
                tv_ret_3.setVisibility(View.GONE);
            } else if (retList.size() == 2) {
                tv_ret_1.setVisibility(View.VISIBLE);
                tv_ret_1.setText(retList.get(0));
                tv_ret_2.setVisibility(View.VISIBLE);
                tv_ret_2.setText(retList.get(1));
                tv_ret_3.setVisibility(View.GONE);
            } else if (retList.size() == 3) {
                tv_ret_1.setVisibility(View.VISIBLE);
                tv_ret_1.setText(retList.get(0));
                tv_ret_2.setVisibility(View.VISIBLE);
                tv_ret_2.setText(retList.get(1));
                tv_ret_3.setVisibility(View.VISIBLE);
                tv_ret_3.setText(retList.get(2));
            } else {
                tv_ret_1.setVisibility(View.GONE);
                tv_ret_2.setVisibility(View.GONE);
                tv_ret_3.setVisibility(View.GONE);
            }

        }
        // Example: quota 5 and sign 2 give "需招募5人/已报名2人".
        tv_quota_sign.setText("需招募" + active.getQuota() + "人/" + "已报名"
                + active.getSign() + "人");

        // A non-null score shows the star row. Label lists of one to four fill that many tags in
        // order; an empty or null list hides the label row.
        if (active.getEvaluate() != null) { //评价
            ll_evaluate.setVisibility(View.VISIBLE);
            rbv_evaluate.setStar(active.getEvaluate(), true);
            if (active.getEvaluate_label() != null && active.getEvaluate_label().size() > 0) {
                ll_evaluates.setVisibility(View.VISIBLE);
                List<String> evaluateList = active.getEvaluate_label();
                if (evaluateList.size() == 1) {
                    tv_evaluate_1.setVisibility(View.VISIBLE);
                    tv_evaluate_2.setVisibility(View.GONE);
                    tv_evaluate_3.setVisibility(View.GONE);
                    tv_evaluate_4.setVisibility(View.GONE);
                    tv_evaluate_1.setText(evaluateList.get(0));
                } else if (evaluateList.size() == 2) {
                    tv_evaluate_1.setVisibility(View.VISIBLE);
                    tv_evaluate_2.setVisibility(View.VISIBLE);
                    tv_evaluate_3.setVisibility(View.GONE);
                    tv_evaluate_4.setVisibility(View.GONE);
                    tv_evaluate_1.setText(evaluateList.get(0));
                    tv_evaluate_2.setText(evaluateList.get(1));
                } else if (evaluateList.size() == 3) {
                    tv_evaluate_1.setVisibility(View.VISIBLE);
                    tv_evaluate_2.setVisibility(View.VISIBLE);
                    tv_evaluate_3.setVisibility(View.VISIBLE);
                    tv_evaluate_4.setVisibility(View.GONE);
                    tv_evaluate_1.setText(evaluateList.get(0));
                    tv_evaluate_2.setText(evaluateList.get(1));
                    tv_evaluate_3.setText(evaluateList.get(2));
                } else if (evaluateList.size() == 4) {
                    tv_evaluate_1.setVisibility(View.VISIBLE);
                    tv_evaluate_2.setVisibility(View.VISIBLE);
                    tv_evaluate_3.setVisibility(View.VISIBLE);
                    tv_evaluate_4.setVisibility(View.VISIBLE);
                    tv_evaluate_1.setText(evaluateList.get(0));
                    tv_evaluate_2.setText(evaluateList.get(1));
                    tv_evaluate_3.setText(evaluateList.get(2));
                    tv_evaluate_4.setText(evaluateList.get(3));
                }
            } else {
                ll_evaluates.setVisibility(View.GONE);
            }
        } else {
            ll_evaluate.setVisibility(View.GONE);
            ll_evaluates.setVisibility(View.GONE);
        }

        // Both ends are formatted to the day. If they fall on the same day one date is shown,
        // otherwise "start-end".
        String workDate = DateUtil.timestampToString(active.getWork_time(), "yyyy年MM月dd日");
        String workOverDate = DateUtil.timestampToString(active.getWork_over(), "yyyy年MM月dd日");
        if (workDate.equals(workOverDate)) {
            tv_work_date.setText(workDate);
        } else {
            tv_work_date.setText(workDate + "-" + workOverDate);
        }
        // Time of day of both ends, e.g. "09:00-18:00", shown whether or not the dates differ.
        String workTime = DateUtil.timestampToString(active.getWork_time(), "HH:mm");
        String workOverTime = DateUtil.timestampToString(active.getWork_over(), "HH:mm");
        String workTimeStr = workTime + "-" + workOverTime;
        tv_work_time.setText(workTimeStr);
        // Box 1 marks an unrestricted location: the arrow drawable is removed and "不限" shown,
        // matching the click handler, which opens no map in that case.
        if (active.getBox() != null && active.getBox() == 1) {
            tv_work_address.setCompoundDrawables(null, null, null, null);
            tv_work_address.setText("不限");
        } else {
            tv_work_address.setText(active.getWork_address());
        }
        tv_info.setText(active.getInfo());
        // Server ids are mapped to enums here; setState then decides both the badge and the bottom
        // button.
        setState(ActiveStatus.getStatusById(active.getStatus()), ActiveState.getStateById(active.getState()));
        // Drawn last; it reads the signs field that loadData filled, not the argument.
        setApplyUserAvatar();
    }

    /**
     * Shows at most eight applicant avatars: i counts the ones added and the loop returns once it
     * passes 7. For example, ten sign-ups show the first eight.
     */
    private void setApplyUserAvatar() {
        if (signs == null || signs.size() == 0) {
            ll_apply.setVisibility(View.GONE);
            ll_apply_users.setVisibility(View.GONE);
        } else {
            ll_apply.setVisibility(View.VISIBLE);
            ll_apply_users.setVisibility(View.VISIBLE);
            // setValue runs again after every action, so the old avatars are cleared to avoid
            // duplicates.
            ll_apply_users.removeAllViews();
            int i = 0;
            for (ActiveSign activeSign : signs) {
                if (i <= 7) {
                    addUserAvatar(activeSign);
                    i++;
                } else {
                    return;
                }
            }
        }
    }

    private void addUserAvatar(ActiveSign activeSign) {
        // Inflated without a parent, so the layout_* attributes on the layout's root are not
        // applied; addView then uses default layout parameters.
        ViewGroup userPicGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.view_user_avatar, null);
        ImageView iv_avatar = (ImageView) userPicGroup.findViewById(R.id.iv_avatar);
        // An empty avatar path makes no image request, and the layout's default image stays.
        if (!TextUtils.isEmpty(activeSign.getAvatar())) {
            ImageLoader.getInstance().displayImage("http://files.jobapp.example" + activeSign.getAvatar() + "!avatar", iv_avatar);
        }
        ll_apply_users.addView(userPicGroup);
    }

    /**
     * Sets the status badge, then the follow checkbox, then the bottom button. The button's texts
     * must stay in step with the branches of onClick, which only acts on the states whose button
     * is live.
     */
    private void setState(ActiveStatus activeStatus, ActiveState activeState) {
        // Lock takes priority over the posting status, but only for a user who has not signed up;
        // a signed-up user on a locked posting sees the normal status badge.
        if (active.getLock() == 1 && activeState == ActiveState.NOAPPLY) {//已锁定
            tv_active_state.setText("已锁定");
            tv_active_state.setTextColor(ContextCompat.getColor(this, R.color.white));
            tv_active_state.setBackgroundResource(R.drawable.active_lock_bg);
        } else if (activeStatus == ActiveStatus.PUSH) {//招募中
            tv_active_state.setText("招募中");
            tv_active_state.setTextColor(ContextCompat.getColor(this, R.color.black_text));
            tv_active_state.setBackgroundResource(R.drawable.active_recruit_bg);
        } else if (activeStatus.getId() == ActiveStatus.WORKING.getId()) {//进行中
            tv_active_state.setText("进行中");
            tv_active_state.setTextColor(ContextCompat.getColor(this, R.color.white));
            tv_active_state.setBackgroundResource(R.drawable.active_doing_bg);
        } else {//任务完成
            tv_active_state.setText("已完成");
            tv_active_state.setTextColor(ContextCompat.getColor(this, R.color.white));
            tv_active_state.setBackgroundResource(R.drawable.active_finish_bg);
        }
        cb_focus.setChecked(active.getFollow() == 1);

        // The bottom bar appears only once data has been drawn.
        ll_bottom.setVisibility(View.VISIBLE);
        // The order of the checks decides the text: lock, then deadline, then status. Example: a
        // locked posting past its deadline shows "现在无法报名", not "报名截止".
        if (activeState == null || activeState == ActiveState.NOAPPLY) {//未报名
            if (active.getLock() == 1) {
                btn_submit.setBackgroundResource(R.drawable.gray_button__bg);
                btn_submit.setTextColor(ContextCompat.getColor(this, R.color.white));
                btn_submit.setText("现在无法报名");
            } else if (active.getServertime() > active.getSign_end()) {
                btn_submit.setBackgroundResource(R.drawable.gray_button__bg);
                btn_submit.setTextColor(ContextCompat.getColor(this, R.color.white));
                btn_submit.setText("报名截止");
            } else if (activeStatus.getId() != ActiveStatus.PUSH.getId()) {
                btn_submit.setBackgroundResource(R.drawable.gray_button__bg);
                btn_submit.setTextColor(ContextCompat.getColor(this, R.color.white));
                btn_submit.setText("招募完成");
            } else {
                btn_submit.setBackgroundResource(R.drawable.yellow_button__bg);
                btn_submit.setTextColor(ContextCompat.getColor(this, R.color.black_text));
                btn_submit.setText("现在报名");
            }
        } else if (activeState == ActiveState.APPLY) {//已报名，未生效
            btn_submit.setBackgroundResource(R.drawable.yellow_button__bg);
            btn_submit.setTextColor(ContextCompat.getColor(this, R.color.all_red));
            btn_submit.setText("取消报名");
        } else if (activeState == ActiveState.REFUSE) {//被刷下
            btn_submit.setBackgroundResource(R.drawable.gray_button__bg);
            btn_submit.setTextColor(ContextCompat.getColor(this, R.color.white));
            btn_submit.setText("未通过审核");
            // The toast is shown on every draw in this state, so it repeats on each resume and
            // reload.
            UIUtils.showToast(this, "很遗憾,您未被选中此次任务", Toast.LENGTH_LONG);
        } else if (activeState == ActiveState.HAVEWORK) {//当天已有任务
            btn_submit.setBackgroundResource(R.drawable.gray_button__bg);
            btn_submit.setTextColor(ContextCompat.getColor(this, R.color.white));
            btn_submit.setText("当天已有任务");
        } else if (activeState == ActiveState.CHOOSE) {//生效，申请开工
            // A long task that has been approved shows a gray "进行中" button; onClick ignores taps
            // on it.
            if (active.getLength() == 1) {//长期任务
                btn_submit.setBackgroundResource(R.drawable.gray_button__bg);
                btn_submit.setTextColor(ContextCompat.getColor(this, R.color.white));
                btn_submit.setText("进行中");
            } else {//短期任务
                btn_submit.setBackgroundResource(R.drawable.green_button__bg);
                btn_submit.setTextColor(ContextCompat.getColor(this, R.color.white));
                btn_submit.setText("申请开始任务");
            }
        } else if (activeState == ActiveState.WORKING) {//申请结束
            btn_submit.setBackgroundResource(R.drawable.yellow_button__bg);
            btn_submit.setTextColor(ContextCompat.getColor(this, R.color.black_text));
            btn_submit.setText("申请结束任务");
        } else {//任务完成
            btn_submit.setBackgroundResource(R.drawable.gray_button__bg);
            btn_submit.setTextColor(ContextCompat.getColor(this, R.color.white));
            btn_submit.setText("任务已完成");
        }
    }

    /**
     * Showing the error page also forces its title and retry icon visible; hiding it hides only
     * the container.
     */
    private void onErrorPage(Boolean isError) {
        if (isError) {
            error_page.setVisibility(View.VISIBLE);
            tv_error_title.setVisibility(View.VISIBLE);
            iv_error_submit.setVisibility(View.VISIBLE);
        } else {
            error_page.setVisibility(View.GONE);
        }
    }

    /**
     * Verify 3 asks for confirmation and then signs up. 0 (not verified) and 2 (rejected) offer to
     * open the verification screen, 1 (under review) only shows a toast, and any other value does
     * nothing.
     */
    private void clickApplyActive() {
        if (UserHolder.getInstance().getLoginUser().getVerify() == 3) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("是否确认报名？");
            builder.setPositiveButton("报名", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    applyActive();
                }
            });
            builder.setNegativeButton("取消", null);
            builder.create().show();
        } else if (UserHolder.getInstance().getLoginUser().getVerify() == 0) {//未实名认证
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("您还未进行实名认证，无法参加报名，是否立即认证？");
            builder.setPositiveButton("立即认证", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(ActiveDetailActivity.this, RealNameRegistActivity.class));
                }
            });
            builder.setNegativeButton("先逛逛", null);
            builder.create().show();
        } else if (UserHolder.getInstance().getLoginUser().getVerify() == 1) {//认证进行中
            UIUtils.showToast(getApplicationContext(), "实名认证审核中，认证通过才可报名", Toast.LENGTH_SHORT);
        } else if (UserHolder.getInstance().getLoginUser().getVerify() == 2) {//实名认证未通过
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("实名认证未通过，无法参加报名，是否重新认证？");
            builder.setPositiveButton("重新认证", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(ActiveDetailActivity.this, RealNameRegistActivity.class));
                }
            });
            builder.setNegativeButton("先逛逛", null);
            builder.create().show();
        }
    }

    /**
     * On success the state is set to APPLY locally and the page redrawn without a reload, so the
     * sign-up count text keeps its old number until the next load.
     */
    private void applyActive() {
        final ProgressDialog pDialog = ProgressDialog.show(this, null,
                "加载中...");
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("id", active.getId());
        // The posting id and gid are both sent.
        params.put("gid", active.getGid());
        HttpUtil.post("https://api.jobapp.example/active/sign", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        UIUtils.showToast(getApplicationContext(), "报名成功", Toast.LENGTH_SHORT);
                        // The local change alone turns the button into "取消报名".
                        active.setState(ActiveState.APPLY.getId());
                        setValue(active);
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    pDialog.dismiss();
                }
            }
        });
    }

    /**
     * Mirror of applyActive: on success the state goes back to NOAPPLY locally and the page is
     * redrawn without a reload.
     */
    private void applyCancelActive() {
        final ProgressDialog pDialog = ProgressDialog.show(this, null,
                "加载中...");
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("id", active.getId());
        HttpUtil.post("https://api.jobapp.example/active/cancel", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        UIUtils.showToast(getApplicationContext(), "取消成功", Toast.LENGTH_SHORT);
                        active.setState(ActiveState.NOAPPLY.getId());
                        setValue(active);
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    pDialog.dismiss();
                }
            }
        });
    }

    /**
     * 开始工作
     */
    private void clickApplyWork() {
        // An in-range position sends adrstatus 0. Otherwise the user must confirm, and 1 is sent
        // so the start is recorded as made from an abnormal position.
        if (isOnRightWay()) {
            autoWorkStart(0);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("您的地理位置异常，是否继续开工？");
            builder.setPositiveButton("开工", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    autoWorkStart(1);
                }
            });
            builder.setNegativeButton("取消", null);
            builder.create().show();
        }
    }

    /*开始工作的请求*/
    private void autoWorkStart(int adrstatus) {
        // The fix started here arrives later in onReceiveLocation; the request below uses the
        // coordinates already in UserHolder, not this new fix.
        mLocClient.start();
        final ProgressDialog pDialog = ProgressDialog.show(this, null,
                "加载中...");
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("aid", active.getId());
        // Latitude, longitude and address come from the last fix stored in UserHolder, 0 or null
        // if none has arrived yet.
        params.put("lat", UserHolder.getInstance().getLatitude());
        params.put("lng", UserHolder.getInstance().getLongitude());
        params.put("address", UserHolder.getInstance().getAddress());
        params.put("adrstatus", adrstatus);
        HttpUtil.post("https://api.jobapp.example/active/workstart", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        UIUtils.showToast(getApplicationContext(), "您已开始打工", Toast.LENGTH_SHORT);
                        JSONObject data = response.getJSONObject("data");
                        // The server returns the new state; it is applied and drawn at once, then
                        // loadData fetches the full record, including any adrstatus change.
                        Integer state = data.getInt("state");
                        active.setState(state);
                        setValue(active);
                        loadData();
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    pDialog.dismiss();
                }
            }
        });
    }

    /**
     * 申请结束任务
     */
    private void clickApplyWorkOver() {
        // Same rule as clickApplyWork: in range sends adrstatus 0, otherwise a confirmed request
        // sends 1.
        if (isOnRightWay()) {
            autoWorkOver(0);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("您的地理位置异常，是否继续结束打工？");
            builder.setPositiveButton("结束", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    autoWorkOver(1);
                }
            });
            builder.setNegativeButton("取消", null);
            builder.create().show();
        }
    }

    /*申请结束任务请求*/
    private void autoWorkOver(int adrstatus) {
        // As in autoWorkStart, the fix started here arrives after the request has already used the
        // stored coordinates.
        mLocClient.start();
        final ProgressDialog pDialog = ProgressDialog.show(this, null,
                "加载中...");
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("aid", active.getId());
        params.put("lat", UserHolder.getInstance().getLatitude());
        params.put("lng", UserHolder.getInstance().getLongitude());
        params.put("address", UserHolder.getInstance().getAddress());
        params.put("adrstatus", adrstatus);

        HttpUtil.post("https://api.jobapp.example/active/workover", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        UIUtils.showToast(getApplicationContext(), "您已结束打工", Toast.LENGTH_SHORT);
                        JSONObject data = response.getJSONObject("data");
                        Integer state = data.getInt("state");
                        active.setState(state);
                        setValue(active);
                        loadData();
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    pDialog.dismiss();
                }
            }
        });
    }

    /**
     * True when the location is unrestricted (box 1), or when a stored fix with positive
     * coordinates lies closer to the work site than its scope. The scope is multiplied by 1000 to
     * compare with metres: scope 2 gives 2000, so 1500 m is in range and 2500 m is not.
     */
    private boolean isOnRightWay() {
        Boolean isOnRightWay = false;
        if (active.getBox() != null && active.getBox() == 1) {
            isOnRightWay = true;
        } else {
            // Before the first fix both values are 0, so the check fails and the user is asked to
            // confirm.
            if (UserHolder.getInstance().getLatitude() > 0 && UserHolder.getInstance().getLongitude() > 0) {
                LatLng mine = new LatLng(UserHolder.getInstance().getLatitude(), UserHolder.getInstance().getLongitude());
                LatLng work = new LatLng(active.getLat(), active.getLng());
                LogUtil.e(TAG, "我和工作地点相差:" + DistanceUtil.getDistance(mine, work));
                double distance = DistanceUtil.getDistance(mine, work);
                // A distance of -1 is treated as a failed measurement and counts as out of range.
                if (distance != -1 && distance < (active.getScope() * 1000)) {
                    isOnRightWay = true;
                }
            }
        }
        return isOnRightWay;
    }

    /**
     * Every result stops the client, so a fix comes only after each explicit start.
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        // TypeCriteriaException means the SDK had no usable basis for a fix; nothing is stored.
        if (location == null || location.getLocType() == BDLocation.TypeCriteriaException) {
            UIUtils.showToast(this, "无法获取有效定位依据，定位失败，请检查运营商网络或者wifi网络是否正常开启，尝试重新请求定位", Toast.LENGTH_SHORT);
            mLocClient.stop();
        } else {
            // The fix is kept in the UserHolder singleton, where isOnRightWay, the map intent and
            // the work requests read it.
            UserHolder.getInstance().setLatitude(location.getLatitude());
            UserHolder.getInstance().setLongitude(location.getLongitude());
            UserHolder.getInstance().setAddress(location.getAddrStr());
            // An in-range fix is posted to the server whether or not it was requested by hand; an
            // out-of-range fix is reported only to a user who tapped the banner.
            if (isOnRightWay()) {
                sendUserLocation(location.getLatitude(), location.getLongitude(), location.getAddrStr(), active.getId());
                if (sendLocation) {
                    sendLocation = false;
                }
            } else {
                if (sendLocation) {
                    UIUtils.showToast(getApplicationContext(), "您的地理位置异常，请到达正确地点后重试！", Toast.LENGTH_SHORT);
                    sendLocation = false;
                }
            }
            mLocClient.stop();
        }
    }

    /**
     * 更新用户位置
     */
    private void sendUserLocation(double lat, double lng, String address,
                                  Integer aid) {
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("address", address);
        params.put("aid", aid);
        params.put("adrstatus", active.getAdrstatus());
        HttpUtil.post("https://api.jobapp.example/user/location",
                params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        // Runs in the background, so failures are only logged and the user sees
                        // nothing.
                        LogUtil.e(TAG, "更新用户位置:网络加载失败");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        LogUtil.e(TAG, "更新用户位置:网络加载失败");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        try {
                            LogUtil.e(TAG, response.toString());
                            String code = response.getString("code");
                            String msg = response.getString("msg");
                            if (code.equals("1001")) {
                                LogUtil.e(TAG, "更新用户位置:" + msg);
                                loadData();
                            } else if (code.startsWith("2")) {
                                error();
                            } else {
                                LogUtil.e(TAG, "更新用户位置:" + msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 关注
     */
    private void followActive(Integer id) {
        final ProgressDialog pDialog = ProgressDialog.show(this, null,
                "加载中...");
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("id", id);
        HttpUtil.post("https://api.jobapp.example/active/follow", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                cb_focus.setChecked(active.getFollow() == 1);
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                cb_focus.setChecked(active.getFollow() == 1);
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        active.setFollow(1);
                        // Puts the new follow state into the result so the calling screen can
                        // update its list.
                        setResult();
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UIUtils.showToast(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT);
                } finally {
                    cb_focus.setChecked(active.getFollow() == 1);
                    pDialog.dismiss();
                }
            }
        });
    }

    /**
     * 取消关注
     */
    private void followCancelActive(Integer id) {
        final ProgressDialog pDialog = ProgressDialog.show(this, null,
                "加载中...");
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("id", id);
        HttpUtil.post("https://api.jobapp.example/active/followcancel", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                cb_focus.setChecked(active.getFollow() == 1);
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                cb_focus.setChecked(active.getFollow() == 1);
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        active.setFollow(0);
                        setResult();
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UIUtils.showToast(getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT);
                } finally {
                    cb_focus.setChecked(active.getFollow() == 1);
                    pDialog.dismiss();
                }
            }
        });
    }

    /**
     * Sets RESULT_OK with isFocus and the id; each follow change overwrites it, so the caller gets
     * the last one when this screen finishes.
     */
    private void setResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFocus", active.getFollow() == 1);
        bundle.putInt("id", active.getId());
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
    }

    /**
     * 离开Activity时停止定位
     */
    protected void onDestroy() {
        // Stops location updates before the activity is torn down, so no callback reaches a
        // destroyed screen.
        mLocClient.stop();
        super.onDestroy();
    }

    /**
     * 分享
     */
    protected void showSharePopWindow(View v, final String webpageUrl,
                                      final String title, final String description, final Bitmap icon) {
        isSharing = true;
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_share, null);

        Button btn_canel = (Button) view.findViewById(R.id.btn_canel);
        ImageView iv_wx = (ImageView) view.findViewById(R.id.iv_wx);
        TextView tv_wx = (TextView) view.findViewById(R.id.tv_wx);
        ImageView iv_pyq = (ImageView) view.findViewById(R.id.iv_pyq);
        TextView tv_pyq = (TextView) view.findViewById(R.id.tv_pyq);

        // The final argument makes the popup focusable; together with outside touch, a tap outside
        // dismisses it and runs the dismiss listener.
        final PopupWindow pop = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        // Dimmed before the popup is shown; the dismiss listener below undoes it.
        setShadow();
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
                isSharing = false;
            }
        });
        pop.setAnimationStyle(R.style.pop_anim_style);
        iv_wx.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // WXSceneSession sends to a WeChat chat; WXSceneTimeline, used by the moments
                // icons below, posts to Moments.
                share(SendMessageToWX.Req.WXSceneSession, webpageUrl, title, description, icon);
                // Closed after the request is handed to WeChat; dismiss also runs the listener,
                // which restores opacity and isSharing again.
                closePopupWindow(pop);
            }
        });
        tv_wx.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                share(SendMessageToWX.Req.WXSceneSession, webpageUrl, title, description, icon);
                closePopupWindow(pop);
            }
        });
        iv_pyq.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                share(SendMessageToWX.Req.WXSceneTimeline, webpageUrl, title, description, icon);
                closePopupWindow(pop);
            }
        });
        tv_pyq.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                share(SendMessageToWX.Req.WXSceneTimeline, webpageUrl, title, description, icon);
                closePopupWindow(pop);
            }
        });
        btn_canel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closePopupWindow(pop);
            }
        });
        pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Opacity 0.4 dims the whole activity window while the popup is open.
     */
    protected void setShadow() {
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.alpha = 0.4f;//设置透明度
        this.getWindow().setAttributes(params);
    }

    /**
     * Does nothing when the popup is null or already closed, so repeated calls are harmless.
     */
    protected void closePopupWindow(PopupWindow popupWindow) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.alpha = 1f;//设置透明度
            this.getWindow().setAttributes(params);
            isSharing = false;
        }
    }

    /*分享*/
    private void share(int reqScene, final String webpageUrl,
                       final String title, final String description, final Bitmap icon) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        if (icon != null && !icon.isRecycled()) {
            msg.thumbData = WebChatUtil.bmpToByteArray(icon, true);
        } else {
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            msg.thumbData = WebChatUtil.bmpToByteArray(thumb, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // WeChat returns this transaction string in its response, so each request gets a distinct
        // one.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = reqScene;
        api.sendReq(req);
    }

    // 构造一个用于请求的唯一标识
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    /**
     * Asks the server for the share title, text and link of this posting (client 1, type 1), then
     * opens the share sheet anchored to the header button. Every failure path clears isSharing; on
     * success the popup clears it when closed.
     */
    private void shareJob() {
        RequestParams params = new RequestParams();
        params.put("id", active.getId());
        params.put("client", 1);
        params.put("type", 1);//任务分享
        HttpUtil.post("https://api.jobapp.example/sms/share", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                isSharing = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                isSharing = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // Unlike the other requests, a code starting with "2" is not passed to error()
                    // here; every code other than 1001 only shows msg.
                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        String title = data.getString("title");
                        String content = data.getString("content");
                        String url = data.getString("url");
                        // The launcher icon is always passed as the thumbnail here, so share()
                        // never falls back in this path unless the bitmap is recycled.
                        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                        showSharePopWindow(btn_header_publish, url, title, content, thumb);
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        isSharing = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isSharing = false;
                }
            }
        });
    }
}
