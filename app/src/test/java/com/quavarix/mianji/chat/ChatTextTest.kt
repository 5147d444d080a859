/*
 * Shared chat-test helpers plus two text-chat scenarios. openChat and rows give every chat test
 * the same way into ChatActivity and its bound message rows, and shown checks a child view's
 * visibility. The first test drives sending end to end against the stub server, holding network
 * work on a TestScheduler so each row's state can be checked before and after the reply. It covers
 * success, a send that fails while blocked and is then resent, copy, delete, and a delete made
 * before a pending reply lands. The second test seeds the local store with the other user's
 * messages and checks row kinds, time stamps, the profile menu and a link span.
 */
package com.quavarix.mianji.chat

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.userIdKey
import com.quavarix.mianji.data.chat.model.ChatMessageModel
import com.quavarix.mianji.network.NetworkModule
import com.quavarix.mianji.ui.chat.activity.ChatActivity
import com.quavarix.mianji.ui.user.activity.OtherUserProfileActivity
import com.quavarix.mianji.ui.web.activity.WebViewActivity
import com.quavarix.mianji.view.d.BaseViewHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler

/** Opens the chat the way a session row does. */
fun openChat(sessionId: String, from: android.app.Activity = Robolectric.setupActivity(android.app.Activity::class.java)): ChatActivity {
    // The start is only recorded on the shadow of from, so its intent is read back and built
    // below.
    ChatActivity.start(from, sessionId)
    val intent: Intent = shadowOf(from).nextStartedActivity
    // The default from is a plain Activity that exists only to start the chat.
    return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
}

/** The bound rows of a list, with the item each shows. */
fun rows(activity: ChatActivity): List<BaseViewHolder> {
    val list = activity.findViewById<RecyclerView>(R.id.messageRecyclerView)
    // Idling first lets pending adapter updates bind before the children are read.
    TestServer.waitFor { true }
    // Only attached children are read, and rows that carry no item are dropped, so the count
    // covers message rows only.
    return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as BaseViewHolder }.filter { it.getItem() != null }
}

/**
 * The view with this id must exist, because a missing one throws instead of returning false.
 */
fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

@RunWith(RobolectricTestRunner::class)
class ChatTextTest {
    @After
    fun resetIo() = RxJavaHooks.reset()

    @Test
    fun sendFailResendCopyAndDelete() {
        val me = TestServer.signIn()
        // other is the second user's ticket, used to read and act on the server as that user.
        val (other, otherUser) = TestServer.otherUser()
        val io = TestScheduler()
        RxJavaHooks.setOnIOScheduler { io }
        val chat = openChat(otherUser["id"].asString)
        val edit = chat.findViewById<TextView>(R.id.messageEditText)
        val send = chat.findViewById<View>(R.id.sendButton)
        // With an empty box, the send button is hidden and the image button is shown.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), listOf(send.visibility, chat.findViewById<View>(R.id.sendImageButton).visibility))
        edit.text = "hello"
        // Typing swaps the two buttons.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(send.visibility, chat.findViewById<View>(R.id.sendImageButton).visibility))

        send.performClick()
        var row = rows(chat).single()
        // The placeholder row shows progress and no error mark until the IO work runs.
        assert(row.itemView.shown(R.id.messageStateProgressBar) && !row.itemView.shown(R.id.errorIconImageView))
        io.triggerActions()
        row = rows(chat).single()
        val sent = row.getItem() as ChatMessageModel
        // After the reply, the row holds the text, a Success state and a sender marked as me.
        assertEquals(listOf("hello", "Success", true), listOf(sent.text, sent.state, sent.sender!!.me))
        // The recipient's list on the server has exactly one message, with the same id the app
        // stored.
        assertEquals(TestServer.call("/chat", other)["list"].asJsonArray.single().asJsonObject["id"].asString, sent.id)
        assert(!row.itemView.shown(R.id.messageStateProgressBar))

        // a blocked send fails and shows the mark; tapping the mark sends again
        TestServer.call("/user/blacklist/block", other, "userId" to me.id!!)
        edit.text = "again"
        Thread.sleep(350)
        send.performClick()
        io.triggerActions()
        row = rows(chat).last()
        // The refused send stays as the last row, marked Failure.
        assertEquals("Failure", (row.getItem() as ChatMessageModel).state)
        assert(row.itemView.shown(R.id.errorIconImageView))
        TestServer.call("/user/blacklist/unblock", other, "userId" to me.id!!)
        // Tapping the error mark resends the same message once the block is lifted.
        row.itemView.findViewById<View>(R.id.errorIconImageView).performClick()
        io.triggerActions()
        // Still two rows, both Success, so the resend reused the failed row instead of adding one.
        assertEquals(listOf("Success", "Success"), rows(chat).map { (it.getItem() as ChatMessageModel).state })
        assertEquals(2, TestServer.call("/chat", other)["list"].asJsonArray.size())

        // long-press: copy, then delete both
        rows(chat)[0].itemView.findViewById<View>(R.id.textMessageTextView).performLongClick()
        chat.findViewById<View>(R.id.copyTextView).performClick()
        assertEquals("hello", (chat.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).text.toString())
        repeat(2) {
            // Each round waits for the previous menu to close before opening a new one.
            TestServer.waitFor { chat.findViewById<View>(R.id.deleteTextView) == null }
            rows(chat)[0].itemView.findViewById<View>(R.id.textMessageTextView).performLongClick()
            Thread.sleep(350)
            chat.findViewById<View>(R.id.deleteTextView).performClick()
        }
        // Both messages are gone from the list after two deletes.
        assertEquals(0, rows(chat).size)

        // a placeholder deleted before the reply: the reply still lands
        edit.text = "late"
        Thread.sleep(350)
        // This send's reply is held by the test scheduler until triggerActions runs below.
        send.performClick()
        rows(chat)[0].itemView.findViewById<View>(R.id.textMessageTextView).performLongClick()
        Thread.sleep(350)
        // The placeholder is deleted while its reply is still pending.
        chat.findViewById<View>(R.id.deleteTextView).performClick()
        io.triggerActions()
        // Once the reply lands, the message shows again as a single Success row.
        assertEquals(listOf("late" to "Success"), rows(chat).map { (it.getItem() as ChatMessageModel).let { m -> m.text to m.state } })
    }

