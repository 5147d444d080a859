/*
 * Shows an incoming or outgoing video call screen, with the remote user's profile over a blurred
 * camera preview, and joins the call's RTC channel. Once the preview surface is ready, the caller
 * side asks the chat service for a call and joins at once. The callee side reads the call from the
 * intent and joins only when accept is tapped. A remote join by the call's target uid hands the
 * open channel to VideoActivity. callStatus is shared by the lifecycle, the timer, the buttons and
 * the events: onStop leaves the channel and posts an end request only while it is idle, so every
 * path that keeps the call sets it to joined before finish().
 */
package com.quavarix.mianji.ui.video.activity

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.constants.isSendCallRequestKey
import com.quavarix.mianji.constants.userIdKey
import com.quavarix.mianji.data.chat.result.VideoCallResult
import com.quavarix.mianji.data.connector.VideoCallEndRequestModel
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.data.video.model.VideoCallModel
import com.quavarix.mianji.event.GrpcRequestEvent
import com.quavarix.mianji.event.RtcEngineUserJoinInEvent
import com.quavarix.mianji.event.VideoCallEndEvent
import com.quavarix.mianji.framework.logging.LoggerTagged
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.framework.retrofit.ErrorHandler
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.util.getScreenWidth
import com.quavarix.mianji.util.appLoad
import com.quavarix.mianji.util.putModelExtra
import com.quavarix.mianji.util.setOnClick
import com.quavarix.mianji.view.widget.BlurCameraPreview

import io.agora.rtc.RtcEngine

import kotlinx.android.synthetic.main.activity_video_call_request.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.audioManager

import rx.android.schedulers.AndroidSchedulers

class VideoCallRequestActivity : BaseActivity(), LoggerTagged {

    companion object {
        /**
         * isSendCallRequest true means this user is calling userId. False means an incoming call,
         * whose model should be passed as videoCall because loadVideoCall reads it back from the
         * intent.
         */
        fun start(context: Context,
                   isSendCallRequest: Boolean = false,
                   videoCall: VideoCallModel? = null,
                   userId: String) {
            val intent = Intent(context, VideoCallRequestActivity::class.java)
            if (videoCall != null) {
                intent.putModelExtra(videoCall)
            }
            intent.putExtra(userIdKey, userId)
            intent.putExtra(isSendCallRequestKey, isSendCallRequest)
            context.startActivity(intent)
            BaseActivity.pendingTransition(context, R.anim.inputmethod_type_dialog, R.anim.hold)
        }
    }

    var blurRenderer: BlurCameraPreview? = null
        private set

