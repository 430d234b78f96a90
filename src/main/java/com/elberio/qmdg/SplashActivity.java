/*
 * Decides where the app goes after the splash screen and starts the update service. onStart sends
 * first-time users of this version to the guide. Logged-in users have their stored token refreshed
 * against the server before moving to the index screen, and anyone else waits sleepTime on a
 * background thread before going there. Most failed refreshes go through splashError, which keeps
 * the splash up for the same delay; replies with a "2"-prefixed code call error at once.
 */
package com.elberio.qmdg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.base.BaseActivity;
import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.services.UpdateService;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    private static final String TAG = LogUtil.makeLogTag(SplashActivity.class);

    /**
     * Delay in milliseconds, so 2000 is two seconds, shared by the not-logged-in wait and
     * splashError.
     */
    private final static int sleepTime = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        initHead();
        initView();
        initListener();
        loadData();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (UserHolder.getInstance().getIsFristOpen(getVersion())) { // 是否为首次使用应用
            startActivity(new Intent(SplashActivity.this, GuideActivity.class));
            finish();
        } else { // 不是首次使用应用
            if (UserHolder.getInstance().isLogined()) { // 是登录状态
                User userTemp = UserHolder.getInstance().getLoginUser();
                // A logged-in flag without a stored user cannot supply a token, so the request is
                // skipped.
                if (userTemp==null) {
                    splashError();
                    return;
                }
                // The endpoint depends on the saved user type; client and business accounts
                // refresh against different paths.
                String uri = "";
                if (UserHolder.getInstance().getUserType().equals("client")) {
                    uri = "https://api.jobapp.example/user/refresh";
                } else if (UserHolder.getInstance().getUserType().equals("business")) {
                    uri = "https://api.jobapp.example/admin/refresh";
                }

                LogUtil.e(TAG, "自动登录时的账号"+userTemp.getPhone());

                RequestParams params = new RequestParams();
                params.put("token", UserHolder.getInstance().getLoginUser().getToken());
                HttpUtil.post(uri, params, new JsonHttpResponseHandler(){
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        LogUtil.e(TAG, "网络加载失败"+responseString);
                        splashError();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        LogUtil.e(TAG, "网络加载失败");
                        splashError();
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            LogUtil.e(TAG, response.toString());
                            // getString throws if "code" or "msg" is missing, which the catch
                            // below turns into splashError.
                            String code = response.getString("code");
                            String msg = response.getString("msg");
                            if (code.equals("1001")) { //  登录成功
                                JSONObject data = response.getJSONObject("data");
                                // Date fields in the user JSON must match this pattern, or
                                // fromJson throws and ends in the same catch.
                                Gson gson = new GsonBuilder()
                                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                        .create();
                                User userTemp = gson.fromJson(data.toString(),
                                        new TypeToken<User>(){}.getType());
                                // The server's copy replaces the stored user, so later screens
                                // read the server's user data.
                                UserHolder.getInstance().setLoginUser(userTemp); // 存储于内存里
                                // 恢复Jpush
                                JPushInterface.resumePush(getApplicationContext());

                                startActivity(new Intent(SplashActivity.this, IndexActivity.class));
                                finish();
                            } else if (code.startsWith("2")) { // 异常错误
                                error();
                            } else { // 登录失败
                                splashError();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            splashError();
                        }
                    }
                });
            } else { // 不是登录状态
                // Sleeping on a separate thread keeps the main thread free to draw the splash
                // during the wait.
                new Thread(new Runnable() { // 开新线程等待后跳转
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        startActivity(new Intent(SplashActivity.this, IndexActivity.class));
                        finish();
                    }
                }).start();
            }
        }
    }

    /**
     * Holds the splash for sleepTime without blocking the main thread, then hands over to the base
     * error handling.
     */
    private void splashError() {
        // Created while onStart runs on the main thread, so the runnable runs there 2000 ms later;
        // the qualified super call reaches the BaseActivity version of error.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashActivity.super.error();
            }
        }, sleepTime);
    }

    @Override
    public void initHead() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void initListener() {

    }

    @Override
    public void loadData() {
        // Runs on every creation of this activity, so the update service is started each time the
        // splash is created.
        LogUtil.i(TAG, "启动更新服务");
        // 启动后台更新服务
        startService(new Intent(SplashActivity.this, UpdateService.class));

    }
}
