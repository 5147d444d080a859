/*
 * Shows another user's profile and lets the viewer block or unblock them, report them, open a
 * chat, send a friend request with a red envelope, or accept or reject an incoming request.
 * onCreate seeds userModel from the local Realm record for the userId extra so the header can draw
 * at once. Each onResume repaints from that cached state and then fetches the server profile,
 * which replaces profileResult and userModel and repaints again. fillView turns the block, friend
 * and pending-request flags into button visibility. Every network action updates these flags or
 * reloads the profile when it completes.
 */
package com.quavarix.mianji.ui.user.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.startFromChatViewKey
import com.quavarix.mianji.constants.userIdKey
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.data.user.model.FriendRequestModel
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.data.user.result.ProfileResult
import com.quavarix.mianji.device.ToastHelper
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.framework.retrofit.ErrorHandler
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.ui.chat.activity.ChatActivity
import com.quavarix.mianji.util.appLoad
import com.quavarix.mianji.util.setOnClick
import com.quavarix.mianji.view.widget.AppDialog
import com.quavarix.mianji.view.widget.EnvelopeCardLayout
import com.quavarix.mianji.view.widget.ReportListLayout
import rx.android.schedulers.AndroidSchedulers

class OtherUserProfileActivity : BaseActivity() {
    companion object {

        /**
         * Stores the target id and the fromChat flag as extras. The flag later makes the chat
         * button finish this screen instead of opening another ChatActivity.
         */
        fun start(context: Context, userId: String?, fromChat: Boolean = false) {
            val intent = Intent(context, OtherUserProfileActivity::class.java)
            intent.putExtra(userIdKey, userId)
            intent.putExtra(startFromChatViewKey, fromChat)
            context.startActivity(intent)
            BaseActivity.pendingTransition(context)
        }
    }

    /**
     * Comes from Realm in onCreate and is replaced by the server user after each profile load. It
     * is null when the extra is empty or no local record matches, and fillView then draws nothing.
     */
    var userModel: UserModel? = null
    /**
     * Stays null until the first profile load succeeds, so the friend-request section and the
     * accept and reject buttons stay inert until then.
     */
    var profileResult: ProfileResult? = null

    /**
     * Built on the first report click. reportView's callback reads this dialog only when it fires,
     * and by then the dialog already exists.
     */
    val reportDialog: AppDialog by lazy {
        AppDialog.from(window)
                .withContent(reportView)
    }

    /**
     * Captures userModel's id when first created, so later profile loads do not change the id held
     * by an already built layout.
     */
    val reportView by lazy {
        ReportListLayout(this, userModel?.id)
                .apply {
                    reportCallback = {
                        reportDialog.dismiss()
                    }
                }
    }

    /**
     * Built once and reused. Confirming runs blockUser before closing the dialog.
     */
    val blackUserDialog by lazy {
        AppDialog.from(window)
                .withContentLayout(R.layout.layout_message_confirm_dialog)
                .bindTexts(mutableMapOf(R.id.messageTextView to getString(R.string.confirm_to_block_user)))
                .bindEvents(mutableMapOf(
                        R.id.cancelButton to { dialog: AppDialog ->
                            dialog.dismiss()
                        },
                        R.id.confirmButton to { dialog: AppDialog ->
                            blockUser()
                            dialog.dismiss()
                        }))
    }

