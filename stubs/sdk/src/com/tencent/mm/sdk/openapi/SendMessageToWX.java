// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.SendMessageToWX (no registry serves the SDK):
// the request to share a message to a chat (WXSceneSession) or to Moments (WXSceneTimeline).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req {

        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
