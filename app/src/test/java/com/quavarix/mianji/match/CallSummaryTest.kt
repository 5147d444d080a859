/*
 * Checks the screen shown after a call ends: how it formats the call length, its report view, the
 * red-envelope offer that follows a match, and how closing it also takes the user back past the
 * match screen underneath.
 */
package com.quavarix.mianji.match

import android.view.View
import android.widget.TextView
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.userIdKey
import com.quavarix.mianji.ui.match.activity.MatchActivity
import com.quavarix.mianji.ui.match.activity.VideoCallSummaryActivity
import com.quavarix.mianji.ui.user.activity.SendRedEnvelopeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallSummaryTest : CallTestBase() {

    @Test
    fun summaryShowsTheCallTimeReportsAndOffersARedEnvelopeAfterAMatch() {
        val other = peer()
        // 125000 ms is 125 s, which shows as 02:05. The base test sets a half-hour time zone, so a
        // length formatted as a clock time in the local zone would show different minutes.
        VideoCallSummaryActivity.start(host, other.id, 125000, true)
        val summary = open<VideoCallSummaryActivity>(nextScreen())
        assertEquals("02:05", summary.findViewById<TextView>(R.id.videoCallTimeTextView).text.toString())
        summary.findViewById<View>(R.id.reportButton).performClick()
        // Tapping report attaches the report view to a parent, and a non-null parent shows it is
        // on screen.
        assertNotNull(summary.reportView.parent)
        assertEquals(View.VISIBLE, summary.findViewById<View>(R.id.sendRedEnvelopeLayout).visibility)
        summary.findViewById<View>(R.id.sendFriendRequestButton).performClick()
        // The intent is taken from the shadow's queue, so it can be read only once.
        val next = nextScreen(summary)!!
        assertEquals(SendRedEnvelopeActivity::class.java.name, next.component!!.className)
        assertEquals(other.id, next.getStringExtra(userIdKey))
        assertTrue(summary.isFinishing)
    }

    @Test
    fun closingAfterAMatchGoesBackPastTheMatchScreen() {
        MatchActivity.start(host)
        val match = open<MatchActivity>(nextScreen())
        // The match screen is ready once its first tip title has text.
        waitFor { match.findViewById<TextView>(R.id.firstTitleTextView).text.isNotEmpty() }
        // The call screen, started over the match screen, opens the summary as the call ends.
        VideoCallSummaryActivity.start(match, null, 30000, true)
        val summary = open<VideoCallSummaryActivity>(nextScreen(match))
        summary.findViewById<View>(R.id.backImageView).performClick()
        assertTrue(summary.isFinishing)
        // Pausing the summary is the point where the platform brings the screen below back to the
        // front.
        controllerOf(summary).pause()
        // The match screen stays alive until it is resumed, and only then finishes, so the user
        // lands behind it.
        assertFalse(match.isFinishing)
        controllerOf(match).resume()
        assertTrue(match.isFinishing)
    }
}
