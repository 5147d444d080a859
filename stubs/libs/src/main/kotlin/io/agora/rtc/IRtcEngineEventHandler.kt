// Stand-in for Agora RTC's event handler (io.agora.rtc.IRtcEngineEventHandler): the callbacks the
// in-process RtcEngine stand-in delivers, plus those the app overrides.
package io.agora.rtc

abstract class IRtcEngineEventHandler {
    open fun onUserJoined(uid: Int, elapsed: Int) {}
    open fun onUserOffline(uid: Int, reason: Int) {}
    open fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {}
    open fun onFirstRemoteVideoFrame(uid: Int, width: Int, height: Int, elapsed: Int) {}
    open fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {}
    open fun onRemoteVideoStats(stats: RemoteVideoStats?) {}
    open fun onLeaveChannel(stats: RtcStats?) {}
    open fun onError(err: Int) {}
    open fun onWarning(warn: Int) {}

    /** totalDuration: seconds spent in the channel. */
    class RtcStats(@JvmField var totalDuration: Int = 0) {
        override fun toString() = "RtcStats(totalDuration=$totalDuration)"
    }

    class RemoteVideoStats(@JvmField var uid: Int = 0)
}
