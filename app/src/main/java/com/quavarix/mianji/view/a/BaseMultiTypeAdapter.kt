/*
 * Base RecyclerView adapter over a mixed items list. Each position's view type is the index of its
 * item's class in itemTypes. Binding casts the holder to BaseViewHolder and gives it the item at
 * that position.
 */
package com.quavarix.mianji.view.a

import android.support.v7.widget.RecyclerView
import com.quavarix.mianji.framework.logging.LoggerTagged
import com.quavarix.mianji.view.d.BaseViewHolder

abstract class BaseMultiTypeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), LoggerTagged {

    val holderConfig = BaseViewHolder.RealmAdapterBinder()
    val itemTypes = mutableListOf<Class<out Any>>()
    val items: MutableList<Any> = mutableListOf()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // Any holder that is not a BaseViewHolder or null makes this cast throw.
        bindViewHolder(holder as BaseViewHolder?, position)
    }

    open fun bindViewHolder(viewHolder: BaseViewHolder?, position: Int) {
        viewHolder?.bindItem(this.items[position])
    }

    override fun getItemViewType(position: Int): Int {
        // If either list is empty, every position reports type 0.
        return if (itemTypes.isNotEmpty() && items.isNotEmpty()) {
            var itemType = itemTypes.indexOf(items[position].javaClass)
            // fall back to the last registered type the item is an instance of
            if (itemType < 0) {
                // With itemTypes [Number, Any] and an Int item, both entries match, so the type
                // ends up as 1. If nothing matches, the type stays -1.
                itemTypes.filter { it.isInstance(items[position]) }.forEach { clazz -> itemType = itemTypes.indexOf(clazz) }
            }
            itemType
        } else {
            0
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
