// Stand-in for XG push's receiver base (com.tencent.android.tpush.XGPushBaseReceiver). In place of
// the push server, a push arrives as a broadcast with action ACTION_PUSH_MESSAGE and the extras
// EXTRA_TITLE, EXTRA_CONTENT and EXTRA_CUSTOM_CONTENT; it becomes onTextMessage. XGPushManager's
// registration answers with ACTION_FEEDBACK (EXTRA_ERROR_CODE, EXTRA_TOKEN): onRegisterResult.
package com.tencent.android.tpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class XGPushBaseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only these two actions are dispatched, and other actions are dropped, so the unregister,
        // tag and notification callbacks are never called here, while XG's receiver delivers them
        // when those events happen.
        when (intent.action) {
            ACTION_PUSH_MESSAGE -> onTextMessage(context, XGPushTextMessage(intent.getStringExtra(EXTRA_TITLE) ?: "",
                    intent.getStringExtra(EXTRA_CONTENT) ?: "", intent.getStringExtra(EXTRA_CUSTOM_CONTENT) ?: ""))
            ACTION_FEEDBACK -> onRegisterResult(context, intent.getIntExtra(EXTRA_ERROR_CODE, 0),
                    XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)))
        }
    }

    abstract fun onRegisterResult(context: Context?, errorCode: Int, result: XGPushRegisterResult?)
    abstract fun onUnregisterResult(context: Context?, errorCode: Int)
    abstract fun onSetTagResult(context: Context?, errorCode: Int, tagName: String?)
    abstract fun onDeleteTagResult(context: Context?, errorCode: Int, tagName: String?)
    abstract fun onTextMessage(context: Context?, message: XGPushTextMessage?)
    abstract fun onNotifactionClickedResult(context: Context?, result: XGPushClickedResult?)
    abstract fun onNotifactionShowedResult(context: Context?, result: XGPushShowedResult?)

    companion object {
        const val ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE"
        const val ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CONTENT = "content"
        const val EXTRA_CUSTOM_CONTENT = "custom_content"
        const val EXTRA_ERROR_CODE = "error_code"
        const val EXTRA_TOKEN = "token"
    }
}
