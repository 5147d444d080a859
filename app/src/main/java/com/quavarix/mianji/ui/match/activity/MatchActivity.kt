/*
 * Runs the matching screen of a video chat: it shows a waiting animation, presents each matched
 * user, counts down, then joins an RTC channel and hands over to VideoActivity once the peer
 * joins. Control is driven by EventBus events. onResume posts a match-enter request,
 * MatchNewUserEvent shows the peer and starts the countdown, and RtcEngineUserJoinInEvent opens
 * the call. Skip, timeout and back all stop the timers and leave the channel. matchNewUserMessage
 * holds the current match and is read by the skip, join, back and end-call paths; currentState
 * decides what back does.
 */
package com.quavarix.mianji.ui.match.activity

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation

import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.localUserSkip
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.data.connector.MatchEnterRequestModel
import com.quavarix.mianji.data.connector.MatchLeaveRequestModel
import com.quavarix.mianji.data.connector.MatchNewUserMessage
import com.quavarix.mianji.data.connector.VideoCallEndRequestModel
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.device.CountdownTimer
import com.quavarix.mianji.event.ContinueMatchOrBackMainPageEvent
import com.quavarix.mianji.event.GrpcRequestEvent
import com.quavarix.mianji.event.MatchCallSkipEvent
import com.quavarix.mianji.event.MatchNewUserEvent
import com.quavarix.mianji.event.MatchViewTipsEvent
import com.quavarix.mianji.event.RtcEngineUserJoinInEvent
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.ui.video.activity.VideoActivity
import com.quavarix.mianji.util.getScreenHeight
import com.quavarix.mianji.util.getScreenWidth
import com.quavarix.mianji.util.appLoad
import com.quavarix.mianji.util.setOnClick
import com.quavarix.mianji.view.widget.BlurCameraPreview

import io.agora.rtc.RtcEngine

import kotlinx.android.synthetic.main.activity_match.*
import kotlinx.android.synthetic.main.activity_match.view.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.audioManager
import org.jetbrains.anko.dip

class MatchActivity : BaseActivity() {


    /**
     * Slides matchingLayout up from one full own height below its place, over 500 ms.
     */
    lateinit var bottomInAnimation: TranslateAnimation
    /**
     * Lifts bottomMenuLayout so it ends dip(250) above the screen bottom.
     */
    lateinit var slideBottomInAnimation: ValueAnimator

    /**
     * Fades the waiting layout out over 300 ms once a match appears.
     */
    lateinit var matchingStateAnimation: ValueAnimator

    /**
     * Latest match from MatchNewUserEvent; null until the first match, and never cleared
     * afterwards.
     */
    var matchNewUserMessage: MatchNewUserMessage? = null

    /**
     * The only two values currentState takes are idleState and connectedState.
     */
    private val idleState = 0

    private var callTimer: CountdownTimer? = null
    private var timeoutTimer: CountDownTimer? = null
    var blurHelper: BlurCameraPreview? = null
    var rtcEngine: RtcEngine? = null

    /**
     * Set only by the load-complete listener in playMatchSound, so the raw sound is loaded once
     * and soundId replayed afterwards.
     */
    var soundLoaded = false
    var soundId = 0
    val currentUser: UserModel? by lazy {
        localStore.getCurrentUser(getRealm())
    }

    private val connectedState = 1

    private var currentState = idleState

    /**
     * After the countdown ends, the peer has 20 s to join the channel before endCall runs.
     */
    private val timeoutMillis = 20 * 1000L

    val soundPool: SoundPool? by lazy {
        // Allows one stream at a time, so a new play can cut off a sound still playing.
        SoundPool(1, AudioManager.STREAM_MUSIC, 1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Routes audio to the speaker for the match sound and the call that may follow.
        audioManager.isSpeakerphoneOn = true
        setPendingTransition(R.anim.hold, R.anim.inputmethod_type_dialog_close)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_match)
        initClickListeners()
        initAnimations()
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Enters the match queue each time the screen returns to the foreground, pairing with the
        // leave request in onPause.
        EventBus.getDefault().post(GrpcRequestEvent(MatchEnterRequestModel()))
    }

    override fun onPause() {
        log { "match onPause" }
        // Stops timers and the channel first, so nothing fires or stays joined while the screen is
        // hidden; the server is then told the user left.
        timeoutTimer?.cancel()
        callTimer?.stop()
        rtcEngine?.leaveChannel()
        EventBus.getDefault().post(GrpcRequestEvent(MatchLeaveRequestModel()))
        super.onPause()
    }

    fun initClickListeners() {
        skipButton.setOnClick {
            endCall()
        }
        titleBarLayout.closeImageView.setOnClick {
            onBackPressed()
        }
    }

