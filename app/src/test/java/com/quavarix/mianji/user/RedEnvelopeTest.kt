package com.quavarix.mianji.user

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.moneyKey
import com.quavarix.mianji.constants.sessionIdKey
import com.quavarix.mianji.constants.userIdKey
import com.quavarix.mianji.constants.webUrlKey
import com.quavarix.mianji.event.ContinueMatchOrBackMainPageEvent
import com.quavarix.mianji.ui.chat.activity.ChatActivity
import com.quavarix.mianji.ui.user.activity.GetRedEnvelopeActivity
import com.quavarix.mianji.ui.user.activity.OtherUserProfileActivity
import com.quavarix.mianji.ui.user.activity.SendRedEnvelopeActivity
import com.quavarix.mianji.ui.user.activity.SendRedEnvelopeResultActivity
import com.quavarix.mianji.ui.web.activity.WebViewActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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

    private fun profile(userId: String) = Robolectric.buildActivity(OtherUserProfileActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), OtherUserProfileActivity::class.java).putExtra(userIdKey, userId)).setup().get()

    @Test
    fun sendWithAFriendRequest() {
        TestServer.signIn()
        val constants = cacheConstants()
        val (other, otherUser) = TestServer.otherUser()
        val from = profile(otherUser["id"].asString)
        TestServer.waitFor { from.profileResult != null }
        from.findViewById<View>(R.id.sendFriendRequestButton).performClick()
        val activity = Robolectric.buildActivity(SendRedEnvelopeActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        val count = activity.findViewById<TextView>(R.id.redEnvelopeCountTextView)
        val options = constants.redEnvelopeOption.map { it.toFloat().toString() }
        assertTrue(count.text.toString() in options)

        val first = count.text.toString()
        activity.findViewById<View>(R.id.changeCountTextView).performClick()
        assertTrue(count.text.toString() in options - first)

        // a custom amount counts only inside the bounds
        for ((typed, shown) in listOf("500" to count.text.toString(), "150" to "150.0")) {
            pause()
            activity.findViewById<View>(R.id.customRedEnvelopeButton).performClick()
            assertEquals(activity.getString(R.string.money_range, constants.redEnvelopeMinValue, constants.redEnvelopeMaxValue),
                    activity.findViewById<TextView>(R.id.customRedEnvelopeRangeTextView).text.toString())
            activity.findViewById<EditText>(R.id.editRedEnvelopeCountEditText).setText(typed)
            activity.findViewById<View>(R.id.confirmButton).performClick()
            assertEquals(shown, count.text.toString())
        }

        activity.findViewById<View>(R.id.purchaseHelpTextView).performClick()
        assertEquals(constants.urlPaymentRate, shadowOf(activity).nextStartedActivity.getStringExtra(webUrlKey))

        // the Alipay stand-in answers unpaid: a toast, and the screen stays
        activity.findViewById<EditText>(R.id.messageEditText).setText("hello")
        pause()
        activity.findViewById<View>(R.id.sendFriendRequestButton).performClick()
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "支付取消" }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(0, TestServer.call("/friend", other)["requestList"].asJsonArray.size())

        PayTask.answerPaid = true
        pause()
        activity.findViewById<View>(R.id.sendFriendRequestButton).performClick()
        TestServer.waitFor { activity.isFinishing }
        val result = shadowOf(activity).nextStartedActivity
        assertEquals(SendRedEnvelopeResultActivity::class.java.name, result.component!!.className)
        assertEquals(150f, result.getFloatExtra(moneyKey, 0f))
        val request = TestServer.call("/friend", other)["requestList"].asJsonArray.single().asJsonObject
        assertEquals(150f, request["redEnvelopeAmount"].asFloat)
        assertEquals("hello", request["message"].asString)

        val shown = Robolectric.buildActivity(SendRedEnvelopeResultActivity::class.java, result).setup().get()
        assertEquals(shown.getString(R.string.number_yuan, 150f), shown.findViewById<TextView>(R.id.moneyTextView).text.toString())
        assertEquals(shown.getString(R.string.someone_have_got_your_red_envelope, otherUser["nickname"].asString),
                shown.findViewById<TextView>(R.id.messageTextView).text.toString())
        assertEquals(View.INVISIBLE, shown.findViewById<View>(R.id.backToMainButton).visibility)
        shown.findViewById<View>(R.id.backButton).performClick()
        assertTrue(shown.isFinishing)
    }

    @Test
    fun resultAfterAMatchLeavesTheMatchToo() {
        TestServer.signIn()
        val (_, otherUser) = TestServer.otherUser()
        val sender = profile(otherUser["id"].asString)
        SendRedEnvelopeResultActivity.start(sender, otherUser["id"].asString, 10f, true)
        val shown = Robolectric.buildActivity(SendRedEnvelopeResultActivity::class.java, shadowOf(sender).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.backToMatchButton).visibility)
        assertEquals(View.INVISIBLE, shown.findViewById<View>(R.id.backButton).visibility)
        shown.findViewById<View>(R.id.backToMainButton).performClick()
        assertTrue(shown.isFinishing)
        assertNotNull(EventBus.getDefault().getStickyEvent(ContinueMatchOrBackMainPageEvent::class.java))
    }

    @Test
    fun receivedEnvelopeShowsAndStartsChat() {
        val me = TestServer.signIn()
        val (giver, giverUser) = TestServer.otherUser()
        paidRequest(giver, me.id, 20f, "hello")
        val from = profile(giverUser["id"].asString)
        TestServer.waitFor { from.profileResult?.friendRequest != null }
        val message = from.profileResult!!.friendRequest!!.redEnvelopeReceiveMessage
        from.findViewById<View>(R.id.acceptButton).performClick()
        TestServer.waitFor { shadowOf(from).peekNextStartedActivity() != null }
        val activity = Robolectric.buildActivity(GetRedEnvelopeActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        for (id in listOf(R.id.localUserAvatarImageView, R.id.remoteUserAvatarImageView))
            assertNotNull(activity.findViewById<ImageView>(id).drawable)
        assertEquals(activity.getString(R.string.someone_make_friend_with_you, giverUser["nickname"].asString),
                activity.findViewById<TextView>(R.id.infoTextView).text.toString())
        assertEquals("20.0", activity.findViewById<TextView>(R.id.moneyTextView).text.toString())
        assertEquals(message, activity.findViewById<TextView>(R.id.messageTextView).text.toString())

        activity.findViewById<View>(R.id.startChatButton).performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(giverUser["id"].asString, chat.getStringExtra(sessionIdKey))
        assertTrue(activity.isFinishing)
    }
}
