// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (no registry serves the SDK).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);
}
