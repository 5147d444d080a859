/*
 * Checks a running call on the video screen: the start request, the remote view, the countdown
 * timer, the mute and camera controls, the menu toggle, and the three ways a call ends. startCall
 * places an outgoing call that the peer answers and opens the call screen from the returned
 * intent. assertEnded checks the end from the app's side: the screen finishes, the summary opens
 * for the peer, exactly one end request is sent with the given reason, and the engine leaves its
 * channel.
 */
package com.quavarix.mianji.match

import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.MessageType
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.hangup
import com.quavarix.mianji.constants.timeout
import com.quavarix.mianji.constants.userIdKey
import com.quavarix.mianji.data.connector.VideoCallEndRequestModel
import com.quavarix.mianji.data.connector.VideoCallStartRequestModel
import com.quavarix.mianji.ui.match.activity.VideoCallSummaryActivity
import com.quavarix.mianji.ui.video.activity.VideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoCallTest : CallTestBase() {
    private lateinit var video: VideoActivity
    private lateinit var other: Peer

    private fun startCall() {
        other = peer()
        video = open(callOut(other))
    }

    /**
     * Moves only looper time, so timers on the main thread fire but other threads are not waited
     * for.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The call ends: its end request carries [reason], the other party hears of it, and the summary opens. */
    private fun assertEnded(reason: String) {
        assertTrue(video.isFinishing)
        val summary = nextScreen(video)!!
        assertEquals(VideoCallSummaryActivity::class.java.name, summary.component!!.className)
        assertEquals(other.id, summary.getStringExtra(userIdKey))
        // Pausing runs the screen's teardown, after which the end request and channel state are
        // checked.
        controllerOf(video).pause()
        assertEquals(reason, sent.filterIsInstance<VideoCallEndRequestModel>().single().reason)
        assertNull(app.engines.values.single().channelName)
    }

    @Test
    fun callShowsTheOtherPartyRunsTheTimerAndHangsUp() {
        startCall()
        val call = video.videoCallModel!!
        assertEquals(call.id, sent.filterIsInstance<VideoCallStartRequestModel>().single().videoCallId)
        val remote = video.findViewById<FrameLayout>(R.id.userRemoteView)
        assertTrue(remote.getChildAt(0) is SurfaceView)
        val engine = app.engines.values.single()
        // The engine has one remote canvas, keyed by the other party's uid as an int.
        assertEquals(setOf(call.toUid.toInt()), engine.remoteCanvases.keys)

        idle(1500)
        val timer = video.findViewById<TextView>(R.id.sessionTimerTextView)
        val first = timer.text.toString()
        // The timer counts down from the session length. For example, 60000 ms with 500 ms elapsed
        // leaves 59500 ms, which shows as 00:59.
        val left = call.sessionLengthMillis - video.elapsedMillis
        assertEquals("%02d:%02d".format(left / 60000, left / 1000 % 60), first)
        idle(1000)
        // Another second of looper time must change the shown time, so the timer ticks.
        assertNotEquals(first, timer.text.toString())

        video.findViewById<View>(R.id.muteImageView).performClick()
        assertTrue(engine.localAudioMuted)
        video.findViewById<View>(R.id.switchCameraImageView).performClick()
        assertTrue(!engine.frontCamera)

        val cover = video.findViewById<View>(R.id.coverLayout)
        cover.performClick()
        // 600 ms of looper time lets the menu's state change finish before the state is read.
        idle(600)
        assertEquals(video.menuDownState, video.currentState)
        // The second tap comes after real time has passed as well as looper time.
        Thread.sleep(350)
        cover.performClick()
        idle(600)
        assertEquals(video.menuUpState, video.currentState)

        video.findViewById<View>(R.id.hangUpImageView).performClick()
        assertEnded(hangup)
        // The peer must also receive the end.
        other.take(MessageType.VideoCallEnd)
    }

    @Test
    fun theOtherPartysEndClosesTheCall() {
        startCall()
        // Only the call id is set, and the app records the end with the hang-up reason.
        other.send(VideoCallEndRequestModel(videoCallId = video.videoCallModel!!.id))
        waitFor { video.isFinishing }
        assertEnded(hangup)
    }

    @Test
    fun theOtherPartyLeavingTimesOut() {
        startCall()
        // The call runs for 20 s before the peer leaves, so the end that follows is triggered by
        // the peer leaving.
        idle(20000)
        other.engine!!.leaveChannel()
        idle(14000)
        // 14 s after the peer leaves, the call is still open.
        assertTrue(!video.isFinishing)
        idle(1500)
        // By 15.5 s after the peer leaves, the call has ended with the timeout reason.
        assertEnded(timeout)
        other.take(MessageType.VideoCallEnd)
    }
}
