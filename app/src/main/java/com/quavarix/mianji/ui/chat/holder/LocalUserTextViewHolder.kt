/*
 * Binds a text message sent by the local user. It applies the timestamp rule, turns web URLs in
 * the text into links, logs how many lines are visible once the view has a layout, and shows an
 * error icon or progress bar for the send state. Inputs that are not `ChatMessageModel` are
 * ignored.
 */
package com.quavarix.mianji.ui.chat.holder

import android.support.v4.widget.ContentLoadingProgressBar
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.quavarix.mianji.R
import com.quavarix.mianji.constants.failure
import com.quavarix.mianji.constants.sendSuccess
import com.quavarix.mianji.constants.sending
import com.quavarix.mianji.data.chat.model.ChatMessageModel
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.util.appInflate

class LocalUserTextViewHolder(itemView: View) : BaseChatMessageHolder(itemView) {

    companion object {
        fun create(parent: ViewGroup): LocalUserTextViewHolder {
            return LocalUserTextViewHolder(
                parent.appInflate(R.layout.view_holder_local_user_text_message)
            )
        }
    }

    override fun onBind(o: Any?) {
        if (o is ChatMessageModel) {
            itemView.apply {
                showTimeStamp(o, findViewById(R.id.timeStampTextView))

                val textMessageTextView = findViewById<TextView>(R.id.textMessageTextView)
                // Set before the text, because `TextView` applies the auto-link mask when text is
                // assigned.
                textMessageTextView.autoLinkMask = Linkify.WEB_URLS
                textMessageTextView.text = o.text

                // The visible bottom edge is `scrollY` plus the view height. With height 120 and
                // scrollY 0, the line at y=120 is found, and adding 1 turns its zero-based index
                // into a count.
                val scrollY = textMessageTextView.scrollY
                val visibleHeight = textMessageTextView.height
                val layout = textMessageTextView.layout
                // The layout is null until the view has been measured, for example on a freshly
                // inflated row, so nothing is logged then.
                if (layout != null) {
                    this@LocalUserTextViewHolder.log {
                        "lines:" + (layout.getLineForVertical(visibleHeight + scrollY) + 1)
                    }
                }

                // Other state values leave both indicators as they were from the row's previous
                // bind.
                if (o.state == failure) {
                    findViewById<ImageView>(R.id.errorIconImageView).visibility = View.VISIBLE
                    findViewById<ContentLoadingProgressBar>(R.id.messageStateProgressBar).visibility =
                        View.GONE
                } else if (o.state == sending) {
                    findViewById<ImageView>(R.id.errorIconImageView).visibility = View.GONE
                    findViewById<ContentLoadingProgressBar>(R.id.messageStateProgressBar).visibility =
                        View.VISIBLE
                } else if (o.state == sendSuccess) {
                    findViewById<ImageView>(R.id.errorIconImageView).visibility = View.GONE
                    findViewById<ContentLoadingProgressBar>(R.id.messageStateProgressBar).visibility =
                        View.GONE
                }
            }
        }
    }
}
