// Stand-in for the WeChat SDK's sign-in messages (com.tencent.mm.sdk.modelmsg.SendAuth).
package com.tencent.mm.sdk.modelmsg

import com.tencent.mm.sdk.constants.ConstantsAPI
import com.tencent.mm.sdk.modelbase.BaseReq
import com.tencent.mm.sdk.modelbase.BaseResp

class SendAuth private constructor() {
    /**
     * Unlike the WeChat SDK's Req, this one has no checkArgs or bundle conversion.
     */
    class Req : BaseReq() {
        var scope: String? = null
        var state: String? = null

        override fun getType() = ConstantsAPI.COMMAND_SENDAUTH
    }

    class Resp : BaseResp() {
        var code: String? = null
        var state: String? = null

        override fun getType() = ConstantsAPI.COMMAND_SENDAUTH
    }
}
