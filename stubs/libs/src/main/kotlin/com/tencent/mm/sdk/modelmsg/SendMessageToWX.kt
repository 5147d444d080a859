// Stand-in for the WeChat SDK's share messages (com.tencent.mm.sdk.modelmsg.SendMessageToWX).
package com.tencent.mm.sdk.modelmsg

import com.tencent.mm.sdk.constants.ConstantsAPI
import com.tencent.mm.sdk.modelbase.BaseReq
import com.tencent.mm.sdk.modelbase.BaseResp

class SendMessageToWX private constructor() {
    /**
     * The WeChat SDK's Req also offers WXSceneFavorite and a checkArgs method, and both are absent
     * here.
     */
    class Req : BaseReq() {
        var message: WXMediaMessage? = null
        var scene: Int = WXSceneSession

        override fun getType() = ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX

        companion object {
            const val WXSceneSession = 0
            const val WXSceneTimeline = 1
        }
    }

    class Resp : BaseResp() {
        override fun getType() = ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX
    }
}
