// Stand-in for XG push's result and message classes (com.tencent.android.tpush).
package com.tencent.android.tpush

class XGPushTextMessage(val title: String, val content: String, val customContent: String) {
    override fun toString() = "XGPushTextMessage(title=$title, content=$content, customContent=$customContent)"
}

class XGPushRegisterResult(val token: String?)

/**
 * Both result classes are empty in this stub, unlike XG's, which carry the shown or clicked
 * message's title and content.
 */
class XGPushClickedResult

class XGPushShowedResult
