/*
 * Handles pass-through push messages: their custom content is parsed into a NotificationModel,
 * then either turned into an EventBus event when the app's data is ready, or shown as a system
 * notification that opens NavigationActivity. Chat notifications from one sender are merged into
 * one notification through the shared companion map, which keeps that sender's notification id and
 * message count until clearPending empties it. The other push callbacks only log.
 */
package com.quavarix.mianji.receiver

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.NotificationCompat
import com.google.gson.Gson
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.constants.friendRequestWithRedEnvelope
import com.quavarix.mianji.constants.newChatMessage
import com.quavarix.mianji.data.notification.model.NotificationModel
import com.quavarix.mianji.event.FriendRequestWithRedEnvelopeEvent
import com.quavarix.mianji.event.NewChatMessageEvent
import com.quavarix.mianji.framework.logging.LoggerTagged
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.ui.login.NavigationActivity
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.notificationManager
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger

class PushMessageReceiver : XGPushBaseReceiver(), LoggerTagged {
    override fun onNotifactionShowedResult(context: Context?, result: XGPushShowedResult?) {
        log(this) { "onNotifactionShowedResult" }
    }

    override fun onDeleteTagResult(context: Context?, errorCode: Int, tagName: String?) {
        log(this) { "onDeleteTagResult" }
    }

    override fun onRegisterResult(context: Context?, errorCode: Int, result: XGPushRegisterResult?) {
        log(this) { "onRegisterResult" }
    }

    override fun onSetTagResult(context: Context?, errorCode: Int, tagName: String?) {
        log(this) { "onSetTagResult" }
    }

    override fun onTextMessage(context: Context?, message: XGPushTextMessage?) {
        log(this) { "onTextMessage:" + message }
        log(this) { "onTextMessage" }
        message?.let { message ->
            log(this) { "${message.customContent}" }

            // customContent is read as a generic map; only its "json" entry is used, turned back
            // into a string by the template and parsed again as a NotificationModel.
            val json = Gson().fromJson(message.customContent, MutableMap::class.java)
            log(this) { json }
            val parameters = Gson().fromJson("${json["json"]}", NotificationModel::class.java)
            log(this) { parameters }
            context?.let { context ->
                val intent = Intent(context, NavigationActivity::class.java)
                // With data ready, only newChatMessage and friendRequestWithRedEnvelope types post
                // an event and no notification is shown; other types do nothing here.
                if (AppApplication.instance.dataReady) {
                    // 根据不同的类型分发事件去更新ui
                    when (parameters.type) {
                        newChatMessage -> {
                            EventBus.getDefault().post(NewChatMessageEvent())
                        }
                        friendRequestWithRedEnvelope ->{
                            EventBus.getDefault().post(FriendRequestWithRedEnvelopeEvent())
                        }
                    }
                } else {
                    // A jumpUrl, when present, is set as the intent's data URI.
                    parameters.jumpUrl?.let {
                        intent.data = Uri.parse(parameters.jumpUrl)
                    }
                    // The request code comes from the current time truncated to Int, so each
                    // notification normally gets its own PendingIntent instead of updating an
                    // earlier one's intent under FLAG_UPDATE_CURRENT.
                    val pendingIntent = PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)

                    var content = message.content
                    // Each notification takes a new id, so it replaces no other; only a chat
                    // message from a sender already shown reuses that sender's id below.
                    var notifyId = counter.incrementAndGet()
                    // 同一用户的聊天消息合并到同一条通知并累计条数
                    if (newChatMessage == parameters.type) {
                        val count: Int
                        val pair: Pair<Int, Int>? = pending[parameters.fromUserId]
                        // Example: the first message from sender A stores (n, 1) with its text
                        // unchanged; a second reuses id n, stores (n, 2) and shows "[2] text",
                        // replacing the first notification.
                        if (pair == null) {
                            count = 1
                        } else {
                            notifyId = pair.first
                            count = pair.second + 1
                            content = "[$count] $content"
                        }
                        pending[parameters.fromUserId] = Pair(notifyId, count)
                    }

                    val notification = NotificationCompat.Builder(context)
                            .setContentText(content)
                            .setContentTitle(message.title)
                            .setSmallIcon(com.quavarix.mianji.R.mipmap.app_icon)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .build()
                    // Posting with an id already shown replaces that notification rather than
                    // adding another.
                    context.notificationManager.notify(notifyId, notification)
                }
            }
        }

    }

    override fun onNotifactionClickedResult(context: Context?, result: XGPushClickedResult?) {
        log(this) { "onNotifactionClickedResult" }
    }

    override fun onUnregisterResult(context: Context?, errorCode: Int) {
        log(this) { "onUnregisterResult" }
    }

    override val loggerTag: String
        get() = LoggerTagged.LoggerTags.tagOf(this)

    companion object {
        // Ids start from a random offset below 1000000 and increase atomically for each
        // notification.
        private val counter = AtomicInteger(Random().nextInt(1000000))
        // Maps a sender id (null allowed, so all messages without a sender share one entry) to its
        // notification id and message count so far.
        private val pending = mutableMapOf<String?, Pair<Int, Int>>()

        // Empties the merge state, so the next chat message from any sender starts a new
        // notification at count 1.
        fun clearPending() {
            pending.clear()
        }
    }
}
