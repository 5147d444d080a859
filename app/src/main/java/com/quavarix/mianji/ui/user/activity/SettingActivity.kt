/*
 * Shows the settings screen, with a title bar, version text and rows for logout, feedback, help,
 * the bd page and an update check. The help, bd and feedback rows read a ConstantsResult cached in
 * shared preferences as JSON, while the update check fetches constants from the network instead.
 * Feedback and update checks run Rx subscriptions registered through addSubscription, unwrapped by
 * ResultToObservable and observed on the main thread, with errors sent to ErrorHandler. Logout
 * only posts an EventBus event after confirmation.
 */
package com.quavarix.mianji.ui.user.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.Gson
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.localStoreConstantsKey
import com.quavarix.mianji.data.constants.result.ConstantsResult
import com.quavarix.mianji.device.ToastHelper
import com.quavarix.mianji.event.LogoutEvent
import com.quavarix.mianji.framework.retrofit.ErrorHandler
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.ui.chat.activity.ChatActivity
import com.quavarix.mianji.ui.web.activity.WebViewActivity
import com.quavarix.mianji.util.setOnClick
import com.quavarix.mianji.view.widget.AppDialog

import kotlinx.android.synthetic.main.activity_setting_activity.*

import org.greenrobot.eventbus.EventBus

import rx.android.schedulers.AndroidSchedulers

class SettingActivity : BaseActivity() {

    /**
     * The activity is opened with the right_in/left_out pair, and onCreate hands the reverse pair
     * to the base class for when it closes.
     */
    companion object Launcher {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
            BaseActivity.pendingTransition(context, R.anim.right_in, R.anim.left_out)
        }
    }

    /**
     * Built once, on the first logout tap, then reused for every later tap; the message text is
     * left blank, so only the title shows.
     */
    val confirmLogoutDialog: AppDialog by lazy {
        AppDialog.from(window)
                .withContentLayout(R.layout.layout_confirm_or_cancel_dialog)
                .bindEvents(mutableMapOf(
                        Pair(R.id.confirmButton, { dialog: AppDialog ->
                            dialog.dismiss()
                            // The dismiss runs before the event is posted, so the dialog is gone
                            // whatever the event handlers do.
                            postLogoutEvent()
                        }),
                        Pair(R.id.cancelButton, { dialog: AppDialog ->
                            dialog.dismiss()
                        })
                ))
                .bindTexts(mutableMapOf(
                        Pair(R.id.titleTextView, getString(R.string.confirm_logout)),
                        Pair(R.id.messageTextView, "")
                ))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPendingTransition(R.anim.left_in, R.anim.right_out)
        setContentView(R.layout.activity_setting_activity)
        setupTitleBar()
        setupClickListeners()
    }


    fun setupTitleBar() {
        (titleBarLayout.findViewById(R.id.backLayout) as RelativeLayout).setOnClick { finish() }
        (titleBarLayout.findViewById(R.id.backImageView) as ImageView).setImageResource(R.mipmap.back_chevron)
        (titleBarLayout.findViewById(R.id.titleTextView) as TextView).text = getString(R.string.setting)
        // The version text is a literal in this code, not read from the installed package.
        versionInfoTextView.text = getString(R.string.version_info, "1.0.3")
    }


    fun setupClickListeners() {
        (titleBarLayout.findViewById(R.id.backLayout) as RelativeLayout).setOnClick { finish() }
        // Each tap attaches the same lazily created dialog instance.
        logoutTextView.setOnClick { confirmLogoutDialog.attachToParent() }
        feedBackTextView.setOnClick {
            // Constants are cached in preferences as JSON, keyed by prefix and class name
            val constantsResult = Gson().fromJson(
                    localStore.defaultSharedPreferences.getString(localStoreConstantsKey + "-" + ConstantsResult::class.java.name, null),
                    ConstantsResult::class.java)
            // Gson returns null for a null JSON string, so if no constants are cached, or
            // feedbackUserId is null, the tap does nothing.
            constantsResult?.feedbackUserId?.let {
                // Fetches the feedback user's profile, unwraps the result, and moves to the main
                // thread before touching views.
                addSubscription(networkStore.userService.userProfileView(it)
                        .flatMap(ResultToObservable())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // The fetched user is saved locally first, and then the chat opens
                            // with that user's id.
                            localStore.saveUserModel(it.user)
                            ChatActivity.start(this, it.user.id)
                        }, {
                            // On any failure no chat is opened and the error goes to the shared
                            // handler.
                            ErrorHandler.handle(it)
                        })
                )
            }
        }
        helpTextView.setOnClick {
            val constantsResult = Gson().fromJson(
                    localStore.defaultSharedPreferences.getString(localStoreConstantsKey + "-" + ConstantsResult::class.java.name, null),
                    ConstantsResult::class.java)
            // If nothing is cached, constantsResult is null, and a null URL is passed on
            // unchanged.
            WebViewActivity.start(this, constantsResult?.urlHelp)
        }
        bdTextView.setOnClick {
            val constantsResult = Gson().fromJson(
                    localStore.defaultSharedPreferences.getString(localStoreConstantsKey + "-" + ConstantsResult::class.java.name, null),
                    ConstantsResult::class.java)
            WebViewActivity.start(this, constantsResult?.urlBd)
        }
        checkUpdateTextView.setOnClick {
            // Reads constants fresh from the server rather than from the preference cache, and
            // this path does not write them back to that cache.
            addSubscription(networkStore.constantsService.fetchConstants()
                    .flatMap(ResultToObservable())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (result.hasUpdateVersionMinor) {
                            // A new dialog is built on every check that finds an update, unlike
                            // the logout dialog, and its title shows updateDetails.
                            val dialog = AppDialog.from(window)
                                    .withContentLayout(R.layout.layout_confirm_or_cancel_dialog)
                                    .bindTexts(mutableMapOf(
                                            Pair(R.id.titleTextView, result.updateDetails),
                                            Pair(R.id.messageTextView, "")
                                    ))
                                    .bindEvents(mutableMapOf(
                                            Pair(R.id.confirmButton, { dialog: AppDialog ->
                                                dialog.dismiss()
                                                // The dialog is dismissed first, then the whole
                                                // constants result goes to downloadUpdate.
                                                downloadUpdate(result)
                                            }),
                                            Pair(R.id.cancelButton, { dialog: AppDialog ->
                                                dialog.dismiss()
                                            })
                                    ))
                            dialog.attachToParent()
                        } else
                            ToastHelper.showToastRes(R.string.no_new_version)
                    }, {
                        ErrorHandler.handle(it)
                    })
            )
        }
    }


    /**
     * Only announces the logout on the default EventBus; nothing in this activity clears data or
     * closes itself.
     */
    fun postLogoutEvent() {
        EventBus.getDefault().post(LogoutEvent())
    }
}
