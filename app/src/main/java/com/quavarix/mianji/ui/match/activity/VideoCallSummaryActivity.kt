/*
 * Shows the screen after a video call: the call length as minutes and seconds, a report dialog for
 * the other user, and a button that opens the red envelope screen. The other user is looked up
 * lazily in Realm by the id that start puts in the intent. When opened from matching, leaving by
 * the close icon or back key posts a sticky ContinueMatchOrBackMainPageEvent before finishing. The
 * friend-request button skips that event and passes the flag on to SendRedEnvelopeActivity.
 */
package com.quavarix.mianji.ui.match.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.google.gson.Gson
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.localStoreConstantsKey
import com.quavarix.mianji.constants.startFromMatchKey
import com.quavarix.mianji.constants.userIdKey
import com.quavarix.mianji.constants.videoCallTimeKey
import com.quavarix.mianji.data.constants.result.ConstantsResult
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.event.ContinueMatchOrBackMainPageEvent
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.ui.user.activity.SendRedEnvelopeActivity
import com.quavarix.mianji.util.setOnClick
import com.quavarix.mianji.view.widget.AppDialog
import com.quavarix.mianji.view.widget.ReportListLayout

import java.text.SimpleDateFormat
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_video_call_summary.*
import org.greenrobot.eventbus.EventBus

class VideoCallSummaryActivity : BaseActivity() {

    /**
     * Null when the extra is missing or empty or no Realm row matches; ReportListLayout then gets
     * a null id.
     */
    val remoteUser: UserModel? by lazy {
        val realm = getRealm()
        val userId = intent.getStringExtra(userIdKey)
        if (userId.isNullOrEmpty()) null else
            realm.where(UserModel::class.java).equalTo("id", userId)?.findFirst()
    }

    /**
     * UTC keeps the device's zone offset out of the duration; mm wraps at an hour, so 3,725,000 ms
     * shows as "02:05".
     */
    private val timeFormat = SimpleDateFormat("mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * reportDialog and reportView refer to each other lazily; there is no loop because the
     * callback body runs only when a report completes, after both exist.
     */
    val reportDialog: AppDialog by lazy {
        AppDialog.from(window).withContent(reportView)
    }

    val reportView: ReportListLayout by lazy {
        ReportListLayout(this, remoteUser?.id).apply {
            reportCallback = {
                reportDialog.dismiss()
            }
        }
    }

    val startFromMatch: Boolean by lazy {
        intent.getBooleanExtra(startFromMatchKey, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_call_summary)

        if (!startFromMatch) {
            // INVISIBLE keeps the layout's space, so the other views don't shift.
            sendRedEnvelopeLayout.visibility = View.INVISIBLE
        }
        videoCallTimeTextView.run {
            // Read as milliseconds; a missing extra gives 0 and shows "00:00".
            val videoCallTime = intent.getLongExtra(videoCallTimeKey, 0L)
            text = timeFormat.format(videoCallTime)
        }
        titleBarLayout.findViewById<ImageView>(R.id.backImageView).apply {
            setImageResource(R.mipmap.close_icon_white)
            setOnClick {
                if (startFromMatch) {
                    // Sticky, so a subscriber that registers after this screen closes still gets
                    // the event.
                    EventBus.getDefault().postSticky(ContinueMatchOrBackMainPageEvent())
                }
                finish()
            }
        }
        sendFriendRequestButton.setOnClick {
            // The id comes straight from the intent, so it is passed even when remoteUser is null.
            SendRedEnvelopeActivity.start(this, intent.getStringExtra(userIdKey), startFromMatch)
            finish()
        }
        closeButton.setOnClick {
            finish()
        }
        reportButton.setOnClick {
            reportDialog.attachToParent()
        }
        // Cached server constants are stored as JSON under "<prefix>-<class name>"
        // With nothing stored, getString returns null and Gson gives null, so the layout's own
        // texts stay.
        Gson().fromJson(localStore.defaultSharedPreferences.getString(localStoreConstantsKey + "-" + ConstantsResult::class.java.name, null), ConstantsResult::class.java)?.let {
            sendFriendRequestButton.text = it.redEnvelopeMessageButton
            messageTitleTextView.text = it.redEnvelopeMessageTitle
        }
    }


    override fun onBackPressed() {
        if (startFromMatch) {
            EventBus.getDefault().postSticky(ContinueMatchOrBackMainPageEvent())
        }
        super.onBackPressed()
    }

    companion object {
        /**
         * videoCallTime is in milliseconds; leaving startFromMatch false hides the red envelope
         * layout and posts no event on close.
         */
        fun start(context: Context, userId: String?, videoCallTime: Long, startFromMatch: Boolean = false) {
            val intent = Intent(context, VideoCallSummaryActivity::class.java)
            intent.putExtra(userIdKey, userId)
            intent.putExtra(videoCallTimeKey, videoCallTime)
            intent.putExtra(startFromMatchKey, startFromMatch)
            context.startActivity(intent)
        }
    }
}
