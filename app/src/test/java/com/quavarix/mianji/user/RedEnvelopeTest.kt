/*
 * Tests sending and receiving red envelopes. Sending starts from another user's profile, picks and
 * then customises an amount, and fails once while PayTask is unpaid. It then pays and checks both
 * the request the server holds and the result screen. Another test starts the result screen in its
 * after-a-match form and checks the sticky event it leaves. Receiving accepts a paid request on
 * the profile and checks GetRedEnvelopeActivity's contents and its chat button. The After method
 * resets the payment flag and the sticky events, since both outlive a single test.
 */
package com.quavarix.mianji.user

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.sessionIdKey
import com.quavarix.mianji.constants.webUrlKey
import com.quavarix.mianji.event.ContinueMatchOrBackMainPageEvent
import com.quavarix.mianji.ui.chat.activity.ChatActivity
import com.quavarix.mianji.ui.user.activity.GetRedEnvelopeActivity
import com.quavarix.mianji.ui.user.activity.SendRedEnvelopeActivity
import com.quavarix.mianji.ui.user.activity.SendRedEnvelopeResultActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RedEnvelopeTest {
    @After
    fun unpaid() {
        PayTask.answerPaid = false
        EventBus.getDefault().removeAllStickyEvents()
    }

    /** Lets dialog animations end, and real time pass the app's click debounce (300 ms, on the wall clock). */
    private fun pause() = Thread.sleep(350).also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    /**
     * Uses OtherProfileTest's intent and runs the full setup.
     */
    private fun profile(userId: String) = OtherProfileTest.open(userId).setup().get()

    @Test
    fun sendWithAFriendRequest() {
        TestServer.signIn()
        // Fetches and caches the constants directly, so the screens here can read them without
        // MainActivity.
        val constants = cacheConstants()
        val (other, otherUser) = TestServer.otherUser()
        val from = profile(otherUser["id"].asString)
        // The send button is tapped only after the profile result has loaded.
        TestServer.waitFor { from.profileResult != null }
        from.v(R.id.sendFriendRequestButton).performClick()
        // The tap only records an intent; SendRedEnvelopeActivity is built from it.
        val activity = Robolectric.buildActivity(SendRedEnvelopeActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        val count = activity.findViewById<TextView>(R.id.redEnvelopeCountTextView)
        val first = count.text.toString()
        // Options are compared as Float strings, so an option of 50 becomes 50.0, the form the
        // count view shows.
        val options = constants.redEnvelopeOption.map { it.toFloat().toString() }
        assertTrue(first in options)
        activity.v(R.id.changeCountTextView).performClick()
        // Change count must show one of the other options.
        assertTrue(count.text.toString() in options - first)

        // a custom amount counts only inside the bounds, and only a number
        for ((typed, shown) in listOf("500" to count.text.toString(), "." to count.text.toString(), "150" to "150.0")) {
            // Each case pairs typed text with the count expected after confirm: 500 and a lone dot
            // leave the previous amount, and 150 is taken and shown as 150.0, so 150 must lie
            // inside the constants' range and 500 outside it.
            pause()
            activity.v(R.id.customRedEnvelopeButton).performClick()
            assertEquals(activity.getString(R.string.money_range, constants.redEnvelopeMinValue, constants.redEnvelopeMaxValue),
                    activity.text(R.id.customRedEnvelopeRangeTextView))
            activity.findViewById<EditText>(R.id.editRedEnvelopeCountEditText).setText(typed)
            activity.v(R.id.confirmButton).performClick()
            assertEquals(shown, count.text.toString())
        }

        activity.v(R.id.purchaseHelpTextView).performClick()
        // Help opens the payment-rate URL from the constants.
        assertEquals(constants.urlPaymentRate, shadowOf(activity).nextStartedActivity.getStringExtra(webUrlKey))

        // the Alipay stand-in answers unpaid: a toast, and the screen stays
        activity.findViewById<EditText>(R.id.messageEditText).setText("hello")
        pause()
        // The message is set and the pause runs before this tap, so the click is not ignored.
        activity.v(R.id.sendFriendRequestButton).performClick()
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "支付取消" }
        // No screen started and no request received: the unpaid attempt leaves nothing behind.
        assertNull(shadowOf(activity).nextStartedActivity)
        // other is the other user's ticket, so this lists the requests that user received.
        assertEquals(0, TestServer.call("/friend", other)["requestList"].asJsonArray.size())

        PayTask.answerPaid = true
        pause()
        activity.v(R.id.sendFriendRequestButton).performClick()
        // The activity finishing marks the paid send as complete.
        TestServer.waitFor { activity.isFinishing }
        val result = shadowOf(activity).nextStartedActivity
        assertEquals(SendRedEnvelopeResultActivity::class.java.name, result.component!!.className)
        val request = TestServer.call("/friend", other)["requestList"].asJsonArray.single().asJsonObject
        // 150 is the custom amount set in the loop above.
        assertEquals(150f, request["redEnvelopeAmount"].asFloat)
        assertEquals("hello", request["message"].asString)

        val shown = Robolectric.buildActivity(SendRedEnvelopeResultActivity::class.java, result).setup().get()
        // The result screen shows number_yuan with 150f, the amount its intent carries.
        assertEquals(shown.getString(R.string.number_yuan, 150f), shown.text(R.id.moneyTextView))
        assertEquals(shown.getString(R.string.someone_have_got_your_red_envelope, otherUser["nickname"].asString),
                shown.text(R.id.messageTextView))
        shown.v(R.id.backButton).performClick()
        assertTrue(shown.isFinishing)
    }

    @Test
    fun resultAfterAMatchLeavesTheMatchToo() {
        TestServer.signIn()
        val (_, otherUser) = TestServer.otherUser()
        val sender = profile(otherUser["id"].asString)
        // The last argument true starts the result screen in its after-a-match form.
        SendRedEnvelopeResultActivity.start(sender, otherUser["id"].asString, 10f, true)
        val shown = Robolectric.buildActivity(SendRedEnvelopeResultActivity::class.java, shadowOf(sender).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, shown.v(R.id.backToMatchButton).visibility)
        // In that form the back-to-match button is visible and the plain back button is invisible.
        assertEquals(View.INVISIBLE, shown.v(R.id.backButton).visibility)
        shown.v(R.id.backToMainButton).performClick()
        assertTrue(shown.isFinishing)
        // Leaving through back-to-main posts a sticky event, which unpaid() clears before the next
        // test.
        assertNotNull(EventBus.getDefault().getStickyEvent(ContinueMatchOrBackMainPageEvent::class.java))
    }

    @Test
    fun receivedEnvelopeShowsAndStartsChat() {
        val me = TestServer.signIn()
        val (giver, giverUser) = TestServer.otherUser()
        paidRequest(giver, me.id, 20f, "hello")
        val from = profile(giverUser["id"].asString)
        TestServer.waitFor { from.profileResult?.friendRequest != null }
        // The message is read from the loaded result before accepting, to compare with the
        // envelope screen.
        val message = from.profileResult!!.friendRequest!!.redEnvelopeReceiveMessage
        from.v(R.id.acceptButton).performClick()
        // peek leaves the intent in the queue, so the next line can take it.
        TestServer.waitFor { shadowOf(from).peekNextStartedActivity() != null }
        val activity = Robolectric.buildActivity(GetRedEnvelopeActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // Both avatars must have a drawable set.
        listOf(R.id.localUserAvatarImageView, R.id.remoteUserAvatarImageView).forEach { assertNotNull(activity.findViewById<ImageView>(it).drawable) }
        assertEquals(activity.getString(R.string.someone_make_friend_with_you, giverUser["nickname"].asString),
                activity.text(R.id.infoTextView))
        // The amount 20 is shown as 20.0.
        assertEquals("20.0", activity.text(R.id.moneyTextView))
        assertEquals(message, activity.text(R.id.messageTextView))

        activity.v(R.id.startChatButton).performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(giverUser["id"].asString, chat.getStringExtra(sessionIdKey))
        // Starting the chat also finishes the envelope screen.
        assertTrue(activity.isFinishing)
    }
}
