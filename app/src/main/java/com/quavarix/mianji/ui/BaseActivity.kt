/*
 * Shared base for the app's screens: it locks portrait orientation, listens on the default
 * EventBus only while resumed, and owns a lazily opened Realm and a CompositeSubscription that are
 * released in onDestroy. Event handlers react to logout, incoming video calls and finished APK
 * downloads. The APK handler shows a lazily built dialog whose confirm button calls installApk
 * with the path the event supplied. downloadUpdate queues the APK with DownloadManager and records
 * its file name and download id in default preferences, while handleDeepLink dispatches app-scheme
 * URIs to sharing or a web view.
 */
package com.quavarix.mianji.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.a.a.a.wxshare.WXShare
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.appMessageChannel
import com.quavarix.mianji.constants.appName
import com.quavarix.mianji.constants.downloadIdKey
import com.quavarix.mianji.constants.messageEvent
import com.quavarix.mianji.constants.newVersionNameKey
import com.quavarix.mianji.constants.openUrlAction
import com.quavarix.mianji.constants.shareAction
import com.quavarix.mianji.constants.timelineChannel
import com.quavarix.mianji.data.constants.result.ConstantsResult
import com.quavarix.mianji.event.InstallApkEvent
import com.quavarix.mianji.event.LogoutEvent
import com.quavarix.mianji.event.VideoCallEvent
import com.quavarix.mianji.framework.logging.LoggerTagged
import com.quavarix.mianji.framework.share.ShareBuilder
import com.quavarix.mianji.network.AppCache
import com.quavarix.mianji.network.NetworkModule
import com.quavarix.mianji.service.GrpcConnectorService
import com.quavarix.mianji.ui.login.LoginActivity
import com.quavarix.mianji.ui.match.activity.MatchActivity
import com.quavarix.mianji.ui.video.activity.VideoActivity
import com.quavarix.mianji.ui.video.activity.VideoCallRequestActivity
import com.quavarix.mianji.ui.web.activity.WebViewActivity
import com.quavarix.mianji.util.StoragePaths
import com.quavarix.mianji.view.widget.AppDialog
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.defaultSharedPreferences
import org.jetbrains.anko.downloadManager
import rx.Subscription
import rx.subscriptions.CompositeSubscription

open class BaseActivity : FragmentActivity(), LoggerTagged {

    companion object {
        /**
         * Applies the given animations as the transition for the activity just started or
         * finished; a context that is not a FragmentActivity, such as an application context, is
         * ignored.
         */
        fun pendingTransition(context: Context, enterAnim: Int = R.anim.right_in, exitAnim: Int = R.anim.left_out) {
            if (context is FragmentActivity) {
                context.overridePendingTransition(enterAnim, exitAnim)
            }
        }
    }

    override val loggerTag: String
        get() = LoggerTagged.tagOf(this)

    /**
     * Null until getRealm first opens it; closed in onDestroy.
     */
    private var realm: Realm? = null
    /**
     * Zero means finish keeps the default transition; enterAnim and exitAnim are set together
     * through setPendingTransition.
     */
    private var enterAnim = 0
    private var exitAnim = 0
    /**
     * Set by onInstallApkEvent before the dialog appears and read by installApk when the user
     * confirms.
     */
    private var apkPath: String? = null

    val networkStore by lazy { NetworkModule() }

    val localStore by lazy { AppCache() }

    private var subscriptions = CompositeSubscription()
    /**
     * Built on first use and then reused, so each later InstallApkEvent re-attaches the same
     * dialog instead of creating another.
     */
    val updateAppDialog by lazy {
        AppDialog.from(window)
                .withContentLayout(R.layout.layout_confirm_or_cancel_dialog)
                .bindTexts(mutableMapOf(
                        R.id.titleTextView to getString(R.string.download_new_version_complete),
                        R.id.messageTextView to ""
                ))
                .bindEvents(mutableMapOf(
                        R.id.confirmButton to { dialog: AppDialog ->
                            dialog.dismiss()
                            installApk()
                        },
                        R.id.cancelButton to { dialog: AppDialog ->
                            dialog.dismiss()
                        }
                ))

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause means events reach only the foreground
        // activity, and dataReady stays true only while an activity is resumed.
        EventBus.getDefault().register(this)

        AppApplication.instance.dataReady = true
    }

