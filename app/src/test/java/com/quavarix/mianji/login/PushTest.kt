/*
 * Tests how the app handles push broadcasts and finished downloads. push builds the broadcast the
 * app's push receiver listens for, nests a JSON payload as a string inside custom_content, and
 * idles the main looper so the receiver has run. The first test registers itself on EventBus to
 * collect events posted while a screen is resumed. It then pauses the screen and checks the
 * notifications shown instead: chat messages share one notification with a running count, and a
 * friend request gets its own. The second test stores a download id through downloadUpdate and
 * checks that only that id's completion opens the install dialog.
 */
package com.quavarix.mianji.login

import android.app.NotificationManager
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.downloadIdKey
import com.quavarix.mianji.event.FriendRequestWithRedEnvelopeEvent
import com.quavarix.mianji.event.NewChatMessageEvent
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.ui.login.LoginActivity
import com.quavarix.mianji.ui.login.NavigationActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @After fun release() = releaseScreens()

    private val app get() = AppApplication.instance
    /**
     * Collects events in arrival order, which is the order asserted.
     */
    val events = mutableListOf<Any>()

    @Subscribe fun on(event: NewChatMessageEvent) { events += event }
    @Subscribe fun on(event: FriendRequestWithRedEnvelopeEvent) { events += event }

    private fun push(type: String, from: String?, content: String) {
        // Built by string templates, so a null from becomes the text "null" in both fields.
        val json = "{\"type\":\"$type\",\"jumpUrl\":\"mianji://message?from=$from\",\"fromUserId\":\"$from\"}"
        // setPackage limits delivery to the app's own receivers.
        app.sendBroadcast(Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(app.packageName)
                .putExtra("title", "mianji").putExtra("content", content)
                .putExtra("custom_content", com.google.gson.JsonObject().apply { addProperty("json", json) }.toString()))
        // Runs the receiver's queued main-thread work before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pushPostsItsEventInForegroundAndNotifiesInBackground() {
        val screen: ActivityController<LoginActivity> = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // Registered only while the foreground pushes are sent, and unregistered in finally even
        // if the assertion fails.
        EventBus.getDefault().register(this)
        try {
            push("NewChatMessage", "u1", "hi")
            push("FriendRequestWithRedEnvelope", "u2", "red")
            assertEquals(listOf(NewChatMessageEvent::class.java, FriendRequestWithRedEnvelopeEvent::class.java), events.map { it.javaClass })
        } finally {
            EventBus.getDefault().unregister(this)
        }
        // With the screen paused, later pushes produce notifications rather than events.
        screen.pause()
        push("NewChatMessage", "u1", "hi")
        push("NewChatMessage", "u1", "again")
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // The two chat pushes leave a single notification.
        assertEquals(1, notifications.size)
        val open = shadowOf(notifications[0].contentIntent).savedIntent
        assertEquals(NavigationActivity::class.java.name, open.component!!.className)
        assertEquals("mianji://message?from=u1", open.dataString)
        // The second push updated that notification, which now shows the chat count so far and the
        // latest text.
        assertEquals("[2] again", shadowOf(notifications[0]).contentText.toString())
        // a friend request gets its own notification, and later chat messages leave it in place
        push("FriendRequestWithRedEnvelope", "u2", "red")
        push("NewChatMessage", "u1", "third")
        assertEquals(setOf("[3] third", "red"), shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .allNotifications.map { shadowOf(it).contentText.toString() }.toSet())
    }

    @Test
    fun finishedDownloadOfTheStoredIdBringsUpTheInstallDialog() {
        TestServer.start()
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Fetches the constants from the server and blocks for the first result, handing
        // downloadUpdate what it expects.
        screen.downloadUpdate(screen.networkStore.constantsService.fetchConstants().flatMap(ResultToObservable()).toBlocking().first())
        // Reads the id downloadUpdate stored; -1 if none was stored.
        val id = app.localStore.defaultSharedPreferences.getLong(downloadIdKey, -1)
        val done = { download: Long ->
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A completion for a different id must be ignored, so no confirm button appears.
        done(id + 1)
        assertNull(screen.window.decorView.findViewById<View>(R.id.confirmButton))
        // The completion for the stored id opens the dialog.
        done(id)
        assertEquals(screen.getString(R.string.download_new_version_complete), screen.findViewById<TextView>(R.id.titleTextView).text.toString())
        screen.findViewById<View>(R.id.confirmButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(screen).nextStartedActivity
        // Confirming starts an install intent with the APK MIME type and a URI ending in app.apk.
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("app.apk", install.data!!.lastPathSegment)
    }
}
