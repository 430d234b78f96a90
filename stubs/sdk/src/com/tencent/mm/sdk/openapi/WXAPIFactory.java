// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (no registry serves the SDK).
// No WeChat app is on the device, so the API it makes hands nothing over: registerApp records the app id,
// sendReq writes the share request to the log (tag "WXAPI") and keeps it.
// Test hooks: getLastRequest(), getRegisteredAppId().
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {

    private static final String TAG = "WXAPI";

    private static volatile SendMessageToWX.Req lastRequest;
    private static volatile String registeredAppId;

    /** The context may be null (the app calls this from field initialisers); nothing of it is needed. */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new LoggingApi(appId);
    }

    public static SendMessageToWX.Req getLastRequest() {
        return lastRequest;
    }

    public static String getRegisteredAppId() {
        return registeredAppId;
    }

    private static class LoggingApi implements IWXAPI {

        private String appId;

        LoggingApi(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            registeredAppId = appId;
            Log.i(TAG, "registerApp " + appId);
            return true;
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            lastRequest = req;
            WXMediaMessage msg = req.message;
            Log.i(TAG, "sendReq appId=" + appId + " transaction=" + req.transaction + " scene="
                    + (req.scene == SendMessageToWX.Req.WXSceneTimeline ? "timeline" : "session")
                    + (msg == null ? "" : " title=" + msg.title + " description=" + msg.description
                    + " url=" + (msg.mediaObject == null ? null : msg.mediaObject.webpageUrl)
                    + " thumb=" + (msg.thumbData == null ? 0 : msg.thumbData.length) + " bytes"));
            return true;
        }
    }
}
