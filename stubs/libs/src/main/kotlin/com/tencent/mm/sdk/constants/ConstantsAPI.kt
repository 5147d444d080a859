// Stand-in for the WeChat SDK's constants (com.tencent.mm.sdk.constants.ConstantsAPI): the request
// and response types.
package com.tencent.mm.sdk.constants

object ConstantsAPI {
    const val COMMAND_SENDAUTH = 1
    const val COMMAND_SENDMESSAGE_TO_WX = 2
}
