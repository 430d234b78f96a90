// Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXMediaMessage (no registry serves the SDK):
// the message to share: a web page with title, description and thumbnail picture bytes.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
