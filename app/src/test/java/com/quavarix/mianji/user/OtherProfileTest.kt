/*
 * Tests OtherUserProfileActivity for a user who sent the signed-in user a paid red-envelope
 * request. The first test accepts the envelope, starts a chat, closes a report list, blocks after
 * a confirm and unblocks without one. The second rejects a request and checks how a request sent
 * by the signed-in user is shown. Views added at run time, such as the report list and the confirm
 * dialog, are found by a depth-first search over the decor view.
 */
package com.quavarix.mianji.user

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.redEnvelopeAmountKey
import com.quavarix.mianji.constants.sessionIdKey
import com.quavarix.mianji.constants.userIdKey
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.ui.chat.activity.ChatActivity
import com.quavarix.mianji.ui.user.activity.GetRedEnvelopeActivity
import com.quavarix.mianji.ui.user.activity.OtherUserProfileActivity
import com.quavarix.mianji.view.widget.ReportListLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OtherProfileTest {
    /**
     * open only builds the controller and drives no lifecycle, so callers either call setup() or
     * step through create, start and resume themselves.
     */
    companion object {
        /** The profile screen as its callers open it (OtherUserProfileActivity.start puts the user id). */
        fun open(userId: String): ActivityController<OtherUserProfileActivity> = Robolectric.buildActivity(OtherUserProfileActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), OtherUserProfileActivity::class.java).putExtra(userIdKey, userId))
    }

    @Test
    fun envelopeAcceptedThenChatReportBlockAndUnblock() {
        val me = TestServer.signIn()
        val (giver, giverUser) = TestServer.otherUser()
        val giverId = giverUser["id"].asString
        paidRequest(giver, me.id, 20f, "hello")
        AppApplication.instance.localStore.saveRealmModel(UserModel().apply { id = giverId; nickname = "cached" })

        // A local copy with the nickname cached is saved first, and only create runs here, so the
        // check can tell the locally read user from the server's.
        val controller = open(giverId).create()
        assertEquals("cached", controller.get().userModel?.nickname)
        val activity = controller.start().resume().visible().get()
        // Waiting for the server's nickname shows the profile request has returned.
        TestServer.waitFor { activity.text(R.id.userNameTextView) == giverUser["nickname"].asString }
        val card = activity.v(R.id.envelopeCardLayout)
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals("hello", card.text(R.id.messageTextView))
        assertEquals(activity.getString(R.string.send_friend_request), activity.text(R.id.sendFriendRequestButton))

        // accept: the red envelope opens and the profile turns into a friend's
        card.v(R.id.acceptButton).performClick()
        // The chat button becoming visible marks the accept as done.
        TestServer.waitFor { activity.v(R.id.startChatButton).visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, activity.v(R.id.sendFriendRequestButton).visibility)
        assertEquals(View.GONE, card.visibility)
        val envelope = shadowOf(activity).nextStartedActivity
        assertEquals(GetRedEnvelopeActivity::class.java.name, envelope.component!!.className)
        assertEquals(giverId, envelope.getStringExtra(userIdKey))
        assertEquals(20f, envelope.getFloatExtra(redEnvelopeAmountKey, 0f))

        activity.v(R.id.startChatButton).performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(giverId, chat.getStringExtra(sessionIdKey))

        activity.v(R.id.reportButton).performClick()
        // The report list is added to the window at run time, so it is found by searching the
        // decor view.
        val report = find(activity.window.decorView) { it is ReportListLayout } as ReportListLayout
        // Taps the last child, which ReportTest shows is the cancel entry.
        report.getChildAt(report.childCount - 1).performClick()
        // One second of looper time lets the list's removal finish before searching again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(find(activity.window.decorView) { it is ReportListLayout } == null)

        // block asks first; unblock does not
        assertEquals(activity.getString(R.string.black_user), activity.text(R.id.blackUserButton))
        activity.v(R.id.blackUserButton).performClick()
        // Only a shown confirm button counts, so a hidden one elsewhere in the hierarchy is
        // skipped.
        find(activity.window.decorView) { it.id == R.id.confirmButton && it.isShown }!!.performClick()
        // The label changing to unblack_user marks the block as applied; blocking also hides the
        // chat button.
        TestServer.waitFor { activity.text(R.id.blackUserButton) == activity.getString(R.string.unblack_user) }
        assertEquals(activity.getString(R.string.block_success), ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, activity.v(R.id.startChatButton).visibility)
        Thread.sleep(350) // past the app's click debounce (wall clock)
        activity.v(R.id.blackUserButton).performClick()
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.unblock_success) }
        // After unblock the label reads black_someone, not the black_user text shown before
        // blocking, and the friend-request button is visible again.
        TestServer.waitFor { activity.text(R.id.blackUserButton) == activity.getString(R.string.black_someone) }
        assertEquals(View.VISIBLE, activity.v(R.id.sendFriendRequestButton).visibility)
    }

    @Test
    fun rejectHidesTheCardAndASentRequestShowsPending() {
        val me = TestServer.signIn()
        val (asker, askerUser) = TestServer.otherUser()
        val (_, askedUser) = TestServer.otherUser()
        paidRequest(asker, me.id)
        // The signed-in user also pays for a request to a third user; the end of the test checks
        // that outgoing request.
        paidRequest(myTicket(), askedUser["id"].asString)

        val activity = open(askerUser["id"].asString).setup().get()
        val card = activity.v(R.id.envelopeCardLayout)
        // Waits until the profile result holds the friend request, so the reject acts on a loaded
        // request.
        TestServer.waitFor { activity.profileResult?.friendRequest != null }
        card.v(R.id.rejectButton).performClick()
        TestServer.waitFor { card.visibility == View.GONE }
        assertEquals(activity.getString(R.string.send_friend_request), activity.text(R.id.sendFriendRequestButton))

        val asked = open(askedUser["id"].asString).setup().get()
        // An outgoing request shows as have_sent_friend_request, with no envelope card.
        TestServer.waitFor { asked.text(R.id.sendFriendRequestButton) == asked.getString(R.string.have_sent_friend_request) }
        assertEquals(View.GONE, asked.v(R.id.envelopeCardLayout).visibility)
    }

    /**
     * Depth-first, parent before children; returns the first match or null, and views that are not
     * ViewGroups are leaves.
     */
    private fun find(view: View, test: (View) -> Boolean): View? = if (test(view)) view
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it), test) }.firstOrNull() }
}
