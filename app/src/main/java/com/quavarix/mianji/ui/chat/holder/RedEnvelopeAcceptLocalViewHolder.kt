/*
 * Binds a local-side red envelope accept message. It copies the title and request text into their
 * views and then applies the inherited timestamp rule. Unlike the remote variant, it loads no
 * avatar.
 */
package com.quavarix.mianji.ui.chat.holder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.quavarix.mianji.R
import com.quavarix.mianji.data.chat.model.ChatMessageModel
import com.quavarix.mianji.util.appInflate

class RedEnvelopeAcceptLocalViewHolder(itemView: View) : BaseChatMessageHolder(itemView) {

    companion object {
        fun create(parent: ViewGroup): RedEnvelopeAcceptLocalViewHolder {
            return RedEnvelopeAcceptLocalViewHolder(
                parent.appInflate(R.layout.view_holder_red_envelope_request_accept_local)
            )
        }
    }

    override fun onBind(o: Any?) {
        if (o is ChatMessageModel) {
            itemView.apply {
                findViewById<TextView>(R.id.userNameTextView).text =
                        o.title
                findViewById<TextView>(R.id.messageTextView).text =
                        o.redEnvelopeRedEnvelopeRequestMessage

                // Done last, so the timestamp uses the previous message that was set before this
                // bind.
                showTimeStamp(o, findViewById(R.id.timeStampTextView))
            }
        }
    }
}
