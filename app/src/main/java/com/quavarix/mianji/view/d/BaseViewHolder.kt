/*
 * Remembers the item last bound and wires click handlers from a RealmAdapterBinder onto its views.
 * Every handler reads the item through getItem at click time, so a recycled holder reports its
 * current item.
 */
package com.quavarix.mianji.view.d

import android.support.v7.widget.RecyclerView
import android.view.View
import com.quavarix.mianji.framework.logging.LoggerTagged
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.util.setOnClick

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), LoggerTagged {

    private var boundItem: Any? = null

    /**
     * Maps view ids to click and long-click handlers, while clickListener serves the whole row.
     */
    class RealmAdapterBinder {
        val clickListeners = mutableMapOf<Int, (Any?) -> Unit>()
        var clickListener: ((Any?) -> Unit)? = null
        val longClickListeners = mutableMapOf<Int, (Any?) -> Unit>()
    }

    fun getItem(): Any? {
        return boundItem
    }

    fun bindItem(obj: Any?) {
        // The item is stored before onBind runs, so getItem already returns it inside onBind.
        boundItem = obj
        onBind(obj)
    }

    abstract fun onBind(obj: Any?)

    fun configure(viewHolderConfig: RealmAdapterBinder) {
        itemView?.setOnClick {
            log(this) { "holder click" }
            viewHolderConfig.clickListener?.invoke(getItem())
        }
        // Ids that findViewById cannot locate are skipped without error.
        viewHolderConfig.clickListeners.forEach {
            itemView?.findViewById<View>(it.key)?.setOnClickListener(ItemClickListener(it.value, this))
        }
        viewHolderConfig.longClickListeners.forEach {
            itemView?.findViewById<View>(it.key)?.setOnLongClickListener(ItemLongClickListener(it.value, this))
        }
    }

}
