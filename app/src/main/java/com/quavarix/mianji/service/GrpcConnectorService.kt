/*
 * Keeps one long-lived two-way gRPC stream to a connector server inside an Android service,
 * authenticates it with a ticket, and turns incoming messages into EventBus events or locally
 * saved chat messages. onStartCommand runs connect on a worker thread, which opens the stream,
 * sends the auth request and blocks on connectFuture until the stream errors, completes or is
 * cancelled, then reconnects while running. Outgoing requests arrive as GrpcRequestEvents and pass
 * through sendRequest, which numbers them and registers reply callbacks. The auth reply resets the
 * reconnect delay and starts the heartbeat. shutdown, called from onDestroy, clears running and
 * cancels the future so the loop stops.
 */
package com.quavarix.mianji.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.common.util.concurrent.SettableFuture
import com.google.gson.Gson
import com.quavarix.connector.grpc.gen.YiiijConnectorGrpc
import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.MessageType
import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass.YiiijMessage
import com.quavarix.mianji.data.connector.AuthRequestModel
import com.quavarix.mianji.data.connector.BaseGrpcRequestModel
import com.quavarix.mianji.data.connector.ChatNewMessage
import com.quavarix.mianji.data.connector.HeartbeatRequestModel
import com.quavarix.mianji.data.connector.MatchNewUserMessage
import com.quavarix.mianji.device.LocationStore
import com.quavarix.mianji.event.GrpcRequestEvent
import com.quavarix.mianji.event.GrpcResponseEvent
import com.quavarix.mianji.event.MatchCallSkipEvent
import com.quavarix.mianji.event.MatchNewUserEvent
import com.quavarix.mianji.event.MatchViewTipsEvent
import com.quavarix.mianji.event.VideoCallEndEvent
import com.quavarix.mianji.event.VideoCallEvent
import com.quavarix.mianji.framework.logging.LoggerTagged
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.network.AppCache
import com.quavarix.mianji.network.NetworkModule
import io.grpc.okhttp.NegotiationType
import io.grpc.okhttp.OkHttpChannelBuilder
import io.grpc.stub.StreamObserver
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startService
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class GrpcConnectorService : Service(), LoggerTagged {

    companion object {
        /**
         * Set in onStartCommand and cleared in shutdown, so start does nothing while a service
         * instance is live.
         */
        private var instance: GrpcConnectorService? = null
        private var hostKey = "HOST"
        private var portKey = "PORT"
        private var ticketKey = "TICKET"

        fun start(context: Context, host: String, port: Int, ticket: String) {
            if (instance == null) {
                context.startService<GrpcConnectorService>(hostKey to host, portKey to port, ticketKey to ticket)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, GrpcConnectorService::class.java))
        }
    }

    private val localStore: AppCache by lazy { AppCache() }

    private val networkStore: NetworkModule by lazy { NetworkModule() }

    /**
     * Replaced in startHeartbeat because a cancelled Timer cannot be scheduled again.
     */
    private var heartbeatTimer = Timer()

    private val messageIdCounter = AtomicLong()
    /**
     * Milliseconds. Each reconnect adds 3000 before sleeping, so waits run 6000, 9000, 12000…
     * until an auth reply sets it back to 3000.
     */
    private val reconnectDelay = AtomicLong(3000)

    /**
     * Maps an outgoing message id to the handler that runs when a RequestReply with that
     * inReplyMessageId arrives.
     */
    private val replyCallbacks = ConcurrentHashMap<Long, (String) -> Unit>()
    /**
     * Only an Auth reply has a handler: it ignores the body, resets the backoff and starts
     * heartbeats.
     */
    private val replyHandlers = mapOf<Int, (String) -> Unit>(
            MessageType.Auth.number to {
                reconnectDelay.set(3000)
                startHeartbeat()
            }
    )

    /**
     * A new future for each connection; connect blocks on it, and the stream callbacks or shutdown
     * release it.
     */
    private var connectFuture: SettableFuture<Unit>? = null

    private var requestObserver: StreamObserver<YiiijMessage>? = null

    private var inMatchStatus = false

    /**
     * Written by shutdown on the service thread and read by the connect thread between attempts.
     */
    @Volatile
    private var running = true

    private val responseObserver = object : StreamObserver<YiiijMessage> {
        override fun onError(error: Throwable?) {
            // Fails the future, so get() throws in connect and the finally block reconnects.
            connectFuture?.setException(error)
            log { "Grpc on Error:" + error }
        }

        override fun onNext(msg: YiiijMessage?) {
            log { "message id:${msg?.messageId} replayMessageid:${msg?.inReplyMessageId} type:${msg?.type} value:${msg?.typeValue} body:${msg?.body}" }
            msg?.let {
                when (msg.type) {
                    MessageType.RequestReply -> {
                        // Replies with no registered id are dropped here.
                        replyCallbacks[msg.inReplyMessageId]?.invoke(msg.body)
                    }
                    MessageType.ChatNewMessage -> {
                        handleChatMessage(msg.body)
                    }
                    MessageType.MatchCallSkip -> {
                        val model = Gson().fromJson(msg.body, MatchCallSkipEvent::class.java)
                        EventBus.getDefault().post(model)
                    }
                    MessageType.VideoCallEnd ->{
                        val model = Gson().fromJson(msg.body,VideoCallEndEvent::class.java)
                        EventBus.getDefault().post(model)
                    }
                    MessageType.MatchNewUser -> {
                        val model = networkStore.gson.fromJson(msg.body, MatchNewUserMessage::class.java)
                        EventBus.getDefault().post(MatchNewUserEvent(model))
                    }

                    MessageType.MatchStatusEnterReply -> {
                        val model = Gson().fromJson(msg.body, MatchViewTipsEvent::class.java)
                        EventBus.getDefault().post(model)
                    }
                    else -> {
                        // Types with no own branch reach subscribers as a raw type plus JSON body.
                        EventBus.getDefault().post(GrpcResponseEvent(msg.type, msg.body))
                    }
                }
            }
        }

        override fun onCompleted() {
            // Completes the future normally, so connect also reconnects after the server closes
            // the stream.
            connectFuture?.set(null)
            log { "Grpc on Completed" }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        throw UnsupportedOperationException()
    }

    override fun onCreate() {
        super.onCreate()
        // Registration is needed for onEvent to receive GrpcRequestEvents; onDestroy unregisters
        // after shutdown.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        log {
            "onDestroy------------"
        }
        shutdown()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        // connect blocks for the whole connection, so it must stay off the main thread.
        thread {
            intent?.let {
                connect(intent.getStringExtra(hostKey),
                        intent.getIntExtra(portKey, 0),
                        intent.getStringExtra(ticketKey))
            }
        }
        // If the process is killed, the system restarts the service with the same host, port and
        // ticket intent.
        return Service.START_REDELIVER_INTENT
    }

    // Blocks until the stream ends, then reconnects on a new thread, after a growing delay, while still running.
    private fun connect(host: String, port: Int, ticket: String) {
        connectFuture = SettableFuture.create()
        val channel = OkHttpChannelBuilder
                .forAddress(host, port)
                .maxInboundMessageSize(32768)
                .negotiationType(NegotiationType.PLAINTEXT)
                .build()
        requestObserver = YiiijConnectorGrpc.newStub(channel)
                .communicate(responseObserver)
        // Auth must be the first message sent, because its reply is what starts the heartbeat.
        authenticate(ticket)
        try {
            connectFuture?.get()
        } catch (e: Throwable) {
        } finally {
            // Stops heartbeats from writing to a closed stream; the next auth reply creates a new
            // timer.
            heartbeatTimer.cancel()
            channel?.shutdownNow()
            channel?.awaitTermination(30, TimeUnit.SECONDS)
            if (running) {
                // The second running check skips the new thread if shutdown came during the sleep.
                Thread.sleep(reconnectDelay.addAndGet(3000))
                if (running) thread { connect(host, port, ticket) }
            }
        }
    }

    // Requests come from EventBus's async threads; a gRPC stream takes one message at a time.
    @Synchronized
    fun sendRequest(requestMessage: BaseGrpcRequestModel) {
        // Ids start at 0 and only grow, so each one keys its own reply callback.
        val messageId = messageIdCounter.getAndIncrement()
        // The callback is registered before the message is sent, so a fast reply still finds it.
        val callback = replyHandlers[requestMessage.messageReplyType.number]
        if (callback != null) {
            replyCallbacks.put(messageId, callback)
        }
        // While no stream exists yet, the request is silently dropped.
        requestObserver?.onNext(YiiijMessage.newBuilder()
                .setType(requestMessage.messageType)
                .setMessageId(messageId)
                .setBody(requestMessage.toJson())
                .build())
    }

    private fun startHeartbeat() {
        heartbeatTimer = Timer()
        // The first beat comes 50 seconds after auth, then every 50 seconds, reporting the match
        // flag and last known location.
        heartbeatTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                try {
                    sendRequest(HeartbeatRequestModel(System.currentTimeMillis(), isInMatchStatus(), LocationStore.latitude, LocationStore.longitude))
                } catch (e: Exception) {
                    log { e }
                }
            }
        }, TimeUnit.SECONDS.toMillis(50), TimeUnit.SECONDS.toMillis(50))
    }

    fun isInMatchStatus() = inMatchStatus


    private fun authenticate(ticket: String) {
        sendRequest(AuthRequestModel(ticket))
    }


    private fun handleChatMessage(body: String) {
        val message = networkStore.gson.fromJson(body, ChatNewMessage::class.java).message
        // Every chat message is saved, video-call or not.
        localStore.saveMessageModel(mutableListOf(message))
        if (com.quavarix.mianji.constants.videoCall == message.type) {
            message.videoCall?.let {
                val senderId = message.sender?.id

                // A VideoCallEvent is posted only when the message carries video-call data and a
                // sender with a non-null id.
                if (message.sender != null && senderId != null) {
                    EventBus.getDefault().post(VideoCallEvent(it, senderId))
                }
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: GrpcRequestEvent) {
        // The match flag is updated before sending so later heartbeats report the state the client
        // just asked for.
        when (event.requestMessage.messageType) {
            MessageType.MatchStatusEnter -> inMatchStatus = true
            MessageType.MatchStatusLeave -> inMatchStatus = false
            else -> {
            }
        }
        sendRequest(event.requestMessage)
    }

    fun shutdown() {
        instance = null
        // With running false, connect will not reconnect once the cancelled future makes get()
        // throw.
        running = false
        connectFuture?.cancel(false)
    }
}
