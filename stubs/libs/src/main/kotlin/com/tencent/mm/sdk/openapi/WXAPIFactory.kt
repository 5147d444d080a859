// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory) and the WeChat app behind it.
// sendReq does what the WeChat app does when it is done: it starts the calling app's
// <package>.wxapi.WXEntryActivity with an intent carrying the answer. handleIntent turns such an
// intent into the response: a sign-in (SendAuth) answers errCode 0, the request's state and a code
// naming this device's sign-in ("wx-device-" + ANDROID_ID, or an id kept in SharedPreferences);
// a share (SendMessageToWX) answers errCode 0. Intents it did not make give false.
package com.tencent.mm.sdk.openapi

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.tencent.mm.sdk.constants.ConstantsAPI
import com.tencent.mm.sdk.modelbase.BaseReq
import com.tencent.mm.sdk.modelbase.BaseResp
import com.tencent.mm.sdk.modelmsg.SendAuth
import com.tencent.mm.sdk.modelmsg.SendMessageToWX
import java.util.UUID

object WXAPIFactory {
    @JvmStatic
    @JvmOverloads
    fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean = false): IWXAPI = WXApi(context, appId)

    const val EXTRA_COMMAND_TYPE = "_wxapi_command_type"
    const val EXTRA_APP_ID = "_wxapi_app_id"
    const val EXTRA_TRANSACTION = "_wxapi_transaction"
    const val EXTRA_ERR_CODE = "_wxapi_err_code"
    const val EXTRA_AUTH_STATE = "_wxapi_auth_state"
    const val EXTRA_AUTH_CODE = "_wxapi_auth_code"

    private class WXApi(private val context: Context, private var appId: String?) : IWXAPI {
        override fun registerApp(appId: String?): Boolean {
            this.appId = appId
            return true
        }

        /**
         * No WeChat app or server is reached: the answer is sent back at once, so a sign-in or
         * share is never denied or cancelled, as it can be in WeChat.
         */
        override fun sendReq(req: BaseReq): Boolean {
            val packageName = context.packageName
            val intent = Intent().setClassName(packageName, "$packageName.wxapi.WXEntryActivity")
                    .putExtra(EXTRA_COMMAND_TYPE, req.getType())
                    .putExtra(EXTRA_APP_ID, appId)
                    .putExtra(EXTRA_TRANSACTION, req.transaction)
                    .putExtra(EXTRA_ERR_CODE, 0)
            when (req) {
                is SendAuth.Req -> intent.putExtra(EXTRA_AUTH_STATE, req.state).putExtra(EXTRA_AUTH_CODE, "wx-device-" + deviceId())
                is SendMessageToWX.Req -> {}
                else -> return false
            }
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return try {
                context.startActivity(intent)
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        }

        override fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler): Boolean {
            if (intent == null || !intent.hasExtra(EXTRA_COMMAND_TYPE)) return false
            val resp: BaseResp = when (intent.getIntExtra(EXTRA_COMMAND_TYPE, 0)) {
                ConstantsAPI.COMMAND_SENDAUTH -> SendAuth.Resp().apply {
                    code = intent.getStringExtra(EXTRA_AUTH_CODE)
                    state = intent.getStringExtra(EXTRA_AUTH_STATE)
                }
                ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> SendMessageToWX.Resp()
                else -> return false
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0)
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION)
            // Only onResp is ever called in this stub, while the WeChat SDK also passes requests
            // coming from WeChat to onReq.
            handler.onResp(resp)
            return true
        }

        private fun deviceId(): String {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.let { if (it.isNotEmpty()) return it }
            val prefs = context.getSharedPreferences("wxapi_device", Context.MODE_PRIVATE)
            return prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
        }
    }
}
