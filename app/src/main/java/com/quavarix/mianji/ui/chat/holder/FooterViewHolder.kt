/*
 * Inflates the footer row of the message list.
 */
package com.quavarix.mianji.ui.chat.holder

import android.view.View
import android.view.ViewGroup

import com.quavarix.mianji.R
import com.quavarix.mianji.util.appInflate

class FooterViewHolder(itemView: View) : BaseChatMessageHolder(itemView) {

    companion object {
        fun create(parent: ViewGroup): FooterViewHolder {
            return FooterViewHolder(
                parent.appInflate(R.layout.view_holder_message_list_footer)
            )
        }
    }

    /**
     * The footer has no data to show, so binding leaves the view as inflated.
     */
    override fun onBind(o: Any?) {
    }
}
