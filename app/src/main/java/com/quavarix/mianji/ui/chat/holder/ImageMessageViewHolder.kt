/*
 * Binds a chat message that carries an image into a remote-user image row. It logs each URL
 * template of the image, loads the image and the sender's avatar, and then shows the timestamp
 * through the base holder. The factory inflates this row's layout from the parent.
 */
package com.quavarix.mianji.ui.chat.holder

import android.view.View
import android.view.ViewGroup
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.data.chat.model.ChatMessageModel
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.util.appInflate
import com.quavarix.mianji.util.appLoad
import kotlinx.android.synthetic.main.view_holder_remote_user_image_message.view.*

class ImageMessageViewHolder(itemView : View) : BaseChatMessageHolder(itemView) {

    override fun onBind(message : Any?) {
        // A null or non-ChatMessageModel argument returns early, so the row keeps the views from
        // its previous bind.
        if (message !is ChatMessageModel)
            return

        message.image?.let {
            it.urlTemplateList?.forEach {
                log { "image:" + it }
            }
        }
        itemView.imageMessageImageView.appLoad(message.image, ImageSizeConstants.SQUARE_SMALL_SIZE)
        // Only the avatar gets a fallback resource, default_avatar.
        itemView.avatarImageView.appLoad(message.sender?.avatarImage, ImageSizeConstants.SQUARE_MIDDLE_SIZE, R.mipmap.default_avatar)
        showTimeStamp(message, itemView.timeStampTextView)
    }

    companion object factory {

        fun create(parent : ViewGroup) : ImageMessageViewHolder {
            return ImageMessageViewHolder(parent.appInflate(R.layout.view_holder_remote_user_image_message))
        }
    }
}
