/*
 * Started service that posts a version check through HttpUtil, compares the version in the reply
 * with the installed versionName, and shows a long toast when the reply is newer. Every response
 * callback ends in stopSelf(), so the service lives for one request only. Binding is not
 * supported.
 */
package com.elberio.qmdg.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;
import com.elberio.qmdg.utils.UIUtils;
import com.elberio.qmdg.utils.UrlUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 版本检测服务：向服务器查询最新版本，比当前版本新时提示用户，然后停止
 */
public class UpdateService extends Service {
    private static final String TAG = LogUtil.makeLogTag(UpdateService.class);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkVersion();
        // Returns at once while the request runs asynchronously; the callbacks stop the service,
        // and it is not restarted if killed.
        return START_NOT_STICKY;
    }

    private void checkVersion() {
        HttpUtil.post(UrlUtil.SYSTEM_CHECKUPGRADE, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LogUtil.e(TAG, "版本检测失败");
                stopSelf();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LogUtil.e(TAG, "版本检测失败");
                stopSelf();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // Only code "1001" carries version data; any other code logs the server's
                    // message.
                    if (code.equals("1001")) {
                        String version = response.getJSONObject("data").getString("version");
                        String current = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        if (isNewer(version, current)) {
                            LogUtil.i(TAG, "发现新版本 " + version);
                            UIUtils.showToast(getApplicationContext(), "发现新版本 V " + version + "，请及时更新", Toast.LENGTH_LONG);
                        }
                    } else {
                        LogUtil.e(TAG, "版本检测" + msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    stopSelf();
                }
            }
        });
    }

    // 逐段比较 "x.y.z" 形式的版本号
    private boolean isNewer(String version, String current) {
        // The dot is escaped because split takes a regex.
        String[] v = version.split("\\.");
        String[] c = current.split("\\.");
        for (int i = 0; i < Math.max(v.length, c.length); i++) {
            // Missing segments count as 0: "1.2.10" against "1.2.9" returns true at 10 > 9, while
            // "1.2" against "1.2.0" compare equal and return false. A non-numeric segment throws
            // NumberFormatException.
            int a = i < v.length ? Integer.parseInt(v[i]) : 0;
            int b = i < c.length ? Integer.parseInt(c[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }
}
