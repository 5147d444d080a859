/*
 * Tests the settings screen after a signed-in start that has cached the constants. It covers the
 * version label, the chat and web pages the entries open, and logout through a confirm dialog. The
 * update check runs first against TestServer, which reports no new version, then against a
 * separately launched server process that is given an apk to offer. Dialogs are reached through
 * the tag on the content view, and the download state is read from default preferences and the
 * shadowed DownloadManager.
 */
package com.quavarix.mianji.profile

import android.app.DownloadManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.downloadIdKey
import com.quavarix.mianji.constants.newVersionNameKey
import com.quavarix.mianji.constants.sessionIdKey
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.constants.webUrlKey
import com.quavarix.mianji.ui.chat.activity.ChatActivity
import com.quavarix.mianji.ui.login.LoginActivity
import com.quavarix.mianji.ui.user.activity.SettingActivity
import com.quavarix.mianji.ui.web.activity.WebViewActivity
import com.quavarix.mianji.util.StoragePaths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Signs in and runs openMain first, so the settings screen finds a ticket and cached
     * constants.
     */
    private fun openSettings(): SettingActivity {
        TestServer.signIn()
        openMain()
        return Robolectric.buildActivity(SettingActivity::class.java).setup().get()
    }

    private fun SettingActivity.tap(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun settingsShowTheVersionAndOpenFeedbackHelpAndBd() {
        val settings = openSettings()
        val constants = cachedConstants()!!
        // Expects version_info formatted with the literal 1.0.3.
        assertEquals(settings.getString(R.string.version_info, "1.0.3"), settings.findViewById<TextView>(R.id.versionInfoTextView).text.toString())
        settings.tap(R.id.feedBackTextView)
        // Polled rather than read once, so a chat start that comes later is still caught; the
        // first non-null intent is kept in chat.
        var chat: android.content.Intent? = null
        TestServer.waitFor { shadowOf(settings).nextStartedActivity?.also { chat = it } != null }
        // The chat's session id is the constants' feedbackUserId.
        assertEquals(ChatActivity::class.java.name to constants.feedbackUserId, chat!!.component!!.className to chat!!.getStringExtra(sessionIdKey))
        // Each tap is read straight from nextStartedActivity in order, so help is expected to open
        // first and BD second.
        val pages = listOf(R.id.helpTextView, R.id.bdTextView).map { settings.tap(it); shadowOf(settings).nextStartedActivity }
        assertEquals(listOf(WebViewActivity::class.java.name to constants.urlHelp, WebViewActivity::class.java.name to constants.urlBd),
                pages.map { it.component!!.className to it.getStringExtra(webUrlKey) })
    }

    @Test
    fun logoutAfterItsConfirmGoesToSignInWithTheStoredDataCleared() {
        val settings = openSettings()
        settings.tap(R.id.logoutTextView)
        // The dialog view is stored as the content view's tag; the cast fails if no dialog was put
        // there.
        val dialog = settings.findViewById<ViewGroup>(android.R.id.content).tag as View
        assertEquals(settings.getString(R.string.confirm_logout), dialog.findViewById<TextView>(R.id.titleTextView).text.toString())
        dialog.findViewById<View>(R.id.confirmButton).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // A null ticket shows the stored sign-in data was cleared when LoginActivity was started.
        assertNull(AppApplication.instance.localStore.getString(ticketKey))
    }

    @Test
    fun checkUpdateSaysThereIsNoneOrOffersTheDownload() {
        val settings = openSettings()
        settings.tap(R.id.checkUpdateTextView)
        // TestServer offers no newer version, so the first check ends in this toast.
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.no_new_version) }

        // a server that has a new version to offer
        val apk = File.createTempFile("mianji-1.0.4", ".apk").apply { writeBytes(byteArrayOf(1)) }
        // Starts the server jar by a path relative to the working directory, with two ports and
        // the apk path; inheritIO sends its output to the test's console.
        val server = ProcessBuilder("java", "-jar", "../stubs/server/target/stub-server.jar", "18090", "18091", "--apk", apk.path).inheritIO().start()
        try {
            // Polls until port 18090 accepts a connection, so the app is pointed at the server
            // only once it is listening.
            TestServer.waitFor { runCatching { java.net.Socket("127.0.0.1", 18090).close() }.isSuccess }
            System.setProperty("mianji.api.url", "http://127.0.0.1:18090")
            // A new SettingActivity is built after the property is set, and its check is the one
            // that goes to the launched server.
            val again = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
            again.tap(R.id.checkUpdateTextView)
            // The content tag becomes non-null only when the update dialog has been shown.
            TestServer.waitFor { again.findViewById<ViewGroup>(android.R.id.content).tag != null }
            val dialog = again.findViewById<ViewGroup>(android.R.id.content).tag as View
            // The expected title is the literal prefix plus the temp apk's name, which
            // createTempFile builds from mianji-1.0.4, a random middle part and .apk.
            assertEquals("新版本：" + apk.name, dialog.findViewById<TextView>(R.id.titleTextView).text.toString())
            dialog.findViewById<View>(R.id.confirmButton).performClick()
            val prefs = AppApplication.instance.localStore.defaultSharedPreferences
            val downloads = AppApplication.instance.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The download id is read from downloadIdKey; -1 is the default when none was saved.
            val request = shadowOf(downloads).getRequest(prefs.getLong(downloadIdKey, -1))
            assertEquals("http://127.0.0.1:18090/download/app.apk", request.let { shadowOf(it).uri.toString() })
            // The URL and the saved version name both use app.apk, not the temp file's name.
            assertEquals("app.apk", prefs.getString(newVersionNameKey, null))
            // where the finished-download receiver looks for it
            assertEquals(File(StoragePaths.downloadDirectory(), "app.apk").path, shadowOf(request).destination.path)
        } finally {
            // Restoring the URL and destroying the process in finally keeps later tests on
            // TestServer even after a failed assertion.
            System.setProperty("mianji.api.url", TestServer.URL)
            server.destroy()
        }
    }
}