    override fun onPause() {
        AppApplication.instance.dataReady = false

        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override fun onDestroy() {
        realm?.close()

        // Cancels every Rx subscription added through addSubscription so their callbacks stop
        // after destruction; an unsubscribed CompositeSubscription also unsubscribes anything
        // added to it later.
        subscriptions.unsubscribe()
        super.onDestroy()
    }

    fun addSubscription(subscription: Subscription) {
        subscriptions.add(subscription)
    }

    fun getRealm(): Realm {
        // Returns the cached instance while it is open; if it was never opened or has been closed,
        // a fresh default instance replaces it.
        val current = realm
        realm = if (current?.isClosed ?: true) {
            Realm.getDefaultInstance()
        } else {
            current!!
        }
        return realm!!
    }

    open fun handleDeepLink(uri: Uri?) {
        if (uri == null) {
            return
        }

        // Only URIs whose scheme equals appName are handled; the host selects the action and
        // unknown hosts fall through with no effect.
        if (appName == uri.getScheme()) {
            if (messageEvent == uri.host) {
                // Message events need no handling here.
            } else if (shareAction == uri.host) {
                val shareBuilder = ShareBuilder(
                        url = uri.getQueryParameter("link"),
                        title = uri.getQueryParameter("title"),
                        description = uri.getQueryParameter("desc"),
                        thumb = R.mipmap.app_icon,
                        linkId = uri.getQueryParameter("linkId"))

                val target = uri.getQueryParameter("target")
                // Only the timelineChannel target sets toTimeline; appMessageChannel, a missing
                // target or any other value all give false.
                shareBuilder.toTimeline = when (target) {
                    appMessageChannel -> false
                    timelineChannel -> true
                    else -> false
                }

                AppApplication.instance.currentShare = shareBuilder

                WXShare().share(shareBuilder)
            } else if (openUrlAction == uri.host) {
                WebViewActivity.start(this, uri.getQueryParameter("link"))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LogoutEvent) {
        // Clears every key in these preferences, not just login data, before stopping the
        // connector service and opening the login screen.
        localStore.defaultSharedPreferences.edit().clear().apply()
        GrpcConnectorService.stop(this)
        LoginActivity.start(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VideoCallEvent) {
        // Activities already in a match or call flow ignore the event; any other resumed activity
        // opens the call request screen with the call and user id.
        if (this is MatchActivity || this is VideoCallRequestActivity || this is VideoActivity) {

        } else {
            VideoCallRequestActivity.start(this, videoCall = event.videoCall, userId = event.userId)
        }
    }

    fun setPendingTransition(enter: Int, exit: Int) {
        enterAnim = enter
        exitAnim = exit
    }

    override fun finish() {
        super.finish()
        // The override runs only when both animations are non-zero, so setting an enter animation
        // with exit left at 0 keeps the default transition.
        if (enterAnim != 0 && exitAnim != 0) {
            overridePendingTransition(enterAnim, exitAnim)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInstallApkEvent(event: InstallApkEvent) {
        apkPath = event.apkPath
        updateAppDialog.attachToParent()
    }

    /**
     * Opens apkPath with the package-archive MIME type so the system installer handles it; the
     * path must already have been set by onInstallApkEvent.
     */
    fun installApk() {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(Uri.parse(apkPath), "application/vnd.android.package-archive")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    fun downloadUpdate(constantsModel: ConstantsResult) {
        // When the download directory cannot be ensured and the result is null, nothing is queued
        // or saved.
        val result = StoragePaths.ensureFileDir()

        if (result != null) {
            val uri = Uri.parse(constantsModel.urlAndroidAPK)
            // The name is the text after the last slash, so a URL ending in /files/app-2.apk gives
            // app-2.apk, which names both the destination file and the stored preference value.
            val apkName = constantsModel.urlAndroidAPK.split("/").last()

            val request = DownloadManager.Request(uri)

            request.setDestinationUri(Uri.fromFile(java.io.File(StoragePaths.downloadDirectory(), apkName)))

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setTitle(getString(R.string.app_name))
            request.setDescription(constantsModel.updateDetails)

            val downloadId = downloadManager.enqueue(request)

            // Written with commit, so both values are on disk by the time this method returns.
            defaultSharedPreferences.edit().putString(newVersionNameKey, apkName).commit()
            defaultSharedPreferences.edit().putLong(downloadIdKey, downloadId).commit()
        }
    }
}
