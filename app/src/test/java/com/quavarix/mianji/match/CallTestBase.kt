/*
 * Sets up shared state for the call tests: a signed-in user, the app's connector service started
 * as the app starts it, a record of every connector request the app posts, and peers that talk to
 * the same server over gRPC. connect must run before any test body, because it signs in, starts
 * the service and waits for its stream before the test subscribes to events. Screens must be
 * opened through open so that controllerOf can find them and disconnect can pause them. waitFor is
 * the only way tests let time pass while real threads finish work. Robolectric's choreographer is
 * paused, so frames come only when the main looper's clock is moved.
 */
package com.quavarix.mianji.match

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.quavarix.connector.grpc.gen.YiiijConnectorGrpc
import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.MessageType
import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.YiiijMessage
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.ui.video.activity.VideoCallRequestActivity
import android.graphics.SurfaceTexture
import org.junit.Assert.assertTrue
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.data.connector.AuthRequestModel
import com.quavarix.mianji.data.connector.BaseGrpcRequestModel
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.event.GrpcRequestEvent
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.network.NetworkModule
import com.quavarix.mianji.service.GrpcConnectorService
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.grpc.okhttp.OkHttpChannelBuilder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.util.Collections
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Shared set-up for the match and call tests: a signed-in user [me] whose app connector runs as MainActivity starts
 * it (address from /constants, the stored ticket), the other party as [Peer] (a gRPC client of its own) with an
 * Agora engine of its own, and the connector requests the app posts, in [sent].
 */
abstract class CallTestBase {
    lateinit var me: UserModel
    private lateinit var service: ServiceController<GrpcConnectorService>
    private val screens = mutableListOf<ActivityController<*>>()
    private val peers = mutableListOf<Peer>()
    /**
     * Synchronized because event-bus callbacks can add to it from other threads while a test reads
     * it.
     */
    val sent: MutableList<BaseGrpcRequestModel> = Collections.synchronizedList(mutableListOf())
    val app get() = AppApplication.instance
    /** The screen the tests start others from (startActivity needs an activity). */
    val host: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    /**
     * Read when the test instance is made, before halfHourZone changes it, so restoreZone puts
     * back the zone the run started with.
     */
    private val zone = TimeZone.getDefault()

