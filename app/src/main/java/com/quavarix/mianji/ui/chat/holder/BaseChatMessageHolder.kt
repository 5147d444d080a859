/*
 * Shows or hides a message's timestamp depending on how long ago the previous message was sent,
 * for the chat message holders that extend it. A subclass's `onBind` calls `showTimeStamp`. The
 * result depends on whatever `setPreviousMessage` last stored, so the neighbour must be set before
 * each bind.
 */
package com.quavarix.mianji.ui.chat.holder

import android.view.View
import android.widget.TextView

import com.quavarix.mianji.data.chat.model.ChatMessageModel
import com.quavarix.mianji.device.TimeAgoUtils
import com.quavarix.mianji.view.d.BaseViewHolder

abstract class BaseChatMessageHolder(itemView: View) : BaseViewHolder(itemView) {

    // The message shown before this one, used to decide whether a timestamp is needed
    private var previousMessage: ChatMessageModel? = null

    /**
     * The stored message stays until the next call, so a recycled holder keeps using the old
     * neighbour unless this is called again.
     */
    fun setPreviousMessage(previousMessage: ChatMessageModel?) {
        this.previousMessage = previousMessage
    }

    // Shows the timestamp only when more than a minute has passed since the previous message
    fun showTimeStamp(currentMessage: ChatMessageModel, timeStampTextView: TextView) {
        previousMessage?.apply {
            val timeDiff = currentMessage.createTimeMillis - createTimeMillis
            // A 90,000 ms gap shows the text, but a gap of exactly 60,000 ms hides it.
            if (timeDiff > 60 * 1000 && timeDiff > 0) {
                timeStampTextView.visibility = View.VISIBLE
                timeStampTextView.text = TimeAgoUtils.formatTimeAgo(currentMessage.createTimeMillis)
            } else {
                timeStampTextView.visibility = View.GONE
            }
        } ?: run {
            // With no previous message, such as the first item, the timestamp is always hidden.
            timeStampTextView.visibility = View.GONE
        }
    }
}
