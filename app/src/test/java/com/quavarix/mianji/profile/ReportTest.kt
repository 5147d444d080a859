/*
 * Checks the report flow on another user's profile. After sign-in and cached constants, the other
 * user is saved locally and OtherUserProfileActivity is opened for that user. The report button
 * then lays out one TextView per report type in the constants, followed by a cancel entry. Tapping
 * a type shows the success toast, removes the list and records a report that the server counts.
 */
package com.quavarix.mianji.profile

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.userIdKey
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.ui.user.activity.OtherUserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReportTest {

    @Test
    fun aReportTypeTapSendsTheReportAndClosesTheList() {
        TestServer.signIn()
        openMain()
        val (otherTicket, other) = TestServer.otherUser()
        // the profile screen is opened for a user the app has met (address book, chat or match)
        AppApplication.instance.localStore.saveRealmModel(Gson().fromJson(other, UserModel::class.java))
        val intent = Intent(AppApplication.instance, OtherUserProfileActivity::class.java).putExtra(userIdKey, other["id"].asString)
        val profile = Robolectric.buildActivity(OtherUserProfileActivity::class.java, intent).setup().get()

        profile.findViewById<View>(R.id.reportButton).performClick()
        val list = profile.reportView
        val items = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<TextView>()
        // Each reportType entry is a map whose first value is the label shown; cancel comes last,
        // so the item count is the number of types plus one.
        assertEquals(cachedConstants()!!.reportType.map { it.values.first() } + profile.getString(R.string.cancel), items.map { it.text.toString() })

        // Index 1 is the second report type when reportType has at least two entries; with a
        // single type it would be the cancel entry.
        items[1].performClick()
        assertEquals(profile.getString(R.string.report_success), ShadowToast.getTextOfLatestToast())
        // Advances the main looper by one second so that removing the list can run before
        // attachment is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After this, the other user reports the same target with otherTicket; the poll is needed
        // because the app sends its report asynchronously.
        assertFalse(list.isAttachedToWindow)
        // the server counted it: a second report of the same user is its second
        TestServer.waitFor { TestServer.call("/user/report", otherTicket, "userId" to other["id"].asString, "type" to "Other")["reportCount"].asInt >= 2 }
    }
}