    var videoCall: VideoCallModel? = null
    /**
     * callStatus goes from 0 to idle (1) on the first onStart, and to joined (2) once the call is
     * kept. Any value other than 0 at a later onStart closes the screen.
     */
    private var initialCallStatus: Int = 0
    var callStatus: Int = initialCallStatus
    private var rtcEngine: RtcEngine? = null
    private var timeoutTimer: CountDownTimer? = null
    val userId: String by lazy {
        intent.getStringExtra(userIdKey)
    }
    val remoteUser: UserModel? by lazy {
        // Looks up the stored profile in Realm by id. It is null when the id is empty or no row
        // matches, and then showRemoteUserInfo leaves the profile views unfilled.
        val realm = getRealm()
        if (userId.isNullOrEmpty()) {
            null
        } else {
            realm.where(UserModel::class.java)
                    .equalTo("id", userId)
                    ?.findFirst()
        }
    }
    val isSendCallRequest: Boolean by lazy {
        intent.getBooleanExtra(isSendCallRequestKey, false)
    }
    val soundPool: SoundPool? by lazy {
        // Allows one stream at a time on the music stream; only the pulse sound is loaded into it.
        SoundPool(1, AudioManager.STREAM_MUSIC, 1)
    }
    val stateIdle = 1
    val stateJoined = 2
    /**
     * 20,000 ms serves as both the total and the tick interval, so the timer is used only for its
     * onFinish.
     */
    private val timeoutMillis = 1000 * 20L

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before the layout is shown so call audio goes to the loudspeaker.
        audioManager.isSpeakerphoneOn = true
        super.onCreate(savedInstanceState)
        setPendingTransition(R.anim.hold, R.anim.inputmethod_type_dialog_close)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_video_call_request)
        showRemoteUserInfo()
        bindClickListeners()
        initBlurView()
        // The 20 s limit starts here, before the call data has loaded or the preview surface
        // exists.
        startTimeout()
    }

    fun startTimeout() {
        timeoutTimer = object : CountDownTimer(timeoutMillis, timeoutMillis) {
            override fun onFinish() {
                if (callStatus == stateIdle) {

                }
                // Setting idle makes the onStop after finish() leave the channel and post the end
                // request, even after accept has set joined but the remote side never joined.
                callStatus = stateIdle
                finish()
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }
        timeoutTimer?.start()
    }

    fun showRemoteUserInfo() {
        // Makes the profile area square, as tall as the screen is wide.
        remoteUserLayout.layoutParams.height = getScreenWidth()
        remoteUser?.let {
            remoteUserAvatar.appLoad(it.avatarImage, ImageSizeConstants.SQUARE_BIG_SIZE,
                    R.mipmap.default_avatar)
            usernameTextView.text = it.nickname
            matchingUserInfoTextView.text = getString(R.string.age_and_zodiac_and_location,
                    it.age, it.zodiac, it.location)
        }

        // The caller sees only a cancel button; the callee sees the accept and decline menu.
        if (isSendCallRequest) {
            getRequestMenuLayout.visibility = View.INVISIBLE
            sendRequestCancelLayout.visibility = View.VISIBLE
        } else {
            getRequestMenuLayout.visibility = View.VISIBLE
            sendRequestCancelLayout.visibility = View.INVISIBLE
        }
    }

    fun bindClickListeners() {
        acceptButton.setOnClick {
            videoCall?.let {
                // Marked joined before anything can stop the activity, so onStop keeps the
                // channel instead of leaving it and posting an end request.
                callStatus = stateJoined
                blurRenderer?.releaseCamera()
                // The camera preview is released first so it no longer holds the camera once the
                // call channel is joined; an empty string goes in joinChannel's optional info
                // argument.
                rtcEngine = AppApplication.instance.getOrCreateEngine(it.vendorKey)
                rtcEngine?.joinChannel(it.channelKey, it.channelName, "", it.uid
                        .toInt())
            }
        }
        cancelButton.setOnClick {
            finish()
        }
        sendRequestCancelButton.setOnClick {
            finish()
        }
    }

    fun initBlurView() {
        blurRenderer = BlurCameraPreview()
        blurRenderer?.apply {
            initBlur(blurContainerLayout, object : BlurCameraPreview
                .SurfaceTextureListenerAdapter() {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width:
                Int, height: Int) {
                    super.onSurfaceTextureAvailable(surface, width, height)
                    // Deferring loadVideoCall to this callback means no call request, channel join
                    // or pulse sound happens until the preview surface exists.
                    loadVideoCall()
                }
            })
        }
        titleBarLayout.findViewById<ImageView>(R.id.iconImageView)
                .setImageResource(R.mipmap.app_name_and_logo_white)
    }

    fun playPulseSound() {
        // The listener is set before load() so the completion is not missed. Loop count -1 repeats
        // the pulse until the pool is released in onStop.
        soundPool?.setOnLoadCompleteListener { soundPool, sampleId, status ->
            this@VideoCallRequestActivity.log { "sound id:$sampleId   status$status" }
            soundPool.play(sampleId, 1f, 1f, 0, -1, 1f)
        }
        soundPool?.load(this, R.raw.pulse, 1)
    }

    fun loadVideoCall() {
        if (isSendCallRequest) {
            val subscription = networkStore.chatService.sendVideoCall(userId)
                    .flatMap(ResultToObservable<VideoCallResult>())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Only the first item of the result list is used. If it carries no
                        // videoCall, nothing is joined or played, and the timeout later closes the
                        // screen.
                        val videoCall = it.list.first().videoCall
                        if (videoCall != null) {
                            this@VideoCallRequestActivity.videoCall = videoCall
                            joinRtcChannel()
                            playPulseSound()
                        }
                    }, {
                        ErrorHandler.handle(it)
                    })
            addSubscription(subscription)
        } else {
            // Reads the model stored under the class's simple name as key. If none was passed,
            // videoCall stays null and accept does nothing.
            videoCall = intent.getSerializableExtra(VideoCallModel::class.java.simpleName) as
                    VideoCallModel?
            playPulseSound()
        }
    }

    /**
     * Caller path: joins as soon as the server returns the call, without waiting for the other
     * side to accept.
     */
    fun joinRtcChannel() {
        videoCall?.let {
            rtcEngine = AppApplication.instance.getOrCreateEngine(it.vendorKey)
            rtcEngine?.joinChannel(it.channelKey, it.channelName, "", it.uid
            .toInt())
        }
    }

    override fun onStart() {
        super.onStart()
        // A second onStart, after the screen has been stopped once, resets the status and closes
        // the screen instead of resuming the call request.
        if (callStatus != initialCallStatus) {
            callStatus = initialCallStatus
            finish()
        } else {
            callStatus = stateIdle
        }
    }

    override fun onStop() {
        // The pool is lazy and is not recreated, so no sound plays after a stop; a return finishes
        // the screen (onStart).
        soundPool?.release()
        blurRenderer?.releaseCamera()
        // Joined means the channel was kept for an accepted call or handed to VideoActivity, so it
        // is not left here.
        if (callStatus == stateIdle) {
            rtcEngine?.leaveChannel()
            EventBus.getDefault().post(GrpcRequestEvent(VideoCallEndRequestModel(
                    videoCallId = videoCall?.id)))
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Stops a pending timeout from calling finish() after the screen is destroyed.
        timeoutTimer?.cancel()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VideoCallEndEvent) {
        // Set to idle so the onStop that follows finish() leaves the channel and sends the end
        // request.
        callStatus = stateIdle
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RtcEngineUserJoinInEvent) {
        this@VideoCallRequestActivity.log { "to uid:${videoCall?.toUid}" }
        videoCall?.let {
            // Only a join by the call's target uid counts. Other uids are ignored, and the timeout
            // keeps running.
            if (it.toUid == event.uid) {
                // Joined is set before finish() so onStop hands the open channel to
                // VideoActivity.
                callStatus = stateJoined
                timeoutTimer?.cancel()
                blurRenderer?.releaseCamera()
                // The user id is read again from the intent rather than from userId; both come
                // from the same extra.
                VideoActivity.start(this, it, intent.getStringExtra(userIdKey))
                finish()
            }
        }
    }

}
