package com.quavarix.mianji.ui.chat.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quavarix.mianji.R
import com.quavarix.mianji.data.Result
import com.quavarix.mianji.data.chat.model.SessionModel
import com.quavarix.mianji.data.chat.result.ChatMessageResult
import com.quavarix.mianji.data.chat.result.SessionIdsResult
import com.quavarix.mianji.event.NewChatMessageEvent
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.framework.retrofit.ErrorHandler
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.ui.BaseFragment
import com.quavarix.mianji.ui.chat.activity.ChatActivity
import com.quavarix.mianji.ui.chat.adapter.SessionAdapter
import com.quavarix.mianji.view.widget.AppDialog
import io.realm.Realm
import io.realm.Sort
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class ChatSessionFragment : BaseFragment() {

    private var sessionAdapter: SessionAdapter? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_chat_session, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val results = getRealm().where(SessionModel::class.java)
                .findAll()
                .sort("createTimeMillis", Sort.DESCENDING)
        sessionAdapter = SessionAdapter(results)
        sessionAdapter?.holderConfig?.clickListener = { item ->
            if (item is SessionModel) {
                ChatActivity.start(activity, item.id)
            }
        }
        sessionAdapter?.holderConfig?.longClickListeners?.put(R.id.rootLayout, {
            if (it is SessionModel) {
                AppDialog.from(activity.window)
                        .withContentLayout(R.layout.layout_chat_image_message_menu)
                        .bindEvents(mutableMapOf(
                                R.id.deleteTextView to { dialog: AppDialog -> deleteSession(dialog, it) }
                        ))
                        .attachToParent()
            }
        })

        view!!.findViewById<View>(R.id.titleBarLayout)
                .findViewById<TextView>(R.id.titleTextView).text = getString(R.string.message)
        view.findViewById<RecyclerView>(R.id.sessionRecyclerView).layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.sessionRecyclerView).adapter = sessionAdapter
        loadUnreadMessages()
    }

    fun loadUnreadMessages(cursorId: String? = null) {
        networkStore.chatService.getUnreadMessage(cursorId)
                .subscribeOn(Schedulers.newThread())
                .flatMap(ResultToObservable())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(UnreadMessagesHandler(), ErrorLoggerLoad)
    }

    fun archiveSessions(ids: List<String>, cursorId: String?) {
        networkStore.chatService
                .archiveSessions(ids)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<Result<SessionIdsResult>> {
                    // Fetch the next page when the server reports more messages
                    if (!cursorId.isNullOrEmpty()) {
                        loadUnreadMessages(cursorId)
                    }
                    log { "Archive success" }
                }, ErrorLogger)
    }

    private inner class UnreadMessagesHandler : Action1<ChatMessageResult> {

        override fun call(result: ChatMessageResult?) {
            handleMessagesResult(result!!)
        }

        private fun handleMessagesResult(result: ChatMessageResult) {
            val messages = result.list
            localStore.saveMessageModel(messages, {
                val ids = messages!!.mapNotNull { it.id }
                archiveSessions(ids, result.nextCursorId)
            })
        }

    }

    private object ErrorLogger : Action1<Throwable> {
        override fun call(t: Throwable) {
            ErrorHandler.handle(t)
        }
    }

    private object ErrorLoggerLoad : Action1<Throwable> {
        override fun call(t: Throwable) {
            ErrorHandler.handle(t)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(@Suppress("UNUSED_PARAMETER") event: NewChatMessageEvent) {
        loadUnreadMessages()
    }

    fun deleteSession(dialog: AppDialog, sessionModel: SessionModel) {
        dialog.dismiss()
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction(SessionDeleteTransaction(sessionModel))
        realm.close()
    }

    private class SessionDeleteTransaction(private val model: SessionModel) : Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.where(SessionModel::class.java)
                    .equalTo("id", model.id)
                    .findFirst()
                    .deleteFromRealm()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
