/*
 * Drives WebViewActivity through the shadow WebView, calling its webViewClient and webChromeClient
 * directly as a WebView would. After a signed-in launch it checks the ticket cookie and the title.
 * It checks that plain links load in place while openUrl links open a new screen with their query
 * intact. It checks that a share link starts WXEntryActivity and is counted by the server. It then
 * checks that the file chooser returns the picked image or an empty array, and that recreating the
 * screen keeps a single page fragment.
 */
package com.quavarix.mianji.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.time.Duration
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.constants.webUrlKey
import com.quavarix.mianji.ui.web.activity.WebViewActivity
import com.a.a.a.b.webview.WebViewFragment
import com.quavarix.mianji.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    @After fun release() = releaseScreens()

    @Test
    fun webPageSetsCookieShowsTitleFollowsLinksSharesAndPicksFiles() {
        TestServer.signIn()
        val ticket = AppApplication.instance.localStore.getString(ticketKey)
        val url = TestServer.URL + "/page/help"
        val screen = Robolectric.buildActivity(WebViewActivity::class.java,
                Intent(AppApplication.instance, WebViewActivity::class.java).putExtra(webUrlKey, url)).setup()
        val page = screen.get()
        val web = page.findViewById<WebView>(R.id.webView)
        val shadow = shadowOf(web)
        assertEquals(url, shadow.lastLoadedUrl)
        // The ticket is set as cookie t for the page's URL by the time the page loads.
        assertEquals("t=$ticket", CookieManager.getInstance().getCookie(url))

        shadow.webChromeClient.onReceivedTitle(web, "help")
        assertEquals("help", page.findViewById<TextView>(R.id.titleTextView).text.toString())

        // A plain http link loads in the same WebView instead of starting a screen.
        shadow.webViewClient.shouldOverrideUrlLoading(web, TestServer.URL + "/page/bd")
        assertEquals(TestServer.URL + "/page/bd", shadow.lastLoadedUrl)
        // links keep their own query
        val vip = TestServer.URL + "/page/vip?a=1&b=2"
        // Uri.encode keeps the link's & and = inside the link parameter, so the started screen
        // gets the full URL.
        shadow.webViewClient.shouldOverrideUrlLoading(web, "mianji://openUrl?link=" + Uri.encode(vip))
        assertEquals(vip, shadowOf(page).nextStartedActivity.getStringExtra(webUrlKey))

        // A unique id makes the server's share count for this link start from nothing.
        val linkId = "link-" + System.nanoTime()
        shadow.webViewClient.shouldOverrideUrlLoading(web, "mianji://share?link=" + Uri.encode(vip) +
                "&title=Help&desc=Read&linkId=$linkId&target=wechatTimeLine")
        // The share is stored on the application before the thumbnail loads.
        assertEquals(vip, AppApplication.instance.currentShare!!.url)
        System.gc() // the image loader holds its target weakly
        // Picasso hands the thumbnail over after a short batching delay on the looper clock
        TestServer.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shadowOf(AppApplication.instance).peekNextStartedActivity() != null }
        val share = shadowOf(AppApplication.instance).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, share.component!!.className)
        Robolectric.buildActivity(WXEntryActivity::class.java, share).setup()
        // each poll counts one share too: the app's report makes the count one more than the polls
        var polls = 0
        // For example, the first poll expects 2: its own count plus the app's report. Each later
        // poll raises the expected count by one.
        TestServer.waitFor { TestServer.call("/stat/share/wx-timeline", ticket, "linkId" to linkId)["count"].asInt == ++polls + 1 }

        var picked: Array<Uri>? = null
        // Passing null file-chooser parameters is enough for the screen to start an image pick.
        shadow.webChromeClient.onShowFileChooser(web, ValueCallback { picked = it }, null)
        val pick = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        val image = Uri.parse("content://media/external/images/media/7")
        // Answering the pick with the image URI delivers exactly that one-element array to the
        // callback.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        assertTrue(picked!!.contentEquals(arrayOf(image)))
        // a picker that answers without an image selects none
        shadow.webChromeClient.onShowFileChooser(web, ValueCallback { picked = it }, null)
        // A cancelled result with an empty intent must still call back, with an empty array.
        shadowOf(page).receiveResult(shadowOf(page).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals(0, picked!!.size)

        // a re-created screen shows the one page it had
        val again = screen.recreate().get()
        // Counts WebViewFragment instances in the re-created screen's fragment manager.
        assertEquals(1, again.supportFragmentManager.fragments.count { it is WebViewFragment })
    }
}
