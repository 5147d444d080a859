package com.quavarix.mianji.login

import com.quavarix.connector.grpc.gen.YiiijConnectorGrpc
import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.MessageType
import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.YiiijMessage
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.service.GrpcConnectorService
import com.quavarix.mianji.ui.main.activity.MainActivity
import com.quavarix.mianji.ui.video.activity.VideoCallRequestActivity
import io.grpc.okhttp.OkHttpChannelBuilder
import io.grpc.stub.StreamObserver
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ConnectorTest {
    @After fun release() = releaseScreens()

    private val app get() = AppApplication.instance

    /** Calls the signed-in user from another account until the call the connector hands on opens its screen. */
    private fun callReachesScreen(me: String) {
        val (peer, _) = TestServer.otherUser()
        var ticks = 0
        var opened = false
        while (shadowOf(app).nextStartedActivity != null) Unit
        TestServer.waitFor(20000) {
            if (ticks++ % 50 == 0) TestServer.call("/chat/send/video-call", peer, "toUserId" to me)
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { opened = opened || it.component?.className == VideoCallRequestActivity::class.java.name }
            opened
        }
    }

    @Test
    fun connectorAuthenticatesHandsOnServerMessagesAndReconnectsWhenDropped() {
        val code = UUID.randomUUID().toString()
        val me = TestServer.signIn(code).id!!
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestServer.waitFor { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(GrpcConnectorService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val channel = OkHttpChannelBuilder.forAddress("127.0.0.1", TestServer.GRPC_PORT).usePlaintext().build()
        try {
            callReachesScreen(me)

            // The same user signing in on another device makes the server drop the connector's stream;
            // the connector's reconnect then takes the session back, which ends the other device's stream.
            var taken = false
            val other = YiiijConnectorGrpc.newStub(channel).communicate(object : StreamObserver<YiiijMessage> {
                override fun onNext(value: YiiijMessage) {}
                override fun onError(t: Throwable?) { taken = true }
                override fun onCompleted() { taken = true }
            })
            val ticket = TestServer.call("/connect/weixin", null, "code" to code)["ticket"].asString
            other.onNext(YiiijMessage.newBuilder().setType(MessageType.Auth).setMessageId(1).setBody("{\"ticket\":\"$ticket\"}").build())
            TestServer.waitFor(30000) { taken }
            callReachesScreen(me)
        } finally {
            service.destroy()
            channel.shutdownNow()
        }
    }
}