    fun bindListeners() {
        findViewById<View>(R.id.titleBarLayout).findViewById<RelativeLayout>(R.id.backLayout).setOnClick {
            this@OtherUserProfileActivity.finish()
        }

        findViewById<Button>(R.id.blackUserButton).setOnClick {
            userModel?.apply {
                // Unblocking runs straight away, while blocking first goes through the
                // confirmation dialog.
                if (block) {
                    addSubscription(networkStore.userService.unblockUser(id)
                            .flatMap(ResultToObservable())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({

                            }, {
                                ErrorHandler.handle(it)
                            }, {
                                // Friend is cleared as well, so fillView takes the not-friend path
                                // and labels the button black_someone.
                                userModel?.block = false
                                userModel?.friend = false
                                fillView()
                                ToastHelper.showToastRes(R.string.unblock_success)
                            }))
                } else {
                    blackUserDialog.attachToParent()
                }
            }
        }

        findViewById<Button>(R.id.sendFriendRequestButton).setOnClick {
            profileResult?.user?.run {
                // The user is saved locally before SendRedEnvelopeActivity starts, because that
                // screen receives only the id.
                localStore.saveRealmModel(this)
                SendRedEnvelopeActivity.start(this@OtherUserProfileActivity, id)
            }
        }

        findViewById<Button>(R.id.startChatButton).setOnClick {
            // When opened from a chat, finishing returns to that chat instead of stacking a new
            // one.
            if (intent.getBooleanExtra(startFromChatViewKey, false)) {
                finish()
            } else {
                ChatActivity.start(this, profileResult?.user?.id)
            }

        }

        findViewById<EnvelopeCardLayout>(R.id.envelopeCardLayout).findViewById<Button>(R.id.acceptButton).setOnClick {
            // Acts on the same friendRequest object that fillView put into the envelope card. It
            // does nothing while there is no loaded request.
            profileResult?.friendRequest?.run {
                acceptFriendRequest(this)
            }
        }
        findViewById<EnvelopeCardLayout>(R.id.envelopeCardLayout).findViewById<Button>(R.id.rejectButton).setOnClick {
            profileResult?.friendRequest?.run {
                rejectFriendRequest(this)
            }
        }
        findViewById<Button>(R.id.reportButton).setOnClick {
            reportDialog.attachToParent()
        }
    }

    fun blockUser() {
        userModel?.run {
            addSubscription(networkStore.userService.blockUser(id)
                    .flatMap(ResultToObservable())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({

                    }, {
                        ErrorHandler.handle(it)
                    }, {
                        // Only block is set. fillView then hides both action buttons and returns
                        // before reaching the friend branch.
                        userModel?.block = true
                        fillView()
                        ToastHelper.showToastRes(R.string.block_success)
                    }))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPendingTransition(R.anim.left_in, R.anim.right_out)
        setContentView(R.layout.activity_other_user_profile)
        val database = getRealm()
        val userId = intent.getStringExtra(userIdKey)
        // An empty or missing id skips the query. A missing record leaves userModel null until the
        // server profile arrives.
        userModel = if (userId.isNullOrEmpty()) null else database.where(UserModel::class.java)
                .equalTo("id", userId)?.findFirst()
        initTitleBar()
        bindListeners()
    }

    override fun onResume() {
        super.onResume()
        // Painting cached data first gives an immediate view, and loadProfile repaints it once the
        // server answers. Because this runs on every resume, results from the envelope screens
        // appear on return.
        fillView()
        loadProfile()
    }


    fun loadProfile() {
        // Reads the id from the intent rather than from userModel, so the load works even when no
        // local record existed.
        addSubscription(networkStore.userService.userProfileView(intent.getStringExtra(userIdKey))
                .flatMap(ResultToObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    profileResult = it
                    // A null user in the result sets userModel to null. fillView then returns
                    // without touching the views, which keep their previous state.
                    userModel = profileResult?.user
                    fillView()
                }, {
                    ErrorHandler.handle(it)
                }))
    }

    fun initTitleBar() {
        findViewById<View>(R.id.titleBarLayout).run {
            findViewById<ImageView>(R.id.backImageView).setImageResource(R.mipmap.back_chevron)
            findViewById<TextView>(R.id.titleTextView).text = getString(R.string.personal_info)
        }
    }

