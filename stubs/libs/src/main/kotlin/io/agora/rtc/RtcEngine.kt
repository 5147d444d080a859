// Stand-in for Agora's video-call engine (io.agora.rtc.RtcEngine): a plain in-process channel
// registry. Engines in this process that join the same channel name meet each other: a joiner is
// announced to those already there (onUserJoined) and hears of them; once both ends have video
// enabled each hears onFirstRemoteVideoDecoded for the other; leaving tells the others
// onUserOffline and the engine itself onLeaveChannel. A remote party is simply another engine
// (a test plays it). Callbacks run on the calling thread.
package io.agora.rtc

import android.content.Context
import android.os.SystemClock
import android.view.SurfaceView
import io.agora.rtc.video.VideoCanvas
import java.util.Random

class RtcEngine private constructor(val context: Context, val appId: String, private val handler: IRtcEngineEventHandler) {
    var channelName: String? = null
        private set
    var uid: Int = 0
        private set
    var videoProfile = 0
        private set
    var videoEnabled = false
        private set
    var localAudioMuted = false
        private set
    var localVideoMuted = false
        private set
    var remoteVideoMuted = false
        private set
    var frontCamera = true
        private set
    var recordingKey: String? = null
        private set
    var localCanvas: VideoCanvas? = null
        private set
    val remoteCanvases = mutableMapOf<Int, VideoCanvas>()
    private var joinedAt = 0L
    private val decoded = mutableSetOf<Int>()

    fun setVideoProfile(profile: Int): Int { videoProfile = profile; return 0 }

    fun joinChannel(key: String?, channelName: String, optionalInfo: String?, uid: Int): Int {
        val calls = mutableListOf<() -> Unit>()
        val result = synchronized(lock) {
            if (this.channelName != null) {
                calls += { handler.onError(ERR_JOIN_CHANNEL_REJECTED) }
                -ERR_JOIN_CHANNEL_REJECTED
            } else {
                val members = channels.getOrPut(channelName) { mutableListOf() }
                this.channelName = channelName
                this.uid = if (uid != 0) uid else Random().nextInt(Int.MAX_VALUE - 1) + 1
                joinedAt = SystemClock.elapsedRealtime()
                val myUid = this.uid
                for (other in members) {
                    // elapsed is always 0 in this stub, whereas Agora reports a measured delay in
                    // milliseconds.
                    calls += { other.handler.onUserJoined(myUid, 0) }
                    val otherUid = other.uid
                    calls += { handler.onUserJoined(otherUid, 0) }
                }
                members += this
                calls += videoCallbacks(members)
                0
            }
        }
        calls.forEach { it() }
        return result
    }

    fun leaveChannel(): Int {
        val calls = mutableListOf<() -> Unit>()
        synchronized(lock) {
            val name = channelName ?: return 0
            val members = channels[name]!!
            members -= this
            val myUid = uid
            if (members.isEmpty()) channels.remove(name)
            for (other in members) {
                other.decoded -= myUid
                calls += { other.handler.onUserOffline(myUid, USER_OFFLINE_QUIT) }
            }
            val stats = IRtcEngineEventHandler.RtcStats(((SystemClock.elapsedRealtime() - joinedAt) / 1000).toInt())
            calls += { handler.onLeaveChannel(stats) }
            channelName = null
            decoded.clear()
            remoteCanvases.clear()
        }
        calls.forEach { it() }
        return 0
    }

    fun enableVideo(): Int = changeVideo { videoEnabled = true }

    fun disableVideo(): Int = changeVideo { videoEnabled = false }

    fun muteLocalVideoStream(muted: Boolean): Int = changeVideo { localVideoMuted = muted }

    fun muteAllRemoteVideoStreams(muted: Boolean): Int = changeVideo { remoteVideoMuted = muted }

    /**
     * This only sets a flag, because no audio is captured or sent in this stub.
     */
    fun muteLocalAudioStream(muted: Boolean): Int { localAudioMuted = muted; return 0 }

    fun switchCamera(): Int { frontCamera = !frontCamera; return 0 }

    /**
     * This only keeps the canvas: no camera frame is drawn into its view and
     * onFirstLocalVideoFrame is never called, unlike in Agora.
     */
    fun setupLocalVideo(canvas: VideoCanvas): Int { localCanvas = canvas; return 0 }

    fun setupRemoteVideo(canvas: VideoCanvas): Int { synchronized(lock) { remoteCanvases[canvas.uid] = canvas }; return 0 }

    /**
     * This only keeps the key, and nothing is recorded.
     */
    fun startRecordingService(recordingKey: String?): Int { this.recordingKey = recordingKey; return 0 }

    fun stopRecordingService(recordingKey: String?): Int { this.recordingKey = null; return 0 }

    private fun changeVideo(change: () -> Unit): Int {
        val calls = synchronized(lock) {
            change()
            channelName?.let { videoCallbacks(channels[it]!!) } ?: emptyList()
        }
        calls.forEach { it() }
        return 0
    }

    companion object {
        const val ERR_JOIN_CHANNEL_REJECTED = 17
        const val USER_OFFLINE_QUIT = 0
        private const val VIDEO_WIDTH = 640
        private const val VIDEO_HEIGHT = 480
        private val lock = Any()
        private val channels = mutableMapOf<String, MutableList<RtcEngine>>()

        @JvmStatic
        fun create(context: Context, appId: String, handler: IRtcEngineEventHandler): RtcEngine = RtcEngine(context, appId, handler)

        @JvmStatic
        fun CreateRendererView(context: Context): SurfaceView = SurfaceView(context)

        // Each member hears once per stay of the other that the other's video is decoded, once
        // the sender sends video and the receiver takes it.
        private fun videoCallbacks(members: List<RtcEngine>): List<() -> Unit> {
            val calls = mutableListOf<() -> Unit>()
            for (receiver in members) for (sender in members) {
                if (receiver !== sender && receiver.videoEnabled && !receiver.remoteVideoMuted &&
                        sender.videoEnabled && !sender.localVideoMuted && receiver.decoded.add(sender.uid)) {
                    val uid = sender.uid
                    // The size is fixed and no frame is drawn into a remote canvas, and
                    // onFirstRemoteVideoFrame is never called, while Agora reports the stream's
                    // real size and its first rendered frame.
                    calls += { receiver.handler.onFirstRemoteVideoDecoded(uid, VIDEO_WIDTH, VIDEO_HEIGHT, 0) }
                }
            }
            return calls
        }
    }
}
