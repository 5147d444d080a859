/*
 * Grid cell for one media item. create inflates view_holder_media_picker, the constructor sets the
 * row height to a quarter of the screen width, and bind loads the item's data into the image view
 * at the small square size.
 */
package com.quavarix.mianji.ui.media.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.media.MediaItem
import com.quavarix.mianji.util.getScreenWidth
import com.quavarix.mianji.util.appInflate
import com.quavarix.mianji.util.loadImage

class MediaContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var model : MediaItem? = null
    init {
        itemView.layoutParams.height = itemView.context.getScreenWidth() / 4
    }

    /**
     * A null item leaves the image view untouched, so a recycled cell keeps its previous image.
     */
    fun bind(content: MediaItem?) {
        model = content

        model?.let {
            itemView.findViewById<ImageView>(R.id.imageView)
                    .loadImage(it.data, ImageSizeConstants.SQUARE_SMALL_SIZE)
        }
    }

    companion object {
        fun create(parent: ViewGroup): MediaContentViewHolder {
            val itemView = parent.appInflate(R.layout.view_holder_media_picker)
            return MediaContentViewHolder(itemView)
        }
    }
}
