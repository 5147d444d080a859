/*
 * Runs one video call screen. It reads a call model from the intent, starts the RTC engine with a
 * local preview and recording, and shows the remote video when a first-remote-frame bus event
 * arrives. Three CountDownTimers share the call state: timeoutTimer ends the call if no remote
 * video comes within 15 s, sessionTimer counts down the call length, and hideControlsTimer slides
 * the menu down after 5 s. Each way of ending sets endReason before calling finish(). The first
 * onPause stops the engine and posts that reason in the end request.
 */
package com.quavarix.mianji.ui.video.activity

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.hangup
import com.quavarix.mianji.constants.remoteUserSkip
import com.quavarix.mianji.constants.startFromMatchKey
import com.quavarix.mianji.constants.timeout
import com.quavarix.mianji.constants.userIdKey
import com.quavarix.mianji.data.connector.VideoCallEndRequestModel
import com.quavarix.mianji.data.connector.VideoCallStartRequestModel
import com.quavarix.mianji.data.video.model.VideoCallModel
import com.quavarix.mianji.device.ToastHelper
import com.quavarix.mianji.event.GrpcRequestEvent
import com.quavarix.mianji.event.MatchCallSkipEvent
import com.quavarix.mianji.event.RtcEngineFirstRemoteVideoDecodedEvent
import com.quavarix.mianji.event.RtcEngineUserOffLineEvent
import com.quavarix.mianji.event.VideoCallEndEvent
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.ui.match.activity.VideoCallSummaryActivity
import com.quavarix.mianji.util.getScreenHeight
import com.quavarix.mianji.util.getScreenWidth
import com.quavarix.mianji.util.putModelExtra
import com.quavarix.mianji.util.setOnClick
import com.quavarix.mianji.view.widget.AppDialog
import com.quavarix.mianji.view.widget.ReportListLayout

import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.videoprp.AgoraYuvEnhancer

import java.text.SimpleDateFormat
import java.util.TimeZone

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource

class VideoActivity : BaseActivity() {

    companion object Starter {
        /**
         * The model is read back by videoCallModel under the class's simple name. startFromMatch
         * decides in finish() whether the summary screen needs remoteConnected to be true.
         */
        fun start(context: Context, videoCall: VideoCallModel, userId: String?, startFromMatch: Boolean = false) {
            Log.i("MessageHandler", "video starter")
            val intent = Intent(context, VideoActivity::class.java)
            intent.putModelExtra(videoCall)
            intent.putExtra(userIdKey, userId)
            intent.putExtra(startFromMatchKey, startFromMatch)

            context.startActivity(intent)
            BaseActivity.pendingTransition(context, 0, 0)
        }
    }

