/*
 * Robolectric tests of the main screen's profile tab against TestServer. The first test signs in
 * and changes the profile on the server so it differs from the cached one. It then opens
 * MainActivity and waits for the server's nickname before checking the labels and the screen that
 * each control starts. The second test points the API at an address that does not answer and
 * checks that the values written into Realm beforehand stay on screen. Both tests find the tab's
 * views through the root view of vipPurchaseLayout.
 */
package com.quavarix.mianji.profile

import android.view.View
import android.widget.TextView
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.constants.unusedFunctionFlagKey
import com.quavarix.mianji.constants.webUrlKey
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.framework.retrofit.ProgressFileRequestBody
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.network.NetworkModule
import com.quavarix.mianji.ui.main.activity.MainActivity
import com.quavarix.mianji.ui.purchase.activity.PurchaseActivity
import com.quavarix.mianji.ui.user.activity.EditProfileActivity
import com.quavarix.mianji.ui.user.activity.SettingActivity
import com.quavarix.mianji.ui.web.activity.WebViewActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {

    /**
     * Reads the current text of the TextView with that id under root; if no view has the id, this
     * fails with an exception instead of returning an empty string.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    @Test
    fun profileTabShowsTheServerProfileAndOpensItsLinks() {
        TestServer.signIn()
        val app = AppApplication.instance
        val ticket = app.localStore.getString(ticketKey)
        // the server already holds a newer profile (with an avatar) than the cached one
        val file = File.createTempFile("avatar", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Uploads a three-byte temp file through the app's own upload service and blocks for the
        // first result, so the image id exists on the server before the modify call refers to it.
        val image = NetworkModule().uploadService.uploadImage(ProgressFileRequestBody(file.path))
                .flatMap(ResultToObservable()).toBlocking().first().image
        // GregorianCalendar months are zero-based, so 4 is May and the birth sent is 7 May 1990;
        // the info-text assertion below depends on this date.
        TestServer.call("/user/profile/modify", ticket, "nickname" to "Tab", "avatarImageId" to image.id!!,
                "birth" to java.util.GregorianCalendar(1990, 4, 7).timeInMillis)
        // Written to the same default preferences the app reads, before MainActivity is built, so
        // the screen sees the flag as true on its first setup.
        app.localStore.defaultSharedPreferences.edit().putBoolean(unusedFunctionFlagKey, true).apply()

        // The controller is kept, not just the activity, so the test can pause and resume it
        // later.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<View>(R.id.profileTabView).performClick()
        // The root view of a view known to be on the tab is the whole window, so every id on the
        // tab can be looked up from it.
        val page = main.findViewById<View>(R.id.vipPurchaseLayout).rootView
        // Both conditions are needed: the nickname shows the server profile replaced the cached
        // one, and the cached constants supply the promotion URL compared below.
        TestServer.waitFor { text(page, R.id.userNameTextView) == "Tab" && cachedConstants() != null }

        assert(text(page, R.id.userInfoTextView).contains("金牛座"))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.avatarAuthSuccessImageView).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.avatarAuthFailureTextView).visibility)
        assertEquals(main.getString(R.string.update_to_vip), text(page, R.id.vipPurchaseTextView))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.shareUnreadView).visibility)

        val opened = mutableListOf<String?>()
        // Each click is followed by nextStartedActivity, which takes that intent off the shadow's
        // queue, so each entry pairs one control with the screen it started; a missing web URL
        // extra appears as the text null.
        for (id in listOf(R.id.menuTextView, R.id.avatarImageView, R.id.vipPurchaseLayout, R.id.settingTextView, R.id.shareLayout)) {
            page.findViewById<View>(id).performClick()
            opened += shadowOf(main).nextStartedActivity.let { it.component?.className + " " + it.getStringExtra(webUrlKey) }
        }
        // Four screens without a URL extra, then the web view with the constants' promotion URL;
        // the lists are compared element by element, so the order of the clicked ids matters.
        assertEquals(listOf(EditProfileActivity::class, EditProfileActivity::class, PurchaseActivity::class, SettingActivity::class)
                .map { it.java.name + " null" } + (WebViewActivity::class.java.name + " " + cachedConstants()!!.urlPromotion), opened)
        // the share mark goes once the promotion page was opened
        controller.pause().resume()
        // The share mark is checked only after the pause and resume cycle above, not right after
        // the promotion page was started.
        assertEquals(View.INVISIBLE, page.findViewById<View>(R.id.shareUnreadView).visibility)
    }

    @Test
    fun aFailedRefreshKeepsTheCachedRejectedAvatarAndVip() {
        // Only the id of the signed-in user is used, to find its stored copy in Realm.
        val me = TestServer.signIn()
        // Writes the reject status and the VIP flag straight into the stored UserModel, so these
        // local values are all the screen has to show when the refresh fails.
        Realm.getDefaultInstance().executeTransaction { realm ->
            realm.where(UserModel::class.java).equalTo("id", me.id).findFirst()!!.apply {
                avatarCertStatus = "Reject"
                vip = true
            }
        }
        // The system property sets the API base; the finally block restores TestServer.URL so
        // later tests in the same JVM reach the test server even if an assertion fails.
        System.setProperty("mianji.api.url", "http://127.0.0.1:9")
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.findViewById<View>(R.id.profileTabView).performClick()
            // The network-error toast shows that the refresh has failed; the views are checked
            // only after it appears.
            TestServer.waitFor { ShadowToast.getTextOfLatestToast() == main.getString(R.string.network_error) }
            val page = main.findViewById<View>(R.id.vipPurchaseLayout).rootView
            // The Reject status hides the success icon and shows the failure label, and vip = true
            // selects the have_been_vip text, all from the values put into Realm above.
            assertEquals(View.GONE, page.findViewById<View>(R.id.avatarAuthSuccessImageView).visibility)
            assertEquals(View.VISIBLE, page.findViewById<View>(R.id.avatarAuthFailureTextView).visibility)
            assertEquals(main.getString(R.string.have_been_vip), text(page, R.id.vipPurchaseTextView))
        } finally {
            System.setProperty("mianji.api.url", TestServer.URL)
        }
    }
}
