/*
 * Shows one company's profile and its list of activities, lets the user follow or unfollow it, and
 * opens the dialer, the map and the activity-detail screens from it. onCreate binds the header bar
 * and inflates the profile block as a non-selectable ListView header. It then attaches listeners
 * and calls loadData, which posts the company id from the launching intent and, on code 1001,
 * fills the shared company field and the activity list. The follow checkbox mirrors company's
 * focus value: a click never changes it directly, and companyFocus and companyCancelFocus update
 * the model from the server reply and then redraw the box. A confirmed focus change is reported to
 * the caller through setResult, and a failed load shows a tappable error page that reruns
 * loadData.
 */
package com.elberio.qmdg.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.adapter.RelatedAdapter;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Active;
import com.elberio.qmdg.bean.Company;
import com.elberio.qmdg.utils.DateUtil;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(CompanyActivity.class);

    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;

    private View header;
    private RoundedImageView iv_logo;
    private TextView tv_name;
    private TextView tv_certificate;
    private TextView tv_join_date;
    private TextView tv_phone;
    private TextView tv_company_address;
    private TextView tv_company_profile;
    private CheckBox cb_focus;
    private TextView tv_active_num;
    private ListView lv_actives;
    /**
     * Backs the RelatedAdapter; setData refills this same list in place, so the adapter built with
     * it sees the new rows after notifyDataSetChanged.
     */
    private List<Active> activeList = new ArrayList<>();
    private RelatedAdapter relatedAdapter;
    /**
     * Assigned only by a successful detail load; the click handlers and the focus callbacks read
     * it, so they expect a load to have succeeded first.
     */
    private Company company;
    private RelativeLayout error_page;
    private TextView tv_error_title;
    private ImageView iv_error_submit;
    /**
     * Company id from the launching intent's "cid" extra; it is sent with every request and handed
     * back to the caller by setResult.
     */
    private Integer cid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company);
        initHead();
        initView();
        initListener();
        // Runs last, once every view its callbacks fill has been bound.
        loadData();
    }

    @Override
    public void initHead() {
        btn_header_back = (Button) findViewById(R.id.btn_header_back);
        btn_header_title = (Button) findViewById(R.id.btn_header_title);
        btn_header_publish = (Button) findViewById(R.id.btn_header_publish);
        btn_header_title.setText("商家信息");
        btn_header_publish.setVisibility(View.INVISIBLE);
    }

    @Override
    public void initView() {
        // Inflated without a parent because the ListView adopts it through addHeaderView rather
        // than the activity layout.
        header = getLayoutInflater().inflate(R.layout.view_business_detail_header, null);
        iv_logo = (RoundedImageView) header.findViewById(R.id.iv_logo);
        tv_name = (TextView) header.findViewById(R.id.tv_name);
        tv_certificate = (TextView) header.findViewById(R.id.tv_certificate);
        tv_join_date = (TextView) header.findViewById(R.id.tv_join_date);
        tv_phone = (TextView) header.findViewById(R.id.tv_phone);
        tv_company_address = (TextView) header.findViewById(R.id.tv_company_address);
        tv_company_profile = (TextView) header.findViewById(R.id.tv_company_profile);
        cb_focus = (CheckBox) header.findViewById(R.id.cb_focus);
        tv_active_num = (TextView) header.findViewById(R.id.tv_active_num);
        lv_actives = (ListView) findViewById(R.id.lv_actives);
        // Passing false makes the profile header unselectable, so item clicks come only from
        // activity rows; the header also shifts every row's position up by one.
        lv_actives.addHeaderView(header, null, false);
        error_page = (RelativeLayout) findViewById(R.id.error_page);
        tv_error_title = (TextView) findViewById(R.id.tv_error_title);
        iv_error_submit = (ImageView) findViewById(R.id.iv_error_submit);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        cb_focus.setOnClickListener(this);
        tv_phone.setOnClickListener(this);
        tv_company_address.setOnClickListener(this);
        lv_actives.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CompanyActivity.this, ActiveDetailActivity.class);
                // The row id is sent rather than the position, so the one-row header offset does
                // not affect which activity opens; the long id is narrowed to int.
                intent.putExtra("activeId", (int) id);
                intent.putExtra("fromCompany", true);
                startActivity(intent);
            }
        });
        // Tapping anywhere on the error page repeats the full request, including a new progress
        // dialog.
        error_page.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        // The id is read again on every call, so a retry uses the same intent extra; getInt yields
        // 0 if the extra is missing.
        cid=getIntent().getExtras().getInt("cid");

        // Each path of the response handler below closes this dialog, either directly or in the
        // finally block.
        final ProgressDialog pDialog = ProgressDialog.show(this, null, "加载中...");
        RequestParams params = new RequestParams();
        // The token is optional here: guests still get the detail, just without it.
        if (UserHolder.getInstance().isLogined()) {
            params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        }
        params.put("cid", cid);
        HttpUtil.post("https://api.jobapp.example/company/detail", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                onErrorPage(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
                onErrorPage(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    // getString throws if "code" or "msg" is absent; the catch below then shows
                    // the error page.
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONObject companyinfo = data.getJSONObject("companyinfo");
                        JSONArray actives = data.getJSONArray("active");
                        // The pattern tells Gson how to parse date strings into any Date fields of
                        // Company and Active.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        company = gson.fromJson(companyinfo.toString(), new TypeToken<Company>() {
                        }.getType());
                        setState();
                        List<Active> activeListTemp = gson.fromJson(actives.toString(), new TypeToken<List<Active>>() {
                        }.getType());
                        // setData reads company's count for the header, so company must already be
                        // assigned at this point.
                        setData(activeListTemp);
                        onErrorPage(false);
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                        onErrorPage(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse or mapping failure falls back to the retry page rather than
                    // leaving a half-filled screen.
                    onErrorPage(true);
                } finally {
                    // Because dismiss runs in finally, the dialog closes even when the branches
                    // above throw.
                    pDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_back:
                finish();
                break;
            case R.id.cb_focus:
                // A CheckBox flips its own checked state when clicked; resetting it from the model
                // right away means the box changes only after the server confirms.
                setFocusState(company.getFocus());
                if (UserHolder.getInstance().isLogined()) {
                    // Only focus values 0 and 1 trigger a request; any other value makes the click
                    // do nothing beyond the reset above.
                    if (company.getFocus() == 0) {
                        companyFocus();
                    } else if (company.getFocus() == 1) {
                        // Following happens at once, but unfollowing first asks for confirmation,
                        // and only the positive button sends the cancel request.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("确定取消关注吗？");
                        builder.setTitle("提示");
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                companyCancelFocus();
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        builder.create().show();
                    }
                } else {
                    // A guest gets a login prompt and no request is sent, so the box stays at its
                    // reset state.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("您还没有登录");
                    builder.setTitle("提示");
                    builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialoginterface, int i) {
                            startActivity(new Intent(CompanyActivity.this, LoginActivity.class));
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.create().show();
                }
                break;
            case R.id.tv_phone:
                // Falls back to the service hotline when the company has no phone number
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (TextUtils.isEmpty(company.getPhone()) ? "4001234567" : company.getPhone())));
                startActivity(intent);
                break;
            case R.id.tv_company_address:
                // Passes the user's position and the company's coordinates, name, address and icon
                // so MapAddress can show the route between them.
                Intent intent1 = new Intent();
                intent1.putExtra("myLatLngx", UserHolder.getInstance().getLatitude());
                intent1.putExtra("myLatLngy", UserHolder.getInstance().getLongitude());
                intent1.putExtra("strartName", "我的位置");
                intent1.putExtra("companyLatLngx", company.getLat());
                intent1.putExtra("companyLatLngy", company.getLng());
                intent1.putExtra("endName", company.getAddress());
                intent1.putExtra("icon", company.getIcon());
                intent1.putExtra("title", "工作地点");
                intent1.setClass(this, MapAddress.class);
                startActivity(intent1);
                break;
            case R.id.error_page:
                loadData();
                break;
        }
    }

    /**
     * This no-argument private method overloads Activity.setResult and fills in the result that
     * the launching screen receives when this activity finishes.
     */
    private void setResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Any focus value other than 1 is reported as not followed.
        bundle.putBoolean("isFocus", (company.getFocus() == 1));
        // cid auto-unboxes here, so the caller receives the same id that was sent with the
        // requests.
        bundle.putInt("id", cid);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
    }

    private void setState() {
        // The logo URL is the file host, then the icon path from the company record, then a fixed
        // suffix.
        ImageLoader.getInstance().displayImage("http://files.jobapp.example" + company.getIcon() + "!avatar", iv_logo);
        tv_name.setText(company.getCname());
        // The join time is formatted into a year, month and day pattern through DateUtil.
        tv_join_date.setText(DateUtil.timestampToString(company.getAdd_time(), "yyyy年MM月dd日"));
        tv_phone.setText(company.getPhone());
        tv_company_address.setText(company.getAddress());
        tv_company_profile.setText(company.getIntro());
        // Draws the checkbox from the freshly loaded focus value, so a reload discards any earlier
        // local state.
        setFocusState(company.getFocus());
    }

    private void setData(List<Active> activeListTemp) {
        // A guard only; the field is initialised at declaration and never set to null in this
        // class.
        if (activeList == null) {
            activeList = new ArrayList<>();
        }
        // Clearing and refilling the existing list, rather than replacing it, keeps the adapter's
        // reference valid across reloads.
        activeList.clear();
        activeList.addAll(activeListTemp);
        // The first successful load creates and attaches the adapter; a retry after that only
        // notifies it.
        if (relatedAdapter == null) {
            relatedAdapter = new RelatedAdapter(this, activeList);
            lv_actives.setAdapter(relatedAdapter);
        } else {
            relatedAdapter.notifyDataSetChanged();
        }
        // The header shows the server's count, not the list size; for example, a count of 12 is
        // shown even if only 5 activities came back.
        tv_active_num.setText(String.valueOf(company.getCount()));
    }

    /**
     * Takes a Boolean that auto-unboxes; true shows the page, and false hides only the container,
     * leaving the child views as they were.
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
     * 1 gives a checked box with the followed label and 0 an unchecked box with the follow label;
     * any other value leaves the box unchanged.
     */
    private void setFocusState(Integer focusState) {
        if (focusState == 1) {
            cb_focus.setText("已关注");
            cb_focus.setChecked(true);
        } else if (focusState == 0) {
            cb_focus.setText("关注");
            cb_focus.setChecked(false);
        }
    }

    private void companyFocus() {
        // Sends a follow request for cid; the caller has already checked that a user is logged in,
        // since the token is read unconditionally.
        final ProgressDialog pDialog = ProgressDialog.show(this, null, "关注中...");
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("cid", cid);
        HttpUtil.post("https://api.jobapp.example/company/focus", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On network failure the model is untouched, so this redraw restores the box to
                // its state before the click.
                setFocusState(company.getFocus());
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                setFocusState(company.getFocus());
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // 1001 sets the model to followed and reports it through setResult; 1004 also
                    // sets followed but does not call setResult.
                    if (code.equals("1001")) {
                        UIUtils.showToast(getApplicationContext(), "关注成功", Toast.LENGTH_SHORT);
                        company.setFocus(1);
                        setResult();
                    } else if (code.equals("1002")) {
                        // For 1002 the server's own message is shown, while 1003 and 1004 use
                        // fixed texts.
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    } else if (code.equals("1003")) {
                        UIUtils.showToast(getApplicationContext(), "出错了", Toast.LENGTH_SHORT);
                    } else if (code.equals("1004")) {
                        UIUtils.showToast(getApplicationContext(), "已关注过了", Toast.LENGTH_SHORT);
                        company.setFocus(1);
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after every branch, so the box always ends matching company's focus
                    // value, whether or not it changed.
                    setFocusState(company.getFocus());
                    pDialog.dismiss();
                }
            }
        });
    }

    private void companyCancelFocus() {
        // Mirrors companyFocus against the cancel endpoint, setting focus to 0 where companyFocus
        // sets 1.
        final ProgressDialog pDialog = ProgressDialog.show(this, null, "取消关注中...");
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        params.put("cid", cid);
        HttpUtil.post("https://api.jobapp.example/company/cancel", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // As in companyFocus, a failed request leaves the model unchanged and the redraw
                // restores the previous box state.
                setFocusState(company.getFocus());
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                setFocusState(company.getFocus());
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // 1001 clears the focus and reports it through setResult; 1004, meaning the
                    // company was not being followed, clears it without reporting.
                    if (code.equals("1001")) {
                        UIUtils.showToast(getApplicationContext(), "取消关注成功", Toast.LENGTH_SHORT);
                        company.setFocus(0);
                        setResult();
                    } else if (code.equals("1002")) {
                        // Unlike companyFocus, 1002 here shows a fixed failure text instead of the
                        // server's msg.
                        UIUtils.showToast(getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT);
                    } else if (code.equals("1003")) {
                        UIUtils.showToast(getApplicationContext(), "出错了", Toast.LENGTH_SHORT);
                    } else if (code.equals("1004")) {
                        UIUtils.showToast(getApplicationContext(), "您还没有关注此公司", Toast.LENGTH_SHORT);
                        company.setFocus(0);
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Redraws from the model after every branch, including a parse exception, so
                    // the box never keeps the click's own toggle.
                    setFocusState(company.getFocus());
                    pDialog.dismiss();
                }
            }
        });
    }
}
