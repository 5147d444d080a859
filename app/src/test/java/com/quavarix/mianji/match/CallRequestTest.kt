/*
 * Drives the video-call request screen through four paths: an outgoing request from the chat menu,
 * an incoming request opened over another screen and accepted, an outgoing request cancelled, and
 * an accepted request that times out. Each test uses the shared base to sign in, open screens and
 * run a peer on the connector. The peer either sends the call over HTTP or reads it from its gRPC
 * inbox. Each test ends by checking what the peer hears and whether the app's Agora engine has
 * left its channel.
 */
package com.quavarix.mianji.match

import android.app.Activity
import android.os.Looper
import android.view.View
import com.google.gson.JsonObject
import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.MessageType
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.data.chat.model.SessionModel
import com.quavarix.mianji.ui.chat.activity.ChatActivity
import com.quavarix.mianji.ui.match.activity.VideoCallSummaryActivity
import com.quavarix.mianji.ui.video.activity.VideoActivity
import com.quavarix.mianji.ui.video.activity.VideoCallRequestActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallRequestTest : CallTestBase() {
    private val other by lazy { peer() }
    /**
     * Throws while the app has no engine yet, so waits that read it test app.engines.isNotEmpty()
     * first.
     */
    private val engine get() = app.engines.values.first()
    /** The incoming call, as the other user sees it. */
    private lateinit var call: JsonObject

    /** The other user calls me while another screen is open: returns the request screen that opens over it. */
    private fun incoming(): VideoCallRequestActivity {
        // A summary screen is opened first, with no user and zero length, so the incoming request
        // has another screen to open over.
        VideoCallSummaryActivity.start(host, null, 0)
        val screen = open<Activity>(nextScreen())
        // The peer starts the call through the HTTP API; the first entry of the returned list
        // carries the call, which later joins use.
        call = TestServer.call("/chat/send/video-call", other.ticket, "toUserId" to me.id!!)["list"].asJsonArray[0].asJsonObject["videoCall"].asJsonObject
        // The app opens the request screen on its own from the screen in front, so the test waits
        // until that screen has started something.
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        return openRequest(nextScreen(screen)).also {
            // The incoming request shows this menu layout, which marks it as a received request,
            // not a sent one.
            assertEquals(View.VISIBLE, it.findViewById<View>(R.id.getRequestMenuLayout).visibility)
        }
    }

    @Test
    fun outgoingRequestFromTheChatMenuJoinsTheCall() {
        // A text message first makes the server create a chat session, which the wait below sees
        // appear in Realm before the chat screen is opened.
        TestServer.call("/chat/send/text", other.ticket, "toUserId" to me.id!!, "text" to "你好")
        waitFor { Realm.getDefaultInstance().where(SessionModel::class.java).equalTo("id", other.id).findFirst() != null }
        ChatActivity.start(host, other.id)
        val chat = open<ChatActivity>(nextScreen())
        // The image button opens the chat's extra menu, and the video-call entry is only found
        // once that menu is in place.
        chat.findViewById<View>(R.id.sendImageButton).performClick()
        waitFor { chat.findViewById<View>(R.id.videoCallTextView) != null }
        chat.findViewById<View>(R.id.videoCallTextView).performClick()
        // callOut is given the chat screen, so it does not start another request from the host; it
        // opens the one the chat started.
        assertEquals(VideoActivity::class.java.name, callOut(other, chat).component!!.className)
    }

    @Test
    fun incomingRequestOpensOverAnyScreenAndAcceptJoins() {
        val request = incoming()
        // Accepting before the screen has loaded its call would leave nothing to join.
        waitFor { request.videoCall != null }
        other.join(call)
        request.findViewById<View>(R.id.acceptButton).performClick()
        assertEquals(VideoActivity::class.java.name, nextScreen(request)!!.component!!.className)
        assertTrue(request.isFinishing)
    }

    @Test
    fun cancelEndsTheRequestAndTellsTheServer() {
        VideoCallRequestActivity.start(host, true, userId = other.id)
        val request = openRequest(nextScreen())
        // The outgoing request has joined its channel once the engine reports a channel name, so
        // cancelling afterwards must leave it.
        waitFor { app.engines.isNotEmpty() && engine.channelName != null }
        request.findViewById<View>(R.id.sendRequestCancelButton).performClick()
        assertTrue(request.isFinishing)
        // Pausing and stopping run the screen's teardown, which sends the end request and leaves
        // the channel that the next lines check.
        controllerOf(request).pause().stop()
        assertEquals(request.videoCall!!.id, other.take(MessageType.VideoCallEnd)["videoCallId"].asString)
        assertNull(engine.channelName)
    }

    @Test
    fun anAcceptedRequestThatTimesOutTellsTheServer() {
        val request = incoming()
        waitFor { request.videoCall != null }
        request.findViewById<View>(R.id.acceptButton).performClick()
        // The peer never joins, so 20 seconds of looper time runs the accepted request past its
        // wait for the other side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(request.isFinishing)
        controllerOf(request).pause().stop()
        assertEquals(request.videoCall!!.id, other.take(MessageType.VideoCallEnd)["videoCallId"].asString)
        assertNull(engine.channelName)
    }
}
