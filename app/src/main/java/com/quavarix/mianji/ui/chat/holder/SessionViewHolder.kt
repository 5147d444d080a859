/*
 * Binds one row of the chat session list. The row shows the other user's nickname, a preview of
 * the newest message, an unread badge and the avatar. Preview text is the message text, or a
 * bracketed label for video calls and images.
 */
package com.quavarix.mianji.ui.chat.holder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.quavarix.mianji.R
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.constants.image as imageType
import com.quavarix.mianji.constants.videoCall as videoCallType
import com.quavarix.mianji.data.chat.model.SessionModel
import com.quavarix.mianji.framework.logging.LoggerTagged
import com.quavarix.mianji.util.appInflate
import com.quavarix.mianji.util.appLoad
import com.quavarix.mianji.view.d.BaseViewHolder
import com.quavarix.mianji.view.widget.SmoothCornersImageView

import io.realm.Sort

/**
 * Extends the plain holder, not the chat message holder, so session rows have no timestamp logic.
 * `LoggerTagged` gives it a logging tag.
 */
class SessionViewHolder(itemView: View) : BaseViewHolder(itemView), LoggerTagged {

    companion object {
        fun create(parent: ViewGroup): SessionViewHolder {
            return SessionViewHolder(parent.appInflate(R.layout.view_holder_chat_session))
        }
    }

    override fun onBind(o: Any?) {
        if (o is SessionModel) {
            itemView.apply {
                findViewById<TextView>(R.id.userNameTextView).text = o.user?.nickname

                // Sorting by `createTimeMillis` descending puts the newest message first, so
                // `first()` is the latest one.
                o.messages.sort("createTimeMillis", Sort.DESCENDING).apply {
                    if (size > 0) {
                        first().apply {
                            findViewById<TextView>(R.id.messageTextView).text =
                                if (type == videoCallType) {
                                    "[" + itemView.context.getString(R.string.video_call) + "]"
                                } else if (type == imageType) {
                                    "[" + itemView.context.getString(R.string.photo) + "]"
                                } else {
                                    text
                                }
                        }
                    } else {
                        // An empty session sets null, which clears preview text left over from a
                        // recycled row.
                        findViewById<TextView>(R.id.messageTextView).text = null
                    }
                }

                // `INVISIBLE` rather than `GONE`, so the badge keeps its space and the row layout
                // does not shift. A count of 0 hides it, and any other value, such as 3, shows it.
                findViewById<TextView>(R.id.unreadCountTextView).visibility = if (o.unreadMessageCount == 0) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
                // Written even when the badge is hidden, so it always matches the current count.
                findViewById<TextView>(R.id.unreadCountTextView).text = o.unreadMessageCount.toString()

                findViewById<SmoothCornersImageView>(R.id.avatarImageView).appLoad(
                    o.user?.avatarImage,
                    ImageSizeConstants.SQUARE_BIG_SIZE,
                    R.mipmap.default_avatar
                )
            }
        }
    }
}
