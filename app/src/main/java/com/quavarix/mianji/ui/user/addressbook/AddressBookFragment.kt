/*
 * Shows one scrolling list that mixes pending friend requests, a friend-count header and the
 * friends themselves, all held in the items of a single UserListAdapter. The click handlers are
 * attached to the adapter in onCreate, and the adapter is bound to the RecyclerView in
 * onViewCreated. The list is fetched again on every resume and on each
 * FriendRequestWithRedEnvelopeEvent. Accepting or rejecting a request calls the service and then
 * drops that request's row. Accepting also stores the sender locally, may open the red envelope
 * screen, and reloads the list.
 */
package com.quavarix.mianji.ui.user.addressbook

import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.quavarix.mianji.R
import com.quavarix.mianji.data.user.model.FriendRequestModel
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.event.FriendRequestWithRedEnvelopeEvent
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.framework.retrofit.ErrorHandler
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.ui.BaseFragment
import com.quavarix.mianji.ui.user.activity.GetRedEnvelopeActivity
import com.quavarix.mianji.ui.user.activity.OtherUserProfileActivity
import com.quavarix.mianji.ui.user.adapter.UserListAdapter

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.android.schedulers.AndroidSchedulers

class AddressBookFragment : BaseFragment() {

    /**
     * Lazy, so the listeners set in onCreate and the RecyclerView bound in onViewCreated use the
     * same adapter instance, even when the view is created again.
     */
    val addressBookAdapter: UserListAdapter by lazy { UserListAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val adapter = addressBookAdapter

        // The row click hands over the row's item, and only UserModel rows react. Request rows and
        // the count header ignore the tap.
        adapter.holderConfig.clickListener = {
            if (it is UserModel) {
                localStore.saveRealmModel(it)
                // 进入个人主页
                OtherUserProfileActivity.start(activity, it.id)
            }
        }
        // These listeners are keyed by child view id, so they fire only for the accept and reject
        // buttons inside a request row.
        adapter.holderConfig.clickListeners[R.id.acceptButton] = {
            if (it is FriendRequestModel) {
                acceptFriendRequest(it)
            }
        }
        adapter.holderConfig.clickListeners[R.id.rejectButton] = {
            if (it is FriendRequestModel) {
                rejectFriendRequest(it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_address_book, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // title bar
        val titleBarLayout = this.view!!.findViewById<View>(R.id.titleBarLayout)
        titleBarLayout.findViewById<TextView>(R.id.titleTextView).text = getString(R.string.address_book)

        // address list
        val addressRecyclerView = this.view!!.findViewById<RecyclerView>(R.id.addressRecyclerView)
        addressRecyclerView.adapter = addressBookAdapter
        addressRecyclerView.layoutManager = LinearLayoutManager(activity)
        addressRecyclerView.itemAnimator = DefaultItemAnimator()
    }

    override fun onResume() {
        super.onResume()

        // Reloading on each resume refreshes the list after returning from the profile or red
        // envelope screens.
        loadFriends()
    }

    fun loadFriends() {
        networkStore.userService
                .friend()
                .flatMap(ResultToObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    val adapter = addressBookAdapter

                    // Old rows are cleared only if the response has at least one non-null list. If
                    // both are null, the rows already shown stay. If requestList is empty and list
                    // is null, the list ends up empty.
                    if (result.requestList != null || result.list != null) {
                        adapter.items.clear()
                    }

                    val requestList = result.requestList
                    if (requestList != null) {
                        if (requestList.isNotEmpty()) {
                            adapter.items.addAll(requestList)
                        }
                    }

                    val list = result.list
                    if (list != null) {
                        if (list.isNotEmpty()) {
                            // The header item is an Int holding the friend count, placed after the
                            // requests. With two requests and three friends the items are req1,
                            // req2, 3, f1, f2, f3. An empty friend list adds no header.
                            adapter.items.add(list.size) // 好友标题栏
                            adapter.items.addAll(list)
                        }
                    }

                    // The whole list is rebuilt, so the change is announced as a full data-set
                    // change rather than per item.
                    adapter.notifyDataSetChanged()
                }, { ErrorHandler.handle(it) })
                .let { addSubscription(it) }
    }

    fun acceptFriendRequest(requestModel: FriendRequestModel) {
        networkStore.userService.acceptFriendRequest(requestModel.id)
                .flatMap(ResultToObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ log { "acceptFriendRequest success" } }, { ErrorHandler.handle(it) },
                        {

                            // 移除待同意好友
                            val adapter = addressBookAdapter
                            // The index is taken before removal so notifyItemRemoved targets the
                            // row that was shown.
                            // A reload may have replaced the row or already dropped it.
                            val requestIndex = adapter.items.indexOfFirst { it is FriendRequestModel && it.id == requestModel.id }
                            // This work runs in the completion callback, so an error from the
                            // service leaves the request row on screen.
                            if (requestIndex >= 0) {
                                adapter.items.removeAt(requestIndex)
                                adapter.notifyItemRemoved(requestIndex)
                            }

                            // 本地保存好友
                            val friendUser = requestModel.fromUser
                            // When the request has no sender user, nothing is saved and no red
                            // envelope screen opens, but the list is still reloaded below.
                            if (friendUser != null) {
                                localStore.saveRealmModel(friendUser)
                                localStore.saveUserModel(friendUser)

                                // 进入领取红包页面
                                GetRedEnvelopeActivity.start(activity,
                                        friendUser.id,
                                        requestModel.redEnvelopeAmount,
                                        requestModel.redEnvelopeReceiveMessage)
                            }

                            // 刷新好友列表
                            loadFriends()
                        })
                .let { addSubscription(it) }
    }

    fun rejectFriendRequest(requestModel: FriendRequestModel) {
        networkStore.userService.rejectFriendRequest(requestModel.id)
                .flatMap(ResultToObservable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ log { "rejectFriendRequest success" } }, { ErrorHandler.handle(it) }, {
                    // 移除待同意好友
                    val adapter = addressBookAdapter
                    // The row is found by request id, not by its old position, because a reload
                    // may have shifted or removed it since the tap.
                    val requestIndex = adapter.items.indexOfFirst { it is FriendRequestModel && it.id == requestModel.id }
                    if (requestIndex >= 0) {
                        adapter.items.removeAt(requestIndex)
                        adapter.notifyItemRemoved(requestIndex)
                    }
                })
                .let { addSubscription(it) }
    }

    /**
     * MAIN delivery means loadFriends starts on the main thread, and its results are observed
     * there too before touching the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FriendRequestWithRedEnvelopeEvent) {
        loadFriends()
    }
}
