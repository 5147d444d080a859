/*
 * Binds a single text row that shows a friend count taken from an Int item.
 */
package com.quavarix.mianji.ui.user.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.quavarix.mianji.R
import com.quavarix.mianji.util.appInflate
import com.quavarix.mianji.view.d.BaseViewHolder

class CountViewHolder(itemView: View) : BaseViewHolder(itemView) {

    override fun onBind(data: Any?) {
        val num = data as? Int

        if (num != null) {
            // For data 3 the text becomes "3 位好友"; a non-Int item leaves the old text.
            itemView.findViewById<TextView>(R.id.countTextView).text = "$num 位好友"
        }
    }

    companion object {
        fun create(parent: ViewGroup): CountViewHolder {
            return CountViewHolder(parent.appInflate(R.layout.view_holder_count_text))
        }
    }

}
