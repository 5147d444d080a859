// Stand-in for the WeChat SDK's response base (com.tencent.mm.sdk.modelbase.BaseResp).
package com.tencent.mm.sdk.modelbase

abstract class BaseResp {
    var errCode: Int = 0
    var errStr: String? = null
    var transaction: String? = null

    abstract fun getType(): Int
}
