/*
 * Checks that a message delivered through the connector reaches both an open ChatActivity and the
 * session list on MainActivity. MainActivity is built so its constants fetch starts
 * GrpcConnectorService. The service is then created and started by hand from the recorded intent,
 * because Robolectric only records service starts. The connector may not be ready when the first
 * message goes out, so the other user keeps sending numbered messages until one shows. Both
 * screens must then show the last number sent. The service is destroyed in the finally block, so
 * it stops even when an assertion fails.
 */
package com.quavarix.mianji.chat

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.data.chat.model.ChatMessageModel
import com.quavarix.mianji.service.GrpcConnectorService
import com.quavarix.mianji.ui.main.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveMessageTest {
    @Test
    fun connectorMessageShowsInOpenChatAndSessionList() {
        val me = TestServer.signIn()
        val (other, otherUser) = TestServer.otherUser()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opening the sessions tab makes its list build, and it is checked after the message
        // lands.
        main.findViewById<View>(R.id.sessionTabView).performClick()
        val app = shadowOf(AppApplication.instance)
        // The service start follows the constants reply and the stored ticket, so the test waits
        // until it is recorded.
        TestServer.waitFor { app.peekNextStartedService() != null }
        // The service gets flags 0 and start id 1.
        val service = Robolectric.buildService(GrpcConnectorService::class.java, app.nextStartedService).create().startCommand(0, 1)
        try {
            val chat = openChat(otherUser["id"].asString, main)
            // the other user sends until the connector is in and delivers
            var n = 0
            while (rows(chat).isEmpty()) {
                // At most ten messages are sent before the test fails.
                check(n < 10)
                TestServer.call("/chat/send/text", other, "toUserId" to me.id!!, "text" to "live ${n++}")
                // A timed-out wait throws IllegalStateException, which is ignored so the loop
                // sends again.
                try { TestServer.waitFor(1500) { rows(chat).isNotEmpty() } } catch (e: IllegalStateException) {}
            }
            val shown = rows(chat).map { it.getItem() as ChatMessageModel }
            // n was incremented after each send, so n - 1 is the number of the last message sent.
            assertEquals("live ${n - 1}", shown.last().text)
            val list = main.findViewById<RecyclerView>(R.id.sessionRecyclerView)
            TestServer.waitFor { list.childCount == 1 }
            val row = list.getChildAt(0)
            assertEquals("live ${n - 1}", row.findViewById<TextView>(R.id.messageTextView).text.toString())
            // The unread count equals the number of messages the open chat shows.
            assertEquals(shown.size.toString(), row.findViewById<TextView>(R.id.unreadCountTextView).text.toString())
        } finally {
            service.destroy()
        }
    }
}