    fun initAnimations() {
        bottomInAnimation = TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f)
        bottomInAnimation.duration = 500


        // With a single value, the animator runs from 0 to dip(250). Because y = screenHeight −
        // value, the layout moves from the screen bottom up to dip(250) above it.
        slideBottomInAnimation = ValueAnimator.ofFloat(dip(250).toFloat()).apply {
            duration = 800
            addUpdateListener { animator ->
                bottomMenuLayout.let {
                    it.y = getScreenHeight() - (animator.animatedValue as Float)
                }
            }
        }


        matchingStateAnimation = ValueAnimator.ofFloat(1f)
                .apply {
                    duration = 300
                    addUpdateListener {
                        // Maps the animated value 0→1 to alpha 1→0; showMatchTips sets alpha back
                        // to 1 for the next wait.
                        waitForMatchLayout.alpha = 1f - (it.animatedValue as Float)
                    }
                }

    }

    fun initViews() {
        //reset layout
        localUserInfoLayout.layoutParams.height = getScreenWidth()
        // These layouts are made square, with their height matched to the screen width.
        remoteUserLayout.layoutParams.height = getScreenWidth()

        waterWaveLayout.layoutParams.height = getScreenWidth()
        waterWaveAgainLayout.layoutParams.height = getScreenWidth()

        blurHelper = BlurCameraPreview().apply {
            initBlur(blurContainerLayout)
        }
        avatarImageView.appLoad(currentUser?.avatarImage, ImageSizeConstants.SQUARE_MIDDLE_SIZE, placeHolder = R.mipmap.default_avatar)

        waterWaveLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.water_wave))
        // Starting the second ripple 1 s later keeps the two water-wave animations offset instead
        // of in step.
        waterWaveAgainLayout.postDelayed({
            waterWaveAgainLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.water_wave))
        }, 1000)

        titleBarLayout.closeImageView.setImageResource(R.mipmap.close_icon_white)
        titleBarLayout.iconImageView.setImageResource(R.mipmap.app_name_and_logo_white)
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onEvent(event: MatchNewUserEvent) {
        matchNewUserMessage = event.matchNewUserMessage
        val data = event.matchNewUserMessage
        // Stores the peer before showing it, so the user record is saved locally even if the call
        // never starts.
        localStore.saveRealmModel(data.user)
        showRemoteUser(data.user)
        startCountdown(data)
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onEvent(event: MatchCallSkipEvent) {
        matchNewUserMessage?.let { newUserMessage ->
            if (event.videoCallId == newUserMessage.videoCall.id) {
                callTimer?.stop()
                timeoutTimer?.cancel()
                rtcEngine?.leaveChannel()
                // return to waiting mode
                EventBus.getDefault().post(GrpcRequestEvent(MatchEnterRequestModel()))
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onEvent(event: MatchViewTipsEvent) {
        showMatchTips(event)
    }

    fun showMatchTips(tipsEvent: MatchViewTipsEvent) {
        // Tips mean there is no active match, so back is allowed to simply close the screen again.
        currentState = idleState
        matchingLayout.visibility = View.INVISIBLE
        waitForMatchLayout.alpha = 1f
        firstTitleTextView.text = tipsEvent.titleLine1
        secondTitleTextView.text = tipsEvent.titleLine2
        titleBarLayout.closeImageView.visibility = View.VISIBLE
    }

    fun showRemoteUser(remoteUser: UserModel) {
        currentState = connectedState
        // Resets the remote panel's position and skip alpha, which a previous match may have left
        // changed.
        remoteUserLayout.y = 0f
        skipButton.alpha = 1f
        matchingLayout.startAnimation(bottomInAnimation)
        slideBottomInAnimation.start()
        matchingStateAnimation.start()
        matchingLayout.visibility = View.VISIBLE
        remoteUserAvatar.appLoad(remoteUser.avatarImage, ImageSizeConstants.SQUARE_BIG_SIZE, placeHolder = R.mipmap.default_avatar)
        usernameTextView.text = remoteUser.nickname
        matchingUserInfoTextView.text = getString(R.string.age_and_zodiac_and_location, remoteUser.age, remoteUser.zodiac, remoteUser.location)
        // Cleared so stale countdown text from an earlier match is not shown before the first
        // update.
        timerTextView.text = ""
        titleBarLayout.closeImageView.visibility = View.VISIBLE
        skipButton.visibility = View.VISIBLE
    }

    fun showLinking() {
        timerTextView.text = getString(R.string.linking)
        // Skip and close are hidden while the channel is being joined, so the user cannot back out
        // at that point.
        skipButton.visibility = View.INVISIBLE
        titleBarLayout.closeImageView.visibility = View.INVISIBLE
    }

    fun startCountdown(data: MatchNewUserMessage) {
        playMatchSound()
        // Stops any running countdown before replacing it, so a second match cannot leave two
        // timers updating the same text.
        callTimer?.stop()
        callTimer = CountdownTimer(
                1000L,
                data.videoCall.sessionBeginCountdownMillis,
                object : CountdownTimer.CountdownCallback {
                    override fun onTick(finished: Long) {
                    }

                    override fun onUpdate(remaining: Long) {
                        // Integer division shows whole seconds; for example, remaining = 4999
                        // shows 4.
                        timerTextView.text = "${remaining / 1000} 秒后开始连接"
                    }

                    override fun onFinish() {
                        showLinking()
                        startTimeout()
                        // The preview camera is released before joining, likely so the RTC engine
                        // can open the camera.
                        blurHelper?.releaseCamera()
                        // rtc
                        matchNewUserMessage?.let {
                            rtcEngine = AppApplication.instance.getOrCreateEngine(it.videoCall.vendorKey)
                            // An empty string is passed as the optional-info argument, and the
                            // server-given uid is used as the local id.
                            rtcEngine?.joinChannel(it.videoCall.channelKey, it.videoCall.channelName, "", it.videoCall.uid.toInt())
                        }
                    }
                }
        ).apply {
            start()
        }
    }

    fun startTimeout() {
        timeoutTimer?.cancel()
        // Interval equals the total length, so onTick does no work and onFinish fires once after
        // timeoutMillis.
        timeoutTimer = object : CountDownTimer(timeoutMillis, timeoutMillis) {
            override fun onFinish() {
                endCall()
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }.start()
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onEvent(event: RtcEngineUserJoinInEvent) {
        // rtc onUserJoin, start video call
        matchNewUserMessage?.let {
            // Only the expected peer's uid (videoCall.toUid) counts; any other uid joining is
            // ignored.
            if (event.uid == it.videoCall.toUid) {
                timeoutTimer?.cancel()
                // Clearing the field makes the leaveChannel in onPause, which runs as
                // VideoActivity comes forward, do nothing, so the joined channel stays up for the
                // call.
                rtcEngine = null
                VideoActivity.start(this, it.videoCall, it.user.id, true)
            }
        }
    }


    override fun onBackPressed() {
        // While connected, the server is told the call ended by a local skip before the screen
        // closes; in idle the screen just closes.
        if (currentState == connectedState) {
            rtcEngine?.leaveChannel()
            EventBus.getDefault().post(
                    GrpcRequestEvent(
                            VideoCallEndRequestModel(
                                    true,
                                    matchNewUserMessage?.videoCall?.id,
                                    localUserSkip
                            )
                    )
            )
            super.onBackPressed()
        } else if (currentState == idleState) {
            super.onBackPressed()
        }
    }

    fun endCall() {
        timeoutTimer?.cancel()
        callTimer?.stop()
        rtcEngine?.leaveChannel()
        // The end notice is posted before re-entering, so the server closes the current call
        // before it is asked for the next match. The call id is null if no match has arrived yet.
        EventBus.getDefault().post(GrpcRequestEvent(VideoCallEndRequestModel(
                true,
                matchNewUserMessage?.videoCall?.id,
                localUserSkip
        )))
        EventBus.getDefault().post(GrpcRequestEvent(MatchEnterRequestModel()))
    }

    fun playMatchSound() {
        // The first call loads the sound and plays it from the load listener. Later calls replay
        // the cached soundId directly.
        if (soundLoaded) {
            soundPool?.play(soundId, 1f, 1f, 0, 0, 1f)
        } else {
            soundPool?.setOnLoadCompleteListener { soundPool, soundId, status ->
                log { "sound id:$soundId   status$status" }
                soundPool.play(soundId, 1f, 1f, 0, 0, 1f)
                this@MatchActivity.soundId = soundId
                this@MatchActivity.soundLoaded = true
            }
            soundPool?.load(this, R.raw.chord, 1) //加载指定的音频文件

        }
    }

    override fun onDestroy() {
        // Frees the pool's native resources; soundPool cannot be used after this.
        soundPool?.release()
        super.onDestroy()
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN, sticky = true)
    fun onEvent(event: ContinueMatchOrBackMainPageEvent) {
        // The sticky event is removed before finishing so it is not delivered again to the next
        // MatchActivity that subscribes.
        EventBus.getDefault().removeStickyEvent(event)
        finish()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, MatchActivity::class.java))
            // Applies the enter/hold transition for the newly started activity, mirroring the
            // transition that onCreate sets for closing.
            BaseActivity.pendingTransition(context, R.anim.inputmethod_type_dialog, R.anim.hold)
        }
    }
}
