package com.quavarix.mianji.ui.chat.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.quavarix.mianji.constants.MessageType
import com.quavarix.mianji.constants.ViewTypes
import com.quavarix.mianji.data.chat.model.ChatMessageModel
import com.quavarix.mianji.framework.logging.LoggerTagged
import com.quavarix.mianji.ui.chat.holder.BaseChatMessageHolder
import com.quavarix.mianji.ui.chat.holder.FooterViewHolder
import com.quavarix.mianji.ui.chat.holder.LocalUserImageViewHolder
import com.quavarix.mianji.ui.chat.holder.LocalUserTextViewHolder
import com.quavarix.mianji.ui.chat.holder.NoticeViewHolder
import com.quavarix.mianji.ui.chat.holder.RedEnvelopeAcceptLocalViewHolder
import com.quavarix.mianji.ui.chat.holder.RedEnvelopeAcceptViewHolder
import com.quavarix.mianji.ui.chat.holder.RemoteUserImageViewHolder
import com.quavarix.mianji.ui.chat.holder.RemoteUserTextViewHolder
import com.quavarix.mianji.view.recycler.BaseViewHolder
import io.realm.OrderedRealmCollection

/**
 * Always shows one footer row after the messages. All holders share the one binder from viewPool.
 */
class ChatMessageAdapter(private val data: OrderedRealmCollection<ChatMessageModel>) :
        RecyclerView.Adapter<BaseChatMessageHolder>(), LoggerTagged {

    val viewPool = BaseViewHolder.RealmAdapterBinder()

    // (sent by me, message type) -> view type
    private val viewTypes: Map<Pair<Boolean, String>, Int> = mutableMapOf<Pair<Boolean, String>, Int>().apply {
        put(Pair(true, MessageType.TEXT), ViewTypes.LOCAL_TEXT)
        put(Pair(true, MessageType.IMAGE), ViewTypes.LOCAL_IMAGE)
        put(Pair(false, MessageType.TEXT), ViewTypes.REMOTE_TEXT)
        put(Pair(false, MessageType.IMAGE), ViewTypes.REMOTE_IMAGE)
        put(Pair(false, MessageType.NOTICE), ViewTypes.REMOTE_NOTICE)
        put(Pair(false, MessageType.VIDEO_CALL), ViewTypes.REMOTE_VIDEO_CALL)
        put(Pair(false, MessageType.SYSTEM), ViewTypes.REMOTE_SYSTEM)
        put(Pair(false, MessageType.VOICE), ViewTypes.REMOTE_VOICE)
        put(Pair(false, MessageType.RED_ENVELOPE_ACCEPT), ViewTypes.REMOTE_RED_ENVELOPE_ACCEPT)
        put(Pair(true, MessageType.RED_ENVELOPE_ACCEPT), ViewTypes.LOCAL_RED_ENVELOPE_ACCEPT)
    }

    // one extra item at the end for the footer
    private val footerCount = 1

    override fun onBindViewHolder(holder: BaseChatMessageHolder?, position: Int) {
        // The footer row has no message, so nothing is bound to it. With 3 messages, itemCount is
        // 4 and position 3 is the footer.
        if (position != itemCount - footerCount && holder != null) {
            if (position > 1) {
                // The holder gets the preceding message before its own one.
                holder.bindPrevious(data.get(position - 1))
            }
            holder.bind(data.get(position))
        }
    }

    /**
     * View types without a case here, such as NONE, voice or video call, get no holder, and null
     * is returned.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseChatMessageHolder? {
        val holder: BaseChatMessageHolder = when (viewType) {
            ViewTypes.LOCAL_TEXT -> LocalUserTextViewHolder.create(parent)
            ViewTypes.REMOTE_TEXT -> RemoteUserTextViewHolder.create(parent)
            ViewTypes.LOCAL_IMAGE -> LocalUserImageViewHolder.create(parent)
            ViewTypes.REMOTE_IMAGE -> RemoteUserImageViewHolder.create(parent)
            ViewTypes.REMOTE_RED_ENVELOPE_ACCEPT -> RedEnvelopeAcceptViewHolder.create(parent)
            ViewTypes.LOCAL_RED_ENVELOPE_ACCEPT -> RedEnvelopeAcceptLocalViewHolder.create(parent)
            ViewTypes.REMOTE_NOTICE -> NoticeViewHolder.create(parent)
            ViewTypes.REMOTE_SYSTEM -> NoticeViewHolder.create(parent)
            ViewTypes.FOOTER -> FooterViewHolder.create(parent)
            else -> return null
        }
        holder.setBinder(viewPool)
        return holder
    }

    override fun getItemCount(): Int {
        return data.size + footerCount
    }

    /**
     * Falls back to NONE when the message has no sender or its (flag, type) pair is not in
     * viewTypes.
     */
    override fun getItemViewType(position: Int): Int {
        var viewType = ViewTypes.NONE
        if (position == itemCount - footerCount) {
            viewType = ViewTypes.FOOTER
        } else {
            val model = data.get(position)
            // A red envelope accept is keyed on whether the message sender differs from the
            // envelope's sender, not on sender.me. Equal ids give (false, type) and the remote
            // layout.
            if (model.type == MessageType.RED_ENVELOPE_ACCEPT) {
                model.sender?.let { sender ->
                    val notEnvelopeSender = !model.redEnvelopeRedEnvelopeSenderId.equals(sender.id)
                    viewType = viewTypes[Pair(notEnvelopeSender, model.type)] ?: ViewTypes.NONE
                }
            } else {
                model.sender?.let { sender ->
                    viewType = viewTypes[Pair(sender.me, model.type)] ?: ViewTypes.NONE
                }
            }
        }
        return viewType
    }
}
