/*
 * Displays the logged-in company's profile. On creation it posts the login token to the server,
 * maps the returned data into a Company and fills in the logo, name, address, introduction and
 * verification label. The header's right button is relabelled to open a help page about changing
 * this information in the in-app web view. Network failures and unknown codes only show a toast
 * and leave the fields as laid out.
 */
package com.elberio.qmdg.business;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.Company;
import com.elberio.qmdg.client.WebViewActivity;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class BusinessInfoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(BusinessInfoActivity.class);
    //标题bar
    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;
    //公司logo
    private RoundedImageView iv_company_logo;
    //公司名称
    private TextView tv_company_name;
    //公司地址
    private TextView tv_company_address;
    //认证类型
    private TextView tv_auth_type;
    //公司介绍
    private TextView tv_company_introduction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_info);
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
        btn_header_title.setText("企业信息");
        // The publish button is reused as a help link here, shown in blue with its own label.
        btn_header_publish.setTextColor(getResources().getColor(R.color.blue));
        btn_header_publish.setText("如何修改");
    }

    @Override
    public void initView() {
        iv_company_logo = (RoundedImageView) findViewById(R.id.iv_company_logo);
        tv_company_name = (TextView) findViewById(R.id.tv_company_name);
        tv_company_address = (TextView) findViewById(R.id.tv_company_address);
        tv_auth_type = (TextView) findViewById(R.id.tv_auth_type);
        tv_company_introduction = (TextView) findViewById(R.id.tv_company_introduction);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        btn_header_publish.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        getBusinessInfo();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_header_back:
                onBackPressed();
                break;
            case R.id.btn_header_publish:
                // Opens the help page in WebViewActivity, passing the page title and address as
                // the "title" and "url" extras.
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title", "修改信息");
                intent.putExtra("url", "http://wap.jobsite.example/faq/b_modify");
                startActivity(intent);
                break;
        }
    }

    private void getBusinessInfo() {
        RequestParams params = new RequestParams();
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        HttpUtil.post("https://api.jobsite.example/company/company", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG,response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");

                    // Only code 1001 reads data; the whole data object is mapped onto Company with
                    // Gson, which expects dates as yyyy-MM-dd HH:mm:ss.
                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        Company company = gson.fromJson(data.toString(), new TypeToken<Company>() {
                        }.getType());

                        setData(company);
                    } else if (code.startsWith("2")) {
                        error();
                    } else {
                        UIUtils.showToast(BusinessInfoActivity.this, msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setData(Company company) {
        // Builds the logo address from a fixed file host, the company's icon path and an "!avatar"
        // suffix, then lets ImageLoader fetch and show it.
        String clogo = "http://files.jobsite.example" + company.getIcon()+ "!avatar";
        ImageLoader.getInstance().displayImage(clogo, iv_company_logo);
        tv_company_name.setText(company.getCname());
        tv_company_address.setText(company.getAddress());
        tv_company_introduction.setText(company.getIntro());
        // Authentication "0" shows unverified and "1" shows verified; any other value leaves the
        // label's existing text.
        if (company.getAuthentication().equals("0")) {
            tv_auth_type.setText("未认证");
        } else if (company.getAuthentication().equals("1")) {
            tv_auth_type.setText("已认证");
        }
    }
}
