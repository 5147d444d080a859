/*
 * Binds a remote-user text message into its row. For an official sender, each range in the
 * message's links list is underlined, coloured blue and made clickable, and a tap posts an
 * OpenWebViewEvent with that link's url on the default EventBus. For any other sender, web URLs
 * are auto-linked by the TextView instead. The avatar and timestamp are bound in both cases.
 */
package com.quavarix.mianji.ui.chat.holder

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.data.chat.model.ChatMessageModel
import com.quavarix.mianji.data.chat.model.LinksModel
import com.quavarix.mianji.event.OpenWebViewEvent
import com.quavarix.mianji.util.appInflate
import com.quavarix.mianji.util.appLoad
import kotlinx.android.synthetic.main.view_holder_remote_user_text_message.view.*
import org.greenrobot.eventbus.EventBus

class TextMessageViewHolder(itemView: View) : BaseChatMessageHolder(itemView) {

    override fun onBind(o: Any?) {
        if (o !is ChatMessageModel)
            return

        // A null sender, or a null officialUser flag, takes the plain-text branch.
        if (o.sender?.officialUser == true) {
            val link = SpannableStringBuilder(o.text)
            o.links.forEach { model ->
                link.setSpan(UnderlineSpan(), model.start, model.start + model.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                link.setSpan(ForegroundColorSpan(Color.BLUE), model.start, model.start + model.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                link.setSpan(LinkClickableSpan(model), model.start, model.start + model.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            // Taps reach a ClickableSpan only through LinkMovementMethod, so without this line
            // onClick never fires.
            itemView.textMessageTextView.movementMethod = LinkMovementMethod.getInstance()
            itemView.textMessageTextView.text = link
        } else {
            // The mask is applied when the text is set, so it has to be assigned before the text.
            itemView.textMessageTextView.setAutoLinkMask(Linkify.WEB_URLS)
            itemView.textMessageTextView.text = o.text
        }

        itemView.avatarImageView.appLoad(o.sender?.avatarImage, ImageSizeConstants.SQUARE_MIDDLE_SIZE, R.mipmap.default_avatar)
        showTimeStamp(o, itemView.timeStampTextView)
    }

    companion object factory {

        fun create(parent: ViewGroup): TextMessageViewHolder {
            return TextMessageViewHolder(parent.appInflate(R.layout.view_holder_remote_user_text_message))
        }
    }

    class LinkClickableSpan(val model: LinksModel) : ClickableSpan() {
        override fun onClick(widget: View?) {
            // A link whose url is null does nothing when tapped.
            model.url?.let {
                EventBus.getDefault().post(OpenWebViewEvent(it))
            }
        }
    }
}
