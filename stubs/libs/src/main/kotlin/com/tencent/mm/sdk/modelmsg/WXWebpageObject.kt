// Stand-in for the WeChat SDK's web page share object (com.tencent.mm.sdk.modelmsg.WXWebpageObject).
package com.tencent.mm.sdk.modelmsg

class WXWebpageObject : WXMediaMessage.IMediaObject {
    var webpageUrl: String? = null
}
