/*
 * Drives the address book tab against TestServer. Three other users each send a paid red-envelope
 * request, and one request is accepted through the API first, so that user is already a friend.
 * Adapter items are flattened to user ids for comparison, and rows on screen are found by matching
 * each view holder's item. The test checks the order of requests, the count row and friends, then
 * accept, reject, a push-triggered reload and a reject that completes after a reload.
 */
package com.quavarix.mianji.user

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.redEnvelopeAmountKey
import com.quavarix.mianji.constants.redEnvelopeShowMessageKey
import com.quavarix.mianji.constants.userIdKey
import com.quavarix.mianji.data.user.model.FriendRequestModel
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.receiver.PushMessageReceiver
import com.quavarix.mianji.ui.main.activity.MainActivity
import com.quavarix.mianji.ui.user.activity.GetRedEnvelopeActivity
import com.quavarix.mianji.ui.user.activity.OtherUserProfileActivity
import com.quavarix.mianji.ui.user.addressbook.AddressBookFragment
import com.quavarix.mianji.view.d.BaseViewHolder
import com.tencent.android.tpush.XGPushTextMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The tall screen qualifier lets every row be among the RecyclerView's attached children, which is
 * where row() searches.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AddressBookTest {
    @Test
    fun requestsAndFriendsFromTheServer() {
        val me = TestServer.signIn()
        val (giver, giverUser) = TestServer.otherUser()
        val (asker, askerUser) = TestServer.otherUser()
        val (friend, friendUser) = TestServer.otherUser()
        // Only the giver's request carries 20; the asker's and the friend's use the default price.
        paidRequest(giver, me.id, 20f)
        paidRequest(asker, me.id)
        paidRequest(friend, me.id)
        // Finds the friend's request id by the id of its sender in the request list.
        val friendRequestId = TestServer.call("/friend?count=100", myTicket())["requestList"].asJsonArray
                .first { it.asJsonObject["fromUser"].asJsonObject["id"].asString == friendUser["id"].asString }.asJsonObject["id"].asString
        TestServer.call("/friend/request/accept", myTicket(), "id" to friendRequestId)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.v(R.id.addressBookTabView).performClick()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<AddressBookFragment>().single()
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.addressRecyclerView)
        // A request becomes its sender's id and a user becomes its id; anything else, such as the
        // Int in the friend count row, stays as it is.
        fun rows() = fragment.addressBookAdapter.items.map { if (it is FriendRequestModel) it.fromUser!!.id else if (it is UserModel) it.id else it }
        fun row(item: Any): android.view.View {
            // Idles the main looper first so pending layout runs and the attached holders match
            // the current items.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as BaseViewHolder }.first { it.getItem() == item }.itemView
        }
        // Four rows: two pending requests, the count row and one friend.
        TestServer.waitFor { rows().size == 4 }
        // Only the set of the first two is asserted, so the order between the two requests may
        // vary.
        assertEquals(setOf(giverUser["id"].asString, askerUser["id"].asString), rows().take(2).toSet())
        assertEquals(listOf(1, friendUser["id"].asString), rows().drop(2))
        // row(1) finds the row whose item equals the Int 1, and that row is a TextView.
        assertEquals("1 位好友", (row(1) as TextView).text.toString())

        // a friend row opens that user's profile
        row(fragment.addressBookAdapter.items[3]).performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(OtherUserProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(friendUser["id"].asString, profile.getStringExtra(userIdKey))

        // accept: the red envelope opens, and the giver becomes a friend
        val gift = fragment.addressBookAdapter.items.first { it is FriendRequestModel && it.fromUser!!.id == giverUser["id"].asString } as FriendRequestModel
        // The button is looked up inside the giver's row, so the accept acts on the 20-yuan
        // request.
        row(gift).v(R.id.acceptButton).performClick()
        // One request stays, the count becomes 2, and the friends are expected sorted by id, so
        // this also requires the adapter to order friends that way.
        TestServer.waitFor { rows() == listOf(askerUser["id"].asString, 2) + listOf(friendUser, giverUser).map { it["id"].asString }.sorted() }
        val envelope = shadowOf(activity).nextStartedActivity
        assertEquals(GetRedEnvelopeActivity::class.java.name, envelope.component!!.className)
        assertEquals(giverUser["id"].asString, envelope.getStringExtra(userIdKey))
        assertEquals(20f, envelope.getFloatExtra(redEnvelopeAmountKey, 0f))
        assertEquals(gift.redEnvelopeReceiveMessage, envelope.getStringExtra(redEnvelopeShowMessageKey))

        // reject removes the row
        row(fragment.addressBookAdapter.items[0]).v(R.id.rejectButton).performClick()
        // items[0] was the asker's request, the only one left; rejecting it leaves the count row
        // and two friends.
        TestServer.waitFor { rows().size == 3 }
        // With no requests left, the count row comes first and holds 2.
        assertEquals(2, rows()[0])

        // a friend-request push reloads the list
        val (late, lateUser) = TestServer.otherUser()
        paidRequest(late, me.id)
        // The payload's json field is itself a JSON string naming the request type; passing it to
        // the receiver directly has the same effect as a delivered push.
        PushMessageReceiver().onTextMessage(activity, XGPushTextMessage("", "", """{"json":"{\"type\":\"FriendRequestWithRedEnvelope\"}"}"""))
        TestServer.waitFor { rows().firstOrNull() == lateUser["id"].asString }

        // a reject that completes after a reload drops the reloaded row
        val shown = fragment.addressBookAdapter.items[0] as FriendRequestModel
        fragment.loadFriends()
        TestServer.waitFor { fragment.addressBookAdapter.items[0] !== shown }
        // The reject is given the object from before the reload and must still remove the row for
        // that request, leaving three rows.
        fragment.rejectFriendRequest(shown)
        TestServer.waitFor { rows().size == 3 }
    }
}
