/*
 * Binds a chat image sent by the local user. A local copy is loaded into one image view and the
 * remote image into another. An error icon or progress bar is then shown according to the send
 * state, and the timestamp rule comes from `BaseChatMessageHolder`. `create` inflates the layout,
 * and `onBind` ignores anything that is not a `ChatMessageModel`.
 */
package com.quavarix.mianji.ui.chat.holder

import android.support.v4.widget.ContentLoadingProgressBar
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.quavarix.mianji.R
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.constants.failure
import com.quavarix.mianji.constants.sendSuccess
import com.quavarix.mianji.constants.sending
import com.quavarix.mianji.data.chat.model.ChatMessageModel
import com.quavarix.mianji.util.appInflate
import com.quavarix.mianji.util.appLoad
import com.quavarix.mianji.util.loadImage

import org.jetbrains.anko.dip

class LocalUserImageViewHolder(itemView: View) : BaseChatMessageHolder(itemView) {

    companion object {
        fun create(parent: ViewGroup): LocalUserImageViewHolder {
            return LocalUserImageViewHolder(
                parent.appInflate(R.layout.view_holder_local_user_image_message)
            )
        }
    }

    /**
     * Lazy, because the dp-to-pixel conversion needs the item view's context. It is computed once
     * per holder and then reused.
     */
    val imageWidth: Int by lazy {
        itemView.context.dip(50)
    }

    val imageHeight: Int by lazy {
        itemView.context.dip(80)
    }

    override fun onBind(o: Any?) {
        if (o is ChatMessageModel) {
            itemView.apply {
                // Loads the file at `localImagePath`, scaled to the 50×80 dp size above.
                findViewById<ImageView>(R.id.tempImageMessageImageView).loadImage(
                    o.localImagePath,
                    imageWidth,
                    imageHeight
                )
                // Loads the remote image at the small square size, with `bg_tabbar_shadow` passed
                // as the placeholder resource.
                findViewById<ImageView>(R.id.imageMessageImageView).appLoad(
                    o.image,
                    ImageSizeConstants.SQUARE_SMALL_SIZE,
                    R.mipmap.bg_tabbar_shadow
                )
            }

            itemView.apply {
                // A state other than these three changes neither view. A recycled row then keeps
                // the icon and progress visibility from its previous bind.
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

            // Runs after the images and state views, and relies on the previous message set
            // beforehand.
            showTimeStamp(o, itemView.findViewById(R.id.timeStampTextView))
        }
    }
}
