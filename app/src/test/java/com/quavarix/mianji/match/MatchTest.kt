/*
 * Covers the match screen against live peers: the screen shows the paired user and counts down
 * before linking; the app opens the call once linked; the match is skipped by either side; the
 * channel is left on pause; and closing leaves the match pool. openMatch must come first. It opens
 * the screen, waits for the tips and creates the peer. matched makes the peer enter matching and
 * returns the call that pairing gives both sides.
 */
package com.quavarix.mianji.match

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.MessageType
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.localUserSkip
import com.quavarix.mianji.constants.startFromMatchKey
import com.quavarix.mianji.data.connector.MatchEnterRequestModel
import com.quavarix.mianji.data.connector.MatchLeaveRequestModel
import com.quavarix.mianji.data.connector.VideoCallEndRequestModel
import com.quavarix.mianji.ui.match.activity.MatchActivity
import com.quavarix.mianji.ui.video.activity.VideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MatchTest : CallTestBase() {
    private lateinit var match: MatchActivity
    private lateinit var other: Peer

    /**
     * Reads the text of a view on the open match screen, which must be set by openMatch.
     */
    private fun text(id: Int) = match.findViewById<TextView>(id).text.toString()

    /** Opens the match screen as the home page's match button does, and waits for the entry's tips. */
    private fun openMatch() {
        MatchActivity.start(host)
        match = open(nextScreen())
        waitFor { text(R.id.firstTitleTextView).isNotEmpty() }
        // The peer is created only after the screen shows its tips, when this user has already
        // entered matching.
        other = peer()
    }

    /** The other user enters matching and is paired with me; returns the call as the other user sees it. */
    private fun matched() = other.run { send(MatchEnterRequestModel()); take(MessageType.MatchNewUser)["videoCall"].asJsonObject }

    /**
     * The countdown ends in the linking text; 10 s covers the 5-second countdown the first test
     * checks.
     */
    private fun waitForLinking() = waitFor(10000) { text(R.id.timerTextView) == match.getString(R.string.linking) }

    private fun assertVideoOpens() {
        // The call screen is started by the match screen once the peer has joined the channel.
        waitFor { shadowOf(match).peekNextStartedActivity() != null }
        val video = shadowOf(match).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, video.component!!.className)
        // The call screen is told it came from matching, and the flag defaults to false if
        // missing.
        assertTrue(video.getBooleanExtra(startFromMatchKey, false))
    }

    @Test
    fun matchShowsTheOtherUserCountsDownAndOpensTheCall() {
        openMatch()
        val call = matched()
        waitFor { text(R.id.timerTextView).isNotEmpty() }
        // The countdown starts at 5 seconds.
        assertEquals("5 秒后开始连接", text(R.id.timerTextView))
        assertEquals(View.VISIBLE, match.findViewById<View>(R.id.matchingLayout).visibility)
        assertEquals(other.user["nickname"].asString, text(R.id.usernameTextView))
        val u = other.user
        // The age, zodiac and location fields may be missing from the user JSON; the ?. calls pass
        // null into the format for them.
        assertEquals(match.getString(R.string.age_and_zodiac_and_location, u["age"]?.asInt, u["zodiac"]?.asString, u["location"]?.asString),
                text(R.id.matchingUserInfoTextView))
        waitForLinking()
        other.join(call)
        assertVideoOpens()
    }

    @Test
    fun skipEndsTheCallAndEntersAgain() {
        openMatch()
        val first = matched()
        waitForLinking()
        match.findViewById<View>(R.id.skipButton).performClick()
        // The peer is told which call was skipped, by the first call's id.
        assertEquals(first["id"].asString, other.take(MessageType.MatchCallSkip)["videoCallId"].asString)
        // single fails unless exactly one end request was sent for the skip.
        val end = sent.filterIsInstance<VideoCallEndRequestModel>().single()
        assertEquals(listOf(true, first["id"].asString, localUserSkip), listOf(end.skip, end.videoCallId, end.reason))
        // Entered again: the next match joins, so the engine has left the skipped channel.
        val second = matched()
        waitForLinking()
        other.join(second)
        assertVideoOpens()
    }

    @Test
    fun theOtherUsersSkipGoesBackToWaiting() {
        openMatch()
        val first = matched()
        waitForLinking()
        // Sends the same end request the app sends on its own skip, but from the other side.
        other.send(VideoCallEndRequestModel(true, first["id"].asString, localUserSkip))
        waitFor { match.findViewById<View>(R.id.matchingLayout).visibility == View.INVISIBLE }
        val second = matched()
        waitFor { match.findViewById<View>(R.id.matchingLayout).visibility == View.VISIBLE }
        // The first call's join timeout must not skip the second call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        // A one-second poll confirms the peer got no skip.
        assertNull(other.poll(MessageType.MatchCallSkip, 1))
        waitForLinking()
        other.join(second)
        assertVideoOpens()
    }

    @Test
    fun pausingWhileLinkingLeavesTheChannel() {
        openMatch()
        matched()
        waitForLinking()
        // While linking, the app's single engine is in the call's channel.
        assertTrue(app.engines.values.single().channelName != null)
        controllerOf(match).pause()
        assertNull(app.engines.values.single().channelName)
    }

    @Test
    fun closingLeavesMatching() {
        openMatch()
        match.findViewById<View>(R.id.closeImageView).performClick()
        assertTrue(match.isFinishing)
        controllerOf(match).pause()
        assertTrue(sent.last() is MatchLeaveRequestModel)
        // Real time for the server to handle the leave request before the peer enters.
        Thread.sleep(300)
        other.send(MatchEnterRequestModel())
        other.take(MessageType.MatchStatusEnterReply)
        // The peer is not paired within a second, which shows this user is no longer in the match
        // pool.
        assertNull(other.poll(MessageType.MatchNewUser, 1))
    }
}
