/*
 * Tests GrpcConnectorService, which keeps a gRPC stream open to the test server's connector port.
 * startConnector opens MainActivity, takes the service intent it starts, checks its ticket and
 * runs the service under Robolectric. callReachesScreen then sends video-call requests until a
 * VideoCallRequestActivity start shows that the stream delivered one. The first test uses
 * otherDevice to sign the same code in over a raw stub, which makes the server drop and retake
 * streams, and checks both reconnection and that a destroyed service stays away. The second test
 * checks that sign-out stops the service and that a new sign-in receives only the new user's
 * messages.
 */
package com.quavarix.mianji.login

import android.os.Looper
import com.google.gson.JsonObject
import com.quavarix.connector.grpc.gen.YiiijConnectorGrpc
import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.MessageType
import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.YiiijMessage
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.data.chat.model.SessionModel
import com.quavarix.mianji.event.LogoutEvent
import com.quavarix.mianji.service.GrpcConnectorService
import com.quavarix.mianji.ui.main.activity.MainActivity
import com.quavarix.mianji.ui.video.activity.VideoCallRequestActivity
import io.grpc.ManagedChannel
import io.grpc.okhttp.OkHttpChannelBuilder
import io.grpc.stub.StreamObserver
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ConnectorTest {
    /**
     * Runs after each test so screens left resumed stop receiving EventBus events meant for later
     * tests.
     */
    @After fun release() = releaseScreens()

    /**
     * A getter, so every use reads the current application instance.
     */
    private val app get() = AppApplication.instance

    /** Calls the signed-in user from another account until the call the connector hands on opens its screen. */
    private fun callReachesScreen(me: String) {
        val (peer, _) = TestServer.otherUser()
        var ticks = 0
        var opened = false
        // Drains starts already queued, so only starts caused by the calls below are counted.
        while (shadowOf(app).nextStartedActivity != null) Unit
        TestServer.waitFor(20000) {
            // ticks counts polls. A new call goes out on poll 0, 50, 100 and so on, so a slow
            // delivery doesn't pile up requests.
            if (ticks++ % 50 == 0) TestServer.call("/chat/send/video-call", peer, "toUserId" to me)
            // generateSequence keeps taking starts until the queue returns null, emptying it.
            // opened stays true once any start matched.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { opened = opened || it.component?.className == VideoCallRequestActivity::class.java.name }
            opened
        }
    }

    @Test
    fun connectorAuthenticatesHandsOnServerMessagesAndReconnectsWhenDropped() {
        val code = UUID.randomUUID().toString()
        // The same random code is reused in otherDevice to sign this account in a second time.
        val me = TestServer.signIn(code).id!!
        val service = startConnector()
        // A plaintext channel to the local test server, used only for the other-device streams.
        val channel = OkHttpChannelBuilder.forAddress("127.0.0.1", TestServer.GRPC_PORT).usePlaintext().build()
        try {
            callReachesScreen(me)

            // The same user signing in on another device makes the server drop the connector's stream;
            // the connector's reconnect then takes the session back, which ends the other device's stream.
            val taken = otherDevice(channel, code)
            // taken turns true when the server ends the other device's stream, which follows the
            // connector taking the session back.
            TestServer.waitFor(30000) { taken() }
            callReachesScreen(me)
            // The reconnect runs on a thread of its own: no thread holds the dropped connection's frame.
            assertFalse(Thread.getAllStackTraces().values.any { trace -> trace.count { it.methodName == "connect" && it.className == GrpcConnectorService::class.java.name } > 1 })

            // Stopped while it waits to reconnect, the connector stays away: the other device keeps its stream.
            val kept = otherDevice(channel, code)
            // The pause gives the server time to drop the connector's stream before the service is
            // destroyed.
            Thread.sleep(1000)
            service.destroy()
            // Waits eight seconds. Had the connector reconnected in that time, the server would
            // have ended the kept stream and kept() would be true.
            Thread.sleep(8000)
            assertFalse(kept())
        } finally {
            // Destroying here as well tears the service down even when an assertion fails before
            // the destroy inside the try.
            service.destroy()
            channel.shutdownNow()
        }
    }

    /** Signs the user of [code] in on another device's stream; the result tells whether the server has ended that stream. */
    private fun otherDevice(channel: ManagedChannel, code: String): () -> Boolean {
        var taken = false
        // onError and onCompleted both count as the server ending the stream; incoming messages
        // are ignored.
        val other = YiiijConnectorGrpc.newStub(channel).communicate(object : StreamObserver<YiiijMessage> {
            override fun onNext(value: YiiijMessage) {}
            override fun onError(t: Throwable?) { taken = true }
            override fun onCompleted() { taken = true }
        })
        // Fetches a fresh ticket for the same code, calling without a client ticket.
        val ticket = TestServer.call("/connect/weixin", null, "code" to code)["ticket"].asString
        // The Auth message carries the ticket in a JSON body. Message id 1 is the only message
        // sent on this stream.
        other.onNext(YiiijMessage.newBuilder().setType(MessageType.Auth).setMessageId(1).setBody("{\"ticket\":\"$ticket\"}").build())
        return { taken }
    }

    /** Opens the main screen for the signed-in user and runs the connector service that it starts, as the host would. */
    private fun startConnector(): ServiceController<GrpcConnectorService> {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // peek leaves the intent queued so the next line can take it.
        TestServer.waitFor { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(app.localStore.getString(ticketKey), started.getStringExtra("TICKET"))
        // Runs the service from the captured intent with flags 0 and start id 1, as the system
        // would.
        return Robolectric.buildService(GrpcConnectorService::class.java, started).create().startCommand(0, 1)
    }

    /** Sends texts from [sender] to [to] until the current user's Realm holds a session with [sender]. */
    private fun textArrives(sender: Pair<String, JsonObject>, to: String) = TestServer.waitFor(20000) {
        // Every poll sends another text and sleeps 200 ms. It then runs queued main-looper work so
        // that delivery has finished before the Realm query.
        TestServer.call("/chat/send/text", sender.first, "toUserId" to to, "text" to "hi")
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        Realm.getDefaultInstance().where(SessionModel::class.java).equalTo("id", sender.second["id"].asString).findFirst() != null
    }

    @Test
    fun signingOutStopsTheConnectorAndTheNextSignInStartsOneForTheNewUser() {
        val first = TestServer.signIn().id!!
        val old = startConnector()
        // Two more accounts: the first writes to the first user, the second to the user who signs
        // in later.
        val (toFirst, toSecond) = TestServer.otherUser() to TestServer.otherUser()
        textArrives(toFirst, first)

        // LogoutEvent must make the app stop the connector service. The test checks that stop
        // request and then destroys the old controller itself.
        EventBus.getDefault().post(LogoutEvent())
        assertEquals(GrpcConnectorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        old.destroy()

        val second = TestServer.signIn().id!!
        val service = startConnector()
        try {
            // A text to the old account after the switch; the final assertion shows it created no
            // session.
            TestServer.call("/chat/send/text", toFirst.first, "toUserId" to first, "text" to "to the old account")
            textArrives(toSecond, second)
            // The extra wait and idle let any late delivery for the old account land before the
            // check.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            // Only the session with toSecond remains, so the session made with toFirst earlier is
            // gone after the switch as well.
            assertEquals(listOf(toSecond.second["id"].asString), Realm.getDefaultInstance().where(SessionModel::class.java).findAll().map { it.id })
        } finally {
            service.destroy()
        }
    }
}
