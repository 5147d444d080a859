/*
 * Shows a centred system line in the chat for video-call and notice messages. It picks the text
 * from the message type and applies no timestamp or send-state logic.
 */
package com.quavarix.mianji.ui.chat.holder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.quavarix.mianji.R
import com.quavarix.mianji.constants.notice as noticeType
import com.quavarix.mianji.constants.videoCall as videoCallType
import com.quavarix.mianji.data.chat.model.ChatMessageModel
import com.quavarix.mianji.util.appInflate

class NoticeViewHolder(itemView: View) : BaseChatMessageHolder(itemView) {

    companion object {
        fun create(parent: ViewGroup): NoticeViewHolder {
            return NoticeViewHolder(
                parent.appInflate(R.layout.view_holder_notice_message)
            )
        }
    }

    override fun onBind(o: Any?) {
        if (o is ChatMessageModel) {
            itemView.apply {
                // A video call always shows the fixed `video_request` string. A notice shows its
                // own `notice` text, and any other type clears the view to an empty string.
                findViewById<TextView>(R.id.messageTextView).text = when (o.type) {
                    videoCallType -> context.getString(R.string.video_request)
                    noticeType -> o.notice
                    else -> ""
                }
            }
        }
    }
}
