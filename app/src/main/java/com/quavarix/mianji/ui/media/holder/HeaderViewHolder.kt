/*
 * Creates the header cell of a media grid from view_holder_camera and sets its height to a quarter
 * of the screen width, e.g. 270 px on a 1080 px wide screen.
 */
package com.quavarix.mianji.ui.media.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.quavarix.mianji.R
import com.quavarix.mianji.util.getScreenWidth
import com.quavarix.mianji.util.appInflate

class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    init {
        itemView.layoutParams.height = itemView.context.getScreenWidth() / 4
    }

    companion object {
        fun create(parent: ViewGroup) : HeaderViewHolder{
            val itemView = parent.appInflate(R.layout.view_holder_camera)
            return HeaderViewHolder(itemView)
        }
    }

}
