/*
 * Logs callbacks from the RTC engine and rebroadcasts three of them as EventBus events: first
 * remote video decoded, user joined and user offline. The decoded event is posted sticky, so a
 * subscriber that registers later still receives the most recent one. On error code 17, every
 * engine in the application's engines map leaves its channel. All other callbacks only log.
 */
package com.quavarix.mianji.ui.video.activity

import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.event.RtcEngineFirstRemoteVideoDecodedEvent
import com.quavarix.mianji.event.RtcEngineUserJoinInEvent
import com.quavarix.mianji.event.RtcEngineUserOffLineEvent
import io.agora.rtc.IRtcEngineEventHandler
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class MessageHandler : IRtcEngineEventHandler(), AnkoLogger {

    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
        info("onFirstRemoteVideoDecoded : $uid")
        // Sticky posting keeps this event on the bus after delivery, unlike the join and offline
        // events below.
        EventBus.getDefault().postSticky(RtcEngineFirstRemoteVideoDecodedEvent(uid,width,height,elapsed))
    }

    /**
     * The join event carries the uid widened to Long with the high bits masked, so an Int uid of
     * -1 arrives as 4294967295. The offline event passes the raw Int, so the two events disagree
     * for any uid at or above 2^31.
     */
    override fun onUserJoined(uid: Int, elapsed: Int) {
        info("onUserJoined : $uid")
        // uid is treated as an unsigned 32-bit value
        EventBus.getDefault().post(RtcEngineUserJoinInEvent(uid.toLong() and 0x00000000ffffffffL, elapsed))
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        info("onUserOffline : $uid , reason : $reason")
        EventBus.getDefault().post(RtcEngineUserOffLineEvent(uid))
    }

    override fun onError(err: Int) {
        info("onError : $err")
        // Only this code triggers action. Each entry's value is told to leave its channel, and
        // every other code is merely logged.
        if(err==17){
            AppApplication.instance.engines.forEach { entity->
                entity.value.leaveChannel()
            }
        }
    }

    override fun onLeaveChannel(stats: IRtcEngineEventHandler.RtcStats?) {
        info("onLeaveChannel : $stats")
    }

    override fun onFirstRemoteVideoFrame(uid: Int, width: Int, height: Int, elapsed: Int) {
        info("--onFirstRemoteVideoFrame : $uid")
    }

    override fun onRemoteVideoStats(stats: IRtcEngineEventHandler.RemoteVideoStats?) {
        info("--onFirstRemoteVideoFrame : ${stats?.uid}")
    }

    override fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {
        info("onFirstLocalVideoFrame")
    }

    override fun onWarning(warn: Int) {
        info("warn:$warn")
    }
}