    @Test
    fun theirMessagesNoticesTimeStampsLinksAndProfile() {
        TestServer.signIn()
        val (other, otherUser) = TestServer.otherUser()
        // My user id, as stored by signIn, is where the other user sends.
        val me = AppApplication.instance.localStore.getString(com.quavarix.mianji.constants.currentUserIdKey)!!
        TestServer.call("/chat/send/text", other, "toUserId" to me, "text" to "long ago")
        TestServer.call("/chat/send/text", other, "toUserId" to me, "text" to "now see http://example.org")
        // The video-call message is shown as a notice row, checked below.
        TestServer.call("/chat/send/video-call", other, "toUserId" to me)
        val gson = NetworkModule().gson
        // The messages are read back as me and parsed with the app's own Gson.
        val messages = TestServer.call("/chat", myTicket())["list"].asJsonArray.map { gson.fromJson(it, ChatMessageModel::class.java) }
        // The first message is moved 600,000 ms (ten minutes) earlier.
        messages[0].createTimeMillis -= 10 * 60 * 1000
        // the official account's message carries a link range
        val feedback = TestServer.call("/constants", null)["feedbackUserId"].asString
        val official = gson.fromJson("""{"id":"official-1","text":"open help","createTimeMillis":1,"type":"Text",
            "sender":${TestServer.call("/user/profile/view?userId=$feedback", myTicket())["user"]},
            "links":[{"url":"http://127.0.0.1:18080/page/help","start":5,"length":4}]}""", ChatMessageModel::class.java)
        // saved counts the store's callbacks, and one callback covers the whole list.
        var saved = 0
        // The voice message is dated 1 ms after the video call, so it sorts last in this chat.
        val voice = gson.fromJson("{\"id\":\"voice-1\",\"type\":\"Voice\",\"createTimeMillis\":${messages[2].createTimeMillis + 1},\"sender\":$otherUser}", ChatMessageModel::class.java)
        AppApplication.instance.localStore.saveMessageModel(messages + official + voice) { saved++ }
        TestServer.waitFor { saved == 1 }

        val chat = openChat(otherUser["id"].asString)
        val rows = rows(chat)
        // This chat has four rows: two texts, the video call and the voice message, while the
        // official message belongs to another chat.
        assertEquals(4, rows.size)
        // The voice row is also drawn by one of these two holder classes.
        assert(rows.all { it.javaClass.simpleName in setOf("TextMessageViewHolder", "NoticeViewHolder") })
        assertEquals("now see http://example.org", rows[1].itemView.findViewById<TextView>(R.id.textMessageTextView).text.toString())
        // Row 1 follows the message moved ten minutes back, and its time stamp is visible.
        assert(rows[1].itemView.shown(R.id.timeStampTextView))
        // The video-call row shows the video_request string.
        assertEquals(chat.getString(R.string.video_request), rows[2].itemView.findViewById<TextView>(R.id.messageTextView).text)

        chat.findViewById<View>(R.id.menuLayout).performClick()
        val profile = shadowOf(chat).nextStartedActivity
        assertEquals(OtherUserProfileActivity::class.java.name, profile.component!!.className)
        // The profile screen gets the other user's id under userIdKey.
        assertEquals(otherUser["id"].asString, profile.getStringExtra(userIdKey))

        val officialChat = openChat(feedback)
        val text = rows(officialChat).single().itemView.findViewById<TextView>(R.id.textMessageTextView)
        (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java).single().onClick(text)
        TestServer.waitFor { true }
        // Following the link opens WebViewActivity.
        assertEquals(WebViewActivity::class.java.name, shadowOf(officialChat).nextStartedActivity.component!!.className)
    }
}
