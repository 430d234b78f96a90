// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXWebpageObject (no registry serves the SDK):
// a web page to share.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {

    public String webpageUrl;
}