    /** The device's zone is half an hour off the hour (India): call lengths shown as mm:ss must not move with it. */
    @Before
    fun halfHourZone() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))

    /**
     * Puts the default zone back so the changed zone does not leak into other test classes in the
     * same process.
     */
    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Before
    fun connect() {
        // Frames only as the clock moves (the match screen's endless ripples would never let the looper idle), so waits
        // move the clock by a frame at a time: see waitFor.
        ShadowChoreographer.setPaused(true)
        // Clears sticky events left by a previous test, which could otherwise be delivered to new
        // subscribers.
        EventBus.getDefault().removeAllStickyEvents()
        me = TestServer.signIn()
        // Fetches the server constants the same way the app does, to get the connector's address.
        val constants = NetworkModule().constantsService.fetchConstants().flatMap(ResultToObservable()).toBlocking().first()
        GrpcConnectorService.start(app, constants.connector.ipv4.host, constants.connector.ipv4.port, app.localStore.getString(ticketKey)!!)
        // The service is built from the intent that start queued, so it runs with the same host,
        // port and ticket.
        service = Robolectric.buildService(GrpcConnectorService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The service's private stream field is read by reflection; once it is non-null the
        // connector stream is open.
        val stream = GrpcConnectorService::class.java.getDeclaredField("requestObserver").apply { isAccessible = true }
        waitFor { stream.get(service.get()) != null }
        // Registers only after the stream is up, so sent holds just the requests the test itself
        // causes.
        EventBus.getDefault().register(this)
    }

    @After
    fun disconnect() {
        // Screens still subscribed to the event bus are paused before the service and the peers
        // close.
        screens.filter { EventBus.getDefault().isRegistered(it.get()) }.forEach { it.pause() }
        EventBus.getDefault().unregister(this)
        service.destroy()
        peers.forEach { it.close() }
    }

    /** Runs the main looper a frame at a time until [condition] holds: the app's requests finish on other threads. */
    fun waitFor(millis: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // One frame of looper time runs the posted work and timers that are due, including
            // frames held by the paused choreographer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // The real sleep gives network and worker threads time to finish, because moving the
            // looper clock does not run them.
            Thread.sleep(10)
        }
    }

    @Subscribe
    fun onEvent(event: GrpcRequestEvent) {
        // Runs on the event-bus delivery thread and records every connector request the app posts,
        // in order.
        sent += event.requestMessage
    }

    /** Opens the screen that [intent] (one the app started) names, through its whole start. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent?): T {
        // Screens opened earlier are paused, as when a new screen covers them, before the next one
        // is built.
        screens.filter { EventBus.getDefault().isRegistered(it.get()) }.forEach { it.pause() }
        // The class is loaded from the intent's component name, so the intent must name an
        // activity; a null intent fails here.
        val controller = Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<T>, intent).setup()
        screens += controller
        return controller.get()
    }

    /** Opens a request screen; its camera preview comes up as when the platform gives its TextureView a surface. */
    fun openRequest(intent: Intent?): VideoCallRequestActivity = open<VideoCallRequestActivity>(intent).also {
        // The size given is 1 by 1 and the texture id is 0; the request screen only needs the
        // callback to start its preview.
        it.blurRenderer!!.textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1, 1)
    }

    /** My call to [other] through the request screen, answered by the other party: returns the call screen's intent. */
    fun callOut(other: Peer, from: Activity = host): Intent {
        // When the request was started from another screen, such as a chat, it is already queued
        // there.
        if (from === host) VideoCallRequestActivity.start(host, true, userId = other.id)
        val request = openRequest(nextScreen(from))
        // The peer reads the call from the chat message the request sent it, then joins the call's
        // channel so the app sees it answered.
        other.join(other.take(MessageType.ChatNewMessage)["message"].asJsonObject["videoCall"].asJsonObject)
        waitFor { shadowOf(request).peekNextStartedActivity() != null }
        assertTrue(request.isFinishing)
        return nextScreen(request)!!
    }

    /**
     * Finds only screens built through open, and throws if the activity was not opened that way.
     */
    fun <T : Activity> controllerOf(activity: T) = screens.first { it.get() === activity }

    /**
     * Removes the intent from the shadow's queue, unlike peekNextStartedActivity, so a second call
     * returns the next intent or null.
     */
    fun nextScreen(from: Activity = host): Intent? = shadowOf(from).nextStartedActivity

    fun peer() = Peer().also { peers += it }

    /** Another user on the connector, as a plain gRPC client. */
    inner class Peer {
        /**
         * Each peer gets a new account from the test server, as a ticket and user JSON pair.
         */
        private val account = TestServer.otherUser()
        val ticket = account.first
        val user: JsonObject = account.second
        val id: String = user["id"].asString
        private val inbox = LinkedBlockingQueue<YiiijMessage>()
        /**
         * A plaintext channel to the test server's gRPC port on loopback.
         */
        private val channel = OkHttpChannelBuilder.forAddress("127.0.0.1", TestServer.GRPC_PORT).usePlaintext().build()
        private val stream = YiiijConnectorGrpc.newStub(channel).communicate(object : io.grpc.stub.StreamObserver<YiiijMessage> {
            // Called on gRPC threads; the blocking queue hands messages to the test thread that
            // calls poll.
            override fun onNext(value: YiiijMessage) { inbox += value }
            override fun onError(t: Throwable?) {}
            override fun onCompleted() {}
        })
        var engine: RtcEngine? = null

        /**
         * Authenticates with the peer's ticket and waits for the reply, so a new peer can send and
         * receive straight away; it fails after 20 s without a reply.
         */
        init {
            send(AuthRequestModel(ticket))
            take(MessageType.RequestReply)
        }

        /**
         * gRPC's StreamObserver is not thread-safe, so sends are serialized on the peer.
         */
        fun send(model: BaseGrpcRequestModel) = synchronized(this) {
            stream.onNext(YiiijMessage.newBuilder().setType(model.messageType).setBody(model.toJson()).build())
        }

        /** The next message of [type] (others are passed over), waiting at most [seconds]; null if none came. */
        fun poll(type: MessageType, seconds: Long = 20): JsonObject? {
            val end = System.currentTimeMillis() + seconds * 1000
            while (true) {
                // Waits only for the time left; once the deadline has passed the wait is zero or
                // negative and poll returns null at once.
                val message = inbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: return null
                // Messages of other types are taken off the queue and dropped, so a later poll
                // cannot see them.
                if (message.type == type) return JsonParser.parseString(message.body).asJsonObject
            }
        }

        fun take(type: MessageType) = poll(type) ?: error("no $type for the peer")

        /** Joins the call's channel with this user's own engine (as its app would) and sends video. */
        fun join(call: JsonObject): RtcEngine = RtcEngine.create(app, call["vendorKey"].asString, object : IRtcEngineEventHandler() {}).also {
            engine = it
            it.enableVideo()
            // The call JSON supplies key, channel and uid, and the uid is narrowed from long to
            // int for the engine.
            it.joinChannel(call["channelKey"].asString, call["channelName"].asString, "", call["uid"].asLong.toInt())
        }

        fun close() {
            // Leaves the channel only if this peer joined a call.
            engine?.leaveChannel()
            stream.onCompleted()
            channel.shutdownNow()
        }
    }
}
