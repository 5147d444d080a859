/*
 * Feeds the chat message list from a Realm ordered collection, with one extra row at the end.
 * getItemViewType turns each message into a view type from two things: whether it counts as local,
 * and its type string, looked up in viewTypes. onCreateViewHolder turns that view type into a
 * holder and configures it. onBindViewHolder then gives the holder the message and the message
 * before it. Positions below data.size map straight to data indexes.
 */
package com.quavarix.mianji.ui.chat.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.quavarix.mianji.constants.image as imageType
import com.quavarix.mianji.constants.info as infoType
import com.quavarix.mianji.constants.notice as noticeType
import com.quavarix.mianji.constants.redEnvelopeRequestAccept as redEnvelopeRequestAcceptType
import com.quavarix.mianji.constants.text as textType
import com.quavarix.mianji.constants.videoCall as videoCallType
import com.quavarix.mianji.constants.voice as voiceType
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
import com.quavarix.mianji.ui.chat.holder.ImageMessageViewHolder
import com.quavarix.mianji.ui.chat.holder.TextMessageViewHolder
import com.quavarix.mianji.view.d.BaseViewHolder
import io.realm.OrderedRealmCollection

/**
 * Always shows one footer row after the messages. All holders share the one binder from holderConfig.
 */
class ChatMessageAdapter(private val data: OrderedRealmCollection<ChatMessageModel>) :
        RecyclerView.Adapter<BaseChatMessageHolder>(), LoggerTagged {

    /**
     * It is public, so code that owns the adapter can reach the binder that onCreateViewHolder
     * gives to each holder.
     */
    val holderConfig = BaseViewHolder.RealmAdapterBinder()

    // (sent by me, message type) -> view type
    private val viewTypes: Map<Pair<Boolean, String>, Int> = mutableMapOf<Pair<Boolean, String>, Int>().apply {
        put(Pair(true, textType), ViewTypes.LOCAL_TEXT)
        put(Pair(true, imageType), ViewTypes.LOCAL_IMAGE)
        put(Pair(false, textType), ViewTypes.REMOTE_TEXT)
        put(Pair(false, imageType), ViewTypes.REMOTE_IMAGE)
        // Notice, video call, info and voice have keys only for false. If one of these types is
        // flagged true, or a type has no key at all, the lookup misses and getItemViewType returns
        // NONE.
        put(Pair(false, noticeType), ViewTypes.REMOTE_NOTICE)
        put(Pair(false, videoCallType), ViewTypes.REMOTE_VIDEO_CALL)
        put(Pair(false, infoType), ViewTypes.REMOTE_SYSTEM)
        put(Pair(false, voiceType), ViewTypes.REMOTE_VOICE)
        // For this type the Boolean is not sender.me but whether the envelope's sender id differs
        // from the message sender's id, as computed in getItemViewType.
        put(Pair(false, redEnvelopeRequestAcceptType), ViewTypes.REMOTE_RED_ENVELOPE_ACCEPT)
        put(Pair(true, redEnvelopeRequestAcceptType), ViewTypes.LOCAL_RED_ENVELOPE_ACCEPT)
    }

    // one extra item at the end for the footer
    private val footerCount = 1

    override fun onBindViewHolder(holder: BaseChatMessageHolder?, position: Int) {
        // The footer sits at position data.size. For example, with 3 messages itemCount is 4 and
        // position 3 is the footer, which is never bound. A null holder is also skipped.
        if (position != itemCount - footerCount && holder != null) {
            // The holder gets the preceding message before its own one; the first row has none.
            holder.setPreviousMessage(if (position > 0) data.get(position - 1) else null)
            // This index is valid because the footer check above limits position to below
            // data.size.
            holder.bindItem(data.get(position))
        }
    }

    /**
     * View types without a case here, such as NONE or voice, get a notice row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseChatMessageHolder? {
        val holder: BaseChatMessageHolder = when (viewType) {
            ViewTypes.LOCAL_TEXT -> LocalUserTextViewHolder.create(parent)
            ViewTypes.REMOTE_TEXT -> TextMessageViewHolder.create(parent)
            ViewTypes.LOCAL_IMAGE -> LocalUserImageViewHolder.create(parent)
            ViewTypes.REMOTE_IMAGE -> ImageMessageViewHolder.create(parent)
            ViewTypes.REMOTE_RED_ENVELOPE_ACCEPT -> RedEnvelopeAcceptViewHolder.create(parent)
            ViewTypes.LOCAL_RED_ENVELOPE_ACCEPT -> RedEnvelopeAcceptLocalViewHolder.create(parent)
            ViewTypes.REMOTE_NOTICE -> NoticeViewHolder.create(parent)
            // System and video call rows use the same holder as notices; only the view type
            // differs.
            ViewTypes.REMOTE_SYSTEM -> NoticeViewHolder.create(parent)
            ViewTypes.REMOTE_VIDEO_CALL -> NoticeViewHolder.create(parent)
            ViewTypes.FOOTER -> FooterViewHolder.create(parent)
            else -> NoticeViewHolder.create(parent)
        }
        // The binder is attached before the holder is returned, so it is in place before the first
        // bindItem call.
        holder.configure(holderConfig)
        return holder
    }

    override fun getItemCount(): Int {
        // With an empty collection this returns 1, and the footer alone sits at position 0.
        return data.size + footerCount
    }

    override fun getItemViewType(position: Int): Int {
        // Stays NONE when the message has no sender or the (flag, type) pair has no key.
        var viewType = ViewTypes.NONE
        if (position == itemCount - footerCount) {
            viewType = ViewTypes.FOOTER
        } else {
            val model = data.get(position)
            // Red-envelope accept messages are split by envelope ownership rather than by
            // sender.me. If the two ids differ the key is (true, type), giving
            // LOCAL_RED_ENVELOPE_ACCEPT. If they match it is (false, type), giving
            // REMOTE_RED_ENVELOPE_ACCEPT.
            if (model.type == redEnvelopeRequestAcceptType) {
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
