/*
 * Receives callbacks from the WeChat SDK: each launch or new intent is passed to the shared API
 * handler, which calls back onResp. Login responses are posted as a sticky event carrying the auth
 * code. Successful share responses send a stats request chosen by the share target. The activity
 * then finishes itself.
 */
package com.quavarix.mianji.wxapi

import android.content.Intent
import android.os.Bundle
import com.tencent.mm.sdk.constants.ConstantsAPI
import com.tencent.mm.sdk.modelbase.BaseReq
import com.tencent.mm.sdk.modelbase.BaseResp
import com.tencent.mm.sdk.modelmsg.SendAuth
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.event.WXEntryResultEvent
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.ui.BaseActivity
import org.greenrobot.eventbus.EventBus

class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// handleIntent reads the intent and calls back onReq or onResp on this handler.
		networkStore.wxApi.handleIntent(intent, this)
	}

	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)
		// Repeated here because a reused instance receives later results through onNewIntent, not
		// onCreate.
		networkStore.wxApi.handleIntent(intent, this)
	}

	override fun onReq(req: BaseReq) {

	}

	override fun onResp(resp: BaseResp) {

		log(this@WXEntryActivity) { "resp:${resp.errCode}  ${resp.errStr}" }

		when (resp.getType()) {
			// SendAuth response
			ConstantsAPI.COMMAND_SENDAUTH -> {
				when (resp) {
					// 授权
					is SendAuth.Resp -> {
						// Posted sticky so a subscriber that registers after this activity
						// finishes still receives the code.
						EventBus.getDefault().postSticky(WXEntryResultEvent(resp.code))
					}
					else -> {
						log(this@WXEntryActivity) { "unknown type" }
					}
				}
			}

			// send message to WeChat response
			ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> {
				//分享
				val share = AppApplication.instance.currentShare

				// Only successful shares with a currentShare set are counted; cancelled or failed
				// shares send no stat.
				if (resp.errCode == 0//成功
						&& share != null) {

					// The timeline stat is used when toTimeline is true; otherwise the share
					// counts as an app message.
					if (share.toTimeline) {
						// 朋友圈
						networkStore.statService.shareToWxTimeline(share.linkId)
								.subscribe(
										{
											log(this@WXEntryActivity) { "stat share to wx time line success" }
										},
										{
											log(this@WXEntryActivity) { "stat share to wx time line failure" }
										}
								)
					} else {
						// 朋友
						networkStore.statService.shareToWxAppMessage(share.linkId)
								.subscribe(
										{
											log(this@WXEntryActivity) { "stat share to wx app success" }
										},
										{
											log(this@WXEntryActivity) { "stat share to wx app failure" }
										}
								)
					}


				}
			}
			else -> {
				log(this@WXEntryActivity) { "unknown type" }
			}
		}


		// Reached for every response, whether successful, cancelled or of unknown type.
		finish()
	}


}