    fun fillView() {
        log { " fillView block:${userModel?.block}" }
        userModel?.run {
            val profileHeaderLayout = findViewById<View>(R.id.profileHeaderLayout)
            profileHeaderLayout.findViewById<TextView>(R.id.userNameTextView).setText(nickname)
            profileHeaderLayout.findViewById<ImageView>(R.id.avatarImageView).appLoad(
                    avatarImage,
                    ImageSizeConstants.SQUARE_BIG_SIZE,
                    R.mipmap.default_avatar)
            findViewById<TextView>(R.id.userInfoTextView).text = getString(R.string.age_and_zodiac_and_location, age, zodiac, location)

            var blackButton = findViewById<Button>(R.id.blackUserButton)

            // Picks the label: a blocked user gets unblack_user, a friend gets black_user, and
            // anyone else gets black_someone.
            blackButton.text = if (block) getString(R.string.unblack_user) else if (friend) getString(R.string.black_user) else getString(R.string.black_someone)

            //已经被拉黑
            if (block) {
                findViewById<Button>(R.id.sendFriendRequestButton).visibility = View.INVISIBLE
                findViewById<Button>(R.id.startChatButton).visibility = View.INVISIBLE
                return
            }

            //已经成为朋友
            if (friend) {
                findViewById<Button>(R.id.sendFriendRequestButton).visibility = View.INVISIBLE
                findViewById<Button>(R.id.startChatButton).visibility = View.VISIBLE
                findViewById<EnvelopeCardLayout>(R.id.envelopeCardLayout).visibility = View.GONE
                return
            }

            // This section needs the server result. Before it arrives, only the header and the
            // block button are refreshed.
            profileResult?.run {

                //未成为好友
                findViewById<Button>(R.id.startChatButton).visibility = View.INVISIBLE
                var friendRequestButton = findViewById<Button>(R.id.sendFriendRequestButton)
                friendRequestButton.visibility = View.VISIBLE

                // A pending outgoing request shows a gray button labelled
                // have_sent_friend_request. Otherwise the button uses the theme colour and reads
                // send_friend_request.
                if (hasPendingFriendRequest) {
                    friendRequestButton.setBackgroundResource(R.drawable.shape_gray_corner_btn)
                    friendRequestButton.text = getString(R.string.have_sent_friend_request)
                } else {
                    friendRequestButton.setBackgroundResource(R.drawable.shape_theme_color_corner_btn)
                    friendRequestButton.text = getString(R.string.send_friend_request)
                }

                var envelopeCardLayout = findViewById<EnvelopeCardLayout>(R.id.envelopeCardLayout)
                // The card appears only when the server sent an incoming request. It receives that
                // request model to display.
                if (profileResult?.friendRequest == null) {
                    envelopeCardLayout.visibility = View.GONE
                } else {
                    envelopeCardLayout.visibility = View.VISIBLE
                    envelopeCardLayout.requestModel = profileResult?.friendRequest
                }
            }

        }
    }


    fun acceptFriendRequest(requestModel: FriendRequestModel) {
        addSubscription(networkStore.userService.acceptFriendRequest(requestModel.id)
                .flatMap(ResultToObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    log { "acceptFriendRequest success" }
                }, {
                    ErrorHandler.handle(it)
                }, {
                    // The sender is written through both store methods before
                    // GetRedEnvelopeActivity opens with the envelope amount and message.
                    requestModel.fromUser?.run {
                        localStore.saveRealmModel(this)
                        localStore.saveUserModel(this)
                        GetRedEnvelopeActivity.start(this@OtherUserProfileActivity, id, requestModel.redEnvelopeAmount, requestModel.redEnvelopeReceiveMessage)
                    }

                    // Reloads the profile so that the view reflects the new friendship state
                    // returned by the server.
                    loadProfile()
                }))
    }

    fun rejectFriendRequest(requestModel: FriendRequestModel) {
        addSubscription(networkStore.userService.rejectFriendRequest(requestModel.id)
                .flatMap(ResultToObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    log { "rejectFriendRequest success" }
                }, {
                    ErrorHandler.handle(it)
                }, {
                    // Reloads the profile so that fillView hides the envelope card once the server
                    // no longer returns the request.
                    loadProfile()
                }))
    }
}