    /**
     * The pattern is formatted in UTC so a duration in milliseconds prints as minutes:seconds with
     * no local offset added, e.g. 75000 becomes "01:15".
     */
    val timeFormat = SimpleDateFormat("mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }

    var engine: RtcEngine? = null
        private set
    var isMuted = false
    var menuAnimator: ValueAnimator? = null
        private set
    var hideControlsTimer: CountDownTimer? = null
    private var sessionTimer: CountDownTimer? = null
    var timeoutTimer: CountDownTimer? = null
        private set
    /**
     * If no remote video arrives within this time, or a remote user goes offline and stays away
     * this long, the call ends with reason timeout.
     */
    private val timeoutMillis = 15 * 1000L
    val menuUpState = 0
    val menuDownState = 1
    /**
     * Tracks which way menuAnimator last moved the menu. The coverLayout tap handler reads it to
     * choose between start() and reverse().
     */
    var currentState = menuUpState
    var menuTravel = 0
        private set
    var buttonHeight = 0
        private set

    /**
     * Set by sessionTimer once more than 10 s of the session have passed. It is never reset.
     */
    var remoteConnected = false
    var elapsedMillis = 0L
    /**
     * Defaults to hangup. Each finish path overwrites it first, and onPause sends whatever value
     * it holds at that moment.
     */
    var endReason: String = hangup

    /**
     * Becomes true on the first onPause. After that, onPause no longer reports and onStart closes
     * the screen.
     */
    private var wasPaused = false

    val videoCallModel: VideoCallModel? by lazy { intent.getSerializableExtra(VideoCallModel::class.java.simpleName) as VideoCallModel? }

    val userId by lazy { intent.getStringExtra(userIdKey) }

    /**
     * reportDialog and reportView refer to each other lazily. The view's callback dismisses the
     * dialog, so the first access to either one builds both.
     */
    val reportDialog: AppDialog by lazy { AppDialog.from(window).withContent(reportView) }

    val reportView: ReportListLayout by lazy { ReportListLayout(this, userId, videoCallModel?.id).apply { reportCallback = { reportDialog.dismiss() } } }

    val agoraYuvEnhancer: AgoraYuvEnhancer by lazy { AgoraYuvEnhancer(this) }

    /**
     * The layout must be set before any findViewById call, and initEngine must run before
     * setupLocalPreview so setupLocalVideo has an engine. Without a model the engine stays null
     * and the unmute block is skipped. The timeout timer still starts, so the screen closes after
     * 15 s with reason timeout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setPendingTransition(R.anim.hold, R.anim.inputmethod_type_dialog_close)
        setContentView(R.layout.activity_video)

        bindClickListeners()

        sizeUserLocalView()
        setupMenuAnimator()

        initEngine()
        setupLocalPreview()
        engine?.let {
            it.muteLocalAudioStream(false)
            it.muteLocalVideoStream(false)
            it.muteAllRemoteVideoStreams(false)
            startRecording()
        }
        startTimeoutTimer()
    }

    /**
     * Cancelling first keeps only one timeout running. The tick interval equals the total, so
     * onTick does nothing useful and only onFinish matters.
     */
    fun startTimeoutTimer() {
        timeoutTimer?.cancel()
        timeoutTimer = object:CountDownTimer(timeoutMillis, timeoutMillis) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                endReason = timeout
                finish()
            }
        }.start()
    }

    fun startSessionTimer() {
        // The null check means repeated showRemoteVideo calls never restart the countdown. A
        // remote reconnect therefore continues the original session time.
        if (sessionTimer == null && videoCallModel != null) {
            sessionTimer =
                    object:CountDownTimer(videoCallModel!!.sessionLengthMillis, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            val remaining = timeFormat.format(millisUntilFinished)
                            findViewById<TextView>(R.id.sessionTimerTextView).text = remaining
                            findViewById<TextView>(R.id.lastSessionTimerTextView).text =
                                    getString(R.string.video_end_right_now, remaining)

                            // In the last 10 s the large timer is hidden and the banner shows
                            // instead, e.g. 9000 ms left reads "00:09". Neither view is switched
                            // back.
                            if (millisUntilFinished <= 10 * 1000L) {
                                findViewById<LinearLayout>(R.id.lastSessionTimerLayout).visibility =
                                        View.VISIBLE
                                findViewById<TextView>(R.id.sessionTimerTextView).visibility =
                                        View.INVISIBLE
                            }

                            // The call counts as connected once more than ten seconds have elapsed
                            if ((videoCallModel!!.sessionLengthMillis - millisUntilFinished) > 10 * 1000) {
                                remoteConnected = true
                            }

                            // With a 60000 ms session and 45000 ms left, elapsedMillis is 15000.
                            // Since that exceeds 10000, remoteConnected is also set.
                            elapsedMillis = videoCallModel!!.sessionLengthMillis - millisUntilFinished
                        }

                        // When the session runs out, the call is reported as a normal hangup.
                        override fun onFinish() {
                            endReason = hangup
                            finish()
                        }
                    }
            sessionTimer?.start()
        }
    }

    /**
     * Both containers are measured with UNSPECIFIED specs so their heights are known before any
     * layout pass. menuTravel puts the menu's bottom at the screen bottom. The single-value
     * animator runs from 0 to 1, so y moves down by buttonHeight. For example, a 1920 px screen, a
     * 400 px menu and a 150 px button give y from 1520 to 1670.
     */
    fun setupMenuAnimator() {
        findViewById<RelativeLayout>(R.id.buttonContainerLayout).measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        findViewById<RelativeLayout>(R.id.menuContainerLayout).measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        buttonHeight = findViewById<RelativeLayout>(R.id.buttonContainerLayout).measuredHeight
        menuTravel = getScreenHeight() - findViewById<RelativeLayout>(R.id.menuContainerLayout).measuredHeight
        menuAnimator = ValueAnimator.ofFloat(1f)
        menuAnimator?.addUpdateListener { animation ->
            findViewById<RelativeLayout>(R.id.menuContainerLayout).y = menuTravel + (animation.animatedValue as Float) * buttonHeight
            findViewById<RelativeLayout>(R.id.menuContainerLayout).requestLayout()
            findViewById<RelativeLayout>(R.id.menuContainerLayout).invalidate()
        }
        menuAnimator?.setDuration(500)
    }

    /**
     * This only creates a timer when none exists, so calls while one is pending, or after one has
     * fired, do nothing. The cover tap handler nulls the field first to force a fresh 5 s
     * countdown.
     */
    fun startHideControlsTimer() {
        if (hideControlsTimer == null) {
            hideControlsTimer?.cancel()
            val millis: Long = 5000
            hideControlsTimer = object:CountDownTimer(millis, millis) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    // Auto-hide puts the state into menuDownState, so the next cover tap reverses
                    // the animation to show the menu.
                    currentState = menuDownState
                    menuAnimator?.start()
                }
            }

            hideControlsTimer?.start()
        }
    }

    private fun bindClickListeners() {
        findViewById<ImageView>(R.id.hangUpImageView).setOnClick {
            endReason = hangup
            finish()
        }

        findViewById<ImageView>(R.id.switchCameraImageView).setOnClick {
            engine?.switchCamera()
        }

        findViewById<ImageView>(R.id.muteImageView).setOnClick {
            isMuted = !isMuted
            findViewById<ImageView>(R.id.muteImageView).imageResource =
                    if (isMuted) R.mipmap.mute_on else R.mipmap.mute_off
            // Only the local audio stream is muted. Video stays on, and the icon mirrors isMuted.
            engine?.muteLocalAudioStream(isMuted)
        }

        findViewById<FrameLayout>(R.id.coverLayout).setOnClick {
            // From menuUpState the menu slides down and auto-hide is cancelled. Otherwise it
            // slides back up and a new 5 s auto-hide countdown starts.
            if (currentState == menuUpState) {
                hideControlsTimer?.cancel()
                currentState = menuDownState
                menuAnimator?.start()
            } else {
                currentState = menuUpState
                menuAnimator?.reverse()
                hideControlsTimer?.cancel()
                hideControlsTimer = null
                startHideControlsTimer()
            }
        }

        findViewById<ImageView>(R.id.reportImageView).setOnClick {
            // The first tap builds the lazy dialog and its report list, using userId and the call
            // id.
            reportDialog.attachToParent()
        }
    }

    private fun sizeUserLocalView() {
        val layoutParams = findViewById<FrameLayout>(R.id.userLocalView).layoutParams
        layoutParams.width = dip(80)
        // Width is fixed at 80 dp and height keeps the screen's aspect ratio. At density 3 on a
        // 1080x1920 screen: 240 / 0.5625 gives 426 px.
        layoutParams.height = (layoutParams.width / (getScreenWidth().toFloat() / getScreenHeight().toFloat())).toInt()
    }

    private fun startRecording() {
        // With no model there is no recordingKey and nothing is recorded. stopEngine stops
        // recording with the same key.
        videoCallModel?.let {
            engine?.startRecordingService(it.recordingKey)
        }
    }

    private fun initEngine() {
        // The engine comes from AppApplication using the model's vendorKey. Without a model it
        // stays null, and every later engine?. call is skipped.
        videoCallModel?.let {
            engine = AppApplication.instance.getOrCreateEngine(it.vendorKey)
            engine?.enableVideo()

            agoraYuvEnhancer.StartPreProcess()
        }
    }

    private fun setupLocalPreview() {
        // The local surface fills userLocalView, so its size comes from sizeUserLocalView. It is
        // bound to the engine through setupLocalVideo.
        val surface: SurfaceView = RtcEngine.CreateRendererView(applicationContext)
        findViewById<FrameLayout>(R.id.userLocalView).addView(surface, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT))
        engine?.enableVideo()
        engine?.setupLocalVideo(VideoCanvas(surface))
        ToastHelper.showToastRes(R.string.auto_meiyan, Toast.LENGTH_LONG)
    }

    fun showRemoteVideo(uid: Int) {
        // Wrapped in runOnUiThread so it also works when called off the main thread. It cancels
        // the timeout, then starts the session and hide timers, each of which guards against
        // restarting.
        runOnUiThread {
            timeoutTimer?.cancel()
            startSessionTimer()
            startHideControlsTimer()
//        移除其他视图
            findViewById<FrameLayout>(R.id.userRemoteView).removeAllViews()
            // Old surfaces are cleared and the frame is tagged with the uid, so a later
            // first-frame event replaces the view rather than stacking surfaces.
            findViewById<FrameLayout>(R.id.userRemoteView).setTag(uid)
            val surface: SurfaceView = RtcEngine.CreateRendererView(applicationContext)
            findViewById<FrameLayout>(R.id.userRemoteView).addView(surface, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT))
            engine?.let {
                it.enableVideo()
                val ret = it.setupRemoteVideo(VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid))
                log { "success: $ret" }

                // A negative return gets one retry after 500 ms on the main thread. The retry
                // reads the engine field at that time, so it is skipped if stopEngine has already
                // run.
                if (ret < 0) {
                    Handler().postDelayed({
                        // Re-render again.
                        engine?.setupRemoteVideo(VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid))
                        surface.invalidate()
                    }, 500)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MatchCallSkipEvent) {
        // Only a skip for this call's id ends the screen. Events for other calls are ignored.
        videoCallModel?.let {
            if (event.videoCallId.equals(it.id)) {
                endReason = remoteUserSkip
                finish()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VideoCallEndEvent) {
        videoCallModel?.let {
            if (event.videoCallId.equals(it.id)) {
                endReason = hangup
                finish()
            }
        }
    }

    /**
     * As a sticky subscriber it also receives an event posted before this subscriber was
     * registered. Removing all sticky events from the default bus, of every type, stops the same
     * event from replaying later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: RtcEngineFirstRemoteVideoDecodedEvent) {
        log { "RtcEngineFirstRemoteVideoDecodedEvent" }
        EventBus.getDefault().removeAllStickyEvents()
        showRemoteVideo(event.uid)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RtcEngineUserOffLineEvent) {
        // A remote user going offline re-arms the 15 s timeout. The session timer keeps running,
        // and if remote video returns, showRemoteVideo cancels the timeout again.
        timeoutTimer?.cancel()
        timeoutTimer = null
        startTimeoutTimer()
    }

    fun stopEngine() {
        // Teardown runs in this order: stop preprocessing, leave the channel, stop recording,
        // disable video. Nulling engine afterwards turns later engine?. calls into no-ops.
        engine?.let {
            agoraYuvEnhancer.StopPreProcess()
            it.leaveChannel()
            it.stopRecordingService(videoCallModel?.recordingKey)
            it.disableVideo()
        }
        engine = null
    }

    override fun onStart() {
        super.onStart()

        // Returning after any pause closes the screen, since the engine was already stopped. Only
        // the first start posts the start request.
        if (wasPaused) {
            finish()
        } else {
            EventBus.getDefault().post(GrpcRequestEvent(VideoCallStartRequestModel(videoCallModel?.id)))
        }
    }

    override fun onPause() {
        // Only the first pause stops the engine and posts the end request. Because finish() runs
        // before the pause, the reason it set is the one sent, while a pause without finish
        // reports the current value, by default hangup.
        if (!wasPaused) {
            stopEngine()
            EventBus.getDefault().post(GrpcRequestEvent(VideoCallEndRequestModel(videoCallId = videoCallModel?.id, reason = endReason)))
        }

        wasPaused = true
        super.onPause()
    }

    override fun finish() {
        // Cancelling all three timers stops their onFinish from calling finish() again once the
        // screen is already closing.
        hideControlsTimer?.cancel()
        sessionTimer?.cancel()
        timeoutTimer?.cancel()

        // When started from a match, the summary opens only after more than ten seconds of
        // session; otherwise it always opens. elapsedMillis is the time spent so far, so a 180000 ms
        // session with 150000 ms left reports 30000.
        if (intent.getBooleanExtra(startFromMatchKey, false)) {
            if (remoteConnected) {
                VideoCallSummaryActivity.start(this, userId, elapsedMillis, true)
            }
        } else {
            VideoCallSummaryActivity.start(this, userId, elapsedMillis)
        }

        super.finish()
    }
}
