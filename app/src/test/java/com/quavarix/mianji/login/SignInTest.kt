/*
 * Covers how the user gets into the app: the splash NavigationActivity, LoginActivity's guide and
 * WeChat sign-in through WXEntryActivity, and the terms and privacy links. Tests call
 * TestServer.start when no user should be signed in and TestServer.signIn when one should. They
 * idle the main looper wherever a screen moves on after a delay. Checks read what landed in
 * localStore, on the server and in Realm: guid, ticket, current user id and user record.
 */
package com.quavarix.mianji.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.currentUserIdKey
import com.quavarix.mianji.constants.domain
import com.quavarix.mianji.constants.guidKey
import com.quavarix.mianji.constants.privacyPolicyUrl
import com.quavarix.mianji.constants.termsOfServiceUrl
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.ui.login.LoginActivity
import com.quavarix.mianji.ui.login.NavigationActivity
import com.quavarix.mianji.ui.main.activity.MainActivity
import com.quavarix.mianji.ui.web.activity.WebViewActivity
import com.quavarix.mianji.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @After fun release() = releaseScreens()

    /**
     * A getter, so every use reads the application's current store.
     */
    private val store get() = AppApplication.instance.localStore

    @Test
    fun splashStoresGuidThenOpensSignInWithoutTicketOrMainWithOne() {
        TestServer.start()
        val splash = Robolectric.buildActivity(NavigationActivity::class.java).setup().get()
        // The guid is written to the domain-named preferences asynchronously, so the test waits
        // for it before moving the clock.
        TestServer.waitFor { splash.getSharedPreferences(domain, Context.MODE_PRIVATE).getString(guidKey, null) != null }
        // Advancing the looper clock one second runs navigation the splash queued with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)

        // Once signed in, a ticket exists, so the same splash opens MainActivity instead.
        TestServer.signIn()
        val link = Uri.parse("mianji://openUrl?link=http%3A%2F%2F127.0.0.1%3A18080%2Fpage%2Fhelp")
        val again = Robolectric.buildActivity(NavigationActivity::class.java, Intent().setData(link)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val main = shadowOf(again).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The deep link passes through to MainActivity unchanged as intent data.
        assertEquals(link, main.data)
    }

    @Test
    fun weChatSignInStoresTicketAndUserThenOpensMain() {
        TestServer.start()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Moves the guide to its third page, where only the third indicator dot is visible.
        login.findViewById<ViewPager>(R.id.guideViewPager).currentItem = 2
        val dots = login.findViewById<android.view.ViewGroup>(R.id.indicatorLayout)
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.VISIBLE), (0..2).map { dots.getChildAt(it).findViewById<View>(R.id.indicatorView).visibility })

        login.findViewById<View>(R.id.startLoginButton).performClick()
        val auth = shadowOf(login).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, auth.component!!.className)
        // Building WXEntryActivity from the captured intent completes the auth round trip, after
        // which the login screen starts MainActivity.
        Robolectric.buildActivity(WXEntryActivity::class.java, auth).setup()
        TestServer.waitFor { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        val userId = store.getString(currentUserIdKey)!!
        // The server profile for the stored ticket must belong to the stored user id.
        val me = TestServer.call("/user/profile/view", store.getString(ticketKey))["user"].asJsonObject
        assertEquals(userId, me["id"].asString)
        // Realm also holds a current-user record with that id.
        AppApplication.instance.localStore.getCurrentUser(io.realm.Realm.getDefaultInstance())!!.let { assertEquals(userId, it.id) }
    }

    @Test
    fun cancelledAuthSendsNoConnectRequest() {
        TestServer.start()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.startLoginButton).performClick()
        // Takes the auth start off the queue, so the later null check sees only starts made after
        // the response.
        shadowOf(login).nextStartedActivity
        // A hand-built response intent; WXEntryActivity must finish at once on it.
        val cancelled = Intent().setClassName(login, WXEntryActivity::class.java.name)
                .putExtra("_wxapi_command_type", 1).putExtra("_wxapi_err_code", -2)
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, cancelled).setup().get()
        assertEquals(true, entry.isFinishing)
        // Half a second plus an idle gives any connect request time to complete before the checks.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(store.getString(ticketKey))
        assertNull(shadowOf(login).nextStartedActivity)
        // The progress overlay is hidden again after the response.
        assertEquals(View.INVISIBLE, login.findViewById<View>(R.id.progressLayout).visibility)
    }

    @Test
    fun termsAndPrivacyLinksOpenTheirPages() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Each link must start WebViewActivity. Building that screen shows which URL it loads.
        for ((id, url) in listOf(R.id.termOfServiceTextView to termsOfServiceUrl, R.id.privacyPolicyTextView to privacyPolicyUrl)) {
            login.findViewById<View>(id).performClick()
            val page = shadowOf(login).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, page.component!!.className)
            val web = Robolectric.buildActivity(WebViewActivity::class.java, page).setup().get()
            assertEquals(url, shadowOf(web.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
            // Advances the clock so delayed work from this page finishes before the next link.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }
}
