// Stand-in for XG push's manager (com.tencent.android.tpush.XGPushManager). Registering gives this
// install's device token (kept in SharedPreferences) to the callback, and broadcasts the result to
// the app's XGPushBaseReceiver as XGPushBaseReceiver.ACTION_FEEDBACK.
package com.tencent.android.tpush

import android.content.Context
import android.content.Intent
import java.util.UUID

interface XGIOperateCallback {
    fun onSuccess(data: Any?, flag: Int)
    fun onFail(data: Any?, errCode: Int, msg: String?)
}

object XGPushManager {
    @JvmStatic
    @JvmOverloads
    fun registerPush(context: Context, callback: XGIOperateCallback? = null) {
        val prefs = context.getSharedPreferences("xg_push", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().replace("-", "").also { prefs.edit().putString("token", it).apply() }
        // onFail is never called in this stub, whereas XG's registration reports failures through
        // it.
        callback?.onSuccess(token, 0)
        context.sendBroadcast(Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.packageName)
                .putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0).putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token))
    }
}
