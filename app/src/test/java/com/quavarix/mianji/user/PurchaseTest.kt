/*
 * Follows the VIP purchase path from the profile tab's VIP entry to PurchaseActivity. Its web
 * fragment loads the constants' VIP URL, and its list shows the server's plans with one checked.
 * Payment runs twice through PayTask, first unpaid and then with answerPaid set, after which the
 * profile tab must show the VIP label. answerPaid is static and shared with other tests, so the
 * After method resets it.
 */
package com.quavarix.mianji.user

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.localStoreConstantsKey
import com.quavarix.mianji.data.constants.result.ConstantsResult
import com.quavarix.mianji.ui.main.activity.MainActivity
import com.quavarix.mianji.ui.purchase.activity.PurchaseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    @After
    fun unpaid() {
        PayTask.answerPaid = false
    }

    @Test
    fun vipPlansAndPayment() {
        TestServer.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val prefs = AppApplication.instance.localStore.defaultSharedPreferences
        // The same key that cachedConstants in the profile package reads, built here directly.
        val key = localStoreConstantsKey + "-" + ConstantsResult::class.java.name
        // The profile tab is used only after the constants are cached.
        TestServer.waitFor { prefs.getString(key, null) != null }
        main.get().v(R.id.profileTabView).performClick()
        main.get().v(R.id.vipPurchaseLayout).performClick()
        // The VIP entry only records a start intent; that intent is then used to build
        // PurchaseActivity.
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(PurchaseActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()

        // the VIP page in its web container
        val web = activity.supportFragmentManager.findFragmentById(R.id.webContainerLayout)!!.view!!.findViewById<WebView>(R.id.webView)
        assertEquals(Gson().fromJson(prefs.getString(key, null), ConstantsResult::class.java).urlVip, shadowOf(web).lastLoadedUrl)

        // the plans, the first checked; a tap checks another
        val plans = TestServer.call("/billing/vip", myTicket())["list"].asJsonArray.map { it.asJsonObject["name"].asString }
        // The plan names, fetched from the server with the signed-in ticket, give the expected
        // list order.
        val list = activity.findViewById<RecyclerView>(R.id.purchaseRecyclerView)
        fun checked(): List<Boolean> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            return (0 until list.childCount).map { list.getChildAt(it).v(R.id.checkStateImageView).visibility == View.VISIBLE }
        }
        TestServer.waitFor { list.childCount == plans.size }
        assertEquals(plans, (0 until list.childCount).map { list.getChildAt(it).text(R.id.purchaseNameTextView) })
        // The first plan starts checked and the rest unchecked; this needs at least one plan, and
        // the next assertion needs at least two, or List gets a negative size.
        assertEquals(listOf(true) + List(plans.size - 1) { false }, checked())
        list.getChildAt(1).performClick()
        assertEquals(listOf(false, true) + List(plans.size - 2) { false }, checked())

        // buy: unpaid through the Alipay stand-in, then paid when the test sets it
        activity.v(R.id.purchaseButton).performClick()
        // The unpaid answer ends in this toast text.
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "支付取消" }
        PayTask.answerPaid = true
        Thread.sleep(350) // past the app's click debounce (wall clock)
        activity.v(R.id.purchaseButton).performClick()
        TestServer.waitFor { ShadowToast.getTextOfLatestToast() == "支付成功" }
        // The VIP label is polled after the pause and resume, since it is not expected to change
        // at once.
        main.pause().resume()
        TestServer.waitFor { main.get().text(R.id.vipPurchaseTextView) == main.get().getString(R.string.have_been_vip) }
    }
}
