/*
 * Binds a red envelope accept message from the other party. It loads the sender's avatar at the
 * middle square size, with the default avatar resource passed along, fills in the title and
 * request text, and then applies the inherited timestamp rule.
 */
package com.quavarix.mianji.ui.chat.holder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.quavarix.mianji.R
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.data.chat.model.ChatMessageModel
import com.quavarix.mianji.util.appInflate
import com.quavarix.mianji.util.appLoad
import com.quavarix.mianji.view.widget.SmoothCornersImageView

class RedEnvelopeAcceptViewHolder(itemView: View) : BaseChatMessageHolder(itemView) {

    companion object {
        fun create(parent: ViewGroup): RedEnvelopeAcceptViewHolder {
            return RedEnvelopeAcceptViewHolder(
                parent.appInflate(R.layout.view_holder_red_envelope_request_accept)
            )
        }
    }

    override fun onBind(o: Any?) {
        if (o is ChatMessageModel) {
            itemView.apply {
                // `sender` may be null, in which case a null image is passed to `appLoad` together
                // with the default avatar resource.
                findViewById<SmoothCornersImageView>(R.id.avatarImageView).appLoad(
                    o.sender?.avatarImage,
                    ImageSizeConstants.SQUARE_MIDDLE_SIZE,
                    R.mipmap.default_avatar
                )
                findViewById<TextView>(R.id.userNameTextView).text =
                        o.title
                findViewById<TextView>(R.id.messageTextView).text =
                        o.redEnvelopeRedEnvelopeRequestMessage

                // Depends on `setPreviousMessage` having been called for this position.
                showTimeStamp(o, findViewById(R.id.timeStampTextView))
            }
        }
    }
}
