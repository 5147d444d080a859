/*
 * Drives the main screen under Robolectric against TestServer, which each test signs in to first.
 * One test checks the home tab's match button colour, the online count and that a click starts
 * MatchActivity. Another forces the stored user's avatar status to "Reject" and checks that a
 * dialog opens instead. The third sends 101 texts from a second account and follows them through
 * the session tab: stored in Realm, gone from the server's list, refetched after a
 * NewChatMessageEvent, opened as a chat and deleted by long press. Fetches finish asynchronously,
 * so the checks poll through TestServer.waitFor.
 */
package com.quavarix.mianji.chat

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.sessionIdKey
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.data.chat.model.SessionModel
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.event.NewChatMessageEvent
import com.quavarix.mianji.ui.chat.activity.ChatActivity
import com.quavarix.mianji.ui.main.activity.MainActivity
import com.quavarix.mianji.ui.match.activity.MatchActivity
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Reads the stored ticket so the test can call the server as the signed-in user; the !! fails at
 * once if no sign-in stored one.
 */
fun myTicket() = AppApplication.instance.localStore.getString(ticketKey)!!

@RunWith(RobolectricTestRunner::class)
class MainPagesTest {
    @Test
    fun homePageTakesTheConstantsAndStartsMatching() {
        TestServer.signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<View>(R.id.matchButton)
        // The cast on the next line needs the GradientDrawable background, so the test polls until
        // the screen has set it.
        TestServer.waitFor { button.background is GradientDrawable }
        assertEquals(Color.parseColor("#FF5A5F"), (button.background as GradientDrawable).color!!.defaultColor)
        val count = activity.findViewById<TextView>(R.id.userCountTextView)
        assertEquals(Color.parseColor("#666666"), count.currentTextColor)
        assert(count.text.endsWith("人在线"))

        // nextStartedActivity takes the most recent start off the shadow's queue, so it only sees
        // what this click started.
        button.performClick()
        assertEquals(MatchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun rejectedAvatarGetsTheDialogInsteadOfMatching() {
        val me = TestServer.signIn()
        val realm = Realm.getDefaultInstance()
        // Queries again on every call, so each check reads the row as currently stored.
        fun user() = realm.where(UserModel::class.java).equalTo("id", me.id).findFirst()!!
        // The marker nickname shows when the screen's profile refresh has rewritten the row. The
        // rejection is written only after that, so the click sees the rejected status.
        realm.executeTransaction { user().nickname = "stale" }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // once the profile refresh has landed, the avatar is rejected
        TestServer.waitFor(20000) { user().nickname != "stale" }
        realm.executeTransaction { user().avatarCertStatus = "Reject" }
        realm.close()
        activity.findViewById<View>(R.id.matchButton).performClick()
        // A null next start means the click opened no screen.
        assertNull(shadowOf(activity).nextStartedActivity)
        // The dialog view is kept as the tag of the content view, and its title carries the
        // not-passed message.
        assertEquals(activity.getString(R.string.avatar_cert_state_not_pass_for_match),
                (activity.findViewById<View>(android.R.id.content).tag as View).findViewById<TextView>(R.id.titleTextView).text.toString())
    }

    @Test
    fun sessionListFetchesUnreadPagesAndOpensOrDeletesSessions() {
        TestServer.signIn()
        val me = AppApplication.instance.localStore.getString(com.quavarix.mianji.constants.currentUserIdKey)!!
        val (other, otherUser) = TestServer.otherUser()
        // Sends texts 0 to 100 from the other account, and the wait below requires all 101 to
        // arrive unread.
        repeat(101) { TestServer.call("/chat/send/text", other, "toUserId" to me, "text" to "hello $it") }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.sessionTabView).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.sessionRecyclerView)
        val realm = Realm.getDefaultInstance()
        fun session() = realm.where(SessionModel::class.java).equalTo("id", otherUser["id"].asString).findFirst()
        // The session id is the other user's id. The wait ends only when Realm counts every text
        // unread and the list has rendered its single row.
        TestServer.waitFor { session()?.unreadMessageCount == 101 && list.childCount == 1 }
        assertEquals(101, session()!!.messages.size)
        // Waits until the server's chat list for this user is empty, meaning the fetched messages
        // no longer sit there.
        TestServer.waitFor { TestServer.call("/chat", myTicket())["list"].asJsonArray.size() == 0 }
        val row = list.getChildAt(0)
        assertEquals("101", row.findViewById<TextView>(R.id.unreadCountTextView).text.toString())
        // The row shows the latest text, "hello 100", from the last index of repeat(101).
        assertEquals("hello 100", row.findViewById<TextView>(R.id.messageTextView).text.toString())

        // a new-message event fetches again
        TestServer.call("/chat/send/text", other, "toUserId" to me, "text" to "one more")
        // Posted straight onto the shared EventBus, the event makes the screen fetch again, which
        // raises the unread count to 102 and shows the new text.
        EventBus.getDefault().post(NewChatMessageEvent())
        TestServer.waitFor { session()!!.unreadMessageCount == 102 && (list.getChildAt(0).findViewById<TextView>(R.id.messageTextView)).text == "one more" }

        list.getChildAt(0).performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The chat screen receives the session id, which here is the other user's id.
        assertEquals(otherUser["id"].asString, chat.getStringExtra(sessionIdKey))

        // A long press shows the delete option, and its click removes the session from both Realm
        // and the list.
        list.getChildAt(0).performLongClick()
        activity.findViewById<View>(R.id.deleteTextView).performClick()
        TestServer.waitFor { session() == null && list.childCount == 0 }
        realm.close()
    }
}
