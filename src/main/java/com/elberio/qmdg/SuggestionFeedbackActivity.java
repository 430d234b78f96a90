/*
 * Lets a user write feedback and send it to the server, with a link to an FAQ page. The header's
 * publish button becomes the submit button. onClick checks the text locally and only then calls
 * sendFeedback, which shows a progress dialog, posts the stored login token, the text and a
 * numeric user type, and maps the reply code to a toast. Only a successful submission closes the
 * screen, so after any other outcome the typed text stays for another try.
 */
package com.elberio.qmdg;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;
import com.elberio.qmdg.utils.WebViewUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class SuggestionFeedbackActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = LogUtil.makeLogTag(SuggestionFeedbackActivity.class);

    // 头部导航
    private Button btn_header_back;
    private Button btn_header_title;
    private Button btn_header_publish;

    private EditText et_feedback;
    private TextView tv_FAQ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_feedback);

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

        // The shared header's publish button is relabelled as a submit button and coloured red
        // here.
        btn_header_title.setText("意见与反馈");
        btn_header_publish.setText("提交");
        btn_header_publish.setTextColor(ContextCompat.getColor(SuggestionFeedbackActivity.this, R.color.all_red));
    }

    @Override
    public void initView() {
        tv_FAQ = (TextView) findViewById(R.id.tv_FAQ);
        et_feedback = (EditText) findViewById(R.id.et_feedback);
    }

    @Override
    public void initListener() {
        btn_header_back.setOnClickListener(this);
        tv_FAQ.setOnClickListener(this);
        btn_header_publish.setOnClickListener(this);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_header_back:
                onBackPressed();
                break;
            case R.id.tv_FAQ:
                // The page title and address go to WebViewUtil, which opens the FAQ from this
                // activity.
                WebViewUtil.jumpToWebView(SuggestionFeedbackActivity.this,"常见问题",
                        "http://wap.jobapp.example/faq/c_help");
                break;
            case R.id.btn_header_publish:
                String feedback = et_feedback.getText().toString();
                // Empty text stops here with a toast and the cursor back in the field; no request
                // is made.
                if (TextUtils.isEmpty(feedback)) {
                    UIUtils.showToast(getApplicationContext(), "请先输入反馈内容", Toast.LENGTH_SHORT);
                    et_feedback.requestFocus();
                    break;
                }
                // length counts UTF-16 chars, so "hello" (5) is refused while ten Chinese
                // characters (10) pass.
                if (feedback.length() < 10) {
                    UIUtils.showToast(getApplicationContext(), "最少输入10个字", Toast.LENGTH_SHORT);
                    et_feedback.requestFocus();
                    break;
                }
                // Needs a stored login user to read its token from.
                sendFeedback(UserHolder.getInstance().getLoginUser().getToken(), feedback);
                break;
        }
    }
    private void sendFeedback(String token, String content) {
        // Shown before the request; each callback dismisses it, the success path through its
        // finally block.
        final ProgressDialog pDialog = ProgressDialog.show(SuggestionFeedbackActivity.this,null,"正在提交中...");

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("content", content);
        // Client is sent as 1 and business as 0; any other stored type sends no type parameter.
        if (UserHolder.getInstance().getUserType().equals("client")) {
            params.put("type", 1);
        } else if (UserHolder.getInstance().getUserType().equals("business")) {
            params.put("type", 0);
        }
        HttpUtil.post("https://api.jobapp.example/feedback/send", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "网络加载失败", Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                pDialog.dismiss();
                UIUtils.showToast(getApplicationContext(), "服务器请求失败，请稍候重试!", Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    // A missing "code" or "msg" throws here and lands in the generic catch toast.
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // 1001 closes the screen; 1002 and 1003 keep it open with their own toasts; a
                    // code such as "2001" goes to the base error handling; any other code shows
                    // the server's msg.
                    if (code.equals("1001")) { // 提交成功
                        UIUtils.showToast(getApplicationContext(), "提交成功", Toast.LENGTH_SHORT);
                        finish();
                    } else if (code.equals("1002")) { // 提交失败
                        UIUtils.showToast(getApplicationContext(), "提交失败", Toast.LENGTH_SHORT);
                    } else if (code.equals("1003")) { // 反馈次数过多
                        UIUtils.showToast(getApplicationContext(), "反馈次数过多", Toast.LENGTH_SHORT);
                    } else if (code.startsWith("2")) { // 异常错误
                        error();
                    } else {
                        UIUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    UIUtils.showToast(getApplicationContext(), "未知错误，请重试!", Toast.LENGTH_SHORT);
                    e.printStackTrace();
                } finally {
                    // Runs after every outcome of the success callback, including the catch, so
                    // the dialog does not stay open.
                    pDialog.dismiss();
                }
            }
        });
    }
}
