/*
 * Handles JPush broadcasts: onReceive branches on the intent action and logs each one after
 * dumping its extras through printBundle. A new registration id is stored in UserHolder and, if
 * non-empty, posted to the server by sendJpushIdToServer. A received notification's extra JSON
 * gives push_type, user_type and detail; when user_type matches the logged-in user type, message
 * text is stored in UserHolder, an app broadcast carrying a task code goes out, and refreshUser
 * reloads the user. An opened notification starts an activity for a client or sends the same
 * broadcast for a business user.
 */
package com.elberio.qmdg.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elberio.qmdg.UserHolder;
import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.client.ActiveDetailActivity;
import com.elberio.qmdg.client.MessageActivity;
import com.elberio.qmdg.utils.HttpUtil;
import com.elberio.qmdg.utils.LogUtil;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {

    private static final String TAG = "JPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // printBundle runs for every intent before the action is checked, so every extra is logged
        // whichever branch follows.
        LogUtil.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // The id is stored in UserHolder even when empty; only a non-empty id is sent to the
            // server below.
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            LogUtil.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
            //send the Registration Id to your server...
            UserHolder.getInstance().setREGISTRATION_ID(regId);
            if (!TextUtils.isEmpty(regId)) {
                // sendJpushIdToServer reads the user type and token from UserHolder when it builds
                // the request, not here.
                sendJpushIdToServer(regId);
            }
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            LogUtil.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            LogUtil.d(TAG, "[MyReceiver] 接收到推送下来的通知");
            // The notification id is read only so that it can be logged.
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            LogUtil.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

            // Push payloads are only acted on while getIsOpen() is true and a user is logged in
            // (refreshUser needs his token); otherwise the notification is just logged.
            if (UserHolder.getInstance().getIsOpen() && UserHolder.getInstance().isLogined()) {
                String json = bundle.getString(JPushInterface.EXTRA_EXTRA);
                try {
                    // These defaults matter. If any of the three keys is missing, push_type stays
                    // 0 and neither branch matches, yet refreshUser still runs. For example,
                    // {"push_type":1} without user_type broadcasts nothing.
                    Integer push_type = 0;
                    Integer user_type = 0;
                    String detail = "";

                    // Malformed JSON throws JSONException, caught below, which skips both the
                    // broadcasts and refreshUser.
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("push_type") && jsonObject.has("user_type") && jsonObject.has("detail")) {
                        push_type = jsonObject.getInt("push_type");//type=1,通知有新报名
                        user_type = jsonObject.getInt("user_type");//user_type=1，通知客户
                        detail = jsonObject.getString("detail");
                    }

                    // user_type 1 pairs only with a "client" login and 2 only with "business".
                    // Client broadcasts use action com.elberio.qmdg.MESSAGE_RECEIVED_ACTION and
                    // business broadcasts use "news". The task extra is "1" here and "2" for push
                    // types 2 and 3.
                    if (push_type == 1) {//收到一个新的报名信息(即将开始的活动)
                        if (UserHolder.getInstance().getUserType().equals("client") && user_type == 1) {
                            Intent intentMessageReceived = new Intent("com.elberio.qmdg.MESSAGE_RECEIVED_ACTION");
                            intentMessageReceived.putExtra("task", "1");
                            context.sendBroadcast(intentMessageReceived);
                        } else if (UserHolder.getInstance().getUserType().equals("business") && user_type == 2) {//如果登陆的是商家
                            Intent msgIntent = new Intent("news");
                            msgIntent.putExtra("task", "1");
                            context.sendBroadcast(msgIntent);
                        }
                    } else if (push_type == 2 || push_type == 3) {//type=2,通知有系统消息，typle=3,通知有平台消息

                        if (UserHolder.getInstance().getUserType().equals("client") && user_type == 1) {
                            // push_type 2 sets the account-message flag and text, while 3 sets the
                            // system-message ones. The new detail replaces any text stored before.
                            if (push_type == 2) {
                                UserHolder.getInstance().setHaveAccountMessage(true);
                                UserHolder.getInstance().setAccountMessage(detail);
                            } else {
                                UserHolder.getInstance().setHaveSystemMessage(true);
                                UserHolder.getInstance().setSystemMessage(detail);
                            }
                            Intent intentMessageReceived = new Intent("com.elberio.qmdg.MESSAGE_RECEIVED_ACTION");
                            intentMessageReceived.putExtra("task", "2");
                            context.sendBroadcast(intentMessageReceived);
                        } else if (UserHolder.getInstance().getUserType().equals("business") && user_type == 2) {//如果登陆的是商家
                            if (push_type == 2) {
                                UserHolder.getInstance().setHaveAccountMessage(true);
                                UserHolder.getInstance().setAccountMessage(detail);
                            } else {
                                UserHolder.getInstance().setHaveSystemMessage(true);
                                UserHolder.getInstance().setSystemMessage(detail);
                            }
                            Intent msgIntent = new Intent("news");
                            msgIntent.putExtra("task", "2");
                            context.sendBroadcast(msgIntent);
                        }
                    }
                    // Runs after any payload that parsed, whatever push_type was and even if no
                    // branch matched.
                    refreshUser();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            LogUtil.d(TAG, "[MyReceiver] 用户点击打开了通知");

            String json = bundle.getString(JPushInterface.EXTRA_EXTRA);
            try {
                // Unlike the received branch, the keys are read directly, so a missing key throws.
                // The catch of Exception below then stops anything from opening.
                JSONObject jsonObject = new JSONObject(json);
                Integer push_type = jsonObject.getInt("push_type");//type=1,通知有新报名
                Integer user_type = jsonObject.getInt("user_type");//user_type=1，通知客户

                if (push_type == 1) {//收到一个新的报名信息(即将开始的活动)
                    if (UserHolder.getInstance().getUserType().equals("client") && user_type == 1) {//如果登陆的是客户
                        // aid is read only in this client case and passed to ActiveDetailActivity
                        // as "activeId".
                        Integer aid = jsonObject.getInt("aid");
                        Intent openActiveDetail = new Intent(context, ActiveDetailActivity.class);
                        Bundle activeDetailbundle = new Bundle();
                        activeDetailbundle.putInt("activeId", aid);
                        openActiveDetail.putExtras(activeDetailbundle);
                        // The two flags are distinct bits, so adding them equals OR-ing them.
                        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not
                        // an Activity.
                        openActiveDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(openActiveDetail);
                    } else if (UserHolder.getInstance().getUserType().equals("business") && user_type == 2) {//如果登陆的是商家
                        Intent msgIntent = new Intent("news");
                        msgIntent.putExtra("task", "1");
                        context.sendBroadcast(msgIntent);
                    }
                } else if (push_type == 2 || push_type == 3) {//type=2,通知有系统消息，typle=3,通知有平台消息
                    if (UserHolder.getInstance().getUserType().equals("client") && user_type == 1) {//如果登陆的是客户
                        Intent i = new Intent(context, MessageActivity.class);
                        // The whole push extras bundle is forwarded, so MessageActivity gets the
                        // same keys the notification carried.
                        i.putExtras(bundle);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);
                    } else if (UserHolder.getInstance().getUserType().equals("business") && user_type == 2) {//如果登陆的是商家
                        // A business user gets a "news" broadcast with task "2" instead of an
                        // activity.
                        Intent msgIntent = new Intent("news");
                        msgIntent.putExtra("task", "2");
                        context.sendBroadcast(msgIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            LogUtil.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // Defaults to false when the extra is absent.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            LogUtil.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            LogUtil.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // The notification id and connection-change extras are read with getInt and getBoolean to
        // match their types; every other key is read with getString.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    /**
     * Posts the login token. On code "1001" it decodes "data" into a User with Gson and replaces
     * UserHolder's login user. Any other code, a failure or an exception is only logged, and the
     * stored user is left unchanged.
     */
    protected void refreshUser() {
        final RequestParams params = new RequestParams();
        // The token is read once, when the request is built, not when the response arrives.
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());

        HttpUtil.post("https://api.host.example/user/refresh", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LogUtil.e(TAG, "刷新用户信息，服务器请求失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LogUtil.e(TAG, "刷新用户信息，服务器请求失败");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // "1001" is the success code that both requests in this class check.
                    if (code.equals("1001")) {
                        JSONObject data = response.getJSONObject("data");
                        // Dates in the payload must match this pattern. Otherwise Gson throws, the
                        // catch below logs it, and the stored user stays as it was.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
                                .create();
                        // The anonymous TypeToken subclass supplies the User type for
                        // deserialisation.
                        User userTemp = gson.fromJson(data.toString(), new TypeToken<User>() {
                        }.getType());
                        UserHolder.getInstance().setLoginUser(userTemp);
                    } else {
                        LogUtil.e(TAG, "刷新用户信息" + msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "刷新用户信息" + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends type 2 for a client and type 1 for a business user, the reverse of user_type in push
     * payloads. Any other user type sends no type parameter.
     */
    private void sendJpushIdToServer(final String rid) {
        final RequestParams params = new RequestParams();
        if (UserHolder.getInstance().getUserType().equals("client")) {
            params.put("type", 2);
        } else if (UserHolder.getInstance().getUserType().equals("business")) {
            params.put("type", 1);
        }
        params.put("token", UserHolder.getInstance().getLoginUser().getToken());
        // rid carries the registration id alongside the token read from UserHolder.
        params.put("rid", rid);

        HttpUtil.post("https://api.host.example/user/jpush", params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                LogUtil.e(TAG, "网络加载失败" + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LogUtil.e(TAG, "网络加载失败");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    LogUtil.e(TAG, response.toString());
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    // The outcome is only logged; no state changes on success or failure.
                    if (code.equals("1001")) {
                        LogUtil.e(TAG, "向服务器注册jpushid成功");
                    } else {
                        LogUtil.e(TAG, msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
